/*
 * Tests the schema tool against the database set up by DbTestSupport. createUpdateDrop runs
 * create, update and drop through the tool helper and checks the result with SQL queries. The
 * second test runs tibemsschemaex.main with the same options its users pass, then checks the DDL
 * it wrote to teststore.ddl.log.
 */
package com.tibco.tibems.tibemsd.internal.db;

import static com.tibco.tibems.tibemsd.internal.db.DbTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.tibco.tibems.tibemsd.internal.db.util.tibemsschemaex;

public class SchemaToolTest {

    @Test
    public void createUpdateDrop() throws Exception {
        tool("create", false, true);
        // A fresh create leaves UPDATE_NUMBER at 1. The update step below must also bring a schema
        // set back to 0 up to 1.
        assertEquals("1", query("select UPDATE_NUMBER from EMS_SYS_RECORDS_TABLE"));

        // a schema of an older server: update brings it to the current update number
        query("update EMS_SYS_RECORDS_TABLE set UPDATE_NUMBER = 0, VERSION = '10.2.0'");
        tool("update", false, true);
        assertEquals("1", query("select UPDATE_NUMBER from EMS_SYS_RECORDS_TABLE"));

        tool("drop", false, true);
        assertNull(query("show tables like 'EMS_MESSAGES'"));
        tool("create", false, true);
        assertEquals("EMS_MESSAGES", query("show tables like 'EMS_MESSAGES'"));
    }

    @Test
    public void createExportedToFileKeepsTheDdl() throws Exception {
        File ddl = new File("teststore.ddl.log");
        // Deleted first so that a file left by an earlier run cannot make the contains checks
        // pass.
        ddl.delete();
        // as its users run it
        tibemsschemaex.main(new String[] {"-store", "teststore", "-driver", DRIVER, "-url", URL, "-user", USER,
                "-password", PASSWORD, "-dialect", DIALECT, "-create", "-exportToFile", "-delimiter", ";", "-noexec"});
        String text = new String(Files.readAllBytes(ddl.toPath()), "UTF-8");
        assertTrue(text, text.contains("create table EMS_MESSAGES"));
        assertTrue(text, text.contains("INSERT INTO EMS_SYS_RECORDS_TABLE"));
        ddl.delete();
    }
}
