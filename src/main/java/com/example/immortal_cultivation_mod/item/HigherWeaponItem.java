/*
 * Defines the sword-based item behind every higher weapon, with its damage, speed, reach and
 * required realm read from a HigherWeaponSpec. Use is checked by ready(), which looks at the
 * cooldown, the combat block and the realm. spend() adds the qi cost, the cooldown, durability
 * wear and a data sync on top of that. Most specs cast on use through HigherWeaponCombat.cast. The
 * flame pattern dao instead charges while held and casts on release. Per-stack state lives in the
 * item's custom data tag, read with data() and written back with save().
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/**
 * Builds on the iron tier, but the attribute modifiers passed to Properties give each spec its own
 * stats.
 */
public class HigherWeaponItem extends SwordItem {
    public final HigherWeaponSpec spec;
    public HigherWeaponItem(HigherWeaponSpec spec, Properties properties) {
        super(Tiers.IRON, properties.attributes(attributes(spec)));
        this.spec = spec;
    }

    public static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path); }
    /**
     * The modifiers are offsets from the player's vanilla base values (attack damage 1, attack
     * speed 4, interaction range 3), so the totals equal the spec. For example, spec.damage 11
     * gives a +10 modifier and 11 damage in the main hand.
     */
    public static ItemAttributeModifiers attributes(HigherWeaponSpec spec) {
        float baseDamage = spec.damage;
        float baseSpeed = spec.speed;
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, baseDamage - 1, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, baseSpeed - 4, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(id("higher_weapon_reach"), spec.reach - 3.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    /**
     * copyTag returns a copy, so edits to the returned tag only reach the stack when passed to
     * save().
     */
    public static CompoundTag data(ItemStack stack) { return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); }
    public static void save(ItemStack stack, CompoundTag tag) { stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); }

    /**
     * Returns false with no message while the item is on cooldown or casting is blocked; only the
     * realm failure tells the player why.
     */
    public boolean ready(ServerPlayer player) {
        if (player.getCooldowns().isOnCooldown(this) || CombatStateManager.isSpellcastingBlocked(player)) return false;
        // Creative players skip the realm check. The message names the Golden Core realm when
        // spec.realm is 3 and Foundation Establishment for any other realm.
        if (!player.isCreative() && CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel()) < spec.realm) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.higher_weapon.realm", spec.realm == 3 ? "金丹 / Golden Core" : "筑基 / Foundation Establishment"), true);
            return false;
        }
        return true;
    }

    /**
     * The order matters: a failed ready() or a failed qi payment returns before any cooldown,
     * durability loss or sync, so a rejected cast costs nothing.
     */
    public boolean spend(ServerPlayer player, ItemStack stack, int qi, int cooldown) {
        if (!ready(player)) return false;
        if (!ServerEvents.spendQiOrBlood(player, ModAttachments.getData(player), qi)) { player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.not_enough_qi"), true); return false; }
        player.getCooldowns().addCooldown(this, cooldown);
        stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * A 72,000-tick use duration lets the flame dao be held as long as needed; releaseUsing
     * measures the charge from what is left of it.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 72_000; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }
    /**
     * Only the main hand casts; an off-hand use passes so other handling can take place.
     */
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.pass(stack);
        // Fan stacks are migrated on the server before casting, so the cast reads their current
        // data layout.
        if (!level.isClientSide && WindFanQi.isFan(stack)) WindFanQi.migrateLegacyStack(stack);
        // The flame dao only starts charging here. The server refuses to start when not ready(),
        // and the cast happens in releaseUsing.
        if (spec == HigherWeaponSpec.FLAME_PATTERN_DAO) {
            if (player instanceof ServerPlayer sp && !ready(sp)) return InteractionResultHolder.fail(stack);
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        // Other specs cast at once, on the server only. The client always reports success, and the
        // server-side ready() check is what decides whether a cast really happens.
        if (player instanceof ServerPlayer sp && ready(sp)) HigherWeaponCombat.cast(sp, stack, this, false);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
    /**
     * Held ticks are 72,000 minus the remaining duration. For example, a release at 71,960 means
     * 40 ticks held, and 30 or more gives a charged cast.
     */
    @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int duration) {
        if (spec == HigherWeaponSpec.FLAME_PATTERN_DAO && user instanceof ServerPlayer sp) HigherWeaponCombat.cast(sp, stack, this, getUseDuration(stack, user) - duration >= 30);
    }
    @Override public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        // Fans are also migrated every server tick while in an inventory, not only when used.
        if (!level.isClientSide && spec == HigherWeaponSpec.WIND_FEATHER_FAN) WindFanQi.migrateLegacyStack(stack);
    }
    /**
     * Seven-star swords glint once they hold 7 or more charges, as well as whenever the base item
     * would glint.
     */
    @Override public boolean isFoil(ItemStack stack) { return super.isFoil(stack) || (spec == HigherWeaponSpec.SEVEN_STAR_SWORD && SevenStarPattern.charges(stack) >= 7); }
}
