/*
 * Merges the test client's packs A and B.zip into one zip and checks its entry names and contents.
 * B.zip comes later, so it wins a path both packs hold, such as the lang file. Files outside the
 * applied directories, like A's unlisted/skip.txt, are left out, while each sounds.json is kept.
 * pack.mcmeta is written fresh with a min and max format of 84.
 */
package moe.pelsatec.pakko.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import moe.pelsatec.pakko.TestClient;
import moe.pelsatec.pakko.config.WorldConfig;
import moe.pelsatec.pakko.util.FileUploaders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackHostInstanceTest {
    @TempDir
    Path dir;

    @Test
    void mergeWritesTheMetaTheAppliedDirectoriesAndEachSoundsJson() throws IOException {
        TestClient.start();
        final var config = new WorldConfig();
        config.enabledPacks.addAll(List.of("file/A", "file/B.zip"));
        // The config path points into the JUnit temp directory rather than the world folder.
        final var host = new PackHostInstance(FileUploaders.MCPACKS, dir.resolve("pakko.json"), config);

        // A TreeMap sorts entry names, so the list comparison does not depend on the order of
        // entries in the zip.
        final Map<String, String> entries = new TreeMap<>();
        try (var zip = new ZipFile(host.mergePacks())) {
            for (final var entry : zip.stream().toList()) {
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(List.of("assets/example/sounds.json", "assets/minecraft/lang/en_us.json",
                "assets/minecraft/sounds.json", "assets/minecraft/textures/block/a.png", "pack.mcmeta"), List.copyOf(entries.keySet()));
        final var meta = JsonParser.parseString(entries.get("pack.mcmeta")).getAsJsonObject().getAsJsonObject("pack");
        assertEquals("[84,0]", meta.get("min_format").toString());
        assertEquals("[84,0]", meta.get("max_format").toString());
        // The lang file holds B.zip's text rather than A's.
        assertEquals("{\"b\": \"assets/minecraft/lang/en_us.json\"}", entries.get("assets/minecraft/lang/en_us.json"));
        assertEquals("a", entries.get("assets/minecraft/textures/block/a.png"));
        assertEquals("{}", entries.get("assets/example/sounds.json"));
    }
}
