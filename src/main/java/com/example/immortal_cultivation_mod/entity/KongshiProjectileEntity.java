/*
 * Flies as a gravity-free, bone-textured seal that either binds a zombie to its caster or deals
 * light thrown damage. On an entity hit, canControl decides the case. A living zombie that the
 * caster does not already own, and whose stage is at or below the caster's, is handed to
 * UndeadControl as the caster's summon. Every other target takes 3 base damage scaled by
 * SpellDamageHelper. NPC ownership is marked at construction, checked at the start of each tick
 * and used to filter targets, and the server discards the seal after any hit.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Corpse-controlling seal of Kongshi Shu: a zombie no stronger than the caster becomes
 * the caster's servant; anything else only takes light damage.
 */
public class KongshiProjectileEntity extends ThrowableItemProjectile {
    /**
     * Factory constructor for the registered type. With no shooter, nothing is marked as
     * NPC-owned.
     */
    public KongshiProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    /**
     * The shooter becomes the owner through the super call and is then passed to
     * NpcProfile.markNpcOwnedEffect.
     */
    public KongshiProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.KONGSHI_PROJECTILE.get(), shooter, level);
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.BONE;
    }

    @Override
    public void tick() {
        this.setNoGravity(true);
        // An orphaned seal returns before super.tick, so it neither moves nor collides on that
        // tick.
        if (NpcProfile.discardOrphanedNpcEffect(this)) {
            return;
        }
        super.tick();
        // The soul-fire trail is drawn only on the client.
        if (level().isClientSide) {
            level().addParticle(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // super.onHit dispatches to onHitEntity first, so binding or damage happens before the
        // smoke and the discard.
        super.onHit(hitResult);
        if (level() instanceof ServerLevel level) {
            // Ten smoke particles are sent from the server to nearby clients at the hit point.
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY(), getZ(), 10, 0.2D, 0.2D, 0.2D, 0.02D);
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The NPC filter must pass before the vanilla projectile rules are even checked.
        return NpcProfile.canNpcEffectHit(this, getOwner(), entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // A hit on a model bone part counts as a hit on its parent entity, so a zombie made of
        // parts can still be bound.
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        // All three conditions must hold: the owner must be a LivingEntity, the target a Zombie,
        // and canControl must return true. A null or non-living owner always takes the damage
        // path.
        if (getOwner() instanceof LivingEntity caster && target instanceof Zombie mob && canControl(caster, mob)) {
            // The bound corpse drops its current fight and serves at its own level.
            mob.setTarget(null);
            UndeadControl.initializeNpcSummon(mob, caster, UndeadControl.levelFor(mob), null);
            // Binding particles are sent from the server at the zombie's mid-height: 24 soul-fire
            // flames spread 0.35 wide and 0.6 tall.
            if (level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5D,
                        mob.getZ(), 24, 0.35D, 0.6D, 0.35D, 0.03D);
            }
            // Returning here skips the damage below, so the seal does not hurt the zombie it just
            // bound.
            return;
        }
        // Reached by every target that was not bound, including zombies above the caster's stage
        // or already owned by the caster. They take base 3 scaled for kongshi_shu, with no charge
        // multiplier.
        float damage = SpellDamageHelper.damage(getOwner(), 3.0F, ModSpells.get("kongshi_shu"));
        target.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
    }

    /** A walking corpse not already the caster's and not above the caster's cultivation stage. */
    private static boolean canControl(LivingEntity caster, Zombie target) {
        // A dead zombie, or one already owned under the caster's UUID, cannot be bound again.
        // Re-hitting your own servant therefore damages it.
        if (!target.isAlive() || UndeadControl.isOwnedByOwnerUuid(target, caster.getUUID())) {
            return false;
        }
        // Only stage indices are compared, so two levels that map to the same index count as
        // equal, and equal stages allow the binding.
        return CultivationLevels.getStageIndex(UndeadControl.levelFor(target))
                <= CultivationLevels.getStageIndex(UndeadControl.levelFor(caster));
    }
}
