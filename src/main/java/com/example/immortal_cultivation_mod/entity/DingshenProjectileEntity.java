/*
 * Runs a seal projectile that flies without gravity. When it strikes an entity it deals small
 * spell damage scaled by the cast's charge, and only if that damage lands it applies the DINGSHEN
 * effect for a time that also grows with the charge. Shooters marked through NpcProfile decide
 * what the seal may hit and whether it survives each tick. A hit on a model bone part is sent to
 * the parent entity. On the server any hit, on an entity or a block, ends in an enchant-particle
 * burst and removal.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;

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

/**
 * Body-fixing seal: freezes the struck creature in place for a few seconds.
 */
public class DingshenProjectileEntity extends ThrowableItemProjectile {
    public DingshenProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    public DingshenProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.DINGSHEN_PROJECTILE.get(), shooter, level);
        // Tags the projectile with its shooter for the NpcProfile checks that tick and
        // canHitEntity make later.
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.setNoGravity(true);
    }

    /** A target already held by a fixing seal cannot be bound again until it wears off. */
    public static boolean canBind(LivingEntity caster, LivingEntity target) {
        // A null target fails at once. A null caster still passes the self-check, which is how
        // onHitEntity handles an owner that is not a living entity.
        return target != null && target != caster && target.isAlive() && !target.hasEffect(ModEffects.DINGSHEN);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.AMETHYST_SHARD;
    }

    @Override
    public void tick() {
        // Gravity is switched off again at the start of every tick, before any other step, so the
        // seal keeps flying straight.
        this.setNoGravity(true);
        // Returning before super.tick keeps a discarded seal from moving, colliding or spawning
        // trail particles.
        if (NpcProfile.discardOrphanedNpcEffect(this)) {
            return;
        }
        super.tick();
        if (level().isClientSide) {
            level().addParticle(ParticleTypes.ENCHANT, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // The vanilla onHit passes the hit to onHitEntity or onHitBlock, so damage and binding
        // happen before the burst and the discard.
        super.onHit(hitResult);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANT, getX(), getY(), getZ(), 20, 0.2D, 0.2D, 0.2D, 0.02D);
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The NpcProfile check runs first, and the vanilla check is reached only when it allows
        // the hit.
        return NpcProfile.canNpcEffectHit(this, getOwner(), entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        // The base of 1.0 goes through SpellDamageHelper and is then multiplied by the charge. For
        // example, a helper result of 2.0 with a charge of 1.5 deals 3.0.
        float damage = SpellDamageHelper.damage(getOwner(), 1.0F, ModSpells.get("dingshen")) * chargeScale();
        boolean hurt = target.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        // Binding needs the damage to have been accepted. A seal whose owner is not a living
        // entity passes null as the caster.
        if (hurt && target instanceof LivingEntity living && canBind(getOwner() instanceof LivingEntity caster ? caster : null, living)) {
            // The duration is 60 ticks times the charge, rounded, at amplifier 0. A charge of 1.5
            // gives 90 ticks and the default charge gives 60.
            living.addEffect(new MobEffectInstance(ModEffects.DINGSHEN, Math.round(60 * chargeScale()), 0), getOwner());
        }
    }

    /** Size multiplier of the cast, written by the caster as "ChargeScale" in the persistent data. */
    private float chargeScale() {
        // getFloat returns 0 when the key is absent, so the default 1.0 is used both for an unset
        // charge and for any value of zero or below.
        float scale = getPersistentData().getFloat("ChargeScale");
        return scale > 0.0F ? scale : 1.0F;
    }
}
