/*
 * Creates and uses a HashMap of String keys and values through call, with the action named by
 * method_to_invoke.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class CallableHashMap implements Callable<Void>
{
   Object theMap;
   Object inMap;
   String theKey;
   String theValue;
   String method_to_invoke;
   
   
   
   @Override
   public Void call() throws Exception
   {
      // createMap stores the map in theMap, but put and getValue read inMap, so the caller must
      // copy theMap into inMap. A null action throws NullPointerException.
      if(method_to_invoke.equals("createMap")){
         theMap = new HashMap<>();
      }else if(method_to_invoke.equals("put")){
         ((Map)inMap).put(theKey,theValue);
      }else if(method_to_invoke.equals("getValue")){
         // A key that is not present sets theValue to null.
         theValue = (String) ((Map)inMap).get(theKey);
      }
      return null;
   } 
}
