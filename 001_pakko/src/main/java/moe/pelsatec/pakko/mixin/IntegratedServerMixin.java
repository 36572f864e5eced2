/*
 * Lets the integrated server hold a resource pack that is set at runtime.
 * pakko$setServerResourcePackInfo turns a successful upload result into pack info, which is kept
 * in one field that getServerResourcePack reports. Until the setter runs, the server reports no
 * pack, and each later call replaces the previous pack.
 */
package moe.pelsatec.pakko.mixin;

import com.mojang.datafixers.DataFixer;

import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import moe.pelsatec.pakko.util.FileUploader;
import moe.pelsatec.pakko.util.PakkoIntegratedServer;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.Services;
import net.minecraft.server.WorldStem;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.notifications.NotificationManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(IntegratedServer.class)
public abstract class IntegratedServerMixin extends MinecraftServer implements PakkoIntegratedServer {
    @Unique
    @Nullable
    private MinecraftServer.ServerResourcePackInfo pakko$resourcePackInfo = null;

    /**
     * Only forwards its arguments to the superclass constructor, supplying a new
     * NotificationManager for the last one.
     */
    public IntegratedServerMixin(Thread serverThread, LevelStorageSource.LevelStorageAccess storageSource,
                                 PackRepository packRepository, WorldStem worldStem,
                                 Optional<GameRules> gameRules, Proxy proxy, DataFixer fixerUpper,
                                 Services services, LevelLoadListener levelLoadListener, boolean propagatesCrashes) {
        super(serverThread, storageSource, packRepository, worldStem, gameRules, proxy,
                fixerUpper, services, levelLoadListener, propagatesCrashes, new NotificationManager());
    }

    @Override
    @NotNull
    public Optional<ServerResourcePackInfo> getServerResourcePack() {
        // Empty until an upload result has been recorded.
        return Optional.ofNullable(pakko$resourcePackInfo);
    }

    @Override
    public void pakko$setServerResourcePackInfo(FileUploader.UploadResult.Success result, boolean required) {
        // The id is a name-based UUID of the URL's UTF-8 bytes, so the same URL always yields the
        // same id.
        pakko$resourcePackInfo = new ServerResourcePackInfo(
                UUID.nameUUIDFromBytes(result.url().getBytes(StandardCharsets.UTF_8)),
                result.url(),
                result.sha1(),
                required,
                null
        );
    }
}
