/*
 * Carries one value whose kind is given by the type byte, with a separate slot for boolean, byte,
 * short, int, long, float and double values and two byte-array slots, one for UTF-8 encoded string
 * bytes and one for raw bytes. The class itself does not tie the type byte to any slot: a caller
 * sets the type and the matching value, and readers must check the type before choosing a getter.
 * Unset slots keep Java defaults, zero, false or null.
 */
package com.tibco.tibems.tibemsd.internal.db;

public class TypedField
{
   private byte m_type;
   private boolean m_booleanValue;
   private byte m_byteValue;
   private short m_shortValue;
   private int m_intValue;
   private long m_longValue;
   private float m_floatValue;
   private double m_doubleValue;
   /**
    * Both array fields keep the reference passed in with no copy, so the caller and this object
    * share the bytes.
    */
   private byte[] m_utf8bytes;      // utf-8 encoded strings
   private byte[] m_bytesPropValue;
   
   public TypedField() {}
   
   public byte getType()
   {
      return this.m_type;
   }

   /**
    * Setting the type does not clear or check the value slots, so values from an earlier use
    * remain readable.
    */
   public void setType(byte type)
   {
      this.m_type = type;
   }
   
   public boolean getBooleanValue()
   {
      return this.m_booleanValue;
   }

   public void setBooleanValue(boolean value)
   {
      this.m_booleanValue = value;
   }
   
   public short getShortValue()
   {
      return this.m_shortValue;
   }
   
   public void setShortValue(short value)
   {
      this.m_shortValue = value;
   }
   
   public int getIntValue()
   {
      return this.m_intValue;
   }

   public void setIntValue(int value)
   {
      this.m_intValue = value;
   }

   public long getLongValue()
   {
      return this.m_longValue;
   }

   public void setLongValue(long value)
   {
      this.m_longValue = value;
   }
   
   public float getFloatValue()
   {
      return this.m_floatValue;
   }

   public void setFloatValue(float value)
   {
      this.m_floatValue = value;
   }

   public double getDoubleValue()
   {
      return this.m_doubleValue;
   }

   public void setDoubleValue(double value)
   {
      this.m_doubleValue = value;
   }

   public byte[] getUtf8BytesValue()
   {
      return this.m_utf8bytes;
   }

   public void setUtf8BytesValue(byte[] value)
   {
      this.m_utf8bytes = value;
   }

   public byte[] getBytesValue()
   {
      return this.m_bytesPropValue;
   }

   public void setBytesValue(byte[] value)
   {
      this.m_bytesPropValue = value;
   }
   
   public void setByteValue(byte value)
   {
      this.m_byteValue = value;
   }
   
   public byte getByteValue()
   {
      return this.m_byteValue;
   }
}
