package moe.pelsatec.pakko.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Version-specific utilities
 */
public final class VersionUtil {

    /**
     * Only static helpers, so this class is never instantiated.
     */
    private VersionUtil() {
    }

    /**
     * Sets the current screen
     *
     * @param minecraft The minecraft instance
     * @param screen    The screen to set
     */
    public static void setScreen(Minecraft minecraft, Screen screen)  {
        // Passing null closes the current screen.
        minecraft.gui.setScreen(screen);
    }

    /**
     * Sends a publish message to the client
     *
     * @param minecraft The minecraft instance
     * @param message   The message to send
     */
    public static void sendPublishMessage(Minecraft minecraft, Component message) {
        // The message goes to chat, is queued for the narrator, and then the window title is
        // refreshed.
        minecraft.gui.hud.getChat().addClientSystemMessage(message);
        minecraft.getNarrator().saySystemQueued(message);
        minecraft.updateTitle();
    }

    /**
     * Gets an {@link Identifier}
     *
     * @param namespace The namespace of the identifier
     * @param path      The path of the identifier
     * @return The identifier
     */
    public static Identifier identifier(String namespace, String path) {
        // Joins the two parts with a colon, so "pakko" and "icon" give "pakko:icon".
        return Identifier.parse(namespace + ":" + path);
    }
}
