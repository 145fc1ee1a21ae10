/*
 * Flies a beast projectile of one of three kinds. The kind and its damage are held as synced
 * entity data, so the client can pick matching trail particles. configure sets the owner, kind,
 * damage, item and gravity, and readAdditionalSaveData rebuilds the same state from the save tag.
 * On the server an entity hit damages and then pushes or ignites the target when the forcefield
 * allows it. Entity and block hits both end in impact, which plays kind-specific particles and
 * sound. A fire feather also breaks terrain and spawns a fire patch, after which the projectile is
 * discarded.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Cultivation beast projectile whose kind is synced as entity data. */
public final class CultivationBeastProjectileEntity extends ThrowableItemProjectile {
    /* Enum values are serialized by ordinal. */
    public enum Kind {
        /**
         * Because saved and synced values are ordinals, reordering these constants would change
         * what existing values mean.
         */
        WIND_FEATHER,
        STONE_PELLET,
        FIRE_FEATHER
    }

    /**
     * Synced from server to client; the client reads only the kind, for particle choice, while
     * damage is read on the server hit path.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.defineId(
            CultivationBeastProjectileEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_DAMAGE = SynchedEntityData.defineId(
            CultivationBeastProjectileEntity.class, EntityDataSerializers.FLOAT);

    public CultivationBeastProjectileEntity(
            EntityType<? extends ThrowableItemProjectile> type,
            Level level) {
        super(type, level);
    }

    /**
     * The item drives how the projectile renders. Only a stone pellet keeps gravity; both feathers
     * fly straight.
     */
    public void configure(LivingEntity owner, Kind kind, float damage) {
        this.setOwner(owner);
        this.entityData.set(DATA_KIND, kind.ordinal());
        this.entityData.set(DATA_DAMAGE, Math.max(0.0F, damage));
        this.setItem(new ItemStack(itemForKind(kind)));
        this.setNoGravity(kind != Kind.STONE_PELLET);
    }

    public Kind projectileKind() {
        // Entity data may not be set up yet while the entity is being constructed.
        if (this.entityData == null) {
            return Kind.WIND_FEATHER;
        }
        int ordinal = this.entityData.get(DATA_KIND);
        // Out-of-range ordinals are clamped rather than rejected: 7 becomes FIRE_FEATHER and -1
        // becomes WIND_FEATHER.
        return Kind.values()[Math.max(0, Math.min(Kind.values().length - 1, ordinal))];
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default ordinal 0 is WIND_FEATHER and the default damage is 0, so an unconfigured
        // projectile is a harmless wind feather.
        builder.define(DATA_KIND, 0);
        builder.define(DATA_DAMAGE, 0.0F);
    }

    @Override
    protected Item getDefaultItem() {
        // Matches the default kind, so the rendered item agrees with the synced default before
        // configure runs.
        return itemForKind(Kind.WIND_FEATHER);
    }

    private static Item itemForKind(Kind kind) {
        return switch (kind) {
            case WIND_FEATHER -> ModItems.WIND_FEATHER.get();
            case STONE_PELLET -> ModItems.MINERAL_MARROW.get();
            case FIRE_FEATHER -> ModItems.EMBER_FEATHER.get();
        };
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) {
            Vec3 motion = this.getDeltaMovement();
            // The trail follows the synced kind, so it stays correct on clients, which never call
            // configure.
            switch (projectileKind()) {
                case WIND_FEATHER -> this.level().addParticle(
                        ModParticles.METHOD_QI_WIND.get(),
                        this.getX(), this.getY(), this.getZ(),
                        -motion.x * 0.03D,
                        -motion.y * 0.03D,
                        -motion.z * 0.03D);
                case STONE_PELLET -> this.level().addParticle(
                        new BlockParticleOption(
                                ParticleTypes.BLOCK,
                                Blocks.DEEPSLATE.defaultBlockState()),
                        this.getX(), this.getY(), this.getZ(),
                        -motion.x * 0.02D,
                        -motion.y * 0.02D,
                        -motion.z * 0.02D);
                case FIRE_FEATHER -> {
                    this.level().addParticle(ParticleTypes.FLAME,
                            this.getX(), this.getY(), this.getZ(),
                            -motion.x * 0.04D,
                            -motion.y * 0.04D,
                            -motion.z * 0.04D);
                    this.level().addParticle(ParticleTypes.SMOKE,
                            this.getX(), this.getY(), this.getZ(), 0.0D, 0.0D, 0.0D);
                }
            }
        } else if (this.tickCount > 100) {
            // Server-side lifetime: after 100 ticks the projectile is removed even if it hit
            // nothing.
            this.discard();
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Resolved through ModelBonePartEntity.resolveParent; every bestiary beast is excluded,
        // not only the owner.
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved != this.getOwner()
                && !(resolved instanceof CultivationBestiaryBeastEntity)
                && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // On the client this returns without discarding; the server handles the hit and the
        // removal.
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = ModelBonePartEntity.resolveLiving(result.getEntity());
        float damage = this.entityData.get(DATA_DAMAGE);
        // Knockback and fire follow only when the forcefield lets the hit through and hurt accepts
        // it.
        if (target != null && canDamage(target, damage)
                && target.hurt(this.damageSources().indirectMagic(this, this.getOwner()), damage)) {
            switch (projectileKind()) {
                case WIND_FEATHER -> {
                    // The push follows the flight direction, normalised and scaled: a wind feather
                    // gives 0.28 horizontally plus 0.08 upward, and a stone pellet 0.42 plus 0.15.
                    Vec3 push = this.getDeltaMovement().normalize().scale(0.28D);
                    target.push(push.x, 0.08D, push.z);
                }
                case STONE_PELLET -> {
                    Vec3 push = this.getDeltaMovement().normalize().scale(0.42D);
                    target.push(push.x, 0.15D, push.z);
                }
                case FIRE_FEATHER -> target.igniteForSeconds(3);
            }
        }
        // Runs whether or not damage landed, so a blocked or missed hit still shows its impact and
        // ends the projectile.
        impact(level, result.getLocation());
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (this.level() instanceof ServerLevel level) {
            impact(level, result.getLocation());
        }
        // Outside the ServerLevel check, so a block hit discards on the client as well.
        this.discard();
    }

    private boolean canDamage(LivingEntity target, float damage) {
        Entity owner = this.getOwner();
        Entity source = owner == null ? this : owner;
        // Same policy as the other projectiles: the owner or the projectile itself is the source,
        // and the owner's center or the projectile's position is the origin.
        Vec3 origin = owner == null ? this.position() : owner.getBoundingBox().getCenter();
        return !ForcefieldCenterBehavior.interceptAttackPath(
                source, origin, target.getBoundingBox().getCenter(), damage);
    }

    private void impact(ServerLevel level, Vec3 point) {
        switch (projectileKind()) {
            case WIND_FEATHER -> {
                level.sendParticles(ModParticles.METHOD_QI_WIND.get(),
                        point.x, point.y, point.z, 10, 0.25D, 0.25D, 0.25D, 0.08D);
                level.playSound(null, this.blockPosition(), SoundEvents.BREEZE_SHOOT,
                        SoundSource.HOSTILE, 0.7F, 1.35F);
            }
            case STONE_PELLET -> {
                level.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.DEEPSLATE.defaultBlockState()),
                        point.x, point.y, point.z, 12, 0.24D, 0.24D, 0.24D, 0.08D);
                level.playSound(null, this.blockPosition(), SoundEvents.DEEPSLATE_BREAK,
                        SoundSource.HOSTILE, 0.8F, 0.9F);
            }
            case FIRE_FEATHER -> {
                // Only a bestiary beast owner breaks blocks; other or missing owners skip straight
                // to the effects.
                if (this.getOwner() instanceof CultivationBestiaryBeastEntity owl) {
                    BeastMoveBlockBreaker.breakSphere(level, owl, point, 1.3D, 1.1D, 16, 8.0F);
                }
                level.sendParticles(ParticleTypes.FLAME,
                        point.x, point.y, point.z, 16, 0.35D, 0.18D, 0.35D, 0.06D);
                // create can return null, in which case no patch is spawned and the rest of the
                // impact still plays.
                CultivationBeastFirePatchEntity patch =
                        ModEntities.CULTIVATION_BEAST_FIRE_PATCH.get().create(level);
                if (patch != null) {
                    patch.setPos(point.x, point.y + 0.05D, point.z);
                    // The patch is lifted 0.05 above the hit point and given 20 damage per pulse,
                    // 60 ticks of life and a 1.35 radius, keyed to this projectile's owner.
                    patch.configure(this.getOwner(), 20.0F, 60, 1.35D);
                    level.addFreshEntity(patch);
                }
                level.playSound(null, this.blockPosition(), SoundEvents.FIRECHARGE_USE,
                        SoundSource.HOSTILE, 0.8F, 1.1F);
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saves the kind as its ordinal, read back through the synced value.
        tag.putInt("BestiaryProjectileKind", projectileKind().ordinal());
        tag.putFloat("BestiaryProjectileDamage", entityData.get(DATA_DAMAGE));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(
                DATA_KIND,
                Math.max(0, Math.min(Kind.values().length - 1, tag.getInt("BestiaryProjectileKind"))));
        this.entityData.set(DATA_DAMAGE, Math.max(0.0F, tag.getFloat("BestiaryProjectileDamage")));
        // The item and gravity are not saved under their own keys, so they are derived again from
        // the restored kind, matching configure.
        this.setItem(new ItemStack(itemForKind(projectileKind())));
        this.setNoGravity(projectileKind() != Kind.STONE_PELLET);
    }
}
