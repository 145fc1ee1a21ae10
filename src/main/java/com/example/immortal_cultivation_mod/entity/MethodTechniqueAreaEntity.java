/*
 * Runs one of eight timed area techniques on the server, picked by a synced kind id, until the
 * entity's lifetime runs out. create places the entity with an owner, a horizontal direction, a
 * clamped charge and a power value. Each tick except the wall's resolves the owner, discards the
 * entity if the owner is gone or dead, and then hands off to the kind's tick method. Damage and
 * forcefield checks go through damage and blocked, which scale a base power by the charge.
 * Temporary terrain that the entity places is tracked by UUID so collapseTerrain can remove it
 * early. lifePenalty shortens the lifetime and is saved along with the anchors.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ChangqingJue;
import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;
import com.example.immortal_cultivation_mod.spell.TerrainTransforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Not pickable and not attackable, and it reports its owner, movement, barrier damage and piercing
 * values through the forcefield and defense-piercing overrides near the end of the class.
 */
public final class MethodTechniqueAreaEntity extends Entity implements ForcefieldInterceptable, DefensePiercingProjectile {
    /**
     * The kind is stored as an ordinal int and decoded by Kind.byId, so any synced or saved value
     * maps to some kind.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.defineId(MethodTechniqueAreaEntity.class, EntityDataSerializers.INT);
    /**
     * Only the horizontal X and Z parts of the direction are synced; direction() rebuilds a unit
     * vector from them.
     */
    private static final EntityDataAccessor<Float> DATA_DIRECTION_X = SynchedEntityData.defineId(MethodTechniqueAreaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Z = SynchedEntityData.defineId(MethodTechniqueAreaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The charge is clamped by SpellCharge.clamp both when it is written in create or on load and
     * when chargeScale reads it.
     */
    private static final EntityDataAccessor<Float> DATA_CHARGE = SynchedEntityData.defineId(MethodTechniqueAreaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_POWER = SynchedEntityData.defineId(MethodTechniqueAreaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Mirrors ownerId into synced data; the server-side logic in this class reads the ownerId
     * field instead.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER = SynchedEntityData.defineId(MethodTechniqueAreaEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * UUIDs of targets already damaged once, which the spikes and the flood use to hit each target
     * only once. The set is not saved, so it starts empty after loading.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * Per-target count of ticks spent inside the area, used by the vines and the frozen domain to
     * time binding and freezing.
     */
    private final Map<UUID, Integer> insideTicks = new HashMap<>();
    /**
     * UUIDs of TemporaryTerrainEntity instances placed by this area, in placement order, removed
     * by collapseTerrain.
     */
    private final List<UUID> terrainAnchors = new ArrayList<>();
    private UUID ownerId;
    /**
     * Extra ticks added to tickCount when checking the lifetime. For example, with a duration of
     * 160 and a penalty of 40, the area ends at tickCount 120.
     */
    private int lifePenalty;

    /**
     * byId wraps with floorMod, so with eight kinds id 9 gives SHANSUO_DOMAIN and -1 gives
     * CHANGQING_VINES. Ordinals are saved and synced, so reordering the constants changes what
     * existing ids mean.
     */
    public enum Kind { JINYAN_SPIKES, SHANSUO_DOMAIN, WANFENG_BURIAL, CANGYUAN_FLOOD, HANYUAN_DOMAIN, XUANYUE_WALL, CHANGQING_GROWTH, CHANGQING_VINES; private static Kind byId(int id) { Kind[] v = values(); return v[Math.floorMod(id, v.length)]; } }

    /**
     * The area has no gravity, ignores physics and is never culled; tick sets the first two again
     * on every tick.
     */
    public MethodTechniqueAreaEntity(EntityType<? extends MethodTechniqueAreaEntity> type, Level level) { super(type, level); setNoGravity(true); noPhysics = true; noCulling = true; }

    /**
     * Returns null if the entity type fails to create or the owner is null. It does not add the
     * entity to the level.
     */
    public static MethodTechniqueAreaEntity create(ServerLevel level, LivingEntity owner, Kind kind, Vec3 position, Vec3 direction, float charge, float power) {
        MethodTechniqueAreaEntity area = ModEntities.METHOD_TECHNIQUE_AREA.get().create(level);
        if (area == null || owner == null) return null;
        area.setKind(kind); area.ownerId = owner.getUUID(); area.entityData.set(DATA_OWNER, Optional.of(owner.getUUID()));
        area.setDirection(direction); area.entityData.set(DATA_CHARGE, SpellCharge.clamp(charge)); area.entityData.set(DATA_POWER, power);
        // Yaw comes from atan2(-x, z) in degrees. For example, a direction of (1, 0, 0) gives -90
        // degrees.
        area.moveTo(position.x, position.y, position.z, (float) Math.toDegrees(Math.atan2(-area.direction().x, area.direction().z)), 0.0F);
        NpcProfile.markNpcOwnedEffect(area, owner);
        return area;
    }

    /**
     * Defaults are the spikes kind, a direction of +Z, a charge of 1, a power of 0 and no owner.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_KIND, Kind.JINYAN_SPIKES.ordinal()); builder.define(DATA_DIRECTION_X, 0.0F); builder.define(DATA_DIRECTION_Z, 1.0F); builder.define(DATA_CHARGE, 1.0F); builder.define(DATA_POWER, 0.0F); builder.define(DATA_OWNER, Optional.empty()); }
    public Kind kind() { return Kind.byId(entityData.get(DATA_KIND)); }
    public void setKind(Kind kind) { entityData.set(DATA_KIND, (kind == null ? Kind.JINYAN_SPIKES : kind).ordinal()); }
    public float chargeScale() { return SpellCharge.clamp(entityData.get(DATA_CHARGE)); }
    public float power() { return entityData.get(DATA_POWER); }
    /**
     * Falls back to +Z when the synced vector is nearly zero, so callers always get a unit
     * horizontal vector.
     */
    public Vec3 direction() { Vec3 v = new Vec3(entityData.get(DATA_DIRECTION_X), 0.0, entityData.get(DATA_DIRECTION_Z)); return v.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : v.normalize(); }
    /**
     * Drops Y before normalizing, and a null or vertical input becomes +Z. For example, (0, 5, 0)
     * is stored as (0, 1).
     */
    private void setDirection(Vec3 direction) { Vec3 d = direction == null ? Vec3.ZERO : new Vec3(direction.x, 0.0, direction.z); if (d.lengthSqr() < 1.0E-6) d = new Vec3(0.0, 0.0, 1.0); d = d.normalize(); entityData.set(DATA_DIRECTION_X, (float) d.x); entityData.set(DATA_DIRECTION_Z, (float) d.z); }

    @Override
    public void tick() {
        super.tick(); setNoGravity(true); noPhysics = true;
        // Clients only run the base tick; every effect, hit and terrain change happens on the
        // server.
        if (level().isClientSide) return;
        if (!(level() instanceof ServerLevel serverLevel)) { discard(); return; }
        // The wall kind skips the owner check, so it lasts its full 300 ticks whatever happens to
        // the owner, and its tick only sends particles.
        if (kind() == Kind.XUANYUE_WALL) {
            tickWallRise(serverLevel);
        } else {
            LivingEntity owner = resolveOwner();
            // On this path only the flood collapses its tracked terrain before discarding; the
            // other kinds discard without calling collapseTerrain.
            if (owner == null || !owner.isAlive() || NpcProfile.isOrphanedNpcEffect(this, owner)) {
                if (kind() == Kind.CANGYUAN_FLOOD) collapseTerrain(serverLevel);
                discard(); return;
            }
            NpcProfile.markNpcOwnedEffect(this, owner);
            // The kind's tick runs inside runWithSource with the TECHNIQUES category and the
            // owner. The switch has no wall case because the wall took the other branch.
            BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES, owner, () -> {
                switch (kind()) {
                    case JINYAN_SPIKES -> tickJinyan(serverLevel, owner);
                    case SHANSUO_DOMAIN -> tickShansuo(serverLevel, owner);
                    case WANFENG_BURIAL -> tickWanfeng(serverLevel, owner);
                    case CANGYUAN_FLOOD -> tickFlood(serverLevel, owner);
                    case HANYUAN_DOMAIN -> tickFrozenDomain(serverLevel, owner);
                    case CHANGQING_GROWTH -> tickChangqingGrowth(serverLevel, owner);
                    case CHANGQING_VINES -> tickChangqingVines(serverLevel, owner);
                }
            });
        }
        // The lifetime check runs after the kind's tick, so any penalty added during this tick
        // counts at once.
        if (tickCount + lifePenalty >= duration()) {
            // Only these three kinds collapse their terrain when the lifetime ends; the growth
            // field's plants are not collapsed here.
            if (kind() == Kind.WANFENG_BURIAL || kind() == Kind.HANYUAN_DOMAIN || kind() == Kind.CANGYUAN_FLOOD) collapseTerrain(serverLevel);
            endingVfx(serverLevel); discard();
        }
    }

    private void tickJinyan(ServerLevel level, LivingEntity owner) {
        // The opening ring and sound play on the first tick; after that, targets are checked every
        // 5 ticks.
        if (tickCount == 1) { ring(level, ModParticles.METHOD_QI_METAL.get(), 4.0, 38, 0.16); level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.9F, 1.55F); }
        if (tickCount % 5 != 0) return;
        for (LivingEntity target : enemies(level, owner, 4.5, 3.5)) {
            // hitEntities.add runs first, so a target counts as hit even when the forcefield
            // blocks the hit or the damage fails, and it is never tried again.
            if (!hitEntities.add(target.getUUID()) || blocked(owner, target, 360.0F) || !damage(owner, target, 360.0F, "jinyan_shengfeng")) continue;
            // Only a hit that lands gives a 12-tick daze and an upward push of 0.45.
            target.addEffect(new MobEffectInstance(ModEffects.DAZE, 12, 0, false, true, true), owner); target.push(0.0, 0.45, 0.0);
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 18, 0.28, 0.45, 0.28, 0.14);
        }
    }

    private void tickWallRise(ServerLevel level) {
        // With power 2, realm is 2, the wall is 9 columns wide and each wing is 4 deep; with power
        // 0, realm is 0, the width is 5 and there are no wings.
        int realm = Math.max(0, Math.round(power()));
        int width = 5 + realm * 2;
        int wingLength = 2 + realm;
        // Rotates the direction 90 degrees in the horizontal plane to get the axis the wall runs
        // along.
        Vec3 side = new Vec3(-direction().z, 0.0, direction().x);
        // The rising phase covers the even ticks up to 24. Each step lights one column, and the
        // offset centres the columns: with a width of 5, tick 12 gives column 6 mod 5 = 1, which
        // is offset -1.
        if (tickCount <= 24 && tickCount % 2 == 0) {
            int column = Math.floorMod(tickCount / 2, width);
            double offset = column - (width - 1) * 0.5;
            Vec3 base = position().add(side.scale(offset));
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.POLISHED_DEEPSLATE.defaultBlockState()),
                    base.x, base.y + 0.45 + tickCount * 0.12, base.z, 10, 0.38, 0.35, 0.38, 0.10);
            level.sendParticles(column % 3 == 0 ? ModParticles.METHOD_QI_METAL.get() : ModParticles.METHOD_QI_EARTH.get(),
                    base.x, base.y + 0.25 + tickCount * 0.13, base.z, 5, 0.24, 0.28, 0.24, 0.045);
            if (realm >= 1) {
                // Wing depth grows by one every 6 ticks up to wingLength. The wings sit at both
                // ends of the wall and are pushed back against the facing direction.
                int depth = Math.min(wingLength, 1 + tickCount / 6);
                for (int sign : new int[]{-1, 1}) {
                    Vec3 wing = position().add(side.scale(sign * width * 0.5)).subtract(direction().scale(depth));
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.POLISHED_DEEPSLATE.defaultBlockState()),
                            wing.x, wing.y + 0.55 + tickCount * 0.10, wing.z, 8, 0.30, 0.32, 0.30, 0.085);
                    level.sendParticles(ModParticles.METHOD_QI_METAL.get(), wing.x, wing.y + 0.35 + tickCount * 0.11, wing.z,
                            4, 0.18, 0.25, 0.18, 0.035);
                }
            }
            // Every sixth rising tick also sends an earth ring whose radius grows by 0.10 per
            // tick, from 1.4 at tick 6 to 3.2 at tick 24.
            if (tickCount % 6 == 0) ring(level, ModParticles.METHOD_QI_EARTH.get(), 0.8 + tickCount * 0.10, 24, 0.09);
        }
        // Every 8 ticks, for the whole lifetime, every other column and each wing block send a
        // faint shimmer. Adding tickCount / 8 shifts which points get the metal particle.
        if (tickCount % 8 == 0) {
            for (int column = 0; column < width; column += 2) {
                double offset = column - (width - 1) * 0.5;
                Vec3 base = position().add(side.scale(offset));
                level.sendParticles(((column + tickCount / 8) % 3 == 0) ? ModParticles.METHOD_QI_METAL.get() : ModParticles.METHOD_QI_EARTH.get(),
                        base.x, base.y + 1.0 + (column % 3) * 0.72, base.z, 2, 0.10, 0.42, 0.10, 0.018);
            }
            if (realm >= 1) for (int sign : new int[]{-1, 1}) for (int d = 1; d <= wingLength; d++) {
                Vec3 base = position().add(side.scale(sign * width * 0.5)).subtract(direction().scale(d));
                level.sendParticles(((d + tickCount / 8) % 3 == 0) ? ModParticles.METHOD_QI_METAL.get() : ModParticles.METHOD_QI_EARTH.get(),
                        base.x, base.y + 1.0 + (d % 3) * 0.68, base.z, 1, 0.08, 0.34, 0.08, 0.014);
            }
        }
    }

    private void tickShansuo(ServerLevel level, LivingEntity owner) {
        // The radius grows by 1.5 for each point of power above 1, so a power of 3 gives 9 and any
        // power up to 1 gives 6.
        double radius = 6.0 + Math.max(0.0F, power() - 1.0F) * 1.5;
        if (tickCount % 4 == 0) ring(level, ModParticles.METHOD_QI_EARTH.get(), radius, 32, 0.035);
        for (LivingEntity target : enemies(level, owner, radius, 8.0)) {
            if (blocked(owner, target, 80.0F)) continue;
            // Slowness at amplifier 39 for 12 ticks is applied again on every tick, so it holds
            // while the target stays inside.
            target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW, 12, 39, false, true, true), owner);
            Vec3 motion = target.getDeltaMovement();
            // Horizontal motion is scaled by 0.78, and vertical motion is capped at 0 on the
            // ground or -0.22 in the air, which drags airborne targets down. hurtMarked makes the
            // changed velocity reach the client.
            target.setDeltaMovement(motion.x * 0.78, Math.min(motion.y, target.onGround() ? 0.0 : -0.22), motion.z * 0.78);
            target.hurtMarked = true;
            if (tickCount % 8 == 0) {
                level.sendParticles(ModParticles.METHOD_QI_EARTH.get(), target.getX(), target.getY() + target.getBbHeight() * 0.72,
                        target.getZ(), 5, target.getBbWidth() * 0.25, target.getBbHeight() * 0.34,
                        target.getBbWidth() * 0.25, 0.045);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBBLED_DEEPSLATE.defaultBlockState()),
                        target.getX(), target.getY() + 0.04, target.getZ(), target.onGround() ? 6 : 2,
                        target.getBbWidth() * 0.28, 0.04, target.getBbWidth() * 0.28, 0.045);
            }
        }
    }

    private void tickWanfeng(ServerLevel level, LivingEntity owner) {
        // The burial runs on a fixed timeline within its 130 ticks: a ring at tick 1, pillars and
        // a lifting hit at 14, blades and a hit at 42, then collapse and a downward slam at 92.
        if (tickCount == 1) {
            ring(level, ModParticles.METHOD_QI_EARTH.get(), 14.5, 108, 0.035);
            level.playSound(null, blockPosition(), SoundEvents.STONE_PLACE, SoundSource.PLAYERS, 1.1F, 0.52F);
        } else if (tickCount == 14) {
            createBurialPillars(level); phaseDamage(level, owner, 340.0F, 0.42);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.1F, 0.72F);
        } else if (tickCount == 42) {
            createBurialBlades(level); phaseDamage(level, owner, 520.0F, 0.25);
            ring(level, ModParticles.METHOD_QI_METAL.get(), 14.2, 108, 0.22);
            level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.15F, 1.42F);
        } else if (tickCount == 92) {
            collapseTerrain(level); phaseDamage(level, owner, 820.0F, -0.65);
            ring(level, ModParticles.METHOD_QI_EARTH.get(), 15.0, 132, 0.30);
            ring(level, ModParticles.METHOD_QI_METAL.get(), 13.8, 108, 0.26);
            level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.5F, 0.58F);
        }
        // Between ticks 14 and 91, targets are slowed and drawn toward the centre by 0.025 per
        // tick.
        if (tickCount >= 14 && tickCount < 92) for (LivingEntity target : enemies(level, owner, 15.0, 12.0)) {
            if (blocked(owner, target, 100.0F)) continue;
            target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW, 12, 24, false, true, true), owner);
            Vec3 toward = position().subtract(target.position());
            // Targets almost at the centre are skipped so a zero vector is never normalized.
            if (toward.lengthSqr() > 0.01) {
                toward = toward.normalize().scale(0.025);
                target.push(toward.x, 0.0, toward.z);
            }
        }
        if (tickCount % 4 == 0) burialVfx(level);
    }

    private void tickFlood(ServerLevel level, LivingEntity owner) {
        collapseTerrain(level);
        // Power counts here only from 0 to 1, which widens the flood by up to one block and speeds
        // up the shove.
        double cultivation = Mth.clamp(power(), 0.0F, 1.0F);
        double forward = 0.50;
        Vec3 advance = direction().scale(forward);
        // setPos moves the area 0.5 blocks forward each tick with no collision, so over its
        // 36-tick life it travels about 18 blocks.
        setPos(getX() + advance.x, getY(), getZ() + advance.z); hasImpulse = true;
        double halfWidth = 4.50 + cultivation;
        Vec3 side = new Vec3(-direction().z, 0.0, direction().x);
        floodVfx(level, side, halfWidth);
        // The search box is shifted 0.45 forward. The loop below then narrows it to a band across
        // the front that reaches 1.70 blocks ahead of and behind the centre.
        AABB region = getBoundingBox().inflate(halfWidth, 3.50, halfWidth).move(direction().scale(0.45));
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, region, entity -> entity != owner && NpcProfile.isCombatEnemy(owner, entity))) {
            Vec3 relative = target.position().subtract(position());
            double lateral = Math.abs(relative.dot(side));
            double ahead = relative.dot(direction());
            if (lateral > halfWidth || Math.abs(ahead) > 1.70 || blocked(owner, target, 420.0F)) continue;
            // Dampness for 180 ticks is applied on every tick the target is inside the band.
            // Damage happens only once per target, but the shove happens every tick.
            HanlanNingyuanJing.applyDamp(target, 180, owner);
            if (hitEntities.add(target.getUUID())) damage(owner, target, 420.0F, "cangyuan_hongliu");
            // Velocity is set rather than added, so targets are carried at 0.70 to 0.82 blocks per
            // tick with a slight lift, and their fire is put out.
            target.setDeltaMovement(direction().scale(0.70 + cultivation * 0.12).add(0.0, 0.16, 0.0));
            target.hurtMarked = true; target.clearFire();
        }
        extinguishFire(level, halfWidth);
    }

    private void tickChangqingGrowth(ServerLevel level, LivingEntity owner) {
        double radius = 9.0;
        // The temporary plants are placed once, on the first tick, and last for the field's
        // 200-tick duration.
        if (tickCount == 1) {
            createTemporaryGrowth(level, radius);
            ring(level, ModParticles.METHOD_QI_WOOD.get(), radius, 72, 0.16);
            ring(level, ModParticles.METHOD_QI_LIGHT.get(), radius * 0.72, 48, 0.11);
        }
        if (tickCount % 5 == 0) {
            // The pulse ring grows by 0.15 per tick up to the field radius; for example, tick 40
            // gives 7.0.
            double pulse = Math.min(radius, 1.0 + tickCount * 0.15);
            ring(level, ModParticles.METHOD_QI_WOOD.get(), pulse, 42, 0.035);
            branchingRootVfx(level, radius, tickCount * 0.025);
        }
        // Once per 20 ticks, the owner is nourished only if the owner is a player within the
        // radius of the entity itself.
        if (tickCount % 20 == 0 && owner instanceof ServerPlayer player && player.distanceToSqr(this) <= radius * radius) {
            ChangqingJue.nourishFromGrowthField(player, 1.8F);
        }
        if (tickCount % 20 == 0) nourishExistingPlants(level, radius, owner);
    }

    private void tickChangqingVines(ServerLevel level, LivingEntity owner) {
        double radius = 5.0;
        if (tickCount == 1) ring(level, ModParticles.METHOD_QI_WOOD.get(), radius, 52, 0.14);
        if (tickCount % 4 == 0) {
            ring(level, ModParticles.METHOD_QI_WOOD.get(), radius * (0.78 + 0.08 * Math.sin(tickCount * 0.22)), 34, 0.028);
            branchingRootVfx(level, radius, -tickCount * 0.018);
        }
        // stillInside is rebuilt every tick, and retainAll then drops the counts of targets that
        // left or were blocked. The 40-tick bind therefore needs consecutive ticks inside.
        Set<UUID> stillInside = new HashSet<>();
        for (LivingEntity target : enemies(level, owner, radius, 4.0)) {
            if (blocked(owner, target, 80.0F)) continue;
            stillInside.add(target.getUUID());
            int ticks = insideTicks.merge(target.getUUID(), 1, Integer::sum);
            target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW, 12, 44, false, true, true), owner);
            // After 40 ticks inside, DINGSHEN for 10 ticks is reapplied on every tick, so the
            // target stays bound while it remains.
            if (ticks >= 40) target.addEffect(new MobEffectInstance(ModEffects.DINGSHEN, 10, 0, false, true, true), owner);
            if (tickCount % 4 == 0) vineWrapVfx(level, target, ticks >= 40);
        }
        insideTicks.keySet().retainAll(stillInside);
    }

    private void createTemporaryGrowth(ServerLevel level, double radius) {
        Map<BlockPos, BlockState> grown = new LinkedHashMap<>();
        int samples = 96;
        for (int index = 0; index < samples; index++) {
            // golden-angle spiral for an even spread across the disc
            double angle = index * 2.399963229728653;
            // The square root spreads the points evenly by area. Index 0 sits at about 0.65 blocks
            // and index 95 at about 8.98 for a radius of 9.
            double distance = radius * Math.sqrt((index + 0.5) / samples);
            // The search starts 3 blocks above the entity and looks 7 blocks up and down for
            // ground.
            BlockPos column = BlockPos.containing(getX() + Math.cos(angle) * distance, getY() + 3.0, getZ() + Math.sin(angle) * distance);
            BlockPos ground = findSurface(level, column, 7);
            BlockPos plantPos = ground.above();
            BlockState support = level.getBlockState(ground);
            // A plant is placed only where its spot can be replaced and the block below is one of
            // the listed soil blocks.
            if (!TemporaryTerrainEntity.canReplace(level, plantPos)) continue;
            if (!(support.is(Blocks.GRASS_BLOCK) || support.is(Blocks.DIRT) || support.is(Blocks.COARSE_DIRT)
                    || support.is(Blocks.ROOTED_DIRT) || support.is(Blocks.MOSS_BLOCK))) continue;
            // Indexes 0 to 3 of each 11 pick a special plant, and the other 7 get short grass.
            BlockState plant = switch (index % 11) {
                case 0 -> ModBlocks.QINGLING_GRASS.get().defaultBlockState();
                case 1 -> Blocks.DANDELION.defaultBlockState();
                case 2 -> Blocks.POPPY.defaultBlockState();
                case 3 -> Blocks.FERN.defaultBlockState();
                default -> Blocks.SHORT_GRASS.defaultBlockState();
            };
            // Plants that cannot survive at the spot are dropped. The LinkedHashMap keeps the
            // positions in sample order.
            if (plant.canSurvive(level, plantPos)) grown.put(plantPos, plant);
        }
        track(TemporaryTerrainEntity.place(level, grown, duration()));
    }

    private void nourishExistingPlants(ServerLevel level, double radius, LivingEntity owner) {
        int nourished = 0;
        BlockPos center = blockPosition();
        // Makes at most 20 random tries per call and stops after 5 successes. The offsets are -9
        // to 9 horizontally and -2 to 2 vertically, and the distance check rejects points outside
        // the sphere.
        for (int attempt = 0; attempt < 20 && nourished < 5; attempt++) {
            BlockPos position = center.offset(level.random.nextInt((int) radius * 2 + 1) - (int) radius,
                    level.random.nextInt(5) - 2,
                    level.random.nextInt((int) radius * 2 + 1) - (int) radius);
            if (position.distSqr(center) > radius * radius) continue;
            BlockState state = level.getBlockState(position);
            if (!(state.getBlock() instanceof BonemealableBlock growable)) continue;
            // A plant grows only if it is a valid target and the random success roll passes, so a
            // single try can fail even on a valid plant.
            if (!growable.isValidBonemealTarget(level, position, state)
                    || !growable.isBonemealSuccess(level, level.random, position, state)) continue;
            growable.performBonemeal(level, level.random, position, state);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, position.getX() + 0.5, position.getY() + 0.7,
                    position.getZ() + 0.5, 6, 0.25, 0.25, 0.25, 0.02);
            nourished++;
        }
    }

    private void branchingRootVfx(ServerLevel level, double radius, double offset) {
        // Draws 9 curved roots of 6 points each, 54 particles per call. The offset turns the
        // pattern a little each call: forward for the growth field and backward for the vines.
        for (int root = 0; root < 9; root++) {
            double angle = 2.0 * Math.PI * root / 9.0 + offset;
            for (int stroke = 1; stroke <= 6; stroke++) {
                double progress = stroke / 6.0;
                double curve = Math.sin(progress * Math.PI * 2.0 + root * 0.73) * 0.24;
                double a = angle + curve;
                Vec3 point = position().add(Math.cos(a) * radius * progress, 0.08 + Math.sin(progress * Math.PI) * 0.07,
                        Math.sin(a) * radius * progress);
                level.sendParticles(stroke % 3 == 0 ? ModParticles.METHOD_QI_LIGHT.get() : ModParticles.METHOD_QI_WOOD.get(),
                        point.x, point.y, point.z, 1, 0.0, 0.008, 0.0, 0.0);
            }
        }
    }

    private static void vineWrapVfx(ServerLevel level, LivingEntity target, boolean fullyBound) {
        // A bound target gets 5 strands of 10 points, and an unbound one 3 strands of 7. Each
        // strand spirals up to 78% of body height, and Math.max guards the progress division.
        int strands = fullyBound ? 5 : 3;
        int stroke = fullyBound ? 10 : 7;
        for (int strand = 0; strand < strands; strand++) {
            double offset = 2.0 * Math.PI * strand / strands + target.tickCount * 0.07;
            for (int index = 0; index < stroke; index++) {
                double progress = index / (double) Math.max(1, stroke - 1);
                double angle = offset + progress * Math.PI * (fullyBound ? 2.8 : 1.8);
                double radiusNow = target.getBbWidth() * (0.48 - progress * 0.12);
                level.sendParticles(ModParticles.METHOD_QI_WOOD.get(),
                        target.getX() + Math.cos(angle) * radiusNow,
                        target.getY() + 0.06 + progress * target.getBbHeight() * 0.78,
                        target.getZ() + Math.sin(angle) * radiusNow,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    private void tickFrozenDomain(ServerLevel level, LivingEntity owner) {
        double radius = 40.0;
        // For the first 16 ticks, water freezes in a ring that grows by 2.6 per tick and is 3.2
        // thick. Tick 16 would reach 41.6, but freezeExpandingRing caps it at 40.
        if (tickCount <= 16) freezeExpandingRing(level, tickCount * 2.6, 3.2);
        if (tickCount == 1) createIceBoundary(level, radius);
        if (tickCount % 4 == 0) {
            ring(level, ModParticles.METHOD_QI_ICE.get(), Math.min(radius, 3.0 + tickCount * 0.45), 52, 0.045);
            level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 2.0, getZ(), 30, radius * 0.72, 2.0, radius * 0.72, 0.025);
        }
        for (LivingEntity target : enemies(level, owner, radius, 12.0)) {
            if (blocked(owner, target, 75.0F)) continue;
            boolean inWater = HanlanNingyuanJing.isStandingInWater(target);
            // Standing in water also counts as damp, and each level of wetness makes the slowness,
            // freezing and damage stronger.
            boolean damp = HanlanNingyuanJing.isDamp(target) || inWater;
            // Unlike the vines, these counts are never pruned, so a target's count carries on when
            // it comes back in.
            int inCloud = insideTicks.merge(target.getUUID(), 1, Integer::sum);
            target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW, 12, damp ? 49 : 34, false, true, true), owner);
            // Frozen ticks rise by 8, 5 or 2 per tick and are capped at 20 above the freezing
            // threshold.
            target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + 20, target.getTicksFrozen() + (inWater ? 8 : damp ? 5 : 2)));
            // FROZEN is applied each time the count reaches a multiple of the step. A damp target
            // is frozen at 40, 80 and so on; a dry one at 80, 160 and so on.
            int freezeStep = inWater ? 20 : damp ? 40 : 80;
            if (inCloud >= freezeStep && inCloud % freezeStep == 0) {
                target.addEffect(new MobEffectInstance(ModEffects.FROZEN, inWater || damp ? 30 : 20, 0, false, true, true), owner);
                level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 32, 0.35, 0.65, 0.35, 0.07);
            }
            if (tickCount % 20 == 0) damage(owner, target, damp ? 90.0F : 60.0F, "hanyuan_fengjie");
        }
        // If fire is found at every 10-tick check, each check adds 7 ticks of penalty, and a
        // 160-tick domain ends at tickCount 97.
        if (tickCount % 10 == 0 && nearbyFire(level, radius)) lifePenalty += 7;
    }

    /**
     * Pulls each hit target toward the centre by 0.28 and applies the given vertical push, so the
     * three phases lift, lift less, and then slam down. A target whose damage fails is not pushed.
     */
    private void phaseDamage(ServerLevel level, LivingEntity owner, float power, double verticalPush) {
        for (LivingEntity target : enemies(level, owner, 15.0, 12.0)) {
            if (blocked(owner, target, power) || !damage(owner, target, power, "wanfeng_yuezang")) continue;
            Vec3 toward = position().subtract(target.position());
            if (toward.lengthSqr() < 0.01) toward = new Vec3(0.0, 0.0, 1.0); toward = toward.normalize();
            target.push(toward.x * 0.28, verticalPush, toward.z * 0.28);
            target.hurtMarked = true;
        }
    }
    /**
     * Scales the base power by the charge, passes the result through SpellDamageHelper with the
     * named spell, and hurts the target with indirect magic caused by this area and the owner.
     * Returns whether the hurt took effect.
     */
    private boolean damage(LivingEntity owner, LivingEntity target, float basePower, String id) { return target.hurt(damageSources().indirectMagic(this, owner), SpellDamageHelper.damage(owner, SpellCharge.damage(basePower, chargeScale()), ModSpells.get(id))); }
    /**
     * Checks the line from 0.6 above the area's centre to the centre of the target's box against
     * forcefields, using the charge-scaled power. A true result means the caller skips the target.
     */
    private boolean blocked(LivingEntity owner, LivingEntity target, float basePower) { return ForcefieldCenterBehavior.interceptAttackPath(owner, position().add(0.0, 0.6, 0.0), target.getBoundingBox().getCenter(), SpellCharge.damage(basePower, chargeScale())); }
    /**
     * The box is a square prism, and the horizontal distance filter cuts it down to a circle. The
     * owner and anyone who is not a combat enemy are left out.
     */
    private List<LivingEntity> enemies(ServerLevel level, LivingEntity owner, double horizontal, double vertical) { AABB box = new AABB(position(), position()).inflate(horizontal, vertical, horizontal); double limit = horizontal * horizontal; return level.getEntitiesOfClass(LivingEntity.class, box, entity -> entity != owner && NpcProfile.isCombatEnemy(owner, entity) && horizontalDistanceSqr(entity.position(), position()) <= limit); }

    private void createBurialPillars(ServerLevel level) {
        Map<BlockPos, BlockState> pillars = new LinkedHashMap<>();
        // With power 2 this places 24 pillars, and with power 0 it places 18.
        int count = 18 + Math.max(0, Math.round(power())) * 3;
        for (int index = 0; index < count; index++) {
            double angle = 2.0 * Math.PI * index / count;
            // Even pillars stand at a radius of 11.8 and odd ones at 13.5, which staggers the
            // ring.
            double radius = 11.8 + (index & 1) * 1.7;
            BlockPos column = BlockPos.containing(getX() + Math.cos(angle) * radius, getY() + 2.0, getZ() + Math.sin(angle) * radius);
            BlockPos ground = findSurface(level, column, 8);
            int height = 4 + index % 3;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                int outer = Math.abs(dx) + Math.abs(dz);
                // Every pillar has a plus-shaped base, and only every third pillar also fills its
                // corners.
                if (outer > 1 && index % 3 != 0) continue;
                // Corners are one block shorter, and some columns lose one more block by the
                // modulo test, but each column is at least 2 tall.
                int realHeight = Math.max(2, height - (outer > 1 ? 1 : 0) - ((index + dx * 3 + dz * 5) % 4 == 0 ? 1 : 0));
                for (int y = 1; y <= realHeight; y++) {
                    BlockPos position = ground.offset(dx, y, dz);
                    // The top block of each column and every block where (index + y + outer) mod 5
                    // is 0 use gilded blackstone.
                    BlockState state = y == realHeight || (index + y + outer) % 5 == 0
                            ? Blocks.GILDED_BLACKSTONE.defaultBlockState() : Blocks.POLISHED_DEEPSLATE.defaultBlockState();
                    pillars.put(position, state);
                }
            }
        }
        // The pillars are placed for 120 ticks. The collapse at tick 92 removes them earlier
        // through the tracked anchor.
        track(TemporaryTerrainEntity.place(level, pillars, 120));
    }

    private void createBurialBlades(ServerLevel level) {
        // The blades are particles only, at 54 points on radii from 2.2 to 13.8.
        for (int index = 0; index < 54; index++) {
            double angle = 2.0 * Math.PI * index / 54.0 + (index % 3) * 0.11;
            double radius = 2.2 + (index % 9) * 1.45;
            BlockPos column = BlockPos.containing(getX() + Math.cos(angle) * radius, getY() + 3.0, getZ() + Math.sin(angle) * radius);
            BlockPos ground = findSurface(level, column, 10);
            level.sendParticles(index % 3 == 0 ? ModParticles.METHOD_QI_EARTH.get() : ModParticles.METHOD_QI_METAL.get(),
                    ground.getX() + 0.5, ground.getY() + 1.10, ground.getZ() + 0.5, 5, 0.18, 0.42, 0.18, 0.065);
        }
    }

    private void collapseTerrain(ServerLevel level) {
        // Anchors whose entity is not loaded are skipped, and the list is cleared either way, so
        // they are never tried again.
        for (UUID id : List.copyOf(terrainAnchors)) {
            if (level.getEntity(id) instanceof TemporaryTerrainEntity terrain) terrain.cleanupNow();
        }
        terrainAnchors.clear();
    }

    private void track(TemporaryTerrainEntity terrain) {
        // A null result from place is ignored and leaves nothing to track.
        if (terrain != null) terrainAnchors.add(terrain.getUUID());
    }

    private void createIceBoundary(ServerLevel level, double radius) {
        Map<BlockPos, BlockState> ice = new LinkedHashMap<>();
        // Builds 24 ice posts on the 40-block boundary, 1 to 4 blocks tall, with blue ice on top
        // and packed ice below.
        for (int index = 0; index < 24; index++) {
            double angle = 2.0 * Math.PI * index / 24.0;
            BlockPos column = BlockPos.containing(getX() + Math.cos(angle) * radius, getY() + 3.0, getZ() + Math.sin(angle) * radius);
            BlockPos ground = findSurface(level, column, 10);
            int height = 1 + index % 4;
            for (int y = 1; y <= height; y++) ice.put(ground.above(y), y == height ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState());
        }
        track(TemporaryTerrainEntity.place(level, ice, duration()));
    }

    private void freezeExpandingRing(ServerLevel level, double ringRadius, double ringThickness) {
        // Nothing freezes without an owner or when technique block breaking is off. Only water
        // within 3 blocks above or below the entity's height is replaced.
        LivingEntity owner = resolveOwner(); if (owner == null || !BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.TECHNIQUES)) return;
        // Uses at least 24 samples, or about one per block of circumference; for example, a ring
        // radius of 26 gives 164.
        int samples = Math.max(24, (int) Math.ceil(Math.PI * 2.0 * ringRadius));
        for (int index = 0; index < samples; index++) {
            double angle = Math.PI * 2.0 * index / samples;
            for (double radius = Math.max(0.0, ringRadius - ringThickness); radius <= Math.min(40.0, ringRadius); radius += 1.0) {
                BlockPos column = BlockPos.containing(getX() + Math.cos(angle) * radius, getY(), getZ() + Math.sin(angle) * radius);
                for (int y = -3; y <= 3; y++) {
                    BlockPos position = column.offset(0, y, 0);
                    if (level.getFluidState(position).is(FluidTags.WATER)) TerrainTransforms.replace(level, position, Blocks.FROSTED_ICE.defaultBlockState(), owner, BlockBreakingSettings.Category.TECHNIQUES);
                }
            }
        }
    }

    /**
     * Scans a single line across the area's centre, from 1 block below to 3 above, and breaks fire
     * blocks only when technique block breaking is enabled.
     */
    private void extinguishFire(ServerLevel level, double halfWidth) {
        LivingEntity owner = resolveOwner(); if (owner == null || !BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.TECHNIQUES)) return;
        Vec3 side = new Vec3(-direction().z, 0.0, direction().x);
        for (double lateral = -halfWidth; lateral <= halfWidth; lateral += 1.0) {
            BlockPos column = BlockPos.containing(position().add(side.scale(lateral)));
            for (int y = -1; y <= 3; y++) {
                BlockPos position = column.offset(0, y, 0);
                if (level.getBlockState(position).is(BlockTags.FIRE)) {
                    BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES, owner,
                            () -> SpellDestruction.breakBlock(level, position, false, owner));
                }
            }
        }
    }

    private boolean nearbyFire(ServerLevel level, double radius) {
        // Any burning living entity nearby counts first. Otherwise fire blocks are sampled on a
        // 4-block grid inside the circle, so fire between grid points is not found.
        if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(position(), position()).inflate(radius, 6.0, radius), Entity::isOnFire).isEmpty()) return true;
        int step = 4, limit = (int) radius;
        for (int x = -limit; x <= limit; x += step) for (int z = -limit; z <= limit; z += step) {
            if (x * x + z * z > radius * radius) continue;
            for (int y = -1; y <= 3; y++) if (level.getBlockState(blockPosition().offset(x, y, z)).is(BlockTags.FIRE)) return true;
        }
        return false;
    }

    private void burialVfx(ServerLevel level) {
        // Sends 12 random particles per call at radii from 2 to 15, with every third one a metal
        // particle.
        for (int index = 0; index < 12; index++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            double radius = 2.0 + level.random.nextDouble() * 13.0;
            ParticleOptions particle = index % 3 == 0 ? ModParticles.METHOD_QI_METAL.get()
                    : new BlockParticleOption(ParticleTypes.BLOCK, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
            level.sendParticles(particle, getX() + Math.cos(angle) * radius, getY() + 0.4 + level.random.nextDouble() * 5.5,
                    getZ() + Math.sin(angle) * radius, 1, 0.08, 0.08, 0.08, 0.07);
        }
    }

    private void floodVfx(ServerLevel level, Vec3 side, double halfWidth) {
        for (int index = 0; index < 18; index++) {
            // Particle points fall anywhere across the flood's width, at heights from 0.25 to
            // 4.05.
            double lateral = (level.random.nextDouble() * 2.0 - 1.0) * halfWidth;
            double height = 0.25 + level.random.nextDouble() * 3.80;
            Vec3 point = position().add(side.scale(lateral)).add(direction().scale(0.45)).add(0.0, height, 0.0);
            level.sendParticles(index % 4 == 0 ? ParticleTypes.SPLASH : ModParticles.METHOD_QI_WATER.get(),
                    point.x, point.y, point.z, 1, direction().x * 0.12, 0.06, direction().z * 0.12, 0.02);
        }
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 3.8, getZ(), 6, halfWidth * 0.55, 0.25, 0.50, 0.04);
        level.sendParticles(ModParticles.METHOD_QI_ICE.get(), getX(), getY() + 1.9, getZ(), 3, halfWidth * 0.55, 1.4, 0.45, 0.025);
    }

    /**
     * Adds max(1, seconds) to the lifePenalty of each frozen domain found within the radius and
     * sends steam particles at the centre once per domain found.
     */
    public static void damageFireSensitiveAreas(ServerLevel level, Vec3 center, double radius, int seconds) {
        for (MethodTechniqueAreaEntity area : level.getEntitiesOfClass(MethodTechniqueAreaEntity.class,
                new AABB(center, center).inflate(radius), entity -> entity.kind() == Kind.HANYUAN_DOMAIN)) {
            area.lifePenalty += Math.max(1, seconds);
            level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 0.35, center.z, 30,
                    Math.max(0.55, radius * 0.35), 0.65, Math.max(0.55, radius * 0.35), 0.12);
            level.sendParticles(ParticleTypes.SMOKE, center.x, center.y + 0.45, center.z, 18,
                    Math.max(0.45, radius * 0.25), 0.40, Math.max(0.45, radius * 0.25), 0.07);
            level.sendParticles(ModParticles.METHOD_QI_ICE.get(), center.x, center.y + 0.18, center.z, 20,
                    Math.max(0.65, radius * 0.45), 0.18, Math.max(0.65, radius * 0.45), 0.09);
        }
    }

    private void endingVfx(ServerLevel level) {
        switch (kind()) {
            case JINYAN_SPIKES -> ring(level, ModParticles.METHOD_QI_METAL.get(), 4.0, 30, 0.12);
            case SHANSUO_DOMAIN -> ring(level, ModParticles.METHOD_QI_EARTH.get(), 7.0, 42, 0.14);
            case WANFENG_BURIAL -> ring(level, ModParticles.METHOD_QI_EARTH.get(), 15.0, 96, 0.14);
            case CANGYUAN_FLOOD -> level.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.8, getZ(), 36, 3.0, 0.7, 3.0, 0.11);
            case HANYUAN_DOMAIN -> ring(level, ModParticles.METHOD_QI_ICE.get(), 40.0, 90, 0.18);
            case XUANYUE_WALL -> ring(level, ModParticles.METHOD_QI_EARTH.get(), 3.0, 28, 0.10);
            case CHANGQING_GROWTH -> ring(level, ModParticles.METHOD_QI_WOOD.get(), 9.0, 72, 0.12);
            case CHANGQING_VINES -> ring(level, ModParticles.METHOD_QI_WOOD.get(), 5.0, 46, 0.10);
        }
    }

    private void ring(ServerLevel level, ParticleOptions particle, double radius, int count, double spread) {
        // The ring turns by 0.13 radians per tick, and each particle's offset points outward,
        // scaled by spread.
        double offset = tickCount * 0.13;
        for (int index = 0; index < count; index++) {
            double angle = offset + 2.0 * Math.PI * index / count;
            level.sendParticles(particle, getX() + Math.cos(angle) * radius, getY() + 0.12, getZ() + Math.sin(angle) * radius,
                    1, Math.cos(angle) * spread, 0.025, Math.sin(angle) * spread, 0.0);
        }
    }

    private static BlockPos findSurface(ServerLevel level, BlockPos start, int range) {
        // Scans from the top down and returns the first solid, fluid-free block with a sturdy top
        // and a replaceable block above. If none is found, it returns the block under the start.
        for (int y = range; y >= -range; y--) {
            BlockPos position = start.offset(0, y, 0); BlockState state = level.getBlockState(position);
            if (!state.isAir() && state.getFluidState().isEmpty() && state.isFaceSturdy(level, position, Direction.UP)
                    && TemporaryTerrainEntity.canReplace(level, position.above())) return position;
        }
        return start.below();
    }

    /**
     * Returns null on the client, without an owner id, when the owner is not loaded, or when the
     * owner is not living.
     */
    private LivingEntity resolveOwner() { return ownerId != null && level() instanceof ServerLevel serverLevel && serverLevel.getEntity(ownerId) instanceof LivingEntity living ? living : null; }
    /**
     * Durations are in ticks, and lifePenalty is added against them.
     */
    private int duration() { return switch (kind()) { case JINYAN_SPIKES -> 60; case SHANSUO_DOMAIN, HANYUAN_DOMAIN -> 160; case WANFENG_BURIAL -> 130; case CANGYUAN_FLOOD -> 36; case XUANYUE_WALL -> 300; case CHANGQING_GROWTH -> 200; case CHANGQING_VINES -> 100; }; }
    public int visualDuration() { return duration(); }
    private static double horizontalDistanceSqr(Vec3 left, Vec3 right) { double dx = left.x - right.x, dz = left.z - right.z; return dx * dx + dz * dz; }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public Entity forcefieldOwner() { return resolveOwner(); }
    @Override public Vec3 forcefieldMovement() { return kind() == Kind.CANGYUAN_FLOOD ? direction().scale(0.56) : Vec3.ZERO; }
    /**
     * The base power per kind is scaled by the charge; the wall and the two Changqing kinds give
     * 0.
     */
    @Override public float forcefieldBarrierDamage() { return SpellCharge.damage(switch (kind()) { case JINYAN_SPIKES -> 360.0F; case SHANSUO_DOMAIN -> 100.0F; case WANFENG_BURIAL -> 820.0F; case CANGYUAN_FLOOD -> 420.0F; case HANYUAN_DOMAIN -> 180.0F; case XUANYUE_WALL -> 0.0F; case CHANGQING_GROWTH, CHANGQING_VINES -> 0.0F; }, chargeScale()); }
    /**
     * Only the spikes and the burial pierce defense, and the same two kinds deal extra shield
     * damage.
     */
    @Override public float defenseBypass() { return switch (kind()) { case JINYAN_SPIKES -> 0.35F; case WANFENG_BURIAL -> 0.25F; default -> 0.0F; }; }
    @Override public float shieldDamageMultiplier() { return switch (kind()) { case JINYAN_SPIKES -> 1.50F; case WANFENG_BURIAL -> 1.35F; default -> 1.0F; }; }

    /**
     * A missing Charge loads as 1, and a missing direction falls back to +Z through setDirection.
     * Anchors are read back using the saved count and numbered keys.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { setKind(Kind.byId(tag.getInt("Kind"))); if (tag.hasUUID("Owner")) { ownerId = tag.getUUID("Owner"); entityData.set(DATA_OWNER, Optional.of(ownerId)); } setDirection(new Vec3(tag.getDouble("DirectionX"), 0.0, tag.getDouble("DirectionZ"))); entityData.set(DATA_CHARGE, SpellCharge.clamp(tag.contains("Charge") ? tag.getFloat("Charge") : 1.0F)); entityData.set(DATA_POWER, tag.getFloat("Power")); lifePenalty = Math.max(0, tag.getInt("LifePenalty")); terrainAnchors.clear(); int count = tag.getInt("TerrainAnchorCount"); for (int index = 0; index < count; index++) { String key = "TerrainAnchor" + index; if (tag.hasUUID(key)) terrainAnchors.add(tag.getUUID(key)); } }
    /**
     * hitEntities and insideTicks are not written, so hit and inside counts start again after
     * loading.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Kind", kind().ordinal()); if (ownerId != null) tag.putUUID("Owner", ownerId); Vec3 direction = direction(); tag.putDouble("DirectionX", direction.x); tag.putDouble("DirectionZ", direction.z); tag.putFloat("Charge", chargeScale()); tag.putFloat("Power", power()); tag.putInt("LifePenalty", lifePenalty); tag.putInt("TerrainAnchorCount", terrainAnchors.size()); for (int index = 0; index < terrainAnchors.size(); index++) tag.putUUID("TerrainAnchor" + index, terrainAnchors.get(index)); }
}
