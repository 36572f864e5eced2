// Stand-in for Minecraft's Pack: an id, a title, a source and the folder or zip it opens.
package net.minecraft.server.packs.repository;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;

public class Pack {
    private final String id;
    private final Component title;
    private final PackSource source;
    private final Path location;

    public Pack(String id, Component title, PackSource source, Path location) {
        this.id = id;
        this.title = title;
        this.source = source;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    public PackSource getPackSource() {
        return source;
    }

    public PackResources open() {
        return new PackResources(location);
    }
}
