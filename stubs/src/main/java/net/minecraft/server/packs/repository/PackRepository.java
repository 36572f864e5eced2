// Stand-in for Minecraft's PackRepository: packs discovered from its sources on reload, and the
// selected ones in order (later ones win).
package net.minecraft.server.packs.repository;

import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PackRepository {
    private final List<RepositorySource> sources;
    private Map<String, Pack> available = ImmutableMap.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
    }

    public void reload() {
        final Collection<String> selectedIds = getSelectedIds();
        this.available = discoverAvailable();
        setSelected(selectedIds);
    }

    private Map<String, Pack> discoverAvailable() {
        final Map<String, Pack> packs = new LinkedHashMap<>();
        sources.forEach(source -> source.loadPacks(pack -> packs.put(pack.getId(), pack)));
        return ImmutableMap.copyOf(packs);
    }

    /**
     * Ids that name no available pack are dropped.
     */
    public void setSelected(Collection<String> ids) {
        // Packs are never added on their own here, while Minecraft's repository puts every
        // required pack into the selection even if its id was not given.
        this.selected = ids.stream().distinct().map(available::get).filter(Objects::nonNull).toList();
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }

    public Collection<Pack> getSelectedPacks() {
        return selected;
    }

    public Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }
}
