// Stand-in for the host: an output stream that discards what is written to it.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {

    public static final NullOutputStream INSTANCE = new NullOutputStream();

    private NullOutputStream() {
    }

    @Override
    public void write(int b) {
        // discarded
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // discarded
    }
}
