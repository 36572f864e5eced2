/*
 * Declares one hook, empty by default, taking an upload result and required flag.
 */
package moe.pelsatec.pakko.util;

public interface PakkoIntegratedServer {
    default void pakko$setServerResourcePackInfo(FileUploader.UploadResult.Success result, boolean isRequired) {}
}
