package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Invisible centre of the duanliu kongdun air dome; the client draws the dome around it for ten
 * seconds, after which it removes itself.
 */
public class DuanliuKongdunDomeEntity extends TimedMarkerEntity {
    public DuanliuKongdunDomeEntity(EntityType<? extends DuanliuKongdunDomeEntity> type, Level level) {
        // 200 ticks is the ten seconds at 20 ticks per second.
        super(type, level, 200);
    }
}
