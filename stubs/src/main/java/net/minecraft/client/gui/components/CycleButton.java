// Stand-in for Minecraft's CycleButton: each click moves to the next value, labels it
// "caption: value", then tells the listener.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component caption;
    private final Function<T, Component> stringifier;
    private final List<T> values;
    private final OnValueChange<T> onValueChange;
    private T value;

    CycleButton(int x, int y, int width, int height, Component caption, Function<T, Component> stringifier,
                List<T> values, T value, OnValueChange<T> onValueChange) {
        super(x, y, width, height, label(caption, stringifier.apply(value)));
        this.caption = caption;
        this.stringifier = stringifier;
        this.values = values;
        this.value = value;
        this.onValueChange = onValueChange;
    }

    public static <T> Builder<T> builder(Function<T, Component> stringifier, Supplier<T> initialValue) {
        return new Builder<>(stringifier, initialValue);
    }

    private static Component label(Component caption, Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }

    @Override
    public void click() {
        if (active) {
            // This always steps forward, wrapping from the last value to the first, whereas
            // Minecraft steps back while Shift is held. An empty value list fails only here, on
            // the first click, as a modulo by zero, whereas Minecraft's builder already refuses to
            // create the button.
            value = values.get((values.indexOf(value) + 1) % values.size());
            setMessage(label(caption, stringifier.apply(value)));
            onValueChange.onValueChange(this, value);
        }
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> stringifier;
        private final Supplier<T> initialValue;
        private List<T> values = List.of();

        Builder(Function<T, Component> stringifier, Supplier<T> initialValue) {
            this.stringifier = stringifier;
            this.initialValue = initialValue;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public CycleButton<T> create(Component caption, OnValueChange<T> onValueChange) {
            return create(0, 0, 150, 20, caption, onValueChange);
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, caption, stringifier, values, initialValue.get(), onValueChange);
        }
    }
}
