// Stand-in for Minecraft's PublishCommand: the message of a successful publish.
package net.minecraft.server.commands;

import net.minecraft.network.chat.Component;

public final class PublishCommand {
    private PublishCommand() {}

    public static Component getSuccessMessage(int port) {
        return Component.translatable("commands.publish.started", port);
    }
}
