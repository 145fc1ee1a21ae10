// Stand-in for Minecraft's InteractionHand: only what this project calls, with plain behaviour.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
