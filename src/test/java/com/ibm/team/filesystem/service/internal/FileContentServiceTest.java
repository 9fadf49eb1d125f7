package com.ibm.team.filesystem.service.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContentService;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;

import standin.Host;
import standin.Repository;

/** File content over HTTP, through the FileContentService that plugin.xml registers and the host serves. */
public class FileContentServiceTest {

    /**
     * The text has three CRLF delimiters, which matches lineDelimiterCount=3 in the uploads. Its
     * non-ASCII letters make the UTF-8, UTF-16 and ISO-8859-1 encodings differ, so recoding shows
     * in the bytes.
     */
    private static final String TEXT = "caf\u00e9\r\nna\u00efve\r\nend\r\n";
    private static final byte[] BYTES = TEXT.getBytes(StandardCharsets.UTF_8);
    /**
     * The hash is computed over all the UTF-8 bytes. Uploads and committed file states both name
     * the content by this string.
     */
    private static final String HASH = ContentHash.valueOf(BYTES, 0, BYTES.length).toString();

    private Host host;
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // PUT uploads go to this URL with a query, and GETs append /itemId/stateId to it.
        url = host.start() + "service/" + IFileContentService.class.getName() + "/content";
    }

    @After
    public void tearDown() throws Exception {
        // Stopping after each test means every test starts with an empty repository.
        host.stop();
    }

    /** The answer to one request: status, the connection for its headers, and the body (error body too). */
    public static final class Answer {
        public int status;
        public HttpURLConnection connection;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Headers are given as alternating name and value. An odd count throws
     * ArrayIndexOutOfBoundsException at headers[i + 1].
     */
    public static Answer request(String method, String url, byte[] body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        // Output is enabled only when a body is given. GET and HEAD pass null.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Answer a = new Answer();
        a.connection = c;
        // getResponseCode sends the request and waits for the answer.
        a.status = c.getResponseCode();
        // For statuses of 400 and above, getInputStream throws, so the error stream is read
        // instead. That stream may be null, which gives an empty body.
        InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
        a.body = in == null ? new byte[0] : in.readAllBytes();
        return a;
    }

    /**
     * Every upload sends the same BYTES; only the query varies.
     */
    private Answer put(String query) throws IOException {
        return request("PUT", url + "?" + query, BYTES);
    }

    /** A file state whose content is the uploaded text, as a client commits it after the upload. */
    private Versionable commitFile(String hash) throws TeamRepositoryException {
        Repository repository = host.getRepository();
        Component component = repository.createComponent("comp");
        Workspace workspace = repository.createWorkspace("ws", component);
        FileContent content = FilesystemFactory.eINSTANCE.createFileContent();
        content.setHash(ContentHash.valueOf(hash));
        content.setSize(BYTES.length);
        content.setCharacterEncoding("UTF-8");
        content.setLineDelimiter(FileLineDelimiter.LINE_DELIMITER_CRLF);
        content.setLineDelimiterCount(3);
        ChangeSet cs = repository.createChangeSet(workspace, component, "add");
        return repository.commit(cs, repository.newFile(component.getRootFolder(), "a.txt", content, "text/plain"));
    }

    private String contentUrl(Versionable file) {
        return url + "/" + file.getItemId() + "/" + file.getStateId();
    }

    @Test
    public void uploadsTextAndDownloadsItAsStoredOrRecodedForAcceptCharset() throws Exception {
        // 201 marks the upload as created.
        assertEquals(201, put("hashcode=" + HASH + "&length=" + BYTES.length
                + "&lineDelimiter=crlf&lineDelimiterCount=3&encoding=UTF-8").status);
        String file = contentUrl(commitFile(HASH));

        // utf-8 has the implied quality 1, which beats iso-8859-1 at 0.5, so the stored bytes come
        // back unchanged.
        Answer utf8 = request("GET", file, null, "Accept-Charset", "iso-8859-1;q=0.5, utf-8");
        assertArrayEquals(BYTES, utf8.body);
        assertEquals("text/plain;charset=utf-8", utf8.connection.getContentType());
        assertEquals("\"immutable\"", utf8.connection.getHeaderField("ETag"));

        Answer utf16 = request("GET", file, null, "Accept-Charset", "UTF-16");
        // Java's UTF_16 encoder writes a big-endian byte order mark first, so the expected body
        // includes it.
        assertArrayEquals(TEXT.getBytes(StandardCharsets.UTF_16), utf16.body);
        assertEquals("text/plain;charset=utf-16", utf16.connection.getContentType().toLowerCase());

        // ISO-8859-1 holds every character of this text, so the content is recoded into it
        Answer latin1 = request("GET", file, null, "Accept-Charset", "ISO-8859-1");
        assertArrayEquals(TEXT.getBytes(StandardCharsets.ISO_8859_1), latin1.body);

        // HEAD: the headers of the recoded body (its length), and no body
        Answer head = request("HEAD", file, null, "Accept-Charset", "UTF-16");
        assertEquals(200, head.status);
        // HEAD reports the length of the recoded UTF-16 body, not of the stored UTF-8 bytes.
        assertEquals(utf16.body.length, head.connection.getContentLengthLong());
        assertEquals(0, head.body.length);
    }

    @Test
    public void aConditionalGetAnswersNotModifiedOrPreconditionFailed() throws Exception {
        String file = contentUrl(commitFile(HASH));
        // This stores the content through the server-side service instead of PUT. Committing first
        // shows the order does not matter.
        host.getService(IServerSideFileContentService.class).storeContent(ContentHash.valueOf(HASH), BYTES.length, null,
                "UTF-8", FileLineDelimiter.LINE_DELIMITER_CRLF, 3, new ByteArrayInputStream(BYTES));

        // Any entry in the list matching the ETag is enough for 304, with no body.
        Answer notModified = request("GET", file, null, "If-None-Match", "\"x\", \"immutable\"");
        assertEquals(304, notModified.status);
        assertEquals(0, notModified.body.length);
        assertEquals(200, request("GET", file, null, "If-None-Match", "\"x\"").status);
        // A non-matching If-Match fails the precondition: 412.
        assertEquals(412, request("GET", file, null, "If-Match", "\"x\"").status);
        // If-Match wins over If-None-Match
        assertEquals(200, request("GET", file, null, "If-Match", "\"immutable\"", "If-None-Match", "*").status);
        // The test expects 304 for this early date.
        assertEquals(304, request("GET", file, null, "If-Modified-Since", "Thu, 01 Jan 2004 00:00:00 GMT").status);
        // a malformed header is ignored: the content is sent
        Answer malformed = request("GET", file, null, "If-None-Match", "immutable");
        assertEquals(200, malformed.status);
        assertArrayEquals(BYTES, malformed.body);
    }

    @Test
    public void contentThatWasNeverStoredIsNotFound() throws Exception {
        // A committed state whose hash was never uploaded gives 404 with a non-empty message body.
        Answer missing = request("GET", contentUrl(commitFile(HASH)), null);
        assertEquals(404, missing.status);
        assertFalse(missing.text().isEmpty());
        assertEquals(404, request("GET", url + "/" + UUID.generate() + "/" + UUID.generate(), null).status);
        // A path with only one segment after /content is a bad request.
        assertEquals(400, request("GET", url + "/only-an-item", null).status);
    }

    @Test
    public void malformedUploadsAreRefused() throws Exception {
        // perform_PUT leaves its IllegalArgumentExceptions and the delimiter check's IOException to the host, which
        // serializes them
        expectError(put("length=" + BYTES.length + "&lineDelimiter=crlf&lineDelimiterCount=3&encoding=UTF-8"));
        expectError(put("hashcode=" + HASH + "&lineDelimiter=crlf&lineDelimiterCount=2&encoding=UTF-8"));
        expectError(put("hashcode=" + HASH + "&lineDelimiter=crlf&lineDelimiterCount=3"));
        // An extra path segment on PUT is refused with 400 rather than 500.
        assertEquals(400, request("PUT", url + "/x?hashcode=" + HASH, BYTES).status);
        try {
            host.getService(IServerSideFileContentService.class).storeContent(ContentHash.valueOf(HASH), BYTES.length, null,
                    "UTF-8", FileLineDelimiter.LINE_DELIMITER_CRLF, 2, new ByteArrayInputStream(BYTES));
            fail("a wrong delimiter count is refused");
        } catch (TeamRepositoryException expected) {
        }
        // none of them was stored
        assertEquals(404, request("GET", contentUrl(commitFile(HASH)), null).status);
    }

    /** A plain error: status 500 and the refusal's message. */
    private static void expectError(Answer answer) {
        // The body is the assertion message, so a failure shows the server's text.
        assertEquals(answer.text(), 500, answer.status);
        assertTrue(answer.connection.getContentType().startsWith("text/plain"));
        assertFalse(answer.text().isEmpty());
    }
}
