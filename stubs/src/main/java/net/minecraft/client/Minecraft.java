// Stand-in for Minecraft's client: the game folder, the client's resource packs (vanilla, Fabric's
// mod pack and <gameDir>/resourcepacks, selected by options.txt), the open world and the current
// screen, kept at a fixed GUI size; nothing is drawn.
package net.minecraft.client;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.impl.resource.pack.ModResourcePackCreator;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.storage.LevelStorageSource;

public class Minecraft {
    /**
     * A fixed scaled size; real Minecraft derives it from the window size and the GUI scale
     * option.
     */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public Screen screen;
    private final GameNarrator narrator = new GameNarrator();
    private final PackRepository resourcePackRepository;
    private IntegratedServer singleplayerServer;
    private String title = "Minecraft";

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.resourcePackRepository = new PackRepository(
                result -> result.accept(new Pack("vanilla", Component.literal("Default"), PackSource.BUILT_IN, null)),
                new ModResourcePackCreator(),
                new FolderRepositorySource(getResourcePackDirectory()));
        this.resourcePackRepository.reload();
        this.resourcePackRepository.setSelected(readSelectedPacks());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * options.txt's resourcePacks line, a JSON list of pack ids; only vanilla without it.
     */
    private List<String> readSelectedPacks() {
        final Path options = gameDirectory.toPath().resolve("options.txt");
        try {
            if (Files.isRegularFile(options)) {
                for (final String line : Files.readAllLines(options)) {
                    if (line.startsWith("resourcePacks:")) {
                        return List.of(new Gson().fromJson(line.substring("resourcePacks:".length()), String[].class));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return List.of("vanilla");
    }

    /**
     * Opens saves/<name> in the integrated server.
     */
    public void openWorld(String name) {
        final Path world = gameDirectory.toPath().resolve("saves").resolve(name);
        try {
            Files.createDirectories(world);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.singleplayerServer = new IntegratedServer(Thread.currentThread(), this,
                new LevelStorageSource.LevelStorageAccess(world), new PackRepository());
        updateTitle();
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public Path getResourcePackDirectory() {
        return gameDirectory.toPath().resolve("resourcepacks");
    }

    public void setScreen(Screen screen) {
        // Unlike Minecraft, the previous screen is not told it was removed, and a null screen is
        // not replaced by the title or death screen.
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public void updateTitle() {
        // Only this field changes; real Minecraft also puts the game version in the title and sets
        // the window's title.
        this.title = singleplayerServer == null ? "Minecraft"
                : singleplayerServer.isPublished() ? "Minecraft - Multiplayer (LAN)" : "Minecraft - Singleplayer";
    }

    public String getTitle() {
        return title;
    }

    /**
     * Fires CLIENT_STOPPING, then closes the world.
     */
    public void stop() {
        // The shutdown happens at once here; in Minecraft, stop only ends the game loop, and the
        // shutdown where Fabric API fires CLIENT_STOPPING runs afterwards.
        ClientLifecycleEvents.CLIENT_STOPPING.fire(listener -> listener.onClientStopping(this));
        if (singleplayerServer != null) {
            singleplayerServer.halt();
        }
    }
}
