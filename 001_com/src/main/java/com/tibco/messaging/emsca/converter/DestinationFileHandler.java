/*
 * Reads a destination conf file and appends one JSON object per non-comment line to the root array
 * named by destType. A line may start with a bracketed, comma-separated list of JNDI names. Next
 * comes the destination name, which runs up to the first space, followed by comma-separated
 * properties that handleDestinationProp maps onto JSON keys. Values go through the converter's
 * name/value parser, and errors are logged through its logger, which tracks the highest issue
 * level.
 */
package com.tibco.messaging.emsca.converter;

import com.tibco.messaging.emsca.util.JA;
import com.tibco.messaging.emsca.util.JO;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Scanner;

class DestinationFileHandler {
  // matches commas that are not inside double-quoted text
  static final String comma_separated = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

  String destType;
  String fileName;
  ConfigurationConverter cc;
  /**
   * Counts every line read, comments included, for error messages; it is never reset, so the
   * numbers are right only for a single getDestinations call.
   */
  long lineCounter = 0;

  DestinationFileHandler(String destType, String fileName,
      ConfigurationConverter cc) {
    this.destType = destType;
    this.fileName = fileName;
    this.cc = cc;

  }

  void getDestinations() {
    JA destinations = cc.getRoot().addArray(destType);

    File file = cc.locateConfFile(fileName);

    Scanner scanner = null;
    try {
      scanner = new Scanner(file, cc.getEncoding());
    } catch (FileNotFoundException e) {
      cc.logger.severe("Error while accessing " + e.getMessage());
      return;
    } catch (IllegalArgumentException e) {
      cc.logger.severe("Specified character set " + cc.getEncoding()
          + " was not found");
      return;
    }
    while (scanner.hasNextLine()) {

      String line = scanner.nextLine().trim();
      lineCounter++;

      JO destination = null;
      JA JNDINames = null;

      if (!cc.isComment(line)) {

        if (line.startsWith("[")) {
          int posJNDIEnd = line.indexOf("]");
          // Rejects a missing "]" (index -1) and an empty "[]" (index 1), and the whole line is
          // then skipped.
          if (posJNDIEnd < 2) {
            String m = "Syntax error in line {0} of file {1}: [{2}]";
            m = MessageFormat.format(m, lineCounter, fileName, line);
            cc.logger.severe(m);
            continue;
          }

          if (destination == null) {
            destination = destinations.addElement();
          }
          JNDINames = destination.addArray("jndinames");

          // For "[jndi.a,,jndi.b] q1", the names jndi.a and jndi.b are added and the blank middle
          // name is logged; trailing empty names such as in "[a,]" are dropped by split and go
          // unreported.
          String[] splitJNDI = line.substring(1, posJNDIEnd).split(",");
          for(String JNDIName : splitJNDI) {
            if (!JNDIName.equals("")) {
              JNDINames.addElement().addProperty("name", JNDIName);
            } else {
              String m = "Invalid blank JNDI name in line {0} of file {1}: [{2}]";
              m = MessageFormat.format(m, lineCounter, fileName, line);
              cc.logger.severe(m);
            }
          }

          line = line.substring(posJNDIEnd + 1).trim();
        }

        if (destination == null) {
          destination = destinations.addElement();
        }

        // The name ends at the first space, and with no space the whole remaining line is the
        // name. For "q1 secure,maxmsgs=100", the name is q1 and the properties are secure and
        // maxmsgs=100.
        int posNameEnd = line.indexOf(" ");
        String name = posNameEnd < 1 ? line : line.substring(0, posNameEnd);
        if (!name.equals("")) {
          destination.addProperty("name", name);

          line = line.substring(name.length()).trim();
          String[] splitProp = line.split(comma_separated);
          for (String prop : splitProp) {
            this.handleDestinationProp(destination, prop.trim());
          }
        } else {
          String m = "Invalid blank destination name in line {0} of file {1}";
          m = MessageFormat.format(m, lineCounter, fileName);
          cc.logger.severe(m);
        }

      }
    }
    scanner.close();
  }

  /**
   * Empty pieces, such as those left by a trailing comma, are ignored. Bare keywords are matched
   * on the lowercased text, and anything else must be a name=value pair matched on its lowercased
   * name.
   */
  private void handleDestinationProp(JO dest, String prop) {
    if (prop.contentEquals("")) {
      return;
    }

    String lcProp = prop.toLowerCase();

    if (lcProp.contentEquals("secure")
        || lcProp.contentEquals("global")
        || lcProp.contentEquals("sender_name")
        || lcProp.contentEquals("sender_name_enforced")
        || lcProp.contentEquals("exclusive")) {
      dest.addProperty(lcProp, true);
    } else if (lcProp.contentEquals("flowcontrol")) {
      // A bare flowcontrol is stored as the string "1", matching the string form used for
      // flowcontrol=value below.
      dest.addProperty("flowControl", "1");
    } else if (lcProp.contentEquals("trace")) {
      dest.addProperty("trace", "");
    } else if (lcProp.contentEquals("trace=body")) {
      dest.addProperty("trace", "body");
    } else if (lcProp.contentEquals("failsafe")) {
      String m = "The \"failsafe\" property in line {0} of file {1} is obsolete - please migrate to stores";
      m = MessageFormat.format(m, lineCounter, fileName);
      // Failsafe is reported as SEVERE and left out of the JSON.
      cc.logger.severe(m);
    } else {
      ConfigurationConverter.NameValue nv = cc.parseNVPair(prop, lineCounter, fileName);
      if (nv != null) {
        String name = nv.getName().toLowerCase();
        if (name.contentEquals("maxbytes")
            || name.contentEquals("expiration")
            || name.contentEquals("store")) {
          dest.addProperty(name, nv.getValue());
        } else if (name.contentEquals("channel")) {
          dest.addProperty(name, nv.getValue());
        } else if (name.contentEquals("overflowpolicy")) {
          // Known policies get their mixed-case JSON spelling, so DISCARDOLD becomes discardOld.
          // Other values are stored lowercased, and a blank value stays null.
          String value = nv.getValue();
          if (value != null) {
            value = value.toLowerCase();
            if (value.contentEquals("discardold")) {
              value = "discardOld";
            } else if (value.contentEquals("rejectincoming")) {
              value = "rejectIncoming";
            }
          }
          dest.addProperty("overflowPolicy", value);
        } else if (name.contentEquals("flowcontrol")) {
          dest.addProperty("flowControl", nv.getValue());
        } else if (name.contentEquals("redeliverydelay")) {
          dest.addProperty("redeliveryDelay", nv.getValue());
        } else if (name.contentEquals("maxmsgs")
            || name.contentEquals("maxredelivery")
            || name.contentEquals("prefetch")) {

          // prefetch=none, in any case, is stored as the string none instead of a number.
          if (name.contentEquals("prefetch")
              && "none".equalsIgnoreCase(nv.getValue())) {
            dest.addProperty(name, "none");
            return;
          }

          Long number = null;
          try {
            // A blank value is null here and, like "10K", makes parseLong throw, so the property
            // is logged and left out.
            number = Long.parseLong(nv.getValue());
          } catch (NumberFormatException nfe) {
            String m = "Unable to parse [{0}] as a {1} for property [{2}] in line {3} of file {4}";
            m = MessageFormat.format(m, nv.getValue(), "NUMBER", nv.getName(), lineCounter, fileName);
            cc.logger.severe(m);
            return;
          }
          if (name.contentEquals("maxredelivery")) {
            // Only maxredelivery is renamed to camel case; maxmsgs and prefetch keep their
            // lowercase names.
            name = "maxRedelivery";
          }
          dest.addProperty(name, number);
        } else if (name.contentEquals("import")) {
          // import and export values are stored under the keys importtransport and
          // exporttransport.
          dest.addProperty("importtransport", nv.getValue());
        } else if (name.contentEquals("export")) {
          dest.addProperty("exporttransport", nv.getValue());
        } else {
          String m = "Unknown property [{0}] in line {1} of file {2}";
          m = MessageFormat.format(m, name, lineCounter, fileName);
          cc.logger.severe(m);
        }
      }
    }
  }
}
