/*
 * Command-line front end to the archive classes. `main` reads the first non-empty argument as a
 * cluster of option letters, the next argument as the archive and any further arguments as files.
 * It then gets an `Archive` from `ArchiveFactory`: it opens the archive by its data for listing,
 * extracting or appending, and creates it by its name otherwise. Every entry is printed as a date,
 * size and name line through `getDisplayLine`. Extraction goes through `getExtractFile`, which
 * rejects entries that would land outside the current directory.
 */
package com.solvora.archive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;

/** This class performs a thin layer on top of the com.solvora.archive classes to
    provide command-line access.<br>
 */

class Archiver
    {
    /**
     * Operation codes; `NOTHING` means no operation letter has been seen yet, and a second
     * operation letter is rejected.
     */
    private static final byte NOTHING    = -1;
    private static final byte OP_TYPEOUT =  0;
    private static final byte OP_EXTRACT =  1;
    private static final byte OP_CREATE  =  2;
    private static final byte OP_APPEND  =  3;
    
    /**
     * Groups digits by thousands, e.g. 1234567 is printed as "1,234,567"; the callers right-align
     * such text in a 13-character column.
     */
    private static final DecimalFormat numericFormat  = new DecimalFormat("#,###,###,###");
    
public static final void main(String[] sargs)
    {
    // With fewer than two arguments the command and the archive name cannot both be present, so
    // only the usage text is printed.
    if (sargs.length<2)
        {
        System.out.println("Archiver 2.0\n" +
                           "Copyright \u00a9 Example Software\n" +
                           "All rights reserved\n" +
                           "\n" +
                           "Usage: java -jar archiver.jar  cmd  archivefile  [ files ]\n" +
                           "    cmd:     t   typeout the contents of the archive\n" +
                           "             c   create a new archive (overwrite existing archive)\n" +
                           "             a   append files to an existing archive\n" +
                           "             x   extract contents of archive\n" +
                           "             v   verbose; multiple 'v' will increase verbosity\n");
        return;
        }
    
    byte op          = NOTHING;
    int verbosity    = 0;
    File tarFile     = null;
    ArrayList files  = null;
    int filePos      = 0;
    
    boolean processingCommands = true;
    // Only the first non-empty argument is parsed as options. For example, "-cv out.zip a.txt
    // b.txt" gives create, verbosity 1, archive out.zip and the files a.txt and b.txt.
    for (filePos=0; filePos<sargs.length; filePos++)
        {
        String arg = sargs[filePos];
        if (arg.length()==0)
            continue;
        
        if (processingCommands)
            {
            boolean quit = false;
            
            // The leading dash is optional, so "tv" and "-tv" are read the same way.
            int pos = (arg.charAt(0)=='-') ? 1 : 0;
            while (pos<arg.length())
                {
                char c = arg.charAt(pos++);
                switch (c)
                    {
                    case 'c':
                        if (op==NOTHING)
                            op = OP_CREATE;
                        else
                            {
                            System.out.println("ERROR: Only one of the letters 't', 'c', 'a', 'x' may be used");
                            quit = true;
                            }
                        break;
                    
                    case 'a':
                        if (op==NOTHING)
                            op = OP_APPEND;
                        else
                            {
                            System.out.println("ERROR: Only one of the letters 't', 'c', 'a', 'x' may be used");
                            quit = true;
                            }
                        break;
                    
                    case 't':
                        if (op==NOTHING)
                            op = OP_TYPEOUT;
                        else
                            {
                            System.out.println("ERROR: Only one of the letters 't', 'c', 'a', 'x' may be used");
                            quit = true;
                            }
                        break;
                    
                    case 'x':
                        if (op==NOTHING)
                            op = OP_EXTRACT;
                        else
                            {
                            System.out.println("ERROR: Only one of the letters 't', 'c', 'a', 'x' may be used");
                            quit = true;
                            }
                        break;
                    
                    case 'v':
                        verbosity++;
                        break;
                    
                    case 'z':
                        System.out.println("WARNING: tar may use this option (z) but not this program; ignoring this option");
                        break;
                    
                    case 'f':
                        System.out.println("WARNING: tar may use this option (f) but not this program; ignoring this option");
                        break;
                    
                    // An unknown letter is reported but does not set `quit`, so the run continues
                    // with the letters that were understood.
                    default:
                        System.out.println("ERROR: Command not understood: '" + arg.charAt(pos-1) + "'");
                    }
                }
            
            if (op==NOTHING)
                System.out.println("ERROR: Need exactly one operand 't', 'c', 'a', 'x' to typeout, create, append, or extract files");
            
            // A second operation letter or a missing operation stops the program here, before
            // anything is created, changed or listed.
            if (quit || op==NOTHING)
                return;
            
            processingCommands = false;
            }
        else
            {
            if (tarFile==null)
                tarFile = new File(arg);
            else 
                {
                if (files==null)
                    files = new ArrayList();
                files.add(arg);
                }
            }
        }
    
    // Reached when nothing follows the option argument except empty strings.
    if (tarFile==null)
        {
        System.out.println("Need to have the name of an archive file to process");
        return;
        }
    
    Archive arch = null;
    try
        {
        ArchiveFactory archFactory = new ArchiveFactory();
        // With 'v' the DEBUG lines of the factory and the archive are printed.
        PrintWriter log = (verbosity>0) ? new PrintWriter(System.out, true) : null;
        
        // Listing and extracting both need an existing archive, so the factory picks an
        // implementation by inspecting the archive's data.
        if (op==OP_TYPEOUT || op==OP_EXTRACT)
            {
            arch = archFactory.open( tarFile, log );
            
            if (arch==null)
                {
                System.out.println("ERROR: The archive is not a recognized collection of files");
                return;
                }
        
            Enumeration entries = arch.getNames();
            // A null enumeration ends the run before the table header is printed; the finally
            // block still closes the archive.
            if (entries==null)
                return;
            
            long startTime = -1L;
            long endTime   = -1L;
            
            StringBuffer msg = new StringBuffer();
            System.out.println("Date of file in archive           File size  File name");
            System.out.println("----------------------------  -------------  ----------------------------------");
            
            long totalSize   = 0L;
            int countEntries = 0;
            // One 16 KiB copy buffer is reused for every extracted entry.
            byte[] iobuffer = new byte[16 * 1024];
            
            if (op==OP_EXTRACT)
                {
                startTime   = System.currentTimeMillis();
                
                while (entries.hasMoreElements())
                    {
                    String entryName = (String) entries.nextElement();
                    countEntries++;
                    
                    long size = getDisplayLine(msg, arch, entryName);
                    totalSize += size;
                    
                    // The line is printed without a newline so that the outcome follows on the
                    // same line: an empty line on success, or an error that starts with a line
                    // break.
                    System.out.print(msg.toString());
                    System.out.flush();
                    
                    try
                        {
                        // Rejected paths throw here, so the catch below reports them and the loop
                        // goes on with the next entry.
                        File outFile = getExtractFile(entryName);
                        File fPath   = outFile.getParentFile();
                        // Parent folders are made first, because the output stream cannot create
                        // missing directories.
                        if (fPath!=null)
                            fPath.mkdirs();
                        
                        // A directory entry only makes its folder. The streams of a file entry
                        // are closed however the copy ends.
                        if (arch.isDirectory(entryName))
                            outFile.mkdirs();
                        else
                            try (BufferedInputStream tarStream  = new BufferedInputStream(arch.getInputStream(entryName));
                                 BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile)))
                                {
                                int readSize;
                                while ((readSize=tarStream.read(iobuffer))>-1)
                                    {
                                    outStream.write(iobuffer, 0, readSize);
                                    }
                                }
                        System.out.println("");
                        }
                    catch (IOException ioexc)
                        {
                        // A failing entry is reported and skipped; the remaining entries are still
                        // extracted.
                        System.out.println("\nERROR: " + ioexc);
                        }
                    }
                
                endTime     = System.currentTimeMillis();
                }
            else
                {
                while (entries.hasMoreElements())
                    {
                    String entryName = (String) entries.nextElement();
                    countEntries++;
                    
                    long size = getDisplayLine(msg, arch, entryName);
                    totalSize += size;
                    
                    System.out.println(msg.toString());
                    }
                }
            
            System.out.println("----------------------------  -------------  ----------------------------------");
            System.out.print  ("                              ");
            // Pads the total on the left to the same 13 columns as the size column of each entry
            // line.
            String archSize = numericFormat.format(totalSize);
            for (int i=archSize.length(); i<13; i++)
                System.out.print(' ');
            System.out.print(archSize);
            System.out.print("  ");
            System.out.print(countEntries);
            System.out.print(" file");
            // Adds the plural "s" for every count other than one, e.g. "1 file" but "0 files" or
            // "3 files".
            System.out.println(countEntries==1 ? "" : "s");
            
            // The rate is printed only after an extraction, where startTime was set, and only when
            // some data was counted. For example, 2048000 bytes in 2000 ms gives 2000/2 = 1000
            // k/sec. A time under 1 ms counts as 1 ms.
            if (startTime>-1 && totalSize>0)
                {
                NumberFormat kpersec = new DecimalFormat("#.##");
                System.out.println("Extracted " + kpersec.format(totalSize/1024./(Math.max(1L, endTime-startTime)/1000.)) + " k/sec " +
                    "in " + getHumanTime(endTime-startTime));
                }
            }
        
        else if (files!=null && !files.isEmpty())
            {
            // Appending needs an existing archive, found by its data; creating lets the factory
            // pick an implementation by the file name alone.
            if (op==OP_APPEND)
                {
                if ((arch = archFactory.open( tarFile, log ))==null)
                    {
                    System.out.println("ERROR: The archive is not a recognized collection of files");
                    return;
                    }
                
                else if (!arch.isMultimodeCapable())
                    System.out.println("NOTE: The Archive implementation is not capable of arbitrarily mixed read/write operations.");
                }
            else
                {
                if ((arch = archFactory.create( tarFile, log ))==null)
                    {
                    System.out.println("ERROR: The is not recognized as an archive that can be created");
                    return;
                    }
                }
            
            int countFiles = files.size();
            for (int i=0; i<countFiles; i++)
                {
                String filename = (String) files.get(i);
                System.out.print("Adding '" + filename + "'");
                System.out.flush();
                
                try
                    {
                    // Each file is stored under the exact name given on the command line. A
                    // failure for one file is reported and the loop moves on to the next.
                    arch.add(filename, new File(filename));
                    System.out.println("");
                    }
                catch (IOException ioexc)
                    {
                    System.out.println("  Not found or not accessible!");
                    }
                }
            
            // After the files are added, the entries of the archive are listed so the user can see
            // what it now holds.
            Enumeration entries = arch.getNames();
            StringBuffer msg = new StringBuffer();
            while (entries.hasMoreElements())
                {
                String entryName = (String) entries.nextElement();
                getDisplayLine(msg, arch, entryName);
                System.out.println(msg.toString());
                }
            }
        else
            System.out.println("ERROR: No files to add? A list of one or more files must be given after the archive name.");
        
        // Closing here and setting the reference to null keeps the finally block from closing the
        // archive a second time.
        if (arch!=null)
            {
            arch.close();
            arch = null;
            }
        }
    
    catch (IOException ex)
        {
        System.out.println("ERROR: " + ex);
        }
    
    finally
        {
        // Closes an archive left open by an early return or an exception; a failure to close at
        // this point is ignored.
        if (arch!=null)
            {
            try
                {
                arch.close();
                arch = null;
                }
            
            catch (IOException iocfinal)
                {
                }
            }
        }
    }

/**
 * Both paths are made canonical so that "." and ".." segments are resolved before the prefix test.
 * The separator is appended so that a base like "/data/a" does not accept "/data/ab/x". An entry
 * such as "../x" resolves outside the base and throws; an entry that resolves to the base itself
 * also fails the test.
 */
private static final File getExtractFile(String entryName)
throws IOException
    {
    File baseDir = new File(".").getCanonicalFile();
    File outFile = new File(baseDir, entryName).getCanonicalFile();
    String basePath = baseDir.getPath();
    if (!basePath.endsWith(File.separator))
        basePath += File.separator;
    if (!outFile.getPath().startsWith(basePath))
        throw new IOException("Entry '" + entryName + "' lies outside the extraction directory");
    return outFile;
    }

/**
 * Splits milliseconds into hours, minutes, seconds and leftover milliseconds. For example, 3723004
 * gives 1 h, a remainder of 123004 that gives 2 m, then 3004 that gives 3 s and 4 ms, printed as
 * "1 h 2 m 3.004 s". A negative input gives "n/a" and zero gives "0.0 s".
 */
private static final String getHumanTime(long ms)
    {
    if (ms<0)
        return "n/a";
    
    StringBuffer sb = new StringBuffer();
    long x;
    
    long h  = (x = ms  ) / 3600000L;
    long m  = (x = x%3600000L) / 60000L;
    long s  = (x = x%60000L) / 1000L;
    long ms2 = x%1000L;
    
    if (h>0L)
        sb.append(h + " h ");
    if (m>0L)
        sb.append(m + " m ");
    
    // Milliseconds are zero-padded to three digits, so 45 ms becomes "0.045 s". A value of exactly
    // 60000 gives "1 m " with no seconds part.
    if (s>0L || ms2>0L)
        if (s>0L)
            {
            sb.append(s);
            if (ms2>0L)
                sb.append("." + 
                    ((ms2<10)  ? "00" 
                                :(ms2<100) ? "0" 
                                :"") + ms2 + " s");
            else
                sb.append(" s");
            }
        else
            sb.append("0." +
                ((ms2<10)  ? "00" 
                            :(ms2<100) ? "0" 
                            :"") + ms2 + " s");
    else
        if (h==0 && m==0 && s==0)
            sb.append("0.0 s");
    
    return sb.toString();
    }

/**
 * Clears and refills the shared buffer with one table row: the entry date, the size right-aligned
 * in 13 columns, then the name. It returns the size so that callers can add it to their totals. A
 * null date is appended as the text "null".
 */
private static final long getDisplayLine(StringBuffer sb, Archive arch, String entryName)
throws IOException
    {
    sb.setLength(0);
    
    sb.append(arch.getDate(entryName));
    sb.append("  ");
    
    long entSize = arch.getSize(entryName);
    String entText = numericFormat.format(entSize);
    for (int k=entText.length(); k<13; k++)
        sb.append(' ');
    sb.append(entText);
    sb.append("  ");
    sb.append(entryName);
    
    return entSize;
    }

}
