/*
 * Runs once when default item components are built on the mod event bus. Each HigherWeaponSpec's
 * item gets MAX_DAMAGE from its own durability field, and three named items each get the same
 * fixed 2031.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.core.component.DataComponents;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;

/** Sets the default maximum durability of higher weapons and a few special weapons. */
@EventBusSubscriber(modid = "immortal_cultivation_mod", bus = EventBusSubscriber.Bus.MOD)
public final class WeaponDurability {
    private WeaponDurability() {
    }

    @SubscribeEvent
    public static void modifyDefaults(ModifyDefaultComponentsEvent event) {
        // Durability comes from the spec itself, so a weapon's value is changed on its
        // HigherWeaponSpec entry rather than here.
        for (var spec : HigherWeaponSpec.values()) {
            event.modify(
                    HigherWeaponRecipes.item(spec.id),
                    builder -> builder.set(DataComponents.MAX_DAMAGE, spec.durability)
            );
        }
        // These three items repeat the same literal in separate calls, so changing one leaves the
        // others as they are.
        event.modify(
                ModItems.TIEGU_SHAN.get(),
                builder -> builder.set(DataComponents.MAX_DAMAGE, 2031)
        );
        event.modify(
                ModItems.FUCHEN.get(),
                builder -> builder.set(DataComponents.MAX_DAMAGE, 2031)
        );
        event.modify(
                ModItems.WHIP.get(),
                builder -> builder.set(DataComponents.MAX_DAMAGE, 2031)
        );
    }
}
