// Stand-in for NeoForge's ArmorHurtEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.event.entity.living;

import java.util.EnumMap;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class ArmorHurtEvent extends LivingEvent implements ICancellableEvent {
    private final EnumMap<EquipmentSlot, ArmorEntry> armorEntries; private final DamageSource source;
    public ArmorHurtEvent(EnumMap<EquipmentSlot, ArmorEntry> armorEntries, Player player, DamageSource source) { super(player); this.armorEntries = armorEntries; this.source = source; }
    public EnumMap<EquipmentSlot, ArmorEntry> getArmorMap() { return armorEntries; }
    public DamageSource getDamageSource() { return source; }
    public ItemStack getArmorItemStack(EquipmentSlot slot) { return armorEntries.containsKey(slot) ? armorEntries.get(slot).armorItemStack : ItemStack.EMPTY; }
    public float getNewDamage(EquipmentSlot slot) { return armorEntries.containsKey(slot) ? armorEntries.get(slot).newDamage : 0f; }
    public void setNewDamage(EquipmentSlot slot, float damage) { if (armorEntries.containsKey(slot)) armorEntries.get(slot).newDamage = damage; }

    public static class ArmorEntry {
        public ItemStack armorItemStack; public final float originalDamage; public float newDamage;
        public ArmorEntry(ItemStack armorStack, float damageIn) { this.armorItemStack = armorStack; this.originalDamage = damageIn; this.newDamage = damageIn; }
    }
}
