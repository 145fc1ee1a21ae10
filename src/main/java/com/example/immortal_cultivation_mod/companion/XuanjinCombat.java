/*
 * Runs the Xuanjin beast's combat on the server, for the beast entity and for a player possessing
 * it. hit() wraps each scripted strike in thread-local penetration and attacker values, which
 * penetration() and incoming() read to tell scripted strikes from plain swings. command() runs
 * named abilities: it pays energy from a companion CompoundTag and starts a cooldown on success.
 * tick() keeps the full-energy modifiers, the dread aura and vortex projectile tagging current. A
 * vortex runs in a fixed order: "vortex" opens a window, tick() calls finishVortex() when it ends,
 * then swallow, return or refine spends the stored Absorbed amount. The event handlers reshape
 * incoming damage, stamp elements on projectiles, block poison, expire dread and pay energy on
 * kills.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.entity.BeastMoveBlockBreaker;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Costs, abilities, buffs, debuffs and status conversion. */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class XuanjinCombat {
    /**
     * Id of the movement-speed modifier that the dread aura puts on nearby enemies in tick();
     * cleanup() removes it by this id once XuanjinDreadUntil has passed.
     */
    private static final ResourceLocation AURA = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
            "xuanjin_dread");
    /**
     * Id shared by the armor and movement-speed bonuses granted while Full is set; tick(),
     * clearFullBonuses() and cleanup() all remove them by this id.
     */
    private static final ResourceLocation FULL = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
            "xuanjin_full");
    /**
     * Per-thread penetration for the hit currently in progress; 0 outside hit().
     */
    private static final ThreadLocal<Float> PIERCE = ThreadLocal.withInitial(() -> 0f);
    /**
     * Attacker of the hit currently in progress; penetration() only returns PIERCE when the damage
     * source's entity is this actor, and the possession melee rule in incoming() uses it to tell a
     * scripted strike from a plain swing.
     */
    private static final ThreadLocal<LivingEntity> STRIKER = new ThreadLocal<>();

    private XuanjinCombat() {}

    /**
     * Resolves penetration in two ways. If the source's entity is the current STRIKER, the value
     * passed to hit() is returned. A possessing player's plain swing gets max(0.2, PIERCE);
     * outside hit() PIERCE is 0, so that gives 0.2. For example, a claw through hit(..., .4f)
     * yields .4, a vanilla swing while possessing yields .2, and anything else yields 0, as does a
     * null source.
     */
    public static float penetration(DamageSource source) {
        if (source == null) return 0;
        if (source.getEntity() != null && source.getEntity() == STRIKER.get())
            return PIERCE.get();
        // Plain melee hits of a possessing player get at least 20% penetration.
        return source.getEntity() instanceof ServerPlayer p
                && XuanjinCompanion.possessing(p) && source.is(DamageTypes.PLAYER_ATTACK)
                ? Math.max(0.2f, PIERCE.get()) : 0;
    }

    /**
     * Maps any living entity to a realm number. The beast with seal 6 or more is 5; otherwise its
     * value is max(1, (realmStage + 2) / 3) with integer division, so realmStage 7 gives 3. Other
     * entities are placed by max health, so a 20-hp mob is 1 and a 10000-hp boss is 4. Realm 6
     * makes a target immune to the roar and the aura.
     */
    public static int realm(LivingEntity e) {
        if (e instanceof Player p)
            return CultivationLevels.getRealmIndex(ModAttachments.getData(p)
                    .cultivationLevel());
        if (e instanceof CultivationNpc n)
            return CultivationLevels.getRealmIndex(n.npcRealm());
        if (e instanceof XuanjinZhengEntity z)
            return z.seal() >= 6 ? 5 : Math.max(1, (XuanjinRules.stage(z.seal()).realmStage() + 2) / 3);
        float hp = e.getMaxHealth();
        return hp >= 300000 ? 6 : hp >= 50000 ? 5 : hp >= 8000 ? 4
                : hp >= 1500 ? 3 : hp >= 250 ? 2 : 1;
    }

    /**
     * Counts as a spirit if the type is tagged undead or its registry path (namespace ignored)
     * contains one of the listed substrings; tick() passes this to auraDamage.
     */
    public static boolean spirit(LivingEntity e) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
        return e.getType().is(EntityTypeTags.UNDEAD)
                || id.contains("ghost") || id.contains("soul")
                || id.contains("shihun");
    }

    /**
     * Universal enemy rule.  Monsters, hostile mobs, attackers and enemies of
     * the owner are hostile; the owner's pets, the owner and its allies are not.
     */
    public static boolean enemy(LivingEntity actor, LivingEntity target) {
        // These exclusions come before the free-beast rule, so even a free beast never targets
        // itself, dead entities, spectators, creative players or armor stands.
        if (target == actor || !target.isAlive() || target.isSpectator()
                || target instanceof Player p && p.isCreative()
                || target instanceof ArmorStand) return false;
        // A free beast skips every owner check and treats any remaining living thing as an enemy.
        if (actor instanceof XuanjinZhengEntity z && z.isFree()) return true;
        // An owned beast judges enemies from its owner's point of view; any other actor, such as a
        // possessing player, judges for itself.
        LivingEntity owner = actor instanceof XuanjinZhengEntity z
                ? z.owner() : actor;
        // A beast with no owner that is not free finds no enemies at all.
        if (owner == null || target == owner || owner.isAlliedTo(target)
                || target.isAlliedTo(owner)) return false;
        if (target instanceof OwnableEntity o && owner.getUUID().equals(o.getOwnerUUID()))
            return false;
        if (target instanceof XuanjinZhengEntity z
                && owner.getUUID().equals(z.ownerId())) return false;
        // Beyond the exclusions, only entities fighting the owner (its last attacker, its last
        // victim, or a mob targeting it) or Enemy monsters count, so neutral animals are spared.
        return target == owner.getLastHurtByMob()
                || target == owner.getLastHurtMob()
                || target instanceof Enemy
                || (target instanceof Mob m && m.getTarget() == owner);
    }

    /**
     * Any other entity gets a fresh empty tag: reads return 0 or false defaults, and writes to it
     * are not kept.
     */
    public static CompoundTag state(LivingEntity e) {
        return e instanceof XuanjinZhengEntity z ? z.companionState()
                : e instanceof Player p ? XuanjinCompanion.state(p) : new CompoundTag();
    }

    /**
     * Queries a box grown by radius, then keeps only enemies inside the sphere by squared distance
     * and sorts them nearest first. Callers rely on getFirst() being the closest enemy, and the
     * list is empty when none are in range.
     */
    public static List<LivingEntity> enemies(LivingEntity actor, double radius) {
        return actor.level().getEntitiesOfClass(LivingEntity.class,
                        actor.getBoundingBox().inflate(radius),
                        e -> enemy(actor, e) && actor.distanceToSqr(e) <= radius * radius)
                .stream().sorted(Comparator.comparingDouble(actor::distanceToSqr)).toList();
    }

    /**
     * Damage multiplier of 1.2 while tick() has set Full, which happens only at seal 6.
     */
    private static float power(CompoundTag s) {
        return s.getBoolean("Full") ? 1.2f : 1;
    }

    /**
     * Saves the previous PIERCE and STRIKER so that a hit started from inside another hit's damage
     * handling restores the outer values afterwards. The finally block restores them even if
     * hurt() throws. STRIKER is removed rather than set to null when nothing was active before.
     */
    public static boolean hit(LivingEntity actor, LivingEntity target, float damage, float pierce) {
        float old = PIERCE.get();
        LivingEntity oldStriker = STRIKER.get();
        PIERCE.set(pierce);
        STRIKER.set(actor);
        try {
            // Piercing strikes (.4 and up, used by claw) are checked against the forcefield with 3
            // × stage attack × power instead of the real damage; for example, attack 1000 while
            // Full tests 3600. If the forcefield intercepts, no damage is dealt and the result is
            // false.
            float formationDamage = pierce >= .4f
                    ? XuanjinRules.stage(state(actor).getInt("Seal")).attack()
                            * 3f * power(state(actor)) : damage;
            if (ForcefieldCenterBehavior.interceptAttackPath(actor,
                    actor.getBoundingBox().getCenter(),
                    target.getBoundingBox().getCenter(), formationDamage)) return false;
            // Clearing the hurt cooldown lets the strike land even if the target was just damaged
            // by something else this tick.
            target.invulnerableTime = 0;
            // A player actor uses the player-attack source; incoming() sees STRIKER equal to that
            // player and so skips the possession swing throttle.
            boolean done = target.hurt(actor instanceof Player p
                    ? actor.damageSources().playerAttack(p)
                    : actor.damageSources().mobAttack(actor), damage);
            // Terrain impact happens only for a beast with destructive realm 3 or more after a
            // successful hit. It is limited to once per 10 ticks through the
            // BeastTerrainImpactReady game time, and the sphere radius is 3 for piercing strikes
            // and 2 otherwise.
            if (done && actor instanceof XuanjinZhengEntity z
                    && actor.level() instanceof ServerLevel level
                    && BeastMoveBlockBreaker.destructiveRealm(z) >= 3
                    && level.getGameTime() >= z.getPersistentData()
                            .getLong("BeastTerrainImpactReady")) {
                z.getPersistentData().putLong("BeastTerrainImpactReady",
                        level.getGameTime() + 10);
                BeastMoveBlockBreaker.breakSphere(level, z, target.position(),
                        pierce >= .4f ? 3.0 : 2.0, 1.8, 48, 12f);
            }
            return done;
        } finally {
            PIERCE.set(old);
            if (oldStriker == null) STRIKER.remove();
            else STRIKER.set(oldStriker);
        }
    }

    /**
     * The beast's plain attack cycles through a combo: Combo is incremented on every call, and
     * each third call is a bite at 1.5× damage that also shoves. For example, Combo 2 becomes 3,
     * which gives a bite. Other calls alternate between claw and claw_right animations with the
     * BITE or CLAW effect, and every hit uses .2 penetration.
     */
    public static void basic(XuanjinZhengEntity z, LivingEntity target) {
        CompoundTag s = z.companionState();
        int combo = s.getInt("Combo") + 1;
        s.putInt("Combo", combo);
        float damage = XuanjinRules.stage(z.seal()).attack()
                * (combo % 3 == 0 ? 1.5f : 1) * power(s);
        // From seal 3, lightning charge stored by incoming() is added as bonus damage.
        if (z.seal() >= 3 && s.getInt("Charged") > 0) {
            // The bonus is limited to current Energy so the spend can cover it, and Charged is
            // cleared even when part of it was not usable.
            int charge = Math.min(s.getInt("Energy"), s.getInt("Charged"));
            damage += charge;
            XuanjinCompanion.spend(s, charge);
            s.putInt("Charged", 0);
        }
        z.action(combo % 3 == 0 ? "bite" : combo % 3 == 1 ? "claw" : "claw_right", 20);
        XuanjinVisuals.emit(z, combo % 3 == 0 ? XuanjinPayloads.EffectKind.BITE : XuanjinPayloads.EffectKind.CLAW,
                target.getBoundingBox().getCenter(), 14);
        if (hit(z, target, damage, .2f) && combo % 3 == 0) shove(z, target, 3);
    }

    /**
     * Flattens the direction to the horizontal before normalizing, then adds a fixed upward .45;
     * strength 3 gives a horizontal speed of 1.35. When the two share an x/z position the
     * direction is zero and only the lift remains. hurtMarked makes the server push the new
     * velocity to clients.
     */
    private static void shove(LivingEntity actor, LivingEntity target, double strength) {
        Vec3 away = target.position().subtract(actor.position()).multiply(1, 0, 1).normalize();
        target.setDeltaMovement(away.scale(strength * .45).add(0, .45, 0));
        target.hurtMarked = true;
    }

    /**
     * Only the beast entity plays clips; a possessing player gets none.
     */
    private static void animate(LivingEntity actor, String clip, int ticks) {
        if (actor instanceof XuanjinZhengEntity z) z.action(clip, ticks);
    }

    /**
     * Returns false without starting a cooldown when the command is still cooling down, unknown,
     * has no targets or cannot be paid. Breaking out of the switch starts the cooldown and returns
     * true. Note that claw spends its cost before hit() runs, so a blocked strike still costs
     * energy and triggers the cooldown.
     */
    public static boolean command(LivingEntity actor, CompoundTag s, String command,
            ServerPlayer owner) {
        long now = actor.level().getGameTime();
        if (!XuanjinCompanion.ready(s, command, now)) return false;
        int seal = s.getInt("Seal");
        switch (command) {
            case "claw" -> {
                // Claw only considers enemies within CLAW_RANGE that the actor can see, and
                // strikes the nearest one.
                List<LivingEntity> targets = enemies(actor, XuanjinRules.CLAW_RANGE).stream()
                        .filter(actor::hasLineOfSight).toList();
                if (targets.isEmpty()) return false;
                // Seal 6 pays a flat 800. Lower seals pay a fifth of the stage's energy, at least
                // 20: stage energy 500 costs 100, and 50 costs 20.
                int cost = seal == 6 ? 800 : Math.max(20, XuanjinRules.stage(seal).energy() / 5);
                if (!XuanjinCompanion.spend(s, cost)) return false;
                LivingEntity target = targets.getFirst();
                // Blocking or shielded targets, pets, and types whose registry path matches the
                // listed words count as defended, which raises the damage from 2× to 3× stage
                // attack. A blocking player's shield is disabled before the strike.
                boolean defended = target.isBlocking()
                        || target instanceof ServerPlayer p
                                && PlayerShieldManager.totalAmount(p) > 0
                        || DielangShield.hasShield(target) || target instanceof OwnableEntity
                        || BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath()
                                .matches(".*(formation|guardian|summon|clone|shadow).*");
                float damage = XuanjinRules.stage(seal).attack() * (defended ? 3 : 2) * power(s);
                if (target instanceof Player p && p.isBlocking()) p.disableShield();
                // A landed claw shoves the target and gives Slowness at amplifier 3 for 40 ticks.
                if (hit(actor, target, damage, .4f)) {
                    shove(actor, target, 3);
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
                }
                animate(actor, "claw", 20);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.CLAW,
                        target.getBoundingBox().getCenter(), 16);
            }
            case "voice" -> {
                Vec3 o = actor.getEyePosition();
                Vec3 d = actor.getLookAngle().normalize();
                // The search box spans the look ray out to ROAR_RANGE, grown by the cone radius at
                // full range. inRoarCone then trims it to the cone, counting half of each entity's
                // width.
                AABB box = new AABB(o, o.add(d.scale(XuanjinRules.ROAR_RANGE))).inflate(XuanjinRules.roarRadius(XuanjinRules.ROAR_RANGE));
                for (LivingEntity target : actor.level().getEntitiesOfClass(LivingEntity.class, box,
                        e -> enemy(actor, e) && XuanjinRules.inRoarCone(o, d,
                                e.getBoundingBox().getCenter(), e.getBbWidth() * .5))) {
                    // Realm 6 is untouched, realm 5 is only slowed, and mobs below realm 5 also
                    // drop their target and walk 8 blocks away at speed 1.3.
                    if (realm(target) >= 6) continue;
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 1));
                    if (target instanceof Mob m && realm(target) < 5) {
                        m.setTarget(null);
                        // This direction is not flattened, but only its x and z parts are used, so
                        // the mob keeps its own Y.
                        Vec3 away = target.position().subtract(actor.position()).normalize().scale(8);
                        m.getNavigation().moveTo(target.getX() + away.x, target.getY(),
                                target.getZ() + away.z, 1.3);
                    }
                }
                animate(actor, "roar", 30);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.ROAR, XuanjinRules.ROAR_EFFECT_TICKS);
            }
            // Deals five strikes of 2000 spread over up to five of the nearest enemies within 8,
            // using strikes[i % count]++. With two targets the split is 3 and 2 strikes, so 6000
            // and 4000 damage (×1.2 while Full), with no penetration and no energy cost.
            case "tails" -> {
                List<LivingEntity> targets = enemies(actor, 8);
                if (targets.isEmpty()) return false;
                int count = Math.min(5, targets.size());
                int[] strikes = new int[count];
                for (int i = 0; i < 5; i++) strikes[i % count]++;
                for (int i = 0; i < count; i++)
                    hit(actor, targets.get(i), 2000f * strikes[i] * power(s), 0);
                animate(actor, "tail_strike", 26);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.TAILS,
                        targets.getFirst().getBoundingBox().getCenter(), 24);
            }
            // Only usable below 90% health. It needs either an experience orb within 10 blocks or
            // the LooseEnergy flag, which kills and vortex absorption set. Only one orb is taken,
            // the first one the query returns, and LooseEnergy is cleared in every case.
            case "devour" -> {
                if (actor.getHealth() >= actor.getMaxHealth() * .9f) return false;
                List<ExperienceOrb> orbs = actor.level().getEntitiesOfClass(ExperienceOrb.class,
                        actor.getBoundingBox().inflate(10), e -> actor.distanceToSqr(e) <= 100);
                if (orbs.isEmpty() && !s.getBoolean("LooseEnergy")) return false;
                if (!orbs.isEmpty()) orbs.getFirst().discard();
                s.putBoolean("LooseEnergy", false);
                // Heals a quarter of the stage's health, capped at 5000, and adds 1000 energy.
                actor.heal(Math.min(5000, XuanjinRules.stage(seal).health() * .25f));
                XuanjinCompanion.energy(s, 1000);
                animate(actor, "devour", 32);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.DEVOUR, 30);
            }
            case "vortex" -> {
                // Refused while a window is open or while stored Absorbed is still unreleased. It
                // costs 2500 and opens a 100-tick window; VortexReady stays false until tick()
                // calls finishVortex().
                if (s.getLong("VortexUntil") > now || s.getFloat("Absorbed") > 0
                        || !XuanjinCompanion.spend(s, 2500)) return false;
                s.putFloat("Absorbed", 0);
                s.putLong("VortexUntil", now + 100);
                s.putBoolean("VortexReady", false);
                animate(actor, "devour", 100);
                XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.VORTEX, 100);
            }
            case "swallow", "return", "refine" -> {
                // The release commands work only after the window has closed and finishVortex()
                // has armed VortexReady.
                if (s.getLong("VortexUntil") > now || !s.getBoolean("VortexReady")) return false;
                float absorbed = s.getFloat("Absorbed");
                if (command.equals("swallow")) {
                    // Swallow heals 40% of the absorbed amount, capped at 16000; a full 40000
                    // heals exactly 16000.
                    actor.heal(Math.min(16000, absorbed * .4f));
                    XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.DEVOUR, 24);
                    animate(actor, "devour", 24);
                } else if (command.equals("return")) {
                    // Return centres on the nearest enemy within 32 and hits every enemy within 8
                    // blocks of it for 75% of the absorbed amount, capped at 30000. With no target
                    // the early return leaves Absorbed untouched.
                    List<LivingEntity> targets = enemies(actor, 32);
                    if (targets.isEmpty()) return false;
                    Vec3 c = targets.getFirst().position();
                    for (LivingEntity t : actor.level().getEntitiesOfClass(LivingEntity.class,
                            targets.getFirst().getBoundingBox().inflate(8),
                            e -> enemy(actor, e) && e.position().distanceToSqr(c) <= 64))
                        hit(actor, t, Math.min(30000f, absorbed * .75f), 0);
                    XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.RETURN,
                            targets.getFirst().getBoundingBox().getCenter(), 24);
                    animate(actor, "roar", 30);
                } else {
                    // Refine needs an online owner; it turns 20% of the absorbed amount, at most
                    // 8000, into the owner's qi.
                    if (owner == null) return false;
                    ModAttachments.CultivationData d = ModAttachments.getData(owner);
                    // The cap is the level's max qi plus the bonus; for example, absorbed 10000
                    // adds 2000 qi, clipped to the cap. The sync sends the changed data to the
                    // owner's client.
                    int cap = CultivationLevels.getLevelDef(d.cultivationLevel()).maxQi()
                            + d.maxQiBonus();
                    ModAttachments.setData(owner,
                            d.withQi(Math.min(cap, d.qi() + Math.min(8000, (int) (absorbed * .2f)))));
                    ServerEvents.syncPlayerData(owner);
                    XuanjinVisuals.emit(actor, XuanjinPayloads.EffectKind.REFINE, 24);
                    animate(actor, "devour", 24);
                }
                // Clearing both values lets each vortex be released only once.
                s.putFloat("Absorbed", 0);
                s.putBoolean("VortexReady", false);
                // Releasing the vortex starts no cooldown.
                return true;
            }
            case "dash" -> {
                // Only a possessing player can dash. For 200 energy it sets a velocity of 1.8
                // along the full look direction, including vertical, and shows the effect 6 blocks
                // ahead.
                if (!(actor instanceof ServerPlayer p) || !XuanjinCompanion.possessing(p)
                        || !XuanjinCompanion.spend(s, 200)) return false;
                Vec3 direction = p.getLookAngle().normalize();
                p.setDeltaMovement(direction.scale(1.8));
                p.hurtMarked = true;
                CombatFeedbackEvents.dashStarted(p, direction, .7f, 18);
                XuanjinVisuals.emit(p, XuanjinPayloads.EffectKind.DASH,
                        p.getEyePosition().add(direction.scale(6)), 12);
            }
            default -> { return false; }
        }
        XuanjinCompanion.cooldown(s, command, now);
        return true;
    }

    /**
     * Closes the vortex window and arms release. tick() calls this once VortexUntil has passed.
     */
    public static void finishVortex(CompoundTag s) {
        s.putLong("VortexUntil", 0);
        s.putBoolean("VortexReady", true);
    }

    /**
     * Removes only the FULL modifiers by id and leaves other armor or speed modifiers alone; it
     * does nothing if they are absent.
     */
    public static void clearFullBonuses(LivingEntity actor) {
        for (Holder<Attribute> attribute : List.of(Attributes.ARMOR, Attributes.MOVEMENT_SPEED)) {
            AttributeInstance value = actor.getAttribute(attribute);
            if (value != null) value.removeModifier(FULL);
        }
    }

    /**
     * Stores damage × fraction, clamped so the total Absorbed never passes 40000 and no negative
     * amount is added. For example, Absorbed 39000 with 5000 damage at fraction .5 asks for 2500
     * but stores only 1000. The stored amount is returned so the caller can subtract it from the
     * hit.
     */
    public static float absorb(CompoundTag s, float damage, float fraction) {
        float amount = Math.min(Math.max(0, 40000 - s.getFloat("Absorbed")),
                Math.max(0, damage * fraction));
        s.putFloat("Absorbed", s.getFloat("Absorbed") + amount);
        return amount;
    }

    public static void tick(LivingEntity actor, CompoundTag s) {
        long now = actor.level().getGameTime();
        int seal = s.getInt("Seal");
        // Full is possible only at seal 6; fullEnergy receives the previous Full flag along with
        // the current energy.
        boolean full = seal == 6 && XuanjinRules.fullEnergy(s.getBoolean("Full"), s.getInt("Energy"));
        s.putBoolean("Full", full);
        for (Holder<Attribute> attribute : List.of(Attributes.ARMOR, Attributes.MOVEMENT_SPEED)) {
            AttributeInstance value = actor.getAttribute(attribute);
            if (value == null) continue;
            // The hasModifier check keeps the bonus from being added again on every tick: +100
            // flat armor and +15% total speed. Once Full drops, both are removed.
            if (full && !value.hasModifier(FULL))
                value.addTransientModifier(new AttributeModifier(FULL,
                        attribute == Attributes.ARMOR ? 100 : .15,
                        attribute == Attributes.ARMOR ? AttributeModifier.Operation.ADD_VALUE
                                : AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (!full) value.removeModifier(FULL);
        }
        // From seal 4, every 10 ticks, enemies within 16 are hit by dread. Realm 6 is skipped, and
        // below seal 6 so is any target of equal or higher realm than the actor.
        if (seal >= 4 && now % 10 == 0) {
            for (LivingEntity target : enemies(actor, 16)) {
                if (realm(target) >= 6 || seal < 6 && realm(target) >= realm(actor)) continue;
                CompoundTag tag = target.getPersistentData();
                float amount = XuanjinRules.auraDamage(realm(target), spirit(target));
                // Keeps the stronger of the still-active dread and the new amount. The 15-tick
                // expiry outlasts the 10-tick pulse by 5, so dread holds steady while the target
                // stays in range. incoming() reads it to weaken the target's attacks, and
                // cleanup() removes it.
                tag.putFloat("XuanjinDread", Math.max(tag.getLong("XuanjinDreadUntil") > now
                        ? tag.getFloat("XuanjinDread") : 0, amount));
                tag.putLong("XuanjinDreadUntil", now + 15);
                AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speed != null) {
                    // Removing the modifier before adding it replaces the slow with the value for
                    // the target's current realm.
                    speed.removeModifier(AURA);
                    speed.addTransientModifier(new AttributeModifier(AURA,
                            -XuanjinRules.auraSpeed(realm(target)),
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
        }
        // Once the window ends, the vortex is armed and a beast's online owner is told; a
        // possessing player gets no message. While it is open, non-arrow projectiles from enemies
        // within 10 are tagged with this actor's UUID and end time, so incoming() can send their
        // damage here even when the target is farther away.
        if (s.getLong("VortexUntil") > 0) {
            if (s.getLong("VortexUntil") <= now) {
                finishVortex(s);
                if (actor instanceof XuanjinZhengEntity z && z.owner() != null)
                    XuanjinCompanion.tell(z.owner(), "vortex_ready");
            } else for (Projectile projectile : actor.level().getEntitiesOfClass(Projectile.class,
                    actor.getBoundingBox().inflate(10), e -> actor.distanceToSqr(e) <= 100)) {
                if (projectile.getOwner() instanceof LivingEntity caster
                        && enemy(actor, caster) && !(projectile instanceof AbstractArrow)) {
                    projectile.getPersistentData().putUUID("XuanjinVortex", actor.getUUID());
                    projectile.getPersistentData().putLong("XuanjinVortexUntil", s.getLong("VortexUntil"));
                }
            }
        }
        // Every 4 ticks while charged, 12 flames form a ring in the x-y plane in front of the
        // eyes. The ring turns .08 radians per tick, and its radius grows from .25 to .9 with
        // Absorbed/40000; 20000 gives .575.
        if (s.getBoolean("VortexReady") && s.getFloat("Absorbed") > 0 && now % 4 == 0
                && actor.level() instanceof ServerLevel server) {
            Vec3 center = actor.getEyePosition().add(actor.getLookAngle().scale(1.5));
            double radius = .25 + .65 * Math.min(1, s.getFloat("Absorbed") / 40000);
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6 + now * .08;
                server.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        center.x + Math.cos(angle) * radius,
                        center.y + Math.sin(angle) * radius,
                        center.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Vanilla fall, lightning and fire types are decided first. The rest are matched against one
     * string built from the message id, the direct entity's path, the caster's current spell
     * element and the projectile's stamp. The order of the checks sets priority, so a string
     * containing both "ice" and "fire" gives ice, and "physical" is the result when nothing
     * matches.
     */
    public static String element(DamageSource source) {
        if (source.is(DamageTypes.FALL)) return "fall";
        if (source.is(DamageTypes.LIGHTNING_BOLT)) return "lightning";
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)) return "fire";
        String id = source.getMsgId() + " " + (source.getDirectEntity() == null ? "" :
                BuiltInRegistries.ENTITY_TYPE.getKey(source.getDirectEntity().getType()).getPath());
        // Add the element of the spell the attacker is currently casting.
        id += " " + CenterEffectSupport.currentSpellElement(source.getEntity());
        // Add the element stamped on the projectile when it launched.
        if (source.getDirectEntity() instanceof Projectile projectile)
            id += " " + projectile.getPersistentData().getString("XuanjinSpellElement");
        if (id.matches(".*(lightning|thunder|lei|雷).*")) return "lightning";
        if (id.matches(".*(poison|毒).*")) return "poison";
        if (id.matches(".*(soul|ghost|魂).*")) return "soul";
        if (id.matches(".*(frost|ice|bing|冰).*")) return "ice";
        if (id.matches(".*(water|shui|水).*")) return "water";
        if (id.matches(".*(dark|shadow|暗).*")) return "dark";
        if (id.matches(".*(light_beam|光).*")) return "light";
        if (id.matches(".*(wood|木).*")) return "wood";
        if (id.matches(".*(wind|feng|风).*")) return "wind";
        if (id.matches(".*(earth|rock|土).*")) return "earth";
        if (id.matches(".*(metal|金).*")) return "metal";
        if (id.matches(".*(fire|flame|火).*")) return "fire";
        return "physical";
    }

    /**
     * Classifies damage for vortex absorption: lightning first, then non-arrow projectiles, then
     * explosions and magic as area damage. Only the non-physical kinds start the area search for a
     * vortex in incoming().
     */
    private static String absorbKind(DamageSource source) {
        if (element(source).equals("lightning")) return "lightning";
        if (source.getDirectEntity() instanceof Projectile
                && !(source.getDirectEntity() instanceof AbstractArrow)) return "projectile";
        if (source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypes.MAGIC)
                || source.is(DamageTypes.INDIRECT_MAGIC)) return "aoe";
        return "physical";
    }

    /**
     * Runs at high priority and applies its steps in order: attacker dread, the possession swing
     * rule, vortex absorption, then the beast's own resistances. The result is clamped at zero.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();
        long now = level.getGameTime();
        float amount = event.getAmount();
        if (source.getEntity() instanceof LivingEntity attacker) {
            CompoundTag dread = attacker.getPersistentData();
            // An attacker under dread deals less; dread .3 leaves 70% of the damage.
            if (dread.getLong("XuanjinDreadUntil") > now)
                amount *= 1 - dread.getFloat("XuanjinDread");
            // Plain melee swings of a possessing player follow the beast's
            // attack cadence and combo damage.
            if (attacker instanceof ServerPlayer p && XuanjinCompanion.possessing(p)
                    && source.is(DamageTypes.PLAYER_ATTACK)
                    && STRIKER.get() != p) {
                CompoundTag s = state(p);
                if (s.getLong("PossessionAttackAt") > now) {
                    event.setCanceled(true);
                    return;
                }
                s.putLong("PossessionAttackAt", now + 36);
                int combo = s.getInt("Combo") + 1;
                s.putInt("Combo", combo);
                amount = Math.max(amount, (combo % 3 == 0 ? 6750 : 4500) * power(s));
                if (combo % 3 == 0) shove(p, target, 3);
            }
        }
        LivingEntity vortex = null;
        // A projectile tagged by tick() whose window is still open sends its damage straight to
        // the tagged actor.
        if (source.getDirectEntity() instanceof Projectile projectile
                && projectile.getPersistentData().hasUUID("XuanjinVortex")
                && projectile.getPersistentData().getLong("XuanjinVortexUntil") > now
                && level.getEntity(projectile.getPersistentData().getUUID("XuanjinVortex"))
                        instanceof LivingEntity e) vortex = e;
        // Otherwise, non-physical damage looks first for a beast within 10 of the target with an
        // open window, then for a possessing player who qualifies the same way. Either way the
        // cause must be an enemy of that anchor or there must be no causing entity.
        if (vortex == null && !absorbKind(source).equals("physical")) {
            for (XuanjinZhengEntity beast : level.getEntitiesOfClass(XuanjinZhengEntity.class,
                    target.getBoundingBox().inflate(10), e -> e.distanceToSqr(target) <= 100
                            && e.companionState().getLong("VortexUntil") > now)) {
                if (source.getEntity() == null || source.getEntity() instanceof LivingEntity caster
                        && enemy(beast, caster)) { vortex = beast; break; }
            }
            if (vortex == null) for (ServerPlayer player : level.players()) {
                // Only possessing players can anchor a vortex.
                if (XuanjinCompanion.possessing(player)
                        && state(player).getLong("VortexUntil") > now
                        && player.distanceToSqr(target) <= 100
                        && (source.getEntity() == null
                        || source.getEntity() instanceof LivingEntity caster
                        && enemy(player, caster))) { vortex = player; break; }
            }
        }
        // Re-checks that the anchor is alive, still possessing if it is a player, and still inside
        // its window before absorbing. Damage without a living cause uses enemy realm 0.
        // Absorption also sets LooseEnergy, so devour can later run without orbs.
        if (vortex != null && vortex.isAlive() && (!(vortex instanceof Player p)
                || XuanjinCompanion.possessing(p)) && state(vortex).getLong("VortexUntil") > now) {
            int enemyRealm = source.getEntity() instanceof LivingEntity attacker ? realm(attacker) : 0;
            amount -= absorb(state(vortex), amount,
                    XuanjinRules.absorbFraction(absorbKind(source), enemyRealm));
            state(vortex).putBoolean("LooseEnergy", true);
        }
        boolean beast = target instanceof XuanjinZhengEntity
                || target instanceof ServerPlayer p && XuanjinCompanion.possessing(p);
        if (beast) {
            CompoundTag s = state(target);
            String element = element(source);
            // Below seal 3 lightning is taken in full; otherwise the element's resistance factor
            // applies. For example, a factor of .5 on 1000 damage lets 500 through and counts 500
            // as prevented.
            float factor = element.equals("lightning") && s.getInt("Seal") < 3
                    ? 1 : XuanjinRules.resistance(element);
            float prevented = amount * (1 - factor);
            amount *= factor;
            // From seal 3, prevented lightning damage becomes energy and also builds Charged up to
            // 2000, which basic() later spends as bonus damage.
            if (element.equals("lightning") && s.getInt("Seal") >= 3) {
                int gained = XuanjinRules.lightningEnergy(prevented);
                XuanjinCompanion.energy(s, gained);
                s.putInt("Charged", Math.min(2000, s.getInt("Charged") + gained));
            }
            // While Full, damage that is non-physical by element or by absorption kind takes a
            // further 20% cut.
            if (s.getBoolean("Full") && (!element.equals("physical")
                    || !absorbKind(source).equals("physical"))) amount *= .8f;
        }
        event.setAmount(Math.max(0, amount));
    }


    @SubscribeEvent
    public static void launched(EntityJoinLevelEvent event) {
        // Works only on the server and only for projectiles fired by players; other owners get no
        // stamp. The contains check means a projectile that joins a level again keeps its first
        // stamp.
        if (event.getLevel().isClientSide
                || !(event.getEntity() instanceof Projectile projectile)) return;
        // Arrows stay physical, and projectiles that already carry an element
        // keep it.
        if (projectile instanceof AbstractArrow
                || projectile.getPersistentData().contains("XuanjinSpellElement"))
            return;
        // Uses the owner's current spell element, or falls back to the last center spell if it was
        // cast within one tick. element() later reads this stamp.
        if (projectile.getOwner() instanceof Player owner) {
            String element = CenterEffectSupport.currentSpellElement(owner);
            // Fall back to the last center spell only if it was cast this tick
            // or the one before.
            if (element.isEmpty() && owner.level().getGameTime()
                    - owner.getPersistentData().getLong("MagicCenterLastSpellTime") <= 1)
                element = owner.getPersistentData().getString("MagicCenterLastSpellElement");
            // An empty element marks the projectile as physical.
            projectile.getPersistentData().putString("XuanjinSpellElement", element);
        }
    }

    @SubscribeEvent
    public static void effects(MobEffectEvent.Applicable event) {
        // Poison is refused for the beast and for possessing players.
        if ((event.getEntity() instanceof XuanjinZhengEntity
                || event.getEntity() instanceof Player p && XuanjinCompanion.possessing(p))
                && event.getEffectInstance().getEffect().is(MobEffects.POISON))
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    @SubscribeEvent
    public static void cleanup(EntityTickEvent.Post event) {
        // Runs for every living entity each server tick. Dread is dropped once its time has
        // passed, and both keys and the slow modifier are removed together.
        if (!(event.getEntity() instanceof LivingEntity e) || e.level().isClientSide) return;
        CompoundTag tag = e.getPersistentData();
        long now = e.level().getGameTime();
        if (tag.contains("XuanjinDreadUntil") && tag.getLong("XuanjinDreadUntil") <= now) {
            tag.remove("XuanjinDreadUntil");
            tag.remove("XuanjinDread");
            AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(AURA);
        }
        // Players who are not possessing lose the full-energy bonuses.
        if (e instanceof Player p && !XuanjinCompanion.possessing(p)) {
            for (Holder<Attribute> a : List.of(Attributes.ARMOR, Attributes.MOVEMENT_SPEED)) {
                AttributeInstance v = e.getAttribute(a);
                if (v != null) v.removeModifier(FULL);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void kill(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide) return;
        if (event.getSource().getEntity() instanceof XuanjinZhengEntity z) {
            CompoundTag s = z.companionState();
            XuanjinCompanion.energy(s, Math.max(5, Math.min(500, (int) event.getEntity().getMaxHealth() / 10)));
            s.putBoolean("LooseEnergy", true);
            if (!z.isFree() && z.owner() != null && event.getEntity() instanceof Enemy)
                s.putInt("Trust", Math.min(100, s.getInt("Trust") + 1));
        }
    }
}
