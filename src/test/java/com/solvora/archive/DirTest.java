/*
 * Checks Dir, which treats a plain folder as an archive whose entry names are paths relative to
 * the root. It tests adding from streams, files and folders, reading entries back, removing them,
 * and reopening the folder. It also checks that names leading outside the root are refused, and
 * that failed copies leave no stream open.
 */
package com.solvora.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirTest
    {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    @Test
    public void directoryAsArchive() throws Exception
        {
        File root = tmp.newFolder("root");
        File src = tmp.newFolder("src");
        ArchiverTest.writeFile(new File(src, "b.txt"), "bb");
        ArchiverTest.writeFile(new File(src, "sub/c.txt"), "c");
        
        Archive dir = new ArchiveFactory().create(root);
        dir.add("z.txt", ZipTest.data("z"));
        // Backslashes and a leading separator are normalized, giving the entry m/n/deep.txt.
        dir.add("\\m\\n\\deep.txt", ZipTest.data("deep"));
        dir.addDir("flat", src, false);
        // With false only the top-level files of src are copied; with true, sub/c.txt comes along
        // as well.
        dir.addDir("rec", src, true);
        dir.add("a.txt", new File(src, "b.txt"));
        // Only files are listed, not folders such as m or rec/sub, and the names come back sorted,
        // not in the order they were added.
        assertEquals(List.of("a.txt", "flat/b.txt", "m/n/deep.txt", "rec/b.txt", "rec/sub/c.txt", "z.txt"), ZipTest.names(dir));
        assertEquals("deep", ArchiverTest.read(new File(root, "m/n/deep.txt")));
        
        // a.txt was copied from b.txt, so its size is the two bytes of bb.
        assertEquals(2L, dir.getSize("a.txt"));
        assertEquals(new File(root, "a.txt").lastModified(), dir.getDate("a.txt").getTime());
        assertTrue(dir.isDirectory("m/n"));
        assertEquals("c", ZipTest.content(dir, "rec/sub/c.txt"));
        File out = new File(tmp.getRoot(), "out.txt");
        // Extract returns the number of bytes it wrote, 4 for deep.
        assertEquals(4L, dir.extract("m/n/deep.txt", out));
        assertEquals("deep", ArchiverTest.read(out));
        
        dir.remove("z.txt");
        assertFalse(new File(root, "z.txt").exists());
        dir.close();
        
        Archive again = new ArchiveFactory().open(root);
        assertEquals(List.of("a.txt", "flat/b.txt", "m/n/deep.txt", "rec/b.txt", "rec/sub/c.txt"), ZipTest.names(again));
        again.close();
        }
    
    @Test
    public void pathOutsideIsRefused() throws Exception
        {
        File root = tmp.newFolder("root");
        Archive dir = new ArchiveFactory().open(root);
        try
            {
            // A name whose path leads above the root makes add throw FileNotFoundException, and
            // nothing is written outside.
            dir.add("../escape.txt", ZipTest.data("x"));
            fail();
            }
        catch (FileNotFoundException expected)
            {
            }
        assertFalse(new File(tmp.getRoot(), "escape.txt").exists());
        }
    
    @Test
    public void failedCopiesCloseTheirStreams() throws Exception
        {
        File root = tmp.newFolder("root");
        File file = ArchiverTest.writeFile(new File(root, "sub/a.txt"), "a");
        Archive dir = new ArchiveFactory().open(root);
        FileInputStream in = new FileInputStream(file);
        try
            {
            // The entry sub is an existing folder, so the copy fails.
            dir.add("sub", in);
            fail();
            }
        catch (FileNotFoundException expected)
            {
            }
        try
            {
            // On a closed FileInputStream, available throws IOException, which is how the test
            // proves that add closed the stream it was given.
            in.available();
            fail("the stream given to add is still open");
            }
        catch (IOException closed)
            {
            }
        
        // Counting the entries of /proc/self/fd gives how many descriptors this JVM has open. An
        // equal count after the failed extract shows it left none open. The check relies on a
        // Linux-style /proc.
        int open = new File("/proc/self/fd").list().length;
        try
            {
            // The target root is a folder, not a file, so extracting onto it fails.
            dir.extract("sub/a.txt", root);
            fail();
            }
        catch (FileNotFoundException expected)
            {
            }
        assertEquals(open, new File("/proc/self/fd").list().length);
        }
    }
