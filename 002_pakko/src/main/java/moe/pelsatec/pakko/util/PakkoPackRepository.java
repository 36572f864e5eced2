/*
 * Declares one hook, empty by default, that receives a Pack filter predicate.
 */
package moe.pelsatec.pakko.util;

import java.util.function.Predicate;

import net.minecraft.server.packs.repository.Pack;

public interface PakkoPackRepository {
    default void pakko$filterAvailable(Predicate<Pack> filter) {}
}
