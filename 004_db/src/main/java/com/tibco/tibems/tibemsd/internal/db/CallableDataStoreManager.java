/*
 * Creates a DataStoreManager and asks it for stores through call, with the action chosen by
 * in_method_to_call. A first call with that field null builds the manager and records its unique
 * instance id. A later "createStore" call uses that manager and the connection fields to create a
 * store, which is left in dataStore.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.concurrent.Callable;

public class CallableDataStoreManager implements Callable<Void>
{
   public String in_method_to_call = null;
   public String uniqueInstanceId;
   public String in_name;
   public String in_jdbcDriverClassName;
   public String in_jdbcUrl;
   public String in_username;
   public String in_password;
   public String in_dialect;
   public Object dataStoreManager;
   public Object dataStore;
   
   


   @Override
   public Void call() throws Exception
   {
      if (in_method_to_call == null) {
         dataStoreManager = new DataStoreManager();
         uniqueInstanceId = ((DataStoreManager)dataStoreManager).getUniqueInstanceId();
      }
      
      else if(in_method_to_call.equals("createStore")){
         // Needs dataStoreManager from an earlier null-action call, or this throws
         // NullPointerException. Any other action name does nothing.
         dataStore = ((DataStoreManager)this.dataStoreManager).createStore(in_name, in_jdbcDriverClassName, in_jdbcUrl, in_username, in_password, in_dialect);
      }
      return null;
   }  
   
}
