/*
 * Reads the configured tibrvcm file line by line and, for each non-comment line made of exactly
 * three space-separated fields, appends an element with transport, listener and subject properties
 * to a "tibrvcm" array on the converter's root. Lines with any other field count are logged with
 * their line number and skipped; an unreadable file or unknown charset is logged and ends the
 * read.
 */
package com.tibco.messaging.emsca.converter;

import com.tibco.messaging.emsca.util.JA;
import com.tibco.messaging.emsca.util.JO;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Scanner;

/**
 * Reads the tibrvcm file
 * and inserts the content into the json object being created.
 */
class TibrvcmFileHandler {
	String fileName;
	ConfigurationConverter cc;
	/**
	 * Counts every line read, comments included, so logged numbers match the file's 1-based line
	 * numbers.
	 */
	long lineCounter = 0;

	TibrvcmFileHandler(String fileName, ConfigurationConverter cc) {
		this.fileName = fileName;
		this.cc = cc;
	}

	void getListeners() {
		// The array is added before the file is opened, so the root holds an empty "tibrvcm" array
		// even when the file cannot be read.
		JA tibrvcm = cc.getRoot().addArray("tibrvcm");

		File file = cc.locateConfFile(fileName);
		Scanner scanner = null;
		try {
			scanner = new Scanner(file, cc.getEncoding());
		} catch (FileNotFoundException e) {
			cc.logger.severe("Error while accessing " + e.getMessage());
			return;
		} catch (IllegalArgumentException e) {
			/* If an invalid charset name is specified */
			cc.logger.severe("Specified character set " + cc.getEncoding()
					+ " was not found");
			return;
		}
		while (scanner.hasNextLine()) {
			String line = scanner.nextLine().trim();
			lineCounter++;
			JO durable = null;
			/* Ignore comments */
			if (cc.isComment(line))
				continue;
			
			/* Each entry is: transport listener subject */
			String[] split = line.split(" +");
            String m;
			if (split.length != 3) {
				m = "Invalid entry in line {0} of file {1}: [{2}]";
				m = MessageFormat.format(m, lineCounter, fileName, line);
				cc.logger.severe(m);
				continue;
			}
			
			durable = tibrvcm.addElement();
			durable.addProperty("transport", split[0]);
			durable.addProperty("listener", split[1]);
			durable.addProperty("subject", split[2]);
		}
		scanner.close();
	}
}
