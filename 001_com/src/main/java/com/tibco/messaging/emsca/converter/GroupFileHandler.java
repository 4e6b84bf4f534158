/*
 * Builds a groups JSON array under the converter's root from a group file, read line by line with
 * the converter's file lookup and encoding. A line containing a colon opens a new group with a
 * name, description and empty members array; other non-comment lines are appended as members of
 * the group opened most recently.
 */
package com.tibco.messaging.emsca.converter;

import com.tibco.messaging.emsca.util.JA;
import com.tibco.messaging.emsca.util.JO;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Scanner;

class GroupFileHandler {
	String fileName;
	ConfigurationConverter cc;
	/**
	 * Counts every line read, comments included, so log messages cite the physical line number.
	 */
	long lineCounter = 0;
	
	GroupFileHandler(String fileName, ConfigurationConverter cc ) {
		this.fileName = fileName;
		this.cc = cc;
	}
	
	void getGroups() {
		JO currentGroup = null;
		JA currentGroupMembers = null;
		// The array is added before the file is opened, so an unreadable file still leaves an
		// empty groups array.
		JA groups = cc.getRoot().addArray("groups");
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
			lineCounter += 1;
			if (cc.isComment(line)) continue;
			// Limit 2 splits only at the first colon, so "admins:a:b" gives name "admins" and
			// description "a:b".
			String split[] = line.split(":", 2);
			if (split.length < 2) {
				// a group header without description, or a member of the current group
				if (line.length() > 2 && line.endsWith(":")) {
					currentGroup = groups.addElement();
					String name = line.substring(0, line.length() - 1);
					currentGroup.addProperty("name", name);
					currentGroupMembers = currentGroup.addArray("members");
				}
				else {
					// The file must open a group before its first member line.
					currentGroupMembers.addElement().addProperty("name", line);
				}
			} else {
				// The element is added before the name check, so a blank name leaves an empty
				// group object and stops parsing, keeping groups read so far.
				currentGroup = groups.addElement();
				if (split[0].equals("")) {
					String m = "Invalid blank group name in line {0} of file {1} - aborting group parsing";
					m  = MessageFormat.format(m, lineCounter, fileName);
					cc.logger.severe(m);
					break;
				}
				currentGroup.addProperty("name", split[0]);
				String description = cc.removeQuoteDelimiters(split[1]);  
				// An empty description is stored as JSON null.
				currentGroup.addProperty("description", description.equals("") ? null : description);
				currentGroupMembers= currentGroup.addArray("members");
			}
		} // end while
		scanner.close();
	} // end getGroups method
	
}
