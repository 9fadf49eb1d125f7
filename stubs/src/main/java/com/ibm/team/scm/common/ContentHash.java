// Stand-in for the host: the hash that identifies stored content (a SHA-256 digest of its bytes).
package com.ibm.team.scm.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingOutputStream;

public final class ContentHash {

    private final byte[] digest;

    private ContentHash(byte[] digest) {
        this.digest = digest.clone();
    }

    /** The hash written by toString(); null for null. */
    public static ContentHash valueOf(String text) {
        return text == null ? null : new ContentHash(Base64.getUrlDecoder().decode(text));
    }

    public static ContentHash valueOf(byte[] digest) {
        return new ContentHash(digest);
    }

    /** The hash of the given bytes. */
    public static ContentHash valueOf(byte[] bytes, int offset, int length) {
        MessageDigest md = newDigest();
        md.update(bytes, offset, length);
        return new ContentHash(md.digest());
    }

    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DigestComputingInputStream getDigestComputingStream(InputStream in) {
        return new DigestComputingInputStream(in, newDigest());
    }

    public static DigestComputingOutputStream getDigestComputingOutputStream(OutputStream out) {
        return new DigestComputingOutputStream(out, newDigest());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentHash && Arrays.equals(((ContentHash) o).digest, digest);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(digest);
    }

    @Override
    public String toString() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
