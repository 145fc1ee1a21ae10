package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Xuying shadow: a fleeting phantom left by the xuying art that harries the caster's foe and fades after 10 seconds.
 */
public class XuyingShadowEntity extends FadingCloneEntity {
    public XuyingShadowEntity(EntityType<? extends XuyingShadowEntity> type, Level level) {
        // 200 ticks is 10 seconds at 20 ticks per second.
        super(type, level, 200);
    }
}
