package com.tibco.messaging.emsca.util;

import com.tibco.tibjms.admin.TibjmsAdminException;

import org.json.simple.JSONArray;

/**
 * Produces the pages of a long listing one after the other.
 */
public interface DataPageGenerator {

    boolean patternEquals(String pattern);

    boolean hasMorePages();

    JSONArray getNextPage() throws TibjmsAdminException;

    void reset();
}
