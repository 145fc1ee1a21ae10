/*
 * A silk shot that flies without gravity and leaves a snowball-particle trail on the client. On
 * the server, any hit bursts it into 10 particles and removes it. An entity hit, dispatched inside
 * super.onHit, damages the entity returned by ModelBonePartEntity.resolveParent with spirit_silk
 * spell damage. If that damage lands on a living target, the target is slowed. Unlike a charged
 * shot, the damage and slowness here are fixed. NpcProfile decides whether the shot keeps ticking
 * and which entities it may hit.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Sticky spirit silk spat by the azure spirit silkworm; it slows what it entangles.
 */
public class SpiritSilkProjectileEntity extends ThrowableItemProjectile {
    public SpiritSilkProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        // Both constructors clear gravity, and tick sets it again each tick, so the shot keeps a
        // straight path along its launch motion.
        this.setNoGravity(true);
    }

    public SpiritSilkProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.SPIRIT_SILK_PROJECTILE.get(), shooter, level);
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.STRING;
    }

    @Override
    public void tick() {
        this.setNoGravity(true);
        // When this returns true the tick stops before any movement or trail.
        if (NpcProfile.discardOrphanedNpcEffect(this)) {
            return;
        }
        super.tick();
        if (level().isClientSide) {
            level().addParticle(ParticleTypes.ITEM_SNOWBALL, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // onHitEntity runs inside super.onHit, so the target is hurt and slowed before the shot is
        // removed.
        super.onHit(hitResult);
        if (level() instanceof ServerLevel level) {
            // 10 particles spread 0.2 per axis at speed 0.02, sent only from the server.
            level.sendParticles(ParticleTypes.ITEM_SNOWBALL, getX(), getY(), getZ(), 10, 0.2D, 0.2D, 0.2D, 0.02D);
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The NpcProfile rule and vanilla's own checks must both allow the target.
        return NpcProfile.canNpcEffectHit(this, getOwner(), entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        // The base 2 is scaled only by SpellDamageHelper for spirit_silk, with no charge
        // multiplier.
        float damage = SpellDamageHelper.damage(getOwner(), 2.0F, ModSpells.get("spirit_silk"));
        boolean hurt = target.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        // Slowness needs hurt to return true, so a cancelled hit entangles nothing.
        if (hurt && target instanceof LivingEntity living) {
            // 60 ticks at amplifier 2, which is Slowness III.
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2), getOwner());
        }
    }
}
