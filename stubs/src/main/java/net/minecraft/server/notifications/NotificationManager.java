// Stand-in for Minecraft's NotificationManager: only named by MinecraftServer's constructor.
package net.minecraft.server.notifications;

public class NotificationManager {
}
