/*
 * Queues the mod's armour materials in a deferred registry. Each constant calls the private helper
 * with per-slot defence and a toughness. The helper fills a defence map and queues a supplier that
 * builds the ArmorMaterial when the registry fires. The holders resolve only after
 * register(IEventBus) has attached the register to the mod bus.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The armor materials of the mod's worn clothing; the layer name is the material's id.
 */
public class ModArmorMaterials {
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "immortal_cultivation_mod");

    /**
     * Arguments run helmet, chestplate, leggings, boots, toughness; NEIJIA, for example, gets 2,
     * 6, 5, 2 and toughness 1.0.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> DAOFU = register("daofu", 1, 3, 2, 1, 0.0F);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> NEIJIA = register("neijia", 2, 6, 5, 2, 1.0F);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ZHONGYI = register("zhongyi", 1, 2, 1, 1, 0.0F);
    /**
     * Zero in every slot and zero toughness, so pieces of this material add no defence.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> HEAVY_IRON_BRACER_DEBUG =
            register("heavy_iron_bracer_debug", 0, 0, 0, 0, 0.0F);

    private static DeferredHolder<ArmorMaterial, ArmorMaterial> register(String name, int helmet, int chestplate,
                                                                         int leggings, int boots, float toughness) {
        EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.HELMET, helmet);
        defense.put(ArmorItem.Type.CHESTPLATE, chestplate);
        defense.put(ArmorItem.Type.LEGGINGS, leggings);
        defense.put(ArmorItem.Type.BOOTS, boots);
        // BODY has no argument of its own and reuses the chestplate value, e.g. 3 for daofu, so
        // every ArmorItem.Type has an entry.
        defense.put(ArmorItem.Type.BODY, chestplate);
        // Enchantment value 15, leather equip sound, an empty repair ingredient that matches no
        // item, a single layer whose id is the material name, and knockback resistance 0.
        return ARMOR_MATERIALS.register(name, () -> new ArmorMaterial(defense, 15, SoundEvents.ARMOR_EQUIP_LEATHER,
                () -> Ingredient.EMPTY, List.of(new ArmorMaterial.Layer(
                        ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", name))), toughness, 0.0F));
    }

    /**
     * Must be called with the mod bus before any holder above is read.
     */
    public static void register(IEventBus eventBus) {
        ARMOR_MATERIALS.register(eventBus);
    }
}
