/*
 * Implements a consumable talisman that fires a volley of FireballTalismanProjectileEntity
 * projectiles, with count, range and speed set by the attack type given at construction. Players
 * trigger it through use, which aims at the entity or block under the crosshair, while NPCs call
 * launchForNpc with a target they can see. Both routes meet in the five-argument launchVolley. It
 * spreads spawn points over a half-circle above the shooter and gives each projectile the
 * destination, an outward starting path, a launch delay and the optional target.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;

import javax.annotation.Nullable;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class AttackTalismanItem extends TalismanItem {
    /**
     * Distance from the volley origin to each spawn point on the arc.
     */
    private static final double TOP_ARC_SPAWN_RADIUS = 1.25;
    /**
     * Length of the outward vector given to configure; the starting velocity uses only its
     * direction.
     */
    private static final double OUTWARD_CURVE_BLOCKS = 8.0;
    /**
     * Inclusive upper bound of the random delay, so delays run from 0 to 10 ticks.
     */
    private static final int RANDOM_LAUNCH_DELAY_TICKS = 10;
    private static final int COOLDOWN_TICKS = 8;

    private final FireballTalismanProjectileEntity.AttackType attackType;

    public AttackTalismanItem(Item.Properties properties, FireballTalismanProjectileEntity.AttackType attackType, Tier tier) {
        super(properties, tier);
        this.attackType = attackType;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Firing, cooldown and using up the item happen only on the server, and creative players
        // keep the stack.
        if (!level.isClientSide) {
            launchVolley(level, player);
            player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** Fires a volley from an NPC at a living target that is in range and in sight. */
    public boolean launchForNpc(PathfinderMob user, LivingEntity targetEntity) {
        // Squared distance is compared with range squared: a SPARK user 17 blocks away gives 289 >
        // 256 and fires nothing.
        if (user.level().isClientSide || !user.isAlive() || !targetEntity.isAlive()
                || user.level() != targetEntity.level()
                || !user.hasLineOfSight(targetEntity)
                || user.distanceToSqr(targetEntity) > range() * range()) {
            return false;
        }
        // Aims at 55% of the target's height, the same point the player route uses for entity
        // targets.
        Vec3 target = targetEntity.position().add(0.0, targetEntity.getBbHeight() * 0.55, 0.0);
        Vec3 look = target.subtract(user.getEyePosition());
        // A near-zero direction cannot be normalized, so the volley is refused.
        if (look.lengthSqr() < 1.0e-3) return false;
        return launchVolley(user.level(), user, look.normalize(), targetEntity, target);
    }

    private void launchVolley(Level level, Player player) {
        double range = range();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // The block ray comes first; on a miss the fallback point lies at full range along the
        // look.
        HitResult blockHit = player.pick(range, 0.0F, false);
        Vec3 blockTarget = blockHit.getType() == HitResult.Type.MISS
                ? eye.add(look.scale(range)) : blockHit.getLocation();
        EntityHitResult entityHit = pickEntity(player, eye, blockTarget, range);
        LivingEntity target = entityHit == null ? null
                : ModelBonePartEntity.resolveLiving(entityHit.getEntity());
        // An entity target overrides the block point and is aimed at 55% of its height.
        Vec3 destination = target == null
                ? blockTarget : target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        launchVolley(level, player, look, target, destination);
    }

    private boolean launchVolley(Level level, LivingEntity shooter, Vec3 look,
            @Nullable LivingEntity target, Vec3 destination) {
        // Looking straight up or down leaves no horizontal part, so the shooter's yaw is used
        // instead. The origin is 1.5 blocks ahead at 65% of the shooter's height.
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        horizontal = horizontal.lengthSqr() < 1.0e-3
                ? Vec3.directionFromRotation(0.0F, shooter.getYRot())
                : horizontal.normalize();
        Vec3 origin = shooter.position()
                .add(0.0, shooter.getBbHeight() * 0.65, 0.0)
                .add(horizontal.scale(1.5));

        // Except for BLAST_WIND and SPIRIT_SEAL, an untargeted destination nearer than 4 blocks
        // (16 squared) is pushed out to 16 blocks along the look.
        if (attackType != FireballTalismanProjectileEntity.AttackType.BLAST_WIND
                && attackType != FireballTalismanProjectileEntity.AttackType.SPIRIT_SEAL
                && target == null && destination.distanceToSqr(origin) < 16.0) {
            destination = origin.add(look.scale(16.0));
        }
        Vec3 toDestination = destination.subtract(origin);
        if (toDestination.lengthSqr() < 1.0e-3) return false;
        toDestination = toDestination.normalize();
        // side is horizontal and perpendicular to the aim. Aiming straight up makes the cross
        // product vanish, so the world x axis is used.
        Vec3 side = toDestination.cross(new Vec3(0.0, 1.0, 0.0));
        side = side.lengthSqr() < 1.0e-3 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();

        int count = projectileCount();
        for (int index = 0; index < count; index++) {
            // Angles spread evenly from 0 to pi, so with 5 projectiles they are 0, 45, 90, 135 and
            // 180 degrees, running from one side over the top to the other. A single projectile
            // sits at the top.
            double radians = count == 1 ? Math.PI * 0.5
                    : Math.PI * index / (count - 1.0);
            Vec3 arcDirection = side.scale(Math.cos(radians))
                    .add(0.0, Math.sin(radians), 0.0).normalize();
            Vec3 armedTrajectory = arcDirection.scale(OUTWARD_CURVE_BLOCKS);
            Vec3 positionOnTopArc = origin.add(arcDirection.scale(TOP_ARC_SPAWN_RADIUS));
            // SPIRIT_SEAL and BLAST_WIND launch at once, while other types get a random delay.
            int delay = attackType == FireballTalismanProjectileEntity.AttackType.SPIRIT_SEAL
                    || attackType == FireballTalismanProjectileEntity.AttackType.BLAST_WIND
                    ? 0 : level.random.nextInt(RANDOM_LAUNCH_DELAY_TICKS + 1);
            FireballTalismanProjectileEntity projectile =
                    new FireballTalismanProjectileEntity(level, shooter);
            projectile.setPos(positionOnTopArc.x, positionOnTopArc.y, positionOnTopArc.z);
            projectile.configure(destination, armedTrajectory, speed(), delay, target, attackType);
            // The initial velocity points along the arc direction at the type's speed, e.g. 2.35
            // blocks per tick for WIND_BLADE.
            projectile.setDeltaMovement(armedTrajectory.normalize().scale(speed()));
            level.addFreshEntity(projectile);
        }
        // True means projectiles were spawned; the player route ignores the result.
        return true;
    }

    @Nullable
    private EntityHitResult pickEntity(Player player, Vec3 eye, Vec3 blockTarget, double range) {
        // The search stops at the block hit, so entities behind it are not picked.
        double maxDistance = Math.min(range, eye.distanceTo(blockTarget));
        Vec3 end = eye.add(player.getLookAngle().normalize().scale(maxDistance));
        // Sweeps the shooter's box along the ray and grows it by one block on every side.
        AABB search = player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
        return ProjectileUtil.getEntityHitResult(player.level(), player, eye, end, search,
                entity -> ModelBonePartEntity.resolveLiving(entity) != null
                        && entity.isPickable()
                        && ModelBonePartEntity.resolveParent(entity) != player
                        && !entity.isSpectator());
    }

    private int projectileCount() {
        return switch (attackType) {
            case FIREBALL -> 8;
            case SPARK -> 5;
            case WIND_BLADE -> 3;
            case BINDING_SILK -> 6;
            // Every type not listed fires one projectile.
            default -> 1;
        };
    }

    /**
     * Maximum aim distance per type, used for the player's ray picks and the NPC range check.
     */
    private double range() {
        return switch (attackType) {
            case FIREBALL -> 64.0; case SPARK -> 16.0; case WIND_BLADE -> 15.0;
            case BINDING_SILK -> 18.0; case FIVE_THUNDER -> 24.0; case FIRE_PRISON -> 24.0;
            case BARRIER_BREAKER -> 20.0; case BLAST_WIND -> 14.0; case SPIRIT_SEAL -> 18.0;
            case BLACK_FLAME -> 30.0;
        };
    }

    private double speed() {
        return switch (attackType) {
            case WIND_BLADE -> 2.35; case BINDING_SILK -> 1.65; case FIVE_THUNDER -> 2.65;
            // Per-tick launch speed for each projectile; unlisted types use 2.0.
            case SPIRIT_SEAL -> 2.4; case BLACK_FLAME -> 1.85; default -> 2.0;
        };
    }
}
