// Stand-in for the host: an input stream of the bytes that a reader's text was decoded from.
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Encodes the characters read from the reader with the reader's own encoding, so that the bytes
 * the reader decoded come out again. The encoding is that of an InputStreamReader, or the one a
 * reader gives through a public getEncoding() (a String or a Charset); otherwise UTF-8. A
 * character that the encoding cannot represent fails the read with a CharacterCodingException.
 */
public class ReaderToInputStream extends InputStream {

    private final Reader reader;
    private final CharsetEncoder encoder;
    /** Characters read but not yet encoded (read mode). */
    private final CharBuffer chars = CharBuffer.allocate(4096);
    /** Bytes encoded but not yet returned (read mode). */
    private final ByteBuffer bytes = ByteBuffer.allocate(8192);
    private boolean endOfInput;
    private boolean flushed;

    public ReaderToInputStream(Reader reader) {
        this.reader = reader;
        this.encoder = encodingOf(reader).newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        chars.flip();
        bytes.flip();
    }

    /** The encoding that the reader decodes (its public getEncoding()); UTF-8 when it tells none. */
    private static Charset encodingOf(Reader reader) {
        try {
            Method m = reader.getClass().getMethod("getEncoding"); //$NON-NLS-1$
            m.trySetAccessible(); // the reader's class itself may be non-public (anonymous)
            return Charset.forName((String) m.invoke(reader));
        } catch (ReflectiveOperationException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /** Makes bytes available; false at the end of the stream. */
    private boolean fill() throws IOException {
        while (!bytes.hasRemaining()) {
            if (flushed)
                return false;
            if (!endOfInput) {
                chars.compact();
                int n = chars.hasRemaining() ? reader.read(chars) : 0;
                chars.flip();
                if (n < 0)
                    endOfInput = true;
            }
            bytes.clear();
            CoderResult result = encoder.encode(chars, bytes, endOfInput);
            if (result.isError())
                result.throwException();
            if (endOfInput && result.isUnderflow() && encoder.flush(bytes).isUnderflow())
                flushed = true;
            bytes.flip();
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!fill())
            return -1;
        return bytes.get() & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (!fill())
            return -1;
        int n = Math.min(len, bytes.remaining());
        bytes.get(b, off, n);
        return n;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
