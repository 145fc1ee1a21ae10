/*
 * Runs a gravity-free wind projectile that trails cloud particles on the client. On the server it
 * damages the entity it strikes, then bursts into clouds and removes itself on any hit. It has no
 * charge scaling and applies no status effect. Its damage is whatever SpellDamageHelper produces
 * from a base of 3.0 for the duanliu_kongdun spell. Hits on model bone parts go to their parent
 * entity, and NpcProfile decides whether an NPC-owned bolt may hit a target or must be discarded.
 */
package com.example.immortal_cultivation_mod.entity;


import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import net.minecraft.core.particles.ParticleTypes;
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
 * Wind bolt of the duanliu kongdun spell; its dome part is DuanliuKongdunDomeEntity.
 */
public class DuanliuKongdunProjectileEntity extends ThrowableItemProjectile {
    public DuanliuKongdunProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    public DuanliuKongdunProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.DUANLIU_KONGDUN_PROJECTILE.get(), shooter, level);
        // Records the shooter for the NpcProfile checks made later in tick and canHitEntity.
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.PHANTOM_MEMBRANE;
    }

    @Override
    public void tick() {
        // Gravity is cleared again at the start of each tick so the bolt keeps a straight line.
        this.setNoGravity(true);
        // Returning before super.tick stops a discarded bolt from moving or leaving particles.
        if (NpcProfile.discardOrphanedNpcEffect(this)) {
            return;
        }
        super.tick();
        if (level().isClientSide) {
            level().addParticle(ParticleTypes.CLOUD, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // The vanilla onHit sends the hit to onHitEntity or onHitBlock first, so damage is dealt
        // before the burst and the discard.
        super.onHit(hitResult);
        if (level() instanceof ServerLevel level) {
            // Sixteen cloud particles are spread 0.2 blocks on each axis around the impact point.
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY(), getZ(), 16, 0.2D, 0.2D, 0.2D, 0.02D);
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The vanilla checks run only when NpcProfile allows the hit.
        return NpcProfile.canNpcEffectHit(this, getOwner(), entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        float damage = SpellDamageHelper.damage(getOwner(), 3.0F, ModSpells.get("duanliu_kongdun"));
        // The result of hurt is ignored, because no follow-up depends on whether the damage
        // landed.
        target.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
    }
}
