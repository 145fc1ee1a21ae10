/*
 * Single, damageable flying needle item whose melee attributes are built like a sword's.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * 飞针 — 耐久物品。
 */
public class FlyingNeedleItem extends Item {
    /** 基础伤害。 */
    public static final float BASE_DAMAGE = 4.0F;
    /** 总耐久。 */
    public static final int MAX_DURABILITY = 1000;
    /** 每次发射消耗的耐久。 */
    public static final int DURABILITY_PER_SHOT = 10;

    // 攻击属性由 createAttributes(...) 通过 Item.Properties.attributes(...) 声明
    public FlyingNeedleItem(Properties properties) {
        // 1000 durability at 10 per shot allows 100 shots. The +3 attack modifier over the wood
        // tier's zero bonus, plus the player's base 1, gives 4, matching BASE_DAMAGE.
        super(properties.stacksTo(1)
                .durability(MAX_DURABILITY)
                .attributes(SwordItem.createAttributes(Tiers.WOOD, 3.0F, -2.4F)));
    }

}
