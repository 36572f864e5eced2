// Stand-in for Minecraft's SpriteIconButton: a button drawn as a sprite, its message as tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
    private final Identifier sprite;

    SpriteIconButton(int width, int height, Component message, OnPress onPress, Identifier sprite) {
        super(0, 0, width, height, message, onPress);
        this.sprite = sprite;
    }

    /**
     * The iconOnly flag is ignored here; Minecraft uses it to choose between drawing the icon
     * alone and drawing the icon beside the message.
     */
    public static Builder builder(Component message, Button.OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress);
    }

    public Identifier getSprite() {
        return sprite;
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private int width = 150;
        private int height = 20;
        private Identifier sprite;
        private boolean tooltip;

        Builder(Component message, Button.OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder withTootip() {
            this.tooltip = true;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder sprite(Identifier sprite, int spriteWidth, int spriteHeight) {
            this.sprite = sprite;
            return this;
        }

        public SpriteIconButton build() {
            final var button = new SpriteIconButton(width, height, message, onPress, sprite);
            if (tooltip) {
                button.setTooltip(Tooltip.create(message));
            }
            return button;
        }
    }
}
