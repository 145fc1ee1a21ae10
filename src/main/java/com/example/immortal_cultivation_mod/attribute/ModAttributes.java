/*
 * Registers the mod's entity attributes on a NeoForge deferred register. GRUDGE is a ranged
 * attribute that defaults to 0, is bounded to 0 through one billion, and is synced to clients.
 */
package com.example.immortal_cultivation_mod.attribute;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModAttributes {
    /**
     * Entries are only queued here. They become registry objects once register(bus) has hooked
     * this register into the registration event.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "immortal_cultivation_mod");

    /** Grudge gathered by undead and living corpses; added to players and the zombie types. */
    public static final DeferredHolder<Attribute, Attribute> GRUDGE = ATTRIBUTES.register("grudge",
            () -> new RangedAttribute("attribute.immortal_cultivation_mod.grudge", 0.0D, 0.0D, 1_000_000_000.0D)
                    .setSyncable(true));

    /**
     * Must be called once with the mod event bus, while registration is still open.
     */
    public static void register(IEventBus bus) {
        ATTRIBUTES.register(bus);
    }
}
