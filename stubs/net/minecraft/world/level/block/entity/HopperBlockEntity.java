// Stand-in for Minecraft's HopperBlockEntity: only what this project calls, with plain behaviour.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;

public class HopperBlockEntity {
    /**
     * Always false in this stub; Minecraft moves the item into the container.
     */
    public static boolean addItem(Container container, ItemEntity item) { return false; }
}
