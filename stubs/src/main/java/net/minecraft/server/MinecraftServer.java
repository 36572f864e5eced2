// Stand-in for Minecraft's MinecraftServer: a world's storage and the resource pack offered to joining
// players (none on its own).
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;

import java.net.Proxy;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.notifications.NotificationManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

public abstract class MinecraftServer {
    protected final LevelStorageSource.LevelStorageAccess storageSource;

    public MinecraftServer(Thread serverThread, LevelStorageSource.LevelStorageAccess storageSource,
                           PackRepository packRepository, WorldStem worldStem, Optional<GameRules> gameRules,
                           Proxy proxy, DataFixer fixerUpper, Services services, LevelLoadListener levelLoadListener,
                           boolean propagatesCrashes, NotificationManager notificationManager) {
        // Every argument except storageSource is ignored, while Minecraft's server keeps and uses
        // them to run the world.
        this.storageSource = storageSource;
    }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public Optional<ServerResourcePackInfo> getServerResourcePack() {
        return Optional.empty();
    }

    public record ServerResourcePackInfo(UUID id, String url, String hash, boolean isRequired, Component prompt) {}
}
