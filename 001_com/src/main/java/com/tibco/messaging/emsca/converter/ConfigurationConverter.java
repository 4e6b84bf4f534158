/*
 * Converts a set of EMS server conf files into one JSON configuration, checks it against a
 * metamodel and writes it to a file or to standard output. Callers run convert, then validate,
 * then save, then close, as main does. Convert fills the shared root object, and file handlers
 * such as those for ACL and destination files call back into the helpers here to locate files,
 * skip comments and split name/value pairs. Every log record passes through LocalHandler, which
 * keeps the highest level seen, so conversion, validation and save issues end up in one result. A
 * secondary converter shares the primary's logger but builds its own root.
 */
package com.tibco.messaging.emsca.converter;

import com.tibco.messaging.emsca.BuildVersion;
import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.internal.BriefFormatter;
import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.ModelValidation;
import com.tibco.messaging.emsca.util.JO;
import com.tibco.messaging.emsca.util.JOJA;
import com.tibco.messaging.emsca.util.JSONPrettyPrinter;
import com.tibco.messaging.emsca.util.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class ConfigurationConverter {
  
  static final String toolName = "tibemsconf2json";
  
  /**
   * Character set used to read the conf files, set by -confencoding; the JSON output file is
   * written as UTF-8 regardless.
   */
  private String encoding = "UTF-8";
  
  public Logger logger;
  
  /**
   * Changed only by setHighestIssue, which only ever raises it; it starts at INFO, so a run
   * without warnings exits with 0.
   */
  private Level highestIssue = Level.INFO;
  
  private File confParent = null;
  private File inputFile = null;
  private File inputFileSecondary = null;
  private File outputFile = null;
  /**
   * True only for a converter built by the copy constructor; it changes the wording of convert's
   * log messages and is exposed through isSecondary().
   */
  private boolean isSecondary = false;
  
  private JO root;
   
  public static void main(String[] args) {

    ConfigurationConverter cc = new ConfigurationConverter(args);

    cc.convert();
    
    cc.validate();
    
    cc.save();
    // every issue logged counts, a failed save too
    Level mHighestIssue = cc.getHighestIssue();
    
    cc.close();

    // Exits with -1 when any WARNING or SEVERE record was logged, and with 0 otherwise.
    System.exit(mHighestIssue.intValue() >= Level.WARNING.intValue() ? -1 : 0);
  }

  public ConfigurationConverter(File confFile, File confFileSecondary, File jsonFile, File logFile) {
    // The absolute conf path becomes part of the logger name, so converters for different conf
    // files get separate loggers.
    this.init(confFile.getAbsoluteFile().getPath());

    // A blank secondary path is treated the same as having no secondary file.
    if (confFileSecondary != null) {
      if(confFileSecondary.getPath().trim().contentEquals("")) {
        confFileSecondary = null;
      }
    }
    
    inputFile = confFile;
    inputFileSecondary = confFileSecondary;
    outputFile = jsonFile;
    confParent = confFile.getAbsoluteFile().getParentFile();
    
    String logFileName = logFile.getAbsolutePath();
    FileHandler fh = null;
    // If the log file cannot be opened, the converter still works, but only the console and
    // issue-tracking handlers remain attached.
    try {
      fh= new FileHandler(logFileName);
    } catch (Exception e) {
      String m = "Could not create {0} log file: {1} (will not log potential conversion issues to file)";
      m = MessageFormat.format(m, toolName, logFileName);
      logger.log(Level.SEVERE, m, e);
      return;
    }
    fh.setFormatter(new BriefFormatter());
    // Only WARNING and SEVERE records reach the log file; INFO progress messages go to the console
    // only.
    fh.setLevel(Level.WARNING);
    logger.addHandler(fh);

    String m = "Potential conversion issues will be logged to file {0}";
    m = MessageFormat.format(m, logFileName);
    logger.log(Level.INFO, m);

  }
  
  public ConfigurationConverter(File confFile, File jsonFile, File logFile) {
    this(confFile, (File)null, jsonFile, logFile);

  }  

  public ConfigurationConverter(String[] cmdLine) {
    // Every standalone run uses this one fixed logger name.
    this.init("/standalone");
    
    System.out.println(BuildVersion.getBanner());

    parseArgs(cmdLine);

    System.out.println(toolName + "\n");
  }
  
  /**
   * Builds the converter for the secondary conf file. It reuses the primary's logger, so its
   * issues count toward the primary's highest level, and it writes to the same output. The primary
   * must have a secondary file, because that file's parent directory becomes the base for bare
   * file names.
   */
  ConfigurationConverter(ConfigurationConverter cc) {
    // No handlers are added here, because the shared logger already carries the primary's
    // handlers.
    this.init(cc);
    
    this.inputFile = cc.inputFileSecondary;
    this.inputFileSecondary = null;
    this.outputFile = cc.outputFile;
    
    this.confParent = inputFile.getAbsoluteFile().getParentFile() ;
    
    this.isSecondary = true; 
  }

  private void parseArgs(String args[]) {
    String inputFileName = "";
    String inputFileNameSecondary = "";
    String outputFileName = "";
    boolean console = false;

    // Options are matched case-insensitively. Each option that takes a value consumes the next
    // argument, and a missing value at the end prints usage and exits with -1.
    for (int i = 0; i < args.length; i++) {

      if (args[i].equalsIgnoreCase("-help") || args[i].equalsIgnoreCase("-h")) {
        usage();
        System.exit(0);
      } else if (args[i].equalsIgnoreCase("-conf") || 
          args[i].equalsIgnoreCase("-config")) {

        if (i + 1 == args.length) {
          logger.severe("Missing .conf file name\n");
          usage();
          System.exit(-1);
        }
        // The main conf file's directory becomes the base that locateConfFile uses for bare file
        // names.
        inputFileName = args[++i];
        inputFile = new File(inputFileName);
        confParent = inputFile.getAbsoluteFile().getParentFile() ;
      }	else if (args[i].equalsIgnoreCase("-secondaryconf") || 
          args[i].equalsIgnoreCase("-secondaryconfig")) {

        if (i + 1 == args.length) {
          logger.severe("Missing secondary .conf file name\n");
          usage();
          System.exit(-1);
        }
        inputFileNameSecondary = args[++i];
        inputFileSecondary = new File(inputFileNameSecondary);
      }	else if (args[i].equalsIgnoreCase("-console")) {
        console = true;
      } else if (args[i].equalsIgnoreCase("-json")) {

        if (i + 1 == args.length) {
          logger.severe("Missing .json file name\n");
          usage();
          System.exit(-1);
        }
        outputFileName = args[++i];
        outputFile = new File(outputFileName);

      } else if (args[i].equalsIgnoreCase("-confencoding")) {

        if (i + 1 == args.length) {
          logger.severe("Missing confencoding string\n");
          usage();
          System.exit(-1);
        }
        encoding = args[++i];

      } else {
        logger.severe("Unknown parameter " + args[i] + "\n");
        usage();
        System.exit(-1);
      }
    }

    if (									
        !inputFileName.contentEquals("")) {
    } else {
      logger.severe("Specify the main source configuration file using -conf\n");
      usage();
      System.exit(-1);
    }

    // Exactly one of -console and -json is required, and giving both or neither exits with -1.
    // With -console, outputFile stays null and save prints to standard output.
    if ((console && !outputFileName.equals("")) || (!console && outputFileName.equals("")) ) {
      logger.severe("Select the output by using either -console or -json\n");
      usage();
      System.exit(-1);
    }

  }

  private void usage() {
    System.out.println("Usage:");
    System.out.println(toolName + " [options]");
    System.out.println("\n -conf          <main source configuration file of the primary server>");
    System.out.println(" -secondaryconf <main source configuration file of the secondary server> (optional)");
    System.out.println(" -confencoding  <name of character set used to encode conf files> (optional)");
    System.out.println(" -json          <output JSON configuration file> | -console");
    System.out.println("\nConverts a set of tibemsd configuration files (.conf) " +
        "into a single JSON configuration file (.json)\n");
  }
  
  private void init(String uid) {
    // Each converter starts from the root of a fresh EmsServerModel; convert, the file handlers
    // and validate all work on this same object.
    root = JOJA.newJO(new EmsServerModel("").getRoot());

    // The local handler only tracks levels and prints nothing, while the console handler writes
    // briefly formatted records to standard output.
    LocalHandler lh = new LocalHandler(this);
    LocalConsoleHandler ch  = new LocalConsoleHandler(System.out);
    ch.setFormatter(new BriefFormatter());
    
    logger = Logger.getLogger("com.tibco.messaging.emsca.converter"+uid);
    logger.addHandler(lh);
    logger.addHandler(ch);
    // Without this, the root logger's own console handler would print every record a second time.
    logger.setUseParentHandlers(false);
  }

  private void init(ConfigurationConverter cc) {
    root = JOJA.newJO(new EmsServerModel("").getRoot());
    
    logger = cc.logger;
  }
  
  public void close() {
    // get all the handlers
    Handler[] handlers =  logger.getHandlers();
  
    // close every handler
    for (Handler handler : handlers) {
        handler.close();
        logger.removeHandler(handler);
    }
  }
  
  public Level validate() {
    List<ValidationResult> report = null;

    // The model is built from the JSON produced so far, and its declared version picks the
    // metamodel used for validation.
    EmsServerModel model = new EmsServerModel(root.toJSON(), null);
    
    Version version = model.getModelVersion();

    try {
        String resourcePath = ModelValidation.findMetamodelSupporting(version);
        JSONObject metaModel = ModelValidation.loadMetamodel(resourcePath);
        metaModel.remove("emsca");
        report = ModelValidation.validate(metaModel, model);
    } catch (Exception e) {
        logger.log(Level.SEVERE, "Could not validate configuration", e);
        // The failure is logged as SEVERE, so it also raises the highest issue that main uses for
        // the exit code.
        return Level.SEVERE;
    } catch (NoClassDefFoundError ncdfe) {
        logger.log(Level.SEVERE, "The " + ncdfe.getMessage() + " class is missing - check that the corresponding jar file is available");
        // A missing library class is logged and then rethrown instead of being reported as a
        // level.
        throw ncdfe;
    }
    
    prettyPrintResult(report);
    
    // Returns the highest level logged so far, which covers conversion issues as well as
    // validation results.
    return getHighestIssue();
  }

  private void prettyPrintResult(List<ValidationResult> report) {
    for (ValidationResult result : report) {
        logger.log(toLoggerLevel(result.getLevel()), result.getIssue());
    }
  }

  private Level toLoggerLevel(ValidationResult.Level level) {
      // Maps validation levels to logger levels, and any other value falls back to FINEST. DEBUG
      // becomes FINE, which stays below the default INFO level and so does not reach the handlers.
      switch(level) {
      case DEBUG: return Level.FINE;
      case INFO: return Level.INFO;
      case WARNING: return Level.WARNING;
      case ERROR: return Level.SEVERE;
      }
      return Level.FINEST;
  }
  
  public void save() {
    JSONObject config = root.toJSON();
    
    // A null output file means console mode: the JSON is printed and no file is written.
    if (outputFile == null) {
      logger.log(Level.INFO, "Converted configuration: ");
      System.out.println(JSONPrettyPrinter.prettyPrint(config));
    } else {
      PrintWriter out;
      try {
        out = new PrintWriter(outputFile, "UTF-8");
      } catch (FileNotFoundException e) {
        // The save failure is logged as SEVERE, so main then exits with -1.
        logger.log(Level.SEVERE, "Could not save " + outputFile.getAbsolutePath(), e);
        return;
      } catch (UnsupportedEncodingException e) {
        logger.severe("UTF-8 is not supported");
        e.printStackTrace();
        return;
      }
      out.println(JSONPrettyPrinter.prettyPrint(config));
      out.close();
      logger.log(Level.INFO, "Saved converted configuration to file " + outputFile.getAbsolutePath());
    }
  }
  
  public JSONObject convert() {
    String m;
    m = isSecondary ? "Parsing secondary configuration file {0}" : "Converting configuration file {0} ...";
    m = MessageFormat.format(m, inputFile.getAbsolutePath());
    logger.log(Level.INFO, m);
    
    try {
      TibemsdFileHandler tibemsdfh = new TibemsdFileHandler(this);
      tibemsdfh.getTibemsd();
    } catch (Exception e) {
      // Any exception during parsing is logged, and the partly filled root is still returned.
      m = isSecondary ? "A {0} issue occurred during the parsing of file {1}" : "A {0} issue occurred during the conversion of file {1}";
      m = MessageFormat.format(m, e, inputFile.getAbsolutePath());
      logger.log(Level.SEVERE, m, e);
    }

    return root.toJSON();
  }
  
  /**
   * Splits at the first "=": "max-msgs = 100" gives name "max_msgs" and value "100", with dashes
   * in the name turned into underscores. A token with no "=", or with "=" as its first character,
   * is logged as SEVERE and yields null.
   */
  NameValue parseNVPair(String string, long lineNb, String file){
    String name = "";
    String value = "";
    
    int equals = string.indexOf("=");
    if (equals > 0) {
      name = string.substring(0, equals).trim().replace('-', '_');
      value = string.substring(equals+1).trim();
      
      // Values of startup_abort_list keep their quotes, while all other values lose one
      // surrounding pair.
      if(!name.toLowerCase().contains("startup_abort_list")){
        value = removeQuoteDelimiters(value);
      }

      // An empty value becomes null, so callers must check getValue() for null.
      if (value.equals("")) {
        value = null;
      }
      
      return new NameValue(name, value);

    } else {
      String m;
      m = "Expected a \"name = value\" pair instead of \"{0}\" in line {1} of file {2}";
      m = MessageFormat.format(m, string, lineNb, file);
      logger.severe(m);
      return null;
    }
  }

  /**
   * Strips one surrounding pair of double quotes, so "a b" in quotes becomes a b. A lone quote or
   * a pair of quotes becomes empty, which parseNVPair then turns into null, and any other string
   * is returned unchanged.
   */
  String removeQuoteDelimiters(String string) {
    if (string.startsWith("\"") && string.endsWith("\"") && string.length() > 2) {
      string = string.substring(1);
      string = string.substring(0, string.length() - 1);
    } else if(string.equals("\"\"") || string.equals("\"")){
      string = "";
    }
    return string;
  }

  /**
   * Expects an already trimmed line; blank lines count as comments, so callers skip them.
   */
  boolean isComment(String line) {
    return line.startsWith("#") || line.startsWith(";") || line.length()==0;
  }
  
  /**
   * Returns the file even when it does not exist, leaving the caller's Scanner to report it. For
   * example, a missing "acl.conf" with the main conf in /opt/ems/config resolves to
   * /opt/ems/config/acl.conf if that file exists.
   */
  File locateConfFile(String fileName) {
    File file = new File(fileName);
    
    // If the file does not exist and it is not in a specific location
    // then try to locate it in the same directory of the main conf file
    if ((file.getParent() == null) && !file.exists()) {
      File fileWithPath = new File(getConfParent(), fileName);
      if (fileWithPath.exists()) {
        file = fileWithPath;
      }
    }
    return file;
  }
  
  public File getConfParent() {
    return confParent;
  }
  
  public File getInputFile() {
    return inputFile;
  }
  
  public File getSecondaryInputFile() {
    return inputFileSecondary;
  }
  
  public boolean isSecondary() {
    return isSecondary;
  }
  
  public String getEncoding() {
    return encoding;
  }
  
  public String getToolName() {
    return toolName;
  }
  
  /**
   * Compares numeric level values, so SEVERE (1000) outranks WARNING (900), and WARNING outranks
   * INFO (800).
   */
  private void setHighestIssue(Level issue) {
    if (issue.intValue() > highestIssue.intValue()){
      highestIssue = issue;
    }
  }
  
  private Level getHighestIssue() {
    return highestIssue;
  }

  public JO getRoot() {
    return root;
  }
  
  /**
   * Holds one parsed pair; its value is null when the text after "=" was blank.
   */
  class NameValue {

    private String name = null;
    private String value = null;

    NameValue(String name, String value) {
      this.name = name;
      this.value = value;
    }
    
    String getName() {
      return name;
    }
    
    String getValue() {
      return value;
    }
  }

  /**
   * ConsoleHandler writes to standard error by default, so this subclass redirects it to the given
   * stream.
   */
  static class LocalConsoleHandler extends ConsoleHandler { 
    LocalConsoleHandler(OutputStream out){
      super();
      setOutputStream(out);
    }
  }
  
  /**
   * Records the level of each published record into the converter's highest issue and prints
   * nothing. It sets no level of its own, so it sees every record the logger passes on.
   */
  static class LocalHandler extends Handler {
    ConfigurationConverter cc;
    public LocalHandler(ConfigurationConverter cc){
      super();
      this.cc = cc;
    }

    @Override
    public void publish(LogRecord record) {
      cc.setHighestIssue(record.getLevel());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
  }
}
