/*
 * Flies as a gravity-free, gold-nugget-textured bullet that deals thrown damage and is removed by
 * the server on its first hit of any kind. Damage starts at base 6 scaled by SpellDamageHelper for
 * lingzhi_bullet, then multiplied by a ChargeScale read from the entity's persistent data. The
 * shooter constructor marks NPC ownership, tick discards an orphaned bullet before it moves, and
 * canHitEntity applies the same NPC target filter.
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
 * Small fast bolt of condensed spirit energy from the lingzhi bullet spell; gone on its first hit.
 */
public class LingzhiBulletProjectileEntity extends ThrowableItemProjectile {
    /**
     * Factory constructor for the registered type. With no shooter, no NPC mark is written.
     */
    public LingzhiBulletProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    /**
     * The shooter becomes the owner through super and is then passed to
     * NpcProfile.markNpcOwnedEffect.
     */
    public LingzhiBulletProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.LINGZHI_BULLET_PROJECTILE.get(), shooter, level);
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.GOLD_NUGGET;
    }

    @Override
    public void tick() {
        // Gravity is forced off on every tick as well as in the constructors.
        this.setNoGravity(true);
        // When the effect is reported orphaned, the bullet returns before super.tick and never
        // moves or hits on that tick.
        if (NpcProfile.discardOrphanedNpcEffect(this)) {
            return;
        }
        super.tick();
        // The end-rod trail is drawn only on the client.
        if (level().isClientSide) {
            level().addParticle(ParticleTypes.END_ROD, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // super.onHit dispatches entity hits to onHitEntity first, so damage lands before the
        // burst.
        super.onHit(hitResult);
        if (level() instanceof ServerLevel level) {
            // Eight enchanted-hit particles are sent from the server, spread 0.2 around the hit
            // point.
            level.sendParticles(ParticleTypes.ENCHANTED_HIT, getX(), getY(), getZ(), 8, 0.2D, 0.2D, 0.2D, 0.02D);
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The NPC filter must pass before the vanilla rules are checked.
        return NpcProfile.canNpcEffectHit(this, getOwner(), entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // A bone-part hit is resolved to its parent entity.
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        // For example, a helper result of 6 with ChargeScale 2 gives 12. With no ChargeScale key
        // it stays 6.
        float damage = SpellDamageHelper.damage(getOwner(), 6.0F, ModSpells.get("lingzhi_bullet")) * chargeScale();
        target.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
    }

    /** Size multiplier of the cast, written by the caster as "ChargeScale" in the persistent data. */
    private float chargeScale() {
        float scale = getPersistentData().getFloat("ChargeScale");
        // A missing, zero or negative scale falls back to 1, so the scale cannot remove or invert
        // the damage.
        return scale > 0.0F ? scale : 1.0F;
    }
}
