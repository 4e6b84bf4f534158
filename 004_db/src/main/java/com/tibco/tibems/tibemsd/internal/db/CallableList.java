/*
 * Builds ArrayLists step by step through call. A create action replaces list with a new empty
 * list, and each add action appends the matching input field to whatever list is held. Action
 * names that match nothing leave every field unchanged, while a null action throws
 * NullPointerException.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class CallableList implements Callable<Void>
{
   public Object list;
   public long longValue;
   public String stringValue;
   public Object messagePropertyValue;
   public Object typedField;
   public String method_to_invoke;
   
   
   
   @Override
   public Void call() throws Exception
   {
      if(method_to_invoke.equals("createLongArrayList")){
         list = new ArrayList<Long>();
      }else if(method_to_invoke.equals("createStringArrayList")){
         list = new ArrayList<String>();
      }else if (method_to_invoke.equals("createMessagePropertyList")){
         list = new ArrayList<MessageProperty>();
      }else if (method_to_invoke.equals("createTypedFieldList")){
         list = new ArrayList<TypedField>();
      }else if(method_to_invoke.equals("addLongValue")){
         ((ArrayList<Long>) list).add(longValue);
      }else if(method_to_invoke.equals("addStringValue")){
         ((ArrayList<String>) list).add(stringValue);
      }else if(method_to_invoke.equals("addMessagePropertyValue")){
         ((ArrayList<MessageProperty>) list).add((MessageProperty) messagePropertyValue);
      }else if(method_to_invoke.equals("addTypedField")){
         ((ArrayList<TypedField>) list).add((TypedField)typedField);
      }
     
      return null;
   } 
}
