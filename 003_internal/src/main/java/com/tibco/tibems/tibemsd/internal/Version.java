/*
 * Holds the fixed build identity: a startup banner, a version string, a build date and numeric
 * parts. Tibemsd.init compares version with the BUILD property and refuses to start on a mismatch.
 */
package com.tibco.tibems.tibemsd.internal;

class Version {
    static final String banner = "\n"
        + "TIBCO Enterprise Message Service.\n"
        + "Copyright 2007-2021 by TIBCO Software Inc.\n"
        + "All rights reserved.\n"
        + "\nVersion 8.6.0 V4 1/27/2021\n";
    static final String version     = "8.6.0";
    static final String build_date  = "1/27/2021";
    static final int version_major  = 8;
    static final int version_minor  = 6;
    static final int version_update = 0;
    static final int build          = 4;
}
