package com.solvora.archive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

/**
 * Reports on directories as if they were archives. All operations are patterned on the Zip implementation,
 * but nothing is cached; every operation goes straight to the file system.
 *
 * @section Lifespan
 *
 * Only one of the <code>open()</code> or <code>create()</code> methods should be called once a single Dir object
 * is instantiated. Within that life cycle, all file addition, removal, and retrieval operations should be
 * synchronized on the object. <code>Close()</code> should always be called, and after calling that no other
 * method should be called.
 *
 * The log can only be set when opening/creating and not later.
 *
 * @section Limitations
 *
 * This implementation does not permit OS-level attributes to be set or read.
 */

final class Dir
implements Archive
  {
  /**
   * Opens and attaches a directory that will be treated as if it were an archive.
   *
   * @param        fDir
   *                 The directory to open.
   * @param        log
   *                 Print writer to use for logging. Null is okay.
   * @return True if the the directory was opened and attached successfully.
   * @throws FileNotFoundException
   */
  public final boolean open (final File fDir, final PrintWriter log) throws FileNotFoundException, IOException
    {
    if (!this.isRecognizedData(fDir))
      return false;
    this.dirName = fDir;
    this.log = log;
    this.isClosed = false;
    return true;
    }

  /**
   * Opens and attaches a directory that will be treated as if it were an archive.
   *
   * @param        fDir
   *                 The directory to open.
   * @throws FileNotFoundException
   */
  public final boolean open (final File fDir) throws FileNotFoundException, IOException
    {
    return this.open(fDir, null);
    }

  /**
   * Opens and attaches a directory that will be treated as if it were an archive.
   *
   * @param        fDir
   *                 The directory to open.
   * @param        log
   *                 Print writer to use for logging. Null is okay.
   * @return True if the the directory was opened and attached successfully.
   * @throws FileNotFoundException
   */
  public final boolean open (final String fDir, final PrintWriter log) throws FileNotFoundException, IOException
    {
    return this.open(new File(fDir), log);
    }

  /**
   * Opens and attaches a directory that will be treated as if it were an archive.
   *
   * @param        fDir
   *                 The directory to open.
   * @throws FileNotFoundException
   */
  public final boolean open (final String fDir) throws FileNotFoundException, IOException
    {
    return this.open(fDir, null);
    }

  /**
   * Attaches a (presumably) empty directory that will get archived. The directory must already exist.
   *
   * @param        fDir
   *                 The directory to initialize as an archive.
   * @param        log
   *                 Print writer to use for logging. Null is okay.
   * @throws IOException
   */
  public final void create (final File fDir, final PrintWriter log) throws IOException
    {
    if (!fDir.exists())   // But it should already exist!
      throw new IOException("The directory must exist (and should be empty) for it to be \"created\" as an archive");

    this.dirName = fDir;
    this.log = log;
    this.isClosed = false;
    }

  /**
   * Attaches a (presumably) empty directory that will get archived. The directory must already exist.
   *
   * @param        fDir
   *                 The directory to initialize as an archive.
   * @throws IOException
   */
  public final void create (final File fDir) throws IOException
    {
    this.create(fDir, null);
    }
  
  /**
   * Attaches a (presumably) empty directory that will get archived. The directory must already exist.
   *
   * @param        fDir
   *                 The directory to initialize as an archive.
   * @param        log
   *                 Print writer to use for logging. Null is okay.
   * @throws IOException
   */
  public final void create (final String fDir, final PrintWriter log) throws IOException
    {
    this.create(new File(fDir), log);
    }

  /**
   * Attaches a (presumably) empty directory that will get archived. The directory must already exist.
   *
   * @param        fDir
   *                 The directory to initialize as an archive.
   * @throws IOException
   */
  public final void create (final String fDir) throws IOException
    {
    this.create(fDir, null);
    }
  
  /**
   * Checks whether the named directory exists on the file system. This method is thread-safe.
   *
   * @param        fDir
   *                 The name to check against.
   * @return True if the name refers to an existing directory.
   */
  public final boolean isRecognizedName (String fDir)
    {
    if (fDir == null)
      throw new IllegalArgumentException("Directory must not be null");
    final File oDir = new File(fDir);
    return (oDir.exists() && oDir.isDirectory());
    }
  
  /**
   * Checks a file for having actual archive data contained within it. This method is thread-safe.
   *
   * @param        fDir
   *                 The directory to examine.
   * @return True if the file ends up being recognized as an archive. This method is thread-safe.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final boolean isRecognizedData (final String fDir) throws FileNotFoundException, IOException
    {
    final File oDir = new File(fDir);
    return (oDir.exists() && oDir.isDirectory());
    }
   
  /**
   * Checks a file for having actual archive data contained within it. This method is thread-safe.
   *
   * @param        fDir
   *                 The directory to examine.
   * @return True if the file ends up being recognized as an archive. This method is thread-safe.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final boolean isRecognizedData (final File fDir) throws FileNotFoundException, IOException
    {
    return (fDir.exists() && fDir.isDirectory());
    }
   
  /**
   * @return The filename with path of the archive.
   */
  public final String getFilename ()
    {
    return this.dirName.toString();
    }
  
  /**
   * Dir archives are always readable unless closed.
   */
  public final boolean isReadable ()
    {
    return (!this.isClosed);
    }
  
  /**
   * Dir archives are always writable unless closed.
   */
  public final boolean isWritable ()
    {
    return (!this.isClosed);
    }
  
  /**
   * Directories support multimode.
   *
   * @return True
   */
  public final boolean isMultimodeCapable ()
    {
    return true;
    }
  
  /**
   * Checks if a path within the archive references a directory.
   *
   * @param        path
   *                 Path to the entry within the archive.
   * @return True if the path leds to a directory.
   * @throws FileNotFoundException
   */
  public final boolean isDirectory (final String path) throws FileNotFoundException
    {
    final File fTmp = this.entryFile(this.normalize(path));
    return fTmp.isDirectory();
    }

  /**
   * Provides access to the names of all files within the archive; each directory's entries are sorted by name.
   *
   * @return An enumeration for examining complete paths within the archive.
   * @throws IOException
   */
  public final Enumeration getNames () throws IOException
    {
    final ArchiveContent dirs = new ArchiveContent();
    this.loadNames(dirs, this.dirName, null);
    return dirs;
    }

  /**
   * Walks one directory level and recurses into subdirectories. Name is null only for the archive
   * root, so top-level entries carry no prefix. Nested entries are joined with '/', never
   * File.separator, so the names match the form normalize() produces. For example, "a/b/c.txt" for
   * a file c.txt in subdirectory b of a.
   */
  private final void loadNames (final ArchiveContent dirs, final File thisDir, final String name) throws IOException
    {
    // list() returns null when thisDir is not a readable directory; that case adds nothing, so an
    // unreadable subtree leaves no trace in the result.
    final String[] entries = thisDir.list();
    if (entries != null)
      {
      // When name is null this evaluates to "null/", but it is only used on the branches where
      // name is not null.
      final String thisPath =
          name + "/";
      // Sorting each level keeps the order stable within one directory, since list() promises no
      // order. Directories are not listed as entries themselves, only the files below them.
      Arrays.sort(entries);
      for (int i = 0; i < entries.length; i ++)
        {
        final File thisFile = new File(thisDir, entries[i]);
        if (thisFile.isDirectory())
          this.loadNames(dirs, thisFile, (name == null ? entries[i] : thisPath + entries[i]));
        else
          if (name == null)
            dirs.add(entries[i]);
          else
            dirs.add(thisPath + entries[i]);
        }
      }
    }
  
  /**
   * Adds a file into the archive. The path name is allowed to contain any sort of forward or backward slashes it wants,
   * and then it will be normalized to the 'zip' standard. A leading slash, if any, is stripped. All stream data is read
   * to write it into the archive dir. This method is thread-safe.
   *
   * @param        path
   *                 The path and name to be given to this file within the archive.
   * @param        data
   *                 An open, ready-to-be-read data stream for the file to add, that will be closed.
   * @return True if the file was added successfully. Overwritten files due to duplicate names result in true return values.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final boolean add (final String path, final InputStream data) throws IOException
    {
    synchronized (this)
      {
      // The stream is closed however the add ends, as promised.
      try (data)
        {
        if (this.isClosed)
          throw new IllegalStateException("The archive is closed");
        // An existing entry is deleted before it is written, so a duplicate name replaces the old
        // file. remove() locks this same object again, which is fine because Java monitors are
        // reentrant.
        this.remove(path);
        this.writeEntry(this.normalize(path), data);
        return true;
        }
      }
    }

  /**
   * Adds a file into the archive. The path name is allowed to contain any sort of forward or backward slashes it wants,
   * and then it will be normalized to the 'zip' standard. A leading slash, if any, is stripped. All stream data is read
   * to write it into the archive dir. This method is thread-safe.
   *
   * @param        path
   *                 The path and name to be given to this file within the archive.
   * @param        data
   *                 The file to add.
   * @return True if the file was added successfully. Overwritten files due to duplicate names result in true return values.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final boolean add (final String path, final File data) throws FileNotFoundException, IOException
    {
    return this.add(path, new FileInputStream(data));
    }
  
  /**
   * Adds the files of a directory on the local file system into the archive.
   *
   * @param        path
   *                 Path within the archive under which the files are placed.
   * @param        dirToAdd
   *                 Directory on the local file system to add.
   * @param        recurse
   *                 Recurse to sub-directories?
   * @return True if all files were added successfully.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final boolean addDir (final String path, final File dirToAdd, final boolean recurse)
  throws FileNotFoundException, IOException
    {
    // A null from listFiles() (not a directory, or unreadable) and an empty directory both count
    // as success, because nothing failed to be added.
    final File[] subdir = dirToAdd.listFiles();
    if ((subdir == null) || (subdir.length == 0))
      return true;
    boolean success = true;
    final String s = File.separator;
    for (int i = 0; i < subdir.length; i ++)
      {
      final String fname = subdir[i].getName();
      if (!subdir[i].isDirectory())
        success = this.add(path + s + fname, new File(dirToAdd + s + fname)) && success;
      else
        if (recurse)
          success =
              this.addDir(path + File.separator + fname, new File(dirToAdd + File.separator + fname), recurse) && success;
      }
    return success;
    }

  /**
   * Deletes a path and name entry from the archive. This method is thread-safe.
   *
   * @param        path
   *                 Path to the entry within the archive.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final void remove (final String path) throws FileNotFoundException, IOException
    {
    synchronized (this)
      {
      if (this.isClosed)
        throw new IllegalStateException("The archive is closed");
      // A null stream tells writeEntry to delete. A missing entry is ignored, because
      // File.delete() just returns false.
      this.writeEntry(this.normalize(path), null);
      }
    }

  /**
   * Retrieves a path and name entry from the archive as a stream. This method is thread-safe.
   *
   * @param        path
   *                 Path to the entry within the archive.
   * @return entry
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final InputStream getInputStream (final String path) throws FileNotFoundException, IOException
    {
    synchronized (this)
      {
      if (this.isClosed)
        throw new IllegalStateException("The archive is closed");
      // getEntry either returns a stream or throws, so callers get FileNotFoundException for a
      // missing entry rather than null.
      return this.getEntry(this.normalize(path));
      }
    }

  /**
   * Writes an entry from the archive somewhere else on the local file system. Note, this method closes the
   * <code>InputStream</code> it opens within it. This method is thread-safe.
   *
   * @param        path
   *                 Path to the entry within the archive.
   * @param        file
   *                 Destination file on the local file system.
   * @return long
   *                   A byte count of the amount of data actually written.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final long extract (final String path, final File file) throws FileNotFoundException, IOException
    {
    synchronized (this)
      {
      if (this.isClosed)
        throw new IllegalStateException("The archive is closed");
  
      final String fPath = this.normalize(path);
      final InputStream entryStream = this.getEntry(fPath);
      final BufferedInputStream zis = new BufferedInputStream(entryStream);
  
      // Open the destination and stream out the bytes; both streams are closed however that ends.
      // Closing the BufferedInputStream also closes entryStream.
  
      try (zis; final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file)))
        {
        int nBytes;
        long res = 0;
        // this.buffer is shared by all transfers. That is only correct while the transfers stay
        // inside the synchronized blocks.
        while ((nBytes = zis.read(this.buffer)) > -1)
          {
          bos.write(this.buffer, 0, nBytes);
          res += nBytes;
          }
        bos.flush();
        return res;
        }
      }
    }
  
  /**
   * Determines the size in bytes of a contained file. This method is thread-safe.
   *
   * @param        path
   *                 Path to the entry within the archive
   * @return long
   *                   The size, or -1 if the entry does not exist. An empty file will return 0.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final long getSize (final String path) throws FileNotFoundException, IOException
    {
    synchronized (this)
      {
      if (this.isClosed)
        throw new IllegalStateException("The archive is closed");
      final String fPath = this.normalize(path);
      final File file = this.entryFile(fPath);
      // A directory also exists, so for a directory path this returns File.length() of the
      // directory rather than -1.
      return (file.exists() ? file.length() : -1);
      }
    }
  
  /**
   * Retrieves a date/time stamp for an entry within the archive, should it exist at all. If it doesn't exist, a null
   * is returned. This method is thread-safe.
   *
   * @param        path
   *                 Path to the entry within the archive.
   * @return The date/time stamp, or null if the entry does not exist.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final Date getDate (final String path) throws FileNotFoundException, IOException
    {
    synchronized (this)
      {
      if (this.isClosed)
        throw new IllegalStateException("The archive is closed");
      final String fPath = this.normalize(path);
      final File file = this.entryFile(fPath);
      return (file.exists() ? new Date(file.lastModified()) : null);
      }
    }
  
  /**
   * Closes access to the archive. Extraction streams previously given to callers are unaffected.
   *
   * @throws IOException
   */
  public final void close () throws IOException
    {
    // Unlike the other operations, close() is not synchronized on this object.
    if (this.isClosed)
      throw new IllegalStateException("The archive is already closed and cannot be closed again");
    this.isClosed = true;
    }
  
  /**
   * Maps backslashes to '/' and drops at most one leading slash. For example, "\\a\\b.txt" becomes
   * "a/b.txt", but "//x" becomes "/x".
   */
  private final String normalize (String path)
    {
    path = path.replace('\\', '/');
    if (path.startsWith("/"))
      path = path.substring(1);
    return path;
    }

  /**
   * Resolves an archive path against the root directory and rejects any path whose canonical form
   * falls outside it. For example, "../x" resolves above the root and is refused. Canonical paths
   * also resolve symbolic links, so a link pointing out of the tree is refused too.
   */
  private final File entryFile (final String path) throws FileNotFoundException
    {
    final File fEntry = new File(this.dirName, path);
    try
      {
      final String base = this.dirName.getCanonicalPath();
      final String entry = fEntry.getCanonicalPath();
      // The separator is appended so that a sibling directory such as "/data/arc2" does not pass
      // the prefix check for the base "/data/arc". A base that already ends in a separator, such
      // as a file-system root, is left as it is.
      final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      // A path equal to the base maps to the root directory itself; for example, the empty path
      // resolves there.
      if (entry.equals(base) || entry.startsWith(prefix))
        return fEntry;
      }
    catch (final IOException ix)
      {
      throw new FileNotFoundException("Cannot resolve entry '" + path + "': " + ix.getMessage());
      }
    throw new FileNotFoundException("The entry '" + path + "' lies outside the archive directory");
    }

  private final void writeEntry (final String path, final InputStream data) throws IOException
    {
    final File fEntry = this.entryFile(path);
    if (data == null)
      {
      // Delete
      fEntry.delete();
      return;
      }
    // Missing parent directories are created so that nested paths can be added in one step.
    // getParentFile() is never null here, because fEntry is always built with dirName as its
    // parent.
    fEntry.getParentFile().mkdirs();
    final BufferedInputStream fd = new BufferedInputStream(data);
    // The output is closed before the input, however the copy ends. The input stream belongs to
    // the caller, but it is closed here as add() promises.
    try (fd; final BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fEntry)))
      {
      int nBytes;
      while ((nBytes = fd.read(this.buffer)) > -1)
        {
        fos.write(this.buffer, 0, nBytes);
        }
      }
    }
  
  private final InputStream getEntry (final String path) throws FileNotFoundException, IOException
    {
    final File fEntry = this.entryFile(path);
    return new FileInputStream(fEntry);
    }
  
  /**
   * Starts as true, so every operation fails until open() or create() succeeds.
   */
  private boolean               isClosed = true;
  private byte[]                buffer = new byte[4096];
  private File                  dirName;
  private PrintWriter           log;
  
  }
