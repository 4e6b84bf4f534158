/*
 * Static pass-throughs to the AdminUtils password helpers and to a paged destination query on the
 * given admin object.
 */
package com.tibco.tibjms.admin;

public class AdminUtilsProxy
{
	public static byte[] manglePassword (String password)
    {
        return AdminUtils.manglePassword (password);
    }

    /**
     * Returns null both for null input and when AdminUtils throws TibjmsAdminException, so callers
     * cannot tell a failed unmangle from absent input.
     */
    public static String unmanglePassword (byte[] bytes)
    {
    	String retVal = null;
    	
    	if (bytes == null)
    		return null;
    	
    	try
    	{
    		retVal = AdminUtils.unmanglePassword (bytes);
    	}
    	catch (TibjmsAdminException e)
    	{
    		// ignore
    	}
    	
    	return retVal;
    }
	
	/**
	 * Arguments go through unchanged and any TibjmsAdminException reaches the caller.
	 */
	public static DestinationInfo[] getDestinations (TibjmsAdmin admin, 
        String pattern, 
        int destinationType, 
        int permType, 
        boolean statOnly, 
        int cursorPosition, 
        int cursorSize) throws TibjmsAdminException
    {
    	return admin.getDestinations (pattern, destinationType, permType, statOnly, cursorPosition, cursorSize);
    }
}
