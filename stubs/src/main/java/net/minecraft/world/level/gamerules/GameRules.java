// Stand-in for Minecraft's GameRules: only named by MinecraftServer's constructor.
package net.minecraft.world.level.gamerules;

public class GameRules {
}
