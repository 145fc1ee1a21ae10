/*
 * A 27-slot randomizable chest block entity with a looping GeckoLib idle clip. Its items live in a
 * list that the base class reaches through getItems and setItems. Saving writes either the pending
 * loot table or the stored items, never both, and loading makes the same choice. The menu is a
 * vanilla three-row chest view over this container.
 */
package com.example.immortal_cultivation_mod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The dead cultivator's remains: a three-row loot container (filled from its loot table when first
 * opened) drawn by GeckoLib; in a dead ruin DeadRuinProtection sets its loot table.
 */
public class DeadSkeletonBlockEntity extends RandomizableContainerBlockEntity implements GeoBlockEntity {
    /**
     * A single looping clip description shared by every instance; the per-instance playback state
     * lives in the cache.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    /**
     * Per-instance GeckoLib animation state; createInstanceCache picks the cache kind that suits a
     * block entity.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * 27 slots match ChestMenu.threeRows, which is 3 rows of 9.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    public DeadSkeletonBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DEAD_SKELETON.get(), pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        // The base class uses this list for slot access, loot unpacking and dropping, so it must
        // stay the live list and not a copy.
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    public int getContainerSize() {
        // Follows the list size, which loadAdditional rebuilds at that same size.
        return items.size();
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.immortal_cultivation_mod.dead_skeleton");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // While the loot table is still unrolled, trySaveLootTable writes it and returns true.
        // Only a container that has already been filled saves real items.
        if (!trySaveLootTable(tag)) ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Starts from empty slots, so slots missing from the tag do not keep stale stacks.
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        // When a loot table loads, the items stay empty until the first opening rolls them.
        if (!tryLoadLootTable(tag)) ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition of 0 starts the idle loop at once; setAndContinue keeps the controller on
        // it every frame.
        controllers.add(new AnimationController<>(this, "idle", 0, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
