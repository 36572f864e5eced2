/*
 * Wraps a few client calls behind static helpers: switching screens, posting a system chat message
 * that is also narrated and refreshes the window title, and building an identifier from two
 * strings.
 */
package moe.pelsatec.pakko.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Version-specific utility methods.
 */
public final class VersionUtil {
    private VersionUtil() {}

    public static void setScreen(final Minecraft minecraft, final Screen screen) {
        minecraft.setScreen(screen);
    }

    public static void sendPublishMessage(final Minecraft minecraft, final Component text) {
        minecraft.gui.getChat().addClientSystemMessage(text);
        minecraft.getNarrator().saySystemQueued(text);
        minecraft.updateTitle();
    }

    public static Identifier identifier(final String namespace, final String key) {
        // Joins the parts with a colon, so identifier("pakko", "icon") parses the string
        // pakko:icon.
        return Identifier.parse(namespace + ":" + key);
    }

}
