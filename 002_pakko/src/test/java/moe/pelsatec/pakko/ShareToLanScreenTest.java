/*
 * Drives the vanilla LAN screen on the shared test client to check how the per-world pakko.json is
 * created, read, kept on bad input and saved, and where the hosting row is placed. Every test
 * starts by deleting that file and clearing chat, because the client and its world are reused
 * across tests and leftovers would change what the screen reads or what chat holds. Widgets are
 * found by label prefix through TestClient.widget, and the config is read back as raw JSON text so
 * that strings keep their quotes.
 */
package moe.pelsatec.pakko;

import static moe.pelsatec.pakko.TestClient.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;


import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.ShareToLanScreen;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShareToLanScreenTest {
    private Minecraft minecraft;

    /**
     * The client is started once per JVM, so resetting happens here instead of through a fresh
     * client.
     */
    @BeforeEach
    void openWorld() throws IOException {
        minecraft = TestClient.start();
        Files.deleteIfExists(TestClient.worldConfig());
        minecraft.gui.getChat().getMessages().clear();
    }

    private void openLanScreen() {
        minecraft.setScreen(new ShareToLanScreen(null));
    }

    /**
     * Returns the JSON text of one key, so a string comes back quoted, such as "\"mcpacks.dev\"",
     * and an empty list as "[]".
     */
    private static String config(String key) throws IOException {
        return JsonParser.parseString(Files.readString(TestClient.worldConfig())).getAsJsonObject().get(key).toString();
    }

    @Test
    void openingCreatesTheDefaultConfig() throws IOException {
        // No file exists at this point, so opening the screen alone has to write the defaults to
        // disk.
        openLanScreen();
        assertEquals("true", config("enabled"));
        assertEquals("\"mcpacks.dev\"", config("hostingService"));
        assertEquals("false", config("packsRequiredToJoin"));
        assertEquals("[]", config("enabledPacks"));
    }

    @Test
    void openingReadsTheSavedConfig() throws IOException {
        // The saved service is "filebin", and the picker then shows MCPacks, matching
        // WorldConfigTest where that name reads as MCPACKS.
        Files.writeString(TestClient.worldConfig(), "{\"enabled\": false, \"hostingService\": \"filebin\", "
                + "\"packsRequiredToJoin\": true, \"enabledPacks\": [\"file/B.zip\"]}");
        openLanScreen();
        assertEquals("Enable pack hosting: OFF", widget("Enable pack hosting").getMessage().getString());
        // The Host and Required controls live on the pack picker, not on the LAN screen, so the
        // picker has to be opened before they can be checked.
        widget("Choose the packs").click();
        assertEquals("Host: MCPacks", widget("Host:").getMessage().getString());
        assertEquals("Required: ON", widget("Required:").getMessage().getString());
        assertEquals("B.zip", ((TransferableSelectionList) widget("Selected")).children().getFirst().getMessage().getString());
    }

    @Test
    void anEmptyOrMalformedConfigOpensWithTheDefaults() throws IOException {
        // Both an empty file and a cut-off object fall back to the defaults, and the file is left
        // exactly as written rather than rewritten.
        for (final String content : List.of("", "{\"enabled\": false,")) {
            Files.writeString(TestClient.worldConfig(), content);
            openLanScreen();
            assertEquals("Enable pack hosting: ON", widget("Enable pack hosting").getMessage().getString());
            assertEquals(content, Files.readString(TestClient.worldConfig()));
        }
    }

    @Test
    void hostingRowSitsAboveTheMovedPort() {
        openLanScreen();
        final AbstractWidget toggle = widget("Enable pack hosting");
        final var folder = (SpriteIconButton) widget("Choose the packs");
        assertEquals("Enable pack hosting: ON", toggle.getMessage().getString());
        assertEquals("Choose the packs to host", folder.getTooltip().message().getString());
        assertEquals("pakko:pakko_folder", folder.getSprite().toString());
        // The new row sits at y 124, and the port label and box move down by 24, from 142 to 166
        // and from 160 to 184, to make room.
        assertEquals(124, toggle.getY());
        assertEquals(124, folder.getY());
        assertEquals(minecraft.screen.width / 2 - 89, toggle.getX());
        assertEquals(toggle.getX() + toggle.getWidth() + 8, folder.getX());
        // The toggle and folder button are centred as a pair: the midpoint of their outer edges
        // equals half the screen width.
        assertEquals(minecraft.screen.width / 2, (toggle.getX() + folder.getX() + folder.getWidth()) / 2);
        assertEquals(160 + 24, TestClient.portBox().getY());
        // Index 2 relies on the port label being the third text drawn in the frame.
        final var portLabel = TestClient.frame().texts.get(2);
        assertEquals("Port Number", portLabel.text().getString());
        assertEquals(142 + 24, portLabel.y());

        toggle.click();
        assertEquals("Enable pack hosting: OFF", toggle.getMessage().getString());
    }

    @Test
    void pickerOffersTheClientsOwnPacksAndDoneSaves() throws IOException {
        // The saved "file/Gone" matches no pack, so Selected starts empty; only A and B.zip are
        // offered, while C, which sits in resourcepacks unselected, is not.
        Files.writeString(TestClient.worldConfig(), "{\"enabledPacks\": [\"file/Gone\"]}");
        openLanScreen();
        // Hosting is switched off first, so the end of the test shows the picker still saves while
        // hosting is off, leaving enabled false.
        widget("Enable pack hosting").click();
        widget("Choose the packs").click();
        final var available = (TransferableSelectionList) widget("Available");
        assertEquals(List.of("A", "B.zip"), available.children().stream().map(e -> e.getMessage().getString()).toList());
        assertTrue(((TransferableSelectionList) widget("Selected")).children().isEmpty());

        // Clicking an entry in Available moves it to Selected.
        widget("B.zip").click();
        widget("Required:").click();
        assertEquals("Required: ON", widget("Required:").getMessage().getString());
        final AbstractWidget service = widget("Host:");
        assertEquals("MCPacks: resource packs up to 250 MB", service.getTooltip().message().getString());
        // One click steps the service from MCPacks to Litterbox, which changes both the label and
        // the tooltip.
        service.click();
        assertEquals("Host: Litterbox", service.getMessage().getString());
        assertEquals("Litterbox: files up to 1 GB, kept for 12 hours", service.getTooltip().message().getString());
        // Done returns to the LAN screen and writes all four keys to the file at once.
        widget("Done").click();

        assertTrue(minecraft.screen instanceof ShareToLanScreen);
        assertEquals("[\"file/B.zip\"]", config("enabledPacks"));
        assertEquals("true", config("packsRequiredToJoin"));
        assertEquals("\"litterbox\"", config("hostingService"));
        assertEquals("false", config("enabled"));
    }

    @Test
    void startWithoutHostingOrPacksPublishesTheVanillaWay() throws IOException {
        // Two cases publish without hosting: hosting off with a pack chosen, and hosting on with
        // no packs. In both cases the plain chat line appears and no merged zip is written.
        for (final String saved : List.of("{\"enabled\": false, \"enabledPacks\": [\"file/A\"]}", "{\"enabled\": true}")) {
            Files.writeString(TestClient.worldConfig(), saved);
            minecraft.gui.getChat().getMessages().clear();
            openLanScreen();
            final String port = TestClient.portBox().getValue();
            widget("Start LAN World").click();
            assertNull(minecraft.screen);
            assertEquals("Local game hosted on port " + port, minecraft.gui.getChat().getMessages().getFirst().getString());
            // No merged zip under the config directory means the merge step did not run for this
            // start.
            assertFalse(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("pakko/temp/pack-merged.zip")));
        }
        // Publishing the vanilla way leaves the worker running.
        assertFalse(PakkoClient.WORKER.isShutdown());
    }
}
