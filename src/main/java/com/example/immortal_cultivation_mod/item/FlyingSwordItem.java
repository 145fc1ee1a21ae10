package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * An iron-grade sword a cultivator can send flying; FlyingSwordEntity carries it when it leaves the
 * hand or the sword case.
 */
public class FlyingSwordItem extends SwordItem {
    public FlyingSwordItem(Properties properties) {
        super(Tiers.IRON, properties.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F)));
    }
}
