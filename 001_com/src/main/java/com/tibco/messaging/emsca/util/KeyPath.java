/*
 * Represents a location in a JSON document as a slash-separated pointer, optionally tagged with a
 * configuration name. Each constructor normalizes the pointer to start with a slash and, apart
 * from the root, not end with one; child paths append a normalized segment or array index to a
 * parent. Equality and hashing use only the pointer, so paths differing just in configuration name
 * are equal.
 */
package com.tibco.messaging.emsca.util;

public class KeyPath
{
	protected String jsonPointer;
	protected String configurationName;

	public KeyPath(String path)
	{
		this((String)null, path);
	}
	
	public KeyPath(String configurationName, String jsonPointer)
	{
		this.configurationName = configurationName;
		// A null pointer means the root, "/".
		this.jsonPointer = (jsonPointer==null)?"/":normalizePath(jsonPointer);
	}
		
	public KeyPath(KeyPath path, int index)
	{
		this(path, String.valueOf(index));
	}
	
	public KeyPath(KeyPath path, String subpath)
	{
		this.configurationName = path.configurationName;

		// Appending to the root replaces it, so the child of "/" named "a" is "/a" rather than
		// "//a".
		if("/".equals(path.jsonPointer))
		{
			this.jsonPointer = normalizePath(subpath);
		}
		else
		{
			this.jsonPointer = path.jsonPointer + normalizePath(subpath);
		}
	}
	
	public String getConfigurationName()
	{
		return this.configurationName;
	}
	
	/**
	 * Example: "a/b/" becomes "/a/b"; a lone "/" is left as is.
	 */
	private String normalizePath( String path )
	{
		if(path.startsWith("/")==false)
		{
			path = "/"+path;
		}
		
		if ( path.length() > 1 && path.endsWith( "/" ) )
		{
			path = path.substring(0, path.length()-1);
		}

		return path;
	}
	
	public int hashCode()
	{
		return this.jsonPointer.toString().hashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		// A non-KeyPath is compared by its toString, so a String equal to the pointer counts as
		// equal.
		return o != null && this.jsonPointer.toString().equals( o instanceof KeyPath ? ((KeyPath) o).jsonPointer : o.toString() );
	}

	@Override
	public String toString()
	{
		String v = "";
		if(this.configurationName!=null)
		{
			// A set configuration name is prefixed with a ? separator, e.g. cfg?/a/b.
			v = this.configurationName+"?";
		}
		
		return v+this.jsonPointer;
	}
	
	public String[] getModelPathComponents()
	{
	    // Drops the leading slash and splits, e.g. "/a/0" gives [a, 0]; the root gives a single
	    // empty string.
	    return this.jsonPointer.substring(1).split( "/" );
	}
	
	public String getModelPath()
	{
		return this.jsonPointer;
	}
	
	public String getProperty()
	{
	    String [] modelPathComponents = getModelPathComponents();
	    
	    if ( modelPathComponents.length == 0 )
	        return null;

	    // The last component, e.g. "b" for "/a/b"; for the root this is the empty string.
	    return modelPathComponents[ modelPathComponents.length - 1 ];
	}
}
