/*
 * Builds folders of message-server files for tests: a new temporary root set as the
 * ems.standin.root system property, and one folder per port holding tibemsd.json and runtime.json.
 * read and json let tests check afterwards what the admin server wrote into those files.
 */
package com.tibco.messaging.emsca;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/** Message servers of the vendor library's stand-in: folders under the root it reads from ems.standin.root. */
public class StandInServers {
    public final File root;

    public StandInServers() throws Exception {
        root = Files.createTempDirectory("ems").toFile();
        // Each new instance makes a new root and overwrites the property, so only the latest root
        // is in effect.
        System.setProperty("ems.standin.root", root.getPath());
    }

    public File server(int port, String config, String runtime) throws Exception {
        // The folder is localhost_ plus the port, e.g. localhost_7501; a null config or runtime
        // leaves that file unwritten.
        File dir = new File(root, "localhost_" + port);
        dir.mkdirs();
        if (config != null) {
            write(new File(dir, "tibemsd.json"), config);
        }
        if (runtime != null) {
            write(new File(dir, "runtime.json"), runtime);
        }
        return dir;
    }

    public static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static JSONObject json(File f) throws Exception {
        return (JSONObject) JSONValue.parse(read(f));
    }
}
