/*
 * Base for verbs that fetch bytes through the client and save them to a file or to stdout.
 * executeVerb runs the subclass's validateArguments, then executeCommand, then write, and returns
 * false if validation fails or no bytes come back. write reads the target path from index 1, so
 * validateArguments must guarantee that a second argument exists.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.io.Console;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

abstract class WriteTargetVerb implements VerbExecutor {
	abstract boolean validateArguments(List<String> args);
	abstract byte[] executeCommand(EmscaClient connection,List<String> args, Properties context) throws Exception;
	
	@Override
	public boolean executeVerb(EmscaClient connection,List<String> args, Properties context) throws Exception {
        if (!validateArguments(args)){
        	return false;
        }
        
        byte[] bytes = executeCommand(connection, args, context);
		// A null result from executeCommand writes nothing and makes the verb fail.
		if(bytes != null){
			return write(bytes,args,context);
		}
        return false;
	}

    /**
     * Writes the output to the path given as second argument, or to stdout for "-".
     */
    protected boolean write(byte[] bytes, List<String> args, Properties context)
            throws FileNotFoundException, IOException {
        boolean openedFile = false;

        String path = args.get(1);
        OutputStream out = System.out;
        try {
            // A path of "-" selects stdout; any other value is treated as a file path.
            if (!"-".equals(path)) {
                File file = new File(path);
                if (file.exists()){
                	// If emsca.force.overwrite is set to any value, the existing file is deleted
                	// first and the prompt below is skipped. A failed delete aborts with false.
                	if(context.getProperty("emsca.force.overwrite") != null){
                        if (!file.delete()) {
                            System.err.println(MessageFormat.format("Error deleting {0}.", path));
                            return false;
                        }
                	}

                    // Without a console and without the force property, no prompt is shown and the
                    // FileOutputStream below truncates the existing file.
                    if (System.console() != null && context.getProperty("emsca.force.overwrite") == null) {
                    	Console console = System.console();
                    	String answer = console.readLine("Overwrite %s? [Y]", path);
                        answer = answer.toLowerCase();
                        // An empty answer (just Enter) or y/Y accepts; anything else returns false
                        // before anything is written.
                        if (!"".equals(answer) && !"y".equals(answer)) {
                            return false;
                        }
                    }
                }

                out = new FileOutputStream(file);
                openedFile = true;
            }
            out.write(bytes);
            if (openedFile) {
                System.out.println(MessageFormat.format("Wrote {0}.", path));
            } else {
                System.out.println();
            }
        } finally {
            // Only a stream opened here is closed; System.out stays open for the rest of the
            // process.
            if (openedFile) {
                out.close();
            }
        }
        return true;
    }
}
