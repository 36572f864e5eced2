// Stand-in for Minecraft's GameType: the game modes a LAN world can be opened in.
package net.minecraft.world.level;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public Component getShortDisplayName() {
        return Component.translatable("gameMode." + name().toLowerCase(Locale.ROOT));
    }
}
