/*
 * The controller's storage and drawer animation state. All slots live in one list. drawer(n)
 * returns a view onto that drawer's slots, and its startOpen and stopOpen update a per-drawer
 * opener count on the server. Each change sends a block event carrying the count, and triggerEvent
 * turns it into the open flag. clientTick moves each drawer's progress toward that flag, and
 * drawerProgress gives the renderer a value between ticks. Only the items are written to NBT,
 * while the counts, flags and progress exist only in memory.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The controller of a medicine cabinet: every drawer's slots in one list (drawer d holds slots
 * d * DRAWER_SLOTS up to the next drawer), plus the drawers' open state for the model. Drawers
 * are moved by the model's bones, so no animation controller is needed.
 */
public class MedicineCabinetBlockEntity extends BlockEntity implements Container, GeoBlockEntity {
    public static final int DRAWER_SLOTS = 9;
    /** A drawer slides fully out or back in over ten ticks. */
    private static final float DRAWER_SPEED = 0.1F;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final NonNullList<ItemStack> items;
    /** Server side: players looking into each drawer. Both sides: whether each drawer stands open. */
    private final int[] openers;
    private final boolean[] open;
    private final float[] progress;
    private final float[] previousProgress;

    public MedicineCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MEDICINE_CABINET.get(), pos, state);
        // The variant comes from the block state at construction, which fixes every array's size.
        // SMALL gets 8 drawers and 72 slots, and LARGE gets 24 drawers and 216 slots.
        int drawers = variant().drawerCount();
        items = NonNullList.withSize(drawers * DRAWER_SLOTS, ItemStack.EMPTY);
        openers = new int[drawers];
        open = new boolean[drawers];
        progress = new float[drawers];
        previousProgress = new float[drawers];
    }

    public MedicineCabinetBlock.Variant variant() {
        // Any block that is not a cabinet counts as SMALL.
        return getBlockState().getBlock() instanceof MedicineCabinetBlock cabinet ? cabinet.variant() : MedicineCabinetBlock.Variant.SMALL;
    }

    /** How far a drawer is pulled out, 0 shut to 1 open, interpolated between the last two ticks. */
    public float drawerProgress(int drawer, float partialTick) {
        // Indexes outside the drawers read as shut. With a previous value of 0.3, a current value
        // of 0.4 and partialTick 0.5, the result is 0.35.
        return drawer < 0 || drawer >= progress.length ? 0.0F : Mth.lerp(partialTick, previousProgress[drawer], progress[drawer]);
    }

    /** One drawer's slots as a container; opening and closing it slides that drawer. */
    public Container drawer(int drawer) {
        // Out-of-range indexes are clamped to the first or last drawer. Drawer 3 starts at slot
        // 27.
        int start = Mth.clamp(drawer, 0, openers.length - 1) * DRAWER_SLOTS;
        return new Container() {
            @Override public int getContainerSize() { return DRAWER_SLOTS; }
            // subList covers the drawer's slots from start up to, but not including, start + 9.
            @Override public boolean isEmpty() { return items.subList(start, start + DRAWER_SLOTS).stream().allMatch(ItemStack::isEmpty); }
            @Override public ItemStack getItem(int slot) { return MedicineCabinetBlockEntity.this.getItem(start + slot); }
            @Override public ItemStack removeItem(int slot, int amount) { return MedicineCabinetBlockEntity.this.removeItem(start + slot, amount); }
            @Override public ItemStack removeItemNoUpdate(int slot) { return MedicineCabinetBlockEntity.this.removeItemNoUpdate(start + slot); }
            @Override public void setItem(int slot, ItemStack stack) { MedicineCabinetBlockEntity.this.setItem(start + slot, stack); }
            @Override public void setChanged() { MedicineCabinetBlockEntity.this.setChanged(); }
            @Override public boolean stillValid(Player player) { return MedicineCabinetBlockEntity.this.stillValid(player); }
            @Override public void clearContent() { for (int i = 0; i < DRAWER_SLOTS; i++) items.set(start + i, ItemStack.EMPTY); setChanged(); }
            // start / DRAWER_SLOTS recovers the clamped drawer index.
            @Override public void startOpen(Player player) { changeOpeners(start / DRAWER_SLOTS, player, 1); }
            @Override public void stopOpen(Player player) { changeOpeners(start / DRAWER_SLOTS, player, -1); }
        };
    }

    private void changeOpeners(int drawer, Player player, int change) {
        // Counts are kept only on the server. Spectators are ignored, so they do not slide drawers
        // open.
        if (level == null || level.isClientSide || player.isSpectator()) return;
        // The floor at 0 stops an extra stopOpen from driving the count negative.
        openers[drawer] = Math.max(0, openers[drawer] + change);
        // The event id is the drawer and the param is the new count. The server runs it through
        // the block's triggerEvent, and vanilla forwards it to clients when that returns true.
        level.blockEvent(worldPosition, getBlockState().getBlock(), drawer, openers[drawer]);
    }

    @Override
    public boolean triggerEvent(int id, int type) {
        // Ids outside the drawer range go to the default block entity handling.
        if (id < 0 || id >= open.length) return super.triggerEvent(id, type);
        // Any opener keeps the drawer open, and it closes only when the count reaches 0.
        open[id] = type > 0;
        return true;
    }

    /** Client tick: each drawer slides toward open or shut. */
    public void clientTick() {
        for (int drawer = 0; drawer < progress.length; drawer++) {
            // The old value is saved before stepping, so drawerProgress can interpolate between
            // the two ticks.
            previousProgress[drawer] = progress[drawer];
            // Progress changes by 0.1 per tick and is clamped to the range 0 to 1.
            progress[drawer] = Mth.clamp(progress[drawer] + (open[drawer] ? DRAWER_SPEED : -DRAWER_SPEED), 0.0F, 1.0F);
        }
    }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    /**
     * Slots out of range read as empty instead of throwing.
     */
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }

    @Override public ItemStack removeItem(int slot, int amount) {
        // ContainerHelper splits up to the given amount off the slot. The entity is only marked
        // dirty when something was actually taken.
        ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
        if (!stack.isEmpty()) setChanged();
        return stack;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }

    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.size()) return;
        items.set(slot, stack);
        // The stack is trimmed to the allowed size after it is stored, and the same instance is
        // kept in the list.
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /**
     * This requires the block entity to still be in the level and the player to be within reach of
     * it.
     */
    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    @Override public void clearContent() { items.clear(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clearing first leaves any slot missing from the tag empty, because loading only fills
        // the slots it finds.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
