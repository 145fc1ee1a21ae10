/*
 * A placed soul banner that holds a one-item copy of a ShihunfanItem stack plus a soul amount,
 * pulls nearby SoulEntity instances into itself up to the stack's capacity, and turns back into an
 * item when its owner interacts with it. The soul amount lives in the synced SOUL_AMOUNT float and
 * is copied into storedStack whenever souls are absorbed, the entity is saved or the item is
 * handed back. On the server, ambient particles scale with fill level every 4 ticks, and
 * absorption runs every 10 ticks, triggering the "suck" animation on the "main" controller.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ShihunfanEntity extends Entity implements GeoEntity {
    /**
     * Applied by inflating the bounding box, so reach is 15 blocks in each direction from the box
     * edges and forms a cube, not a sphere.
     */
    private static final double ABSORB_RADIUS = 15.0D;
    private static final RawAnimation SUCK_ANIMATION = RawAnimation.begin().thenPlay("animation.shihunfan.suck");
    private static final net.minecraft.core.particles.DustParticleOptions DARK_DUST =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.14F, 0.01F, 0.20F), 1.15F);
    private static final net.minecraft.core.particles.DustParticleOptions GHOST_CYAN =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.11F, 0.43F, 0.47F), 0.95F);
    private static final net.minecraft.core.particles.DustParticleOptions GHOST_GREEN =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.40F, 0.68F, 0.47F), 0.85F);
    /**
     * Empty means no owner check, so any player can pick the banner up.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(ShihunfanEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Stored as a float for syncing, so the double totals written here lose precision.
     */
    private static final EntityDataAccessor<Float> SOUL_AMOUNT =
            SynchedEntityData.defineId(ShihunfanEntity.class, EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Keeps the placed item's identity; ensureStoredStack swaps in a fresh banner whenever it
     * holds anything else.
     */
    private ItemStack storedStack = ItemStack.EMPTY;

    public ShihunfanEntity(EntityType<? extends ShihunfanEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
    }

    public static ShihunfanEntity create(Level level, ServerPlayer owner, Vec3 pos, ItemStack stack) {
        ShihunfanEntity entity = ModEntities.SHIHUNFAN.get().create(level);
        if (entity == null) {
            return null;
        }
        entity.entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
        // Only one item is kept; a stack of any other item is replaced by a new banner instead of
        // being stored.
        entity.storedStack = stack.is(ModItems.SHIHUNFAN.get()) ? stack.copyWithCount(1) : new ItemStack(ModItems.SHIHUNFAN.get());
        entity.entityData.set(SOUL_AMOUNT, (float) ShihunfanItem.getSoulAmount(entity.storedStack));
        // Faces the owner's yaw with zero pitch.
        entity.moveTo(pos.x, pos.y, pos.z, owner.getYRot(), 0.0F);
        return entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(SOUL_AMOUNT, 0.0F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // With no saved owner the UUID stays empty, leaving the banner open to every player.
        if (tag.hasUUID("Owner")) {
            entityData.set(OWNER_UUID, Optional.of(tag.getUUID("Owner")));
        }
        storedStack = tag.contains("StoredItem") ? ItemStack.parseOptional(registryAccess(), tag.getCompound("StoredItem")) : new ItemStack(ModItems.SHIHUNFAN.get());
        if (!storedStack.is(ModItems.SHIHUNFAN.get())) {
            storedStack = new ItemStack(ModItems.SHIHUNFAN.get());
        }
        // Clamps the saved amount to 0..capacity, e.g. 500 with capacity 300 loads as 300 and -5
        // as 0.
        double amount = Math.min(ShihunfanItem.maxSoulCapacity(storedStack), Math.max(0.0D, tag.getDouble("SoulAmount")));
        ShihunfanItem.setSoulAmount(storedStack, amount);
        entityData.set(SOUL_AMOUNT, (float) amount);
        setNoGravity(true);
        noPhysics = true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        entityData.get(OWNER_UUID).ifPresent(uuid -> tag.putUUID("Owner", uuid));
        ensureStoredStack();
        // The stack is updated before it is written, so the saved item and the SoulAmount value
        // agree.
        ShihunfanItem.setSoulAmount(storedStack, entityData.get(SOUL_AMOUNT));
        tag.put("StoredItem", storedStack.saveOptional(registryAccess()));
        tag.putDouble("SoulAmount", entityData.get(SOUL_AMOUNT));
    }

    @Override
    public void tick() {
        super.tick();
        setNoGravity(true);
        noPhysics = true;
        setDeltaMovement(Vec3.ZERO);
        if (level() instanceof ServerLevel serverLevel) {
            // Particle ticks fall on multiples of 4, which are even, while absorption runs on
            // ticks ending in 1, which are odd, so the two never share a tick.
            if (tickCount % 4 == 0) {
                // Fill ratio under a square root, capped at 1, with capacity raised to at least 1
                // to avoid division by zero; e.g. 25 of 100 gives 0.5, so 10 dark dust, 5 witch
                // and 5 cyan ghost particles.
                float density = (float) Math.min(1.0D, Math.sqrt(entityData.get(SOUL_AMOUNT) / Math.max(1.0D, ShihunfanItem.maxSoulCapacity(ensureStoredStack()))));
                serverLevel.sendParticles(DARK_DUST, getX(), getY() + 1.25D, getZ(), 4 + Math.round(density * 12.0F), 0.5D, 0.8D, 0.5D, 0.02D);
                serverLevel.sendParticles(ParticleTypes.WITCH, getX(), getY() + 1.25D, getZ(), 2 + Math.round(density * 5.0F), 0.4D, 0.7D, 0.4D, 0.012D);
                // Green only above half density, which needs more than 25% fill because of the
                // square root.
                serverLevel.sendParticles(density > 0.5F ? GHOST_GREEN : GHOST_CYAN, getX(), getY() + 1.25D, getZ(), 2 + Math.round(density * 6.0F), 0.42D, 0.72D, 0.42D, 0.015D);
                // Soul and ash particles need density above 0.15, i.e. more than 2.25% fill.
                if (density > 0.15F) {
                    serverLevel.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.25D, getZ(), 1 + Math.round(density * 5.0F), 0.45D, 0.75D, 0.45D, 0.018D);
                    serverLevel.sendParticles(ParticleTypes.ASH, getX(), getY() + 1.25D, getZ(), 2 + Math.round(density * 7.0F), 0.55D, 0.85D, 0.55D, 0.02D);
                }
            }
            if (tickCount % 10 == 1) {
                absorbNearbySouls(serverLevel);
            }
        }
    }

    private void absorbNearbySouls(ServerLevel level) {
        // Only living souls are collected, so a soul discarded earlier in this tick is not counted
        // twice.
        List<SoulEntity> souls = level.getEntitiesOfClass(SoulEntity.class, getBoundingBox().inflate(ABSORB_RADIUS), Entity::isAlive);
        if (souls.isEmpty()) {
            return;
        }
        double total = entityData.get(SOUL_AMOUNT);
        double capacity = ShihunfanItem.maxSoulCapacity(ensureStoredStack());
        // A full banner leaves souls where they are and plays no animation.
        if (total >= capacity) {
            return;
        }
        triggerAnim("main", "suck");
        // Souls are taken in list order until capacity is reached, and the rest stay in the world.
        for (SoulEntity soul : souls) {
            if (total >= capacity) {
                break;
            }
            // A soul that overflows is still used up completely, e.g. total 95, capacity 100, soul
            // value 10 gives 100 with the excess lost.
            total = Math.min(capacity, total + soul.soulValue());
            renderSoulTrail(level, soul.position().add(0.0D, 0.9D, 0.0D));
            soul.discard();
        }
        entityData.set(SOUL_AMOUNT, (float) total);
        // Written to both the synced value and the stack so that picking up or saving sees the
        // same amount.
        ShihunfanItem.setSoulAmount(storedStack, total);
    }

    private void renderSoulTrail(ServerLevel level, Vec3 start) {
        // The trail runs from 0.9 above the soul to 1.35 above the banner, with one point every
        // 0.45 blocks; a 2.0-block trail gets points at 0, 0.45, 0.9, 1.35 and 1.8.
        Vec3 end = position().add(0.0D, 1.35D, 0.0D);
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        // Guards the division below when the soul is already at the end point.
        if (length < 0.0001D) {
            return;
        }
        Vec3 direction = delta.scale(1.0D / length);
        for (double distance = 0.0D; distance <= length; distance += 0.45D) {
            Vec3 point = start.add(direction.scale(distance));
            level.sendParticles(ParticleTypes.SOUL, point.x, point.y, point.z, 1, 0.03D, 0.03D, 0.03D, 0.01D);
            level.sendParticles(DARK_DUST, point.x, point.y, point.z, 1, 0.025D, 0.025D, 0.025D, 0.0D);
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Clients just report SUCCESS; only the server hands out the item and removes the entity.
        if (player instanceof ServerPlayer serverPlayer) {
            Optional<UUID> owner = entityData.get(OWNER_UUID);
            // CONSUME stops the interaction for non-owners without returning anything.
            if (owner.isPresent() && !owner.get().equals(player.getUUID())) {
                return InteractionResult.CONSUME;
            }
            // A copy is handed out with the current soul amount, so the entity's own stack is
            // never given away.
            ItemStack stack = ensureStoredStack().copyWithCount(1);
            ShihunfanItem.setSoulAmount(stack, entityData.get(SOUL_AMOUNT));
            // If the inventory is full the item is dropped at the player, so it is not lost.
            if (!serverPlayer.getInventory().add(stack)) {
                serverPlayer.drop(stack, false);
            }
            discard();
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    private ItemStack ensureStoredStack() {
        if (!storedStack.is(ModItems.SHIHUNFAN.get())) {
            storedStack = new ItemStack(ModItems.SHIHUNFAN.get());
        }
        return storedStack;
    }

    @Override
    public boolean isPickable() {
        // Must stay true so players can target the banner to interact with it.
        return true;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The default handler returns STOP, so only the triggered "suck" animation ever plays,
        // blending in over 4 ticks.
        controllers.add(new AnimationController<>(this, "main", 4, state -> PlayState.STOP)
                .triggerableAnim("suck", SUCK_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
