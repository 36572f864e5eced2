// Stand-in for Fabric API's ModResourcePackCreator: the "fabric" pack of the mods' resources.
package net.fabricmc.fabric.impl.resource.pack;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;

public class ModResourcePackCreator implements RepositorySource {
    public static final PackSource RESOURCE_PACK_SOURCE = new PackSource("mod");

    @Override
    public void loadPacks(Consumer<Pack> result) {
        // Always one fixed pack; Fabric API builds them from loaded mods.
        result.accept(new Pack("fabric", Component.literal("Fabric Mods"), RESOURCE_PACK_SOURCE, null));
    }
}
