// Stand-in for Minecraft's ClickType: only what this project calls, with plain behaviour.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
