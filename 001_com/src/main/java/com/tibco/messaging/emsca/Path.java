package com.tibco.messaging.emsca;

import java.util.Arrays;

/**
 * Splits a request URI into request type, optional configuration type and id, file and command.
 * valid says whether the shape was recognised.
 */
public class Path
	implements GUIServerConstants
{
	protected String requestType;
	protected String[] configurationType;
	protected String configurationId;
	protected String file;
	protected String rawFile;
	protected String command;
	protected String[] elements;
	protected String uri;
	protected boolean valid;
	
	public Path() {}

	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		
		if (requestType != null) {
			sb.append(" requestType=" + requestType);
		}

		if (configurationType != null) {
			sb.append(" configurationType=" + Arrays.asList(configurationType).toString());
		}

		if (configurationId != null) {
			sb.append(" configurationId=" + configurationId);
		}

		if (file != null) {
			sb.append(" file=" + file);
		}

		if (rawFile != null) {
			sb.append(" rawFile=" + rawFile);
		}

		if (command != null) {
			sb.append(" command=" + command);
		}
		
		if (elements != null) {
			sb.append(" elements=" + Arrays.asList(elements).toString());
		}

		if (uri != null) {
			sb.append(" uri=" + uri);
		}

		sb.append(" valid=" + valid);
		sb.append(" ]");
		return sb.toString();
	}

	public Path(String configId, String[] configType)
	{
		this.configurationId = configId;
		this.configurationType = configType;
	}
	
	public Path(String configId, String configType)
	{
		this.configurationId = configId;
		this.configurationType = (configType != null) ? new String[] { configType } : null;
	}
	
	public Path(String uri)
	{
		this(uri, (Path)null);
	}
	
	/**
	 * The first character of uri is always dropped, so uri must be non-empty.
	 * "/cmd/deploy/servers/s1" gives command "deploy", type "servers" and id "s1".
	 */
	public Path(String uri, Path defaultConfiguration)
	{
		this.valid = false;
		this.uri = uri;
		elements = uri.substring(1).split("/");
		
		// We always start with the root.
		if (elements.length > 0) {
			requestType = elements[0];
		}
		
		// We derive from a default configuration if present.
		if (defaultConfiguration != null) {
			// These get set if present.
			configurationType = defaultConfiguration.getConfigurationTypes();
			configurationId = defaultConfiguration.getConfigurationId();
		}
		
		// For shared GUI files, rawFile keeps the first segment: "/js/a/b.js" gives "js/a/b.js".
		if (isSharedGUIFile()) {
			int max = elements.length; 
			for (int i = 0; i < max; i++) {
				if (i == 0) {
					rawFile = "";
				}
				else {
					rawFile += "/";
				}
				
				rawFile += elements[i];
			}
			
			// This is a good path.
			valid = true;
		}
		else if ("cmd".equals(requestType)) {
			// This is of the form ../$command
			if (elements.length > 1) {
				command = elements[1];
				valid = true;
			}
			
			// With exactly three elements, only the command is taken.
			if (elements.length > 3) {
				// This is of the form ../$command/$configuration_type/$configuration_id
				configurationType = new String[] { elements[2] };
				configurationId = elements[3];
			}
		}
		else if (elements.length >= 3) {
			// For the data types, assume that the path is of the form:
			// ../$request_type/$file or ../$request_type/$configuration_type/$configuration_id/$file
			// This is valid in two cases: we match just file name and are valid if everything else is there,
			// and if our parent has a configuration id and type. In either case, we have to take the file name
			// as the remaining part of the string.
			int startFileIndex = 1;
			// With a default type "servers", "/data/servers/s1/a.json" gives id "s1", file
			// "a.json" and rawFile "servers/s1/a.json". Otherwise "/data/a/b" gives file "a/b".
			if (matchesType(elements[1])) {
				configurationType = new String[] { elements[1] };
				configurationId = elements[2];
				startFileIndex = 3;
			}
			
			int max = elements.length; 
			for (int i = 1; i < max; i++) {
				if (i == 1) {
					rawFile = "";
				}
				else {
					rawFile += "/";
				}
				
				rawFile += elements[i];
			}
			
			int fileMax = elements.length;
			for (int i = startFileIndex; i < fileMax; i++) {
				if (i == startFileIndex) {
					file = "";
				}
				else {
					file += "/";
				}
				
				file += elements[i];
			}
			
			// This is a good path.
			valid = true;
		}
		else if ("gui".equals(requestType)) {
			// We just need to extract the name of the file itself.
			int max = elements.length; 
			// Reached only with fewer than three elements, because longer gui paths take the
			// branch above. rawFile omits the "gui" segment.
			for (int i = 1; i < max; i++) {
				if (i == 1) {
					rawFile = "";
				}
				else {
					rawFile += "/";
				}
				
				rawFile += elements[i];
			}
			
			// This is a good path.
			valid = true;
		}
		else if ("data".equals(requestType)) {
			// This has a very specific path.
			if ((configurationId != null) && (configurationType != null) && (elements.length == 1)) {
				valid = true;
			}
		}
	}
	
	public boolean matchesType(String type) {
		if ((configurationType != null) && (type != null)) {
			for (String t : configurationType) {
				if (type.equals(t)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public String getConfigurationType() {
		if ((configurationType != null) && (configurationType.length > 0)) {
			return configurationType[0];
		}
		
		return null;
	}
	
	public String[] getConfigurationTypes() {
		return configurationType;
	}
	
	public String getConfigurationId() { return configurationId; }
	
	public String getCommand() { return command; }
	public void setCommand(String command) { this.command = command; }

	public String[] getElements() { return elements; }
	public void setElements(String[] elements) { this.elements = elements; }

	public String getUri() { return uri; }
	public void setUri(String uri) { this.uri = uri; }

	public String getFile() { return file; }
	public void setFile(String file) { this.file = file; }
	
	public String getRawFile() { return rawFile; }
	
	/**
	 * Only the first path segment is checked.
	 */
	public boolean isSharedGUIFile() {
		return "html".equals(requestType) || "js".equals(requestType) || "css".equals(requestType) ||
			"icons".equals(requestType) || "images".equals(requestType) || "favicon.ico".equals(requestType) ||
			"login.html".equals(requestType) || "loginError.html".equals(requestType);
	}
	
	public boolean isValid() { return valid; }
}
