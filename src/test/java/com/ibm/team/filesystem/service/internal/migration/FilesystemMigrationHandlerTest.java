/*
 * Runs old exports through MigrationImport, which drives the migration handler that the host
 * registers, and checks the file items it produces. export builds an Export whose content reader
 * records each requested id in reads and serves bytes from contents. An unknown id makes the
 * reader throw FileNotFoundException. old and oldText add an old file state whose unmapped content
 * helper and timestamp describe text filed under a content id. For 0.6 and 0.7 exports the
 * contents are read, hashed and stored, and 0.6 also gives us-ascii text/plain Java files a Java
 * type. 0.8 and unknown versions leave items as they are, and an unknown version also logs an
 * error.
 */
package com.ibm.team.filesystem.service.internal.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.scm.common.ContentHash;

import standin.Host;
import standin.MigrationImport;
import standin.MigrationImport.Export;
import standin.MigrationImport.OldFileItem;

/** Imports of old exports through the stand-in host, which runs the migration handler that plugin.xml declares. */
public class FilesystemMigrationHandlerTest {

    /**
     * The model namespace that every export built by export declares.
     */
    private static final String OLD_MODEL = "http://www.ibm.com/team/1.0.0/Filesystem";
    /**
     * A fixed timestamp that each old item carries, so tests can check that it becomes the file
     * timestamp.
     */
    private static final Timestamp LAST_MODIFIED = new Timestamp(1200000000000L);

    private Host host;
    /** The old contents of the export by content id, and the ids in the order they were read. */
    private final Map<String, byte[]> contents = new HashMap<>();
    private final List<String> reads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A new host per test, so stored contents and contributions do not carry over between
        // tests.
        host = new Host();
    }

    private Export export(String version) {
        // The import fetches old content by id through this reader, and recording each call lets
        // tests count and order the reads.
        return new Export(version, OLD_MODEL, id -> {
            reads.add(id);
            if (!contents.containsKey(id))
                throw new FileNotFoundException(id);
            return new ByteArrayInputStream(contents.get(id));
        });
    }

    /** An old file state whose "content" helper describes text stored under contentId. */
    private OldFileItem old(Export export, UUID itemId, String name, String type, String encoding, Content.LineDelimiter delimiter,
            long count, String contentId, String text, String predecessorId) {
        Content c = new Content();
        c.setContentType(type);
        c.setCharacterEncoding(encoding);
        c.setLineDelimiter(delimiter);
        c.setLineDelimiterCount(count);
        // The raw length counts chars, which equals the byte count only because the text is stored
        // as US-ASCII.
        c.setRawLength(text.length());
        c.setContentId(UUID.valueOf(contentId));
        // A predecessor id points a version at its previous version's content id; the 0.7 test
        // expects it to become the predecessor hint, the earlier content's hash.
        c.setDeltaPredecessor(predecessorId == null ? null : UUID.valueOf(predecessorId));
        // Filing the bytes here makes them readable through the export's reader under contentId.
        contents.put(contentId, text.getBytes(StandardCharsets.US_ASCII));
        OldFileItem item = new OldFileItem(itemId, name);
        // Content and timestamp sit in the unmapped map under these keys, as on an item that has
        // not been migrated.
        item.unmapped.put("content", c);
        item.unmapped.put("lastModified", LAST_MODIFIED);
        export.items.add(item);
        return item;
    }

    private OldFileItem oldText(Export export, String name, String type, String contentId, String text) {
        // A fresh item id on each call, us-ascii, LF and a count of 2, which fits texts of two
        // LF-terminated lines.
        return old(export, UUID.generate(), name, type, "us-ascii", Content.LineDelimiter.LF, 2, contentId, text, null);
    }

    private FileItem imported(List<IItem> items, int index) {
        return (FileItem) items.get(index);
    }

    /** The content's hash is that of its bytes, under which the repository holds them. */
    private void assertStored(IFileContent content, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // The hash is recomputed from the expected bytes, so content stored under any other hash
        // fails here.
        assertEquals(ContentHash.valueOf(bytes, 0, bytes.length), content.getHash());
        assertArrayEquals(bytes, host.getRepository().content(content.getHash()));
        assertEquals(bytes.length, content.getRawLength());
    }

    @Test
    public void a06ExportGetsTypesFromFileNamesAndItsContentsStored() throws Exception {
        Export export = export("0.6");
        oldText(export, "Main.java", "text/plain", "_c1", "a\nb\n");
        // UTF-8 text/plain keeps its type even with a .java name.
        old(export, UUID.generate(), "notes.java", "text/plain", "UTF-8", Content.LineDelimiter.LF, 1, "_c3", "x\n", null);
        // A count of 5 is given against no delimiter; the import turns it into 0, as asserted
        // below.
        old(export, UUID.generate(), "data.bin", "application/octet-stream", null, Content.LineDelimiter.NONE, 5, "_c4", "\0\1", null);
        List<IItem> items = new MigrationImport(host).run(export);

        assertEquals("text/x-java", imported(items, 0).getContentType());
        assertEquals("only us-ascii text/plain is rewritten", "text/plain", imported(items, 1).getContentType());
        assertStored(imported(items, 0).getContent(), "a\nb\n");
        assertEquals(FileLineDelimiter.LINE_DELIMITER_LF, imported(items, 0).getContent().getLineDelimiter());
        assertEquals(2, imported(items, 0).getContent().getLineDelimiterCount());
        assertEquals(LAST_MODIFIED, imported(items, 0).getFileTimestamp());
        assertEquals(IContext.APPLICATION_MANAGED, imported(items, 0).getContextId());
        FileItem binary = imported(items, 2);
        assertStored(binary.getContent(), "\0\1");
        assertEquals("no delimiters, none counted", 0, binary.getContent().getLineDelimiterCount());
    }

    @Test
    public void a07ExportConvertsContentsButKeepsTypes() throws Exception {
        Export export = export("0.7");
        UUID id = UUID.generate();
        // Two versions of one item id: the second names the first as its predecessor and uses CRLF
        // with a count of 2.
        old(export, id, "Main.java", "text/plain", "us-ascii", Content.LineDelimiter.LF, 1, "_v1", "a\n", null);
        old(export, id, "Main.java", "text/plain", "us-ascii", Content.LineDelimiter.CRLF, 2, "_v2", "a\r\nb\r\n", "_v1");
        List<IItem> items = new MigrationImport(host).run(export);

        assertEquals("text/plain", imported(items, 1).getContentType());
        assertStored(imported(items, 0).getContent(), "a\n");
        FileContent second = (FileContent) imported(items, 1).getContent();
        assertStored(second, "a\r\nb\r\n");
        assertEquals(FileLineDelimiter.LINE_DELIMITER_CRLF, second.getLineDelimiter());
        assertEquals(imported(items, 0).getContent().getHash().toString(), second.getPredecessorHint());
        assertEquals(LAST_MODIFIED, imported(items, 1).getFileTimestamp());
        assertEquals("each content read once to hash it and once to store it", List.of("_v1", "_v1", "_v2", "_v2"), reads);
    }

    /** A 0.8 file state with its SCM content and type already mapped. */
    private void assertLeftAsItIs(String version) throws Exception {
        Export export = export(version);
        OldFileItem old = oldText(export, "Main.java", "text/plain", "_c1", "a\nb\n");
        old.contentType = "text/plain";
        // Setting the mapped type and content makes this state look already migrated; the test
        // then expects the same content object, no timestamp and no reads.
        old.content = host.getRepository().storeContent("a\nb\n".getBytes(StandardCharsets.US_ASCII), "us-ascii", FileLineDelimiter.LINE_DELIMITER_LF);
        FileItem item = imported(new MigrationImport(host).run(export), 0);
        assertEquals("text/plain", item.getContentType());
        assertSame(old.content, item.getContent());
        assertNull(item.getFileTimestamp());
        assertTrue(reads.isEmpty());
    }

    @Test
    public void a08ExportIsLeftAsItIs() throws Exception {
        assertLeftAsItIs("0.8");
    }

    @Test
    public void anUnknownVersionIsLoggedAndLeftAsItIs() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        Logger logger = Logger.getLogger(FilesystemMigrationHandler.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(handler);
        // Parent handlers are switched off so the expected error is captured only here, and they
        // are restored in finally so that other tests log normally.
        logger.setUseParentHandlers(false);
        try {
            assertLeftAsItIs("0.5");
        } finally {
            logger.removeHandler(handler);
            logger.setUseParentHandlers(true);
        }
        assertEquals(1, records.size());
        // The version error arrives as an IllegalStateException whose message names the version.
        assertTrue(records.get(0).getThrown() instanceof IllegalStateException);
        assertTrue(records.get(0).getThrown().getMessage().contains("0.5"));
    }

    @Test
    public void itemsAreTakenOnlyOnceTheImportHasBegun() throws Exception {
        AbstractMigrationHandler handler = null;
        for (Host.Contribution c : host.getContributions())
            if (c.instance instanceof FilesystemMigrationHandler)
                handler = (AbstractMigrationHandler) c.instance;
        // Before beginImport a FileItem with this id is refused; after beginImport with a null
        // argument the same item is taken.
        assertFalse(handler.shouldImportItem("FileItem", "_f1"));
        handler.beginImport(null);
        assertTrue(handler.shouldImportItem("FileItem", "_f1"));
    }

    @Test
    public void contentSharedByTwoVersionsIsStoredOnce() throws Exception {
        Export export = export("0.7");
        oldText(export, "a.txt", "text/plain", "_shared", "a\nb\n");
        // Two items share one content id; two reads here, against four for two distinct contents
        // in the 0.7 test, show the shared bytes are not fetched again for storage.
        oldText(export, "b.txt", "text/plain", "_shared", "a\nb\n");
        List<IItem> items = new MigrationImport(host).run(export);
        assertStored(imported(items, 1).getContent(), "a\nb\n");
        assertEquals(imported(items, 0).getContent().getHash(), imported(items, 1).getContent().getHash());
        assertEquals(List.of("_shared", "_shared"), reads);
    }

    @Test
    public void aContentMissingFromTheExportFailsTheImport() throws Exception {
        Export export = export("0.6");
        oldText(export, "a.txt", "text/plain", "_c1", "a\nb\n");
        // Clearing contents after the item is added leaves its content id unreadable when the
        // import runs.
        contents.clear();
        try {
            new MigrationImport(host).run(export);
            fail("expected a TeamRepositoryException");
        } catch (TeamRepositoryException expected) {
        }
    }
}
