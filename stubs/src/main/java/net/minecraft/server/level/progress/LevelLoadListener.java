// Stand-in for Minecraft's LevelLoadListener: only named by MinecraftServer's constructor.
package net.minecraft.server.level.progress;

public interface LevelLoadListener {
}
