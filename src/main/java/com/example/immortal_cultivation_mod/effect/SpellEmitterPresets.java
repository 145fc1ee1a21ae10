/*
 * Loads named particle emitter presets from JSON and turns each one into per-tick emission counts,
 * spawn positions with velocities, and colours. read maps each top-level key, in file order, to a
 * list of Definition objects filled by Gson. A Definition then says how many particles to emit on
 * a tick and where each one starts, using its shape, radius and arc fields. The static helpers
 * interpolate ranges, scale and rotate vectors, and evaluate colour functions, including
 * piecewise-linear gradients over age.
 */
package com.example.immortal_cultivation_mod.effect;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class SpellEmitterPresets {
    private SpellEmitterPresets() {}

    /**
     * The input must be a JSON object whose values are arrays of definition objects, or the getAs
     * calls throw. Each list comes from Stream.toList and is therefore unmodifiable.
     */
    public static Map<String, List<Definition>> read(Reader reader) {
        LinkedHashMap<String, List<Definition>> definitions = new LinkedHashMap<>();
        Gson gson = new Gson();
        JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> definitions.put(entry.getKey(),
                entry.getValue().getAsJsonArray().asList().stream().map(element -> gson.fromJson(element, Definition.class)).toList()));
        return definitions;
    }

    /**
     * Gson fills fields from JSON keys of the same name, and absent keys leave arrays null and
     * numbers zero. offset, rotation and spawn therefore need position, rotation, shapeScale and
     * speed present with at least three, four, three and two entries.
     */
    public static final class Definition {
        public String kind;
        public String shape;
        public float[] position, rotation, scale, shapeScale, size, speed, lifetime, end;
        public int[] color;
        public boolean local, looping;
        public boolean builtinCircle;
        public boolean exactEmission;
        public float rate, distanceInterval, radius, radiusThickness, arc, angle, width;
        public int duration, maxParticles;
        public Physics physics;
        public Trail trail;

        public boolean beam() { return "beam_emitter".equals(kind); }
        /**
         * Array order is x, y, z, w, matching the Quaternionf constructor.
         */
        public Quaternionf rotation() { return new Quaternionf(rotation[0], rotation[1], rotation[2], rotation[3]); }
        public Vec3 offset() { return new Vec3(position[0], position[1], position[2]); }

        public int emissionCount(int tick, RandomSource random) {
            // Example: rate 2.3 splits into 2 guaranteed plus fraction 0.3. In exact mode the
            // interval is (int)(1 / 0.3) = 3, so ticks 0, 3, 6… emit 3 and the rest emit 2;
            // otherwise 3 are emitted with chance 0.3.
            int guaranteed = (int) rate;
            float fraction = rate - guaranteed;
            // The fractional part of the rate is emitted either on a fixed tick interval or by chance
            if (fraction > 0 && (exactEmission
                    ? tick % Math.max(1, (int) (1 / fraction)) == 0
                    : random.nextFloat() < fraction)) guaranteed++;
            return guaranteed;
        }

        public Spawn spawn(RandomSource random) {
            // radiusThickness 1 gives inner 0, a filled shape, and 0 gives the outer surface only.
            // The cube root (sphere) or square root (flat shapes) spreads points evenly over the
            // shell's volume or ring's area. Example: radius 2, thickness 0.5 gives inner 1, and
            // circle r = sqrt(1 + u × 3), which lies in [1, 2].
            double inner = radius * (1.0 - radiusThickness);
            double r = "sphere".equals(shape)
                    ? Math.cbrt(inner * inner * inner + random.nextDouble() * (radius * radius * radius - inner * inner * inner))
                    : Math.sqrt(inner * inner + random.nextDouble() * (radius * radius - inner * inner));
            // v is the cosine of the polar angle drawn evenly from [-1, 1], which gives an even
            // spread over the sphere; flat shapes use 0.
            double v = "sphere".equals(shape) ? random.nextDouble() * 2 - 1 : 0;
            // arc is in degrees; the point sweeps from 0 up to arc around the Y axis in the XZ
            // plane.
            double angle = random.nextDouble() * Math.toRadians(arc);
            double horizontal = Math.cos(angle), depth = Math.sin(angle);
            Vec3 local, direction;
            switch (shape) {
                case "sphere" -> {
                    // scale is the sine of the polar angle and is clamped so rounding never yields
                    // a negative square root.
                    double scale = Math.sqrt(Math.max(0, 1 - v * v));
                    local = multiply(new Vec3(r * scale * horizontal, r * v, r * scale * depth), shapeScale);
                    direction = local.normalize();
                }
                case "circle" -> {
                    local = multiply(new Vec3(r * horizontal, 0, r * depth), shapeScale);
                    direction = local.normalize();
                }
                case "cone" -> {
                    local = multiply(new Vec3(r * horizontal, 0, r * depth), shapeScale);
                    // Tilt grows with distance from the centre: a point at the centre emits
                    // straight up, and one at the full radius tilts by the full angle field in
                    // degrees. A zero radius avoids dividing by zero.
                    double cone = radius == 0 ? 0 : r / radius * Math.toRadians(this.angle);
                    direction = new Vec3(Math.sin(cone) * horizontal, Math.cos(cone), Math.sin(cone) * depth);
                }
                case "cylinder" -> {
                    // Cylinder height is drawn from [-0.5, 0.5) before shapeScale, and velocity
                    // points horizontally outward.
                    local = multiply(new Vec3(r * horizontal, random.nextFloat() - 0.5, r * depth), shapeScale);
                    direction = new Vec3(horizontal, 0, depth);
                }
                // Unknown shapes throw here, and a null shape fails at the switch itself with a
                // NullPointerException.
                default -> throw new IllegalArgumentException("Unsupported emitter shape: " + shape);
            }
            // The speed range is sampled at random and scaled by 0.05, so a speed of 20 gives a
            // velocity of length 1. The position is not rotated or shifted by the definition's
            // rotation or position fields.
            return new Spawn(local, direction.scale(range(speed, random.nextFloat()) * 0.05));
        }
    }
    public static final class Physics {
        public float gravity, friction, bounce, chance, spread, collidedFriction;
        public boolean collision, remove;
    }
    public static final class Trail {
        public float lifetime, width, minDistance;
        public boolean sizeAffectsWidth, inheritColor, dieWithParticle;
        public JsonObject color, lifetimeColor;
    }
    public record Spawn(Vec3 position, Vec3 velocity) {}
    /**
     * Linear interpolation between range[0] and range[1]: [2, 6] at alpha 0.25 gives 3.
     */
    public static float range(float[] range, float alpha) { return range[0] + (range[1] - range[0]) * alpha; }
    public static Vec3 multiply(Vec3 value, float[] scale) { return value.multiply(scale[0], scale[1], scale[2]); }
    public static Vec3 rotate(Vec3 value, Quaternionf rotation) {
        Vector3f rotated = rotation.transform(value.toVector3f());
        return new Vec3(rotated.x, rotated.y, rotated.z);
    }

    /**
     * Unpacks ARGB into an RGBA vector in 0..1: 0x80FF0000 gives (1, 0, 0, about 0.502).
     */
    public static Vector4f color(int argb) {
        return new Vector4f(((argb >>> 16) & 255) / 255f, ((argb >>> 8) & 255) / 255f,
                (argb & 255) / 255f, ((argb >>> 24) & 255) / 255f);
    }
    public static Vector4f color(int[] range, float alpha) {
        // lerp mutates and returns the first colour vector, so the result is a fresh object each
        // call.
        return color(range[0]).lerp(color(range[1]), alpha);
    }
    /**
     * function holds a type and a data object. color is constant, random_color blends its two
     * colours by alpha, and gradient is sampled at age.
     */
    public static Vector4f gradient(JsonObject function, float age, float alpha) {
        JsonObject data = function.getAsJsonObject("data");
        return switch (function.get("type").getAsString()) {
            case "color" -> color(data.get("number").getAsInt());
            case "random_color" -> color(new int[]{data.get("a").getAsInt(), data.get("b").getAsInt()}, alpha);
            case "gradient" -> {
                JsonObject source = data.getAsJsonObject("gradientColor");
                JsonArray colors = source.getAsJsonArray("rgb"), opacity = source.getAsJsonArray("a");
                float[] value = new float[4];
                // RGB stops are (time, r, g, b); alpha stops are (time, a)
                for (int channel = 0; channel < 4; channel++) {
                    JsonArray stops = channel == 3 ? opacity : colors;
                    // Example: channel 1 (green) reads rgb entries 2, 6, 10…, and alpha reads
                    // entries 1, 3, 5…
                    int stride = channel == 3 ? 2 : 4, offset = channel == 3 ? 1 : channel + 1;
                    // Starts from the first stop's value; an empty stop list throws here.
                    value[channel] = stops.get(offset).getAsFloat();
                    for (int index = 0; index < stops.size(); index += stride) {
                        value[channel] = stops.get(index + offset).getAsFloat();
                        // Before or at a stop's time, or at the last stop, that stop's value is
                        // held unchanged.
                        if (index + stride == stops.size() || age <= stops.get(index).getAsFloat()) break;
                        float end = stops.get(index + stride).getAsFloat();
                        if (age < end) {
                            float progress = (age - stops.get(index).getAsFloat()) / (end - stops.get(index).getAsFloat());
                            // Example: rgb stops [0, 0, 0, 0, 1, 1, 1, 1] at age 0.5 give red 0 +
                            // (1 − 0) × 0.5 = 0.5.
                            value[channel] += (stops.get(index + stride + offset).getAsFloat() - value[channel]) * progress;
                            break;
                        }
                    }
                }
                yield new Vector4f(value);
            }
            default -> throw new IllegalArgumentException("Unsupported emitter color function");
        };
    }
}
