// Stand-in for NeoForge's RegisterClientExtensionsEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    private final Map<Item, IClientItemExtensions> items = new LinkedHashMap<>();
    private final Map<MobEffect, IClientMobEffectExtensions> mobEffects = new LinkedHashMap<>();
    /**
     * Registering the same item or effect again just replaces the earlier extension here, while
     * NeoForge throws on a duplicate registration.
     */
    public void registerItem(IClientItemExtensions extensions, Item... items) { for (Item item : items) this.items.put(item, extensions); }
    @SafeVarargs public final void registerMobEffect(IClientMobEffectExtensions extensions, Holder<MobEffect>... mobEffects) { for (Holder<MobEffect> effect : mobEffects) this.mobEffects.put(effect.value(), extensions); }
    public Map<Item, IClientItemExtensions> getItems() { return items; }
    public Map<MobEffect, IClientMobEffectExtensions> getMobEffects() { return mobEffects; }
}
