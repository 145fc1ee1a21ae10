/*
 * Stores a Qi Pouch's identity, owner, revealed purity and chest-tab flag in the stack's
 * custom-data component, and sends linked flying weapons back into their pouch. Writers edit a
 * copy of the custom-data tag and store it back with set, so they must be given the live inventory
 * stack. ensureIdentity gives a pouch its id, linkArtifact stamps that id and an owner onto a
 * weapon, and linkedPouch reads the pair back. The sword and dropped-item recall paths both need
 * the owner online, in the same level and within range before insertRecalled. insertRecalled
 * prefers the owner's open pouch menu over the pouch stack in their inventory.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import software.bernie.geckolib.animatable.GeoItem;

/** Server-side ownership and floor-delivery rules shared by all Qi Pouches. */
public final class QiPouchStorage {
    public static final int LEGACY_SLOTS = 108;
    /**
     * Compared against squared distances, so the effective limit is 50 * 50 = 2500.
     */
    public static final double RECALL_RANGE = 50.0D;
    /**
     * Measured against ItemEntity age, so 200 ticks is ten seconds at 20 ticks per second.
     */
    public static final int RECALL_DELAY_TICKS = 200;
    private static final String POUCH_ID_TAG = "immortal_cultivation_mod:qi_pouch_id";
    private static final String POUCH_OWNER_TAG = "immortal_cultivation_mod:qi_pouch_owner";
    /**
     * A pending purity that setLatentPurity writes only before purity is revealed; ensurePurity
     * uses it first and then removes it.
     */
    private static final String LATENT_PURITY_TAG = "immortal_cultivation_mod:qi_pouch_latent_purity";
    private static final String LAST_CHEST_TAB_TAG = "immortal_cultivation_mod:qi_pouch_last_chest_tab";
    private static final String LINK_TAG = "immortal_cultivation_mod:qi_pouch_link";
    /**
     * Key names inside the nested link compound stored on a weapon.
     */
    private static final String LINK_POUCH_TAG = "Pouch";
    private static final String LINK_OWNER_TAG = "Owner";
    private static final String PURITY_TAG = "immortal_cultivation_mod.purity";
    private static final String FORGING_TAG = "immortal_cultivation_mod.forging";

    private QiPouchStorage() {}

    /**
     * Returns null for empty or non-pouch stacks. An existing id is kept and otherwise a random
     * one is made. The owner is always set to the holder, so ownership follows whoever last
     * triggers this.
     */
    public static UUID ensureIdentity(ItemStack pouch, ServerPlayer holder) {
        if (pouch.isEmpty() || !pouch.is(ModItems.QI_POUCH.get())) return null;
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        UUID pouchId = root.hasUUID(POUCH_ID_TAG) ? root.getUUID(POUCH_ID_TAG) : UUID.randomUUID();
        // Short-circuiting means getUUID on the owner tag runs only when that tag exists. The
        // component is rewritten only when the id or owner actually changes.
        boolean changed = !root.hasUUID(POUCH_ID_TAG) || !root.hasUUID(POUCH_OWNER_TAG)
                || !holder.getUUID().equals(root.getUUID(POUCH_OWNER_TAG));
        root.putUUID(POUCH_ID_TAG, pouchId);
        root.putUUID(POUCH_OWNER_TAG, holder.getUUID());
        if (changed) pouch.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return pouchId;
    }

    /**
     * Read-only: it never assigns an id, so a pouch that has not passed through ensureIdentity
     * yields null.
     */
    public static UUID pouchId(ItemStack pouch) {
        if (pouch.isEmpty() || !pouch.is(ModItems.QI_POUCH.get())) return null;
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return root.hasUUID(POUCH_ID_TAG) ? root.getUUID(POUCH_ID_TAG) : null;
    }

    public static boolean playerHasPouch(ServerPlayer player, UUID requestedPouchId) {
        // The null check also keeps findPouch from calling equals on a null id.
        return requestedPouchId != null && !findPouch(player, requestedPouchId).isEmpty();
    }

    public static boolean opensOnChestTab(ItemStack pouch) {
        if (pouch.isEmpty() || !pouch.is(ModItems.QI_POUCH.get())) return false;
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return root.getBoolean(LAST_CHEST_TAB_TAG);
    }

    /**
     * Only a true flag is stored; false removes the key, and an absent key reads back as false.
     */
    public static void setOpensOnChestTab(ItemStack pouch, boolean chestTab) {
        if (pouch.isEmpty() || !pouch.is(ModItems.QI_POUCH.get())) return;
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (chestTab) root.putBoolean(LAST_CHEST_TAB_TAG, true);
        else root.remove(LAST_CHEST_TAB_TAG);
        pouch.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static boolean hasPurity(ItemStack pouch) {
        if (pouch.isEmpty() || !pouch.is(ModItems.QI_POUCH.get())) return false;
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // NBT type 3 is an int tag, so a purity value stored as any other type counts as not
        // revealed.
        return root.contains(PURITY_TAG, 3);
    }

    /**
     * Has no item check. A missing tag reads as 0 and is clamped to 1, so unrevealed pouches
     * report purity 1.
     */
    public static int purity(ItemStack pouch) {
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return Math.max(1, Math.min(100, root.getInt(PURITY_TAG)));
    }

    /**
     * Reveals purity once and then keeps it fixed. It calls ensureIdentity first, which also
     * rebinds the owner, and returns 1 for non-pouch stacks.
     */
    public static int ensurePurity(ItemStack pouch, ServerPlayer holder) {
        UUID pouchId = ensureIdentity(pouch, holder);
        if (pouchId == null) return 1;
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!root.contains(PURITY_TAG, 3)) {
            CompoundTag forging = root.getCompound(FORGING_TAG);
            // Type 99 accepts any numeric tag. An average of 42.6 rounds to 43; a missing average
            // gives 0, which sends the choice on to the id-based fallback.
            int forgedPurity = forging.contains("average_purity", 99)
                    ? Mth.clamp((int) Math.round(forging.getDouble("average_purity")), 1, 100)
                    : 0;
            int revealed;
            // Precedence is latent value first, then forged average, then the id-based fallback.
            if (root.contains(LATENT_PURITY_TAG, 3)) {
                revealed = root.getInt(LATENT_PURITY_TAG);
            } else if (forgedPurity > 0) {
                revealed = forgedPurity;
            } else {
                // Stable purity derived from the pouch and holder ids.
                revealed = 1 + Math.floorMod(pouchId.hashCode() * 31 + holder.getUUID().hashCode() * 17, 100);
            }
            root.putInt(PURITY_TAG, Math.max(1, Math.min(100, revealed)));
            // Dropping the latent value once it is revealed stops it from mattering later.
            root.remove(LATENT_PURITY_TAG);
            pouch.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        return purity(pouch);
    }

    public static void setLatentPurity(ItemStack pouch, int purity) {
        if (pouch.isEmpty() || !pouch.is(ModItems.QI_POUCH.get())) return;
        CompoundTag root = pouch.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // After reveal this is a no-op, so a latent value can never replace an existing purity.
        if (root.contains(PURITY_TAG, 3)) return;
        root.putInt(LATENT_PURITY_TAG, Math.max(1, Math.min(100, purity)));
        pouch.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Pouches themselves never qualify. Otherwise any block item, GeoItem or flying weapon does.
     */
    public static boolean isFloorItem(ItemStack stack) {
        return !stack.isEmpty() && !stack.is(ModItems.QI_POUCH.get())
                && (stack.getItem() instanceof BlockItem || stack.getItem() instanceof GeoItem
                || FlyingSwordEntity.isFlyingWeapon(stack));
    }

    /** Bind a flying weapon to its owner and intended Qi Pouch. */
    public static void linkArtifact(ItemStack pouch, ItemStack artifact, UUID ownerId) {
        UUID pouchId = pouchId(pouch);
        // The pouch must already carry an id, since pouchId never creates one. Any earlier link on
        // the artifact is overwritten.
        if (pouchId == null || ownerId == null || artifact.isEmpty() || !FlyingSwordEntity.isFlyingWeapon(artifact)) return;
        CompoundTag root = artifact.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag link = new CompoundTag();
        link.putUUID(LINK_POUCH_TAG, pouchId);
        link.putUUID(LINK_OWNER_TAG, ownerId);
        root.put(LINK_TAG, link);
        artifact.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    public static Link linkedPouch(ItemStack artifact) {
        if (artifact.isEmpty()) return null;
        CompoundTag root = artifact.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!root.contains(LINK_TAG)) return null;
        CompoundTag link = root.getCompound(LINK_TAG);
        // A link missing either UUID is treated as no link at all.
        if (!link.hasUUID(LINK_POUCH_TAG) || !link.hasUUID(LINK_OWNER_TAG)) return null;
        return new Link(link.getUUID(LINK_POUCH_TAG), link.getUUID(LINK_OWNER_TAG));
    }

    /** Inserts through the open Qi Pouch when available, otherwise into its inventory record. */
    public static boolean insertRecalled(ServerPlayer owner, UUID requestedPouchId, ItemStack artifact) {
        // Only a single item is ever inserted, whatever the stack count; callers shrink their own
        // stack on success.
        if (requestedPouchId == null || artifact.isEmpty() || !FlyingSwordEntity.isFlyingWeapon(artifact)) return false;
        // The open-menu route is taken only when the menu's pouch id matches. An open menu for a
        // different pouch falls through to the inventory search.
        if (owner.containerMenu instanceof OpenPouchAccess open && requestedPouchId.equals(open.pouchId())) {
            return open.insertRecalled(artifact.copyWithCount(1), owner);
        }
        ItemStack pouch = findPouch(owner, requestedPouchId);
        if (pouch.isEmpty()) return false;
        ItemStack stored = artifact.copyWithCount(1);
        // The stored copy is relinked to the current owner before insertion.
        linkArtifact(pouch, stored, owner.getUUID());
        return QiPouchWorld.insertArtifact(pouch, owner, stored);
    }

    /** Returns a flying sword to its linked pouch when its owner is nearby. */
    public static boolean tryRecallFlyingSword(FlyingSwordEntity sword) {
        // Client-side swords never recall.
        if (!(sword.level() instanceof ServerLevel level)) return false;
        ItemStack weapon = sword.pouchRecallStack();
        Link link = linkedPouch(weapon);
        // The link's owner must match the sword's current owner, so a weapon linked by one player
        // is not returned while another owns it.
        if (link == null || sword.getOwnerUuid() == null || !link.ownerId().equals(sword.getOwnerUuid())) return false;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(link.ownerId());
        // At 40 blocks the squared distance is 1600, within 2500; at 51 it is 2601 and the recall
        // fails.
        if (owner == null || owner.level() != level || sword.distanceToSqr(owner) > RECALL_RANGE * RECALL_RANGE) return false;
        // The sword entity is not removed here; success is only reported to the caller.
        if (!insertRecalled(owner, link.pouchId(), weapon)) return false;
        recallVfx(level, sword.getX(), sword.getY(), sword.getZ());
        return true;
    }

    /** Recalls linked floor artifacts after they stay loose for ten seconds. */
    public static boolean tickLinkedItemEntity(ItemEntity itemEntity) {
        if (!(itemEntity.level() instanceof ServerLevel level)) return false;
        // Runs at most once per second, and only after the item has lain loose for ten seconds.
        if (itemEntity.getAge() < RECALL_DELAY_TICKS || itemEntity.tickCount % 20 != 0) return false;
        ItemStack stack = itemEntity.getItem();
        Link link = linkedPouch(stack);
        if (link == null) return false;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(link.ownerId());
        if (owner == null || owner.level() != level || itemEntity.distanceToSqr(owner) > RECALL_RANGE * RECALL_RANGE) return false;
        if (!insertRecalled(owner, link.pouchId(), stack)) return false;
        // Only one item was inserted, so a stack of three needs three passes, one per second.
        stack.shrink(1);
        if (stack.isEmpty()) itemEntity.discard();
        else itemEntity.setItem(stack);
        recallVfx(level, itemEntity.getX(), itemEntity.getY(), itemEntity.getZ());
        return true;
    }

    /**
     * Returns the live inventory stack, not a copy, so writes to it change the player's item. The
     * first matching slot wins, and requestedPouchId must be non-null.
     */
    public static ItemStack findPouch(ServerPlayer player, UUID requestedPouchId) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (candidate.is(ModItems.QI_POUCH.get()) && requestedPouchId.equals(pouchId(candidate))) return candidate;
        }
        return ItemStack.EMPTY;
    }

    public static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // A copy is used so the caller's stack is untouched. The add call shrinks the copy by
        // whatever fits, and any leftover is dropped at the player.
        ItemStack remaining = stack.copy();
        player.getInventory().add(remaining);
        if (!remaining.isEmpty()) player.drop(remaining, false);
    }

    private static void recallVfx(ServerLevel level, double x, double y, double z) {
        level.sendParticles(ParticleTypes.PORTAL, x, y + 0.3D, z, 24, 0.32D, 0.35D, 0.32D, 0.22D);
        level.playSound(null, x, y, z, SoundEvents.ENDER_CHEST_CLOSE, SoundSource.PLAYERS, 0.65F, 1.45F);
    }

    public record Link(UUID pouchId, UUID ownerId) {}

    /**
     * Implemented by a container menu that has a pouch open; insertRecalled checks the owner's
     * current menu against this interface.
     */
    public interface OpenPouchAccess {
        UUID pouchId();
        boolean insertRecalled(ItemStack artifact, ServerPlayer owner);
    }
}
