package com.tibco.messaging.emsca.util;

import com.tibco.tibjms.Tibjmsx;
import com.tibco.tibjms.admin.AdminUtilsProxy;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class contains methods to mangle, unmangle and hash secrets.
 */
public class SecretCodec {

	/**
	 * prefix of a mangled, base64-encoded password
	 */
	public static final String MANGLED_PREFIX = "$man$";

	// how to differentiate a pure mangled password from a hashed mangled passwords
	private static final String HASH_PREFIX = "$2$";
	
	/**
	 * A value in the web interface that begins with $b64m$ is treated as a base64-encoded but un-mangled String value.
	 * Rather than pass the mangled password from client to server as a mangled value, which adds complexity to the client side,
	 * we instead decode it, and mangle it on the server side
	 */
	public static final String UI_SET_PASSWORD = "$b64m$";
	
	
	private static String base64Decode(String encoded) throws IOException {
		if (encoded == null)
			return null;
		
		byte[] decoded = Tibjmsx.base64Decode(encoded, true);
		return new String(decoded, "UTF-8");
	}
	
	
	public static String unmangle(String text) throws IOException {
		if (text == null) {
			return null;
		}
		
		// Only values carrying MANGLED_PREFIX are unmangled. Anything else is returned as plain
		// text.
		if (text.startsWith(MANGLED_PREFIX)) {
			text = text.substring(MANGLED_PREFIX.length());
			byte[] bytes = Tibjmsx.base64Decode(text);
			return AdminUtilsProxy.unmanglePassword(bytes);
		}

		return text;
	}
	
	
	public static String mangle(String text) throws IOException {
		if (text == null) {
			return null;
		}
		// Already mangled values are returned unchanged, so mangling twice has no further effect.
		if (text.startsWith(MANGLED_PREFIX)) {
			return text;
		}
		
		// A UI_SET_PASSWORD value is base64-decoded first, so the plain secret is what gets
		// mangled.
		if (text.startsWith(UI_SET_PASSWORD)) {
			text = text.substring(UI_SET_PASSWORD.length());
			text = base64Decode(text);
		}
		
		return MANGLED_PREFIX + Tibjmsx.base64Encode(AdminUtilsProxy.manglePassword(text));
	}

	
	/**
	 * Do not hash an already hashed password.
	 * @param text
	 * @return
	 * @throws IOException
	 */
	public static String hash(String text) throws IOException {
		// No check for HASH_PREFIX is made here. Each call draws a new salt, so the same text
		// gives a different result every time.
		if (text == null) {
			return null;
		}
		
		if (text.startsWith(UI_SET_PASSWORD)) {
			text = text.substring(UI_SET_PASSWORD.length());
			text = base64Decode(text);
		}
		
		Mac mac = null;
		String salt = null;
		try {
			salt = generateRandomSalt();
			mac = Mac.getInstance("HmacSHA256");
		    // The 8-character salt string itself is the HMAC key.
		    mac.init(new SecretKeySpec(salt.getBytes("US-ASCII"), "HmacSHA256"));
		} catch (NoSuchAlgorithmException nsae) {
		    throw new IOException("Error: NO HmacSHA1 " + nsae.getMessage(), nsae);
		} catch (InvalidKeyException ike) {
		    throw new IOException("Error: NO HmacSHA1 " + ike.getMessage(), ike);
		}
        // getBytes uses the platform default charset, so a non-ASCII secret hashes the same only
        // under the same default.
        byte[] hashedPwd = mac.doFinal(text.getBytes());

		//storing the 18 byte digest to limit the password size to fewer characters
		byte[] truncatedHashedPwd = new byte[18];
		// Keeps 18 of the 32 SHA-256 bytes. These encode to 24 base64 characters without padding,
		// so the result is 3 + 8 + 1 + 24 = 36 characters.
		System.arraycopy(hashedPwd, 0, truncatedHashedPwd, 0, truncatedHashedPwd.length);
		return HASH_PREFIX + salt.toString() + "$" + Tibjmsx.base64Encode(truncatedHashedPwd, true);
	}
	
	
	//generate random salt
	private static String generateRandomSalt() {
		// 8 characters drawn from 64 give 48 bits of salt.
		String BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		SecureRandom r = new SecureRandom();
		StringBuilder salt = new StringBuilder("");
		   for( int i=0; i<8; i++ ) {
		      salt.append( BASE64_CHARS.charAt( r.nextInt(BASE64_CHARS.length()) ) );
		   }
		 return salt.toString();
	}
	
}
