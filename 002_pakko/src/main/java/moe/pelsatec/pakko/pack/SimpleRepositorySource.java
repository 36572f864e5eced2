/*
 * Gives a PackRepository a fixed set of packs: each loadPacks call passes every pack in the stored
 * collection to the consumer, so a reload sees exactly what the constructor was given.
 */
package moe.pelsatec.pakko.pack;

import java.util.Collection;
import java.util.function.Consumer;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

public class SimpleRepositorySource implements RepositorySource {
    private final Collection<Pack> packs;

    public SimpleRepositorySource(Collection<Pack> packs) {
        this.packs = packs;
    }

    @Override
    public void loadPacks(Consumer<Pack> result) {
        this.packs.forEach(result);
    }
}
