/*
 * Tests the database store through one store that openLockInit creates, opens, locks and
 * initializes once for the whole class. Each operation is driven the same way: set the public
 * input fields of a Callable object, pass the operation's name to call or inLine, then read the
 * output fields. The SQL queries from DbTestSupport check the rows the operations leave behind.
 * The tests share the store and its rows, so their names fix their order, and z_deleteLockAndClose
 * runs last because it releases the lock and closes the store.
 */
package com.tibco.tibems.tibemsd.internal.db;

import static com.tibco.tibems.tibemsd.internal.db.DbTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tibco.tibems.tibemsd.internal.PureBufHandle;

/**
 * Name order makes a_ through f_ run on the open, locked store, and z_, which closes it, run last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
    /**
     * Shared by every test. It is closed only in z_deleteLockAndClose.
     */
    static CallableDataStore store;

    @BeforeClass
    public static void openLockInit() throws Exception {
        // The schema must exist before the store is opened and locked.
        tool("create", false, true);
        store = openStore(30);
        call(store, "lockStore");
        // Schema version 1 and update number 1 match the record that create leaves. a_ reads back
        // the version 8.6.0 set here.
        store.sysRecId = 1;
        store.schemaVersion = 1;
        store.schemaUpdateNumber = 1;
        store.sysVersion = "8.6.0";
        call(store, "initializeDBStore");
    }

    /**
     * Copies the bytes into a PureBufHandle sized to them. Used for both message bodies and
     * valid-msgs record bodies.
     */
    static PureBufHandle body(byte[] bytes) throws Exception {
        PureBufHandle h = new PureBufHandle(bytes.length);
        h.getOutputStream().write(bytes);
        return h;
    }

    /**
     * Builds a message with CallableMessage and writes it through the store. The one id serves as
     * seqno, store id and the number in the "ID:" message id, so the tests can find rows by
     * STORE_ID = id.
     */
    static Message writeMessage(long id, byte[] bytes) throws Exception {
        CallableMessage cm = new CallableMessage();
        call(cm, "createMessageRec");
        // createMessageRec leaves the new record in out_msg. It has to be fed back as in_msg,
        // because the setters and writeMessageRecord read in_msg.
        cm.in_msg = cm.out_msg;
        cm.seqno = id;
        cm.destination = "queue.a";
        cm.msgId = "ID:" + id;
        cm.deliveryCount = 1;
        cm.size = bytes.length;
        cm.bufHandle = body(bytes);
        call(cm, "setMsgHeadersAndBody");
        cm.storeId = id;
        call(cm, "setStoreId");
        cm.encodedProperties = new byte[] {1, 2, 3};
        call(cm, "setEncodedProperties");
        store.in_msg_rec_to_write = cm.in_msg;
        call(store, "writeMessageRecord");
        return (Message) cm.in_msg;
    }

    @Test
    public void a_versionMismatchRefused() throws Exception {
        // Shares store's dataStore, so it sees the same system record, but claims update number 2
        // and version 8.7.0. That is newer than the stored schema, so initialization must refuse
        // it.
        CallableDataStore other = new CallableDataStore();
        other.dataStore = store.dataStore;
        other.sysRecId = 1;
        other.schemaVersion = 1;
        other.schemaUpdateNumber = 2;
        other.sysVersion = "8.7.0";
        try {
            call(other, "initializeDBStore");
            fail("newer schema accepted");
        } catch (EMSDataStoreException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Run the schema export tool."));
        }
        // After the refusal the stored record must still say 8.6.0, which shows the failed
        // initialize wrote nothing.
        store.sysRecId = 1;
        call(store, "getSystemRecord");
        assertEquals("8.6.0", ((EMSSystemRecord) store.sysRecord).getVersion());
    }

    @Test
    public void b_messageWrittenAndReadBack() throws Exception {
        byte[] small = "hello".getBytes("UTF-8");
        // A 5000-byte body next to the 5-byte one, so that both sizes must come back whole through
        // readMessage.
        byte[] large = new byte[5000];
        Arrays.fill(large, (byte) 7);
        writeMessage(1, small);
        writeMessage(2, large);

        // Starting at id 0 with room for 10 returns both messages. The test expects them in store
        // id order, with ID:1 first.
        store.beginMsgRecId = 0;
        store.maxMsgsToGet = 10;
        call(store, "getAllMessagesByProjectionCriteria");
        List<?> list = (List<?>) store.msgsList;
        assertEquals(2, list.size());
        CallableMessage cm = new CallableMessage();
        cm.in_msg = list.get(0);
        call(cm, "getAllHeadersAndProperties");
        assertEquals("ID:1", cm.msgId);
        assertEquals("queue.a", cm.destination);
        assertArrayEquals(new byte[] {1, 2, 3}, cm.encodedProperties);

        // The projection query brings back only headers and properties. Each body is read by store
        // id inside a session context.
        call(store, "getSessionContext");
        store.msgStoreId = 1;
        call(store, "readMessage");
        assertArrayEquals(small, read(((Message) store.msg).getBufHandle()));
        store.msgStoreId = 2;
        call(store, "readMessage");
        assertArrayEquals(large, read(((Message) store.msg).getBufHandle()));
        call(store, "closeSessionContext");
    }

    @Test
    public void c_messageDeletedInTransaction() throws Exception {
        writeMessage(3, new byte[] {9});
        // read back with its headers only, as the daemon does at start, then updated: the body stays
        store.beginMsgRecId = 3;
        call(store, "getAllMessagesByProjectionCriteria");
        Message m = (Message) ((List<?>) store.msgsList).get(0);
        m.setRedelivered((byte) 1);
        store.msg_to_update = m;
        // The update works from a headers-only record, yet the second query shows
        // SMALL_MESSAGE_BODY is still set afterwards.
        call(store, "updateMessageRecord");
        assertEquals("1", query("select Redelivered from EMS_MESSAGES where STORE_ID = 3"));
        assertEquals("1", query("select count(*) from EMS_MESSAGES where STORE_ID = 3 and SMALL_MESSAGE_BODY is not null"));

        // Inside the transaction the deleted row stays visible (count 1) until commitTransaction,
        // after which the count is 0.
        inLine(store, "beginTransaction");
        store.msgRecId = 3;
        inLine(store, "deleteMessageRecord");
        assertEquals("1", query("select count(*) from EMS_MESSAGES where STORE_ID = 3"));
        inLine(store, "commitTransaction");
        assertEquals("0", query("select count(*) from EMS_MESSAGES where STORE_ID = 3"));
    }

    @Test
    public void d_metaRecords() throws Exception {
        CallableConnection cc = new CallableConnection();
        call(cc, "createConnRec");
        cc.in_conn = cc.out_conn;
        cc.storeId = 10;
        cc.connId = 100;
        cc.user = "alice";
        cc.connType = 1;
        for (String m : new String[] {"setStoreId", "setConnId", "setUser", "setConnType"}) {
            call(cc, m);
        }
        CallableMessageConsumer cons = new CallableMessageConsumer();
        call(cons, "createConsumer");
        cons.in_msgcons = cons.out_msgcons;
        cons.storeId = 12;
        cons.durableName = "dur";
        Map<String, String> selectors = new HashMap<String, String>();
        selectors.put("topic.x", "a > 1");
        cons.importSelectorMap = selectors;
        for (String m : new String[] {"setStoreId", "setDurableName", "setImportSelectorMap"}) {
            call(cons, m);
        }
        // Connection and consumer records both go through the same writeMetaRecord.
        for (Object meta : new Object[] {cc.in_conn, cons.in_msgcons}) {
            store.in_meta_object_to_write = meta;
            call(store, "writeMetaRecord");
        }
        ((Connection) cc.in_conn).setClientId("client-1");
        store.in_meta_object_to_update = cc.in_conn;
        call(store, "updateMetaRecord");

        store.maxConnRecsToGet = store.maxConsRecsToGet = 10;
        // 1 matches the connType set above. With 2, nothing matches and connsList comes back null,
        // not empty.
        store.connectionType = 1;
        call(store, "getAllConnectionRecords");
        call(store, "getAllMessageConsumers");
        cc.in_conn = ((List<?>) store.connsList).get(0);
        call(cc, "getClientId");
        assertEquals("client-1", cc.clientId);
        cons.in_msgcons = ((List<?>) store.consumersList).get(0);
        call(cons, "getImportSelectorMap");
        assertEquals(selectors, cons.importSelectorMap);
        store.connectionType = 2;
        call(store, "getAllConnectionRecords");
        assertNull(store.connsList);

        // Once the only consumer is deleted, getAllMessageConsumers also leaves its list null.
        store.in_meta_object_to_delete = cons.in_msgcons;
        call(store, "deleteMetaRecord");
        call(store, "getAllMessageConsumers");
        assertNull(store.consumersList);
    }

    @Test
    public void e_purgeTxnAndValidRecords() throws Exception {
        // Purge, transaction and valid-msgs records each go through write, read all, delete and
        // read again. Each final read expects null.
        CallablePurgeRec pr = new CallablePurgeRec();
        call(pr, "createPurgeRec");
        pr.in_purgerec = pr.out_purgerec;
        pr.id = 30;
        pr.destName = "queue.a";
        call(pr, "setId");
        call(pr, "setDestName");
        store.in_purgerec_towrite = pr.in_purgerec;
        call(store, "writePurgeRecord");
        store.maxPurgeRecsToGet = 10;
        call(store, "getAllPurgeRecords");
        assertEquals("queue.a", ((PurgeRecord) ((List<?>) store.purgesList).get(0)).getDestName());
        store.purgeRecId = 30;
        call(store, "deletePurgeRecord");
        call(store, "getAllPurgeRecords");
        assertNull(store.purgesList);

        CallableTxnRecord tr = new CallableTxnRecord();
        call(tr, "createTxnRecord");
        tr.in_txnrec = tr.out_txnrec;
        tr.id = 40;
        tr.xid = new byte[] {4, 5, 6};
        call(tr, "setId");
        call(tr, "setXid");
        store.in_txnrecord_towrite = tr.in_txnrec;
        call(store, "writeTransactionRecord");
        ((TxnRecord) tr.in_txnrec).setTxnState(2);
        store.txnrecord_toupdate = tr.in_txnrec;
        call(store, "updateTransactionRecord");
        store.maxTxnRecsToGet = 10;
        call(store, "getAllTxnRecords");
        TxnRecord read = (TxnRecord) ((List<?>) store.txnsList).get(0);
        assertEquals(2, read.getTxnState());
        assertArrayEquals(new byte[] {4, 5, 6}, read.getXID());
        store.txnRecId = 40;
        call(store, "deleteTransactionRecord");
        call(store, "getAllTxnRecords");
        assertNull(store.txnsList);

        CallableValidMsgsRecord vr = new CallableValidMsgsRecord();
        // Unlike the other records, this one is created by invoking the callable on context(). Its
        // validmsgsrecord field is the record the setters then fill.
        context().invoke(vr, 30000);
        vr.id = 50;
        vr.activeHiSeq = 99;
        vr.bufHandle = body(new byte[] {5, 5});
        vr.noHoldMsgs = new ArrayList<Long>(Arrays.asList(1L, 2L));
        vr.holdMsgs = new ArrayList<Long>(Arrays.asList(3L));
        vr.heldMsgs = new ArrayList<Long>(Arrays.asList(4L, 5L));
        for (String m : new String[] {"setId", "setActiveHiSeq", "setBufHandle", "setNoHoldMsgs", "setHoldMsgs", "setHeldMsgs"}) {
            call(vr, m);
        }
        store.in_validmsgsrecord_towrite = vr.validmsgsrecord;
        call(store, "writeValidMsgsRecord");
        store.maxValidMsgsToGet = 10;
        call(store, "getAllValidMsgsRecords");
        ValidMsgsRecord v = (ValidMsgsRecord) ((List<?>) store.validRecsList).get(0);
        assertEquals(99L, v.getActiveHiSeq());
        assertArrayEquals(new byte[] {5, 5}, read(v.getBufHandle()));
        // The three id lists are read through separate getters and compared as one string.
        assertEquals("[[1, 2], [3], [4, 5]]", Arrays.asList(v.getNoHoldMsgs(), v.getHoldMsgs(), v.getHeldMsgs()).toString());
        store.validRecId = 50;
        call(store, "deleteValidRecord");
        call(store, "getAllValidMsgsRecords");
        assertNull(store.validRecsList);
    }

    @Test
    public void f_lockHeldUntilItTimesOut() throws Exception {
        // The second store is opened with 1, and store refreshes its lock just before, so the lock
        // is current when second tries to take it.
        CallableDataStore second = openStore(1);
        call(store, "refreshLock");
        try {
            call(second, "lockStore");
            fail("second server took a current lock");
        } catch (EMSDataStoreLockException e) {
            assertTrue(e.getMessage().startsWith("Lock already held by"));
        }
        // Store sends no refresh for 2.5 s, after which second can take the lock and store's next
        // refresh must fail.
        Thread.sleep(2500);
        call(second, "lockStore");
        try {
            call(store, "refreshLock");
            fail("refreshed a lock it lost");
        } catch (EMSDataStoreLockException expected) {
        }
        // Closing second lets store take the lock back with stealLock and refresh it, so z_ finds
        // the lock held.
        call(second, "close");
        call(store, "stealLock");
        call(store, "refreshLock");
    }

    @Test
    public void z_deleteLockAndClose() throws Exception {
        call(store, "deleteLock");
        // Once deleteLock runs, EMS_HBLOCK_TABLE is empty and the system record has a CLOSE_DATE.
        assertEquals("0", query("select count(*) from EMS_HBLOCK_TABLE"));
        assertNotNull(query("select CLOSE_DATE from EMS_SYS_RECORDS_TABLE"));
        call(store, "close");
    }
}
