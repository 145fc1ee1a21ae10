// Stand-in for Minecraft's MoverType: only what this project calls, with plain behaviour.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
