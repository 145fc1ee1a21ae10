/*
 * Exercises external-power damage scaling with NeoForge game tests that run in the "fate_test"
 * template. Static helpers build classifier observations, isolated tagged DamageSources,
 * damageable FakePlayers carrying a realm string, and LivingDamageEvent.Pre events whose new
 * damage is already lower than the raw amount. Some tests call the analyzer, burst, override and
 * adjustment methods directly. Others push events through ExternalPowerSystem.damage and
 * explosion, then read getNewDamage or real health. Tests that switch the shared
 * ExternalPowerConfig ENABLED or VANILLA flags restore the earlier value in a finally block, so
 * later tests see the original setting.
 */
package com.example.immortal_cultivation_mod.externalpower;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Lifecycle;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ExternalPowerGameTests {
    private static ResourceLocation id(String id) { return ResourceLocation.parse(id); }
    /**
     * Traits are twelve positional flags. PLAIN sets only the seventh, BEAM the second and fourth,
     * and BLAST the first and seventh; the piercing set in the classifier test adds the last five
     * to BEAM's.
     */
    private static final ExternalAttackProfile.Traits PLAIN = new ExternalAttackProfile.Traits(false,false,false,false,false,false,true,false,false,false,false,false);
    private static final ExternalAttackProfile.Traits BEAM = new ExternalAttackProfile.Traits(false,true,false,true,false,false,false,false,false,false,false,false);
    private static final ExternalAttackProfile.Traits BLAST = new ExternalAttackProfile.Traits(true,false,false,false,false,false,true,false,false,false,false,false);

    /**
     * Puts the same value in both raw-damage slots, uses a fixed "compat_test" namespace with null
     * extra key parts, and derives the last argument as hits * 20, so four hits give 80.
     */
    private static ExternalAttackProfile.Observation observation(String type, float raw,
            ExternalAttackProfile.Traits traits, double radius, int hits, double total) {
        return new ExternalAttackProfile.Observation(new ExternalAttackProfile.Key("compat_test",
                id(type), null, null, null, null), traits, raw, raw, 0, 0, radius, 0, -1, hits,
                total, hits * 20);
    }
    /**
     * Each call builds a fresh registry holding a single DamageType, so reusing a name in another
     * call cannot clash, and the returned source carries exactly the requested tags. Duplicate
     * tags just rebind the same holder.
     */
    @SafeVarargs private static DamageSource source(String name, TagKey<DamageType>... tags) {
        MappedRegistry<DamageType> registry = new MappedRegistry<>(Registries.DAMAGE_TYPE, Lifecycle.stable());
        Holder.Reference<DamageType> holder = registry.register(
                ResourceKey.create(Registries.DAMAGE_TYPE, id(name)),
                new DamageType("compat_test", 0.0F), RegistrationInfo.BUILT_IN);
        HashMap<TagKey<DamageType>, List<Holder<DamageType>>> bindings = new HashMap<>();
        // With no tags the binding map stays empty, and the source is then untagged, for example
        // not treated as an explosion.
        for (TagKey<DamageType> tag : tags) bindings.put(tag, List.of(holder));
        registry.bindTags(bindings); registry.freeze(); return new DamageSource(holder);
    }
    /**
     * Stores the given realm string in the player's cultivation attachment before returning it, so
     * the damage handler sees that realm as the target's defence.
     */
    private static FakePlayer player(GameTestHelper h, String realm) {
        // FakePlayer is normally invulnerable; allow damage so real health loss can be measured.
        FakePlayer p = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "external-power-test")) {
            @Override public boolean isInvulnerableTo(DamageSource source) { return false; }
        };
        ModAttachments.setData(p, ModAttachments.getData(p).withCultivationLevel(realm));
        return p;
    }
    private static LivingDamageEvent.Pre event(LivingEntity target, DamageSource source, float raw, float reduced) {
        // Simulates armor having already acted: the container keeps the raw amount, and the
        // handler is expected to scale the reduced new-damage value.
        DamageContainer container = new DamageContainer(source, raw); container.setNewDamage(reduced);
        return new LivingDamageEvent.Pre(target, container);
    }

    @GameTest(template = "fate_test")
    public static void ownModAndVanillaGuardsTakePriority(GameTestHelper h) {
        ResourceLocation vanilla = id("minecraft:mob_attack"), own = id("immortal_cultivation_mod:spell"),
                external = id("compat_test:beam");
        // resolveMod takes a damage type, three further ids and a vanilla opt-in flag; null means
        // "leave unchanged", and a namespace string means "attribute to that mod".
        h.assertTrue(ExternalPowerSystem.resolveMod(vanilla, null, null, null, false) == null, "Vanilla defaults to unchanged");
        h.assertTrue("minecraft".equals(ExternalPowerSystem.resolveMod(vanilla, null, null, null, true)), "Vanilla requires explicit opt-in");
        // Places the own-mod id in each position in turn (i=0 damage type, i=1..3 the three other
        // id slots). Each case must still resolve to null, even with vanilla opt-in set to true.
        for (int i = 0; i < 4; i++) {
            h.assertTrue(ExternalPowerSystem.resolveMod(i == 0 ? own : external, i == 1 ? own : null, i == 2 ? own : null,
                    i == 3 ? own : null, true) == null, "Own damage, mobs, projectiles, and used weapons are always excluded");
        }
        h.assertTrue("compat_test".equals(ExternalPowerSystem.resolveMod(vanilla, id("compat_test:beast"), null, null, false)),
                "External mobs using vanilla mobAttack are attributed to the external mod");
        h.assertTrue("compat_test".equals(ExternalPowerSystem.resolveMod(vanilla, null, null, id("compat_test:sword"), false)),
                "External melee weapons using vanilla playerAttack are recognized");
        FakePlayer target = player(h, "化神前期");
        LivingDamageEvent.Pre ownEvent = event(target, source(own.toString()), 100.0F, 80.0F);
        ExternalPowerSystem.damage(ownEvent);
        h.assertTrue(ownEvent.getNewDamage() == 80.0F, "Own namespace remains unchanged by the real handler");
        LivingDamageEvent.Pre vanillaEvent = event(target, target.damageSources().generic(), 100.0F, 80.0F);
        ExternalPowerSystem.damage(vanillaEvent);
        h.assertTrue(vanillaEvent.getNewDamage() == 80.0F, "Default vanilla damage remains unchanged by the real handler");
        // A plain animal with no cultivation data is expected to keep its 80 damage, even though
        // the source comes from an external namespace.
        Cow cow = EntityType.COW.create(h.getLevel());
        LivingDamageEvent.Pre animalEvent = event(cow, source("compat_test:beam"), 100.0F, 80.0F);
        ExternalPowerSystem.damage(animalEvent);
        h.assertTrue(animalEvent.getNewDamage() == 80.0F, "Ordinary animals are not cultivation targets");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void classifierUsesIndependentEvidenceAndSeparatesPenetration(GameTestHelper h) {
        ExternalPowerConfig.Settings settings = ExternalPowerConfig.defaults();
        // A raw value of 1e8 with PLAIN traits, no radius and a single hit gives the classifier no
        // corroborating evidence, so the assertion expects tier at most 2 and confidence below
        // 0.60.
        ExternalAttackProfile.Estimate raw = ExternalAttackAnalyzer.estimate(observation("compat_test:opaque",
                1.0E8F, PLAIN, -1.0, 1, 1.0E8), settings, 8);
        h.assertTrue(raw.powerTier() <= 2 && raw.confidence() < 0.60, "An opaque huge number alone is low-confidence, not Tier 9");
        ExternalAttackProfile.Estimate base = ExternalAttackAnalyzer.estimate(observation("compat_test:beam", 1000.0F, BEAM, -1.0, 1, 1000.0), settings, 4);
        ExternalAttackProfile.Traits piercing = new ExternalAttackProfile.Traits(false,true,false,true,false,false,false,true,true,true,true,true);
        ExternalAttackProfile.Estimate penetrated = ExternalAttackAnalyzer.estimate(observation("compat_test:beam", 1000.0F, piercing, -1.0, 1, 1000.0), settings, 4);
        // Power must match the base beam while penetration rises, which checks that the bypass
        // flags feed only the penetration tier.
        h.assertTrue(penetrated.powerTier() == base.powerTier()
                && penetrated.penetrationTier() > base.penetrationTier(), "Defense bypass increases penetration separately from power");
        ExternalAttackProfile.Estimate small = ExternalAttackAnalyzer.estimate(observation("compat_test:nuclear_blast", 300.0F, BLAST, 8.0, 1, 300.0), settings, 4);
        ExternalAttackProfile.Estimate huge = ExternalAttackAnalyzer.estimate(observation("compat_test:nuclear_blast", 300.0F, BLAST, 128.0, 1, 300.0), settings, 4);
        // Same 300 raw damage and BLAST traits; only the radius differs (8, 128, 8192), so any
        // change in tier has to come from blast size.
        ExternalAttackProfile.Estimate extreme = ExternalAttackAnalyzer.estimate(observation("compat_test:blast", 300.0F, BLAST, 8192.0, 1, 300.0), settings, 4);
        h.assertTrue(huge.powerTier() > small.powerTier() && extreme.powerTier() >= 10,
                "Different nuclear sizes remain distinct and strong evidence can reach Tier 10+");
        // Pins the default-threshold score for 100,000 damage at exactly 6.0.
        h.assertTrue(ExternalAttackAnalyzer.damageScore(100_000.0, settings.thresholds()) == 6.0,
                "Damage thresholds use the documented logarithmic baseline");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void burstClassificationDoesNotCapDamageOrMergeAttackers(GameTestHelper h) {
        ExternalAttackBurst burst = null;
        // Feeds four 500-damage hits at times 100 to 103 with window argument 4, each call
        // chaining the previous burst into the next.
        for (int i = 0; i < 4; i++) burst = ExternalAttackBurst.observe(burst, 100 + i, 500.0, 4);
        h.assertTrue(burst.hits() == 4 && burst.totalDamage() == 2000.0,
                "Four repeated 500-damage hits are observed as one 2000-strength burst");
        // The next hit arrives at 110, 7 after the last at 103, and the assertion expects a fresh
        // burst with one hit instead of a fifth.
        h.assertTrue(ExternalAttackBurst.observe(burst, 110, 500.0, 4).hits() == 1,
                "Quiet gaps expire old bursts");
        ExternalAttackProfile.Observation first = observation("compat_test:ray", 500.0F, BEAM, -1.0, 1, 500.0);
        ExternalAttackProfile.Observation repeated = observation("compat_test:ray", 500.0F, BEAM, -1.0, 4, 2000.0);
        h.assertTrue(ExternalAttackAnalyzer.estimate(repeated, ExternalPowerConfig.defaults(), 4).powerTier()
                        > ExternalAttackAnalyzer.estimate(first, ExternalPowerConfig.defaults(), 1).powerTier(),
                "Burst strength can raise classification");
        // Identical attack keys with different random attacker UUIDs must produce unequal burst
        // keys.
        ExternalAttackBurst.Key a = new ExternalAttackBurst.Key(first.key(), UUID.randomUUID(), null), b =
                new ExternalAttackBurst.Key(first.key(), UUID.randomUUID(), null);
        h.assertTrue(!a.equals(b), "Separate attackers cannot share a burst");
        double sum = 0;
        // adjustDamage(500, 1.25) is 625 per hit, so four hits must sum to exactly 2500 with no
        // shared cap.
        for (int i = 0; i < 4; i++) sum += ExternalPowerSystem.adjustDamage(500.0F, 1.25);
        h.assertTrue(sum == 2500.0, "Every hit keeps its separately calculated damage; no DPS cap");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void stableProfilesReuseCacheAndLargeChangesReclassify(GameTestHelper h) {
        ExternalAttackAnalyzer analyzer = new ExternalAttackAnalyzer();
        ExternalPowerConfig.Settings settings = ExternalPowerConfig.defaults();
        ExternalAttackProfile.Observation normal = observation("compat_test:blast", 100.0F, BLAST, 4.0, 1, 100.0);
        ExternalAttackProfile.Estimate cached = null;
        // Five identical observations warm the cache, and the next call must return the very same
        // Estimate instance, which is checked with ==.
        for (int i = 0; i < 5; i++) cached = analyzer.analyze(normal, settings);
        h.assertTrue(cached == analyzer.analyze(normal, settings),
                "Stable attacks reuse cached analysis after initial observations");
        ExternalAttackProfile.Estimate stronger = analyzer.analyze(
                observation("compat_test:blast", 100_000.0F, BLAST, 128.0, 1, 100_000.0), settings);
        h.assertTrue(stronger.powerTier() > cached.powerTier(),
                "Dramatic damage and blast-radius changes invalidate cached estimates");
        // 600 distinct type ids exceed the cache bound, and afterwards the size is expected to be
        // exactly 512.
        for (int i = 0; i < 600; i++)
            analyzer.analyze(observation("compat_test:source_" + i, 10.0F, PLAIN, -1.0, 1, 10.0), settings);
        h.assertTrue(analyzer.size() == 512, "Classification cache stays bounded");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void overridesBeatAutomaticLimitsAndValidateAtomically(GameTestHelper h) {
        // The laser entry sets both tiers, while the bomb entry omits penetrationTier, so it
        // parses with a null penetration tier.
        Map<ResourceLocation, ExternalPowerOverrides.Override> overrides = ExternalPowerOverrides.parse(
                new StringReader("{\"compat_test:laser\":{\"powerTier\":20,\"penetrationTier\":3},"
                        + "\"compat_test:bomb\":{\"powerTier\":6}}"));
        ExternalAttackProfile.Estimate estimate = ExternalAttackAnalyzer.estimate(
                observation("compat_test:laser", 1.0F, PLAIN, -1.0, 1, 1.0), ExternalPowerConfig.defaults(), 1);
        // A laser observed at 1 damage would classify low, but the override must replace it with
        // tier 20, penetration 3 and confidence 1.0.
        ExternalAttackProfile.Estimate manual = ExternalPowerSystem.applyOverride(estimate,
                overrides.get(id("compat_test:laser")));
        h.assertTrue(manual.powerTier() == 20 && manual.penetrationTier() == 3 && manual.confidence() == 1.0,
                "Manual values outrank automatic tier limits and preserve separate penetration");
        boolean rejected = false;
        // -1 is negative, so tier() throws IllegalArgumentException and parse returns no partial
        // map.
        try { ExternalPowerOverrides.parse(new StringReader("{\"compat_test:bad\":{\"powerTier\":-1}}")); }
        catch (RuntimeException expected) { rejected = true; }
        h.assertTrue(rejected, "Malformed tiers fail validation rather than corrupting live overrides");
        ExternalPowerConfig.Settings settings = ExternalPowerConfig.defaults();
        // Requires multiplier(-3) to be below one fiftieth of multiplier(0), because 1000 × m(0)
        // must beat 50,000 × m(-3).
        h.assertTrue(1000.0 * settings.multiplier(0) > 50_000.0 * settings.multiplier(-3),
                "Tier 5 power can outperform much larger Tier 2 raw damage against a Tier 5 target");
        h.assertTrue(ExternalPowerSystem.adjustDamage(1.0E6F, 1.5) == 1.5E6F,
                "Strong attacks have no absolute damage cap");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void liveHandlerScalesReducedDamageAndCanBeDisabled(GameTestHelper h) {
        FakePlayer target = player(h, "化神前期");
        LivingDamageEvent.Pre hit = event(target, source("compat_test:impact"), 100.0F, 80.0F);
        ExternalPowerSystem.damage(hit);
        // The target realm is expected to apply a 0.001 factor to the post-armor 80, giving 0.08;
        // scaling the raw 100 would give 0.1 and fail.
        h.assertTrue(Math.abs(hit.getNewDamage() - 0.08F) < 0.00001, "Resistance multiplies the post-armor value, not the original raw amount");
        // ENABLED is global config, so its prior value is captured and restored in finally even if
        // an assertion throws.
        boolean enabled = ExternalPowerConfig.ENABLED.get(); ExternalPowerConfig.ENABLED.set(false);
        try {
            LivingDamageEvent.Pre disabled = event(target, source("compat_test:impact"), 100.0F, 80.0F);
            ExternalPowerSystem.damage(disabled); h.assertTrue(disabled.getNewDamage() == 80.0F, "Master switch completely disables scaling");
        } finally { ExternalPowerConfig.ENABLED.set(enabled); }
        boolean vanilla = ExternalPowerConfig.VANILLA.get(); ExternalPowerConfig.VANILLA.set(true);
        try {
            // A generic vanilla source is now expected to be scaled below 80, while an
            // own-namespace source in the same opt-in block must stay at 80.
            LivingDamageEvent.Pre opted = event(target, target.damageSources().generic(), 100.0F, 80.0F);
            ExternalPowerSystem.damage(opted); h.assertTrue(opted.getNewDamage() < 80.0F, "Opted-in vanilla damage uses the same classifier");
            LivingDamageEvent.Pre own = event(target, source("immortal_cultivation_mod:test"), 100.0F, 80.0F);
            ExternalPowerSystem.damage(own); h.assertTrue(own.getNewDamage() == 80.0F, "Vanilla opt-in never enables own-mod scaling");
        } finally { ExternalPowerConfig.VANILLA.set(vanilla); }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void realExplosionEventSuppliesSizeToDamageClassification(GameTestHelper h) {
        FakePlayer target = player(h, "化神前期");
        // Places the target inside the game-test structure so the explosion centre, taken from the
        // target's coordinates, lies in the test area.
        target.setPos(h.absoluteVec(new Vec3(3, 3, 3)));
        // The IS_EXPLOSION tag and the radius of 128 are the evidence the explosion handler can
        // record. The same DamageSource instance is then reused for the damage event.
        DamageSource damage = source("compat_test:explosion", DamageTypeTags.IS_EXPLOSION);
        Explosion explosion = new Explosion(h.getLevel(), null, damage, null, target.getX(), target.getY(), target.getZ(),
                128.0F, false, Explosion.BlockInteraction.KEEP, ParticleTypes.EXPLOSION,
                ParticleTypes.EXPLOSION_EMITTER, SoundEvents.GENERIC_EXPLODE);
        // The detonation must be processed before the damage event, so the blast size is known
        // when the 100-to-80 hit is classified.
        ExternalPowerSystem.explosion(new ExplosionEvent.Detonate(h.getLevel(), explosion, List.of(target)));
        LivingDamageEvent.Pre hit = event(target, damage, 100.0F, 80.0F);
        ExternalPowerSystem.damage(hit);
        h.assertTrue(hit.getNewDamage() >= 80.0F, "Actual explosion metadata identifies a huge blast despite a small raw sample");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void actualHealthLossRespectsScalingAndAllowsLethalDamage(GameTestHelper h) {
        // Resetting invulnerableTime and tagging the source BYPASSES_INVULNERABILITY lets hurt()
        // apply at once. Scaling is disabled here, so baselineLoss is the health lost to the
        // cultivation defences alone.
        FakePlayer baseline = player(h, "筑基前期"); baseline.setHealth(20.0F); baseline.invulnerableTime = 0;
        boolean enabled = ExternalPowerConfig.ENABLED.get(); ExternalPowerConfig.ENABLED.set(false);
        try { baseline.hurt(source("compat_test:physical", DamageTypeTags.BYPASSES_INVULNERABILITY), 20.0F); }
        finally { ExternalPowerConfig.ENABLED.set(enabled); }
        float baselineLoss = 20.0F - baseline.getHealth();
        h.assertTrue(baselineLoss > 0.0F, "Baseline damage reaches health through existing cultivation defenses");

        FakePlayer target = player(h, "筑基前期"); target.setHealth(20.0F); target.invulnerableTime = 0;
        h.assertTrue(target.hurt(source("compat_test:physical", DamageTypeTags.BYPASSES_INVULNERABILITY), 20.0F),
                "External hit traverses the real Minecraft damage pipeline");
        // The scaled hit is expected to lose 5% of the baseline loss; for example, a baseline loss
        // of 10 predicts health 20 - 0.5 = 19.5, within 0.01.
        float expected = 20.0F - baselineLoss * 0.05F;
        h.assertTrue(Math.abs(target.getHealth() - expected) < 0.01,
                "Real health loss matches Tier 0 versus Foundation resistance: expected "
                        + expected + ", got " + target.getHealth());
        h.assertTrue(target.invulnerableTime <= 20,
                "Scaling never extends vanilla invulnerability frames");

        FakePlayer lethal = player(h, "化神前期"); lethal.setHealth(20.0F); lethal.invulnerableTime = 0;
        // 1e6 damage that bypasses armor and invulnerability must still leave the high-realm
        // target dead or dying after scaling.
        lethal.hurt(source("compat_test:lethal", DamageTypeTags.BYPASSES_ARMOR,
                DamageTypeTags.BYPASSES_INVULNERABILITY), 1.0E6F);
        h.assertTrue(lethal.isDeadOrDying(), "A sufficiently damaging external attack can still kill a high-realm target");
        h.succeed();
    }
}
