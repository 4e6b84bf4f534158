package com.tibco.messaging.emsca.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** UtcDateFormatter formats java.util.Date in UTC format
 */
public class UtcDateFormatter
{
    /**
     * SimpleDateFormat keeps mutable state, so the methods that format or parse with these shared
     * instances are synchronized.
     */
    private static final SimpleDateFormat utcFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final SimpleDateFormat localFormat;
    
    static
    {
        // set time zone for formatters
        utcFormat.setTimeZone (TimeZone.getTimeZone ("UTC"));
    	
    	localFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss z");
    	// The default zone is read once, at class load; later changes to the JVM default are not
    	// picked up.
    	localFormat.setTimeZone (TimeZone.getDefault ());
    }

    /**
     * Formats the specified time in milliseconds relative to the Epoch in UTC
     * 
     * @param millis
     * @return
     */
	public static String toUTC (long millis)
    {
        return toUTC (new Date (millis));
    }

    /**
     * Formats the specified date in UTC
     * 
     * @param d
     * @return
     */
    public synchronized static String toUTC (Date d)
    {
        return utcFormat.format (d);
    }
    
    /** isUTC returns true if the passed string represents a date in UTC format
     * 
     * @param s
     * @return
     * @throws IndexOutOfBoundsException
     */
    public static boolean isUTC (String s) throws IndexOutOfBoundsException
    {
    	// Checks shape only: digits in the form yyyy-MM-ddTHH:mm:ssZ, with a year of any length. A
    	// value such as month 99 still passes. Example: "1-02-03T04:05:06Z" returns true.
    	int t = s.indexOf ('T');
        if (t == -1)
            return false;
        
    	if (!s.endsWith ("Z"))
        {
            return false;
        }

        String left = s.substring (0, t);
        String[] parts = left.split ("-");
        if (parts.length != 3)
            return false;
        
        for (int i = 0; i < 3; ++i)
        {
            // year can be any length
            if ((i > 0) && (parts[i].length () != 2))
                return false;
            
            int jmax = parts[i].length ();
            for (int j = 0; j < jmax; ++j)
            {
                if (!Character.isDigit (parts[i].charAt (j)))
                    return false;
            }
        }
        
        // need to check the HH:mm:ss part, but it must be exactly two characters each
        String right = s.substring (t + 1, s.length () - 1);
        parts = right.split (":");
        if (parts.length != 3)
            return false;
        
        for (int i = 0; i < 3; ++i)
        {
            if (parts[i].length () != 2)
                return false;
            int jmax = parts[i].length ();
            for (int j = 0; j < jmax; ++j)
            {
                if (!Character.isDigit (parts[i].charAt (j)))
                    return false;
            }
        }

    	return true;
    }
    
    /** parseUtcDateString returns the Date represented by the utc string
     * 
     * @param s
     * @return
     */
    public synchronized static Date parseUtcDateString (String s)
    {
        // On any parse failure the current time is returned, so callers cannot tell bad input from
        // now.
        Date retVal = new Date ();
        
        try
        {
            retVal = utcFormat.parse (s);
        }
        catch (Exception e)
        {
            // squelch
        }
        
        return retVal;
    }

	public synchronized static String utcToLocal (String s) throws ParseException
	{
		// Unlike parseUtcDateString, bad input throws ParseException here.
		Date utc = utcFormat.parse (s);
		return localFormat.format (utc);
	}
	
	public static void main (String[] args) throws Exception
	{
		Date d = new Date ();
		System.out.println (localFormat.format (d));
		System.out.println (utcFormat.format (d));
	}
}
