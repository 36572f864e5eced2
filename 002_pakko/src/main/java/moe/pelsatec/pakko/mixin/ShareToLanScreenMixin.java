/*
 * Adds pack-hosting controls to the vanilla share-to-LAN screen. When the screen is constructed
 * for a singleplayer world, it loads or creates that world's pakko.json and wraps it in a
 * PackHostInstance with the matching uploader. The widget hook adds a hosting toggle and a button
 * that opens HostedPackSelectionScreen, and two argument tweaks move the port field down to make
 * room. When the server is started with hosting on and packs selected, the vanilla start is
 * cancelled, merge and upload run on the worker, and UploadProgressScreen receives the server and
 * the entered LAN settings.
 */
package moe.pelsatec.pakko.mixin;

import com.google.gson.JsonParseException;
import com.llamalad7.mixinextras.sugar.Local;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ShareToLanScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.commons.io.FileUtils;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShareToLanScreen.class)
public abstract class ShareToLanScreenMixin extends Screen {
    /**
     * These shadowed vanilla fields hold what the player entered and are forwarded unchanged to
     * UploadProgressScreen.
     */
    @Shadow
    private int port;

    /**
     * Set by the constructor hook and read by the widget and start hooks; it is assigned only when
     * a singleplayer server exists.
     */
    @Unique
    private PackHostInstance host;

    @Shadow
    private GameType gameMode;
    @Shadow
    private boolean commands;

    protected ShareToLanScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    public void pakko$onScreenInit(Screen lastScreen, CallbackInfo ci) {
        // read world config
        final IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server != null) {
            // Storing the file in the world's root folder gives each world its own hosting
            // settings.
            final Path configPath = server.getWorldPath(LevelResource.ROOT).resolve("pakko.json");
            WorldConfig worldConfig;
            // A missing file is written with defaults straight away, while a file that exists but
            // cannot be read falls back to defaults without being overwritten.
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
            // The switch covers all three Service constants; PackHostInstance.setService repeats
            // this same mapping when the player changes the service.
            final FileUploader uploader = switch (worldConfig.hostingService) {
                case MCPACKS -> FileUploaders.MCPACKS;
                case LITTERBOX -> FileUploaders.LITTERBOX;
                case TMP_FILES -> FileUploaders.TMP_FILES;
            };
            host = new PackHostInstance(uploader, configPath, worldConfig);
        }
    }

    // modify port edit box position to make space for the hosting settings row
    @ModifyArg(method = "init", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/EditBox;<init>(Lnet/minecraft/client/gui/Font;IIIILnet/minecraft/network/chat/Component;)V", ordinal = 0), index = 2)
    public int pakko$modifyPortEditHeight(int y) {
        // Moves the first EditBox built in init down by 24 pixels to free a row for the hosting
        // buttons.
        return y + 24;
    }

    @ModifyArg(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;centeredText(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)V", ordinal = 2), index = 3)
    public int pakko$modifyPortEditTitleHeight(int y) {
        // Moves the third centeredText call down by the same 24, keeping that text in line with
        // the moved edit box; the two offsets must change together.
        return y + 24;
    }

    @Inject(method = "init", at = @At("TAIL"))
    public void pakko$onWidgetsInit(CallbackInfo ci) {
        final LinearLayout hostingSettings = LinearLayout.horizontal().spacing(8);

        // The label is rebuilt after each press because its text includes the current enabled
        // state.
        hostingSettings.addChild(Button.builder(Component.translatable("pakko.button.enablePackHosting", WidgetUtil.wrapBoolean(host.isEnabled())), (btn) -> {
            host.toggleEnabled();
            btn.setMessage(Component.translatable("pakko.button.enablePackHosting", WidgetUtil.wrapBoolean(host.isEnabled())));
        }).build());
        // The selection screen gets the same host, so its changes go into the same WorldConfig
        // that this screen loaded.
        hostingSettings.addChild(SpriteIconButton.builder(
                        Component.translatable("pakko.button.hostPacks"),
                        (_btn) -> VersionUtil.setScreen(this.minecraft, new HostedPackSelectionScreen(host, this)),
                        true
                ).withTootip()
                .size(20, 20)
                .sprite(PakkoClient.PAKKO_FOLDER_SPRITE, 20, 20)
                .build()
        );

        // The row is placed 89 pixels left of the screen centre at y 124, the row the port field
        // was moved down to clear.
        hostingSettings.setPosition(this.width / 2 - 89, 124);

        // calculate the x position of each widget manually, including the spacing, before adding it
        final AtomicInteger accumulatedX = new AtomicInteger(0);
        final AtomicInteger index = new AtomicInteger(0);
        // Each widget is offset by the widths of the widgets before it plus 8 per gap. For
        // example, a 150-wide toggle gets deltaX 0, and the icon button gets 150 + 8 = 158. Each
        // widget is then added to the screen on its own, because the layout itself is never added.
        hostingSettings.visitWidgets((widget) -> {
            final int baseX = widget.getX();
            final int indexInt = index.getAndIncrement();
            if (indexInt >= 1) {
                accumulatedX.getAndAdd(8);
            }
            final int deltaX = accumulatedX.getAndAdd(widget.getWidth());
            widget.setX(baseX + deltaX);
            this.addRenderableWidget(widget);
        });
    }

    /**
     * Runs at the start of the vanilla start-server callback; the vanilla start is skipped only
     * when hosting is enabled and at least one pack is selected, and otherwise the LAN server
     * starts as usual.
     */
    @Inject(method = "lambda$init$2", at = @At("HEAD"), cancellable = true)
    public void pakko$onStartingServer(CallbackInfo ci, @Local(argsOnly = true, name = "singleplayerServer") IntegratedServer singleplayerServer) {
        if (host.isEnabled() && host.hasPacks()) {
            PakkoClient.LOGGER.info("Hosting {} pack{}", host.getPackCount(), host.getPackCount() == 1 ? "" : "s");
            // upload always queues a Finished event, even when mergePacks returns null, so the
            // progress screen is still given a final result.
            PakkoClient.WORKER.submit(() -> {
                final var file = host.mergePacks();
                host.upload(file);
            });

            VersionUtil.setScreen(this.minecraft, new UploadProgressScreen(this, host, singleplayerServer, port, gameMode, commands));
            ci.cancel();
        }
    }
}
