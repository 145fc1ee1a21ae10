/*
 * Runs one of twelve area techniques as a physics-free, gravity-free entity; a synced kind selects
 * both the server behaviour and the client particle routine. The create method sets the kind,
 * owner, optional marked target, charge scale and a horizontal direction. Synced data carries what
 * clients need for visuals, while the owner and target UUIDs, counters and one-shot flags live in
 * fields that are saved to NBT. Each server tick resolves the owner, discards the entity if the
 * owner is gone or NpcProfile reports it orphaned, and dispatches to the kind's tick method inside
 * a block-breaking source scope. The entity expires once tickCount plus an accumulated life
 * penalty reaches the kind's duration.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ElementalSpellVfx;
import com.example.immortal_cultivation_mod.spell.GangtingTechniques;
import com.example.immortal_cultivation_mod.spell.GangtingXiaokongLu;
import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Implements ForcefieldInterceptable, so forcefield code can ask this area for its owner, its
 * per-tick drift and the barrier damage it deals. Those three answers come from forcefieldOwner,
 * forcefieldMovement and forcefieldBarrierDamage below.
 */
public final class ElementalTechniqueAreaEntity extends Entity implements ForcefieldInterceptable {
    /**
     * Holds the Kind ordinal rather than the enum itself. Reads go through Kind.byId, which wraps
     * any stored integer onto a valid constant, so a bad value never throws.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.defineId(
            ElementalTechniqueAreaEntity.class, EntityDataSerializers.INT);
    /**
     * Only the horizontal X and Z parts of the direction are synced. direction() rebuilds the
     * vector with Y set to zero and normalizes it.
     */
    private static final EntityDataAccessor<Float> DATA_DIRECTION_X = SynchedEntityData.defineId(
            ElementalTechniqueAreaEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Z = SynchedEntityData.defineId(
            ElementalTechniqueAreaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The owner UUID is synced as well as stored in ownerId because clients have no ownerId.
     * forEachVisualTarget reads this value to leave the owner out of client highlights.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER = SynchedEntityData.defineId(
            ElementalTechniqueAreaEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /**
     * Clamped through SpellCharge on both write and read. fullyCharged() tests this value, and
     * SpellCharge.damage scales every damage amount by it.
     */
    private static final EntityDataAccessor<Float> DATA_CHARGE_SCALE = SynchedEntityData.defineId(
            ElementalTechniqueAreaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Clamped to 0..100. The wind-thunder domain treats 100 as its peak and uses 75 and 25 as
     * steps for the wind strength; no other kind reads it.
     */
    private static final EntityDataAccessor<Float> DATA_MOMENTUM_SNAPSHOT = SynchedEntityData.defineId(
            ElementalTechniqueAreaEntity.class, EntityDataSerializers.FLOAT);

    public enum Kind {
        JINGJI_TUSHENG,
        WANTENG_JIAOSHA,
        CHIYAN_LONGJUAN,
        DIYAN_QIANG,
        SHANBENG_YIN,
        CANGLANG_CHONG,
        WULEI_HONGDING,
        BINGZHUI_YU,
        HANYU_FENGDI,
        TIANGUANG_GUANSHA,
        TIANFENG_ZHUI,
        JIUXIAO_FENGLEI_YU;

        /**
         * floorMod wraps out-of-range ids instead of throwing. With twelve constants, -1 maps to
         * the last constant and 12 maps back to the first.
         */
        static Kind byId(int value) {
            Kind[] values = values();
            return values[Math.floorMod(value, values.length)];
        }
    }

    /**
     * UUIDs of targets the wave has already damaged. The wave deals damage once per target per
     * cast, and finishWave gives every UUID in this set a final push.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * Consecutive ticks each target has spent inside the ice prison. A target's count is reset to
     * 0 when it gets frozen, and its entry is dropped on any tick it is not processed inside.
     */
    private final Map<UUID, Integer> insideTicks = new HashMap<>();
    /**
     * The Y position each airborne target had when the wind drop slammed it down. Landing damage
     * is worked out from how far the target fell below this value.
     */
    private final Map<UUID, Double> forcedFallStart = new HashMap<>();
    /**
     * The server-side owner reference, looked up again each tick by resolveOwner. If it is null or
     * the owner can no longer be found, the next server tick discards the area.
     */
    private UUID ownerId;
    /**
     * The marked target. The five-strike lightning follows it, and the earth spear replaces it
     * with whatever it actually launched.
     */
    private UUID targetId;
    /**
     * Extra ticks added to tickCount in the expiry check, so each increase shortens the remaining
     * life. Nearby fire raises it for vines and the ice prison.
     */
    private int lifePenalty;
    /**
     * Running total of blocks the fire tornado has carved. It is checked against the tornado's
     * total limit before each terrain pulse.
     */
    private int terrainBlocksDestroyed;
    /**
     * One-shot guard for kinds whose main strike must happen once: thorns, earth spear, mountain
     * seal, light pillar and wind drop. It is saved so a reload cannot repeat the strike.
     */
    private boolean primaryTriggered;
    /**
     * Set when the earth spear launched its target and a landing hit is still due. It is cleared
     * when that landing tick is handled.
     */
    private boolean targetLifted;

    /**
     * Gravity and physics are disabled here and again on every tick. noCulling keeps the entity
     * rendered even when its own box is off screen, since its visuals reach far outside that box.
     */
    public ElementalTechniqueAreaEntity(EntityType<? extends ElementalTechniqueAreaEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        this.noPhysics = true;
        this.noCulling = true;
    }

    /**
     * Convenience overload that creates the area with charge scale 1.
     */
    public static ElementalTechniqueAreaEntity create(
            ServerLevel level, LivingEntity owner, Kind kind, Vec3 anchor, Vec3 direction,
            LivingEntity target) {
        return create(level, owner, kind, anchor, direction, target, 1f);
    }

    /**
     * Returns null if the entity type cannot be created. The owner must not be null, because its
     * UUID is read straight away. The method does not add the entity to the level; the caller has
     * to do that.
     */
    public static ElementalTechniqueAreaEntity create(
            ServerLevel level, LivingEntity owner, Kind kind, Vec3 anchor, Vec3 direction,
            LivingEntity target, float chargeScale) {
        ElementalTechniqueAreaEntity entity =
                ModEntities.ELEMENTAL_TECHNIQUE_AREA.get().create(level);
        if (entity == null) {
            return null;
        }
        entity.setKind(kind);
        entity.ownerId = owner.getUUID();
        entity.entityData.set(DATA_OWNER, Optional.of(owner.getUUID()));
        entity.targetId = target == null ? null : target.getUUID();
        entity.setChargeScale(chargeScale);
        entity.setDirection(direction);
        // Yaw comes from atan2(-x, z) of the normalized direction. For example, direction (0,0,1)
        // gives 0 degrees and (1,0,0) gives -90. setDirection runs first so this reads the cleaned
        // vector.
        entity.moveTo(anchor.x, anchor.y, anchor.z,
                (float) Math.toDegrees(Math.atan2(-entity.direction().x, entity.direction().z)), 0f);
        // Tags the area as an NPC-owned effect at creation. tick repeats this every tick before
        // the orphan check.
        NpcProfile.markNpcOwnedEffect(entity, owner);
        return entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_KIND, Kind.JINGJI_TUSHENG.ordinal());
        builder.define(DATA_DIRECTION_X, 0f);
        builder.define(DATA_DIRECTION_Z, 1f);
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_CHARGE_SCALE, 1f);
        builder.define(DATA_MOMENTUM_SNAPSHOT, 0f);
    }

    public Kind kind() {
        return Kind.byId(entityData.get(DATA_KIND));
    }

    public void setKind(Kind kind) {
        // A null kind falls back to the first constant, so DATA_KIND always holds a valid ordinal.
        entityData.set(DATA_KIND, (kind == null ? Kind.JINGJI_TUSHENG : kind).ordinal());
    }

    public void setChargeScale(float chargeScale) {
        entityData.set(DATA_CHARGE_SCALE, SpellCharge.clamp(chargeScale));
    }

    public float chargeScale() {
        return SpellCharge.clamp(entityData.get(DATA_CHARGE_SCALE));
    }

    /**
     * This flag chooses the larger radius, damage, duration or particle variant throughout the
     * tick and visual methods.
     */
    public boolean fullyCharged() {
        return SpellCharge.isFull(chargeScale());
    }

    public void setMomentumSnapshot(float momentum) {
        entityData.set(DATA_MOMENTUM_SNAPSHOT, Mth.clamp(momentum, 0f, 100f));
    }

    public float momentumSnapshot() {
        return Mth.clamp(entityData.get(DATA_MOMENTUM_SNAPSHOT), 0f, 100f);
    }

    public Vec3 direction() {
        Vec3 direction = new Vec3(
                entityData.get(DATA_DIRECTION_X),
                0d,
                entityData.get(DATA_DIRECTION_Z));
        // Falls back to +Z when the stored vector is nearly zero. Normalizing again corrects small
        // drift from storing the parts as floats.
        return direction.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : direction.normalize();
    }

    public void setDirection(Vec3 direction) {
        // Drops the Y part before normalizing. For example, (3,5,4) becomes (0.6,0,0.8). A null or
        // purely vertical input becomes (0,0,1).
        Vec3 normalized = direction == null ? Vec3.ZERO : new Vec3(direction.x, 0d, direction.z);
        if (normalized.lengthSqr() < 1e-6) {
            normalized = new Vec3(0, 0, 1);
        }
        normalized = normalized.normalize();
        entityData.set(DATA_DIRECTION_X, (float) normalized.x);
        entityData.set(DATA_DIRECTION_Z, (float) normalized.z);
    }

    /**
     * Only thorns, earth spear and wave have a model item. Every other kind returns
     * ItemStack.EMPTY.
     */
    public ItemStack modelStack() {
        Item item = switch (kind()) {
            case JINGJI_TUSHENG -> ModItems.SPELL_MODEL_THORNS.get();
            case DIYAN_QIANG -> ModItems.SPELL_MODEL_EARTH_SPEAR.get();
            case CANGLANG_CHONG -> ModItems.SPELL_MODEL_WAVE.get();
            default -> null;
        };
        return item == null ? ItemStack.EMPTY : item.getDefaultInstance();
    }

    public float modelScale() {
        return switch (kind()) {
            case JINGJI_TUSHENG -> 2.5f;
            case DIYAN_QIANG -> 2.4f;
            case CANGLANG_CHONG -> 5.0f;
            default -> 1f;
        };
    }

    /**
     * Growth ramps from 0 to 1 over a few ticks of interpolated age. For thorns at age 4.5 it is
     * (4.5-2)/5 = 0.5. The result never drops below 0.02.
     */
    public float modelGrowth(float partialTick) {
        float age = tickCount + partialTick;
        float growth = switch (kind()) {
            case JINGJI_TUSHENG -> clamp01((age - 2f) / 5f);
            case DIYAN_QIANG -> clamp01((age - 2f) / 5f);
            case CANGLANG_CHONG -> clamp01(age / 4f);
            default -> 1f;
        };
        int remaining = duration() - tickCount;
        // Thorns and vines shrink over their last 8 ticks; for example, 4 ticks left multiplies
        // growth by 0.5. The count is taken against duration() alone and does not include
        // lifePenalty.
        if ((kind() == Kind.JINGJI_TUSHENG || kind() == Kind.WANTENG_JIAOSHA)
                && remaining < 8) {
            growth *= clamp01(remaining / 8f);
        }
        return Math.max(0.02f, growth);
    }

    public int visualDuration() {
        return duration();
    }

    /**
     * Raises the model out of the ground. Thorns start 0.9 below and climb 0.18 per tick, reaching
     * 0 at age 5. The earth spear starts 1.8 below and climbs 0.38 per tick, reaching 0 after
     * about 4.7 ticks.
     */
    public double modelYOffset(float partialTick) {
        float age = tickCount + partialTick;
        return switch (kind()) {
            case JINGJI_TUSHENG -> -0.9d + Math.min(0.9d, age * 0.18d);
            case DIYAN_QIANG -> -1.8d + Math.min(1.8d, age * 0.38d);
            default -> 0d;
        };
    }

    @Override
    public Entity forcefieldOwner() {
        return resolveOwner();
    }

    @Override
    public Vec3 forcefieldMovement() {
        // These per-tick steps are the same values tickFireTornado and tickWave pass to setPos, so
        // forcefield code can predict where the area moves next. Stationary kinds report zero.
        return switch (kind()) {
            case CHIYAN_LONGJUAN -> direction().scale(fullyCharged() ? 0.12 : 0.08);
            case CANGLANG_CHONG -> direction().scale(fullyCharged() ? 0.90 : 0.70);
            default -> Vec3.ZERO;
        };
    }

    @Override
    public float forcefieldBarrierDamage() {
        // The base barrier damage is chosen by kind, with 180 for any kind not listed.
        // SpellCharge.damage then scales it by the current charge.
        float base = switch (kind()) {
            case SHANBENG_YIN -> 900f;
            case TIANGUANG_GUANSHA -> 950f;
            case TIANFENG_ZHUI -> 600f;
            case JIUXIAO_FENGLEI_YU -> 650f;
            default -> 180f;
        };
        return SpellCharge.damage(base, chargeScale());
    }

    @Override
    public void tick() {
        super.tick();
        setNoGravity(true);
        noPhysics = true;
        // Clients only draw particles and return early. All damage, movement and expiry run on the
        // server.
        if (level().isClientSide) {
            tickClientVfx();
            return;
        }

        LivingEntity owner = resolveOwner();
        // Discards when the level is not a server level or the owner is missing or dead, so no
        // technique outlives its caster.
        if (!(level() instanceof ServerLevel level) || owner == null || !owner.isAlive()) {
            discard();
            return;
        }
        NpcProfile.markNpcOwnedEffect(this, owner);
        if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
            discard();
            return;
        }

        // Runs the kind's tick inside BlockBreakingSettings.runWithSource, so any block breaking
        // during it is attributed to the owner under the TECHNIQUES category.
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES, owner, () -> {
        switch (kind()) {
            case JINGJI_TUSHENG -> tickThorns(level, owner);
            case WANTENG_JIAOSHA -> tickVines(level, owner);
            case CHIYAN_LONGJUAN -> tickFireTornado(level, owner);
            case DIYAN_QIANG -> tickEarthSpear(level, owner);
            case SHANBENG_YIN -> tickMountainSeal(level, owner);
            case CANGLANG_CHONG -> tickWave(level, owner);
            case WULEI_HONGDING -> tickFiveLightning(level, owner);
            case BINGZHUI_YU -> tickIceRain(level, owner);
            case HANYU_FENGDI -> tickIcePrison(level, owner);
            case TIANGUANG_GUANSHA -> tickLightPillar(level, owner);
            case TIANFENG_ZHUI -> tickWindDrop(level, owner);
            case JIUXIAO_FENGLEI_YU -> tickFengleiDomain(level, owner);
        }
        });

        // Expiry counts lifePenalty as if it were extra ticks. For example, vines with duration
        // 100 and a penalty of 24 end at tick 76. Before the ending particles, the tornado throws
        // its targets and the wave gives its final push.
        if (tickCount + lifePenalty >= duration()) {
            if (kind() == Kind.CHIYAN_LONGJUAN) {
                throwTornadoTargets(level, owner);
            } else if (kind() == Kind.CANGLANG_CHONG) {
                finishWave(level);
            }
            emitEndingVfx(level);
            discard();
        }
    }

    private void tickClientVfx() {
        switch (kind()) {
            case JINGJI_TUSHENG -> clientThornVfx();
            case WANTENG_JIAOSHA -> clientVineVfx();
            case CHIYAN_LONGJUAN -> clientTornadoVfx();
            case DIYAN_QIANG -> clientEarthSpearVfx();
            case SHANBENG_YIN -> clientMountainVfx();
            case CANGLANG_CHONG -> clientWaveVfx();
            case WULEI_HONGDING -> clientLightningVfx();
            case BINGZHUI_YU -> clientIceRainVfx();
            case HANYU_FENGDI -> clientFrozenDomainVfx();
            case TIANGUANG_GUANSHA -> clientLightPillarVfx();
            case TIANFENG_ZHUI -> clientWindDropVfx();
            case JIUXIAO_FENGLEI_YU -> clientFengleiDomainVfx();
        }
    }

    /**
     * Particles gather inward up to tick 6, burst at tick 6 (the tick tickThorns strikes), and
     * afterwards every third tick highlight creatures inside the same radius the server uses.
     */
    private void clientThornVfx() {
        double charge = fullyCharged() ? 1.20 : 1.0;
        if (tickCount <= 6) {
            for (int i = 0; i < 5; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = (0.40 + random.nextDouble() * 1.80) * charge;
                clientParticle(ModParticles.METHOD_QI_WOOD.get(),
                        position().add(Math.cos(a) * r, 0.16, Math.sin(a) * r),
                        new Vec3(-Math.cos(a) * 0.025, -0.07, -Math.sin(a) * 0.025));
            }
        }
        if (tickCount == 6) {
            for (int i = 0; i < 22; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                Vec3 direction = new Vec3(Math.cos(a), 0, Math.sin(a));
                clientParticle(
                        i % 3 == 0 ? ParticleTypes.CRIT : ModParticles.METHOD_QI_WOOD.get(),
                        position().add(0, 0.25, 0),
                        direction.scale(0.10 + random.nextDouble() * 0.09)
                                .add(0, 0.10 + random.nextDouble() * 0.15, 0));
            }
        }
        if (tickCount > 6 && tickCount % 3 == 0) {
            forEachVisualTarget(fullyCharged() ? 3.10 : 2.60, 3.20, target -> {
                double a = random.nextDouble() * Math.PI * 2.0;
                Vec3 edge = target.position().add(
                        Math.cos(a) * 0.34,
                        0.08 + random.nextDouble() * 0.28,
                        Math.sin(a) * 0.34);
                clientParticle(ModParticles.METHOD_QI_WOOD.get(),
                        edge, new Vec3(0, 0.015, 0));
            });
        }
    }

    /**
     * For the first 10 ticks, particles stream toward the centre; the server also waits 10 ticks
     * before pulling. After that, particles swirl around the area and lines connect caught
     * creatures to the centre.
     */
    private void clientVineVfx() {
        double range = fullyCharged() ? 1.20 : 1.0;
        if (tickCount < 10) {
            for (int i = 0; i < 6; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = (1.5 + random.nextDouble() * 3.5) * range;
                Vec3 point = position().add(Math.cos(a) * r, 0.14, Math.sin(a) * r);
                clientParticle(
                        i % 3 == 0 ? ParticleTypes.COMPOSTER : ModParticles.METHOD_QI_WOOD.get(),
                        point,
                        position().add(0, 0.08, 0).subtract(point).normalize().scale(0.065));
            }
            return;
        }
        for (int i = 0; i < 9; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform random number spreads points evenly over the
            // disc instead of crowding them near the centre.
            double r = Math.sqrt(random.nextDouble()) * 4.8 * range;
            Vec3 point = position().add(
                    Math.cos(a) * r,
                    random.nextDouble() * 2.3,
                    Math.sin(a) * r);
            clientParticle(
                    i % 4 == 0 ? ParticleTypes.COMPOSTER : ModParticles.METHOD_QI_WOOD.get(),
                    point,
                    new Vec3(-Math.sin(a), 0.07, Math.cos(a)).scale(0.045));
        }
        if (tickCount % 3 == 0) {
            forEachVisualTarget(fullyCharged() ? 6.0 : 5.0, 4.5, target ->
                    clientLine(
                            target.position().add(0, target.getBbHeight() * 0.45, 0),
                            position().add(0, 0.35, 0),
                            ModParticles.METHOD_QI_WOOD.get(), 0.55));
        }
    }

    /**
     * rise goes from 0 to 1 over 8 ticks, matching the tick when tickFireTornado starts. layers is
     * max(2, ceil(10*rise)); at tick 4, rise is 0.5, giving 5 layers.
     */
    private void clientTornadoVfx() {
        double charge = fullyCharged() ? 1.25 : 1.0;
        double spin = tickCount;
        double rise = Math.min(1.0, tickCount / 8.0);
        int layers = Math.max(2, (int) Math.ceil(10.0 * rise));
        for (int layer = 0; layer < layers; layer++) {
            double y = 0.82 * layer * charge;
            // Each layer sits 0.82 higher and a little wider, which shapes a funnel. The whole
            // funnel is scaled by rise and by the charge factor.
            double radius = (0.75 + layer * 0.82 * 0.27) * rise * charge;
            double a = spin * (0.42 + layer * 0.012) + layer * 0.82
                    + random.nextDouble() * 0.22;
            for (int arm = 0; arm < 4; arm++) {
                double angle = a + arm * Math.PI * 0.5;
                Vec3 point = position().add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                Vec3 tangent = new Vec3(-Math.sin(angle), 0.10, Math.cos(angle))
                        .scale(0.13);
                clientParticle(
                        (layer + arm) % 4 == 0 ? ParticleTypes.FLAME
                                : ModParticles.METHOD_QI_FIRE.get(), point, tangent);
            }
        }
        // Outer particles move toward a point 1.8 above the centre and also drift sideways,
        // showing the inward pull on loose things.
        for (int i = 0; i < 7; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = (3.8 + random.nextDouble() * 2.2) * charge;
            double y = (0.15 + random.nextDouble() * 3.2) * charge;
            Vec3 point = position().add(Math.cos(a) * r, y, Math.sin(a) * r);
            Vec3 inward = position().add(0, 1.8, 0).subtract(point).normalize();
            Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
            clientParticle(
                    i % 3 == 0 ? ParticleTypes.ASH : ModParticles.METHOD_QI_FIRE.get(),
                    point, inward.scale(0.13).add(tangent.scale(0.055)));
        }
        for (int i = 0; i < 3; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = 0.15 + random.nextDouble() * 0.65;
            clientParticle(
                    i == 0 ? ParticleTypes.SMALL_FLAME : ModParticles.METHOD_QI_FIRE.get(),
                    position().add(Math.cos(a) * r,
                            (0.30 + random.nextDouble() * 6.50) * charge,
                            Math.sin(a) * r),
                    new Vec3(-Math.sin(a) * 0.075, 0.08, Math.cos(a) * 0.075));
        }
        if (tickCount % 3 == 0) {
            forEachVisualTarget(fullyCharged() ? 7.5 : 6.0,
                    fullyCharged() ? 10.0 : 9.0,
                    target -> clientLine(
                            target.getBoundingBox().getCenter(),
                            position().add(0, 2.4, 0),
                            ModParticles.METHOD_QI_FIRE.get(), 0.58));
        }
        if (tickCount % 12 == 0) {
            clientShockwave(ModParticles.METHOD_QI_FIRE.get(),
                    1.4, 24, 0.18);
        }
        if (tickCount % 2 == 0) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = 1.5 + random.nextDouble() * 2.4;
            clientParticle(random.nextBoolean() ? ParticleTypes.SMOKE : ParticleTypes.LAVA,
                    position().add(Math.cos(a) * r, 4.0 + random.nextDouble() * 4.2,
                            Math.sin(a) * r),
                    new Vec3(-Math.sin(a) * 0.04, 0.08, Math.cos(a) * 0.04));
        }
        // After the rise-up, a small flame trail is left behind the direction of travel.
        if (tickCount > 8) {
            Vec3 origin = position().subtract(direction().scale(0.55));
            clientParticle(ParticleTypes.FLAME, origin,
                    new Vec3(-direction().x * 0.025, 0.025, -direction().z * 0.025));
        }
    }

    /**
     * Dust builds up for the first 6 ticks, and a burst fires at tick 6, when tickEarthSpear
     * strikes.
     */
    private void clientEarthSpearVfx() {
        if (tickCount < 6) {
            for (int i = 0; i < 4; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = 0.25 + random.nextDouble() * 1.10;
                clientParticle(
                        i % 2 == 0 ? ParticleTypes.POOF : ModParticles.METHOD_QI_EARTH.get(),
                        position().add(Math.cos(a) * r, 0.08, Math.sin(a) * r),
                        new Vec3(0, 0.025, 0));
            }
        } else if (tickCount == 6) {
            for (int i = 0; i < 18; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                Vec3 direction = new Vec3(Math.cos(a), 0, Math.sin(a));
                clientParticle(ModParticles.METHOD_QI_EARTH.get(), position().add(0, 0.15, 0),
                        direction.scale(0.10).add(0, 0.18 + random.nextDouble() * 0.18, 0));
            }
        }
    }

    private void clientMountainVfx() {
        // The build-up lasts 30 or 40 ticks, the same chargeTicks that tickMountainSeal uses.
        // Particles fall from height 7 during the last 6 of those ticks, and two shockwaves fire
        // on the release tick.
        int charge = fullyCharged() ? 40 : 30;
        double visualScale = fullyCharged() ? 4.0 / 3.0 : 1.0;
        if (tickCount < charge) {
            for (int i = 0; i < 5; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double r = Math.sqrt(random.nextDouble()) * 5.8 * visualScale;
                Vec3 p = position().add(Math.cos(a) * r,
                        0.15 + random.nextDouble() * 2.8,
                        Math.sin(a) * r);
                clientParticle(
                        i % 2 == 0 ? ParticleTypes.POOF : ModParticles.METHOD_QI_EARTH.get(),
                        p, new Vec3(0, 0.025 + random.nextDouble() * 0.025, 0));
            }
            if (tickCount >= charge - 6) {
                for (int i = 0; i < 6; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = random.nextDouble() * 4.0 * visualScale;
                    clientParticle(ParticleTypes.POOF,
                            position().add(Math.cos(a) * r, 7.0, Math.sin(a) * r),
                            new Vec3(0, -0.35, 0));
                }
            }
        } else if (tickCount == charge) {
            clientShockwave(ModParticles.METHOD_QI_EARTH.get(), 0.6, 36, 0.28);
            clientShockwave(ParticleTypes.POOF, 0.9, 40, 0.34);
        }
    }

    private void clientWaveVfx() {
        // side is the direction turned 90 degrees horizontally. Thirteen columns (s from -6 to 6)
        // spaced 0.55 apart give a half-width of 3.3, or about 4.24 when fully charged. The
        // server's lateral hit limit is 3.5 or 4.5.
        Vec3 side = new Vec3(-direction().z, 0, direction().x);
        double visualScale = fullyCharged() ? 4.5 / 3.5 : 1.0;
        for (int s = -6; s <= 6; s++) {
            double edge = Math.abs(s) / 6.0;
            Vec3 p = position()
                    .add(side.scale(s * 0.55 * visualScale))
                    .add(direction().scale(0.10 + random.nextDouble() * 0.30))
                    .add(0, 0.45 + random.nextDouble() * (3.8 - edge * 0.65), 0);
            clientParticle(s % 3 == 0 ? ParticleTypes.SPLASH : ModParticles.METHOD_QI_WATER.get(), p,
                    direction().scale(0.11)
                            .add(side.scale(s * 0.003))
                            .add(0, 0.055, 0));
            // Even columns add a crest particle about 4.5 high to form the top of the wave.
            if ((s & 1) == 0) {
                double height = 4.55 - edge * 0.45 + random.nextDouble() * 0.35;
                clientParticle(s % 4 == 0 ? ParticleTypes.CLOUD : ParticleTypes.SPLASH,
                        position()
                                .add(side.scale(s * 0.55 * visualScale))
                                .add(direction().scale(0.42))
                                .add(0, height, 0),
                    direction().scale(0.14)
                        .add(side.scale(s * 0.006))
                        .add(0, 0.025, 0));
            }
        }
        if ((tickCount & 1) == 0) {
            for (int edge = -1; edge <= 1; edge += 2) {
                clientParticle(ParticleTypes.SPLASH,
                        position().add(side.scale(edge * 3.55 * visualScale)).add(0, 0.65, 0),
                        direction().scale(0.12).add(side.scale(edge * 0.16))
                                .add(0, 0.10, 0));
            }
            clientParticle(ParticleTypes.FALLING_WATER,
                    position().subtract(direction().scale(1.25)).add(0, 0.14, 0),
                    new Vec3(0, -0.01, 0));
        }
    }

    private void clientLightningVfx() {
        // The ring turns by 0.18 radians each tick. Until the first strike at tick 16, a column of
        // particles up to 8.5 high marks the target.
        clientRing(position().add(0, 0.08, 0), ModParticles.METHOD_QI_THUNDER.get(),
                fullyCharged() ? 2.85 : 1.85, 18, tickCount * 0.18);
        if (tickCount < 16) {
            clientLine(position().add(0, 0.2, 0),
                    position().add(0, 8.5, 0),
                    ModParticles.METHOD_QI_THUNDER.get(), 0.62);
            if ((tickCount & 1) == 0) {
                clientParticle(ParticleTypes.LARGE_SMOKE,
                        position().add((random.nextDouble() - 0.5) * 2.8,
                                7.0 + random.nextDouble() * 2.0,
                                (random.nextDouble() - 0.5) * 2.8),
                        new Vec3(0, 0.015, 0));
            }
        }
        // These strike ticks must match the array in tickFiveLightning, so the client burst plays
        // on the same tick the server strikes.
        for (int strike : java.util.List.of(16, 27, 38, 49, 60)) {
            if (tickCount == strike) {
                for (int i = 0; i < 34; i++) {
                    double y = random.nextDouble() * 11.0;
                    double sway = (random.nextDouble() - 0.5) * (0.18 + y * 0.025);
                    clientParticle(
                            i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK
                                    : ModParticles.METHOD_QI_THUNDER.get(),
                            position().add(sway, y, (random.nextDouble() - 0.5) * 0.35),
                            Vec3.ZERO);
                }
                clientShockwave(ParticleTypes.ELECTRIC_SPARK, 0.35, 26, 0.20);
                break;
            }
        }
    }

    private void clientIceRainVfx() {
        for (int i = 0; i < 5; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = Math.sqrt(random.nextDouble())
                    * (fullyCharged() ? 5.0 : 4.0);
            Vec3 point = position().add(Math.cos(a) * r,
                    5.5 + random.nextDouble() * 1.8, Math.sin(a) * r);
            clientParticle(
                    i % 3 == 0 ? ParticleTypes.SNOWFLAKE : ModParticles.METHOD_QI_ICE.get(),
                    point, new Vec3(0, -0.025, 0));
        }
    }

    /**
     * Uses the same radius as tickIcePrison, so the floor particles and target snowflakes match
     * the area that actually slows creatures.
     */
    private void clientFrozenDomainVfx() {
        double radius = fullyCharged() ? 9.0 : 7.0;
        for (int i = 0; i < 7; i++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double r = Math.sqrt(random.nextDouble()) * (radius - 0.10);
            Vec3 point = position().add(Math.cos(a) * r,
                    0.08 + random.nextDouble() * 0.35, Math.sin(a) * r);
            clientParticle(
                    i % 3 == 0 ? ParticleTypes.SNOWFLAKE : ModParticles.METHOD_QI_ICE.get(),
                    point, new Vec3(0, 0.008, 0));
        }
        if (tickCount % 3 == 0) {
            forEachVisualTarget(radius, 4.0, target ->
                    clientParticle(ParticleTypes.SNOWFLAKE,
                            target.position().add(
                                    (random.nextDouble() - 0.5) * target.getBbWidth(),
                                    random.nextDouble() * target.getBbHeight() * 0.7,
                                    (random.nextDouble() - 0.5) * target.getBbWidth()),
                            new Vec3(0, -0.015, 0)));
        }
    }

    private void clientLightPillarVfx() {
        // The build-up time of 20 or 30 ticks matches tickLightPillar's chargeTicks. After it,
        // particles fall down a 24-block-high column.
        int charge = fullyCharged() ? 30 : 20;
        if (tickCount < charge) {
            for (int i = 0; i < 5; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = (0.20 + random.nextDouble() * 1.80)
                        * (fullyCharged() ? 1.50 : 1.0);
                clientParticle(ModParticles.METHOD_QI_LIGHT.get(),
                        position().add(Math.cos(a) * r, random.nextDouble() * 2.2,
                                Math.sin(a) * r),
                        new Vec3(-Math.cos(a) * 0.015, 0.055, -Math.sin(a) * 0.015));
            }
        } else {
            for (int i = 0; i < 14; i++) {
                double y = random.nextDouble() * 24.0;
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = random.nextDouble() * (fullyCharged() ? 2.7 : 1.7);
                clientParticle(
                        i % 4 == 0 ? ParticleTypes.END_ROD : ModParticles.METHOD_QI_LIGHT.get(),
                        position().add(Math.cos(a) * r, y, Math.sin(a) * r),
                        new Vec3(0, -0.32, 0));
            }
        }
    }

    private void clientWindDropVfx() {
        // Ground wind builds up until tick 20. At tick 20, the tick tickWindDrop strikes,
        // particles fall and shockwaves play. Some dust lingers until tick 42.
        double charge = fullyCharged() ? 1.40 : 1.0;
        if (tickCount < 20) {
            for (int i = 0; i < 6; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = Math.sqrt(random.nextDouble()) * 4.8 * charge;
                Vec3 p = position().add(Math.cos(a) * r, 0.10, Math.sin(a) * r);
                clientParticle(
                        i % 2 == 0 ? ParticleTypes.CLOUD : ModParticles.METHOD_QI_WIND.get(),
                        p,
                        new Vec3(-Math.sin(a) * 0.035, 0.10 + random.nextDouble() * 0.08, Math.cos(a) * 0.035));
            }
        } else if (tickCount == 20) {
            for (int i = 0; i < 34; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double r = Math.sqrt(random.nextDouble()) * 4.8 * charge;
                clientParticle(
                        i % 3 == 0 ? ParticleTypes.CLOUD : ModParticles.METHOD_QI_WIND.get(),
                        position().add(Math.cos(a) * r, 8.0 + random.nextDouble() * 3.0, Math.sin(a) * r),
                        new Vec3(0, -0.62, 0));
            }
            clientShockwave(ModParticles.METHOD_QI_WIND.get(), 0.50, 36, 0.34);
            clientShockwave(ParticleTypes.CLOUD, 0.80, 32, 0.28);
        } else if (tickCount < 42 && tickCount % 2 == 0) {
            clientParticle(ParticleTypes.CLOUD,
                    position().add((random.nextDouble() - 0.5) * 7.0 * charge, 0.15,
                            (random.nextDouble() - 0.5) * 7.0 * charge),
                    new Vec3(0, 0.015, 0));
        }
    }

    private void clientFengleiDomainVfx() {
        // Uses the same radius, strike interval and final tick 160 as the server domain. Peak
        // momentum widens the radius from 10 to 12 and halves the interval from 20 to 10.
        double radius = momentumSnapshot() >= 100f ? 12.0 : 10.0;
        double angle = tickCount * 0.18;
        if (tickCount % 2 == 0) {
            clientRing(position().add(0, 0.10, 0), ModParticles.METHOD_QI_WIND.get(),
                    radius, 38, angle);
            clientRing(position().add(0, 0.13, 0), ModParticles.METHOD_QI_THUNDER.get(),
                    radius * 0.58, 24, -angle * 1.35);
        }
        for (int i = 0; i < 8; i++) {
            double rotation = angle * (1.0 + i * 0.025)
                    + Math.PI * 2.0 * i / 8.0;
            double distance = radius * (0.22 + (i % 4) * 0.19);
            // Each spiral particle's height cycles through 0.25 to 7.75 as tickCount grows, and
            // the i*1.37 term staggers the eight particles.
            double height = 0.25 + ((i * 1.37 + tickCount * 0.12) % 7.5);
            Vec3 point = position().add(Math.cos(rotation) * distance, height,
                    Math.sin(rotation) * distance);
            Vec3 inward = position().add(0, 2.1, 0).subtract(point).normalize().scale(0.07);
            Vec3 tangent = new Vec3(-Math.sin(rotation), 0.04, Math.cos(rotation)).scale(0.07);
            clientParticle(
                    i % 3 == 0 ? ModParticles.METHOD_QI_THUNDER.get()
                            : ModParticles.METHOD_QI_WIND.get(),
                    point, inward.add(tangent));
        }
        for (int i = 0; i < 3; i++) {
            double rotation = random.nextDouble() * Math.PI * 2.0;
            double distance = Math.sqrt(random.nextDouble()) * radius;
            clientParticle(i == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.CLOUD,
                    position().add(Math.cos(rotation) * distance,
                            7.0 + random.nextDouble() * 3.0,
                            Math.sin(rotation) * distance),
                    new Vec3(-Math.sin(rotation) * 0.025, -0.015, Math.cos(rotation) * 0.025));
        }
        int interval = momentumSnapshot() >= 100f ? 10 : 20;
        if (tickCount % interval == 0) {
            double rotation = random.nextDouble() * Math.PI * 2.0;
            double distance = Math.sqrt(random.nextDouble()) * radius * 0.82;
            Vec3 ground = position().add(Math.cos(rotation) * distance, 0.15,
                    Math.sin(rotation) * distance);
            Vec3 top = ground.add(0, 11.0, 0);
            clientLine(top, ground, ParticleTypes.ELECTRIC_SPARK, 0.34);
            clientLine(top.add(0.18, 0, -0.12), ground,
                    ModParticles.METHOD_QI_THUNDER.get(), 0.48);
        }
        if (tickCount == 160) {
            clientShockwave(ModParticles.METHOD_QI_WIND.get(), 0.70, 52, 0.44);
            clientShockwave(ModParticles.METHOD_QI_THUNDER.get(), 1.00, 44, 0.36);
        }
    }

    private void clientParticle(ParticleOptions particle, Vec3 position, Vec3 velocity) {
        level().addParticle(particle, position.x, position.y, position.z,
                velocity.x, velocity.y, velocity.z);
    }

    /**
     * Zero-length lines are skipped because normalizing a zero vector is undefined. Otherwise a
     * particle is placed every step along the line. For example, a line of length 8.3 with step
     * 0.62 gets 14 particles.
     */
    private void clientLine(Vec3 start, Vec3 end, ParticleOptions particle, double step) {
        Vec3 difference = end.subtract(start);
        double length = difference.length();
        if (length < 1e-5) {
            return;
        }
        Vec3 direction = difference.normalize();
        for (double distance = 0; distance <= length; distance += step) {
            clientParticle(particle, start.add(direction.scale(distance)), Vec3.ZERO);
        }
    }

    /**
     * Places count particles evenly around a circle, rotated by angle. Callers pass a value that
     * grows with tickCount to make the ring spin.
     */
    private void clientRing(Vec3 center, ParticleOptions particle, double radius, int count, double angle) {
        for (int i = 0; i < count; i++) {
            double value = angle + Math.PI * 2.0 * i / count;
            clientParticle(particle, center.add(Math.cos(value) * radius, 0,
                    Math.sin(value) * radius), Vec3.ZERO);
        }
    }

    /**
     * Places one particle per evenly spaced angle on a ring of startRadius around the entity, each
     * moving outward at speed, so the ring expands.
     */
    private void clientShockwave(ParticleOptions particle, double startRadius, int ringCount, double speed) {
        for (int i = 0; i < ringCount; i++) {
            double angle = Math.PI * 2.0 * i / ringCount;
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            clientParticle(particle, position().add(direction.scale(startRadius))
                            .add(0, 0.12, 0),
                    direction.scale(speed));
        }
    }

    /**
     * This runs on the client, so it reads the owner from synced data. It selects candidates with
     * a box and then keeps only those inside the horizontal circle. If no owner is synced,
     * equals(null) is false and nobody is left out.
     */
    private void forEachVisualTarget(double horizontalRadius, double verticalRadius,
            java.util.function.Consumer<LivingEntity> action) {
        UUID owner = entityData.get(DATA_OWNER).orElse(null);
        AABB box = new AABB(position(), position())
                .inflate(horizontalRadius, verticalRadius, horizontalRadius);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.isAlive()
                        && !entity.getUUID().equals(owner)
                        && horizontalDistance(entity.position(), position())
                        <= horizontalRadius)) {
            action.accept(target);
        }
    }

    private void tickThorns(ServerLevel level, LivingEntity owner) {
        // Strikes once, on the first server tick at or after tick 6. primaryTriggered stops any
        // later tick from hitting again.
        if (primaryTriggered || tickCount < 6) {
            return;
        }
        primaryTriggered = true;
        double radius = fullyCharged() ? 3.0 : 2.5;
        AABB box = new AABB(position(), position()).inflate(radius, 3.2, radius);
        for (LivingEntity target : enemies(level, owner, box)) {
            // The box reaches 3.2 above, but creatures more than 3.0 above the area are skipped,
            // trimming the top of the hit region.
            if (target.getY() > getY() + 3.0) {
                continue;
            }
            if (damage(owner, target, 40f, "jingji_tusheng")) {
                target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW,
                        fullyCharged() ? 60 : 40, fullyCharged() ? 29 : 19, false, true, true));
                target.push(0, fullyCharged() ? 0.62 : 0.42, 0);
            }
        }
        SpellImpactParticles.wood(level, position());
    }

    private void tickVines(ServerLevel level, LivingEntity owner) {
        // The companion vine entities are checked on tick 1 and then every 20 ticks, so any that
        // go missing are replaced.
        if (tickCount == 1 || tickCount % 20 == 0) {
            ensureWantengVines(level);
        }
        if (tickCount < 10) {
            return;
        }
        double radius = fullyCharged() ? 6.0 : 5.0;
        for (LivingEntity target : radialEnemies(level, owner, radius, 4.5)) {
            // On every 20th tick this call deals 90 damage, and a target that takes no damage is
            // skipped. On the other ticks, only creatures behind a forcefield are skipped.
            if (!permitsContinuousEffect(owner, target, 90f, "wanteng_jiaosha")) {
                continue;
            }
            target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW,
                    8, fullyCharged() ? 69 : 59, false, false, true));
            Vec3 inward = position().subtract(target.position());
            // Within about 0.45 blocks of the centre (0.2 is the squared length), the pull is
            // skipped because normalizing a near-zero vector would give a meaningless direction.
            if (inward.lengthSqr() > 0.20) {
                Vec3 pull = inward.normalize().scale(fullyCharged() ? 0.14 : 0.10);
                // Vertical pull is kept at -0.02 or higher, so being pulled toward a centre below
                // the target does not drive it into the ground.
                target.push(pull.x, Math.max(-0.02, pull.y), pull.z);
            }
            if (tickCount % 20 == 0) {
                level.sendParticles(ModParticles.METHOD_QI_WOOD.get(),
                        target.getX(), target.getY() + 0.35, target.getZ(),
                        8, 0.22, 0.30, 0.22, 0.045);
            }
        }
        weakenFromNearbyFire(level, radius);
    }

    private void ensureWantengVines(ServerLevel level) {
        // Six slots, one per vineIndex; vineIndex must be in 0..5 or the array access fails. A
        // second vine with the same index is discarded, and every empty slot gets a new vine.
        boolean[] has = new boolean[6];
        for (WantengVineEntity vine : level.getEntitiesOfClass(WantengVineEntity.class,
                getBoundingBox().inflate(8.0, 7.0, 8.0),
                candidate -> candidate.belongsTo(getUUID()))) {
            int index = vine.vineIndex();
            if (has[index]) {
                vine.discard();
            } else {
                has[index] = true;
            }
        }
        for (int i = 0; i < has.length; i++) {
            if (!has[i]) {
                WantengVineEntity vine = WantengVineEntity.create(level, this, i);
                if (vine != null) {
                    level.addFreshEntity(vine);
                }
            }
        }
    }

    private void tickFireTornado(ServerLevel level, LivingEntity owner) {
        // The tornado does nothing for the first 8 ticks, the same rise-up the client shows. After
        // that it moves 0.08 or 0.12 blocks along its direction each tick before looking for
        // targets.
        if (tickCount < 8) {
            return;
        }
        double coreRadius = fullyCharged() ? 5.0 : 4.0;
        double pullRadius = fullyCharged() ? 7.5 : 6.0;
        double height = fullyCharged() ? 10.0 : 8.0;
        Vec3 before = position();
        setPos(before.add(direction().scale(fullyCharged() ? 0.12 : 0.08)));
        for (LivingEntity target : radialEnemies(level, owner, pullRadius, height)) {
            double horizontal = horizontalDistance(target.position(), position());
            boolean inDamagingCore = horizontal <= coreRadius;
            // Creatures in the core go through permitsContinuousEffect, which deals 180 damage
            // every 20 ticks. Creatures in the outer pull ring take no damage and are skipped only
            // if a forcefield blocks the path.
            boolean blocked = inDamagingCore
                    ? !permitsContinuousEffect(owner, target, 180f, "chiyan_longjuan")
                    : ForcefieldCenterBehavior.interceptAttackPath(owner,
                            position().add(0, 2.5, 0),
                            target.getBoundingBox().getCenter(), 1f);
            if (blocked) {
                continue;
            }
            pullLivingIntoTornado(target, horizontal, pullRadius);
            if (inDamagingCore && tickCount % 20 == 0) {
                target.igniteForSeconds(2f);
                level.sendParticles(ModParticles.METHOD_QI_FIRE.get(),
                        target.getX(), target.getY() + target.getBbHeight() * 0.5,
                        target.getZ(), 12, 0.30, 0.45, 0.30, 0.08);
            }
        }
        pullLooseTornadoEntities(level, owner);
        // Terrain pulses run every 4 ticks counted from tick 8, that is at ticks 8, 12, 16 and so
        // on.
        if ((tickCount - 8) % 4 == 0) {
            destroyTornadoTerrain(level, owner, height);
        }
        if (tickCount % 4 == 0) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 1.0 + random.nextDouble() * 2.8;
            level.sendParticles(ModParticles.METHOD_QI_FIRE.get(),
                    getX() + Math.cos(a) * r, getY() + 0.30 + random.nextDouble() * 6.8,
                    getZ() + Math.sin(a) * r, 3, 0.08, 0.18, 0.08, 0.035);
        }
        // lifeDamage 4 adds 4 life penalty per tick to any vine or ice prison area within the core
        // radius plus 0.5.
        damageFireSensitiveAreas(level, position(), coreRadius + 0.5, 4);
    }

    /**
     * strength is 1 at the centre and 0 at the pull radius. For example, at 3 blocks with radius
     * 6, strength is 0.5, pull is 0.26 and swirl is 0.0825. Targets are nudged toward 2.6 above
     * the base, with lift and correction clamped.
     */
    private void pullLivingIntoTornado(LivingEntity target, double horizontal, double radius) {
        Vec3 inward = position().subtract(target.position());
        inward = new Vec3(inward.x, 0, inward.z);
        if (inward.lengthSqr() < 1e-4) {
            // A target exactly at the centre has no inward direction, so the tornado's travel
            // direction is used instead.
            inward = direction();
        } else {
            inward = inward.normalize();
        }
        double strength = 1.0 - Math.min(1.0, horizontal / radius);
        double charge = fullyCharged() ? 1.35 : 1.0;
        double pull = (0.18 + strength * 0.16) * charge;
        Vec3 swirl = new Vec3(-inward.z, 0, inward.x).scale(
                (0.055 + strength * 0.055) * charge);
        double targetY = position().y + 2.6;
        double verticalCorrection = Mth.clamp(
                (targetY - target.getBoundingBox().getCenter().y) * 0.025,
                -0.035, 0.075);
        double lift = (target.onGround() ? 0.10 : 0.045) + strength * 0.055;
        target.push(inward.x * pull + swirl.x,
                lift + verticalCorrection,
                inward.z * pull + swirl.z);
        // hurtMarked makes the server send the changed velocity to the client; without it, players
        // would not feel the push.
        target.hurtMarked = true;
    }

    /**
     * Pulls items, experience orbs and projectiles not owned by the caster. Their old velocity is
     * scaled by 0.82 before the force is added, so they settle into orbit instead of speeding up
     * without limit.
     */
    private void pullLooseTornadoEntities(ServerLevel level, LivingEntity owner) {
        double radius = fullyCharged() ? 7.5 : 6.0;
        double height = fullyCharged() ? 10.0 : 9.0;
        for (Entity entity : level.getEntities(this,
                getBoundingBox().inflate(radius, height, radius),
                candidate -> candidate != owner && (candidate instanceof ItemEntity
                        || candidate instanceof ExperienceOrb
                        || candidate instanceof Projectile))) {
            Vec3 toward = position().add(0, 2.2, 0).subtract(entity.getBoundingBox().getCenter());
            Vec3 horizontal = new Vec3(toward.x, 0, toward.z);
            double distance = horizontal.length();
            // Anything outside the radius or almost on the axis is skipped, which also keeps the
            // division by distance away from zero.
            if (distance > radius || distance < 1e-4) {
                continue;
            }
            horizontal = horizontal.scale(1.0 / distance);
            Vec3 tangent = new Vec3(-horizontal.z, 0, horizontal.x);
            double strength = 1.0 - distance / radius;
            double charge = fullyCharged() ? 1.35 : 1.0;
            Vec3 force = horizontal.scale((0.12 + strength * 0.10) * charge)
                    .add(tangent.scale((0.04 + strength * 0.035) * charge))
                    .add(0, Mth.clamp(toward.y * 0.018, -0.03, 0.08), 0);
            entity.setDeltaMovement(entity.getDeltaMovement().scale(0.82).add(force));
            entity.hasImpulse = true;
        }
    }

    /**
     * Runs once, on the expiry tick, and flings caught creatures outward and upward. Targets
     * behind a forcefield are left alone.
     */
    private void throwTornadoTargets(ServerLevel level, LivingEntity owner) {
        double radius = fullyCharged() ? 5.5 : 4.5;
        for (LivingEntity target : radialEnemies(level, owner, radius,
                fullyCharged() ? 10.0 : 8.0)) {
            if (ForcefieldCenterBehavior.interceptAttackPath(owner,
                    position().add(0, 2.5, 0), target.getBoundingBox().getCenter(), 1f)) {
                continue;
            }
            Vec3 outward = target.position().subtract(position());
            outward = new Vec3(outward.x, 0, outward.z);
            // A target almost on the axis (closer than 0.1 blocks) is thrown along the tornado's
            // direction instead.
            if (outward.lengthSqr() < 0.01) {
                outward = direction();
            }
            outward = outward.normalize();
            double charge = fullyCharged() ? 1.65 : 1.25;
            target.push(outward.x * charge,
                    fullyCharged() ? 0.75 : 0.55, outward.z * charge);
        }
    }

    private void tickEarthSpear(ServerLevel level, LivingEntity owner) {
        // At tick 6 the spear picks the marked target if it is within 2.5 blocks (6.25 is 2.5
        // squared). Otherwise it takes the first enemy within 1.5 blocks horizontally. On a hit it
        // launches the target and records it for the landing strike.
        if (!primaryTriggered && tickCount >= 6) {
            primaryTriggered = true;
            LivingEntity marked = resolveTarget();
            LivingEntity target = marked != null && marked.distanceToSqr(this) <= 6.25
                    ? marked
                    : radialEnemies(level, owner, 1.5, 3.0).stream().findFirst().orElse(null);
            if (target != null && damage(owner, target, 55f, "diyan_qiang")) {
                target.setDeltaMovement(target.getDeltaMovement().x,
                        fullyCharged() ? 1.05 : 0.82,
                        target.getDeltaMovement().z);
                target.hurtMarked = true;
                targetId = target.getUUID();
                targetLifted = true;
            }
            SpellImpactParticles.earth(level, position());
        }
        LivingEntity target = resolveTarget();
        // Requiring tickCount above 7 gives the launched target at least one tick to leave the
        // ground before onGround is checked. Once it lands, a second hit of 20 or 40 is attempted,
        // and targetLifted is cleared whether or not that hit lands.
        if (targetLifted && target != null && tickCount > 7 && target.onGround()) {
            if (damage(owner, target, fullyCharged() ? 40f : 20f, "diyan_qiang")) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        level.getBlockState(target.blockPosition().below())),
                        target.getX(), target.getY(), target.getZ(),
                        18, 0.35, 0.18, 0.35, 0.12);
                SpellImpactParticles.shockRing(level, target.position().add(0, 0.08, 0),
                        ParticleTypes.POOF, 0.8, 20, 0.10);
            }
            targetLifted = false;
        }
    }

    private void tickMountainSeal(ServerLevel level, LivingEntity owner) {
        // The companion seal entity is checked on tick 1 and every 10 ticks, so there is always
        // one while the seal charges.
        if (tickCount == 1 || tickCount % 10 == 0) {
            ensureShanbengSeal(level);
        }
        int chargeTicks = fullyCharged() ? 40 : 30;
        if (tickCount < chargeTicks) {
            // While charging, a stone sound plays every 6 ticks with pitch rising as 0.55 plus
            // 0.012 per tick.
            if (tickCount % 6 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.STONE_PLACE,
                        SoundSource.PLAYERS, 0.7f, 0.55f + tickCount * 0.012f);
            }
            return;
        }
        if (primaryTriggered) {
            return;
        }
        primaryTriggered = true;
        double radius = fullyCharged() ? 8.0 : 6.0;
        for (LivingEntity target : radialEnemies(level, owner, radius, 10.0)) {
            double distance = horizontalDistance(target.position(), position());
            // Damage falls off with distance but never below 30 percent: 900*max(0.3, 1-0.7*d/r).
            // For example, d=3 and r=6 gives 585. Grounded targets take 1.5 or 1.75 times that, so
            // 877.5 when not fully charged.
            float amount = (float) (900.0 * Math.max(0.30, 1.0 - 0.70 * distance / radius));
            if (target.onGround()) {
                amount *= fullyCharged() ? 1.75f : 1.50f;
            }
            if (damage(owner, target, amount, "shanbeng_yin")) {
                target.setDeltaMovement(
                        target.getDeltaMovement().x * 0.20,
                        Math.min(fullyCharged() ? -1.80 : -1.20,
                                target.getDeltaMovement().y),
                        target.getDeltaMovement().z * 0.20);
                target.hurtMarked = true;
            }
        }
        destroyMountainBlocks(level, owner);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 0.5,
                getZ(), 2, 1.0, 0.5, 1.0, 0.0);
        SpellImpactParticles.earth(level, position());
        SpellImpactParticles.shockRing(level, position().add(0, 0.12, 0),
                ModParticles.METHOD_QI_EARTH.get(), 1.1, 40, 0.30);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.5f, 0.55f);
    }

    private void ensureShanbengSeal(ServerLevel level) {
        // Keeps exactly one seal owned by this area: extra seals are discarded, and one is created
        // if none is found.
        boolean found = false;
        for (ShanbengSealEntity seal : level.getEntitiesOfClass(ShanbengSealEntity.class,
                getBoundingBox().inflate(10, 14, 10), candidate -> candidate.belongsTo(getUUID()))) {
            if (found) {
                seal.discard();
            } else {
                found = true;
            }
        }
        if (!found) {
            ShanbengSealEntity seal = ShanbengSealEntity.create(level, this);
            if (seal != null) {
                level.addFreshEntity(seal);
            }
        }
    }

    private void destroyMountainBlocks(ServerLevel level, LivingEntity owner) {
        int destroyed = destroyCraterTerrain(level, owner, position(),
                fullyCharged() ? 10.5 : 8.0,
                fullyCharged() ? 10 : 7,
                fullyCharged() ? 14 : 11,
                fullyCharged() ? 85f : 55f,
                fullyCharged() ? 0.86 : 0.76,
                fullyCharged() ? 3200 : 1600);
        emitTerrainRupture(level, position(), destroyed,
                ModParticles.METHOD_QI_EARTH.get(),
                Blocks.DEEPSLATE.defaultBlockState());
    }

    private void destroyTornadoTerrain(ServerLevel level, LivingEntity owner, double height) {
        // Each pulse may break at most 220 blocks, or 360 when fully charged. The cast as a whole
        // may break at most 2000, or 3600 when fully charged. remaining is what is left of that
        // total.
        int totalLimit = fullyCharged() ? 3600 : 2000;
        int remaining = totalLimit - terrainBlocksDestroyed;
        if (remaining <= 0 || !terrainDamageAllowed(level, owner)) {
            return;
        }
        BlockPos origin = blockPosition();
        int maximumHeight = Mth.ceil(height);
        int width = fullyCharged() ? 6 : 5;
        int pulseBudget = Math.min(remaining, fullyCharged() ? 360 : 220);
        Vec3 center = position();
        boolean strongTornado = fullyCharged();
        AABB searchBox = new AABB(
                center.x - width, center.y - 1.0, center.z - width,
                center.x + width, center.y + maximumHeight, center.z + width);
        int destroyed = SpellDestruction.area(level, owner, searchBox,
                center, pulseBudget, strongTornado ? 68f : 44f, position -> {
            // The funnel widens with height. When not fully charged, the radius goes from 2.8 at
            // the base to 4.2 at the top. The wobble factor ranges from about 0.68 to 1.04, giving
            // ragged edges.
            double heightRatio = Mth.clamp((position.getY() + 0.5 - center.y)
                    / Math.max(1.0, height), 0.0, 1.0);
            double funnelRadius = (strongTornado ? 3.5 : 2.8)
                    + heightRatio * (strongTornado ? 1.8 : 1.4);
            double dx = position.getX() + 0.5 - center.x;
            double dz = position.getZ() + 0.5 - center.z;
            double wobble = 0.86 + 0.10 * Math.sin(dx * 1.9
                    + position.getY() * 0.4) + 0.08 * Math.cos(dz * 2.3);
            return dx * dx + dz * dz < funnelRadius * funnelRadius * wobble * wobble;
        }, null, destroyedCount -> terrainBlocksDestroyed -= pulseBudget - destroyedCount);
        terrainBlocksDestroyed += destroyed;
        if (destroyed > 0) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.BLACKSTONE.defaultBlockState()),
                    getX(), getY() + Math.min(3.0, height * 0.35), getZ(),
                    Math.min(70, 12 + destroyed / 3), fullyCharged() ? 2.4 : 1.8,
                    fullyCharged() ? 3.8 : 2.8, fullyCharged() ? 2.4 : 1.8, 0.30);
        }
    }

    private int destroyCraterTerrain(ServerLevel level, LivingEntity owner, Vec3 center,
            double radius, int downDepth, int upHeight, float maxHardness,
            double carveChance, int remainingBudget) {
        if (!terrainDamageAllowed(level, owner) || remainingBudget <= 0) {
            return 0;
        }
        // A new seed is drawn for each call, so repeated craters fracture differently while one
        // crater keeps the same pattern across all its blocks.
        long seed = level.random.nextLong();
        AABB region = new AABB(center.x - radius, center.y - downDepth,
                center.z - radius, center.x + radius, center.y + upHeight,
                center.z + radius);
        return SpellDestruction.area(level, owner, region, center,
                remainingBudget, maxHardness, position ->
                        SpellDestruction.fractured(position, center, radius,
                                position.getY() + 0.5 < center.y
                                        ? Math.max(1, downDepth)
                                        : Math.max(1, upHeight),
                                seed), null);
    }

    /**
     * Carves a tall, narrow column around the centre. Its edge wobbles with height, between about
     * 0.70 and 1.06 times the width.
     */
    private int destroyLightColumnTerrain(ServerLevel level, LivingEntity owner, Vec3 center) {
        if (!terrainDamageAllowed(level, owner)) {
            return 0;
        }
        double width = fullyCharged() ? 4.5 : 3.25;
        int downDepth = fullyCharged() ? 26 : 18;
        int upHeight = fullyCharged() ? 72 : 48;
        AABB region = new AABB(center.x - width, center.y - downDepth,
                center.z - width, center.x + width, center.y + upHeight,
                center.z + width);
        return SpellDestruction.area(level, owner, region, center,
                fullyCharged() ? 3600 : 1800, fullyCharged() ? 95f : 60f,
                position -> {
            double dx = position.getX() + 0.5 - center.x;
            double dz = position.getZ() + 0.5 - center.z;
            double edge = 0.88 + 0.10 * Math.sin(dx * 1.7 + position.getY() * 0.3)
                    + 0.08 * Math.sin(dz * 2.1);
            return dx * dx + dz * dz < width * width * edge * edge;
        }, null);
    }

    private boolean terrainDamageAllowed(ServerLevel level, LivingEntity owner) {
        // Needs the TECHNIQUES category enabled for this owner. Players then break blocks whatever
        // the mob-griefing rule says; any other owner also needs that rule on.
        return BlockBreakingSettings.enabled(owner, BlockBreakingSettings.Category.TECHNIQUES)
                && (owner instanceof Player || level.getGameRules()
                        .getBoolean(GameRules.RULE_MOBGRIEFING));
    }

    private void emitTerrainRupture(ServerLevel level, Vec3 center, int destroyed,
            ParticleOptions qiParticle, BlockState blockState) {
        // Plays nothing when no blocks were broken. Particle counts grow with the number broken
        // and are capped. For example, 1000 blocks gives 220 debris, 100 qi particles and 3
        // explosion emitters.
        if (destroyed <= 0) {
            return;
        }
        int debris = Math.min(220, 30 + destroyed / 5);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, blockState),
                center.x, center.y + 0.8, center.z, debris, 3.8, 2.8, 3.8, 0.48);
        level.sendParticles(qiParticle, center.x, center.y + 0.35, center.z,
                Math.min(100, 18 + destroyed / 12), 3.4, 1.0, 3.4, 0.26);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 0.5,
                center.z, Math.min(4, 1 + destroyed / 500), 1.0, 0.5, 1.0, 0.0);
    }

    private void tickWave(ServerLevel level, LivingEntity owner) {
        Vec3 direction = direction();
        // The wave moves before it searches, so hits are tested against where it is this tick.
        setPos(position().add(direction.scale(fullyCharged() ? 0.90 : 0.70)));
        Vec3 side = new Vec3(-direction.z, 0, direction.x);
        AABB box = new AABB(position(), position())
                .inflate(fullyCharged() ? 5.0 : 4.0, 2.4, fullyCharged() ? 5.0 : 4.0);
        for (LivingEntity target : enemies(level, owner, box)) {
            Vec3 offset = target.position().subtract(position());
            double forward = offset.dot(direction);
            double lateral = Math.abs(offset.dot(side));
            // Only a thin slab counts as hit: within 1.35 blocks ahead of or behind the front, and
            // within 3.5 or 4.5 blocks to either side.
            if (Math.abs(forward) > 1.35 || lateral > (fullyCharged() ? 4.5 : 3.5)) {
                continue;
            }
            // Damage happens only the first time add succeeds. If that hurt fails, the UUID is
            // removed again so a later tick can retry. Targets already in the set skip damage but
            // are still soaked, extinguished and carried along.
            if (hitEntities.add(target.getUUID()) && !damage(owner, target, 180f, "canglang_chong")) {
                hitEntities.remove(target.getUUID());
                continue;
            }
            HanlanNingyuanJing.applyDampFromWater(owner, target, 180);
            target.clearFire();
            double push = fullyCharged() ? 0.95 : 0.72;
            target.setDeltaMovement(direction.x * push,
                    fullyCharged() ? 0.18 : 0.12, direction.z * push);
            target.hurtMarked = true;
        }
        // Fire blocks are removed only inside this tick's search box, and only when terrain damage
        // is allowed.
        extinguishFireBlocks(level, box);
    }

    private void finishWave(ServerLevel level) {
        Vec3 direction = direction();
        // Gives every creature the wave damaged during its run one stronger final push along the
        // wave's direction, provided it is still alive and loaded.
        for (UUID uuid : hitEntities) {
            if (level.getEntity(uuid) instanceof LivingEntity target && target.isAlive()) {
                double push = fullyCharged() ? 1.75 : 1.35;
                target.setDeltaMovement(direction.x * push,
                        fullyCharged() ? 0.50 : 0.38, direction.z * push);
                target.hurtMarked = true;
            }
        }
        SpellImpactParticles.water(level, position());
    }

    private void tickFiveLightning(ServerLevel level, LivingEntity owner) {
        LivingEntity target = resolveTarget();
        // This kind needs a living target; once the target is gone the area is discarded, and no
        // expiry effects are played.
        if (target == null || !target.isAlive()) {
            discard();
            return;
        }
        // Moves onto the target every tick, so later strikes land wherever the target has gone.
        setPos(target.getX(), target.getY(), target.getZ());
        int[] strikes = {16, 27, 38, 49, 60};
        for (int i = 0; i < strikes.length; i++) {
            if (tickCount == strikes[i]) {
                strikeLightning(level, owner, target, i);
                break;
            }
        }
    }

    private void strikeLightning(ServerLevel level, LivingEntity owner, LivingEntity marked, int index) {
        Vec3 center = marked.position();
        // Offsets each bolt along a spiral whose radius is the strike index times 0.055 blocks.
        // The last strike lands 0.22 blocks off centre.
        double angle = index * 2.17;
        Vec3 lightningCenter = center.add(
                Math.cos(angle) * index * 0.055,
                0,
                Math.sin(angle) * index * 0.055);
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(lightningCenter.x, lightningCenter.y, lightningCenter.z);
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        double radius = fullyCharged() ? 3.0 : 2.0;
        for (LivingEntity target : radialEnemiesAt(level, owner, center, radius, 5.0)) {
            float amount = 240f;
            if (target == marked) {
                // Only the marked target gets the bonus, which grows with each strike. On the
                // fifth strike (index 4) when fully charged, the multiplier is 1.6, so 240 becomes
                // 384 before charge scaling.
                amount *= 1f + index * (fullyCharged() ? 0.15f : 0.10f);
            }
            // The spell helper is called here directly instead of through damage(), so the
            // chain-lightning call receives the exact amount that was dealt.
            amount = SpellDamageHelper.damage(owner, SpellCharge.damage(amount, chargeScale()),
                    ModSpells.get("wulei_hongding"));
            if (target.hurt(damageSources().indirectMagic(this, owner), amount)) {
                GangtingXiaokongLu.maybeChainLightning(owner, target, amount);
            }
        }
        level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(), center.x,
                center.y + 1.0, center.z, 32, 0.9, 1.2, 0.9, 0.20);
        SpellImpactParticles.lightning(level, center.add(0, 0.15, 0));
        // The fifth strike (index 4) digs a much larger, deeper crater with a bigger budget than
        // the first four, and only that strike shows the rupture particles and converging lines.
        int destroyed = destroyCraterTerrain(level, owner, center,
                        index == 4 ? fullyCharged() ? 5.5 : 4.0
                                : fullyCharged() ? 3.0 : 2.2,
                        index == 4 ? fullyCharged() ? 4 : 3
                                : fullyCharged() ? 2 : 1,
                        index == 4 ? fullyCharged() ? 6 : 4
                                : fullyCharged() ? 3 : 2,
                        index == 4 ? (fullyCharged() ? 65f : 40f)
                                : (fullyCharged() ? 30f : 18f),
                        index == 4 ? (fullyCharged() ? 0.90 : 0.80)
                                : (fullyCharged() ? 0.80 : 0.70),
                        index == 4 ? (fullyCharged() ? 550 : 300)
                                : (fullyCharged() ? 120 : 70));
        if (index == 4) {
            emitTerrainRupture(level, center, destroyed, ModParticles.METHOD_QI_THUNDER.get(),
                    Blocks.DEEPSLATE.defaultBlockState());
        }
        if (index == 4) {
            for (int i = 0; i < 4; i++) {
                double a = Math.PI * 2.0 * i / 4.0 + 0.45;
                Vec3 start = center.add(Math.cos(a) * 3.2, 10.0 + (i & 1), Math.sin(a) * 3.2);
                ElementalSpellVfx.line(level, start, center.add(0, 0.8, 0),
                        i % 2 == 0 ? ParticleTypes.ELECTRIC_SPARK
                                : ModParticles.METHOD_QI_THUNDER.get(), 0.24);
            }
            level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 0.8,
                    center.z, 3, 0.28, 0.50, 0.28, 0.0);
            SpellImpactParticles.shockRing(level, center.add(0, 0.12, 0),
                    ModParticles.METHOD_QI_THUNDER.get(), 0.55, 36, 0.30);
        }
    }

    private void tickIceRain(ServerLevel level, LivingEntity owner) {
        // One spike is spawned on every fourth tick from 4 to 32, which is 8 spikes. Each appears
        // 8 blocks above a random point in the disc and falls at 2.1 blocks per tick.
        if (tickCount < 4 || tickCount > 32 || tickCount % 4 != 0) {
            return;
        }
        double angle = random.nextDouble() * Math.PI * 2;
        double radius = Math.sqrt(random.nextDouble()) * (fullyCharged() ? 5.0 : 4.0);
        Vec3 spawn = position().add(Math.cos(angle) * radius, 8.0, Math.sin(angle) * radius);
        ElementalTechniqueProjectileEntity spike = new ElementalTechniqueProjectileEntity(level, owner,
                ElementalTechniqueProjectileEntity.Kind.BINGZHUI_YU);
        spike.setPos(spawn.x, spawn.y, spawn.z);
        spike.setDeltaMovement(0, -2.1, 0);
        spike.setChargeScale(chargeScale());
        level.addFreshEntity(spike);
    }

    private void tickIcePrison(ServerLevel level, LivingEntity owner) {
        Set<UUID> inside = new HashSet<>();
        double radius = fullyCharged() ? 9.0 : 7.0;
        for (LivingEntity target : radialEnemies(level, owner, radius, 4.0)) {
            if (!permitsContinuousEffect(owner, target, 100f, "hanyu_fengdi")) {
                continue;
            }
            inside.add(target.getUUID());
            // merge adds one tick to the target's running count, starting at 1 for a new entry.
            int ticks = insideTicks.merge(target.getUUID(), 1, Integer::sum);
            // A target counts as damp only if the owner has the HanlanNingyuanJing method and the
            // target is either damp or standing in water. Damp targets get stronger slowness and
            // freeze sooner.
            boolean damp = HanlanNingyuanJing.hasMethod(owner)
                    && (HanlanNingyuanJing.isDamp(target)
                    || HanlanNingyuanJing.isStandingInWater(target));
            target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW,
                    8, damp ? 59 : fullyCharged() ? 49 : 34, false, false, true));
            // Ticks needed before freezing: 30 when standing in water, 50 when damp, otherwise 60
            // when fully charged and 80 when not.
            int threshold = damp ? HanlanNingyuanJing.isStandingInWater(target) ? 30 : 50
                    : fullyCharged() ? 60 : 80;
            // No new freeze is applied while one is active. When a freeze is applied, the count
            // restarts at 0, so freezing repeats on a cycle while the target stays inside.
            if (ticks >= threshold && !target.hasEffect(ModEffects.FROZEN)) {
                target.addEffect(new MobEffectInstance(ModEffects.FROZEN,
                        fullyCharged() ? 30 : 20, 0, false, true, true));
                insideTicks.put(target.getUUID(), 0);
                level.sendParticles(ModParticles.METHOD_QI_ICE.get(),
                        target.getX(), target.getY() + target.getBbHeight() * 0.5,
                        target.getZ(), 34, target.getBbWidth() * 0.65,
                        target.getBbHeight() * 0.55, target.getBbWidth() * 0.65, 0.045);
                level.sendParticles(ParticleTypes.SNOWFLAKE,
                        target.getX(), target.getY() + target.getBbHeight() * 0.5,
                        target.getZ(), 22, target.getBbWidth() * 0.55,
                        target.getBbHeight() * 0.50, target.getBbWidth() * 0.55, 0.055);
            }
        }
        // Any target not processed this tick, whether it left the area or was blocked on this
        // tick, loses its count and starts again from zero.
        insideTicks.keySet().removeIf(uuid -> !inside.contains(uuid));
        weakenFromNearbyFire(level, radius);
    }

    private void tickLightPillar(ServerLevel level, LivingEntity owner) {
        int chargeTicks = fullyCharged() ? 30 : 20;
        if (tickCount < chargeTicks) {
            return;
        }
        if (!primaryTriggered) {
            primaryTriggered = true;
            double radius = fullyCharged() ? 3.0 : 2.0;
            // The box runs from the lowest to the highest build height, so creatures at any
            // altitude inside the circle are hit.
            AABB box = new AABB(getX() - radius, level.getMinBuildHeight(), getZ() - radius,
                    getX() + radius, level.getMaxBuildHeight(), getZ() + radius);
            for (LivingEntity target : enemies(level, owner, box)) {
                if (horizontalDistance(target.position(), position()) > radius) {
                    continue;
                }
                // Targets that isDark accepts take 950 times 1.25, or 1.5 when fully charged,
                // which is 1187.5 or 1425 before charge scaling. The smoke and light burst plays
                // only when such a target was actually hurt.
                float amount = isDark(target) ? 950f * (fullyCharged() ? 1.50f : 1.25f) : 950f;
                if (damage(owner, target, amount, "tianguang_guansha") && isDark(target)) {
                    level.sendParticles(ParticleTypes.LARGE_SMOKE,
                            target.getX(), target.getY() + target.getBbHeight() * 0.5,
                            target.getZ(), 22, target.getBbWidth() * 0.55,
                            target.getBbHeight() * 0.45, target.getBbWidth() * 0.55, 0.05);
                    level.sendParticles(ModParticles.METHOD_QI_LIGHT.get(),
                            target.getX(), target.getY() + target.getBbHeight() * 0.5,
                            target.getZ(), 20, target.getBbWidth() * 0.50,
                            target.getBbHeight() * 0.42, target.getBbWidth() * 0.50, 0.08);
                }
            }
            int destroyed = destroyLightColumnTerrain(level, owner, position());
            emitTerrainRupture(level, position(), destroyed,
                    ModParticles.METHOD_QI_LIGHT.get(),
                    Blocks.QUARTZ_BLOCK.defaultBlockState());
            level.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 1.3f, 1.55f);
        }
    }

    private void tickWindDrop(ServerLevel level, LivingEntity owner) {
        if (tickCount < 20) {
            return;
        }
        if (!primaryTriggered) {
            primaryTriggered = true;
            double radius = fullyCharged() ? 7.0 : 5.0;
            for (LivingEntity target : radialEnemies(level, owner, radius, 12.0)) {
                // A target counts as airborne if it is off the ground or more than 1.5 blocks
                // above the area. Airborne targets are slammed down and tracked; grounded ones are
                // dazed and stopped if the effect took hold.
                boolean airborne = !target.onGround() || target.getY() > getY() + 1.5;
                if (!damage(owner, target, 600f, "tianfeng_zhui")) {
                    continue;
                }
                if (airborne) {
                    forcedFallStart.put(target.getUUID(), target.getY());
                    target.setDeltaMovement(target.getDeltaMovement().x * 0.15,
                            fullyCharged() ? -3.20 : -2.40,
                            target.getDeltaMovement().z * 0.15);
                } else {
                    boolean applied = target.addEffect(new MobEffectInstance(ModEffects.DAZE,
                            fullyCharged() ? 24 : 12, 0, false, true, true), owner);
                    if (applied) {
                        target.setDeltaMovement(Vec3.ZERO);
                    }
                }
                target.hurtMarked = true;
            }
            int destroyed = destroyCraterTerrain(level, owner, position(),
                    fullyCharged() ? 9.5 : 7.0,
                    fullyCharged() ? 9 : 6,
                    fullyCharged() ? 14 : 10,
                    fullyCharged() ? 90f : 60f,
                    fullyCharged() ? 0.88 : 0.78,
                    fullyCharged() ? 3200 : 1600);
            emitTerrainRupture(level, position(), destroyed,
                    ModParticles.METHOD_QI_WIND.get(), Blocks.STONE.defaultBlockState());
        }
        // Runs every tick after the strike. An entry is dropped when its target is gone, or when
        // the target lands and its fall damage is applied. Landing damage is 30 per block fallen,
        // capped at 300 or 600; 8 blocks gives 240.
        forcedFallStart.entrySet().removeIf(entry -> {
            Entity entity = level.getEntity(entry.getKey());
            if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
                return true;
            }
            if (!target.onGround()) {
                return false;
            }
            float maximum = fullyCharged() ? 600f : 300f;
            float amount = (float) Math.min(
                    maximum, Math.max(0.0, entry.getValue() - target.getY()) * 30.0);
            if (amount > 0f) {
                damage(owner, target, amount, "tianfeng_zhui");
                SpellImpactParticles.wind(level, target.position());
            }
            return true;
        });
    }

    private void tickFengleiDomain(ServerLevel level, LivingEntity owner) {
        boolean peak = momentumSnapshot() >= 100f;
        double radius = peak ? 12.0 : 10.0;
        // Wind strength steps up with momentum: 1.0 below 25, 1.10 from 25, 1.22 from 75 and 1.35
        // at 100.
        double windScale = momentumSnapshot() >= 100f ? 1.35
                : momentumSnapshot() >= 75f ? 1.22
                : momentumSnapshot() >= 25f ? 1.10 : 1.0;
        Vec3 center = position().add(0, 1.0, 0);
        for (LivingEntity target : radialEnemies(level, owner, radius, 8.0)) {
            Vec3 eye = target.getBoundingBox().getCenter();
            if (CenterEffectSupport.isForcefieldRouteBlocked(owner, center, eye)) {
                continue;
            }
            Vec3 horizontal = position().subtract(target.position());
            horizontal = new Vec3(horizontal.x, 0d, horizontal.z);
            // The distance is floored at 0.35 so the inward direction stays defined and small
            // distances do not produce huge values. For example, distance 5 in radius 10 gives
            // proximity 0.5 and pull 0.0875 times the wind scale.
            double distance = Math.max(0.35, horizontal.length());
            Vec3 inward = horizontal.scale(1.0 / distance);
            Vec3 tangent = new Vec3(-inward.z, 0d, inward.x);
            double proximity = 1.0 - Math.min(1.0, distance / radius);
            double pull = (0.055 + proximity * 0.065) * windScale;
            Vec3 velocity = target.getDeltaMovement();
            // Airborne targets are also pushed down each tick, harder at peak. Old velocity is
            // scaled by 0.92, so the pull settles instead of growing without limit.
            double yAdjust = target.onGround() ? 0d : (peak ? -0.095 : -0.060);
            target.setDeltaMovement(velocity.scale(0.92)
                    .add(inward.scale(pull)).add(tangent.scale(0.018))
                    .add(0, yAdjust, 0));
            target.hurtMarked = true;
            target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW,
                    8, peak ? 24 : 14, false, false, true));
        }
        AABB projectileBox = new AABB(position(), position()).inflate(radius, 9.0, radius);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                projectileBox, Entity::isAlive)) {
            Entity projectileOwner = projectile.getOwner();
            // Skips the caster's own projectiles and those shot by creatures that are not combat
            // enemies. Projectiles with no owner or a non-living owner are bent.
            if (projectileOwner == owner || projectileOwner instanceof LivingEntity living
                    && !NpcProfile.isCombatEnemy(owner, living)) {
                continue;
            }
            if (CenterEffectSupport.isForcefieldRouteBlocked(owner, center,
                    projectile.getBoundingBox().getCenter())) {
                continue;
            }
            Vec3 inward = position().subtract(projectile.position());
            inward = new Vec3(inward.x, 0d, inward.z);
            if (inward.lengthSqr() < 1e-5) {
                continue;
            }
            inward = inward.normalize();
            Vec3 tangent = new Vec3(-inward.z, 0d, inward.x)
                    .scale((peak ? 0.085 : 0.055) * windScale);
            Vec3 velocity = projectile.getDeltaMovement();
            projectile.setDeltaMovement(velocity.scale(peak ? 0.90 : 0.94)
                    .add(inward.scale(0.025)).add(tangent).add(0, -0.018, 0));
            projectile.hasImpulse = true;
        }
        int interval = peak ? 10 : 20;
        // Strikes land on ticks that are multiples of the interval, but only before tick 160. Tick
        // 160 is reserved for finishFengleiDomain.
        if (tickCount % interval == 0 && tickCount < 160) {
            strikeFenglei(level, owner, radius, peak);
        }
        // At peak momentum, one thunder gust is released at tick 20.
        if (peak && tickCount == 20) {
            GangtingTechniques.thunderGust(level, owner, position().add(0, 0.2, 0),
                    radius, 0.52, 80f);
        }
        // With no life penalty, this tick is also the one where expiry discards the area, so the
        // finale plays just before the ending particles.
        if (tickCount == 160) {
            finishFengleiDomain(level, owner, radius, peak);
        }
    }

    private void strikeFenglei(ServerLevel level, LivingEntity owner, double radius, boolean peak) {
        java.util.List<LivingEntity> targets = new ArrayList<>(
                radialEnemies(level, owner, radius, 10.0));
        // Strikes a random enemy within the radius. With no enemies, it strikes a random point in
        // a square of 1.5 times the radius around the centre.
        LivingEntity marked = targets.isEmpty() ? null : targets.get(random.nextInt(targets.size()));
        Vec3 center = marked == null
                ? position().add((random.nextDouble() - 0.5) * radius * 1.5,
                0, (random.nextDouble() - 0.5) * radius * 1.5)
                : marked.position();
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(center.x, center.y, center.z);
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        ElementalSpellVfx.line(level, center.add(0, 13, 0), center.add(0, 0.25, 0),
                ModParticles.METHOD_QI_THUNDER.get(), 0.32);
        ElementalSpellVfx.line(level, center.add(0.35, 11.5, -0.20), center.add(0, 0.25, 0),
                ParticleTypes.ELECTRIC_SPARK, 0.26);
        for (LivingEntity target : radialEnemiesAt(level, owner, center, peak ? 2.4 : 1.8, 5.5)) {
            float barrierDamage = SpellCharge.damage(260f, chargeScale());
            // The forcefield check uses the real charge-scaled 260 as barrier damage, so a barrier
            // absorbs the strike instead of only flagging it.
            if (ForcefieldCenterBehavior.interceptAttackPath(owner, position().add(0, 1, 0),
                    target.getBoundingBox().getCenter(), barrierDamage)) {
                continue;
            }
            float damage = GangtingTechniques.damageWithSnapshot(owner, 260f,
                    "jiuxiao_fenglei_yu", chargeScale(), momentumSnapshot());
            // Only a successful hit applies slowness and the push, which is upward on the ground
            // and downward in the air.
            if (target.hurt(damageSources().indirectMagic(this, owner), damage)) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        24, 1, false, true, true));
                target.push(0, target.onGround() ? 0.18 : -0.25, 0);
            }
        }
        level.sendParticles(ModParticles.METHOD_QI_WIND.get(), center.x, center.y + 0.22,
                center.z, 22, 0.90, 0.18, 0.90, 0.16);
        level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(), center.x, center.y + 0.55,
                center.z, 28, 0.70, 0.75, 0.70, 0.20);
        level.playSound(null, BlockPos.containing(center), SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.PLAYERS, 0.85f, peak ? 1.30f : 1.12f);
    }

    private void finishFengleiDomain(ServerLevel level, LivingEntity owner, double radius, boolean peak) {
        // At peak, the closing gust reaches 1.25 times the radius and creatures within 4 blocks
        // take 700 charge-scaled damage. Below peak, only the rings, flash and sound play.
        double clearanceRadius = peak ? radius * 1.25 : radius;
        Vec3 center = position().add(0, 0.25, 0);
        if (peak) {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(position().x, position().y, position().z);
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
            ElementalSpellVfx.line(level, center.add(0, 16, 0), center,
                    ModParticles.METHOD_QI_THUNDER.get(), 0.26);
            ElementalSpellVfx.line(level, center.add(-0.35, 14, 0.25), center,
                    ParticleTypes.ELECTRIC_SPARK, 0.22);
            for (LivingEntity target : radialEnemies(level, owner, 4.0, 8.0)) {
                float barrierDamage = SpellCharge.damage(700f, chargeScale());
                if (ForcefieldCenterBehavior.interceptAttackPath(owner, center,
                        target.getBoundingBox().getCenter(), barrierDamage)) {
                    continue;
                }
                float damage = GangtingTechniques.damageWithSnapshot(owner, 700f,
                        "jiuxiao_fenglei_yu", chargeScale(), momentumSnapshot());
                target.hurt(damageSources().indirectMagic(this, owner), damage);
            }
            GangtingTechniques.thunderGust(level, owner, center, clearanceRadius,
                    1.05, 0f);
        }
        SpellImpactParticles.shockRing(level, center,
                ModParticles.METHOD_QI_WIND.get(), 1.0, 64, 0.46);
        SpellImpactParticles.shockRing(level, center,
                ModParticles.METHOD_QI_THUNDER.get(), 1.4, 52, 0.38);
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 1.0, center.z,
                peak ? 5 : 2, 1.0, 1.2, 1.0, 0.0);
        level.playSound(null, blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 1.5f, 0.72f);
    }

    private void weakenFromNearbyFire(ServerLevel level, double radius) {
        // Checks every 5 ticks. Any burning creature in the box, or any fire block in a cube up to
        // 7 blocks wide and from 1 below to 2 above, costs 12 ticks of life. For example, vines
        // with duration 100 lose 12 ticks on each check that finds fire.
        if (tickCount % 5 != 0) {
            return;
        }
        AABB box = new AABB(position(), position()).inflate(radius, 3.0, radius);
        boolean nearFire = level.getEntitiesOfClass(LivingEntity.class, box,
                Entity::isOnFire).isEmpty() == false;
        BlockPos center = blockPosition();
        int range = Math.min(7, (int) Math.ceil(radius));
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-range, -1, -range), center.offset(range, 2, range))) {
            if (level.getBlockState(pos).is(BlockTags.FIRE)) {
                nearFire = true;
                break;
            }
        }
        if (nearFire) {
            lifePenalty += 12;
        }
    }

    private void emitEndingVfx(ServerLevel level) {
        // Ending particles by kind. Mountain seal, wave, five-strike lightning and ice rain have
        // no case here and end without them.
        switch (kind()) {
            case JINGJI_TUSHENG -> {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.OAK_LOG.defaultBlockState()),
                        getX(), getY() + 0.35, getZ(), 18, 0.75, 0.35, 0.75, 0.06);
                level.sendParticles(ModParticles.METHOD_QI_WOOD.get(), getX(), getY() + 0.35,
                        getZ(), 12, 0.65, 0.28, 0.65, 0.035);
            }
            case WANTENG_JIAOSHA -> {
                SpellImpactParticles.shockRing(level, position().add(0, 0.15, 0),
                        ModParticles.METHOD_QI_WOOD.get(), 1.0, 36, 0.22);
                level.sendParticles(ParticleTypes.COMPOSTER, getX(), getY() + 0.80,
                        getZ(), 30, 3.4, 0.80, 3.4, 0.04);
            }
            case CHIYAN_LONGJUAN -> SpellImpactParticles.fireExplosion(level,
                    position(), 4.0);
            case DIYAN_QIANG -> level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.DRIPSTONE_BLOCK.defaultBlockState()),
                    getX(), getY() + 0.7, getZ(), 22, 0.45, 0.75, 0.45, 0.08);
            case HANYU_FENGDI -> {
                SpellImpactParticles.shockRing(level, position().add(0, 0.10, 0),
                        ModParticles.METHOD_QI_ICE.get(), 1.0, 42, 0.26);
                level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 0.18,
                        getZ(), 45, 4.8, 0.22, 4.8, 0.07);
            }
            case TIANGUANG_GUANSHA -> {
                SpellImpactParticles.shockRing(level, position().add(0, 0.10, 0),
                        ModParticles.METHOD_QI_LIGHT.get(), 0.8, 32, 0.23);
                level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.20,
                        getZ(), 24, 1.5, 0.25, 1.5, 0.05);
            }
            case TIANFENG_ZHUI -> SpellImpactParticles.shockRing(level,
                    position().add(0, 0.10, 0), ModParticles.METHOD_QI_WIND.get(),
                    1.0, 34, 0.20);
            case JIUXIAO_FENGLEI_YU -> {
                level.sendParticles(ModParticles.METHOD_QI_WIND.get(), getX(),
                        getY() + 0.5, getZ(), 42, 4.0, 1.2, 4.0, 0.18);
                level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(), getX(),
                        getY() + 0.8, getZ(), 36, 3.2, 1.5, 3.2, 0.20);
            }
            default -> {
            }
        }
    }

    /**
     * Lets fire effects elsewhere weaken water- and wood-type areas. It first passes the call to
     * MethodTechniqueAreaEntity, then adds at least 1 life penalty to every vine or ice prison
     * area inside the box.
     */
    public static void damageFireSensitiveAreas(ServerLevel level, Vec3 center,
            double radius, int lifeDamage) {
        MethodTechniqueAreaEntity.damageFireSensitiveAreas(level, center, radius, lifeDamage);
        AABB box = new AABB(center, center).inflate(radius);
        for (ElementalTechniqueAreaEntity entity : level.getEntitiesOfClass(
                ElementalTechniqueAreaEntity.class, box,
                candidate -> candidate.kind() == Kind.WANTENG_JIAOSHA
                        || candidate.kind() == Kind.HANYU_FENGDI)) {
            entity.lifePenalty += Math.max(1, lifeDamage);
            level.sendParticles(ParticleTypes.SMOKE, entity.getX(), entity.getY() + 0.4,
                    entity.getZ(), 16, 0.7, 0.35, 0.7, 0.06);
        }
    }

    /**
     * Runs only if the owner can still be found and terrain damage is allowed. It then breaks each
     * fire block in the box on behalf of the owner.
     */
    private void extinguishFireBlocks(ServerLevel level, AABB box) {
        LivingEntity owner = resolveOwner();
        if (owner == null || !terrainDamageAllowed(level, owner)) {
            return;
        }
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (level.getBlockState(pos).is(BlockTags.FIRE)) {
                SpellDestruction.breakBlock(level, pos, false, owner);
            }
        }
    }

    private void ringParticles(ServerLevel level, ParticleOptions particle,
            double radius, int count, double speed) {
        ringParticlesAt(level, position(), particle, radius, count, speed);
    }

    private void ringParticlesAt(ServerLevel level, Vec3 base,
            ParticleOptions particle, double radius, int count, double speed) {
        if (tickCount % 2 != 0) {
            return;
        }
        double angleOffset = tickCount * 0.13;
        for (int i = 0; i < count; i++) {
            double angle = angleOffset + Math.PI * 2.0 * i / count;
            level.sendParticles(particle,
                    base.x + Math.cos(angle) * radius,
                    base.y + 0.12,
                    base.z + Math.sin(angle) * radius,
                    1, 0.02, 0.03, 0.02, speed);
        }
    }

    /**
     * Keeps only enemies inside a vertical cylinder around the area. The box does the coarse
     * search, and a horizontal distance filter trims its corners.
     */
    private java.util.List<LivingEntity> radialEnemies(ServerLevel level, LivingEntity owner,
            double radius, double height) {
        return radialEnemiesAt(level, owner, position(), radius, height);
    }

    private java.util.List<LivingEntity> radialEnemiesAt(ServerLevel level, LivingEntity owner,
            Vec3 center, double radius, double height) {
        AABB box = new AABB(center, center).inflate(radius, height, radius);
        return enemies(level, owner, box).stream()
                .filter(target -> horizontalDistance(target.position(), center) <= radius)
                .toList();
    }

    /**
     * Excludes the owner, then keeps whatever NpcProfile.isCombatEnemy accepts.
     */
    private java.util.List<LivingEntity> enemies(ServerLevel level, LivingEntity owner, AABB box) {
        return level.getEntitiesOfClass(LivingEntity.class, box,
                target -> target != owner && NpcProfile.isCombatEnemy(owner, target));
    }

    /**
     * Damage goes through charge scaling first, then the spell helper for the named technique. It
     * returns whether hurt succeeded, which callers use to decide whether follow-up effects apply.
     */
    private boolean damage(LivingEntity owner, LivingEntity target, float amount, String technique) {
        return target.hurt(damageSources().indirectMagic(this, owner),
                SpellDamageHelper.damage(owner, SpellCharge.damage(amount, chargeScale()), ModSpells.get(technique)));
    }

    private boolean permitsContinuousEffect(LivingEntity owner, LivingEntity target,
            float warningDamage, String technique) {
        // On every 20th tick this deals the given damage, and the continuous effect goes on only
        // if that hit lands. On other ticks it checks only whether a forcefield blocks the path.
        if (tickCount % 20 == 0) {
            return damage(owner, target, warningDamage, technique);
        }
        return !ForcefieldCenterBehavior.interceptAttackPath(owner,
                position().add(0, 0.5, 0), target.getBoundingBox().getCenter(), 1f);
    }

    private LivingEntity resolveOwner() {
        // Returns null on the client and whenever the UUID no longer resolves to a living entity
        // in this level.
        return ownerId != null && level() instanceof ServerLevel level
                && level.getEntity(ownerId) instanceof LivingEntity owner ? owner : null;
    }

    private LivingEntity resolveTarget() {
        return targetId != null && level() instanceof ServerLevel level
                && level.getEntity(targetId) instanceof LivingEntity target ? target : null;
    }

    private boolean isDark(LivingEntity target) {
        // Undead mobs always count as dark. Players count if their spirit roots include the same
        // id the NPC branch checks. CultivationNpc mobs count if their archetype's roots include
        // that id. Any other creature does not.
        if (target.getType().is(EntityTypeTags.UNDEAD)) {
            return true;
        }
        if (target instanceof Player player) {
            return ModAttachments.getData(player).spiritRoots().contains("暗");
        }
        return target instanceof PathfinderMob mob
                && target instanceof CultivationNpc npc
                && NpcProfile.spiritRootIds(mob, npc.npcArchetype()).contains("暗");
    }

    /**
     * Base lifetime in ticks for each kind. tick ends the area once tickCount plus lifePenalty
     * reaches it.
     */
    private int duration() {
        return switch (kind()) {
            case JINGJI_TUSHENG -> 24;
            case WANTENG_JIAOSHA, CHIYAN_LONGJUAN -> 100;
            case DIYAN_QIANG -> 60;
            case SHANBENG_YIN -> fullyCharged() ? 54 : 44;
            case CANGLANG_CHONG -> 20;
            case WULEI_HONGDING -> 64;
            case BINGZHUI_YU -> 45;
            case HANYU_FENGDI -> 120;
            case TIANGUANG_GUANSHA -> fullyCharged() ? 38 : 28;
            case TIANFENG_ZHUI -> 100;
            case JIUXIAO_FENGLEI_YU -> 160;
        };
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing key reads as 0 and becomes the first kind. Missing direction reads as zero and
        // becomes +Z, charge defaults to 1 and momentum to 0. With no saved owner, ownerId stays
        // null and the next server tick discards the area.
        setKind(Kind.byId(tag.getInt("TechniqueKind")));
        if (tag.hasUUID("Owner")) {
            ownerId = tag.getUUID("Owner");
            entityData.set(DATA_OWNER, Optional.of(ownerId));
        }
        if (tag.hasUUID("Target")) {
            targetId = tag.getUUID("Target");
        }
        setDirection(new Vec3(tag.getDouble("DirectionX"), 0,
                tag.getDouble("DirectionZ")));
        setChargeScale(tag.contains("ChargeScale")
                ? tag.getFloat("ChargeScale") : 1f);
        setMomentumSnapshot(tag.contains("FengleiMomentumSnapshot")
                ? tag.getFloat("FengleiMomentumSnapshot") : 0f);
        // Negative saved counters are raised to 0, so a bad save cannot give the area extra life
        // or extra terrain budget.
        lifePenalty = Math.max(0, tag.getInt("LifePenalty"));
        terrainBlocksDestroyed = Math.max(0, tag.getInt("TerrainBlocksDestroyed"));
        primaryTriggered = tag.getBoolean("PrimaryTriggered");
        targetLifted = tag.getBoolean("TargetLifted");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The direction is saved as doubles from the normalized synced value, and the kind as its
        // ordinal, which readAdditionalSaveData maps back through Kind.byId.
        tag.putInt("TechniqueKind", kind().ordinal());
        if (ownerId != null) {
            tag.putUUID("Owner", ownerId);
        }
        if (targetId != null) {
            tag.putUUID("Target", targetId);
        }
        Vec3 direction = direction();
        tag.putDouble("DirectionX", direction.x);
        tag.putDouble("DirectionZ", direction.z);
        tag.putFloat("ChargeScale", chargeScale());
        tag.putFloat("FengleiMomentumSnapshot", momentumSnapshot());
        tag.putInt("LifePenalty", lifePenalty);
        tag.putInt("TerrainBlocksDestroyed", terrainBlocksDestroyed);
        tag.putBoolean("PrimaryTriggered", primaryTriggered);
        tag.putBoolean("TargetLifted", targetLifted);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }
}
