// Stand-in for the host: a reader that decodes text and checks that its line delimiters are all of one kind.
package com.ibm.team.filesystem.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import com.ibm.team.filesystem.common.FileLineDelimiter;

/**
 * Decodes the bytes of {@code in} with the given encoding (malformed input is an IOException) and
 * checks every line delimiter it reads (LF, CR or CRLF) against the expected one, throwing an
 * IOException at the first one of another kind. PLATFORM is checked as LF, the delimiter it is
 * stored as; NONE checks nothing. {@link #getLineDelimiterCount()} counts the delimiters read so far;
 * a trailing CR is counted once the next character (or the end of the text) shows whether it
 * starts a CRLF.
 */
public class VerifyLineDelimiterInputStream extends Reader {

    private final Reader in;
    private final Charset charset;
    private final FileLineDelimiter expected;
    private long count;
    private boolean pendingCR;

    public VerifyLineDelimiterInputStream(InputStream in, String encoding, FileLineDelimiter expected) throws IOException {
        try {
            charset = Charset.forName(encoding);
        } catch (IllegalArgumentException e) { // also IllegalCharsetNameException, UnsupportedCharsetException
            throw new IOException("Unsupported encoding: " + encoding, e); //$NON-NLS-1$
        }
        CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        this.in = new InputStreamReader(in, decoder);
        this.expected = expected == FileLineDelimiter.LINE_DELIMITER_PLATFORM ? FileLineDelimiter.LINE_DELIMITER_LF : expected;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int n = in.read(cbuf, off, len);
        if (n == -1) {
            if (pendingCR) {
                pendingCR = false;
                delimiter(FileLineDelimiter.LINE_DELIMITER_CR);
            }
            return -1;
        }
        for (int i = off; i < off + n; i++) {
            char c = cbuf[i];
            if (pendingCR) {
                pendingCR = false;
                if (c == '\n') {
                    delimiter(FileLineDelimiter.LINE_DELIMITER_CRLF);
                    continue;
                }
                delimiter(FileLineDelimiter.LINE_DELIMITER_CR);
            }
            if (c == '\r') {
                pendingCR = true;
            } else if (c == '\n') {
                delimiter(FileLineDelimiter.LINE_DELIMITER_LF);
            }
        }
        return n;
    }

    private void delimiter(FileLineDelimiter found) throws IOException {
        if (expected == FileLineDelimiter.LINE_DELIMITER_NONE) {
            return;
        }
        if (found != expected) {
            throw new IOException("Expected only " + expected.toQuery() + " line delimiters but found " //$NON-NLS-1$
                    + found.toQuery() + " after " + count + " line delimiters"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        count++;
    }

    /** The name of the encoding the text is decoded with (ReaderToInputStream encodes it back with it). */
    public String getEncoding() {
        return charset.name();
    }

    /** The number of line delimiters read so far. */
    public long getLineDelimiterCount() {
        return count;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
