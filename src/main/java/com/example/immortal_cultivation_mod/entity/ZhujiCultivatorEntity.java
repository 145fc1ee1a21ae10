package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Foundation cultivator: the same NPC as the Qi Refining one with the zhuji archetype, so its
 * profile rolls a higher realm, and stronger base stats.
 */
public class ZhujiCultivatorEntity extends LianqiCultivatorEntity {
    public ZhujiCultivatorEntity(EntityType<? extends ZhujiCultivatorEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Builds its own attribute set rather than extending the Qi Refining one's.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 80.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D);
    }

    @Override
    protected double flightSpeed() {
        // Faster flight than its parent class gives.
        return 0.56D;
    }

    @Override
    public String npcArchetype() {
        // The archetype decides which realm its profile rolls.
        return NpcProfile.ZHUJI;
    }
}
