/*
 * Record of one transaction's store id, session id, transaction id, state, record id and an
 * optional XID byte array that is copied on the way in and out.
 */
package com.tibco.tibems.tibemsd.internal.db;

public class TxnRecord
{

   private static final int EMSXIDSIZE = 140;

   private long      m_id;
   private long      m_sessId;
   private long      m_txnId;
   private int       m_txnState;
   private long      m_recordId;

   private byte[] m_xid;

   public TxnRecord()
   {
      m_xid = null;
   }

   /**
    * Returns the same id as getId, boxed as a Long.
    */
   public Long getStoreId()
   {
      return m_id;
   }

   public void setId(long id)
   {
      m_id = id;
   }

   public long getId()
   {
      return m_id;
   }
   
   public void setSessId(long sessId)
   {
      m_sessId = sessId;
   }

   public long getSessId()
   {
      return m_sessId;
   }
   
   public void setTxnId(long txnId)
   {
      m_txnId = txnId;
   }

   public long getTxnId()
   {
      return m_txnId;
   }

   public void setTxnState(int txnState)
   {
      m_txnState = txnState;
   }

   public int getTxnState()
   {
      return m_txnState;
   }
   
   /**
    * Stores a copy, so later changes to the caller's array do not reach the record; null is
    * ignored and leaves any earlier XID in place.
    */
   public void setXID(byte[] xId)
   {
      if (xId != null)
      {
         m_xid = new byte[xId.length];
         System.arraycopy(xId, 0, m_xid, 0, xId.length);
      }
   }

   /**
    * Returns a fresh copy on each call, or null when no XID was ever set.
    */
   public byte[] getXID()
   {
      byte[] xId;
      if (m_xid != null)
      {
         xId = new byte[m_xid.length];
         System.arraycopy(m_xid, 0, xId, 0, xId.length);
         return xId;
      }
      else
      {
         return null;
      }
   }

   public long getRecordId()
   {
      return m_recordId;
   }

   public void setRecordId(long recordId)
   {
      m_recordId = recordId;
   }
}
