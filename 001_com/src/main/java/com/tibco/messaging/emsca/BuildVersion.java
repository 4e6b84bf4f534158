package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.util.Version;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provide access to build time version and build time info.
 *
 * This class expects the substitution parameters supplied by the
 * build script to be set on a class called "emsca_id" in the
 * com.tibco.messaging.emsca package.
 */
public class BuildVersion
{
  /**
   * Get the fully formatted version script. This String will include line breaks
   * to separate elements and no not other formatting (tabs, for example) will
   * be applied.
   *  
   * @return The fully formatted Version banner
   */
  public static String getBanner()
  {
    // A "banner" field, when present, replaces this whole text. The template has no apostrophes,
    // because MessageFormat treats a single quote as quoting.
    String m =
        "\nAcme EMSCA\n" +
        "\n" +
        "Copyright 2003-{0} by Acme Corp.\n" +
        "All rights reserved.\n" + "\n" +
        "Version {1} {2}\n";
    
    // The year arrives as a String, so MessageFormat prints it without the number grouping it
    // applies to numeric arguments.
    return (String) get("banner",
                        MessageFormat.format(m,
                                             getBuildYear(),
                                             getVersionString(),
                                             getBuildDate())
        );
  }

  /**
   * Get the version as a simple String.
   *  
   * @return The version string
   */
  public static String getVersionString()
  {
    return (String) get("version",
                        "(No Version. Developer Build)");
  }

  /**
   * Get the build time as a simple String.
   *  
   * @return The build time as a string
   */
  public static String getBuildDate()
  {
    Date d = new Date();
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
    return (String) get("build_date", format.format(d));
  }

  /**
   * Get the Version as a Version object. Since
   * the emsca_id class will not have ints for all of these values, this
   * method uses <code>toString()</code> to get a String form and then parses
   * those out.
   * 
   * @return The Version object
   */
  public static Version getVersion()
  {
    Object major = get("version_major", 0);
    Object minor = get("version_minor", 0);
    Object update = get("version_update", 0);
    Object build = get("build", 0);
    
    StringBuilder sb = new StringBuilder();
    sb.append(major.toString());
    sb.append(".");
    sb.append(minor.toString());
    sb.append(".");
    sb.append(update.toString());
    sb.append(".");
    sb.append(build.toString());
    
    return new Version(sb.toString());
  }

  /**
   * Get the build time as a Date object.
   *  
   * @return The build time as a Date object
   */
  public static Date parseBuildDate()
  {
    Date d = new Date();
    String ds = null;
    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
    try {
      // build_date must be a String in MM/dd/yyyy form. If it cannot be parsed, the current date
      // is returned.
      ds = (String) get("build_date", format.format(d));
      d = format.parse(ds);
    }
    catch (ParseException ex) {
    }
    return d;
  }

  /**
   * Get the build year.
   *  
   * @return The build year
   */
  public static String getBuildYear()
  {
    Date d = parseBuildDate();
    return new SimpleDateFormat("yyyy").format(d);
  }

  // Use reflection to retrieve the values
  public static Object get(String property, Object defaultValue)
  {
    try {
      // Use a string here to avoid compile-time dependency.
      Class<?> c = Class.forName("com.tibco.messaging.emsca." + "emsca_id");
      // Any failure, such as a missing class or field, yields the default.
      Field f = c.getDeclaredField(property);
      // Only static fields can be read this way, since Field.get ignores its argument for them.
      return f.get(c);
    }
    catch (Exception e) {
    }

    return defaultValue;
  }

}
