package com.tibco.messaging.emsca.util;

import com.tibco.tibjms.admin.TibjmsAdminException;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

/**
 * Pages of a listing by number, fetched from a generator as they are asked for and kept.
 */
public class DataPaginator {
    private final DataPageGenerator generator;
    private final List<JSONArray> pages = new ArrayList<JSONArray>();

    public DataPaginator(DataPageGenerator generator) {
        this.generator = generator;
    }

    /** @return the page, numbered from 0; null when there is none */
    public JSONArray getPage(int pageNum) throws TibjmsAdminException {
        while (pages.size() <= pageNum && generator.hasMorePages()) {
            JSONArray page = generator.getNextPage();
            if (!page.isEmpty()) {
                pages.add(page);
            }
        }
        return pageNum < pages.size() ? pages.get(pageNum) : null;
    }

    public boolean isLastPage(int pageNum) {
        try {
            return getPage(pageNum + 1) == null;
        } catch (TibjmsAdminException e) {
            return !generator.hasMorePages();
        }
    }

    public void reset() {
        pages.clear();
        generator.reset();
    }
}
