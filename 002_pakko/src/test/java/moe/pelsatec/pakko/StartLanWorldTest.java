/*
 * Clicks Start LAN World with packs A and B.zip chosen and follows each outcome. A successful
 * upload publishes the world and offers the merged pack. A required upload that fails shows an
 * alert and leaves the world unpublished, while an optional one publishes with a red warning. A
 * taken port brings the LAN screen back. Uploads succeed only while FileHostServer runs on port
 * 443. Because the upload is handled through PakkoClient.WORKER, TestClient renders frames until
 * the screen changes instead of checking the result at once.
 */
package moe.pelsatec.pakko;

import static moe.pelsatec.pakko.TestClient.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.hash.Hashing;

import filehost.FileHostServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import moe.pelsatec.pakko.pack.PackHostInstance;
import moe.pelsatec.pakko.screen.UploadProgressScreen;
import moe.pelsatec.pakko.util.FileHashHelper;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ShareToLanScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartLanWorldTest {
    private Minecraft minecraft;

    @BeforeEach
    void openWorld() throws IOException {
        minecraft = TestClient.start();
        minecraft.gui.getChat().getMessages().clear();
    }

    /**
     * The config is written before the screen is created, so the screen reads litterbox, both
     * packs and the given required flag.
     */
    private ShareToLanScreen openLanScreen(boolean required) throws IOException {
        Files.writeString(TestClient.worldConfig(), "{\"hostingService\": \"litterbox\", \"packsRequiredToJoin\": " + required
                + ", \"enabledPacks\": [\"file/A\", \"file/B.zip\"]}");
        final var screen = new ShareToLanScreen(null);
        minecraft.setScreen(screen);
        return screen;
    }

    private List<String> chat() {
        return minecraft.gui.getChat().getMessages().stream().map(Component::getString).toList();
    }

    @Test
    @SuppressWarnings("deprecation")
    void uploadSucceedsThenPublishesAndOffersThePack() throws Exception {
        final var fileHost = FileHostServer.start(443);
        try {
            final var lanScreen = openLanScreen(true);
            // The host field is private on the screen, so reflection is used to reach it and watch
            // its changed flag.
            final var field = ShareToLanScreen.class.getDeclaredField("host");
            field.setAccessible(true);
            final var host = (PackHostInstance) field.get(lanScreen);
            // Two clicks leave hosting on but mark the host as changed, and a successful start is
            // expected to clear that flag again.
            widget("Enable pack hosting").click();
            widget("Enable pack hosting").click();
            assertTrue(host.isChanged());
            final String port = TestClient.portBox().getValue();

            // Holds the worker so the first frame shows the progress screen before any event.
            final var hold = new CountDownLatch(1);
            // The task returns null so it is a Callable, which is what lets await throw
            // InterruptedException inside the lambda.
            PakkoClient.WORKER.submit(() -> {
                hold.await();
                return null;
            });
            widget("Start LAN World").click();
            assertInstanceOf(UploadProgressScreen.class, minecraft.screen);
            assertFalse(minecraft.screen.shouldCloseOnEsc());
            final var frame = TestClient.frame();
            // Before any progress event the screen shows zero speed, zero seconds left and 0%, and
            // it draws exactly two fills.
            assertEquals(List.of("Uploading Packs", "0.0 MB/s | 0 s left", "0%"), frame.texts.stream().map(t -> t.text().getString()).toList());
            assertEquals(2, frame.fills.size());
            // Releasing the latch frees the worker, and frames then run until the progress screen
            // is replaced.
            hold.countDown();
            TestClient.framesUntilTheScreenChanges();

            assertNull(minecraft.screen);
            assertEquals(List.of("Local game hosted on port " + port), chat());
            final var pack = minecraft.getSingleplayerServer().getServerResourcePack().orElseThrow();
            // The pack id is the name-based UUID of the URL's UTF-8 bytes, so the same URL always
            // gives the same id.
            assertEquals(UUID.nameUUIDFromBytes(pack.url().getBytes(StandardCharsets.UTF_8)), pack.id());
            // The offered hash is the SHA-1 of the merged zip on disk. The bytes fetched from the
            // URL below must hash to the same value.
            assertEquals(FileHashHelper.getSHA1Checksum(FabricLoader.getInstance().getConfigDir().resolve("pakko/temp/pack-merged.zip").toFile()), pack.hash());
            assertTrue(pack.isRequired());
            final byte[] served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(pack.url())).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
            assertEquals(pack.hash(), Hashing.sha1().hashBytes(served).toString());
            // A completed start clears the changed flag set by the toggling above.
            assertFalse(host.isChanged());
        } finally {
            fileHost.stop();
        }
    }

    @Test
    void aPackThatCannotBeReadFailsTheUpload() throws Exception {
        final var fileHost = FileHostServer.start(443);
        // The bytes of B.zip are kept so the finally block can restore them for later tests that
        // share the client.
        final var zip = minecraft.getResourcePackDirectory().resolve("B.zip");
        final byte[] intact = Files.readAllBytes(zip);
        try {
            openLanScreen(true);
            // The zip is overwritten after the screen has read the config, so the unreadable pack
            // is only met once the start runs.
            Files.writeString(zip, "not a zip");
            widget("Start LAN World").click();
            TestClient.framesUntilTheScreenChanges();
            assertInstanceOf(AlertScreen.class, minecraft.screen);
        } finally {
            Files.write(zip, intact);
            fileHost.stop();
        }
    }

    @Test
    void aPortInUseBringsTheLanScreenBackWithOneFailureMessage() throws Exception {
        final var lanScreen = openLanScreen(false);
        final int port = Integer.parseInt(TestClient.portBox().getValue());
        final var offered = minecraft.getSingleplayerServer().getServerResourcePack();
        // Binding the chosen port on loopback before the start makes publishing fail after the
        // upload step.
        try (var taken = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            // First the upload succeeds, then, with no file host, it fails.
            for (final boolean uploads : new boolean[] {true, false}) {
                // In the second round no host runs. With packs optional the start still goes on to
                // publishing and hits the taken port.
                final var fileHost = uploads ? FileHostServer.start(443) : null;
                widget("Start LAN World").click();
                TestClient.framesUntilTheScreenChanges();
                if (fileHost != null) {
                    fileHost.stop();
                }
                // In both rounds the same screen instance returns with a single chat line, and the
                // offered server pack is unchanged.
                assertSame(lanScreen, minecraft.screen);
                assertEquals(List.of("Unable to host local game"), chat());
                assertEquals(offered, minecraft.getSingleplayerServer().getServerResourcePack());
                // Chat is cleared so the next round's one-message check starts empty.
                minecraft.gui.getChat().getMessages().clear();
            }
        }
    }

    // No file host runs in the tests below, so each upload fails.

    @Test
    void requiredPacksThatFailToUploadAreNotPublished() throws Exception {
        final var lanScreen = openLanScreen(true);
        widget("Start LAN World").click();
        TestClient.framesUntilTheScreenChanges();

        // A required upload that fails stops the start: an alert titled Pack Upload Failed appears
        // and no hosted-on-port line is posted.
        assertInstanceOf(AlertScreen.class, minecraft.screen);
        assertEquals("Pack Upload Failed", minecraft.screen.getTitle().getString());
        assertTrue(chat().isEmpty());
        // Back on the alert returns to the same LAN screen instance that started the upload.
        widget("Back").click();
        assertSame(lanScreen, minecraft.screen);
    }

    @Test
    void optionalPacksThatFailToUploadArePublishedWithAWarning() throws Exception {
        openLanScreen(false);
        final String port = TestClient.portBox().getValue();
        widget("Start LAN World").click();
        TestClient.framesUntilTheScreenChanges();

        assertNull(minecraft.screen);
        assertEquals("Local game hosted on port " + port, chat().getFirst());
        // The warning is the last chat message, posted after the port line, and its style is red.
        final var warning = (MutableComponent) minecraft.gui.getChat().getMessages().getLast();
        assertEquals("The packs could not be uploaded; the world was opened to LAN without them.", warning.getString());
        assertEquals(ChatFormatting.RED, warning.getStyle());
    }
}
