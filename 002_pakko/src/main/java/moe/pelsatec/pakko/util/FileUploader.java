/*
 * Defines a single-method upload contract: an implementation receives the file and a queue for
 * Progress and Finished transfer events, and returns Success with a URL and SHA-1 or Failure with
 * a reason.
 */
package moe.pelsatec.pakko.util;

import java.io.File;
import java.util.concurrent.BlockingQueue;

@FunctionalInterface
public interface FileUploader {

    UploadResult upload(File file, BlockingQueue<TransferEvent> queue);

    sealed interface UploadResult {
        record Success(String url, String sha1) implements UploadResult {}

        record Failure(String reason) implements UploadResult {}
    }

    sealed interface TransferEvent {
        record Progress(double percentage, double speedMBps, long etaSeconds) implements TransferEvent {}

        record Finished(UploadResult result) implements TransferEvent {}
    }

}
