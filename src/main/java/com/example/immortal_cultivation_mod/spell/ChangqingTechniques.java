/*
 * Implements two wood techniques gated on the Changqing method and shared by player and mob
 * casters. Players pass through canCast before castActor. Mobs reach castActor after only a method
 * check. wanmu_sheng places a CHANGQING_GROWTH area on the ground under the caster, with strength
 * taken from a player's current life force or 60 for mobs. qingteng_fu fires a trigger projectile.
 * activateTriggeredSpell turns an impact into a CHANGQING_VINES area, tickTriggerProjectile draws
 * the projectile's trail, and triggerBarrierDamage supplies its damage.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ChangqingTechniques {
    /**
     * Ids are compared after ModSpells.normalizeId, as in every entry point here.
     */
    private static final Set<String> SPELLS = Set.of("wanmu_sheng", "qingteng_fu");

    private ChangqingTechniques() {
    }

    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    /**
     * Unknown ids fail silently, and a wrong method shows an action-bar message. wanmu_sheng is
     * refused while a growth field owned by this player lies within the caster's box grown by 10
     * blocks, so a player keeps one nearby field at a time.
     */
    public static boolean canCast(ServerPlayer player, String spellId) {
        if (!isTechnique(spellId)) {
            return false;
        }
        if (!ChangqingJue.hasMethod(player)) {
            player.displayClientMessage(
                Component.translatable("message.immortal_cultivation_mod.changqing_wrong_method"),
                true
            );
            return false;
        }
        if ("wanmu_sheng".equals(ModSpells.normalizeId(spellId))) {
            return player.serverLevel().getEntitiesOfClass(
                MethodTechniqueAreaEntity.class,
                player.getBoundingBox().inflate(10.0D),
                area -> area.kind() == MethodTechniqueAreaEntity.Kind.CHANGQING_GROWTH
                    && area.forcefieldOwner() == player
            ).isEmpty();
        }
        return true;
    }

    public static boolean cast(
        ServerPlayer player,
        String spellId,
        float chargeScale,
        Consumer<Entity> projectileHook
    ) {
        if (!canCast(player, spellId)) {
            return false;
        }
        return castActor(player, null, spellId, chargeScale, projectileHook);
    }

    /**
     * The mob path skips canCast, so mobs get no message and no one-field limit; the hook does
     * nothing.
     */
    public static boolean cast(
        PathfinderMob caster,
        LivingEntity target,
        String spellId
    ) {
        return ChangqingJue.hasMethod(caster)
            && castActor(caster, target, spellId, 1.0F, ignored -> {
            });
    }

    private static boolean castActor(
        LivingEntity caster,
        LivingEntity target,
        String spellId,
        float chargeScale,
        Consumer<Entity> projectileHook
    ) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return false;
        }
        String normalized = ModSpells.normalizeId(spellId);
        if ("wanmu_sheng".equals(normalized)) {
            // Searches downward from the caster's feet to find a solid top face for the field.
            BlockPos ground = findSurface(level, caster.blockPosition(), 8);
            // A caster standing on grass at y 64 has a block position of y 65 (air), so the search
            // stops at the grass and the field is centred in the air block above it.
            MethodTechniqueAreaEntity field = MethodTechniqueAreaEntity.create(
                level,
                caster,
                MethodTechniqueAreaEntity.Kind.CHANGQING_GROWTH,
                Vec3.atCenterOf(ground.above()),
                caster.getLookAngle(),
                chargeScale,
                caster instanceof ServerPlayer player
                    ? ChangqingJue.lifeForce(player)
                    : 60.0F
            );
            // Returns false before any effects or sounds when no field is created.
            if (field == null) {
                return false;
            }
            // The hook runs before the entity is added, so a caller can adjust the field first.
            projectileHook.accept(field);
            castingVfx(level, caster, true);
            level.playSound(
                null,
                caster.blockPosition(),
                SoundEvents.AZALEA_LEAVES_PLACE,
                SoundSource.PLAYERS,
                1.1F,
                0.82F
            );
            return level.addFreshEntity(field);
        }
        if ("qingteng_fu".equals(normalized)) {
            // A mob aims from its eyes at the centre of the target's box; a player fires along the
            // look vector.
            Vec3 direction = target == null
                ? caster.getLookAngle().normalize()
                : target.getBoundingBox().getCenter()
                    .subtract(caster.getEyePosition()).normalize();
            SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(
                level,
                caster,
                normalized,
                chargeScale
            );
            // Starts 0.72 blocks along the aim from the eyes and flies at speed 1.85 with no
            // inaccuracy.
            Vec3 start = caster.getEyePosition().add(direction.scale(0.72D));
            projectile.setPos(start.x, start.y, start.z);
            projectile.shoot(direction.x, direction.y, direction.z, 1.85F, 0.0F);
            projectileHook.accept(projectile);
            castingVfx(level, caster, false);
            return level.addFreshEntity(projectile);
        }
        return false;
    }

    public static void activateTriggeredSpell(
        ServerLevel level,
        LivingEntity caster,
        String spellId,
        Vec3 impact,
        LivingEntity hitTarget,
        float chargeScale
    ) {
        if (!"qingteng_fu".equals(ModSpells.normalizeId(spellId))) {
            return;
        }
        // The hit entity's feet position is preferred over the raw impact point; the search goes
        // up to 9 blocks down.
        Vec3 target = hitTarget == null ? impact : hitTarget.position();
        BlockPos ground = findSurface(level, BlockPos.containing(target), 9);
        // Vines always use strength 1.0; only the charge scale varies.
        MethodTechniqueAreaEntity vines = MethodTechniqueAreaEntity.create(
            level,
            caster,
            MethodTechniqueAreaEntity.Kind.CHANGQING_VINES,
            Vec3.atCenterOf(ground.above()),
            caster.getLookAngle(),
            chargeScale,
            1.0F
        );
        if (vines != null) {
            level.addFreshEntity(vines);
            level.playSound(
                null,
                ground,
                SoundEvents.ROOTED_DIRT_PLACE,
                SoundSource.PLAYERS,
                1.0F,
                0.74F
            );
        }
    }

    /**
     * Draws three trail particles spread across the flight path at -0.11, 0 and 0.11 blocks. A
     * count of 0 makes the offset arguments act as one particle's velocity, so each drifts
     * backward against the motion. Zero motion falls back to +z. Straight vertical flight, where
     * the cross product with up vanishes, falls back to the x axis.
     */
    public static void tickTriggerProjectile(SpellTriggerProjectileEntity projectile) {
        if (!"qingteng_fu".equals(projectile.spellId())
            || !(projectile.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 motion = projectile.getDeltaMovement();
        Vec3 direction = motion.lengthSqr() < 1.0E-6D
            ? new Vec3(0.0D, 0.0D, 1.0D)
            : motion.normalize();
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        side = side.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.normalize();
        for (int i = -1; i <= 1; i++) {
            Vec3 point = projectile.position().add(side.scale(i * 0.11D));
            level.sendParticles(
                ModParticles.METHOD_QI_WOOD.get(),
                point.x,
                point.y,
                point.z,
                0,
                -direction.x * 0.018D,
                0.004D + Math.abs(i) * 0.003D,
                -direction.z * 0.018D,
                1.0D
            );
        }
    }

    /**
     * qingteng_fu's damage is a base of 80 scaled by SpellCharge; any other id gives 0.
     */
    public static float triggerBarrierDamage(String spellId, float chargeScale) {
        return "qingteng_fu".equals(ModSpells.normalizeId(spellId))
            ? SpellCharge.damage(80.0F, chargeScale)
            : 0.0F;
    }

    private static BlockPos findSurface(
        ServerLevel level,
        BlockPos origin,
        int search
    ) {
        // Searches from the origin down to search blocks below it and returns the first dry,
        // non-air block with a sturdy top face. If none is found, it falls back to the block under
        // the origin.
        for (int offset = 0; offset >= -search; offset--) {
            BlockPos ground = origin.offset(0, offset, 0);
            BlockState state = level.getBlockState(ground);
            if (!state.isAir()
                && state.getFluidState().isEmpty()
                && state.isFaceSturdy(level, ground, Direction.UP)) {
                return ground;
            }
        }
        // The fallback is not checked, so it may be air or fluid.
        return origin.below();
    }

    /**
     * Growth casts send 30 wood particles plus 8 light particles, while projectile casts send 16
     * wood particles.
     */
    private static void castingVfx(
        ServerLevel level,
        LivingEntity caster,
        boolean growth
    ) {
        Vec3 center = caster.getBoundingBox().getCenter();
        level.sendParticles(
            ModParticles.METHOD_QI_WOOD.get(),
            center.x,
            center.y,
            center.z,
            growth ? 30 : 16,
            0.55D,
            0.75D,
            0.55D,
            0.045D
        );
        if (growth) {
            level.sendParticles(
                ModParticles.METHOD_QI_LIGHT.get(),
                center.x,
                center.y,
                center.z,
                8,
                0.38D,
                0.6D,
                0.38D,
                0.025D
            );
        }
    }
}
