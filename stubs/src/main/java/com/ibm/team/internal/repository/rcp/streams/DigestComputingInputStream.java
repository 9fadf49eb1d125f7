// Stand-in for the host: an input stream that digests and counts the bytes read through it.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class DigestComputingInputStream extends FilterInputStream {

    private final MessageDigest digest;
    private long size;

    public DigestComputingInputStream(InputStream in, MessageDigest digest) {
        super(in);
        this.digest = digest;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            digest.update((byte) b);
            size++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            digest.update(b, off, n);
            size += n;
        }
        return n;
    }

    /** The digest of all bytes read; call once, at the end. */
    public byte[] getFinalDigest() {
        return digest.digest();
    }

    public long getContentSize() {
        return size;
    }
}
