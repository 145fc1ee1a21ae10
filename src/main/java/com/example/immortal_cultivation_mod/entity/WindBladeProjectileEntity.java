/*
 * A spell projectile that flies without gravity and damages the first entity it hits, with damage
 * scaled from the owner's stats. Each server tick re-marks the projectile as an NPC-owned effect
 * and removes it before moving if it has become orphaned. Clients draw a sweep and cloud trail.
 * Every hit spawns wind impact particles on the server and removes the projectile. Entity hits are
 * resolved from bone parts to their parent before damage is applied.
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
import net.minecraft.world.phys.Vec3;

public class WindBladeProjectileEntity extends ThrowableItemProjectile {
    public WindBladeProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    public WindBladeProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.WIND_BLADE_PROJECTILE.get(), shooter, level);
        // The mark set here is renewed every server tick against the current owner.
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.IRON_SWORD;
    }

    @Override
    public void tick() {
        // Wind blade ignores vanilla projectile gravity.
        this.setNoGravity(true);
        if (!level().isClientSide) {
            Entity owner = getOwner();
            NpcProfile.markNpcOwnedEffect(this, owner);
            // Returning before the parent tick means an orphaned blade never moves or hits
            // anything.
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                discard();
                return;
            }
        }
        super.tick();

        if (level().isClientSide) {
            Vec3 movement = this.getDeltaMovement();
            // A sweep particle drifts forward at 2% of velocity, and a cloud is placed 0.16 of a
            // tick's movement behind the blade.
            level().addParticle(
                    ParticleTypes.SWEEP_ATTACK,
                    this.getX(),
                    this.getY(),
                    this.getZ(),
                    movement.x * 0.02D,
                    movement.y * 0.02D,
                    movement.z * 0.02D
            );
            level().addParticle(
                    ParticleTypes.CLOUD,
                    this.getX() - movement.x * 0.16D,
                    this.getY() - movement.y * 0.16D,
                    this.getZ() - movement.z * 0.16D,
                    movement.x * 0.01D,
                    movement.y * 0.01D,
                    movement.z * 0.01D
            );
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // The parent call dispatches to the entity or block hit handlers before the projectile is
        // removed.
        super.onHit(hitResult);
        if (!level().isClientSide) {
            if (level() instanceof ServerLevel sl) SpellImpactParticles.wind(sl, hitResult.getLocation());
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Both the NPC ownership rule and the standard projectile rule must allow the hit.
        return NpcProfile.canNpcEffectHit(this, getOwner(), entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Bone-part hits are redirected so the damage lands on the parent entity.
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());

        // Damage scales from the owner's stats for this spell.
        float damage = SpellDamageHelper.damage(getOwner(), 8.0F, ModSpells.get("wind_blade"));
        target.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
    }
}
