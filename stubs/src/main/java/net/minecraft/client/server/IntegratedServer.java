// Stand-in for Minecraft's IntegratedServer: the single-player world, which publishServer opens to LAN
// by listening on the port.
package net.minecraft.client.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.Services;
import net.minecraft.server.WorldStem;
import net.minecraft.server.notifications.NotificationManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelStorageSource;

public class IntegratedServer extends MinecraftServer {
    private ServerSocket lanSocket;

    public IntegratedServer(Thread serverThread, Minecraft minecraft, LevelStorageSource.LevelStorageAccess storageSource,
                            PackRepository packRepository) {
        super(serverThread, storageSource, packRepository, new WorldStem(), Optional.empty(), Proxy.NO_PROXY, null,
                new Services(), null, false, new NotificationManager());
    }

    public boolean publishServer(GameType gameMode, boolean commands, int port) {
        try {
            // Binds only to the loopback address and ignores gameMode and commands, while
            // Minecraft's publishServer opens the world to other machines on the network and
            // applies the chosen mode and command setting.
            this.lanSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isPublished() {
        return lanSocket != null;
    }

    public void halt() {
        try {
            if (lanSocket != null) {
                lanSocket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
