/*
 * Holds a single shared Gson instance for code in this package.
 */
package moe.pelsatec.pakko.util;

import com.google.gson.Gson;

final class UtilConstants {
    /**
     * GSON instance
     */
    public static final Gson GSON = new Gson();
}
