// Stand-in for Minecraft's pack screen: Available and Selected lists over a repository, filtered by
// the search box; closing sets the repository's selection and passes it to the consumer.
package net.minecraft.client.gui.screens.packs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

public class PackSelectionScreen extends Screen {
    protected static final Component AVAILABLE_TITLE = Component.translatable("pack.available.title");
    protected static final Component SELECTED_TITLE = Component.translatable("pack.selected.title");
    protected static final Component SEARCH = Component.translatable("gui.packSelection.search");
    protected final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
    protected EditBox search;
    protected TransferableSelectionList availablePackList;
    protected TransferableSelectionList selectedPackList;
    protected Button doneButton;
    private final PackRepository repository;
    private final Consumer<PackRepository> output;
    private final List<Pack> selected;
    private final List<Pack> unselected = new ArrayList<>();
    private String filter = "";

    /**
     * packDir is ignored here; Minecraft's screen copies dropped pack files into that folder.
     */
    public PackSelectionScreen(PackRepository repository, Consumer<PackRepository> output, Path packDir, Component title) {
        super(title);
        this.repository = repository;
        this.output = output;
        this.selected = new ArrayList<>(repository.getSelectedPacks());
        repository.getAvailablePacks().stream().filter(pack -> !selected.contains(pack)).forEach(unselected::add);
    }

    void transfer(Pack pack) {
        // Any pack moves either way here, whereas Minecraft keeps required packs from leaving the
        // selected list.
        if (selected.remove(pack)) {
            unselected.add(pack);
        } else if (unselected.remove(pack)) {
            selected.add(pack);
        }
        reload();
    }

    protected void updateFilteredEntries(String filter) {
        this.filter = filter.toLowerCase(Locale.ROOT);
        reload();
    }

    protected void reload() {
        availablePackList.setPacks(unselected.stream().filter(this::matches).toList());
        selectedPackList.setPacks(selected.stream().filter(this::matches).toList());
    }

    private boolean matches(Pack pack) {
        return pack.getTitle().getString().toLowerCase(Locale.ROOT).contains(filter);
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
        availablePackList.setPosition(width / 2 - 15 - 200, layout.getHeaderHeight());
        selectedPackList.setPosition(width / 2 + 15, layout.getHeaderHeight());
    }

    @Override
    public void onClose() {
        repository.setSelected(selected.stream().map(Pack::getId).toList());
        output.accept(repository);
    }
}
