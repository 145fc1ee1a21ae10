// Stand-in for Minecraft's DamageType: only what this project calls, with plain behaviour.
package net.minecraft.world.damagesource;

/**
 * Lacks the scaling, effects and death message fields of Minecraft's record.
 */
public record DamageType(String msgId, float exhaustion) {
}
