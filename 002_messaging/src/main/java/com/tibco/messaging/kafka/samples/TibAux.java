package com.tibco.messaging.kafka.samples;

import java.io.BufferedReader;
import java.io.Console;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

/**
 * Helpers of the samples: command-line options, passwords, trust stores and durations.
 */
class TibAux {
	String[] savedArgs;
	private final String usage;

	TibAux(String[] args, String usage) {
		this.savedArgs = args;
		this.usage = usage;
	}

	private boolean matches(int i, String longOpt, String shortOpt) {
		return savedArgs[i].equals(longOpt) || savedArgs[i].equals(shortOpt);
	}

	/** @return the value after the option at i, or null when the argument at i is another option */
	String getString(int i, String longOpt, String shortOpt) {
		if (!matches(i, longOpt, shortOpt)) {
			return null;
		}
		if (i + 1 >= savedArgs.length) {
			System.out.println("Option '" + savedArgs[i] + "' needs a value.");
			System.out.println(usage);
			throw new RuntimeException();
		}
		return savedArgs[i + 1];
	}

	/** @return the number after the option at i, or -1 when the argument at i is another option */
	int getInt(int i, String longOpt, String shortOpt) {
		String s = getString(i, longOpt, shortOpt);
		if (s == null) {
			return -1;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			System.out.println("Option '" + savedArgs[i] + "' needs a number, not '" + s + "'.");
			throw new RuntimeException();
		}
	}

	boolean getFlag(int i, String longOpt, String shortOpt) {
		return matches(i, longOpt, shortOpt);
	}

	/**
	 * @param spec stdin, env:NAME, file:PATH or pass:PASSWORD; null for no password
	 */
	static String readPassword(String spec, String prompt) {
		if (spec == null) {
			return null;
		}
		try {
			if (spec.equals("stdin")) {
				Console console = System.console();
				if (console != null) {
					char[] pw = console.readPassword(prompt);
					return pw == null ? null : new String(pw);
				}
				return new BufferedReader(new InputStreamReader(System.in)).readLine();
			}
			if (spec.startsWith("env:")) {
				return System.getenv(spec.substring(4));
			}
			if (spec.startsWith("file:")) {
				try (BufferedReader in = new BufferedReader(new FileReader(spec.substring(5)))) {
					return in.readLine();
				}
			}
			if (spec.startsWith("pass:")) {
				return spec.substring(5);
			}
		} catch (IOException e) {
			System.out.println("Cannot read the password: " + e.getMessage());
			throw new RuntimeException(e);
		}
		System.out.println("Password must be given as stdin, env:VAR, file:PATH or pass:PASSWORD, not '" + spec + "'.");
		throw new RuntimeException();
	}

	/**
	 * The certificates of a Java key store as PEM text.
	 *
	 * @throws IOException when the file is no key store, or holds no certificate
	 */
	static String trustStoreToPEMString(String path, String password) throws IOException {
		StringBuilder pem = new StringBuilder();
		try (InputStream in = new FileInputStream(path)) {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(in, password == null ? null : password.toCharArray());
			Base64.Encoder base64 = Base64.getMimeEncoder(64, new byte[] {'\n'});
			for (String alias : Collections.list(store.aliases())) {
				Certificate c = store.getCertificate(alias);
				if (c != null) {
					pem.append("-----BEGIN CERTIFICATE-----\n")
					   .append(base64.encodeToString(c.getEncoded()))
					   .append("\n-----END CERTIFICATE-----\n");
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage(), e);
		}
		if (pem.length() == 0) {
			throw new IOException("No certificate in " + path);
		}
		return pem.toString();
	}

	/** For example 1h 02m 03.456s */
	static String humanReadableDuration(Duration d) {
		long ms = d.toMillis();
		long h = ms / 3600000, m = ms / 60000 % 60, s = ms / 1000 % 60;
		String secs = String.format("%d.%03ds", s, ms % 1000);
		if (h > 0) {
			return String.format("%dh %02dm %02d.%03ds", h, m, s, ms % 1000);
		}
		return m > 0 ? String.format("%dm %02d.%03ds", m, s, ms % 1000) : secs;
	}
}
