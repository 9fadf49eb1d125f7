// Stand-in for the host: an input stream that counts the bytes read through it.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LengthCountingInputStream extends FilterInputStream {

    private long count;

    public LengthCountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
            count++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0)
            count += n;
        return n;
    }

    /** The number of bytes read so far. */
    public long bytesRead() {
        return count;
    }
}
