// Stand-in for Minecraft's ArmorItem: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;

    /**
     * Gives armor no default attribute modifiers, unlike Minecraft's ArmorItem, whose defaults add
     * its defense and toughness to the wearer.
     */
    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) { super(properties); this.material = material; this.type = type; }

    public Type getType() { return type; }
    public int getDefense() { return material == null ? 0 : material.value().getDefense(type); }
    public float getToughness() { return material == null ? 0.0F : material.value().toughness(); }
    @Override public boolean isValidRepairItem(ItemStack stack, ItemStack ingredient) { return material != null && material.value().repairIngredient() != null && material.value().repairIngredient().get().test(ingredient); }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, "chestplate"), LEGGINGS(EquipmentSlot.LEGS, "leggings"), BOOTS(EquipmentSlot.FEET, "boots"), BODY(EquipmentSlot.BODY, "body");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) { this.slot = slot; this.name = name; }

        public EquipmentSlot getSlot() { return slot; }
        public String getName() { return name; }
    }
}
