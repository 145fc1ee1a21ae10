/*
 * Runs a gravity-free fire projectile whose charge scale is synced data, so clients see the same
 * size the server uses. The scale multiplies the damage on an entity hit and the size of the flame
 * burst on impact, and it is saved and reloaded through the clamping setter. On the server, a hit
 * that deals damage also sets the target on fire. Any hit ends in a particle burst and removal.
 * NpcProfile decides whether an NPC-owned fireball may hit a target or must be discarded, and hits
 * on model bone parts go to their parent entity.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Fireball spell: burns what it hits; its charge scale is synced so the renderer can grow it.
 */
public class FireballProjectileEntity extends ThrowableItemProjectile {
    /**
     * Synced so the renderer can scale the fireball to match the server; it defaults to 1.0.
     */
    private static final EntityDataAccessor<Float> CHARGE_SCALE =
            SynchedEntityData.defineId(FireballProjectileEntity.class, EntityDataSerializers.FLOAT);

    public FireballProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    public FireballProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.FIREBALL_PROJECTILE.get(), shooter, level);
        // Records the shooter for the NpcProfile checks made later in tick and canHitEntity.
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CHARGE_SCALE, 1.0F);
    }

    public void setChargeScale(float scale) {
        // The scale is floored at 0.1, so zero or negative input gives 0.1 and never cancels
        // damage or particles entirely.
        this.entityData.set(CHARGE_SCALE, Math.max(0.1F, scale));
    }

    public float getChargeScale() {
        return this.entityData.get(CHARGE_SCALE);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.FIRE_CHARGE;
    }

    @Override
    public void tick() {
        // Gravity is cleared at the start of every tick so the fireball keeps a straight line.
        this.setNoGravity(true);
        // Returning before super.tick keeps a discarded fireball from moving or trailing
        // particles.
        if (NpcProfile.discardOrphanedNpcEffect(this)) {
            return;
        }
        super.tick();
        if (level().isClientSide) {
            level().addParticle(ParticleTypes.FLAME, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
            level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // Vanilla onHit first runs onHitEntity or onHitBlock, so damage and fire land before the
        // burst and the discard.
        super.onHit(hitResult);
        if (level() instanceof ServerLevel level) {
            float scale = getChargeScale();
            // Both the particle count and the spread grow with the scale. At a scale of 2, 24
            // becomes 48 flames spread 0.6 blocks per axis; at the 0.1 floor the count rounds from
            // 2.4 down to 2.
            level.sendParticles(ParticleTypes.FLAME, getX(), getY(), getZ(), Math.round(24 * scale), 0.3D * scale, 0.3D * scale, 0.3D * scale, 0.04D);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 8, 0.2D, 0.2D, 0.2D, 0.02D);
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        return NpcProfile.canNpcEffectHit(this, getOwner(), entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        // The base of 10.0 goes through SpellDamageHelper and is then multiplied by the scale. For
        // example, a helper result of 10 at scale 1.5 deals 15.
        float damage = SpellDamageHelper.damage(getOwner(), 10.0F, ModSpells.get("fireball")) * getChargeScale();
        if (target.hurt(this.damageSources().thrown(this, this.getOwner()), damage)) {
            // The target burns for four seconds only if hurt accepted the damage.
            target.igniteForSeconds(4.0F);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("ChargeScale", getChargeScale());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loading goes through the setter, so saved values are clamped again. An absent key keeps
        // the default of 1.0.
        if (tag.contains("ChargeScale")) setChargeScale(tag.getFloat("ChargeScale"));
    }
}
