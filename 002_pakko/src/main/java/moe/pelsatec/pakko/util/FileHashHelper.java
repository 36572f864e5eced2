package moe.pelsatec.pakko.util;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * Checksums for uploaded files.
 */
public final class FileHashHelper {
    private FileHashHelper() {}

    /**
     * The SHA-1 of the file's bytes as lowercase hex, the form resource pack hashes take.
     */
    @SuppressWarnings("deprecation")
    public static String getSHA1Checksum(File file) throws IOException {
        return Files.asByteSource(file).hash(Hashing.sha1()).toString();
    }
}
