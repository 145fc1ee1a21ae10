/*
 * Holds the living entity in one static slot; set stores a new value and returns the previous one,
 * so a caller can restore it afterwards.
 */
package com.example.immortal_cultivation_mod.client;

import net.minecraft.world.entity.LivingEntity;

public final class WhipRenderContext {
  private static LivingEntity holder;

  public static LivingEntity holder() {
    return holder;
  }

  public static LivingEntity set(LivingEntity entity) {
    var previous = holder;
    holder = entity;
    return previous;
  }

  private WhipRenderContext() {
  }
}
