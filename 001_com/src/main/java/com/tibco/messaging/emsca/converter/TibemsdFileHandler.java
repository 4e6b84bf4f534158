/*
 * Converts a line-based server configuration file into a "tibemsd" JSON object on the shared
 * ConfigurationConverter's root, and loads the separate files it references. getTibemsd reads the
 * input line by line, skips comment lines, and passes each name/value pair to handleTibemsdLine.
 * handleTibemsdLine sends ft_ssl_ and ftl_ names to their own handlers, hands file-reference
 * parameters to a handler for that kind, and writes everything else as properties. After the scan,
 * default-named files not already referenced are loaded and three default stores are added when
 * missing. For a primary file with an ft_active URL, the listen lists are then reconciled with a
 * secondary converter, using the SSL holders and per-kind flags kept in fields during the run.
 */
package com.tibco.messaging.emsca.converter;

import com.tibco.messaging.emsca.util.JA;
import com.tibco.messaging.emsca.util.JO;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Scanner;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds the parse state for one input file; the per-kind flags record which referenced files the
 * main file named explicitly, so handleImplicitConfigFiles does not also load the default-named
 * file for those kinds.
 */
class TibemsdFileHandler {

  /**
   * Name of the input file, used in every log message together with lineCounter.
   */
  String                fileName;
  /**
   * Shared converter supplying the input file, encoding, logger, JSON root and parsing helpers;
   * every sub handler built here receives this same instance.
   */
  ConfigurationConverter      cc;
  /**
   * Lazily created "ssl" object under tibemsd, kept so that every ssl_ line after the first writes
   * into the same object instead of asking for a new one.
   */
  private JO            tibemsdSSLRoot;
  private JO            tibemsdFTSSLRoot;
  /**
   * Issuer and trusted arrays inside the ssl and ft_ssl objects, created on the first matching
   * line so that repeated lines each append one element.
   */
  private JA            tibemsdSSLIssuerList;
  private JA            tibemsdSSLTrustedList;
  private JA            tibemsdFTSSLIssuerList;
  private JA            tibemsdFTSSLTrustedList;
  /**
   * Created on the first listen or jre_option line and reused for every later one, so each such
   * line adds exactly one element.
   */
  private JA            primaryListens;
  private JA            jreOption;
  /**
   * Counts every physical line read, including comments and blank lines, so messages cite the
   * line's real position in the file.
   */
  long                  lineCounter = 0;
  
  /**
   * Set when the main file names the file for that kind; handleImplicitConfigFiles then skips the
   * default-named file for it.
   */
  private boolean       acl;
  private boolean       bridges;
  private boolean       channels;
  private boolean       durables;
  private boolean       factories;
  private boolean       groups;
  private boolean       queues;
  private boolean       routes;
  private boolean       stores;
  private boolean       tibrvcm;
  private boolean       topics;
  private boolean       transports;
  private boolean       users;

  /**
   * Only stores the converter; nothing is read until getTibemsd is called.
   */
  TibemsdFileHandler(ConfigurationConverter cc) {
    this.cc = cc;
  }
  
  /**
   * Entry point; the tibemsd object is added before the file is opened, so a missing file or an
   * unknown charset leaves an empty tibemsd object and returns after logging.
   */
  void getTibemsd() {
    
    // Resets the flags and SSL holders so state from an earlier run neither suppresses implicit
    // files nor reuses old JSON objects.
    users = false;
    transports = false;
    topics = false;
    tibrvcm = false;
    stores = false;
    routes = false;
    queues = false;
    groups = false;
    factories = false;
    durables = false;
    channels = false;
    bridges = false;
    acl = false;
    tibemsdSSLRoot = null;
    tibemsdFTSSLRoot = null;
    tibemsdSSLIssuerList = null;
    tibemsdSSLTrustedList = null;
    tibemsdFTSSLIssuerList = null;
    tibemsdFTSSLTrustedList = null;
    
    JO tibemsd = cc.getRoot().addObject("tibemsd");
    File file = cc.getInputFile();
    fileName = file.getName();
    Scanner scanner = null;
    // We need to read line-by-line since the input tibemsd.conf file is not in JSON format
    
    try {
      // Scanner throws IllegalArgumentException for an unsupported charset name, which is caught
      // below as an unknown character set.
      scanner = new Scanner(file, cc.getEncoding());
    } catch (FileNotFoundException e) {
      cc.logger.severe( "Error while accessing " + e.getMessage());
      return;
    } catch (IllegalArgumentException iae) {
      cc.logger.severe( "Specified character set " + cc.getEncoding() +" was not found");
      return;
    }
 
    while (scanner.hasNextLine()) {
      ConfigurationConverter.NameValue nv = null;
      // The line is trimmed before the comment test and pair parsing, and the counter is bumped
      // for every line, skipped or not.
      String line = scanner.nextLine().trim();
      lineCounter++;
      if (!cc.isComment(line)) {
        // A null result from parseNVPair, like a comment line, leaves nv null and the line is
        // ignored.
        nv = cc.parseNVPair(line, lineCounter, fileName);
      }
      if (nv != null) {
        handleTibemsdLine(nv, tibemsd);
      }
    }
    scanner.close();

    // Runs only after the whole file is read, since the flags are final only once every explicit
    // reference has been seen; the default stores check then sees whatever the explicit or
    // implicit stores file added.
    handleImplicitConfigFiles();
    handleDefaultStores();

    // For each FT server, which are referenced to by secondary input files, 
    // ensure that this server is listening on the FT URL stated in its 
    // secondary input file. 
    if (!cc.isSecondary() && getFTActiveURL(cc) != null) {
      handleFTURLs();
    }
  }
  
  /**
   * Per-line dispatcher: ft_ssl_ names are looked up in SslClientParameter and ftl_ names are
   * grouped into an "ftl" object, so both prefixes are tested before the general lookup.
   */
  private void handleTibemsdLine(ConfigurationConverter.NameValue nv, JO tibemsd) {

    String name = nv.getName();
    String value = nv.getValue();
    
    TibemsdParameter param = null;
    Object jvalue = null;
    
    if (name.startsWith("ft_ssl_")) {
      // Strips the leading "ft_", so for example ft_ssl_trusted is looked up as SSL_TRUSTED.
      handleFTSSLTibemsdLine(name.substring(3), value, tibemsd);
      return;
    }
    
    if (name.startsWith("ftl_")) {
      handleFTLTibemsdLine(name, value, tibemsd);
      return;
    }
    
    try {
      // Names match the enum case-insensitively; an unknown name makes valueOf throw
      // IllegalArgumentException, while a malformed value fails inside toJsonValue.
      param = TibemsdParameter.valueOf(name.toUpperCase());
      jvalue = param.getType().toJsonValue(value);
    } catch (java.lang.NumberFormatException nfe) {
        String m = "Unable to parse [{0}] as a {1} for parameter [{2}] in line {3} of file {4}";
        m = MessageFormat.format(m, value, param.getType(), name, lineCounter, fileName);
        cc.logger.severe( m);
        return;
    } catch (IllegalBooleanException ibe) {
      String m = "{0} for parameter [{1}] in line {2} of file {3} (will default to \"disabled\")";
      m = MessageFormat.format(m, ibe.getMessage(), name, lineCounter, fileName);
      cc.logger.severe( m);
      return;
    } catch (IllegalArgumentException iae) {
        String m = "Unknown parameter [{0}] in line {1} of file {2}";
        m = MessageFormat.format(m, name, lineCounter, fileName);
        cc.logger.severe( m);
        return;
        
    } catch (Exception e) {
      String m = "Internal error while handling parameter [{0}] in line {1} of file {2}";
      m = MessageFormat.format(m, name, lineCounter, fileName);
      cc.logger.log(Level.SEVERE, m, e);
      return;
    }
    
    // Obsolete parameters are logged and dropped; deprecated ones are only logged and still
    // converted below.
    if (param.isObsolete()) {
      String m = "Parameter [{0}] in line {1} of file {2} is obsolete and will not be converted";
      m = MessageFormat.format(m, name, lineCounter, fileName);
      cc.logger.warning( m);
      return;
    }
    
    if (param.isDeprecated()) {
      String m = "Parameter [{0}] in line {1} of file {2} is deprecated";
      m = MessageFormat.format(m, name, lineCounter, fileName);
      cc.logger.warning( m);
    }
    
    // Case mapping applies only to non-null values, and the casts rely on these parameter types
    // converting to String.
    if (jvalue != null) {
      // Some parameter values need mapping to new values
      switch (param) {
        case DETAILED_STATISTICS:
        case LOG_TRACE:
        case CONSOLE_TRACE:
          jvalue = ((String)jvalue).toUpperCase();
          break;
        case TRACE_CLIENT_HOST:
        case USER_AUTH:
        case LDAP_USER_SCOPE:
        case LDAP_GROUP_SCOPE:
          jvalue = ((String)jvalue).toLowerCase();
          break;
        case STARTUP_ABORT_LIST:
          // Example: startup_abort_list = ssl,config_files is turned by handleStartupAbortList
          // into "SSL,CONFIG_FILES".
          jvalue = handleStartupAbortList((String)jvalue).toUpperCase();
          break;
        default:
          break;
      }
    }
    
    NameValueFileHandler nvfh = null;
    DestinationFileHandler destfh = null;

    // For file-reference parameters the value is a file name handed to a handler for that kind,
    // and the matching flag is set; every other parameter falls to the default branch.
    switch (param) {
      case ACL_LIST:
        AclFileHandler afh = new AclFileHandler(value,cc);
        afh.getAcls();
        acl = true;
        break;
      case BRIDGES:
        nvfh = new NameValueFileHandler(param, value, cc);
        nvfh.getJA();
        bridges = true;
        break;
      case CHANNELS:
        nvfh = new NameValueFileHandler(param, value, cc);
        nvfh.getJA();
        channels = true;
        break;
      case DURABLES:
        DurableFileHandler durfh = new DurableFileHandler(value,cc);
        durfh.getDurables();
        durables = true;
        break;
      case FACTORIES:
        nvfh = new NameValueFileHandler(param, value, cc);
        nvfh.getJA();
        factories = true;
        break;
      case GROUPS:
        GroupFileHandler gfh = new GroupFileHandler(value,cc);
        gfh.getGroups();
        groups = true;
        break;
      case QUEUES:
        // Queues and topics pass the line's own name so the destination handler knows which kind
        // of destination it reads.
        destfh = new DestinationFileHandler(name, value, cc);
        destfh.getDestinations();
        queues = true;
        break;
      case ROUTES:
        nvfh = new NameValueFileHandler(param, value, cc);
        nvfh.getJA();
        routes = true;
        break;
      case STORES:
        nvfh = new NameValueFileHandler(param, value, cc);
        nvfh.getJA();
        stores = true;
        break;
      case TIBRVCM:
        TibrvcmFileHandler tibrvcmfh = new TibrvcmFileHandler(value,cc);
        tibrvcmfh.getListeners();
        tibrvcm = true;
        break;
      case TOPICS:
        destfh = new DestinationFileHandler(name, value, cc);
        destfh.getDestinations();
        topics = true;
        break;
      case TRANSPORTS:
        nvfh = new NameValueFileHandler(param, value, cc);
        nvfh.getJA();
        transports = true;
        break;
      case USERS:
        UserFileHandler ufh = new UserFileHandler(value,cc);
        ufh.getUsers();
        users = true;
        break;
      default:
        // ssl_ names go to the ssl object; listen, ft_active and jre_option become array elements
        // built from the raw text value rather than the converted one; anything else is written
        // under its JSON name, even when the converted value is null.
        if (name.startsWith("ssl_")) {
          handleSSLTibemsdLine(param, jvalue, tibemsd);
        } else if (name.contentEquals("listen")){
          // Each json array element in primary_listens should consist of one listen
          if (primaryListens == null) {
            primaryListens = tibemsd.addArray("primary_listens");
          }
          // Example: two listen lines produce primary_listens = [{"url": first}, {"url": second}].
          primaryListens.addElement().addProperty("url", value);

        } else if (name.contentEquals("ft_active") && value != null){
          // Create "secondary_listens" array property
          // Each json array element in secondary_listens should consist of url
          JA secondaryListens = tibemsd.addArray("secondary_listens");
          // The element is marked ft_active true, and getFTActiveURL later returns the url of the
          // first element so marked.
          JO url = secondaryListens.addElement().addProperty("url", value);
          url.addProperty("ft_active", true);
        } else if (name.contentEquals("jre_option")) {
          // Each json array element in jre_options should consist of one option
          if (jreOption == null) {
            jreOption = tibemsd.addArray("jre_options");
          }
          jreOption.addElement().addProperty("option", value);
        } else {
          tibemsd.addProperty(param.getJsonName(), jvalue);
        }
        break;
    }
  }
  
  /**
   * Writes one ssl_ parameter under tibemsd.ssl; ssl_server_issuer and ssl_server_trusted may
   * repeat, each line adding one array element, and a null converted value creates the array but
   * adds nothing.
   */
  private void handleSSLTibemsdLine(TibemsdParameter param, Object jvalue, JO tibemsd) {
    
    if (tibemsdSSLRoot == null) {
      tibemsdSSLRoot = tibemsd.addObject("ssl");
    }

    switch (param) {
      case SSL_SERVER_ISSUER:
        if (tibemsdSSLIssuerList == null) {
          tibemsdSSLIssuerList = tibemsdSSLRoot.addArray("ssl_issuer_list");
        }
        if (jvalue != null)
         tibemsdSSLIssuerList.addElement().addProperty("issuer", jvalue);
        break;
      case SSL_SERVER_TRUSTED:
        if (tibemsdSSLTrustedList == null) {
         tibemsdSSLTrustedList = tibemsdSSLRoot.addArray("ssl_trusted_list");
        }
        if (jvalue != null)
          tibemsdSSLTrustedList.addElement().addProperty("trusted", jvalue);
        break;
      default:
       tibemsdSSLRoot.addProperty(param.getJsonName(), jvalue);
     }
  }
  
  /**
   * Uses the same parsing, error and obsolete/deprecated handling as handleTibemsdLine, but
   * against SslClientParameter and writing under tibemsd.ft_ssl; each message puts "ft_" back in
   * front to show the name as written in the file.
   */
  private void handleFTSSLTibemsdLine(String name, String value, JO tibemsd) {
    SslClientParameter param = null;
    Object jvalue = null;
    
    try {
      param = SslClientParameter.valueOf(name.toUpperCase());
      jvalue = param.getType().toJsonValue(value);
    } catch (java.lang.NumberFormatException nfe) {
        String m = "Unable to parse [{0}] as a {1} for parameter [{2}] in line {3} of file {4}";
        m = MessageFormat.format(m, value, param.getType(), "ft_"+name, lineCounter, fileName);
        cc.logger.severe( m);
        return;
    } catch (IllegalBooleanException ibe) {
      String m = "{0} for parameter [{1}] in line {2} of file {3} (will default to \"disabled\")";
      m = MessageFormat.format(m, ibe.getMessage(), "ft_"+name, lineCounter, fileName);
      cc.logger.severe( m);
      return;
    } catch (IllegalArgumentException iae) {
        String m = "Unknown parameter [{0}] in line {1} of file {2}";
        m = MessageFormat.format(m, "ft_"+name, lineCounter, fileName);
        cc.logger.severe( m);
        return;
    } catch (Exception e) {
      String m = "Internal error while handling parameter [{0}] in line {1} of file {2}";
      m = MessageFormat.format(m, "ft_"+name, lineCounter, fileName);
      cc.logger.log(Level.SEVERE, m, e);
      return;
    }
    
    if (param.isObsolete()) {
      String m = "Parameter [{0}] in line {1} of file {2} is obsolete and will not be converted";
      m = MessageFormat.format(m, "ft_"+name, lineCounter, fileName);
      cc.logger.warning( m);
      return;
    }
    
    if (param.isDeprecated()) {
      String m = "Parameter [{0}] in line {1} of file {2} is deprecated";
      m = MessageFormat.format(m, "ft_"+name, lineCounter, fileName);
      cc.logger.warning( m);
    }

    // The ft_ssl object is created only after the parameter parsed and is not obsolete, so a file
    // whose ft_ssl_ lines all fail gets no ft_ssl object.
    if (tibemsdFTSSLRoot == null) {
      tibemsdFTSSLRoot = tibemsd.addObject("ft_ssl");
    }
    
    switch (param) {
      case SSL_ISSUER:
        if (tibemsdFTSSLIssuerList == null) {
          tibemsdFTSSLIssuerList = tibemsdFTSSLRoot.addArray("ssl_issuer_list");
        }
        if (jvalue != null)
          tibemsdFTSSLIssuerList.addElement().addProperty("issuer", jvalue);
        break;
      case SSL_TRUSTED:
        if (tibemsdFTSSLTrustedList == null) {
          tibemsdFTSSLTrustedList = tibemsdFTSSLRoot.addArray("ssl_trusted_list");
        }
        if (jvalue != null)
          tibemsdFTSSLTrustedList.addElement().addProperty("trusted", jvalue);
        break;
      default:
        tibemsdFTSSLRoot.addProperty(param.getJsonName(), jvalue);
        break;
    }

  }
  
  /**
   * ftl_ parameters keep their full name for the lookup and are collected into one "ftl" object,
   * fetched if already present and created on the first valid line.
   */
  private void handleFTLTibemsdLine(String name, String value, JO tibemsd) {
    
    TibemsdParameter param = null;
    Object jvalue = null;
    
    try {
      param = TibemsdParameter.valueOf(name.toUpperCase());
      jvalue = param.getType().toJsonValue(value);
    } catch (java.lang.NumberFormatException nfe) {
        String m = "Unable to parse [{0}] as a {1} for parameter [{2}] in line {3} of file {4}";
        m = MessageFormat.format(m, value, param.getType(), name, lineCounter, fileName);
        cc.logger.severe( m);
        return;
    } catch (IllegalBooleanException ibe) {
      String m = "{0} for parameter [{1}] in line {2} of file {3} (will default to \"disabled\")";
      m = MessageFormat.format(m, ibe.getMessage(), name, lineCounter, fileName);
      cc.logger.severe( m);
      return;
    } catch (IllegalArgumentException iae) {
        String m = "Unknown parameter [{0}] in line {1} of file {2}";
        m = MessageFormat.format(m, name, lineCounter, fileName);
        cc.logger.severe( m);
        return;
    } catch (Exception e) {
      String m = "Internal error while handling parameter [{0}] in line {1} of file {2}";
      m = MessageFormat.format(m, name, lineCounter, fileName);
      cc.logger.log(Level.SEVERE, m, e);
      return;
    }
    
    if (param.isObsolete()) {
      String m = "Parameter [{0}] in line {1} of file {2} is obsolete and will not be converted";
      m = MessageFormat.format(m, name, lineCounter, fileName);
      cc.logger.warning( m);
      return;
    }
    
    if (param.isDeprecated()) {
      String m = "Parameter [{0}] in line {1} of file {2} is deprecated";
      m = MessageFormat.format(m, name, lineCounter, fileName);
      cc.logger.warning( m);
    }

    JO ftlObj = tibemsd.getObject("ftl");
    if(ftlObj == null) {
      ftlObj = tibemsd.addObject("ftl");
    }
    
    ftlObj.addProperty(param.getJsonName(), jvalue);
    
    return;
  }
  
  /**
   * Normalises a startup_abort_list value into a comma-separated list of recognised conditions,
   * stopping at the first rejected or empty entry; a value starting with a quote and an unquoted
   * value with embedded quotes are parsed differently.
   */
  private String handleStartupAbortList(String list) {
    String results = "";
    
    // Quoted list: take the text up to the closing quote and split it on commas
    if (list.startsWith("\"") && list.length() > 1) {
      // Example: the value "ssl, db_files" with its quotes loses the opening quote, is cut at the
      // closing one, then split and trimmed into ssl and db_files, giving "SSL,DB_FILES".
      list = list.substring(1);
      int posEnd = list.indexOf("\"");
      if (posEnd != -1) {
        list = list.substring(0,posEnd);
      }
      String [] split = list.split(",");
      for (String token : split) {
        String add = addStartupAbortListParam(results, token.trim());
        // A rejected token comes back unchanged or empty, so no growth means stop; for ssl, foo,
        // multicast the result is "SSL" and multicast is dropped.
        if (add.length() <= results.length()) {
          break;
        }
        results = add;
      }
      return results;
    }
    
    // Parse more complex condition lists with embedded quotes, commas, spaces etc.
    byte listCh[] = list.getBytes();
    boolean inQuotes = false;
    
    String token = "";
    for (int i=0; i < listCh.length; i++) {
      switch (listCh[i]) {
        // Outside quotes a space ends the whole scan by moving i past the end; the token gathered
        // so far is still offered after the loop.
        case ' ' :
          if (inQuotes) {
            token += (char)listCh[i];
          } else {
            // Abort processing
            i = listCh.length;
          }
          break;
        case ',' :
          if (inQuotes) {
            token += (char)listCh[i];
          } else {
            // Example: ssl,"transports" adds "SSL" at the comma, then the quotes are skipped and
            // transports is added after the loop, giving "SSL,TRANSPORTS"; an empty token, as in
            // ssl,,multicast, returns "" and stops at "SSL".
            String add = addStartupAbortListParam(results, token);
            if (add.length() > results.length()) {
              results = add;
            } else {
              // Abort processing
              i = listCh.length;
            }
            token = "";
          }
          break;
        case '"' :
          if (!inQuotes) {
            inQuotes = true;
          } else {
            inQuotes = false;
          }
          break;
        default :
          token += (char)listCh[i];
          break;
      }
    }
    // The last token has no trailing comma, so it is offered here; a lone quote character reaches
    // this point with an empty token and the result stays "".
    String add = addStartupAbortListParam(results, token);
    if (add.length() > results.length()) {
      results = add;
    }
    return results;
  }
  
  /**
   * Upper-cases one condition and, if it is one of the seven accepted names, appends it with a
   * comma separator when results is non-empty; an unknown name is logged and results is returned
   * as is, and an empty param returns "", which callers read as no growth.
   */
  private String addStartupAbortListParam(String results, String param) {
    if (param.equals("")) {
      return "";
    }
    param = param.toUpperCase();
    if (param.contentEquals("ALL") || param.contentEquals("SSL") ||
        param.contentEquals("CONFIG_FILES") || param.contentEquals("CONFIG_ERRORS") ||
        param.contentEquals("TRANSPORTS") || param.contentEquals("DB_FILES") ||
        param.contentEquals("MULTICAST")) {
      return results + ((results.equals(""))? "" : ",") + param;
    } else {
      String m = "Unable to parse condition [{0}] in line {1} of file {2}";
      m = MessageFormat.format(m, param, lineCounter, fileName);
      cc.logger.severe( m);
      return results;
    }
  }

  /**
   * For each of the thirteen kinds whose flag is still false, loads the default-named file when
   * locateConfFile finds it, so an explicit reference in the main file takes precedence over the
   * default name.
   */
  private void handleImplicitConfigFiles() {
    if (!acl && fileExists("acl.conf")) {
      AclFileHandler afh = new AclFileHandler("acl.conf",cc);
      afh.getAcls();
    }
    if (!bridges && fileExists("bridges.conf")) {
      NameValueFileHandler nvfh = new NameValueFileHandler(TibemsdParameter.valueOf("BRIDGES"), "bridges.conf", cc);
      nvfh.getJA();
    }
    if (!channels && fileExists("channels.conf")) {
      NameValueFileHandler nvfh = new NameValueFileHandler(TibemsdParameter.valueOf("CHANNELS"), "channels.conf", cc);
      nvfh.getJA();
    }
    if (!durables && fileExists("durables.conf")) {
      DurableFileHandler durfh = new DurableFileHandler("durables.conf",cc);
      durfh.getDurables();
    }
    if (!factories && fileExists("factories.conf")) {
      NameValueFileHandler nvfh = new NameValueFileHandler(TibemsdParameter.valueOf("FACTORIES"), "factories.conf", cc);
      nvfh.getJA();
    }
    if (!groups && fileExists("groups.conf")) {
      GroupFileHandler gfh = new GroupFileHandler("groups.conf",cc);
      gfh.getGroups();
    }
    if (!queues && fileExists("queues.conf")) {
      DestinationFileHandler destfh = new DestinationFileHandler("queues", "queues.conf", cc);
      destfh.getDestinations();
    }
    if (!routes && fileExists("routes.conf")) {
      NameValueFileHandler nvfh = new NameValueFileHandler(TibemsdParameter.valueOf("ROUTES"), "routes.conf", cc);
      nvfh.getJA();
    }
    if (!stores && fileExists("stores.conf")) {
      NameValueFileHandler nvfh = new NameValueFileHandler(TibemsdParameter.valueOf("STORES"), "stores.conf", cc);
      nvfh.getJA();
    }
    if (!tibrvcm && fileExists("tibrvcm.conf")) {
      TibrvcmFileHandler tibrvcmfh = new TibrvcmFileHandler("tibrvcm.conf",cc);
      tibrvcmfh.getListeners();
    }
    if (!topics && fileExists("topics.conf")) {
      DestinationFileHandler destfh = new DestinationFileHandler("topics", "topics.conf", cc);
      destfh.getDestinations();
    }
    if (!transports && fileExists("transports.conf")) {
      NameValueFileHandler nvfh = new NameValueFileHandler(TibemsdParameter.valueOf("TRANSPORTS"), "transports.conf", cc);
      nvfh.getJA();
    }
    if (!users && fileExists("users.conf")) {
      UserFileHandler ufh = new UserFileHandler("users.conf",cc);
      ufh.getUsers();
    }
  }
  
  /**
   * Stores a "secondary_"-prefixed copy of a child-object parameter in this converter when the
   * secondary's value is present and differs; for example ssl.ssl_password "a" versus "b" sets
   * ssl.secondary_ssl_password to "b", and only if the ssl object exists here.
   */
  private void setSecondaryParamValue(ConfigurationConverter primaryCC,
      ConfigurationConverter secondaryCC, String childObjName, String paramName) {
    
    String pValue = (String)getParamValue(primaryCC, childObjName, paramName);
    String sValue = (String)getParamValue(secondaryCC, childObjName, paramName);
    
    if (sValue != null && !sValue.equals(pValue)) {
      setParamValue(cc, childObjName, "secondary_" + paramName, sValue);
    }
  }
  
  /**
   * Top-level version: for instance a differing logfile adds secondary_logfile; an absent or equal
   * secondary value adds nothing, and both values are cast to String.
   */
  private void setSecondaryParamValue(ConfigurationConverter primaryCC,
      ConfigurationConverter secondaryCC, String paramName) {
    
    String pValue = (String)getParamValue(primaryCC,paramName);
    String sValue = (String)getParamValue(secondaryCC,paramName);
    
    if (sValue != null && !sValue.equals(pValue)) {
      setParamValue(cc, "secondary_"+paramName, sValue);
    }
  }
  
  private void handleSecondaryParameters(ConfigurationConverter secondaryCC) {
    
    // Handle parameters that can be different in primary and secondary
    setSecondaryParamValue(cc, secondaryCC, "logfile");
    setSecondaryParamValue(cc, secondaryCC, "health_check_listen");
    setSecondaryParamValue(cc, secondaryCC, "ft_ssl", "ssl_expected_hostname");
    setSecondaryParamValue(cc, secondaryCC, "ssl", "ssl_server_identity");
    setSecondaryParamValue(cc, secondaryCC, "ssl", "ssl_server_key");
    setSecondaryParamValue(cc, secondaryCC, "ssl", "ssl_password");
  }
  
  /**
   * With one primary listen, that listen is marked ft_active. With several, a secondary file is
   * required and each server's ft_active URL must be among the other's listens; on success the
   * secondary's listens join this server's secondary_listens and the listen matching the
   * secondary's ft_active is marked, otherwise the first listen is. With no primary listens
   * nothing changes.
   */
  private void handleFTURLs() {
    
    ConfigurationConverter cc2 = null;
    if (cc.getSecondaryInputFile() != null) {
      // We have a secondary input file - get and process parameters
      cc2 = new ConfigurationConverter(cc);
      cc2.convert();
      handleSecondaryParameters(cc2);
    }  
    
    if (getListensCount(cc, "primary_listens") == 1) {
      setPrimaryFTActive();
    } else if (getListensCount(cc, "primary_listens") > 1) {
      boolean statusOK = true;
      
      if (cc.getSecondaryInputFile() == null) {
        String m = "Multiple listen parameters in file {0} - the first one will be used for the secondary "
            + "ft_active unless you provide a secondary .conf file using the -secondaryconf option";
        m = MessageFormat.format(m, cc.getInputFile().getName());
        cc.logger.severe( m);
        statusOK = false;
      }
      
      // cc2 is non-null here, because statusOK survives the previous check only when a secondary
      // input file exists.
      if (statusOK && getFTActiveURL(cc2) == null) {
        String m = "Secondary file {0} holds no ft_active parameter - the secondary .conf file will be ignored";
        m = MessageFormat.format(m, cc2.getInputFile().getName());
        cc.logger.severe( m);
        statusOK = false;
      }
      
      if (statusOK) {
        // Checks the first direction: this server's ft_active URL must be a listen of the
        // secondary.
        statusOK = checkFTActiveMatch(cc, cc2);
      }
      
      if (statusOK) {
        // Checks the other direction, which also guarantees that setPrimaryFTActive(cc, cc2) finds
        // a matching listen.
        statusOK = checkFTActiveMatch(cc2, cc);
      }
      
      if (statusOK) {
        addS2PrimaryListensToS1SecondaryListens(cc, cc2);
        setPrimaryFTActive(cc, cc2);
      }
      
      if (!statusOK) {
        // Any failed check falls back to marking the first listen, as in the single-listen case.
        setPrimaryFTActive();
      }
    } 
  }
  
  /**
   * Adds any of the three system stores missing from the root "stores" array, using the type, file
   * and mode from the table; stores already present by name keep their settings. Example: with
   * only $sys.meta defined, $sys.nonfailsafe and $sys.failsafe are added, each with a warning.
   */
  private void handleDefaultStores() {
    // Need to ensure that explictly set config values take precedence over defaults
    String [][] defaultStore = {
        {"$sys.meta", "file", "meta.db", "async"},
        {"$sys.nonfailsafe", "file", "async-msgs.db", "async"},
        {"$sys.failsafe", "file", "sync-msgs.db", "sync"}
    };
    JSONObject rootj = cc.getRoot().toJSON();
    JSONArray stores  = null;

    // Works on the JSONObject returned by toJSON, putting a new empty "stores" array into it when
    // the key is absent.
    if (rootj.containsKey("stores")) {
      stores = (JSONArray)rootj.get("stores");
    } else {
      stores = new JSONArray();
      rootj.put("stores", stores);
    }
    
    for (int i=0; i < defaultStore.length; i++) {
      boolean storeDefined = false;
      // Compares every existing store name exactly against the default's name; the scan does not
      // stop at the first match.
      for (int j=0; j < stores.size(); j++) {
        JSONObject store = (JSONObject)stores.get(j);
        String storeName = (String)store.get("name");
        if (storeName.contentEquals(defaultStore[i][0])) {
          storeDefined = true;
        }
      }
      if (!storeDefined) {
        cc.logger.warning( "Missing stores property or empty stores file - adding "+defaultStore[i][0]+" with default values");
        JSONObject store = new JSONObject();
        stores.add(store);
        store.put("name", defaultStore[i][0]);
        store.put("type", defaultStore[i][1]);
        store.put("file", defaultStore[i][2]);
        store.put("mode", defaultStore[i][3]);
      }
    }
  }
  
  // Get listens array from specified configuration
  private JSONArray getListens(ConfigurationConverter ccl, String listensValue) {
    // Returns null when the tibemsd object or the named array is absent.
    return (JSONArray)getParamValue(ccl, listensValue);
  }
  
  /**
   * Returns the first listen in the named array whose url equals the given one ignoring case, or
   * null; a null url matches nothing.
   */
  private JSONObject getListen(ConfigurationConverter ccl, String listens, String url) {
    JSONObject listen = null;
    
    JSONArray listensArray = getListens(ccl, listens);
    if (listensArray != null) {
      for (int i = 0; i < listensArray.size(); i++) {
        JSONObject currentListen = (JSONObject)listensArray.get(i);
        String currentUrl = (String)currentListen.get("url");
        if (currentUrl != null && currentUrl.equalsIgnoreCase(url)) {
          listen = currentListen;
          break;
        }
      }
    }
    return listen;
  }
  
  // Get number of listens in listens array for the specified configuration
  private int getListensCount(ConfigurationConverter ccl, String listens) {
    int count = 0;
    JSONArray listensArray = getListens(ccl, listens);
    if (listensArray != null) {
      count = listensArray.size();
    }
    return count;
  }
  
  // To deal with a single listen param - set "ft_active": true for it
  private void setPrimaryFTActive() {
    // Serves both the single-listen case and the fallback after a failed reconciliation, so with
    // several listens the first one is marked; with none it does nothing.
    JSONArray primaryListens = getListens(cc, "primary_listens");
    if (primaryListens != null && primaryListens.size() > 0) {
      JSONObject primaryListen = (JSONObject)primaryListens.get(0);
      primaryListen.put("ft_active",true);
    }  
  }
  
  // To deal with match between the ft_active of a FT server and a listen in a different server
  @SuppressWarnings("unchecked")
  private void setPrimaryFTActive(ConfigurationConverter cc1, ConfigurationConverter cc2) {
    // Precondition: cc2's ft_active URL is among cc1's primary listens, as confirmed by
    // checkFTActiveMatch before the call; otherwise getListen returns null.
    String url = getFTActiveURL(cc2);
    
    JSONObject primaryListen = getListen(cc1, "primary_listens", url);
    primaryListen.put("ft_active",true);
  }
  
  /**
   * Returns the url of the first secondary_listens element whose ft_active is true, or null when
   * there is none; getTibemsd uses a null result to skip FT handling.
   */
  @SuppressWarnings("unused")
  private String getFTActiveURL(ConfigurationConverter ccl) {
    String url = null;
    
    JSONArray listensArray = getListens(ccl, "secondary_listens");
    if (listensArray != null) {
      for (int i = 0; i < listensArray.size(); i++) {
        JSONObject listen = (JSONObject)listensArray.get(i);
        Boolean ftActive = (Boolean)listen.get("ft_active");
        if (ftActive != null && ftActive.booleanValue()) {
          url = (String)listen.get("url");
          break;
        }
      }
    }
    return url;
  }
  
  private boolean hasURL(ConfigurationConverter ccl, String listens, String url) {
    return (getListen(ccl, listens, url) != null);
  }
  
  /**
   * Checks that cc1's ft_active URL appears, ignoring case, among cc2's primary listens, logging
   * both file names on a mismatch.
   */
  @SuppressWarnings("unused")
  private boolean checkFTActiveMatch(ConfigurationConverter cc1, ConfigurationConverter cc2) {
    boolean match = false;
    
    String url = getFTActiveURL(cc1);
    match = hasURL(cc2, "primary_listens", url);
    if (!match) {
      String m = "The ft_active parameter in file {0} is not among the listen parameters in file {1} - "
          + "the secondary .conf file will be ignored";
      m = MessageFormat.format(m, cc1.getInputFile().getName(), cc2.getInputFile().getName());
      cc.logger.severe( m);
    }
    return match;
  }

  /**
   * Appends a url-only element to cc1's secondary_listens for each cc2 primary listen not already
   * there, ignoring case. Example: cc2 listens A and B with cc1 secondary holding A adds only B.
   * Both arrays exist here because cc1 has an ft_active URL and the match checks found a listen in
   * cc2.
   */
  private void addS2PrimaryListensToS1SecondaryListens(ConfigurationConverter cc1, 
      ConfigurationConverter cc2) {
    JSONArray s1SecondaryListens = getListens(cc1, "secondary_listens");
    JSONArray s2PrimaryListens = getListens(cc2, "primary_listens");
    for (int i = 0; i < s2PrimaryListens.size(); i++) {
      JSONObject listen = (JSONObject)s2PrimaryListens.get(i);
      String urlValue = (String)listen.get("url");
      if (urlValue != null && 
          !hasURL(cc1, "secondary_listens", urlValue)) {
        JSONObject url =  new JSONObject();
        url.put("url", urlValue);
        s1SecondaryListens.add(url);
      }
    }
  }
  
  /**
   * Prints the named listen array of a converter to standard output, tagging entries whose
   * ft_active is true.
   */
  @SuppressWarnings("unused")
  private void printListens(ConfigurationConverter ccl, String listens) {
    System.out.println("Server " + ccl.getInputFile().getName() + " - " + 
        listens + ":");
    JSONArray listensArray = getListens(ccl, listens);
    if (listensArray != null) {
      for (int i = 0; i < listensArray.size(); i++) {
        JSONObject listen = (JSONObject)listensArray.get(i);
        String url = (String)listen.get("url");
        Boolean ftActive = (Boolean)listen.get("ft_active");
        System.out.println(" url = " + url + 
            ((ftActive != null && ftActive.booleanValue()) ? " ft_active = true" : ""));
      }
    }
  }
  
    /**
     * Reads the tibemsd object from the JSONObject returned by toJSON, giving null when the key is
     * absent.
     */
    private JSONObject getTibemsdObj(ConfigurationConverter ccl) {
      JSONObject rootj = ccl.getRoot().toJSON();
      // It should not happen that the "tibemsd" JSON object does not exist but just in case...
      if (rootj.containsKey("tibemsd")) {
        return (JSONObject)rootj.get("tibemsd");
       } else {
         return null;
       }
    }
  
    /**
     * Returns the named parameter inside a child object of tibemsd, or null when tibemsd, the
     * child or the parameter is missing.
     */
    private Object getParamValue(ConfigurationConverter ccl, 
        String childObjName, String parameter) {
    
    Object value = null;
    JSONObject tibemsd = getTibemsdObj(ccl);
    if (tibemsd == null) {
      return null;
    }
    
    if (tibemsd.containsKey(childObjName)) {
      JSONObject o = (JSONObject)tibemsd.get(childObjName);
      value = o.get(parameter);
    }
    return value;
  }
  
  private Object getParamValue(ConfigurationConverter ccl, String parameter) {
    
    Object value = null;
    JSONObject tibemsd = getTibemsdObj(ccl);
    
    if (tibemsd != null) {
      value = tibemsd.get(parameter);
    }
    return value;
  }
  
  /**
   * Writes into tibemsd and does nothing when tibemsd is absent.
   */
  @SuppressWarnings("unchecked")
  private void setParamValue(ConfigurationConverter ccl, String parameter, Object value) {
    JSONObject tibemsd = getTibemsdObj(ccl);
    if (tibemsd != null) {
      tibemsd.put(parameter, value);
    }
  }
  
  /**
   * Writes only when the child object already exists; it never creates one.
   */
  @SuppressWarnings("unchecked")
  private void setParamValue(ConfigurationConverter ccl, String childObjName, String parameter, Object value) {
    JSONObject tibemsd = getTibemsdObj(ccl);
    if (tibemsd != null) {
      JSONObject childObj = (JSONObject)tibemsd.get(childObjName);
      if (childObj != null) {
        childObj.put(parameter, value);
      }
    }
    
  }
  
  /**
   * Resolves the name through the converter's locateConfFile and reports whether that file exists.
   */
  private boolean fileExists(String fileName) {
    File f = cc.locateConfFile(fileName);
    return f.exists();
  }

}
