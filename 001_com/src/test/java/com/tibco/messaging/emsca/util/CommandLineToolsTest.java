/*
 * Runs the main methods of ConstraintValidator, JSONPrettyPrinter and UtcDateFormatter in-process.
 * output captures what a main prints to System.out. Each test then checks that text, or the file
 * the main rewrote: a JSON validation report, key order and indentation, and two time formats.
 */
package com.tibco.messaging.emsca.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

import com.tibco.messaging.emsca.StandInServers;
import com.tibco.messaging.emsca.model.validation.ConstraintValidator;

/** The small command-line programs: ConstraintValidator, JSONPrettyPrinter and UtcDateFormatter. */
public class CommandLineToolsTest {

    /**
     * Replaces System.out with a UTF-8 buffer for the run, restores it in the finally even if main
     * throws, and returns the captured text.
     */
    static String output(Runnable main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    @Test
    public void constraintValidatorPrintsTheReport() throws Exception {
        File dir = Files.createTempDirectory("cv").toFile();
        final File model = new File(dir, "model.json");
        StandInServers.write(model, "{\"tibemsd\":{\"server\":\"S\",\"max_connections\":-1}}");
        final File mm = new File(dir, "mm.json");
        // max_connections of -1 is below the open-ended range [0,), which gives one issue at ERROR
        // level in the printed report.
        StandInServers.write(mm, "{\"tibemsd\":{\"max_connections\":{\"constraint_type\":\"NUMBER\",\"constraint_range\":\"[0,)\"}}}");
        JSONObject report = (JSONObject) JSONValue.parse(output(() ->
                ConstraintValidator.main(new String[] {"-mm", mm.getPath(), "-d", model.getPath()})));
        assertEquals(1L, report.get("count"));
        assertEquals("ERROR", report.get("maxLevel"));
        assertTrue(report.toString().contains("max_connections"));
    }

    @Test
    public void prettyPrinterRewritesWithSortedKeys() throws Exception {
        File f = File.createTempFile("pretty", ".json");
        StandInServers.write(f, "{\"b\":1,\"a\":[1,{\"constraint_range\":\"[0,1]\",\"constraint_type\":\"NUMBER\"}]}");
        // The second path does not exist, yet main must return normally, and the first file must
        // still be rewritten.
        JSONPrettyPrinter.main(new String[] {f.getPath(), "/nonexistent/file.json"});
        String text = StandInServers.read(f);
        // Keys come out sorted, so a comes before b.
        assertTrue(text, text.indexOf("\"a\"") < text.indexOf("\"b\""));
        // constraint_type is written before constraint_range even though it sorts after it
        // alphabetically.
        assertTrue(text, text.indexOf("constraint_type") < text.indexOf("constraint_range"));
        assertTrue(text.contains("\n  \"a\""));
    }

    @Test
    public void utcDateFormatterPrintsTheTime() throws Exception {
        // Runnable cannot throw checked exceptions, so any one is wrapped in an
        // IllegalStateException and fails the test.
        String[] lines = output(() -> {
            try {
                UtcDateFormatter.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).split("\\R");
        // The first line is date and time followed by a zone text, and the second is an ISO-8601
        // UTC time ending in Z.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .+"));
        assertTrue(lines[1], lines[1].matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    }
}
