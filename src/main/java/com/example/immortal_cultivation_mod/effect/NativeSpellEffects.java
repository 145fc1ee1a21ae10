/*
 * Turns server-side spell events into visual-effect traffic for clients. Most methods send a
 * SpellVfxPayloads.Visual carrying the level's dimension, an effect kind, a strength and a
 * duration in ticks. Entity-bound ones reach players tracking the entity plus the entity itself,
 * while position-bound ones go through at to players near a point. Removal methods reuse the same
 * kind with duration 0. iceImpact instead spawns an anchor entity, and beamSpell sends only the
 * caster a list of entity ids.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.entity.IceFxAnchorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side senders for spell visual effect packets. */
public final class NativeSpellEffects {
  private NativeSpellEffects() {}

  /**
   * Stack is clamped to 1..3, so 0 or 5 are sent as 1 or 3.
   */
  public static void waterShield(ServerLevel level, Entity entity, int stack) {
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
        new SpellVfxPayloads.Visual(
            level.dimension().location(),
            SpellVfxPayloads.Kind.WATER_SHIELD,
            entity.getId(),
            entity.position(),
            Math.clamp(stack, 1, 3),
            30));
  }

  /**
   * Differs from waterShield only in strength 1 and duration 0.
   */
  public static void removeWaterShield(ServerLevel level, Entity entity) {
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
        new SpellVfxPayloads.Visual(
            level.dimension().location(),
            SpellVfxPayloads.Kind.WATER_SHIELD,
            entity.getId(),
            entity.position(),
            1,
            0));
  }

  public static void puddle(ServerLevel level, double x, double y, double z) {
    at(level, SpellVfxPayloads.Kind.PUDDLE, new Vec3(x, y, z), 1, 30);
  }

  public static void removePuddle(ServerLevel level, BlockPos pos) {
    // Centres on the block in x and z but keeps the block's bottom y.
    at(level, SpellVfxPayloads.Kind.PUDDLE, new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), 1, 0);
  }

  public static void deadSkeletonPressure(ServerLevel level, BlockPos pos) {
    deadSkeletonPressure(level, pos, 1);
  }

  public static void deadSkeletonPressure(ServerLevel level, BlockPos pos, int stage) {
    // Stage is clamped to 1..27; the overload above always sends stage 1.
    at(level, SpellVfxPayloads.Kind.PRESSURE, Vec3.atBottomCenterOf(pos), Math.clamp(stage, 1, 27), 30);
  }

  public static void lingbengExplosion(ServerLevel level, Vec3 pos, float radius) {
    // Strength is fixed at 1 and duration at 6 ticks.
    at(level, SpellVfxPayloads.Kind.LINGBENG, pos, 1, 6);
  }

  public static void iceImpact(ServerLevel level, double x, double y, double z) {
    // Spawns an entity rather than sending a packet; if create returns null nothing appears.
    IceFxAnchorEntity anchor = ModEntities.ICE_FX_ANCHOR.get().create(level);
    if (anchor == null) {
      return;
    }
    anchor.moveTo(x, y, z, 0.0F, 0.0F);
    level.addFreshEntity(anchor);
  }

  public static void beamSpell(ServerLevel level, ServerPlayer caster, int durationTicks) {
    // Collects live entities other than the caster in a box reaching 128 blocks past the caster's
    // block in every direction.
    List<Entity> entities = level.getEntities(caster,
        new AABB(caster.blockPosition()).inflate(128.0), entity -> !entity.isRemoved());
    entities.addFirst(caster);
    // The caster comes first; at most 4096 entity ids are sent.
    int[] entityIds = new int[Math.min(entities.size(), SpellVfxPayloads.BeamMarkers.MAX_TARGETS)];
    for (int i = 0; i < entityIds.length; i++) {
      entityIds[i] = entities.get(i).getId();
    }
    // Only the caster receives the markers.
    PacketDistributor.sendToPlayer(caster,
        new SpellVfxPayloads.BeamMarkers(level.dimension().location(), entityIds, durationTicks));
  }

  private static void at(ServerLevel level, SpellVfxPayloads.Kind kind, Vec3 pos, int strength, int duration) {
    // Entity id -1 marks a position-only effect; the null excluded player means everyone within 64
    // blocks gets it.
    PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, 64.0,
        new SpellVfxPayloads.Visual(level.dimension().location(), kind, -1, pos, strength, duration));
  }
}
