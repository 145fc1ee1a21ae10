/*
 * Builds a deterministic, age-driven impact effect as a stream of line, core and leaf primitives
 * around the origin, sent to a ChargedFlameShape.Sink. The public emit call checks its inputs and
 * wraps the caller's sink in a BoundedSink that counts, clips and caps everything. It then layers
 * the explosion and debris (only before REVEAL_END), dust, smoke and an element-specific
 * aftermath. Every random choice comes from unit(seed, salt), so repeated per-frame calls with the
 * same seed, age and detail draw the same picture without stored state. Phase, intensity and
 * expansionRadius share one timeline measured in age units that ends at EXPIRE.
 */
package com.example.immortal_cultivation_mod.flame;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural shape of a flame impact: detonation, debris, dust, smoke and an
 * element-specific aftermath.
 */
public final class FlameImpactShape {
    /**
     * Timeline boundaries in age units: expansion ends at 5, detonation and debris stop at 30, the
     * aftermath's eased fade switches to a power-law tail at 160, and nothing is drawn from 600
     * on.
     */
    public static final int EXPAND_END = 5;
    public static final int REVEAL_END = 30;
    public static final int AFTERMATH_END = 160;
    public static final int EXPIRE = 600;
    /**
     * Per-call budgets enforced by BoundedSink. Primitives past a cap are dropped, so the order of
     * calls in emit decides which layers survive at high detail.
     */
    public static final int MAX_LINES = 1_200;
    public static final int MAX_CORES = 96;
    public static final int MAX_LEAVES = 96;
    /**
     * Upper bound applied by validRadius, so emit never works with a larger target.
     */
    public static final float MAX_TARGET_RADIUS = 60.0F;
    private static final double TAU = Math.PI * 2.0D;
    /**
     * The detonation keeps full size and full intensity up to this age, then both ease down until
     * REVEAL_END.
     */
    private static final float HOLD_END = 14.0F;

    public enum Phase {
        COMPRESS,
        EXPAND,
        REVEAL,
        IMMEDIATE_AFTERMATH,
        LONG_AFTERMATH,
        EXPIRED
    }

    private FlameImpactShape() {
    }

    /**
     * Examples: 0.5 gives COMPRESS, 3 gives EXPAND, 5 gives REVEAL because the upper bounds are
     * exclusive, 30 gives IMMEDIATE_AFTERMATH and 160 gives LONG_AFTERMATH. NaN, infinities and
     * ages at or past EXPIRE are EXPIRED, while negative ages fall into COMPRESS.
     */
    public static Phase phase(float age) {
        if (!Float.isFinite(age) || age >= EXPIRE) {
            return Phase.EXPIRED;
        }
        if (age <= 1.0F) {
            return Phase.COMPRESS;
        }
        if (age < EXPAND_END) {
            return Phase.EXPAND;
        }
        if (age < REVEAL_END) {
            return Phase.REVEAL;
        }
        return age < AFTERMATH_END ? Phase.IMMEDIATE_AFTERMATH : Phase.LONG_AFTERMATH;
    }

    /**
     * Brightness multiplier in [0, 1] used by the debris, dust, smoke and elemental layers. It is
     * 1 until HOLD_END, eases to 0.64 by REVEAL_END and to 0.34 by AFTERMATH_END, then falls as a
     * 1.4 power to 0 at EXPIRE. The pieces meet at each boundary, so there is no jump.
     */
    public static float intensity(float age) {
        if (!Float.isFinite(age) || age >= EXPIRE) {
            return 0.0F;
        }
        float value = Math.max(0.0F, age);
        if (value <= HOLD_END) {
            return 1.0F;
        }
        if (value < REVEAL_END) {
            // Example: age 22 gives (22 - 14) / 16 = 0.5 and smooth(0.5) = 0.5, so the result is
            // halfway from 1 to 0.64, which is 0.82.
            return Mth.lerp(smooth((value - HOLD_END) / (REVEAL_END - HOLD_END)), 1.0F, 0.64F);
        }
        if (value < AFTERMATH_END) {
            return Mth.lerp(smooth((value - REVEAL_END) / (AFTERMATH_END - REVEAL_END)), 0.64F, 0.34F);
        }
        // Example: age 380 gives a base of 1 - 220 / 440 = 0.5, and 0.34 * 0.5^1.4 is about 0.13.
        return 0.34F * (float) Math.pow(1.0F - (value - AFTERMATH_END) / (EXPIRE - AFTERMATH_END), 1.4D);
    }

    /** Detonation radius: compresses, expands to the target, holds, then collapses by the end of the reveal phase. */
    public static float expansionRadius(float age, float initialRadius, float targetRadius) {
        float target = validRadius(targetRadius);
        // An invalid target makes the size zero, and so does any age from REVEAL_END on.
        if (!Float.isFinite(age) || target == 0.0F || age >= REVEAL_END) {
            return 0.0F;
        }
        // The start radius is clamped into [min(0.05, target), target]. A non-finite one falls
        // back to 1.15, or to the target if that is smaller; explosion passes exactly that
        // fallback value.
        float commit = Float.isFinite(initialRadius)
                ? Mth.clamp(initialRadius, Math.min(0.05F, target), target)
                : Math.min(1.15F, target);
        float value = Math.max(0.0F, age);
        // Worked example with target 10 and start 1.15: the radius shrinks to 0.776 at age 0.5 and
        // 0.4025 at age 1, swells to 5.20 at age 3 and reaches 10 at age 5. It holds until 14, and
        // age 22 gives 10 * (1 - 0.5) = 5.
        float compressed = commit * 0.35F;
        if (value <= 1.0F) {
            return Mth.lerp(smooth(value), commit, compressed);
        }
        if (value < EXPAND_END) {
            return Mth.lerp(smooth((value - 1.0F) / (EXPAND_END - 1.0F)), compressed, target);
        }
        if (value <= HOLD_END) {
            return target;
        }
        return target * (1.0F - smooth((value - HOLD_END) / (REVEAL_END - HOLD_END)));
    }

    /** Emits a deterministic element-specific detonation, debris, residue and aftermath. */
    public static void emit(
            FlameKind kind, float age, float targetRadius, long seed, int detail, ChargedFlameShape.Sink out) {
        // The radius is validated once here and shared by every layer. A null sink, a zero radius
        // or an expired age emits nothing.
        float radius = validRadius(targetRadius);
        if (out == null || radius == 0.0F || phase(age) == Phase.EXPIRED) {
            return;
        }
        // A null kind is drawn as CRIMSON, which also keeps null out of the enum switches in smoke
        // and elemental.
        FlameKind element = kind == null ? FlameKind.CRIMSON : kind;
        float value = Math.max(0.0F, age);
        float glow = intensity(value);
        // Detail is clamped to 0, 1 or 2. Each helper picks its counts and segment steps from
        // these three levels.
        int quality = Mth.clamp(detail, 0, 2);
        // A new BoundedSink per call, so the caps count from zero on every emit.
        BoundedSink sink = new BoundedSink(out, radius);
        int color = element.color();
        int hot = ChargedFlameShape.coreColor(element, 0.90F);
        // Explosion comes first, so it claims the budgets before the later layers.
        if (value < REVEAL_END) {
            explosion(element, value, radius, seed, quality, sink, color, hot);
            debris(value, radius, seed, quality, sink, glow);
        }
        dust(element, value, radius, seed, quality, sink, glow);
        smoke(element, value, radius, seed, quality, sink, glow);
        elemental(element, value, radius, seed, quality, sink, color, hot, glow);
    }

    /**
     * Draws the fireball: three nested cores, a brief flash, a cage of curved strands on a sphere
     * of radius r, and ground shock rings plus rings on the shell. Sizes follow expansionRadius
     * and fading follows reveal.
     */
    private static void explosion(
            FlameKind kind, float age, float target, long seed, int detail, ChargedFlameShape.Sink out,
            int color, int hot) {
        float r = expansionRadius(age, Math.min(1.15F, target), target);
        // Before HOLD_END the argument is negative and smooth clamps it to 0, so reveal stays 1.
        // It reaches 0 at REVEAL_END.
        float reveal = 1.0F - smooth((age - HOLD_END) / (REVEAL_END - HOLD_END));
        out.core(Vec3.ZERO, r, color, reveal * 0.96F);
        out.core(Vec3.ZERO, r * 0.82F, hot, reveal * 0.92F);
        out.core(Vec3.ZERO, r * 0.54F, kind == FlameKind.NETHER ? 0x10051D : 0xFFF5DF, reveal);
        // The flash lasts 3 units of age. Its alpha drops linearly from 0.95, and its radius grows
        // from 0.6 but never exceeds the target.
        if (age < 3.0F) {
            out.core(Vec3.ZERO, Math.min(target, 0.60F + target * smooth(age / 3.0F)), 0xFFFFFF,
                    (1.0F - age / 3.0F) * 0.95F);
        }
        // Detail 0, 1 or 2 gives 8, 14 or 20 strands with 8, 8 or 12 segments each. Each segment
        // is drawn twice, wide and thin, so detail 2 uses 480 lines here.
        int strands = detail >= 2 ? 20 : detail == 1 ? 14 : 8;
        int steps = detail >= 2 ? 12 : 8;
        // Rotation grows with age, faster for THUNDER, from a seeded starting angle.
        double spin = age * (kind == FlameKind.THUNDER ? 0.27D : 0.11D)
                + unit(seed, 7) * TAU;
        for (int i = 0; i < strands; i++) {
            // The sines of the latitudes are spaced evenly across [-0.91, 0.91], which spreads the
            // strands evenly in height and keeps them off the poles.
            double latitude = Math.asin(-0.91D + 1.82D * (i + 0.5D) / strands);
            Vec3 previous = null;
            for (int j = 0; j <= steps; j++) {
                double u = (double) j / steps;
                double angle = i * 2.39996D + spin + u * 3.0D;
                double lat = latitude + Math.sin(angle * 2.0D + i) * 0.12D;
                // Strands bulge from 0.88 r at their ends to 0.98 r at the middle, just inside the
                // shell ring at 0.99 r.
                double reach = r * (0.88D + 0.10D * Math.sin(u * Math.PI));
                Vec3 point = sphere(angle, lat, reach);
                if (previous != null) {
                    float opacity = reveal * (0.35F + 0.55F * (float) Math.sin(u * Math.PI));
                    // Width tapers to 35 percent at the end of the strand, with a floor of 0.018.
                    float width = Math.max(0.018F, r * 0.045F * (1.0F - (float) u * 0.65F));
                    out.line(previous, point, width, color, opacity);
                    out.line(previous, point, Math.max(0.009F, r * 0.008F), hot, opacity * 0.70F);
                }
                previous = point;
            }
        }
        int ringSteps = detail >= 2 ? 40 : 24;
        for (int i = 0; i < 3; i++) {
            // Wave i runs from age 0.65 i to 0.65 i + 9, and the strict bounds skip it outside
            // that span. Its radius grows from 0.05 to 1.30 of the target while fading;
            // BoundedSink pulls the overshoot back inside.
            float wave = Mth.clamp((age - i * 0.65F) / 9.0F, 0.0F, 1.0F);
            if (wave > 0.0F && wave < 1.0F) {
                ring(out, new Vec3(0.0D, 0.05D + i * 0.025D, 0.0D),
                        target * (wave * 1.25D + 0.05D), spin * 0.10D, 0.02D, hot,
                        Math.max(0.025F, target * 0.008F), (1.0F - wave) * 0.78F, ringSteps);
            }
            // Shell rings are skipped once the fireball has collapsed to almost nothing.
            if (r > 0.01D) {
                ring(out, Vec3.ZERO, r * 0.99D, spin + i, i * Math.PI / 3.0D,
                        color, Math.max(0.014F, r * 0.010F), reveal * 0.50F, ringSteps);
            }
        }
    }

    /**
     * Scatters seeded rocks that fly outward on arcs toward the bowl surface given by floor,
     * fading out between ages 23 and 30.
     */
    private static void debris(
            float age, float r, long seed, int detail, ChargedFlameShape.Sink out, float glow) {
        int count = detail >= 2 ? 18 : detail == 1 ? 12 : 6;
        for (int i = 0; i < count; i++) {
            // Each rock starts at a seeded time in [0, 2) and travels for 27 units, so p runs from
            // 0 to 1.
            float start = (float) unit(seed, 100 + i) * 2.0F;
            float p = Mth.clamp((age - start) / 27.0F, 0.0F, 1.0F);
            double angle = unit(seed, 200 + i) * TAU;
            // Reach grows from 0.12 r to between 0.74 r and 1.24 r. Height is a parabola 4 p (1 -
            // p), peaking at p = 0.5, plus a drop toward the bowl weighted by p.
            double reach = r * (0.12D + p * (0.62D + unit(seed, 300 + i) * 0.50D));
            double height = r * (0.15D + unit(seed, 400 + i) * 0.70D)
                    * 4.0D * p * (1.0F - p)
                    + floor(r, reach / r) * p;
            Vec3 rock = ground(angle, reach, height);
            float size = Math.min(0.85F, 0.08F + r * (0.006F
                    + 0.009F * (float) unit(seed, 500 + i)));
            float alpha = glow * (1.0F - smooth((age - 23.0F) / 7.0F));
            out.core(rock, size, i % 3 == 0 ? 0x574434 : 0x373332, alpha);
            // The tumble axis turns with age, giving a spinning streak through each rock. A second
            // line trails downward and lengthens as p grows.
            Vec3 tumble = new Vec3(Math.cos(age * 0.5D + i), Math.sin(age * 0.37D + i),
                    Math.sin(age * 0.5D + i)).scale(size);
            out.line(rock.subtract(tumble), rock.add(tumble), size * 0.30F, 0x8D6D50, alpha * 0.75F);
            out.line(rock, rock.add(0.0D, -0.12D - p * r * 0.12D, 0.0D),
                    Math.max(0.02F, size * 0.20F), 0xAD8968, alpha * 0.32F);
        }
    }

    /**
     * Raises ground dust that billows outward during the reveal and then cycles slowly. EARTH and
     * NETHER have their own dust colour.
     */
    private static void dust(
            FlameKind kind, float age, float r, long seed, int detail,
            ChargedFlameShape.Sink out, float glow) {
        int count = detail >= 2 ? 18 : detail == 1 ? 12 : 7;
        int color = kind == FlameKind.EARTH ? 0x68503E
                : kind == FlameKind.NETHER ? 0x30283D : 0xA1876D;
        for (int i = 0; i < count; i++) {
            double angle = unit(seed, 1000 + i) * TAU;
            // Each cloud has its own seeded phase, with a period of 34 during the reveal and 95
            // afterwards.
            double cycle = fraction(age / (age < REVEAL_END ? 34.0D : 95.0D)
                    + unit(seed, 1100 + i));
            // During the reveal all clouds spread together from 0.25 r to 1.10 r. Afterwards each
            // one moves from 0.38 r toward 0.88 r and restarts.
            double reach = r * (age < REVEAL_END
                    ? 0.25D + 0.85D * smooth(age / REVEAL_END)
                    : 0.38D + 0.50D * cycle);
            double drift = Math.sin(angle * 3.0D + age * 0.035D) * r * 0.025D;
            // drift is a length, so dividing by r (at least 1) turns it into a small angle offset.
            Vec3 cloud = ground(angle + drift / Math.max(1.0F, r), reach,
                    floor(r, reach / r) + 0.10D + cycle * Math.min(1.8D, r * 0.10D));
            // sin(cycle * PI) is zero at both ends of a cycle, which hides the restart when cycle
            // wraps back to 0.
            float opacity = glow * (float) Math.sin(cycle * Math.PI)
                    * (age < REVEAL_END ? 0.32F : 0.11F);
            float size = Math.min(3.2F, 0.18F + r * 0.035F + (float) cycle * r * 0.018F);
            out.core(cloud, size, color, opacity);
            // After the reveal each cloud also slides down the bowl wall at 0.84 r for the first
            // 11 percent of every 117 units, about 12.9 units, fading in and out.
            double slip = fraction(age / 117.0F + unit(seed, 1200 + i));
            if (age > REVEAL_END && slip < 0.11D) {
                Vec3 wall = ground(angle, r * 0.84D,
                        floor(r, 0.84D) - slip * Math.min(3.0D, r * 0.15D));
                out.core(wall, size * 0.65F, color,
                        glow * 0.18F * (float) Math.sin(slip / 0.11D * Math.PI));
            }
        }
    }

    private static void smoke(
            FlameKind kind, float age, float r, long seed, int detail,
            ChargedFlameShape.Sink out, float glow) {
        int plumes = detail >= 2 ? 9 : detail == 1 ? 6 : 3;
        int layers = detail >= 2 ? 3 : 2;
        // Rate is in cycles per unit of age: 0.012 repeats about every 83 units, 0.006 every 167
        // and 0.003 every 333.
        float rate = switch (kind) {
            case NETHER -> 0.003F;
            case EARTH -> 0.006F;
            default -> 0.012F;
        };
        float opacity = switch (kind) {
            case NETHER -> 0.19F;
            case EARTH -> 0.24F;
            case WOOD, SOLAR -> 0.025F;
            default -> 0.14F;
        };
        int color = switch (kind) {
            case NETHER -> 0x130B20;
            case WOOD -> 0x44634C;
            case SOLAR -> 0xCDBA86;
            default -> 0x252329;
        };
        for (int plume = 0; plume < plumes; plume++) {
            double angle = unit(seed, 1500 + plume) * TAU;
            double reach = r * (0.18D + unit(seed, 1600 + plume) * 0.58D);
            for (int j = 0; j < layers; j++) {
                // Adding j / layers spaces the layers of a plume evenly, a third of a cycle apart
                // when there are 3.
                double p = fraction(age * rate + unit(seed, 1700 + plume)
                        + (double) j / layers);
                // Other smoke climbs linearly to 0.75 + 0.33 r above the bowl. NETHER smoke stays
                // near 0.15 and swells by at most 0.05 r.
                double height = kind == FlameKind.NETHER
                        ? 0.15D + Math.sin(p * Math.PI) * r * 0.05D
                        : p * (0.75D + r * 0.33D);
                double drift = r * p * 0.08D;
                Vec3 cloud = ground(angle, reach, floor(r, reach / r) + height)
                        .add(Math.sin(age * 0.018D + plume) * drift, 0.0D,
                                Math.cos(age * 0.014D + plume) * drift);
                float size = Math.min(3.5F, 0.22F + r * 0.025F + (float) p * r * 0.045F);
                out.core(cloud, size, color, glow * opacity * (float) Math.sin(p * Math.PI));
            }
        }
    }

    /**
     * Draws the aftermath. Each kind gets flickering patches with a flame tongue, then its own
     * branch; kinds not listed, such as CRIMSON, take the default branch.
     */
    private static void elemental(
            FlameKind kind, float age, float r, long seed, int detail,
            ChargedFlameShape.Sink out, int color, int hot, float glow) {
        int count = detail >= 2 ? 14 : detail == 1 ? 9 : 5;
        int steps = detail >= 2 ? 28 : 18;
        // Scales most features below: 0.25 at r = 10 and 1.15 at r = 60.
        float patchSize = Math.min(1.35F, 0.07F + r * 0.018F);
        // Zero until age 3 and full at age 15, so patches ignite while the fireball holds.
        float after = smooth((age - 3.0F) / 12.0F);
        for (int i = 0; i < count; i++) {
            double angle = unit(seed, 2000 + i) * TAU;
            double reach = r * (0.12D + unit(seed, 2100 + i) * 0.67D);
            Vec3 patch = ground(angle, reach, floor(r, reach / r) + patchSize * 0.45D);
            // Stays in [0.30, 1.00], with each patch out of phase with the next because of the i *
            // 2.7 offset.
            float flicker = 0.65F + 0.35F * Mth.sin(age * 0.18F + i * 2.7F);
            float pulse = glow * after * flicker;
            out.core(patch, patchSize * 0.46F, hot, pulse * 0.32F);
            out.line(patch, patch.add(Math.sin(angle + age * 0.07D) * patchSize * 0.5D,
                    patchSize * (1.3D + flicker), Math.cos(angle) * patchSize * 0.3D),
                    patchSize * 0.30F, color, pulse * 0.68F);
        }
        switch (kind) {
            case SOLAR -> {
                // Sits just above the bowl's lowest point, floor(r, 0), which is 0.35 - r.
                Vec3 center = new Vec3(0.0D, floor(r, 0.0D) + patchSize, 0.0D);
                out.core(center, Math.min(2.0F, patchSize * 1.3F), 0xFFF2B8, glow * 0.78F);
                for (int i = 0; i < 3; i++) {
                    // Rings at 0.17 r, 0.265 r and 0.36 r alternate spin direction and dim by 0.12
                    // each.
                    ring(out, center, r * (0.17D + i * 0.095D), age * 0.018D * (i % 2 == 0 ? 1.0D : -1.0D),
                            0.06D, 0xFFDC83, Math.max(0.015F, r * 0.0014F), glow * (0.56F - i * 0.12F), steps);
                }
                for (int i = 0; i < count; i++) {
                    // Rays are evenly spaced, with one seeded rotation shared by all.
                    double angle = i * TAU / count + unit(seed, 4000) * TAU;
                    Vec3 a = ground(angle, r * 0.18D, floor(r, 0.18D) + 0.1D);
                    Vec3 b = ground(angle, r * 0.70D, floor(r, 0.70D) + 0.1D);
                    out.line(a, b, Math.max(0.015F, r * 0.0015F), hot, glow * 0.45F);
                    // Each vertical ray flashes for 9 units every 83, staggered by 7 per ray, and
                    // is at most 18 tall.
                    float ray = pulse(age, 83.0D, i * 7, 9.0D);
                    out.line(b, b.add(0.0D, Math.min(18.0D, r * 0.40D), 0.0D),
                            Math.max(0.018F, r * 0.0018F), 0xFFF8D2, glow * ray * 0.50F);
                }
            }
            case THUNDER -> {
                cracks(out, r, seed, age, count, 0x97B9FF, glow * 0.70F, true);
                for (int i = 0; i < count; i++) {
                    double angle = unit(seed, 5000 + i) * TAU;
                    double reach = r * (0.22D + unit(seed, 5100 + i) * 0.56D);
                    Vec3 start = ground(angle, reach, floor(r, reach / r) + 0.25D);
                    Vec3 end = start.add(Math.cos(angle + 1.0D) * patchSize * 3.0D,
                            patchSize * (0.30D + unit(seed, 5200 + i)),
                            Math.sin(angle + 1.0D) * patchSize * 3.0D);
                    // Patch i flashes for 7 units on a period of 47, 58, 69 or 80, chosen by i %
                    // 4.
                    float flash = pulse(age, 47 + i % 4 * 11, i * 9, 7.0D);
                    bolt(out, start, end, seed + i, age, Math.max(0.012F, patchSize * 0.025F),
                            hot, glow * flash, 7);
                    out.core(start.add(0.0D, patchSize, 0.0D), patchSize * 0.16F, hot,
                            glow * flash * 0.60F);
                }
                // One long discharge crosses the bowl between opposite points at 0.72 r, flashing
                // for 6 units every 104 with a seeded phase.
                float discharge = pulse(age, 104.0D, unit(seed, 5300) * 104.0D, 6.0D);
                if (discharge > 0.0F) {
                    Vec3 a = ground(0.30D, r * 0.72D, floor(r, 0.72D) + 0.5D);
                    Vec3 b = ground(0.30D + Math.PI, r * 0.72D, floor(r, 0.72D) + 0.5D);
                    bolt(out, a, b, seed, age, Math.max(0.018F, r * 0.002F),
                            0xDDEBFF, glow * discharge * 0.65F, 15);
                }
            }
            case WOOD -> {
                for (int i = 0; i < count; i++) {
                    // Leaves rise on a 126-unit cycle while swirling through up to three radians.
                    double p = fraction(age / 126.0D + unit(seed, 3000 + i));
                    double angle = i * 2.39996D + p * 3.0D;
                    double reach = r * (0.24D + unit(seed, 3100 + i) * 0.54D);
                    Vec3 leaf = ground(angle, reach, floor(r, reach / r) + p * (1.2D + r * 0.18D));
                    out.leaf(leaf, new Vec3(-Math.sin(angle), 0.70D, Math.cos(angle)),
                            patchSize * 0.70F, i % 2 == 0 ? 0xB5F6A7 : color,
                            glow * (float) Math.sin(p * Math.PI) * 0.70F);
                    if (age > REVEAL_END) {
                        Vec3 previous = null;
                        // Each vine has 7 points that curl by 0.13 radians and 0.013 r per step,
                        // with leaves at points 0, 3 and 6. It fades in over 50 units after
                        // REVEAL_END.
                        for (int j = 0; j <= 6; j++) {
                            double a = angle + j * 0.13D;
                            double distance = reach + j * r * 0.013D;
                            Vec3 vine = ground(a, distance, floor(r, distance / r) + 0.10D);
                            if (previous != null) {
                                out.line(previous, vine, Math.max(0.015F, r * 0.0015F), color,
                                        glow * 0.45F * smooth((age - REVEAL_END) / 50.0F));
                            }
                            if (j % 3 == 0) {
                                out.leaf(vine, new Vec3(Math.cos(a), 0.25D, Math.sin(a)),
                                        patchSize * 0.42F, 0xC4FFAD, glow * 0.38F);
                            }
                            previous = vine;
                        }
                    }
                }
            }
            case EARTH -> {
                cracks(out, r, seed, age, count, 0xFF7928, glow * 0.62F, true);
                for (int i = 0; i < count; i++) {
                    // Molten blobs bob up and down on a 98-unit cycle.
                    double p = fraction(age / 98.0D + unit(seed, 2500 + i));
                    double angle = i * 2.39996D;
                    double reach = r * (0.10D + unit(seed, 2600 + i) * 0.34D);
                    Vec3 molten = ground(angle, reach, floor(r, reach / r)
                            + Math.sin(p * Math.PI) * patchSize * 1.2D);
                    // The mix parameter smooth(age / EXPIRE) runs from 0 to 1 over the whole
                    // lifetime, so the blob colour shifts between the two colours as the effect
                    // ages.
                    int cooling = ChargedFlameShape.mix(0xFFB23D, 0x2A1412,
                            smooth(age / (float) EXPIRE));
                    out.core(molten, patchSize * (0.28F + 0.30F * (float) Math.sin(p * Math.PI)),
                            cooling, glow * 0.70F);
                    // During the first 14 percent of each cycle, a spurt rises to twice the patch
                    // size while fading.
                    if (p < 0.14D) {
                        out.line(molten, molten.add(0.0D, patchSize * 2.0F * p / 0.14D, 0.0D),
                                patchSize * 0.15F, 0xFF6628, glow * (1.0F - (float) p / 0.14F));
                    }
                }
            }
            case NETHER -> {
                cracks(out, r, seed, age, count, 0xA66AFF, glow * 0.48F, false);
                for (int i = 0; i < count; i++) {
                    // Wisps spiral inward from 0.86 r to 0.14 r over a 145-unit cycle, arching up
                    // and back down.
                    double p = fraction(age / 145.0D + unit(seed, 4500 + i));
                    double angle = i * 2.39996D - p * 4.0D;
                    double reach = r * (0.86D - 0.72D * p);
                    Vec3 wisp = ground(angle, reach, floor(r, reach / r)
                            + Math.sin(p * Math.PI) * (1.0D + r * 0.13D));
                    float alpha = glow * (float) Math.sin(p * Math.PI);
                    out.core(wisp, patchSize * 0.32F, 0xCCADEA, alpha * 0.35F);
                    out.line(wisp, wisp.add(Math.sin(angle) * patchSize, -patchSize * 1.5D,
                            Math.cos(angle) * patchSize), patchSize * 0.20F, 0x7660AF, alpha * 0.48F);
                    // scale(0.97) pulls the second end 3 percent toward the origin, leaving a
                    // short inward trail under each wisp.
                    out.line(wisp.add(0.0D, -0.2D, 0.0D), wisp.scale(0.97D).add(0.0D, -0.2D, 0.0D),
                            0.014F, 0xA391B3, alpha * 0.55F);
                }
            }
            case DRAGON -> {
                // Full until AFTERMATH_END, then loses up to 65 percent by EXPIRE, on top of
                // intensity.
                float aura = glow * (1.0F - 0.65F * smooth((age - AFTERMATH_END)
                        / (EXPIRE - AFTERMATH_END)));
                // Two serpents half a turn apart, each coiling 1.2 turns from 0.28 r to 0.65 r,
                // thickening and bobbing as they go.
                for (int dragon = 0; dragon < 2; dragon++) {
                    Vec3 previous = null;
                    Vec3 head = null;
                    for (int j = 0; j <= steps; j++) {
                        double u = (double) j / steps;
                        double angle = u * TAU * 1.2D + age * 0.035D + dragon * Math.PI;
                        double reach = r * (0.28D + 0.37D * u);
                        Vec3 point = ground(angle, reach, floor(r, reach / r) + patchSize
                                + Math.sin(u * TAU + age * 0.04D) * patchSize * 1.4D);
                        if (previous != null) {
                            out.line(previous, point, patchSize * (0.12F + 0.38F * (float) u),
                                    j % 3 == 0 ? 0xFFD17A : color, aura * 0.73F);
                        }
                        if (j % 4 == 0) {
                            out.leaf(point, new Vec3(Math.cos(angle), 0.20D, Math.sin(angle)),
                                    patchSize * 0.65F, 0xF9BF5A, aura * 0.65F);
                        }
                        previous = point;
                        // Ends as the last body point. steps is at least 18, so head is set before
                        // the core below uses it.
                        head = point;
                    }
                    out.core(head, patchSize * 0.72F, 0xFFB651, aura * 0.55F);
                    for (int side = -1; side <= 1; side += 2) {
                        Vec3 horn = head.add(side * patchSize * 0.4D, patchSize * 0.35D, 0.0D);
                        out.line(horn, horn.add(side * patchSize * 0.4D, patchSize * 0.8D,
                                -patchSize * 0.5D), patchSize * 0.06F, hot, aura * 0.8F);
                        out.line(head, head.add(side * patchSize * 1.4D, patchSize * 0.05D,
                                patchSize * 0.5D), patchSize * 0.025F, 0xFFD992, aura * 0.55F);
                    }
                }
                embers(out, age, r, seed, count, 0xFFD47A, color, glow, true);
            }
            case HEAVENLY -> {
                cracks(out, r, seed, age, count, 0xCB8FFF, glow * 0.55F, true);
                for (int i = 0; i < 3; i++) {
                    // Each ring repeats every 110 units, a third of a cycle apart from the next.
                    // Its radius grows from 0.13 r to 0.82 r while its alpha fades to zero.
                    float wave = (float) fraction(age / 110.0D + i / 3.0D);
                    ring(out, new Vec3(0.0D, floor(r, wave * 0.8D) + 0.15D, 0.0D),
                            r * (0.13D + wave * 0.69D), age * 0.014D * (i % 2 == 0 ? 1.0D : -1.0D),
                            0.025D, i % 2 == 0 ? color : 0xEED49A,
                            Math.max(0.012F, r * 0.0013F), glow * (1.0F - wave) * 0.40F, steps);
                }
                for (int i = 0; i < count; i++) {
                    double p = fraction(age / 153.0D + unit(seed, 6000 + i));
                    double angle = i * 2.39996D + age * 0.007D;
                    double reach = r * (0.20D + unit(seed, 6100 + i) * 0.63D);
                    Vec3 star = ground(angle, reach, floor(r, reach / r) + p * (1.0D + r * 0.28D));
                    float size = patchSize * (0.22F + 0.12F * Mth.sin(age * 0.08F + i));
                    float alpha = glow * (float) Math.sin(p * Math.PI) * 0.80F;
                    star(out, star, size, i % 2 == 0 ? 0xFFDEAA : hot, alpha);
                }
                // The beam flashes for 9 units every 123 with a seeded phase and rises at most 35.
                float beam = pulse(age, 123.0D, unit(seed, 6200) * 123.0D, 9.0D);
                Vec3 origin = new Vec3(0.0D, floor(r, 0.0D) + 0.20D, 0.0D);
                out.line(origin, origin.add(0.0D, Math.min(35.0D, r * 0.95D), 0.0D),
                        Math.max(0.025F, patchSize * 0.24F), 0xCD9AFF, glow * beam * 0.28F);
            }
            default -> {
                // Other kinds leave glowing cracks and rising embers.
                cracks(out, r, seed, age, count, 0xFF842B, glow * 0.64F, false);
                embers(out, age, r, seed, count, hot, color, glow, false);
            }
        }
    }

    /**
     * Draws count seeded cracks outward over the bowl, each with 5 jittered segments. Their alpha
     * oscillates between 76 and 100 percent of alpha.
     */
    private static void cracks(
            ChargedFlameShape.Sink out, float r, long seed, float age, int count,
            int color, float alpha, boolean branches) {
        for (int i = 0; i < count; i++) {
            double angle = unit(seed, 7000 + i) * TAU;
            Vec3 previous = null;
            float cooling = alpha * (0.76F + 0.24F * Mth.sin(age * 0.025F + i));
            for (int j = 0; j <= 5; j++) {
                // Points run from 0.08 r to 0.755 r, each turned up to 0.12 radians from the
                // crack's seeded angle.
                double reach = r * (0.08D + j * 0.135D);
                double a = angle + (unit(seed, 7100 + i * 7 + j) - 0.5D) * 0.24D;
                Vec3 point = ground(a, reach, floor(r, reach / r) + 0.07D);
                if (previous != null) {
                    out.line(previous, point, Math.max(0.010F, r * 0.0022F), color, cooling);
                }
                // Branches start at points 2 and 4. Both have j % 3 non-zero, so both turn by
                // -0.14 radians and reach 0.11 r further out.
                if (branches && j > 1 && j % 2 == 0) {
                    double branch = a + 0.14D * (j % 3 == 0 ? 1.0D : -1.0D);
                    Vec3 tip = ground(branch, reach + r * 0.11D,
                            floor(r, (reach / r) + 0.11D) + 0.07D);
                    out.line(point, tip, Math.max(0.009F, r * 0.0014F), color, cooling * 0.60F);
                }
                previous = point;
            }
        }
    }

    /**
     * Rising embers on an 88-unit cycle, drawn as leaf scales when scales is true and as short
     * streaks otherwise, each with a flare at its base.
     */
    private static void embers(
            ChargedFlameShape.Sink out, float age, float r, long seed, int count,
            int hot, int color, float glow, boolean scales) {
        for (int i = 0; i < count; i++) {
            double p = fraction(age / 88.0D + unit(seed, 8000 + i));
            double angle = i * 2.39996D + p * 0.5D;
            double reach = r * (0.20D + unit(seed, 8100 + i) * 0.57D);
            Vec3 ember = ground(angle, reach, floor(r, reach / r) + p * (1.2D + r * 0.20D));
            float alpha = glow * (float) Math.sin(p * Math.PI);
            float size = Math.min(0.65F, 0.035F + r * 0.007F);
            if (scales) {
                out.leaf(ember, new Vec3(Math.cos(angle), 0.45D, Math.sin(angle)),
                        size, i % 2 == 0 ? hot : color, alpha * 0.72F);
            } else {
                out.line(ember, ember.add(0.03D * Math.sin(angle), 0.10D + p * 0.16D,
                        0.03D * Math.cos(angle)), size * 0.22F, hot, alpha * 0.86F);
            }
            // Each base flare reignites for 8 units every 139, staggered by 17 per ember.
            float reignite = pulse(age, 139.0D, i * 17, 8.0D);
            Vec3 base = ground(angle, reach, floor(r, reach / r) + 0.10D);
            out.line(base, base.add(0.0D, size * 4.0F, 0.0D), size * 0.65F,
                    color, glow * reignite * 0.60F);
        }
    }

    /**
     * Draws a jagged line of steps segments from from to to, offset sideways and slightly upward.
     */
    private static void bolt(
            ChargedFlameShape.Sink out, Vec3 from, Vec3 to, long seed, float age,
            float width, int color, float alpha, int steps) {
        Vec3 direction = to.subtract(from);
        // Sideways is perpendicular to the bolt and to world up. A near-vertical bolt gives a tiny
        // cross product, so the x axis is used instead to keep a usable direction.
        Vec3 side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 0.001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.normalize();
        // The jitter is 8 percent of the bolt length, at most 1.7.
        double jitter = Math.min(1.7D, direction.length() * 0.08D);
        Vec3 previous = from;
        for (int j = 1; j <= steps; j++) {
            double u = (double) j / steps;
            // The salt changes only when floor(age / 2) does, so the zigzag holds for two units of
            // age and then redraws. sin(u * PI) pins the last point to to.
            double wobble = (unit(seed, (long) Math.floor(age / 2.0F) * 31L + j) - 0.5D)
                    * jitter * Math.sin(u * Math.PI);
            Vec3 point = from.lerp(to, u).add(side.scale(wobble)).add(0.0D, wobble * 0.35D, 0.0D);
            out.line(previous, point, width, color, alpha);
            previous = point;
        }
    }

    /**
     * Draws a closed circle of steps segments. Tilt 0 lies flat in the x-z plane, and tilt PI / 2
     * stands in the x-y plane.
     */
    private static void ring(
            ChargedFlameShape.Sink out, Vec3 center, double radius, double spin, double tilt,
            int color, float width, float alpha, int steps) {
        Vec3 previous = null;
        for (int j = 0; j <= steps; j++) {
            // j = steps lands a full TAU past j = 0, which closes the loop.
            double a = spin + j * TAU / steps;
            Vec3 point = center.add(Math.cos(a) * radius,
                    Math.sin(a) * radius * Math.sin(tilt),
                    Math.sin(a) * radius * Math.cos(tilt));
            if (previous != null) {
                out.line(previous, point, width, color, alpha);
            }
            previous = point;
        }
    }

    private static void star(
            ChargedFlameShape.Sink out, Vec3 center, float size, int color, float alpha) {
        out.line(center.add(-size, 0.0D, 0.0D), center.add(size, 0.0D, 0.0D),
                size * 0.12F, color, alpha);
        out.line(center.add(0.0D, -size, 0.0D), center.add(0.0D, size, 0.0D),
                size * 0.12F, color, alpha);
        out.line(center.add(0.0D, 0.0D, -size), center.add(0.0D, 0.0D, size),
                size * 0.10F, color, alpha * 0.65F);
    }

    /**
     * Converts longitude, latitude and distance to a point with y up. Latitude 0 is the x-z plane.
     */
    private static Vec3 sphere(double angle, double latitude, double radius) {
        return new Vec3(Math.cos(angle) * Math.cos(latitude) * radius,
                Math.sin(latitude) * radius,
                Math.sin(angle) * Math.cos(latitude) * radius);
    }

    private static Vec3 ground(double angle, double radius, double height) {
        return new Vec3(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
    }

    /**
     * Height of a bowl: a sphere of this radius centred on the origin, lifted by 0.35, with the
     * reach clamped to [0, 1]. Example r = 10, reach 0.6: -10 * 0.8 + 0.35 = -7.65. The rim is at
     * 0.35 and the centre at 0.35 - r.
     */
    private static double floor(float radius, double normalizedReach) {
        double edge = Mth.clamp(normalizedReach, 0.0D, 1.0D);
        return -radius * Math.sqrt(Math.max(0.0D, 1.0D - edge * edge)) + 0.35D;
    }

    /**
     * A sine bump during the first duration units of each period, 0 otherwise. Example age 90,
     * period 83, offset 0, duration 9: elapsed is 7, giving sin(7 / 9 * PI), about 0.64.
     */
    private static float pulse(float age, double period, double offset, double duration) {
        double elapsed = fraction((age + offset) / period) * period;
        return elapsed >= duration ? 0.0F
                : (float) Math.sin(elapsed / duration * Math.PI);
    }

    /**
     * Smoothstep with clamped input: 0.5 maps to 0.5, and the slope is zero at both ends.
     */
    private static float smooth(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Stays in [0, 1) for negative input too, so -0.25 gives 0.75.
     */
    private static double fraction(double value) {
        return value - Math.floor(value);
    }

    /**
     * Deterministic value in [0, 1). The salt is spread by a multiply, scrambled by xor-shift and
     * multiply rounds, and the top 53 bits are scaled by 2^-53. Callers use separate salt ranges
     * so each feature reads its own values.
     */
    private static double unit(long seed, long salt) {
        long value = seed + salt * 0x9E3779B97F4A7C15L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return ((value ^ (value >>> 31)) >>> 11) * (1.0D / (1L << 53));
    }

    /**
     * Non-finite or non-positive radii become 0, which callers treat as drawing nothing.
     */
    private static float validRadius(float radius) {
        return Float.isFinite(radius) && radius > 0.0F
                ? Math.min(MAX_TARGET_RADIUS, radius)
                : 0.0F;
    }

    /**
     * Scales a point toward the origin so it lies within the radius less the padding,
     * keeping its direction. Invalid input yields the origin.
     */
    public static Vec3 fitWithinRadius(Vec3 point, float padding, float radius) {
        // A point with non-finite coordinates, or a non-finite padding, yields the origin.
        if (point == null || !Double.isFinite(point.lengthSqr()) || !Float.isFinite(padding)) {
            return Vec3.ZERO;
        }
        // Negative padding counts as zero. Example: (8, 0, 6) has length 10; with radius 9 and
        // padding 1 the limit is 8, so it scales by 0.8 to (6.4, 0, 4.8).
        double limit = Math.max(0.0F, validRadius(radius) - Math.max(0.0F, padding));
        double length = point.length();
        return length > limit ? point.scale(limit / length) : point;
    }

    /** Wraps a sink so every emitted primitive stays inside a target-relative sphere. */
    public static ChargedFlameShape.Sink withinRadius(ChargedFlameShape.Sink target, float radius) {
        return new BoundedSink(target, validRadius(radius));
    }

    /**
     * Drops primitives with non-finite or distant points or non-positive sizes, clamps alpha to
     * [0, 1], caps each kind's count, and pulls kept positions inside the outer radius less their
     * own size.
     */
    private static final class BoundedSink implements ChargedFlameShape.Sink {
        private final ChargedFlameShape.Sink target;
        private final double reachSquared;
        private final float outerRadius;
        /**
         * Counts of forwarded primitives, checked against MAX_LINES, MAX_CORES and MAX_LEAVES.
         */
        private int lines;
        private int cores;
        private int leaves;

        BoundedSink(ChargedFlameShape.Sink target, float radius) {
            this.target = target;
            this.outerRadius = radius;
            // Points beyond 2 r + 4 are dropped rather than pulled in. For r = 10 that distance is
            // 24, stored squared as 576.
            this.reachSquared = Math.pow(radius * 2.0F + 4.0F, 2.0D);
        }

        private boolean finite(Vec3 point) {
            return point != null && Double.isFinite(point.lengthSqr())
                    && point.lengthSqr() <= reachSquared;
        }

        /**
         * A zero outer radius turns every alpha into 0, so nothing gets through.
         */
        private float opacity(float alpha) {
            return outerRadius <= 0.0F || !Float.isFinite(alpha)
                    ? 0.0F : Mth.clamp(alpha, 0.0F, 1.0F);
        }

        @Override
        public void line(Vec3 from, Vec3 to, float width, int color, float alpha) {
            float visible = opacity(alpha);
            if (lines >= MAX_LINES || !finite(from) || !finite(to)
                    || !Float.isFinite(width) || width <= 0.0F || visible <= 0.0F) {
                return;
            }
            // Budget is spent only after every check passes.
            lines++;
            // The capped width is also the fit padding, so thick lines end further inside.
            float thickness = Math.min(outerRadius, Math.min(3.0F, width));
            // Masking keeps the low 24 bits of the colour; opacity is passed separately.
            target.line(fitWithinRadius(from, thickness, outerRadius),
                    fitWithinRadius(to, thickness, outerRadius),
                    thickness, color & 0xFFFFFF, visible);
        }

        @Override
        public void core(Vec3 center, float radius, int color, float alpha) {
            float visible = opacity(alpha);
            if (cores >= MAX_CORES || !finite(center) || !Float.isFinite(radius)
                    || radius <= 0.0F || visible <= 0.0F) {
                return;
            }
            cores++;
            // The centre is pulled in by the core's own radius, so the whole sphere stays within
            // the outer radius.
            float size = Math.min(outerRadius, radius);
            target.core(fitWithinRadius(center, size, outerRadius), size, color & 0xFFFFFF, visible);
        }

        @Override
        public void leaf(Vec3 center, Vec3 direction, float size, int color, float alpha) {
            float visible = opacity(alpha);
            // The direction passes the same distance check but is forwarded without fitting.
            if (leaves >= MAX_LEAVES || !finite(center) || !finite(direction)
                    || !Float.isFinite(size) || size <= 0.0F || visible <= 0.0F) {
                return;
            }
            leaves++;
            float extent = Math.min(outerRadius, Math.min(3.0F, size));
            target.leaf(fitWithinRadius(center, extent, outerRadius), direction,
                    extent, color & 0xFFFFFF, visible);
        }
    }
}
