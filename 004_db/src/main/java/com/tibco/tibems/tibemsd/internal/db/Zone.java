/*
 * Describes one zone by store id, numeric id, name and type.
 */
package com.tibco.tibems.tibemsd.internal.db;

public class Zone
{
   private long                   m_storeId;
   private int                    m_zoneId;
   private String                 m_zoneName;
   private short                  m_zoneType;

   /**
    * Boxes the primitive store id, so it never returns null.
    */
   public Long getStoreId()
   {
      return m_storeId;
   }

   /**
    * Unboxes the argument, so passing null throws a NullPointerException.
    */
   public void setStoreId(Long storeId)
   {
      m_storeId = storeId;
   }

   public int getZoneId()
   {
      return m_zoneId;
   }

   public void setZoneId(int id)
   {
      m_zoneId = id;
   }
   
   public String getZoneName()
   {
      return m_zoneName;
   }

   public void setZoneName(String zoneName)
   {
      m_zoneName = zoneName;
   }

   public short getZoneType()
   {
      return m_zoneType;
   }

   public void setZoneType(short zoneType)
   {
      m_zoneType = zoneType;
   }
}
