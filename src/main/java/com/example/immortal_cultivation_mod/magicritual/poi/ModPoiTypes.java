/*
 * Ties a point-of-interest type to the spirit vein center block through a deferred register that
 * register(eventBus) hooks to the mod bus.
 */
package com.example.immortal_cultivation_mod.magicritual.poi;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Points of interest of the formation part, so spirit veins can be found by range queries.
 */
public class ModPoiTypes {
    public static final DeferredRegister<PoiType> POI_TYPES =
            DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "immortal_cultivation_mod");

    /**
     * Every possible state of the block is included, so any variant is indexed. The 0 and 1 are
     * the ticket count and the valid range.
     */
    public static final DeferredHolder<PoiType, PoiType> SPIRIT_VEIN_CENTER_POI = POI_TYPES.register("spirit_vein_center_poi",
            () -> new PoiType(Set.copyOf(ModBlocks.SPIRIT_VEIN_CENTER.get().getStateDefinition().getPossibleStates()), 0, 1));

    public static void register(IEventBus eventBus) {
        POI_TYPES.register(eventBus);
    }
}
