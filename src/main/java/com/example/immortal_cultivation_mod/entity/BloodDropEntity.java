/*
 * An item entity for dropped blood whose real quantity is a synced long amount, not the item stack
 * count; the stack it shows is always one blood item. When a player touches it, the amount moves
 * into the inventory in chunks of the item's default stack size, with NeoForge pickup events fired
 * around each chunk. The entity is then discarded or keeps what is left. The amount is saved under
 * its own tag, restored on load and carried over by copy().
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.EventHooks;

public final class BloodDropEntity extends ItemEntity {
    private static final String TAG_AMOUNT = "BloodAmount";
    private static final EntityDataAccessor<Long> DATA_AMOUNT =
            SynchedEntityData.defineId(BloodDropEntity.class, EntityDataSerializers.LONG);

    public BloodDropEntity(EntityType<? extends BloodDropEntity> type, Level level) {
        super(type, level);
        // The display stack is set here because every constructor path runs through this one.
        this.refreshVisualStack();
    }

    public BloodDropEntity(Level level, double x, double y, double z, long amount) {
        this(ModEntities.BLOOD_DROP.get(), level);
        this.setPos(x, y, z);
        this.setAmount(amount);
        // Gives a small random horizontal push of up to ±0.1 and an upward speed of 0.2.
        this.setDeltaMovement(this.random.nextDouble() * 0.2 - 0.1, 0.2, this.random.nextDouble() * 0.2 - 0.1);
        this.setDefaultPickUpDelay();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AMOUNT, 1L);
    }

    public long getAmount() {
        return this.entityData.get(DATA_AMOUNT);
    }

    public void setAmount(long amount) {
        // A negative amount is clamped to 0, and every change rebuilds the display stack.
        this.entityData.set(DATA_AMOUNT, Math.max(0L, amount));
        this.refreshVisualStack();
    }

    private void refreshVisualStack() {
        ItemStack stack = new ItemStack((ItemLike) ModItems.BLOOD.get());
        // The display stack is one blood item with its maximum stack size set to 1, whatever the
        // amount.
        stack.set(DataComponents.MAX_STACK_SIZE, 1);
        super.setItem(stack);
    }

    @Override
    public void playerTouch(Player player) {
        if (!this.level().isClientSide && this.getAmount() > 0L) {
            // A false result from the pre-pickup event vetoes the pickup, a true result skips the
            // pickup delay, and the default respects the delay.
            TriState canPickup = EventHooks.fireItemPickupPre(this, player).canPickup();
            if (!canPickup.isFalse()) {
                if (!canPickup.isTrue() && this.hasPickUpDelay()) {
                    return;
                }
                long remaining = this.getAmount();
                long collected = 0L;
                int maxStack = ((Item) ModItems.BLOOD.get()).getDefaultMaxStackSize();
                // Each pass offers up to one full stack, so an amount of 150 with a stack size of
                // 64 offers 64, 64 and then 22. The loop stops early when the inventory rejects
                // the stack, takes nothing, or takes only part of it.
                while (remaining > 0L) {
                    int stackSize = (int) Math.min((long) maxStack, remaining);
                    ItemStack pickupStack = new ItemStack((ItemLike) ModItems.BLOOD.get(), stackSize);
                    // The copy is taken before add() can shrink pickupStack, so the post-pickup
                    // event receives the full stack that was offered.
                    ItemStack original = pickupStack.copy();
                    boolean accepted = player.getInventory().add(pickupStack);
                    int collectedNow = stackSize - pickupStack.getCount();
                    if (!accepted || collectedNow <= 0) {
                        break;
                    }
                    EventHooks.fireItemPickupPost(this, player, original);
                    remaining -= collectedNow;
                    collected += collectedNow;
                    if (!pickupStack.isEmpty()) {
                        break;
                    }
                }
                if (collected <= 0L) {
                    return;
                }
                // take() and awardStat() accept only int, so a larger collected total is clamped
                // to Integer.MAX_VALUE.
                int visualCollected = (int) Math.min(Integer.MAX_VALUE, collected);
                player.take(this, visualCollected);
                player.awardStat(Stats.ITEM_PICKED_UP.get((Item) ModItems.BLOOD.get()), visualCollected);
                player.onItemPickup(this);
                if (remaining <= 0L) {
                    this.discard();
                } else {
                    this.setAmount(remaining);
                }
            }
        }
    }

    @Override
    public void discard() {
        // A hopper or mob that used up the display stack took one unit, so the rest stays in the
        // world behind a fresh display stack.
        if (this.getItem().isEmpty() && this.getAmount() > 1L) {
            // setAmount also restores the display stack. An entity with amount 1, or with its
            // display stack still present, is removed normally.
            this.setAmount(this.getAmount() - 1L);
            return;
        }
        super.discard();
    }

    @Override
    public BloodDropEntity copy() {
        BloodDropEntity copy = new BloodDropEntity(ModEntities.BLOOD_DROP.get(), this.level());
        copy.restoreFrom(this);
        // Setting the amount afterwards makes the copy's amount and display stack match the
        // source.
        copy.setAmount(this.getAmount());
        return copy;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putLong(TAG_AMOUNT, this.getAmount());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saves without the amount tag fall back to the stack count, and the result is at least 1,
        // so a loaded drop never holds 0.
        long amount = tag.contains(TAG_AMOUNT) ? tag.getLong(TAG_AMOUNT) : Math.max(1, this.getItem().getCount());
        this.setAmount(Math.max(1L, amount));
    }
}
