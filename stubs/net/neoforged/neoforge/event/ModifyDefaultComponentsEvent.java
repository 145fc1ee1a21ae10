// Stand-in for NeoForge's ModifyDefaultComponentsEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public class ModifyDefaultComponentsEvent extends Event {
    private final Map<Item, DataComponentPatch.Builder> patches = new LinkedHashMap<>();
    public void modify(ItemLike item, Consumer<DataComponentPatch.Builder> patch) { DataComponentPatch.Builder b = patches.computeIfAbsent(item.asItem(), i -> DataComponentPatch.builder()); patch.accept(b); item.asItem().modifyDefaultComponentsFrom(b.build()); }
    public Map<Item, DataComponentPatch.Builder> getPatches() { return patches; }
}
