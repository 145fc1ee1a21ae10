/*
 * Lodges a single thrown knife in whatever it hits and lets a player reclaim it, keeping one copy
 * of the thrown weapon stack for damage, qi use and pickup. While flying, its rotation follows its
 * velocity and the server emits a qi particle trail. An entity hit deals weapon damage plus stored
 * injected qi damage and then sticks. A light throw sticks in the first block; a heavy throw
 * breaks blocks until the fifth break triggers an explosion sized by the qi read at launch. The
 * stuck flag and angles are synced entity data so clients can draw the lodged pose, and save/load
 * restores every field.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.ThrowingKnifeItem;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ThrowingKnifeEntity extends ThrowableItemProjectile {
    /**
     * Number of successful block breaks a heavy throw makes before onHitBlock switches to
     * explodeAndStick.
     */
    private static final int BLOCKS_BEFORE_EXPLOSION = 5;

    /**
     * HEAVY selects block-breaking behaviour in onHitBlock, STUCK freezes the knife, and
     * STUCK_YAW/STUCK_PITCH hold the rotation captured in stickAt so clients see the angle it
     * landed at.
     */
    private static final EntityDataAccessor<Boolean> HEAVY = SynchedEntityData.defineId(ThrowingKnifeEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> STUCK = SynchedEntityData.defineId(ThrowingKnifeEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> STUCK_YAW = SynchedEntityData.defineId(ThrowingKnifeEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> STUCK_PITCH = SynchedEntityData.defineId(ThrowingKnifeEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Single-count copy of the thrown stack; damage and qi consumption read and modify it, and
     * pickupStack hands back a copy of it.
     */
    private ItemStack storedKnifeStack = ItemStack.EMPTY;
    private int blocksBroken;
    /**
     * Qi read from the stack once at construction, so the explosion radius depends on the qi at
     * throw time rather than on later changes to the stack.
     */
    private double launchQi;

    public ThrowingKnifeEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public ThrowingKnifeEntity(Level level, ServerPlayer player, ItemStack knifeStack, boolean heavy) {
        super(ModEntities.THROWING_KNIFE.get(), player, level);
        this.setOwner(player);
        this.setStoredKnifeStack(knifeStack);
        this.entityData.set(HEAVY, heavy);
        // Must follow setStoredKnifeStack, because it reads the copy that call just stored.
        this.launchQi = QiInfusedWeapon.getQi(storedKnifeStack);

        // Spawns 0.72 blocks ahead of the eye along the look direction and 0.12 lower, so the
        // knife starts in front of the thrower.
        Vec3 lookDirection = player.getLookAngle().normalize();
        Vec3 lookOffset = lookDirection.scale(0.72D);
        Vec3 spawnPos = player.getEyePosition().add(lookOffset).add(0.0D, -0.12D, 0.0D);

        this.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults for a fresh entity; the throwing constructor and readAdditionalSaveData
        // overwrite them afterwards.
        super.defineSynchedData(builder);
        builder.define(HEAVY, false);
        builder.define(STUCK, false);
        builder.define(STUCK_YAW, 0.0F);
        builder.define(STUCK_PITCH, 0.0F);
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.THROWING_KNIFE.get();
    }

    public boolean isHeavyThrow() {
        return this.entityData.get(HEAVY);
    }

    public boolean isStuck() {
        return this.entityData.get(STUCK);
    }

    public float getStuckYaw() {
        return this.entityData.get(STUCK_YAW);
    }

    public float getStuckPitch() {
        return this.entityData.get(STUCK_PITCH);
    }

    public void setStoredKnifeStack(ItemStack stack) {
        // An empty stack becomes a default knife and any other is trimmed to one item, so the
        // entity never carries more than one knife; setItem keeps the displayed item in step.
        this.storedKnifeStack = stack.isEmpty() ? new ItemStack(ModItems.THROWING_KNIFE.get()) : stack.copyWithCount(1);
        this.setItem(storedKnifeStack);
    }

    @Override
    public Component getName() {
        // Without a custom name, shows the name of the knife a player would pick up.
        return hasCustomName() ? super.getName() : pickupStack().getHoverName();
    }

    @Override
    public void tick() {
        // Zeroing motion and disabling physics before the base tick keeps it from moving or
        // falling; after the tick motion is zeroed again and the method returns, so a stuck knife
        // gets no rotation update or trail.
        if (isStuck()) {
            setNoGravity(true);
            this.noPhysics = true;
            this.setDeltaMovement(Vec3.ZERO);
        }

        super.tick();

        if (isStuck()) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }

        updateFlightRotation(this.getDeltaMovement());
        if (this.level() instanceof ServerLevel serverLevel) {
            emitQiTrail(serverLevel);
        }
    }

    private void updateFlightRotation(Vec3 movement) {
        // Below a squared speed of 0.0001 (speed 0.01) the heading is meaningless, so the previous
        // rotation is kept.
        if (movement.lengthSqr() < 0.0001D) {
            return;
        }

        double horizontal = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
        // Yaw comes from atan2(-x, z) and pitch from atan2(y, horizontal speed), both in degrees;
        // movement (1, 0, 0) gives yaw -90 and pitch 0. Copying them into yRotO/xRotO stops the
        // renderer interpolating from the old heading.
        this.setYRot((float) (Mth.atan2(-movement.x, movement.z) * (180.0D / Math.PI)));
        this.setXRot((float) (Mth.atan2(movement.y, horizontal) * (180.0D / Math.PI)));
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    private void emitQiTrail(ServerLevel level) {
        // Uses the owner player's method particles, or the neutral qi particle when the owner is
        // not a server player.
        List<SimpleParticleType> particles = getOwner() instanceof ServerPlayer player
                ? MethodQiParticleEffects.particlesForPlayer(player)
                : List.of(ModParticles.METHOD_QI_NEUTRAL.get());
        Vec3 movement = getDeltaMovement();
        // A stationary knife uses +z so normalize is never applied to a zero vector.
        Vec3 direction = movement.lengthSqr() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : movement.normalize();

        // Seven particles spaced 0.16 apart trail up to 0.96 blocks behind, cycling through the
        // list; with three particle types at tickCount 10, i = 0 picks index 1.
        for (int i = 0; i < 7; i++) {
            Vec3 pos = this.position().subtract(direction.scale(i * 0.16D));
            SimpleParticleType particle = particles.get((this.tickCount + i) % particles.size());
            level.sendParticles(particle, pos.x, pos.y, pos.z, 1, 0.018D, 0.018D, 0.018D, 0.008D);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Hits are resolved only on the server, and a stuck knife ignores further hits.
        if (this.level().isClientSide || isStuck()) {
            return;
        }

        // Resolves a bone part to its parent entity, so the owner check and damage apply to the
        // real entity.
        Entity hitEntity = ModelBonePartEntity.resolveParent(result.getEntity());
        if (hitEntity == this.getOwner()) {
            return;
        }

        // A stack with no positive base damage falls back to 4.
        float baseDamage = (float) QiInfusedWeapon.baseAttackDamage(storedKnifeStack);
        if (baseDamage <= 0.0F) {
            baseDamage = 4.0F;
        }
        float injectedQiDamage = QiInfusedWeapon.injectedQiDamage(storedKnifeStack);
        // Base 6 plus injected qi 2 gives 8, which forging and weapon-restriction rules may then
        // adjust for living targets.
        float damage = baseDamage + injectedQiDamage;
        if (hitEntity instanceof LivingEntity livingTarget) {
            damage = ForgingSystem.adjustWeaponDamage(storedKnifeStack, livingTarget, damage);
            damage = WeaponRestrictionSystem.adjustWeaponDamage(storedKnifeStack, livingTarget, damage);
        }
        boolean damaged = hitEntity.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        // Injected qi is spent only if the hit actually dealt damage; setItem refreshes the
        // displayed stack after the change.
        if (damaged && injectedQiDamage > 0.0F) {
            QiInfusedWeapon.consumeInjectedQiDamage(storedKnifeStack, injectedQiDamage);
            this.setItem(storedKnifeStack);
        }
        // Hit effects apply even when hurt returned false.
        if (hitEntity instanceof LivingEntity livingTarget) {
            ForgingSystem.applyWeaponHitEffects(storedKnifeStack, livingTarget);
            WeaponRestrictionSystem.applyWeaponHitEffects(storedKnifeStack, livingTarget);
        }
        stickAt(result.getLocation(), getDeltaMovement());
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (this.level().isClientSide || isStuck()) {
            return;
        }

        // Light throws never break blocks; they lodge at the hit point.
        if (!isHeavyThrow()) {
            stickAt(result.getLocation(), getDeltaMovement());
            return;
        }

        BlockPos blockPos = result.getBlockPos();
        BlockState blockState = this.level().getBlockState(blockPos);
        Entity breakContext = this.getOwner();
        // A block is breakable only if it is not air and its destroy speed is not negative, and,
        // when the owner is a server player, that player may use the item there; other owners skip
        // the permission check.
        boolean canBreak = !blockState.isAir()
                && blockState.getDestroySpeed(this.level(), blockPos) >= 0.0F
                && (!(breakContext instanceof ServerPlayer player) || player.mayUseItemAt(blockPos, result.getDirection(), storedKnifeStack));

        // The break runs under the WEAPONS category with the owner as source; if either check or
        // the break itself fails, the knife sticks instead.
        if (!canBreak || !BlockBreakingSettings.withSource(BlockBreakingSettings.Category.WEAPONS, breakContext,
                () -> SpellDestruction.breakNow(this.level(), blockPos, false, breakContext))) {
            stickAt(result.getLocation(), getDeltaMovement());
            return;
        }

        // Only successful breaks count toward the explosion.
        this.blocksBroken++;
        if (this.blocksBroken >= BLOCKS_BEFORE_EXPLOSION) {
            explodeAndStick(result.getLocation(), getDeltaMovement());
        } else {
            // Otherwise the knife moves 0.18 blocks past the hit point along its travel direction
            // and keeps its velocity, so it carries on through the gap.
            Vec3 movement = getDeltaMovement();
            if (movement.lengthSqr() > 0.0001D) {
                this.setPos(result.getLocation().add(movement.normalize().scale(0.18D)));
            }
        }
    }

    private void explodeAndStick(Vec3 location, Vec3 movement) {
        // Sticks first, so the knife stays frozen at the blast point.
        stickAt(location, movement);
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Radius is 3 + sqrt(qi)/4 clamped to 3..18, with negative qi treated as 0; qi 64 gives 5,
        // and qi 3600 or more gives 18.
        float radius = Mth.clamp(3.0F + (float) Math.sqrt(Math.max(0.0D, launchQi)) / 4.0F, 3.0F, 18.0F);
        serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, location.x, location.y, location.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        // With no owner the knife itself is the explosion source.
        Entity owner = this.getOwner() == null ? this : this.getOwner();
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.WEAPONS, owner,
                () -> SpellDestruction.explode(serverLevel, owner, location.x, location.y, location.z, radius, false, Level.ExplosionInteraction.BLOCK));
    }

    private void stickAt(Vec3 location, Vec3 movement) {
        // Rotation is updated from the final movement before it is stored as the stuck angles.
        updateFlightRotation(movement);
        this.entityData.set(STUCK, true);
        this.entityData.set(STUCK_YAW, this.getYRot());
        this.entityData.set(STUCK_PITCH, this.getXRot());
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
        this.setPos(location.x, location.y, location.z);
    }

    @Override
    public boolean isPickable() {
        // Pickable so a player can target it for interact; playerTouch is empty, so walking into
        // the knife does not collect it.
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (this.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // The knife first tries to go into the held item via tryStoreKnife, then into the
        // inventory, and is dropped as an item entity if both fail; the entity is discarded in all
        // three cases.
        ItemStack stack = pickupStack();
        ItemStack held = player.getItemInHand(hand);
        if (ThrowingKnifeItem.tryStoreKnife(held, stack, player.registryAccess())) {
            player.getInventory().setChanged();
        } else if (!player.getInventory().add(stack)) {
            this.level().addFreshEntity(new ItemEntity(this.level(), this.getX(), this.getY(), this.getZ(), stack));
        }
        this.discard();
        return InteractionResult.CONSUME;
    }

    @Override
    public void playerTouch(Player player) {}

    private ItemStack pickupStack() {
        // Prefers the stored stack, then the displayed item, then a fresh default knife, always as
        // a single item.
        if (!storedKnifeStack.isEmpty()) {
            return storedKnifeStack.copyWithCount(1);
        }
        ItemStack displayed = this.getItem();
        return displayed.isEmpty() ? new ItemStack(ModItems.THROWING_KNIFE.get()) : displayed.copyWithCount(1);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Heavy", isHeavyThrow());
        tag.putBoolean("Stuck", isStuck());
        tag.putFloat("StuckYaw", getStuckYaw());
        tag.putFloat("StuckPitch", getStuckPitch());
        tag.putInt("BlocksBroken", blocksBroken);
        tag.putDouble("LaunchQi", launchQi);
        // The key is omitted for an empty stack; reading then falls back to a default knife.
        if (!storedKnifeStack.isEmpty()) {
            tag.put("KnifeStack", storedKnifeStack.saveOptional(this.registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(HEAVY, tag.getBoolean("Heavy"));
        this.entityData.set(STUCK, tag.getBoolean("Stuck"));
        this.entityData.set(STUCK_YAW, tag.getFloat("StuckYaw"));
        this.entityData.set(STUCK_PITCH, tag.getFloat("StuckPitch"));
        this.blocksBroken = tag.getInt("BlocksBroken");
        this.launchQi = tag.getDouble("LaunchQi");
        if (tag.contains("KnifeStack")) {
            this.storedKnifeStack = ItemStack.parseOptional(this.registryAccess(), tag.getCompound("KnifeStack"));
        }
        if (storedKnifeStack.isEmpty()) {
            this.storedKnifeStack = new ItemStack(ModItems.THROWING_KNIFE.get());
        }
        this.setItem(storedKnifeStack);
        // Re-applies the frozen state right away on load instead of waiting for the first tick.
        if (isStuck()) {
            this.noPhysics = true;
            this.setNoGravity(true);
            this.setDeltaMovement(Vec3.ZERO);
        }
    }
}
