// Stand-in for Minecraft's GuiGraphicsExtractor: records what a frame draws instead of drawing pixels.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    public record Text(Component text, int x, int y, int color) {}

    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();

    public void centeredText(Font font, Component text, int x, int y, int color) {
        // x stays the given centre; Minecraft starts the text half its width to the left of it.
        texts.add(new Text(text, x, y, color));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }
}
