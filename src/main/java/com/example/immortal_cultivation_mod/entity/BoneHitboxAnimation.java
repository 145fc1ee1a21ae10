/*
 * Holds immutable keyframe data for bone hitboxes. A Curve is a flat time/value array sampled by
 * linear interpolation, a Motion groups nine curves for rotation, position and scale on each axis,
 * and a Clip maps bone names to motions along with a duration and a loop flag. The factory helpers
 * fill unused rotation and position channels with ZERO and unused scale channels with ONE, and
 * bones missing from a clip resolve to the matching identity motion. Callers first pass time
 * through Clip.normalizedTime and then sample each curve at that time.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Keyframed bone animation data: linearly interpolated curves, per-bone motions and clips.
 */
final class BoneHitboxAnimation {
    /**
     * Each constant curve has a single keyframe at time 0, so sample returns that value at every
     * time.
     */
    static final Curve ZERO = curve(0.0F, 0.0F);
    static final Curve ONE = curve(0.0F, 1.0F);
    private static final Motion IDENTITY = new Motion(ZERO, ZERO, ZERO, ZERO, ZERO, ZERO,
            ONE, ONE, ONE);

    private BoneHitboxAnimation() {
    }

    static Curve curve(float... timeAndValuePairs) {
        return new Curve(timeAndValuePairs);
    }

    static Entry rotation(String bone, Curve x, Curve y, Curve z) {
        return motion(bone, x, y, z, ZERO, ZERO, ZERO, ONE, ONE, ONE);
    }

    static Entry positionAndRotation(String bone, Curve rotationX, Curve rotationY, Curve rotationZ,
            Curve positionX, Curve positionY, Curve positionZ) {
        return motion(bone, rotationX, rotationY, rotationZ, positionX, positionY, positionZ,
                ONE, ONE, ONE);
    }

    static Entry scaleAndRotation(String bone, Curve rotationX, Curve rotationY, Curve rotationZ,
            Curve scaleX, Curve scaleY, Curve scaleZ) {
        return motion(bone, rotationX, rotationY, rotationZ, ZERO, ZERO, ZERO,
                scaleX, scaleY, scaleZ);
    }

    static Entry motion(String bone, Curve rotationX, Curve rotationY, Curve rotationZ,
            Curve positionX, Curve positionY, Curve positionZ,
            Curve scaleX, Curve scaleY, Curve scaleZ) {
        return new Entry(bone, new Motion(rotationX, rotationY, rotationZ,
                positionX, positionY, positionZ, scaleX, scaleY, scaleZ));
    }

    /**
     * When a bone name repeats, the later entry wins, and Map.copyOf leaves the clip's map
     * unmodifiable.
     */
    static Clip clip(float length, boolean loop, Entry... entries) {
        Map<String, Motion> motions = new HashMap<>();
        for (Entry entry : entries) {
            motions.put(entry.bone(), entry.motion());
        }
        return new Clip(length, loop, Map.copyOf(motions));
    }

    record Curve(float[] keyframes) {
        Curve {
            // At least one pair is required, and the array length must be even; sample also
            // expects keyframe times in ascending order.
            if (keyframes.length < 2 || (keyframes.length & 1) != 0) {
                throw new IllegalArgumentException("Bone curve needs time/value pairs");
            }
        }

        /**
         * Before the first key this returns the first value, and after the last key the last
         * value; keys (0,0) and (10,1) give 0.5 at time 5. Two keys with the same time jump
         * straight to the later value.
         */
        float sample(float time) {
            if (time <= keyframes[0]) {
                return keyframes[1];
            }
            for (int index = 2; index < keyframes.length; index += 2) {
                float keyTime = keyframes[index];
                if (time <= keyTime) {
                    float previousTime = keyframes[index - 2];
                    float progress = keyTime == previousTime
                            ? 1.0F : (time - previousTime) / (keyTime - previousTime);
                    return Mth.lerp(progress, keyframes[index - 1], keyframes[index + 1]);
                }
            }
            return keyframes[keyframes.length - 1];
        }
    }

    record Motion(Curve rotationX, Curve rotationY, Curve rotationZ,
            Curve positionX, Curve positionY, Curve positionZ,
            Curve scaleX, Curve scaleY, Curve scaleZ) {
    }

    record Entry(String bone, Motion motion) {
    }

    static final class Clip {
        private final float duration;
        private final boolean loop;
        private final Map<String, Motion> motions;

        private Clip(float duration, boolean loop, Map<String, Motion> motions) {
            this.duration = duration;
            this.loop = loop;
            this.motions = motions;
        }

        /**
         * A non-looping clip clamps time to the range 0 to duration. A looping clip wraps it,
         * moving negative remainders up, so duration 2 and time -0.5 give 1.5.
         */
        float normalizedTime(float time) {
            if (!loop) {
                return Mth.clamp(time, 0.0F, duration);
            }
            float wrapped = time % duration;
            return wrapped < 0.0F ? wrapped + duration : wrapped;
        }

        /**
         * A bone that has no motion in this clip gets IDENTITY.
         */
        Motion motion(String bone) {
            return motions.getOrDefault(bone, IDENTITY);
        }
    }
}
