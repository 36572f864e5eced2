/*
 * Shows a waiting screen while a pack upload runs, then publishes the integrated server once the
 * upload ends. Each render frame first drains transfer events queued on the host, updating the
 * progress, speed and ETA text or recording the final result. While no result is held, it draws
 * the title, the stats and a progress bar. A success publishes and, if publishing works, closes
 * the screen and gives the upload result to the server as its resource pack info. A failure either
 * shows an alert when the pack is required or publishes anyway with a chat warning.
 */
package moe.pelsatec.pakko.screen;

import java.util.List;

import moe.pelsatec.pakko.PakkoClient;
import moe.pelsatec.pakko.pack.PackHostInstance;
import moe.pelsatec.pakko.util.FileUploader;
import moe.pelsatec.pakko.util.PakkoIntegratedServer;
import moe.pelsatec.pakko.util.VersionUtil;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;

/**
 * A screen that displays the progress of an upload to the server.
 */
public class UploadProgressScreen extends Screen {
    private final Screen parent;
    private final PackHostInstance host;
    private final IntegratedServer server;

    /**
     * Used as a 0 to 1 fraction: the bar multiplies it by 200 pixels and the label by 100, so
     * 0.375 gives a 75 pixel bar and "37%".
     */
    private double progressFraction = 0;
    private Component speedText = Component.translatable("pakko.screen.uploading.speed", 0.0);
    private Component etaText = Component.translatable("pakko.screen.uploading.eta", 0);

    /**
     * Stays null while uploading; once a Finished event sets it, rendering switches from the
     * progress view to handling the outcome.
     */
    private FileUploader.UploadResult result = null;
    private final int port;
    private final MinecraftServer.MultiplayerScope scope;

    /**
     * Port and scope are only kept so publishServer can be called after the upload finishes, not
     * before.
     */
    public UploadProgressScreen(Screen parent, PackHostInstance host, IntegratedServer server, int port, MinecraftServer.MultiplayerScope scope) {
        super(Component.translatable("pakko.screen.uploading"));
        this.parent = parent;
        this.host = host;
        this.server = server;

        this.port = port;
        this.scope = scope;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Poll for new upload events
        pollTransferEvents();

        // Render the screen
        if (result == null) {
            // The base screen renders only during the upload; after a result the frame is spent on
            // switching screens instead.
            super.extractRenderState(context, mouseX, mouseY, delta);

            final var progressBarWidth = 200;
            final var progressBarHeight = 1;
            // Centres the 200 pixel bar, so a width of 480 gives x = 140; the bar sits at
            // mid-height with the texts stacked above it.
            final var progressBarX = (width - progressBarWidth) / 2;
            final var progressBarY = height / 2;

            this.centeredText(context, title, width / 2, progressBarY - 35, 0xFFFFFFFF);

            // Draw speed and ETA
            this.centeredText(context, Component.empty().append(speedText).append(Component.literal(" | ")).append(etaText), width / 2, progressBarY - 15, 0xFFAAAAAB);

            // Draw progress bar
            context.fill(progressBarX, progressBarY, progressBarX + progressBarWidth, progressBarY + progressBarHeight, 0xFF000000);
            // Draws the green fill over the black track; the rounding means 0.3749 of 200 gives
            // round(74.98) = 75 pixels.
            context.fill(progressBarX, progressBarY, progressBarX + (int) Math.round(progressBarWidth * progressFraction), progressBarY + progressBarHeight, 0xFF55FF55);

            // Draw percentage
            String percentage = (int) (progressFraction * 100) + "%";
            // The int cast truncates, so 0.999 shows "99%" and only a Finished event's 1.0 shows
            // "100%".
            this.centeredText(context, Component.literal(percentage), width / 2, progressBarY + 4, 0xFFFFFFFF);
        } else {
            // Upload finished
            switch (result) {
                case FileUploader.UploadResult.Success success -> {
                    if (performPublish()) {
                        VersionUtil.setScreen(minecraft, null);
                        // Picks the plural suffix from the pack count, so one pack logs "pack" and
                        // three log "packs".
                        PakkoClient.LOGGER.info("Hosted {} pack{} successfully", host.getPackCount(), host.getPackCount() == 1 ? "" : "s");
                        ((PakkoIntegratedServer) server).pakko$setServerResourcePackInfo(success, host.isRequired());
                        // Runs only after the server has been given the pack info, and only when
                        // publishing succeeded.
                        host.consumeChanged();
                    }
                }
                case FileUploader.UploadResult.Failure failure -> {
                    PakkoClient.LOGGER.error("Failed to host the pack{}: {}", host.getPackCount() == 1 ? "" : "s", failure.reason());
                    // The host's required flag decides between blocking the session and continuing
                    // without the pack.
                    if (host.isRequired()) {
                        // Hard error, show an alert that leads back to the parent screen
                        VersionUtil.setScreen(minecraft, new AlertScreen(
                                () -> VersionUtil.setScreen(minecraft, parent),
                                Component.translatable("pakko.error.hardFailed.title").withStyle(ChatFormatting.RED),
                                Component.translatable("pakko.error.hardFailed")
                        ));
                    } else {
                        // A soft failure still publishes, but the server receives no resource pack
                        // info on this path.
                        if (performPublish()) {
                            VersionUtil.setScreen(minecraft, null);
                            // Soft error, show error message and proceed with publishing
                            MutableComponent message = Component.translatable("pakko.warning.softFailed").withStyle(ChatFormatting.RED);
                            // Added after performPublish has sent its publish message, so the
                            // warning follows it in chat.
                            minecraft.gui.hud.getChat().addClientSystemMessage(message);
                        }
                    }
                }
            }
        }
    }

    private boolean performPublish() {
        // The boolean result tells whether the server actually opened on the port.
        boolean published = server.publishServer(scope, port);
        Component component;
        if (published) {
            // A LAN publish shows the port as click-to-copy text; any other scope uses the online
            // message without a port.
            component = scope == MinecraftServer.MultiplayerScope.LAN
                    ? Component.translatable("menu.multiplayerOptions.publish.started.lan", ComponentUtils.copyOnClickText(String.valueOf(port)))
                    : Component.translatable("menu.multiplayerOptions.publish.started.online");
        } else {
            component = Component.translatable("commands.publish.failed");
        }
        VersionUtil.sendPublishMessage(minecraft, component);

        // Callers close this screen only when this is true; on failure the parent screen comes
        // back, so the finished result is not acted on again.
        if (!published) {
            VersionUtil.setScreen(minecraft, parent);
        }
        return published;
    }

    private void pollTransferEvents() {
        // Nothing to process
        if (!host.hasEvents()) {
            return;
        }

        // Events are applied in order, so when several Progress events arrive in one frame only
        // the last one's values remain.
        List<FileUploader.TransferEvent> polledEvents = host.pollEvents();
        for (FileUploader.TransferEvent event : polledEvents) {
            switch (event) {
                case FileUploader.TransferEvent.Progress progress -> {
                    this.progressFraction = progress.percentage();
                    // Formats the speed to two decimals, for example 1.234 becomes "1.23";
                    // String.format uses the default locale, so the separator may be a comma.
                    this.speedText = Component.translatable("pakko.screen.uploading.speed", String.format("%.2f", progress.speedMBps()));
                    this.etaText = Component.translatable("pakko.screen.uploading.eta", progress.etaSeconds());
                }
                case FileUploader.TransferEvent.Finished finished -> {
                    // Forces a full bar because the last Progress event may not have reached 1.
                    this.progressFraction = 1.0;
                    this.result = finished.result();
                }
            }
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // The upload cannot be dismissed with the escape key
        return false;
    }

    /**
     * Wraps centeredText with this screen's font so callers pass only the text, position and ARGB
     * colour.
     */
    private void centeredText(GuiGraphicsExtractor context, Component text, int x, int y, int color) {
        context.centeredText(font, text, x, y, color);
    }
}
