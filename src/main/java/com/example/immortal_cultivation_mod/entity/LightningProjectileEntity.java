/*
 * Flies as a gravity-free projectile that deals its own thrown damage on entity hits, then, on
 * landing, spawns vanilla lightning bolts under the SPELLS block-breaking category. The greater
 * flag is synced entity data set by the shooter constructor, while chargeScale is a plain unsynced
 * field set through setChargeScale with a 0.1 floor. Both are saved and both feed the damage in
 * onHitEntity. The lesser form deals base 7 for yinlei_jue and calls one bolt. The greater form
 * deals base 12 for wulei_zhengfa and calls three.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Thunder spell bolt (yinlei jue, or wulei zhengfa when greater). It calls down real lightning
 * where it lands, with the caster as the lightning's cause.
 */
public class LightningProjectileEntity extends ThrowableItemProjectile {
    /**
     * Synced boolean readable on both sides through isGreater. It must be defined in
     * defineSynchedData before any set or get.
     */
    private static final EntityDataAccessor<Boolean> GREATER =
            SynchedEntityData.defineId(LightningProjectileEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Not synced, so the client copy always keeps the default 1.
     */
    private float chargeScale = 1.0F;

    public LightningProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    /**
     * greater selects the three-bolt, 12-base form. chargeScale stays 1 until setChargeScale is
     * called.
     */
    public LightningProjectileEntity(Level level, LivingEntity shooter, boolean greater) {
        super(ModEntities.LIGHTNING_PROJECTILE.get(), shooter, level);
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.setNoGravity(true);
        // Set after super so the synced entry already exists.
        this.entityData.set(GREATER, greater);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to false, so entities built by the factory constructor are the lesser form
        // until loaded data says otherwise.
        builder.define(GREATER, false);
    }

    public boolean isGreater() {
        // Read from synced data, so it returns the same value on client and server.
        return this.entityData.get(GREATER);
    }

    public void setChargeScale(float scale) {
        // Values below 0.1 clamp to 0.1, so a zero or negative charge still leaves a tenth of the
        // damage. For example, 0 becomes 0.1 and 2.5 stays 2.5.
        this.chargeScale = Math.max(0.1F, scale);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.GLOWSTONE_DUST;
    }

    @Override
    public void tick() {
        this.setNoGravity(true);
        // An orphaned bolt returns before super.tick, so it cannot reach onHit and call down
        // lightning.
        if (NpcProfile.discardOrphanedNpcEffect(this)) {
            return;
        }
        super.tick();
        if (level().isClientSide) {
            level().addParticle(ParticleTypes.ELECTRIC_SPARK, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    public void onHit(HitResult hitResult) {
        // super.onHit first dispatches entity hits to onHitEntity, so thrown damage lands before
        // any lightning spawns.
        super.onHit(hitResult);
        // Lightning is spawned only on the server. The client copy does nothing beyond the base
        // hit handling.
        if (level() instanceof ServerLevel level) {
            // The greater art brings down a bolt on each side of the first.
            strike(level, hitResult.getLocation());
            if (isGreater()) {
                // The side bolts are offset along world X only, 1.5 blocks each way, whatever
                // direction the projectile flew. A hit at x=10 strikes at 10, 11.5 and 8.5.
                strike(level, hitResult.getLocation().add(1.5D, 0.0D, 0.0D));
                strike(level, hitResult.getLocation().add(-1.5D, 0.0D, 0.0D));
            }
            // Discarded after all strikes are attempted, even if some bolts failed to be created.
            this.discard();
        }
    }

    private void strike(ServerLevel level, Vec3 at) {
        // create can return null. That strike is then skipped and the others still go ahead.
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt == null) return;
        bolt.moveTo(at.x, at.y, at.z);
        // Only a ServerPlayer owner is set as the cause. An NPC or missing owner leaves the bolt
        // without one.
        if (getOwner() instanceof ServerPlayer player) bolt.setCause(player);
        // Bolts belong to the spell category, so a caster's terrain setting decides if they
        // burn and change blocks.
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.SPELLS, this, () -> level.addFreshEntity(bolt));
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The NPC filter is checked before the vanilla projectile rules.
        return NpcProfile.canNpcEffectHit(this, getOwner(), entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // A bone-part hit is resolved to its parent entity.
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        // Both the base and the spell id switch on isGreater before chargeScale multiplies the
        // result. For example, a greater bolt at scale 0.5 with a helper result of 12 deals 6.
        float damage = SpellDamageHelper.damage(getOwner(), isGreater() ? 12.0F : 7.0F,
                ModSpells.get(isGreater() ? "wulei_zhengfa" : "yinlei_jue")) * chargeScale;
        // This direct hit is separate from the lightning that onHit spawns afterwards at the same
        // spot.
        target.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Both values are stored under the keys that readAdditionalSaveData reads back: Greater
        // and ChargeScale.
        tag.putBoolean("Greater", isGreater());
        tag.putFloat("ChargeScale", chargeScale);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing Greater key reads as false, so the loaded bolt is the lesser form.
        this.entityData.set(GREATER, tag.getBoolean("Greater"));
        // ChargeScale is applied only when present, so a save without it keeps the default 1. A
        // stored value still passes through the 0.1 floor.
        if (tag.contains("ChargeScale")) setChargeScale(tag.getFloat("ChargeScale"));
    }
}
