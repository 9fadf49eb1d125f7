// Stand-in for the host: a byte array output stream without ByteArrayOutputStream's locking.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.OutputStream;
import java.util.Arrays;

public class UnsynchronizedByteArrayOutputStream extends OutputStream {

    private byte[] buf = new byte[64];
    private int count;

    private void ensureCapacity(int needed) {
        if (needed > buf.length)
            buf = Arrays.copyOf(buf, Math.max(needed, buf.length * 2));
    }

    @Override
    public void write(int b) {
        ensureCapacity(count + 1);
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        if (off < 0 || len < 0 || len > b.length - off)
            throw new IndexOutOfBoundsException();
        ensureCapacity(count + len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /** A copy of the bytes written so far. */
    public byte[] toByteArray() {
        return Arrays.copyOf(buf, count);
    }
}
