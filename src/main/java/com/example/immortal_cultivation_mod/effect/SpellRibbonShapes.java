/*
 * Turns each spell id into a set of sampled 3-D curves and streams them into a Sink. The entry
 * point is emit. It turns the age into a phase t and a per-curve segment count, then builds the
 * shape from the helpers lance, ring and bolt. Each helper samples a parametric function through
 * curve, and curve sends tapered segments to the sink. Every id except "meditating" then also goes
 * through SpellRibbonDetails. The class holds no state, so the same id, age and detail always give
 * the same sequence of sink calls.
 */
package com.example.immortal_cultivation_mod.effect;

import java.util.List;
import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Builds the ribbon silhouettes of every spell as sets of sampled 3-D curves, streamed into a
 * {@link Sink}.
 */
public final class SpellRibbonShapes {
    /**
     * Thirty ids, five per line; emit and color also handle "meditating" and "fire_burst", which
     * are not in this list.
     */
    public static final List<String> SPELLS = List.of(
        "jinmang_chuansha", "jinfeng_zhi", "wanren_chuanxin", "pokong_jianhen", "sanjian_zhuiming",
        "dingshen", "tianyun_fencheng", "chiyan_longjuan", "wulei_hongding", "yinlei_jue",
        "wulei_zhengfa", "muling_shengxi", "xue_guiyuan_shu", "shengxi_baofa", "duanliu_kongdun",
        "ignite_flare", "yanbao_dan", "leishan", "jinhuo_xinliao", "tianguang_guansha",
        "yihen_ci", "shixu_chiliu", "tianfeng_zhui", "suigui_xingyun", "yuangang_hujie",
        "sifang_jie", "yaoguang_shan", "wind_blade", "lingzhi_bullet", "light_beam_attack");

    /**
     * Receiver for the generated geometry. Only segment has no default, so a sink that implements
     * just segment draws accents as main strokes and drops patches and motes; curve in this class
     * calls only segment.
     */
    public interface Sink {
        /** One width-varying main ink stroke (axis + thickness + opacity). */
        void segment(Vec3 first, Vec3 second, double thicknessScale, float alpha);

        /** One width-varying accent stroke; by default drawn as a main stroke. */
        default void accent(Vec3 first, Vec3 second, double thicknessScale, float alpha, int color) {
            // The color argument is dropped in this fallback, so accents take whatever color the
            // sink uses for main strokes.
            this.segment(first, second, thicknessScale, alpha);
        }

        /** A surface patch quad given by its 4 corners; ignored by default. */
        default void patch(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {}

        /** A volumetric bead; ignored by default. */
        default void mote(Vec3 center, double size, int color, float alpha) {}
    }

    private SpellRibbonShapes() {
    }

    /**
     * Returns a 24-bit RGB value with no alpha byte; pokong_jianhen, sanjian_zhuiming,
     * tianguang_guansha, yuangang_hujie, yaoguang_shan, light_beam_attack and any unknown id all
     * fall to the pale default.
     */
    public static int color(String id) {
        return switch (id) {
            case "meditating" -> 0x8ACDFF;
            case "chiyan_longjuan" -> 0xFF573F;
            case "ignite_flare" -> 0x329FFF;
            case "fire_burst" -> 0xFF8B32;
            case "jinhuo_xinliao" -> 0xFF4C28;
            case "tianyun_fencheng", "yanbao_dan" -> 0xFFAD70;
            case "wulei_hongding", "yinlei_jue", "wulei_zhengfa", "leishan", "yihen_ci", "shixu_chiliu" -> 0xD898FF;
            case "wind_blade", "tianfeng_zhui", "duanliu_kongdun", "sifang_jie" -> 0x91E9FF;
            case "muling_shengxi", "shengxi_baofa", "lingzhi_bullet" -> 0x8AFF77;
            case "xue_guiyuan_shu" -> 0xFF7292;
            case "jinmang_chuansha", "jinfeng_zhi", "wanren_chuanxin", "dingshen", "suigui_xingyun" -> 0xFFE19A;
            default -> 0xEFFFF0;
        };
    }

    /**
     * Age is in ticks, going by the per-case timings below; detail is the requested segment count
     * per curve, raised to at least 12.
     */
    public static void emit(String id, double age, Sink out, int detail) {
        // Returning here skips both the switch and the SpellRibbonDetails call at the end.
        if (id.equals("meditating")) {
            MeditationVfxShapes.emit(age, out, detail);
            return;
        }
        // Slow phase shared by all rotating parts, e.g. age 20 gives t = 1.7 radians.
        double t = age * 0.085;
        // Curves that use n / 2 still get at least 6 segments, and curves that use n * 2 get at
        // least 24.
        int n = Math.max(12, detail);
        switch (id) {
            case "jinmang_chuansha" -> {
                lance(out, t, 3, 4.6, 0.48, 0.08, n);
                // A tight helix of radius 0.16 winding 7 radians per unit of u, running from z = 1
                // to z = -4 along the lance.
                curve(out, n, 0.065, u -> v(
                    Math.sin(u * 7.0 + t) * 0.16, Math.cos(u * 7.0 + t) * 0.16, 1.0 - u * 5.0));
            }
            case "jinfeng_zhi" -> {
                lance(out, -t, 2, 3.3, 0.1, 0.028, n);
                // Axis 2 places the ring in the y-z plane, so it stands across the forward axis.
                ring(out, n, 0.075, 0.4, 0.0, t, 2);
            }
            case "wanren_chuanxin" -> {
                // Six blades fanning out around a single central lance.
                for (int i = 0; i < 6; i++) {
                    // The six blades are 60 degrees apart and the whole fan turns at half the
                    // speed of t.
                    double a = Math.PI * i / 3.0 + t * 0.5;
                    curve(out, n, 0.085, u -> v(
                        Math.cos(a) * (0.2 + u * 0.8),
                        Math.sin(a) * (0.2 + u * 0.8), 0.8 - u * 3.7));
                }
                lance(out, t, 1, 3.0, 0.08, 0.09, n);
            }
            case "pokong_jianhen" -> {
                // Two parallel sweeping arcs.
                for (int i = 0; i < 2; i++) {
                    // Offsets the two arcs vertically by ±0.3; the arcs share every other
                    // coordinate, so they stay parallel.
                    double edge = i == 0 ? -0.3 : 0.3;
                    curve(out, n, 0.018, u -> v(
                        Math.sin((u - 0.5) * 4.0) * 1.9,
                        Math.cos((u - 0.5) * 4.0) * 0.45 + edge,
                        Math.cos((u - 0.5) * 4.0) * 1.1 + Math.sin(t) * 0.08));
                }
            }
            case "sanjian_zhuiming" -> {
                for (int i = 0; i < 2; i++) {
                    // The second spiral starts half a turn from the first, and both shrink to
                    // radius 0 at the tip (u = 1).
                    double a = t + i * Math.PI;
                    curve(out, n, 0.055, u -> v(
                        Math.cos(a + u * 4.0) * 0.38 * (1.0 - u),
                        Math.sin(a + u * 4.0) * 0.38 * (1.0 - u), 1.1 - u * 3.8));
                }
                ring(out, n, 0.045, 0.72, 0.0, -t, 2);
            }
            case "dingshen" -> {
                // Stacked shrinking rings held by four vertical posts.
                for (int i = 0; i < 4; i++) ring(out, n, 0.065, 0.85 - i * 0.1, 0.3 + i * 0.45, t + i, 0);
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2.0;
                    // The posts stand at radius 0.8, just inside the widest ring, and rise to 2.3.
                    curve(out, n, 0.06, u -> v(Math.cos(a) * 0.8, 2.3 * u, Math.sin(a) * 0.8));
                }
            }
            case "chiyan_longjuan" -> {
                // A widening spiral column plus low sweeping arcs at its base.
                for (int i = 0; i < 7; i++) {
                    double a = i * Math.PI * 2.0 / 7.0;
                    // This curve gets twice the segments because each strand winds 9 radians over
                    // a 7.8-unit height.
                    curve(out, n * 2, 0.13, u -> {
                        // The radius grows from 0.55 at the base to 3.25 at the top, while the
                        // angle unwinds against the t rotation.
                        double r = 0.55 + u * 2.7, an = a + t * 2.2 - u * 9.0;
                        return v(Math.cos(an) * r, u * 7.8, Math.sin(an) * r);
                    });
                }
                for (int i = 0; i < 3; i++) {
                    double a = t + i * 2.1;
                    curve(out, n, 0.08, u -> v(
                        Math.cos(a + u * 2.0) * u * 4.0,
                        0.1 + Math.sin(u * Math.PI) * 0.5,
                        Math.sin(a + u * 2.0) * u * 4.0));
                }
            }
            case "wulei_hongding" -> {
                // Five bolts around a ring, each striking in its own short time window.
                for (int i = 0; i < 5; i++) {
                    // Bolt i starts at tick 16 + 11i (16, 27, 38, 49, 60) and shows for 5 ticks;
                    // its width falls from 0.13 to about 0.022 as since nears 5.
                    double a = i * Math.PI * 2.0 / 5.0, since = age - (16 + i * 11);
                    if (since >= 0.0 && since < 5.0) {
                        bolt(out, n, t + i, v(Math.cos(a) * 2.0, 0.0, Math.sin(a) * 2.0), 9.0,
                            0.13 * (1.0 - since / 6.0));
                    }
                }
                ring(out, n, 0.055, 2.5, 0.15, -t, 0);
            }
            case "yinlei_jue" -> {
                bolt(out, n, t, Vec3.ZERO, 6.5, 0.13);
                ring(out, n, 0.065, 1.3, 0.1, t, 0);
            }
            case "wulei_zhengfa" -> {
                // Repeating 22-tick cycle: bolts fade in, strike on five points, then fade out.
                double phase = age % 22.0;
                // The strike factor ramps 0 to 1 over phase 3 to 5, holds until 15, then falls to
                // 0 at phase 20; e.g. phase 4 gives 0.5 and phase 17 gives 0.6.
                double strike = Math.max(0, Math.min(1, (phase - 3.0) / 2.0))
                    * Math.max(0, Math.min(1.0, (20.0 - phase) / 5.0));
                for (int i = 0; i < 5; i++) {
                    // Point 0 is the center, and points 1 to 4 are the corners (-1.8,-1.8),
                    // (1.8,-1.8), (1.8,1.8) and (-1.8,1.8) in x-z.
                    double x = i == 0 ? 0.0 : i == 1 || i == 4 ? -1.8 : 1.8;
                    double z = i == 0 ? 0 : i <= 2 ? -1.8 : 1.8;
                    if (strike > 0) {
                        bolt(out, n, t * 3.0 + i, v(x, 0.0, z), i == 0 ? 10.0 : 8.0, 0.15 * strike);
                    }
                    // Copies the loop values into finals so the lambda can capture them.
                    final double px = x, pz = z;
                    // A ground spoke from the center out to each strike point; for point 0 every
                    // sample is the origin.
                    curve(out, n, 0.055, u -> v(px * u, 0.16, pz * u));
                }
                // Octagonal border.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4.0, b = (i + 1) * Math.PI / 4.0;
                    // Each edge is a straight chord between adjacent octagon vertices at radius
                    // 3.3, so it needs only half the samples.
                    curve(out, n / 2, 0.075, u -> v(
                        (Math.cos(a) * (1.0 - u) + Math.cos(b) * u) * 3.3, 0.1,
                        (Math.sin(a) * (1.0 - u) + Math.sin(b) * u) * 3.3));
                }
            }
            case "muling_shengxi" -> {
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2.0;
                    curve(out, n, 0.07, u -> v(
                        Math.cos(a + t + u * 5.0) * (0.8 - u * 0.4),
                        u * 2.8, Math.sin(a + t + u * 5.0) * (0.8 - u * 0.4)));
                }
            }
            case "xue_guiyuan_shu" -> {
                // An upward vortex narrowing as it rises.
                for (int i = 0; i < 5; i++) {
                    double a = i * Math.PI * 2.0 / 5.0;
                    curve(out, n, 0.065, u -> {
                        double r = (1.0 - u) * 1.7 + 0.08;
                        return v(Math.cos(a + u * 4.0 - t) * r, 0.15 + u * 1.3, Math.sin(a + u * 4.0 - t) * r);
                    });
                }
            }
            case "shengxi_baofa" -> {
                // Eight bulging lobes and an expanding ground ring.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4.0;
                    curve(out, n, 0.1, u -> {
                        // The lobe radius is 0 at both ends and bulges at mid-height, breathing
                        // between 1.3 and 2.1 with sin(t).
                        double r = Math.sin(u * Math.PI) * (1.7 + 0.4 * Math.sin(t));
                        return v(Math.cos(a) * r, u * 3.0, Math.sin(a) * r);
                    });
                }
                // The ground ring grows from radius 1 to 3 every 24 ticks and then snaps back,
                // e.g. age 36 gives radius 2.0.
                ring(out, n, 0.1, 1.0 + (age % 24.0) / 12.0, 0.1, t, 0);
            }
            case "duanliu_kongdun" -> {
                // Meridians of a radius-10 sphere plus its equator.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4.0 + t * 0.15;
                    curve(out, n, 0.1, u -> {
                        // At u = 0 the curve is at the top pole (y = 10) and at u = 1 it is at the
                        // bottom pole (y = -10).
                        double r = Math.sin(u * Math.PI) * 10.0;
                        return v(Math.cos(a) * r, Math.cos(u * Math.PI) * 10.0, Math.sin(a) * r);
                    });
                }
                ring(out, n * 2, 0.12, 10.0, 0.0, t, 0);
            }
            case "ignite_flare", "fire_burst" -> {
                // Twelve flame tongues whose spread grows over the first 8 ticks, plus low licks.
                double force = 0.55 + Math.min(age / 8.0, 1.0) * 1.7;
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI / 6.0, seed = i * 0.79;
                    // Kept as an int copy for the lambda, because flame % 3 and flame % 4 pick
                    // per-tongue spread (0.4, 0.62, 0.84) and height (0.7 to 1.09) factors.
                    final int flame = i;
                    curve(out, n, 0.12, u -> {
                        double spread = Math.sin(u * Math.PI) * force * (0.4 + flame % 3 * 0.22);
                        double curl = a + Math.sin(u * 5.0 + t + seed) * 0.45;
                        return v(
                            Math.cos(curl) * spread,
                            (u * 3.1 + Math.sin(u * Math.PI) * 0.4) * (0.7 + flame % 4 * 0.13),
                            Math.sin(curl) * spread);
                    });
                }
                for (int i = 0; i < 5; i++) {
                    double a = i * Math.PI * 0.4 + t * 0.2;
                    curve(out, n, 0.08, u -> v(
                        Math.cos(a + u * 0.8) * u * force * 1.5,
                        Math.sin(u * Math.PI) * 0.65,
                        Math.sin(a + u * 0.8) * u * force * 1.5));
                }
            }
            case "yanbao_dan" -> {
                // Ring i uses axis i, so there is one ring in each of the three planes.
                for (int i = 0; i < 3; i++) ring(out, n, 0.1, 0.7, 0.0, t + i * 2.1, i);
                lance(out, t, 3, 2.4, 0.6, 0.065, n);
            }
            case "leishan" -> {
                // Three wavy strands running forward side by side.
                for (int i = 0; i < 3; i++) {
                    // The three strands sit at x = -0.35, 0 and 0.35.
                    double x = (i - 1) * 0.35;
                    curve(out, n, 0.1, u -> v(
                        x + Math.sin(u * 24.0 + t) * 0.16,
                        Math.sin(u * Math.PI) * 0.5, 1.0 - u * 4.0));
                }
            }
            case "jinhuo_xinliao" -> {
                // Nine raised flame lobes above five flickering spokes.
                for (int i = 0; i < 9; i++) {
                    double a = i * Math.PI * 2.0 / 9.0, seed = i * 0.7;
                    final int flame = i;
                    curve(out, n, 0.065, u -> {
                        // The lobe radius starts at 0.18, and the 0.82 factor keeps sin above zero
                        // at u = 1, so the top stays open.
                        double r = 0.18 + Math.sin(u * Math.PI * 0.82) * (0.45 + flame % 3 * 0.23);
                        double lean = a + Math.sin(t * 1.5 + u * 5.0 + seed) * 0.25;
                        return v(
                            Math.cos(lean) * r,
                            1.0 + u * (1.25 + flame % 4 * 0.18),
                            Math.sin(lean) * r);
                    });
                }
                for (int i = 0; i < 5; i++) {
                    double a = i * Math.PI * 0.4;
                    curve(out, n, 0.035, u -> v(
                        Math.cos(a) * u * 0.8,
                        1.2 + Math.sin(u * 8.0 + t) * 0.1,
                        Math.sin(a) * u * 0.8));
                }
            }
            case "tianguang_guansha" -> {
                // Wind-up for the first 20 ticks, then a tall beam with rising rings.
                if (age < 20.0) {
                    // The wind-up ring hangs at height 9, the top of the thin vertical guide line
                    // below.
                    ring(out, n, 0.085, 2.8, 9.0, t, 0);
                    ring(out, n, 0.07, 1.6, 0.12, -t, 0);
                    curve(out, n, 0.035, u -> v(Math.sin(t) * 0.1, u * 9.0, Math.cos(t) * 0.1));
                    // Break leaves the switch but still reaches the SpellRibbonDetails call.
                    break;
                }
                for (int i = 0; i < 5; i++) {
                    double a = i * Math.PI * 2.0 / 5.0;
                    curve(out, n, 0.14, u -> v(
                        Math.cos(a + t + u * 3.0) * 0.55, u * 24.0,
                        Math.sin(a + t + u * 3.0) * 0.55));
                }
                for (int i = 0; i < 4; i++) {
                    // Rings climb 0.3 per tick, spaced 6 apart and wrapping at 24; e.g. at age 30
                    // they sit at 9, 15, 21 and 3.
                    ring(out, n, 0.1, 1.1, (i * 6 + age * 0.3) % 24.0, -t, 0);
                }
            }
            case "yihen_ci" -> {
                lance(out, t, 2, 4.0, 0.32, 0.075, n);
                for (int i = 0; i < 2; i++) ring(out, n, 0.045, 0.5 + i * 0.2, 0.0, t + i, 2);
            }
            case "shixu_chiliu" -> {
                // Three slowly turning rings, one in each axis plane.
                for (int i = 0; i < 3; i++) {
                    ring(out, n, 0.075, 1.5 + i * 0.25, 1.0, -t * 0.25 + i, i);
                }
            }
            case "tianfeng_zhui" -> {
                // Nothing is drawn here after 44 ticks.
                if (age >= 44.0) break;
                if (age < 20.0) {
                    // Charge: the canopy descends and narrows from tick 12 on.
                    double fall = Math.max(0, (age - 12.0) / 8.0);
                    double height = 8.0 * (1.0 - fall * fall), radius = 2.8 - fall * 0.9;
                    for (int i = 0; i < 6; i++) {
                        double a = i * Math.PI / 3.0 + t * 0.6;
                        curve(out, n, 0.065, u -> {
                            double r = Math.sin(u * Math.PI) * radius;
                            return v(Math.cos(a) * r, height + Math.cos(u * Math.PI) * 0.65, Math.sin(a) * r);
                        });
                    }
                    ring(out, n, 0.045, 4.7, 0.08, -t * 0.4, 0);
                    // The upward streaks appear only once the canopy has started falling.
                    if (age > 12.0) {
                        for (int i = 0; i < 8; i++) {
                            double a = i * Math.PI / 4.0;
                            curve(out, n, 0.045, u -> v(
                                Math.cos(a) * radius * (0.65 + u * 0.3), height + u * 3.0,
                                Math.sin(a) * radius * (0.65 + u * 0.3)));
                        }
                    }
                    break;
                }
                // Release: a low sheet spreads outward and thins over 24 ticks.
                double progress = (age - 20.0) / 24.0, radius = 0.6 + progress * 6.5;
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4.0;
                    // The 0.008 floor keeps the width above zero as progress approaches 1.
                    curve(out, n, 0.065 * (1.0 - progress) + 0.008, u -> {
                        double r = radius * (0.35 + u * 0.65);
                        double angle = a + u * 0.8;
                        return v(Math.cos(angle) * r,
                            0.12 + Math.sin(u * Math.PI) * 0.7 * (1.0 - progress),
                            Math.sin(angle) * r);
                    });
                }
                ring(out, n * 2, 0.06 * (1.0 - progress) + 0.008, radius, 0.12, t * 0.1, 0);
            }
            case "tianyun_fencheng", "suigui_xingyun" -> {
                // s sets both the ring radius and the lance bulge radius.
                double s = id.equals("suigui_xingyun") ? 1.4 : 2.0;
                for (int i = 0; i < 3; i++) ring(out, n, 0.13, s, 0.0, t + i, i);
                lance(out, t, 6, 7.0, s, 0.115, n);
            }
            case "yuangang_hujie" -> {
                // i % 3 gives axes 0, 1, 2, 0, 1, so the first two planes carry two rings each,
                // offset by 3 radians of phase.
                for (int i = 0; i < 5; i++) ring(out, n, 0.065, 1.0, 0.0, t * 0.2 + i, i % 3);
            }
            case "sifang_jie" -> {
                // Four walls of a square: a ground edge and a rising arch on each side.
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2.0;
                    // The ground edge runs along the side at distance 5.5 from the center, from
                    // offset -5.5 to 5.5, giving an 11-wide square.
                    curve(out, n, 0.095, u -> v(
                        Math.cos(a) * 5.5 + Math.sin(a) * (u - 0.5) * 11.0, 0.2,
                        Math.sin(a) * 5.5 - Math.cos(a) * (u - 0.5) * 11.0));
                    curve(out, n, 0.1, u -> v(
                        Math.cos(a) * 5.5 + Math.sin(a) * Math.sin(u * Math.PI) * 2.0,
                        4.0 * u + Math.sin(t + u * 4.0) * 0.2,
                        Math.sin(a) * 5.5 - Math.cos(a) * Math.sin(u * Math.PI) * 2.0));
                }
            }
            case "yaoguang_shan" -> {
                // Eight radiating spokes with a pulsing ring.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4.0 + t;
                    curve(out, n, 0.11, u -> v(
                        Math.cos(a) * u * 3.0, Math.sin(a) * u * 3.0,
                        Math.sin(u * Math.PI) * 0.3));
                }
                ring(out, n, 0.085, 1.3 + Math.sin(t) * 0.3, 0.0, -t, 2);
            }
            case "wind_blade" -> {
                // Nested cutting arcs.
                for (int i = 0; i < 4; i++) {
                    double r = 1.6 - i * 0.22;
                    // Widths step down 0.09, 0.078, 0.066, 0.054 as the radii go from 1.6 to 0.94.
                    curve(out, n, 0.09 - i * 0.012, u -> {
                        // Each arc spans 0.65π either side of +z, about 117 degrees each way.
                        double an = (u - 0.5) * Math.PI * 1.3;
                        return v(Math.sin(an) * r, Math.sin(u * Math.PI * 2.0 + t) * 0.13, Math.cos(an) * r);
                    });
                }
            }
            case "lingzhi_bullet" -> {
                lance(out, t, 2, 1.4, 0.13, 0.03, n);
                ring(out, n, 0.025, 0.16, 0.0, t, 1);
            }
            case "light_beam_attack" -> {
                // Three tilted full circles forming a small pulsing orb.
                double radius = 0.48 + Math.sin(t * 1.6) * 0.015;
                for (int i = 0; i < 3; i++) {
                    double tilt = i * Math.PI / 3.0 + t * 0.3;
                    // Samples a full turn with doubled segments; the tilt turns each circle about
                    // the x axis, 60 degrees apart, plus a slow spin.
                    curve(out, n * 2, 0.016, u -> {
                        double angle = u * Math.PI * 2.0;
                        return v(Math.cos(angle) * radius,
                            Math.sin(angle) * Math.cos(tilt) * radius,
                            Math.sin(angle) * Math.sin(tilt) * radius);
                    });
                }
            }
            // Unknown ids draw nothing here but still reach SpellRibbonDetails.
            default -> {
            }
        }
        // Runs after the main strokes, so details reach the sink last.
        SpellRibbonDetails.emit(id, age, out);
    }

    /** Twisted strands bulging out from and back to the forward axis, running along -z. */
    private static void lance(Sink s, double t, int strands, double length, double radius, double width, int n) {
        for (int i = 0; i < strands; i++) {
            double a = i * Math.PI * 2.0 / strands;
            curve(s, n, width, u -> {
                double r = Math.sin(u * Math.PI) * radius;
                return v(Math.cos(a + t + u * 6.0) * r, Math.sin(a + t + u * 6.0) * r, 1.0 - u * length);
            });
        }
    }

    /**
     * A jagged vertical bolt rising from {@code base}; the first zigzag term changes in discrete
     * steps of its phase so the bolt jumps rather than crawls.
     */
    private static void bolt(Sink s, int n, double t, Vec3 base, double height, double width) {
        // With t = age * 0.085, floor(t * 4) steps about every three ticks. Multiplying by sin(u *
        // π) pins both ends of the bolt onto the vertical line above base.
        curve(s, n, width, u -> base.add(
            Math.sin(u * 39.0 + Math.floor(t * 4.0)) * 0.26 * Math.sin(u * Math.PI),
            u * height,
            Math.cos(u * 31.0 + t) * 0.23 * Math.sin(u * Math.PI)));
    }

    /** An open ring (0.91 of a full turn) in the plane picked by {@code axis}. */
    private static void ring(Sink s, int n, double width, double radius, double height, double phase, int axis) {
        // The ring sweeps 1.82π. Axis 0 is a horizontal ring at y = height, and axis 1 lies in the
        // x-y plane at z = 0. Any other axis value uses the y-z plane at x = 0, and in both
        // vertical cases height lifts y.
        curve(s, n, width, u -> {
            double a = phase + u * Math.PI * 1.82, x = Math.cos(a) * radius, z = Math.sin(a) * radius;
            return axis == 0 ? v(x, height, z) : axis == 1 ? v(x, z + height, 0.0) : v(0.0, x + height, z);
        });
    }


    /**
     * Evaluates f at n + 1 evenly spaced u values from 0 to 1 and emits n consecutive segments,
     * each keyed to its far end's u. With n = 0 it only evaluates f(0) and emits nothing.
     */
    private static void curve(Sink s, int n, double width, DoubleFunction<Vec3> f) {
        // Each point is computed once and reused as the start of the next segment.
        Vec3 prev = f.apply(0.0);
        for (int i = 1; i <= n; i++) {
            double u = (double) i / n;
            Vec3 next = f.apply(u);
            // Width and alpha taper toward both ends of the curve.
            s.segment(prev, next, width * (0.5 + 0.5 * Math.sin(u * Math.PI)),
                (float) (0.25 + 0.75 * Math.sin(u * Math.PI)));
            prev = next;
        }
    }

    /**
     * Shorthand that keeps the parametric lambdas compact.
     */
    private static Vec3 v(double x, double y, double z) {
        return new Vec3(x, y, z);
    }
}
