/*
 * Checks Zip through the Archive interface. It covers writing from streams, files and folders,
 * then reading in the same session, where writes may follow reads. It checks removing or rewriting
 * a name before close, and reopening the file. An empty archive must open again, and a closed
 * archive must refuse further use.
 */
package com.solvora.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest
    {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    /**
     * Wraps a string as UTF-8 bytes, for feeding add.
     */
    static InputStream data(String s)
        {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
        }
    
    static String content(Archive arch, String name) throws Exception
        {
        // The stream is closed after reading, so repeated reads leave no entry open.
        InputStream in = arch.getInputStream(name);
        String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        return s;
        }
    
    static List names(Archive arch) throws Exception
        {
        return Collections.list(arch.getNames());
        }
    
    @Test
    public void writeReadMixedAndReopen() throws Exception
        {
        File src = tmp.newFolder("src");
        ArchiverTest.writeFile(new File(src, "top.txt"), "top");
        ArchiverTest.writeFile(new File(src, "sub/deep.txt"), "deep");
        File one = ArchiverTest.writeFile(tmp.newFile("one.txt"), "one");
        File zipFile = new File(tmp.getRoot(), "t.zip");
        
        Archive zip = new ArchiveFactory().create(zipFile);
        // The leading slash is dropped, so the entry is stored as s.txt.
        zip.add("/s.txt", data("stream"));
        zip.add("f.txt", one);
        zip.addDir("flat", src, false);
        // Zip lists entries in the order they were added, unlike Dir.
        assertEquals(List.of("s.txt", "f.txt", "flat/top.txt"), names(zip));
        
        // reads switch the archive to the data written so far
        assertEquals("stream", content(zip, "s.txt"));
        assertEquals(3L, zip.getSize("f.txt"));
        // The date is only checked to fall within a minute of now.
        assertTrue(Math.abs(zip.getDate("f.txt").getTime() - System.currentTimeMillis()) < 60000L);
        assertFalse(zip.isDirectory("flat/top.txt"));
        try
            {
            // Asking for a name that is not there throws FileNotFoundException rather than
            // returning a size.
            zip.getSize("none.txt");
            fail();
            }
        catch (FileNotFoundException expected)
            {
            }
        
        // and writes after reads go on in the same archive
        zip.addDir("rec", src, true);
        zip.remove("s.txt");
        File out = new File(tmp.getRoot(), "out.txt");
        assertEquals(4L, zip.extract("rec/sub/deep.txt", out));
        assertEquals("deep", ArchiverTest.read(out));
        zip.close();
        
        Archive again = new ArchiveFactory().open(zipFile);
        List expected = List.of("f.txt", "flat/top.txt", "rec/sub/deep.txt", "rec/top.txt");
        List got = names(again);
        // The reopened names are sorted before comparing, so the test does not depend on their
        // order. s.txt is gone because it was removed before close.
        Collections.sort(got);
        assertEquals(expected, got);
        assertEquals("one", content(again, "f.txt"));
        assertEquals("top", content(again, "rec/top.txt"));
        again.close();
        }
    
    @Test
    public void nameWrittenAgainInOneWriteSession() throws Exception
        {
        File zipFile = new File(tmp.getRoot(), "t.zip");
        Archive zip = new ArchiveFactory().create(zipFile);
        zip.add("gone.txt", data("gone"));
        zip.add("kept.txt", data("old"));
        zip.remove("gone.txt");
        zip.add("kept.txt", data("new"));
        zip.close();
        // zipNames lists duplicates too, so a single kept.txt proves the rewrite left one entry
        // and the removed name left none.
        assertEquals(List.of("kept.txt"), ArchiverTest.zipNames(zipFile));
        Archive again = new ArchiveFactory().open(zipFile);
        assertEquals("new", content(again, "kept.txt"));
        again.close();
        }
    
    @Test
    public void archiveWithNoEntriesOpensAgain() throws Exception
        {
        File zipFile = new File(tmp.getRoot(), "empty.zip");
        // Creating and closing with no entries still writes a file that open recognizes as a zip.
        new ArchiveFactory().create(zipFile).close();
        Archive zip = new ArchiveFactory().open(zipFile);
        assertFalse(zip.getNames().hasMoreElements());
        zip.close();
        }
    
    @Test
    public void closedArchiveThrows() throws Exception
        {
        Archive zip = new ArchiveFactory().create(new File(tmp.getRoot(), "t.zip"));
        zip.add("a.txt", data("a"));
        zip.close();
        try
            {
            // After close, reads throw IllegalStateException.
            zip.getInputStream("a.txt");
            fail();
            }
        catch (IllegalStateException expected)
            {
            }
        try
            {
            // A second close throws IllegalStateException as well.
            zip.close();
            fail();
            }
        catch (IllegalStateException expected)
            {
            }
        }
    }
