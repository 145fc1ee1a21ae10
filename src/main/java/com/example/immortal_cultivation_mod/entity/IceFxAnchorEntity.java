package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Invisible marker the client tracks to draw an ice impact; it removes itself after 30 ticks.
 */
public class IceFxAnchorEntity extends TimedMarkerEntity {
    public IceFxAnchorEntity(EntityType<? extends IceFxAnchorEntity> type, Level level) {
        // 30 ticks is 1.5 seconds at 20 ticks per second.
        super(type, level, 30);
    }
}
