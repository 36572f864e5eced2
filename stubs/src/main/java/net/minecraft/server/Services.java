// Stand-in for Minecraft's Services: only named by MinecraftServer's constructor.
package net.minecraft.server;

public class Services {
}
