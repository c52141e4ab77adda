/*
 * Stand-in for the outside library jalnoren.core, which cannot be had here: a small working
 * replacement written from this project's calls (see README.md, "stubs/").
 */
package jalnoren.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Passes all but the last {@code tailLength} bytes of a stream through, and hands those last bytes
 * (fewer if the stream is shorter) to {@link #processTail(byte[])} once, at its end.
 */
public abstract class TailStrippingInputStream extends InputStream {

    private final InputStream in;
    private final int tailLength;
    private final byte[] buffer;
    private int count;
    private boolean eof;
    private boolean tailDone;

    protected TailStrippingInputStream(InputStream in, int tailLength, int bufferSize) {
        this.in = in;
        if (tailLength < 0 || bufferSize <= 0) {
            throw new IllegalArgumentException("tailLength must not be negative, bufferSize must be positive");
        }
        this.tailLength = tailLength;
        this.buffer = new byte[tailLength + bufferSize];
    }

    protected abstract void processTail(byte[] tail) throws IOException;

    @Override
    public int read() throws IOException {
        final byte[] one = new byte[1];
        final int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (true) {
            final int ready = count - tailLength;
            if (ready > 0) {
                final int n = Math.min(len, ready);
                System.arraycopy(buffer, 0, b, off, n);
                System.arraycopy(buffer, n, buffer, 0, count - n);
                count -= n;
                return n;
            }
            if (eof) {
                if (!tailDone) {
                    tailDone = true;
                    processTail(Arrays.copyOf(buffer, count));
                }
                return -1;
            }
            final int r = in.read(buffer, count, buffer.length - count);
            if (r < 0) {
                eof = true;
            } else {
                count += r;
            }
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
