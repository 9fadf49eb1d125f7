/*
 * Exercises content export and import through the host's metadata manager service, which works
 * through the provider that the registered factory makes. export writes one file's content into a
 * byte array. properties reads the leading fields back as a string, so tests can compare the
 * recorded text flag, encoding, delimiter and count. An import into a second, fresh host must
 * store the same bytes under the file's content hash. Invalid properties fail the export with a
 * TeamRepositoryException, and an import whose item disagrees with the exported count fails with
 * an IOException and stores nothing.
 */
package com.ibm.team.filesystem.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FileItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.common.internal.Component;

import standin.Host;
import standin.MetadataManager;
import standin.Repository;

/** File contents exported and imported by the stand-in host's metadata manager, through the provider that the registered factory makes. */
public class FilesystemMetadataProviderFactoryTest {

    /**
     * Two LF-terminated lines, so an LF export of this text records a delimiter count of 2.
     */
    private static final byte[] TEXT = "one\ntwo\n".getBytes(StandardCharsets.UTF_8);

    private Host host;
    private Repository repository;
    private Component component;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        repository = host.getRepository();
        component = repository.createComponent("comp");
    }

    private static MetadataManager manager(Host host) {
        // The cast holds only while the host's service for this interface is its MetadataManager
        // type.
        return (MetadataManager) host.getService(IComponentMetadataProviderManagerService.class);
    }

    private FileItem file(byte[] bytes, String encoding, FileLineDelimiter delimiter) {
        return repository.newFile(component.getRootFolder(), "a.txt", repository.storeContent(bytes, encoding, delimiter), "text/plain");
    }

    private byte[] export(FileItem file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        manager(host).exportContent(file, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** The properties of an exported content, as [isText, encoding or null, delimiter value, count]. */
    private static String properties(byte[] export) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(export));
        // The first boolean must be true; the int after it is read only to skip it, and its value
        // is not checked.
        assertTrue(in.readBoolean());
        in.readInt();
        boolean text = in.readBoolean();
        // The encoding string is present only when the text flag is true, so a binary export goes
        // straight to the delimiter int and the long count. For the LF text this gives [true,
        // UTF-8, 1, 2], with LF written as 1.
        return "[" + text + ", " + (text ? in.readUTF() : null) + ", " + in.readInt() + ", " + in.readLong() + "]";
    }

    @Test
    public void aTextFileIsExportedWithItsPropertiesAndImportedElsewhere() throws Exception {
        FileItem file = file(TEXT, "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF);
        byte[] export = export(file);
        assertEquals("[true, UTF-8, 1, 2]", properties(export));

        Host target = new Host();
        // A separate host takes the import, so the bytes read back below can only have come from
        // the exported stream.
        manager(target).importContent(file, new DataInputStream(new ByteArrayInputStream(export)));
        assertArrayEquals(TEXT, target.getRepository().content(file.getContent().getHash()));
    }

    @Test
    public void binaryAndPlatformContentsAreWrittenAsStored() throws Exception {
        // Binary content with no encoding and no delimiter writes false, no encoding string, 0 and
        // 0.
        assertEquals("[false, null, 0, 0]", properties(export(file(new byte[] { 0, 1 }, null, FileLineDelimiter.LINE_DELIMITER_NONE))));
        assertEquals("PLATFORM is stored as LF", "[true, UTF-8, 1, 2]",
                properties(export(file(TEXT, "UTF-8", FileLineDelimiter.LINE_DELIMITER_PLATFORM))));
    }

    @Test
    public void propertiesAreValidatedBeforeTheyAreWritten() throws Exception {
        FileContent content = repository.storeContent(TEXT, "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF);
        // Text content with an LF delimiter but no encoding is the invalid case that the export
        // must refuse.
        content.setCharacterEncoding(null);
        try {
            export(repository.newFile(component.getRootFolder(), "a.txt", content, "text/plain"));
            fail("expected a TeamRepositoryException");
        } catch (TeamRepositoryException expected) {
        }
    }

    @Test
    public void theImportRefusesAWrongDelimiterCount() throws Exception {
        FileItem file = file(TEXT, "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF);
        // The export records a count of 2; the next line changes the item's count to 3, so the
        // import sees a mismatch.
        byte[] export = export(file);
        ((FileContent) file.getContent()).setLineDelimiterCount(3);
        assertRefused(file, export);
    }

    private static void assertRefused(FileItem file, byte[] export) throws Exception {
        // A fresh target host, so the lookup below can only find content that this refused import
        // stored.
        Host target = new Host();
        try {
            manager(target).importContent(file, new DataInputStream(new ByteArrayInputStream(export)));
            fail("expected an IOException");
        } catch (IOException expected) {
        }
        try {
            // VersionedContentNotFound shows that the failed import left no bytes under the hash.
            target.getRepository().content(file.getContent().getHash());
            fail("nothing is stored");
        } catch (VersionedContentNotFound expected) {
        }
    }
}
