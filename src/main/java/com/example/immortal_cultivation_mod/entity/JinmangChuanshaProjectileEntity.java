/*
 * A piercing gold lance that flies without gravity, damages living targets it passes through, and
 * loses 20% of its damage after each hit until the third hit discards it. Each server tick it
 * records its position, lets the base projectile move and resolve its normal collision, then
 * sweeps the travelled segment for more targets and passes them to the same entity-hit handler,
 * nearest first. A set of target UUIDs, read by the collision filter and written by the hit
 * handler, keeps any target from being struck twice. The hit count and damage scale persist
 * through save data, and client ticks only draw a particle trail and sparks.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Gold lance projectile which partially bypasses defense and pierces up to three targets. */
public final class JinmangChuanshaProjectileEntity extends ThrowableItemProjectile implements DefensePiercingProjectile {
    /**
     * Starting damage before the per-hit scale and the SpellDamageHelper adjustment.
     */
    public static final float BASE_DAMAGE = 420.0F;
    public static final int MAX_PENETRATIONS = 3;
    /**
     * The server discards the lance once tickCount exceeds this, which at the standard 20 ticks
     * per second is just over 30 seconds.
     */
    private static final int MAX_LIFETIME_TICKS = 600;

    /**
     * Holds parent-entity UUIDs already hit; add() in onHitEntity doubles as the duplicate check,
     * and canHitEntity reads it so the base collision and the sweep both skip earlier victims.
     */
    private final Set<UUID> hitTargets = new HashSet<>();
    private int penetrations;
    /**
     * Multiplied by 0.80 after each hit, so the scaled base is 420, 336 and 268.8 for hits one to
     * three.
     */
    private float remainingDamageScale = 1.0F;

    public JinmangChuanshaProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public JinmangChuanshaProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.JINMANG_CHUANSHA_PROJECTILE.get(), owner, level);
        NpcProfile.markNpcOwnedEffect(this, owner);
        this.setNoGravity(true);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.GOLD_NUGGET;
    }

    @Override
    public void tick() {
        // Reapplied every tick so the lance keeps a straight path.
        this.setNoGravity(true);
        // Server only: refresh the NPC-ownership tag and remove the lance before it moves if
        // isOrphanedNpcEffect reports its owner gone.
        if (!this.level().isClientSide) {
            Entity owner = this.getOwner();
            NpcProfile.markNpcOwnedEffect(this, owner);
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                this.discard();
                return;
            }
        }

        // The position before movement and the position after super.tick form the segment swept
        // for extra targets.
        Vec3 previous = this.position();
        super.tick();
        // The isAlive check skips the sweep when super.tick already discarded the lance, for
        // example after a block hit or the third penetration.
        if (!this.level().isClientSide && this.isAlive()) {
            hitAdditionalTargets(previous, this.position());
        }
        if (!this.level().isClientSide && this.tickCount > MAX_LIFETIME_TICKS) {
            this.discard();
            return;
        }

        if (this.level().isClientSide) {
            Vec3 movement = this.getDeltaMovement();
            // Near-zero velocity collapses the trail onto the current position instead of
            // normalizing a zero vector; otherwise the eight particles sit 0.34 blocks apart,
            // reaching 2.38 blocks behind.
            Vec3 opposite = movement.lengthSqr() < 1.0E-6D ? Vec3.ZERO : movement.normalize().scale(-0.34D);
            for (int i = 0; i < 8; i++) {
                Vec3 point = this.position().add(opposite.scale(i));
                this.level().addParticle(ModParticles.METHOD_QI_METAL.get(), point.x, point.y, point.z,
                        0.0D, 0.0D, 0.0D);
            }
            this.level().addParticle(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY(), this.getZ(),
                    -movement.x * 0.02D, -movement.y * 0.02D, -movement.z * 0.02D);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Blocks stop the lance here, while entity hits only discard it in onHitEntity once the
        // limit is reached.
        if (!this.level().isClientSide && result.getType() == HitResult.Type.BLOCK) {
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Bone parts resolve to their parent, so a multi-part model counts as one target for both
        // the type check and the UUID check.
        Entity target = ModelBonePartEntity.resolveParent(entity);
        return target instanceof LivingEntity
                && !this.hitTargets.contains(target.getUUID())
                && NpcProfile.canNpcEffectHit(this, this.getOwner(), target)
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity resolved = ModelBonePartEntity.resolveParent(result.getEntity());
        // A false result from add means this target was already hit, for example by the base
        // collision and then the sweep in the same tick, so nothing happens.
        if (!(resolved instanceof LivingEntity target) || !this.hitTargets.add(resolved.getUUID())) {
            return;
        }

        // The scale is reduced only after this call, so the first target receives the full 420
        // base.
        float damage = SpellDamageHelper.damage(this.getOwner(),
                BASE_DAMAGE * this.remainingDamageScale,
                ModSpells.get("jinmang_chuansha"));
        target.hurt(this.damageSources().thrown(this, this.getOwner()), damage);
        this.penetrations++;
        this.remainingDamageScale *= 0.80F;

        if (this.level() instanceof ServerLevel level) {
            level.sendParticles(ModParticles.METHOD_QI_METAL.get(),
                    target.getX(), target.getY() + target.getBbHeight() * 0.50D, target.getZ(),
                    22, 0.25D, 0.35D, 0.25D, 0.12D);
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.50D,
                    target.getZ(), 12, 0.22D, 0.30D, 0.22D, 0.08D);
            level.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_HIT_GROUND,
                    this.getOwner() instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                    1.0F, 1.75F);
        }

        // The third hit removes the lance; before that it is stepped 0.2 blocks along its flight
        // direction so it carries on past the target.
        if (this.penetrations >= MAX_PENETRATIONS) {
            this.discard();
        } else {
            Vec3 direction = this.getDeltaMovement().normalize();
            this.setPos(this.getX() + direction.x * 0.20D, this.getY() + direction.y * 0.20D,
                    this.getZ() + direction.z * 0.20D);
        }
    }

    /**
     * Effects only; removal on a block hit happens in onHit after super.onHit returns.
     */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (this.level() instanceof ServerLevel level) {
            level.sendParticles(ModParticles.METHOD_QI_METAL.get(),
                    result.getLocation().x, result.getLocation().y, result.getLocation().z,
                    18, 0.18D, 0.18D, 0.18D, 0.08D);
            level.playSound(null, result.getBlockPos(), SoundEvents.TRIDENT_HIT_GROUND,
                    SoundSource.BLOCKS, 0.9F, 1.80F);
        }
    }

    /** Sweeps the path travelled this tick for further targets. A blocking impact trims the sweep. */
    private void hitAdditionalTargets(Vec3 start, Vec3 uncappedEnd) {
        // The sweep ends at the first block collider on the path, ignoring fluids, so targets
        // behind a wall are not hit.
        Vec3 end = uncappedEnd;
        BlockHitResult blockHit = this.level().clip(new ClipContext(
                start, uncappedEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            end = blockHit.getLocation();
        }

        // The padded box gives a broad query; the filter then keeps only targets whose 0.06-padded
        // box the segment actually crosses, and sorting by entry distance from start gives nearer
        // targets the larger damage scale.
        AABB path = new AABB(start, end).inflate(0.08D);
        Vec3 finalEnd = end;
        List<LivingEntity> targets = this.level().getEntitiesOfClass(
                        LivingEntity.class, path, this::canHitEntity)
                .stream()
                .filter(target -> target.getBoundingBox().inflate(0.06D).clip(start, finalEnd).isPresent())
                .sorted(Comparator.comparingDouble(target -> target.getBoundingBox().inflate(0.06D)
                        .clip(start, finalEnd).orElse(finalEnd).distanceToSqr(start)))
                .toList();

        for (LivingEntity target : targets) {
            // Stops once the lance is gone or out of hits, so with two penetrations used only the
            // nearest remaining target is struck.
            if (!this.isAlive() || this.penetrations >= MAX_PENETRATIONS) {
                break;
            }
            // The filter already found an intersection here; the box center is only a fallback.
            Vec3 hit = target.getBoundingBox().inflate(0.06D).clip(start, finalEnd)
                    .orElse(target.getBoundingBox().getCenter());
            this.onHitEntity(new EntityHitResult(target, hit));
        }
    }

    /**
     * True only when the direct entity of the source is a lance, which holds for the thrown source
     * built in onHitEntity.
     */
    public static boolean isArmorPiercing(DamageSource source) {
        return source != null && source.getDirectEntity() instanceof JinmangChuanshaProjectileEntity;
    }

    /**
     * Constant values reported through DefensePiercingProjectile; how they change damage is
     * decided by the code that reads them.
     */
    @Override
    public float defenseBypass() {
        return 0.30F;
    }

    @Override
    public float shieldDamageMultiplier() {
        return 1.50F;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saving the count and scale lets a reloaded lance resume with its reduced damage and
        // remaining hits; the UUID set starts empty after loading.
        tag.putInt("Penetrations", this.penetrations);
        tag.putFloat("RemainingDamageScale", this.remainingDamageScale);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Negative stored values are clamped to zero, and a missing scale key falls back to full
        // scale 1.0.
        this.penetrations = Math.max(0, tag.getInt("Penetrations"));
        this.remainingDamageScale = tag.contains("RemainingDamageScale")
                ? Math.max(0.0F, tag.getFloat("RemainingDamageScale"))
                : 1.0F;
    }
}
