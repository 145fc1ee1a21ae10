/*
 * Builds the animated geometry for each spell effect and feeds it into a SpellRibbonShapes.Sink as
 * line segments (accent), four-corner quads (patch) and points (mote), with every position an
 * offset from the effect's local origin. emit chooses a recipe by spell id, and the recipes are
 * built from shared helpers: ring over circle, blade, rune, sparks, shards, and shell over sphere.
 * The class keeps no state, so each call works out every vertex again from id and age alone; age
 * is the only source of motion. Ids with no case produce no output.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

public final class SpellRibbonDetails {
    private SpellRibbonDetails() {
    }

    /**
     * Most recipes use t = age * 0.075 as a rotation or sway phase, so age 40 gives t = 3.0. Timed
     * windows and loops compare against age directly.
     */
    public static void emit(String id, double age, SpellRibbonShapes.Sink sink) {
        double t = age * 0.075;
        switch (id) {
            // yinlei_jue uses a single anchor at radius 0, the centre. wulei_hongding spreads five
            // anchors 72 degrees apart on a circle of radius 2.8.
            case "wulei_hongding", "yinlei_jue" -> {
                int anchors = id.equals("yinlei_jue") ? 1 : 5;
                for (int i = 0; i < anchors; i++) {
                    double a = i * Math.PI * 2.0 / anchors;
                    double r = anchors == 1 ? 0 : 2.8;
                    Vec3 base = new Vec3(Math.cos(a) * r, 0, Math.sin(a) * r);
                    // each hongding anchor only strikes during its own short time slot
                    if (id.equals("wulei_hongding") && (age < 16 + i * 11 || age >= 21 + i * 11)) continue;
                    // Anchor i is drawn only while age is from 16 + 11i up to but not including 21
                    // + 11i. Anchor 0 shows for ages 16 to 21 and anchor 4 for ages 60 to 65, so
                    // the strikes move round the circle one after another.
                    for (int k = 0; k < 3; k++) {
                        // Three bolt segments start at heights 2, 3.5 and 5, each wobbling in x
                        // with sin(k + t). Each is split at a midpoint pushed off the straight
                        // line, which gives it a kink: a thicker violet half leads into a thinner
                        // silver half.
                        Vec3 start = base.add(Math.sin(k + t) * 0.2, 2 + k * 1.5, 0);
                        Vec3 end = start.add(Math.sin(i + k + 1) * 1.1, -0.8, Math.cos(i + k) * 0.5);
                        Vec3 mid = start.lerp(end, 0.5).add(0.15, 0.1, 0);
                        sink.accent(start, mid, 0.035, 0.8f, VIOLET);
                        sink.accent(mid, end, 0.022, 0.65f, SILVER);
                    }
                    // Because of the continue above, a wulei_hongding anchor also gets its ground
                    // rune only during its active window.
                    rune(sink, base.add(0, 0.15, 0), 0.3, GOLD);
                }
                if (id.equals("yinlei_jue")) ring(sink, new Vec3(0, 2.6, 0), 1.3, t, 0, VIOLET, 0.075);
            }
            case "wulei_zhengfa" -> {
                // Two static horizontal rings at nearly the same height, gold at radius 3.05 and
                // violet at 2.45, frame the trigram band between them.
                ring(sink, new Vec3(0, 0.12, 0), 3.05, 0, 0, GOLD, 0.045);
                ring(sink, new Vec3(0, 0.13, 0), 2.45, 0, 0, VIOLET, 0.035);
                // There are eight directions 45 degrees apart, and the three low bits of i choose
                // that direction's bars. Bit 0 is the innermost bar at radius 2.65, then 2.8 and
                // 2.95. i = 0 gives three solid bars and i = 7 three broken ones. A broken bar
                // leaves a gap from -0.07 to 0.07 along the perpendicular side vector.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4.0;
                    Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a)), side = new Vec3(-Math.sin(a), 0, Math.cos(a));
                    // trigram bars: solid for a cleared bit, broken for a set bit
                    for (int bit = 0; bit < 3; bit++) {
                        Vec3 c = d.scale(2.65 + bit * 0.15).add(0, 0.16, 0);
                        if ((i & (1 << bit)) == 0) sink.accent(c.subtract(side.scale(0.22)), c.add(side.scale(0.22)), 0.024, 0.8f, GOLD);
                        else {
                            sink.accent(c.subtract(side.scale(0.22)), c.subtract(side.scale(0.07)), 0.024, 0.8f, GOLD);
                            sink.accent(c.add(side.scale(0.07)), c.add(side.scale(0.22)), 0.024, 0.8f, GOLD);
                        }
                    }
                }
                for (int i = 0; i < 5; i++) {
                    // i = 0 is the centre pillar. The others sit at the square's corners: i = 1 at
                    // (-1.8, -1.8), i = 2 at (1.8, -1.8), i = 3 at (1.8, 1.8) and i = 4 at (-1.8,
                    // 1.8).
                    Vec3 b = new Vec3(i == 0 ? 0 : (i == 1 || i == 4 ? -1.8 : 1.8), 0, i == 0 ? 0 : (i <= 2 ? -1.8 : 1.8));
                    rune(sink, b.add(0, 0.7, 0), 0.22, GOLD);
                    // All five pillars share one 22-unit cycle, so their bolts flash together.
                    // Bolts show only when the cycle is strictly between 3 and 20. Age 45 gives
                    // cycle 1, so only the runes are drawn.
                    double cycle = age % 22.0;
                    if (cycle > 3 && cycle < 20) for (int segment = 0; segment < 3; segment++) {
                        Vec3 start = b.add(0, 2.0 + segment * 1.5, 0), end = start.add(Math.sin(i + segment + t) * 1.25, -0.65, Math.cos(i + segment + t) * 0.75);
                        Vec3 middle = start.lerp(end, 0.5).add(0.2, 0.15, 0); sink.accent(start, middle, 0.055, 0.9f, VIOLET); sink.accent(middle, end, 0.032, 0.65f, SILVER);
                    }
                }
            }
            case "pokong_jianhen" -> {
                // The scar is 24 strips over u from -2 to 2. Each strip's half-thickness d follows
                // a sine arch, 0.27 at the middle and close to 0 at both ends, so the scar tapers.
                // A near-black quad fills it, with silver on the top edge and violet on the
                // bottom.
                for (int i = 0; i < 24; i++) {
                    double a = (i / 24.0 - 0.5) * 4.0, b = ((i + 1) / 24.0 - 0.5) * 4.0;
                    Vec3 p = scar(a, t), q = scar(b, t);
                    Vec3 d = new Vec3(0, 0.27 * Math.sin((i + 0.5) * Math.PI / 24.0), 0);
                    sink.patch(p.add(d), q.add(d), q.subtract(d), p.subtract(d), 0x05020F, 0.94f);
                    sink.accent(p.add(d), q.add(d), 0.024, 0.85f, SILVER);
                    sink.accent(p.subtract(d), q.subtract(d), 0.018, 0.55f, VIOLET);
                }
            }
            case "sanjian_zhuiming" -> {
                // The ring uses axis 2, the XY plane, so it encircles the blade's z axis. Its -t
                // phase turns it the opposite way from rings given +t.
                blade(sink, new Vec3(0, 0, 0.1), 0.12, 1.3, SILVER); ring(sink, Vec3.ZERO, 0.65, -t, 2, GOLD, 0.025);
            }
            case "shixu_chiliu" -> {
                // The twelve ticks sit on a circle of radius 1.6 in the XY plane around (0, 1, 0).
                // Scaling by 0.88 and adding 0.12 in y keeps the centre height at 1, since 0.88 *
                // (1 + s) + 0.12 = 1 + 0.88s, so every tick points toward the centre.
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI / 6.0;
                    Vec3 b = new Vec3(Math.cos(a) * 1.6, 1 + Math.sin(a) * 1.6, 0);
                    sink.accent(b, b.scale(0.88).add(0, 0.12, 0), 0.032, 0.8f, GOLD);
                }
                Vec3 c = new Vec3(0, 1, 0);
                // There are two hands: a long silver one turning at t * 0.12 and a short violet
                // one at t * 0.5, which turns about 4.2 times as fast.
                sink.accent(c, c.add(Math.cos(t * 0.12) * 1.1, Math.sin(t * 0.12) * 1.1, 0), 0.05, 0.8f, SILVER);
                sink.accent(c, c.add(Math.cos(t * 0.5) * 0.75, Math.sin(t * 0.5) * 0.75, 0), 0.035, 0.65f, VIOLET);
                sparks(sink, t * 0.08, 16, 1.8, 1.5, VIOLET);
            }
            case "yihen_ci" -> {
                blade(sink, new Vec3(0, 0, 0.2), 0.16, 1.5, VIOLET);
                // Three rings trail back along -z with radii 0.3, 0.5 and 0.7, each with its phase
                // offset by i.
                for (int i = 0; i < 3; i++) ring(sink, new Vec3(0, 0, -i * 0.7), 0.3 + i * 0.2, -t + i, 2, VIOLET, 0.025);
            }
            case "wind_blade" -> {
                // The crescent is 20 quads covering angles -2 to 2 radians at radius 1.6. The
                // inner edge is scaled to 0.82, about radius 1.31.
                for (int i = 0; i < 20; i++) {
                    double a = 4 * (i / 20.0 - 0.5), b = 4 * ((i + 1) / 20.0 - 0.5);
                    Vec3 left = new Vec3(Math.sin(a) * 1.6, 0, Math.cos(a) * 1.6), right = new Vec3(Math.sin(b) * 1.6, 0, Math.cos(b) * 1.6);
                    sink.patch(left, right, right.scale(0.82), left.scale(0.82), 0x9BE7DE, 0.14f);
                }
                sparks(sink, t, 9, 1, 0.5, CYAN);
            }
            case "jinfeng_zhi" -> {
                blade(sink, new Vec3(0, 0, 0.15), 0.07, 0.85, GOLD);
                for (int i = 0; i < 5; i++) {
                    // The five streaks are spaced 1.256 radians apart and spun by t. z loops from
                    // 0 to -2 at 0.12 per unit of age, with each streak 0.4 further along the
                    // loop.
                    double a = i * 1.256 + t, z = -((age * 0.12 + i * 0.4) % 2.0);
                    Vec3 start = new Vec3(Math.cos(a) * 0.2, Math.sin(a) * 0.2, z); sink.accent(start, start.add(0, 0, -0.35), 0.018, 0.7f, GOLD);
                }
            }
            case "jinmang_chuansha" -> {
                for (int i = 0; i < 3; i++) ring(sink, new Vec3(0, 0, -i * 0.8), 0.28 + i * 0.12, t + i, 2, GOLD, 0.035);
                sparks(sink, t, 14, 0.7, 2.5, GOLD);
            }
            case "dingshen" -> {
                for (int i = 0; i < 8; i++) {
                    // Eight runes on a circle of radius 0.8 turn slowly with t * 0.15. i % 3
                    // stacks them at heights 0.45, 0.95 and 1.45.
                    double a = i * Math.PI / 4.0 + t * 0.15; rune(sink, new Vec3(Math.cos(a) * 0.8, 0.45 + (i % 3) * 0.5, Math.sin(a) * 0.8), 0.16, GOLD);
                }
                for (int i = 0; i < 3; i++) ring(sink, new Vec3(0, 0.35 + i * 0.65, 0), 0.78, t + i, 0, GOLD, 0.04);
            }
            case "wanren_chuanxin" -> {
                for (int i = 0; i < 28; i++) {
                    // d is each point's progress in [0, 1), moving 0.035 per unit of age and
                    // staggered by i / 28. As d rises the radius shrinks from 2.58 to 0.08, z
                    // falls from 1 to -0.6 and the streak's alpha rises from 0.3 to 1. When d
                    // wraps back to 0 the point jumps outward again.
                    double a = i * 2.399963, d = ((age * 0.035 + i / 28.0) % 1.0), r = 2.5 * (1 - d) + 0.08;
                    Vec3 point = new Vec3(Math.cos(a) * r, Math.sin(a) * r, 1 - d * 1.6);
                    blade(sink, point, 0.045, 0.32, GOLD); sink.accent(point, point.add(Math.cos(a) * 0.35, Math.sin(a) * 0.35, -0.18), 0.025, (float) (0.3 + d * 0.7), GOLD);
                }
            }
            case "duanliu_kongdun" -> {
                // A faint 8 by 4 shell of radius 10 is drawn with seven silver streaks at radius
                // 9. A ground ring at radius 9.9 counter-rotates at a quarter of t.
                shell(sink, 10, 0x677AAF, 0.035f, 8, 4);
                for (int i = 0; i < 7; i++) {
                    double a = i * 0.9 + t * 0.1; Vec3 start = new Vec3(Math.cos(a) * 9, 2.7, Math.sin(a) * 9); sink.accent(start, start.add(Math.sin(a), 1, -Math.cos(a)), 0.095, 0.75f, SILVER);
                }
                ring(sink, new Vec3(0, 0.2, 0), 9.9, -t * 0.25, 0, CYAN, 0.1);
            }
            case "jinhuo_xinliao" -> {
                // pulse sets the radius of the dark disk behind the core, 0.28 plus or minus
                // 0.025. Each wedge passes the same centre point as its first and last corner, so
                // the quad closes as a triangle, and every other rim edge gets a red accent.
                Vec3 core = new Vec3(0, 1.15, 0); double pulse = 0.28 + Math.sin(t * 2.5) * 0.025;
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI / 6, b = (i + 1) * Math.PI / 6;
                    Vec3 pa = core.add(Math.cos(a) * pulse, Math.sin(a) * pulse, -0.2), pb = core.add(Math.cos(b) * pulse, Math.sin(b) * pulse, -0.2);
                    sink.patch(core.add(0, 0, -0.25), pa, pb, core.add(0, 0, -0.25), 0x160909, 0.94f);
                    if (i % 2 == 0) sink.accent(pa, pb, 0.018, 0.65f, 0xFF4520);
                }
                for (int petal = 0; petal < 9; petal++) {
                    // Each of nine petals is a kite. Its left and right corners sit 0.3 radians to
                    // either side at radius 0.8 and height 0.5. The tip sways up to 0.4 radians
                    // and stands at height 1.3, 1.5 or 1.7 depending on petal % 3.
                    double a = petal * Math.PI * 2 / 9, sway = Math.sin(t + petal) * 0.4;
                    Vec3 base = core.add(Math.cos(a) * 0.22, 0, Math.sin(a) * 0.22), left = core.add(Math.cos(a - 0.3) * 0.8, 0.5, Math.sin(a - 0.3) * 0.8);
                    Vec3 tip = core.add(Math.cos(a + sway) * 0.7, 1.3 + (petal % 3) * 0.2, Math.sin(a + sway) * 0.7), right = core.add(Math.cos(a + 0.3) * 0.8, 0.5, Math.sin(a + 0.3) * 0.8);
                    sink.patch(base, left, tip, right, 0x29101A, 0.72f); sink.accent(left, tip, 0.027, 0.62f, 0xFF632B);
                }
                for (int i = 0; i < 22; i++) {
                    // Each of 22 particles rises and spreads along a spiral as life loops from 0
                    // to 1. Every third one is a glowing mote; the rest are small grey flakes.
                    // Both fade as life approaches 1, the flakes at 0.6 of the mote alpha.
                    double life = (i / 22.0 + t * 0.12) % 1.0, a = i * 2.4 + t * 0.2;
                    Vec3 p = core.add(Math.cos(a) * life * 1.4, life * 2.0, Math.sin(a) * life * 1.4);
                    if (i % 3 == 0) sink.mote(p, 0.025, 0xFF6B27, (float) (1 - life)); else sink.patch(p, p.add(0.06, 0.02, 0), p.add(0.08, 0.07, 0.02), p.add(0.01, 0.05, 0.02), 0x504443, (float) ((1 - life) * 0.6));
                }
            }
            case "tianyun_fencheng" -> {
                sparks(sink, t, 32, 2, 5, FIRE);
                shards(sink, t, 10, 1.5, 0x492B20);
            }
            case "tianguang_guansha" -> {
                // Below age 20 this effect draws nothing. From then on it shows a silver column 16
                // high with rising gold sparks.
                if (age >= 20) {
                    sink.accent(Vec3.ZERO, new Vec3(0, 16, 0), 0.23, 1, SILVER);
                    sparks(sink, t, 20, 1.4, 8, GOLD);
                }
            }
            case "chiyan_longjuan" -> {
                for (int i = 0; i < 30; i++) {
                    // lift loops slowly at 0.011 per unit of age. As a mote climbs to height 8 its
                    // orbit widens from radius 0.5 to 3.5 and it grows in size, which gives a
                    // funnel.
                    double lift = (i / 30.0 + age * 0.011) % 1.0, a = i * 2.4 + t * 2, r = 0.5 + lift * 3;
                    sink.mote(new Vec3(Math.cos(a) * r, lift * 8, Math.sin(a) * r), 0.025 + lift * 0.035, FIRE, 0.8f);
                }
                for (int i = 0; i < 8; i++) {
                    // Eight faint ribbons run from radius 1.4 at height 2 to radius 2.8 at height
                    // 6.5. The tip is 0.65 radians ahead of the root, which twists the ribbons
                    // with the spin.
                    double a = i * Math.PI / 4.0 + t; Vec3 root = new Vec3(Math.cos(a) * 1.4, 2, Math.sin(a) * 1.4), tip = new Vec3(Math.cos(a + 0.65) * 2.8, 6.5, Math.sin(a + 0.65) * 2.8);
                    sink.patch(root, root.add(0.25, 0, 0.1), tip.add(0.2, 0, 0.1), tip, 0xFF341B, 0.07f);
                }
            }
            case "leishan" -> {
                // The figure is built from a head ring in the XY plane, a spine down to the hip,
                // and then arms and legs mirrored by side.
                Vec3 head = new Vec3(0, 0.65, 0), hip = new Vec3(0, -0.3, 0); ring(sink, head, 0.18, t, 2, CYAN, 0.035); sink.accent(head.add(0, -0.2, 0), hip, 0.07, 0.55f, CYAN);
                for (int side : new int[]{-1, 1}) { sink.accent(new Vec3(0, 0.3, 0), new Vec3(side * 0.45, -0.1, -0.2), 0.04, 0.5f, CYAN); sink.accent(hip, new Vec3(side * 0.24, -1, -0.2), 0.05, 0.45f, CYAN); }
            }
            case "tianfeng_zhui" -> {
                // The effect has three phases: before age 20 a falling cone, from 20 to 44 a
                // spreading burst, and from 44 on nothing. The break leaves the switch.
                if (age >= 44) break;
                if (age < 20) {
                    // fall stays 0 until age 12 and reaches 1 at age 20. Age 16 gives fall 0.5, so
                    // y = 8 * (1 - 0.25) = 6 and r = 2.35. The 16 quads join a lower point and an
                    // upper point through the rim, forming a double cone.
                    double fall = Math.max(0, (age - 12) / 8); double y = 8 * (1 - fall * fall); double r = 2.8 - fall * 0.9;
                    for (int i = 0; i < 16; i++) { double a = i * Math.PI / 8, b = (i + 1) * Math.PI / 8; sink.patch(new Vec3(0, y - 0.45, 0), new Vec3(Math.cos(a) * r, y, Math.sin(a) * r), new Vec3(0, y + 0.65, 0), new Vec3(Math.cos(b) * r, y, Math.sin(b) * r), CYAN, 0.1f); }
                } else {
                    // d goes from 0 to 1 over ages 20 to 44. Ray speed depends on i % 4, from 3 to
                    // 6 per unit of d, and alpha fades from 0.6 to 0. Age 32 gives d = 0.5, so ray
                    // i = 1 has rr = 0.8 + 0.5 * 4 = 2.8.
                    double d = (age - 20) / 24.0;
                    for (int i = 0; i < 24; i++) { double a = i * 2.4, rr = 0.8 + d * (3 + i % 4); Vec3 p = new Vec3(Math.cos(a) * rr, 0.15 + (1 - d) * (i % 3) * 0.18, Math.sin(a) * rr); sink.accent(p, p.add(Math.cos(a) * 0.65, 0.05, Math.sin(a) * 0.65), 0.025, (float) (1 - d) * 0.6f, SILVER); }
                }
            }
            case "muling_shengxi" -> {
                for (int i = 0; i < 12; i++) {
                    double lift = (i / 12.0 + age * 0.009) % 1.0, a = t + i * 2.4; Vec3 seed = new Vec3(Math.cos(a) * (0.7 + lift * 0.3), lift * 2.8, Math.sin(a) * (0.7 + lift * 0.3));
                    sink.patch(seed.add(-0.13, 0, 0), seed.add(0, 0.24, 0.05), seed.add(0.13, 0, 0), seed.add(0, -0.05, 0), 0x50CE68, 0.7f); sink.accent(seed, seed.add(0, 0.2, 0.05), 0.015, 0.8f, GREEN);
                }
                sparks(sink, t, 14, 1.3, 1, GREEN);
            }
            case "suigui_xingyun" -> {
                shards(sink, t, 18, 2.2, GOLD); sparks(sink, t, 28, 2.5, 4, SILVER);
            }
            case "yanbao_dan" -> {
                double core = 0.42; shell(sink, core, 0xFE5420, 0.2f, 8, 4); sink.mote(Vec3.ZERO, 0.19, 0xFFF3C4, 1); sparks(sink, t, 8, 0.7, 0.8, FIRE);
            }
            case "shengxi_baofa" -> {
                // Each ring grows 0.14 per unit of age through a 30-unit loop, from radius 0.7 to
                // just under 4.9, then snaps back. The i * 8 offset staggers the three rings, and
                // their colours alternate green and gold.
                for (int i = 0; i < 3; i++) { double r = 0.7 + ((age + i * 8) % 30) * 0.14; ring(sink, new Vec3(0, 0.15 + i * 0.22, 0), r, t, 0, i % 2 == 0 ? GREEN : GOLD, 0.095); }
                sparks(sink, t, 24, 2.5, 1.6, GOLD);
            }
            case "ignite_flare", "fire_burst" -> {
                // Both ids draw the same flame; ignite_flare only swaps in a blue palette.
                boolean tongxia = id.equals("ignite_flare");
                // pulse widens the flames from 0.6 at age 0 to 2.2 at age 8 and then holds.
                double pulse = 0.6 + Math.min(age / 8, 1) * 1.6;
                for (int i = 0; i < 14; i++) {
                    double a = i * Math.PI / 7.0 + t * 0.12, bend = Math.sin(t * 1.8 + i) * 0.35;
                    Vec3 root = new Vec3(Math.cos(a) * 0.12, 0.12, Math.sin(a) * 0.12);
                    Vec3 left = new Vec3(Math.cos(a - 0.30) * pulse * 0.65, 1.0, Math.sin(a - 0.30) * pulse * 0.65);
                    Vec3 tip = new Vec3(Math.cos(a + bend) * pulse * 0.5, 2.1 + (i % 4) * 0.25, Math.sin(a + bend) * pulse * 0.5);
                    Vec3 right = new Vec3(Math.cos(a + 0.30) * pulse * 0.65, 1.0, Math.sin(a + 0.30) * pulse * 0.65);
                    int color = tongxia ? (i % 2 == 0 ? 0x185CFF : 0x32C5FF) : (i % 2 == 0 ? 0xFF5418 : 0xFFAA32);
                    sink.patch(root, left, tip, right, color, 0.30f);
                    sink.accent(root, tip, 0.035, 0.45f, tongxia ? 0xA8E8FF : GOLD);
                }
                sparks(sink, t * 1.7, 34, pulse * 1.2, 3.6, tongxia ? 0x4DAAFF : FIRE);
                sink.mote(new Vec3(0, 0.35, 0), 0.23, tongxia ? 0xD8F6FF : 0xFFE8A8, 0.8f);
            }
            case "sifang_jie" -> {
                // For a = 0, a0 = (5.5, 0, 5.5) and a1 = (5.5, 0, -5.5), so each i rotates one
                // wall of an 11 by 11 square by 90 degrees. The walls are 4 high, and a scan line
                // at y climbs them in a loop at 0.06 per unit of age.
                for (int i = 0; i < 4; i++) { double a = i * Math.PI / 2, r = 5.5, y = age * 0.06 % 4; Vec3 a0 = new Vec3(Math.cos(a) * r - Math.sin(a) * r, 0, Math.sin(a) * r + Math.cos(a) * r), a1 = new Vec3(Math.cos(a) * r + Math.sin(a) * r, 0, Math.sin(a) * r - Math.cos(a) * r); sink.patch(a0, a1, a1.add(0, 4, 0), a0.add(0, 4, 0), 0x7ADEF4, 0.075f); sink.accent(a0, a0.add(0, 4, 0), 0.1, 0.9f, CYAN); sink.accent(a0.add(0, 4, 0), a1.add(0, 4, 0), 0.07, 0.75f, CYAN); sink.accent(a0.add(0, y, 0), a1.add(0, y, 0), 0.045, 0.5f, CYAN); }
            }
            case "light_beam_attack" -> {
                // The radius breathes by 0.015 around 0.46.
                double r = 0.46 + Math.sin(age * 0.136) * 0.015;
                // This draws 10 latitude bands by 20 longitude sectors, 200 quads in all. Each
                // quad is shaded by the dot product of its centre normal with a fixed light
                // direction, and lit never drops below 0.55. A quad facing away from the light
                // gets red 255 * 0.55, which truncates to 140.
                for (int lat = 0; lat < 10; lat++) for (int lon = 0; lon < 20; lon++) { double lon0 = lon * Math.PI / 10.0, lon1 = (lon + 1) * Math.PI / 10.0, lat0 = lat * Math.PI / 10.0, lat1 = (lat + 1) * Math.PI / 10.0; Vec3 normal = sphere((lon0 + lon1) / 2, (lat0 + lat1) / 2, 1); double lit = 0.55 + 0.45 * Math.max(0, normal.dot(new Vec3(-0.4, 0.7, 0.5).normalize())); int color = (int) (255 * lit) << 16 | (int) (238 * lit) << 8 | (int) (160 * lit); sink.patch(sphere(lon0, lat0, r), sphere(lon1, lat0, r), sphere(lon1, lat1, r), sphere(lon0, lat1, r), color, 0.9f); }
                sink.mote(Vec3.ZERO, 0.15, GOLD, 0.4f);
            }
            case "yuangang_hujie" -> {
                shell(sink, 1.0, 0xC2EDC9, 0.05f, 12, 5);
                for (int i = 0; i < 3; i++) ring(sink, new Vec3(0, 0.1 * i, 0), 1.0 - i * 0.05, t + i, 0, SILVER, 0.025);
            }
            case "yaoguang_shan" -> { sink.mote(Vec3.ZERO, 0.55, SILVER, 1); sparks(sink, t, 32, 3, 1.6, GOLD); }
            case "xue_guiyuan_shu" -> { sink.mote(new Vec3(0, 1.25, 0), 0.18, 0xFF4264, 0.8f); ring(sink, new Vec3(0, 1.2, 0), 0.45, -t, 1, 0xFF4264, 0.045); }
            case "lingzhi_bullet" -> { sink.mote(Vec3.ZERO, 0.16, GREEN, 1); ring(sink, Vec3.ZERO, 0.18, t, 2, SILVER, 0.025); }
            // Unknown ids draw nothing.
            default -> { }
        }
    }

    /**
     * These are 0xRRGGBB colours, passed the same way as the literal hex values used in the cases.
     */
    private static final int GOLD = 0xFFE19A, SILVER = 0xEFFFF0, FIRE = 0xFF703C, GREEN = 0x8AFF77, CYAN = 0x91E9FF, VIOLET = 0xD898FF;

    /**
     * As u runs from -2 to 2, x sweeps along 1.9 sin u while y and z bow with cos u. z shivers by
     * 0.08 sin t.
     */
    private static Vec3 scar(double u, double t) { return new Vec3(Math.sin(u) * 1.9, Math.cos(u) * 0.45, Math.cos(u) * 1.1 + Math.sin(t) * 0.08); }

    /**
     * The blade is a flat diamond in the XZ plane, pointing to +z at l / 2. It is widest, at plus
     * or minus w, at -l / 4 and ends at -l / 2. A centreline accent is laid over the quad.
     */
    private static void blade(SpellRibbonShapes.Sink s, Vec3 c, double w, double l, int color) {
        Vec3 a = c.add(0, 0, l * .5), b = c.add(w, 0, -l * .25), d = c.add(0, 0, -l * .5), e = c.add(-w, 0, -l * .25);
        s.patch(a, b, d, e, color, .55f); s.accent(a, d, .035, .9f, color);
    }

    /**
     * The rune has a vertical stroke from -r to 1.7r and three crossbars 2r wide at heights 0,
     * 0.6r and 1.2r. A diagonal runs from the top to (0.65r, r).
     */
    private static void rune(SpellRibbonShapes.Sink s, Vec3 c, double r, int color) {
        Vec3 top = c.add(0, r * 1.7, 0), bottom = c.add(0, -r, 0); s.accent(top, bottom, .022, .8f, color);
        for (int row = 0; row < 3; row++) { double y = row * r * .6; s.accent(c.add(-r, y, 0), c.add(r, y, 0), .02, .75f, color); }
        s.accent(top, c.add(r * .65, r, 0), .02, .7f, color);
    }

    /**
     * The ring is 32 segments of pi / 16, which make one full circle. t turns the starting angle,
     * so passing a growing t spins the ring.
     */
    private static void ring(SpellRibbonShapes.Sink s, Vec3 c, double r, double t, int axis, int color, double width) {
        for (int i = 0; i < 32; i++) { double a = t + i * Math.PI / 16, b = t + (i + 1) * Math.PI / 16;
            s.accent(c.add(circle(a, r, axis)), c.add(circle(b, r, axis)), width, .65f, color); }
    }

    /**
     * Axis 0 draws in the horizontal XZ plane, axis 1 in YZ, and any other value in XY.
     */
    private static Vec3 circle(double a, double r, int axis) {
        return axis == 0 ? new Vec3(Math.cos(a) * r, 0, Math.sin(a) * r) : axis == 1 ? new Vec3(0, Math.cos(a) * r, Math.sin(a) * r) : new Vec3(Math.cos(a) * r, Math.sin(a) * r, 0);
    }

    /**
     * Each particle's angle steps by 2.399963 per index plus t * 0.6. Its life loops once per 1 /
     * 0.13, about 7.7 units of t, and as life rises the radius grows while y climbs from -0.15 *
     * height. Alpha fades to 0 at the end, and sizes cycle through 0.025, 0.037 and 0.049.
     */
    private static void sparks(SpellRibbonShapes.Sink s, double t, int n, double spread, double height, int color) {
        for (int i = 0; i < n; i++) {
            double a = i * 2.399963 + t * .6;
            double life = ((i / (double) n) + t * .13) % 1, r = spread * life;
            s.mote(new Vec3(Math.cos(a) * r, (life - .15) * height, Math.sin(a) * r), .025 + (i % 3) * .012, color, (float) (1 - life));
        }
    }

    private static void shards(SpellRibbonShapes.Sink s, double t, int n, double radius, int color) {
        for (int i = 0; i < n; i++) {
            // Shards circle in the XY plane at 0.5 to 0.98 times radius. They are layered back
            // along -z down to -2.8, and each gets a silver trail.
            double a = t + i * 2.4, r = radius * (.5 + (i % 4) * .16);
            Vec3 c = new Vec3(Math.cos(a) * r, Math.sin(a) * r, -.4 - (i % 5) * .6);
            blade(s, c, .08 + (i % 3) * .045, .35 + (i % 4) * .15, color); s.accent(c, c.add(0, .15, -.75), .035, .5f, SILVER);
        }
    }

    /**
     * lat counts the pitch bands and lon the yaw sectors, but callers pass lon first. shell(...,
     * 8, 4) therefore gives 4 bands by 8 sectors, 32 quads.
     */
    private static void shell(SpellRibbonShapes.Sink s, double r, int color, float alpha, int lon, int lat) {
        for (int xi = 0; xi < lat; xi++) for (int yi = 0; yi < lon; yi++) {
            double y0 = yi * Math.PI * 2 / lon, y1 = (yi + 1) * Math.PI * 2 / lon, x0 = xi * Math.PI / lat, x1 = (xi + 1) * Math.PI / lat;
            s.patch(sphere(y0, x0, r), sphere(y1, x0, r), sphere(y1, x1, r), sphere(y0, x1, r), color, alpha);
        }
    }

    /**
     * Pitch is measured from the +y pole: pitch 0 gives (0, r, 0) and pi gives the bottom. Yaw
     * turns in the XZ plane.
     */
    private static Vec3 sphere(double yaw, double pitch, double r) {
        return new Vec3(Math.cos(yaw) * Math.sin(pitch) * r, Math.cos(pitch) * r, Math.sin(yaw) * Math.sin(pitch) * r);
    }
}
