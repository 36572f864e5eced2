package moe.pelsatec.pakko.mixin;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.Map;
import java.util.function.Predicate;

import moe.pelsatec.pakko.util.PakkoPackRepository;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets a repository drop packs from what it discovers, so a filter set before reload() decides
 * which packs are available.
 */
@Mixin(PackRepository.class)
public abstract class PackRepositoryMixin implements PakkoPackRepository {
    /**
     * Stays null until a filter is set; without one every discovered pack stays available.
     */
    @Unique
    @Nullable
    private Predicate<Pack> pakko$filter = null;

    @Override
    public void pakko$filterAvailable(Predicate<Pack> filter) {
        this.pakko$filter = filter;
    }

    @ModifyReturnValue(method = "discoverAvailable", at = @At("RETURN"))
    private Map<String, Pack> pakko$keepFilteredPacks(Map<String, Pack> available) {
        if (this.pakko$filter == null) {
            return available;
        }
        return ImmutableMap.copyOf(Maps.filterValues(available, this.pakko$filter::test));
    }
}
