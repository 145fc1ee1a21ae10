/*
 * Pushes the meditation visual, as line segments and point motes, into a caller-supplied
 * SpellRibbonShapes.Sink, recomputed from the entity age on every call. emit turns age into a time
 * value and a breathing factor, then draws each curve as n segments by sampling petalPoint or
 * gatherPoint at evenly spaced parameters. No state is kept between calls.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

/** Ribbon and mote shapes drawn around a meditating entity. */
public final class MeditationVfxShapes {
  private MeditationVfxShapes() {}

  private static final int BLUE = 0x8ACDFF;
  private static final int PALE = 0xD8F6FF;

  public static void emit(double age, SpellRibbonShapes.Sink sink, int detail) {
    // Segments per curve are clamped to 12..28: detail 40 gives 28, detail 0 gives 12.
    int n = Math.max(12, Math.min(28, detail));
    double time = age / 20.0;
    // Breath goes 0 to 1 and back every 120 ticks: age 0 gives 0, age 60 gives 1.
    double breath = 0.5 - 0.5 * Math.cos(age * Math.PI / 60.0);

    // Eight slowly turning petals whose size follows the breathing cycle.
    for (int petal = 0; petal < 8; petal++) {
      double angle = petal * Math.PI / 4.0 + time * 0.025;
      Vec3 previous = petalPoint(0.0, angle, breath);
      for (int i = 1; i <= n; i++) {
        double u = i / (double) n;
        Vec3 next = petalPoint(u, angle, breath);
        sink.accent(previous, next, 0.018, (float) (0.22 + 0.12 * breath), BLUE);
        previous = next;
      }
    }

    // Four streams spiral inward, each with a bright mote at its head.
    for (int stream = 0; stream < 4; stream++) {
      double phase = stream * Math.PI / 2.0 + time * 0.12;
      // Each head cycles 0..1 every 90 ticks, and the streams are a quarter cycle apart.
      double head = (age / 90.0 + stream * 0.25) % 1.0;
      Vec3 previous = gatherPoint(Math.max(0.0, head - 0.24), phase);
      for (int i = 1; i <= n; i++) {
        double u = i / (double) n;
        // The trail covers up to 0.24 of progress behind the head: head 0.1 spans 0..0.1, head 0.5
        // spans 0.26..0.5.
        double progress = Math.max(0.0, head - 0.24) + Math.min(head, 0.24) * u;
        Vec3 next = gatherPoint(progress, phase);
        // Alpha is zero at both trail ends and when the head is at 0 or 1, so wrap-around shows no
        // jump.
        float alpha = (float) (Math.sin(u * Math.PI) * Math.sin(head * Math.PI) * 0.55);
        sink.accent(previous, next, 0.028, alpha, BLUE);
        previous = next;
      }
      sink.mote(gatherPoint(head, phase), 0.028, PALE,
          (float) Math.sin(head * Math.PI) * 0.5F);
    }

    // Twenty motes spaced by the golden angle drift inward along the gather spiral.
    for (int i = 0; i < 20; i++) {
      double progress = (age / 110.0 + i / 20.0) % 1.0;
      double angle = i * 2.39996;
      sink.mote(gatherPoint(progress, angle), 0.013 + (i % 3) * 0.004, BLUE,
          (float) Math.sin(progress * Math.PI) * 0.45F);
    }
    sink.mote(new Vec3(0.0, 0.63, 0.06), 0.08, PALE, (float) (0.12 + 0.12 * breath));
  }

  private static Vec3 petalPoint(double u, double angle, double breath) {
    // Radius is zero at u 0 and 1, so each petal leaves and returns to the centre, peaking at 1.22
    // to 1.34.
    double radius = Math.sin(u * Math.PI) * (1.22 + breath * 0.12);
    double a = angle + Math.sin(u * Math.PI * 2.0) * 0.27;
    return new Vec3(Math.cos(a) * radius,
        0.055 + Math.sin(u * Math.PI) * 0.10, Math.sin(a) * radius);
  }

  private static Vec3 gatherPoint(double u, double angle) {
    // From u 0 to 1 the radius shrinks from 2.44 to 0.14 and height climbs from 0.20 to 0.63,
    // matching the central mote's height.
    double radius = 0.14 + 2.3 * (1.0 - u) * (1.0 - u);
    double a = angle + u * 2.7;
    return new Vec3(Math.cos(a) * radius,
        0.20 + u * 0.43 + Math.sin(u * Math.PI) * 0.45,
        Math.sin(a) * radius);
  }
}
