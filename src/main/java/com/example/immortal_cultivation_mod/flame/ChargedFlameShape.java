/*
 * Builds the look of a charged flame orb from its age, charge and flame kind, and sends it to a
 * caller-supplied Sink as lines, glowing cores and leaves, so any renderer can draw it. emit is
 * the entry point. While charging, it derives radius, shell opacity, a spin angle and a core color
 * from the clamped age; once flying, it derives them from charge. It then draws core spheres and
 * swirling strands, plus intake streaks and pulse rings while charging, and finishes with a
 * per-kind accents pass. ring, bolt and polar are shared point builders, and nothing is stored
 * between calls.
 */
package com.example.immortal_cultivation_mod.flame;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Procedural geometry of a charged flame orb, emitted as lines, cores and leaves through a {@link Sink}. */
public final class ChargedFlameShape {
    /**
     * Age thresholds for the charge phases: gathering runs up to 30, growth up to 70, the shell
     * turns nearly transparent from 87, and charging age is clamped at 90.
     */
    public static final int GATHER_END = 30;
    public static final int GROW_END = 70;
    public static final int EXPOSE_CORE = 87;
    public static final int LAUNCH = 90;
    private static final double TAU = Math.PI * 2;

    private ChargedFlameShape() {}

    /**
     * Three smoothed segments that meet at the boundaries (0.2 at 30, 1.4 at 70). For example, age
     * 50 gives (50-30)/40 = 0.5, smooth 0.5, so 0.20+0.60 = 0.80. After 70 it shrinks to 1.4*0.82
     * = 1.148 at 87 and stays there, since smooth clamps.
     */
    public static float radius(float age) {
        if (age <= GATHER_END) return 0.125F + 0.075F * smooth(age / GATHER_END);
        if (age <= GROW_END) return 0.20F + 1.20F * smooth((age - GATHER_END) / (GROW_END - GATHER_END));
        return 1.40F * (1.0F - 0.18F * smooth((age - GROW_END) / (EXPOSE_CORE - GROW_END)));
    }

    public static float shell(float age) {
        return age >= EXPOSE_CORE ? 0.065F : 1.0F;
    }

    /**
     * Smoothstep 3v²-2v³ on the clamped input, so out-of-range ages give flat ends; 0.5 maps to
     * 0.5, while 0.25 maps to 0.156.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Ramps from a launch speed to a cruise speed over 14 ages. With charge 1, age 0 gives 0.50
     * and age 14 or later gives 1.80.
     */
    public static float flightSpeed(float charge, int age) {
        float t = smooth(age / 14.0F);
        return Mth.lerp(t, 0.38F + charge * 0.12F, 1.40F + charge * 0.40F);
    }

    /**
     * The per-kind base is blended toward white by up to 75% as charge rises. At charge 1, EARTH
     * becomes 0xFFE4CA (green 150 to 228, blue 46 to 202). NETHER instead fades from deep purple
     * toward near-black.
     */
    public static int coreColor(FlameKind kind, float charge) {
        int line = switch (kind) {
            case EARTH -> 0xFF962E;
            case WOOD -> 0xBCFFCD;
            case SOLAR -> 0xFFF5C5;
            case NETHER -> 0x11031F;
            case THUNDER -> 0xDAEAFF;
            case DRAGON -> 0xFFE089;
            case HEAVENLY -> 0xF1CFFF;
            default -> 0xFFD2A0;
        };
        if (kind == FlameKind.NETHER) return mix(0x341044, 0x06020C, charge);
        return mix(line, 0xFFFFFF, charge * 0.75F);
    }

    public static void emit(FlameKind kind, float age, float charge, boolean flying,
                             int clientCount, Sink sink) {
        // Flying pins activeAge at LAUNCH and takes charge from the argument. While charging,
        // charge is just progress: age 45 gives 0.5.
        float activeAge = flying ? LAUNCH : Mth.clamp(age, 0, LAUNCH);
        float charged = flying ? charge : activeAge / LAUNCH;
        // The flying radius is set by charge and pulses by ±8%. Charge 1 gives 1.15, swinging
        // between about 1.058 and 1.242.
        float radius = flying ? (0.22F + 0.93F * charge)
                * (1.0F + 0.08F * Mth.sin(age * 0.65F)) : radius(activeAge);
        float shell = flying ? 1.0F : shell(activeAge);
        // Angular speed per kind; multiplied by time below to give the current rotation angle.
        double spin = switch (kind) {
            case EARTH -> 0.045D;
            case WOOD, NETHER -> 0.070D;
            case THUNDER -> 0.310D;
            default -> 0.170D;
        };
        // HEAVENLY holds time at 74 for active ages 74 to just under 78, so spin, strand wobble
        // and accents freeze for that span.
        double time = kind == FlameKind.HEAVENLY && !flying && activeAge >= 74 && activeAge < 78
                ? 74.0D : age;
        spin *= time;
        int color = kind.color();
        int core = coreColor(kind, charged);
        // The core flashes to 80% white once exposed, or for the first 3 ages of flight; NETHER is
        // excluded so it stays dark.
        if (kind != FlameKind.NETHER && (!flying && activeAge >= EXPOSE_CORE || flying && age < 3)) {
            core = mix(core, 0xFFFFFF, 0.80F);
        }

        // The bright core shrinks as charge rises: charge 0.3 gives 0.34+0.66*0.49 ≈ 0.66 of the
        // radius, and from about 0.59 on it stays at 0.34.
        sink.core(Vec3.ZERO, radius * (0.34F + 0.66F * (1.0F - Mth.clamp(charged * 1.7F, 0, 1))), core, 1.0F);
        sink.core(Vec3.ZERO, radius * 0.46F, kind == FlameKind.NETHER ? 0x4B1573 : core, 0.14F);

        // Each strand is a 10-point polyline (9 segments); a client count of 2 or more doubles the
        // density.
        int strands = clientCount >= 2 ? 24 : 12;
        for (int i = 0; i < strands; i++) {
            // 2.39996 is the golden angle in radians, spreading the strands evenly. i % 9 picks
            // one of nine latitude bands from -0.95 to 0.95 in steps of 0.2375.
            double seed = i * 2.39996D;
            double band = -0.95D + i % 9 * 0.2375D;
            Vec3 previous = null;
            for (int j = 0; j <= 9; j++) {
                double phase = j / 9.0D;
                double angle = seed + spin + phase * 2.6D;
                // Strand radius bulges from 0.56r at the ends to 0.93r mid-strand, plus a ±0.08r
                // ripple that moves with time.
                double current = radius * (0.56D + 0.37D * Math.sin(phase * Math.PI)
                        + 0.08D * Math.sin(time * 0.7D + seed + phase * 12D));
                double latitude = band + Math.sin(angle + seed) * 0.22D;
                Vec3 point = polar(angle, latitude, current);
                // In flight the tail is pulled back along -z quadratically, reaching 1.4r at the
                // last point; NETHER strands instead droop downward.
                if (flying) point = point.add(0, 0, -phase * phase * radius * 1.4D);
                else if (kind == FlameKind.NETHER)
                    point = point.add(Math.sin(seed) * phase * 0.2D, -phase * radius * 0.5D, 0);
                if (previous != null) {
                    // Opacity is zero at both strand ends and peaks at 0.65 in the middle; it is
                    // scaled by shell, so strands nearly vanish once the core is exposed.
                    float opacity = (float) Math.sin(phase * Math.PI) * 0.65F * shell;
                    sink.line(previous, point, radius * 0.075F * (1.0F - (float) phase * 0.7F),
                            mix(color, core, (float) phase * 0.3F), opacity);
                    sink.line(previous, point, radius * 0.013F, core, opacity * 0.7F);
                }
                previous = point;
            }
        }

        if (!flying) {
            int intake = clientCount >= 2 ? 18 : 9;
            // Streaks advance 0.023 per time unit, plus 0.047 more after GROW_END, so the inflow
            // runs about three times faster in the final phase.
            double phase = time * 0.023D + Math.max(0, time - GROW_END) * 0.047D;
            for (int i = 0; i < intake; i++) {
                // The 0.61803 offset staggers each streak's cycle so they do not arrive together.
                double value = fraction(phase + i * 0.61803D);
                for (int j = 0; j < 5; j++) {
                    // Five echoes trail each head, each 0.022 behind, and clamp at 0 so none
                    // precede the start.
                    double p = Math.max(0, value - j * 0.022D);
                    // Distance falls from 3 to 5 units (by i % 3) at p=0 to 0.3r at p=1, so
                    // streaks fall inward.
                    double distance = (3 + i % 3) * (1 - p) + radius * 0.3D;
                    double angle = i * 2.39996D + p * 5.5D + spin * 0.2D;
                    Vec3 point = polar(angle, Math.sin(i * 1.7D) * 0.85D, distance);
                    float opacity = (float) Math.sin(p * Math.PI) * (1 - j / 6.0F) * 0.8F;
                    // WOOD and DRAGON draw leaves facing the center; other kinds draw short radial
                    // streaks ending at 97% of the start point.
                    if (kind == FlameKind.WOOD || kind == FlameKind.DRAGON)
                        sink.leaf(point, point.scale(-1).normalize(), 0.05F + charged * 0.08F,
                                color, opacity);
                    else sink.line(point, point.scale(0.97D), 0.018F + charged * 0.015F,
                                j == 0 ? core : color, opacity);
                }
            }
            ring(sink, radius * 1.08D, spin, 0.6D, core, 0.015F, 0.5F * shell);
            // A shockwave expands from GROW_END to LAUNCH. At age 80, p = 0.5, so the ring sits 2
            // units beyond the radius at alpha 0.25.
            if (activeAge >= GROW_END) {
                float p = (activeAge - GROW_END) / (LAUNCH - GROW_END);
                ring(sink, radius + p * 4.0F, 0, 0, color, 0.035F, 0.5F * (1 - p));
            } else if (activeAge > GATHER_END) {
                // During growth a faint ring repeats every 20 time units, widening 1.5 units and
                // fading each cycle.
                float p = (float) fraction(time / 20.0D);
                ring(sink, radius + p * 1.5D, 0, 0.1D, color, 0.025F, 0.18F * (1 - p));
            }
        } else if (age < 7) {
            ring(sink, radius + age * 0.3D, spin, Math.PI / 2, core, 0.055F, 0.65F * (1 - age / 7));
        }

        accents(kind, sink, time, spin, radius, charged, shell, flying, clientCount, color, core);
    }

    /**
     * t is time, r radius, c charge and hi the core color; a client count of 2 or more doubles the
     * repeat count n.
     */
    private static void accents(FlameKind kind, Sink sink, double t, double spin, float r, float c,
                                float shell, boolean flying, int count, int color, int hi) {
        int n = count >= 2 ? 12 : 6;
        switch (kind) {
            case EARTH -> { // Orbiting stones with sparks, surface cracks and rising smoke.
                for (int i = 0; i < n; i++) {
                    // Each stone cycles via p, drifting inward from 1.25r plus 1.7 (0.3 in flight)
                    // toward 1.25r.
                    double a = TAU * i / n + spin * 0.6D, p = fraction(t * 0.015D + i * 0.37D);
                    double d = r * 1.25D + (1 - p) * (flying ? 0.30D : 1.70D);
                    Vec3 stone = polar(a, Math.sin(i * 2.0D) * 0.55D, d);
                    sink.core(stone, 0.07F + c * 0.05F, 0x591D12, 0.90F * shell);
                    sink.line(stone.add(-0.05D, 0, 0), stone.add(0.06D, 0.05D, 0.02D), 0.015F, 0xFFAA39, shell);
                    Vec3 crack = polar(a, 0.30D * Math.sin(i), r * 0.71D);
                    sink.line(crack, crack.add(0.13D * Math.sin(i), 0.20D, 0.09D), 0.018F, 0xFF701C, 0.75F * shell);
                    // Smoke rises up to 1.2 units above its stone over each cycle.
                    Vec3 rise = stone.add(0, p * 1.2D, 0);
                    sink.core(rise, 0.11F + (float) p * 0.14F, 0x312725, 0.10F * shell);
                }
            }
            case WOOD -> { // Orbiting leaves and three tilted rings.
                for (int i = 0; i < n; i++) {
                    double a = TAU * i / n + spin;
                    double p = fraction(t * 0.018D + i * 0.27D);
                    Vec3 leaf = polar(a, Math.sin(a * 0.7D) * 0.7D, r * (1.05D + 0.3D * p));
                    sink.leaf(leaf, new Vec3(-Math.sin(a), 0.30D, Math.cos(a)), r * 0.23F,
                            i % 2 == 0 ? color : hi, 0.55F * shell);
                }
                for (int i = 0; i < 3; i++) ring(sink, r * (1.05D + i * 0.12D),
                        spin + i, 0.6D + i, color, 0.025F, 0.35F * shell);
            }
            case SOLAR -> { // Counter-rotating orbits and outward filaments.
                // The direction of spin alternates per ring, and each ring is tilted 0.9 radians
                // more than the one before.
                for (int i = 0; i < 3; i++) ring(sink, r * (1.1D + i * 0.12D), spin * (i % 2 == 0 ? 1 : -1),
                        0.5D + i * 0.9D, 0xFFECA2, 0.025F, 0.8F * shell);
                for (int i = 0; i < n; i++) {
                    Vec3 petal = polar(TAU * i / n + spin, Math.sin(i) * 0.4D, r * 0.8D);
                    // Filaments run from 0.8r out to between 1.2r and 1.68r, breathing with time.
                    sink.line(petal, petal.scale(1.8D + 0.3D * Math.sin(t * 0.5D)), 0.015F, hi,
                            (0.2F + c * 0.3F) * shell);
                }
            }
            case NETHER -> { // Inner ring and sinking spirits with trailing wisps.
                // This ring's alpha ignores shell, so it stays visible after the core is exposed.
                ring(sink, r * 0.48D, spin, 1.2D, 0xD18BFF, 0.028F, 0.9F);
                for (int i = 0; i < n; i++) {
                    double a = TAU * i / n - spin, p = fraction(t * 0.017D + i * 0.33D);
                    // As p grows, spirits sink to a lower latitude and close in from 1.5r to 0.7r.
                    Vec3 spirit = polar(a, -0.3D - p * 0.6D, r * (1.5D - p * 0.8D));
                    sink.core(spirit, 0.045F + c * 0.06F, 0xB58FE5, 0.25F * shell);
                    sink.line(spirit, spirit.add(0.15D * Math.sin(a), -0.3D, -0.2D), 0.035F, 0x6642BC, 0.45F * shell);
                    sink.core(spirit.scale(1.1D), r * 0.12F, 0x140621, 0.20F * shell);
                }
            }
            case THUNDER -> { // Thin shells and a charge-dependent number of bolts.
                for (int shellIndex = 0; shellIndex < 3; shellIndex++)
                    ring(sink, r * (1.15D + shellIndex * 0.13D), spin, shellIndex * 0.9D, color, 0.012F, 0.7F * shell);
                // The bolt count grows with charge: charge 0.5 gives 6 bolts, and charge 1 gives
                // 10.
                int arcs = 3 + (int) (c * 7);
                for (int i = 0; i < arcs; i++) {
                    Vec3 a = polar(i * 2.4D + spin, Math.sin(i) * 0.6D, r * 0.45D);
                    Vec3 b = polar(i * 2.4D + spin + 0.8D, Math.cos(i) * 0.8D,
                            r * (i % 3 == 0 ? 2.1D : 1.05D));
                    // The +0.20 floor keeps bolts visible after the shell fades.
                    bolt(sink, a, b, t + i, hi, 0.65F * shell + 0.20F);
                }
            }
            case DRAGON -> { // Coiled scaled bodies with horned heads; breath lines near full charge.
                // Three bodies are drawn below charge 0.78 and a single body above it.
                int body = c < 0.78F ? 3 : 1;
                for (int d = 0; d < body; d++) {
                    Vec3 previous = null, head = null;
                    for (int i = 0; i <= 40; i++) {
                        double f = i / 40.0D;
                        // Each body winds 1.4 turns with one full vertical wave; d spaces the
                        // bodies evenly around the circle.
                        double a = f * TAU * 1.4D + spin + d * TAU / body;
                        Vec3 p = new Vec3(Math.cos(a) * r * 1.2D, Math.sin(f * TAU) * r * 0.6D,
                                Math.sin(a) * r * 1.2D);
                        // Segment width grows from 0.25 to 1.25 times the base toward the head, so
                        // the last point is the thickest.
                        if (previous != null) sink.line(previous, p, r * 0.075F * (float) (0.25D + f),
                                i % 3 == 0 ? 0xFFD27A : color, 0.7F * shell);
                        if (i % 5 == 0) sink.leaf(p, p.normalize(), r * 0.09F, 0xFFD27A, 0.55F * shell);
                        previous = p;
                        head = p;
                    }
                    if (head != null) {
                        sink.core(head, r * 0.13F, 0xFFBC4A, 0.65F * shell);
                        // Horns and whiskers are mirrored across the head via side = -1 and 1.
                        for (int side : new int[]{-1, 1}) {
                            Vec3 base = head.add(side * r * 0.11D, r * 0.08D, -r * 0.03D);
                            sink.line(base, base.add(side * r * 0.08D, r * 0.20D, -r * 0.12D),
                                    r * 0.018F, hi, 0.8F * shell);
                            sink.line(head.add(side * r * 0.09D, 0, r * 0.08D),
                                    head.add(side * r * 0.29D, r * 0.03D, r * 0.20D),
                                    r * 0.009F, hi, 0.65F * shell);
                        }
                    }
                    // Breath lines appear only while charging and above charge 0.86.
                    if (head != null && !flying && c > 0.86F) {
                        sink.line(head, head.add(0, r * 0.16D, r * 0.35D), r * 0.07F, hi, shell);
                        sink.line(head, head.add(0, -r * 0.16D, r * 0.35D), r * 0.07F, color, shell);
                    }
                }
            }
            case HEAVENLY -> { // Interlocked orbits with bolts, a periodic pillar and cross-shaped glyphs.
                for (int i = 0; i < 4; i++) {
                    // Rings alternate direction, and each outer ring spins 30% faster than the
                    // previous one.
                    ring(sink, r * (1.0D + i * 0.14D),
                            spin * (i % 2 == 0 ? 1 : -1) * (1.0D + i * 0.30D), i * 0.72D,
                            i % 2 == 0 ? color : 0xF9D58A, 0.013F, 0.65F * shell);
                    if (i > 0) {
                        bolt(sink, polar(spin + i, 0.20D, r), polar(spin + i + 0.30D, 0.50D, r * 1.4D),
                                t + i, 0xDEB3FF, 0.55F * shell);
                    }
                }
                // The pillar shows for 7 of every 24 time units, and its alpha is not scaled by
                // shell.
                if (t % 24D < 7D) {
                    sink.line(new Vec3(0, -r * 2.5D, 0), new Vec3(0, r * 2.5D, 0), 0.024F, hi, 0.55F);
                }
                for (int i = 0; i < n; i++) {
                    Vec3 glyph = polar(i * 2.4D + spin * 0.4D, Math.sin(i) * 0.8D, r * 1.65D);
                    sink.line(glyph.add(-0.065D, 0, 0), glyph.add(0.065D, 0, 0), 0.010F,
                            i % 2 == 0 ? 0xFFE199 : color, 0.75F * shell);
                    sink.line(glyph.add(0, -0.065D, 0), glyph.add(0, 0.065D, 0), 0.010F,
                            hi, 0.75F * shell);
                }
            }
            case CRIMSON -> {
                for (int i = 0; i < n; i++) {
                    // Licks rise and fade as p goes from 0 to 1; in flight they lean back along
                    // -z.
                    double p = fraction(t * 0.09D + i * 0.618D), a = i * 2.399D + spin;
                    Vec3 lick = polar(a, Math.sin(i) * 0.9D, r * (1 + p * 0.9D));
                    sink.line(lick, lick.add(0, 0.1D + p * 0.3D, flying ? -0.3D : 0),
                            0.025F, hi, (float) (1 - p) * shell);
                }
            }
            default -> { }
        }
    }

    /**
     * Jitter follows sin(fπ), so both ends stay on a and b. floor(time*1.7) and floor(time*1.3)
     * make the zigzag jump in steps rather than slide, and it moves only in x and y.
     */
    private static void bolt(Sink sink, Vec3 a, Vec3 b, double time, int color, float alpha) {
        Vec3 previous = a;
        for (int i = 1; i <= 7; i++) {
            double f = i / 7.0D, offset = Math.sin(f * Math.PI) * 0.15D;
            Vec3 point = a.lerp(b, f).add(Math.sin(i * 37 + Math.floor(time * 1.7D)) * offset,
                    Math.cos(i * 19 + Math.floor(time * 1.3D)) * offset, 0);
            sink.line(previous, point, 0.015F, color, alpha);
            previous = point;
        }
    }

    /**
     * Builds a closed loop of 40 segments, since point 40 repeats point 0. The tilt turns the
     * plane about the x axis: 0 is horizontal (XZ) and π/2 is vertical (XY). The flare gives six
     * bright lobes between half and full alpha.
     */
    private static void ring(Sink sink, double r, double spin, double tilt, int color,
                             float width, float alpha) {
        Vec3 prev = null;
        for (int i = 0; i <= 40; i++) {
            double a = TAU * i / 40.0D + spin;
            Vec3 p = new Vec3(Math.cos(a) * r, Math.sin(a) * r * Math.sin(tilt),
                    Math.sin(a) * r * Math.cos(tilt));
            float flare = 0.5F + 0.5F * (float) Math.pow(Math.sin(TAU * i / 40.0D * 3.0D + spin), 2);
            if (prev != null) sink.line(prev, p, width, color, alpha * flare);
            prev = p;
        }
    }

    /**
     * Latitude 0 lies in the XZ plane and y grows with sin(latitude); the angle runs from +x
     * toward +z.
     */
    private static Vec3 polar(double a, double latitude, double radius) {
        return new Vec3(Math.cos(a) * Math.cos(latitude) * radius,
                Math.sin(latitude) * radius, Math.sin(a) * Math.cos(latitude) * radius);
    }

    /**
     * Fractional part in [0,1), including negatives: -0.25 gives 0.75.
     */
    private static double fraction(double x) {
        return x - Math.floor(x);
    }

    /**
     * Interpolates each RGB channel separately and drops alpha. Mixing black and white at 0.5
     * gives 0x7F7F7F, since the int cast truncates 127.5.
     */
    public static int mix(int first, int second, float amount) {
        amount = Mth.clamp(amount, 0, 1);
        int r = (int) Mth.lerp(amount, first >> 16 & 255, second >> 16 & 255) << 16;
        int g = (int) Mth.lerp(amount, first >> 8 & 255, second >> 8 & 255) << 8;
        int b = (int) Mth.lerp(amount, first & 255, second & 255);
        return r | g | b;
    }

    /**
     * Receives every primitive emit produces, with positions relative to the orb center (the cores
     * are placed at Vec3.ZERO).
     */
    public interface Sink {
        void line(Vec3 a, Vec3 b, float width, int color, float alpha);

        void core(Vec3 center, float radius, int color, float alpha);

        void leaf(Vec3 tip, Vec3 normal, float size, int color, float alpha);
    }
}
