package moe.pelsatec.pakko.util;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Version-specific widget utilities.
 */
public final class WidgetUtil {
    private WidgetUtil() {}

    /**
     * Provides the Component of a boolean value
     *
     * @param value the boolean value
     * @return the component of the boolean value
     */
    public static Component wrapBoolean(boolean value) {
        // Returns the game's shared on/off option components instead of building new text.
        return value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
    }
}
