/*
 * Item whose dye color is fixed when it is constructed and read back through color().
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

/**
 * Wool strip item that remembers its dye color.
 */
public class WoolStripItem extends Item {
    private final DyeColor color;

    public WoolStripItem(Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
    }

    public DyeColor color() {
        return color;
    }
}
