/*
 * A GeckoLib-animated palm that ignores gravity and blocks and slides straight ahead along its own
 * rotation. The caster constructor fixes its scale, start point and facing. Each tick moves it on
 * both sides. On the server, each living entity other than the owner inside the box grown by the
 * scale is hurt and shoved at most once, tracked by UUID in struck, until the lifetime runs out or
 * NpcProfile ends the palm. The scale is synced for the renderer and saved.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Zhenshan palm: a giant stone palm that slides forward from the caster, striking and shoving
 * each creature it passes through once.
 */
public class ZhenshanPalmEntity extends Projectile implements GeoEntity {
    /**
     * Synced so clients can size the model. It also multiplies the damage, the growth of the hit
     * box, the shove and the dust spread.
     */
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(ZhenshanPalmEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Server ticks before removal; at 0.9 blocks per tick the palm covers about 27 blocks.
     */
    private static final int LIFETIME = 30;
    private static final double SPEED = 0.9D;

    /**
     * Per-instance GeckoLib cache, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * UUIDs already struck by this palm; it is not written to save data.
     */
    private final Set<UUID> struck = new HashSet<>();

    public ZhenshanPalmEntity(EntityType<? extends ZhenshanPalmEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        // noPhysics lets move pass through blocks instead of stopping against them.
        this.noPhysics = true;
    }

    public ZhenshanPalmEntity(Level level, LivingEntity caster, float scale) {
        this(ModEntities.ZHENSHAN_PALM.get(), level);
        this.setOwner(caster);
        NpcProfile.markNpcOwnedEffect(this, caster);
        // Scale has a floor of 0.1, so a zero or negative request becomes 0.1.
        this.entityData.set(SCALE, Math.max(0.1F, scale));
        Vec3 look = caster.getLookAngle();
        // The palm starts 1.5 blocks along the look direction from the eyes and 1 block lower.
        Vec3 start = caster.getEyePosition().add(look.scale(1.5D)).subtract(0.0D, 1.0D, 0.0D);
        // The caster's yaw and pitch become the palm's rotation, which forward() turns back into
        // its travel direction.
        this.moveTo(start.x, start.y, start.z, caster.getYRot(), caster.getXRot());
        this.setDeltaMovement(look.scale(SPEED));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SCALE, 1.0F);
    }

    /** Direction the palm travels, taken from its rotation so the client agrees with the server. */
    public Vec3 forward() {
        return Vec3.directionFromRotation(this.getXRot(), this.getYRot());
    }

    public float visualScale() {
        return this.entityData.get(SCALE);
    }

    @Override
    public void tick() {
        super.tick();
        // Movement runs on both sides before the server-only part, so the client follows the same
        // rotation-based path.
        this.move(MoverType.SELF, forward().scale(SPEED));
        if (!(this.level() instanceof ServerLevel level)) return;
        // tickCount first exceeds 30 on the 31st tick; an orphaned NPC effect ends the palm
        // earlier.
        if (this.tickCount > LIFETIME || NpcProfile.isOrphanedNpcEffect(this, getOwner())) {
            this.discard();
            return;
        }
        float scale = visualScale();
        // The base 14 is scaled by SpellDamageHelper for zhenshan_palm and then by scale, so a
        // helper result of 14 at scale 2 deals 28.
        float damage = SpellDamageHelper.damage(getOwner(), 14.0F, ModSpells.get("zhenshan_palm")) * scale;
        // The box grows by scale on every side. The filter drops non-living entities, the owner,
        // anyone already struck and anyone NpcProfile rejects.
        for (Entity hit : level.getEntities(this, this.getBoundingBox().inflate(scale),
                entity -> entity instanceof LivingEntity && entity != getOwner() && !struck.contains(entity.getUUID())
                        && NpcProfile.canNpcEffectHit(this, getOwner(), entity))) {
            // The entity is recorded before hurt, so one that shrugged off the hit still counts as
            // struck and is not tried again.
            struck.add(hit.getUUID());
            if (hit.hurt(this.damageSources().thrown(this, getOwner()), damage)) {
                // The shove follows the horizontal part of the facing at 1.2 × scale, with a fixed
                // 0.3 upward; scale 1 pushes 1.2.
                Vec3 push = forward().scale(1.2D * scale);
                hit.push(push.x, 0.3D, push.z);
            }
        }
        // Cloud dust only every third tick, spread by scale on each axis.
        if (this.tickCount % 3 == 0) {
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY(), getZ(), 6, scale, scale, scale, 0.02D);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Scale", visualScale());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without Scale keeps the defined 1.0.
        if (tag.contains("Scale")) this.entityData.set(SCALE, tag.getFloat("Scale"));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
