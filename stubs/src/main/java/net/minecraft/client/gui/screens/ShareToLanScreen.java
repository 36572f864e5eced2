// Stand-in for Minecraft's Open to LAN screen: game mode, commands, the port, Start LAN World and
// Cancel; Start publishes the world the way vanilla does.
package net.minecraft.client.gui.screens;

import com.google.common.base.Suppliers;

import java.io.IOException;
import java.net.ServerSocket;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.PublishCommand;
import net.minecraft.world.level.GameType;

public class ShareToLanScreen extends Screen {
    private static final Component GAME_MODE_LABEL = Component.translatable("selectWorld.gameMode");
    private static final Component ALLOW_COMMANDS_LABEL = Component.translatable("selectWorld.allowCommands");
    private static final Component INFO_TEXT = Component.translatable("lanServer.otherPlayers");
    private static final Component PORT_INFO_TEXT = Component.translatable("lanServer.port");
    private final Screen lastScreen;
    private int port = freePort();
    private GameType gameMode = GameType.SURVIVAL;
    private boolean commands;

    public ShareToLanScreen(Screen lastScreen) {
        super(Component.translatable("lanServer.title"));
        this.lastScreen = lastScreen;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 25564;
        }
    }

    @Override
    protected void init() {
        IntegratedServer singleplayerServer = this.minecraft.getSingleplayerServer();
        this.addRenderableWidget(CycleButton.builder(GameType::getShortDisplayName, Suppliers.ofInstance(this.gameMode))
                .withValues(GameType.SURVIVAL, GameType.SPECTATOR, GameType.CREATIVE, GameType.ADVENTURE)
                .create(this.width / 2 - 155, 100, 150, 20, GAME_MODE_LABEL, (button, value) -> this.gameMode = value));
        this.addRenderableWidget(CycleButton.builder(CommonComponents::optionStatus, Suppliers.ofInstance(this.commands))
                .withValues(true, false)
                .create(this.width / 2 + 5, 100, 150, 20, ALLOW_COMMANDS_LABEL, (button, value) -> this.commands = value));
        this.addRenderableWidget(Button.builder(Component.translatable("lanServer.start"), button -> {
            this.minecraft.setScreen(null);
            final Component message = singleplayerServer.publishServer(this.gameMode, this.commands, this.port)
                    ? PublishCommand.getSuccessMessage(this.port)
                    : Component.translatable("commands.publish.failed");
            this.minecraft.gui.getChat().addClientSystemMessage(message);
            this.minecraft.getNarrator().saySystemQueued(message);
            this.minecraft.updateTitle();
        }).bounds(this.width / 2 - 155, this.height - 28, 150, 20).build());
        final EditBox portEdit = new EditBox(this.font, this.width / 2 - 75, 160, 150, 20, PORT_INFO_TEXT);
        portEdit.setValue(Integer.toString(this.port));
        // Any text that parses as an int becomes the port, with no range or availability check,
        // and other text keeps the last port without notice. Minecraft's screen rejects ports
        // outside 1024 to 65535 or already in use, shows the box in red and disables Start LAN
        // World.
        portEdit.setResponder(value -> {
            try {
                this.port = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        });
        this.addRenderableWidget(portEdit);
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> this.minecraft.setScreen(this.lastScreen))
                .bounds(this.width / 2 + 5, this.height - 28, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 50, -1);
        graphics.centeredText(this.font, INFO_TEXT, this.width / 2, 82, -1);
        graphics.centeredText(this.font, PORT_INFO_TEXT, this.width / 2, 142, -1);
    }
}
