/*
 * Scales gravity to one sixth inside the cosmic void dimension for item entities and for living
 * entities at or below a set realm, and scales their fall damage by the same factor. gravityScale
 * is the single decision point. adjustGravity and isAffected expose it to callers, and
 * onLivingFall applies it to each fall event's damage multiplier. In any other dimension every
 * entity keeps a factor of 1.0.
 */
package com.example.immortal_cultivation_mod.world;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CosmicVoidGravity {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "cosmic_void")
    );
    public static final double GRAVITY_SCALE = 1.0 / 6.0;

    private CosmicVoidGravity() {
    }

    /**
     * Zero gravity is returned untouched; otherwise it is multiplied, e.g. 0.08 inside the void
     * becomes about 0.0133.
     */
    public static double adjustGravity(Entity entity, double normalGravity) {
        if (normalGravity == 0.0) {
            return normalGravity;
        }
        return normalGravity * gravityScale(entity);
    }

    public static boolean isAffected(Entity entity) {
        return gravityScale(entity) != 1.0;
    }

    private static double gravityScale(Entity entity) {
        if (entity == null || !entity.level().dimension().equals(DIMENSION)) {
            return 1.0;
        }
        if (entity instanceof ItemEntity) {
            return GRAVITY_SCALE;
        }
        if (entity instanceof LivingEntity living) {
            return isYuanyingOrLower(living) ? GRAVITY_SCALE : 1.0;
        }
        return 1.0;
    }

    /**
     * Players compare their realm index against that of the literal realm name; every other living
     * entity, NPCs included, returns true.
     */
    public static boolean isYuanyingOrLower(LivingEntity living) {
        if (living instanceof Player player) {
            String realm = ModAttachments.getData(player).cultivationLevel();
            return CultivationLevels.getRealmIndex(realm) <= CultivationLevels.getRealmIndex("元婴");
        }
        if (living instanceof CultivationNpc) {
            return true;
        }
        return true;
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        double scale = gravityScale(event.getEntity());
        if (scale != 1.0) {
            // Multiplies the existing multiplier instead of replacing it, so other changes are
            // kept; e.g. 1.0 becomes about 0.167.
            event.setDamageMultiplier((float) (event.getDamageMultiplier() * scale));
        }
    }
}
