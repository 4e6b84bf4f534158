/*
 * Lets a caller drive a TypedField through the Callable interface. The caller fills the public
 * fields, names an operation in method_to_invoke, runs call(), and then reads any result back from
 * the same fields. With no operation named, call() builds a fresh TypedField into typedField, so
 * that step must come first. Every later named call casts typedField to TypedField.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.concurrent.Callable;

/**
 * The Class CallableTypedField.
 */
public class CallableTypedField implements Callable<Void> {
	
	/**
	 * Holds the TypedField that each named operation acts on; it is declared as Object, so a value
	 * of another type fails with ClassCastException on the first named call.
	 */
	public Object typedField;
	/**
	 * Matched by exact, case-sensitive string equality; a name matching no branch changes no
	 * field, and call() still returns null.
	 */
	public String method_to_invoke;
	public boolean boolValue;
	public long longValue;
	/**
	 * Integer-sized values travel in long fields: setters narrow them with a cast, so setIntValue
	 * with 4294967297 stores 1, while getters widen without loss.
	 */
	public long intValue;
	public long shortValue;
	public float floatValue;
	public double doubleValue;
	public byte utf8Value[];
	public byte bytesValue[];
	public long byteValue;
	/**
	 * Narrowed to byte by setType, so only the low eight bits reach the TypedField.
	 */
	public long type = 0;
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public Void call() throws Exception {
		
		// Without a method name, a new TypedField is created
		if(method_to_invoke == null) {
			this.typedField = new TypedField();
			return null;
		}
		else if(method_to_invoke.equals("setType")) {
			((TypedField)typedField).setType((byte)type);
		}
		else if(method_to_invoke.equals("getType")) {
			type = ((TypedField)typedField).getType();
		}
		else if(method_to_invoke.equals("setBooleanValue")) {
			((TypedField)typedField).setBooleanValue(boolValue);
		}
		else if(method_to_invoke.equals("getBooleanValue")) {
			boolValue = ((TypedField)typedField).getBooleanValue();
		}
		else if(method_to_invoke.equals("setLongValue")) {
			((TypedField)typedField).setLongValue(longValue);
		}
		else if(method_to_invoke.equals("getLongValue")) {
			longValue = ((TypedField)typedField).getLongValue();
		}
		else if(method_to_invoke.equals("setIntValue")) {
			((TypedField)typedField).setIntValue((int)intValue);
		}
		else if(method_to_invoke.equals("getIntValue")) {
			intValue = ((TypedField)typedField).getIntValue();
		}
		else if(method_to_invoke.equals("setShortValue")) {
			((TypedField)typedField).setShortValue((short)shortValue);
		}
		else if(method_to_invoke.equals("getShortValue")) {
			shortValue = ((TypedField)typedField).getShortValue();
		}
		else if(method_to_invoke.equals("setFloatValue")) {
			((TypedField)typedField).setFloatValue(floatValue);
		}
		else if(method_to_invoke.equals("getFloatValue")) {
			floatValue = ((TypedField)typedField).getFloatValue();
		}
		else if(method_to_invoke.equals("setDoubleValue")) {
			((TypedField)typedField).setDoubleValue(doubleValue);
		}
		else if(method_to_invoke.equals("getDoubleValue")) {
			doubleValue = ((TypedField)typedField).getDoubleValue();
		}
		else if(method_to_invoke.equals("setUtf8Value")) {
			((TypedField)typedField).setUtf8BytesValue(utf8Value);
		}
		else if(method_to_invoke.equals("getUtf8Value")) {
			utf8Value = ((TypedField)typedField).getUtf8BytesValue();
		}
		else if(method_to_invoke.equals("setBytesValue")) {
			((TypedField)typedField).setBytesValue(bytesValue);
		}
		else if(method_to_invoke.equals("getBytesValue")) {
			bytesValue = ((TypedField)typedField).getBytesValue();
		}
		else if(method_to_invoke.equals("setByteValue")) {
			((TypedField)typedField).setByteValue(((byte)byteValue));
		}
		else if(method_to_invoke.equals("getByteValue")) {
			byteValue = ((TypedField)typedField).getByteValue();
		}
		return null;		
	}
}
