// Stand-in for Minecraft's WorldStem: only named by MinecraftServer's constructor.
package net.minecraft.server;

public class WorldStem {
}
