// Stand-in for the host: an output stream that digests and counts the bytes written through it.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

public class DigestComputingOutputStream extends FilterOutputStream {

    private final MessageDigest digest;
    private long size;

    public DigestComputingOutputStream(OutputStream out, MessageDigest digest) {
        super(out);
        this.digest = digest;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        digest.update((byte) b);
        size++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        digest.update(b, off, len);
        size += len;
    }

    /** The digest of all bytes written; call once, at the end. */
    public byte[] getFinalDigest() {
        return digest.digest();
    }

    public long getContentSize() {
        return size;
    }
}
