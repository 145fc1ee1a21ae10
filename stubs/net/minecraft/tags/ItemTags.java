// Stand-in for Minecraft's ItemTags: only what this project calls, with plain behaviour.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> ARMOR_ENCHANTABLE = create("armor_enchantable");
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> WEAPON_ENCHANTABLE = create("weapon_enchantable");
    public static final TagKey<Item> WOOL = create("wool");
    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }
}
