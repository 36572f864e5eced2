/*
 * Checks that running the client entrypoints leaves the shared worker executor running and that
 * stopping the game shuts it down, so no worker outlives the client.
 */
package moe.pelsatec.pakko;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.loader.impl.launch.StandInLauncher;

import org.junit.jupiter.api.Test;

class PakkoClientTest {
    @Test
    void stoppingTheClientShutsTheWorkerDown() throws Exception {
        final var minecraft = TestClient.start();
        StandInLauncher.runEntrypoints("client");
        assertFalse(PakkoClient.WORKER.isShutdown());
        minecraft.stop();
        assertTrue(PakkoClient.WORKER.isShutdown());
    }
}
