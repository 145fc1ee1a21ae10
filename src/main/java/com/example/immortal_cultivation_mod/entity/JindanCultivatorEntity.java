package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Golden-core cultivator: the same NPC as the Qi Refining one with the jindan archetype, so its
 * profile rolls a higher realm, and stronger base stats.
 */
public class JindanCultivatorEntity extends LianqiCultivatorEntity {
    public JindanCultivatorEntity(EntityType<? extends JindanCultivatorEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // These stats are built fresh, not from the Qi Refining builder, so every attribute has to
        // be restated here.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 160.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D);
    }

    @Override
    protected double flightSpeed() {
        // 0.64 blocks per tick is about 12.8 blocks per second, against 0.48 for the Qi Refining
        // cultivator.
        return 0.64D;
    }

    @Override
    public String npcArchetype() {
        return NpcProfile.JINDAN;
    }
}
