// Stand-in for the host: a writer that copies everything to several writers.
package com.ibm.team.internal.repository.rcp.streams;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes, flushes and closes every writer, in order. When one fails, the others are still
 * flushed or closed, and the first failure is thrown at the end.
 */
public class TeeWriter extends Writer {

    private final Writer[] writers;

    public TeeWriter(Writer[] writers) {
        this.writers = writers.clone();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        for (Writer w : writers)
            w.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        IOException failure = null;
        for (Writer w : writers) {
            try {
                w.flush();
            } catch (IOException e) {
                if (failure == null)
                    failure = e;
            }
        }
        if (failure != null)
            throw failure;
    }

    @Override
    public void close() throws IOException {
        IOException failure = null;
        for (Writer w : writers) {
            try {
                w.close();
            } catch (IOException e) {
                if (failure == null)
                    failure = e;
            }
        }
        if (failure != null)
            throw failure;
    }
}
