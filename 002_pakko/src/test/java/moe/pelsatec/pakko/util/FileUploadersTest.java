/*
 * Runs the three uploaders against FileHostServer on port 443, which is started once for the class
 * and stopped after it. The tests check that an upload serves back identical bytes with a matching
 * SHA-1, and that the progress fractions never fall and end at 1.0. Missing or empty files must
 * fail before any request. An MCPacks error answer becomes the failure reason, and an unreachable
 * host gives a reason starting "Failed to upload file: ".
 */
package moe.pelsatec.pakko.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import filehost.FileHostServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUploadersTest {
    private static final Map<String, FileUploader> UPLOADERS = Map.of(
            "litterbox", FileUploaders.LITTERBOX, "mcpacks", FileUploaders.MCPACKS, "tmpfiles", FileUploaders.TMP_FILES);
    private static FileHostServer host;

    @TempDir
    Path dir;

    @BeforeAll
    static void startHost() throws Exception {
        host = FileHostServer.start(443);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /**
     * The Random is seeded with the size, so a given size always yields the same bytes. The zip
     * holds one entry of that many bytes, for example 3 MB in the main test.
     */
    private File zip(String name, String entry, int size) throws IOException {
        final Path file = dir.resolve(name);
        final byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(data);
        }
        return file.toFile();
    }

    @Test
    void eachUploaderServesBackTheSameBytes() throws Exception {
        // Random bytes barely compress, so the zip stays about 3 MB.
        final File pack = zip("pack.zip", "pack.mcmeta", 3 * 1024 * 1024);
        for (final var uploader : UPLOADERS.entrySet()) {
            final var events = new LinkedBlockingQueue<FileUploader.TransferEvent>();
            // The map key labels each assertion, so a failure names the uploader.
            final var success = assertInstanceOf(FileUploader.UploadResult.Success.class, uploader.getValue().upload(pack, events), uploader.getKey());
            assertEquals(FileHashHelper.getSHA1Checksum(pack), success.sha1());
            final var body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(success.url())).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertArrayEquals(Files.readAllBytes(pack.toPath()), body.body(), uploader.getKey());
            // Every event is cast to Progress, so any other kind of event in the queue fails the
            // test.
            final List<Double> fractions = events.stream().map(e -> ((FileUploader.TransferEvent.Progress) e).percentage()).toList();
            for (int i = 1; i < fractions.size(); i++) {
                assertTrue(fractions.get(i - 1) <= fractions.get(i), uploader.getKey() + " " + fractions);
            }
            // The last fraction must be exactly 1.0, however many events came before it.
            assertEquals(1.0, fractions.getLast(), uploader.getKey());
        }
        // A TMP_FILES success URL must begin with that host's direct download path.
        assertTrue(FileUploaders.TMP_FILES.upload(pack, new LinkedBlockingQueue<>()) instanceof FileUploader.UploadResult.Success s
                && s.url().startsWith("https://tmpfiles.org/dl/"));
    }

    @Test
    void missingAndEmptyFilesAreRefusedBeforeUploading() throws IOException {
        // A zero-byte file is created, while missing.zip is never created at all.
        final File empty = Files.createFile(dir.resolve("empty.zip")).toFile();
        for (final var uploader : UPLOADERS.entrySet()) {
            assertEquals(new FileUploader.UploadResult.Failure("File does not exist"),
                    uploader.getValue().upload(dir.resolve("missing.zip").toFile(), new LinkedBlockingQueue<>()), uploader.getKey());
            assertEquals(new FileUploader.UploadResult.Failure("File is empty"),
                    uploader.getValue().upload(empty, new LinkedBlockingQueue<>()), uploader.getKey());
        }
    }

    @Test
    void mcpacksErrorAnswerBecomesTheFailureReason() throws IOException {
        // A readme.txt entry instead of pack.mcmeta makes MCPacks answer with an error, whose
        // message follows "Upload failed: ".
        final var result = FileUploaders.MCPACKS.upload(zip("notapack.zip", "readme.txt", 10), new LinkedBlockingQueue<>());
        assertEquals(new FileUploader.UploadResult.Failure("Upload failed: The file is not a resource pack zip with pack.mcmeta"), result);
    }

    @Test
    void anUnreachableHostGivesFailure() throws Exception {
        final File pack = zip("pack.zip", "pack.mcmeta", 100);
        // Stopping the shared host makes every uploader's request fail.
        host.stop();
        try {
            for (final var uploader : UPLOADERS.entrySet()) {
                final var failure = assertInstanceOf(FileUploader.UploadResult.Failure.class, uploader.getValue().upload(pack, new LinkedBlockingQueue<>()));
                assertTrue(failure.reason().startsWith("Failed to upload file: "), failure.reason());
            }
        } finally {
            // The host is restarted in finally, so later tests and stopHost find it running.
            host = FileHostServer.start(443);
        }
    }
}
