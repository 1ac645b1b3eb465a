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
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Manages a Zip file for I/O purposes as well as Jar files, as the latter are just Zip files.
 * 
 * @section Lifespan
 * 
 * Only one of the <code>open()</code> or <code>create()</code> methods should be called once a single Zip object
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

final class Zip
implements Archive
  {
  /**
   * Opens and attaches a Zip file.
   * 
   * @param        zipFile
   *                 The file to open as a Zip.
   * @param        log
   *                 Print writer to use for logging. Null is okay.
   * @return True if the the file was opened and attached successfully.
   * @throws FileNotFoundException
   */
  public final boolean open (final File zipFile, final PrintWriter log) throws FileNotFoundException, IOException
    {
    if (!this.isRecognizedData(zipFile))
      return false;

    this.zipFile = new ZipFile(zipFile);
    this.zipName = zipFile;
    this.log = log;
    this.inWriteMode = false;
    this.isClosed = false;

    this.content = new ArchiveContent();
    // The entry names are collected once at open time. getNames() serves copies of this list, so
    // it does not reread the file.
    Enumeration e = this.zipFile.entries();
    if (e != null)
      {
      while (e.hasMoreElements())
        {
        final ZipEntry ze = (ZipEntry)e.nextElement();
        this.content.add(ze.getName());
        }
      }

    if (log != null)
      {
      final int count = this.content.size();
      log.println("DEBUG: Archive '"
          + zipFile
          + "' contains '"
          + count + "' file" + (count == 1 ? "" : "s"));
      }

    return true;
    }

  /**
   * Opens and attaches a Zip file, keeping the current log.
   * 
   * @param        zipFile
   *                 The file to open as a Zip.
   * @return True if the file is a valid zip file and the open was successful.
   * @throws FileNotFoundException
   * @throws IOException
   * @throws ZipException
   */
  public final boolean open (final File zipFile) throws FileNotFoundException, IOException
    {
    // Passes the current log, unlike the String overload, which passes null.
    return this.open(zipFile, this.log);
    }

  /**
   * Opens and attaches a Zip file.
   * 
   * @param        zipFile
   *                 The file to open as a Zip.
   * @param        log
   *                 Print writer to use for logging. Null is okay.
   * @return True if the the file was opened and attached successfully.
   * @throws FileNotFoundException
   */
  public final boolean open (final String zipFile, final PrintWriter log) throws FileNotFoundException, IOException
    {
    return this.open(new File(zipFile), log);
    }

  /**
   * Opens and attaches a Zip file without logging.
   * 
   * @param        zipFile
   *                 The file to open as a Zip.
   * @return True if the file was opened and attached successfully.
   * @throws FileNotFoundException
   * @throws IOException
   * @throws ZipException
   */
  public final boolean open (final String zipFile) throws FileNotFoundException, IOException
    {
    return this.open(new File(zipFile), null);
    }

  /**
   * Attaches a Zip file for write access.
   * 
   * @param        zipFile
   *                 The file to be initialized as an empty Zip archive.
   * @param        log
   *                 Print writer to use for logging. Null is okay.
   * @throws IOException
   * @throws ZipException
   */
  public final void create (final File zipFile, final PrintWriter log) throws IOException
    {
    this.zipName = zipFile;
    this.log = log;
    this.inWriteMode = true;
    this.isClosed = false;

    // The temp file is created once per object and reused across later write sessions.
    if (this.tmpName == null)
      this.tmpName = File.createTempFile("RLT", ".zip");
    this.tmpFile = new ZipOutputStream(new FileOutputStream(this.tmpName));
    // This comment is written into every archive this class produces, including archives it
    // rewrites.
    this.tmpFile.setComment("Created by Solvora Technologies Archive Handler");
    this.tmpFile.setMethod(ZipOutputStream.DEFLATED);
    // Deflate level 3 is chosen on the 0-9 scale, trading compression ratio for speed.
    this.tmpFile.setLevel(3);

    this.content = new ArchiveContent();

    if (log != null)
      log.println("DEBUG: Created archive '" + zipFile);
    }

  /**
   * Attaches a Zip file for write access without logging.
   * 
   * @param        zipFile
   *                 The file to be initialized as an empty Zip archive.
   * @throws IOException
   * @throws ZipException
   */
  public final void create (final File zipFile) throws IOException
    {
    this.create(zipFile, null);
    }

  /**
   * Attaches a Zip file for write access.
   * 
   * @param        zipFile
   *                 The file to be initialized as an empty Zip archive.
   * @param        log
   *                 Print writer to use for logging. Null is okay.
   * @throws IOException
   * @throws ZipException
   */
  public final void create (final String zipFile, final PrintWriter log) throws IOException
    {
    this.create(new File(zipFile), log);
    }

  /**
   * Attaches a Zip file for write access without logging.
   * 
   * @param        zipFile
   *                 The file to be initialized as an empty Zip archive.
   * @throws IOException
   * @throws ZipException
   */
  public final void create (final String zipFile) throws IOException
    {
    this.create(zipFile, null);
    }

  /**
   * Checks the filename extension(s) for a recognized Zip-type extension. This method is thread-safe.
   * 
   * @param        filename
   *                 The name to check against.
   * @return True if the name has an extension indicating it is an archive. This method is thread-safe.
   */
  public final boolean isRecognizedName (String filename)
    {
    if (filename == null)
      throw new IllegalArgumentException("File must not be null");
    final String f = filename.toUpperCase();
    return (f.endsWith(".ZIP") || f.endsWith(".JAR") || f.endsWith(".WAR"));
    }
  
  /**
   * Checks a file for having actual archive data contained within it. This method is thread-safe.
   * 
   * @param        file
   *                 The file to examine.
   * @return True if the file ends up being recognized as an archive. This method is thread-safe.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final boolean isRecognizedData (final File file) throws FileNotFoundException, IOException
    {
    final FileInputStream f = new FileInputStream(file);
    final byte[] b = new byte[4];
    final int count = f.read(b);
    f.close();
    if (count < 4)
      return false;

    // A local file header signature must lead the file, or for an archive with no entries the
    // end-of-central-directory record. Files shorter than 4 bytes are rejected before this check.
    return ((b[0] == 'P') && (b[1] == 'K') && (((b[2] == 3) && (b[3] == 4)) || ((b[2] == 5) && (b[3] == 6))));
    }
  
  /**
   * Checks a file for having actual archive data contained within it. This method is thread-safe.
   * 
   * @param        filename
   *                 The name of the file to examine.
   * @return True if the file ends up being recognized as an archive. This method is thread-safe.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final boolean isRecognizedData (final String filename) throws FileNotFoundException, IOException
    {
    return this.isRecognizedData(new File(filename));
    }
   
  /**
   * @return The filename with path of the archive.
   */
  public final String getFilename ()
    {
    return this.zipName.toString();
    }
  
  /**
   * Zip-type archives are always readable unless closed.
   */
  public final boolean isReadable ()
    {
    return (!this.isClosed);
    }
  
  /**
   * Zip-type archives are always writable unless closed.
   */
  public final boolean isWritable ()
    {
    return (!this.isClosed);
    }
  
  /**
   * Zip handlers have to temporarily evacuate their file, which is cumbersome.
   * 
   * @return False
   */
  public final boolean isMultimodeCapable ()
    {
    return false;
    }
  
  /**
   * Checks if a path within the archive references a directory. This method is thread-safe.
   *
   * @param        path
   *                 Path to the entry within the archive.
   * @return True if the path leds to a directory. This method is thread-safe.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public final boolean isDirectory (String path) throws FileNotFoundException, IOException
    {
    synchronized (this)
      {
      if (this.isClosed)
        throw new IllegalStateException("The archive is closed");
      // Reads work only against the ZipFile on disk, so pending writes are flushed first by
      // leaving write mode.
      if (this.inWriteMode)
        this.switchMode();
      path = this.normalize(path);
      final ZipEntry ze = this.zipFile.getEntry(path);
      if (ze == null)
        throw new FileNotFoundException("The Zip/JAR contains no file named '" + path + "'");
      return (ze.isDirectory());
      }
    }

  /**
   * Provides access to the names of entries within the archive, though not guaranteed to be sorted.
   *
   * @return An enumeration over a copy of the complete paths within the archive.
   * @throws IOException
   */
  public final Enumeration getNames () throws IOException
    {
    // A clone is returned so callers can enumerate it while the archive changes. reset() rewinds
    // the copy's cursor.
    final ArchiveContent ret = (ArchiveContent)this.content.clone();
    ret.reset();
    return ret;
    }

  /**
   * Adds a file into the archive. The path name is allowed to contain any sort of forward or backward slashes it wants,
   * and then it will be normalized to the 'zip' standard. A leading slash, if any, is stripped. All stream data is read
   * to write it into the archive. This method is thread-safe.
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
        // In write mode the original ZipFile stays open, so close() can copy the untouched entries
        // into the temp file.
        if (!this.inWriteMode)
          this.switchMode();
        final String file = this.normalize(path);
        this.commitIfWritten(file);
        // The data is written before the bookkeeping. If writeEntry throws, content and updated stay
        // unchanged.
        this.writeEntry(file, data, System.currentTimeMillis());
        // Removing before adding keeps a single entry in content when a name is added twice.
        this.content.remove(file);
        // Marking the name as updated keeps close() from copying the older entry of the same name
        // over from the original file.
        this.updated.add(file);
        this.content.add(file);
        return true;
        }
      }
    }

  /**
   * Adds a file into the archive. The path name is allowed to contain any sort of forward or backward slashes it wants,
   * and then it will be normalized to the 'zip' standard. A leading slash, if any, is stripped. All stream data is read
   * to write it into the archive. This method is thread-safe.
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
      if (!this.inWriteMode)
        this.switchMode();
      final String file = this.normalize(path);
      this.commitIfWritten(file);
      // Delete is recorded only by name. close() then skips the original entry, and nothing is
      // written to the temp file for it.
      this.updated.add(file);
      this.content.remove(file);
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
      if (this.inWriteMode)
        this.switchMode();
      final String file = this.normalize(path);
      final ZipEntry ze = this.zipFile.getEntry(file);
      if (ze == null)
        throw new FileNotFoundException("The Zip/JAR contains no file named '" + file + "'");
      return this.zipFile.getInputStream(ze);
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
      if (this.inWriteMode)
        this.switchMode();
  
      final String fPath = this.normalize(path);
      final ZipEntry ze = zipFile.getEntry(fPath);
      if (ze == null)
        throw new FileNotFoundException("The Zip/JAR contains no file named '" + fPath + "'");
      final InputStream zis = this.zipFile.getInputStream(ze);
      final BufferedInputStream bis = new BufferedInputStream(zis);
  
      // Open the destination and stream out the bytes; both streams are closed however that ends
  
      try (bis; final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file)))
        {
        int nBytes;
        long res = 0;
        while ((nBytes = bis.read(this.buffer)) > -1)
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
   * Determines from the archive's entry the size in bytes of a contained file. This method is thread-safe.
   *
   * @param        path
   *                 Path to the entry within the archive
   * @return long
   *                   The size, or -1 if the size is unknown. An empty file will return 0.
   * @throws FileNotFoundException
   *                   If the archive has no such entry.
   * @throws IOException
   */
  public final long getSize (final String path) throws FileNotFoundException, IOException
    {
    synchronized (this)
      {
      if (this.isClosed)
        throw new IllegalStateException("The archive is closed");
      if (this.inWriteMode)
        this.switchMode();
      final String fPath = this.normalize(path);
      final ZipEntry ze = this.zipFile.getEntry(fPath);
      if (ze == null)
        throw new FileNotFoundException("The Zip/JAR contains no file named '" + fPath + "'");
      return ze.getSize();
      }
    }
  
  /**
   * Retrieves a date/time stamp for an entry within the archive. This method is thread-safe.
   *
   * @param        path
   *                 Path to the entry within the archive.
   * @return The date/time stamp of the entry.
   * @throws FileNotFoundException
   *                   If the archive has no such entry.
   * @throws IOException
   */
  public final Date getDate (final String path) throws FileNotFoundException, IOException
    {
    synchronized (this)
      {
      if (this.isClosed)
        throw new IllegalStateException("The archive is closed");
      if (this.inWriteMode)
        this.switchMode();
      final String fPath = this.normalize(path);
      final ZipEntry ze = this.zipFile.getEntry(fPath);
      if (ze == null)
        throw new FileNotFoundException("The Zip/JAR contains no file named '" + fPath + "'");
      return new Date(ze.getTime());
      }
    }
  
  /**
   * Closes access to the archive. Write operations that are buffered are flushed. Extraction streams previously given
   * to callers are unaffected.
   *
   * @throws IOException
   */
  public final void close () throws IOException
    {
    // Steps 1 and 2 run only when a ZipFile was opened, so an archive that was only created gets
    // just the temp contents.
    if (this.isClosed)
      throw new IllegalStateException("The archive is already closed and cannot be closed again");

    // Lazy write process:
    // 1. Copy entries of the original zip file that are not in the updates/deletes list into the tmpFile
    // 2. Close the zipFile
    // 3. Close the tmpFile
    // 4. Copy the tmpFile over the archive and delete it

    if (this.inWriteMode)
      {
      if (this.zipFile != null)
        {
        final Enumeration e = this.zipFile.entries();
        ZipEntry ze;
        InputStream zis;
        while (e.hasMoreElements())
          {
          ze = (ZipEntry)e.nextElement();
          final String file = ze.getName();
          // The names in updated are normalized paths, so they match ZipEntry names only when the
          // stored names also have no leading slash or backslash.
          if (!this.updated.contains(file))
            {
            zis = this.zipFile.getInputStream(ze);
            // An entry that is copied over is decompressed and compressed again, and keeps its
            // timestamp.
            this.writeEntry(file, zis, ze.getTime());
            zis.close();
            }
          }
        this.zipFile.close();
        this.zipFile = null;
        }

      // The temp archive must be finished, with its central directory written, before it is copied
      // over the original.
      this.tmpFile.close();
      this.tmpFile = null;

      // Write out all the old archive info to a refreshed, new archive.
      // Old entries needing removal are already gone.

      final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(this.tmpName));
      // Overwriting zipName here is what commits every pending add and remove. A failure partway
      // through can leave the archive truncated.
      final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(this.zipName));
      int nBytes;
      while ((nBytes = bis.read(this.buffer)) > -1)
        bos.write(this.buffer, 0, nBytes);
      bos.close();
      bis.close();
      this.tmpName.delete();
      }
    else
      {
      if (this.zipFile != null)
        {
        this.zipFile.close();
        this.zipFile = null;
        }
      }

    this.isClosed = true;
    }
  
  private final String normalize (String path)
    {
    path = path.replace('\\', '/');
    if (path.startsWith("/"))
      path = path.substring(1);
    return path;
    }

  /**
   * Toggles between read and write mode. Leaving write mode goes through close(), which commits
   * the temp file and marks the archive closed. isClosed is therefore reset at the end.
   */
  private final void switchMode () throws IOException
    {
    // close() sets zipFile to null, so the read branch below reopens the rewritten archive and
    // rebuilds content.
    if (this.inWriteMode)
      this.close();
    this.inWriteMode = !this.inWriteMode;
    if (this.inWriteMode)
      {
      final long start = System.currentTimeMillis();
      // Prepare for write-mode
      if (this.tmpName == null)
        this.tmpName = File.createTempFile("RLT", ".zip");
      this.tmpFile = new ZipOutputStream(new FileOutputStream(tmpName));
      this.tmpFile.setComment("Created by Solvora Technologies Archive Handler");
      this.tmpFile.setMethod(ZipOutputStream.DEFLATED);
      this.tmpFile.setLevel(3);
      // Each write session starts with an empty skip list, so earlier deletes, which are already
      // committed, are not applied again.
      this.updated.clear();
      if (this.log != null)
        log.println("DEBUG: Archive '"
            + zipName
            + "' switched to write-mode (using '" + this.tmpName + "') "
            + "["
            + (System.currentTimeMillis() - start)
            + " msec]");
      }
    else
      {
      final long start = System.currentTimeMillis();
      // When switching from write to read, zipFile is always null here, so the archive is
      // reopened.
      if (this.zipFile == null)
        {
        this.zipFile = new ZipFile(zipName);
        this.content = new ArchiveContent();
        final Enumeration zfEnum = this.zipFile.entries();
        if (zfEnum != null)
          {
          while (zfEnum.hasMoreElements())
            {
            final ZipEntry ze = (ZipEntry)zfEnum.nextElement();
            this.content.add(ze.getName());
            }
          }
        if (this.log != null)
          this.log.println("DEBUG: Archive '"
              + this.zipName
              + "' switched to read-mode "
              + "["
              + (System.currentTimeMillis() - start)
              + " msec]");
        }
      }
    this.isClosed = false;
    }

  /**
   * An entry written to the temp zip in this write session can be neither written again nor
   * dropped there, so that session is committed and a new one begun, whose close() skips the name.
   */
  private final void commitIfWritten (final String file) throws IOException
    {
    if (this.updated.contains(file) && this.content.contains(file))
      {
      this.switchMode();
      this.switchMode();
      }
    }

  private final void writeEntry (final String path, final InputStream data, final long time) throws IOException
    {
    // Entries are written to a tmp file that replaces the archive on close()

    final BufferedInputStream fd = new BufferedInputStream(data);
    // Each entry is deflated with the stream's default method. Size and CRC are filled in
    // afterwards, since DEFLATED entries allow that.
    final ZipEntry zf = new ZipEntry(path);
    zf.setTime(time);
    this.tmpFile.putNextEntry(zf); // Writes a header
    this.crc32.reset();
    int nBytes;
    long nTotal = 0;
    while ((nBytes = fd.read(this.buffer)) > -1)
      {
      this.tmpFile.write(this.buffer, 0, nBytes);
      this.crc32.update(this.buffer, 0, nBytes);
      nTotal += nBytes;
      }
    zf.setSize(nTotal);
    // The size and CRC are set on the entry after its data. For a DEFLATED entry ZipOutputStream
    // checks them against the values it computed itself when the entry is closed.
    zf.setCrc(this.crc32.getValue());
    this.tmpFile.closeEntry(); // "Closes" the entry (writes finishing details?)
    // The caller's stream is closed here. close() then closes it again, which has no effect on a
    // ZipFile entry stream.
    fd.close();
    }
  
  private boolean               isClosed = true;
  private boolean               inWriteMode;
  private PrintWriter           log;
  private byte[]                buffer = new byte[4096];
  private ZipFile               zipFile;
  private File                  zipName;
  private ArchiveContent        content;
  /**
   * The names of entries added or removed since write mode began. close() skips these names when
   * copying the original archive.
   */
  private ArrayList             updated = new ArrayList(); // List of updates to trigger old entries to be skipped on close()
  private ZipOutputStream       tmpFile;
  private File                  tmpName;
  private CRC32                 crc32 = new CRC32();
  }
