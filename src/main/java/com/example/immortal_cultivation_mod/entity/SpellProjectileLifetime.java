/*
 * Gives this mod's projectile entities a maximum lifetime and enforces it on the server. Before
 * each entity tick, beforeTick calls expire, which stores a deadline in the entity's persistent
 * data the first time it sees the entity. Once game time reaches that deadline, expire discards
 * the entity and the tick is cancelled.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Server-side fallback lifetime for custom spell projectiles.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpellProjectileLifetime {
    private static final String DEADLINE = "ImmortalSpellExpiry";

    private SpellProjectileLifetime() {}

    /**
     * Returns 0, meaning no limit, for non-projectiles, other namespaces and unmatched types.
     * Light beams and Xinliao fireballs get 600 ticks, and ids ending in "_projectile" or the
     * listed types get 200 ticks.
     */
    public static int maximumTicks(Entity entity) {
        if (!(entity instanceof Projectile)) return 0;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (!id.getNamespace().equals("immortal_cultivation_mod")) return 0;
        if (entity instanceof LightBeamProjectileEntity
                || entity instanceof XinliaoFireballEntity) {
            return 30 * 20;
        }
        return id.getPath().endsWith("_projectile")
                || entity instanceof CrimsonFlameFireballEntity
                || entity instanceof TianyunFenchengMeteorEntity
                || entity instanceof PetalTechniqueEntity ? 10 * 20 : 0;
    }

    public static boolean expire(Entity entity) {
        if (entity.level().isClientSide || entity.isRemoved()) return false;
        int duration = maximumTicks(entity);
        if (duration == 0) return false;
        CompoundTag data = entity.getPersistentData();
        long now = entity.level().getGameTime();
        // The deadline is set once and counts the ticks already lived; for example, a limit of 200
        // with tickCount 50 at time 1000 gives 1150.
        if (!data.contains(DEADLINE)) {
            data.putLong(DEADLINE, now + Math.max(0, duration - entity.tickCount));
        }
        if (now < data.getLong(DEADLINE)) return false;
        entity.discard();
        return true;
    }

    @SubscribeEvent
    public static void beforeTick(EntityTickEvent.Pre event) {
        // Cancelling stops the discarded entity's tick from running.
        if (expire(event.getEntity())) event.setCanceled(true);
    }
}
