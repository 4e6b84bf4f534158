/*
 * Wraps a DataStore held as a plain Object so that each store operation can run as a no-argument
 * method. The caller sets the public input fields, invokes one method, then reads any result from
 * an output field. Each method casts dataStore and forwards the matching fields unchanged. Query
 * methods pass a starting id and a maximum count and keep the returned list, turning an empty
 * result into null. Message reads share one Hibernate Session kept in sess: getSessionContext
 * fills it and closeSessionContext hands it back to the store.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.List;
import java.util.concurrent.Callable;

import org.hibernate.Session;

public class CallableDataStore implements Callable<Void>
{
   /**
    * Must hold a DataStore before any method other than call is used. Every method casts it, so
    * another type throws ClassCastException and null throws NullPointerException.
    */
   public Object /* DataStore */ dataStore = null;
   public String in_method_to_invoke = null;
   public Object in_meta_object_to_write = null;
   public Object in_meta_object_to_update;
   public Object in_meta_object_to_delete;
   public Object out_sessioncontext;
   public Object in_msg_rec_to_write;
   public Object in_msg_rec_to_delete;
   public Object in_sessioncontext;
   public Object in_purgerec_towrite;
   public Object in_validmsgsrecord_towrite;
   public Object in_validmsgsrecord_toupdate;
   public Object in_ackrec_towrite;
   public Object in_txnrecord_towrite;
   public Object txnrecord_toupdate;
   public Object msg_to_update;
   public long ackRecId;
   public long connectionId;
   public long producerId;
   public long consumerId;
   public long sessionId;
   public long zoneId;
   public long purgeRecId;
   public long msgRecId;
   public long txnRecId;
   public long validRecId;
   /**
    * Each begin/max pair below feeds one getAll method. The count is narrowed to int there, so a
    * value above Integer.MAX_VALUE wraps; for example, 4294967297 becomes 1.
    */
   public long beginAckRecId;
   public long maxAckRecsToGet;
   public long beginConnRecId;
   public long maxConnRecsToGet;
   public long beginSessRecId;
   public long maxSessRecsToGet;
   public long beginConsRecId;
   public long maxConsRecsToGet;
   public long beginProdRecId;
   public long maxProdRecsToGet;
   public long beginZoneRecId;
   public long maxZoneRecsToGet;
   public long beginPurgeRecId;
   public long maxPurgeRecsToGet;
   public long beginTxnRecId;
   public long maxTxnRecsToGet;
   public long beginValidMsgRecId;
   public long maxValidMsgsToGet;
   public long beginMsgRecId;
   public long maxMsgsToGet;
   /**
    * The list fields are outputs of the getAll methods. When the store returns no rows they hold
    * null, never an empty list.
    */
   public Object zonesList;
   public Object connsList;
   public Object consumersList;
   public Object prodsList;
   public Object sessionsList;
   public Object purgesList;
   public Object txnsList;
   public Object validRecsList;
   public Object acksList;
   public Object msgsList;
   /**
    * Output of readMessage, read through the session in sess using the id in msgStoreId.
    */
   public Object msg;
   public long msgStoreId;
   /**
    * Hibernate Session used by readMessage, getAllMessageRecords and closeSessionContext.
    * getSessionContext stores a new one here.
    */
   public Object sess;
   public Object sysRecord;
   public long sysRecId;
   public String sysVersion;
   public long schemaVersion;
   public long schemaUpdateNumber;
   /**
    * Passed to getAllConnectionRecords as the first argument after narrowing to int; it defaults
    * to 0.
    */
   public long connectionType = 0;
   public long activationTimeout;
   public String className;
   public String propertyName;
   public long columnLength;



   /**
    * Performs no store work and always returns null. All work is done through the named methods
    * below.
    */
   @Override
   public Void call() throws Exception
   {
      return null;
   }

   
   /**
    * Reads activationTimeout, so set that field before calling.
    */
   public void open() throws Exception
   {
      ((DataStore)dataStore).open(activationTimeout);
   }


   public void close() throws Exception
   {
      ((DataStore)dataStore).close();
   }


   public void writeMetaRecord() throws Exception
   {
      ((DataStore)dataStore).writeMetaRecord(in_meta_object_to_write);
   }



   public void updateMetaRecord() throws Exception
   {
      ((DataStore)dataStore).updateMetaRecord(in_meta_object_to_update);
   }



   public void deleteMetaRecord() throws Exception
   {
      ((DataStore)dataStore).deleteMetaRecord(in_meta_object_to_delete);
   }



   public void writeMessageRecord() throws Exception
   {
      ((DataStore)dataStore).writeMessageRecord((Message)in_msg_rec_to_write);
   }
   
   public void updateMessageRecord() throws Exception
   {
      ((DataStore)dataStore).updateMessage((Message)msg_to_update);
   }
   
   public void deleteMessageRecord() throws Exception
   {
      ((DataStore)dataStore).deleteMessageRecord(msgRecId);
   }
   
   public void writePurgeRecord() throws Exception
   {
      ((DataStore)dataStore).writePurgeRecord((PurgeRecord)in_purgerec_towrite);
   }

   public void deletePurgeRecord() throws Exception
   {
      ((DataStore)dataStore).deletePurgeRecord(purgeRecId);
   }

   public void writeValidMsgsRecord() throws Exception
   {
      ((DataStore)dataStore).writeValidMsgsRecord((ValidMsgsRecord)in_validmsgsrecord_towrite);
   }



   public void updateValidMsgsRecord() throws Exception
   {
      ((DataStore)dataStore).updateValidMsgsRecord((ValidMsgsRecord)in_validmsgsrecord_toupdate);
   }
   
   public void writeAckRecord() throws Exception
   {
      ((DataStore)dataStore).writeAckRecord((AckRecord)in_ackrec_towrite);
   }
   
   public void writeTransactionRecord() throws Exception
   {
      ((DataStore)dataStore).writeTransactionRecord((TxnRecord)in_txnrecord_towrite);
   }

   public void updateTransactionRecord() throws Exception
   {
      ((DataStore)dataStore).updateTransactionRecord((TxnRecord)txnrecord_toupdate);
   }
   
   public void deleteTransactionRecord() throws Exception
   {
      ((DataStore)dataStore).deleteTransactionRecord(txnRecId);
   }
   
   public void deleteAckRecord() throws Exception
   {
      ((DataStore)dataStore).deleteAckRecord(ackRecId);
   }


   @SuppressWarnings("unchecked")
   public void getAllAckRecords() throws Exception
   {
      // For example, beginAckRecId 100 and maxAckRecsToGet 50 pass 100 and 50 to the store; a
      // result with zero rows leaves acksList null.
      acksList = listOrNull(((DataStore)dataStore).getAllAckRecords(beginAckRecId, (int)maxAckRecsToGet));
   }
   
   @SuppressWarnings("unchecked")
   public void getAllConnectionRecords() throws Exception
   {
      // connectionType goes first and is narrowed to int, the same way as the count.
      connsList = listOrNull(((DataStore)dataStore).getAllConnectionRecords((int)(connectionType), beginConnRecId, (int)maxConnRecsToGet));
   }
   
   @SuppressWarnings("unchecked")
   public void getAllMessageConsumers() throws Exception
   {
      consumersList = listOrNull(((DataStore)dataStore).getAllMessageConsumers(beginConsRecId, (int)maxConsRecsToGet));
   }
   
   @SuppressWarnings("unchecked")
   public void getAllProducerRecords() throws Exception
   {
      prodsList = listOrNull(((DataStore)dataStore).getAllMessageProducers(beginProdRecId, (int)maxProdRecsToGet));
   }
   
   @SuppressWarnings("unchecked")
   public void getAllZoneRecords() throws Exception
   {
      zonesList = listOrNull(((DataStore)dataStore).getAllZones(beginZoneRecId, (int)maxZoneRecsToGet));
   }
   
   @SuppressWarnings("unchecked")
   public void getAllPurgeRecords() throws Exception
   {
      purgesList = listOrNull(((DataStore)dataStore).getAllPurgeRecords(beginPurgeRecId, (int)maxPurgeRecsToGet));
   }
   
   @SuppressWarnings("unchecked")
   public void getAllSessionRecords() throws Exception
   {
      sessionsList = listOrNull(((DataStore)dataStore).getAllSessionRecords(beginSessRecId, (int)maxSessRecsToGet));
   }
   
   @SuppressWarnings("unchecked")
   public void getAllTxnRecords() throws Exception
   {
      txnsList = listOrNull(((DataStore)dataStore).getAllTxnRecords(beginTxnRecId, (int)maxTxnRecsToGet));
   }
   
   @SuppressWarnings("unchecked")
   public void getAllValidMsgsRecords() throws Exception
   {
      validRecsList = listOrNull(((DataStore)dataStore).getAllValidMsgsRecords(beginValidMsgRecId, (int)maxValidMsgsToGet));
   }
   
   public void beginTransaction() throws Exception
   {
      ((DataStore)dataStore).beginTransaction();
   }

   public void commitTransaction() throws Exception
   {
      ((DataStore)dataStore).commitTransaction();
   }

   public void readMessage() throws Exception
   {
      // Needs sess from getSessionContext first. The returned message replaces whatever msg held
      // before.
      msg = ((DataStore)dataStore).readMessage((Session)sess, msgStoreId);
   }
   
   public void getSessionContext() throws Exception
   {
      // Overwrites sess without closing a session stored earlier. Close that one with
      // closeSessionContext before calling this again, or this object can no longer reach it.
      sess = ((DataStore)dataStore).getSessionContext();
   }
   
   public void closeSessionContext() throws Exception
   {
      ((DataStore)dataStore).closeSession((Session)sess);
   }
   
   @SuppressWarnings("unchecked")
   public void getAllMessageRecords() throws Exception
   {
      // Runs in the session held in sess. getAllMessagesByProjectionCriteria passes no session,
      // yet both write to msgsList.
      msgsList = listOrNull(((DataStore)dataStore).getAllMessageRecords((Session)sess, beginMsgRecId, (int)maxMsgsToGet));
   }
   
   @SuppressWarnings("unchecked")
   public void getAllMessagesByProjectionCriteria() throws Exception
   {
      msgsList = listOrNull(((DataStore)dataStore).getAllMessagesByProjectionCriteria(beginMsgRecId, (int)maxMsgsToGet));
   }
   
   public void enableJMXStats() throws Exception
   {
      ((DataStore)dataStore).enableJMXStats();
   }
   
   public void disableJMXStats() throws Exception
   {
      ((DataStore)dataStore).disableJMXStats();
   }
   
   public void getSystemRecord() throws Exception
   {
      // Reads the record whose id is in sysRecId and keeps it in sysRecord.
      sysRecord = ((DataStore)dataStore).getSystemRecord(sysRecId);
   }
   
   public void lockStore() throws Exception
   {
      ((DataStore)dataStore).lockStore();
   }

   public void unlockStore() throws Exception
   {
      ((DataStore)dataStore).unlockStore();
   }
   
   public void refreshLock() throws Exception
   {
      ((DataStore)dataStore).refreshLock();
   }
   
   public void deleteLock() throws Exception
   {
      ((DataStore)dataStore).deleteLock();
   }
   
   public void stealLock() throws Exception
   {
      ((DataStore)dataStore).stealLock();
   }
   
   public void deleteValidRecord() throws Exception
   {
      ((DataStore)dataStore).deleteValidRecord(validRecId);
   }
   
   /**
    * Returns the same list object when it has elements. The argument must not be null, because
    * size() is called on it.
    */
   private <T> List<T> listOrNull(List<T> list)
   {
      // An empty list is handed back as null.
      if (list.size() == 0) {
         return null;
      }
      return list;
   }

   
   public void initializeDBStore() throws Exception
   {
      ((DataStore)dataStore).initializeDBStore(sysRecId, schemaVersion, schemaUpdateNumber, sysVersion);
   }
   
   public void getColumnLength() throws Exception
   {
      // The lookup uses className and propertyName, and its result replaces columnLength.
      columnLength = ((DataStore)dataStore).getColumnLength(className, propertyName);
   }
   
   
}
