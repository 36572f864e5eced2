// Stand-in for Minecraft's TransferableSelectionList: a titled list of packs; clicking an entry moves
// the pack to the other list.
package net.minecraft.client.gui.screens.packs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;

public class TransferableSelectionList extends AbstractWidget {
    private final PackSelectionScreen screen;
    private final List<PackEntry> entries = new ArrayList<>();

    public TransferableSelectionList(Minecraft minecraft, PackSelectionScreen screen, int width, int height, Component title) {
        super(0, 0, width, height, title);
        this.screen = screen;
    }

    void setPacks(List<Pack> packs) {
        entries.clear();
        for (final Pack pack : packs) {
            final var entry = new PackEntry(pack);
            entry.setSize(getWidth(), 32);
            entries.add(entry);
        }
        setX(getX());
        setY(getY());
    }

    public List<PackEntry> children() {
        return entries;
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        entries.forEach(entry -> entry.setX(x));
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).setY(y + 12 + i * 32);
        }
    }

    public class PackEntry extends AbstractWidget {
        private final Pack pack;

        PackEntry(Pack pack) {
            super(0, 0, 0, 0, pack.getTitle());
            this.pack = pack;
        }

        /**
         * Any click moves the pack here, while in Minecraft a plain click on an entry only selects
         * it.
         */
        @Override
        public void click() {
            screen.transfer(pack);
        }
    }
}
