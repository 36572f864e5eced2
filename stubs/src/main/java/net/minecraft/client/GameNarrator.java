// Stand-in for Minecraft's GameNarrator: there is no speech here, so queued text is only logged.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

public class GameNarrator {
    public void saySystemQueued(Component text) {
        LoggerFactory.getLogger("Narrator").info("{}", text.getString());
    }
}
