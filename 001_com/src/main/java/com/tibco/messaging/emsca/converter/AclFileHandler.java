/*
 * Reads an ACL conf file line by line and appends one JSON object per valid entry to the "acls"
 * array of the converter's root. Each non-comment line must hold exactly three space-separated
 * tokens, recognized case-insensitively by prefix and in any order. Values come from the
 * converter's name/value parser, and every problem is logged through the converter's logger, which
 * also records the highest issue level.
 */
package com.tibco.messaging.emsca.converter;

import com.tibco.messaging.emsca.util.JA;
import com.tibco.messaging.emsca.util.JO;
import com.tibco.messaging.emsca.util.JOJA;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Scanner;

class AclFileHandler {
  String fileName;
  ConfigurationConverter cc;
  /**
   * Counts every physical line read, comments included, so logged line numbers match the file.
   */
  long lineCounter = 0;
  
  AclFileHandler(String fileName, ConfigurationConverter cc) {
    this.fileName = fileName;
    this.cc = cc;
  }
  
  void getAcls() {
    JA acls = cc.getRoot().addArray("acls");
    
    // A bare file name that is missing from the working directory is looked up beside the main
    // conf file.
    File file = cc.locateConfFile(fileName);
    
    Scanner scanner = null;
    try {
      scanner = new Scanner(file, cc.getEncoding());
    } catch (FileNotFoundException e) {
      cc.logger.severe("Error while accessing " + e.getMessage());
      return;
    } catch (IllegalArgumentException e) {
      cc.logger.severe("Specified character set " + cc.getEncoding() + " was not found");
      return;
    }
    while(scanner.hasNextLine()) {
      
      String line = scanner.nextLine().trim();
      lineCounter++;
      
      if (!cc.isComment(line)) {
        JO acl = JOJA.newJO();
        
        // Splits only on spaces, so "USER = u1" yields five tokens and fails the count check
        // below; "TOPIC=foo.> USER=u1 PERM=publish,subscribe" gives type topic, dest foo.>, user
        // u1, and publish and subscribe set to true.
        String[] splitAcl = line.split(" +");

        if(splitAcl.length != 3) {
          String m = "Invalid entry in line {0} of file {1}: [{2}]";
          m = MessageFormat.format(m, lineCounter, fileName, line);
          cc.logger.severe(m);
          continue;
        }

        for (String token : splitAcl) {
          String tokenc = token.toUpperCase();
          
          if (tokenc.startsWith("TOPIC") || 
              tokenc.startsWith("QUEUE")) {
            acl.addProperty("type", tokenc.startsWith("TOPIC") ? "topic" : "queue");
            
            ConfigurationConverter.NameValue destinationNV = cc.parseNVPair(token, lineCounter, fileName);
            // A token without "=" makes the parser log and return null, and the entry is then kept
            // without a dest.
            if (destinationNV != null){
              acl.addProperty("dest", destinationNV.getValue());
            }
            
          } else if (tokenc.contentEquals("ADMIN")) {
            // ADMIN must match exactly and carries no value, so an admin entry has no dest.
            acl.addProperty("type", "admin");
          } else if (tokenc.startsWith("USER") ||
              tokenc.startsWith("GROUP")) {
            ConfigurationConverter.NameValue principalNV = cc.parseNVPair(token, lineCounter, fileName);
            if (principalNV != null) {
              acl.addProperty(tokenc.startsWith("USER") ? "user" : "group", principalNV.getValue());
            }

          } else if (tokenc.startsWith("PERM")) {
            ConfigurationConverter.NameValue permissionsNV = cc.parseNVPair(token, lineCounter, fileName);
            String permissions = permissionsNV == null ? null : permissionsNV.getValue();
            // A PERM token with no "=" or with nothing after it discards the whole entry instead
            // of adding it without permissions.
            if (permissions == null) {
              String m = "Blank permissions in line {0} of file {1}: [{2}]";
              m = MessageFormat.format(m, lineCounter, fileName, line);
              cc.logger.severe(m);
              acl = null;
              break;
              
            }
            String[] splitPermissions = permissions.split(",");
            for (String permission: splitPermissions) {
              // Each comma-separated permission becomes its own lowercase boolean key; for
              // example, "PERM=Publish,BROWSE" sets publish and browse to true.
              acl.addProperty(permission.toLowerCase(), true);
            }
          } else {
            String m = "Invalid parameter [{0}] in line {1} of file {2}: [{3}]";
            m = MessageFormat.format(m, tokenc, lineCounter, fileName, line);
            cc.logger.severe(m);
            // Any unrecognized token discards the entire entry, even if the other tokens were
            // valid.
            acl = null;
            break;
          }
        }
        
        if (acl != null) {
          acls.addElement(acl);
        }
      }
    }
    scanner.close();
  }
  
}
