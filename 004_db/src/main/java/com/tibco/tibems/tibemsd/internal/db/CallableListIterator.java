/*
 * Walks a list through call. "getIterator" puts a ListIterator over theList into out_listIterator,
 * and every other action tests or advances the iterator given in in_listIterator, so the caller
 * must move it from one field to the other.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;

public class CallableListIterator implements Callable<Void>
{
   
   boolean hasNextValue;
   Object nextObject;
   long nextLongValue;
   Object theList;
   String method_to_invoke;
   
   Object in_listIterator;
   Object out_listIterator;
   
   
   
   @SuppressWarnings("unchecked")
   @Override
   public Void call() throws Exception
   {
      if(method_to_invoke.equals("getIterator")){
         out_listIterator = ((List<String>)theList).listIterator();
      }else{
         ListIterator<Object> in_listIterator = (ListIterator<Object>)this.in_listIterator;
         
         if(method_to_invoke.equals("hasNext")){
            hasNextValue = in_listIterator.hasNext();
         }else if(method_to_invoke.equals("getNext")){
            // next throws NoSuchElementException once the list is used up, so check hasNext first.
            nextObject = in_listIterator.next();
         }else if(method_to_invoke.equals("getNextLongValue")){
            // The element must be a Long; a null element makes the unboxing throw
            // NullPointerException.
            nextLongValue = (Long) in_listIterator.next();
         }
      }
      
      return null;
   } 
}
