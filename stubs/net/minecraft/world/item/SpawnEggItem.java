// Stand-in for Minecraft's SpawnEggItem: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    /**
     * This takes no entity type or colours, unlike Minecraft.
     */
    public SpawnEggItem(Properties properties) { super(properties); }
}
