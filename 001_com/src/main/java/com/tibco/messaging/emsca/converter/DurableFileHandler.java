package com.tibco.messaging.emsca.converter;

import com.tibco.messaging.emsca.util.JA;
import com.tibco.messaging.emsca.util.JO;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Scanner;

/** Handles all file access tasks associated with converting the
 * TIBEMS durables.config file and then modifies the main configuration JSON objects accordingly.
 * Each applicable line in the durables.config file is converted into an element located in the
 * <code>durables</code> JSON array.
 * 
 */
class DurableFileHandler {
	String fileName;
	ConfigurationConverter cc;
	long lineCounter = 0;
	
	DurableFileHandler(String fileName, ConfigurationConverter cc) {
		this.fileName = fileName;
		this.cc = cc;
	}

	/**
	 * Adds the "durables" array before opening the file, so if the file or charset cannot be used
	 * the array still exists but stays empty.
	 */
	void getDurables() {
		JA durables = cc.getRoot().addArray("durables");
		File file = cc.locateConfFile( fileName);
		Scanner scanner = null;
		try {
			scanner = new Scanner(file, cc.getEncoding());
		} catch (FileNotFoundException e) {
			cc.logger.severe("Error while accessing " + e.getMessage());
			return;
		} catch (IllegalArgumentException e) {
			cc.logger.severe("Specified character set " + cc.getEncoding() + " was not found");
			return;
		}
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine().trim();
			// Counts every line, comments included, so logged line numbers match the file. It is a
			// field and is never reset.
			lineCounter += 1;
			JO durable = null;
			if (!cc.isComment(line)) {
				durable = durables.addElement();
			} else {
				continue;
			}
			
			int posTopicNameEnd = line.indexOf(" ");
			String topicName = posTopicNameEnd < 1 ? line : line.substring(0, posTopicNameEnd);
			durable.addProperty("topic", topicName);
			line = line.substring(topicName.length()).trim();

			// The durable name ends at the first space or comma. For "t1 d1,clientid=x" the topic
			// is "t1", the name is "d1" and ",clientid=x" remains. Its leading comma then yields
			// an empty clause, which is ignored.
			int posDurableNameEnd = firstSpaceCommaPos(line);
			String durableName = posDurableNameEnd < 1 ? line : line.substring(0, posDurableNameEnd);
			durable.addProperty("name", durableName);
			line = line.substring(durableName.length()).trim();

			// split the remaining properties on commas that are not inside quotes
			boolean openQuote = false;
			int beginIndex = 0;
			int i = 0;
			// Quotes toggle the state, so a comma inside a quoted value such as a selector does
			// not split it.
			for (i=0; i < line.length(); i++) {
				if (line.charAt(i)=='\"')
					openQuote=!openQuote;
				else if (line.charAt(i) == ',' && (!openQuote)) {
					handleDurableProp(durable, line.substring(beginIndex, i).trim());
					beginIndex = i + 1;
				}
			}
			// Handles the text after the last comma. A trailing comma leaves nothing more.
			if (i > beginIndex)
				handleDurableProp(durable, line.substring(beginIndex, i).trim());
		}
		scanner.close();

	}

	// handler for durable properties.
	// assigns flag properties and the clientid and selector properties,
 	// emits errors to log for unknown durables properties.
	private void handleDurableProp(JO durable, String prop) {
		// empty clause - do nothing
		if (prop.contentEquals("")) {
			return;
		}
		// Flag names must match exactly, while name=value names are lowercased before matching.
		if (prop.contentEquals("route") || prop.contentEquals("nolocal") ) {
			// flag property - set to true
			durable.addProperty(prop, true);
		} else {
			ConfigurationConverter.NameValue nv = cc.parseNVPair(prop, lineCounter, fileName);
			// A null pair is skipped and adds nothing to the durable.
			if ( nv != null) {
				String name = nv.getName().toLowerCase();
				if (name.contentEquals("clientid") || name.contentEquals("selector")) {
					durable.addProperty(name, nv.getValue());
				}
				else {
					String m = "Unknown property [{0}] in line {1} of file {2}";
					m= MessageFormat.format(m, name, lineCounter, fileName);
					cc.logger.severe(m);
				}
			}
		}
	}
		
	// returns the position of the first space or comma in the string.
	// if neither is found, returns -1.
	private int firstSpaceCommaPos(String string) {
		int pos=0;
		int spacePos = string.indexOf(" ");
		int commaPos = string.indexOf(",");
		if (spacePos==-1 && commaPos==-1) pos = -1;
		else if (spacePos==-1) pos= commaPos;
		else if (commaPos==-1) pos=spacePos;
		else pos= Math.min(spacePos, commaPos);
		return pos;		
	}
}
