// Stand-in for Minecraft's MutableComponent: text with appended siblings and a colour.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting style;

    MutableComponent(String key, Object[] args) {
        this.text = null;
        this.key = key;
        this.args = args;
    }

    MutableComponent(String text) {
        this.text = text;
        this.key = null;
        this.args = new Object[0];
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        // Replaces any earlier formatting, while Minecraft's withStyle merges each ChatFormatting
        // into the styles already set, so bold and a colour can both apply.
        this.style = style;
        return this;
    }

    /**
     * The colour set by withStyle, or null.
     */
    public ChatFormatting getStyle() {
        return style;
    }

    @Override
    public String getString() {
        final var out = new StringBuilder(key == null ? text : translate());
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    private String translate() {
        final Object[] strings = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        try {
            return String.format(Locale.ROOT, Language.get(key), strings);
        } catch (IllegalFormatException e) {
            return Language.get(key);
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
