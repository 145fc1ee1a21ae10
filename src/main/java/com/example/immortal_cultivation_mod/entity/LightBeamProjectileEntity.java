/*
 * Moves as a gravity-free, glowstone-textured projectile. Its only constructor takes a type and a
 * level, so any owner is set after construction. On each server tick it is discarded as soon as
 * NpcProfile reports it orphaned for its current owner. On any hit, the server sends an end-rod
 * burst and removes it, and entity hits deal 8 base damage scaled for light_beam_attack.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Orb of the light beam attack; the client draws it as a glowing ball, so the entity renders
 * nothing itself. SpellProjectileLifetime gives it 30 seconds.
 */
public class LightBeamProjectileEntity extends ThrowableItemProjectile {
    /**
     * The single constructor, referenced by the registered type. It sets no shooter and no NPC
     * mark.
     */
    public LightBeamProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.GLOWSTONE_DUST;
    }

    @Override
    public void tick() {
        // Gravity is forced off on every tick, not only at construction.
        this.setNoGravity(true);
        // The orphan check runs only on the server and passes getOwner explicitly. The client
        // keeps ticking until the removal arrives.
        if (!level().isClientSide && NpcProfile.isOrphanedNpcEffect(this, getOwner())) {
            discard();
            return;
        }
        super.tick();
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // super.onHit dispatches entity hits to onHitEntity before the burst and the discard.
        super.onHit(hitResult);
        if (level() instanceof ServerLevel level) {
            // Twenty end-rod particles spread 0.3 around the hit point, sent only by the server.
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY(), getZ(), 20, 0.3D, 0.3D, 0.3D, 0.05D);
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // The NPC filter is checked before the vanilla projectile rules.
        return NpcProfile.canNpcEffectHit(this, getOwner(), entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // A hit on a bone part is resolved to its parent entity before damage.
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        // Damage is computed inline: base 8 with the owner's spell scaling for light_beam_attack
        // and no charge multiplier.
        target.hurt(this.damageSources().thrown(this, this.getOwner()),
                SpellDamageHelper.damage(getOwner(), 8.0F, ModSpells.get("light_beam_attack")));
    }
}
