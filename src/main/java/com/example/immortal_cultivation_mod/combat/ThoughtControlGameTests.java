/*
 * GameTests that pin down how a player's Thought counter absorbs control effects, native posture
 * and repel locks, and seals, as seen through assertions on ThoughtControlGuard,
 * CombatStateManager and ServerEvents. Each test builds fake players with a chosen Thought count,
 * applies pressure, and reads the count back from the attachment. Delayed checks call
 * ThoughtControlGuard.tick by hand at fixed tick offsets, so the expected drain of one Thought per
 * twenty-tick interval shows up at exact moments. ServerEvents.adjustThoughts lifts a player from
 * zero to model recovery. Most tests discard their fake players before succeeding.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.spell.SpiritSealSystem;
import com.example.immortal_cultivation_mod.spell.ThoughtDamageHelper;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes "fate_test" resolve as written instead of being prefixed
 * with the class name, so every test shares that one structure.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ThoughtControlGameTests {
    /**
     * Each call gets a fresh random UUID, so several fixtures in one test are distinct players
     * even though they share a name. Survival mode is set before the Thought count is written. The
     * count goes in through withThoughts on the current attachment data, so the other attachment
     * fields keep the values just read.
     */
    private static FakePlayer player(net.minecraft.gametest.framework.GameTestHelper h, int thoughts) {
        FakePlayer player = new FakePlayer(h.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "thought-test"));
        player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        ModAttachments.setData(player, ModAttachments.getData(player).withThoughts(thoughts));
        return player;
    }
    /**
     * Read from the attachment on every call rather than cached, because almost every action under
     * test may change the count.
     */
    private static int thoughts(FakePlayer player) {
        return ModAttachments.getData(player).thoughts();
    }

    /**
     * Starting at 2 Thoughts makes the second interval land exactly on zero. The trace is 2 to 1
     * on the first rejected control, 1 to 0 after twenty ticks, and then an actual lock.
     */
    @GameTest(template = "fate_test", timeoutTicks = 60)
    public static void sharedControlPressureMustEmptyThoughtsBeforeLockingActions(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 2);
        // DAZE, DINGSHEN and FROZEN are added back to back in the same tick. Each must be rejected
        // and leave spellcasting usable, but together they may cost only one Thought.
        for (net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffect> effect : List.of(
                ModEffects.DAZE, ModEffects.DINGSHEN, ModEffects.FROZEN
        )) {
            h.assertTrue(!p.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, 100)),
                    "A resisted control effect is not installed");
            h.assertTrue(!p.hasEffect(effect) && !CombatStateManager.isSpellcastingBlocked(p),
                    "Positive Thoughts keep actions usable");
        }
        h.assertTrue(thoughts(p) == 1,
                "Different controls in one interval share a single Thought charge");
        // Twenty ticks is one full interval, and the 60-tick timeout leaves room for the callback.
        // The tick is called by hand so the drain happens before the assertions read the count.
        h.runAfterDelay(20, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 0,
                    "Sustained pressure spends the next Thought after twenty ticks");
            // With Thoughts at zero the guard no longer intercepts. FROZEN_QI has to install for
            // real and block spellcasting, which shows that the guard's rejection above was not
            // permanent.
            h.assertTrue(p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    ModEffects.FROZEN_QI, 100)), "Incoming control applies after Thoughts reach zero");
            h.assertTrue(p.hasEffect(ModEffects.FROZEN_QI) && CombatStateManager.isSpellcastingBlocked(p),
                    "Zero Thoughts permits the original spell lock");
            p.discard();
            h.succeed();
        });
    }

    /**
     * Starts at 100. Poison and amplifier-0 slowness must pass untouched and cost nothing.
     * Amplifier-10 slowness counts as immobilization and must be rejected for exactly one Thought
     * (100 to 99).
     */
    @GameTest(template = "fate_test")
    public static void vanillaImmobilizationIsGuardedButOrdinaryDebuffsAreNot(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 100);
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.POISON, 100));
        p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 100, 0));
        h.assertTrue(thoughts(p) == 100 && p.hasEffect(net.minecraft.world.effect.MobEffects.POISON),
                "Damage and ordinary slowing effects are unaffected");
        // Removing the weak slowness first means the amplifier-10 add is judged as a new effect,
        // not as an upgrade of an instance already on the player.
        p.removeEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
        h.assertTrue(!p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 100, 10)),
                "Vanilla immobilizing modifiers are intercepted");
        // A positive movement speed proves that the rejected slowness left no attribute modifier
        // behind, not just that the effect entry is missing.
        h.assertTrue(thoughts(p) == 99
                        && p.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) > 0.0D,
                "The rejected freeze cannot install its zero-speed modifier");
        h.succeed();
    }

    /**
     * A hundred DAZE adds in one tick model an aura that refreshes every tick. They must cost one
     * Thought (100 to 99), and the reads that follow must cost none.
     */
    @GameTest(template = "fate_test", timeoutTicks = 60)
    public static void auraRefreshesChargeAtMostOncePerSecond(GameTestHelper h) {
        FakePlayer p = player(h, 100);
        for (int i = 0; i < 100; i++) {
            p.addEffect(new net.minecraft.world.effect.MobEffectInstance(ModEffects.DAZE, 40));
        }
        h.assertTrue(thoughts(p) == 99,
                "One hundred aura refreshes consume a single Thought");
        for (int i = 0; i < 100; i++) {
            p.hasEffect(ModEffects.DAZE);
            p.getEffect(ModEffects.DAZE);
        }
        h.assertTrue(thoughts(p) == 99, "Effect reads never charge Thoughts");
        // Twenty-one ticks is one tick past the interval boundary. The tick and a fresh DAZE add
        // there must together spend only one more Thought (99 to 98), and the daze must still be
        // missing.
        h.runAfterDelay(21, () -> {
            ThoughtControlGuard.tick(p);
            p.addEffect(new net.minecraft.world.effect.MobEffectInstance(ModEffects.DAZE, 40));
            h.assertTrue(thoughts(p) == 98 && !p.hasEffect(ModEffects.DAZE),
                    "Tick and aura refresh share the next single-Thought interval");
            p.discard();
            h.succeed();
        });
    }

    /**
     * forceAddEffect must pass through the same guard as addEffect. With 100 Thoughts the forced
     * DINGSHEN is rejected for one Thought. With zero it installs, and recovery must then strip it
     * from the active map while keeping the regained Thought.
     */
    @GameTest(template = "fate_test")
    public static void forcedEffectsAndThoughtRecoveryRespectTheSameGate(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 100);
        p.forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(ModEffects.DINGSHEN, 100),
                null);
        h.assertTrue(thoughts(p) == 99 && !p.hasEffect(ModEffects.DINGSHEN),
                "Forced effects cannot bypass the fixed one-Thought guard");
        // Zero is written straight into the attachment, so the next forced add meets an empty
        // counter.
        ModAttachments.setData(p, ModAttachments.getData(p).withThoughts(0));
        p.forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(ModEffects.DINGSHEN, 100),
                null);
        h.assertTrue(p.hasEffect(ModEffects.DINGSHEN), "At zero the original effect really exists");
        ServerEvents.adjustThoughts(p, 1);
        h.assertTrue(thoughts(p) == 1 && !p.hasEffect(ModEffects.DINGSHEN)
                        && !p.getActiveEffectsMap().containsKey(ModEffects.DINGSHEN),
                "Recovery releases existing effects and keeps the recovered Thought");
        h.succeed();
    }

    /**
     * A harmful effect that this mod does not list. It exists only as a plain class instance for
     * the fixtures below.
     */
    private static final class ExternalStunEffect extends net.minecraft.world.effect.MobEffect {
        ExternalStunEffect() { super(net.minecraft.world.effect.MobEffectCategory.HARMFUL, 0x555555); }
    }

    @GameTest(template = "fate_test")
    public static void unlistedExternalStunUsesTheGenericEffectPath(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 100);
        // Holder.direct wraps the instance without any registry entry, and the next assertion
        // confirms the holder does not match CONTROL_EFFECTS. Any rejection must therefore come
        // from a path other than that listing.
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> external =
                net.minecraft.core.Holder.direct(new ExternalStunEffect());
        h.assertTrue(!external.is(ThoughtControlGuard.CONTROL_EFFECTS),
                "Fixture is not explicitly listed by this mod");
        h.assertTrue(!p.addEffect(new net.minecraft.world.effect.MobEffectInstance(external, 100)),
                "An unlisted foreign stun is identified by its effect class");
        h.assertTrue(thoughts(p) == 99 && !p.hasEffect(external),
                "External control drains one Thought without blocking input");
        // Name matching is checked on sample ids: "deep_paralysis" and "magic_silenced" must
        // match, while "frost_resistance" must not, despite containing a word tied to a control
        // effect.
        h.assertTrue(ThoughtControlGuard.matchesControlName("deep_paralysis")
                        && ThoughtControlGuard.matchesControlName("magic_silenced")
                        && !ThoughtControlGuard.matchesControlName("frost_resistance"),
                "External names recognize control, not resistance buffs");
        h.succeed();
    }

    /**
     * Built directly instead of through the helper so canBeAffected can be overridden to refuse
     * every effect. The Thought count must stay at 100, so the guard may only charge for effects
     * the player could actually receive.
     */
    @GameTest(template = "fate_test")
    public static void naturalImmunityDoesNotLoseThoughts(GameTestHelper h) {
        FakePlayer p = new FakePlayer(h.getLevel(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "immune-test")) {
            @Override
            public boolean canBeAffected(net.minecraft.world.effect.MobEffectInstance effect) {
                return false;
            }
        };
        ModAttachments.setData(p, ModAttachments.getData(p).withThoughts(100));
        h.assertTrue(!p.addEffect(new net.minecraft.world.effect.MobEffectInstance(ModEffects.DAZE, 100))
                        && thoughts(p) == 100,
                "An attack already rejected by natural immunity cannot spend the shield");
        h.succeed();
    }


    /**
     * enterCombat comes first so posture damage applies. A huge posture hit must spend one Thought
     * (100 to 99) instead of breaking posture. A repel stun in the same interval must add no
     * charge and no repel timer. At zero both locks apply for real, and recovery must lift the
     * posture break at once.
     */
    @GameTest(template = "fate_test")
    public static void nativePostureAndRepelCannotSkipThoughts(GameTestHelper h) {
        FakePlayer p = player(h, 100);
        CombatStateManager.enterCombat(p);
        CombatStateManager.damagePosture(p, 100000.0F);
        h.assertTrue(thoughts(p) == 99 && !CombatStateManager.isPostureBroken(p),
                "Posture exhaustion spends one Thought before movement can lock");
        UndeadControl.stunFromRepel(p, 20);
        h.assertTrue(thoughts(p) == 99 && !p.getPersistentData().contains("icmRepelStunUntil"),
                "Repel stun shares the same interval without an extra charge or installed timer");
        ModAttachments.setData(p, ModAttachments.getData(p).withThoughts(0));
        CombatStateManager.damagePosture(p, 100000.0F);
        h.assertTrue(CombatStateManager.isPostureBroken(p),
                "A real posture lock works when Thoughts are empty");
        ServerEvents.adjustThoughts(p, 1);
        h.assertTrue(!CombatStateManager.isPostureBroken(p),
                "Recovery immediately lifts the native movement lock");
        // Clears the combat state that enterCombat and the posture damage left on this player.
        CombatStateManager.clear(p);
        h.succeed();
    }

    /**
     * The player seals itself, serving as both caster and target. Resisting must cost one Thought
     * and leave neither the effect nor the persistent active flag, so nothing on the seal's
     * activation path runs.
     */
    @GameTest(template = "fate_test")
    public static void spiritSealDoesNotInstallItsSideEffectsWhenResisted(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 100);
        SpiritSealSystem.apply(p, p);
        h.assertTrue(thoughts(p) == 99 && !p.hasEffect(ModEffects.SPIRIT_SEAL)
                        && !p.getPersistentData().getBoolean(
                        "immortal_cultivation_mod:spirit_seal_active"),
                "Resisting a seal also prevents its independent activation/interrupt path");
        h.succeed();
    }

    /**
     * Three fixtures: the target p and two attackers with different mental stats (10000 and 5000).
     * Amplified effects, a forced foreign stun, twelve direct resist calls, posture damage and a
     * repel stun all land in one interval and must together cost one Thought (100 to 99). After
     * twenty ticks, every further kind of pressure must cost only one more (98).
     */
    @GameTest(template = "fate_test", timeoutTicks = 60)
    public static void mixedSourcesAmplifiersAndAttackStatsShareOneFixedCharge(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 100);
        FakePlayer first = player(h, 100);
        FakePlayer second = player(h, 100);
        ModAttachments.setData(first, ModAttachments.getData(first).debugAdjustStat("mental", 10_000));
        ModAttachments.setData(second, ModAttachments.getData(second).debugAdjustStat("mental", 5_000));
        // Confirms that the stat adjustment really reaches ThoughtDamageHelper, so the later equal
        // charges cannot be explained by the bonus being zero.
        h.assertTrue(ThoughtDamageHelper.bonus(first) == 10_000,
                "Fixture attacker really has a large Thought Damage bonus");
        h.assertTrue(!p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        ModEffects.DAZE, 60, 9), first), "Strong amplified control is resisted");
        for (net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffect> effect : List.of(
                ModEffects.DINGSHEN, ModEffects.FROZEN,
                ModEffects.FROZEN_QI)) {
            h.assertTrue(!p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    effect, 60, 10), second), "Other attackers and controls remain resisted");
        }
        p.forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.core.Holder.direct(new ExternalStunEffect()), 60, 20), second);
        // Source ids "test/input/0" to "test/input/11" are all different, and attackers alternate
        // by parity (even i is first, odd i is second). Integer.MAX_VALUE is the last argument,
        // yet every call must still report a resist without extra cost.
        for (int i = 0; i < 12; i++) {
            h.assertTrue(ThoughtControlGuard.resist(p, "test/input/" + i,
                            i % 2 == 0 ? first : second, Integer.MAX_VALUE),
                    "Different compatibility and input sources use the same protection budget");
        }
        CombatStateManager.enterCombat(p);
        CombatStateManager.damagePosture(p, 100_000.0F);
        UndeadControl.stunFromRepel(p, 60);
        h.assertTrue(thoughts(p) == 99 && !CombatStateManager.isSpellcastingBlocked(p)
                        && !CombatStateManager.isPostureBroken(p),
                "Amplifiers, attack bonuses, native locks and many source IDs cannot multiply the single Thought charge");
        // Inside the next interval, a new source id, a forced DAZE at amplifier 30 and a hundred
        // reads must together stay within the one extra Thought spent by the tick.
        h.runAfterDelay(20, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(ThoughtControlGuard.resistForDuration(p, "test/new_attacker", second, 30),
                    "Another sustained source still shares the current interval");
            p.forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(
                    ModEffects.DAZE, 30, 30), first);
            for (int i = 0; i < 100; i++) {
                p.hasEffect(ModEffects.DAZE);
                p.getEffect(ModEffects.DAZE);
            }
            h.assertTrue(thoughts(p) == 98,
                    "Tick, new attackers, forced refresh and effect reads consume only one additional Thought");
            CombatStateManager.clear(p);
            p.discard();
            first.discard();
            second.discard();
            h.succeed();
        });
    }

    /**
     * A 45-tick DINGSHEN that is rejected at once (100 to 99) still counts as pressure until it
     * would have expired. The trace is 99 at tick 19, 98 at tick 20, 98 at tick 39, 97 at tick 40,
     * and no drain at 45 or 60, because the effect's time has run out before a third interval.
     */
    @GameTest(template = "fate_test", timeoutTicks = 80)
    public static void oneRejectedEffectDrainsEachSecondUntilItsOriginalExpiry(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 100);
        h.assertTrue(!p.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        ModEffects.DINGSHEN, 45)) && thoughts(p) == 99,
                "A single rejected effect immediately consumes one Thought without being installed");
        // Every runAfterDelay here is scheduled from the test's starting tick, so the delays are
        // absolute offsets rather than chained waits.
        h.runAfterDelay(19, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 99,
                    "Sustained control cannot drain again before twenty ticks");
        });
        h.runAfterDelay(20, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 98 && !p.hasEffect(ModEffects.DINGSHEN),
                    "The rejected effect drains once at its first full second without refresh");
        });
        h.runAfterDelay(39, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 98,
                    "Intermediate ticks cannot add extra charges");
        });
        h.runAfterDelay(40, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 97,
                    "The still-active original duration drains once at the next second");
        });
        h.runAfterDelay(45, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 97,
                    "Pressure stops at the rejected effect's original expiry");
        });
        // Checking the active map as well as hasEffect confirms that no hidden entry lingers after
        // the original expiry.
        h.runAfterDelay(60, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 97
                            && !p.getActiveEffectsMap().containsKey(ModEffects.DINGSHEN),
                    "Expired hidden pressure neither drains later nor creates a stale control lock");
            p.discard();
            h.succeed();
        });
    }

    /**
     * At zero, a forced 45-tick DINGSHEN installs. Raising Thoughts to 3 must remove it without
     * spending anything on the spot. The remaining duration then drains 3 to 2 at tick 20 and 2 to
     * 1 at tick 40, and nothing at 60 once the 45 ticks are over.
     */
    @GameTest(template = "fate_test", timeoutTicks = 80)
    public static void recoveryLiftsLockImmediatelyAndRetainsItsRemainingPressureDuration(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 0);
        p.forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(ModEffects.DINGSHEN, 45),
                null);
        h.assertTrue(p.hasEffect(ModEffects.DINGSHEN),
                "The existing control can apply while Thoughts are empty");
        ServerEvents.adjustThoughts(p, 3);
        h.assertTrue(thoughts(p) == 3 && !p.hasEffect(ModEffects.DINGSHEN),
                "Recovery removes the installed control without spending the recovered Thoughts immediately");
        h.runAfterDelay(19, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 3,
                    "Recovered control pressure waits for its next full interval");
        });
        h.runAfterDelay(20, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 2,
                    "Remaining control duration resumes fixed one-Thought pressure after twenty ticks");
        });
        h.runAfterDelay(40, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 1 && !CombatStateManager.isSpellcastingBlocked(p),
                    "Recovered Thoughts preserve usable actions while the next interval drains one");
        });
        h.runAfterDelay(60, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 1
                            && !p.getActiveEffectsMap().containsKey(ModEffects.DINGSHEN),
                    "Removed control pressure expires normally instead of consuming the final recovered Thought forever");
            p.discard();
            h.succeed();
        });
    }

    /**
     * At zero, adjustThoughts installs the exhaustion DAZE. Raising the count to 1 must clear it.
     * The later ticks at 20 and 40 must leave the count at 1, so the player's own exhaustion daze
     * is not treated as incoming pressure.
     */
    @GameTest(template = "fate_test", timeoutTicks = 60)
    public static void exhaustionDazeDoesNotBecomeNewControlPressureAfterRecovery(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 0);
        ServerEvents.adjustThoughts(p, 0);
        h.assertTrue(p.hasEffect(ModEffects.DAZE),
                "Thought exhaustion still installs its normal daze");
        ServerEvents.adjustThoughts(p, 1);
        h.assertTrue(thoughts(p) == 1 && !p.hasEffect(ModEffects.DAZE),
                "Recovery immediately lifts exhaustion daze and preserves the recovered Thought");
        h.runAfterDelay(20, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 1 && !CombatStateManager.isSpellcastingBlocked(p),
                    "Own exhaustion cannot masquerade as external pressure and spend the recovered Thought again");
        });
        h.runAfterDelay(40, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 1
                            && !p.getActiveEffectsMap().containsKey(ModEffects.DAZE),
                    "Exhaustion alone cannot create a repeating zero-Thought daze loop");
            p.discard();
            h.succeed();
        });
    }

    /**
     * A 45-tick repel stun at zero writes icmRepelStunUntil beyond the current game time. After
     * recovery to 3, protection is active and actions stay usable. The stun's remaining time
     * drains 3 to 2 at tick 20 and 2 to 1 at tick 40, then stops at 45 and stays at 1 at 60.
     */
    @GameTest(template = "fate_test", timeoutTicks = 80)
    public static void nativeControlAppliedAtZeroKeepsOnlyItsRemainingTimedPressure(
            GameTestHelper h
    ) {
        FakePlayer p = player(h, 0);
        UndeadControl.stunFromRepel(p, 45);
        h.assertTrue(thoughts(p) == 0 && p.getPersistentData().getLong("icmRepelStunUntil")
                        > p.level().getGameTime(),
                "Timed native restraint applies normally at zero Thoughts");
        ServerEvents.adjustThoughts(p, 3);
        h.assertTrue(thoughts(p) == 3 && ThoughtControlGuard.hasProtection(p)
                        && !CombatStateManager.isSpellcastingBlocked(p),
                "Recovery restores usable controls without immediately spending recovered Thoughts");
        h.runAfterDelay(20, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 2,
                    "Native restraint remembered at zero drains one after recovery's full interval");
        });
        h.runAfterDelay(40, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 1 && ThoughtControlGuard.hasProtection(p),
                    "Remaining native pressure drains once per second without reinstalling a lock");
        });
        h.runAfterDelay(45, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 1,
                    "Native pressure stops at its original expiry");
        });
        h.runAfterDelay(60, () -> {
            ThoughtControlGuard.tick(p);
            h.assertTrue(thoughts(p) == 1 && !CombatStateManager.isSpellcastingBlocked(p),
                    "Expired native restraint cannot keep charging recovered Thoughts");
            p.discard();
            h.succeed();
        });
    }

    /**
     * Three fixtures. alreadyEmpty gets exhaustion and then a 1-tick daze. exhaustedByHit loses
     * its last Thought to a 1-tick daze. longerExternal gets exhaustion and then a 100-tick daze.
     * After recovery, only longerExternal may keep draining, going 3 to 2 at tick 20 and 2 to 1 at
     * tick 40, while the other two stay at 1.
     */
    @GameTest(template = "fate_test", timeoutTicks = 60)
    public static void shortExternalDazeCannotInheritExhaustionDurationButLongDazeStillDrains(
            GameTestHelper h
    ) {
        FakePlayer alreadyEmpty = player(h, 0);
        ThoughtControlGuard.applyExhaustion(alreadyEmpty);
        alreadyEmpty.addEffect(new net.minecraft.world.effect.MobEffectInstance(ModEffects.DAZE, 1));
        ServerEvents.adjustThoughts(alreadyEmpty, 1);
        // Starting at 1, a single rejected daze would bring the count to 0. The assertion then
        // expects a daze present, which comes from the exhaustion that reaching zero triggers.
        FakePlayer exhaustedByHit = player(h, 1);
        exhaustedByHit.addEffect(new net.minecraft.world.effect.MobEffectInstance(ModEffects.DAZE, 1));
        h.assertTrue(thoughts(exhaustedByHit) == 0
                        && exhaustedByHit.hasEffect(ModEffects.DAZE),
                "A short external daze exhausting the last Thought triggers normal nested exhaustion daze");
        ServerEvents.adjustThoughts(exhaustedByHit, 1);
        FakePlayer longerExternal = player(h, 0);
        ThoughtControlGuard.applyExhaustion(longerExternal);
        longerExternal.addEffect(new net.minecraft.world.effect.MobEffectInstance(ModEffects.DAZE, 100));
        // Read in the same tick as the add. The 100-tick duration must survive in place of the
        // exhaustion daze's own, shorter one.
        h.assertTrue(longerExternal.getEffect(ModEffects.DAZE).getDuration() == 100,
                "Long external daze retains its actual duration over the shorter exhaustion effect");
        ServerEvents.adjustThoughts(longerExternal, 3);
        h.assertTrue(thoughts(alreadyEmpty) == 1 && thoughts(exhaustedByHit) == 1 && thoughts(longerExternal) == 3
                        && !alreadyEmpty.hasEffect(ModEffects.DAZE)
                        && !exhaustedByHit.hasEffect(ModEffects.DAZE)
                        && !longerExternal.hasEffect(ModEffects.DAZE),
                "Recovery lifts all daze variants immediately without a fresh Thought charge");
        // All three fixtures are ticked at the same offset, so their different drains come only
        // from each fixture's own remaining pressure.
        h.runAfterDelay(20, () -> {
            ThoughtControlGuard.tick(alreadyEmpty);
            ThoughtControlGuard.tick(exhaustedByHit);
            ThoughtControlGuard.tick(longerExternal);
            h.assertTrue(thoughts(alreadyEmpty) == 1 && thoughts(exhaustedByHit) == 1,
                    "One-tick incoming daze cannot acquire the exhaustion effect's forty-tick pressure");
            h.assertTrue(thoughts(longerExternal) == 2,
                    "Exhaustion provenance cannot suppress a genuinely longer external daze's pressure");
        });
        h.runAfterDelay(40, () -> {
            ThoughtControlGuard.tick(alreadyEmpty);
            ThoughtControlGuard.tick(exhaustedByHit);
            ThoughtControlGuard.tick(longerExternal);
            h.assertTrue(thoughts(alreadyEmpty) == 1 && thoughts(exhaustedByHit) == 1
                            && thoughts(longerExternal) == 1,
                    "Short daze stays expired while real longer external pressure retains the fixed interval");
            alreadyEmpty.discard();
            exhaustedByHit.discard();
            longerExternal.discard();
            h.succeed();
        });
    }
}
