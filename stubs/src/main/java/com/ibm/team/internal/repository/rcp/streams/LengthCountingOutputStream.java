// Stand-in for the host: an output stream that counts the bytes written through it.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LengthCountingOutputStream extends FilterOutputStream {

    private long count;

    public LengthCountingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }

    /** The number of bytes written so far. */
    public long getContentSize() {
        return count;
    }
}
