/*
 * Converts one name=value configuration file into a JSON array under the converter's root, with
 * one element per bracketed section header. getJA reads the file line by line: a header line opens
 * a new element shaped by the file type (bridges, channels, factories, routes, others), and each
 * other line is parsed into a name/value pair and routed to a per-type handler. That handler
 * validates the pair against a Parameter enum, normalizes the value and adds it to the current
 * element. Factories and routes share the client SSL handler, which builds a lazily created "ssl"
 * sub-object through fields that each new header resets. Problems are logged and the offending
 * line is skipped rather than aborting the run.
 */
package com.tibco.messaging.emsca.converter;

import com.tibco.messaging.emsca.util.JA;
import com.tibco.messaging.emsca.util.JO;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Scanner;
import java.util.logging.Level;

/** The NameValueFileHandler class is a ConfigurationConverter helper
 * responsible for *.xxx files stored in wide "name=value" line format
 */
class NameValueFileHandler {
	/**
	 * Selects both the JSON array name and which handler processes each name=value line.
	 */
	TibemsdParameter type;
	String fileName;
	ConfigurationConverter cc;
	/**
	 * Line number of the line being processed, used only in log messages; it is incremented before
	 * the line is examined, so the first line reports 1.
	 */
	long lineCounter = 0;
	
	/**
	 * The "ssl" object and its two lists belong to the current factory or route section; they are
	 * set to null at each factories or routes header so the first ssl_ line of a new section
	 * creates fresh ones instead of writing into the previous section.
	 */
	private JO subSSLRoot;
	private JA subSSLIssuerList;
	private JA subSSLTrustedList;
	/**
	 * Selectors array of the current route, created on the first incoming_topic or outgoing_topic
	 * line that carries a selector and reset at each routes header.
	 */
	private JA currentSelectors;
	
	
	NameValueFileHandler(TibemsdParameter type, String fileName, ConfigurationConverter cc) {
		this.type = type;
		this.fileName = fileName;
		this.cc = cc;
	}
	
	void getJA() {
		// The array is added to the root before the file is opened, so a missing file or an
		// unknown encoding still leaves an empty array in the output.
		JA array = cc.getRoot().addArray(this.type.getJsonName());
		
		JA bridgeDest = null;

		File file = cc.locateConfFile(fileName);	
		Scanner scanner = null;
		// Stays null until the first header, so name=value lines above any header reach the
		// handlers with no entry and are logged as orphans.
		JO currentEntry = null;
		ConfigurationConverter.NameValue nv = null;
	
		try {
			 scanner = new Scanner(file, cc.getEncoding());
		} catch (FileNotFoundException e) {
			cc.logger.severe("Error while accessing " + e.getMessage());
			return;
		} catch  (IllegalArgumentException e) {
			cc.logger.severe("Specified character set " + cc.getEncoding() + " was not found");
			return;
		}

		while (scanner.hasNextLine()) {
			String line = scanner.nextLine().trim();
			lineCounter++;

			if (cc.isComment(line)) {
				//nothing to do

			} else if (line.startsWith("[") && line.endsWith("]") && line.length() > 2) {	
				// A header needs at least one character between the brackets; "[]" fails the
				// length check and is parsed as a name=value line instead. Stripping the brackets
				// turns "[topic.T1]" into "topic.T1".
				String currentName = line.substring(1, line.length() - 1);
				currentEntry = array.addElement();

				switch (type) {
                case BRIDGES:
    				// Bridge lines need this array, so it is only non-null once a bridge header
    				// has been seen; an invalid bridge name still leaves an element with an empty
    				// destinations array.
    				bridgeDest = currentEntry.addArray("destinations");
    				// NB: "queue." and "topic." are built in constants
    				if (currentName.startsWith("topic") && currentName.length() > 6) {
    					// Drops the six-character prefix and separator, e.g. "topic.T1" gives
    					// "T1".
    					currentEntry.addProperty("topic", currentName.substring(6));
    				} else if (currentName.startsWith("queue") && currentName.length() > 6) {
    					currentEntry.addProperty("queue", currentName.substring(6));
    				} else {
    					String m = "Invalid bridge [{0}] in line {1} of file {2}"; 
    					m = MessageFormat.format(m, currentName, lineCounter, fileName);
    					cc.logger.severe(m);
    				}
                    break;
                case CHANNELS:
                    currentEntry.addProperty("channel", currentName);
                   break;
                case FACTORIES:
    				subSSLRoot = null;
    				subSSLIssuerList = null;
    				subSSLTrustedList = null;

					JA JNDINames = currentEntry.addArray("jndinames");
					// Worked example: "[F1,F2,F3]" gives name "F1" and jndinames F2 and F3;
					// "[,F2]" logs the blank first part and puts F2 in jndinames with no factory
					// name; "[F1,]" splits to just "F1" because split drops trailing empty
					// strings.
					String[] splitJNDI = currentName.split(",");
					
					for (int i = 0; i < splitJNDI.length; i++) {
						String JNDIName = splitJNDI[i];
						
						if (JNDIName.equals("")) {
							String m = "Invalid blank JNDI name in line {0} of file {1}: [{2}]"; 
							m = MessageFormat.format(m, lineCounter, fileName, line);
							cc.logger.severe(m);
						} else if (i == 0) {
							// the first JNDI name becomes the factory name, the others go to "jndinames"
							currentEntry.addProperty("name", JNDIName);
						} else {
							JNDINames.addElement().addProperty("name", splitJNDI[i]);
						}
					}
                	break;
                case ROUTES:
    				subSSLRoot = null;
    				subSSLIssuerList = null;
    				subSSLTrustedList = null;
    				currentSelectors = null;
       				
    				currentEntry.addProperty("name", currentName);
                   break;
                default:
                    currentEntry.addProperty("name", currentName);
                    break;
				}

			} else {
				// all other lines should be "name=value" and stored in currentEntry

				nv = cc.parseNVPair(line, lineCounter, fileName);
				// A null result means the line did not parse as a pair, and it is dropped here.
				if (nv != null) {
					switch (type) {
                    case BRIDGES:
    					handleBridgesLine(nv, bridgeDest);
                       break;
                    case FACTORIES:
    					handleFactoriesLine(nv, currentEntry);
                       break;
                    case ROUTES:
    					handleRoutesLine(nv, currentEntry);
                       break;
                    default:
    					handleNameValueLine(nv, currentEntry, type);
                        break;
					}				
				}

			}
		
		}
	
		scanner.close();
		
	}
	
	/**
	 * Each name=value line inside a bridge section adds one destination object whose key is the
	 * line's name and whose value is the target name, optionally followed by a selector clause.
	 */
	private void handleBridgesLine(ConfigurationConverter.NameValue nv, JA bridgeDest) {
		String value = nv.getValue();
		ConfigurationConverter.NameValue selectorNV = null;
		String name = null;
		
		if (value == null) {
			String m = "Invalid value for parameter [{0}] in line {1} of file {2}"; 
			m = MessageFormat.format(m, nv.getName(), lineCounter, fileName);
			cc.logger.severe(m);

			return;
		}
		
		// Worked example: value "Q1 selector=x" finds " selector" at 2, so the name is "Q1" and "
		// selector=x" is parsed again as a pair whose value becomes the selector; a position of 0
		// or 1 counts as no selector and the whole value is kept as the name.
		int selectorPos = value.indexOf(" selector");
			
		if (selectorPos > 1) {
			name = value.substring(0, selectorPos).trim();
			selectorNV = cc.parseNVPair(value.substring(selectorPos), lineCounter, fileName);
		} else {
			name = value;
		}
		
		// Null means no bridge header has been seen yet.
		if (bridgeDest != null) {
			JO destination = bridgeDest.addElement();
			destination.addProperty(nv.getName(), name);
			if (selectorNV != null) {
				destination.addProperty("selector", selectorNV.getValue());
			}
		} else {
			String m = "Orphan entry [{0}] in line {1} of file {2} - will be skipped"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.severe(m);
		}
	}
	
	
	private void handleFactoriesLine(ConfigurationConverter.NameValue nv, JO currentFactory) {
		String name = nv.getName();
		String value = nv.getValue();
		FactoryParameter param = null;
		Object jvalue = null;
		
		// Checked first because ssl_ names belong to SslClientParameter and would be unknown to
		// FactoryParameter.
		if (name.startsWith("ssl_")) {
			handleClientSSLLine(name, value, currentFactory);
			return;
		}

		// Catch order matters: NumberFormatException is a subclass of IllegalArgumentException, so
		// it must be caught first or bad numbers would be reported as unknown parameters; an
		// unknown name makes valueOf throw IllegalArgumentException.
		try {
			param = FactoryParameter.valueOf(name.toUpperCase());
			jvalue = param.getType().toJsonValue(value);	
		} catch (NumberFormatException nfe) {
			String m = "Unable to parse [{0}] as a {1} for parameter [{2}] in line {3} of file {4}"; 
			m = MessageFormat.format(m, value, param.getType(), name, lineCounter, fileName);
			cc.logger.severe(m);
			return;
		} catch (IllegalBooleanException ibe) {
			String m = "{0} for parameter [{1}] in line {2} of file {3} (will default to \"disabled\")"; 
			m = MessageFormat.format(m, ibe.getMessage(), name, lineCounter, fileName);
			cc.logger.severe(m);
			return;
		} catch (IllegalArgumentException iae) {
			String m = "Unknown parameter [{0}] in line {1} of file {2}"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.severe(m);
			return;
		} catch (Exception e) {
			String m = "Internal error while handling parameter [{0}] in line {1} of file {2}"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.log(Level.SEVERE, m, e);
			return;
		}

		// Obsolete parameters are dropped before the deprecation check, so an entry flagged both
		// only gets the obsolete warning.
		if (param.isObsolete()) {
			String m = "Parameter [{0}] in line {1} of file {2} is obsolete and will not be converted"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.warning(m);
			return;
		}
		
		if (param.isDeprecated() ) {
			String m = "Parameter [{0}] in line {1} of file {2} is deprecated"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.warning(m);
		}
		
		String namelc = name.toLowerCase();
		// Lowercasing replaces the converted value with the raw text, e.g. "Type=Topic" stores
		// "topic".
		if ((namelc.equals("metric") || namelc.equals("type")) && value != null) {
			jvalue = value.toLowerCase();
		}

		// Validation runs before the orphan check, so an orphan line with an unknown name is
		// reported as unknown rather than orphan.
		if (currentFactory != null) {
			currentFactory.addProperty(param.getJsonName(), jvalue);
		} else {
			String m = "Orphan entry [{0}] in line {1} of file {2} - will be skipped"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.severe(m);
		}

	}
	
	/**
	 * Routes accept a fixed set of names compared exactly and case-sensitively, unlike factories,
	 * which uppercase the name for an enum lookup.
	 */
	private void handleRoutesLine(ConfigurationConverter.NameValue nv, JO currentRoute) {
		String name = nv.getName();
		String value = nv.getValue();
		ConfigurationConverter.NameValue selectorNV = null;
		String topicName = null;
		
		if (currentRoute == null) {
			String m = "Orphan entry [{0}] in line {1} of file {2} - will be skipped"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.severe(m);
			
			return;
		}

		if (name.contentEquals("url") || name.contentEquals("zone_name")) {
			currentRoute.addProperty(name, value);

		} else  if (name.contentEquals("zone_type")) {
			currentRoute.addProperty(name, value == null ? null : value.toLowerCase());

		} else if (name.contentEquals("incoming_topic") || name.contentEquals("outgoing_topic")) {
			// Worked example: "T1 selector=x" gives position 3, topic "T1", and the rest is parsed
			// again as a selector pair; a null value, no "selector" text, or a position below 2
			// leaves no room for a topic name and is logged.
			int selectorPos = value == null ? -1 : value.indexOf("selector");
		
			if  (selectorPos < 2) {
				String m = "Missing topic name preceeding [{0}] in line {1} of file {2}"; 
				m = MessageFormat.format(m, value, lineCounter, fileName);
				cc.logger.severe(m);

			} else {
				// Created on first use within a route, since currentSelectors is reset at each
				// routes header.
				if (currentSelectors == null) {
					currentSelectors = currentRoute.addArray("selectors");
				}
				topicName = value.substring(0, selectorPos).trim();
				selectorNV = cc.parseNVPair(value.substring(selectorPos), lineCounter, fileName);
				// If the selector text does not parse, the topic is not recorded either, though
				// the selectors array may already exist.
				if (selectorNV != null) {
					JO selector = currentSelectors.addElement();
					selector.addProperty(name, topicName);
					selector.addProperty("selector", selectorNV.getValue());
				}	
			}


		} else if (name.startsWith("ssl_")) {
			handleClientSSLLine(name, value, currentRoute);

		} else  if (name.contentEquals("topic_prefetch")) {
			Long number = null;
			try {
				// Long.parseLong also throws NumberFormatException for a null value, so a missing
				// value takes the same error path.
				number = Long.parseLong(value);
			} catch (NumberFormatException nfe) {
				String m = "Unable to parse [{0}] as a {1} for property [{2}] in line {3} of file {4}"; 
				m = MessageFormat.format(m, value, "NUMBER", name, lineCounter, fileName);
				cc.logger.severe(m);
				return;
			}
			currentRoute.addProperty(name, number);
		} else {
			String m = "Invalid parameter [{0}] in line {1} of file {2}"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.severe(m);
		}

	}
	
	/**
	 * Shared by factories and routes; it writes into the section-scoped SSL fields, so it relies
	 * on the current header having reset them.
	 */
	private void handleClientSSLLine(String name, String value, JO currentEntry) {
		SslClientParameter param = null;
		Object jvalue = null;

		try {
			param = SslClientParameter.valueOf(name.toUpperCase());
			jvalue = param.getType().toJsonValue(value);	
		} catch (NumberFormatException nfe) {
			String m = "Unable to parse [{0}] as a {1} for parameter [{2}] in line {3} of file {4}"; 
			m = MessageFormat.format(m, value, param.getType(), name, lineCounter, fileName);
			cc.logger.severe(m);
			return;
		} catch (IllegalBooleanException ibe) {
			String m = "{0} for parameter [{1}] in line {2} of file {3} (will default to \"disabled\")"; 
			m = MessageFormat.format(m, ibe.getMessage(), name, lineCounter, fileName);
			cc.logger.severe(m);
			return;
		} catch (IllegalArgumentException iae) {
			String m = "Unknown parameter [{0}] in line {1} of file {2}"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.severe(m);
			return;
		} catch (Exception e) {
			String m = "Internal error while handling parameter [{0}] in line {1} of file {2}"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.log(Level.SEVERE, m, e);
			return;
		}
		
		if (param.isObsolete()) {
			String m = "Parameter [{0}] in line {1} of file {2} is obsolete and will not be converted"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.warning(m);
			return;
		}
		
		if (param.isDeprecated() ) {
			String m = "Parameter [{0}] in line {1} of file {2} is deprecated"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.warning(m);
		}
		
		// Returns before subSSLRoot is touched, so an orphan line never creates an "ssl" object.
		if (currentEntry == null) {
			String m = "Orphan entry [{0}] in line {1} of file {2} - will be skipped"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.severe(m);
			return;
		}

		if (subSSLRoot == null) {
			subSSLRoot = currentEntry.addObject("ssl");
		}
		
		// ssl_issuer and ssl_trusted may repeat, each occurrence appending one element to its
		// list; every other SSL parameter becomes a single property on the ssl object.
		switch (param) {
		case SSL_ISSUER:
			if (subSSLIssuerList == null) {
				subSSLIssuerList = subSSLRoot.addArray("ssl_issuer_list");
			}
			// A null converted value still creates the list, leaving it empty.
			if (jvalue != null) {
				subSSLIssuerList.addElement().addProperty("issuer", jvalue);
			}
			break;
		case SSL_TRUSTED:
			if (subSSLTrustedList == null) {
				subSSLTrustedList = subSSLRoot.addArray("ssl_trusted_list");
			}
			if (jvalue != null) {
				subSSLTrustedList.addElement().addProperty("trusted", jvalue);
			}
			break;
		default:
			subSSLRoot.addProperty(param.getJsonName(), jvalue);
			break;
		}		
	}
	
	/**
	 * Get-or-create for a child object, so several import_ or export_ lines share one "import" or
	 * "export" object.
	 */
	private static void setObjectParameter (JO parent, String childName, String name, String value) {
		JO obj = parent.getObject(childName);
		
		if (obj == null) {
			obj = parent.addObject(childName);
		}
		obj.addProperty(name, value);
	}

	/**
	 * Returns true when the line has been fully handled (stored, or skipped as obsolete or empty)
	 * and false when the caller should store it as an ordinary transport property; exceptions
	 * propagate to the caller's catch blocks.
	 */
	private boolean handleFTLTransportChildParameter(Parameter param, ConfigurationConverter.NameValue nv, JO transportObj, TibemsdParameter type) 
			throws Exception{
		if (type != TibemsdParameter.TRANSPORTS) {
			return false;
		}
		
		String name = nv.getName();

		if (param.isObsolete()) {
			String m = "Parameter [{0}] in line {1} of file {2} is obsolete and will not be converted"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.warning(m);
			return true;
		}
		
		if (param.isDeprecated() ) {
			String m = "Parameter [{0}] in line {1} of file {2} is deprecated"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.warning(m);
		}
		
		if (name.equalsIgnoreCase("import_subscriber_name")) {
			setObjectParameter (transportObj, "import", "subscriber_name", nv.getValue());
		}
		else if (name.equalsIgnoreCase("import_match_string")) {
			setObjectParameter (transportObj, "import", "matcher", nv.getValue());
		}
		else if (name.equalsIgnoreCase("export_format")) {
			setObjectParameter (transportObj, "export", "format", nv.getValue());
		}
		else if (name.equalsIgnoreCase("export_constant")) {
			String[] cv = null;
			if (nv.getValue() == null) { 
				return true;
			}
			// Worked example: "export_constant=ver,2" adds {"name":"ver","value":"2"} to
			// export.constants; parts after the second comma are ignored, and fewer than two parts
			// throw, which handleNameValueLine logs as an internal error.
			cv = nv.getValue().split(",");
			if (cv.length < 2) {
				throw new Exception("The required format is 'export_constant=name,value'");
			}
			JO exportObj = transportObj.getObject("export");
			if (exportObj == null) {
				exportObj = transportObj.addObject("export");
			}
			JA constants = exportObj.getArray("constants");
			if (constants == null) {
				constants = exportObj.addArray("constants");
			}
			JO co = constants.addElement();
			co.addProperty("name", cv[0]);
			co.addProperty("value", cv[1]);
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Handles channels, stores and transports: looks the name up in the enum for the type,
	 * converts the value, then applies type-specific normalization before storing.
	 */
	private void handleNameValueLine(ConfigurationConverter.NameValue nv, JO currentEntry, TibemsdParameter type) {
		String name = nv.getName();
		String value = nv.getValue();
		Parameter param = null;
		Object jvalue = null;

		try {
			switch (type) {
            case CHANNELS:
    			param = ChannelParameter.valueOf(name.toUpperCase());
               break;
            case STORES:
    			param = StoreParameter.valueOf(name.toUpperCase());
                break;
            case TRANSPORTS:
    			param = TransportParameter.valueOf(name.toUpperCase());
    			// Runs before value conversion, so FTL child parameters keep their raw string and
    			// skip the normalization below.
    			if (handleFTLTransportChildParameter(param, nv, currentEntry, type)) {
    				return; //no further processing
    			}
                break;
            default:
    			String m = "Internal error: invalid type [{0}] in line {1} of file {2}"; 
    			m = MessageFormat.format(m, type, lineCounter, fileName);
    			cc.logger.severe(m);
    			break;
			}
			
			jvalue = param.getType().toJsonValue(value);
		} catch (NumberFormatException nfe) {
			String m = "Unable to parse [{0}] as a {1} for parameter [{2}] in line {3} of file {4}"; 
			m = MessageFormat.format(m, value, param.getType(), name, lineCounter, fileName);
			cc.logger.severe(m);
			return;
		} catch (IllegalBooleanException ibe) {
			String m = "{0} for parameter [{1}] in line {2} of file {3} (will default to \"disabled\")"; 
			m = MessageFormat.format(m, ibe.getMessage(), name, lineCounter, fileName);
			cc.logger.severe(m);
			return;
		} catch (IllegalArgumentException iae) {
			String m = "Unknown parameter [{0}] in line {1} of file {2}"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.severe(m);
			return;
		} catch (Exception e) {
			String m = "Internal error while handling parameter [{0}] in line {1} of file {2}"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.log(Level.SEVERE, m, e);
			return;
		}
		
		if (param.isObsolete()) {
			String m = "Parameter [{0}] in line {1} of file {2} is obsolete and will not be converted"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.warning(m);
			return;
		}
		
		if (param.isDeprecated() ) {
			String m = "Parameter [{0}] in line {1} of file {2} is deprecated"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.warning(m);
		}
		
		String namelc = name.toLowerCase();
		// Maps delivery-mode synonyms to one spelling, e.g. "reliable" uppercases to "RELIABLE"
		// and is stored as "TIBEMS_RELIABLE"; unrecognized values are logged and the parameter is
		// omitted.
		if (type == TibemsdParameter.TRANSPORTS 
				&& (namelc.equals("queue_import_dm") || namelc.equals("topic_import_dm"))
				&& value != null) {
			String valueuc = value.toUpperCase();
			if (valueuc.equals("TIBJMS_RELIABLE") || valueuc.equals("TIBEMS_RELIABLE") || valueuc.equals("RELIABLE")) {
				jvalue = "TIBEMS_RELIABLE";
			} else if (valueuc.equals("TIBJMS_NON_PERSISTENT") || valueuc.equals("TIBEMS_NON_PERSISTENT") || valueuc.equals("NON_PERSISTENT")) {
				jvalue = "TIBEMS_NON_PERSISTENT";
			} else if (valueuc.equals("TIBJMS_PERSISTENT") || valueuc.equals("TIBEMS_PERSISTENT") || valueuc.equals("PERSISTENT")) {
				jvalue = "TIBEMS_PERSISTENT";
			} else {
				String m = "Invalid value [{0}] for parameter [{1}] in line {2} of file {3}"; 
				m = MessageFormat.format(m, value, name, lineCounter, fileName);
				cc.logger.severe(m);
				return;
			}
			
		} else if (type == TibemsdParameter.TRANSPORTS && 
					(namelc.equals("type") || namelc.equals("delivery_mode") || namelc.equals("import_ss_headers") || namelc.equals("lb_mode"))
				|| type == TibemsdParameter.STORES && (namelc.equals("type") || namelc.equals("mode"))) {
			// Stores the raw text lowercased, replacing the converted value.
			jvalue = value == null ? null : value.toLowerCase();

		} else if (type == TibemsdParameter.TRANSPORTS && namelc.equals("rv_queue_policy")) {
			jvalue = value == null ? null : value.toUpperCase();
		}
		
		// The orphan check comes after conversion, so conversion errors are reported even for
		// orphan lines.
		if (currentEntry != null) {
			currentEntry.addProperty(param.getJsonName(), jvalue);
		} else {
			String m = "Orphan entry [{0}] in line {1} of file {2} - will be skipped"; 
			m = MessageFormat.format(m, name, lineCounter, fileName);
			cc.logger.severe(m);
		}

	}
	
}
