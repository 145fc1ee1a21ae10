package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Golden-core clone: a copy of its maker that fights the maker's foes and fades after 30 seconds.
 */
public class JindanCloneEntity extends FadingCloneEntity {
    public JindanCloneEntity(EntityType<? extends JindanCloneEntity> type, Level level) {
        // 600 ticks is 30 seconds at 20 ticks per second.
        super(type, level, 600);
    }
}
