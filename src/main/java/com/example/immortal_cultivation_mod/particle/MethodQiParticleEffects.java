/*
 * Shows elemental qi particles around a player who spends qi, as a short burst of pulses rather
 * than a single puff. emit fires the first pulse at once and records a per-player PendingEmission
 * in the shared PENDING map. tick must then run for that player every server tick to fire the
 * remaining pulses at the set interval and drop the entry when it is done. Visibility needs both
 * the server config switch and a per-player flag in persistent data that counts as on when absent.
 * The same element-to-particle mapping is offered to other code as resolved particle type lists.
 */
package com.example.immortal_cultivation_mod.particle;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.ModServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class MethodQiParticleEffects {
    /**
     * Key in the player's persistent NBT; when it is absent, particles count as enabled.
     */
    private static final String SHOW_QI_USE_PARTICLES_KEY = "immortal_cultivation_mod:show_qi_use_particles";
    private static final int PULSE_INTERVAL_TICKS = 2;
    /**
     * With an interval of 2, one qi use gives pulses at ticks t, t+2 and t+4.
     */
    private static final int PULSES_PER_QI_USE = 3;
    /**
     * Holds at most one burst per player UUID. An entry is removed when its pulses run out, the
     * player is dead at a due pulse, or particles are turned off for that player.
     */
    private static final Map<UUID, PendingEmission> PENDING = new HashMap<>();

    private MethodQiParticleEffects() {
    }

    public static void emit(ServerPlayer player, String methodId, int qiSpent) {
        // When particles are off, any burst already queued is cancelled too.
        if (!showQiUseParticles(player)) {
            PENDING.remove(player.getUUID());
            return;
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        // An unknown method id or zero or negative qi produces nothing.
        if (method == null || qiSpent <= 0) {
            return;
        }
        // Blood demon methods always use the blood particle, whatever element they list.
        List<DeferredHolder<ParticleType<?>, SimpleParticleType>> particleTypes = method.bloodDemon()
                ? List.of(ModParticles.METHOD_QI_BLOOD)
                : particlesFor(method.element());
        if (particleTypes.isEmpty()) {
            return;
        }
        // The count grows with the log of qi and is clamped to 4..14. qi 1 gives 4 + floor(0.90) =
        // 4, qi 9 gives 4 + 3 = 7, qi 99 gives 10, and qi 9999 gives 16, clamped to 14.
        int countPerPulse = Mth.clamp(4 + (int) Math.floor(Math.log10(qiSpent + 1D) * 3D), 4, 14);
        PendingEmission pending = PENDING.get(player.getUUID());
        // A repeat use with the same particle list while a burst is pending merges into it. It
        // keeps the larger count and adds one pulse, capped at 3, but fires nothing now and keeps
        // the existing next tick. equals compares the holders element by element, in order.
        if (pending != null && pending.particleTypes.equals(particleTypes)) {
            pending.countPerPulse = Math.max(pending.countPerPulse, countPerPulse);
            pending.pulsesRemaining = Math.min(PULSES_PER_QI_USE, pending.pulsesRemaining + 1);
            return;
        }
        // With no pending burst, or a different particle list, the first pulse fires now and two
        // more are scheduled. This replaces any burst of another kind.
        emitPulse(player, particleTypes, countPerPulse);
        PENDING.put(player.getUUID(),
                new PendingEmission(particleTypes, countPerPulse, PULSES_PER_QI_USE - 1, player.tickCount + PULSE_INTERVAL_TICKS));
    }

    public static void tick(ServerPlayer player) {
        if (!showQiUseParticles(player)) {
            PENDING.remove(player.getUUID());
            return;
        }
        PendingEmission pending = PENDING.get(player.getUUID());
        // Returns until the scheduled tick is reached.
        if (pending == null || player.tickCount < pending.nextPulseTick) {
            return;
        }
        // A dead player or an exhausted count ends the burst without a pulse.
        if (!player.isAlive() || pending.pulsesRemaining <= 0) {
            PENDING.remove(player.getUUID());
            return;
        }
        emitPulse(player, pending.particleTypes, pending.countPerPulse);
        pending.pulsesRemaining--;
        if (pending.pulsesRemaining <= 0) {
            PENDING.remove(player.getUUID());
        } else {
            pending.nextPulseTick = player.tickCount + PULSE_INTERVAL_TICKS;
        }
    }

    /**
     * An unknown or missing active method falls back to the neutral particle. A blood demon method
     * uses blood; otherwise the method's element list applies.
     */
    public static List<SimpleParticleType> particlesForPlayer(ServerPlayer player) {
        String methodId = ModAttachments.getData(player).activeCultivationMethod();
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        List<DeferredHolder<ParticleType<?>, SimpleParticleType>> holders;
        if (method == null) {
            holders = List.of(ModParticles.METHOD_QI_NEUTRAL);
        } else if (method.bloodDemon()) {
            holders = List.of(ModParticles.METHOD_QI_BLOOD);
        } else {
            holders = particlesFor(method.element());
        }
        return resolveParticles(holders);
    }

    /**
     * Turning particles off also cancels the player's pending burst. Turning them on has no effect
     * while the server config disables them.
     */
    public static void setQiUseParticlesEnabled(ServerPlayer player, boolean enabled) {
        player.getPersistentData().putBoolean(SHOW_QI_USE_PARTICLES_KEY, enabled);
        if (!enabled) {
            PENDING.remove(player.getUUID());
        }
    }

    /**
     * The server config wins over the player's own flag.
     */
    public static boolean showQiUseParticles(ServerPlayer player) {
        if (!ModServerConfig.showQiUseParticles()) {
            return false;
        }
        return !player.getPersistentData().contains(SHOW_QI_USE_PARTICLES_KEY)
                || player.getPersistentData().getBoolean(SHOW_QI_USE_PARTICLES_KEY);
    }

    /**
     * For a player owner, elementText is ignored and the active method decides. For any other
     * owner, the text is used.
     */
    public static List<SimpleParticleType> particlesForOwner(LivingEntity owner, String elementText) {
        if (owner instanceof ServerPlayer player) {
            return particlesForPlayer(player);
        }
        return particlesForElement(elementText);
    }

    public static List<SimpleParticleType> particlesForElement(String elementText) {
        return resolveParticles(particlesFor(elementText));
    }

    /**
     * holder.get() needs the particle types to be registered already. The list returned is
     * unmodifiable.
     */
    private static List<SimpleParticleType> resolveParticles(
            List<DeferredHolder<ParticleType<?>, SimpleParticleType>> holders) {
        List<SimpleParticleType> result = new ArrayList<>();
        for (var holder : holders) {
            result.add(holder.get());
        }
        return List.copyOf(result);
    }

    /**
     * Splits total among the types, giving each at least one particle. For total 7 and three
     * types, the counts are 7/3 = 2 (5 left), then 5/2 = 2 (3 left), then the last type takes the
     * remaining 3. Particles spawn at 55% of the body height, spread 0.42 sideways and 0.42 of the
     * height vertically, with speed 0.035.
     */
    private static void emitPulse(ServerPlayer player,
            List<DeferredHolder<ParticleType<?>, SimpleParticleType>> particleTypes,
            int total) {
        // Raising the total to the list size lets every type's share stay at least 1 without the
        // remainder going negative.
        int remaining = Math.max(total, particleTypes.size());
        for (int i = 0; i < particleTypes.size(); i++) {
            int count = i == particleTypes.size() - 1 ? remaining
                    : Math.max(1, remaining / (particleTypes.size() - i));
            remaining -= count;
            player.serverLevel().sendParticles(particleTypes.get(i).get(),
                    player.getX(), player.getY() + player.getBbHeight() * 0.55, player.getZ(),
                    count, 0.42, player.getBbHeight() * 0.42, 0.42, 0.035);
        }
    }

    /**
     * "any", null, blank or "none" give the neutral particle. Other text is split on commas and
     * each trimmed name is mapped, so duplicate names keep duplicate entries and each gets its own
     * share of a pulse. Text such as "," splits into nothing and also falls back to neutral.
     */
    private static List<DeferredHolder<ParticleType<?>, SimpleParticleType>> particlesFor(String elementText) {
        if ("any".equals(elementText)) {
            return List.of(ModParticles.METHOD_QI_NEUTRAL);
        }
        if (elementText == null || elementText.isBlank() || "none".equals(elementText)) {
            return List.of(ModParticles.METHOD_QI_NEUTRAL);
        }
        List<DeferredHolder<ParticleType<?>, SimpleParticleType>> result = new ArrayList<>();
        for (String element : elementText.split(",")) {
            result.add(particleFor(element.trim()));
        }
        return result.isEmpty() ? List.of(ModParticles.METHOD_QI_NEUTRAL) : result;
    }

    /**
     * Matches names exactly; any name not listed maps to the neutral particle.
     */
    private static DeferredHolder<ParticleType<?>, SimpleParticleType> particleFor(String element) {
        return switch (element) {
            case "金" -> ModParticles.METHOD_QI_METAL;
            case "木" -> ModParticles.METHOD_QI_WOOD;
            case "水" -> ModParticles.METHOD_QI_WATER;
            case "火" -> ModParticles.METHOD_QI_FIRE;
            case "土" -> ModParticles.METHOD_QI_EARTH;
            case "雷" -> ModParticles.METHOD_QI_THUNDER;
            case "冰" -> ModParticles.METHOD_QI_ICE;
            case "风" -> ModParticles.METHOD_QI_WIND;
            case "光" -> ModParticles.METHOD_QI_LIGHT;
            case "暗" -> ModParticles.METHOD_QI_DARK;
            case "blood" -> ModParticles.METHOD_QI_BLOOD;
            default -> ModParticles.METHOD_QI_NEUTRAL;
        };
    }

    /**
     * Mutable state of one burst. particleTypes stays fixed so emit can compare it, while the
     * count, the pulses left and the next tick change as the burst merges and advances.
     */
    private static final class PendingEmission {
        private final List<DeferredHolder<ParticleType<?>, SimpleParticleType>> particleTypes;
        private int countPerPulse;
        private int pulsesRemaining;
        private int nextPulseTick;

        private PendingEmission(List<DeferredHolder<ParticleType<?>, SimpleParticleType>> particleTypes,
                int countPerPulse, int pulsesRemaining, int nextPulseTick) {
            this.particleTypes = particleTypes;
            this.countPerPulse = countPerPulse;
            this.pulsesRemaining = pulsesRemaining;
            this.nextPulseTick = nextPulseTick;
        }
    }
}
