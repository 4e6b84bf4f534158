/*
 * Stand-in for the vendor's EMS admin library (com.tibco.tibjms.admin), which can't be had: only the members
 * that EMSCA (001_com) calls, as a view of the stand-in server's state (see TibjmsAdmin).
 */
package com.tibco.tibjms.admin;

import java.nio.charset.StandardCharsets;

/** Password mangling: a reversible obfuscation, so that passwords are not kept in clear text. */
class AdminUtils {
    private static final byte[] KEY = "tibems-standin".getBytes(StandardCharsets.US_ASCII);
    private static final byte MAGIC = 0x4d;

    static byte[] manglePassword(String password) {
        byte[] clear = password.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[clear.length + 1];
        out[0] = MAGIC;
        for (int i = 0; i < clear.length; i++) {
            out[i + 1] = (byte) (clear[i] ^ KEY[i % KEY.length] ^ i);
        }
        return out;
    }

    static String unmanglePassword(byte[] mangled) throws TibjmsAdminException {
        if (mangled == null || mangled.length == 0 || mangled[0] != MAGIC) {
            throw new TibjmsAdminException("Not a mangled password");
        }
        byte[] clear = new byte[mangled.length - 1];
        for (int i = 0; i < clear.length; i++) {
            clear[i] = (byte) (mangled[i + 1] ^ KEY[i % KEY.length] ^ i);
        }
        return new String(clear, StandardCharsets.UTF_8);
    }
}
