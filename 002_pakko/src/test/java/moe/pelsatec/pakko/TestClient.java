package moe.pelsatec.pakko;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.world.level.storage.LevelResource;

/**
 * One client per test JVM: a game folder whose options.txt selects vanilla, Fabric's mod pack and the
 * packs A (a folder) and B (a zip, later, so its files win); C lies in resourcepacks unselected. The
 * world "World" is open.
 */
public final class TestClient {
    private static Minecraft minecraft;

    private TestClient() {}

    public static synchronized Minecraft start() throws IOException {
        if (minecraft == null) {
            final Path gameDir = Files.createTempDirectory("pakko-game");
            final Path packs = gameDir.resolve("resourcepacks");
            writePack(packs.resolve("A"), "assets/minecraft/lang/en_us.json", "{\"a\": \"A\"}",
                    "assets/minecraft/textures/block/a.png", "a", "assets/example/sounds.json", "{}",
                    "assets/minecraft/unlisted/skip.txt", "skip");
            writePack(packs.resolve("C"), "assets/minecraft/lang/en_us.json", "{\"c\": \"C\"}");
            try (OutputStream out = Files.newOutputStream(packs.resolve("B.zip"));
                 ZipOutputStream zip = new ZipOutputStream(out)) {
                for (final String name : new String[] {"pack.mcmeta", "assets/minecraft/lang/en_us.json", "assets/minecraft/sounds.json"}) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(("{\"b\": \"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
                }
            }
            Files.writeString(gameDir.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"fabric\",\"file/A\",\"file/B.zip\"]\n");
            minecraft = new Minecraft(gameDir.toFile());
            minecraft.openWorld("World");
        }
        return minecraft;
    }

    /**
     * A folder pack with pack.mcmeta and the given files, as path and content pairs.
     */
    private static void writePack(Path pack, String... files) throws IOException {
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\": {\"description\": \"test\"}}");
        for (int i = 0; i < files.length; i += 2) {
            Files.createDirectories(pack.resolve(files[i]).getParent());
            Files.writeString(pack.resolve(files[i]), files[i + 1]);
        }
    }

    public static Path worldConfig() {
        return minecraft.getSingleplayerServer().getWorldPath(LevelResource.ROOT).resolve("pakko.json");
    }

    /**
     * The current screen's widget whose label starts with the text, pack entries included.
     */
    public static AbstractWidget widget(String label) {
        for (final AbstractWidget widget : minecraft.screen.getRenderables()) {
            if (widget.getMessage().getString().startsWith(label)) {
                return widget;
            }
            if (widget instanceof TransferableSelectionList list) {
                for (final AbstractWidget entry : list.children()) {
                    if (entry.getMessage().getString().startsWith(label)) {
                        return entry;
                    }
                }
            }
        }
        throw new AssertionError("no widget " + label + " on " + minecraft.screen.getTitle().getString());
    }

    /**
     * The LAN screen's port box, the only text box on it.
     */
    public static EditBox portBox() {
        return (EditBox) minecraft.screen.getRenderables().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
    }

    /**
     * Renders frames, as the game loop would, until the screen is replaced.
     */
    public static void framesUntilTheScreenChanges() throws InterruptedException {
        final var screen = minecraft.screen;
        for (int i = 0; i < 600 && minecraft.screen == screen; i++) {
            frame();
            Thread.sleep(50);
        }
    }

    public static GuiGraphicsExtractor frame() {
        final var graphics = new GuiGraphicsExtractor();
        minecraft.screen.extractRenderState(graphics, 0, 0, 0);
        return graphics;
    }
}
