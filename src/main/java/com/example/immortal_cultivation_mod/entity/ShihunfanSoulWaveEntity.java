/*
 * A server-driven wave moves a fixed distance each tick along a flat direction. Each enemy inside
 * a box around it is hit at most once as a primary target, and every hit chains a weaker strike to
 * the nearest other enemy. Targets at or below 10% health are killed outright, and each kill adds
 * the victim's soul value to the owning player. Each tick moves the wave, sends particles,
 * resolves hits, then breaks blocks along its front. The hitEntities and brokenBlocks sets last
 * for the wave's life so no target or block position is handled twice. The forcefield methods
 * expose its motion and extent so a barrier can bounce it by replacing direction and speed.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class ShihunfanSoulWaveEntity extends Entity implements ForcefieldInterceptable {
    /**
     * The wave is discarded on the first tick where tickCount exceeds this, before it moves again,
     * so at speed 1.0 it covers roughly 24 blocks.
     */
    private static final int LIFETIME_TICKS = 24;
    private static final double SPEED = 1.0;
    /**
     * Sideways and vertical half-extents of the hit box; the forward half-depth of 1.15 is written
     * inline in hitTargets, forcefieldSupport and forcefieldMaximumSupport.
     */
    private static final double HALF_WIDTH = 6.0;
    private static final double HALF_HEIGHT = 2.5;
    private static final DustParticleOptions BLACK_MIST = new DustParticleOptions(new Vector3f(0.025f, 0.020f, 0.035f), 1.8f);
    private static final DustParticleOptions CURSED_PURPLE = new DustParticleOptions(new Vector3f(0.180f, 0.025f, 0.280f), 1.45f);
    private static final DustParticleOptions GHOST_CYAN = new DustParticleOptions(new Vector3f(0.120f, 0.450f, 0.480f), 1.10f);
    private static final DustParticleOptions GHOST_GREEN = new DustParticleOptions(new Vector3f(0.380f, 0.680f, 0.470f), 0.95f);
 
    /**
     * Primary-hit UUIDs and tried block positions; neither set is written to save data, so a
     * reloaded wave starts with both empty.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    private final Set<BlockPos> brokenBlocks = new HashSet<>();
    private UUID ownerUuid;
    /**
     * create and forcefieldBounce always leave this horizontal and unit length, which the lateral
     * and knockback math relies on.
     */
    private Vec3 direction = new Vec3(0.0, 0.0, 1.0);
    /**
     * Blocks moved per tick; only forcefieldBounce changes it (floor 0.01), and loading clamps it
     * to at least 0.05.
     */
    private double speed = SPEED;
    private float damage = 1.0F;
    private float soulDensity = 0.0F;

    /**
     * No gravity and no physics make setPos the only thing that moves the entity; tick reapplies
     * both every tick.
     */
    public ShihunfanSoulWaveEntity(EntityType<? extends ShihunfanSoulWaveEntity> entityType, Level level) {
        super(entityType, level);
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    @Override
    public Entity forcefieldOwner() {
        // Null on the client or when the owner is not an online player.
        return this.ownerUuid != null && this.level() instanceof ServerLevel serverLevel
                ? serverLevel.getServer().getPlayerList().getPlayer(this.ownerUuid) : null;
    }

    @Override
    public Vec3 forcefieldMovement() {
        // Matches the exact step tick applies through setPos.
        return this.direction.scale(this.speed);
    }

    @Override
    public float forcefieldBarrierDamage() {
        return this.damage;
    }

    @Override
    public void forcefieldBounce(Vec3 reflectedMovement) {
        // The reflected motion is flattened to the ground plane; if almost nothing horizontal
        // remains (length squared below 1e-9), the wave simply reverses. Reflected (0.6, 0.8, 0)
        // gives direction (1, 0, 0) and speed 1.0.
        Vec3 horizontal = new Vec3(reflectedMovement.x, 0.0, reflectedMovement.z);
        if (horizontal.lengthSqr() < 0.000000001) {
            horizontal = this.direction.scale(-1.0);
        }
        this.direction = horizontal.normalize();
        this.speed = Math.max(0.01, reflectedMovement.length());
        this.setDeltaMovement(this.direction.scale(this.speed));
        this.hurtMarked = true;
        this.hasImpulse = true;
    }

    @Override
    public double forcefieldSupport(Vec3 normal) {
        // Projects the wave's box onto the normal: 1.15 forward, 6 sideways, 2.5 vertically. A
        // normal along the travel direction gives 1.15, and a straight-up normal gives 2.5.
        Vec3 right = new Vec3(-this.direction.z, 0.0, this.direction.x).normalize();
        return Math.abs(normal.dot(this.direction)) * 1.15
                + Math.abs(normal.dot(right)) * HALF_WIDTH
                + Math.abs(normal.y) * HALF_HEIGHT;
    }

    @Override
    public double forcefieldMaximumSupport() {
        // Corner length sqrt(36 + 1.3225 + 6.25), about 6.60. By Cauchy-Schwarz this bounds
        // forcefieldSupport for any unit normal.
        return Math.sqrt(HALF_WIDTH * HALF_WIDTH + 1.15 * 1.15 + HALF_HEIGHT * HALF_HEIGHT);
    }

    /**
     * Returns null if the entity type cannot create an instance, and does not add the wave to the
     * level, so the caller must spawn it. A near-vertical direction falls back to +Z, damage has a
     * floor of 1, and soulDensity is clamped to 0..1. The wave starts 1.15 above the owner's feet
     * and 1.4 blocks ahead.
     */
    public static ShihunfanSoulWaveEntity create(ServerLevel level, ServerPlayer owner, Vec3 direction, float damage, float soulDensity) {
        ShihunfanSoulWaveEntity wave = ModEntities.SHIHUNFAN_SOUL_WAVE.get().create(level);
        if (wave == null) {
            return null;
        }
        Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
        if (horizontal.lengthSqr() < 0.00001) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        wave.ownerUuid = owner.getUUID();
        wave.direction = horizontal.normalize();
        wave.damage = Math.max(1.0F, damage);
        wave.soulDensity = Math.max(0.0F, Math.min(1.0F, soulDensity));
        Vec3 start = owner.position().add(0.0, 1.15, 0.0).add(wave.direction.scale(1.4));
        wave.moveTo(start.x, start.y, start.z, owner.getYRot(), 0.0F);
        return wave;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        this.setNoGravity(true);
        this.noPhysics = true;
        // Velocity is zeroed so movement comes only from the setPos step below.
        this.setDeltaMovement(Vec3.ZERO);
        // All movement, hits and block breaking run only on the server.
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ServerPlayer owner = this.ownerUuid == null ? null
                : serverLevel.getServer().getPlayerList().getPlayer(this.ownerUuid);
        // A missing, offline or dead owner ends the wave as well, because damage sources and soul
        // storage need the player.
        if (owner == null || !owner.isAlive() || this.tickCount > LIFETIME_TICKS) {
            this.discard();
            return;
        }
        // The wave moves first, so rendering, hits and block breaking all act on the new position.
        this.setPos(this.position().add(this.direction.scale(this.speed)));
        this.renderWave(serverLevel);
        this.hitTargets(serverLevel, owner);
        this.breakWaveFront(serverLevel, owner);
    }

    private void hitTargets(ServerLevel level, ServerPlayer owner) {
        // Broad search box only; the exact slab test against the wave's own axes follows.
        AABB search = this.getBoundingBox().inflate(HALF_WIDTH + 1.0, HALF_HEIGHT + 1.0, HALF_WIDTH + 1.0);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, search,
                entity -> isEnemy(owner, entity) && !this.hitEntities.contains(entity.getUUID()))) {
            // The offset is split into a forward component and a lateral remainder. With direction
            // (0, 0, 1) and offset (4, 1, 0.5), forward is 0.5, vertical is 1 and sideways is 4,
            // so the target is hit.
            Vec3 offset = target.getBoundingBox().getCenter().subtract(this.position());
            double forwardDistance = offset.dot(this.direction);
            Vec3 lateral = offset.subtract(this.direction.scale(forwardDistance));
            if (Math.abs(forwardDistance) > 1.15
                    || Math.abs(offset.y) > HALF_HEIGHT
                    || Math.sqrt(lateral.x * lateral.x + lateral.z * lateral.z) > HALF_WIDTH) {
                continue;
            }
            // The target is recorded before damage, so one that survives is not struck again by
            // this wave.
            this.hitEntities.add(target.getUUID());
            // A target at or below 10% of max health before the hit is executed at once with
            // Float.MAX_VALUE damage.
            boolean alreadyExecutable = target.getHealth() <= target.getMaxHealth() * 0.10F;
            if (alreadyExecutable) {
                this.executeAndCapture(owner, target);
            } else {
                this.damageAndCaptureIfKilled(owner, target, this.damage);
            }
            // Knockback of 1.8 along the travel direction and 0.34 upward is applied only to
            // survivors.
            if (target.isAlive()) {
                target.push(this.direction.x * 1.80, 0.34, this.direction.z * 1.80);
                target.hasImpulse = true;
            }
            ShihunfanItem.renderSoulImpact(level, target.getBoundingBox().getCenter(), this.soulDensity, true);
            this.releaseSecondarySoul(level, owner, target);
            // A normal hit that leaves the target alive at or below 10% is finished off, after the
            // chained strike has already fired.
            if (!alreadyExecutable && target.isAlive() && target.getHealth() <= target.getMaxHealth() * 0.10F) {
                this.executeAndCapture(owner, target);
            }
        }
    }

    /**
     * The chained strike hits the nearest enemy within 8 blocks of the source, excluding the
     * source itself, for 35% of the wave's damage (10 becomes 3.5). That enemy may already be in
     * hitEntities and is not added to it.
     */
    private void releaseSecondarySoul(ServerLevel level, ServerPlayer owner, LivingEntity source) {
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class,
                source.getBoundingBox().inflate(8.0),
                target -> target != source && isEnemy(owner, target))
                .stream().sorted(Comparator.comparingDouble(source::distanceToSqr)).toList();
        if (nearby.isEmpty()) {
            return;
        }
        LivingEntity secondaryTarget = nearby.getFirst();
        Vec3 start = source.getBoundingBox().getCenter();
        Vec3 end = secondaryTarget.getBoundingBox().getCenter();
        ShihunfanItem.renderSoulTrail(level, start, end, this.soulDensity);
        this.damageAndCaptureIfKilled(owner, secondaryTarget, this.damage * 0.35F);
        ShihunfanItem.renderSoulImpact(level, end, this.soulDensity, false);
    }

    private void executeAndCapture(ServerPlayer owner, LivingEntity target) {
        this.damageAndCaptureIfKilled(owner, target, Float.MAX_VALUE);
    }

    /**
     * The soul value is read before the hit, and the persistent flag is set before hurt so it is
     * present while the damage and any death are processed. A survivor has the flag removed and
     * the method returns false; for a dead target the flag stays and its souls are stored on the
     * owner.
     */
    private boolean damageAndCaptureIfKilled(ServerPlayer owner, LivingEntity target, float amount) {
        double capturedSouls = SoulEntity.valueFor(target);
        target.getPersistentData().putBoolean("ImmortalCultivationShihunfanCapturedSoul", true);
        boolean damaged = target.hurt(owner.damageSources().indirectMagic(this, owner), amount);
        if (target.isAlive()) {
            target.getPersistentData().remove("ImmortalCultivationShihunfanCapturedSoul");
            return false;
        }
        ShihunfanItem.renderSoulTrail(owner.serverLevel(), target.getBoundingBox().getCenter(),
                owner.getBoundingBox().getCenter(), this.soulDensity);
        ShihunfanItem.storeCapturedSouls(owner, capturedSouls);
        return damaged;
    }

    private void breakWaveFront(ServerLevel level, ServerPlayer owner) {
        // Nothing is broken unless the owner's weapon block-breaking setting is enabled.
        if (!BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.WEAPONS)) return;
        Vec3 side = new Vec3(-this.direction.z, 0.0, this.direction.x);
        for (int lateral = -6; lateral <= 6; lateral++) {
            for (int vertical = -2; vertical <= 2; vertical++) {
                // The sampled grid is 13 wide by 5 tall. The test only fails at |lateral| 6 with
                // |vertical| 2 (1 + 0.571 > 1.45), so just those four corners are skipped.
                if (Math.abs(lateral) / HALF_WIDTH + Math.abs(vertical) / 3.5 > 1.45) {
                    continue;
                }
                Vec3 sample = this.position().add(side.scale(lateral)).add(0.0, vertical, 0.0);
                BlockPos pos = BlockPos.containing(sample);
                // Positions are recorded even when the block is air or unbreakable, so each
                // position is checked once per wave.
                if (!this.brokenBlocks.add(pos.immutable())) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                // Air and blocks with negative destroy speed, which are unbreakable, are left
                // alone.
                if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F) {
                    continue;
                }
                BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.WEAPONS, owner, () ->
                        SpellDestruction.breakBlock(level, pos, false, owner));
            }
        }
    }

    private void renderWave(ServerLevel level) {
        Vec3 side = new Vec3(-this.direction.z, 0.0, this.direction.x);
        // From 2 layers at density 0, to 4 at 0.5, to 5 at 1.
        int layers = 2 + Math.round(this.soulDensity * 3.0F);
        for (int lateral = -6; lateral <= 6; lateral++) {
            double curve = 1.0 - Math.abs(lateral) / HALF_WIDTH;
            for (int layer = 0; layer < layers; layer++) {
                // Layers are spread evenly from -1.5 to +1.5. The curve term lifts the middle
                // column by 0.65 and the edges by nothing, which bows the front into an arc.
                double y = -1.5 + layer * (3.0 / Math.max(1, layers - 1));
                Vec3 point = this.position().add(side.scale(lateral)).add(0.0, y + curve * 0.65, 0.0);
                level.sendParticles(layer % 2 == 0 ? BLACK_MIST : CURSED_PURPLE,
                        point.x, point.y, point.z, 2, 0.28, 0.22, 0.28, 0.015);
                level.sendParticles(layer % 3 == 0 ? GHOST_CYAN : GHOST_GREEN,
                        point.x, point.y, point.z, 1, 0.18, 0.18, 0.18, 0.01);
                // Adding tickCount shifts which points get soul and ash particles on each tick.
                if ((lateral + layer + this.tickCount) % 3 == 0) {
                    level.sendParticles(ParticleTypes.SOUL, point.x, point.y, point.z,
                            1 + Math.round(this.soulDensity * 2.0F), 0.22, 0.22, 0.22, 0.02);
                }
                if ((lateral + layer + this.tickCount) % 4 == 0) {
                    level.sendParticles(ParticleTypes.ASH, point.x, point.y, point.z, 2, 0.34, 0.26, 0.34, 0.02);
                }
            }
        }
        // Burst counts grow with density: 10 to 28 reverse-portal particles and 4 to 14 sculk-soul
        // particles.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY(), this.getZ(),
                10 + Math.round(this.soulDensity * 18.0F), HALF_WIDTH * 0.75, 1.6, 0.35, 0.05);
        level.sendParticles(ParticleTypes.SCULK_SOUL, this.getX(), this.getY(), this.getZ(),
                4 + Math.round(this.soulDensity * 10.0F), HALF_WIDTH * 0.7, 1.4, 0.35, 0.025);
    }

    /**
     * Excludes dead entities, the owner, the owner's allies and anything the owner cannot attack.
     */
    private static boolean isEnemy(ServerPlayer owner, LivingEntity target) {
        return target.isAlive() && target != owner && !owner.isAlliedTo(target) && owner.canAttack(target);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing owner leaves the UUID null, so the next tick discards the wave.
        if (tag.hasUUID("Owner")) {
            this.ownerUuid = tag.getUUID("Owner");
        }
        // A missing Y defaults to 0, and a near-zero vector falls back to +Z as in create.
        this.direction = new Vec3(tag.getDouble("DirectionX"),
                tag.contains("DirectionY") ? tag.getDouble("DirectionY") : 0.0,
                tag.getDouble("DirectionZ"));
        if (this.direction.lengthSqr() < 0.00001) {
            this.direction = new Vec3(0.0, 0.0, 1.0);
        } else {
            this.direction = this.direction.normalize();
        }
        this.speed = tag.contains("Speed") ? Math.max(0.05, tag.getDouble("Speed")) : SPEED;
        this.damage = Math.max(1.0F, tag.getFloat("Damage"));
        this.soulDensity = Math.max(0.0F, Math.min(1.0F, tag.getFloat("SoulDensity")));
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.ownerUuid != null) tag.putUUID("Owner", this.ownerUuid);
        tag.putDouble("DirectionX", this.direction.x);
        tag.putDouble("DirectionY", this.direction.y);
        tag.putDouble("DirectionZ", this.direction.z);
        tag.putDouble("Speed", this.speed);
        tag.putFloat("Damage", this.damage);
        tag.putFloat("SoulDensity", this.soulDensity);
    }

    /**
     * Neither targetable by the crosshair nor attackable.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
}
