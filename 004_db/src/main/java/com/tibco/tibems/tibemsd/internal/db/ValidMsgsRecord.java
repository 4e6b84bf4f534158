/*
 * Record under a single id that keeps three lists of message numbers, a high sequence value for
 * active messages and an optional buffer handle.
 */
package com.tibco.tibems.tibemsd.internal.db;

import com.tibco.tibems.tibemsd.internal.BufHandle;

import java.util.ArrayList;
import java.util.List;

public class ValidMsgsRecord
{
   private long       m_id;

   private List<Long> m_noHoldMsgs;
   private List<Long> m_holdMsgs;
   private List<Long> m_heldMsgs;

   private long       m_activeHiSeq;

   private BufHandle  m_bufHandle;

   /**
    * All three lists start empty, so getters return empty lists rather than null until a setter is
    * given null.
    */
   public ValidMsgsRecord()
   {
      m_noHoldMsgs    = new ArrayList<Long>();
      m_holdMsgs      = new ArrayList<Long>();
      m_heldMsgs      = new ArrayList<Long>();

      m_bufHandle     = null;
   }

   /**
    * Same value as getId, boxed as a Long.
    */
   public Long getStoreId()
   {
      return m_id;
   }

   public long getId()
   {
      return m_id;
   }
   
   /**
    * Package-private, so only code in this package can assign the id.
    */
   void setId(long id)
   {
      m_id = id;
   }   
   
   /**
    * The list reference is kept as given, so later changes by the caller show in this record and
    * the reverse; the other two list setters behave the same way.
    */
   public void setNoHoldMsgs(List<Long> noHoldMsgs)
   {
      m_noHoldMsgs = noHoldMsgs;
   }

   public List<Long> getNoHoldMsgs()
   {
      return m_noHoldMsgs;
   }

   public void setHoldMsgs(List<Long> holdMsgs)
   {
      m_holdMsgs = holdMsgs;
   }

   public List<Long> getHoldMsgs()
   {
      return m_holdMsgs;
   }

   public void setHeldMsgs(List<Long> heldMsgs)
   {
      m_heldMsgs = heldMsgs;
   }

   public List<Long> getHeldMsgs()
   {
      return m_heldMsgs;
   }

   public void setActiveHiSeq(long activeHiSeq)
   {
      m_activeHiSeq = activeHiSeq;
   }

   public long getActiveHiSeq()
   {
      return m_activeHiSeq;
   }

   public BufHandle getBufHandle()
   {
      return m_bufHandle;
   }

   public void setBufHandle(BufHandle bufHandle)
   {
      m_bufHandle = bufHandle;
   }
}
