/*
 * Adds pack hosting to the LAN publishing screen. When the screen is built, it loads or creates
 * the world's pakko.json, picks an uploader for the configured service and keeps a
 * PackHostInstance in host, which every later injection reads. The widget injection adds a row
 * with a hosting toggle and a folder button that opens the pack selection screen. Publishing with
 * hosting on and at least one pack selected cancels the stock publish, merges and uploads the
 * packs on PakkoClient.WORKER, and opens UploadProgressScreen. Pending hosting edits also enable
 * the Apply Changes button.
 */
package moe.pelsatec.pakko.mixin;

import com.google.gson.JsonParseException;
import com.llamalad7.mixinextras.sugar.Local;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import moe.pelsatec.pakko.PakkoClient;
import moe.pelsatec.pakko.config.WorldConfig;
import moe.pelsatec.pakko.pack.PackHostInstance;
import moe.pelsatec.pakko.screen.HostedPackSelectionScreen;
import moe.pelsatec.pakko.screen.UploadProgressScreen;
import moe.pelsatec.pakko.util.FileUploader;
import moe.pelsatec.pakko.util.FileUploaders;
import moe.pelsatec.pakko.util.VersionUtil;
import moe.pelsatec.pakko.util.WidgetUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.MultiplayerOptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.commons.io.FileUtils;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiplayerOptionsScreen.class)
public abstract class ShareToLanScreenMixin extends Screen {
    /**
     * Set only when a singleplayer server existed at construction, and also passed to both screens
     * pushed from here.
     */
    @Unique
    private PackHostInstance host;
    @Shadow
    private Button applyChanges;
    /**
     * Handed to UploadProgressScreen together with the arguments of the cancelled publish call.
     */
    @Shadow
    private int port;

    @SuppressWarnings("DataFlowIssue")
    protected ShareToLanScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    public void pakko$onScreenInit(Screen lastScreen, CallbackInfo ci) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) {
            return;
        }

        // One config per world, stored in the world's root folder.
        Path configPath = server.getWorldPath(LevelResource.ROOT).resolve("pakko.json");

        WorldConfig worldConfig;
        // A file that exists but cannot be read or parsed is left on disk untouched, and defaults
        // are used in memory only; a missing file gets defaults written at once, so the next open
        // finds it.
        if (configPath.toFile().exists()) {
            try {
                worldConfig = WorldConfig.deserialize(FileUtils.readFileToString(configPath.toFile(), StandardCharsets.UTF_8));
            } catch (IOException | JsonParseException e) {
                PakkoClient.LOGGER.error("Failed to load world config", e);
                PakkoClient.LOGGER.error("Falling back to default world config");
                worldConfig = new WorldConfig();
            }
        } else {
            worldConfig = new WorldConfig();
            worldConfig.save(configPath);
        }

        FileUploader uploader;
        // Maps the configured service to one of the shared uploader constants;
        // PackHostInstance.setService repeats this mapping when the service changes later.
        switch (worldConfig.hostingService) {
            case MCPACKS -> uploader = FileUploaders.MCPACKS;
            case LITTERBOX -> uploader = FileUploaders.LITTERBOX;
            case TMP_FILES -> uploader = FileUploaders.TMP_FILES;
            default -> throw new MatchException(null, null);
        }

        this.host = new PackHostInstance(uploader, configPath, worldConfig);
    }

    /**
     * INVOKE_ASSIGN with ordinal 7 fires just after the eighth LinearLayout.addChild call in init
     * returns, so the hosting row follows that widget; content is init's local layout, captured by
     * name.
     */
    @Inject(method = "init", at = @At(value = "INVOKE_ASSIGN", target = "Lnet/minecraft/client/gui/layouts/LinearLayout;addChild(Lnet/minecraft/client/gui/layouts/LayoutElement;)Lnet/minecraft/client/gui/layouts/LayoutElement;", ordinal = 7))
    public void pakko$onWidgetsInit(CallbackInfo ci, @Local(name = "content") LinearLayout content) {
        LinearLayout hostingSettings = LinearLayout.horizontal().spacing(8);

        hostingSettings.addChild(
                Button.builder(Component.translatable("pakko.button.enablePackHosting", WidgetUtil.wrapBoolean(host.isEnabled())),
                btn -> {
                    // Flips worldConfig.enabled through host, which marks it changed, then
                    // rebuilds the label so it shows the new state.
                    host.toggleEnabled();
                    btn.setMessage(Component.translatable("pakko.button.enablePackHosting", WidgetUtil.wrapBoolean(host.isEnabled())));
                }).build()
        );

        hostingSettings.addChild(
                SpriteIconButton.builder(Component.translatable("pakko.button.hostPacks"),
                        _btn -> VersionUtil.setScreen(this.minecraft, new HostedPackSelectionScreen(host, this)),
                        true)
                        .withTootip()
                        .size(20, 20)
                        .sprite(PakkoClient.PAKKO_FOLDER_SPRITE, 20, 20)
                        .build()
        );

        content.addChild(hostingSettings);
    }

    @Inject(method = "publish", at = @At("HEAD"), cancellable = true)
    public void pakko$onStartingServer(IntegratedServer singleplayerServer, MinecraftServer.MultiplayerScope scope, CallbackInfo ci) {
        // With hosting off or no packs selected, the stock publish runs unchanged.
        if (host.isEnabled() && host.hasPacks()) {
            // A count of 1 logs "Hosting 1 pack" and a count of 3 logs "Hosting 3 packs".
            PakkoClient.LOGGER.info("Hosting {} pack{}", host.getPackCount(), host.getPackCount() == 1 ? "" : "s");
            // Merging and uploading block, so they run off the render thread; upload ends by
            // queuing a Finished event, which the progress screen can read through host.
            PakkoClient.WORKER.submit(() -> {
                File file = host.mergePacks();
                host.upload(file);
            });

            VersionUtil.setScreen(this.minecraft, new UploadProgressScreen(this, host, singleplayerServer, this.port, scope));
            // Stops the stock publish; the progress screen received the server, port and scope it
            // would have used.
            ci.cancel();
        }
    }

    @Inject(method = "updateApplyChangesActiveState", at = @At("TAIL"))
    public void pakko$markApplyChanges(CallbackInfo ci) {
        if (applyChanges != null) {
            // Runs after the stock logic has set active, so hosting edits alone can enable the
            // button; the null check covers calls made before the button exists.
            applyChanges.active = applyChanges.active || host.isChanged();
        }
    }
}
