/*
 * Keeps the client's spell particle emitters, each list keyed by a preset name plus an anchor that
 * is either an entity id or a packed block position. Server payloads feed timed visuals and beam
 * marker ids through the two accept methods. Each client tick loads the presets on first use,
 * expires stale entries and scans nearby entities and stored visuals to build the set of emitter
 * keys that should exist. It creates or advances those emitters and discards every emitter whose
 * key was not kept. The render handler draws the survivors in two passes, and all shared maps are
 * cleared whenever the client level object changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.SpellEmitterPresets;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.entity.IceFxAnchorEntity;
import com.example.immortal_cultivation_mod.entity.LightBeamProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LiuguangJianyingProjectileEntity;
import com.example.immortal_cultivation_mod.network.SpellVfxPayloads;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;

/** Client owner of the native spell-emitter layers. */
@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class NativeSpellVfx {
    /**
     * Read on the first tick after startup or after reload().
     */
    private static final ResourceLocation PRESETS = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "vfx/spell_emitters.json");
    /**
     * One entry per kind and anchor, so a newer payload for the same key replaces the older one
     * and its expiry.
     */
    private static final Map<VisualKey, Visual> VISUALS = new HashMap<>();
    /**
     * Entity id mapped to the game time at which that beam marker stops counting.
     */
    private static final Map<Integer, Long> BEAMS = new HashMap<>();
    /**
     * Live emitter instances, built from preset definitions the first time a key is kept and
     * pruned at the end of every tick.
     */
    private static final Map<EmitterKey, List<OriginalSpellEmitter>> EMITTERS = new HashMap<>();
    /**
     * Null until the tick handler loads it; reload() sets it back to null to force a re-read.
     */
    private static Map<String, List<SpellEmitterPresets.Definition>> presets;
    private static ClientLevel currentLevel;

    private NativeSpellVfx() {
    }

    /**
     * The anchor holds an entity id for water shields and a packed block position for every other
     * kind.
     */
    private record VisualKey(SpellVfxPayloads.Kind kind, long anchor) {
    }

    private record Visual(SpellVfxPayloads.Visual data, long expires) {
    }

    /**
     * The entity flag keeps an entity id from colliding with a block position that packs to the
     * same long.
     */
    private record EmitterKey(String preset, long anchor, boolean entity) {
    }

    /**
     * Emitters are dropped as well, so the next tick rebuilds them from the freshly read
     * definitions.
     */
    static void reload() {
        presets = null;
        EMITTERS.clear();
    }

    /**
     * Levels are compared by reference, so a level switch (including to null) clears all three
     * maps before anything else runs. It returns false only when there is no level.
     */
    private static boolean useLevel(ClientLevel level) {
        if (level != currentLevel) {
            VISUALS.clear();
            BEAMS.clear();
            EMITTERS.clear();
            currentLevel = level;
        }
        return level != null;
    }

    public static void accept(SpellVfxPayloads.Visual payload) {
        // Pressure payloads never reach VISUALS, which is why emitterKey can reject that kind.
        if (payload.kind() == SpellVfxPayloads.Kind.PRESSURE) {
            RealmPressureClient.accept(payload);
            return;
        }

        ClientLevel level = Minecraft.getInstance().level;
        if (!useLevel(level) || !level.dimension().location().equals(payload.dimension())) {
            return;
        }
        VisualKey key = new VisualKey(
                payload.kind(),
                payload.kind() == SpellVfxPayloads.Kind.WATER_SHIELD
                        ? payload.entityId()
                        : BlockPos.containing(payload.position()).asLong()
        );
        // A zero or negative duration works as a removal message and also stops that visual's
        // running emitters.
        if (payload.duration() <= 0) {
            Visual old = VISUALS.remove(key);
            if (old != null) {
                EMITTERS.remove(emitterKey(old.data));
            }
            return;
        }
        // New keys are dropped at 2048 entries, while refreshes of keys already stored still go
        // through.
        if (VISUALS.size() >= 2048 && !VISUALS.containsKey(key)) {
            return;
        }
        // A lingbeng payload restarts its emitters from new seeds; other kinds keep their running
        // emitters across refreshes.
        if (payload.kind() == SpellVfxPayloads.Kind.LINGBENG) {
            EMITTERS.remove(emitterKey(payload));
        }
        // Durations are clamped to 1..40 ticks: duration 100 received at game time 500 expires at
        // 540.
        VISUALS.put(key, new Visual(payload, level.getGameTime() + Mth.clamp(payload.duration(), 1, 40)));
    }

    public static void accept(SpellVfxPayloads.BeamMarkers payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (!useLevel(level) || !level.dimension().location().equals(payload.dimension())) {
            return;
        }
        // Each payload replaces the whole marker set instead of merging, and beam emitters restart
        // with new seeds.
        BEAMS.clear();
        EMITTERS.keySet().removeIf(key -> key.preset.equals("beam"));
        long expires = level.getGameTime() + Mth.clamp(payload.duration(), 1, 72000);
        for (int id : payload.entityIds()) {
            BEAMS.put(id, expires);
        }
    }

    /**
     * The preset name must match a key in the presets JSON, since keep looks its definitions up by
     * that name. Water strength is clamped to 1..3, so strength 5 picks "water3".
     */
    private static EmitterKey emitterKey(SpellVfxPayloads.Visual payload) {
        String name = switch (payload.kind()) {
            case WATER_SHIELD -> "water" + Mth.clamp(payload.strength(), 1, 3);
            case PUDDLE -> "puddle";
            case PRESSURE -> throw new IllegalArgumentException("Pressure uses RealmPressureClient");
            case LINGBENG -> "lingbeng";
        };
        boolean entity = payload.kind() == SpellVfxPayloads.Kind.WATER_SHIELD;
        return new EmitterKey(name, entity ? payload.entityId() : BlockPos.containing(payload.position()).asLong(), entity);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!useLevel(mc.level) || mc.player == null || mc.isPaused()) {
            return;
        }
        // An IOException becomes an IllegalStateException, so a missing or unreadable preset file
        // fails the tick instead of running without presets.
        if (presets == null) {
            try (BufferedReader reader = mc.getResourceManager().openAsReader(PRESETS)) {
                presets = SpellEmitterPresets.read(reader);
            } catch (IOException exception) {
                throw new IllegalStateException("Unable to load native spell emitter presets", exception);
            }
        }
        long now = mc.level.getGameTime();
        VISUALS.entrySet().removeIf(entry -> entry.getValue().expires <= now);
        BEAMS.entrySet().removeIf(entry -> entry.getValue() <= now);
        // A dead local player drops all beam markers, not just the expired ones.
        if (!mc.player.isAlive()) {
            BEAMS.clear();
        }
        Set<EmitterKey> active = new HashSet<>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            // 4096 is 64 blocks squared.
            if (!entity.isAlive() || entity.distanceToSqr(mc.player) > 4096.0) {
                continue;
            }
            if (entity instanceof FireballProjectileEntity) {
                keepEntity(active, "fireball", entity);
            } else if (entity instanceof LightBeamProjectileEntity) {
                keepEntity(active, "ball", entity);
            } else if (entity instanceof LiuguangJianyingProjectileEntity
                    || entity instanceof FlyingSwordEntity sword && sword.isShot() && !sword.isStuck()) {
                keepEntity(active, "flying_sword", entity);
            } else if (entity instanceof IceFxAnchorEntity) {
                keepEntity(active, "ice1", entity);
            }
            // Checked separately from the chain above, so one entity can keep several presets at
            // once.
            if (entity instanceof LivingEntity living) {
                if (isMeditating(living)) {
                    keepEntity(active, "meditating", entity);
                }
                // Skipped for the camera entity in first person only.
                if (living.hasEffect(ModEffects.FROST_FLIGHT)
                        && (entity != mc.getCameraEntity() || !mc.options.getCameraType().isFirstPerson())) {
                    keepEntity(active, "ice2", entity);
                }
            }
        }
        for (Visual visual : VISUALS.values()) {
            SpellVfxPayloads.Visual data = visual.data;
            EmitterKey key = emitterKey(data);
            Vec3 root;
            Quaternionf rotation = new Quaternionf();
            if (data.kind() == SpellVfxPayloads.Kind.WATER_SHIELD) {
                Entity owner = mc.level.getEntity(data.entityId());
                if (owner == null || !owner.isAlive()) {
                    continue;
                }
                root = owner.getEyePosition();
                // On even owner ticks the shield's emitters are discarded, so keep rebuilds them
                // with new seeds below.
                if (owner.tickCount % 2 == 0) {
                    EMITTERS.remove(key);
                }
                // The inner value repeats every 20 ticks and is then passed through toRadians. At
                // now = 5 it gives 5π/10 ≈ 1.571, which becomes ≈ 0.0274 rad.
                float spin = (float) Math.toRadians(now * Math.PI / 10.0 % (Math.PI * 2.0));
                rotation.rotationXYZ(0.0F, spin, spin);
            } else {
                // Block visuals sit at the centre of the block containing the payload position.
                root = Vec3.atCenterOf(BlockPos.containing(data.position()));
            }
            if (root.distanceToSqr(mc.player.position()) <= 4096.0) {
                keep(active, key, root, rotation);
            }
        }
        for (int id : BEAMS.keySet()) {
            Entity entity = mc.level.getEntity(id);
            // Beams use a larger range: 16384 is 128 blocks squared.
            if (entity != null && entity.isAlive() && entity.distanceToSqr(mc.player) <= 16384.0) {
                keepEntity(active, "beam", entity);
            }
        }
        // Any emitter whose key was not kept this tick is discarded with its state.
        EMITTERS.keySet().retainAll(active);
    }

    /**
     * True only for a living entity that has the qi gathering effect, is a player shown as
     * meditating or forging, or is a cultivation NPC with a positive cultivation state.
     */
    static boolean isMeditating(LivingEntity entity) {
        return entity.isAlive()
                && (entity.hasEffect(ModEffects.QI_GATHERING)
                || entity instanceof Player player
                && (ClientData.isPlayerMeditating(entity.getUUID()) || ForgingVisualState.isForging(player))
                || entity instanceof CultivationNpc npc && npc.npcCultivationState() > 0);
    }

    private static void keepEntity(Set<EmitterKey> active, String name, Entity entity) {
        // ice2 gets a fixed yaw of −0.85 degrees. Every other preset is unrotated.
        Quaternionf rotation = "ice2".equals(name)
                ? new Quaternionf().rotationY((float) Math.toRadians(-0.85))
                : new Quaternionf();
        keep(active, new EmitterKey(name, entity.getId(), true), entity.getEyePosition(), rotation);
    }

    /**
     * Relies on tick having loaded presets first. Adding to active first means a key reached from
     * two sources ticks only once per client tick.
     */
    private static void keep(Set<EmitterKey> active, EmitterKey key, Vec3 root, Quaternionf rotation) {
        if (!active.add(key)) {
            return;
        }
        if (!key.preset.equals("meditating")) {
            // Every preset except meditating also spawns a trail accent each tick it is kept.
            SpellParticleAccents.trail(key.preset, root, Vec3.ZERO, key.anchor, 0.65);
        }
        // One emitter per preset definition, each with its own random seed drawn from the level.
        List<OriginalSpellEmitter> emitters = EMITTERS.computeIfAbsent(key, unused -> presets.get(key.preset).stream()
                .map(definition -> new OriginalSpellEmitter(definition, currentLevel.random.nextLong(), key.preset))
                .toList());
        for (OriginalSpellEmitter emitter : emitters) {
            emitter.tick(currentLevel, root, rotation);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs only after particles, and not during a shader pack's shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!useLevel(mc.level) || mc.player == null || EMITTERS.isEmpty()) {
            return;
        }
        // Meditation emitters are dropped as soon as their entity stops meditating, without
        // waiting for the next tick's prune.
        EMITTERS.keySet().removeIf(key -> {
            if (!key.preset.equals("meditating")) {
                return false;
            }
            // Meditation keys come only from keepEntity, so their anchor is an entity id that fits
            // in an int.
            Entity target = mc.level.getEntity((int) key.anchor);
            return !(target instanceof LivingEntity living) || !isMeditating(living);
        });
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Every emitter is drawn once per render type with the matching flag. endBatch flushes
        // each type before the next buffer is taken.
        for (boolean filaments : new boolean[]{false, true}) {
            RenderType type = filaments ? FilamentVfx.TYPE : OriginalSpellVfxRender.TYPE;
            VertexConsumer vertices = buffers.getBuffer(type);
            for (List<OriginalSpellEmitter> emitters : EMITTERS.values()) {
                for (OriginalSpellEmitter emitter : emitters) {
                    emitter.render(vertices, event.getPoseStack().last().pose(), event.getCamera(), partial, filaments);
                }
            }
            buffers.endBatch(type);
        }
    }
}
