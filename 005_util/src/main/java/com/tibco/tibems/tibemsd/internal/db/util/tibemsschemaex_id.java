/*
 * Constants identifying a schema export tool, combined into a printable banner.
 */
package com.tibco.tibems.tibemsd.internal.db.util;

class tibemsschemaex_id {

    /**
     * Qualified names allow references to the constants declared below, and because they are
     * compile-time constants their values are inlined, never unset defaults.
     */
    static final String banner =
        "\nTIBCO Enterprise Message Service Schema Export Tool.\n" +
        "Copyright 2003-2021 by TIBCO Software Inc.\n" +
        "All rights reserved.\n" +
        "\nVersion " + tibemsschemaex_id.version + " V" + tibemsschemaex_id.build + " " + tibemsschemaex_id.build_date + "\n";

    static final String version = "8.6.0";
    static final String build_date = "1/27/2021";

    static final int version_major = 8;
    static final int version_minor = 6;
    static final int version_update = 0;
    /**
     * Printed after the "V" in the banner.
     */
    static final int build = 4;

}
