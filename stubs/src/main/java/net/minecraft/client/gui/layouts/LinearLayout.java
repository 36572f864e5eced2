// Stand-in for Minecraft's LinearLayout: a row or a column. Moving it moves the children by the same
// amount; arrangeElements lines them up from its position.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements LayoutElement {
    private final boolean horizontal;
    private final List<LayoutElement> children = new ArrayList<>();
    private final Settings settings = new Settings();
    private int spacing;
    private int x;
    private int y;

    private LinearLayout(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(true);
    }

    public static LinearLayout vertical() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public Settings defaultCellSetting() {
        return settings;
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        return child;
    }

    public void arrangeElements() {
        int offset = 0;
        for (final LayoutElement child : children) {
            if (child instanceof LinearLayout layout) {
                layout.arrangeElements();
            }
            if (horizontal) {
                child.setPosition(x + offset, y);
                offset += child.getWidth() + spacing;
            } else {
                child.setPosition(settings.centred ? x + (getWidth() - child.getWidth()) / 2 : x, y + offset);
                offset += child.getHeight() + spacing;
            }
        }
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setX(int x) {
        children.forEach(child -> child.setX(child.getX() + x - this.x));
        this.x = x;
    }

    @Override
    public void setY(int y) {
        children.forEach(child -> child.setY(child.getY() + y - this.y));
        this.y = y;
    }

    @Override
    public int getWidth() {
        // Measured live from the children on every call; Minecraft's layouts report the size
        // stored by their last arrangeElements instead.
        return horizontal ? sum(LayoutElement::getWidth) : children.stream().mapToInt(LayoutElement::getWidth).max().orElse(0);
    }

    @Override
    public int getHeight() {
        return horizontal ? children.stream().mapToInt(LayoutElement::getHeight).max().orElse(0) : sum(LayoutElement::getHeight);
    }

    private int sum(ToIntFunction<LayoutElement> size) {
        return children.stream().mapToInt(size).sum() + Math.max(0, children.size() - 1) * spacing;
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        children.forEach(child -> child.visitWidgets(visitor));
    }

    public static class Settings {
        private boolean centred;

        /**
         * Only a column reads this flag, and horizontal centring is the only setting here;
         * Minecraft's cell settings also carry padding and vertical alignment.
         */
        public Settings alignHorizontallyCenter() {
            this.centred = true;
            return this;
        }
    }
}
