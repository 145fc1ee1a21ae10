/*
 * Builds a JSON snapshot of the player's situation for the ring elder. It covers world and
 * weather, vital stats, cultivation data, held and worn items, active effects, visible nearby
 * living entities, the block being looked at and any recent attacker. Every list is capped (12
 * effects, 8 entities) and entity names are cleaned and cut to 80 chars, which keeps the payload
 * bounded. Every value is read when snapshot is called, and observedAtGameTick records when that
 * was.
 */
package com.example.immortal_cultivation_mod.ring;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.item.MysteriousRingItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Bounded snapshot of the player's surroundings and state for the ring elder. */
public final class RingSceneContext {
    private RingSceneContext() {
    }

    public static JsonObject snapshot(ServerPlayer player, ItemStack ring) {
        ServerLevel level = player.serverLevel();
        var data = ModAttachments.getData(player);
        JsonObject root = new JsonObject();
        root.addProperty("observedAtGameTick", level.getGameTime());
        root.addProperty("dimension", level.dimension().location().toString());
        root.addProperty("biome", level.getBiome(player.blockPosition())
                .unwrapKey()
                .map(key -> key.location().toString())
                .orElse("unknown"));
        // Day time keeps growing across days, so floorMod maps it into 0..23999 ticks of the
        // current day. Example: 30500 becomes 6500.
        root.addProperty("dayTime", Math.floorMod(level.getDayTime(), 24_000));
        // Thunder is checked first, so a thunderstorm is reported as such and not as plain rain.
        root.addProperty("weather", level.isThundering() ? "thunderstorm" : level.isRaining() ? "rain" : "clear");
        root.addProperty("rainAtPlayer", level.isRainingAt(player.blockPosition()));
        root.addProperty("skyVisible", level.canSeeSky(player.blockPosition()));
        root.addProperty("realm", data.cultivationLevel());
        root.addProperty("health", player.getHealth());
        root.addProperty("maxHealth", player.getMaxHealth());
        root.addProperty("qi", data.qi());
        root.addProperty("food", player.getFoodData().getFoodLevel());
        root.addProperty("air", player.getAirSupply());
        root.addProperty("onFire", player.isOnFire());
        root.addProperty("inWater", player.isInWater());
        root.addProperty("inLava", player.isInLava());
        root.addProperty("onGround", player.onGround());
        root.addProperty("fallDistance", player.fallDistance);
        root.addProperty("dead", !player.isAlive());
        root.addProperty("combatActive", CombatStateManager.isInCombat(player));
        root.addProperty("mainHand", item(player.getMainHandItem()));
        root.addProperty("offHand", item(player.getOffhandItem()));
        root.addProperty("groundBlock", BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(player.blockPosition().below()).getBlock()).toString());
        root.addProperty("ring", MysteriousRingItem.elderLiveRingFacts(player, ring));
        root.addProperty("knownSpells", data.knownSpells().toString());

        JsonArray effects = new JsonArray();
        // Takes the first twelve effects in the map's iteration order; they are not ranked by
        // importance.
        player.getActiveEffects().stream().limit(12).forEach(effect -> {
            JsonObject row = new JsonObject();
            row.addProperty("effect", BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).toString());
            row.addProperty("amplifier", effect.getAmplifier());
            row.addProperty("remainingTicks", effect.getDuration());
            effects.add(row);
        });
        root.add("effects", effects);

        JsonArray armor = new JsonArray();
        for (ItemStack equipped : player.getArmorSlots()) {
            armor.add(item(equipped));
        }
        root.add("armor", armor);

        JsonArray entities = new JsonArray();
        // The inflated box reaches past 24 blocks at its corners, so the predicate also applies a
        // true 24-block sphere and requires line of sight. Survivors are sorted nearest first, and
        // only eight are kept.
        level.getEntitiesOfClass(LivingEntity.class,
                        player.getBoundingBox().inflate(24.0),
                        entity -> entity != player && entity.isAlive()
                                && player.distanceToSqr(entity) <= 24.0 * 24.0
                                && player.hasLineOfSight(entity))
                .stream()
                .sorted(Comparator.comparingDouble(player::distanceToSqr))
                .limit(8)
                .forEach(entity -> {
                    JsonObject row = new JsonObject();
                    row.addProperty("type", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
                    row.addProperty("name", shortText(entity.getName().getString()));
                    // Rounds to one decimal place. Example: 5.37 becomes 53.7, rounds to 54, then
                    // becomes 5.4.
                    row.addProperty("distanceBlocks", Math.round(player.distanceTo(entity) * 10.0F) / 10.0);
                    row.addProperty("health", entity.getHealth());
                    row.addProperty("maxHealth", entity.getMaxHealth());
                    row.addProperty("potentiallyHostile", entity instanceof Enemy);
                    // True only for a Mob whose current target is this exact player.
                    row.addProperty("targetingPlayer", entity instanceof Mob mob && mob.getTarget() == player);
                    entities.add(row);
                });
        root.add("visibleEntitiesWithin24Blocks", entities);

        // Ray of 16 blocks that ignores fluids. The key is added only on a block hit, so looking
        // at air or at an entity leaves it out.
        HitResult look = player.pick(16.0D, 0.0F, false);
        if (look.getType() == HitResult.Type.BLOCK && look instanceof BlockHitResult block) {
            root.addProperty("lookedAtBlock", BuiltInRegistries.BLOCK.getKey(
                    level.getBlockState(block.getBlockPos()).getBlock()).toString());
        }
        LivingEntity attacker = player.getLastHurtByMob();
        // Reported only if the hit happened within the last 200 ticks (about ten seconds at 20
        // ticks per second).
        if (attacker != null && player.tickCount - player.getLastHurtByMobTimestamp() <= 200) {
            root.addProperty("recentAttacker", BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType()).toString());
        }
        return root;
    }

    private static String item(ItemStack stack) {
        // Empty stacks are written as "empty"; other stacks are written as their item registry id.
        return stack.isEmpty() ? "empty" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static String shortText(String text) {
        // Removes control characters and the section sign (the chat formatting marker) before
        // cutting to 80 chars, so names cannot inject formatting.
        String clean = text.replaceAll("[\\p{Cntrl}§]", "");
        return clean.substring(0, Math.min(80, clean.length()));
    }
}
