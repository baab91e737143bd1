package com.pririvex.anysign.anysignjs.helpers;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Throws IOException as soon as a write would push the total past maxBytes. The rejected write
 * reaches the wrapped stream not at all, and it is not counted.
 */
public final class LimitedOutputStream extends FilterOutputStream {
    private final long maxBytes;
    private long bytesWritten;

    public LimitedOutputStream(OutputStream out, long maxBytes) {
        super(out);
        this.maxBytes = maxBytes;
    }

    @Override
    public void write(int b) throws IOException {
        ensureCapacity(1);
        super.write(b);
    }

    // The array writes go straight to the wrapped stream, because the
    // FilterOutputStream versions delegate back to the overridden methods
    // and would count the same bytes more than once.
    @Override
    public void write(byte[] b) throws IOException {
        ensureCapacity(b.length);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ensureCapacity(len);
        out.write(b, off, len);
    }

    /**
     * With maxBytes 10 and 8 bytes written, a 3-byte write gives 11 > 10 and throws, while a
     * 2-byte write reaching exactly 10 is allowed.
     */
    private void ensureCapacity(int bytes) throws IOException {
        long newSize = bytesWritten + bytes;
        if (newSize > maxBytes) {
            throw new IOException("File size exceeded: " + newSize + " > " + maxBytes);
        }
        bytesWritten = newSize;
    }
}
