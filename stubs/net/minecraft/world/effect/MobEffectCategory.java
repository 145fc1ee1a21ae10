// Stand-in for Minecraft's MobEffectCategory: only what this project calls, with plain behaviour.
package net.minecraft.world.effect;

/**
 * Carries no tooltip formatting, unlike Minecraft's enum.
 */
public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
