/*
 * Tests the command-line archiver end to end. Each test lays out files in a temporary folder and
 * runs the program with one-letter commands: t lists, x extracts, c creates, a appends and v adds
 * debug output. It then checks both the printed report and the files left on disk. The static
 * helpers here write, read and list zips and plain files, and the other archive tests reuse them.
 */
package com.solvora.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs Archiver.main in a child JVM whose current directory is a temporary folder. */
public class ArchiverTest
    {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    /** The date of every entry that writeZip writes. */
    static final long OLD = new GregorianCalendar(2001, 1, 3, 4, 5, 6).getTimeInMillis();
    
    /** Writes a zip whose entries are given as name, content, name, content, ... */
    static File writeZip(File zip, String... namesAndContents) throws IOException
        {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Arguments must come in pairs, so the loop steps by two and reads the content at i+1.
        for (int i=0; i<namesAndContents.length; i+=2)
            {
            ZipEntry ze = new ZipEntry(namesAndContents[i]);
            // Every entry gets the same fixed past time, so a later append that rewrote old
            // entries would change their dates.
            ze.setTime(OLD);
            out.putNextEntry(ze);
            out.write(namesAndContents[i+1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            }
        out.close();
        return zip;
        }
    
    static File writeFile(File file, String content) throws IOException
        {
        // Parent folders are created first, so names like sub/b.txt work without any setup.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
        }
    
    static String read(File file) throws IOException
        {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
    
    /**
     * Lists every entry name, duplicates included, so a name written twice would show up twice.
     */
    static List zipNames(File zip) throws IOException
        {
        ZipFile zf = new ZipFile(zip);
        List names = new ArrayList();
        for (ZipEntry ze : Collections.list(zf.entries()))
            names.add(ze.getName());
        zf.close();
        return names;
        }
    
    /** Runs the program in the folder dir and returns what it printed. */
    static String run(File dir, String... args) throws Exception
        {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        // The classpath is the folder or jar that Archiver was loaded from, so the child JVM runs
        // the same compiled classes as the test.
        command.add(new File(Archiver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        command.add("com.solvora.archive.Archiver");
        Collections.addAll(command, args);
        // Standard error is merged into standard output, so ERROR, NOTE and DEBUG lines all land
        // in the one string the tests search.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a child that prints a lot cannot block
        // on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code must be 0 even in the error cases below, because the program reports
        // mistakes in its text, not its status. The output is the failure message.
        assertEquals(out, 0, p.waitFor());
        return out;
        }
    
    @Test
    public void usageWithFewerThanTwoArguments() throws Exception
        {
        // A single argument is fewer than two, so only the banner and usage text are printed.
        String out = run(tmp.getRoot(), "t");
        assertTrue(out, out.startsWith("Archiver 2.0"));
        assertTrue(out, out.contains("Usage: java -jar archiver.jar"));
        }
    
    @Test
    public void typeoutListsZipAndDirectory() throws Exception
        {
        StringBuilder big = new StringBuilder();
        for (int i=0; i<1234; i++)
            big.append('x');
        writeZip(tmp.newFile("in.zip"), "big.txt", big.toString(), "d/s.txt", "s");
        String out = run(tmp.getRoot(), "t", "in.zip");
        // Sizes are grouped by thousands and right-aligned in a 15-character field. The total line
        // adds 1,234 and 1 to get 1,235 over 2 files.
        assertTrue(out, out.contains("          1,234  big.txt\n"));
        assertTrue(out, out.contains("              1  d/s.txt\n"));
        assertTrue(out, out.contains("          1,235  2 files\n"));
        
        writeFile(new File(tmp.getRoot(), "folder/one.txt"), "one");
        // A leading dash before the command letter is accepted, and a plain folder can be listed
        // like an archive.
        out = run(tmp.getRoot(), "-t", "folder");
        assertTrue(out, out.contains("              3  one.txt\n"));
        assertTrue(out, out.contains("  1 file\n"));
        }
    
    @Test
    public void extractWritesEntriesUnderCurrentDirectory() throws Exception
        {
        // The entry d/ with empty content is a directory entry, and it counts toward the total of
        // 3.
        File zip = writeZip(tmp.newFile("in.zip"), "top.txt", "top", "d/", "", "d/e/deep.txt", "deep");
        File target = tmp.newFolder("target");
        String out = run(target, "x", zip.getPath());
        assertEquals("top", read(new File(target, "top.txt")));
        assertEquals("deep", read(new File(target, "d/e/deep.txt")));
        assertTrue(out, out.contains("  3 files\n"));
        assertTrue(out, out.contains("Extracted "));
        assertFalse(out, out.contains("ERROR"));
        }
    
    @Test
    public void extractRefusesEntryLeadingOutsideAndGoesOn() throws Exception
        {
        // The entry ../x would resolve to the temporary root, one level above target.
        File zip = writeZip(tmp.newFile("in.zip"), "../x", "evil", "ok.txt", "ok");
        File target = tmp.newFolder("target");
        String out = run(target, "x", zip.getPath());
        assertTrue(out, out.contains("ERROR: java.io.IOException: Entry '../x' lies outside the extraction directory"));
        // The refused entry is not written outside target, and the next entry is still extracted.
        assertFalse(new File(tmp.getRoot(), "x").exists());
        assertEquals("ok", read(new File(target, "ok.txt")));
        }
    
    @Test
    public void createWritesZipOrIntoDirectory() throws Exception
        {
        File dir = tmp.getRoot();
        writeFile(new File(dir, "a.txt"), "A");
        writeFile(new File(dir, "sub/b.txt"), "B");
        writeZip(new File(dir, "out.zip"), "old.txt", "old");
        // The out.zip that already exists is replaced, not added to, so old.txt disappears.
        // missing.txt is reported and skipped.
        String out = run(dir, "c", "out.zip", "a.txt", "missing.txt", "sub/b.txt");
        assertTrue(out, out.contains("Adding 'missing.txt'  Not found or not accessible!"));
        assertTrue(out, out.contains("  sub/b.txt\n"));
        assertEquals(List.of("a.txt", "sub/b.txt"), zipNames(new File(dir, "out.zip")));
        
        File folder = tmp.newFolder("folder");
        // When the first operand is an existing folder, c copies the files into it, keeping their
        // relative paths.
        run(dir, "c", "folder", "a.txt", "sub/b.txt");
        assertEquals("A", read(new File(folder, "a.txt")));
        assertEquals("B", read(new File(folder, "sub/b.txt")));
        }
    
    @Test
    public void appendKeepsEntriesAndTheirDates() throws Exception
        {
        File dir = tmp.getRoot();
        File zip = writeZip(new File(dir, "old.zip"), "a.txt", "A", "d/b.txt", "B");
        writeFile(new File(dir, "c.txt"), "C");
        String out = run(dir, "a", "old.zip", "c.txt");
        // The NOTE shows that the zip implementation cannot append in place.
        assertTrue(out, out.contains("NOTE: The Archive implementation is not capable"));
        assertTrue(out, out.contains("  c.txt\n"));
        
        ZipFile zf = new ZipFile(zip);
        // Entries that were already there keep their original dates and content after the append.
        assertEquals(OLD, zf.getEntry("a.txt").getTime());
        assertEquals(OLD, zf.getEntry("d/b.txt").getTime());
        assertEquals("B", new String(zf.getInputStream(zf.getEntry("d/b.txt")).readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("C", new String(zf.getInputStream(zf.getEntry("c.txt")).readAllBytes(), StandardCharsets.UTF_8));
        zf.close();
        }
    
    @Test
    public void verbosePrintsDebugLines() throws Exception
        {
        writeZip(tmp.newFile("in.zip"), "a.txt", "A");
        // The letter v turns on the DEBUG lines, and without it none appear.
        String out = run(tmp.getRoot(), "tv", "in.zip");
        assertTrue(out, out.contains("DEBUG: Archive 'in.zip' contains '1' file"));
        out = run(tmp.getRoot(), "t", "in.zip");
        assertFalse(out, out.contains("DEBUG"));
        }
    
    @Test
    public void mistakesAreReported() throws Exception
        {
        File dir = tmp.getRoot();
        writeFile(new File(dir, "a.txt"), "A");
        
        // Two command letters are an error, and nothing is created.
        String out = run(dir, "tc", "new.zip", "a.txt");
        assertTrue(out, out.contains("ERROR: Only one of the letters 't', 'c', 'a', 'x' may be used"));
        assertFalse(new File(dir, "new.zip").exists());
        
        // An unknown letter is reported, but the valid letter c still runs and builds the zip.
        out = run(dir, "cq", "new.zip", "a.txt");
        assertTrue(out, out.contains("ERROR: Command not understood: 'q'"));
        assertEquals(List.of("a.txt"), zipNames(new File(dir, "new.zip")));
        
        byte[] before = Files.readAllBytes(new File(dir, "new.zip").toPath());
        // With no valid command letter, the program stops before adding anything, and the zip is
        // left byte for byte unchanged.
        out = run(dir, "q", "new.zip", "b.txt");
        assertTrue(out, out.contains("ERROR: Need exactly one operand"));
        assertTrue(Arrays.equals(before, Files.readAllBytes(new File(dir, "new.zip").toPath())));
        assertFalse(out, out.contains("Adding"));
        
        // Create with no files to add is refused without creating the archive.
        out = run(dir, "c", "other.zip");
        assertTrue(out, out.contains("ERROR: No files to add?"));
        assertFalse(new File(dir, "other.zip").exists());
        
        out = run(dir, "t", "a.txt");
        assertTrue(out, out.contains("ERROR: The archive is not a recognized collection of files"));
        }
    }
