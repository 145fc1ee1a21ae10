// Stand-in for Minecraft's Items: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public class Items {
    /**
     * Every material here has enchantment value 10, a null equip sound, an empty repair
     * ingredient, no layers, zero knockback resistance and no BODY defense, whereas Minecraft sets
     * these per material, for example 0.1 knockback resistance for netherite.
     */
    private static final Holder<ArmorMaterial> LEATHER_ARMOR = material(1, 3, 2, 1, 0.0F);
    private static final Holder<ArmorMaterial> IRON = material(2, 6, 5, 2, 0.0F);
    private static final Holder<ArmorMaterial> DIAMOND_ARMOR = material(3, 8, 6, 3, 2.0F);
    private static final Holder<ArmorMaterial> NETHERITE = material(3, 8, 6, 3, 3.0F);
    /**
     * Items get default properties here, so the food values, stack limits such as 16 for ender
     * pearls and rarities such as EPIC for the enchanted golden apple that Minecraft sets are
     * missing.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties()));
    public static final Item BLACK_WOOL = register("black_wool", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item CHAIN = register("chain", new Item(new Item.Properties()));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties()));
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties()));
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item GLASS = register("glass", new Item(new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item GRAY_DYE = register("gray_dye", new DyeItem(DyeColor.GRAY, new Item.Properties()));
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item LANTERN = register("lantern", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", new Item(new Item.Properties()));
    public static final Item PISTON = register("piston", new Item(new Item.Properties()));
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item(new Item.Properties()));
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WHITE_WOOL = register("white_wool", new Item(new Item.Properties()));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item WOODEN_SWORD = register("wooden_sword", new SwordItem(Tiers.WOOD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.WOOD, 3, -2.4F))));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    /**
     * These are plain DiggerItems with no attack attributes, whereas Minecraft uses AxeItem and
     * PickaxeItem with their own damage and speed modifiers.
     */
    public static final Item IRON_AXE = register("iron_axe", new DiggerItem(Tiers.IRON, net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE, new Item.Properties()));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new DiggerItem(Tiers.IRON, net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE, new Item.Properties()));
    /**
     * These are bare subclasses, not Minecraft's BowItem and CrossbowItem, so they have none of
     * those classes' behaviour.
     */
    public static final Item BOW = register("bow", new ProjectileWeaponItem(new Item.Properties().durability(384)) {});
    public static final Item CROSSBOW = register("crossbow", new ProjectileWeaponItem(new Item.Properties().durability(465)) {});
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().durability(250)));
    public static final Item IRON_HELMET = register("iron_helmet", armor(IRON, ArmorItem.Type.HELMET, 15));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", armor(IRON, ArmorItem.Type.CHESTPLATE, 15));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", armor(DIAMOND_ARMOR, ArmorItem.Type.HELMET, 33));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", armor(LEATHER_ARMOR, ArmorItem.Type.LEGGINGS, 5));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", armor(NETHERITE, ArmorItem.Type.BOOTS, 37));

    private static Item register(String name, Item item) { return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item); }
    private static Holder<ArmorMaterial> material(int helmet, int chest, int legs, int boots, float toughness) {
        return Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.HELMET, helmet, ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.LEGGINGS, legs, ArmorItem.Type.BOOTS, boots),
                10, null, () -> Ingredient.EMPTY, List.of(), toughness, 0.0F));
    }
    private static Item armor(Holder<ArmorMaterial> material, ArmorItem.Type type, int durabilityFactor) {
        int base = switch (type) { case HELMET -> 11; case CHESTPLATE -> 16; case LEGGINGS -> 15; case BOOTS -> 13; case BODY -> 16; };
        return new ArmorItem(material, type, new Item.Properties().durability(base * durabilityFactor));
    }
}
