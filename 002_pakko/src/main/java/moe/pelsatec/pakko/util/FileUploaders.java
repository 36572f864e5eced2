/*
 * Supplies three FileUploader implementations that each check a local file, hash it with SHA-1,
 * post it as a multipart form to a hosting service and turn the reply into an UploadResult. The
 * flow is the same in each: existence, emptiness and a per-service size cap are checked first,
 * then FileHashHelper computes the checksum that names the uploaded file and is returned in
 * Success. The request body is wrapped in ProgressEntityWrapper, so each progress callback becomes
 * a Progress event on the caller's eventQueue. IOExceptions come back as Failure values with a
 * message rather than being thrown.
 */
package moe.pelsatec.pakko.util;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import moe.pelsatec.pakko.PakkoClient;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * File hosting services for resource pack uploads.
 */
public final class FileUploaders {
    /**
     * Shared by the clients of all three uploaders. Enabling expect-continue makes the client send
     * an Expect: 100-continue header, so a server can refuse the request before the large file
     * body is streamed.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setExpectContinueEnabled(true)
            .build();

    /**
     * LITTERBOX
     * File hosting service for
     * resource pack uploads.
     */
    public static final FileUploader LITTERBOX = (file, eventQueue) -> {
        var LOGGER = PakkoClient.LOGGER;
        LOGGER.debug("LITTERBOX: Starting upload for file: {}", file.getName());
        // File.length() returns 0 for a missing file, so this logs 0 in that case; the checks
        // below decide what happens.
        LOGGER.debug("LITTERBOX: File size: {} bytes", file.length());

        // Existence is checked before emptiness so that a missing file, whose length also reads as
        // 0, gets its own message instead of "File is empty".
        if (!file.exists()) {
            LOGGER.debug("LITTERBOX: File does not exist");
            return new FileUploader.UploadResult.Failure("File does not exist");
        }
        if (file.length() == 0) {
            LOGGER.debug("LITTERBOX: File is empty");
            return new FileUploader.UploadResult.Failure("File is empty");
        }

        // Litterbox MAX: 1GB
        if (file.length() > 1024 * 1024 * 1024L) {
            // The comparison is strict: a file of exactly 1,073,741,824 bytes passes, and one byte
            // more is rejected.
            LOGGER.debug("LITTERBOX: File exceeds 1GB limit");
            return new FileUploader.UploadResult.Failure("File exceeds 1GB limit");
        }

        var API = "https://litterbox.catbox.moe/resources/internals/api.php";
        String sha1;
        try {
            LOGGER.debug("LITTERBOX: Calculating SHA-1 checksum...");
            // The hash is computed before any network work, so a read failure ends the upload
            // early with a Failure and no request is sent.
            sha1 = FileHashHelper.getSHA1Checksum(file);
            LOGGER.debug("LITTERBOX: SHA-1: {}", sha1);
        } catch (IOException e) {
            LOGGER.debug("LITTERBOX: Failed to read file for SHA-1: {}", e.getMessage());
            return new FileUploader.UploadResult.Failure("Failed to read file: " + e.getMessage());
        }

        // The name depends only on content, so two identical packs upload under the same name,
        // pakko-res- followed by the hex hash and .zip.
        var FILENAME = "pakko-res-" + sha1 + ".zip";
        // The boundary is a fixed run of dashes plus the current clock in hex; a clock value of
        // 255 would give the suffix ff. The same string is set on the builder and in the header
        // below, and the two must match for the server to split the parts.
        var BOUNDARY = "------------------------" + Long.toHexString(System.currentTimeMillis());

        LOGGER.debug("LITTERBOX: Uploading to: {}", API);
        LOGGER.debug("LITTERBOX: Filename: {}", FILENAME);

        // Uploads always expire after 12 hours.
        String expires = "12h";
        LOGGER.debug("LITTERBOX: Expiration: {}", expires);

        // All three resources live in the try-with-resources, so the client, the multipart entity
        // and the progress wrapper are closed in reverse order once execute returns or throws.
        try (var client = HttpClients.custom()
                .setDefaultRequestConfig(REQUEST_CONFIG)
                .build();
             var uploadEntity = MultipartEntityBuilder.create()
                     .setBoundary(BOUNDARY)
                     .addTextBody("reqtype", "fileupload")
                     .addTextBody("time", expires)
                     .addBinaryBody("fileToUpload", file, ContentType.DEFAULT_BINARY, FILENAME)
                     .setMode(HttpMultipartMode.STRICT)
                     .build();
             var progressEntity = new ProgressEntityWrapper(uploadEntity, (transferred, total, speedMBps, etaSeconds) -> {
                 // Progress is a fraction from 0 to 1, not a percent: 512 of 2048 bytes gives
                 // 0.25. A total of 0 or less, such as the -1 an entity reports for an unknown
                 // length, yields 0.0 instead of dividing.
                 double percentage = total > 0 ? (double) transferred / total : 0.0;
                 // Events are added from whichever thread runs the upload; the caller owns and
                 // drains the queue.
                 eventQueue.add(new FileUploader.TransferEvent.Progress(percentage, speedMBps, etaSeconds));
             })) {

            var post = new HttpPost(API);
            post.setEntity(progressEntity);
            // Set by hand with the same BOUNDARY the builder used, so header and body agree.
            post.setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            LOGGER.debug("LITTERBOX: Sending upload request...");
            // The handler's return value becomes the result of execute and of this lambda; the
            // client releases the response after the handler finishes.
            return client.execute(post, response -> {
                LOGGER.debug("LITTERBOX: Response status: {}", response.getCode());
                // Only status 200 counts as success, and the whole response body, untrimmed, is
                // taken as the download URL.
                if (response.getCode() == 200) {
                    var URL = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    LOGGER.debug("LITTERBOX: Upload successful! URL: {}", URL);
                    return new FileUploader.UploadResult.Success(URL, sha1);
                } else {
                    LOGGER.debug("LITTERBOX: Upload failed with status: {}", response.getCode());
                    return new FileUploader.UploadResult.Failure("Failed to upload file: " + response.getCode());
                }
            });
        } catch (IOException e) {
            // Catches connection errors as well as read errors thrown inside the response handler.
            LOGGER.debug("LITTERBOX: IOException: {}", e.getMessage());
            return new FileUploader.UploadResult.Failure("Failed to upload file: " + e.getMessage());
        }
    };

    /**
     * MCPACKS
     * File hosting service for
     * resource pack uploads.
     */
    public static final FileUploader MCPACKS = (file, eventQueue) -> {
        var LOGGER = PakkoClient.LOGGER;
        LOGGER.debug("MCPACKS: Starting upload for file: {}", file.getName());
        LOGGER.debug("MCPACKS: File size: {} bytes", file.length());

        if (!file.exists()) {
            LOGGER.debug("MCPACKS: File does not exist");
            return new FileUploader.UploadResult.Failure("File does not exist");
        }
        if (file.length() == 0) {
            LOGGER.debug("MCPACKS: File is empty");
            return new FileUploader.UploadResult.Failure("File is empty");
        }

        // 1024 * 1024 * 250 is 262,144,000 bytes; larger files are rejected before hashing.
        if (file.length() > 1024 * 1024 * 250L) {
            LOGGER.debug("MCPACKS: File exceeds 250MB limit");
            return new FileUploader.UploadResult.Failure("File exceeds 250MB limit");
        }

        String sha1;
        try {
            LOGGER.debug("MCPACKS: Calculating SHA-1 checksum using Guava...");
            sha1 = FileHashHelper.getSHA1Checksum(file);
            LOGGER.debug("MCPACKS: SHA-1: {}", sha1);
        } catch (IOException e) {
            LOGGER.debug("MCPACKS: Failed to read file for SHA-1: {}", e.getMessage());
            return new FileUploader.UploadResult.Failure("Failed to read file: " + e.getMessage());
        }

        var FILENAME = "pakko-res-" + sha1 + ".zip";
        var API = "https://mcpacks.dev/api/v1/packs";

        LOGGER.debug("MCPACKS: Uploading to: {}", API);
        LOGGER.debug("MCPACKS: Filename: {}", FILENAME);

        try (var client = HttpClients.custom()
                .setDefaultRequestConfig(REQUEST_CONFIG)
                .build()) {

            // Built from the clock in hex, as in LITTERBOX, and reused in the header below.
            var BOUNDARY = "------------------------" + Long.toHexString(System.currentTimeMillis());

            // Only the file part is sent here, with no text fields, typed as
            // application/octet-stream.
            var multipartBuilder = MultipartEntityBuilder.create()
                    .setBoundary(BOUNDARY)
                    .setMode(HttpMultipartMode.STRICT)
                    .addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, FILENAME);

            var uploadEntity = multipartBuilder.build();
            // Unlike LITTERBOX, the entities are not in the try-with-resources; only the client is
            // closed by it.
            var progressEntity = new ProgressEntityWrapper(uploadEntity, (transferred, total, speedMBps, etaSeconds) -> {
                double percentage = total > 0 ? (double) transferred / total : 0.0;
                eventQueue.add(new FileUploader.TransferEvent.Progress(percentage, speedMBps, etaSeconds));
            });

            var post = new HttpPost(API);
            post.setEntity(progressEntity);
            post.setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            LOGGER.debug("MCPACKS: Sending upload request...");
            return client.execute(post, response -> {
                // The body is read before the status check so it can be logged and parsed on both
                // the error and the success path.
                var responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                LOGGER.debug("MCPACKS: Response status: {}", response.getCode());
                LOGGER.debug("MCPACKS: Response body: {}", responseBody);

                // This service signals a stored upload with 201; any other code, even 200, is
                // handled as a failure.
                if (response.getCode() != 201) {
                    LOGGER.debug("MCPACKS: Upload failed with status: {}", response.getCode());
                    try {
                        // Tries to pull an error string from a JSON body; if the body is not a
                        // JSON object or has no error field, the exception is swallowed and the
                        // generic message follows. A 413 with body too big gives "Upload failed:
                        // 413 - too big".
                        var json = JsonParser.parseString(responseBody).getAsJsonObject();
                        if (json.has("error")) {
                            String error = json.get("error").getAsString();
                            LOGGER.debug("MCPACKS: Error message: {}", error);
                            return new FileUploader.UploadResult.Failure("Upload failed: " + error);
                        }
                    } catch (Exception ignored) {}
                    return new FileUploader.UploadResult.Failure("Upload failed: " + response.getCode() + " - " + responseBody);
                }

                var json = JsonParser.parseString(responseBody).getAsJsonObject();

                // Even with status 201, the success flag in the JSON must be true.
                if (!json.get("success").getAsBoolean()) {
                    var error = json.has("error") ? json.get("error").getAsString() : "Unknown error";
                    LOGGER.debug("MCPACKS: Upload failed: {}", error);
                    return new FileUploader.UploadResult.Failure("Upload failed: " + error);
                }

                var data = json.getAsJsonObject("data");
                var downloadUrl = data.get("download_url").getAsString();

                var serverSha1 = data.get("sha1").getAsString();
                LOGGER.debug("MCPACKS: Server SHA-1: {}", serverSha1);

                // The comparison ignores case, so upper versus lower hex digits do not count as a
                // mismatch. On a real mismatch the Success carries the server's hash instead of
                // the local one.
                if (!serverSha1.equalsIgnoreCase(sha1)) {
                    LOGGER.debug("MCPACKS: SHA-1 mismatch! Local: {}, Server: {}", sha1, serverSha1);
                    LOGGER.debug("MCPACKS: Using server-provided SHA-1 for client verification");
                    return new FileUploader.UploadResult.Success(downloadUrl, serverSha1);
                }

                // The server_properties block is only logged; it has no effect on the returned
                // result.
                if (data.has("server_properties")) {
                    var serverProps = data.getAsJsonObject("server_properties");
                    var resourcePackUrl = serverProps.get("resource-pack").getAsString();
                    var resourcePackSha1 = serverProps.get("resource-pack-sha1").getAsString();

                    LOGGER.debug("MCPACKS: server.properties format:");
                    LOGGER.debug("  resource-pack={}", resourcePackUrl);
                    LOGGER.debug("  resource-pack-sha1={}", resourcePackSha1);
                }

                LOGGER.debug("MCPACKS: Upload successful! Download URL: {}", downloadUrl);
                // Here the local hash is returned, which equals the server's hash apart from
                // letter case.
                return new FileUploader.UploadResult.Success(downloadUrl, sha1);
            });
        } catch (IOException e) {
            LOGGER.debug("MCPACKS: IOException: {}", e.getMessage());
            return new FileUploader.UploadResult.Failure("Failed to upload file: " + e.getMessage());
        }
    };

    /**
     * TMP_FILES
     * File hosting service for
     * resource pack uploads.
     */
    public static final FileUploader TMP_FILES = (file, eventQueue) -> {
        var LOGGER = PakkoClient.LOGGER;
        LOGGER.debug("TMP_FILES: Starting upload for file: {}", file.getName());
        LOGGER.debug("TMP_FILES: File size: {} bytes", file.length());

        if (!file.exists()) {
            LOGGER.debug("TMP_FILES: File does not exist");
            return new FileUploader.UploadResult.Failure("File does not exist");
        }
        if (file.length() == 0) {
            LOGGER.debug("TMP_FILES: File is empty");
            return new FileUploader.UploadResult.Failure("File is empty");
        }

        // MAX: 100MB
        if (file.length() > 1024 * 1024 * 100L) {
            // 1024 * 1024 * 100 is 104,857,600 bytes; anything larger is refused.
            LOGGER.debug("TMP_FILES: File exceeds 100MB limit");
            return new FileUploader.UploadResult.Failure("File exceeds 100MB limit");
        }

        String sha1;
        try {
            LOGGER.debug("TMP_FILES: Calculating SHA-1 checksum...");
            sha1 = FileHashHelper.getSHA1Checksum(file);
            LOGGER.debug("TMP_FILES: SHA-1: {}", sha1);
        } catch (IOException e) {
            LOGGER.debug("TMP_FILES: Failed to read file for SHA-1: {}", e.getMessage());
            return new FileUploader.UploadResult.Failure("Failed to read file: " + e.getMessage());
        }

        var FILENAME = "pakko-res-" + sha1 + ".zip";
        var API = "https://tmpfiles.org/api/v1/upload";
        // 43200 seconds is 12 hours, which the log below shows by dividing by 3600.
        int expireSeconds = 43200;

        LOGGER.debug("TMP_FILES: Uploading to: {}", API);
        LOGGER.debug("TMP_FILES: Filename: {}", FILENAME);
        LOGGER.debug("TMP_FILES: Expiration: {} seconds ({} hours)", expireSeconds, expireSeconds / 3600);

        try (var client = HttpClients.custom()
                .setDefaultRequestConfig(REQUEST_CONFIG)
                .build()) {

            var BOUNDARY = "------------------------" + Long.toHexString(System.currentTimeMillis());

            // The expire text field follows the file part and carries the seconds as a decimal
            // string.
            var multipartBuilder = MultipartEntityBuilder.create()
                    .setBoundary(BOUNDARY)
                    .setMode(HttpMultipartMode.STRICT)
                    .addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, FILENAME)
                    .addTextBody("expire", String.valueOf(expireSeconds));

            var uploadEntity = multipartBuilder.build();
            var progressEntity = new ProgressEntityWrapper(uploadEntity, (transferred, total, speedMBps, etaSeconds) -> {
                double percentage = total > 0 ? (double) transferred / total : 0.0;
                eventQueue.add(new FileUploader.TransferEvent.Progress(percentage, speedMBps, etaSeconds));
            });

            var post = new HttpPost(API);
            post.setEntity(progressEntity);
            post.setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            LOGGER.debug("TMP_FILES: Sending upload request...");
            return client.execute(post, response -> {
                var responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                LOGGER.debug("TMP_FILES: Response status: {}", response.getCode());
                LOGGER.debug("TMP_FILES: Response body: {}", responseBody);

                // Only 200 passes; the failure message carries the code and the raw body.
                if (response.getCode() != 200) {
                    LOGGER.debug("TMP_FILES: Upload failed with status: {}", response.getCode());
                    return new FileUploader.UploadResult.Failure("Upload failed: " + response.getCode() + " - " + responseBody);
                }

                // The status field must equal success exactly; a missing error field gives
                // "Unknown error".
                var json = JsonParser.parseString(responseBody).getAsJsonObject();
                var status = json.get("status").getAsString();

                if (!"success".equals(status)) {
                    var error = json.has("error") ? json.get("error").getAsString() : "Unknown error";
                    LOGGER.debug("TMP_FILES: Upload failed: {}", error);
                    return new FileUploader.UploadResult.Failure("Upload failed: " + error);
                }

                // The returned url points to a page, not to the file, so a second request is made
                // to find the direct link.
                String pageUrl = json.getAsJsonObject("data").get("url").getAsString();
                LOGGER.debug("TMP_FILES: Page URL: {}", pageUrl);

                // The page is fetched with the same client, inside the first handler, with a
                // browser-style User-Agent header.
                var getPage = new HttpGet(pageUrl);
                getPage.setHeader("User-Agent", "Mozilla/5.0");

                // The inner handler's result becomes the result of the outer handler and so of the
                // whole upload.
                return client.execute(getPage, pageResponse -> {
                    var html = EntityUtils.toString(pageResponse.getEntity(), StandardCharsets.UTF_8);

                    // Matches the first anchor whose class attribute is exactly download and is
                    // followed directly by href; group 1 is the href value up to the next double
                    // quote. For <a class="download" href="X"> it yields X, but an anchor with
                    // href before class does not match.
                    var pattern = Pattern.compile("<a\\s+class=\"download\"\\s+href=\"([^\"]+)\"");
                    var matcher = pattern.matcher(html);

                    if (matcher.find()) {
                        var downloadUrl = matcher.group(1);
                        LOGGER.debug("TMP_FILES: Extracted download URL: {}", downloadUrl);
                        // The local hash is returned, since this service sends none back.
                        return new FileUploader.UploadResult.Success(downloadUrl, sha1);
                    } else {
                        LOGGER.debug("TMP_FILES: Could not find download link in HTML");
                        return new FileUploader.UploadResult.Failure("Could not extract download URL");
                    }
                });
            });
        } catch (IOException e) {
            // Covers failures of both the upload and the page fetch.
            LOGGER.debug("TMP_FILES: IOException: {}", e.getMessage());
            return new FileUploader.UploadResult.Failure("Failed to upload file: " + e.getMessage());
        }
    };

    /**
     * Private so the class only holds the uploader constants.
     */
    private FileUploaders() {}
}
