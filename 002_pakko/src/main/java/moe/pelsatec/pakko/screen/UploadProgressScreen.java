/*
 * Shows upload progress for the host's packs and, once the upload ends, publishes the integrated
 * server to LAN with the port, game mode and command setting given at construction. Each frame
 * drains the host's event queue: Progress events update the bar and the speed and ETA text, and a
 * Finished event stores the upload result. While no result is stored, the progress view is drawn.
 * After that the result branch runs. On success it publishes and hands the pack URL and hash to
 * the server. On failure it shows an alert when packs are required, or otherwise publishes anyway
 * with a chat warning.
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
import net.minecraft.server.commands.PublishCommand;
import net.minecraft.world.level.GameType;

public class UploadProgressScreen extends Screen {

    private final Screen parent;
    private final PackHostInstance host;
    private final IntegratedServer server;
    /**
     * Fraction of the upload done, from 0 to 1. For example, 0.375 fills Math.round(200 * 0.375) =
     * 75 pixels of the bar and shows (int) 37.5 = 37%.
     */
    private double progressFraction = 0;
    private Component speedText = Component.translatable("pakko.screen.uploading.speed", 0.0);
    private Component etaText = Component.translatable("pakko.screen.uploading.eta", 0);
    /**
     * Null until a Finished event arrives. While it is null the progress view is drawn, and once
     * it is set every frame runs the result branch.
     */
    private FileUploader.UploadResult result = null;
    private final int port;
    private final GameType gameMode;
    private final boolean commands;

    public UploadProgressScreen(Screen parent, PackHostInstance host, IntegratedServer server, int port,
                                GameType gameMode, boolean commands) {
        super(Component.translatable("pakko.screen.uploading"));
        this.parent = parent;
        this.host = host;
        this.server = server;
        this.port = port;
        this.gameMode = gameMode;
        this.commands = commands;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float partialTick) {
        // Polled before drawing so this frame already reflects the newest events and any result
        // that arrived.
        pollTransferEvents();

        if (this.result == null) {
            super.extractRenderState(context, mouseX, mouseY, partialTick);

            int barW = 200;
            int barH = 1;
            // The bar is centred horizontally at half the screen height. The title sits 35 pixels
            // above it, the speed and ETA text 15 above, and the percentage 4 below.
            int barX = (this.width - barW) / 2;
            int barY = this.height / 2;

            // Texts
            this.centeredText(context, this.title, this.width / 2, barY - 35, 0xFFFFFFFF);
            var text = Component.empty()
                .append(speedText)
                .append(Component.literal(" | "))
                .append(etaText);
            this.centeredText(context, text, this.width / 2, barY - 15, 0xFFAAAAAB);

            // Progress bar
            // Background
            context.fill(barX, barY, barX + barW, barY + barH, 0xFF000000);
            // Foreground
            context.fill(
                barX, barY,
                barX + (int) Math.round(barW * this.progressFraction),
                barY + barH,
                0xFF55FF55
            );

            // Percentage text
            String percentage = (int) (progressFraction * 100) + "%";
            this.centeredText(context, Component.literal(percentage), this.width / 2, barY + 4, 0xFFFFFFFF);
        } else {
            switch (this.result) {
                case FileUploader.UploadResult.Success success -> {
                        // Attempt to publish, and if successful,
                        // transfer the upload result to the server
                        if (this.performPublish()) {
                            // Close the screen
                            VersionUtil.setScreen(this.minecraft, null);
                            // Adds an s unless exactly one pack was hosted, so 1 gives "pack" and
                            // 3 gives "packs".
                            PakkoClient.LOGGER.info(
                                "Hosted {} pack{} successfully",
                                this.host.getPackCount(),
                                this.host.getPackCount() == 1 ? "" : "s"
                            );

                            // We know it *will* be a PakkoIntegratedServer
                            var pakkoServer = (PakkoIntegratedServer)this.server;
                            // Hands the uploaded pack's URL and SHA-1, together with the required
                            // flag, to the server; this happens only after publishing succeeded.
                            pakkoServer.pakko$setServerResourcePackInfo(success, this.host.isRequired());
                            // Reset the changed flag
                            this.host.consumeChanged();
                        }
                    }
                case FileUploader.UploadResult.Failure failure -> {
                        // The upload failed, so print a message to the log
                        PakkoClient.LOGGER.error(
                            "Failed to host the pack{}: {}",
                            this.host.getPackCount() == 1 ? "" : "s",
                            failure.reason()
                        );

                        // If we were required to use the packs, display an error dialog and don't attempt to publish
                        if (this.host.isRequired()) {
                            // The alert replaces this screen, and its button goes back to the
                            // parent screen.
                            VersionUtil.setScreen(this.minecraft, new AlertScreen(
                                () -> VersionUtil.setScreen(this.minecraft, this.parent),
                                Component.translatable("pakko.error.hardFailed.title")
                                    .withStyle(ChatFormatting.RED),
                                Component.translatable("pakko.error.hardFailed")
                            ));
                            // Leaves the switch so the world is not published when a required
                            // upload failed.
                            break;
                        }

                        // If we're not required to use the packs,
                        // publish the world and, if that worked,
                        // send a small chat message warning the user.
                        if (this.performPublish()) {
                            // Reached only after a successful publish; on failure, performPublish
                            // has already reopened the parent.
                            VersionUtil.setScreen(this.minecraft, null);
                            var message = Component.translatable("pakko.warning.softFailed")
                                .withStyle(ChatFormatting.RED);
                            this.minecraft.gui.getChat().addClientSystemMessage(message);
                        }
                    }
            }
        }
    }

    private boolean performPublish() {
        // The result message is sent whether or not publishing worked. On failure the LAN screen
        // comes back, so the result branch does not run again and another port can be tried.
        boolean published = this.server.publishServer(this.gameMode, this.commands, this.port);
        var message = published ?
            PublishCommand.getSuccessMessage(this.port) :
            Component.translatable("commands.publish.failed");
        VersionUtil.sendPublishMessage(this.minecraft, message);
        if (!published) {
            VersionUtil.setScreen(this.minecraft, this.parent);
        }
        return published;
    }

    private void pollTransferEvents() {
        // Only drain the queue if there are pending events.
        if (!this.host.hasEvents()) {
            return;
        }

        // Events are handled in queue order, so the last Progress in a batch wins, and a Finished
        // event sets the result that this same frame then acts on.
        List<FileUploader.TransferEvent> polledEvents = this.host.pollEvents();

        for (var event : polledEvents) {
            switch (event) {
                case FileUploader.TransferEvent.Progress progress -> {
                        // Stored as is; the render multiplies it by 100 for the text and by the
                        // bar width for the fill.
                        this.progressFraction = progress.percentage();
                        this.speedText = Component.translatable(
                            "pakko.screen.uploading.speed",
                            String.format("%.2f", progress.speedMBps())
                        );
                        this.etaText = Component.translatable(
                            "pakko.screen.uploading.eta",
                            progress.etaSeconds()
                        );
                    }
                case FileUploader.TransferEvent.Finished finished -> {
                        // Forces a full bar even if the last Progress event reported less.
                        this.progressFraction = 1.0;
                        this.result = finished.result();
                    }
            }
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape never closes this screen; it is left only through the screen changes in the
        // result branch.
        return false;
    }

    private void centeredText(GuiGraphicsExtractor context, Component text, int x, int y, int color) {
        context.centeredText(this.font, text, x, y, color);
    }

}
