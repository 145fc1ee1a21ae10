/*
 * Makes a temporary, owner-bound sword that appears in a player's hand and dissolves after a fixed
 * lifetime. manifest creates the stack, and bindToOwner stamps it with the owner's UUID, its
 * creation tick and its expiry tick. inventoryTick then reads those stamps every server tick to
 * play a forming effect, an idle shimmer and a tip-to-hilt fade, and empties the stack once it
 * expires or is held by anyone else. The static helpers let outside callers enforce the same
 * lifetime on a thrown sword entity, a dropped item or a stack moved into another container.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ManifestedWeaponItem extends FlyingSwordItem {
    /**
     * Custom-data keys that bindToOwner writes and every later check reads; all three live in one
     * tag that replaces any earlier custom data.
     */
    private static final String OWNER = "immortal_cultivation_mod:manifest_owner";
    private static final String EXPIRES = "immortal_cultivation_mod:manifest_expires";
    private static final String BORN = "immortal_cultivation_mod:manifest_born";
    /**
     * Pale cyan dust at scale 0.72, shared by every particle effect here.
     */
    private static final DustParticleOptions WEAPON_QI = new DustParticleOptions(new Vector3f(0.52F, 0.92F, 1.0F), 0.72F);

    public ManifestedWeaponItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    /**
     * If the main hand is empty the sword goes there; otherwise it tries the inventory, and only
     * if that is full does it replace whatever is held.
     */
    public static void manifest(ServerLevel level, ServerPlayer player) {
        ItemStack weapon = new ItemStack(ModItems.MANIFESTED_TALISMAN_SWORD.get());
        bindToOwner(weapon, player);
        if (player.getMainHandItem().isEmpty())
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        else if (!player.getInventory().add(weapon))
            player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        emitFormation(level, player);
    }

    /**
     * Does nothing unless the stack is this item. The lifetime is 500 ticks: a sword made at game
     * time 1000 stores born 1000 and expires 1500.
     */
    public static void bindToOwner(ItemStack weapon, ServerPlayer player) {
        if (!isManifested(weapon)) return;
        ServerLevel level = player.serverLevel();
        CompoundTag root = new CompoundTag();
        root.putUUID(OWNER, player.getUUID());
        root.putLong(BORN, level.getGameTime());
        root.putLong(EXPIRES, level.getGameTime() + 500L);
        weapon.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    private static void emitFormation(ServerLevel level, ServerPlayer player) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product nearly zero, so a fixed x axis keeps
        // the offset defined.
        if (right.lengthSqr() < 0.001) right = new Vec3(1, 0, 0);
        right = right.normalize();
        Vec3 handle = player.getEyePosition().add(look.scale(0.75)).add(right.scale(0.22)).add(0, -0.34, 0);
        // Samples points 0, 4, ... 24, which gives seven spots from the hilt out to 0.96 of the
        // 1.65-block blade length.
        for (int point = 0; point < 26; point += 4) {
            double t = point / 25.0;
            Vec3 sample = handle.add(look.scale(t * 1.65));
            level.sendParticles(WEAPON_QI, sample.x, sample.y, sample.z, 1, 0.018, 0.018, 0.018, 0.004);
            if (point % 4 == 0) {
                level.sendParticles(ParticleTypes.ENCHANTED_HIT, sample.x, sample.y, sample.z, 1, 0.015, 0.015, 0.015, 0.);
            }
        }
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_RETURN, SoundSource.PLAYERS, 0.7F, 1.65F);
    }

    public static boolean isManifested(ItemStack stack) {
        return stack.is(ModItems.MANIFESTED_TALISMAN_SWORD.get());
    }

    /**
     * Returns true only when the sword entity was removed. A missing expiry reads as 0, so such a
     * sword counts as expired at once.
     */
    public static boolean expireFlyingSword(FlyingSwordEntity sword) {
        ItemStack stack = sword.getItem();
        if (!isManifested(stack) || !(sword.level() instanceof ServerLevel level)) return false;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (level.getGameTime() < root.getLong(EXPIRES)) return false;
        level.sendParticles(WEAPON_QI, sword.getX(), sword.getY() + 0.25, sword.getZ(), 28, 0.35, 0.35, 0.35, 0.025);
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, sword.getX(), sword.getY() + 0.25, sword.getZ(), 14, 0.3, 0.3, 0.3, 0.02);
        level.playSound(null, sword.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.55F, 0.62F);
        // Riders are ejected first so nobody is left mounted on the discarded entity.
        sword.ejectPassengers();
        sword.discard();
        return true;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        super.inventoryTick(stack, level, entity, slotId, selected);
        // Runs only on the server and only for players, so expiry and ownership never act on the
        // client or on other holders.
        if (level.isClientSide || !(entity instanceof Player player)) return;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A stack with no owner tag counts as belonging to someone else, so a sword never made by
        // manifest dissolves on its first tick in a player's inventory.
        boolean wrongOwner = !root.hasUUID(OWNER) || !root.getUUID(OWNER).equals(player.getUUID());
        long now = level.getGameTime();
        long expires = root.getLong(EXPIRES);
        // The expiry check comes before the effects, so even a sword that is still forming is
        // removed once it is past its time.
        if (wrongOwner || now >= expires) {
            dissolve((ServerLevel) level, player, stack);
            return;
        }
        // Forming phase: with born 1000, game times 1000 to 1012 map to progress 0 through 1 in
        // twelfths.
        if (now - root.getLong(BORN) <= 12) {
            emitFormationProgress((ServerLevel) level, player, Mth.clamp((now - root.getLong(BORN)) / 12.0, 0.0, 1.0));
            return;
        }
        // Fade phase covers the last 20 ticks and runs on even player ticks. With expires 1500 and
        // now 1490, progress is 1 - 10/20 = 0.5.
        if (expires - now <= 20 && (player.tickCount & 1) == 0) {
            emitTipToHiltDissolve((ServerLevel) level, player, Mth.clamp(1.0 - (expires - now) / 20.0, 0.0, 1.0));
            return;
        }
        // The idle shimmer shows only while the sword is the selected item, and only every fourth
        // tick.
        if (selected && player.tickCount % 4 == 0) {
            Vec3 hand = player.getEyePosition().add(player.getLookAngle().scale(0.65)).add(0, -0.42, 0);
            ((ServerLevel) level).sendParticles(WEAPON_QI, hand.x, hand.y, hand.z, 1, 0.04, 0.04, 0.04, 0.002);
        }
    }

    /**
     * Draws a moving window of up to six blade points that ends at the current fill point, with a
     * sparkle at the leading point. For progress 0.5, filledPoints is ceil(12.5) = 13, so points 8
     * to 13 are drawn and the sparkle sits 0.52 × 1.65 ≈ 0.86 blocks out.
     */
    private static void emitFormationProgress(ServerLevel level, Player player, double progress) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 0.001) right = new Vec3(1, 0, 0);
        Vec3 handle = player.getEyePosition().add(look.scale(0.75)).add(right.normalize().scale(0.22)).add(0, -0.34, 0);
        // The floor of 1 means progress 0 still draws points 0 and 1.
        int filledPoints = Math.max(1, (int) Math.ceil(progress * 25));
        for (int point = Math.max(0, filledPoints - 5); point <= filledPoints; point++) {
            double t = Mth.clamp(point / 25.0, 0.0, 1.0);
            Vec3 sample = handle.add(look.scale(t * 1.65));
            level.sendParticles(point == filledPoints ? ParticleTypes.ENCHANTED_HIT : WEAPON_QI, sample.x, sample.y, sample.z, 1, 0.012, 0.012, 0.012, 0.002);
        }
    }

    /**
     * The burst moves from the tip (1.65 blocks out at progress 0) back to the hilt (0 at progress
     * 1). Its origin has no sideways offset, so it does not exactly match the forming path.
     */
    private static void emitTipToHiltDissolve(ServerLevel level, Player player, double progress) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 origin = player.getEyePosition().add(look.scale(0.72)).add(0, -0.36, 0);
        double alongBlade = (1.0 - progress) * 1.65;
        Vec3 point = origin.add(look.scale(alongBlade));
        level.sendParticles(WEAPON_QI, point.x, point.y, point.z, 5, 0.08, 0.08, 0.08, 0.028);
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, point.x, point.y, point.z, 2, 0.05, 0.05, 0.05, 0.01);
    }

    private static void dissolve(ServerLevel level, LivingEntity holder, ItemStack stack) {
        level.sendParticles(WEAPON_QI, holder.getX(), holder.getY() + holder.getBbHeight() * 0.62, holder.getZ(), 28, 0.35, 0.55, 0.35, 0.025);
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, holder.getX(), holder.getY() + holder.getBbHeight() * 0.62, holder.getZ(), 14, 0.3, 0.45, 0.3, 0.02);
        level.playSound(null, holder.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.55F, 0.62F);
        // A count of zero empties the stack in place, so the slot holding it becomes empty without
        // looking the slot up.
        stack.setCount(0);
    }

    /**
     * Any manifested stack found in a menu slot outside the player's own inventory is taken back;
     * if the inventory cannot hold it, the stack is destroyed instead.
     */
    public static void tickPlayer(ServerPlayer player) {
        for (Slot slot : player.containerMenu.slots) {
            ItemStack stack = slot.getItem();
            if (isManifested(stack) && slot.container != player.getInventory()) {
                slot.set(ItemStack.EMPTY);
                if (!player.getInventory().add(stack)) stack.setCount(0);
                player.containerMenu.broadcastChanges();
            }
        }
    }

    /**
     * Clears every slot index of the player's inventory container that holds this item, whatever
     * its age or owner.
     */
    public static void removeAll(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (isManifested(player.getInventory().getItem(slot))) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * The dropped entity is always discarded. A copy goes back only to an owner who is online and
     * only before expiry; if their inventory is full and their hand is occupied, the copy is lost.
     */
    public static void recoverDropped(ItemEntity entity) {
        ItemStack stack = entity.getItem();
        if (!isManifested(stack) || !(entity.level() instanceof ServerLevel level)) return;
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ServerPlayer owner = root.hasUUID(OWNER) ? level.getServer().getPlayerList().getPlayer(root.getUUID(OWNER)) : null;
        if (owner != null && level.getGameTime() < root.getLong(EXPIRES)) {
            ItemStack returned = stack.copy();
            if (!owner.getInventory().add(returned) && owner.getMainHandItem().isEmpty()) {
                owner.setItemInHand(InteractionHand.MAIN_HAND, returned);
            }
        }
        entity.discard();
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) {
        // Never repairable, so no material or combination can restore it.
        return false;
    }

    @Override
    public boolean canFitInsideContainerItems() {
        // Keeps the sword out of container items, so it cannot escape the lifetime checks by being
        // stored inside another item.
        return false;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, java.util.List<Component> tooltip, TooltipFlag flag) {
        // The temporary-item note is added before the parent's lines, so it appears first in the
        // tooltip.
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.manifested_weapon.temporary")
                .withColor(0x86EAF3));
        super.appendHoverText(stack, context, tooltip, flag);
    }
}
