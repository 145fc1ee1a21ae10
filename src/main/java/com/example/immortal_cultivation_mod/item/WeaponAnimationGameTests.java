/*
 * Game tests that decode the mod's packaged player-animation JSON with Player Animator and step
 * the resulting players, layers and stacks tick by tick in plain code, without touching the test
 * structure. They check that CombatAnimationLayers keeps each player's attack, binding and skill
 * layers apart across attach and detach and ignores late guard releases. Further tests check that
 * each combat clip moves the arm and shows in first person, check the geometry of the held dual
 * guard, require every WeaponUseAnimations family to have a finite full-body skill clip, and
 * confirm that mirroring swaps arm transforms. A test passes only if every assertion holds before
 * helper.succeed.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatAnimationLayers;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IActualAnimation;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.FirstPersonModifier;
import dev.kosmx.playerAnim.api.layered.modifier.MirrorModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.data.gson.GeckoLibSerializer;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.codec.AnimationCodecs;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registers these tests under the mod's namespace; with prefixing off, the template name fate_test
 * is used as written rather than prefixed by the class name.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class WeaponAnimationGameTests {

    /**
     * Models one player being replaced by another: each owns its own AnimationStack and
     * CombatAnimationLayers, and detaching the old state must affect only the old stack.
     */
    @GameTest(template = "fate_test")
    public static void animationLayersRecoverAcrossPlayerReplacement(GameTestHelper helper) throws Exception {
        var blockClip = loadCombatClip("block", "weapon_block");
        var attackClip = loadCombatClip("sword", "sword_1");
        var oldStack = new AnimationStack();
        var newStack = new AnimationStack();
        var oldState = new CombatAnimationLayers();
        var newState = new CombatAnimationLayers();

        // The old player holds a guard clip with blockPose set while the new player starts an
        // attack.
        oldState.attach(oldStack);
        oldState.blockPose = true;
        oldState.setAnimation(blockClip.playAnimation());
        newState.attach(newStack);
        newState.setAnimation(attackClip.playAnimation());

        // A stale disconnect must not clear the replacement player's live layer.
        oldState.detach();
        helper.assertTrue(
                !oldStack.isActive() && newStack.isActive(),
                "Discarding the previous player clears only its layers, not replacement player's attack"
        );

        // Re-attaching the same stack twenty times must behave like a single attach; the loop
        // below ticks newStack in lockstep with a separately started copy of the attack clip, so
        // any faster or slower advance makes isActive differ at some tick.
        for (var repeat = 0; repeat < 20; repeat++) {
            newState.attach(newStack);
        }
        IActualAnimation<? extends IActualAnimation<?>> reference = attackClip.playAnimation();
        for (var tick = 0; tick < 40; tick++) {
            helper.assertTrue(
                    newStack.isActive() == reference.isActive(),
                    "One animation tick per player tick after repeated registration"
            );
            newStack.tick();
            reference.tick();
        }

        // Filling the binding and skill layers as well lets the next check confirm that one detach
        // clears all three and that playing reports nothing left.
        newState.binding.setAnimation(blockClip.playAnimation());
        newState.skill.setAnimation(blockClip.playAnimation());
        newState.detach();
        helper.assertTrue(
                !newStack.isActive() && !newState.playing(),
                "Disconnect clears attack, binding, and skill layers together"
        );

        // Cleanup must leave the state reusable: the same stack is attached again and must play a
        // new attack.
        newState.attach(newStack);
        newState.setAnimation(attackClip.playAnimation());
        helper.assertTrue(
                newStack.isActive(),
                "Animation can play again after reconnect cleanup"
        );
        helper.succeed();
    }

    /**
     * Repeats an attack-then-late-guard-release round twenty times, so any state that leaks from
     * one round into the next would show up in a later round.
     */
    @GameTest(template = "fate_test")
    public static void lateGuardReleaseDoesNotCancelNewAttack(GameTestHelper helper) throws Exception {
        var blockClip = loadCombatClip("block", "weapon_block");
        var attackClip = loadCombatClip("sword", "sword_1");
        var stack = new AnimationStack();
        var state = new CombatAnimationLayers();

        state.attach(stack);
        // A guard clip already occupies the attack layer; starting a normal
        // swing must replace it.
        for (var repeat = 0; repeat < 20; repeat++) {
            state.blockPose = false;
            state.setAnimation(blockClip.playAnimation());
            state.beginAttack();
            IActualAnimation<? extends IActualAnimation<?>> playback = attackClip.playAnimation();
            state.setAnimation(playback);
            // A guard release arriving after the attack started must not stop
            // the newer animation.
            state.stopBlock();
            // The swing must still be the layer's animation, compared by identity with the exact
            // playback set just before stopBlock.
            helper.assertTrue(
                    state.getAnimation() == playback && stack.isActive(),
                    "Guard-stop arriving after a swing does not erase the newer animation"
            );
            // Sixty ticks are taken as long enough for sword_1 to end; an inactive stack
            // afterwards shows no guard clip was kept or restored beneath the swing.
            for (var tick = 0; tick < 60; tick++) stack.tick();
            helper.assertTrue(
                    !stack.isActive(),
                    "Finished attack leaves no stale guard hiding the next swing"
            );
            // Setting blockPose before starting the guard clip makes it a real guard, which the
            // stopBlock that follows must clear.
            state.blockPose = true;
            state.setAnimation(blockClip.playAnimation());
            helper.assertTrue(
                    stack.isActive(),
                    "Guard still starts after repeated attacks"
            );
            state.stopBlock();
            helper.assertTrue(
                    !stack.isActive(),
                    "An actual guard release still clears its pose"
            );
        }
        helper.succeed();
    }

    /**
     * Decodes every clip in the named resource with the runtime codec and returns the first one
     * called clipName; orElseThrow raises NoSuchElementException when none matches, failing the
     * calling test. The stream is closed after decoding.
     */
    private static IPlayable loadCombatClip(String resourceName, String clipName) throws Exception {
        var path = "/assets/immortal_cultivation_mod/player_animations/"
                + resourceName + ".json";
        try (var stream = WeaponAnimationGameTests.class.getResourceAsStream(path)) {
            return AnimationCodecs.deserialize("json", stream).stream()
                    .filter(animation -> clipName.equals(animation.getName()))
                    .findFirst()
                    .orElseThrow();
        }
    }

    /**
     * Verifies that each listed combat clip is found by the Player Animator
     * codec, moves the player's arm and is visible in first person.
     */
    @GameTest(template = "fate_test")
    public static void combatPlaybackLoadsMovesAndReleases(GameTestHelper helper) throws Exception {
        // Decodes seven resource files into one map keyed by clip name; a name present in two
        // files keeps whichever was decoded last.
        var clips = new HashMap<String, IPlayable>();
        for (var resource : new String[]{
                "sword", "punch", "block", "dual_block", "spear", "fuchen", "whip"
        }) {
            var path = "/assets/immortal_cultivation_mod/player_animations/" + resource + ".json";
            try (var stream = WeaponAnimationGameTests.class.getResourceAsStream(path)) {
                helper.assertTrue(stream != null, "Packaged combat resource: " + resource);
                for (var animation : AnimationCodecs.deserialize("json", stream)) clips.put(animation.getName(), animation);
            }
        }

        // Eleven clips to check, of which only the two guard clips are expected to still be
        // playing after the 80 ticks below.
        var names = new String[]{
                "sword_1", "sword_2", "sword_3",
                "punch_1", "punch_2", "punch_3",
                "weapon_block", "weapon_dual_block",
                "spear_heavy_thrust", "fuchen_heavy_spin", "whip_heavy"
        };
        for (var name : names) {
            var clip = clips.get(name);
            helper.assertTrue(clip != null, "Runtime codec finds combat clip: " + name);
            // Each clip gets a fresh stack and layer so no pose carries over between names; the
            // double cast through the raw ModifierLayer only widens its generic type to accept any
            // IAnimation.
            var stack = new AnimationStack();
            @SuppressWarnings({"unchecked", "rawtypes"})
            var layer = (ModifierLayer<IAnimation>) (ModifierLayer) new ModifierLayer<>();
            // The layer's first-person modifier requests THIRD_PERSON_MODEL, which the tick-2
            // check reads back through the stack as an enabled first-person mode.
            var firstPerson = new FirstPersonModifier();
            firstPerson.setCurrentFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL);
            layer.addModifierLast(firstPerson);
            stack.addAnimLayer(1000, layer);
            layer.setAnimation(clip.playAnimation());
            var movedArm = false;
            // On each tick, setupAnim at partial tick 0 refreshes the pose and the right-arm
            // rotation is read with zero as fallback. The arm counts as moved once the absolute
            // angles sum above 0.1; for example, (0.05, 0, 0.06) sums to 0.11.
            for (var tick = 0; tick < 80; tick++) {
                stack.setupAnim(0f);
                var arm = stack.get3DTransform(
                        "rightArm", TransformType.ROTATION, 0f, Vec3f.ZERO
                );
                movedArm |= Math.abs(arm.getX()) + Math.abs(arm.getY())
                        + Math.abs(arm.getZ()) > 0.1f;
                // Tick 2 is checked because every clip, finite or not, should still be running
                // then.
                if (tick == 2) {
                    helper.assertTrue(
                            stack.isActive() && layer.isActive(),
                            "Combat layer owns pose during " + name
                    );
                    helper.assertTrue(
                            stack.getFirstPersonMode(0f).isEnabled(),
                            "Combat visible in first person: " + name
                    );
                }
                stack.tick();
            }
            helper.assertTrue(
                    movedArm,
                    "Loaded clip moves player arm: " + name
            );
            // Guards must still be active after 80 ticks and every other clip must have finished,
            // so a non-guard clip lasting longer than 80 ticks fails here.
            var guard = name.equals("weapon_block")
                    || name.equals("weapon_dual_block");
            helper.assertTrue(
                    stack.isActive() == guard,
                    "Only guards remain active until released: " + name
            );
            // Clearing the layer's animation must leave the whole stack inactive, handing the pose
            // back to normal player animation.
            layer.setAnimation(null);
            helper.assertTrue(
                    !stack.isActive(),
                    "Released combat layer gives pose back: " + name
            );
        }
        helper.succeed();
    }

    /**
     * Checks that the dual guard stays raised and that its two blades cross
     * in front of the chest with a small depth gap instead of co-planar flicker.
     */
    @GameTest(template = "fate_test")
    public static void dualBlockBladesCrossInFrontAndHold(GameTestHelper helper) throws Exception {
        // Only the first animation in dual_block.json is decoded, here with the GeckoLib
        // serializer, and it is run for 80 ticks before the pose is sampled.
        try (var reader = new InputStreamReader(
                WeaponAnimationGameTests.class.getResourceAsStream(
                        "/assets/immortal_cultivation_mod/player_animations/dual_block.json"
                ),
                StandardCharsets.UTF_8
        )) {
            var animation = (KeyframeAnimation) GeckoLibSerializer.deserialize(
                    JsonParser.parseReader(reader).getAsJsonObject()
            ).getFirst();
            var playback = new KeyframeAnimationPlayer(animation);
            for (var tick = 0; tick < 80; tick++) playback.tick();
            playback.setupAnim(0f);
            helper.assertTrue(playback.isActive(), "Crossed guard stays raised until block release");

            // Arm pose followed by the held-item transform.
            var right = blockingHandTransform(playback, "right", 1);
            var left = blockingHandTransform(playback, "left", -1);
            // Transforming the origin gives each grip point and transforming local +Y gives each
            // blade direction, both in the player model's space.
            var rightGrip = right.transformPosition(new Vector3f());
            var leftGrip = left.transformPosition(new Vector3f());
            var rightBlade = right.transformDirection(new Vector3f(0f, 1f, 0f));
            var leftBlade = left.transformDirection(new Vector3f(0f, 1f, 0f));
            // The right grip must sit at negative x and the left at positive x.
            helper.assertTrue(
                    rightGrip.x < 0f && leftGrip.x > 0f,
                    "Grips stay on opposite sides of the chest"
            );
            // Each blade must point across the body, right toward +x and left toward -x, by more
            // than half its unit length, and both must point toward negative y.
            helper.assertTrue(
                    rightBlade.x > 0.5f && leftBlade.x < -0.5f
                            && rightBlade.y < -0.5f && leftBlade.y < -0.5f,
                    "Both blades rise inward, forming an X instead of parallel bars"
            );
            // fma steps from the grip along the blade by t = -grip.x / blade.x, which lands
            // exactly on x = 0; for example, grip.x = -3 and blade.x = 0.6 give t = 5 and x = -3 +
            // 5 * 0.6 = 0. The blade.x bounds checked above keep this divisor away from zero.
            var rightCross = new Vector3f(rightGrip).fma(-rightGrip.x / rightBlade.x, rightBlade);
            var leftCross = new Vector3f(leftGrip).fma(-leftGrip.x / leftBlade.x, leftBlade);
            // Equal y at x = 0 means the two blade axes cross when projected onto the front view.
            helper.assertTrue(
                    Math.abs(rightCross.y - leftCross.y) < 0.01f,
                    "Blade axes meet at chest center in front view"
            );
            // Both crossing points must lie more than 6 units toward negative z.
            helper.assertTrue(
                    rightCross.z < -6f && leftCross.z < -6f,
                    "Crossing stays in front of the torso"
            );
            // The z gap between the two axes at the crossing must fall between 0.5 and 2 units.
            helper.assertTrue(
                    Math.abs(rightCross.z - leftCross.z) > 0.5f
                            && Math.abs(rightCross.z - leftCross.z) < 2f,
                    "Small depth gap avoids coplanar blade flicker"
            );
        }
        helper.succeed();
    }

    /**
     * Composes, in order, the arm part's position and rotation (passed to rotateZYX as Z, Y, X), a
     * fixed quarter turn about X and half turn about Y, and a fixed offset. It then applies the
     * item part's own position and rotation. The offset's x is raisedToOppositeSide, 1 for the
     * right hand and -1 for the left, and is the only per-side constant.
     */
    private static Matrix4f blockingHandTransform(
            KeyframeAnimationPlayer playback,
            String side,
            int raisedToOppositeSide
    ) {
        var arm = playback.get3DTransform(side + "Arm", TransformType.POSITION, 0f, Vec3f.ZERO);
        var armRotation = playback.get3DTransform(side + "Arm", TransformType.ROTATION, 0f, Vec3f.ZERO);
        var item = playback.get3DTransform(side + "Item", TransformType.POSITION, 0f, Vec3f.ZERO);
        var itemRotation = playback.get3DTransform(side + "Item", TransformType.ROTATION, 0f, Vec3f.ZERO);
        return new Matrix4f()
                .translate(arm.getX(), arm.getY(), arm.getZ())
                .rotateZYX(armRotation.getZ(), armRotation.getY(), armRotation.getX())
                .rotateX(-(float) Math.PI / 2f)
                .rotateY((float) Math.PI)
                .translate(raisedToOppositeSide, 2f, -10f)
                .translate(item.getX(), item.getY(), item.getZ())
                .rotateZYX(itemRotation.getZ(), itemRotation.getY(), itemRotation.getX());
    }

    /**
     * Decodes the shipped skill resource and confirms that every animation
     * family has its own finite full-body clip and every higher weapon maps to one.
     */
    @GameTest(template = "fate_test")
    public static void skillClipsDecodeAnimateFullBodyAndFinish(GameTestHelper helper) throws Exception {
        var path = "/assets/immortal_cultivation_mod/player_animations/weapon_skills.json";
        // This stream is not opened inside try-with-resources; it is closed when the reader
        // wrapping it is closed.
        var stream = WeaponAnimationGameTests.class.getResourceAsStream(path);
        helper.assertTrue(stream != null, "Weapon skill resource is packaged");
        var clips = new HashMap<String, KeyframeAnimation>();
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            for (var clip : GeckoLibSerializer.deserialize(JsonParser.parseReader(reader).getAsJsonObject())) {
                // put returns the earlier clip when a name repeats, so any duplicate name fails
                // this assertion.
                helper.assertTrue(clips.put(clip.getName(), clip) == null, "Clip names are unique");
            }
        }
        var ids = new HashSet<Integer>();
        var names = new HashSet<String>();
        // Each family's packet id must be unique and map back to the same family through
        // fromPacket, and its clip name must not be shared with any other family. That clip must
        // also decode and be non-looping.
        for (var type : WeaponUseAnimations.Type.values()) {
            helper.assertTrue(ids.add(type.packetId), "Packet IDs are unique");
            helper.assertTrue(WeaponUseAnimations.fromPacket(type.packetId) == type, "Packet selects correct family");
            helper.assertTrue(names.add(type.clip), "Each family has its own new clip");
            var clip = clips.get(type.clip);
            helper.assertTrue(clip != null, "Player Animator can decode " + type.clip);
            helper.assertTrue(!clip.isInfinite, "Skill must finish without looping: " + type.clip);
            // Over 40 ticks, each of the six parts must exceed a rotation sum of 0.01 at some
            // tick, and the clip must have ended by the last tick, so every skill clip has to
            // finish within 40 ticks.
            var playback = new KeyframeAnimationPlayer(clip);
            var moving = new HashSet<String>();
            for (var tick = 0; tick < 40; tick++) {
                playback.setupAnim(0f);
                for (var part : new String[]{"body", "head", "rightArm", "leftArm", "rightLeg", "leftLeg"}) {
                    var transform = playback.get3DTransform(part, TransformType.ROTATION, 0f, new Vec3f(0f, 0f, 0f));
                    if (Math.abs(transform.getX()) + Math.abs(transform.getY()) + Math.abs(transform.getZ()) > 0.01f) moving.add(part);
                }
                playback.tick();
            }
            helper.assertTrue(moving.size() == 6, "All six player parts move: " + type.clip);
            helper.assertTrue(!playback.isActive(), "Skill returns control to normal player animation: " + type.clip);
        }
        // Every HigherWeaponSpec must resolve through WeaponUseAnimations.type to a family whose
        // clip was decoded, and FLAME_PATTERN_DAO is pinned to the SABER family.
        for (var spec : HigherWeaponSpec.values()) helper.assertTrue(clips.containsKey(WeaponUseAnimations.type(spec).clip), "Every higher weapon has a player clip: " + spec);
        helper.assertTrue(WeaponUseAnimations.type(HigherWeaponSpec.FLAME_PATTERN_DAO) == WeaponUseAnimations.Type.SABER, "Saber variants share the saber clip");
        helper.succeed();
    }

    /** Mirrors a decoded full-body clip with Player Animator's real modifier. */
    @GameTest(template = "fate_test")
    public static void skillMirroringSwapsPlayerArms(GameTestHelper helper) throws Exception {
        try (var reader = new InputStreamReader(
                WeaponAnimationGameTests.class.getResourceAsStream(
                        "/assets/immortal_cultivation_mod/player_animations/weapon_skills.json"
                ),
                StandardCharsets.UTF_8
        )) {
            var animation = (KeyframeAnimation) GeckoLibSerializer.deserialize(
                    JsonParser.parseReader(reader).getAsJsonObject()
            ).getFirst();
            // Samples the first clip in weapon_skills.json with the player's start tick set to 4,
            // so the pose is read after the clip has begun.
            var player = new KeyframeAnimationPlayer(animation, 4);
            player.setupAnim(0f);
            var mirror = new MirrorModifier(true);
            mirror.setAnim(player);
            // The plain right arm is compared with the mirrored left arm: a left-right mirror
            // keeps the X rotation and negates Y and Z. Equal X and opposite Y and Z within 0.001
            // therefore show that the modifier swapped the arms.
            var right = player.get3DTransform("rightArm", TransformType.ROTATION, 0f, new Vec3f(0f, 0f, 0f));
            var left = mirror.get3DTransform("leftArm", TransformType.ROTATION, 0f, new Vec3f(0f, 0f, 0f));
            helper.assertTrue(
                    Math.abs(right.getX() - left.getX()) < 0.001f
                            && Math.abs(right.getY() + left.getY()) < 0.001f
                            && Math.abs(right.getZ() + left.getZ()) < 0.001f,
                    "Left-handed stance mirrors actual clip transforms"
            );
        }
        helper.succeed();
    }
}
