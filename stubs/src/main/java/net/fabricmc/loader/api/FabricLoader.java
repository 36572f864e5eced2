// Stand-in for Fabric Loader's FabricLoader: the game directory of the running client and its config folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Minecraft.getInstance().gameDirectory.toPath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
