/*
 * Wraps an OutputStream, forwarding every write and then reporting the running byte total to an
 * UpdateProgress callback; flush and close only delegate. The count grows after the wrapped write
 * returns, so a write that throws is not counted. The callback runs on the writing thread once per
 * write call.
 */
package com.galrifen.mobilecapture2sdk;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamProgress extends OutputStream {
    private final OutputStream outstream;
    private volatile long bytesWritten = 0;
    private UpdateProgress updateProgress;

    public OutputStreamProgress(OutputStream outstream, UpdateProgress updateProgress) {
        this.outstream = outstream;
        this.updateProgress = updateProgress;
    }

    @Override
    public void write(int b) throws IOException {
        this.outstream.write(b);
        bytesWritten += 1;
        updateProgress.updateProgress(bytesWritten);
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.outstream.write(b);
        bytesWritten += b.length;
        updateProgress.updateProgress(bytesWritten);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.outstream.write(b, off, len);
        // Only len is counted: writing 100 bytes out of a 4096-byte buffer adds 100.
        bytesWritten += len;
        updateProgress.updateProgress(bytesWritten);
    }

    @Override
    public void flush() throws IOException {
        this.outstream.flush();
    }

    @Override
    public void close() throws IOException {
        this.outstream.close();
    }

    public interface UpdateProgress {
        public void updateProgress(long bytesWritten);
    }
}
