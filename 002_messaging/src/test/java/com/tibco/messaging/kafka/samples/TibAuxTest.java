package com.tibco.messaging.kafka.samples;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The helpers behind TibConsumer's options. */
public class TibAuxTest {

    @Test
    public void optionsMatchExactly() {
        TibAux aux = new TibAux(new String[] {"-tf", "trust.pem", "-t", "topic", "-c", "x"}, "usage");
        assertNull(aux.getString(0, "--topic", "-t"));
        assertEquals("trust.pem", aux.getString(0, "--trust-file", "-tf"));
        assertEquals("topic", aux.getString(2, "--topic", "-t"));
        assertEquals(-1, aux.getInt(2, "--count", "-c"));
        try {
            aux.getInt(4, "--count", "-c");
            fail("a count that is no number");
        } catch (RuntimeException expected) {
        }
        assertTrue(aux.getFlag(2, "--topic", "-t"));
    }

    @Test
    public void passwordForms() throws Exception {
        File f = File.createTempFile("password", ".txt");
        Files.write(f.toPath(), "fromfile\nsecond line\n".getBytes("UTF-8"));
        assertEquals("fromfile", TibAux.readPassword("file:" + f.getPath(), "p"));
        assertEquals("literal", TibAux.readPassword("pass:literal", "p"));
        assertEquals(System.getenv("PATH"), TibAux.readPassword("env:PATH", "p"));
        assertNull(TibAux.readPassword(null, "p"));
        try {
            TibAux.readPassword("plain", "p");
            fail("an unknown form");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void keyStoreToPem() throws Exception {
        File dir = Files.createTempDirectory("ks").toFile();
        File ks = new File(dir, "trust.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "a",
                "-keyalg", "RSA", "-dname", "CN=registry", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
        String pem = TibAux.trustStoreToPEMString(ks.getPath(), "changeit");
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertTrue(pem.endsWith("-----END CERTIFICATE-----\n"));

        File notKeyStore = new File(dir, "trust.pem");
        FileOutputStream out = new FileOutputStream(notKeyStore);
        out.write(pem.getBytes("US-ASCII"));
        out.close();
        try {
            TibAux.trustStoreToPEMString(notKeyStore.getPath(), null);
            fail("a PEM file read as a key store");
        } catch (IOException expected) {
        }
    }

    @Test
    public void durationsAsText() {
        assertEquals("1h 02m 03.456s", TibAux.humanReadableDuration(Duration.ofMillis(3723456)));
        assertEquals("2m 05.000s", TibAux.humanReadableDuration(Duration.ofSeconds(125)));
        assertEquals("0.250s", TibAux.humanReadableDuration(Duration.ofMillis(250)));
    }
}
