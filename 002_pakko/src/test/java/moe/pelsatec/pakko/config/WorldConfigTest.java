/*
 * Checks WorldConfig's JSON form: each hosting service round-trips through serialize and
 * deserialize under its stored name, the name "filebin" reads as MCPACKS, and keys missing from
 * the input keep the values of a fresh WorldConfig.
 */
package moe.pelsatec.pakko.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class WorldConfigTest {
    @Test
    void servicesRoundTripUnderTheirFileNames() {
        final var names = List.of("\"mcpacks.dev\"", "\"litterbox\"", "\"/tmp/files\"");
        final var services = List.of(WorldConfig.Service.MCPACKS, WorldConfig.Service.LITTERBOX, WorldConfig.Service.TMP_FILES);
        for (int i = 0; i < names.size(); i++) {
            final var config = new WorldConfig();
            config.hostingService = services.get(i);
            final String json = config.serialize();
            // The match is on the exact text "key": value with one space, so a change in output
            // spacing would also fail here.
            assertTrue(json.contains("\"hostingService\": " + names.get(i)), json);
            assertEquals(services.get(i), WorldConfig.deserialize(json).hostingService);
        }
    }

    @Test
    void filebinReadsAsMcpacks() {
        assertEquals(WorldConfig.Service.MCPACKS, WorldConfig.deserialize("{\"hostingService\": \"filebin\"}").hostingService);
    }

    @Test
    void missingKeysKeepTheirDefaults() {
        final var config = WorldConfig.deserialize("{\"enabled\": false, \"enabledPacks\": [\"file/a\"]}");
        assertFalse(config.enabled);
        assertEquals(List.of("file/a"), config.enabledPacks);
        assertEquals(WorldConfig.Service.MCPACKS, config.hostingService);
        assertFalse(config.packsRequiredToJoin);
        // appliedDirectories is absent from the input, so it has to equal a new instance's
        // default.
        assertEquals(new WorldConfig().appliedDirectories, config.appliedDirectories);
    }
}
