/*
 * Flies a gravity-free seal that, when it strikes an entity, deals spell-scaled thrown damage and
 * then moves part of the target's qi to the caster. onHitEntity resolves bone hitboxes to their
 * parent and applies the damage. Only if the hit lands on a living target from a living caster
 * does it call drainQi, which reads players through their cultivation attachment and cultivation
 * NPCs through NpcProfile. The qi taken is then added to a player caster, capped at its maximum,
 * or restored to an NPC caster. Seals owned by NPCs are tagged at creation and checked each tick.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Reincarnation True Art's absorbing seal: the struck cultivator loses a tenth of its qi, which
 * flows to the caster up to the caster's maximum.
 */
public class AbsorbCultivationProjectileEntity extends ThrowableItemProjectile {
    public AbsorbCultivationProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        // Set here and again on every tick so the seal keeps a straight path.
        this.setNoGravity(true);
    }

    public AbsorbCultivationProjectileEntity(Level level, LivingEntity shooter) {
        super(ModEntities.ABSORB_CULTIVATION_PROJECTILE.get(), shooter, level);
        // Records NPC ownership through NpcProfile before the first tick, ahead of the orphan
        // check in tick and the hit filter in canHitEntity.
        NpcProfile.markNpcOwnedEffect(this, shooter);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.ENDER_PEARL;
    }

    @Override
    public void tick() {
        // Reapplied every tick, so a flag restored from save or changed elsewhere cannot make the
        // seal fall.
        this.setNoGravity(true);
        // Returns before super.tick, so a discarded seal neither moves nor collides.
        if (NpcProfile.discardOrphanedNpcEffect(this)) {
            return;
        }
        super.tick();
        if (level().isClientSide) {
            level().addParticle(ParticleTypes.REVERSE_PORTAL, getX(), getY(), getZ(), 0.0D, 0.0D, 0.0D);
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        super.onHit(hitResult);
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY(), getZ(), 16, 0.25D, 0.25D, 0.25D, 0.05D);
            // The seal is discarded only on the server; the client copy goes away when the removal
            // is synced.
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        return NpcProfile.canNpcEffectHit(this, getOwner(), entity) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // A hit on a bone part entity is redirected to the creature that owns it, so damage and
        // drain land on the real entity.
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        // Base damage of 6 is scaled for this caster and spell by SpellDamageHelper.
        float damage = SpellDamageHelper.damage(getOwner(), 6.0F, ModSpells.get("absorb_cultivation"));
        // Nothing is drained if the damage is refused, for example by invulnerability, or if
        // either the target or the owner is not living.
        if (!target.hurt(this.damageSources().thrown(this, this.getOwner()), damage)
                || !(target instanceof LivingEntity living) || !(getOwner() instanceof LivingEntity caster)) {
            return;
        }
        int absorbed = drainQi(living);
        if (absorbed <= 0) {
            return;
        }
        // Whatever the caster cannot hold is lost.
        if (caster instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            int maxQi = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus();
            // A caster already at or above its maximum gets nothing and is sent no sync.
            if (data.qi() < maxQi) {
                // The sum is widened to long so it cannot overflow before clamping. For example,
                // qi 950 with a maximum of 1000 and 80 absorbed gives min(1000, 1030) = 1000, and
                // the other 30 is lost.
                ModAttachments.setData(player, data.withQi((int) Math.min(maxQi, (long) data.qi() + absorbed)));
                ServerEvents.syncPlayerData(player);
            }
        } else if (caster instanceof CultivationNpc npc && caster instanceof PathfinderMob mob) {
            NpcProfile.restoreQi(mob, npc.npcArchetype(), absorbed);
        }
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, living.getX(), living.getY() + living.getBbHeight() * 0.5D, living.getZ(),
                    12, 0.3D, 0.4D, 0.3D, 0.03D);
        }
    }

    /** Takes a tenth of the target's qi (at least 1 when it has any) and returns the amount taken. */
    private static int drainQi(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // Integer division: qi 25 gives 2, qi 5 gives max(1, 0) = 1, and qi 0 gives 0.
            int taken = data.qi() <= 0 ? 0 : Math.max(1, data.qi() / 10);
            if (taken > 0) {
                ModAttachments.setData(player, data.withQi(data.qi() - taken));
                ServerEvents.syncPlayerData(player);
            }
            return taken;
        }
        if (target instanceof CultivationNpc npc && target instanceof PathfinderMob mob) {
            int qi = NpcProfile.qi(mob, npc.npcArchetype());
            int taken = qi <= 0 ? 0 : Math.max(1, qi / 10);
            // If spendQi reports failure, the drain counts as zero and the caster gains nothing.
            return taken > 0 && NpcProfile.spendQi(mob, npc.npcArchetype(), taken) ? taken : 0;
        }
        return 0;
    }
}
