/*
 * Places a short-lived, non-colliding marker entity on a living target, in one of two modes. A CUT
 * mark deals one delayed, charge-scaled spell hit to its target and then removes itself. A FATE
 * mark hovers above the target's head and holds a hit count from 1 to 3; reaching 3 starts a
 * one-time final burst, after which the mark is removed. Mode, owner, target and tuning values
 * live in synched entity data so clients can read them, while castId, damageApplied and finalStart
 * are server-side fields kept only through NBT. Every tick re-resolves owner and target by UUID
 * and discards the mark as soon as either is gone.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ElementalSpellVfx;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.Optional;
import java.util.UUID;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SwordTechniqueMarkEntity extends Entity implements DefensePiercingProjectile {
    public enum Mode {
        CUT,
        FATE;

        /**
         * Wraps any id into range with floorMod, so a corrupt or out-of-range ordinal still gives
         * a mode: 2 becomes CUT and -1 becomes FATE.
         */
        static Mode byId(int id) {
            Mode[] values = values();
            return values[Math.floorMod(id, values.length)];
        }
    }

    private static final EntityDataAccessor<Integer> DATA_MODE = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Optional<UUID>> DATA_TARGET = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Float> DATA_ROLL = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BASE_DAMAGE = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_CHARGE = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_SHIELD_MULTIPLIER = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_DAMAGE_DELAY = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HIT_COUNT = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_FINAL = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_SPELL_KIND = SynchedEntityData.defineId(SwordTechniqueMarkEntity.class, EntityDataSerializers.INT);

    /**
     * Server-only value handed in by createFate; it is never synched to clients, only saved and
     * exposed through castId().
     */
    private UUID castId;
    /**
     * Makes the CUT hit one-shot, because tick() would otherwise apply damage again on every tick
     * after the delay.
     */
    private boolean damageApplied;
    /**
     * Tick at which the final burst began, or -1 while that start has yet to be recorded.
     */
    private int finalStart = -1;

    public SwordTechniqueMarkEntity(EntityType<? extends SwordTechniqueMarkEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
        noCulling = true;
    }

    /**
     * Returns null if the entity type cannot create an instance. The mark is configured and
     * positioned but not added to the level. Inputs are clamped: negative damage becomes 0, a
     * negative delay becomes 0, and a shield multiplier below 1 becomes 1.
     */
    public static SwordTechniqueMarkEntity createCut(ServerLevel level, LivingEntity owner, LivingEntity target, SwordTechniqueProjectileEntity.Kind spellKind,
                                                     float baseDamage, float chargeScale, float roll, int damageDelay, float shieldMultiplier) {
        SwordTechniqueMarkEntity mark = ModEntities.SWORD_TECHNIQUE_MARK.get().create(level);
        if (mark == null) {
            return null;
        }
        // The mode has to be set before moveToTarget, because moveToTarget reads mode() to choose
        // the height.
        mark.setMode(Mode.CUT);
        mark.setOwner(owner);
        mark.setTarget(target);
        mark.entityData.set(DATA_SPELL_KIND, spellKind.ordinal());
        mark.entityData.set(DATA_BASE_DAMAGE, Math.max(0.0F, baseDamage));
        mark.entityData.set(DATA_CHARGE, SpellCharge.clamp(chargeScale));
        mark.entityData.set(DATA_ROLL, roll);
        mark.entityData.set(DATA_DAMAGE_DELAY, Math.max(0, damageDelay));
        mark.entityData.set(DATA_SHIELD_MULTIPLIER, Math.max(1.0F, shieldMultiplier));
        mark.moveToTarget(target);
        NpcProfile.markNpcOwnedEffect(mark, owner);
        return mark;
    }

    /**
     * Starts the FATE mark at one hit, leaving its damage fields at their defaults because FATE
     * marks never deal damage themselves.
     */
    public static SwordTechniqueMarkEntity createFate(ServerLevel level, LivingEntity owner, LivingEntity target, UUID castId) {
        SwordTechniqueMarkEntity mark = ModEntities.SWORD_TECHNIQUE_MARK.get().create(level);
        if (mark == null) {
            return null;
        }
        mark.setMode(Mode.FATE);
        mark.setOwner(owner);
        mark.setTarget(target);
        mark.castId = castId;
        mark.entityData.set(DATA_HIT_COUNT, 1);
        mark.moveToTarget(target);
        NpcProfile.markNpcOwnedEffect(mark, owner);
        return mark;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults also apply to a FATE mark, so its charge and shield multiplier read as 1
        // and its spell kind as POKONG_JIANHEN.
        builder.define(DATA_MODE, Mode.CUT.ordinal());
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_TARGET, Optional.empty());
        builder.define(DATA_ROLL, 0.0F);
        builder.define(DATA_BASE_DAMAGE, 0.0F);
        builder.define(DATA_CHARGE, 1.0F);
        builder.define(DATA_SHIELD_MULTIPLIER, 1.0F);
        builder.define(DATA_DAMAGE_DELAY, 0);
        builder.define(DATA_HIT_COUNT, 0);
        builder.define(DATA_FINAL, false);
        builder.define(DATA_SPELL_KIND, SwordTechniqueProjectileEntity.Kind.POKONG_JIANHEN.ordinal());
    }

    private void setMode(Mode mode) {
        entityData.set(DATA_MODE, (mode == null ? Mode.CUT : mode).ordinal());
    }

    public Mode mode() {
        return Mode.byId(entityData.get(DATA_MODE));
    }

    private void setOwner(LivingEntity owner) {
        entityData.set(DATA_OWNER, owner == null ? Optional.empty() : Optional.of(owner.getUUID()));
    }

    private void setTarget(LivingEntity target) {
        entityData.set(DATA_TARGET, target == null ? Optional.empty() : Optional.of(target.getUUID()));
    }

    public float roll() {
        return entityData.get(DATA_ROLL);
    }

    public int hitCount() {
        return entityData.get(DATA_HIT_COUNT);
    }

    public boolean finalBurst() {
        return entityData.get(DATA_FINAL);
    }

    public UUID castId() {
        return castId;
    }

    /**
     * Clamps to 1..3, so 0 becomes 1 and 5 becomes 3. Once DATA_FINAL is set, later lower counts
     * do not clear it.
     */
    public void setHitCount(int hitCount) {
        int resolved = Math.max(1, Math.min(3, hitCount));
        entityData.set(DATA_HIT_COUNT, resolved);
        if (resolved >= 3 && !entityData.get(DATA_FINAL)) {
            entityData.set(DATA_FINAL, true);
            // The start is left unset here. tick() records it on the mark's next tick and emits
            // the burst only when tickCount equals that value, so it fires exactly once.
            finalStart = -1;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Re-asserted on every tick so that the mark stays fixed on its target even if other code
        // changes these flags.
        setNoGravity(true);
        noPhysics = true;

        // All of the behaviour below runs on the server only. Clients just render from the synched
        // data.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }

        LivingEntity owner = resolve(level, DATA_OWNER);
        LivingEntity target = resolve(level, DATA_TARGET);
        // Owner and target are looked up by UUID each tick, so an unloaded or removed entity also
        // ends the mark.
        if (owner == null || target == null || !target.isAlive() || NpcProfile.isOrphanedNpcEffect(this, owner)) {
            discard();
            return;
        }
        NpcProfile.markNpcOwnedEffect(this, owner);
        moveToTarget(target);

        if (mode() == Mode.CUT) {
            // The damage check runs before the lifetime check, so a delay of 7 still lands on the
            // mark's final tick.
            if (!damageApplied && tickCount >= entityData.get(DATA_DAMAGE_DELAY)) {
                damageApplied = true;
                applyDelayedCut(level, owner, target);
            }
            if (tickCount >= 7) {
                discard();
            }
            return;
        }

        if (finalBurst()) {
            // finalStart is -1 until the first tick after the burst was triggered, by setHitCount
            // or from a save written before the burst began. The burst then starts on the current
            // tick and does not get skipped.
            if (finalStart < 0) {
                finalStart = tickCount;
            }
            if (tickCount == finalStart) {
                emitFinalBurst(level, target);
            }
            // With finalStart = 20 the burst is emitted at tick 20 and the mark is discarded at
            // tick 29. The 65-tick limit below no longer applies once the burst has begun.
            if (tickCount - finalStart >= 9) {
                discard();
            }
            return;
        }

        // A FATE mark that never reaches three hits expires after 65 ticks.
        if (tickCount >= 65) {
            discard();
        }
    }

    /**
     * Damage is skipped when base damage is 0, but the particles and sound still play.
     */
    private void applyDelayedCut(ServerLevel level, LivingEntity owner, LivingEntity target) {
        float baseDamage = entityData.get(DATA_BASE_DAMAGE);
        if (baseDamage > 0.0F) {
            // Only POKONG_JIANHEN maps to its own spell id; any other kind is scored as
            // sanjian_zhuiming.
            String spellId = spellKind() == SwordTechniqueProjectileEntity.Kind.POKONG_JIANHEN ? "pokong_jianhen" : "sanjian_zhuiming";
            // Base damage is first scaled by the stored charge through SpellCharge, then passed
            // through SpellDamageHelper with the owner and spell definition.
            float damage = SpellDamageHelper.damage(owner, SpellCharge.damage(baseDamage, entityData.get(DATA_CHARGE)), ModSpells.get(spellId));
            // The mark is the direct source and the owner the cause, so the hit is credited to the
            // owner.
            target.hurt(damageSources().indirectMagic(this, owner), damage);
        }
        level.sendParticles(ModParticles.METHOD_QI_METAL.get(), target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(), 22, 0.34D, 0.38D, 0.34D, 0.13D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(), 16, 0.30D, 0.34D, 0.30D, 0.16D);
        level.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_HIT_GROUND, SoundSource.PLAYERS, 0.85F, 1.85F);
    }

    /**
     * Purely visual: three sword lines, a flash and a burst of metal qi at the target's chest
     * height, with no damage applied here.
     */
    private void emitFinalBurst(ServerLevel level, LivingEntity target) {
        FinalBurstSwordLines.emitThreeSwordLines(level, target.getBoundingBox().getCenter());
        level.sendParticles(ParticleTypes.FLASH, target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(), 2, 0.08D, 0.08D, 0.08D, 0.0D);
        level.sendParticles(ModParticles.METHOD_QI_METAL.get(), target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(), 52, 0.85D, 0.80D, 0.85D, 0.24D);
        level.playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.35F, 1.18F);
    }

    private SwordTechniqueProjectileEntity.Kind spellKind() {
        return SwordTechniqueProjectileEntity.Kind.byId(entityData.get(DATA_SPELL_KIND));
    }

    /**
     * Returns null when the UUID is empty, the entity cannot be found in this level, or it is not
     * a LivingEntity.
     */
    private LivingEntity resolve(ServerLevel level, EntityDataAccessor<Optional<UUID>> accessor) {
        Optional<UUID> uuid = entityData.get(accessor);
        return uuid.isPresent() && level.getEntity(uuid.get()) instanceof LivingEntity living ? living : null;
    }

    private void moveToTarget(LivingEntity target) {
        // For a target at y = 64 with height 1.8, a FATE mark sits at 66.45, above the head, and a
        // CUT mark sits at 64.99, at 55% of the body.
        double y = mode() == Mode.FATE
                ? target.getY() + target.getBbHeight() + 0.65D
                : target.getY() + target.getBbHeight() * 0.55D;
        setPos(target.getX(), y, target.getZ());
    }

    @Override
    public float defenseBypass() {
        // Only CUT marks report a defense bypass, 0.10; FATE marks report none.
        return mode() == Mode.CUT ? 0.10F : 0.0F;
    }

    @Override
    public float shieldDamageMultiplier() {
        // This is 1 unless createCut set a higher value or a save stored one.
        return entityData.get(DATA_SHIELD_MULTIPLIER);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Owner and target are written only when present, and readAdditionalSaveData restores
        // missing ones as empty.
        tag.putInt("Mode", mode().ordinal());
        entityData.get(DATA_OWNER).ifPresent(uuid -> tag.putUUID("Owner", uuid));
        entityData.get(DATA_TARGET).ifPresent(uuid -> tag.putUUID("Target", uuid));
        tag.putFloat("Roll", entityData.get(DATA_ROLL));
        tag.putFloat("BaseDamage", entityData.get(DATA_BASE_DAMAGE));
        tag.putFloat("Charge", entityData.get(DATA_CHARGE));
        tag.putFloat("ShieldMultiplier", entityData.get(DATA_SHIELD_MULTIPLIER));
        tag.putInt("DamageDelay", entityData.get(DATA_DAMAGE_DELAY));
        tag.putInt("HitCount", entityData.get(DATA_HIT_COUNT));
        tag.putBoolean("Final", entityData.get(DATA_FINAL));
        tag.putInt("SpellKind", entityData.get(DATA_SPELL_KIND));
        tag.putBoolean("DamageApplied", damageApplied);
        // Saving the burst start keeps a reloaded mark on the same schedule. A saved -1 makes
        // tick() start the burst on its first tick after loading.
        tag.putInt("FinalStart", finalStart);
        if (castId != null) {
            tag.putUUID("CastId", castId);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setMode(Mode.byId(tag.getInt("Mode")));
        entityData.set(DATA_OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        entityData.set(DATA_TARGET, tag.hasUUID("Target") ? Optional.of(tag.getUUID("Target")) : Optional.empty());
        entityData.set(DATA_ROLL, tag.getFloat("Roll"));
        entityData.set(DATA_BASE_DAMAGE, tag.getFloat("BaseDamage"));
        // Charge and shield multiplier fall back to 1, matching defineSynchedData, when the key is
        // absent. Every other missing key reads as 0 or false.
        entityData.set(DATA_CHARGE, tag.contains("Charge") ? tag.getFloat("Charge") : 1.0F);
        entityData.set(DATA_SHIELD_MULTIPLIER, tag.contains("ShieldMultiplier") ? tag.getFloat("ShieldMultiplier") : 1.0F);
        entityData.set(DATA_DAMAGE_DELAY, tag.getInt("DamageDelay"));
        entityData.set(DATA_HIT_COUNT, tag.getInt("HitCount"));
        entityData.set(DATA_FINAL, tag.getBoolean("Final"));
        entityData.set(DATA_SPELL_KIND, tag.getInt("SpellKind"));
        damageApplied = tag.getBoolean("DamageApplied");
        finalStart = tag.getInt("FinalStart");
        // Restored as null when absent, so a loaded CUT mark keeps a null castId.
        castId = tag.hasUUID("CastId") ? tag.getUUID("CastId") : null;
    }

    private static final class FinalBurstSwordLines {
        private static void emitThreeSwordLines(ServerLevel level, Vec3 center) {
            for (int line = 0; line < 3; line++) {
                double angle = Math.PI * 2.0D * line / 3.0D + 0.35D;
                Vec3 direction = new Vec3(Math.cos(angle), line == 1 ? 0.42D : -0.22D, Math.sin(angle)).normalize();
                ElementalSpellVfx.line(level, center.subtract(direction.scale(1.7D)), center.add(direction.scale(1.7D)),
                        ModParticles.METHOD_QI_METAL.get(), 0.09D);
            }
        }
    }
}
