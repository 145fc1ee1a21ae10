/*
 * Turns a charged flame shot's hit into a blast that hurts entities but never blocks, by passing
 * itself to a vanilla server explosion as the damage calculator. explode requires a live,
 * non-spectating owner player in the shot's level. For the length of the call it links the impact
 * to the shot through activeImpact. After a blast that really ran, it records the observation,
 * sends the impact payload and hands terrain damage to FlameTerrainDestruction. The damage
 * listener uses that link to collect entities that took damage, which gates knockback, and to
 * ignite them.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.network.FlameImpactPayload;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ChargedFlameImpact extends ExplosionDamageCalculator {
    private final FlameShotEntity shot;
    private final ServerPlayer owner;
    private final ServerLevel level;
    private final Vec3 center;
    /**
     * Parent of the directly hit entity, or null for other hits; it takes full damage whatever its
     * distance.
     */
    private final Entity directTarget;
    /**
     * UUIDs that really took blast damage, filled by onAcceptedBlastDamage while the explosion
     * runs.
     */
    private final Set<UUID> damaged = new HashSet<>();
    private boolean started;

    private ChargedFlameImpact(FlameShotEntity shot, ServerPlayer owner, ServerLevel level, HitResult hit) {
        this.shot = shot;
        this.owner = owner;
        this.level = level;
        // Block hits move the centre 0.05 blocks out along the struck face, e.g. a top-face hit at
        // y 64 becomes y 64.05, so the blast starts in the open cell rather than on the surface.
        this.center = hit instanceof BlockHitResult block
                ? hit.getLocation().add(Vec3.atLowerCornerOf(block.getDirection().getNormal()).scale(0.05))
                : hit.getLocation();
        this.directTarget = hit instanceof EntityHitResult entity
                ? ModelBonePartEntity.resolveParent(entity.getEntity()) : null;
    }

    static void explode(FlameShotEntity shot, HitResult hit) {
        if (!(shot.level() instanceof ServerLevel level) || !(shot.getOwner() instanceof ServerPlayer owner)
                || !owner.isAlive() || owner.isSpectator() || owner.level() != level) {
            return;
        }
        ChargedFlameImpact impact = new ChargedFlameImpact(shot, owner, level, hit);
        shot.activeImpact = impact;
        try {
            // Vanilla explosions reach entities out to twice their radius, so halving blastRadius
            // keeps the reach at blastRadius; no fire and interaction NONE keep this blast off the
            // terrain.
            level.explode(shot, level.damageSources().source(DamageTypes.FIREBALL, shot, owner), impact, impact.center,
                    shot.blastRadius() * 0.5F, false, Level.ExplosionInteraction.NONE);
            if (impact.started) {
                DaoGuidanceObservations.record(owner, "giant_impact");
                FlameImpactPayload.prepare(shot, hit, impact.center)
                        .ifPresent(payload -> FlameImpactPayload.send(level, payload));
                FlameTerrainDestruction.destroy(level, owner, shot, impact.center, shot.destructionRadius());
            }
        } finally {
            // Cleared in finally so damage events after this call, including after an exception,
            // no longer count toward this impact.
            shot.activeImpact = null;
        }
    }

    private float damageScale(Entity target) {
        if (target == directTarget) {
            return 1.0F;
        }
        double radius = shot.blastRadius();
        // All or nothing: scale 1 within blastRadius of the centre, 0 beyond it, with no falloff.
        return target.distanceToSqr(center) <= radius * radius ? 1.0F : 0.0F;
    }

    @Override
    public boolean shouldDamageEntity(Explosion explosion, Entity target) {
        // Only root entities are hit, so a creature built from bone parts takes the blast once
        // rather than once per part.
        return ModelBonePartEntity.resolveParent(target) == target
                && shot.canDamageTarget(target) && !target.fireImmune() && damageScale(target) > 0.0F;
    }

    @Override
    public float getEntityDamageAmount(Explosion explosion, Entity target) {
        return shot.kind().shotDamage() * shot.powerMultiplier() * damageScale(target);
    }

    @Override
    public float getKnockbackMultiplier(Entity target) {
        // Knockback 0.8 goes only to targets whose damage came through the Post event, so each
        // target must be hurt before its knockback is asked.
        return damaged.contains(target.getUUID()) ? 0.8F : 0.0F;
    }

    // Any block query marks the explosion as actually run; blocks themselves are never broken by it.
    @Override
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter blocks, BlockPos position,
            BlockState state, FluidState fluid) {
        started = true;
        return Optional.of(Float.MAX_VALUE);
    }

    @SubscribeEvent
    public static void onAcceptedBlastDamage(LivingDamageEvent.Post event) {
        // Ignores zero damage and any fireball damage not coming from a shot whose explode call is
        // still in progress.
        if (event.getNewDamage() <= 0.0F || !event.getSource().is(DamageTypes.FIREBALL)
                || !(event.getSource().getDirectEntity() instanceof FlameShotEntity shot)
                || shot.activeImpact == null) {
            return;
        }
        shot.activeImpact.damaged.add(event.getEntity().getUUID());
        SpiritFlameBurnEffect.ignite(event.getEntity(), shot.kind());
    }
}
