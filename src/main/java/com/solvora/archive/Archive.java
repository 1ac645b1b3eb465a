package com.solvora.archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;

/** This interface specifies methods that must be implemented for any
    particular "kind" of archive programmatic access.
    This interface forms a minimum set of what "archives" can do.
    The ArchiveFactory class picks a suitable implementation for a
    given archive.
 */

public interface Archive
{
    // construction methods -- which throw no exceptions on creation
    
        /** Was it recognized by name?.
            This does NOT access the data by opening the file/URL, but
            uses only the filename or URL to make a decision.
            
            NOTE: Even if it cannot be recognized by name, that does not imply
            that it <u>cannot</u> be recognized by data.
            
            @param name the name of the archive, preferably without wildcards but not necessarily
         */
    public boolean isRecognizedName(String name);
    
        /** Was it recognized by data?.
            This ALWAYS accesses the data to verify
            contents looks like an acceptable type of archive.
            Less likely to be a false positive, but a closed file
            or URL to an inaccessible remote server may cause it to recognize
            the (inaccessible) archive as <u>not be</u> something it <i>might</i> be.
            It is best to have the file or URL in perfect order when calling this method!
            
            NOTE: Even if it cannot be recognized by data, that does not imply
            that it <u>cannot</u> be recognized by filename although, by definition,
            it is not the kind of file or URL target that <u>this</u> implementation
            can handle.
            
            @param location the name of the archive, preferably without wildcards but not necessarily
         */
    public boolean isRecognizedData(String location) throws FileNotFoundException, IOException;
    
        /** Prepares to open an existing archive.
            May be called multiple times -- once for each archive file to open.
            Flags from the previous archive operations are cleared before opening
            a new archive.
         
            If the archive object is not accessible, if access is denied by the OS, or if
            the archive does not exist, then this method will throw a FileNotFoundException.
            Other I/O errors and protocol errors will throw an IOException.
            
            @param fd         the File describing where the archive is (or will be)
            @param outStream  used to report exceptional errors, warnings and notes
            
            @return returns 'true' if the archive was opened, 'false' if it is not recognized.
         */
    public boolean open(File fd, PrintWriter outStream) throws FileNotFoundException, IOException;
    
        /** Prepares to open an existing archive.
            May be called multiple times -- once for each archive file to open.
            Flags from the previous archive operations are cleared before opening
            a new archive.
            
            If the archive object is not accessible, if access is denied by the OS, or if
            the archive does not exist, then this method will throw a FileNotFoundException.
            Other I/O errors and protocol errors will throw an IOException.
            
            @param fd         the File describing where the archive is (or will be)
            
            @return returns 'true' if the archive was opened, 'false' if it is not recognized.
         */
    public boolean open(File fd) throws FileNotFoundException, IOException;
    
        /** Prepares to open an existing archive.
            May be called multiple times -- once for each archive file to open.
            Flags from the previous archive operations are cleared before opening
            a new archive.
            
            If the archive object is not accessible, if access is denied by the OS, or if
            the archive does not exist, then this method will throw a FileNotFoundException.
            Other I/O errors and protocol errors will throw an IOException.
            
            @param archiveName  a String considered to be the name of the archive to be read
            @param outStream    used to report exceptional errors, warnings and notes
            
            @return returns 'true' if the archive was opened, 'false' if it is not recognized.
         */
    public boolean open(String archiveName, PrintWriter outStream) throws FileNotFoundException, IOException;
    
        /** Prepares to open an existing archive.
            May be called multiple times -- once for each archive file to open.
            Flags from the previous archive operations are cleared before opening
            a new archive.
            
            If the archive object is not accessible, if access is denied by the OS, or if
            the archive does not exist, then this method will throw a FileNotFoundException.
            Other I/O errors and protocol errors will throw an IOException.
            
            @param archiveName  a String considered to be the name of the archive to be read
            
            @return returns 'true' if the archive was opened, 'false' if it is not recognized.
         */
    public boolean open(String archiveName) throws FileNotFoundException, IOException;
    
        /** Prepares to create a new (or replacement) archive.
            May be called multiple times -- once for each archive file to open.
            Flags from the previous archive operations are cleared before opening
            a new archive.
            
            If the archive is not known to the implementation, then this method
            throws an IOException. Otherwise, throws a FileNotFoundException if
            access is denied by the OS.
            
            @param fd         the File describing where the archive is (or will be)
            @param outStream  used to report exceptional errors, warnings and notes
         */
    public void create(File fd, PrintWriter outStream) throws IOException;
    
        /** Prepares to create a new (or replacement) archive.
            May be called multiple times -- once for each archive file to open.
            Flags from the previous archive operations are cleared before opening
            a new archive.
            
            If the archive is not known to the implementation, then this method
            throws an IOException. Otherwise, throws a FileNotFoundException if
            access is denied by the OS.
            
            @param fd         the File describing where the archive is (or will be)
         */
    public void create(File fd) throws IOException;
    
        /** Prepares to create a new (or replacement) archive.
            May be called multiple times -- once for each archive file to open.
            Flags from the previous archive operations are cleared before opening
            a new archive.
            
            If the archive is not known to the implementation, then this method
            throws an IOException. Otherwise, throws a FileNotFoundException if
            access is denied by the OS.
            
            @param archiveName  a String considered to be the name of the archive to be created
            @param outStream    used to report exceptional errors, warnings and notes
         */
    public void create(String archiveName, PrintWriter outStream) throws IOException;
    
        /** Prepares to create a new (or replacement) archive.
            May be called multiple times -- once for each archive file to open.
            Flags from the previous archive operations are cleared before opening
            a new archive.
            
            If the archive is not known to the implementation, then this method
            throws an IOException. Otherwise, throws a FileNotFoundException if
            access is denied by the OS.
            
            @param archiveName  a String considered to be the name of the archive to be created
         */
    public void create(String archiveName) throws IOException;
    
    
    // "write" methods -- which may throw exceptions on addition/removal
    
        /** Adds data from an input stream to the archive.
         
            If the entryName already exists, it is an error. This instance
            setting is a method-level setting and is reset if dirty-data is read
            by a subsequent open(file, …) call or create(file, …) call.<br>
            <br>
            NOTE: Given that data sizes may be unknown, and that archive formats
            have excessively diverse reclaimation capability, automatically removing,
            replacing, or even replacing newer with older (presuming a time/date exists)
            is NOT a responsibility given to this API. These responsibilities are
            solely those of the caller.<br>
            <br>
            @param entryName is a String with no starting separators, no ending separators, no wildcards
         */
    public boolean add(String entryName, InputStream dataSource) throws IOException;
    
        /** Adds a file to the archive.
            
            If the entryName already exists, it is an error. This instance
            setting is a method-level setting and is reset if dirty-data is read
            by a subsequent open(file, …) call or create(file, …) call.<br>
            <br>
            NOTE: Given that data sizes may be unknown, and that archive formats
            have excessively diverse reclaimation capability, automatically removing,
            replacing, or even replacing newer with older (presuming a time/date exists)
            is NOT a responsibility given to this API. These responsibilities are
            solely those of the caller.<br>
            <br>
            If a directory is given, no action is taken (other than warnings),
            and no exceptions are thrown. This is NOT the behavior of addDir(...).<br>
            <br>
            @param relFile  the relative filename of the File which needs a "path" prepended to it to identify files
            @param fd       the File to be added to the archive which should have a relative filename
         */
    public boolean add(String relFile, File fd) throws FileNotFoundException, IOException;
    
        /** Adds a directory and (possible) contents to the archive.
            
            If a filename is given, no action is taken (other than warnings),
            and no exceptions are thrown. This is NOT the behavior of add(...).<br>
            <br>
            If the name already exists, it is an error. This instance
            setting is a method-level setting and is reset if dirty-data is read
            by a subsequent open(file, …) call or create(file, …) call.<br>
            <br>
            NOTE: Given that data sizes may be unknown, and that archive formats
            have excessively diverse reclaimation capability, automatically removing,
            replacing, or even replacing newer with older (presuming a time/date exists)
            is NOT a responsibility given to this API. These responsibilities are
            solely those of the caller.<br>
            <br>
            @param dirName   an absolute or relative pathname 
            @param fd        the directory to be added
            @param recursive is true if sub-directories are pursued recursively, is false otherwise
         */
    public boolean addDir(String dirName, File fd, boolean recursive) throws FileNotFoundException, IOException;
    
        /** Removes the named entry from the archive, if that optional feature is available.<br>
            <br>
            For read-only and other implementations where this function is not available,
            remove() <u>may</u> throw an UnsupportedOperationException, or <u>may</u> do nothing
            except possibly output some information to the user. Caller is obligated to protect all uses
            with the result of isWritable().
            
            If the name is not in the archive, it is an error. This instance
            setting is a method-level setting and is reset if dirty-data is read
            by a subsequent open(file, …) call or create(file, …) call.
            
            @param entryName is a String with no starting separators, no ending separators, no wildcards
         */
    public void remove(String entryName) throws FileNotFoundException, IOException;
    
    
    // "read" methods -- which may throw exceptions on every call (even getSize!)
    
        /** Obtains a stream to read the data of a particular entry.
            
            @param entryName the name of the entry that will be read
         */
    public InputStream getInputStream(String entryName) throws FileNotFoundException, IOException;
    
        /** Extracts an entry to a File, the target is overwritten if it exists.
            
            @param entryName the name of the entry that will be read
            @param fd        the filename of the file to extract to
            
            @return returns the number of bytes stored
         */
    public long extract(String entryName, File fd) throws FileNotFoundException, IOException;
    
        /** Obtains the uncompressed size of a particular entry.
            
            @return returns -1L if the entry is in the archive but its size is not known (due to flags set to inhibit that data)
            @return returns the known uncompressed size of an entry in the archive
            
            @param entryName the name of the entry whose uncompressed size is desired
            
            @exception FileNotFoundException an exception of this type is thrown, if the entry is not actually in the archive
         */
    public long getSize(String entryName) throws FileNotFoundException, IOException;
    
        /** Obtains the day/time of a particular entry.
            
            @return returns the known date/time of an entry in the archive
            @return returns 'null' if the entry is in the archive but its date/time is not known (due to flags set to inhibit that data)
         
            @param entryName the name of the entry whose day/time is desired
            
            @exception FileNotFoundException an exception of this type is thrown, if the entry is not actually in the archive
         */
    public Date getDate(String entryName) throws FileNotFoundException, IOException;
    
        /** Obtains the names in the archive. Used for scanning/searching the archive.
            
            @return returns the filenames in the archive, including any path and extension info
         */
    public Enumeration getNames() throws IOException;
    
        /** Is the given entry name a directory?
            
            @return returns 'true' if the named entry is a directory, 'false' otherwise
            @return returns 'false' if the named entry is not in the archive
            
            @param entryName the name of the entry to check
         */
    public boolean isDirectory(String entryName) throws FileNotFoundException, IOException;
    
    
    // archive manipulation methods -- which may throw exceptions on every call
    
        /** Closes the archive.
         */
    public void close() throws IOException;
    
    
    // meta-archive methods -- which throw no exceptions, and which indicate capabilities more than access
    
        /** Is the Archive file state reasonably consistent such that after
            an open(...), read methods can be given a better-than-50% chance
            of success?
         */
    public boolean isReadable();
    
        /** Is the "writable" bit for the Archive file set such that the user
            can effect changes in the Archive, assuming the capability in this
            implementation is actually present for the given state and user
            in the filesystem?
         */
    public boolean isWritable();
    
        /** "Is the Archive implementation capable of arbitrarily mixed
            read/write operations?" Returns 'true' if any number of read
            or write operations (except 'open' and 'create' of course)
            may occur in any order without error. Returns 'false' if
            previous used write method "over-writes" the knowledge state
            of the implementation.
         */
    public boolean isMultimodeCapable();
    
    
    // simple helper methods -- which throw no exceptions
    
        /** Must return the filename passed to open() or create().
            
            @return returns the last file name given as the first parameter in
            an open or create method call. If that invocation used a String,
            it will be exactly the same String, otherwise it will be the
            "toString" of whatever was given in the invocation.
         */
    public String getFilename();
    
}
