// Stand-in for Minecraft's AlertScreen: a title, a message and one button that runs the callback.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class AlertScreen extends Screen {
    private final Runnable callback;
    private final Component message;

    public AlertScreen(Runnable callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, button -> callback.run())
                .bounds(width / 2 - 100, height / 2 + 40, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, height / 2 - 40, -1);
        // The message is recorded as one line; Minecraft's alert screen wraps it into several
        // lines to fit the screen width.
        graphics.centeredText(font, message, width / 2, height / 2 - 10, -1);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
