/*
 * A server-side qi projectile that travels in a straight line and damages enemies along the way,
 * shaped as a crescent blade, a cone or a whip line, and optionally breaks blocks in its path. The
 * static release factories compute damage, radius, range, block budget and start point from the
 * owner, then add the entity to the level. Each server tick moves it by at most its speed until it
 * reaches its range or lifetime. Plain blades are split into arc sections, each with its own block
 * budget, and each section stops on its own; cones and whips instead clip once per tick and then
 * run a hit pass and a break pass over the whole shape. The hitEntities and checkedBlocks sets
 * persist across ticks, so a target is damaged once and an already handled block position is
 * skipped, and all of this state is saved and reloaded.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ExternalQiSize;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.WhipItem;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class WeaponQiSlashEntity extends Entity implements ForcefieldInterceptable {
    /**
     * Default blocks per tick; the release factories always start velocity at this value, even
     * though the speed field can later change.
     */
    private static final double SPEED = 1.4D;
    /**
     * tick discards the entity once tickCount exceeds this, even when maxDistance has not been
     * reached.
     */
    private static final int MAX_LIFETIME_TICKS = 100;
    /** Upper bound for slash damage. */
    private static final float MAX_DAMAGE = 1_000_000_000.0F;
    /**
     * Ceiling for damageScaledBlockBudget; at 16 blocks per damage point it is reached at 4096
     * damage.
     */
    private static final int MAX_BLOCK_BREAKS = 65_536;

    /**
     * UUIDs of entities already hit; both hit passes filter on it, so each target takes damage at
     * most once per slash.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * Block positions packed with BlockPos.asLong, shared by every break pass so a position is not
     * processed again on later ticks or motion slices.
     */
    private final Set<Long> checkedBlocks = new HashSet<>();
    /**
     * Resolved through the server level each tick; if it no longer resolves to a living, alive
     * entity, the slash is discarded.
     */
    private UUID ownerUuid;
    /**
     * When non-null, canHit rejects every entity except this one.
     */
    private UUID restrictedTargetUuid;
    /**
     * Kept normalized through safeDirection; the hit and break geometry assumes a unit vector.
     */
    private Vec3 direction = new Vec3(0, 0, 1);
    /**
     * Starts at SPEED and only changes when a forcefield bounce reflects the slash.
     */
    private double speed = SPEED;
    private float damage = 1.0F;
    private double radius = 1.25D;
    private double maxDistance = 8.0D;
    /**
     * Sum of the actual step lengths; tick discards the slash once this reaches maxDistance, and
     * cones use its ratio to maxDistance to size themselves.
     */
    private double distanceTraveled;
    /**
     * Shared block budget; for blade sections it is split into sectionBlocks on the first tick and
     * then decremented alongside them.
     */
    private int remainingBlocks;
    /**
     * Per-section block budgets; stays null until initBladeSections or restoreBladeSections fills
     * it.
     */
    private int[] sectionBlocks;
    /**
     * Bit mask of blade sections that are still cutting; a section drops out when it is blocked,
     * runs out of budget or reaches an unloaded chunk.
     */
    private ExternalQiVfxShape.BladeMask activeSections = ExternalQiVfxShape.ALL_SECTIONS;
    /**
     * Reset each blade tick; stopSection uses it to send at most five impact visuals per tick.
     */
    private int sectionImpactsThisTick;
    /**
     * Always 0 to 2; chooses the rising, falling or level visual, the start offset and the blade
     * axis.
     */
    private int slashStage;
    private boolean blockBreaking = true;
    private boolean cone;
    private boolean expandingCone;
    private boolean heavyAttack;
    private boolean whip;
    private float whipQiDamage;
    private boolean whipHitRegistered;
    private String element = "any";

    /**
     * Gravity and physics are switched off here and again every tick and after loading, so
     * movement comes only from the manual position updates in tick.
     */
    public WeaponQiSlashEntity(EntityType<? extends WeaponQiSlashEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    /**
     * Scales the radius by the square root of one plus a tenth of the damage; base 1.25 with
     * damage 30 gives 1.25 * sqrt(4) = 2.5, capped at maximum. NaN or negative damage counts as
     * zero, which leaves the base radius, and the base is floored at 0.2.
     */
    public static double damageScaledRadius(double baseRadius, float damage, double maximum) {
        double safeDamage = Float.isNaN(damage) ? 0.0D : Math.max(0.0F, damage);
        return Math.min(maximum, Math.max(0.2D, baseRadius) * Math.sqrt(1.0D + safeDamage / 10.0D));
    }

    /**
     * Sixteen blocks per damage point, rounded up: damage 2.5 gives 40. NaN or non-positive damage
     * gives 0, and the cap is applied before the int cast, so huge or infinite damage yields 65536
     * instead of overflowing.
     */
    public static int damageScaledBlockBudget(float damage) {
        double safeDamage = Float.isNaN(damage) ? 0.0D : Math.max(0.0F, damage);
        return (int) Math.min(MAX_BLOCK_BREAKS, Math.ceil(safeDamage * 16.0D));
    }

    @Override
    public Entity forcefieldOwner() {
        // Returns null on the client or when the owner UUID is unset or no longer resolves in the
        // level.
        return ownerUuid == null || !(level() instanceof ServerLevel serverLevel)
            ? null
            : serverLevel.getEntity(ownerUuid);
    }

    @Override
    public Vec3 forcefieldMovement() {
        // The step the slash will take next, clipped to the distance left and never negative; with
        // maxDistance 8 and 7.5 travelled it has length 0.5.
        return direction.scale(Math.min(speed, Math.max(0.0D, maxDistance - distanceTraveled)));
    }

    @Override
    public float forcefieldBarrierDamage() {
        // A barrier takes the slash's full damage value.
        return damage;
    }

    @Override
    public boolean forcefieldPassThrough() {
        return false;
    }

    @Override
    public void forcefieldBounce(Vec3 reflectedMovement) {
        // A near-zero reflection keeps the old direction and speed; otherwise the new direction is
        // normalized and the reflection's length becomes the speed for every later step.
        if (reflectedMovement.lengthSqr() > 1e-9D) {
            this.direction = safeDirection(reflectedMovement);
            this.speed = reflectedMovement.length();
        }
        // Applies the possibly unchanged velocity and marks it as changed even when the reflection
        // was discarded.
        this.setDeltaMovement(direction.scale(speed));
        this.hurtMarked = true;
        this.hasImpulse = true;
    }

    @Override
    public double forcefieldSupport(Vec3 normal) {
        double halfLength = speed + 0.75D;
        SlashBasis basis = basis();
        if (cone) {
            Vec3 up = direction.cross(basis.right).normalize();
            double lateral = Math.sqrt(Math.pow(normal.dot(basis.right), 2) + Math.pow(normal.dot(up), 2));
            return Math.abs(normal.dot(direction)) * halfLength + lateral * currentConeRadius();
        } else {
            double thickness = ExternalQiVfxShape.halfThickness(radius);
            return Math.abs(normal.dot(direction)) * halfLength
                + Math.abs(normal.dot(basis.axis)) * ExternalQiVfxShape.bladeReach(radius)
                + Math.abs(normal.dot(basis.perpendicular)) * thickness;
        }
    }

    @Override
    public double forcefieldMaximumSupport() {
        double halfLength = speed + 0.75D;
        double radialHalfSize = cone ? currentConeRadius() : ExternalQiVfxShape.bladeReach(radius);
        if (cone) {
            return Math.sqrt(halfLength * halfLength + radialHalfSize * radialHalfSize);
        }
        double thickness = ExternalQiVfxShape.halfThickness(radius);
        return Math.sqrt(halfLength * halfLength + radialHalfSize * radialHalfSize + thickness * thickness);
    }



    /**
     * Short form that passes heavyCone as the heavy-attack flag too, so a heavy cone also requests
     * block breaking.
     */
    public static boolean release(ServerPlayer owner, int slashStage, boolean heavyCone) { return release(owner, slashStage, heavyCone, heavyCone); }
    public boolean allowsTerrainBreaking() { return blockBreaking; }

    public static boolean release(
        ServerPlayer owner,
        int slashStage,
        boolean heavyCone,
        boolean heavyWeaponAttack
    ) {
        ItemStack weapon = owner.getMainHandItem();
        boolean fistWeapon = QiInfusedWeapon.isFistWeapon(weapon);
        if (!CombatStateManager.isInCombat(owner)
            || !QiInfusedWeapon.outwardQiReleaseEnabled(owner)
            || !QiInfusedWeapon.supportsOutwardQi(weapon)) {
            return false;
        }

        double injectedQi = QiInfusedWeapon.getQi(weapon);
        if (injectedQi <= 0.0D) {
            return false;
        }

        WeaponQiSlashEntity slash = ModEntities.WEAPON_QI_SLASH.get().create(owner.serverLevel());
        if (slash == null) {
            return false;
        }
        // Shape scaling works on qi divided by ten; 160 qi gives power 16.
        double qiPower = injectedQi / 10.0D;
        float injectedQiDamage = QiInfusedWeapon.injectedQiDamage(weapon);
        // Base damage is at least 1, so a weapon without attack damage still produces a slash of
        // at least 1 plus its qi damage.
        double baseDamage = Math.max(1.0D, QiInfusedWeapon.baseAttackDamage(weapon));
        slash.ownerUuid = owner.getUUID();
        slash.direction = safeDirection(owner.getLookAngle());
        slash.damage = (float) Math.min(MAX_DAMAGE, baseDamage + injectedQiDamage);
        // Fist weapons always produce an expanding cone, while other weapons produce a
        // fixed-radius cone only for a heavy cone; heavyAttack is set only for a fist heavy cone.
        slash.cone = fistWeapon || heavyCone;
        slash.expandingCone = fistWeapon;
        slash.heavyAttack = fistWeapon && heavyCone;
        if (fistWeapon) {
            // With power 16 the fourth root is 2, so a heavy fist cone gets radius min(12, 3 +
            // 1.6) = 4.6 and range min(36, 7 + 4 * 0.9) = 10.6.
            double fourthRootPower = Math.sqrt(Math.sqrt(Math.max(0.0D, qiPower)));
            if (heavyCone) {
                slash.radius = Math.min(12.0D, 3.0D + fourthRootPower * 0.8D);
                slash.maxDistance = Math.min(36.0D, 7.0D + Math.sqrt(qiPower) * 0.90D);
            } else {
                slash.radius = Math.min(7.0D, 1.5D + fourthRootPower * 0.5D);
                slash.maxDistance = Math.min(24.0D, 4.0D + Math.sqrt(qiPower) * 0.60D);
            }
        } else if (slash.cone) {
            slash.radius = Math.min(32.0D, 0.35D + Math.pow(qiPower, 0.65D) * 0.22D);
            slash.maxDistance = Math.min(128.0D, 4.0D + Math.sqrt(qiPower) * 1.40D);
        } else {
            // A plain blade with 1000 qi has power 100, giving radius 2 + 10 * 0.65 = 8.5 and
            // range 40 + 10 * 1.2 = 52.
            slash.radius = Math.min(32.0D, 2.0D + Math.sqrt(qiPower) * 0.65D);
            slash.maxDistance = Math.min(128.0D, 40.0D + Math.sqrt(qiPower) * 1.20D);
        }
        // Damage then enlarges the qi-based radius, capped at 12 for heavy fists, 7 for light
        // fists and 32 otherwise; 4.6 with damage 30 becomes 9.2.
        slash.radius = damageScaledRadius(slash.radius, slash.damage, fistWeapon ? (heavyCone ? 12.0D : 7.0D) : 32.0D);
        slash.remainingBlocks = damageScaledBlockBudget(slash.damage);

        // floorMod keeps the stage at 0 to 2 for negative input too, so -1 becomes 2.
        slash.slashStage = Math.floorMod(slashStage, 3);
        // Terrain breaking needs both a heavy weapon attack and the owner's block-breaking
        // setting.
        slash.blockBreaking = heavyWeaponAttack
            && QiInfusedWeapon.outwardQiBlockBreakingEnabled(owner);
        // The owner's size factor is applied after damage scaling, then clamped to 0.2 through 32.
        slash.radius = Math.clamp(slash.radius * ExternalQiSize.scale(owner), 0.2D, 32.0D);
        double originalRadius = slash.radius;
        slash.radius = ExternalQiSpaceFit.fit(owner, slash.direction, slash.slashStage, slash.radius, slash.cone);
        // A radius shrunk by the space fit counts as fitted, and fitted slashes drop the stage
        // offset below so they start on the look line.
        boolean fittedToSpace = slash.radius < originalRadius;
        Vec3 right = rightVector(slash.direction);
        Vec3 up = slash.direction.cross(right).normalize();
        // Stage 0 starts up and right, stage 1 down and left, stage 2 to the right, matching the
        // rising, falling and level visuals; cones always start centred.
        Vec3 startOffset = slash.cone || fittedToSpace ? Vec3.ZERO : switch (slash.slashStage) {
            case 0 -> right.scale(0.32D).add(up.scale(0.24D));
            case 1 -> right.scale(-0.28D).add(up.scale(-0.20D));
            default -> right.scale(0.34D);
        };
        // Start point is the eye lowered 0.42 and pushed 1.05 forward along the look direction,
        // plus the stage offset.
        Vec3 start = owner.getEyePosition()
            .add(0.0D, -0.42D, 0.0D)
            .add(slash.direction.scale(1.05D))
            .add(startOffset);
        slash.moveTo(start.x, start.y, start.z, owner.getYRot(), owner.getXRot());
        slash.setDeltaMovement(slash.direction.scale(SPEED));

        // Qi is consumed only at this point, after every early return, and even though the
        // addFreshEntity result below is not checked.
        QiInfusedWeapon.consumeInjectedQiDamage(weapon, injectedQiDamage);
        owner.serverLevel().addFreshEntity(slash);
        DaoGuidanceSystem.record(owner, "external_qi");
        return true;
    }

    public static boolean releaseWhip(ServerPlayer owner, float damage, float qiDamage, double range) {
        // Whip factory with no combat or qi checks. It always makes a non-cone, non-breaking slash
        // with the whip flag, so tick clips it against blocks and ends it at the first collision.
        // Hits go through the whip handler, and the stage comes from the owner's tick count.
        WeaponQiSlashEntity slash = ModEntities.WEAPON_QI_SLASH.get().create(owner.serverLevel());
        if (slash == null) {
            return false;
        }

        slash.ownerUuid = owner.getUUID();
        slash.direction = safeDirection(owner.getLookAngle());
        slash.damage = Math.max(1.0F, Math.min(MAX_DAMAGE, damage));
        // Whips start from a 0.9 base radius before damage and size scaling; the space fit runs
        // after both.
        slash.radius = damageScaledRadius(0.9D, slash.damage, 32.0D);
        slash.radius = Math.clamp(slash.radius * ExternalQiSize.scale(owner), 0.2D, 32.0D);
        // Range is used as given, floored at 1 and without the 128 cap the NPC factory applies.
        slash.maxDistance = Math.max(1.0D, range);
        slash.remainingBlocks = damageScaledBlockBudget(slash.damage);
        slash.slashStage = Math.floorMod(owner.tickCount, 3);
        slash.blockBreaking = false;
        slash.cone = false;
        slash.whip = true;
        slash.whipQiDamage = Math.max(0.0F, qiDamage);
        slash.radius = ExternalQiSpaceFit.fit(owner, slash.direction, slash.slashStage, slash.radius, false);

        Vec3 start = owner.getEyePosition().add(0.0D, -0.35D, 0.0D).add(slash.direction.scale(1.0D));
        slash.moveTo(start.x, start.y, start.z, owner.getYRot(), owner.getXRot());
        slash.setDeltaMovement(slash.direction.scale(SPEED));
        owner.serverLevel().addFreshEntity(slash);
        return true;
    }

    public static boolean releaseNpc(
        PathfinderMob owner, LivingEntity target, double range, float damage, double radius, String element, int slashStage, boolean heavyCone
    ) {
        if (!(owner.level() instanceof ServerLevel serverLevel) || target == null || !isEnemy(owner, target)) {
            return false;
        }

        WeaponQiSlashEntity slash = ModEntities.WEAPON_QI_SLASH.get().create(serverLevel);
        if (slash == null) {
            return false;
        }

        Vec3 ownerEye = owner.getEyePosition();
        Vec3 targetEye = target.getEyePosition();
        // Lead time is the flight time at SPEED, capped at 12 ticks; a target 7 blocks away gives
        // 5 ticks, so one moving 0.2 blocks per tick is aimed 1 block ahead.
        double predictionTicks = Math.min(12.0D, ownerEye.distanceTo(targetEye) / SPEED);
        Vec3 predictedTargetEye = targetEye.add(target.getDeltaMovement().scale(predictionTicks));
        slash.ownerUuid = owner.getUUID();
        // A heavy cone is aimed at the predicted point but not bound to the target;
        // any enemy it reaches can be hit.
        slash.restrictedTargetUuid = heavyCone ? null : target.getUUID();
        slash.direction = safeDirection(predictedTargetEye.subtract(ownerEye));
        slash.damage = Math.max(1.0F, Math.min(MAX_DAMAGE, damage));
        slash.radius = damageScaledRadius(radius, slash.damage, 32.0D);
        // Unlike the player path, radius and range here come straight from the caller, with no
        // owner size factor and no space fit.
        slash.maxDistance = Math.max(1.0D, Math.min(128.0D, range));
        slash.remainingBlocks = damageScaledBlockBudget(slash.damage);
        slash.slashStage = Math.floorMod(slashStage, 3);
        // NPC slashes break terrain only while the mobGriefing game rule is on.
        slash.blockBreaking = serverLevel.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        boolean fistWeapon = QiInfusedWeapon.isFistWeapon(owner.getMainHandItem());
        // Fist-wielding NPCs get an expanding cone, but heavyAttack is never set on this path, so
        // NPC hits use the ordinary damage call.
        slash.cone = fistWeapon || heavyCone;
        slash.expandingCone = fistWeapon;
        slash.element = normalizeElement(element);
        Vec3 right = rightVector(slash.direction);
        Vec3 up = slash.direction.cross(right).normalize();
        Vec3 startOffset = slash.cone ? Vec3.ZERO : switch (slash.slashStage) {
            case 0 -> right.scale(0.32D).add(up.scale(0.24D));
            case 1 -> right.scale(-0.28D).add(up.scale(-0.20D));
            default -> right.scale(0.34D);
        };
        Vec3 start = ownerEye
            .add(0.0D, -0.42D, 0.0D)
            .add(slash.direction.scale(1.05D))
            .add(startOffset);
        slash.moveTo(start.x, start.y, start.z, owner.getYRot(), owner.getXRot());
        slash.setDeltaMovement(slash.direction.scale(SPEED));
        return serverLevel.addFreshEntity(slash);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        // super.tick runs first and the no-gravity flags are reapplied every tick; everything else
        // runs on the server only.
        super.tick();
        this.setNoGravity(true);
        this.noPhysics = true;

        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        Entity ownerEntity = ownerUuid == null ? null : serverLevel.getEntity(ownerUuid);
        LivingEntity owner = ownerEntity instanceof LivingEntity living ? living : null;
        // Discards on a missing or dead owner, on passing the lifetime, or once the full range has
        // been covered, before any movement this tick.
        if (owner == null || !owner.isAlive() || tickCount > MAX_LIFETIME_TICKS || distanceTraveled >= maxDistance) {
            this.discard();
            return;
        }

        // Plain blades take the section path, which moves without clipping and handles blocks per
        // section.
        if (usesBladeSections()) {
            tickBladeSections(serverLevel, owner);
            return;
        }
        // The step is capped at the distance left, which is positive because of the check above.
        Vec3 remaining = direction.scale(Math.min(speed, maxDistance - distanceTraveled));
        Vec3 movement = remaining;
        BlockHitResult whipBlockHit = null;
        boolean stopped = false;
        Vec3 destination = position().add(remaining);
        // Clips against block collision shapes only, ignoring fluids, from the current position to
        // the intended destination.
        BlockHitResult blockHit = serverLevel.clip(
            new ClipContext(position(), destination, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Whips and non-breaking slashes stop at the block face; block-breaking cones pass through
        // and cut with breakConeBlocks instead.
        if (blockHit.getType() != HitResult.Type.MISS) {
            if (whip) {
                whipBlockHit = blockHit;
                destination = blockHit.getLocation();
                movement = destination.subtract(position());
            } else if (!blockBreaking) {
                stopped = true;
                destination = blockHit.getLocation();
                movement = destination.subtract(position());
            }
        }
        // The position moves before hit testing so the checks run at the new spot, and delta
        // movement holds the step actually taken, which the visuals and break passes use to find
        // the previous position.
        this.setPos(destination);
        this.setDeltaMovement(movement);
        distanceTraveled += movement.length();

        SlashBasis basis = basis();
        if (cone) {
            renderCone(serverLevel, owner, basis);
            hitConeTargets(serverLevel, owner, basis);
            if (blockBreaking) {
                breakConeBlocks(serverLevel, owner, basis);
            }
        } else {
            renderSlash(serverLevel, owner, basis);
            hitTargets(serverLevel, owner, basis);
            if (blockBreaking) {
                breakBlocks(serverLevel, owner, basis);
            }
        }

        // A whip or slash stopped by a block shows an impact at the stop point and is discarded
        // after this tick's hit pass.
        if (whipBlockHit != null || stopped) {
            sendVisual(
                serverLevel, owner, HigherWeaponPayloads.Visual.QI_IMPACT, destination, destination.add(direction),
                Math.min(1.4D, 0.45D + radius * 0.06D)
            );
        }
        if (whipBlockHit != null) {
            // Player-owned whips have a 5 percent chance of a contact pop where the whip struck
            // the block.
            if (random.nextFloat() < 0.05F && owner instanceof ServerPlayer player) {
                WhipItem.createQiContactPop(player, whipBlockHit.getLocation());
            }
            discard();
        } else if (stopped) {
            discard();
        }
    }

    private void renderCone(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        // Sends the cone from the previous position to the current one, at the radius it has at
        // this point of its travel.
        sendVisual(level, owner, HigherWeaponPayloads.Visual.QI_CONE,
            position().subtract(getDeltaMovement()), position(), currentConeRadius());
    }

    private boolean usesBladeSections() {
        return !cone && !whip;
    }

    private void initBladeSections() {
        // Runs once; after that the budgets only decrease, and a loaded array is kept as restored.
        if (sectionBlocks != null) return;
        int count = ExternalQiVfxShape.sectionCount(radius);
        sectionBlocks = new int[count];
        // Keeps only the sections this radius defines, so a restored or default mask cannot switch
        // on sections that do not exist.
        activeSections = activeSections.and(ExternalQiVfxShape.allSections(radius));
        for (int index = 0; index < count; index++) {
            // Spreads the remainder evenly rather than giving it all to one section; 10 blocks
            // over 4 sections gives 2, 3, 2, 3, which sums back to 10.
            sectionBlocks[index] = remainingBlocks / count
                + ((index + 1) * (remainingBlocks % count) / count
                - index * (remainingBlocks % count) / count);
        }
    }

    private void tickBladeSections(ServerLevel level, LivingEntity owner) {
        // Resets the impact cap, then moves the full step with no block clip, since blocking is
        // handled per section by the trace.
        initBladeSections();
        sectionImpactsThisTick = 0;
        Vec3 movement = direction.scale(Math.min(speed, maxDistance - distanceTraveled));
        setPos(position().add(movement));
        setDeltaMovement(movement);
        distanceTraveled += movement.length();
        SlashBasis basis = basis();
        traceBladeSections(level, owner, basis);
        // When every section has stopped, the last frame is still rendered but no hit pass runs
        // before discarding.
        if (activeSections.empty()) {
            renderSlash(level, owner, basis);
            discard();
            return;
        }
        renderSlash(level, owner, basis);
        hitTargets(level, owner, basis);
    }

    private void stopSection(ServerLevel level, LivingEntity owner, int section, Vec3 location) {
        // Removes the section first, so it stops cutting even when its impact visual is skipped by
        // the per-tick cap.
        activeSections = activeSections.without(section);
        if (sectionImpactsThisTick++ >= 4) return;
        sendVisual(level, owner, HigherWeaponPayloads.Visual.QI_IMPACT, location,
            location.add(direction), Math.min(1.4D, 0.45D + radius * 0.06D));
    }

    private void traceBladeSections(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        // Tracing sweeps this tick's motion in slices (one to eight, two per block moved), so
        // speed 1.4 gives three slices and four sample positions from the previous centre to the
        // current one. Each active section is sampled along its arc span, at least twice, with
        // points spread across the tapered thickness.
        double reach = ExternalQiVfxShape.bladeReach(radius);
        int sections = sectionBlocks.length;
        int steps = Math.max(2, (int) Math.ceil((reach * 4.0D) / sections));
        Vec3 movement = getDeltaMovement();
        int motionSlices = Math.max(1, Math.min(8, (int) Math.ceil(movement.length() * 2.0D)));
        for (int slice = 0; slice <= motionSlices; slice++) {
            Vec3 sliceCenter = position().subtract(movement.scale(1.0D - slice / (double) motionSlices));
        // A break inside the step loop only ends that section for this slice; the loop moves on to
        // the next section.
        for (int section = 0; section < sections; section++) for (int step = 0; step <= steps; step++) {
            if (!activeSections.active(section)) break;
            double arcT = Mth.lerp(step / (double) steps,
                ExternalQiVfxShape.particleStart(radius, section),
                ExternalQiVfxShape.particleEnd(radius, section));
            double halfThickness = ExternalQiVfxShape.halfThickness(radius)
                * ExternalQiVfxShape.bladeTaper(radius, arcT);
            int faces = Math.max(1, (int) Math.ceil(halfThickness * 2.0D));
            Vec3 center = ExternalQiVfxShape.crescent(
                sliceCenter, direction, basis.axis, radius, arcT);
            for (int face = 0; face <= faces; face++) {
                double magnitude = -1.0D + 2.0D * face / faces;
                Vec3 point = center.add(basis.perpendicular.scale(halfThickness * magnitude));
                BlockPos pos = BlockPos.containing(point);
                // An unloaded chunk ends the section instead of loading it.
                if (!level.hasChunkAt(pos)) {
                    stopSection(level, owner, section, point);
                    break;
                }
                // Only successfully broken positions enter checkedBlocks on this path, so a
                // skipped non-collidable block is looked at again later.
                if (checkedBlocks.contains(pos.asLong())) continue;
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) continue;
                // Without breaking, any block with a collision shape stops the section, while
                // blocks that do not collide, such as plants, are passed through.
                if (!blockBreaking) {
                    if (!state.getCollisionShape(level, pos).isEmpty()) {
                        stopSection(level, owner, section, point);
                        break;
                    }
                    continue;
                }
                // A negative destroy speed marks an unbreakable block; that, an empty section
                // budget or a player not allowed to act at the position all stop the section.
                if (sectionBlocks[section] <= 0 || state.getDestroySpeed(level, pos) < 0.0F
                    || (owner instanceof ServerPlayer player
                    && !player.mayUseItemAt(pos, Direction.UP, player.getMainHandItem()))
                ) {
                    stopSection(level, owner, section, point);
                    break;
                }
                if (!SpellDestruction.canExternalQiBreakBlock(level, pos, owner)
                    || !SpellDestruction.breakExternalQiBlock(level, pos, false, owner)) {
                    stopSection(level, owner, section, point);
                    break;
                }
                // A broken block costs both the shared budget and the section's own budget; the
                // section stops as soon as its own reaches zero.
                checkedBlocks.add(pos.asLong());
                remainingBlocks--;
                sectionBlocks[section]--;
                if (sectionBlocks[section] == 0) {
                    stopSection(level, owner, section, point);
                    break;
                }
            }
        }
        }
    }

    private void sendVisual(
        ServerLevel level, LivingEntity owner, HigherWeaponPayloads.Visual visual, Vec3 from, Vec3 to, double size
    ) {
        // The particle list depends on the owner and element; the registry path of its first entry
        // picks the colour, falling back to the neutral name when the list is empty.
        List<SimpleParticleType> particleTypes = MethodQiParticleEffects.particlesForOwner(owner, element);
        String particle = particleTypes.isEmpty()
            ? "method_qi_neutral"
            : BuiltInRegistries.PARTICLE_TYPE.getKey(particleTypes.getFirst()).getPath();
        HigherWeaponPayloads.send(
            level,
            visual,
            from,
            to,
            size,
            ExternalQiVfxShape.color(particle),
            usesBladeSections() ? activeSections : ExternalQiVfxShape.ALL_SECTIONS,
            visual == HigherWeaponPayloads.Visual.QI_IMPACT ? -1 : getId()
        );
    }

    private void hitConeTargets(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        // Treats the cone at this tick as a cylinder as long as the step plus 0.75, using the
        // radius currentConeRadius gives for the current progress.
        double coneRadius = currentConeRadius();
        Vec3 side = direction.cross(basis.right).normalize();
        AABB searchBox = new AABB(position(), position()).inflate(coneRadius + 2.0D);
        List<LivingEntity> targets = level.getEntitiesOfClass(
            LivingEntity.class, searchBox, target -> canHit(owner, target) && !hitEntities.contains(target.getUUID())
        );
        for (LivingEntity target : targets) {
            Vec3 relative = target.getBoundingBox().getCenter().subtract(position());
            // Padding is 0.55 times the larger bounding-box dimension; a 0.6 by 1.95 mob gets
            // about 1.07 extra reach both along and across the cylinder.
            double padding = Math.max(target.getBbWidth(), target.getBbHeight()) * 0.55D;
            double forwardDistance = relative.dot(direction);
            if (Math.abs(forwardDistance) > speed + 0.75D + padding) {
                continue;
            }
            double across = relative.dot(basis.right);
            double up = relative.dot(side);
            // Radial distance is measured in the plane across the travel direction, and a block
            // between the cone centre and the target's centre prevents the hit.
            if (Math.sqrt(across * across + up * up) > coneRadius + padding || !hasClearPath(level, target)) {
                continue;
            }
            hitEntities.add(target.getUUID());
            if (whip) {
                hitWithWhipLine(owner, target);
            } else {
                // Invulnerability frames are cleared so the slash still lands when the target was
                // hurt moments earlier.
                target.invulnerableTime = 0;
                hurtTarget(owner, target, damage);
            }
        }
    }

    private void breakConeBlocks(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        // Samples rings in the plane across travel at the current position: radii 0, 1, 2 and so
        // on up to the cone radius, with at least 8 samples per ring or one per block of
        // circumference. Radius 2.5 gives rings 0, 1, 2, 2.5 with 1, 8, 13 and 16 samples.
        double coneRadius = currentConeRadius();
        Vec3 side = direction.cross(basis.right).normalize();
        int radialSteps = Math.max(1, (int) Math.ceil(coneRadius));
        for (int radialStep = 0; radialStep <= radialSteps; radialStep++) {
            double sampleRadius = Math.min(coneRadius, radialStep);
            int angleSteps = radialStep == 0
                ? 1
                : Math.max(8, (int) Math.ceil(Math.PI * 2.0D * sampleRadius));
            for (int angleStep = 0; angleStep < angleSteps; angleStep++) {
                double angle = Math.PI * 2.0D * angleStep / angleSteps;
                Vec3 point = position()
                    .add(basis.right.scale(Math.cos(angle) * sampleRadius))
                    .add(side.scale(Math.sin(angle) * sampleRadius));
                BlockPos pos = BlockPos.containing(point);
                // Positions are recorded before the air test, so air and unloaded spots are not
                // sampled again on later ticks.
                if (!level.hasChunkAt(pos) || !checkedBlocks.add(pos.asLong())) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                // An empty budget, an unbreakable block or a missing permission ends the whole
                // cone at once, not only this sample.
                if (remainingBlocks <= 0 || state.getDestroySpeed(level, pos) < 0.0F
                    || (owner instanceof ServerPlayer player
                    && !player.mayUseItemAt(pos, Direction.UP, player.getMainHandItem()))
                ) {
                    discard();
                    return;
                }
                // A failed break costs no budget, and the cone keeps going.
                if (SpellDestruction.breakExternalQiBlock(level, pos, false, owner)) {
                    remainingBlocks--;
                }
            }
        }
    }

    private double currentConeRadius() {
        // Progress is the fraction of range covered, clamped to 0 through 1, and counts as 1 when
        // the range is zero.
        double progress = maxDistance <= 0.0D
            ? 1.0D
            : Math.max(0.0D, Math.min(1.0D, distanceTraveled / maxDistance));
        // Expanding cones grow from 18 to 100 percent of radius, while others shrink from full
        // size, both floored at 0.16; at radius 5 and half range that is 2.95 versus 2.5.
        return expandingCone
            ? Math.max(0.16D, radius * (0.18D + progress * 0.82D))
            : Math.max(0.16D, radius * (1.0D - progress));
    }

    private void renderSlash(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        // Stage 0 shows the rising slash, stage 1 the falling one, and stage 2 the level one,
        // matching the start offsets chosen at release.
        HigherWeaponPayloads.Visual visual = switch (slashStage) {
            case 0 -> HigherWeaponPayloads.Visual.QI_RISING;
            case 1 -> HigherWeaponPayloads.Visual.QI_FALLING;
            default -> HigherWeaponPayloads.Visual.QI_LEVEL;
        };
        sendVisual(level, owner, visual, position().subtract(getDeltaMovement()), position(), radius);
    }

    private void hitTargets(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        // Tests each target in the blade's own frame. Along travel it must lie within the step
        // plus 0.75, along the arc within the reach, and across within the thickness, each widened
        // by the target box's projected half-size on that axis. A wall between blade and target
        // blocks the hit.
        double reach = ExternalQiVfxShape.bladeReach(radius);
        AABB searchBox = new AABB(position(), position()).inflate(reach + 2.0D);
        List<LivingEntity> targets = level.getEntitiesOfClass(
            LivingEntity.class, searchBox, target -> canHit(owner, target) && !hitEntities.contains(target.getUUID())
        );
        for (LivingEntity target : targets) {
            Vec3 relative = target.getBoundingBox().getCenter().subtract(position());
            double bladePadding = projectedHalfSize(target, basis.axis);
            double bladeDistance = relative.dot(direction);
            double arcDistance = relative.dot(basis.axis);
            double sideDistance = relative.dot(basis.perpendicular);
            // Blade sections also require the target's arc span to overlap a section that is still
            // active.
            if (usesBladeSections()
                && !overlapsActiveSection(arcDistance, bladePadding, reach)) {
                continue;
            }
            // Thickness is tapered at the target's arc point nearest the centre, normalized by
            // reach; a target straddling the centre uses taper parameter 0.
            double halfThickness = ExternalQiVfxShape.halfThickness(radius)
                * ExternalQiVfxShape.bladeTaper(radius,
                    Math.max(0.0D, Math.abs(arcDistance) - bladePadding) / reach);
            if (Math.abs(bladeDistance) > speed + 0.75D + projectedHalfSize(target, direction)
                || Math.abs(arcDistance) > reach + bladePadding
                || Math.abs(sideDistance) > halfThickness
                    + projectedHalfSize(target, basis.perpendicular)
                || !(usesBladeSections()
                    ? hasClearBladePath(level, target, basis, arcDistance, reach)
                    : hasClearPath(level, target))
            ) {
                continue;
            }
            hitEntities.add(target.getUUID());
            if (whip) {
                hitWithWhipLine(owner, target);
                continue;
            }
            target.invulnerableTime = 0;
            hurtTarget(owner, target, damage);
        }
    }

    private void breakBlocks(ServerLevel level, LivingEntity owner, SlashBasis basis) {
        // Samples the full arc from -1 to 1 in 8 or more steps, capped at the step count of a
        // radius-32 blade; a reach of 3 gives 12. Motion is sliced as in traceBladeSections.
        double reach = ExternalQiVfxShape.bladeReach(radius);
        int segments = Math.max(
            8,
            Math.min(
                (int) (ExternalQiVfxShape.bladeReach(32.0D) * 4.0D),
                (int) Math.ceil(reach * 4.0D)
            )
        );
        Vec3 movement = getDeltaMovement();
        int motionSlices = Math.max(1, Math.min(8, (int) Math.ceil(movement.length() * 2.0D)));
        for (int slice = 0; slice <= motionSlices; slice++) {
            Vec3 sliceCenter = position().subtract(
                movement.scale(1.0D - slice / (double) motionSlices));
            for (int step = 0; step <= segments; step++) {
                double arcT = -1.0D + 2.0D * step / segments;
                double halfThickness = ExternalQiVfxShape.halfThickness(radius)
                    * ExternalQiVfxShape.bladeTaper(radius, arcT);
                int faceSteps = Math.max(1, (int) Math.ceil(halfThickness * 2.0D));
                Vec3 center = ExternalQiVfxShape.crescent(
                    sliceCenter, direction, basis.axis, radius, arcT);
                for (int face = 0; face <= faceSteps; face++) {
                    double magnitude = -1.0D + 2.0D * face / faceSteps;
                    BlockPos pos = BlockPos.containing(center.add(
                        basis.perpendicular.scale(halfThickness * magnitude)));
                    if (!level.hasChunkAt(pos) || checkedBlocks.contains(pos.asLong())) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    // Unlike the section trace, every non-air position is recorded here before the
                    // checks, so a block that fails to break is not tried again.
                    checkedBlocks.add(pos.asLong());
                    // Any blocking condition ends the whole slash at once instead of a single
                    // section.
                    if (remainingBlocks <= 0 || state.getDestroySpeed(level, pos) < 0.0F
                        || (owner instanceof ServerPlayer player
                        && !player.mayUseItemAt(pos, Direction.UP, player.getMainHandItem()))
                    ) {
                        discard();
                        return;
                    }
                    if (SpellDestruction.breakExternalQiBlock(level, pos, false, owner)) {
                        remainingBlocks--;
                    }
                }
            }
        }
    }

    private static double projectedHalfSize(LivingEntity target, Vec3 separatingAxis) {
        // Half the box's width when projected onto the axis, the separating-axis extent; a 0.6 by
        // 1.95 by 0.6 box on the vertical axis gives 0.975.
        AABB box = target.getBoundingBox();
        return 0.5D * (
            box.getXsize() * Math.abs(separatingAxis.x)
                + box.getYsize() * Math.abs(separatingAxis.y)
                + box.getZsize() * Math.abs(separatingAxis.z)
        );
    }

    private boolean overlapsActiveSection(
        double targetArcDistance, double targetPadding, double reach
    ) {
        // Section spans are arc fractions scaled by reach into blocks and compared with the
        // target's span of arcDistance plus or minus padding; touching ends count as overlap.
        for (int index = 0; index < ExternalQiVfxShape.sectionCount(radius); index++)
            if (activeSections.active(index)) {
                double start = reach * ExternalQiVfxShape.particleStart(radius, index);
                double end = reach * ExternalQiVfxShape.particleEnd(radius, index);
                double targetStart = targetArcDistance - targetPadding;
                double targetEnd = targetArcDistance + targetPadding;
                if (targetEnd >= start && targetStart <= end) return true;
            }
        return false;
    }

    private boolean hasClearBladePath(ServerLevel level, LivingEntity target, SlashBasis basis,
        double targetArcDistance, double reach) {
        // Tries each active section whose span overlaps the target. The target's arc fraction is
        // clamped into the section, and a block clip runs from that crescent point at the current
        // position to the target's centre. The first clear line is enough.
        for (int index = 0; index < ExternalQiVfxShape.sectionCount(radius); index++) {
            if (activeSections.active(index)) {
                double targetPadding = projectedHalfSize(target, basis.axis);
                if (targetArcDistance + targetPadding
                        < reach * ExternalQiVfxShape.particleStart(radius, index)
                    || targetArcDistance - targetPadding
                        > reach * ExternalQiVfxShape.particleEnd(radius, index)
                ) {
                    continue;
                }
                double t = Math.clamp(targetArcDistance / reach,
                    ExternalQiVfxShape.particleStart(radius, index),
                    ExternalQiVfxShape.particleEnd(radius, index));
                Vec3 from = ExternalQiVfxShape.crescent(
                    position(), direction, basis.axis, radius, t);
                HitResult block = level.clip(new ClipContext(
                    from, target.getBoundingBox().getCenter(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (block.getType() == HitResult.Type.MISS) return true;
            }
        }
        return false;
    }

    private SlashBasis basis() {
        // The right vector is horizontal, the blade axis comes from the shape helper for this
        // stage, and the perpendicular is direction crossed with that axis, which gives the
        // thickness direction.
        Vec3 right = rightVector(direction);
        return new SlashBasis(
            right,
            ExternalQiVfxShape.axis(direction, slashStage),
            direction.cross(ExternalQiVfxShape.axis(direction, slashStage)).normalize()
        );
    }

    private static Vec3 safeDirection(Vec3 rawDirection) {
        // Zero or tiny vectors fall back to +Z, so a zero look vector or a zeroed save still
        // produces a usable direction.
        return rawDirection.lengthSqr() < 1.0E-6D ? new Vec3(0, 0, 1) : rawDirection.normalize();
    }

    private static Vec3 rightVector(Vec3 forward) {
        // World up crossed with forward gives the horizontal right vector, so forward +Z gives +X.
        // Looking straight up or down makes it zero, so +X is used instead.
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).cross(forward);
        if (right.lengthSqr() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return right.normalize();
    }

    private static boolean isEnemy(LivingEntity owner, LivingEntity target) {
        // Self and dead targets are excluded. Owners that are CultivationNpc need a combat enemy;
        // any other owner accepts anyone who is not a combat ally, and canAttack must also agree.
        return target != owner && target.isAlive()
            && (owner instanceof CultivationNpc
                ? NpcProfile.isCombatEnemy(owner, target)
                : !NpcProfile.areCombatAllies(owner, target))
            && owner.canAttack(target);
    }

    private boolean canHit(LivingEntity owner, LivingEntity target) {
        // A restricted slash only accepts its bound target, and that target must still pass the
        // enemy test.
        return (restrictedTargetUuid == null || restrictedTargetUuid.equals(target.getUUID())) && isEnemy(owner, target);
    }

    private boolean hasClearPath(ServerLevel level, LivingEntity target) {
        // Line of sight from the slash position to the target's centre, against block collision
        // shapes and ignoring fluids.
        HitResult result = level.clip(new ClipContext(
            position(), target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this
        ));
        return result.getType() == HitResult.Type.MISS;
    }

    private void hitWithWhipLine(LivingEntity owner, LivingEntity target) {
        // Only player owners deal whip damage; for other owners the target is marked as hit but
        // nothing happens.
        if (owner instanceof ServerPlayer player) {
            boolean connected = WhipItem.hitFromQiLine(
                player, target, damage, whipQiDamage, !whipHitRegistered
            );
            if (connected) {
                whipHitRegistered = true;
            }
            if (random.nextFloat() < 0.05F) {
                WhipItem.createQiContactPop(player, target.getBoundingBox().getCenter());
            }
        }
    }

    private void hurtTarget(LivingEntity owner, LivingEntity target, float damage) {
        boolean hit;
        if (owner instanceof ServerPlayer player) {
            // Players' hits use a player-attack damage type with the slash as the direct entity,
            // the player as the cause and the slash position as the source position, and heavy
            // attacks go through the combat manager's heavy path.
            DamageSource source = new DamageSource(
                owner.damageSources().playerAttack(player).typeHolder(),
                this,
                player,
                this.position()
            );
            hit = heavyAttack
                ? CombatStateManager.hurtAsHeavy(owner, target, source, damage)
                : target.hurt(source, damage);
        } else if (owner instanceof Mob mob) {
            // Mob and other owners deal indirect magic damage attributed to the slash and the
            // owner.
            hit = target.hurt(owner.damageSources().indirectMagic(this, mob), damage);
        } else {
            hit = target.hurt(owner.damageSources().indirectMagic(this, owner), damage);
        }
        // The impact visual is sent only when the hit was accepted.
        if (hit && level() instanceof ServerLevel serverLevel) {
            Vec3 hitPosition = target.getBoundingBox().getCenter();
            sendVisual(
                serverLevel, owner, HigherWeaponPayloads.Visual.QI_IMPACT, hitPosition, hitPosition.add(direction),
                Math.min(1.4D, 0.45D + radius * 0.06D)
            );
        }
    }

    private static String normalizeElement(String raw) {
        // Null or blank becomes "any"; other values are trimmed.
        return raw == null || raw.isBlank() ? "any" : raw.trim();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            this.ownerUuid = tag.getUUID("Owner");
        }
        this.restrictedTargetUuid = tag.hasUUID("RestrictedTarget")
            ? tag.getUUID("RestrictedTarget") : null;
        Vec3 loadedDirection = new Vec3(
            tag.getDouble("DirectionX"), tag.getDouble("DirectionY"), tag.getDouble("DirectionZ")
        );
        this.direction = safeDirection(loadedDirection);
        this.speed = tag.contains("Speed") ? Math.max(0.05D, tag.getDouble("Speed")) : SPEED;
        this.damage = Math.max(1.0F, tag.getFloat("Damage"));
        this.radius = Math.clamp(tag.getDouble("Radius"), 0.05D, 32.0D);
        this.maxDistance = Math.max(1.0D, tag.getDouble("MaxDistance"));
        this.distanceTraveled = Math.max(0.0D, tag.getDouble("DistanceTraveled"));
        this.remainingBlocks = Math.max(0, tag.getInt("RemainingBlocks"));
        restoreBladeSections(tag);
        this.slashStage = Math.floorMod(tag.getInt("SlashStage"), 3);
        this.blockBreaking = !tag.contains("BlockBreaking") || tag.getBoolean("BlockBreaking");
        this.cone = tag.getBoolean("Cone");
        this.expandingCone = tag.getBoolean("ExpandingCone");
        this.heavyAttack = tag.getBoolean("HeavyAttack");
        this.whip = tag.getBoolean("Whip");
        this.whipQiDamage = Math.max(0.0F, tag.getFloat("WhipQiDamage"));
        this.whipHitRegistered = tag.getBoolean("WhipHitRegistered");
        this.element = normalizeElement(tag.getString("Element"));
        this.setNoGravity(true);
        this.noPhysics = true;
    }

    private void restoreBladeSections(CompoundTag tag) {
        // Empty or oversized arrays, beyond the 128 bits the two saved mask words cover, leave
        // sectionBlocks null so initBladeSections rebuilds it from remainingBlocks on the next
        // blade tick.
        int[] loaded = tag.getIntArray("SectionBlocks");
        sectionBlocks = null;
        activeSections = ExternalQiVfxShape.ALL_SECTIONS;
        if (loaded.length == 0 || loaded.length > 128) return;
        ExternalQiVfxShape.BladeMask loadedMask =
            new ExternalQiVfxShape.BladeMask(tag.getLong("ActiveSections"), tag.getLong("ActiveSectionsHigh"));
        int count = ExternalQiVfxShape.sectionCount(radius);
        // If the radius still gives the same count, the budgets are reused and the mask is trimmed
        // to valid sections.
        if (loaded.length == count) {
            sectionBlocks = loaded;
            activeSections = loadedMask.and(ExternalQiVfxShape.allSections(radius));
            return;
        }
        if (count < loaded.length) {
            // Fewer sections than saved: merge each old section into the nearest new one.
            sectionBlocks = new int[count];
            activeSections = ExternalQiVfxShape.allSections(radius);
            for (int old = 0; old < loaded.length; old++) {
                // Each old section goes to the new slot holding its midpoint; six old into four
                // new map to 0, 1, 1, 2, 3, 3, and one inactive source makes the merged slot
                // inactive.
                int slot = Math.min(count - 1,
                    (int) (((old + 0.5D) * count) / loaded.length));
                sectionBlocks[slot] += Math.max(0, loaded[old]);
                if (!loadedMask.active(old)) activeSections = activeSections.without(slot);
            }
            return;
        }
        // More sections than saved: split each old section's budget among the new sections it covers.
        int[] pieces = new int[loaded.length];
        int[] assigned = new int[loaded.length];
        for (int index = 0; index < count; index++) {
            // First counts how many new sections fall into each old one, by the same midpoint
            // rule; two old into five new gives counts 2 and 3.
            pieces[Math.min(loaded.length - 1, (int) (((index + 0.5D) * loaded.length) / count))]++;
        }
        sectionBlocks = new int[count];
        activeSections = new ExternalQiVfxShape.BladeMask(0L, 0L);
        for (int index = 0; index < count; index++) {
            int old = Math.min(loaded.length - 1, (int) (((index + 0.5D) * loaded.length) / count));
            int total = Math.max(0, loaded[old]);
            // Each old budget is split evenly among its pieces, with the remainder going to the
            // first ones; old budgets 7 and 4 become 4, 3, 2, 1, 1. A new section is active only
            // when its source was.
            sectionBlocks[index] = total / pieces[old]
                + (assigned[old]++ < total % pieces[old] ? 1 : 0);
            if (loadedMask.active(old)) activeSections = activeSections.with(index);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUuid != null) {
            tag.putUUID("Owner", ownerUuid);
        }
        if (restrictedTargetUuid != null) tag.putUUID("RestrictedTarget", restrictedTargetUuid);
        tag.putDouble("DirectionX", direction.x);
        tag.putDouble("DirectionY", direction.y);
        tag.putDouble("DirectionZ", direction.z);
        tag.putDouble("Speed", speed);
        tag.putFloat("Damage", damage);
        tag.putDouble("Radius", radius);
        tag.putDouble("MaxDistance", maxDistance);
        tag.putDouble("DistanceTraveled", distanceTraveled);
        tag.putInt("RemainingBlocks", remainingBlocks);
        // Section budgets and mask are written only once sections exist; the 128-bit mask is
        // stored as low and high longs.
        if (sectionBlocks != null) {
            tag.putIntArray("SectionBlocks", sectionBlocks);
            tag.putLong("ActiveSections", activeSections.low());
            tag.putLong("ActiveSectionsHigh", activeSections.high());
        }
        tag.putInt("SlashStage", slashStage);
        tag.putBoolean("BlockBreaking", blockBreaking);
        tag.putBoolean("Cone", cone);
        tag.putBoolean("ExpandingCone", expandingCone);
        tag.putBoolean("HeavyAttack", heavyAttack);
        tag.putBoolean("Whip", whip);
        tag.putFloat("WhipQiDamage", whipQiDamage);
        tag.putBoolean("WhipHitRegistered", whipHitRegistered);
        tag.putString("Element", element);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    /**
     * Orthonormal-style frame for the blade: horizontal right, the arc axis the crescent spreads
     * along, and the thickness direction across it.
     */
    private record SlashBasis(Vec3 right, Vec3 axis, Vec3 perpendicular) {
    }
}
