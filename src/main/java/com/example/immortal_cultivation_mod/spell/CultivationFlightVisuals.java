/*
 * Runs on the server after each player and entity tick to decide whether a living entity is flying
 * in a way that should leave a trail, and tells the clients tracking it. Both tick handlers feed
 * into update, which keeps per-entity Motion state in a weak map, measures the distance moved
 * since the previous tick and passes it to shouldEmit, which first requires eligible. update then
 * smooths a speed value and sends a Trail payload with the color from color and a strength, where
 * 0 tells trackers to stop. An entry is created only when an entity becomes eligible and is
 * dropped once it is not.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.NpcSpellcasting;
import com.example.immortal_cultivation_mod.network.CultivationFlightPayloads;
import com.example.immortal_cultivation_mod.physics.CultivationFlightTrail;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side detection of cultivation flight that sends trail packets to tracking clients. */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CultivationFlightVisuals {
    /** Minimum player flying speed that draws a trail. */
    public static final float MIN_TRAIL_FLYING_SPEED = 0.25F;

    /**
     * Minimum per-tick travel distance that draws a trail for flyers without player abilities.
     */
    public static final double MIN_TRAIL_TRAVEL_SPEED =
        0.135 / JindanCreativeFlight.defaultFlyingSpeed();

    /**
     * Weak keys let an entity that is no longer referenced elsewhere fall out of the map, while
     * update also removes entries as soon as an entity stops being eligible.
     */
    private static final Map<LivingEntity, Motion> MOTION = new WeakHashMap<>();

    /**
     * Holds the last measured position, the dimension it was measured in, whether the previous
     * tick sent a trail, and the smoothed travel speed.
     */
    private static final class Motion {
        Vec3 previous;
        ResourceLocation dimension;
        boolean emitting;
        float speed;
    }

    private CultivationFlightVisuals() {
    }

    public static boolean eligible(LivingEntity flyer) {
        if (!flyer.isAlive() || flyer.isInvisible() || flyer.isSpectator()) {
            return false;
        }
        // The vehicle check comes before the ground check, so a rider on an airborne sword counts
        // even though the rider itself is not flying, and any other vehicle rules the rider out.
        if (flyer.getVehicle() != null) {
            // Riding only counts when the vehicle is a flying sword that is off the ground.
            return flyer.getVehicle() instanceof FlyingSwordEntity sword && !sword.onGround();
        }

        if (flyer.onGround()) {
            return false;
        }

        // Cultivation NPCs with creative flight fly without gravity.
        if (flyer instanceof PathfinderMob mob && (flyer instanceof CultivationNpc && flyer.isNoGravity()
                && NpcSpellcasting.hasCreativeFlight(mob))) {
            return true;
        }

        // Flight effects always count.
        if (flyer.hasEffect(ModEffects.YUFENG_JUE)
                || flyer.hasEffect(ModEffects.FROST_FLIGHT)) {
            return true;
        }

        if (flyer instanceof Player player) {
            Abilities abilities = player.getAbilities();
            // Creative players never count even while flying; others need both mayfly and flying
            // set.
            return !player.isCreative() && abilities.mayfly && abilities.flying;
        }

        // Flying undead need no gravity and at least the 飞僵 rank.
        return flyer.isNoGravity() && UndeadControl.hasUndeadPowers(flyer)
            && UndeadControl.isAtLeastRank(flyer, "飞僵");
    }

    /**
     * Decides whether a trail is drawn, given the distance moved since the previous tick.
     */
    public static boolean shouldEmit(LivingEntity flyer, double horizontalTravelPerTick) {
        // NaN, negative, or a jump of more than 10 blocks in one tick draws nothing, so a large
        // position change is not shown as a streak.
        if (!eligible(flyer) || !Double.isFinite(horizontalTravelPerTick)
                || horizontalTravelPerTick < 0.0D || horizontalTravelPerTick > 10.0D) {
            return false;
        }
        // Eligible cultivation NPCs always draw a trail.
        if (flyer instanceof CultivationNpc) {
            // This comes before the 0.05 threshold, so an eligible NPC hovering in place still
            // draws.
            return true;
        }
        // Ignore near-stationary movement.
        if (horizontalTravelPerTick < 0.05D) {
            return false;
        }
        // Flying players are judged by their flying-speed setting, not by distance moved; the
        // 1.0E-6 slack lets a speed of exactly 0.25 pass despite float rounding.
        if (flyer instanceof Player player && player.getAbilities().flying) {
            float speed = player.getAbilities().getFlyingSpeed();
            return Float.isFinite(speed) && speed + 1.0E-6F >= MIN_TRAIL_FLYING_SPEED;
        }
        return horizontalTravelPerTick + 1.0E-6D >= MIN_TRAIL_TRAVEL_SPEED;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(PlayerTickEvent.Post event) {
        // Client-side player ticks are ignored, so only the server sends packets.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        update(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tickMob(EntityTickEvent.Post event) {
        // Players are skipped here and handled by the player tick handler, so each player is
        // updated once per tick.
        if (event.getEntity().level().isClientSide
                || !(event.getEntity() instanceof LivingEntity living)
                || living instanceof Player) {
            return;
        }
        update(living);
    }

    private static void update(LivingEntity flyer) {
        boolean flying = eligible(flyer);
        Motion m = MOTION.get(flyer);
        // Entities with no entry that are not flying cost only the eligible check and a map
        // lookup.
        if (m == null) {
            if (!flying) {
                return;
            }
            m = new Motion();
            MOTION.put(flyer, m);
        }

        ResourceLocation dimension = flyer.level().dimension().location();
        // A fresh entry has a null dimension, so this branch also initialises it on its first
        // update.
        if (!dimension.equals(m.dimension)) {
            // Reset on a dimension change so no speed is measured across it.
            m.previous = null;
            m.emitting = false;
            m.speed = 0.0F;
            m.dimension = dimension;
        }

        Vec3 position = flyer.position();
        // Right after creation or a dimension reset the distance is 0, so a non-NPC flyer cannot
        // emit until its second tick.
        double travelled = m.previous == null ? 0.0 : position.distanceTo(m.previous);
        m.previous = position;

        boolean active = shouldEmit(flyer, travelled);
        float speed = (active ? (float) travelled : 0.0F);
        // Exponential smoothing with factor 0.35: from 0 with a steady 1.0 blocks per tick it
        // reads 0.35, then 0.5775; inactive ticks pull it back toward 0.
        m.speed += (speed - m.speed) * 0.35F;

        if (active) {
            // Send on start and then every fourth tick so newly tracking clients pick up the trail.
            if (!m.emitting || flyer.tickCount % 4 == 0) {
                int color = color(flyer);
                // Opacity grows with smoothed speed: speed 0.35 gives 0.825, and the 1.7 cap is
                // reached at speed 2.1.
                float alpha = Mth.clamp(0.65F + m.speed * 0.5F, 0.65F, 1.7F);
                send(flyer, color, alpha);
            }
        } else if (m.emitting) {
            // Tell trackers to stop drawing.
            send(flyer, color(flyer), 0.0F);
        }
        m.emitting = active;

        // Removal comes after the stop packet, so an entity that lands still tells trackers to
        // stop; an eligible but slow flyer keeps its entry and smoothed speed.
        if (!flying) {
            MOTION.remove(flyer);
        }
    }

    /**
     * Precedence is frost flight first, then the flyer's spirit roots, then its cultivation
     * method's element; undead without roots or method use the 暗 color.
     */
    public static int color(LivingEntity flyer) {
        // Frost flight always draws an ice trail.
        if (flyer.hasEffect(ModEffects.FROST_FLIGHT)) {
            return CultivationFlightTrail.color("冰");
        }
        List<String> roots = List.of();
        String methodId = "";
        if (flyer instanceof Player player) {
            var data = ModAttachments.getData(player);
            roots = data.spiritRoots();
            methodId = data.activeCultivationMethod();
        } else if (flyer instanceof PathfinderMob npc
                && flyer instanceof CultivationNpc cultivationNpc) {
            roots = NpcProfile.spiritRootIds(npc, cultivationNpc.npcArchetype());
            methodId = NpcProfile.methodId(npc, cultivationNpc.npcArchetype());
        } else if (UndeadControl.hasUndeadPowers(flyer)) {
            return CultivationFlightTrail.color("暗");
        }

        // Takes the first root other than 无灵根; an empty list or only 无灵根 leaves the element empty.
        String element = roots.stream()
            .filter(root -> !root.equals("无灵根")).findFirst().orElse("");
        // With no usable root, the element of the active cultivation method is used; if that is
        // unknown, the empty element is passed on as is.
        if (element.isBlank()) {
            CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
            if (method != null) {
                element = method.element();
            }
        }
        return CultivationFlightTrail.color(element);
    }

    private static void send(LivingEntity flyer, int color, float strength) {
        // The payload carries the dimension, network id and UUID, and the flyer itself also
        // receives it when it is a player.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(flyer,
            new CultivationFlightPayloads.Trail(
                flyer.level().dimension().location(), flyer.getId(), flyer.getUUID(),
                color, strength));
    }
}
