/*
 * Meteor projectile that flies without gravity and, on its first hit or after 160 ticks, runs a
 * fixed impact sequence. The sequence is a terrain-only explosion, a separate sphere of magic
 * damage, a large particle burst and the placement of a star mark block. The impacted flag, which
 * is also saved to NBT, makes that sequence run at most once. NpcProfile checks run at
 * construction, on each server tick, when choosing hit targets and at impact; a projectile they
 * report as orphaned is discarded without exploding. Clients only draw the spiral and tail trail,
 * and a forcefield center can intercept the projectile during its server tick.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Starfall projectile. On impact, or when its lifetime runs out, it blows up terrain,
 * deals magic damage to living entities within BLAST_RADIUS, spawns a dense particle burst
 * and places a star mark block on the ground below the impact point.
 */
public class StarfallProjectileEntity extends ThrowableItemProjectile {

    /**
     * Radius in blocks of the damage sphere; the entity search uses a cube of this half-size,
     * which is then trimmed to a sphere by distance.
     */
    public static final double BLAST_RADIUS = 30.0;

    private static final float IMPACT_DAMAGE = 300.0F;
    private static final float TERRAIN_EXPLOSION_POWER = 6.0F;
    private static final int MAX_LIFETIME_TICKS = 20 * 8;
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new org.joml.Vector3f(1.0F, 0.72F, 0.12F), 1.4F);
    private static final DustParticleOptions PALE_DUST =
            new DustParticleOptions(new org.joml.Vector3f(0.78F, 0.88F, 1.0F), 0.95F);
    /**
     * These explosion rules hurt and push no entity, because damageArea deals all entity damage. A
     * block is spared when it is a star mark or sits directly under one, so earlier marks and the
     * blocks holding them survive later blasts.
     */
    private static final ExplosionDamageCalculator TERRAIN_ONLY_EXPLOSION =
            new ExplosionDamageCalculator() {
        @Override
            public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                return false;
            }

        @Override
            public float getKnockbackMultiplier(Entity entity) {
                return 0.0F;
            }

        @Override
            public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos,
                    BlockState state, float power) {
                return !state.is(ModBlocks.STAR_MARK.get())
                        && !level.getBlockState(pos.above()).is(ModBlocks.STAR_MARK.get())
                        && super.shouldBlockExplode(explosion, level, pos, state, power);
            }
        };

    /**
     * Set before the impact sequence runs, so neither a hit followed by the lifetime timeout nor
     * repeated hits can trigger it a second time.
     */
    private boolean impacted;

    public StarfallProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public StarfallProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.STARFALL_PROJECTILE.get(), owner, level);
        NpcProfile.markNpcOwnedEffect(this, owner);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.AIR;
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return NpcProfile.canNpcEffectHit(this, this.getOwner(), target) && super.canHitEntity(target);
    }

    @Override
    public void tick() {
        this.setNoGravity(true);
        if (!this.level().isClientSide) {
            Entity owner = this.getOwner();
            NpcProfile.markNpcOwnedEffect(this, owner);
            // The orphan check runs before super.tick, so a discarded projectile neither moves nor
            // hits anything this tick.
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                this.discard();
                return;
            }
        }
        super.tick();
        // super.tick may already have hit something, which runs impact and discards this entity.
        if (this.isRemoved()) {
            return;
        }
        if (!this.level().isClientSide
                && ForcefieldCenterBehavior.interceptProjectileImpact(this, this.position())) {
            return;
        }
        // Spawn falling-star particle trail on client side
        if (this.level().isClientSide && !this.isRemoved()) {
            spawnTrail();
        } else if (!this.level().isClientSide && this.tickCount > MAX_LIFETIME_TICKS) {
            // Safety: detonate after 8 seconds if nothing was hit.
            impact(this.position());
        }
    }

    private void spawnTrail() {
        Vec3 motion = this.getDeltaMovement();
        // The trail points opposite to the motion; when the projectile is nearly still (squared
        // speed under 0.001), it points straight up instead.
        Vec3 backward = motion.lengthSqr() < 0.001 ? new Vec3(0, 1, 0) : motion.normalize().reverse();
        double phase = this.tickCount * 0.72;
        // Fourteen dust particles form a ring that turns 0.72 radians per tick. Odd indices sit at
        // radius 0.90 instead of 0.72, and indices 0, 3, 6, 9 and 12 are gold.
        for (int i = 0; i < 14; i++) {
            double angle = phase + Math.PI * 2.0 * i / 14.0;
            double radius = 0.72 + (i & 1) * 0.18;
            this.level().addParticle(i % 3 == 0 ? GOLD_DUST : PALE_DUST,
                    this.getX() + Math.cos(angle) * radius,
                    this.getY() + Math.sin(angle * 1.5) * 0.58,
                    this.getZ() + Math.sin(angle) * radius, 0, 0, 0);
        }
        this.level().addParticle(ParticleTypes.FLAME, this.getX(), this.getY(), this.getZ(), 0, 0, 0);
        this.level().addParticle(ParticleTypes.GLOW, this.getX(), this.getY(), this.getZ(), 0, 0, 0);
        // Seven tail points sit 0.72 blocks apart behind the projectile, reaching 5.04 blocks.
        // Their random scatter grows by 0.025 per step, and the particles drift backward.
        for (int tail = 1; tail <= 7; tail++) {
            double distance = tail * 0.72;
            Vec3 tailPosition = this.position().add(backward.scale(distance));
            double spread = tail * 0.025;
            this.level().addParticle(tail % 2 == 0 ? GOLD_DUST : PALE_DUST,
                    tailPosition.x + this.random.nextGaussian() * spread,
                    tailPosition.y + this.random.nextGaussian() * spread,
                    tailPosition.z + this.random.nextGaussian() * spread,
                    backward.x * 0.025, backward.y * 0.025, backward.z * 0.025);
            this.level().addParticle(tail % 3 == 0 ? ParticleTypes.FLAME : ParticleTypes.END_ROD,
                    tailPosition.x, tailPosition.y, tailPosition.z,
                    backward.x * 0.04, backward.y * 0.04, backward.z * 0.04);
            // Fireworks appear only at tail steps 2, 4 and 6.
            if ((tail & 1) == 0) {
                this.level().addParticle(ParticleTypes.FIREWORK,
                        tailPosition.x, tailPosition.y, tailPosition.z,
                        backward.x * 0.03, backward.y * 0.03, backward.z * 0.03);
            }
        }
        this.level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                this.getX(), this.getY(), this.getZ(),
                this.random.nextGaussian() * 0.08, 0.04, this.random.nextGaussian() * 0.08);
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // Vanilla hit handling runs first; impact then uses the exact hit location rather than the
        // entity's position.
        super.onHit(hitResult);
        if (!this.level().isClientSide) {
            impact(hitResult.getLocation());
        }
    }

    private void impact(Vec3 center) {
        // Returns early if the projectile has already impacted or is not on a server level.
        if (this.impacted || !(this.level() instanceof ServerLevel level)) {
            return;
        }
        Entity owner = this.getOwner();
        NpcProfile.markNpcOwnedEffect(this, owner);
        if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
            this.discard();
            return;
        }
        // Set before any effect runs, so every later call stops at the guard above.
        this.impacted = true;

        net.minecraft.world.level.Level.ExplosionInteraction interaction = net.minecraft.world.level.Level.ExplosionInteraction.BLOCK;

        // 1. Terrain-only explosion; entity damage is handled separately.
        SpellDestruction.explode(level, owner, null, TERRAIN_ONLY_EXPLOSION, center,
                TERRAIN_EXPLOSION_POWER, false, interaction);

        // 2. Manual radial damage for entities within blast sphere.
        damageArea(level, center);

        // 3. Dense magical particle effects at impact.
        spawnImpactParticles(level, center);

        // 4. Place star-fall mark block on the ground below the impact point.
        placeStarMark(level, center);

        discard();
    }

    private void damageArea(ServerLevel level, Vec3 center) {
        Entity owner = this.getOwner();
        // A cube of half-size 30 is fetched, and the filter then keeps only targets within 30
        // blocks. An entity at offset (20, 0, 20) has a squared distance of 800 and is hit; one at
        // (25, 0, 25) has 1250 and is skipped, although it lies inside the box.
        AABB area = new AABB(center, center).inflate(BLAST_RADIUS);
        // Indirect magic damage is attributed to the projectile and its owner, and the owner
        // itself is excluded by the filter below.
        DamageSource source = this.damageSources().indirectMagic(this, owner);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                candidate -> candidate.isAlive() && candidate != owner
                        && NpcProfile.canNpcEffectHit(this, owner, candidate)
                        && candidate.position().distanceToSqr(center) <= BLAST_RADIUS * BLAST_RADIUS)) {
            // Every target takes a flat 300 damage, whatever its distance from the center.
            target.hurt(source, IMPACT_DAMAGE);
        }
    }

    /**
     * Dense impact burst: explosion, flash, golden and pale dust, end rods, fireworks,
     * electric sparks and glow.
     */
    private void spawnImpactParticles(ServerLevel level, Vec3 center) {
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                center.x, center.y, center.z, 3, 1.5, 1.0, 1.5, 0.0);
        level.sendParticles(ParticleTypes.FLASH,
                center.x, center.y + 0.5, center.z, 4, 0.8, 0.8, 0.8, 0.0);
        level.sendParticles(GOLD_DUST,
                center.x, center.y + 0.4, center.z, 130, 7.5, 3.5, 7.5, 0.08);
        level.sendParticles(PALE_DUST,
                center.x, center.y + 0.8, center.z, 105, 6.0, 4.5, 6.0, 0.11);
        level.sendParticles(ParticleTypes.END_ROD,
                center.x, center.y + 0.7, center.z, 85, 5.5, 4.0, 5.5, 0.28);
        level.sendParticles(ParticleTypes.FIREWORK,
                center.x, center.y + 0.7, center.z, 70, 6.5, 3.5, 6.5, 0.22);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                center.x, center.y + 0.5, center.z, 95, 7.0, 2.5, 7.0, 0.34);
        level.sendParticles(ParticleTypes.GLOW,
                center.x, center.y + 1, center.z, 65, 5, 3, 5, 0.14);
    }

    private void placeStarMark(ServerLevel level, Vec3 center) {
        // Scans down from the impact block, past air, until it reaches a non-air block or the
        // minimum build height.
        BlockPos.MutableBlockPos cursor = BlockPos.containing(center).mutable();
        int minimumY = level.getMinBuildHeight();
        while (cursor.getY() > minimumY && level.getBlockState(cursor).isAir()) {
            cursor.move(Direction.DOWN);
        }
        // If the block is still air, the whole column down to the build floor is empty, so no mark
        // is placed.
        if (level.getBlockState(cursor).isAir()) {
            return;
        }
        // The mark goes on top of the first non-air block found; when the impact block itself is
        // not air, that is directly above it.
        BlockPos markPos = cursor.above().immutable();
        BlockState markState = ModBlocks.STAR_MARK.get().defaultBlockState();
        // An occupied spot is used only if its block can be replaced; any other block stops
        // placement.
        if (!level.getBlockState(markPos).isAir() && !level.getBlockState(markPos).canBeReplaced()) {
            return;
        }
        // Placement also requires the star mark's own survival check to pass at that spot.
        if (markState.canSurvive(level, markPos)) {
            level.setBlock(markPos, markState, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved so that a reloaded projectile which has already impacted cannot impact again.
        tag.putBoolean("Impacted", impacted);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        impacted = tag.getBoolean("Impacted");
    }
}
