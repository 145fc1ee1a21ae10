// Stand-in for NeoForge's RegisterColorHandlersEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    public static class Item extends RegisterColorHandlersEvent {
        private final List<ItemLike> items = new ArrayList<>();
        /**
         * Drops itemColor and records only the items, unlike NeoForge.
         */
        public void register(ItemColor itemColor, ItemLike... items) { this.items.addAll(List.of(items)); }
        public List<ItemLike> getItems() { return items; }
    }
}
