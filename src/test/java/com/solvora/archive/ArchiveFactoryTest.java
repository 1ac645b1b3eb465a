/*
 * Checks how ArchiveFactory picks an Archive implementation. It covers the class list it loads,
 * which can come from its defaults, an explicit name list or properties, and how failed loads are
 * collected in an optional error list. It also checks when open and create return Zip, Dir or
 * null.
 */
package com.solvora.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveFactoryTest
    {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    @Test
    public void defaultFactoryPicksZipOrDir() throws Exception
        {
        ArrayList errors = new ArrayList();
        // Each default class that cannot be loaded goes into errors rather than being thrown, so
        // the factory still works with the classes it found.
        ArchiveFactory factory = new ArchiveFactory(errors);
        // Combo, TAR, LHA, LZX, HTTP and FTP are named by default but not part of the project.
        assertEquals(6, errors.size());
        assertTrue(errors.get(0) instanceof ClassNotFoundException);
        
        File zip = ArchiverTest.writeZip(tmp.newFile("in.war"), "a.txt", "A");
        // The name ends in .war, yet Zip opens it, so open judges by the data rather than the
        // name.
        Archive arch = factory.open(zip);
        assertEquals(Zip.class, arch.getClass());
        assertEquals("a.txt", arch.getNames().nextElement());
        arch.close();
        
        arch = factory.open(tmp.getRoot().getPath());
        assertEquals(Dir.class, arch.getClass());
        arch.close();
        
        StringWriter log = new StringWriter();
        // When no implementation recognizes the data, open returns null and logs one DEBUG line
        // for each implementation it tried.
        assertNull(factory.open(ArchiverTest.writeFile(tmp.newFile("plain.txt"), "text"), new PrintWriter(log, true)));
        assertTrue(log.toString(), log.toString().contains("DEBUG: com.solvora.archive.Zip does not recognize data in '"));
        assertTrue(log.toString(), log.toString().contains("DEBUG: com.solvora.archive.Dir does not recognize data in '"));
        
        // Create chooses by extension, and the upper-case JAR shows that the match ignores case.
        arch = factory.create(new File(tmp.getRoot(), "new.JAR"));
        assertEquals(Zip.class, arch.getClass());
        arch.close();
        assertTrue(new File(tmp.getRoot(), "new.JAR").exists());
        
        arch = new ArchiveFactory().create(tmp.getRoot().getPath());
        assertEquals(Dir.class, arch.getClass());
        arch.close();
        
        assertNull(factory.create(new File(tmp.getRoot(), "new.txt")));
        }
    
    @Test
    public void namedClassesOnly() throws Exception
        {
        ArrayList errors = new ArrayList();
        // Errors follow the order of the names: String loads but is not an Archive, and None
        // cannot be found.
        ArchiveFactory factory = new ArchiveFactory(new String[] { "com.solvora.archive.Dir", "java.lang.String", "com.solvora.archive.None" }, errors);
        assertEquals(2, errors.size());
        assertTrue(errors.get(0) instanceof ClassCastException);
        assertTrue(errors.get(1) instanceof ClassNotFoundException);
        
        // With Dir as the only class, a real zip is not recognized and no .zip can be created.
        assertNull(factory.open(ArchiverTest.writeZip(tmp.newFile("in.zip"), "a.txt", "A")));
        assertNull(factory.create(new File(tmp.getRoot(), "new.zip")));
        assertEquals(Dir.class, factory.open(tmp.getRoot()).getClass());
        }
    
    @Test
    public void classesFromPropertyNames() throws Exception
        {
        File zip = ArchiverTest.writeZip(tmp.newFile("in.zip"), "a.txt", "A");
        Properties properties = new Properties();
        // Only keys prefixed archive-implementation. name classes, and their values are unused.
        properties.setProperty("archive-implementation.com.solvora.archive.Dir", "");
        properties.setProperty("other.com.solvora.archive.Zip", "");
        ArchiveFactory factory = new ArchiveFactory(properties, null);
        assertEquals(Dir.class, factory.open(tmp.getRoot()).getClass());
        assertNull(factory.open(zip));
        
        // Null properties fall back to the default list, and a null error list is accepted.
        assertEquals(Zip.class, new ArchiveFactory((Properties) null, null).open(zip).getClass());
        }
    
    @Test(expected = IllegalStateException.class)
    public void noUsableClassIsRefused()
        {
        // With no usable class, the constructor throws rather than building an empty factory.
        new ArchiveFactory(new String[] { "java.lang.String" }, null);
        }
    }
