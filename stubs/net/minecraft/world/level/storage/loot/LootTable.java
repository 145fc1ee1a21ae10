// Stand-in for Minecraft's LootTable: only what this project calls, with plain behaviour.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
