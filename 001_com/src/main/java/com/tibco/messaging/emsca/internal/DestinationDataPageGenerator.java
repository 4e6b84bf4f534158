/*
 * Pages through the queues or topics of an EMS server that match a pattern, turning each page of
 * DestinationInfo objects into a JSONArray through a queue or topic serializer. getNextPage takes
 * items from an internal buffer, which buildPageSizedList refills from the TibjmsAdmin cursor
 * calls in getNextSetFromServer, twenty pages' worth at a time. The buffer, the cursor mode and
 * the isComplete flag are shared state, and reset returns all three to their starting values so
 * paging can begin again.
 */
package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.internal.infoserializer.EmsInfoJSONSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.QueueInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.TopicInfoSerializer;
import com.tibco.messaging.emsca.util.DataPageGenerator;
import com.tibco.tibjms.admin.DestinationInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

public class DestinationDataPageGenerator implements DataPageGenerator {

    /**
     * Holds destinations fetched from the server but not yet returned in a page.
     */
    ArrayList<DestinationInfo> destinations;
    int itemsPerPage;
    String pattern;
    int type;
    /**
     * Set once the server answers a cursor call with null. After that no more server calls are
     * made until reset.
     */
    boolean isComplete;
    int destType;
    int cursorType;
    TibjmsAdmin admin;
    EmsInfoJSONSerializer serializer;

    @SuppressWarnings("unused")
    private DestinationDataPageGenerator() {
    }

    public DestinationDataPageGenerator ( TibjmsAdmin admin, ServerInfo serverInfo, int itemsPerPage, String pattern, int type, int destType ) {
        this.itemsPerPage = itemsPerPage;
        this.pattern = pattern;
        this.type = type;
        this.isComplete = false;
        this.destType = destType;
        this.destinations = new ArrayList<DestinationInfo> ( itemsPerPage );
        // cursor 1 requests the first set of destinations
        this.cursorType = 1;
        this.admin = admin;

        // destination type 2 selects topics, anything else queues
        if ( this.destType == 2 ) {
            this.serializer = new TopicInfoSerializer( serverInfo );
        } else {
            this.serializer = new QueueInfoSerializer( serverInfo );
        }
    }

    /**
     * Matches when both are the same reference (including both null) or the stored pattern equals
     * the argument. A null stored pattern never matches a non-null one.
     */
    @Override
    public boolean patternEquals ( String comparePattern ) {
        if ( this.pattern == comparePattern ) {
            return true;
        }

        if ( this.pattern != null ) {
            return this.pattern.equals ( comparePattern );
        }

        return false;
    }

    /**
     * Each call requests up to itemsPerPage * 20 entries, for example 1000 for a page size of 50,
     * and then switches the cursor to continue mode so later calls resume where the last one
     * ended. A null reply becomes an empty array, so callers can iterate without a null check.
     */
    private DestinationInfo[] getNextSetFromServer() throws TibjmsAdminException {
        DestinationInfo[] rv = null;

        if ( this.destType == 2 ) {
            rv = this.admin.getTopics( this.pattern, this.type, this.cursorType, this.itemsPerPage * 20 );
        } else {
            rv = this.admin.getQueues( this.pattern, this.type, this.cursorType, this.itemsPerPage * 20 );
        }

        // cursor 2 continues with the next set
        this.cursorType = 2;

        if ( rv == null ) {
            this.isComplete = true;
            rv = new DestinationInfo[0];
        }

        return rv;
    }

    /**
     * Fetches only while the buffer holds at most one page and the server is not exhausted, so
     * pages are served from memory until the buffer runs low. A null reply adds nothing, so
     * completion is reached with at most itemsPerPage items buffered, and those are returned whole
     * in the same call. Example: page size 10 and 4 buffered, then the server returns null, so the
     * four are returned and the buffer is cleared.
     */
    private List<DestinationInfo> buildPageSizedList() throws TibjmsAdminException {
        List<DestinationInfo> rv = null;

        if ( this.isComplete == true ) {
            return new ArrayList<DestinationInfo>();
        }

        // Build a chunk that is big enough.
        while ( this.destinations.size() <= this.itemsPerPage && this.isComplete == false ) {
            DestinationInfo diArray[] = getNextSetFromServer();
            for ( DestinationInfo di : diArray ) {
                this.destinations.add( di );
            }
        }

        if ( this.isComplete && this.destinations.isEmpty() ) {
            rv = new ArrayList<DestinationInfo>();
        } else if ( this.destinations.size() <= this.itemsPerPage ) {
            rv = new ArrayList<DestinationInfo>( this.destinations );
            this.destinations.clear();
        } else {
            // More than a page is buffered: the first itemsPerPage entries are copied out and then
            // removed from the buffer.
            rv = new ArrayList<DestinationInfo>( this.destinations.subList ( 0, this.itemsPerPage ) );
            this.destinations.removeAll ( rv );
        }

        return rv;
    }

    @Override
    public boolean hasMorePages() {
        return this.isComplete == false;
    }

    @Override
    public JSONArray getNextPage() throws TibjmsAdminException {
        // Create a new array that will hold the list of destinations
        JSONArray a = new JSONArray();

        List<DestinationInfo> destInfoList = buildPageSizedList();

        if ( destInfoList != null ) {
            for ( DestinationInfo di : destInfoList ) {
                a.add ( this.serializer.serialize( di ) );
            }
        }

        return a;
    }

    @Override
    public void reset() {
        this.destinations.clear();
        this.isComplete = false;
        this.cursorType = 1;
    }

}
