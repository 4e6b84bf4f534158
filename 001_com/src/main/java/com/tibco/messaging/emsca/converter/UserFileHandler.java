package com.tibco.messaging.emsca.converter;

import com.tibco.messaging.emsca.util.JA;
import com.tibco.messaging.emsca.util.JO;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Scanner;

/**
 * Reads the user file and appends the returned objects to the json object.
 */
class UserFileHandler {
	String fileName;
	ConfigurationConverter cc;
	long lineCounter = 0;

	UserFileHandler(String fileName, ConfigurationConverter cc) {
		this.fileName = fileName;
		this.cc = cc;
	}

	/**
	 * Reads the users file.
	 * Example: <br>
	 * <code>
	 * job1 : abc2 : "sir this is called job1"	<br>
				job2 : : "said he"				<br>
				vegeta :						<br>
	 * </code> 
	 *  
	 */
    void getUsers() {
		// The "users" array exists even if the file cannot be read.
		JA users = cc.getRoot().addArray("users");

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
			JO user = null;
			/* Ignore comments */
			if (cc.isComment(line))
				continue;
			/* Each entry is: name:password:description */
			String[] split = line.split("\\s*:\\s*", 3);
			// Split always returns at least one element, so user is set before the password and
			// description steps use it. A blank name skips the whole line.
			if (split.length >= 1) {
				String m;
				if (split[0].equals("")) {
						m = "Invalid blank user name in line {0} of file {1}";
						m = MessageFormat.format(m, lineCounter, fileName);
						cc.logger.severe(m);
						continue;
				}
				user = users.addElement();
				user.addProperty("name", split[0]);
			}
			if (split.length >= 2) {
				//Skip blank password
				String pwd = split[1].equals("") ? null : split[1];
				user.addProperty("password", pwd);
			}
			if (split.length >= 3) {
				String comment = cc.removeQuoteDelimiters(split[2]);
				comment = comment.equals("") ? null : comment;
				user.addProperty("description", comment);
			}
		}
		scanner.close();
	}
}
