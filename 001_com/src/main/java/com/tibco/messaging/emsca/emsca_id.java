/*
 * Holds package-private constants that identify the product build: a multi-line banner, plus the
 * version as text and as separate major, minor, update and build numbers.
 */
package com.tibco.messaging.emsca;

class emsca_id
{
    final static String banner = "\n" +
        "Acme Enterprise Message Service\n" +
        "Copyright 2003-2021 by Acme Widgets Ltd.\n" +
        "All rights reserved.\n" +
        "\n" +
        "Version 8.6.0 V4 1/27/2021\n";

    final static String version = "8.6.0";
    final static String build_date = "1/27/2021";
    final static int version_major = 8;
    final static int version_minor = 6;
    final static int version_update = 0;
    final static int build = 4;
}
