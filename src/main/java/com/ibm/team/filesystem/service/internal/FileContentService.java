/*
 * Serves stored file content over HTTP and through direct calls. A PUT, or a call to storeContent,
 * reads the content hash, an optional predecessor hint, the length, the line delimiter with its
 * count, and the encoding. It serializes those properties to a byte array and passes them, with
 * the content stream, to the server-side versioned content service; text content is wrapped so its
 * delimiter count is checked as the stream is read. GET and HEAD answer cache preconditions, load
 * the file item state, and choose a response charset from Accept-Charset. When recoding is needed,
 * the content is fetched once through a DecodingOutputStream feeding several EncodingWriters to
 * measure each candidate, then fetched again to send it. Both paths record byte counts with the
 * counter service in finally blocks.
 */
package com.ibm.team.filesystem.service.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileContentService;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.util.FileContentProperties;
import com.ibm.team.filesystem.common.util.VerifyLineDelimiterInputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthCountingInputStream;
import com.ibm.team.internal.repository.rcp.streams.LengthCountingOutputStream;
import com.ibm.team.internal.repository.rcp.streams.NullOutputStream;
import com.ibm.team.internal.repository.rcp.streams.TeeWriter;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.QueryStringUtil;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.util.LargeTimeUnit;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.VersionedContentNotFound;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.content.ContentHttpUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements both the common and the server-side content service interfaces, so the HTTP handlers
 * and storeContent share the same store routine and validation.
 */
@SuppressWarnings("nls")
public class FileContentService extends TeamRawService implements IFileContentService, IServerSideFileContentService {


    /**
     * Counter names: PUT adds the bytes read from the request under the received facet, and
     * GET/HEAD add the bytes written to the response under the sent facet, both in the same group.
     */
    private static final String COUNTER_GROUP = "web service"; //$NON-NLS-1$
    private static final String COUNTER_FACET_SENT = "2. bytes sent to client"; //$NON-NLS-1$
    private static final String COUNTER_FACET_RCVD = "3. bytes received from client"; //$NON-NLS-1$

    /** For versioned content, we usually treat content as immutable and always pass "immutable" as the content tag. */
    private static final String IMMUTABLE = "\"immutable\""; //$NON-NLS-1$


    /**
     * Java's split drops trailing empty strings, so "content/" yields the single segment
     * "content", while "/content" yields an empty first segment that callers reject. "content/a/b"
     * yields three segments.
     */
    private String[] parseUri(String uri) throws BadRequestException {
        return uri.split("/");
    }

    @Override
    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Declared outside the try so the finally block can drain and count the request body even
        // when parameter parsing fails. success decides whether a failure while draining is
        // rethrown or swallowed.
        LengthCountingInputStream in = null;
        boolean success = false;
        try {
            String[] segments = parseUri(uri);
            // PUT accepts only the bare path "content"; for example "content/x" splits into two
            // segments and is rejected.
            if (segments.length != 1 || !segments[0].equals("content"))
                throw new BadRequestException("Invalid URI: " + uri);

            // Each parameter name maps to every value it was given, which lets the checks below
            // reject repeated parameters.
            Map<String, List<String>> parsedQuery = QueryStringUtil.parseQueryString(request.getQueryString());


            // Pull off the hash code
            List<String> hashCodeList = parsedQuery.get("hashcode");
            // The hash must appear exactly once; absence is reported as 0 given.
            // IllegalArgumentException is not among the caught types, so it leaves this method
            // after the finally block has drained the body.
            if (hashCodeList == null || hashCodeList.size() != 1)
                throw new IllegalArgumentException(NLS.bind("Wrong number of Hash Code parameters; Only 1 is allowed but {0} were given",
                        hashCodeList == null ? 0 : hashCodeList.size()));
            ContentHash contentHashCode = ContentHash.valueOf(hashCodeList.get(0));

            // Pull off the predecessor hash
            List<String> predecessorHintHashList = parsedQuery.get("predecessorHintHash");
            ContentHash predecessorHintHash = null;
            // The predecessor hint is optional, but if it is present it must appear exactly once.
            if (predecessorHintHashList != null) {
                if (predecessorHintHashList.size() != 1)
                    throw new IllegalArgumentException(NLS.bind("Wrong number of predecessor hint hash parameters; Only 1 is allowed but {0} were given",
                            predecessorHintHashList.size()));
                predecessorHintHash = ContentHash.valueOf(predecessorHintHashList.get(0));
            }

            // Pull off the length
            List<String> lengthList = parsedQuery.get("length");
            // The length comes from the first source available: the "length" query parameter, then
            // the Content-Length header parsed as a long, then getContentLength, which is an int
            // and is -1 when the length is unknown.
            long length;
            if (lengthList != null) {
                if (lengthList.size() != 1)
                    throw new IllegalArgumentException(NLS.bind("Wrong number of length parameters; Only 1 is allowed but {0} were given", lengthList.size()));
                length = Long.parseLong(lengthList.get(0));
            } else {
                // Fall back to the Content-Length header
                String contentLengthHeader = request.getHeader("Content-Length");
                if (contentLengthHeader != null) {
                    length = Long.parseLong(contentLengthHeader);
                } else {
                    length = request.getContentLength();
                }
            }

            // Pull off the line delimiter
            List<String> ldList = parsedQuery.get("lineDelimiter");
            // The line delimiter is mandatory and single-valued; fromQuery maps the query text to
            // the enum.
            if (ldList == null || ldList.size() != 1)
                throw new IllegalArgumentException(NLS.bind("Wrong number of line delimiter parameters; Only 1 is allowed but {0} were given",
                        ldList == null ? 0 : ldList.size()));
            FileLineDelimiter ld;
            ld = FileLineDelimiter.fromQuery(ldList.get(0));

            // Pull off the line delimiter count
            long ldCount = 0;
            List<String> ldCountList = parsedQuery.get("lineDelimiterCount");
            // With no delimiters the count is optional and defaults to 0; with any other delimiter
            // exactly one count is required.
            if (ld == FileLineDelimiter.LINE_DELIMITER_NONE) {
                if (ldCountList != null && ldCountList.size() > 1)
                    throw new IllegalArgumentException(NLS.bind("Wrong number of line delimiter count parameters; 0 or 1 are allowed but {0} were given",
                            ldCountList.size()));
                if (ldCountList != null && ldCountList.size() == 1)
                    ldCount = Long.parseLong(ldCountList.get(0));
            } else {
                if (ldCountList == null || ldCountList.size() != 1)
                    throw new IllegalArgumentException(NLS.bind("Wrong number of line delimiter count parameters; Only 1 is allowed but {0} were given",
                            ldCountList == null ? 0 : ldCountList.size()));
                ldCount = Long.parseLong(ldCountList.get(0));
            }

            // Pull off the encoding
            String encoding = null;
            List<String> encodingList = parsedQuery.get("encoding");
            // Encoding may be omitted only for delimiter-free content; in every case the first
            // given value is what gets stored.
            if(ld == FileLineDelimiter.LINE_DELIMITER_NONE) {
                if (encodingList != null && encodingList.size() > 1)
                    throw new IllegalArgumentException(NLS.bind("Wrong number of encoding parameters; Only 0 or 1 is allowed but {0} were given",
                            encodingList == null ? 0 : encodingList.size()));
            } else {
                if (encodingList == null || encodingList.size() != 1)
                    throw new IllegalArgumentException(NLS.bind("Wrong number of encoding parameters; Only 1 is allowed but {0} were given",
                            encodingList == null ? 0 : encodingList.size()));
            }
            if (encodingList != null)
                encoding = encodingList.get(0);

            in = new LengthCountingInputStream(request.getInputStream());
            doStoreContent(contentHashCode, length, predecessorHintHash, encoding, ld, ldCount, in,
                    getService(IServerSideVersionedContentService.class));

            // The reply is 201 with an empty body; the output stream is closed before the buffer
            // is flushed.
            response.setStatus(HttpServletResponse.SC_CREATED);
            response.getOutputStream().close();
            response.flushBuffer();
            success = true;
        } catch (VersionedContentNotFound e) {
            // A missing referenced content, such as an unknown predecessor, becomes a 404 rather
            // than the generic error status.
            ContentHttpUtil.serializeError(request, response, getRepositoryURL(), e, HttpServletResponse.SC_NOT_FOUND);
            return;
        } catch (TeamRepositoryException e) {
            ServerHttpUtil.serializeError(request, response, getRepositoryURL(), e);
            return;
        } catch (Error e) {
            // An Error is still reported to the client as a serialized error, then rethrown so the
            // container sees it.
            ServerHttpUtil.serializeError(request, response, getRepositoryURL(), e);
            throw e;
        } finally {
            // Always drain the request input stream. If we are already on the error path, we don't want to
            // throw out the real exception.
            try {
                // Reads and discards whatever body is left, 8192 bytes at a time. If parsing
                // failed before in was assigned, a fresh counting stream is opened here so the
                // body is still read and counted.
                byte[] bytes = new byte[8192];
                try {
                    if (in == null)
                        in = new LengthCountingInputStream(request.getInputStream());
                    try {
                        while (in.read(bytes) != -1);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    // Drain failures matter only after a successful store; on the error path they
                    // are swallowed so the original exception is the one that propagates.
                    if (success) throw e;
                } catch (RuntimeException e) {
                    if (success) throw e;
                }
            } finally {
                // The counter name is the interface name plus the HTTP method, for example
                // com.ibm.team.filesystem.common.IFileContentService.PUT().
                ICounterService counterSvc = getService(ICounterService.class);
                String methodName = IFileContentService.class.getName() + "." + request.getMethod()
                        + "()";
                // in stays null only if getInputStream itself threw in both places, in which case
                // nothing was read to count.
                if (in != null) {
                    // update metrics counter
                    IRangeCounter cnt = counterSvc.createRangeCounter(COUNTER_GROUP, methodName, COUNTER_FACET_RCVD);
                    counterSvc.updateCounter(cnt, in.bytesRead());
                }
            }
        }
    }

    /**
     * Same store path as PUT but with a caller-supplied stream; any IOException escaping
     * doStoreContent, including a delimiter-count mismatch raised while the stream is read, is
     * wrapped in a TeamRepositoryException.
     */
    public void storeContent(com.ibm.team.scm.common.ContentHash hash, long length, ContentHash predecessorHintHash,
            String characterEncoding, FileLineDelimiter lineDelimiter, long lineDelimiterCount, InputStream in) throws TeamRepositoryException {
        try {
            doStoreContent(hash, length, predecessorHintHash, characterEncoding, lineDelimiter, lineDelimiterCount, in,
                    getService(IServerSideVersionedContentService.class));
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Rules for stored properties: PLATFORM is refused, so callers must map it first with
     * getLineDelimiterForStore; delimited content needs a non-blank encoding; the count must be
     * non-negative and must be 0 when there are no delimiters. For example, LF with encoding "  "
     * fails, and NONE with count 3 fails.
     */
    private static void validateArgumentsForStore(String characterEncoding, FileLineDelimiter lineDelimiter,
            long lineDelimiterCount) {
        if (lineDelimiter == FileLineDelimiter.LINE_DELIMITER_PLATFORM)
            throw new IllegalArgumentException("Line delimiter can not be Platform on the store");
        if (lineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE
         && (characterEncoding == null || characterEncoding.trim().length() == 0))
            throw new IllegalArgumentException("Character encoding must be supplied if line delimiters are present");
        if (lineDelimiterCount < 0)
            throw new IllegalArgumentException("Line delimiter count must be non-negative");
        if (lineDelimiter == FileLineDelimiter.LINE_DELIMITER_NONE && lineDelimiterCount != 0)
            throw new IllegalArgumentException("Line delimiter count should be zero if there are no line delimiters");
    }

    private void doStoreContent(com.ibm.team.scm.common.ContentHash hash, long length,
            ContentHash predecessorHintHash, String characterEncoding, FileLineDelimiter lineDelimiter, long lineDelimiterCount,
            InputStream in, IServerSideVersionedContentService cs) throws TeamRepositoryException, IOException {
        // The properties object carries the encoding, delimiter and count; validateForStore runs
        // before anything is serialized or read.
        FileContentProperties context = new FileContentProperties(characterEncoding, lineDelimiter);
        context.setLineDelimiterCount(lineDelimiterCount);
        context.validateForStore();

        /* write the content properties to a byte array */
        UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bOut);

        writeContentProperties(context, dOut);
        // Flushed before toByteArray so every written byte is in bOut.
        dOut.flush();

        in = wrapWithValidatingInputStream(characterEncoding, lineDelimiter, lineDelimiterCount, in);

        cs.storeContent(hash, length, predecessorHintHash, in, bOut.toByteArray());
    }


    /**
     * For delimited content, the bytes are read as characters through
     * VerifyLineDelimiterInputStream, which counts delimiters, and then adapted back into an
     * InputStream. Content with no delimiters is returned unchanged.
     */
    private static InputStream wrapWithValidatingInputStream(String characterEncoding, final FileLineDelimiter lineDelimiter, final long lineDelimiterCount, InputStream in)
            throws IOException {
        // Verify the line delimiters and their number
        if (lineDelimiter != FileLineDelimiter.LINE_DELIMITER_NONE) {
            final long numDelimiters = lineDelimiterCount;
            // Every read variant is overridden, so whichever one the consumer uses, reaching end
            // of stream (-1) compares the counted delimiters with the declared number. For
            // example, declared 3 but seen 2 gives "Expected 3 line delimiters but got 2". The
            // check runs only at end of stream.
            VerifyLineDelimiterInputStream vIn = new VerifyLineDelimiterInputStream(in, characterEncoding, lineDelimiter) {
                @Override
                public int read() throws IOException {
                    int result = super.read();
                    if (result == -1 && getLineDelimiterCount() != numDelimiters)
                        throw new IOException("Expected " + numDelimiters + " line delimiters but got " + getLineDelimiterCount());
                    return result;
                }

                @Override
                public int read(char[] buffer, int off, int len) throws IOException {
                    int result = super.read(buffer, off, len);
                    if (result == -1 && getLineDelimiterCount() != numDelimiters)
                        throw new IOException("Expected " + numDelimiters + " line delimiters but got " + getLineDelimiterCount());
                    return result;
                }

                @Override
                public int read(char[] cbuf) throws IOException {
                    int result = super.read(cbuf);
                    if (result == -1 && getLineDelimiterCount() != numDelimiters)
                        throw new IOException("Expected " + numDelimiters + " line delimiters but got " + getLineDelimiterCount());
                    return result;
                }

                @Override
                public int read(CharBuffer target) throws IOException {
                    int result = super.read(target);
                    if (result == -1 && getLineDelimiterCount() != numDelimiters)
                        throw new IOException("Expected " + numDelimiters + " line delimiters but got " + getLineDelimiterCount());
                    return result;
                }
            };
            in = new ReaderToInputStream(vIn);
        }
        return in;
    }

    /**
     * Stored content never records PLATFORM: it is turned into LF, and every other value passes
     * through unchanged.
     */
    public static FileLineDelimiter getLineDelimiterForStore(FileLineDelimiter ld) {
        if (ld == FileLineDelimiter.LINE_DELIMITER_PLATFORM)
            ld = FileLineDelimiter.LINE_DELIMITER_LF;

        return ld;
    }

    /**
     * Raises the response buffer to at least 8192 bytes before sharing the GET/HEAD logic with the
     * body enabled.
     */
    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Use at least a decent buffer size (since we count at the content level this will not count any over-the-wire traffic)
        if (response.getBufferSize() < 8192)
            response.setBufferSize(8192);

        perform_HEAD_or_GET(uri, request, response, true);
    }

    @Override
    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // HEAD runs the same negotiation and header logic as GET but never writes a body, so no
        // sent-bytes count is recorded.
        perform_HEAD_or_GET(uri, request, response, false);
    }


    /**
     * Pairs a candidate charset with its Accept-Charset weight, which lies in the range 0 to 1
     * after clamping.
     */
    private static class QValue {
        public final double qValue;
        public final Charset charset;

        public QValue(double qValue, Charset charset) {
            this.qValue = qValue;
            this.charset = charset;
        }
    }

    /**
     * Sorts by descending weight, so 0.8 comes before 0.5. At equal weight, a charset for which
     * isRegistered is true comes before one for which it is false; two of the same kind compare
     * equal.
     */
    private static final Comparator<QValue> QVALUE_COMPARATOR = new Comparator<QValue>() {

        public int compare(QValue o1, QValue o2) {
            if (o1.qValue < o2.qValue)
                return 1;
            else if (o1.qValue == o2.qValue) {
                if (o1.charset.isRegistered()) {
                    if (o2.charset.isRegistered())
                        return 0;
                    else
                        return -1;
                } else if (o2.charset.isRegistered()) {
                    return 1;
                }
                return 0;
            } else {
                return -1;
            }
        }
    };

    private void perform_HEAD_or_GET(String uri, HttpServletRequest request, HttpServletResponse response,
            boolean sendBody) throws IOException {
        // One-element holder that performGetContent fills with the response stream it creates, so
        // the finally block can report bytes sent even if a later step fails.
        @SuppressWarnings("resource")
        LengthCountingOutputStream[] out = new LengthCountingOutputStream[1];
        try {
            String[] segments = parseUri(uri);
            // For example "/" splits into no segments at all, which is rejected here instead of
            // failing on segments[0].
            if (segments.length == 0)
                throw new BadRequestException("Invalid URI: " + uri);
            if (!segments[0].equals("content"))
                throw new BadRequestException("Invalid URI: " + uri);

            performGetContent(uri, segments, request, response, sendBody, out);
            response.flushBuffer();
        } catch (IOException e) {
            // Unlike PUT, an IOException here, including a BadRequestException thrown above, is
            // reported as a serialized error instead of propagating.
            ServerHttpUtil.serializeError(request, response, getRepositoryURL(), e);
            return;
        } catch (VersionedContentNotFound e) {
            ContentHttpUtil.serializeError(request, response, getRepositoryURL(), e, HttpServletResponse.SC_NOT_FOUND);
            return;
        } catch (TeamRepositoryException e) {
            ServerHttpUtil.serializeError(request, response, getRepositoryURL(), e);
            return;
        } catch (Error e) {
            ServerHttpUtil.serializeError(request, response, getRepositoryURL(), e);
            throw e;
        } finally {
            ICounterService counterSvc = getService(ICounterService.class);
            // o is null whenever no body stream was opened: for HEAD, for a cache-header answer,
            // or for an error before fetching. In that case no sent-bytes count is recorded.
            LengthCountingOutputStream o = out[0];
            String methodName = IVersionedContentService.class.getName() + "." + request.getMethod()
                    + "()";
            if (o != null) {
                // update metrics counter
                IRangeCounter cnt = counterSvc.createRangeCounter(COUNTER_GROUP, methodName, COUNTER_FACET_SENT);
                counterSvc.updateCounter(cnt, o.getContentSize());
            }
        }
    }

    /*
     * The content is immutable, so any copy the client already holds is still valid.
     */
    private int processGetRequestCacheHeaders(HttpServletRequest request) {
        // The headers are checked in order If-Match, If-None-Match, If-Modified-Since, and the
        // first one present decides. If-Match "*" or a quoted "immutable" tag gives 200 and any
        // other tag gives 412; If-None-Match does the reverse with 304; any parseable
        // If-Modified-Since date gives 304.
        try {
            String header = request.getHeader("If-Match");
            if (header != null) {
                if ("*".equals(header))
                    return HttpServletResponse.SC_OK;
                // Tags are compared with their quotes, so a bare immutable without quotes does not
                // match IMMUTABLE.
                List<String> tags = ServerHttpUtil.splitHashRuleHeader(header, 1, Integer.MAX_VALUE);
                if (tags.contains(IMMUTABLE))
                    return HttpServletResponse.SC_OK;
                return HttpServletResponse.SC_PRECONDITION_FAILED;
            }
            header = request.getHeader("If-None-Match");
            if (header != null) {
                if ("*".equals(header))
                    return HttpServletResponse.SC_NOT_MODIFIED;
                List<String> tags = ServerHttpUtil.splitHashRuleHeader(header, 1, Integer.MAX_VALUE);
                if (tags.contains(IMMUTABLE))
                    return HttpServletResponse.SC_NOT_MODIFIED;
                return HttpServletResponse.SC_OK;
            }
            // note: any non-expiring content has last-modified of 1. Therefore, any If-Modified-Since header that defines a time will be after
            // the last modified and so the content is not modified.
            long headerDate = request.getDateHeader("If-Modified-Since");
            // getDateHeader returns -1 when the header is absent, so the content is sent; a
            // malformed date throws and lands in the catch below.
            if (headerDate < 0)
                return HttpServletResponse.SC_OK;
            return HttpServletResponse.SC_NOT_MODIFIED;
        } catch (IllegalArgumentException e) {
            // In the event of a broken date header or whatever just send the content
            // rather than try to send a 304
            return HttpServletResponse.SC_OK;
        }
    }

    private void performGetContent(String uri, String[] segments, HttpServletRequest request,
            HttpServletResponse response, boolean sendBody, @SuppressWarnings("resource")
            LengthCountingOutputStream[] out) throws IOException, TeamRepositoryException {
        // GET paths must have the form content/<itemId>/<stateId>, and both ids are parsed as
        // UUIDs.
        if (segments.length != 3)
            throw new BadRequestException("Invalid URI: " + uri);
        String itemId = segments[1];
        String stateId = segments[2];

        int status = processGetRequestCacheHeaders(request);
        // For 304 or 412 only the status is set: no content headers, no body, and no fetch.
        if (status != HttpServletResponse.SC_OK) {
            response.setStatus(status);
            return;
        }

        IFileItemHandle handle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), UUID.valueOf(stateId));
        // Fetches the complete item state so the content type, hash, encoding and raw length are
        // all available.
        IFileItem file = (IFileItem)getService(IScmItemService.class).fetchState(handle, IScmItemService.COMPLETE);
        IFileContent content = file.getContent();

        // c stays null for content with no encoding or with an encoding name the JVM rejects; such
        // content is sent as raw bytes under the stored label.
        Charset c = null;
        try {
            String charset = content.getCharacterEncoding();
            if (charset != null)
                c = Charset.forName(charset);
        } catch (UnsupportedCharsetException e) {
            /* we will just return the bytes */
        } catch (IllegalCharsetNameException e) {
            /* we will just return the bytes */
        }


        IServerSideVersionedContentService cs = getService(IServerSideVersionedContentService.class);

        if (c == null) {
            writeGetResponseHeaders(response, file.getContentType(), content.getCharacterEncoding(), content.getRawLength());
            if (sendBody) {
                LengthCountingOutputStream o = new LengthCountingOutputStream(response.getOutputStream());
                out[0] = o;
                cs.fetchContentTrusted(handle, content.getHash(), o);
            }
            return;
        }
        /* we have some text encoded bytes. Let's do our best to send back the right bytes */
        Map<Charset, String> clientCharsetNames = new HashMap<Charset, String>();
        Charset[] charsets = getPossibleTargetCharsets(request, c, clientCharsetNames);
        // No candidates, or only the stored charset, means the stored bytes go out unchanged with
        // their raw length.
        if (charsets.length == 0 || (charsets.length == 1 && charsets[0].equals(c))) {
            String charsetName = clientCharsetNames.get(c);
            if (charsetName == null)
                charsetName = c.name();
            writeGetResponseHeaders(response, file.getContentType(), charsetName, content.getRawLength());
            if (sendBody) {
                LengthCountingOutputStream o = new LengthCountingOutputStream(response.getOutputStream());
                out[0] = o;
                cs.fetchContentTrusted(handle, content.getHash(), o);
            }
            return;
        }

        // Trial run: each candidate gets an EncodingWriter writing into a byte counter over a null
        // sink, and TeeWriter feeds the decoded characters to all of them. One fetch therefore
        // gives every candidate's error state and exact encoded length.
        int i = charsets.length;
        /* okay, we have some possible encodings but we want to pick the best one for the content. Let's find out */
        @SuppressWarnings("resource")
        LengthCountingOutputStream[] lengthCountingStreams = new LengthCountingOutputStream[charsets.length];
        @SuppressWarnings("resource")
        EncodingWriter[] encodingWriters = new EncodingWriter[charsets.length];
        while(i-- != 0) {
            lengthCountingStreams[i] = new LengthCountingOutputStream(NullOutputStream.INSTANCE);
            encodingWriters[i] = new EncodingWriter(charsets[i], lengthCountingStreams[i]);
        }
        DecodingOutputStream dOut = new DecodingOutputStream(c, new TeeWriter(encodingWriters));
        cs.fetchContentTrusted(handle, content.getHash(), dOut);
        Charset usable = null;
        long len = -1;

        // If the stored bytes fail to decode, no candidate is used. Otherwise the first error-free
        // candidate in array order wins, which follows the sorted order returned by
        // getPossibleTargetCharsets, and its measured length becomes the Content-Length.
        if (!dOut.foundErrors()) {
            for (int index = 0; index < charsets.length; ++index) {
                if (!encodingWriters[index].foundErrors()) {
                    usable = charsets[index];
                    len = lengthCountingStreams[index].getContentSize();
                    break;
                }
            }
        }

        /* if none of the charsets work we better just write the bytes */
        if (usable == null) {
            // No candidate could represent the content, so the stored bytes are sent under the
            // stored charset name.
            String charsetName = clientCharsetNames.get(c);
            if (charsetName == null)
                charsetName = c.name();
            writeGetResponseHeaders(response, file.getContentType(), charsetName, content.getRawLength());
            if (sendBody) {
                LengthCountingOutputStream o = new LengthCountingOutputStream(response.getOutputStream());
                out[0] = o;
                cs.fetchContentTrusted(handle, content.getHash(), o);
            }
            return;
        }
        /* do a recoding, we know everything will work correctly now */
        String charsetName = clientCharsetNames.get(usable);
        if (charsetName == null)
            charsetName = usable.name();
        writeGetResponseHeaders(response, file.getContentType(), charsetName, len);
        if (sendBody) {
            LengthCountingOutputStream o = new LengthCountingOutputStream(response.getOutputStream());
            out[0] = o;
            EncodingWriter w = new EncodingWriter(usable,o);
            dOut = new DecodingOutputStream(c,w);
            cs.fetchContentTrusted(handle, content.getHash(), dOut);
        }
    }

    /**
     * A Writer that encodes characters with the given charset into out, with malformed and
     * unmappable input set to REPORT. After the first error it sets a flag and silently ignores
     * further writes instead of throwing, so callers check foundErrors. close finishes encoding,
     * flushes the encoder and always closes out.
     */
    private static class EncodingWriter extends Writer {
        private final CharBuffer cbuf;
        private final ByteBuffer buf;
        private final byte[] bArray;
        private final CharsetEncoder encoder;
        private boolean foundError;
        private final OutputStream out;
        public EncodingWriter(Charset c, OutputStream out) {
            if (out == null)
                throw new IllegalArgumentException();
            this.out = out;
            // Both buffers hold 8192 elements; bArray is the byte buffer's backing array, so
            // encoded bytes are written straight from it.
            this.buf = ByteBuffer.allocate(8192);
            this.cbuf = CharBuffer.allocate(8192);
            this.bArray = buf.array();
            this.encoder = c.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        }

        public boolean foundErrors() {
            return foundError;
        }

        /**
         * Flips cbuf for reading and encodes until underflow. Each pass empties buf into out, so
         * an overflow result just continues the loop. compact keeps characters that could not be
         * encoded yet, such as a high surrogate waiting for its pair, for the next call; isEof is
         * true only from close.
         */
        private void doWrite(boolean isEof) throws IOException {
            cbuf.flip();
            CoderResult result;
            do {
                result = encoder.encode(cbuf,buf,isEof);
                if (result.isError()) {
                    foundError = true;
                    break;
                }
                buf.flip();
                if (buf.hasRemaining()) {
                    int off = buf.position();
                    int len = buf.limit() - off;
                    out.write(bArray,off,len);
                }
                buf.clear();
            } while (!result.isUnderflow());
            cbuf.compact();
        }

        @Override
        public void write(int c) throws IOException {
            if (foundError)
                return;
            cbuf.put((char)c);
            doWrite(false);
        }

        @Override
        public void write(char[] c, int off, int len) throws IOException {
            if (foundError)
                return;
            // Copies in slices no larger than cbuf's free space and encodes after each slice, so
            // input of any length passes through the fixed 8192-character buffer.
            while (len != 0) {
                int toWrite = Math.min(len,cbuf.remaining());
                cbuf.put(c,off,toWrite);
                doWrite(false);
                if (foundError)
                    break;
                off += toWrite;
                len -= toWrite;
            }
        }

        @Override
        public void write(String str, int off, int len) throws IOException {
            if (foundError)
                return;
            while (len != 0) {
                int toWrite = Math.min(len,cbuf.remaining());
                // CharBuffer.put with a String takes a start and an end index, not a length, hence
                // off+toWrite.
                cbuf.put(str,off,off+toWrite);
                doWrite(false);
                if (foundError)
                    break;
                off += toWrite;
                len -= toWrite;
            }
        }

        @Override
        public void close() throws IOException {
            try {
                if (foundError)
                    return;
                // CharsetEncoder needs a final encode with end of input set before flush; flush
                // then emits any trailing bytes the charset holds back.
                doWrite(true);
                if (foundError)
                    return;
                CoderResult result;
                do {
                    result = encoder.flush(buf);
                    if (result.isError()) {
                        foundError = true;
                        return;
                    }
                    buf.flip();
                    if (buf.hasRemaining()) {
                        int off = buf.position();
                        int len = buf.limit() - off;
                        out.write(bArray,off,len);
                    }
                    buf.clear();
                } while (!result.isUnderflow());
            } finally {
                // out is closed even when an error stopped encoding, so the counting or response
                // stream below is always released.
                out.close();
            }
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }
    }

    /**
     * Mirror of EncodingWriter: it decodes bytes written to it with the given charset and passes
     * the characters to w, records the first malformed or unmappable sequence in a flag instead of
     * throwing, and closes w in close.
     */
    private static class DecodingOutputStream extends OutputStream {
        private final Writer w;
        private final ByteBuffer buf;
        private final CharBuffer cbuf;
        private final CharsetDecoder decoder;
        private final char[] cArray;
        private boolean foundError;


        public DecodingOutputStream(Charset c, Writer w) {
            if (w == null)
                throw new IllegalArgumentException();
            this.w = w;
            this.buf = ByteBuffer.allocate(8192);
            this.cbuf = CharBuffer.allocate(8192);
            this.cArray = cbuf.array();
            this.decoder = c.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        }

        public boolean foundErrors() {
            return foundError;
        }

        @Override
        public void write(int b) throws IOException {
            if (foundError)
                return;
            buf.put((byte)b);
            doWrite(false);
        }

        /**
         * compact keeps the bytes of an incomplete multi-byte sequence, for example the first byte
         * of a two-byte UTF-8 character, until the next write supplies the rest.
         */
        private void doWrite(boolean isEof) throws IOException {
            buf.flip();
            CoderResult result;
            do {
                result = decoder.decode(buf,cbuf,isEof);
                if (result.isError()) {
                    foundError = true;
                    break;
                }
                cbuf.flip();
                if (cbuf.hasRemaining()) {
                    int off = cbuf.position();
                    int len = cbuf.limit() - off;
                    w.write(cArray,off,len);
                }
                cbuf.clear();
            } while (!result.isUnderflow());
            buf.compact();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (foundError)
                return;
            while (len != 0) {
                // Copies in slices no larger than buf's free space and decodes after each slice.
                int toWrite = Math.min(len,buf.remaining());
                buf.put(b,off,toWrite);
                doWrite(false);
                if (foundError)
                    break;
                off += toWrite;
                len -= toWrite;
            }
        }

        @Override
        public void flush() throws IOException {
            w.flush();
        }

        @Override
        public void close() throws IOException {
            try {
                if (foundError)
                    return;
                // Final decode with end of input set, then decoder.flush, as CharsetDecoder
                // requires; a sequence still incomplete at this point is reported as an error.
                doWrite(true);
                if (foundError)
                    return;
                CoderResult result;
                do {
                    result = decoder.flush(cbuf);
                    if (result.isError()) {
                        foundError = true;
                        return;
                    }

                    cbuf.flip();
                    if (cbuf.hasRemaining()) {
                        int off = cbuf.position();
                        int len = cbuf.limit() - off;
                        w.write(cArray,off,len);
                    }
                    cbuf.clear();
                } while (!result.isUnderflow());
            } finally {
                w.close();
            }
        }

    }

    /**
     * Sets the type, the optional charset, cache headers that make the content cacheable by shared
     * caches for twelve months, the fixed IMMUTABLE ETag, status 200 and, when it fits in an int,
     * the length.
     */
    private void writeGetResponseHeaders(HttpServletResponse response, String contentType, String encoding, long length) {
        response.setContentType(contentType);
        if (encoding != null) {
            response.setCharacterEncoding(encoding);
        }
        // there is no such thing as too old when it comes to hash dependent content. Any constant date will work.
        // even something stupid like 1 will be fine. This is the time in millis after the epoch Thu, 01 Jan 1970 00:00:00 GMT
        response.setDateHeader("Last-Modified", 1);
        long maxageMillis = LargeTimeUnit.months.millis(12);
        // s-maxage is given in seconds, while Expires is an absolute time in milliseconds from
        // now.
        long maxageSeconds = maxageMillis / 1000L;

        long expires = System.currentTimeMillis() + maxageMillis;
        response.setDateHeader("Expires", expires);
        // public (can be cached anywhere), s-maxage the number of seconds before the content expires in shared caches (non-private)
        response.setHeader("Cache-Control",
                           String.format(Locale.ENGLISH, "%s, %s=%d",
                                         "public", "s-maxage", maxageSeconds));
        // for versioned content, we are always using immutable content:
        response.setHeader("ETag", IMMUTABLE);

        response.setStatus(HttpServletResponse.SC_OK);
        // Lengths above Integer.MAX_VALUE are sent without a Content-Length header instead of
        // being truncated by the cast.
        if (length <= Integer.MAX_VALUE)
            response.setContentLength((int)length);
    }


    /**
     * Preference-ordered charset names that can encode any Unicode text; those the JVM cannot load
     * are dropped in the static block below.
     */
    private final static String[] UNICODE_CHARSETS = new String[] { "UTF-8","UTF-16", "UTF-16LE", "UTF-16BE", "UTF-32", "UTF-32LE", "UTF-32BE", "GB18030", "UTF-7" };

    private static final List<Charset> SUPPORTED_UNICODE_CHARSETS;

    static {
        SUPPORTED_UNICODE_CHARSETS = new ArrayList<Charset>();
        for (String encoding : UNICODE_CHARSETS) {
            try {
                // forName throws a RuntimeException for unknown or unsupported names; the list
                // keeps the order above, and the later search relies on it.
                Charset c = Charset.forName(encoding);
                SUPPORTED_UNICODE_CHARSETS.add(c);
            } catch (RuntimeException e) {
                /* Charset is not supported */
            }
        }
    }

    /**
     * Returns a single charset when the choice is already certain and several when the caller must
     * trial-encode. Entries are parsed with their q weight, then the method tries in turn: a
     * direct match, the wildcard or implicit ISO-8859-1 defaults, a charset that contains the
     * stored one, a Unicode charset, and finally all candidates by weight.
     */
    private Charset[] getPossibleTargetCharsets(HttpServletRequest req, Charset contentCharset, Map<Charset, String> clientCharsetNames) {
        List<HttpUtil.ParsedHeader> parsed = HttpUtil.parseHeader(req, "Accept-Charset");
        // Initial capacity sized so that one entry per header value fits under HashMap's default
        // load factor of 0.75.
        HashMap<Charset, QValue> encodings = new HashMap<Charset, QValue>(parsed.size() * 4 / 3 + 1);
        boolean hasEncodings = false;
        boolean hadGlobal = false;
        double globalQ = 0;
        Set<Charset> unacceptableCharsets = new HashSet<Charset>();
        for (HttpUtil.ParsedHeader h : parsed) {
            // The weight defaults to 1 and is clamped into [0,1]; only the first q parameter
            // counts, and an unparseable q leaves the weight at 1.
            double q = 1;
            for (HttpUtil.Parameter p : h.params) {
                if (p.key.equals("q")) {
                    try {
                        q = Double.parseDouble(p.value);
                        if (q > 1.0)
                            q = 1.0;
                        else if (q < 0.0)
                            q = 0.0;
                    } catch (NumberFormatException e) {
                        /* bad format for q */
                    }
                    break;
                }
            }
            // Set for any entry, even one whose name proves invalid, so a header with only unknown
            // names does not take the no-header shortcut.
            hasEncodings = true;
            if (h.name.equals("*")) {
                globalQ = q;
                hadGlobal = true;
            } else {
                String charsetName = h.name;
                Charset c;
                try {
                    c = Charset.forName(charsetName);
                    // When two aliases name the same charset, the spelling with the higher weight
                    // is kept, and on equal weight the later one. For example, a name with q=0.9
                    // followed by an alias with q=0.5 keeps the first spelling.
                    String oldName = clientCharsetNames.put(c, charsetName);
                    if (oldName != null) {
                        QValue oldVal = encodings.get(c);
                        if (oldVal != null && oldVal.qValue > q) {
                            clientCharsetNames.put(c, oldName);
                        }
                    }
                    // Weight 0 explicitly excludes the charset. Charsets that can only decode are
                    // skipped, because the reply has to be encoded in them.
                    if (q == 0.00) {
                        unacceptableCharsets.add(c);
                    } else if (c.canEncode()) {
                        // The client accepts the stored charset with nonzero weight, so no
                        // recoding is needed. For example, "Accept-Charset: utf-8" for UTF-8
                        // content returns at once.
                        if (c.equals(contentCharset))
                            return new Charset[] { contentCharset };
                        QValue v = new QValue(q,c);
                        QValue old = encodings.put(c, v);
                        // A charset listed twice keeps its higher weight.
                        if (old != null) {
                            if (old.qValue > v.qValue)
                                encodings.put(c, old);
                        }
                    }
                } catch (IllegalCharsetNameException e) {
                    continue;
                } catch (UnsupportedCharsetException e) {
                    continue;
                }
            }
        }

        /* if no charsets found just return the content encoding if possible */
        if(!hasEncodings && contentCharset.canEncode()) {
            return new Charset[] { contentCharset };
        }

        // With a wildcard of nonzero weight, the stored charset wins unless it was given weight 0.
        // Otherwise every encodable charset on the JVM that is not excluded or already listed is
        // added at the wildcard's weight. A wildcard of weight 0 adds nothing.
        if (hadGlobal) {
            /* if the user set the content charset to weight 0, then we need to check if any other charset works. If not, return the
             * charset we cannot send back
             */
            if (globalQ != 0) {
                if (!unacceptableCharsets.contains(contentCharset) && contentCharset.canEncode()) {
                    return new Charset[] { contentCharset };
                }
                /* try all possible charset on the server */
                for (Charset c : Charset.availableCharsets().values()) {
                    if (c.canEncode() && !unacceptableCharsets.contains(c) && !encodings.containsKey(c)) {
                        QValue v = new QValue(globalQ, c);
                        encodings.put(c, v);
                    }
                }
            }
        } else {
            /* Standard behavior */
            Charset iso88591 = com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding.ISO8859.toCharset();
            if (!unacceptableCharsets.contains(iso88591) && !encodings.containsKey(iso88591)) {
                if (iso88591.equals(contentCharset)) {
                    return new Charset[] { contentCharset };
                }
                QValue v = new QValue(1, iso88591);
                encodings.put(iso88591, v);
            }
        }

        /* sort the encodings */
        List<QValue> toSort = new ArrayList<QValue>(encodings.values());

        Collections.sort(toSort, QVALUE_COMPARATOR);

        // First choice is the highest-ranked charset whose repertoire contains the stored charset,
        // so every character survives. For example, ISO-8859-1 content with a client accepting
        // UTF-8 picks UTF-8.
        for (QValue v : toSort) {
            Charset c = v.charset;
            if (c.contains(contentCharset)) {
                return new Charset[] { c };
            }
        }
        /* Try to pick something where everything works, but is compatible with unicode */
        Charset toUse = null;
        double qv = 0;
        // Next choice is the accepted Unicode charset with the highest weight; on a tie the
        // earlier one in the list stays, and weight 1 cannot be beaten, so the loop stops there.
        for (Charset supported : SUPPORTED_UNICODE_CHARSETS) {
            QValue v = encodings.get(supported);
            if (v != null && v.qValue > qv) {
                /* optimize the case where there is one value with weight = 1.0 and we are sending back unicode.
                 * The client won't get any better than this
                 */
                toUse = v.charset;
                qv = v.qValue;
                if (qv == 1.0)
                    break;
            }
        }
        if (toUse != null)
            return new Charset[] { toUse };

        /* There is no way we can do this better than serve stuff back and hope recoding works */
        for (QValue v : toSort) {
            Charset c = v.charset;
            for (Charset unicode : SUPPORTED_UNICODE_CHARSETS) {
                if (c.contains(unicode)) {
                    return new Charset[] { c };
                }
            }
        }

        // No certain choice remains, so every candidate is returned in sorted order and
        // performGetContent keeps the first one that encodes the content without errors.
        Charset[] result = new Charset[toSort.size()];
        int i = 0;
        for (QValue v : toSort) {
            result[i] = v.charset;
            ++i;
        }
        return result;
    }


    // for importing content
    public static InputStream wrapWithValidatingInputStreamForImport(InputStream in, FileContent content)
            throws TeamRepositoryException, IOException {
        // Applies the store rules to imported content: PLATFORM becomes LF before validation,
        // invalid properties raise IllegalArgumentException, and delimited content gets the same
        // end-of-stream count check as a store.
        String encoding = content.getCharacterEncoding();
        FileLineDelimiter ld = content.getLineDelimiter();
        long ldCount = content.getLineDelimiterCount();
        ld = FileContentService.getLineDelimiterForStore(ld);
        FileContentService.validateArgumentsForStore(encoding, ld, ldCount);
        in = FileContentService.wrapWithValidatingInputStream(encoding, ld, ldCount, in);
        return in;
    }

    /**
     * Layout: a boolean marking text, the encoding in modified UTF-8 only when it is text, the
     * delimiter's database value as an int with PLATFORM stored as LF, and the count as a long.
     * Readers must use this same order; for example, UTF-8 text with LF and 10 delimiters writes
     * true, "UTF-8", an int and 10L.
     */
    public static void writeContentProperties(FileContentProperties context, DataOutputStream out) throws IOException {
        if (context.encoding == null || context.encoding.length() == 0) {
            out.writeBoolean(false); // isTextFile
        } else {
            out.writeBoolean(true); // isTextFile
            out.writeUTF(context.encoding);
        }
        FileLineDelimiter ld = getLineDelimiterForStore(context.lineDelimiter);
        out.writeInt(ld.dbValue());
        out.writeLong(context.getLineDelimiterCount());
    }

    public void storeContent() {
        throw new UnsupportedOperationException();
    }

}
