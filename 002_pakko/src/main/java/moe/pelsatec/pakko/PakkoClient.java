/*
 * Holds the mod's shared constants, its logger and one background worker, which the LAN screen
 * mixin uses to run the pack merge and upload away from the render thread.
 */
package moe.pelsatec.pakko;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import moe.pelsatec.pakko.util.VersionUtil;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PakkoClient implements ClientModInitializer {
    public static final String MOD_ID = "pakko";
    public static final Identifier PAKKO_FOLDER_SPRITE = VersionUtil.identifier(MOD_ID, "pakko_folder");

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * A single thread runs submitted jobs one at a time in submission order, and being a daemon it
     * never holds the JVM open on exit.
     */
    public static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        final var t = new Thread(r, "Pakko-Worker-Thread");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void onInitializeClient() {
        // shutdownNow interrupts a running job and discards queued ones once the client begins
        // stopping.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> WORKER.shutdownNow());
    }
}
