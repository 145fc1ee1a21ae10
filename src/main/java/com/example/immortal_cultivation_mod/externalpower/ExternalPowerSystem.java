/*
 * Scales the damage that cultivation-realm targets take from attacks attributed to other mods, or
 * to vanilla when the config allows it. Detonate events record evidence about each explosion under
 * its damage source. Damage Pre events then classify the source, track bursts of repeated hits per
 * target, ask the analyzer for a power estimate and apply any manual override. The damage is then
 * multiplied by a factor chosen from the gap between the estimated tier and the target's realm.
 * The analyzer, the burst histories and the explosion evidence are static, shared by both
 * handlers, and cleared when the server stops or a server-side level unloads.
 */
package com.example.immortal_cultivation_mod.externalpower;

import com.example.immortal_cultivation_mod.mixin.ExternalExplosionAccessor;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ExternalPowerSystem {
    static final Logger LOG = LogUtils.getLogger();
    private static final String OWN = "immortal_cultivation_mod";
    private static final ExternalAttackAnalyzer ANALYZER = new ExternalAttackAnalyzer();
    /**
     * Per-target hit histories keyed by burst key. Weak keys let entities that are no longer
     * referenced drop out. The damage handler caps this at 2048 targets and each history at 16
     * entries.
     */
    private static final WeakHashMap<LivingEntity, LinkedHashMap<ExternalAttackBurst.Key, ExternalAttackBurst>> BURSTS = new WeakHashMap<>();
    /**
     * Evidence from recent detonations, looked up later by the damage source the explosion deals
     * damage with. Capped at 256 entries.
     */
    private static final WeakHashMap<DamageSource, ExplosionEvidence> EXPLOSIONS = new WeakHashMap<>();
    /**
     * Created without options, so frames expose only class and method names, which is all the
     * origin check needs.
     */
    private static final StackWalker CALLERS = StackWalker.getInstance();

    /**
     * blockRadius is the farthest sampled affected block from the center, and cultivation records
     * whether cultivation-mod code triggered the detonation.
     */
    private record ExplosionEvidence(ResourceLocation dimension, long tick, Vec3 center, double radius,
                                     double blockRadius, boolean cultivation) {}

    private ExternalPowerSystem() {}

    /**
     * Manual overrides are loaded with reload(true) once the server has started.
     */
    @SubscribeEvent public static void started(ServerStartedEvent event) { ExternalPowerOverrides.reload(true); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        clear();
        ExternalPowerOverrides.clear();
    }
    /**
     * Any server-side level unload clears every cache, not only the entries that came from that
     * level.
     */
    @SubscribeEvent public static void unloaded(LevelEvent.Unload event) { if (!event.getLevel().isClientSide()) clear(); }

    private static void clear() {
        ANALYZER.clear();
        BURSTS.clear();
        EXPLOSIONS.clear();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        // Runs at lowest priority, so the affected-block list already includes changes made by
        // other listeners.
        if (event.getLevel().isClientSide || !ExternalPowerConfig.ENABLED.get()) return;
        Explosion explosion = event.getExplosion();
        DamageSource source = ((ExternalExplosionAccessor) explosion).externalPower$damageSource();
        Vec3 center = explosion.center();
        double blocks = 0;
        // Sample at most about 256 affected blocks so the cost of this
        // observation stays bounded for very large explosions.
        List<BlockPos> affected = event.getAffectedBlocks();
        // Integer ceiling of size/256. For example, 1000 blocks gives (1000+255)/256 = 4, so
        // indices 0, 4, 8, … are sampled, about 250 blocks. An empty list gives stride 1, the loop
        // never runs, and blocks stays 0.
        int stride = Math.max(1, (affected.size() + 255) / 256);
        for (int i = 0; i < affected.size(); i += stride) blocks = Math.max(blocks, Vec3.atCenterOf(affected.get(i)).distanceTo(center));
        // WeakHashMap keeps no insertion order, so when the cap is reached this evicts whichever
        // key its iterator yields first, not the oldest.
        if (EXPLOSIONS.size() >= 256) EXPLOSIONS.remove(EXPLOSIONS.keySet().iterator().next());
        EXPLOSIONS.put(source, new ExplosionEvidence(event.getLevel().dimension().location(), event.getLevel().getGameTime(), center,
                explosion.radius(), blocks, cultivationOriginOnStack()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        // Hits already reduced to zero or below, or to NaN, are left alone.
        if (target.level().isClientSide || !ExternalPowerConfig.ENABLED.get() || event.getNewDamage() <= 0 || Float.isNaN(event.getNewDamage()))
            return;
        int realm = ExternalPowerTargets.realm(target);
        // Targets without a realm (-1) are never adjusted.
        if (realm < 0) return;
        ExternalPowerConfig.Settings settings = ExternalPowerConfig.read();
        DamageSource source = event.getSource();
        ResourceLocation type = type(source);
        boolean melee = source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
        boolean projectile = source.is(DamageTypeTags.IS_PROJECTILE) || source.getDirectEntity() instanceof Projectile;
        ItemStack weapon = melee || projectile ? source.getWeaponItem() : null;
        // Only melee falls back to the attacker's main-hand item when the source carries no
        // weapon. Projectiles keep only the weapon recorded on the source.
        if ((weapon == null || weapon.isEmpty()) && melee && source.getEntity() instanceof LivingEntity living) weapon = living.getMainHandItem();
        ResourceLocation item = weapon == null || weapon.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(weapon.getItem());
        ResourceLocation attacker = entityId(source.getEntity());
        ResourceLocation direct = entityId(source.getDirectEntity());
        String mod = resolveMod(type, attacker, direct, item, settings.vanilla());
        // Null means some identifier belongs to the cultivation mod, or the hit is purely vanilla
        // while vanilla scaling is off.
        if (mod == null) return;

        ExplosionEvidence explosion = EXPLOSIONS.get(source);
        long now = target.level().getGameTime();
        // Evidence counts only in the same dimension and within two ticks after the detonation.
        // For an explosion at tick 100, a hit at tick 102 keeps it, while a hit at tick 103, or at
        // an earlier tick, discards it.
        if (explosion != null && (!explosion.dimension().equals(target.level().dimension().location())
                || now - explosion.tick() > 2 || now < explosion.tick())) explosion = null;
        // Explosions and vanilla-typed damage set off from cultivation-mod code are excluded, so
        // the mod's own techniques are not rescaled.
        if (explosion != null && explosion.cultivation()) return;
        if (type.getNamespace().equals("minecraft") && cultivationOriginOnStack()) return;
        String path = type.getPath();
        boolean blast = source.is(DamageTypeTags.IS_EXPLOSION) || explosion != null;
        boolean magic = source.is(DamageTypeTags.WITCH_RESISTANT_TO) || path.contains("magic")
                || path.contains("spell") || path.contains("arcane") || path.contains("soul");
        boolean bypassInvulnerability = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // Evidence comes only from type IDs and damage type tags, never display
        // names. Huge invulnerability-bypassing hits are tracked as special-kill
        // behaviour; this method never applies a lethal effect itself.
        boolean specialKill = path.contains("kill") && !path.contains("skill")
                || path.contains("annihilat") || path.contains("disintegrat")
                || (bypassInvulnerability && event.getOriginalDamage() >= Float.MAX_VALUE / 2);
        // Environmental means the source has neither a causing nor a direct entity.
        ExternalAttackProfile.Traits traits = new ExternalAttackProfile.Traits(blast, projectile, melee, magic,
                source.is(DamageTypeTags.IS_FIRE), source.is(DamageTypeTags.IS_LIGHTNING),
                source.getEntity() == null && source.getDirectEntity() == null, source.is(DamageTypeTags.BYPASSES_ARMOR),
                source.is(DamageTypeTags.BYPASSES_EFFECTS) || source.is(DamageTypeTags.BYPASSES_RESISTANCE),
                source.is(DamageTypeTags.BYPASSES_ENCHANTMENTS), bypassInvulnerability, specialKill);
        // The last key field repeats the direct entity's type only for projectiles and is null
        // otherwise.
        ExternalAttackProfile.Key key = new ExternalAttackProfile.Key(mod, type, attacker, direct, item,
                projectile ? direct : null);
        // Adding the attacker and direct-entity UUIDs keeps two attackers of the same kind in
        // separate bursts.
        ExternalAttackBurst.Key burstKey = new ExternalAttackBurst.Key(key, uuid(source.getEntity()),
                uuid(source.getDirectEntity()));
        // A new target arriving at the cap evicts an arbitrary existing target, because of the
        // WeakHashMap iteration order.
        if (BURSTS.size() >= 2048 && !BURSTS.containsKey(target)) BURSTS.remove(BURSTS.keySet().iterator().next());
        LinkedHashMap<ExternalAttackBurst.Key, ExternalAttackBurst> history =
                BURSTS.computeIfAbsent(target, ignored -> new LinkedHashMap<>());
        // Entries idle for more than four burst windows are discarded. With a window of 20 ticks,
        // an entry last hit 81 ticks ago is removed.
        history.entrySet().removeIf(e -> now - e.getValue().lastTick() > settings.burstWindow() * 4L);
        // The previous burst may be null, either for a first hit or after pruning.
        ExternalAttackBurst burst = ExternalAttackBurst.observe(history.get(burstKey), now,
                event.getOriginalDamage(), settings.burstWindow());
        history.put(burstKey, burst);
        // Re-putting an existing key keeps its original position, so this drops the key first seen
        // longest ago, not the least recently hit one.
        if (history.size() > 16) history.pollFirstEntry();

        LivingEntity attackerLiving = source.getEntity() instanceof LivingEntity l ? l : null;
        // Attackers that are not living, or that lack an attack-damage attribute, contribute 0.
        double health = attackerLiving == null ? 0 : attackerLiving.getMaxHealth();
        double attack = attackerLiving == null || attackerLiving.getAttribute(Attributes.ATTACK_DAMAGE) == null ? 0
                : attackerLiving.getAttributeValue(Attributes.ATTACK_DAMAGE);
        ExternalAttackProfile.Observation observation = new ExternalAttackProfile.Observation(key, traits,
                event.getOriginalDamage(), event.getNewDamage(), health, attack,
                explosion == null ? -1 : explosion.radius(), 
                explosion == null ? -1 : explosion.center().distanceTo(target.position()),
                explosion == null ? -1 : explosion.blockRadius(), burst.hits(), burst.totalDamage(),
                burst.hitsPerSecond());
        ExternalAttackProfile.Estimate estimate = ANALYZER.analyze(observation, settings);
        // Called on every processed hit, before the override lookup.
        ExternalPowerOverrides.reload(false);
        ExternalPowerOverrides.Override override = ExternalPowerOverrides.get(type);
        if (override != null) estimate = applyOverride(estimate, override);
        ExternalAttackProfile profile = ExternalAttackProfile.from(observation, estimate, override != null);
        // The difference is positive when the attack outranks the target. For example, an
        // estimated tier of 5 against realm 2 gives 3.
        double multiplier = settings.multiplier(profile.estimatedPowerTier() - realm);
        float adjusted = adjustDamage(event.getNewDamage(), multiplier);
        event.setNewDamage(adjusted);
        if (settings.debug()) LOG.info(debug(profile, realm, multiplier, adjusted));
    }

    /**
     * Keeps the analyzer's scores but replaces both tiers and sets confidence to 1.0. Without an
     * explicit penetration tier, it uses the power tier plus the penetration score rounded up. For
     * example, power tier 4 with a score of 1.2 gives 4 + 2 = 6.
     */
    static ExternalAttackProfile.Estimate applyOverride(ExternalAttackProfile.Estimate estimate,
                                                        ExternalPowerOverrides.Override override) {
        return new ExternalAttackProfile.Estimate(estimate.damageScore(), estimate.penetrationScore(),
                override.powerTier(), override.penetrationTier() == null ? override.powerTier()
                        + (int) Math.ceil(estimate.penetrationScore()) : override.penetrationTier(),
                1.0);
    }

    /** A zero multiplier always yields exactly zero, even for infinite damage. */
    public static float adjustDamage(float damage, double multiplier) {
        // The explicit check is needed because infinite damage times 0.0 would give NaN.
        return multiplier == 0 ? 0 : (float) (damage * multiplier);
    }

    /**
     * Any identifier in the cultivation mod's namespace vetoes the hit. Otherwise the first
     * non-vanilla namespace wins, checked in the order damage type, direct entity, item, attacker.
     * For example, a minecraft:player_attack hit with an item from "othermod" returns "othermod".
     */
    public static String resolveMod(ResourceLocation damage, ResourceLocation attacker, ResourceLocation direct,
                                    ResourceLocation item, boolean vanilla) {
        if (owned(damage) || owned(attacker) || owned(direct) || owned(item)) return null;
        if (external(damage)) return damage.getNamespace();
        if (external(direct)) return direct.getNamespace();
        if (external(item)) return item.getNamespace();
        if (external(attacker)) return attacker.getNamespace();
        return vanilla ? "minecraft" : null;
    }

    private static boolean owned(ResourceLocation id) { return id != null && id.getNamespace().equals(OWN); }
    /**
     * Null and vanilla identifiers are never external.
     */
    private static boolean external(ResourceLocation id) { return id != null && !id.getNamespace().equals("minecraft") && !owned(id); }
    private static ResourceLocation entityId(Entity entity) { return entity == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()); }
    private static UUID uuid(Entity entity) { return entity == null ? null : entity.getUUID(); }
    private static ResourceLocation type(DamageSource source) {
        // Unregistered damage types fall back to the minecraft namespace, so they pass the vanilla
        // checks.
        return source.typeHolder().unwrapKey().map(k -> k.location()).orElse(ResourceLocation.withDefaultNamespace("unregistered"));
    }
    private static boolean cultivationOriginOnStack() {
        return CALLERS.walk(frames -> {
            // Find the damage or explosion entry point, then check whether the
            // first caller outside vanilla, the loader, the JDK and this package
            // belongs to the cultivation mod.
            boolean action = false;
            // The whole stack is materialized before scanning.
            for (StackWalker.StackFrame frame : frames.toList()) {
                String name = frame.getClassName(); String method = frame.getMethodName();
                // Marks the damage or explosion entry point, and itself is never the deciding
                // frame.
                if ((name.equals("net.minecraft.world.entity.LivingEntity") && (method.equals("hurt") || method.equals("actuallyHurt")))
                        || (name.equals("net.minecraft.world.level.Explosion") && method.equals("explode"))) {
                    action = true;
                    continue;
                }
                // Frames before the entry point are skipped, as are nested hurt and
                // invulnerability checks and the listed platform and library packages.
                if (!action || method.equals("hurt") || method.equals("actuallyHurt") || method.equals("isInvulnerableTo")
                        || name.startsWith("net.minecraft.") || name.startsWith("net.neoforged.")
                        || name.startsWith("java.") || name.startsWith("jdk.")
                        || name.startsWith("org.spongepowered.") || name.startsWith("com.mojang.")
                        || name.startsWith("com.example.immortal_cultivation_mod.externalpower.")) continue;
                // The first remaining frame decides the result, so a frame from any other mod
                // returns false.
                return name.startsWith("com.example.immortal_cultivation_mod.");
            }
            // The result is false when no entry point was found or every later frame was skipped.
            return false;
        });
    }

    /**
     * Builds the multi-line report that the damage handler logs when debug is on. "Original
     * Damage" prints the raw damage a second time.
     */
    static String debug(ExternalAttackProfile p, int realm, double multiplier, float adjusted) {
        return "=== EXTERNAL ATTACK ANALYSIS ===\nMod: " + p.modId() + "\nDamage Source: " + p.damageType()
                + "\nRaw Damage: " + p.rawDamage() + "\nFinal vanilla damage (before absorption): " + p.finalVanillaDamage()
                + "\nExplosion: " + p.explosion() + "\nProjectile: " + p.projectile() + "\nMelee: " + p.melee()
                + "\nMagic: " + p.magic() + "\nFire: " + p.fire() + "\nLightning: " + p.lightning()
                + "\nEnvironmental: " + p.environmental() + "\nBypass Armor: " + p.bypassArmor()
                + "\nBypass Effects: " + p.bypassEffects() + "\nBypass Enchantments: " + p.bypassEnchantments()
                + "\nBypass Invulnerability: " + p.bypassInvulnerability()
                + "\nSpecial kill evidence: " + p.specialKill()
                + "\nAttacker: " + p.attackerEntity() + "\nDirect entity: " + p.directEntity()
                + "\nWeapon: " + p.weaponItem() + "\nAttacker max health / attack damage: "
                + p.attackerMaxHealth() + " / " + p.attackerAttackDamage()
                + "\nExplosion radius / distance / observed block radius (-1 = unknown): "
                + p.explosionRadius() + " / " + p.explosionDistance() + " / " + p.observedBlockRadius()
                + "\nBurst hits / damage / hits per second: " + p.burstHits() + " / " + p.burstDamage() + " / " + p.hitsPerSecond()
                + "\nDamage Score: " + p.damageScore() + "\nPenetration Score: " + p.penetrationScore()
                + "\nEstimated Power Tier: " + p.estimatedPowerTier() + "\nPenetration Tier: " + p.penetrationTier()
                + "\nConfidence: " + p.confidence() + "\nManual override: " + p.manualOverride()
                + "\nTarget Realm: " + ExternalPowerTargets.name(realm) + "\nRealm Tier: " + realm
                + "\nTier Difference: " + (p.estimatedPowerTier() - realm) + "\nDamage Multiplier: x" + multiplier
                + "\nOriginal Damage: " + p.rawDamage() + "\nAdjusted Damage: " + adjusted + "\n================================";
    }
}
