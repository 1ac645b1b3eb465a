package com.solvora.archive;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/** This class implements a factory for access to any actual Archive implementation.<br>
    <br>
    Instantiate the class with the names of the Archive implementation classes to be
    used (or the built-in default set), then use the open() or create() methods to
    obtain Archives. Errors thrown while loading or instantiating the named classes
    may be gathered into a list given to the constructor.<br>
 */

public class ArchiveFactory
    {
    /**
     * Probe instances, used only to ask isRecognizedData/isRecognizedName and to supply a class
     * for new instances. They are never opened, so one factory can serve any number of archives.
     */
    private Archive[] implementations;
    
    /** Sets up the names of all available Archive implementations.
        If 'null' is passed, then a built-in default set of Archives is used.
        If a non-Archive class is listed, it is not used.
    
        @param archiveClassNames set of the full-qualified names of classes extending and implementing Archive
        @param errorHandler  if not null, cannot access classes log the Exception object, else just discard the error
     */
    private void init(String[] archiveClassNames, ArrayList errorHandler)
        {
        // The order is significant: open() and create() take the first implementation that answers
        // yes. More specific formats come before the more general ones listed at the end.
        if (archiveClassNames==null)
            archiveClassNames = new String[] {
                                     "com.solvora.archive.Combo"
                                    ,"com.solvora.archive.Zip"
                                    ,"com.solvora.archive.TAR"
                                    ,"com.solvora.archive.LHA"
                                    ,"com.solvora.archive.LZX"
                                    ,"com.solvora.archive.HTTP"
                                    ,"com.solvora.archive.FTP"
                                    ,"com.solvora.archive.Dir"
                                    };
        
        ArrayList trial = new ArrayList();
        for (int i=0; i<archiveClassNames.length; i++)
            {
            try
                {
                Class classInstance;
                Object objectInstance;
                
                // Loading or instantiation failures are Throwables, including a missing class, no
                // public no-arg constructor, or an initializer error. All of them are caught
                // below, so one bad name only drops that entry.
                classInstance = Class.forName( archiveClassNames[i] );
                // The cast runs before the instanceof test. A class that is not an Archive
                // therefore ends up in errorHandler as a ClassCastException rather than being
                // skipped silently.
                objectInstance = (Archive) classInstance.newInstance();
                
                if (objectInstance instanceof Archive)
                    trial.add( objectInstance );
                }
            catch (Throwable th)
                {
                if (errorHandler!=null)
                    errorHandler.add( th );
                }
            }
        
        // A factory with no implementations could never open or create anything, so construction
        // fails at once instead of every later call returning null.
        if (trial.isEmpty())
            throw new IllegalStateException( "The given Properties named no existing/instantiable/accessible implementation-extension of the com.solvora.Archive class. Opening or creating archives can therefore never succeed." );
            
        implementations = new Archive[ trial.size() ];
        trial.toArray( implementations );
        }
    
    /** Tries each implementation in turn and opens the archive with the first
        one that recognizes its data. Failures are not thrown but reported to the
        errorHandler, if given; returns 'null' if no implementation opened the archive.
        This method tries all implementations, so it may cause a noticable lag; an
        alternative is to directly instantiate one of the implementations of Archive.
     */
    public final Archive open(File filename, PrintWriter errorHandler)
        {
        // Only null is rejected here. Nonexistent or unreadable files are left to each
        // implementation's isRecognizedData.
        if (filename==null)
            throw new IllegalArgumentException( "Cannot open a null archive file" );
        
        return open( filename.toString(), errorHandler );
        }
    
    /** Opens the archive with the first implementation that recognizes its data;
        returns 'null' if none does.
     */
    public final Archive open(File filename)
        {
        return open( filename, null );
        }
    
    /** Tries each implementation in turn and opens the archive with the first
        one that recognizes its data. Failures are not thrown but reported to the
        errorHandler, if given; returns 'null' if no implementation opened the archive.
     */
    public final Archive open(String filename, PrintWriter errorHandler)
        {
        if (filename==null)
            throw new IllegalArgumentException( "Cannot open a null archive file" );
        
        // Implementations are tried in init() order and the first that recognizes the data wins.
        // Later implementations are not consulted, even if they would also match.
        for (int i=0; i<implementations.length; i++)
            {
            try
                {
                if (implementations[i].isRecognizedData( filename ))
                    {
                    // A fresh instance is built from the probe's class so the probe stays
                    // unopened. Each returned Archive is then independent of every other one this
                    // factory hands out.
                    Archive arch = (Archive) implementations[i].getClass().newInstance();
                    // The new instance is returned only if it opened; else no archive is.
                    return arch.open( filename, errorHandler ) ? arch : null;
                    }
                else if (errorHandler!=null)
                    errorHandler.println( "DEBUG: " + implementations[i].getClass().getName() + " does not recognize data in '" + filename + "'" );
                }
            catch (Throwable th)
                {
                if (errorHandler!=null)
                    errorHandler.println( "DEBUG: " + implementations[i].getClass().getName() + ": " + th.getMessage() );
                }
            }
        
        return null;
        }
    
    /** Opens the archive with the first implementation that recognizes its data;
        returns 'null' if none does.
     */
    public final Archive open(String filename)
        {
        return open( filename, null );
        }
    
    /** Creates the archive with the first implementation that recognizes its name;
        returns 'null' if none does.
     */
    public final Archive create(String filename, PrintWriter errorHandler)
        {
        if (filename==null)
            throw new IllegalArgumentException( "Cannot create a null archive file" );
        
        // The String form is wrapped in a File so that both overloads share one loop. By contrast,
        // open() converts in the other direction.
        return create( new File(filename), errorHandler );
        }
    
    /** Creates the archive with the first implementation that recognizes its name;
        returns 'null' if none does.
     */
    public final Archive create(String filename)
        {
        return create( filename, null );
        }
    
    /** Tries each implementation in turn and creates the archive with the first
        one that recognizes its name. Failures are not thrown but reported to the
        errorHandler, if given; returns 'null' if no implementation created the archive.
     */
    public final Archive create(File filename, PrintWriter errorHandler)
        {
        if (filename==null)
            throw new IllegalArgumentException( "Cannot create a null archive file" );
        
        String name = filename.toString();
        for (int i=0; i<implementations.length; i++)
            {
            try
                {
                // Creation uses the name only, because the target need not exist yet. The
                // extension, or the URL form, therefore decides the format.
                if (implementations[i].isRecognizedName( name ))
                    {
                    // As in open(), the probe stays untouched and a new instance receives
                    // create().
                    Archive arch = (Archive) implementations[i].getClass().newInstance();
                    arch.create( filename, errorHandler );
                    
                    return arch;
                    }
                else if (errorHandler!=null)
                    errorHandler.println( "DEBUG: " + implementations[i].getClass().getName() + " does not recognize type of '" + name + "'" );
                }
            catch (Throwable th)
                {
                if (errorHandler!=null)
                    errorHandler.println( "DEBUG: " + implementations[i].getClass().getName() + ": " + th.getMessage() );
                }
            }
        
        return null;
        }
    
    /** Creates the archive with the first implementation that recognizes its name;
        returns 'null' if none does.
     */
    public final Archive create(File filename)
        {
        return create( filename, null );
        }
    
    /** Constructs an ArchiveFactory using default list of available Archive implementations.
     */
    public ArchiveFactory()
        {
        // The casts select the (String[], ArrayList) constructor. A bare null would be ambiguous
        // with the (Properties, ArrayList) overload.
        this( (String[]) null, (ArrayList) null );
        }
    
    /** Constructs an ArchiveFactory using default list of available Archive implementations.
        
        @param errorHandler  if not null, cannot access classes log the Exception object, else just discard the error
     */
    public ArchiveFactory(ArrayList errorHandler)
        {
        this( (String[]) null, errorHandler );
        }
    
    /** Constructs an ArchiveFactory using a specified list of available Archive implementations.
        
        @param archiveClassNames set of the full-qualified names of classes extending and implementing Archive
        @param errorHandler  if not null, cannot access classes log the Exception object, else just discard the error
     */
    public ArchiveFactory(String[] archiveClassNames, ArrayList errorHandler)
        {
        init( archiveClassNames, errorHandler );
        }
    
    /** Constructs an ArchiveFactory using a list of available Archive implementations taken from
        the property names that start with "archive-implementation.".
        
        @param properties        the Properties whose names are examined
        @param errorHandler      if not null, cannot access classes log the Exception object, else just discard the error
     */
    public ArchiveFactory(Properties properties, ArrayList errorHandler)
        {
        if (properties!=null)
            {
            ArrayList trial = new ArrayList();
            Enumeration propertyNames = properties.keys();
            while (propertyNames.hasMoreElements())
                {
                String name = (String) propertyNames.nextElement();
                // The class name is what follows the "archive-implementation." prefix. Only the
                // keys are read, never the values.
                if (name.startsWith("archive-implementation."))
                    trial.add( name.substring( "archive-implementation.".length() ) );
                }
            
            String[] archiveNames = new String[ trial.size() ];
            trial.toArray( archiveNames );
            
            init( archiveNames, errorHandler );
            return;
            }
        
        init( null, errorHandler );
        }
    
    }
