/*
 * Checks the camera-shake timer in CombatFeedbackTiming. One trigger opens a decaying impulse and
 * blocks new ones until the impulse and the quiet interval have both passed, and clear resets that
 * state. The distance and decay helpers must return zero for out-of-range input.
 */
package com.example.immortal_cultivation_mod.combat;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class CombatFeedbackTimingGameTests {
    @GameTest(template = "fate_test")
    public static void rapidHitsCannotSustainCameraShake(GameTestHelper helper) {
        CombatFeedbackTiming timing = new CombatFeedbackTiming();
        helper.assertTrue(timing.value(0L, 0.0) == 0.0F,
            "Fresh world has no camera impulse");
        helper.assertTrue(timing.trigger(10L), "First hit starts feedback");
        // trigger(10) sets the next allowed tick to 10 + 7 + 9 = 26, so every tick from 11 to 25
        // is refused.
        for (int tick = 11; tick < 26; tick++) {
            helper.assertTrue(!timing.trigger(tick),
                "Rapid hits must not extend the original impulse");
            // From tick 17 the age is at least 7.5, which is past IMPULSE_TICKS, so the shake
            // value is already zero during the quiet interval.
            if (tick >= 10 + CombatFeedbackTiming.IMPULSE_TICKS) {
                helper.assertTrue(timing.value(tick, 0.5) == 0.0F,
                    "Mandatory quiet interval after hit");
            }
        }
        helper.assertTrue(timing.trigger(26L),
            "Later distinct impact can be felt");
        timing.clear();
        // After clear the start is unset again, so the value is zero and tick 0 can trigger even
        // though it is before the old cooldown ended.
        helper.assertTrue(timing.value(0L, 0.0) == 0.0F && timing.trigger(0L),
            "World change clears cooldown and previous shake");

        // 50 is beyond the 24 radius, so the falloff is clamped to zero rather than becoming
        // negative.
        helper.assertTrue(CombatFeedbackTiming.distanceWeight(50.0, 24.0) == 0.0F,
            "Distant impacts cannot shake camera");
        helper.assertTrue(CombatFeedbackTiming.decay(Double.NaN, 7.0) == 0.0F,
            "Invalid timing cannot enter camera transforms");
        helper.succeed();
    }
}
