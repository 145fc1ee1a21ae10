/*
 * A short-lived decoy owned by a PhantomVeilFoxEntity that deals no damage. The server drives it
 * each tick: it counts down its life, follows the owner when it has no target, and otherwise
 * circles the target while sometimes playing a pounce. The owner, target, attacking flag and
 * render scale are synced entity data, so the client's GeckoLib controller and renderer can read
 * them. configure should follow spawning to fill them in. Any damage that does not come from the
 * owner ends the clone through breakApart, which tells the owner only when the damage source has
 * an entity. Owner, target, remaining life and scale are saved to and loaded from NBT.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A fake-behaving mirror image with exactly one point of real health.
 * Damage never reaches vanilla health; any hit not from the owner breaks it apart.
 */
public final class PhantomVeilFoxCloneEntity extends Monster implements GeoEntity {
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.defineId(PhantomVeilFoxCloneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Optional<UUID>> TARGET_UUID =
            SynchedEntityData.defineId(PhantomVeilFoxCloneEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Set to true for the 12-tick pounce window, during which the animation controller plays
     * POUNCE_ANIM.
     */
    private static final EntityDataAccessor<Boolean> ATTACKING =
            SynchedEntityData.defineId(PhantomVeilFoxCloneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> RENDER_SCALE =
            SynchedEntityData.defineId(PhantomVeilFoxCloneEntity.class, EntityDataSerializers.FLOAT);

    private static final RawAnimation IDLE_ANIM = RawAnimation.begin().thenLoop("animation.phantom_veil_fox.idle");
    private static final RawAnimation WALK_ANIM = RawAnimation.begin().thenLoop("animation.phantom_veil_fox.walk");
    private static final RawAnimation RUN_ANIM = RawAnimation.begin().thenLoop("animation.phantom_veil_fox.run");
    private static final RawAnimation POUNCE_ANIM = RawAnimation.begin().thenPlay("animation.phantom_veil_fox.pounce");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Counts server ticks. The default of 80 applies only if configure is never called.
     */
    private int remainingLife = 80;
    /**
     * Counts down the current fake pounce. While it is above zero, no new pounce can start.
     */
    private int fakeAttackTicks;
    /**
     * Counts ticks until the next orbit point. It starts at 0, so the first tick with a target
     * picks a point right away.
     */
    private int movementRefresh;
    /**
     * Each clone gets its own random phase, so several clones around one target spread out instead
     * of stacking.
     */
    private final double orbitPhase = Math.random() * Math.PI * 2.0;

    public PhantomVeilFoxCloneEntity(
            EntityType<? extends PhantomVeilFoxCloneEntity> type,
            Level level
    ) {
        super(type, level);
        // With no experience reward, breaking a clone gives nothing.
        xpReward = 0;
        noCulling = true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Health and attack damage sit at minimal values because hurt never applies damage and
        // doHurtTarget always returns false.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1.0)
                .add(Attributes.ATTACK_DAMAGE, 0.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.MOVEMENT_SPEED, 0.62)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    public void configure(PhantomVeilFoxEntity owner, LivingEntity target, int lifetime) {
        entityData.set(OWNER_UUID, Optional.of(owner.getUUID()));
        entityData.set(TARGET_UUID, target == null ? Optional.empty() : Optional.of(target.getUUID()));
        // The lifetime is at least 1, so a value of 0 or less removes the clone on its first
        // server tick.
        remainingLife = Math.max(1, lifetime);
        entityData.set(RENDER_SCALE, owner.realmTier().renderScale());
        setYRot(owner.getYRot());
    }

    public Optional<UUID> ownerUuid() { return entityData.get(OWNER_UUID); }
    public float renderScale() { return entityData.get(RENDER_SCALE); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER_UUID, Optional.empty());
        builder.define(TARGET_UUID, Optional.empty());
        builder.define(ATTACKING, false);
        builder.define(RENDER_SCALE, 1.0f);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // A purely visual wisp drawn on the client every 5th tick at about head height. The
            // client path returns before any logic runs.
            if (tickCount % 5 == 0) {
                level().addParticle(ParticleTypes.WITCH,
                        getX() + (random.nextDouble() - 0.5) * 0.5,
                        getY() + 1.15,
                        getZ() + (random.nextDouble() - 0.5) * 0.5,
                        0.0, 0.01, 0.0);
            }
            return;
        }
        if (!(level() instanceof ServerLevel serverLevel)) return;
        PhantomVeilFoxEntity owner = owner(serverLevel);
        // Because of short-circuiting, the life counter only ticks down while the owner is present
        // and alive. A missing or dead owner ends the clone with struck set to false, so the owner
        // is not notified.
        if (owner == null || !owner.isAlive() || --remainingLife <= 0) {
            breakApart(serverLevel, false, null);
            return;
        }
        LivingEntity target = resolveTarget(serverLevel, owner);
        if (target == null || !target.isAlive()) {
            // With no live target, the clone walks back toward its owner.
            getNavigation().moveTo(owner, 1.05);
            return;
        }

        // Mirror images circle the target, picking a new orbit point every few ticks.
        if (--movementRefresh <= 0) {
            movementRefresh = 8 + random.nextInt(5);
            // The angle advances 0.075 radians per tick, so the clone goes once around the target
            // in about 84 ticks. A new point is chosen every 8 to 12 ticks.
            double angle = orbitPhase + tickCount * 0.075;
            // The orbit radius is random between 2.4 and 4.2 blocks, recomputed at each refresh.
            double radius = 2.4 + random.nextDouble() * 1.8;
            double x = target.getX() + Math.cos(angle) * radius;
            double z = target.getZ() + Math.sin(angle) * radius;
            getNavigation().moveTo(x, target.getY(), z, 1.18);
        }
        getLookControl().setLookAt(target, 55.0f, 55.0f);
        if (fakeAttackTicks > 0) {
            fakeAttackTicks--;
            if (fakeAttackTicks == 0) entityData.set(ATTACKING, false);
        } else if (distanceToSqr(target) <= 12.25 && random.nextInt(22) == 0) {
            fakeAttackTicks = 12;
            entityData.set(ATTACKING, true);
            // The swing and the portal burst at about mid-height of the target are only for show,
            // and no damage is dealt.
            swing(getUsedItemHand());
            serverLevel.sendParticles(ParticleTypes.PORTAL,
                    target.getX(), target.getY() + target.getBbHeight() * 0.55, target.getZ(),
                    5, 0.25, 0.35, 0.25, 0.02);
        }
    }

    private LivingEntity resolveTarget(ServerLevel level, PhantomVeilFoxEntity owner) {
        Optional<UUID> targetId = entityData.get(TARGET_UUID);
        // The stored target wins if it is still found as a living entity, even if it is dead, in
        // which case tick falls back to following the owner. Otherwise the owner's current target
        // is adopted and stored.
        if (targetId.isPresent() && level.getEntity(targetId.get()) instanceof LivingEntity living) {
            return living;
        }
        LivingEntity target = owner.getTarget();
        if (target != null) entityData.set(TARGET_UUID, Optional.of(target.getUUID()));
        return target;
    }

    private PhantomVeilFoxEntity owner(ServerLevel level) {
        Optional<UUID> ownerId = ownerUuid();
        return ownerId.isPresent()
                && level.getEntity(ownerId.get()) instanceof PhantomVeilFoxEntity fox
                ? fox : null;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || !(level() instanceof ServerLevel serverLevel)) return false;
        PhantomVeilFoxEntity owner = owner(serverLevel);
        // Hits from the owner are ignored and reported as not applied.
        if (owner != null && source.getEntity() == owner) return false;
        // Any hit not from the owner destroys the clone outright.
        breakApart(serverLevel, source.getEntity() != null, source.getEntity());
        // Reporting the hit as applied tells the caller it landed, even though health is never
        // reduced.
        return true;
    }

    private void breakApart(ServerLevel level, boolean struck, Entity attacker) {
        level.sendParticles(ParticleTypes.WITCH,
                getX(), getY() + 0.7, getZ(), 18, 0.5, 0.65, 0.5, 0.05);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                getX(), getY() + 0.7, getZ(), 10, 0.4, 0.5, 0.4, 0.04);
        PhantomVeilFoxEntity owner = owner(level);
        // Only damage with a source entity counts as a strike, so environmental damage and expiry
        // remove the clone without telling the owner.
        if (struck && owner != null) owner.onCloneDestroyed(attacker);
        discard();
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
    @Override public boolean doHurtTarget(Entity target) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ownerUuid().ifPresent(uuid -> tag.putUUID("Owner", uuid));
        entityData.get(TARGET_UUID).ifPresent(uuid -> tag.putUUID("Target", uuid));
        tag.putInt("Life", remainingLife);
        tag.putFloat("RenderScale", renderScale());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) entityData.set(OWNER_UUID, Optional.of(tag.getUUID("Owner")));
        if (tag.hasUUID("Target")) entityData.set(TARGET_UUID, Optional.of(tag.getUUID("Target")));
        // The life is at least 1, so a missing Life tag gives a clone that breaks on its next
        // server tick.
        remainingLife = Math.max(1, tag.getInt("Life"));
        // Without a saved scale, the synced default of 1.0 stays.
        if (tag.contains("RenderScale")) entityData.set(RENDER_SCALE, tag.getFloat("RenderScale"));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller blends over 2 ticks. A pounce takes priority, then movement, where a
        // horizontal speed squared above 0.08 (about 0.28 blocks per tick) picks run over walk,
        // and otherwise idle.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            if (entityData.get(ATTACKING)) return state.setAndContinue(POUNCE_ANIM);
            return state.isMoving()
                    ? state.setAndContinue(getDeltaMovement().horizontalDistanceSqr() > 0.08 ? RUN_ANIM : WALK_ANIM)
                    : state.setAndContinue(IDLE_ANIM);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }
}
