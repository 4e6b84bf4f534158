package com.tibco.messaging.emsca.internal;

/**
 * The user chooses the display name when adding the ems server to EMSCA.  Since EMSCA creates a directory
 * using this name the name must be filesystem friendly.
 */
public class FileSystemResourceName {
    
    
    /**
     * Throws IllegalArgumentException carrying validateName's message.
     */
    public static void validateNameOrDie(String name) throws IllegalArgumentException {
        String err = validateName(name);
        if (err != null) {
            throw new IllegalArgumentException(err);
        }
    }
    
    /**
     * Returns an error message, or null if valid. Each character must be a letter, digit, '_' or
     * '-'; "ems-1_a" passes, "ems 1" and "a.b" fail.
     */
    public static String validateName(String name) {
        if (name == null) {
            return "Display name cannot be null.";
        }
        if (name.length() == 0) {
            return "Display name cannot be empty.";
        }
        char [] chars = name.toCharArray();
        for (int i=0;i < chars.length;i++) {
            char c = chars[i];
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
            if (!(Character.isLetterOrDigit(c) || 
                (c == '_') || 
                (c == '-'))) {
                return "A display name must start with a letter subsequent characters can be letters, digits, underscores '_' or dashes '-'";
            }
        }
        return null;
    } 
    
    public static boolean isValidName(String name) {
        String err = validateName(name);
        return (err == null);
    }

}
