/*
 * Wraps HTTP entities in ProgressEntityWrapper and records each callback as a Report of bytes
 * sent, total, speed in MB/s and ETA in seconds. The tests check that bytes pass through unchanged
 * and that many quick writes give few reports while the final byte is still reported. They also
 * check that speed follows from bytes over elapsed time and ETA from remaining bytes over speed,
 * and that an unknown length gives an ETA of -1.
 */
package moe.pelsatec.pakko.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.AbstractHttpEntity;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.junit.jupiter.api.Test;

class ProgressEntityWrapperTest {
    private static final int MB = 1024 * 1024;

    record Report(long transferred, long total, double speedMBps, long etaSeconds) {}

    /**
     * writeTo runs on this thread, so the list is complete once it returns.
     */
    private static List<Report> write(org.apache.hc.core5.http.HttpEntity entity, OutputStream out) throws IOException {
        final List<Report> reports = new ArrayList<>();
        new ProgressEntityWrapper(entity, (t, total, speed, eta) -> reports.add(new Report(t, total, speed, eta))).writeTo(out);
        return reports;
    }

    /**
     * Writes its chunks with a pause before each one after the first.
     */
    private static AbstractHttpEntity chunked(long length, int chunks, int chunkSize, long pauseMillis) {
        // The entity reports whatever length it is given, even -1 or more than it writes, so a
        // test can pose as a large upload that stops early.
        return new AbstractHttpEntity(ContentType.DEFAULT_BINARY, null) {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                for (int i = 0; i < chunks; i++) {
                    if (i > 0) {
                        try {
                            Thread.sleep(pauseMillis);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    out.write(new byte[chunkSize], 0, chunkSize);
                }
            }

            @Override
            public java.io.InputStream getContent() {
                throw new UnsupportedOperationException();
            }

            @Override
            public long getContentLength() {
                return length;
            }

            @Override
            public boolean isStreaming() {
                return false;
            }

            @Override
            public void close() {}
        };
    }

    @Test
    void quickWritesAreThrottledButTheLastByteIsAlwaysReported() throws IOException {
        // The bytes cycle through i mod 256, so lost or reordered bytes show up in the array
        // comparison.
        final byte[] data = new byte[200_000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        final var out = new ByteArrayOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                // Many small writes, as a socket would take them.
                for (int i = off; i < off + len; i += 100) {
                    super.write(b, i, Math.min(100, off + len - i));
                }
            }
        };
        final var reports = write(new ByteArrayEntity(data, ContentType.DEFAULT_BINARY), out);
        assertArrayEquals(data, out.toByteArray());
        // 200,000 bytes in 100-byte pieces make 2,000 writes, yet fewer than 10 reports are
        // allowed.
        assertTrue(reports.size() < 10, "reports: " + reports.size());
        final var last = reports.getLast();
        assertEquals(data.length, last.transferred());
        assertEquals(data.length, last.total());
        assertEquals(1.0, (double) last.transferred() / last.total());
    }

    @Test
    void speedAndEtaComeFromBytesAndTime() throws IOException {
        // The entity claims 10 MB but sends two 1 MB chunks with a 1 s pause between them. About 2
        // MB in just over 1 s puts the speed just under 2 MB/s. With 8 MB left, the ETA is 8
        // divided by the speed, truncated: about 4 s.
        final var reports = write(chunked(10L * MB, 2, MB, 1000), OutputStream.nullOutputStream());
        final var report = reports.getLast();
        assertEquals(2L * MB, report.transferred());
        assertTrue(report.speedMBps() > 1.5 && report.speedMBps() <= 2.0, "speed " + report.speedMBps());
        assertEquals((long) (8.0 / report.speedMBps()), report.etaSeconds());
        assertTrue(report.etaSeconds() >= 3, "eta " + report.etaSeconds());
    }

    @Test
    void unknownLengthReportsNoEta() throws IOException {
        // The length is -1 and two 1000-byte chunks are sent 40 ms apart, so the total stays -1
        // and the ETA is -1 while the speed is still positive.
        final var reports = write(chunked(-1, 2, 1000, 40), OutputStream.nullOutputStream());
        final var report = reports.getLast();
        // The speed is copied from the report itself, so this comparison checks only transferred,
        // total and ETA.
        assertEquals(new Report(2000, -1, report.speedMBps(), -1), report);
        assertTrue(report.speedMBps() > 0);
    }
}
