package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.StreamUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

/**
 * General purpose file utilities for interacting with the local configuration file
 * system.
 *
 * This class is responsible for loading and storing files to the working and export
 * (deployment) directories.
 *
 * This class is also responsible for managing file locks for these files.
 * 
 */
public class DataFileManager implements GUIServerConstants
{
  /**
   * When true, the working file itself stands in for every user's lock file.
   */
  private static boolean   DISABLE_LOCKING = false;
  /**
   * Guards lock files and file contents. Readers share it, while a writer excludes everyone else.
   * It is reentrant, so a method holding the write lock may call others that lock again.
   */
  private ReentrantReadWriteLock fileSystemLock;

  private File             dataFolder;

  public DataFileManager(File dataFolder)
  {
    this.dataFolder = dataFolder;
    this.fileSystemLock = new ReentrantReadWriteLock();
  }

  public File getDataFolder()
  {
    return dataFolder;
  }

  // Ensure that the provided folder name exists and return
  // a File object for it.
  public static File getSpecialFolder(File dataFolder, String folderName)
  {
    File specialFolder = new File(dataFolder, folderName);
    if (!specialFolder.exists()) {
      if (!specialFolder.mkdirs()) {
        String m = "Unable to create {0} folder at {1}.";
        m = MessageFormat.format(m, folderName, specialFolder.getAbsolutePath());
        CentralAdminServer.logger.log(Level.SEVERE, m);
      }
    }

    // A failed mkdirs is only logged, so the returned folder may not exist. Null is returned when
    // no data folder is set.
    return (dataFolder != null)?specialFolder:null;
  }

  public File getWorkingFolder()
  {
    return getSpecialFolder(getDataFolder(), "working");
  }

  public File getDeploymentsFolder()
  {
    return getSpecialFolder(getDataFolder(), "deployments");
  }

  
  /**
   * Calculate the file path to where the supplied Path would be stored
   * or retrieved from.
   * 
   * @param path
   * @return
   */
  public String calculateWorkingFilePath(Path path)
  {
    if (path == null) {
      return null;
    }
    
    // Builds <working>/<id>.<type>, turning each "/" in the id into a directory level. For id
    // "a/b" and type "t" that is <working>/a/b.t.
    StringBuilder filePath = new StringBuilder();
    // Calculate directory path
    File working = getWorkingFolder();
    filePath.append(working.getAbsolutePath());
    filePath.append(File.separator);

    // Add filename
    filePath.append(path.getConfigurationId().replace("/", File.separator));

    filePath.append('.');

    // Always add extension since it's also the name of the type
    filePath.append(path.getConfigurationType());

    String result = filePath.toString();
    // An id containing ".." could resolve outside the working folder, and such paths give null.
    if (!isInsideFolder(working, new File(result))) {
      return null;
    }
    return result;
  }

  // Check that the given file resolves to a location below the given folder.
  static boolean isInsideFolder(File folder, File file)
  {
    try {
      // Canonical paths resolve ".." segments and symbolic links before comparing. An IOException
      // counts as outside.
      String base = folder.getCanonicalPath();
      // The trailing separator keeps a sibling such as "working2" from matching the prefix
      // "working".
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
    }
    catch (IOException ex) {
      return false;
    }
  }

  /**
   * Calculate the File object for where the supplied Path would be stored
   * or retrieved from.
   * 
   * @param path
   * @return
   */
  public File calculateWorkingFile(Path path)
  {
    String filePath = calculateWorkingFilePath(path);
    if (filePath != null) {
      return new File(filePath);
    }
    return null;
  }

  /**
   * Calculate the file path to where the supplied Path would be stored
   * or retrieved from.
   * 
   * @param deploymentName
   * @param path
   * @return
   */
  public String calculatDeployedFilePath(String deploymentName, Path path)
  {
    if (path == null) {
      return null;
    }

    StringBuilder filePath = new StringBuilder();
    // Calculate directory path
    File working = getDeploymentsFolder();
    filePath.append(working.getAbsolutePath());
    filePath.append(File.separator);

    // preparing a deploy name to contain non-ascii characters
    try {
      // URL-encoding turns "/" into "%2F" and non-ASCII characters into escapes, so a deployment
      // name forms a single directory level. If encoding throws, the name segment is left out and
      // the error is only logged.
      filePath.append(URLEncoder.encode(deploymentName, "UTF-8"));
    }
    catch(Exception exp) {
      CentralAdminServer.logger.log(Level.FINE, "Very weird encoding error.", exp);
    }

    filePath.append(File.separator);

    // Add filename
    filePath.append(path.getConfigurationId().replace("/", File.separator));

    filePath.append('.');

    // Always add extension since it's also the name of the type
    filePath.append(path.getConfigurationType());

    String result = filePath.toString();
    // Same containment rule as for working files, checked against the deployments folder.
    if (!isInsideFolder(working, new File(result))) {
      return null;
    }
    return result;  
  }
  

  /**
   * Calculate the File object for where the supplied Path would be stored
   * or retrieved from within the deploy area.
   * 
   * @param deploymentName
   * @param path
   * @return
   */
  public File calculateDeployedFile(String deploymentName, Path path)
  {
    String filePath = calculatDeployedFilePath(deploymentName, path);
    if (filePath != null) {
      return new File(filePath);
    }
    return null;  
  }

  /**
   * Returns true if and only if there exists a lockfile owned by the provided
   * user that can be written to.
   * 
   * @param path
   * @param user
   * @return
   */
  public boolean canSaveToLockFile(Path path, String user)
  {
    boolean retVal = false;
    if (path != null && user != null) {
      // Don't create a new one if there isn't one already.
      File target = getLockFile(path, user, false);

      if (target != null) {
        retVal = target.exists();
      }
    }

    return retVal;
  }

  /**
   * Saves a particular file to the working folder. If toLockFile is set and a
   * user is given, this method saves to that user's existing lock file;
   * otherwise it saves to the shared working file.
   * 
   * @param path
   * @param data
   * @param user
   * @param create
   * @param toLockFile
   * @return
   * @throws IOException
   */
  public boolean saveFile(Path path, byte[] data, String user, boolean create, boolean toLockFile) throws IOException
  {
    if (path == null || data == null) {
      return false;
    }

    // Check to see if can even write to target folder
    String filePath = calculateWorkingFilePath(path);
    if (filePath == null) {
      return false;
    }
    // The parent folder is not created here. It must already exist and be writable.
    File parent = (new File(filePath)).getParentFile();
    if (!parent.exists() || !parent.canWrite() || !parent.isDirectory()) {
      return false;  
    }

    File target = null;
    // With a user and toLockFile, only an existing lock file is used. A missing one makes the save
    // fail whatever create says.
    if (user != null && toLockFile) {
      target = getLockFile(path, user, false);
    }
    else {
      target = new File(filePath);
    }

    // Check that the file exists or may be created
    if (target == null || !(target.exists() || create)) {
      return false;
    }
    
    Lock writeLock = this.fileSystemLock.writeLock();
    writeLock.lock();
    try {
      StreamUtilities.write(target, data);
    } finally {
      writeLock.unlock();
    }
    return true;

  }

  public byte[] readFile(Path path, String user) throws IOException
  {
    File target = getTargetFile(path, user);
    return readFile(target);
  }

  public File getTargetFile(Path path, String user)
  {
    // First check to see if there's a lock file
    File target = null;
    // A user's own lock file, holding that user's edits, takes precedence over the shared working
    // file.
    if (user != null) {
      target = getLockFile(path, user, false);
    }

    // Fall back on the actual working file
    if (target == null) {
      String filePath = calculateWorkingFilePath(path);
      if (filePath != null) {
        target = new File(filePath);
      }
    }

    return target;
  }

  public boolean isLocked(Path path)
  {
    File file = getLockFile(path);

    // True when any user holds a lock on this path.
    return (file != null) && file.exists();
  }

  public String getLockOwner(Path path)
  {
    return getOwnerNameFromLockFile(getLockFile(path));
  }

  public boolean isUserLockOwner(Path path, String user)
  {
    // With locking disabled, this is true whenever the working file exists.
    File file = getLockFile(path, user, false);

    return file != null && file.exists();
  }

  public boolean lock(Path path, String user)
  {
    boolean retVal = false;
    Lock writeLock = this.fileSystemLock.writeLock();
    writeLock.lock();
    try {
      // The check and the creation run under one write lock, so two users cannot both lock the
      // same path. A path already locked, even by the same user, gives false.
      if (!this.isLocked(path)) {
        String filePath = calculateWorkingFilePath(path);
        if (filePath != null) {
          File test = new File(filePath);
          // The lock file starts as a copy of the working file, so the working file must exist.
          if (!test.exists()) {
            return retVal;
          }
          File lockFile = getLockFile(path, user, true);
          retVal = lockFile != null && lockFile.exists();
        }
      }
    }
    finally {
      writeLock.unlock();
    }

    return retVal;
  }

  public boolean takeLock(Path path, String user)
  {
    File lockFile = takeLockFile(path, user);

    return lockFile != null && lockFile.exists();

  }

  public boolean breakLock(Path path, String user) {
    Lock writeLock = this.fileSystemLock.writeLock();
    writeLock.lock();
    try {
      // Only the first lock file found is removed. lock() then runs with the write lock still
      // held, which the reentrant lock allows.
      File lockFile = getLockFile(path);
  
      if (lockFile != null && lockFile.exists()) {
        if (!lockFile.delete()) {
          String m = "Unable to delete lock file {0}.";
          m = MessageFormat.format(m, lockFile.getAbsolutePath());
          CentralAdminServer.logger.warning(m);
        }
      }
  
      return lock(path, user);
    }
    finally {
      writeLock.unlock();
    }
  
  }

  public boolean unlock(Path path, String user)
  {
    Lock writeLock = this.fileSystemLock.writeLock();
    writeLock.lock();
    try {
      File lockFile = getLockFile(path, user, false);
      if (lockFile == null || !lockFile.exists()) {
        return false;
      }
  
      // A failed delete is logged, yet the call still returns true.
      if (!lockFile.delete()) {
        String m = "Unable to delete lockfile {0}.";
        m = MessageFormat.format(m, lockFile.getAbsolutePath());
        CentralAdminServer.logger.warning(m);
      }
  
      return true;
    }
    finally {
      writeLock.unlock();
    }
    
  }

  public boolean unlockAll(String user, boolean all)
  {
    boolean success = true;

    // A null user gives false even when all is set.
    if (user == null) {
      return false;
    }

    Lock writeLock = this.fileSystemLock.writeLock();
    writeLock.lock();
    try {
      // Lock files are searched for under the whole data folder, deployments included.
      File[] locks = findAllLockFiles();
      for (int i = 0, max = locks.length; i < max; i++) {
        if (all || user.equals(getOwnerNameFromLockFile(locks[i]))) {
          // delete() is evaluated first, so every matching file is tried even after an earlier
          // failure.
          success = locks[i].delete() && success;
        }
      }

    }
    finally {
      writeLock.unlock();
    }
    return success;
    
  }

  public boolean unlockAll(String user)
  {
    return unlockAll(user, false);
  }

  // Internal methods

  // Are we a lock file?
  protected boolean isLockFile(File f)
  {
    if (f != null) {
      String name = f.getName();
      // The index must be greater than zero, so a name starting with the marker has no owner and
      // is not a lock file.
      if (name.indexOf("__LCK__") > 0) {
        return true;
      }
    }
    return false;
  }

  // Get the owner portion of the a lock file string
  public String getOwnerNameFromLockFile(File f)
  {
    if (f != null) {
      String name = f.getName();
      int ind = name.indexOf("__LCK__");
      if (ind > 0) {
        // The owner is the text before the first marker.
        return name.substring(0, ind);
      }
    }
    return null;
  }

  protected String cleanLockFilePath(String path, String userName)
  {
    // Strips the "<user>__LCK__" prefix, giving back the shared file's path.
    return path.replace(userName + "__LCK__", "");
  }

  // Get an existing lock file, regardless of owner
  // Return null if not lock file existing
  public File getLockFile(Path path)
  {
    // Get the non-lock filename
    File shared = calculateWorkingFile(path);
    File lockFile = null;

    if (shared != null) {
      File dir = shared.getParentFile();
      String[] names = dir.list();
      // dir.list() returns null when the directory is missing or unreadable.
      if (names == null) {
        return null;
      }

      // Find any matching lockfile for this base/raw filename
      String sharedName = shared.getName();
      // Lock files are named "<user>__LCK__<working file name>" next to the working file. The
      // first match wins, and File.list gives no guaranteed order when several users hold locks.
      String test = "__LCK__" + sharedName;
      for (String name : names) {
        if (name.endsWith(test)) {
          // Got a match
          lockFile = new File(dir, name);
          break;
        }
      }
    }

    return lockFile;
  }
  
  public byte[] readFile(File target) throws IOException
  {
    BufferedInputStream in = null;
    byte[] data = null;

    // The shared read lock lets readers run together while keeping writers out.
    fileSystemLock.readLock().lock();
    try {
      // A missing, unreadable or non-regular file gives null instead of an exception.
      if (!target.exists() || !target.canRead() || !target.isFile()) {
        return null;
      }
  
      in = new BufferedInputStream(new FileInputStream(target));
      data = StreamUtilities.readFully(in);
    }
    finally {
      try {
        if (in != null) {
          in.close();
        }
      }
      catch (IOException ex) {
        CentralAdminServer.logger.log(Level.SEVERE, "Exception while closing file.", ex);
      }
      fileSystemLock.readLock().unlock();
    }

    return data;
  }

  public boolean writeFile(File target, byte[] data) throws IOException
  {
    BufferedOutputStream out = null;
    final Lock lock = fileSystemLock.writeLock();
    try {
      lock.lock();
      // Ensure that the parent directory exists.
      
      File dir = target.getParentFile();
      // Missing parent directories are created before writing.
      if (!dir.exists() && !dir.mkdirs()) {
        throw new IOException("Unable to create parent directory for " + target.getAbsolutePath());
      }
  
      out = new BufferedOutputStream(new FileOutputStream(target));
  
      out.write(data);
    }
    finally {
      try {
        if (out != null) {
          out.close();
        }
      }
      catch (IOException ex) {
        CentralAdminServer.logger.log(Level.SEVERE, "Exception while closing file.", ex);
      }

      lock.unlock();
    }

    return true;
  }

  protected void copyFile(File from, File to) throws IOException
  {
    BufferedOutputStream bufOut = new BufferedOutputStream(new FileOutputStream(to));
    BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(from));

    int b;
    // Copies byte by byte. Callers hold the write lock.
    while ((b = bufIn.read()) >= 0) {
      bufOut.write(b);
    }

    bufIn.close();
    bufOut.close();
  }

  // Get or create the given user's lockfile, next to the working file.
  protected File getLockFile(Path path, String userName, boolean create)
  {
    if (path == null)
      return null;
    
    // Get the non-lock filename
    File shared = calculateWorkingFile(path);
    File lockFile = null;

    // With locking disabled, the working file is returned for any user, whether it exists or not.
    if (DISABLE_LOCKING) {
      return shared;
    }

    // No lock file without a working file and a user
    if (shared == null || userName == null) {
      return lockFile;
    }

    File dir = shared.getParentFile();

    String sharedName = shared.getName();
    String test = userName + "__LCK__" + sharedName;
    File tmp = new File(dir, test);

    fileSystemLock.readLock().lock();
    try {
      // Check if lockfile exists, return it if so
      if (tmp.exists()) {
        lockFile = tmp;

      }
      else if (create) {
        try {
          // A read lock cannot be upgraded, so it is released before the write lock is taken.
          // Another thread may create the file in between, which is why existence is checked
          // again.
          fileSystemLock.readLock().unlock();
          fileSystemLock.writeLock().lock();
    
          // If it doesn't exist, create it from the shared
          if (!tmp.exists()) {
            // Copying fails if the working file is missing. The error is logged and null is
            // returned.
            copyFile(shared, tmp);
            lockFile = tmp;
          }
          else {
            lockFile = tmp;
          }
        }
        catch (Exception exp) {
          CentralAdminServer.logger.warning("Error creating lock file " + tmp.getAbsolutePath());
          lockFile = null;
        } finally {
          // Taking the read lock again before dropping the write lock is a permitted downgrade. It
          // leaves the outer finally a read hold to release.
          fileSystemLock.readLock().lock();
          fileSystemLock.writeLock().unlock();
        }
      }
    } finally {
      fileSystemLock.readLock().unlock();
    }

    return lockFile;
  }
  

  /**
   * Take over any existing lockfile for the given path by renaming it to the
   * given user's lockfile.
   * 
   * @param path
   * @param userName
   *
   * @return the lock file
   */
  protected File takeLockFile(Path path, String userName)
  {
    File shared = calculateWorkingFile(path);
    File lockFile = null;

    // No lock file without a working file and a user
    if (shared == null || userName == null) {
      return lockFile;
    }

    File dir = shared.getParentFile();
    String sharedName = shared.getName();
    String test = userName + "__LCK__" + sharedName;
    File tmp = new File(dir, test);

    fileSystemLock.readLock().lock();
    try {
      // Check if lockfile exists, return it if so
      if (tmp.exists()) {
        // A user who already holds the lock keeps it.
        lockFile = tmp;
      }
      else {
        // Check for existing lock for another user
        File existingLock = getLockFile(path);

        try {
          fileSystemLock.readLock().unlock();
          fileSystemLock.writeLock().lock();
    
          // If we don't have one, take over the existing lock
          if (!tmp.exists()) {
            if (existingLock != null) {
              // Take existing lock
              if (existingLock.exists()) {
                // Renaming keeps the previous holder's file contents, so unsaved edits pass to the
                // new owner. With no existing lock nothing is created and null is returned.
                if (!existingLock.renameTo(tmp)) {
                  String m = "Unable to rename {0} to {1}.";
                  m = MessageFormat.format(m, existingLock.getAbsolutePath(), tmp.getAbsolutePath());
                  CentralAdminServer.logger.warning(m);
                }
                // Set even when the rename failed. takeLock's exists() check then reports false.
                lockFile = new File(dir, test);
              }
            }
          }
          else {
            lockFile = tmp;
          }
        }
        catch (Exception exp) {
          CentralAdminServer.logger.warning("Error taking lock file " + tmp.getAbsolutePath());
          lockFile = null;
        } finally {
          fileSystemLock.readLock().lock();
          // Same downgrade order as in getLockFile.
          fileSystemLock.writeLock().unlock();
        }
      }
    } finally {
      fileSystemLock.readLock().unlock();
    }

    return lockFile;
  }

  protected File[] findAllLockFiles()
  {
    File dir = getDataFolder();

    ArrayList<File> retVal = new ArrayList<File>();
    findLockFiles(dir, retVal);

    return retVal.toArray(new File[0]);
  }

  protected void findLockFiles(File dir, ArrayList<File> results)
  {
    File[] files = dir.listFiles();

    for (File f : files) {
      if (f.isDirectory()) {
        findLockFiles(f, results);
      }
      else {
        if (isLockFile(f)) {
          results.add(f);
        }
      }
    }

  }

  // Replace the working file with the user's lockfile
  public void installEdits(Path path, String user) throws IOException
  {
    // Replaces path with the first configuration type whose working file exists.
    path = this.calculateWorkingPath(path);
    File wf = calculateWorkingFile(path);

    if (isUserLockOwner(path,  user)) {

      // Move the working file aside, then move the lockfile into its place
      File lockFile = getLockFile(path);
      File dir = lockFile.getParentFile();
      File backup = new File(dir, wf.getName() + "_backup");
      // The working file is moved aside first so the lock file can be renamed onto its name. The
      // backup is deleted in the finally block.
      try {
        if (!wf.renameTo(backup)) {
          String m = "Unable to move {0} to {1}";
          m = MessageFormat.format(m, wf.getAbsolutePath(), backup.getAbsolutePath());
          throw new IOException(m);
        }

        // dir is also the working file's folder, so this is the same name as before.
        wf = new File(dir, wf.getName());
        if (!lockFile.renameTo(wf)) {
          String m = "Unable to move {0} to {1}";
          m = MessageFormat.format(m, lockFile.getAbsolutePath(), wf.getAbsolutePath());
          throw new IOException(m);
        }
      }
      catch (Exception ex) {
        // Put the working file back when the lock file could not take its place
        if (!wf.exists()) {
          // Restores the original working file when the lock file could not take its place.
          backup.renameTo(wf);
        }
        String m = "Exception while updating working file {0}";
        m = MessageFormat.format(m, wf.getAbsolutePath());
        throw new IOException(m, ex);
      }
      finally {
        if (backup != null && backup.exists() ) {
          if (!backup.delete()) {
            CentralAdminServer.logger.log(Level.SEVERE, MessageFormat.format("Unable to delete {0}.", backup.getAbsolutePath()));
          }
        }
      }
    }
    else {
      String m = "''{0}'' is not the lock owner for {1}";
      m = MessageFormat.format(m, user, wf.getAbsolutePath());
      throw new IOException(m);
    }
  }


  /**
   * Calculate the type of the working file supplied by the given Path object,
   * or null if no working file of any of its types exists.
   * 
   * @param path
   * @return
   */
  public String calculateWorkingFileType(Path path)
  {
    path = calculateWorkingPath(path);
    if (path != null) {
      return path.getConfigurationType();
    }
    return null;
  }

  public Path calculateWorkingPath(Path path)
  {
    String[] configurationTypes = path.getConfigurationTypes();
    String id = path.getConfigurationId();
    File t = null;
    // Types are tried in the order given. The first with an existing working file wins, and null
    // means none exists.
    for (String type: configurationTypes) {
      Path p = new Path(id, type);
      t = this.calculateWorkingFile(p);
      if (t != null && t.exists()) {
        return p;
      }
    }
    return null;
  }
}
