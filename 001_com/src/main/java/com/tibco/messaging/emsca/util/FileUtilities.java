package com.tibco.messaging.emsca.util;

import java.io.File;
import java.io.IOException;

public class FileUtilities {

    /** Deletes a folder with all it holds, the folder included. */
    public static void cleanFolder(File folder) throws IOException {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    cleanFolder(child);
                } else if (!child.delete()) {
                    throw new IOException("Unable to delete " + child);
                }
            }
        }
        if (folder.exists() && !folder.delete()) {
            throw new IOException("Unable to delete " + folder);
        }
    }

    /** A file beside the given one that does not exist yet: name.bak, name.bak1, ... */
    public static File calculateBackupFileName(File file) {
        File backup = new File(file.getPath() + ".bak");
        for (int i = 1; backup.exists(); i++) {
            backup = new File(file.getPath() + ".bak" + i);
        }
        return backup;
    }
}
