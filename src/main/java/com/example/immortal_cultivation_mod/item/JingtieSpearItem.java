package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * Fine-iron spear: slower and harder hitting than a sword; QiInfusedWeapon.isSpear gives it the
 * heavy thrust.
 */
public class JingtieSpearItem extends SwordItem {
    public JingtieSpearItem(Properties properties) {
        // 5 and -2.8 are added to the iron tier's values: damage 1 + 5 + 2 = 8 and speed 4 - 2.8 =
        // 1.2. The iron sword, with 3 and -2.4, gets 6 and 1.6.
        super(Tiers.IRON, properties.attributes(SwordItem.createAttributes(Tiers.IRON, 5, -2.8F)));
    }
}
