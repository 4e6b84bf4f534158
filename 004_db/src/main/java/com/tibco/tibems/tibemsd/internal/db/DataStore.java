/*
 * Wraps Hibernate to persist and read the server's store records, such as messages, connections,
 * sessions, acks, purges, transactions, zones and the system record. The constructor builds the
 * Configuration from the /dbstore.properties resource, the JDBC arguments and the listed mapping
 * resources. open() then probes the JDBC connection, builds the SessionFactory and creates the
 * TimeoutLock, so the session-based calls need an opened store. Writes and deletes either run in a
 * short session committed at once through checkLockAndCommit, which asserts the lock first, or
 * join the per-thread session and transaction that beginTransaction opens and commitTransaction
 * commits. Readers page through records by a lower id and a row limit, and BufHandles saved with
 * rows are held per transaction until after the commit.
 */
package com.tibco.tibems.tibemsd.internal.db;

import com.tibco.tibems.tibemsd.internal.BufHandle;
import com.tibco.tibems.tibemsd.internal.LogOutputStream;
import com.tibco.tibems.tibemsd.internal.Tibemsd;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.MappingException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.jmx.StatisticsService;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

//
//   Control all access to underlying data store
//
public class DataStore {

  // If set to true, message records are marked deleted instead of being removed
  private final static boolean retainMsgs =
      (Tibemsd.getProperty("ems.dbstore.msg.retainAfterDelete") != null) &&
      (Tibemsd.getProperty("ems.dbstore.msg.retainAfterDelete").equalsIgnoreCase("true"));

  /** hibernate mapping resources */
  private static String xmlResources[] = {
      "/com/tibco/tibems/tibemsd/internal/db/Connection.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/Message.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/SessionRec.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/MessageConsumer.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/MessageProducer.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/TxnRecord.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/PurgeRecord.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/AckRecord.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/ValidMsgsRecord.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/Zone.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/EMSSystemRecord.hbm.xml",
      "/com/tibco/tibems/tibemsd/internal/db/HBLock.hbm.xml",
  };

  /** hibernate configuration */
  private final Configuration m_configuration;

  /** name to reference this store */
  private final String m_name;

  /** is opened? */
  private boolean m_opened=false;

  /** current db txn */
  private ThreadLocal<DBTransaction> m_threadLocalDBTxn=null;

  /**
   * Keeps the BufHandles tied to each Hibernate Transaction. writeMessageRecord and the two
   * valid-messages writers register them, and they are released through releaseAll only after a
   * commit has succeeded, so a handle stays held while its row is still pending.
   */
  private NativeBufHandleManagement m_nativeBufHandleManagement = null;

  /** session factory */
  SessionFactory m_sessionFactory;

  /**
   * Connection settings kept beside the Hibernate configuration. _checkValidConnParams uses the
   * driver class, URL, user name and password directly with DriverManager, and toString prints
   * only the driver, URL and dialect.
   */
  String m_jdbcDriverClassName=null;
  String m_jdbcUrl=null;
  String m_dialect=null;
  String m_username=null;
  String m_password=null;

  /**
   * Created by open() from the session factory, so it is null until then. lockStore, unlockStore,
   * refreshLock, deleteLock, stealLock and every commit through checkLockAndCommit need an opened
   * store.
   */
  TimeoutLock m_timeoutLock = null;

  /**
   * Passed to the TimeoutLock in open(), and written as the UID of a newly created system record
   * in writeSystemRecord.
   */
  String m_uniqueInstanceId = null;

  DataStoreManager m_dataStoreMgr = null;

  /**
   * constructor
   * @throws MappingException
   * @throws IOException
   */
  DataStore(String name,
            String jdbcDriverClassName,
            String jdbcUrl,
            String username,
            String password,
            String dialect,
            String uniqueInstanceId) throws IOException, MappingException, EMSDataStoreException {

    m_name = name;
    m_jdbcDriverClassName = jdbcDriverClassName;
    m_jdbcUrl=jdbcUrl;
    m_dialect=dialect;
    m_uniqueInstanceId=uniqueInstanceId;
    m_username=username;
    m_password=password;

    // Initialize hibernate configuration
    //
    m_configuration = new Configuration();
    // Values from the /dbstore.properties classpath resource are merged first, and mergeProperties
    // only adds keys the configuration does not already hold. The setProperty calls below then
    // overwrite the connection keys, so the constructor arguments always win over the file for
    // driver, URL, user, password and dialect.
    Properties configProps = new Properties();
    InputStream in = this.getClass().getResourceAsStream("/dbstore.properties");

    // A missing resource is not an error: a warning is logged and the store runs with Hibernate's
    // defaults plus the explicit settings below.
    if (in != null) {
        configProps.load(in);
        in.close();
    }
    else {
      Tibemsd.logStream(LogOutputStream.TraceItem.TR_WARN).println("Unable to locate resource /dbstore.properties");
    }

    m_configuration.mergeProperties(configProps);

    m_configuration.setProperty("hibernate.connection.driver_class", jdbcDriverClassName);
    m_configuration.setProperty("hibernate.connection.url",jdbcUrl);
    m_configuration.setProperty("hibernate.connection.username",username);
    m_configuration.setProperty("hibernate.connection.password",password);
    m_configuration.setProperty("hibernate.dialect",dialect);
    // Autocommit is forced off so that each save or delete reaches the database only when a
    // Transaction is committed, which is the point where checkLockAndCommit asserts the lock.
    m_configuration.setProperty("hibernate.connection.autocommit","false");

    // The mapping resources are handed over together with the configuration here, before open()
    // builds the session factory from this same configuration.
    BufHandleTwoColumnType.preProcessXMLResources(m_configuration,xmlResources);

    // One DBTransaction slot per thread. beginTransaction fills it, and the write and delete
    // methods that check it join that session instead of opening their own.
    m_threadLocalDBTxn = new ThreadLocal<DBTransaction>();

    m_nativeBufHandleManagement = new NativeBufHandleManagement();
  }

  /**
   * Registers a Hibernate StatisticsService for the current session factory with the platform
   * MBean server. The ObjectName's domain is a fixed prefix followed by the store name, and its
   * keys are type=statistics plus a fixed sessionFactory value. It binds m_sessionFactory, so it
   * belongs after open(). Any failure, including a second registration under the same name,
   * becomes an EMSDataStoreException; otherwise the method returns true.
   */
  @SuppressWarnings("deprecation")
  private boolean
  _enableJMXStats() throws EMSDataStoreException {

    try {

      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

      if (mbs != null) {

        // Register the Hibernate System Mbean
        Hashtable properties = new Hashtable();
        properties.put("type", "statistics");
        properties.put("sessionFactory", "EMS-DATASTORE-MBEAN");

        // register the mbean
        String hbmName = "EMS-SERVER-DB-" + m_name;

        ObjectName on = new ObjectName(hbmName, properties);

        StatisticsService stats = new StatisticsService();
        stats.setSessionFactory(this.m_sessionFactory);

        mbs.registerMBean(stats, on);
      }
    } catch (Exception e){
      throw new EMSDataStoreException("Failed to enable jmx stats: " + e.getMessage());
    }

    return true;
  }

  /**
   * Removes the MBean that _enableJMXStats registers, rebuilding the same ObjectName from the
   * store name. An MBean that is not registered counts as success. Any other failure returns false
   * instead of throwing, so the declared EMSDataStoreException is not raised from here.
   */
  @SuppressWarnings("deprecation")
  private boolean
  _disableJMXStats() throws EMSDataStoreException {

    try {
      MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

      // Unregister the Hibernate System Mbean
      Hashtable properties = new Hashtable();
      properties.put("type", "statistics");
      properties.put("sessionFactory", "EMS-DATASTORE-MBEAN");

      // unregister the mbean
      String hbmName = "EMS-SERVER-DB-" + m_name;

      ObjectName on = new ObjectName(hbmName, properties);
      mbs.unregisterMBean(on);
    } catch (InstanceNotFoundException e) {
      // not registered, nothing to remove
    } catch (Exception e){
      return false;
    }

    return true;
  }

  /**
   * Public entry to _enableJMXStats. The store should be opened first, since the service is bound
   * to the session factory that open() builds.
   */
  public boolean
  enableJMXStats() throws EMSDataStoreException {
    return _enableJMXStats();
  }

  /**
   * Public entry to _disableJMXStats; a failed unregistration returns false rather than throwing.
   */
  public boolean
  disableJMXStats() throws EMSDataStoreException {
    return _disableJMXStats();
  }

  /**
   * check if properties are valid for jdbc connection
   * @throws EMSDataStoreException
   */
  private void
  _checkValidConnParams() throws EMSDataStoreException {
    java.sql.Connection connection = null;

    String em = "";
    // Loading the driver class and opening a plain JDBC connection before Hibernate builds its
    // factory makes a bad driver name, URL or credential fail early with its own message. The
    // connection is only a probe and is closed at once.
    try {

      // Check class can be found
      Class.forName(this.m_jdbcDriverClassName);

      // check can get connection
      connection = DriverManager.getConnection(this.m_jdbcUrl, this.m_username, this.m_password);

      // make sure set to false.
      connection.setAutoCommit(false);

      connection.close();
    }
    catch (HibernateException jdbce) {
      em = "failed to open store: ";
      EMSDataStoreException dse = _getEMSDataStoreException(em, jdbce );
      throw dse;
    }
    catch (Exception ex) {
      String msg = null;
      // For a missing driver the exception message is the class name. So a driver x.y.Driver that
      // cannot be loaded yields "failed to open store:  JDBC Driver class not found, driver class
      // name = x.y.Driver".
      if (ex instanceof ClassNotFoundException) {
        msg = "failed to open store:  JDBC Driver class not found, driver class name = " +
              ex.getMessage();
      } else {
        msg = "failed to open store: " + ex.getMessage();
      }

      throw new EMSDataStoreException(msg);
    }
  }


  /**
   * open Data Store
   * @throws EMSDataStoreException
   */
  public void
  open(long lockTimeoutSeconds) throws EMSDataStoreException {

    synchronized (this)
    {
      // A second call to open returns at once. After close() the flag is false again, and open
      // rebuilds the factory from the same configuration.
      if (m_opened ) return;

      String em;

      // The plain JDBC probe runs first. If it throws, m_opened stays false and no factory is
      // built.
      _checkValidConnParams();

      try
        {
          // create session factory
          m_sessionFactory=m_configuration.buildSessionFactory();

          // Test if store is valid by opening/closing a session.
          Session dbSession = m_sessionFactory.openSession();
          // One session is opened and closed as a check that the factory works before the store is
          // marked open.
          dbSession.close();

          // The lock is created only after the factory exists, with the timeout converted from
          // seconds to milliseconds, so 30 seconds are passed as 30000.
          m_opened = true;

          // Create the timeout lock
          this.m_timeoutLock = new TimeoutLock(m_sessionFactory,
                                               m_uniqueInstanceId,
                                               lockTimeoutSeconds * 1000,
                                               m_configuration);

        }
      // thrown if error initializing database
      catch (HibernateException jdbce) {
          // Hibernate errors go through _getEMSDataStoreException so that the root cause and
          // SQLSTATE reach the message; any other exception keeps only its own message.
          em = "failed to open store: ";
          throw _getEMSDataStoreException(em, jdbce );
      }
      catch (Exception ex) {
        throw new EMSDataStoreException("failed to open store: " + ex.getMessage());
      }
    }
  }

  /**
   * Delegates to the TimeoutLock made in open(); lockStore, unlockStore and stealLock all require
   * an opened store.
   */
  public void
  lockStore() throws Exception {
    this.m_timeoutLock.lock();
  }
  public void
  unlockStore() throws Exception {
    this.m_timeoutLock.unlock();
  }
  public void
  refreshLock() throws Exception {

    // Only the presence of this debug system property is checked, not its value; when it is set to
    // anything, refresh becomes a no-op.
    if (System.getProperty("com.tibco.tibems.debug.donotrefreshlock") != null) {
      return;
    }

    this.m_timeoutLock.refresh();
  }
  /**
   * Records a clean shutdown by stamping the close date on system record 1 through
   * updateSystemRecord. That update commits through checkLockAndCommit, so this step runs before
   * the lock row is removed.
   */
  public void
  deleteLock() throws Exception {

    // Signal database store was closed cleanly.
    this.updateSystemRecord(null, null, true);

    this.m_timeoutLock.deleteLock();
  }
  public void
  stealLock() throws Exception {
    this.m_timeoutLock.stealLock();
  }

  /**
   * close Data Store
   * @throws EMSDataStoreException
   */
  public void
  close() throws EMSDataStoreException {

    synchronized (this)
    {


      String em;

      try
      {
        // The factory reference is dropped after closing, so every method that opens a session
        // needs open() to run again before further use. close does not release or delete the
        // TimeoutLock.
        m_sessionFactory.close();
        m_opened = false;
        m_sessionFactory=null;
      }
      catch (HibernateException jdbce) {
          em = "failed to close store";
          throw _getEMSDataStoreException(em, jdbce );
      }
    }

  }

  /**
   * write a meta data record
   * @param meta data item
   * @throws EMSDataStoreException
   */
  public void
  writeMetaRecord(Object meta) throws EMSDataStoreException {
    // Meta records go through generic save, update and delete helpers, so any object of a mapped
    // class is accepted. Each call runs in its own session and commits at once, even when the
    // thread has begun a transaction with beginTransaction.
    _writeMetaObject(meta);
  }

  /**
   * update meta data record
   * @param meta object
   * @throws EMSDataStoreException
   */
  public void
  updateMetaRecord(Object meta) throws EMSDataStoreException {
    // Uses Session.update, so the object must carry the identifier of an existing row.
    _updateMetaObject(meta);
  }
  /**
   * delete meta data record
   * @param meta
   * @throws EMSDataStoreException
   */
  public void
  deleteMetaRecord(Object meta) throws EMSDataStoreException {
    // Deletion is by the object's identifier through Session.delete, in its own committed session.
    _deleteMetaObject(meta);
  }
  /**
   * write a message record
   * @param msgRec message record
   * @throws EMSDataStoreException
   */
  public void
  writeMessageRecord(Message msgRec)  throws EMSDataStoreException {

    // do_commit marks the single-operation case. s is set only in that case, so the finally block
    // closes only a session this call opened and never the thread's shared one.
    boolean do_commit=false;
    Session s=null;

    synchronized (this)
    {

      try
      {
        DBTransaction sessCtxt=m_threadLocalDBTxn.get();

        // A context without a Transaction, left behind after commitTransaction, counts as none. In
        // that case the record is saved in a fresh session, wrapped in a DBTransaction that is
        // never stored in the ThreadLocal.
        if (sessCtxt == null || (sessCtxt != null && sessCtxt.m_txn == null) )
        {
          // session used for single operation
          do_commit=true;
          s=getSessionInternal();
          Transaction txn = s.beginTransaction();
          sessCtxt=new DBTransaction(txn,s);
        }

        // Inside a thread transaction the save stays pending in the thread's session until
        // commitTransaction.
        sessCtxt.m_sess.save(msgRec);

        // The BufHandle is registered against whichever transaction holds the save. It is
        // therefore released right after this commit, or after commitTransaction for a thread
        // transaction.
        addBufHandleForManagement(sessCtxt.m_txn, msgRec.getBufHandle());

        if (do_commit)
        {
          // The order matters here. The commit with its lock check comes first, the BufHandles are
          // released only once it succeeds, and then the session is cleared, the transaction
          // dropped and the temporary session closed.
          checkLockAndCommit(sessCtxt.m_txn, sessCtxt.m_sess);
          onCommitBufHandleManagement(sessCtxt.m_txn);
          sessCtxt.m_sess.clear();
          sessCtxt.clearTransaction();
          sessCtxt.m_sess.close();
        }

      }
      // thrown on database error
      catch (HibernateException dre) {
          throw _getEMSDataStoreException("failed to write msg: ", dre);
      }
      finally {
        // a session of a single operation is closed, also when it failed
        if (s != null && s.isOpen()) s.close();
      }
    }

  }

  /**
   * delete a message record, or mark it deleted if messages are retained
   * @param stId message store id
   * @throws EMSDataStoreException
   */
  public void
  deleteMessageRecord(long stId)  throws EMSDataStoreException {

    // Runs without synchronizing on the store. With no active thread transaction it opens and
    // commits its own session; otherwise the statement runs inside the thread's transaction and is
    // committed by commitTransaction.
    Session dbSess=null;
    boolean do_close=false;
    Transaction dbTxn=null;

    try
    {

      DBTransaction sessCtxt=m_threadLocalDBTxn.get();

      if (sessCtxt == null || (sessCtxt != null && sessCtxt.m_txn == null) ) {
        dbSess = this.getSessionInternal();
        do_close = true;
        dbTxn = dbSess.beginTransaction();
      }
      else {
        dbSess = sessCtxt.m_sess;
      }

      String queryString = null;

      // When retainMsgs is true the row stays and only its Deleted flag is set.
      // getAllMessageRecords and getAllMessagesByProjectionCriteria then filter such rows out.
      if (retainMsgs == true) {
        queryString = "update Message m set m.Deleted = true where m.StoreId = :msgRecID";
      }
      else {
        queryString = "delete Message m where m.StoreId = :msgRecID";
      }

      // Both forms are HQL bulk statements run with executeUpdate, so they act on the database
      // directly by StoreId without loading the Message. A StoreId with no row changes nothing and
      // raises no error.
      Query q = dbSess.createQuery(queryString);
      q.setLong("msgRecID",stId).executeUpdate();

      // dbTxn is non-null only in the single-operation case, so a joined thread transaction is
      // left uncommitted here.
      if (dbTxn != null) {
        checkLockAndCommit(dbTxn, dbSess);
      }

    }
    // thrown on database error
    catch (HibernateException dre) {
      EMSDataStoreException dse = new EMSDataStoreException("failed to delete msg: " + dre.getMessage());
      dse.setLinkedException(dre);
        throw dse;
    }
    catch (Exception dre) {
        // Non-Hibernate failures are wrapped with their message only, without a linked exception.
        throw new EMSDataStoreException("failed to delete msg: " + dre.getMessage());
    }
    finally {
      // Only a session opened by this call is closed; the thread's session stays open for its
      // transaction.
      if (do_close == true) {
        dbSess.close();
      }
    }

  }

  /**
   * write purge record
   * @param purgeRec
   * @throws EMSDataStoreException
   */
  public void
  writePurgeRecord(PurgeRecord purgeRec) throws EMSDataStoreException {

    // Purge records always use their own session and are committed at once, even when the calling
    // thread has begun a transaction.
    synchronized(this) {

      Session s=null;;
      try
      {
        s=getSessionInternal();
        Transaction txn=s.beginTransaction();
        s.save(purgeRec);
        checkLockAndCommit(txn, s);
      }
      // thrown on database error
      catch (HibernateException dre) {
        throw _getEMSDataStoreException("failed to write purge rec", dre);
      }
      finally {
        s.close();
      }
    }
  }

  /**
   * write valid messages record
   * @param validMsgsRec
   * @throws EMSDataStoreException
   */
  public void
  writeValidMsgsRecord(ValidMsgsRecord validMsgsRec) throws EMSDataStoreException {

    // The valid-messages record is saved in its own committed session. Its BufHandle is tied to
    // this transaction and released only if checkLockAndCommit succeeds.
    synchronized(this) {

      Session s=null;;
      try
      {

        s=getSessionInternal();
        Transaction txn=s.beginTransaction();
        s.save(validMsgsRec);

        addBufHandleForManagement(txn, validMsgsRec.getBufHandle());

        checkLockAndCommit(txn, s);

        onCommitBufHandleManagement(txn);
      }
      // thrown on database error
      catch (HibernateException dre) {
        throw _getEMSDataStoreException("failed to save valid msgs rec", dre);
      }
      finally {
        s.close();
      }
    }
  }

  /**
   * update valid messages record
   * @param validMsgsRec
   * @throws EMSDataStoreException
   */
  public void
  updateValidMsgsRecord(ValidMsgsRecord validMsgsRec) throws EMSDataStoreException {

    // Same sequence as writeValidMsgsRecord but with Session.update, so the record must already
    // exist under its id.
    synchronized(this) {

      Session s=null;;
      try
      {

        s=getSessionInternal();
        Transaction txn=s.beginTransaction();
        s.update(validMsgsRec);

        addBufHandleForManagement(txn, validMsgsRec.getBufHandle());

        checkLockAndCommit(txn, s);

        onCommitBufHandleManagement(txn);
      }
      // thrown on database error
      catch (HibernateException dre) {
        throw _getEMSDataStoreException("failed to update valid msgs rec", dre);
      }
      finally {
        s.close();
      }
    }
  }
  /**
   * write acknowledge record
   * @param ackRec
   * @throws EMSDataStoreException
   */
  public void
  writeAckRecord(AckRecord ackRec) throws EMSDataStoreException {

    // When a thread transaction is active, ack records join it and commit or fail together with
    // the message writes in that transaction. Otherwise they are committed on their own.
    synchronized(this) {

      Session s=null;;
      try
      {

        DBTransaction sessCtxt=m_threadLocalDBTxn.get();

        if (sessCtxt == null || (sessCtxt != null && sessCtxt.m_txn == null) )
        {

          // session used for single operation
          s=getSessionInternal();
          Transaction txn=s.beginTransaction();
          s.save(ackRec);
          checkLockAndCommit(txn, s);
        }
        else {
          sessCtxt.m_sess.save(ackRec);
        }
      }
      // thrown on database error
      catch (HibernateException de) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to save ack rec: " + de.getMessage());
        dse.setLinkedException(de);
        throw dse;
      }
      finally {
        if (s!=null) s.close();
      }
    }
  }

  /**
   * write TransactionRecord
   * @param txnRec
   * @throws EMSDataStoreException
   */
  public void
  writeTransactionRecord(TxnRecord txnRec) throws EMSDataStoreException {

    // Always committed in its own session, independent of any thread transaction.
    synchronized(this) {

      Session s=null;;
      try
      {

        s=getSessionInternal();
        Transaction txn=s.beginTransaction();
        s.save(txnRec);
        checkLockAndCommit(txn, s);
      }
      // thrown on database error
      catch (HibernateException de) {
          throw _getEMSDataStoreException("failed to save txn rec: ", de);
      }
      finally {
        s.close();
      }
    }
  }

  /**
   * update TransactionRecord
   * @param txnRec
   * @throws EMSDataStoreException
   */
  public void
  updateTransactionRecord(TxnRecord txnRec) throws EMSDataStoreException {

    // Uses Session.update in its own committed session, so the record must already exist.
    synchronized(this) {

      Session s=null;;
      try
      {
        s=getSessionInternal();
        Transaction txn=s.beginTransaction();
        s.update(txnRec);
        checkLockAndCommit(txn, s);
      }
      // thrown on database error
      catch (HibernateException de) {
          throw _getEMSDataStoreException("failed to update txn rec: ", de);
      }
      finally {
        s.close();
      }
    }
  }
  /**
   * delete TransactionRecord
   * @param id transaction record id
   * @throws EMSDataStoreException
   */
  public void
  deleteTransactionRecord(long id) throws EMSDataStoreException {
    // Not synchronized on the store, and always uses its own session. A transient TxnRecord that
    // carries only the id is enough for Session.delete, which works by identifier.
    Session s=null;

    try
    {
      s=getSessionInternal();
      Transaction txn=s.beginTransaction();
      TxnRecord rec = new TxnRecord();
      rec.setId(id);

      s.delete(rec);

      checkLockAndCommit(txn, s);
    }
    // thrown on database error
    catch (HibernateException de) {
      EMSDataStoreException dse = new EMSDataStoreException("failed to delete txn rec: " + de.getMessage());
      dse.setLinkedException(de);
      throw dse;
    }
    finally {
      s.close();
    }

  }

  /** get data store session */
  private Session
  getSessionInternal() {
    // Every call opens a new session, which the caller must close; the store keeps no reference to
    // it.
    return m_sessionFactory.openSession();
  }

  /**
   * Shared by writeMetaRecord. It saves any mapped object in a fresh session and commits through
   * checkLockAndCommit, so a lost lock makes the write fail.
   */
  private void
  _writeMetaObject(Object obj) throws EMSDataStoreException {

    synchronized(this) {

      Session s=null;;
      try
      {
        s=getSessionInternal();
        Transaction txn=s.beginTransaction();
        s.save(obj);
        checkLockAndCommit(txn, s);
      }
      // thrown on database error
      catch (HibernateException he) {
          throw _getEMSDataStoreException("failed to write meta rec: ", he);
      }
      finally {
        s.close();
      }
    }
  }
  /**
   * Shared by updateMetaRecord; the same sequence with Session.update.
   */
  private void
  _updateMetaObject(Object obj) throws EMSDataStoreException {

    synchronized(this) {

      Session s=null;;
      try
      {
        s=getSessionInternal();
        Transaction txn=s.beginTransaction();
        s.update(obj);
        checkLockAndCommit(txn, s);
      }
      // thrown on database error
      catch (HibernateException he) {
          throw _getEMSDataStoreException("failed to update meta rec: ", he);
      }
      finally {
        s.close();
      }
    }
  }
  /**
   * Shared by deleteMetaRecord. On failure the message names the runtime class of the object being
   * deleted.
   */
  private void
  _deleteMetaObject(Object obj) throws EMSDataStoreException {
    synchronized (this) {

      Session s=null;;
      try
      {
        s=getSessionInternal();
        Transaction txn=s.beginTransaction();
        s.delete(obj);
        checkLockAndCommit(txn, s);
      }
      // thrown on database error
      catch (HibernateException he) {
          EMSDataStoreException dse = new EMSDataStoreException("failed to delete meta rec of type: " + obj.getClass().getName() + " reason: " + he.getMessage());
          dse.setLinkedException(he);
          throw dse;
      }
      finally {
        s.close();
      }
    }
  }

  /** dump store */
  public String
  toString() {
    // Only the name, driver, URL and dialect are printed; the user name and password are left out.
    StringBuffer sb=new StringBuffer();

    sb.append("DataStore: \n");
    sb.append("          Name        = " + m_name + "\n");
    sb.append("          JDBC Driver = " + m_jdbcDriverClassName + "\n");
    sb.append("          JDBC URL    = " + m_jdbcUrl + "\n");
    sb.append("          Dialect     = " + m_dialect + "\n");

    return sb.toString();
  }

  /**
   * Builds the store exception as: the error code, a space, the exception message, then ": Root
   * cause: " with the cause's message when there is a cause, then " SQLSTATE:" with the state when
   * a JDBCException is the cause or the exception itself. For example, the code "failed to write
   * msg: " with a JDBCException "could not insert" wrapping an SQLException "dup key" with state
   * 23000 gives "failed to write msg:  could not insert: Root cause: dup key SQLSTATE:23000". The
   * Hibernate exception stays linked.
   */
  private EMSDataStoreException
  _getEMSDataStoreException(String errorCode, HibernateException e) {

    SQLException sqle=null;
    String cause=null;
    // A HibernateException built by checkLockAndCommit from a message alone has no cause and is
    // not a JDBCException. So for failed commits neither the root cause nor the SQLSTATE is added.
    if (e.getCause()!=null) {
      cause=e.getCause().getMessage();
    }
    String em = e.getMessage();
    if (cause!=null){
      em = em + ": Root cause: " + cause;
    }

    // get SQL code.
    if (e.getCause()!=null && e.getCause() instanceof JDBCException) {
      JDBCException dre = (JDBCException)e.getCause();
        sqle = dre.getSQLException();
        em=em + " SQLSTATE:" + sqle.getSQLState();
    }
    else if (e instanceof JDBCException) {
        JDBCException dre = (JDBCException)e;
        sqle = dre.getSQLException();
        em=em + " SQLSTATE:" + sqle.getSQLState();
    }

    EMSDataStoreException dse = new EMSDataStoreException(errorCode + " " + em);
    dse.setLinkedException(e);
    return dse;
  }

  /**
   * Check that the database lock is still held, then commit
   * the transaction.
   *
   * @param txn the transaction
   * @param sx the session used for the lock check
   * @throws HibernateException if the lock check or the commit fails
   */
  private void
  checkLockAndCommit(Transaction txn, Session sx) {
    // The lock is asserted through the same session that holds the changes, and only then is the
    // transaction committed. Any exception from either step is re-raised as a plain
    // HibernateException carrying just the message, so each caller's HibernateException handler
    // also covers a lost lock. The original exception and its SQL state are not kept.
    try {
      this.m_timeoutLock.assertLock(sx);
      txn.commit();
    }
    catch (Exception e) {
      throw new HibernateException(e.getMessage());
    }
  }

  /**
   * Get zone records from the configured db instance, starting at
   * the given store id, ordered by store id.
   * There is no in between caching here, we will always
   * fetch from the database.
   *
   * @return List<com.tibco.tibems.tibemsd.internal.db.Zone> the
   *                 zone records
   */
  public List<?> getAllZones(long start, int max) throws EMSDataStoreException {
    synchronized (this) {
      try {
        // The page holds zones with StoreId at or above start, in ascending order, at most max of
        // them; a caller can continue by passing one more than the last StoreId returned. The
        // session is closed before returning, so the zones come back detached.
        Session sx = this.m_sessionFactory.openSession();
        Criteria c = sx.createCriteria(Zone.class);
        c.add( Restrictions.ge( "StoreId", start ) );
        c.addOrder(Order.asc("StoreId"));
        c.setMaxResults(max);
        List<?> list = c.list();
        sx.close();

        return list;
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get all zone recs: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Get connection records from the configured db instance, starting at
   * the given store id, ordered by store id. A type of 0 returns all
   * connection types.
   * There is no in between caching here, we will always
   * fetch from the database.
   *
   * @return List<com.tibco.tibems.tibemsd.internal.db.Connection> the
   *                 connection records
   */
  public List<?> getAllConnectionRecords(int type, long storeId, int max) throws EMSDataStoreException {

    synchronized (this) {
      try {
        Session sx = this.m_sessionFactory.openSession();
        Criteria c = sx.createCriteria(Connection.class);
        // A type of 1 or 2 adds a ConnType filter. Any other non-zero type raises a
        // HibernateException inside the try, so for type 3 the caller gets "failed to get all conn
        // recs: wrong connection type".
        if (type != 0) {
          // connection types
          if ( (type != 1) &&
               (type != 2) ) {
            throw new HibernateException("wrong connection type");
          }
          c.add( Restrictions.eq( "ConnType", type ) );
        }
        c.add( Restrictions.ge( "StoreId", storeId ) );
        c.addOrder(Order.asc("StoreId"));
        c.setMaxResults(max);

        List<?> list = c.list();
        sx.close();

        return list;
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get all conn recs: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Get session records from the configured db instance, starting at
   * the given store id, ordered by store id.
   * There is no in between caching here, we will always
   * fetch from the database.
   *
   * @return List<com.tibco.tibems.tibemsd.internal.db.SessionRec> the
   *                 session records
   */
  public List<?> getAllSessionRecords(long start, int max) throws EMSDataStoreException {

    synchronized (this) {
      try {
        // Same paging as getAllZones, over SessionRec rows: StoreId at or above start, ascending,
        // at most max.
        Session sx = this.m_sessionFactory.openSession();
        Criteria c = sx.createCriteria(SessionRec.class);
        c.add( Restrictions.ge( "StoreId", start ) );
        c.addOrder(Order.asc("StoreId"));
        c.setMaxResults(max);
        List<?> list = c.list();
        sx.close();

        return list;
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get all session records: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Pages consumer records by StoreId: at or above start, ascending, at most max, read in a
   * session that is closed before returning.
   */
  public List<?> getAllMessageConsumers(long start, int max) throws EMSDataStoreException  {

    synchronized (this) {
      try {
        Session sx = this.m_sessionFactory.openSession();
        Criteria c = sx.createCriteria(MessageConsumer.class);
        c.add( Restrictions.ge( "StoreId", start ) );
        c.addOrder(Order.asc("StoreId"));
        c.setMaxResults(max);
        List<?> list = c.list();
        sx.close();

        return list;
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get all consumers: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Pages producer records the same way as the consumer reader, by StoreId at or above start,
   * ascending, at most max.
   */
  public List<?> getAllMessageProducers(long start, int max) throws EMSDataStoreException  {

    synchronized (this) {
      try {
        Session sx = this.m_sessionFactory.openSession();
        Criteria c = sx.createCriteria(MessageProducer.class);
        c.add( Restrictions.ge( "StoreId", start ) );
        c.addOrder(Order.asc("StoreId"));
        c.setMaxResults(max);
        List<?> list = c.list();
        sx.close();

        return list;
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get msg producers: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Ack records page by their id property rather than StoreId. The long is boxed to a Long for the
   * criterion, and the ordering and max work as in the other readers.
   */
  public List<?> getAllAckRecords(long id, int max) throws EMSDataStoreException {
    synchronized (this) {
      try {
        Session s = this.m_sessionFactory.openSession();
        Criteria c = s.createCriteria(AckRecord.class);

        Object idO = id;

        c.add(Restrictions.ge( "id", idO ));
        c.addOrder(Order.asc("id"));
        c.setMaxResults(max);
        List<?> list = c.list();
        s.close();

        return list;
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get all ack recs: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }

  }
  /**
   * Not synchronized on the store. Like writeAckRecord, it joins an active thread transaction and
   * leaves the delete pending until commitTransaction; otherwise it deletes by id in its own
   * committed session.
   */
  public void deleteAckRecord(long id) throws EMSDataStoreException {

    Session s = null;
    try
    {
      AckRecord rec = new AckRecord();
      rec.setId(id);
      DBTransaction sessCtxt = this.m_threadLocalDBTxn.get();

      if (sessCtxt == null || (sessCtxt != null && sessCtxt.m_txn == null) )
      {
        // session used for single operation
        s=this.getSessionInternal();
        Transaction txn=s.beginTransaction();
        s.delete(rec);
        checkLockAndCommit(txn, s);
      }
      else {
        sessCtxt.m_sess.delete(rec);
      }
    }
    // thrown on database error
    catch (HibernateException de) {
      EMSDataStoreException dse = new EMSDataStoreException("failed to delete ack rec: " + de.getMessage());
      dse.setLinkedException(de);
      throw dse;
    }
    finally {
      if (s!=null) s.close();
    }

  }
  /**
   * Always uses its own session and commit. The transient PurgeRecord carries only the id that
   * Session.delete uses.
   */
  public void deletePurgeRecord(long id) throws EMSDataStoreException {
    synchronized (this) {

      Session s = null;
      try
      {
        s = this.getSessionInternal();
        Transaction txn = s.beginTransaction();

        PurgeRecord rec = new PurgeRecord();
        rec.setId(id);

        s.delete(rec);
        checkLockAndCommit(txn, s);

      }
      // thrown on database error
      catch (HibernateException de) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to delete purge rec: " + de.getMessage());
        dse.setLinkedException(de);
        throw dse;
      }
      finally {
        s.close();
      }

    }
  }
  /**
   * Pages purge records by id at or above the given one, ascending, at most max, in a session that
   * is closed before returning.
   */
  public List<?> getAllPurgeRecords(long id, int max) throws EMSDataStoreException {

    synchronized (this) {
      try {
        Session s = this.m_sessionFactory.openSession();
        Criteria c = s.createCriteria(PurgeRecord.class);

        Object idO = id;

        c.add(Restrictions.ge( "id", idO ));
        c.addOrder(Order.asc("id"));
        c.setMaxResults(max);
        List<?> list= c.list();
        s.close();

        return list;
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get all purge records: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Pages transaction records by id at or above the given one, ascending, at most max.
   */
  public List<?> getAllTxnRecords(long id, int max) throws EMSDataStoreException {

    synchronized (this) {
      try {
        Session s = this.m_sessionFactory.openSession();
        Criteria c = s.createCriteria(TxnRecord.class);

        Object idO = id;

        c.add(Restrictions.ge( "id", idO ));
        c.addOrder(Order.asc("id"));
        c.setMaxResults(max);
        List<?> list= c.list();
        s.close();

        return list;
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get all txn records: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Pages valid-messages records by id at or above the given one, ascending, at most max.
   */
  public List<?> getAllValidMsgsRecords(long id, int max) throws EMSDataStoreException {

    synchronized (this) {
      try {
        Session s = this.m_sessionFactory.openSession();
        Criteria c = s.createCriteria(ValidMsgsRecord.class);

        Object idO = id;

        c.add(Restrictions.ge( "id", idO ));
        c.addOrder(Order.asc("id"));
        c.setMaxResults(max);
        List<?> list= c.list();
        s.close();

        return list;
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get valid records: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Hands out a new session that the caller owns. readMessage and getAllMessageRecords take such a
   * session, which is later closed through closeSession.
   */
  public Session getSessionContext() throws EMSDataStoreException {
    synchronized (this) {
      try {
        return getSessionInternal();
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get session context: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Closes a session obtained from getSessionContext; a failure to close is wrapped like the other
   * store errors.
   */
  public void closeSession(Session s) throws EMSDataStoreException {

    synchronized (this) {
      try {
        s.close();
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to close session context: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Session.load may return an uninitialised proxy without querying. A missing StoreId can
   * therefore surface only when the message's fields are first read, and the session passed in
   * must still be open at that point.
   */
  public Message readMessage(Session s, long stId) throws EMSDataStoreException{
    synchronized (this) {
      try {
        return (Message)s.load(Message.class, stId);
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to read msg: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }
  /**
   * Follows the same single-operation or thread-transaction split as writeMessageRecord, but uses
   * saveOrUpdate so Hibernate chooses insert or update from the message's identifier state. No
   * BufHandle is registered here.
   */
  public void updateMessage(Message m) throws EMSDataStoreException{

    synchronized(this) {
      Session s = null;
      boolean do_commit = false;
      try {

        DBTransaction sessCtxt=m_threadLocalDBTxn.get();
        if (sessCtxt == null || (sessCtxt != null && sessCtxt.m_txn == null) ) {
          //session used for single operation
          do_commit = true;
          s = this.getSessionInternal();
          Transaction txn = s.beginTransaction();
          sessCtxt = new DBTransaction(txn,s);
        }
        sessCtxt.m_sess.saveOrUpdate(m);

        if (do_commit) {
          checkLockAndCommit(sessCtxt.m_txn, sessCtxt.m_sess);
          sessCtxt.m_sess.clear();
          sessCtxt.clearTransaction();
          sessCtxt.m_sess.close();
        }

      }
      // thrown on database error
      catch (HibernateException dre) {
        throw _getEMSDataStoreException("failed to update msg: ", dre);
      }
      finally {
        // a session of a single operation is closed, also when it failed
        if (s != null && s.isOpen()) s.close();
      }
    }
  }
  /**
   * Uses the caller's session, which stays open after return. Rows have StoreId at or above start
   * and Deleted false, at most max of them; unlike the other readers, no order is set on the
   * criteria.
   */
  public List<?> getAllMessageRecords(Session s, long start, int max) throws EMSDataStoreException{
    synchronized (this) {
      try {
        Criteria c = s.createCriteria(Message.class);
        c.add( Restrictions.ge( "StoreId", start ) );

        // Only return the messages that are currently valid.
        c.add( Restrictions.eq( "Deleted", false ));

        c.setMaxResults(max);
        List<?> list = c.list();

        return list;
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to get msg records: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
    }
  }

  /**
   * There are three cases for the calling thread. With no context yet, a new session and
   * transaction are created and stored in the ThreadLocal. A context with a live transaction is an
   * error. A context left by an earlier commit has its session reused for a new transaction, so
   * the thread's session stays bound to it across transactions.
   */
  public void beginTransaction() throws EMSDataStoreException {

    Transaction dbTransaction = null;
    Session dbSession = null;

    synchronized(this) {

      DBTransaction sessCtxt = m_threadLocalDBTxn.get();

      if (sessCtxt == null) {
        // associate a new session and transaction with this thread
        try {
          dbSession = getSessionInternal();
          dbTransaction = dbSession.beginTransaction();
          sessCtxt=new DBTransaction(dbTransaction,dbSession);
          m_threadLocalDBTxn.set(sessCtxt);
        }
        catch (HibernateException e) {
          throw new EMSDataStoreException("failed to begin txn: " + e.getMessage());
        }
      }
      else {
        if (sessCtxt.m_txn != null) {
          throw new EMSDataStoreException("cannot begin transaction for this thread, already associated with txn");
        }
        else {
          sessCtxt.setTransaction(sessCtxt.m_sess.beginTransaction());
        }
      }
    }
  }
  /**
   * Commits the thread transaction through checkLockAndCommit and releases the BufHandles
   * registered with it. It then clears the session cache and the transaction, so the next
   * beginTransaction on this thread reuses the same session.
   */
  public void commitTransaction() throws EMSDataStoreException {
    synchronized(this) {

      DBTransaction sessCtxt=m_threadLocalDBTxn.get();
      if (sessCtxt == null || (sessCtxt != null && sessCtxt.m_txn == null) ) {
        throw new EMSDataStoreException("no current txn for this thread");
      }

      try {
        checkLockAndCommit(sessCtxt.m_txn, sessCtxt.m_sess);
        onCommitBufHandleManagement(sessCtxt.m_txn);
        sessCtxt.m_sess.clear();
        sessCtxt.clearTransaction();
      }
      catch (HibernateException de) {
        // On failure the session cache and transaction are cleared too, ignoring any error while
        // doing so, so the thread can begin a new transaction. The session's cached objects are
        // dropped.
        try {
          sessCtxt.m_sess.clear();
          sessCtxt.clearTransaction();
        }
        catch (Exception ignore) {}

        throw _getEMSDataStoreException("failed to commit txn: ", de);
      }

    }
  }

  /**
   * Gets messages from the database using an HQL projection query that
   * does not retrieve the message body.
   *
   * It will not retrieve messages that are marked as Deleted.
   *
   * @param lower the lowest message store id to retrieve, used to retrieve in chunks
   * @param limit the maximum number of messages to retrieve
   *
   * @return the messages starting at the given store id, ordered by store id
   */
  public List<?> getAllMessagesByProjectionCriteria(long lower, int limit)
      throws EMSDataStoreException {

    // Not synchronized on the store. It opens its own session and closes it in finally, so the
    // returned messages are detached.
    Session s = null;
    List list = null;

    try {
      s = this.m_sessionFactory.openSession();

      // The select new clause calls a Message constructor with these 29 values in this order, so
      // that constructor must match the list exactly; the message body is not among them. lower is
      // a long joined into the query text, and rows come back in ascending StoreId order with
      // Deleted false.
      String hsql = "select new Message(msg.StoreId, msg.Seqno, msg.Size, msg.Type, "+
                "msg.Priority, msg.DeliveryMode, msg.Redelivered, msg.DeliveryCount, "+
                "msg.Destination, msg.Expiration, msg.Timestamp, msg.DeliveryTime, "+
                "msg.ReplyTo, msg.UserType, msg.MsgId, msg.CorrelationId, msg.Compressed, "+
                "msg.ClientFlags, msg.Encoding, msg.TxnId, msg.ZoneId, msg.RouteSrc, "+
                "msg.RouteSeqno, msg.RouteConsId, msg.ProducerId, msg.DestinationType, "+
                "msg.ReplyToType, msg.EncodedProperties, msg.EncodedSuppressConsIds) "+
                "from Message msg where msg.StoreId >= " + lower + " and msg.Deleted = false order by msg.StoreId";

      Query q = s.createQuery(hsql);
      // setMaxResults caps the page at limit rows. Setting lower to one past the last StoreId of a
      // page makes the next call continue from there.
      q.setMaxResults(limit);

      list = q.list();
    }
    catch (NoClassDefFoundError e) {
      // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to become a
      // store exception.
      throw new EMSDataStoreException("failed to get messages list via projection criteria: " + e.getClass().getName() + " : " + e.getMessage());
    }
    catch (HibernateException dre) {
      throw _getEMSDataStoreException("failed to get messages list via projection criteria: ", dre);
    }
    catch (Exception e) {
      throw new EMSDataStoreException("failed to get messages list via projection criteria: " + e.getMessage());
    }
    finally {
      if (s != null) s.close();
    }

    return list;
  }

  /**
   * Uses Session.get, which returns null when no system record has this id, so the caller gets
   * null rather than an exception.
   */
  public EMSSystemRecord
  getSystemRecord(long id) throws EMSDataStoreException {

    Session session = null;
    EMSSystemRecord sysRec = null;

    synchronized (this) {
      try {
        session = this.m_sessionFactory.openSession();
        sysRec = (EMSSystemRecord)session.get(EMSSystemRecord.class, id);
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to load sys record: " + e.getMessage());
        dse.setLinkedException(e);
        throw dse;
      }
      finally {
        if (session != null) {
          session.close();
        }
      }
    }

    return sysRec;
  }

  /**
   * An existing system record must pass versionCheck, which also stamps the new version and open
   * date. A missing record is created with the given compatibility and update numbers.
   */
  public void
  initializeDBStore(long sysRecId, long compat, long update, String version) throws EMSDataStoreException {

    EMSSystemRecord sysRec = this.loadSystemRecord(sysRecId);
    if (sysRec != null) {
      this.versionCheck(sysRec, compat, update, version);
    }
    else {
      this.writeSystemRecord(sysRecId, compat, update, version);
    }
  }
  /**
   * The stored compatibility number must equal the server's, and the stored update number must be
   * at least the server's. With the database at 5.2, a server at 5.3 is refused, a server at 5.1
   * or 5.2 is accepted and the record updated, and a server at 6.0 is refused. Each refusal is
   * logged as a warning and thrown. Both server values are cast to int before the comparison.
   */
  @SuppressWarnings("deprecation")
  private void
  versionCheck(EMSSystemRecord sys,long compat,long update, String version) throws EMSDataStoreException {

    String em = null;

    int dbSysCompat = sys.getCompatible();
    int dbSysUpdate = sys.getUpdateNumber();

    /* Exact compat version match */
    if (dbSysCompat == (int)compat) {
      /* Server compat update is greater than stored */
      if (dbSysUpdate < (int)update) {
        // SCHEMA EXPORT TOOL NEEDS TO BE RUN
        em = "Schema version mismatch: database = " + dbSysCompat + "."+ dbSysUpdate +", server = " + compat + "." + update + ". "+
            "Run the schema export tool.";

        Tibemsd.logStream(LogOutputStream.TraceItem.TR_WARN).println(em);
        throw new EMSDataStoreException(em);
      }
      else {
        /* Compat versions the same, and update ok. */

        /* Update the timestamp and version info */
        this.updateSystemRecord(sys, version, false);

        // success.

      }
    }
    else {
      // SCHEMA EXPORT TOOL NEEDS TO BE RUN
        em = "Schema version mismatch: database = " + dbSysCompat + "."+ dbSysUpdate +", server = " + compat + "." + update + ". "+
            "Run the schema export tool.";

      Tibemsd.logStream(LogOutputStream.TraceItem.TR_WARN).println(em);
      throw new EMSDataStoreException(em);
    }

  }
  /**
   * Performs the same lookup as getSystemRecord and returns null when the record is absent, but
   * its error message suggests running the schema export tool.
   */
  private EMSSystemRecord
  loadSystemRecord(long id) throws EMSDataStoreException {

    EMSSystemRecord sysRec = null;
    Session session = null;

    synchronized(this) {
      try {
        session = this.m_sessionFactory.openSession();
        sysRec = (EMSSystemRecord)session.get(EMSSystemRecord.class, id);
      }
      catch (HibernateException e) {
        EMSDataStoreException dse = new EMSDataStoreException("failed to load system record: " + e.getMessage() +
            " possible cause, Starting EMS Server with older schema?, please run schema export tool to update schema prior to starting EMS Server.");
        dse.setLinkedException(e);
        throw dse;
      }
      finally {
        if (session != null) {
          session.close();
        }
      }
    }

    return sysRec;
  }

  /**
   * With no record given, it loads the record with id 1. When closing, only the close date is set;
   * otherwise the version and open date are set. The change is committed in its own session
   * through checkLockAndCommit. deleteLock passes null, so it always targets record 1, whatever id
   * initializeDBStore was given.
   */
  private void
  updateSystemRecord(EMSSystemRecord sysRecord, String version, boolean closing) throws EMSDataStoreException {

    EMSSystemRecord sysRec = sysRecord;

    // Hardcode sys record id.
    long sysRecId = 1;
    if (null == sysRecord) {
      // load the system record
      sysRec = this.loadSystemRecord(sysRecId);
    }

    if (closing != true) {

      // update version
      sysRec.setVersion(version);

      // update open date
      sysRec.setOpenDate(new Date(System.currentTimeMillis()));
    }
    else {
      sysRec.setCloseDate(new Date(System.currentTimeMillis()));
    }

    synchronized(this) {

      Session session = null;;
      try
      {
        session = this.m_sessionFactory.openSession();
        Transaction txn = session.beginTransaction();
        session.update(sysRec);
        checkLockAndCommit(txn, session);
      }
      // thrown on database error
      catch (HibernateException de) {
        throw _getEMSDataStoreException("failed to update system record: ", de);
      }
      finally {
        if (session != null) {
          session.close();
        }
      }
    }
  }

  /**
   * Builds record sysRecId with the version, compatibility, this instance's UID, the current open
   * date and the update number. It logs the record at the DBSTORE trace level, then saves and
   * commits it in one transaction.
   */
  private void
  writeSystemRecord(long sysRecId,long compat, long update, String version)
    throws EMSDataStoreException {

    synchronized(this) {

      Session session  = this.m_sessionFactory.openSession();

      try {
        EMSSystemRecord sysRec = new EMSSystemRecord();
        sysRec.setId(sysRecId);

        // set version
        sysRec.setVersion(version);
        // set compat for system
        sysRec.setCompatible((int)compat);
        // set uid
        sysRec.setUID(this.m_uniqueInstanceId);
        // set open date
        sysRec.setOpenDate(new Date(System.currentTimeMillis()));
        // set update
        sysRec.setUpdateNumber((int)update);

        String m = "Writing system record: " +
            sysRec.getId() + " " +
            sysRec.getVersion() + " " +
            sysRec.getCompatible() + " " +
            sysRec.getUpdateNumber() + " " +
            sysRec.getUID() + " " +
            sysRec.getOpenDate();

        Tibemsd.logStream(LogOutputStream.TraceItem.TR_DBSTORE).println(m);

        Transaction txn=session.beginTransaction();
        session.save(sysRec);

        checkLockAndCommit(txn, session);
      }
      // thrown on database error
      catch (HibernateException he) {
        throw _getEMSDataStoreException("failed to save sys record: ", he);
      }
      finally {
        if (session != null) {
          session.close();
        }
      }
    }

  }

  /**
   * Not synchronized. It joins an active thread transaction and leaves the delete pending until
   * commitTransaction; otherwise it deletes by id in its own committed session.
   */
  public void deleteValidRecord(long id) throws EMSDataStoreException {

    Session s = null;

    try {

      ValidMsgsRecord rec = new ValidMsgsRecord();
      rec.setId(id);
      DBTransaction sessCtxt = this.m_threadLocalDBTxn.get();

      if (sessCtxt == null || (sessCtxt != null && sessCtxt.m_txn == null) )
      {
        // session used for single operation
        s=this.getSessionInternal();
        Transaction txn=s.beginTransaction();
        s.delete(rec);
        checkLockAndCommit(txn, s);
      }
      else {
        sessCtxt.m_sess.delete(rec);
      }
    }
    // thrown on database error
    catch (HibernateException de) {
      EMSDataStoreException dse = new EMSDataStoreException("failed to delete valid rec: " + de.getMessage());
      dse.setLinkedException(de);
      throw dse;
    }
    finally {
      if (s!=null) s.close();
    }

  }

  /**
   * Returns the configuration object itself, not a copy, so changes made through it affect the
   * factory built by a later open().
   */
  public Configuration
  getConfiguration() {
    return this.m_configuration;
  }

  /**
   * Called only after a successful commit; it releases every BufHandle registered for that
   * transaction.
   */
  private void onCommitBufHandleManagement(Transaction txn) {
    m_nativeBufHandleManagement.releaseAll(txn);
  }

  /**
   * Ties a BufHandle to the transaction in which its row was saved.
   */
  private void addBufHandleForManagement(Transaction txn, BufHandle bufHandle) {
    m_nativeBufHandleManagement.addBufHandle(txn, bufHandle);
  }

  /**
   * Returns the column length for the given class property.
   *
   * @param clazz mapped class name
   * @param property property name
   * @return the length of the property's first column
   * @throws EMSDataStoreException
   */
  public int getColumnLength(String clazz, String property) throws EMSDataStoreException {

    // clazz is the mapped entity name looked up in the configuration. Only the first column of the
    // property is read, so for a property mapped to several columns the others are ignored.
    int length = 0;

    try {
      PersistentClass pc = this.m_configuration.getClassMapping(clazz);
      Property p = pc.getProperty(property);
      Column c = (Column)p.getColumnIterator().next();

      length = c.getLength();
    }
    catch (HibernateException e) {
      EMSDataStoreException dse =
          new EMSDataStoreException("failed to get column length: " +
                                     "className: " + clazz + " propertyName: " + property + " " + e.getMessage());
      dse.setLinkedException(e);
      throw dse;
    }

    return length;
  }
}
