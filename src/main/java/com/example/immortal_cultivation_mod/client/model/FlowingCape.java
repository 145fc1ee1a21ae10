/*
 * Shape function for a cloak, plus a smoothed motion tracker. sample maps a rest point in model
 * pixels (x across, y down from the collar at 23) to a curved position. The cloth wraps around an
 * arc and flares toward the hem, then lifts and swings backward as movingAmount rises. Motion
 * eases amount and turn toward targets derived from speed and body-yaw change, ready to be passed
 * into sample.
 */
package com.example.immortal_cultivation_mod.client.model;

public final class FlowingCape {
    public record Point(float x, float y, float z) {}

    private FlowingCape() {}
    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    public static Point sample(
            float restX,
            float restY,
            float movingAmount,
            float sideTurn,
            float ageInTicks
    ) {
        // drop is 0 at the collar (y 23) and 1 at y 1. side maps x from −7..7 to −1..1, so arc
        // spans ±2.88 rad around the body. center is 1 at x 0 and falls to about 0.02 at the
        // edges.
        float drop = clamp((23.0f - restY) / 22.0f, 0.0f, 1.0f);
        float side = clamp(restX / 7.0f, -1.0f, 1.0f);
        movingAmount = clamp(movingAmount, 0.0f, 1.0f);
        float lower = drop * drop * (3.0f - 2.0f * drop);
        float arc = side * 2.88f;
        float center = (float) ((Math.cos(arc) + 1.0) * 0.5);

        float lazySwing = (float) Math.sin(side * Math.PI * 3.0
                + drop * 1.8 - ageInTicks * 0.13f);
        float shoulderFlare = clamp((23.0f - restY) / 3.0f, 0.0f, 1.0f);
        shoulderFlare = shoulderFlare * shoulderFlare * (3.0f - 2.0f * shoulderFlare);
        float shoulderHandle = clamp((23.0f - restY) / 8.0f, 0.0f, 1.0f);
        shoulderHandle = 1.0f - shoulderHandle * shoulderHandle * (3.0f - 2.0f * shoulderHandle);
        float lowerWidth = 8.3f + 1.9f * drop + 1.4f * shoulderFlare + 1.2f * shoulderHandle;
        float innerFold = 0.18f * lower * (float) Math.cos(side * Math.PI * 6.0);
        float walkSwing = (float) Math.sin(ageInTicks * 0.18f - drop * 1.7f) * 2.0f * movingAmount * lower;
        float outward = (float) Math.sin(arc) * (lowerWidth + innerFold) + 7.0f * sideTurn * lower
                + walkSwing;
        // Moving lifts the middle of the hem. At drop 1, center 1 and movingAmount 1, y is 23 −
        // 22·0.4 = 14.2 instead of 1, before the lazySwing term is added.
        float y = 23.0f - 22.0f * drop * (1.0f - 0.6f * movingAmount * center)
                + lazySwing * 1.85f * movingAmount * lower;
        float z = (float) Math.cos(arc) * (4.4f + 0.9f * drop + innerFold)
                + movingAmount * drop * (1.98f + 14.02f * center);
        return new Point(outward, y, z);
    }

    public static final class Motion {
        private double previous;
        private float amount;
        private float turn;
        public Motion(double startTime) {
            previous = startTime;
        }
        public void advance(double time, float speed, float bodyYawDelta) {
            // Elapsed time in seconds, clamped to 0–0.1. The response 1 − e^(−5·delta) comes to
            // about 0.22 for one tick (delta 0.05).
            double delta = Math.max(0.0, Math.min(0.1, (time - previous) / 20.0));
            previous = time;
            float response = (float) (1.0 - Math.exp(-delta * 5.0));
            // A speed of 0.24 or more targets the full amount. Turn targets 0.012 per degree of
            // yaw change, clamped to ±0.3.
            amount += (clamp(speed / 0.24f, 0.0f, 1.0f) - amount) * response;
            turn += (clamp(bodyYawDelta * 0.012f, -0.3f, 0.3f) - turn) * response;
        }
        public float amount() {
            return amount;
        }
        public float turn() {
            return turn;
        }
    }
}
