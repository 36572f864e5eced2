package moe.pelsatec.pakko.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.HttpEntityWrapper;

/**
 * HTTP entity wrapper that tracks upload progress by monitoring bytes written.
 * Calculates upload speed and ETA during transmission.
 */
public class ProgressEntityWrapper extends HttpEntityWrapper {
    private final ProgressListener listener;
    private final long totalBytes;

    public ProgressEntityWrapper(HttpEntity wrappedEntity, ProgressListener listener) {
        super(wrappedEntity);
        this.listener = listener;
        // Read once here. A negative value means the length is unknown. In that case no final
        // notification is forced and no ETA is computed.
        this.totalBytes = wrappedEntity.getContentLength();
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        // A fresh counter per call, so writing the entity again restarts the byte count and
        // timing.
        super.writeTo(new TrackedOutputStream(outStream, listener, totalBytes));
    }

    /**
     * OutputStream wrapper that tracks bytes written and calculates upload metrics.
     * Notifies progress listener of bytes written, total bytes, upload speed, and ETA.
     */
    private static class TrackedOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private final long totalBytes;
        private final long startTime;
        private long bytesWritten;
        private long lastUpdateTime;

        private static final long MIN_INTERVAL_MS = 25;

        public TrackedOutputStream(OutputStream out, ProgressListener listener, long totalBytes) {
            super(out);
            this.bytesWritten = 0;
            this.listener = listener;
            this.totalBytes = totalBytes;
            this.startTime = System.currentTimeMillis();
            this.lastUpdateTime = startTime;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The data is written first, so bytes from a failed write are never counted.
            // Overriding the array form also avoids FilterOutputStream's byte-by-byte default.
            out.write(b, off, len);
            bytesWritten += len;
            evaluateMetrics();
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            bytesWritten++;
            evaluateMetrics();
        }

        private void evaluateMetrics() {
            var currentTime = System.currentTimeMillis();

            // Notify at most every 25ms, but always once all bytes are written
            if (currentTime - lastUpdateTime < MIN_INTERVAL_MS && bytesWritten != totalBytes) {
                return;
            }

            lastUpdateTime = currentTime;

            long elapsedMillis = currentTime - startTime;
            double speedMBps = 0.0;
            long etaSeconds = -1;

            if (elapsedMillis > 0) {
                // This is the average since start, not instantaneous. For example, 10,485,760
                // bytes in 2,000 ms gives 5 MB/s. With a 20,971,520 byte total, 10 MB remain, so
                // ETA = 2 s.
                double bytesPerSecond = (double) bytesWritten / elapsedMillis * 1000.0;
                speedMBps = bytesPerSecond / (1024.0 * 1024.0);

                if (speedMBps > 0 && totalBytes > 0) {
                    double remainingMB = (totalBytes - bytesWritten) / (1024.0 * 1024.0);
                    // The cast truncates, so an ETA under one second reports 0.
                    etaSeconds = (long) (remainingMB / speedMBps);
                }
            }

            listener.onProgress(bytesWritten, totalBytes, speedMBps, etaSeconds);
        }
    }

    /**
     * Listener interface for progress updates.
     */
    public interface ProgressListener {
        /**
         * Called when progress is made.
         *
         * @param transferred bytes transferred so far
         * @param total total bytes to transfer
         * @param speedMBps current upload speed in megabytes per second
         * @param etaSeconds estimated time remaining in seconds (-1 if unknown)
         */
        void onProgress(long transferred, long total, double speedMBps, long etaSeconds);
    }
}
