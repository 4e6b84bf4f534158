/*
 * Lets a caller create or access one MessageProperty by setting method_to_invoke and then running
 * call(), which exchanges the name and the TypedField value through the public fields.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.concurrent.Callable;

public class CallableMessageProperty implements Callable<Void> {
	
	public String propertyName;
	public Object propertyTypedFieldValue;
	public String method_to_invoke;
	public Object messageProperty;
	
	public CallableMessageProperty(){}
	
	@Override
	public Void call() throws Exception {
		// Without a method name a new MessageProperty is created
		if(method_to_invoke == null) {
			this.messageProperty = new MessageProperty();
		}
		else {
			MessageProperty mp=(MessageProperty)messageProperty;
			
			// Names are matched exactly, and any other non-null name falls through every branch
			// and does nothing; messageProperty must already hold a MessageProperty.
			if(method_to_invoke.equals("setPropertyName"))
				mp.setName(propertyName);
			else if(method_to_invoke.equals("getPropertyName"))
				propertyName = mp.getName();
			else if(method_to_invoke.equals("setPropertyValue"))
				mp.setValue((TypedField)propertyTypedFieldValue);
			else if(method_to_invoke.equals("getPropertyValue"))
				propertyTypedFieldValue = mp.getValue();
		}
		
		return null;
	}
}
