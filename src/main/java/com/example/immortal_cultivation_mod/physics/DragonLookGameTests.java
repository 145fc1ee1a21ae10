/*
 * Game tests for the dragon's vertical look. One test drives DragonLookPose.advance directly
 * toward out-of-range targets and checks the step size, the clamping and the exact settling. The
 * other spawns the real dragon, sets its pitch and ticks it. It then compares the heights of the
 * head and jaw collision parts, read through headY, with their rest heights.
 */
package com.example.immortal_cultivation_mod.physics;

import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class DragonLookGameTests {
    @GameTest(template = "fate_test")
    public static void verticalLookEasesAndReturnsToRest(GameTestHelper h) {
        // From 0 toward -90 the target is clamped to -40. Steps of 4 last until the gap is under
        // 16 (six steps reach -24), then each step closes a quarter of the gap until the 0.02 snap
        // lands exactly on -40, well inside 45 iterations; the 4.001 bound leaves room for float
        // rounding on the 4-degree cap.
        float pitch = 0;
        for (int i = 0; i < 45; i++) {
            float next = DragonLookPose.advance(pitch, -90);
            h.assertTrue(next <= pitch && pitch - next <= 4.001, "Looking up changes smoothly without snapping");
            pitch = next;
        }
        h.assertTrue(pitch == -40, "Upward look is bounded to protect the neck");
        for (int i = 0; i < 60; i++) {
            float next = DragonLookPose.advance(pitch, 90);
            h.assertTrue(next >= pitch && next - pitch <= 4.001, "Reversing from up to down stays smooth");
            pitch = next;
        }
        h.assertTrue(pitch == 50, "Downward look is bounded");
        for (int i = 0; i < 45; i++) pitch = DragonLookPose.advance(pitch, 0);
        h.assertTrue(pitch == 0, "The neck returns exactly to its authored rest pose");
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void lookingMovesHeadAndJawHitboxes(GameTestHelper h) {
        CrimsonSkyFlameFloodDragonEntity dragon = ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get().create(h.getLevel());
        // AI and gravity are turned off so the dragon holds its place while its pitch is set by
        // hand.
        dragon.setNoAi(true);
        dragon.setNoGravity(true);
        dragon.setPos(h.absoluteVec(new Vec3(4, 20, 4)));
        dragon.setXRot(0);
        dragon.tick();
        double rest = headY(dragon, "head");
        double jawRest = headY(dragon, "jaw");
        dragon.setXRot(-40);
        for (int i = 0; i < 40; i++) dragon.tick();
        h.assertTrue(dragon.getLookPitch(1) < -39
            && headY(dragon, "head") > rest + 1.0
            && headY(dragon, "jaw") > jawRest + 1.0,
            "Looking up raises the real head and jaw collision parts");
        dragon.setXRot(50);
        dragon.tick();
        // Only one tick has passed since reversing from about -40, so the value halfway between
        // ticks is expected to still point upward.
        h.assertTrue(dragon.getLookPitch(0.5F) < 0, "Render interpolation does not snap across a look reversal");
        for (int i = 0; i < 50; i++) dragon.tick();
        h.assertTrue(dragon.getLookPitch(1) > 49
            && headY(dragon, "head") < rest - 1.0
            && headY(dragon, "jaw") < jawRest - 1.0,
            "Looking down lowers the real head and jaw collision parts");
        dragon.discard();
        h.succeed();
    }

    /**
     * Scans the dragon's parts for the bone with this name and returns the centre height of its
     * box; a missing bone throws AssertionError, failing the test with the bone name.
     */
    private static double headY(CrimsonSkyFlameFloodDragonEntity dragon, String name) {
        for (PartEntity<?> part : dragon.getParts()) {
            if (part instanceof ModelBonePartEntity<?> bone && bone.boneName().equals(name)) {
                return bone.getBoundingBox().getCenter().y;
            }
        }
        throw new AssertionError("Missing dragon collision part: " + name);
    }
}
