// Stand-in for Minecraft's MultiPackResourceManager: the packs' resources as one, later packs winning.
package net.minecraft.server.packs.resources;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
        final Map<Identifier, Resource> resources = new TreeMap<>();
        // Filter sections in pack.mcmeta are not applied here, while in Minecraft they hide
        // matching resources of the packs below.
        for (final PackResources pack : packs) {
            for (final String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, directory, (id, resource) -> {
                    if (filter.test(id)) {
                        resources.put(id, resource);
                    }
                });
            }
        }
        return resources;
    }

    public Set<String> getNamespaces() {
        final Set<String> namespaces = new LinkedHashSet<>();
        packs.forEach(pack -> namespaces.addAll(pack.getNamespaces(type)));
        return namespaces;
    }

    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            final Optional<Resource> resource = packs.get(i).getResource(type, id);
            if (resource.isPresent()) {
                return resource;
            }
        }
        return Optional.empty();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
