/*
 * Runs a time-dilation domain for server players. While a caster is active, the caster keeps a
 * short refreshed effect and tripled movement, flying and attack speed, while enemies within 30
 * blocks are cut to five percent of those speeds and enemy projectiles are pinned in place. Static
 * maps keyed by UUID hold all state and are shared by every caster: ACTIVE and TIMED_UNTIL for
 * casters, and SLOWED_TARGETS and FROZEN_PROJECTILES for affected entities, each recording which
 * casters hold it. toggle or activateTimed starts the domain, tick keeps it going and charges
 * sustained use when called each server tick, and clear undoes one caster's share. A target or
 * projectile is restored only once no caster holds it.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Time-dilation domain around the caster: speeds up the caster, slows
 * enemies and freezes enemy projectiles within range.
 */
public final class ShixuChiliu {
    public static final double DOMAIN_RADIUS = 30.0;
    /**
     * 900 is compared with distanceToSqr, so the domain is a sphere rather than the search box.
     */
    private static final double RADIUS_SQUARED = DOMAIN_RADIUS * DOMAIN_RADIUS;
    /**
     * Charged once when toggled on, then every 20 ticks while sustained. Timed use never pays it.
     */
    private static final int QI_PER_SECOND = 500;
    /**
     * The effect is re-added every active tick, so it only runs out once ticks stop reaching
     * refreshCaster.
     */
    private static final int EFFECT_REFRESH_TICKS = 40;
    /**
     * ADD_MULTIPLIED_TOTAL multiplies the total by 1 + amount. The caster gets x3, so a movement
     * speed of 0.1 becomes 0.3. Enemies get 1 - 0.95 = x0.05, so 0.1 becomes 0.005.
     */
    private static final double CASTER_TIME_MULTIPLIER = 2.0;
    private static final double ENEMY_TIME_MULTIPLIER = -0.95;

    /**
     * There is one fixed id per attribute and role. Repeated ticks and several casters therefore
     * share a single modifier on each entity instead of stacking.
     */
    private static final ResourceLocation CASTER_MOVEMENT_MODIFIER = id("shixu_chiliu_caster_movement");
    private static final ResourceLocation CASTER_FLYING_MODIFIER = id("shixu_chiliu_caster_flying");
    private static final ResourceLocation CASTER_ATTACK_MODIFIER = id("shixu_chiliu_caster_attack");
    private static final ResourceLocation ENEMY_MOVEMENT_MODIFIER = id("shixu_chiliu_enemy_movement");
    private static final ResourceLocation ENEMY_FLYING_MODIFIER = id("shixu_chiliu_enemy_flying");
    private static final ResourceLocation ENEMY_ATTACK_MODIFIER = id("shixu_chiliu_enemy_attack");

    /**
     * Only key presence matters; the stored value is always true.
     */
    private static final Map<UUID, Boolean> ACTIVE = new HashMap<>();
    /**
     * Holds the absolute game time at which the domain expires. An entry here marks timed mode,
     * which skips the per-second charge.
     */
    private static final Map<UUID, Long> TIMED_UNTIL = new HashMap<>();
    /**
     * Keyed by target UUID. Each entry keeps the entity and the casters currently holding it.
     */
    private static final Map<UUID, SlowedTarget> SLOWED_TARGETS = new HashMap<>();
    private static final Map<UUID, FrozenProjectile> FROZEN_PROJECTILES = new HashMap<>();

    private ShixuChiliu() {
    }

    public static boolean toggle(ServerPlayer player) {
        UUID casterId = player.getUUID();
        // The remove call doubles as the test, so an active caster is switched off and toggle
        // reports success.
        if (ACTIVE.remove(casterId) != null) {
            stop(player);
            return true;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // A realm that is too low fails silently, while a failed payment below also sends a
        // message.
        if (!meetsRequirement(data.cultivationLevel())) {
            return false;
        }
        if (!ServerEvents.spendSpellQiOrBlood(player, data, QI_PER_SECOND)) {
            player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.not_enough_qi"));
            return false;
        }
        // Drops any leftover expiry so the new domain is sustained and charged by tick.
        TIMED_UNTIL.remove(casterId);
        ACTIVE.put(casterId, true);
        // Applies the domain at once instead of waiting for the next tick.
        refreshCaster(player);
        applyDomain(player);
        ServerEvents.syncPlayerData(player);
        return true;
    }

    public static void tick(ServerPlayer player) {
        if (!ACTIVE.containsKey(player.getUUID())) {
            return;
        }
        Long timedUntil = TIMED_UNTIL.get(player.getUUID());
        // Uses >=, so activateTimed at game time 100 for 1 tick stores 101 and stops on the first
        // tick at time 101. A dead caster also stops.
        if (!player.isAlive() || (timedUntil != null && player.level().getGameTime() >= timedUntil)) {
            stop(player);
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // The realm is rechecked every tick, so dropping below the requirement ends the domain.
        if (!meetsRequirement(data.cultivationLevel())) {
            stop(player);
            return;
        }
        refreshCaster(player);
        applyDomain(player);
        // Only sustained domains pay, and only when tickCount is a multiple of 20, which is once
        // per second at 20 ticks per second.
        if (timedUntil == null && player.tickCount % 20 == 0) {
            if (!ServerEvents.spendSustainedQiOrBlood(player, data, QI_PER_SECOND)) {
                // Stopping before the message clears every modifier and frozen projectile even
                // though payment failed.
                stop(player);
                player.sendSystemMessage(Component.translatable("message.immortal_cultivation_mod.not_enough_qi"));
                return;
            }
            ServerEvents.syncPlayerData(player);
        }
    }

    public static void activateTimed(ServerPlayer player, int durationTicks) {
        // Timed activation checks the realm but spends no Qi. It also turns a running sustained
        // domain into a timed one.
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!meetsRequirement(data.cultivationLevel())) {
            return;
        }
        UUID casterId = player.getUUID();
        ACTIVE.put(casterId, true);
        long now = player.level().getGameTime();
        long current = TIMED_UNTIL.getOrDefault(casterId, now);
        // Extends from the later of now and the current expiry. With now at 100 and expiry at 150,
        // 40 ticks gives 190; with an expiry already past, it gives 140. Durations of zero or less
        // still give one tick.
        TIMED_UNTIL.put(casterId, Math.max(now, current) + Math.max(1, durationTicks));
        refreshCaster(player);
        applyDomain(player);
        ServerEvents.syncPlayerData(player);
    }

    public static void clear(ServerPlayer player) {
        UUID casterId = player.getUUID();
        ACTIVE.remove(casterId);
        TIMED_UNTIL.remove(casterId);
        // Removes the effect at once instead of letting its 40 ticks run out.
        player.removeEffect(ModEffects.SHIXU_CHILIU);
        removeCasterModifiers(player);
        // Empty sets count no entity as current, so this caster leaves every controller set, and
        // entries left without controllers are restored. This method does not sync; stop does.
        releaseCasterTargets(casterId, Set.of(), Set.of());
    }

    /**
     * Pins a frozen projectile at its anchor with no motion or gravity while
     * any caster still holds it.
     */
    public static void holdIfFrozen(Projectile projectile) {
        FrozenProjectile frozen = FROZEN_PROJECTILES.get(projectile.getUUID());
        // Unknown, fully released or removed projectiles are left untouched.
        if (frozen == null || frozen.controllers.isEmpty() || projectile.isRemoved()) {
            return;
        }
        // Snaps back to the anchor on each call, undoing any motion since the last one.
        projectile.setPos(frozen.anchor.x, frozen.anchor.y, frozen.anchor.z);
        projectile.setDeltaMovement(Vec3.ZERO);
        projectile.setNoGravity(true);
    }

    private static void stop(ServerPlayer player) {
        clear(player);
        // Syncs after clearing so the client sees the domain end.
        ServerEvents.syncPlayerData(player);
    }

    private static void refreshCaster(ServerPlayer player) {
        // Arguments: 40 ticks, amplifier 0, not ambient, no particles, icon shown.
        player.addEffect(new MobEffectInstance(ModEffects.SHIXU_CHILIU, EFFECT_REFRESH_TICKS, 0,
                false, false, true));
        addModifier(player, Attributes.MOVEMENT_SPEED, CASTER_MOVEMENT_MODIFIER, CASTER_TIME_MULTIPLIER);
        addModifier(player, Attributes.FLYING_SPEED, CASTER_FLYING_MODIFIER, CASTER_TIME_MULTIPLIER);
        addModifier(player, Attributes.ATTACK_SPEED, CASTER_ATTACK_MODIFIER, CASTER_TIME_MULTIPLIER);
    }

    private static void applyDomain(ServerPlayer caster) {
        UUID casterId = caster.getUUID();
        // The box reaches 30 blocks beyond the caster's box on every side. The squared-distance
        // filter then trims it to the sphere, so an entity 25 blocks out on both x and z, about
        // 35.4 away, is left out.
        AABB bounds = caster.getBoundingBox().inflate(DOMAIN_RADIUS);
        Set<UUID> currentTargets = new HashSet<>();
        Set<UUID> currentProjectiles = new HashSet<>();

        for (LivingEntity target : caster.serverLevel().getEntitiesOfClass(LivingEntity.class, bounds,
                candidate -> candidate.isAlive() && candidate.distanceToSqr(caster) <= RADIUS_SQUARED
                        && isEnemy(caster, candidate))) {
            currentTargets.add(target.getUUID());
            slowTarget(casterId, target);
        }

        for (Projectile projectile : caster.serverLevel().getEntitiesOfClass(Projectile.class, bounds,
                candidate -> !candidate.isRemoved() && candidate.distanceToSqr(caster) <= RADIUS_SQUARED
                        && isEnemyProjectile(caster, candidate))) {
            currentProjectiles.add(projectile.getUUID());
            freezeProjectile(casterId, projectile);
        }

        // Runs after collecting, so entities that left range or stopped counting as enemies lose
        // this caster's hold.
        releaseCasterTargets(casterId, currentTargets, currentProjectiles);
    }

    private static void slowTarget(UUID casterId, LivingEntity target) {
        // The first caster creates the record, and a set keeps repeated ticks from duplicating a
        // caster.
        SlowedTarget slowed = SLOWED_TARGETS.computeIfAbsent(target.getUUID(), ignored -> new SlowedTarget(target));
        slowed.controllers.add(casterId);
        // The modifiers are applied once per target no matter how many casters hold it.
        addModifier(target, Attributes.MOVEMENT_SPEED, ENEMY_MOVEMENT_MODIFIER, ENEMY_TIME_MULTIPLIER);
        addModifier(target, Attributes.FLYING_SPEED, ENEMY_FLYING_MODIFIER, ENEMY_TIME_MULTIPLIER);
        addModifier(target, Attributes.ATTACK_SPEED, ENEMY_ATTACK_MODIFIER, ENEMY_TIME_MULTIPLIER);
    }

    private static void freezeProjectile(UUID casterId, Projectile projectile) {
        // The snapshot is taken only on first capture, before holdIfFrozen zeroes the motion.
        // Later ticks and other casters keep the original values, so release restores the flight
        // from before the freeze.
        FrozenProjectile frozen = FROZEN_PROJECTILES.computeIfAbsent(projectile.getUUID(),
                ignored -> new FrozenProjectile(projectile, projectile.position(), projectile.getDeltaMovement(),
                        projectile.isNoGravity()));
        frozen.controllers.add(casterId);
        holdIfFrozen(projectile);
    }

    /**
     * Visits the entries of every caster but removes only this caster's hold. An entry is restored
     * and dropped only when its controller set becomes empty.
     */
    private static void releaseCasterTargets(UUID casterId, Set<UUID> currentTargets, Set<UUID> currentProjectiles) {
        var targetIterator = SLOWED_TARGETS.entrySet().iterator();
        while (targetIterator.hasNext()) {
            var entry = targetIterator.next();
            SlowedTarget slowed = entry.getValue();
            // An entity that no longer exists is dropped without touching its attributes.
            if (slowed.target.isRemoved()) {
                targetIterator.remove();
                continue;
            }
            if (!currentTargets.contains(entry.getKey())) {
                slowed.controllers.remove(casterId);
            }
            // Removing the modifiers here is the only path back to normal speed for a slowed
            // target.
            if (slowed.controllers.isEmpty()) {
                removeEnemyModifiers(slowed.target);
                targetIterator.remove();
            }
        }

        var projectileIterator = FROZEN_PROJECTILES.entrySet().iterator();
        while (projectileIterator.hasNext()) {
            var entry = projectileIterator.next();
            FrozenProjectile frozen = entry.getValue();
            if (frozen.projectile.isRemoved()) {
                projectileIterator.remove();
                continue;
            }
            if (!currentProjectiles.contains(entry.getKey())) {
                frozen.controllers.remove(casterId);
            }
            if (frozen.controllers.isEmpty()) {
                // Restoring happens before the entry is removed, while the snapshot is still
                // reachable.
                restoreProjectile(frozen);
                projectileIterator.remove();
            }
        }
    }

    private static boolean isEnemy(ServerPlayer caster, LivingEntity target) {
        // Exclusions run first, so allies, the caster's own tamed animals and undead owned by the
        // caster are never slowed by the rules below.
        if (target == caster || caster.isAlliedTo(target)) {
            return false;
        }
        if (target instanceof TamableAnimal tamable && caster.getUUID().equals(tamable.getOwnerUUID())) {
            return false;
        }
        if (UndeadControl.isOwnedByPlayer(target, caster)) {
            return false;
        }
        // Any other non-spectator player counts as an enemy, whatever it is doing.
        if (target instanceof Player player) {
            return !player.isSpectator();
        }
        if (target instanceof Enemy) {
            return true;
        }
        // Other mobs count only while targeting the caster, or through the last-hurt check below.
        if (target instanceof Mob mob && mob.getTarget() == caster) {
            return true;
        }
        // Either side having last hurt the other is enough.
        return target.getLastHurtByMob() == caster || caster.getLastHurtMob() == target;
    }

    private static boolean isEnemyProjectile(ServerPlayer caster, Projectile projectile) {
        Entity owner = projectile.getOwner();
        if (owner == caster || (owner != null && caster.isAlliedTo(owner))) {
            return false;
        }
        // A living owner is judged by the same rules as living targets.
        if (owner instanceof LivingEntity livingOwner) {
            return isEnemy(caster, livingOwner);
        }
        // Ownerless projectiles are frozen. A non-living owner that is not the caster or an ally
        // is not treated as an enemy.
        return owner == null;
    }

    private static void restoreProjectile(FrozenProjectile frozen) {
        Projectile projectile = frozen.projectile;
        // Puts the projectile back where it was first caught, with its original velocity and
        // gravity setting, so it resumes that flight.
        projectile.setPos(frozen.anchor.x, frozen.anchor.y, frozen.anchor.z);
        projectile.setNoGravity(frozen.noGravity);
        projectile.setDeltaMovement(frozen.velocity);
    }

    private static void removeCasterModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.MOVEMENT_SPEED, CASTER_MOVEMENT_MODIFIER);
        removeModifier(entity, Attributes.FLYING_SPEED, CASTER_FLYING_MODIFIER);
        removeModifier(entity, Attributes.ATTACK_SPEED, CASTER_ATTACK_MODIFIER);
    }

    private static void removeEnemyModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.MOVEMENT_SPEED, ENEMY_MOVEMENT_MODIFIER);
        removeModifier(entity, Attributes.FLYING_SPEED, ENEMY_FLYING_MODIFIER);
        removeModifier(entity, Attributes.ATTACK_SPEED, ENEMY_ATTACK_MODIFIER);
    }

    private static void addModifier(LivingEntity entity, Holder<Attribute> attribute,
                                    ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // Skips entities that lack the attribute. The getModifier check keeps repeated per-tick
        // calls from adding a second copy of the same id. Transient modifiers are not saved with
        // the entity.
        if (instance != null && instance.getModifier(id) == null) {
            instance.addTransientModifier(new AttributeModifier(id, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute,
                                       ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // Only removes a modifier that is actually present, so clearing an entity that was never
        // affected does nothing.
        if (instance != null && instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    private static boolean meetsRequirement(String cultivationLevel) {
        String required = "\u91d1\u4e39\u540e\u671f";
        // Compares stage indices, so any level whose index is at or above that of the fixed
        // required name passes.
        return CultivationLevels.getStageIndex(cultivationLevel) >= CultivationLevels.getStageIndex(required);
    }

    private static ResourceLocation id(String path) {
        // Every modifier id lives under the mod's namespace.
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }

    /**
     * Keeps the entity reference so removed targets can be detected without a lookup, along with
     * the casters holding it.
     */
    private static final class SlowedTarget {
        private final LivingEntity target;
        private final Set<UUID> controllers = new HashSet<>();

        private SlowedTarget(LivingEntity target) {
            this.target = target;
        }
    }

    /**
     * Holds the position, velocity and gravity flag from first capture, together with the casters
     * still holding the projectile.
     */
    private static final class FrozenProjectile {
        private final Projectile projectile;
        private final Vec3 anchor;
        private final Vec3 velocity;
        private final boolean noGravity;
        private final Set<UUID> controllers = new HashSet<>();

        private FrozenProjectile(Projectile projectile, Vec3 anchor, Vec3 velocity, boolean noGravity) {
            this.projectile = projectile;
            this.anchor = anchor;
            this.velocity = velocity;
            this.noGravity = noGravity;
        }
    }
}
