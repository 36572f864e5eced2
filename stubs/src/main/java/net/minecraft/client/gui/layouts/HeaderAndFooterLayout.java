// Stand-in for Minecraft's HeaderAndFooterLayout: a header and a footer, each centred in its band, and
// the contents between them.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public class HeaderAndFooterLayout {
    private final Screen screen;
    private final List<LayoutElement> header = new ArrayList<>();
    private final List<LayoutElement> contents = new ArrayList<>();
    private final List<LayoutElement> footer = new ArrayList<>();
    private int headerHeight = 33;
    /**
     * The footer height is fixed here, while Minecraft's layout also lets it be set.
     */
    private final int footerHeight = 33;

    public HeaderAndFooterLayout(Screen screen) {
        this.screen = screen;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public <T extends LayoutElement> T addToHeader(T child) {
        header.add(child);
        return child;
    }

    public <T extends LayoutElement> T addToContents(T child) {
        contents.add(child);
        return child;
    }

    public <T extends LayoutElement> T addToFooter(T child) {
        footer.add(child);
        return child;
    }

    public void arrangeElements() {
        centre(header, 0, headerHeight);
        centre(contents, headerHeight, screen.height - footerHeight - headerHeight);
        centre(footer, screen.height - footerHeight, footerHeight);
    }

    private void centre(List<LayoutElement> band, int top, int height) {
        for (final LayoutElement child : band) {
            // Only a LinearLayout child is arranged before it is placed, while Minecraft arranges
            // any nested layout first.
            if (child instanceof LinearLayout layout) {
                layout.arrangeElements();
            }
            child.setPosition((screen.width - child.getWidth()) / 2, top + (height - child.getHeight()) / 2);
        }
    }

    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (final List<LayoutElement> band : List.of(header, contents, footer)) {
            band.forEach(child -> child.visitWidgets(visitor));
        }
    }
}
