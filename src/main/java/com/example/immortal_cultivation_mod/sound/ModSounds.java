/*
 * Registers the mod's sound events through a deferred register bound to the mod's namespace. Each
 * holder resolves only after register(bus) has attached the register to the mod event bus during
 * startup.
 */
package com.example.immortal_cultivation_mod.sound;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's sound events; assets/immortal_cultivation_mod/sounds.json says what each one plays. */
public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "immortal_cultivation_mod");

    /**
     * A variable-range event takes its hearing distance from the volume it is played at, not from
     * a fixed range. The registry name and the sound location share the id fireball_cast.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FIREBALL_CAST = SOUND_EVENTS.register("fireball_cast",
            () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "fireball_cast")));

    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }
}
