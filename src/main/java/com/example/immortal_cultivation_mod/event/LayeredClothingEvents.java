/*
 * Sends armor-durability wear to Curios clothing slots and grants outer and inner clothing armor
 * and toughness through attribute modifiers. When a player takes incoming damage, a fallback wear
 * amount is stored in PENDING_ARMOR_DAMAGE. The armor-hurt handler consumes it and picks which
 * equipped clothing takes the wear, zeroing chestplate wear when a cloak or outer layer absorbs
 * it. That pairing assumes incoming damage fires before armor hurt for the same hit. A per-tick
 * handler keeps the armor and toughness modifiers in sync and refreshes the disguise mask skin.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.item.CultivationGarmentItem;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class LayeredClothingEvents {
    private static final ResourceLocation LAYERED_ARMOR = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "layered_clothing_armor");
    private static final ResourceLocation LAYERED_TOUGHNESS = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "layered_clothing_toughness");
    /**
     * Per-player fallback wear from the latest incoming hit, written by onIncomingDamage and
     * removed by onArmorHurt.
     */
    private static final Map<UUID, Integer> PENDING_ARMOR_DAMAGE = new ConcurrentHashMap<>();

    private LayeredClothingEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A quarter of the damage, truncated, with a minimum of 1: 10 damage gives 2.5, so 2; 3
        // damage gives 0.75, raised to 1.
        int durabilityDamage = (int) Math.max(1.0F, event.getAmount() / 4.0F);
        PENDING_ARMOR_DAMAGE.put(player.getUUID(), durabilityDamage);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onArmorHurt(ArmorHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removed before any early return, so a stale value cannot carry over to a later hit.
        Integer pending = PENDING_ARMOR_DAMAGE.remove(player.getUUID());
        // Uses the largest original per-piece armor damage, truncated: entries of 3.7 and 2.0 give
        // 3.
        int durabilityDamage = event.getArmorMap().values().stream()
            .mapToInt(entry -> Math.max(0, (int) entry.originalDamage))
            .max()
            .orElse(0);
        // When every entry is zero or there are none, the stored amount is used instead, or 1 if
        // nothing was stored.
        if (durabilityDamage <= 0) durabilityDamage = pending == null ? 1 : Math.max(1, pending);

        DamageSource source = event.getDamageSource();
        // Creative players and armor-bypassing damage leave all clothing unworn.
        if (player.getAbilities().instabuild || source.is(DamageTypeTags.BYPASSES_ARMOR)) return;

        // Head accessory and boots garments take wear in addition to the chest layers below, but
        // only when they are CultivationGarmentItem.
        for (String slotId : new String[]{"head_accessory", "boots"}) {
            EquippedCurio garment = findDamageableClothing(player, slotId, source);
            if (garment != null && garment.stack().getItem() instanceof CultivationGarmentItem) {
                damageCurio(player, garment, durabilityDamage);
            }
        }

        // A cloak garment takes the chest wear alone: chestplate wear is set to 0, and the outer
        // and inner layers are skipped.
        EquippedCurio cloak = findDamageableClothing(player, "cloak", source);
        if (cloak != null && cloak.stack().getItem() instanceof CultivationGarmentItem) {
            event.setNewDamage(EquipmentSlot.CHEST, 0.0F);
            damageCurio(player, cloak, durabilityDamage);
            return;
        }

        // Any damageable outer clothing, not just garments, also shields the chestplate and stops
        // the checks below.
        EquippedCurio outer = findDamageableClothing(player, "outer_clothes", source);
        if (outer != null) {
            event.setNewDamage(EquipmentSlot.CHEST, 0.0F);
            damageCurio(player, outer, durabilityDamage);
            return;
        }

        // Inner clothes wear only when no damageable armor chestplate is already taking positive
        // wear from this hit.
        ItemStack chestplate = event.getArmorItemStack(EquipmentSlot.CHEST);
        boolean chestplateTakesDamage = !chestplate.isEmpty()
            && chestplate.getItem() instanceof ArmorItem
            && chestplate.canBeHurtBy(source)
            && event.getNewDamage(EquipmentSlot.CHEST) > 0.0F;
        if (chestplateTakesDamage) return;

        EquippedCurio inner = findDamageableClothing(player, "inner_clothes", source);
        if (inner != null) damageCurio(player, inner, durabilityDamage);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Recomputed every tick from the first non-empty outer and inner stacks; a non-ArmorItem
        // contributes 0.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack outer = getFirstEquipped(player, "outer_clothes");
        ItemStack inner = getFirstEquipped(player, "inner_clothes");
        double armor = armorValue(outer) + armorValue(inner);
        double toughness = toughnessValue(outer) + toughnessValue(inner);
        updateAttribute(player.getAttribute(Attributes.ARMOR), LAYERED_ARMOR, armor);
        updateAttribute(player.getAttribute(Attributes.ARMOR_TOUGHNESS), LAYERED_TOUGHNESS, toughness);
        ensureCurioMaskSkin(player);
    }

    /**
     * Only the first disguise mask in head_accessory is handled; the copy is written back only
     * when ensureDisguiseSkin reports a change, which avoids a slot update on every tick.
     */
    private static void ensureCurioMaskSkin(ServerPlayer player) {
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
            handler.getStacksHandler("head_accessory").ifPresent(stacksHandler -> {
                var stacks = stacksHandler.getStacks();
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    ItemStack stack = stacks.getStackInSlot(slot);
                    if (!stack.is(ModItems.DISGUISE_MASK.get())) continue;
                    ItemStack updated = stack.copy();
                    if (DisguiseMaskItem.ensureDisguiseSkin(updated, player)) {
                        handler.setEquippedCurio("head_accessory", slot, updated);
                    }
                    break;
                }
            })
        );
    }

    /**
     * Keeps one additive modifier per id. It is removed when the amount is zero or less, left
     * alone when unchanged, and otherwise replaced. Example: armor 5 then 8 removes the 5 modifier
     * and adds 8. Transient modifiers are not saved, so the tick handler re-adds them.
     */
    private static void updateAttribute(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute == null) return;
        AttributeModifier current = attribute.getModifier(id);
        if (amount <= 0.0) {
            if (current != null) attribute.removeModifier(id);
            return;
        }
        // Exact comparison, so equal doubles skip the remove and re-add.
        if (current != null && Double.compare(current.amount(), amount) == 0) return;
        if (current != null) attribute.removeModifier(id);
        attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static double armorValue(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem armor ? armor.getDefense() : 0.0;
    }

    private static double toughnessValue(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem armor ? armor.getToughness() : 0.0;
    }

    /**
     * Array holder lets the lambda set the result; returns EMPTY if the player has no curios
     * inventory, no such slot, or only empty stacks.
     */
    private static ItemStack getFirstEquipped(ServerPlayer player, String slotId) {
        ItemStack[] result = {ItemStack.EMPTY};
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
            handler.getStacksHandler(slotId).ifPresent(stacksHandler -> {
                var stacks = stacksHandler.getStacks();
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    ItemStack stack = stacks.getStackInSlot(slot);
                    if (!stack.isEmpty()) {
                        result[0] = stack;
                        break;
                    }
                }
            })
        );
        return result[0];
    }

    /**
     * Returns the first stack in the slot that is non-empty, damageable and hurtable by this
     * source, or null when none qualifies.
     */
    private static EquippedCurio findDamageableClothing(ServerPlayer player, String slotId, DamageSource source) {
        EquippedCurio[] result = {null};
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
            handler.getStacksHandler(slotId).ifPresent(stacksHandler -> {
                var stacks = stacksHandler.getStacks();
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    ItemStack stack = stacks.getStackInSlot(slot);
                    if (stack.isEmpty() || !stack.isDamageableItem() || !stack.canBeHurtBy(source)) continue;
                    result[0] = new EquippedCurio(handler, slotId, slot, stack);
                    break;
                }
            })
        );
        return result[0];
    }

    /**
     * Wear is applied to a copy that is then set back through the handler. The slot is mapped to
     * an EquipmentSlot for hurtAndBreak, and cloak, outer and inner all fall to CHEST.
     */
    private static void damageCurio(ServerPlayer player, EquippedCurio curio, int damage) {
        ItemStack damaged = curio.stack().copy();
        EquipmentSlot slot = switch (curio.slotId()) {
            case "head_accessory" -> EquipmentSlot.HEAD;
            case "boots" -> EquipmentSlot.FEET;
            default -> EquipmentSlot.CHEST;
        };
        damaged.hurtAndBreak(damage, player, slot);
        curio.handler().setEquippedCurio(curio.slotId(), curio.index(), damaged);
    }

    /**
     * Holds the handler and slot position needed to write a damaged copy back into the same curio
     * slot.
     */
    private record EquippedCurio(ICuriosItemHandler handler, String slotId, int index, ItemStack stack) {}
}
