/*
 * Shows raindrops hanging in the air where realm pressure is present, on the client only. Each
 * tick it resets the drops when the level changes, then steps every drop through
 * PressureRainMotion. A drop is held wherever pressure exceeds a small threshold while it rains.
 * The tick then culls expired drops and spawns new ones near the camera, up to a limit set by the
 * particle option. After particles are rendered, each drop is drawn as a short vertical ribbon
 * interpolated between its last two positions. The static DROPS and world are shared by these
 * handlers and cleared on logout.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.PressureRainMotion;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class PressureSuspendedRain {
    private static final List<Drop> DROPS = new ArrayList<>();
    private static ClientLevel world;

    private PressureSuspendedRain() {
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        DROPS.clear();
        world = null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A reference comparison catches joining, dimension changes and leaving; drops from the
        // old level are discarded.
        if (world != mc.level) {
            DROPS.clear();
            world = mc.level;
        }
        if (world == null || mc.player == null || mc.isPaused()) {
            return;
        }
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        boolean raining = world.getRainLevel(1.0f) > 0.05f;
        for (Drop drop : DROPS) {
            // Saves the old position before stepping, so render can interpolate between ticks.
            drop.previous = drop.position;
            drop.held = raining && RealmPressureClient.strengthAt(drop.position) > 0.001f;
            PressureRainMotion.Step next = PressureRainMotion.advance(drop.position, drop.velocity, drop.held);
            drop.position = next.position();
            drop.velocity = next.velocity();
            drop.age++;
            // released counts consecutive ticks spent falling and resets whenever the drop is held
            // again.
            if (drop.held) {
                drop.released = 0;
            } else {
                drop.released++;
            }
        }
        // Culls drops older than 220 ticks, falling for more than 24 ticks, over 24 blocks from
        // the camera, in an unloaded chunk, or inside a block with a collision shape.
        DROPS.removeIf(drop -> drop.age > 220
            || drop.released > 24
            || drop.position.distanceToSqr(camera) > 24.0 * 24.0
            || !world.hasChunkAt(BlockPos.containing(drop.position))
            || !world.getBlockState(BlockPos.containing(drop.position))
                .getCollisionShape(world, BlockPos.containing(drop.position)).isEmpty());
        if (!raining) {
            return;
        }
        // The drop cap follows the particle setting: 64, 144, or 320 for all other values.
        int limit = switch ((ParticleStatus) mc.options.particles().get()) {
            case MINIMAL -> 64;
            case DECREASED -> 144;
            default -> 320;
        };
        // At most 20 spawn tries per tick, in a box 26 blocks wide around the camera and from 4
        // below to 8 above it.
        for (int attempt = 0; attempt < 20 && DROPS.size() < limit; attempt++) {
            Vec3 position = camera.add(
                (world.random.nextDouble() - 0.5) * 26.0,
                world.random.nextDouble() * 12.0 - 4.0,
                (world.random.nextDouble() - 0.5) * 26.0
            );
            BlockPos pos = BlockPos.containing(position);
            // Spawns only where the chunk is loaded, pressure is above 0.001, the sky is visible,
            // the block is empty and the biome rains there.
            if (world.hasChunkAt(pos)
                && !(RealmPressureClient.strengthAt(position) <= 0.001f)
                && world.canSeeSky(pos)
                && world.isEmptyBlock(pos)
                && world.getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN) {
                DROPS.add(new Drop(position));
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only at the after-particles stage, for the current level, and never during a
        // shader pack's shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
            || world == null
            || world != Minecraft.getInstance().level
            || DROPS.isEmpty()
            || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(FilamentVfx.TYPE);
        Matrix4f matrix = event.getPoseStack().last().pose();
        Vec3 camera = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (Drop drop : DROPS) {
            Vec3 position = drop.previous.lerp(drop.position, partial);
            // Fades in over the first 8 ticks and out as released nears 24, capped at 0.38. Age 4
            // with released 0 gives 0.5 × 1 × 0.38 = 0.19.
            float alpha = (float) (Math.min(1.0, drop.age / 8.0)
                * Math.min(1.0, (24 - drop.released) / 8.0) * 0.38);
            // Held drops are short, wider dots. Falling drops stretch with speed; velocity 1 gives
            // 0.13 + 0.18 = 0.31.
            double length = drop.held ? 0.045 : 0.13 + Math.abs(drop.velocity) * 0.18;
            FilamentVfx.ribbon(out, matrix, position,
                position.add(0.0, -length, 0.0), camera,
                drop.held ? 0.022 : 0.011,
                0.50f, 0.60f, 0.68f, alpha, alpha * 0.70f);
        }
        // Flushes this render type right away, so the drops are drawn in this stage.
        buffers.endBatch(FilamentVfx.TYPE);
    }

    /**
     * New drops start held, with previous equal to position so their first frame draws no streak.
     */
    private static final class Drop {
        Vec3 position;
        Vec3 previous;
        double velocity;
        int age;
        int released;
        boolean held;

        Drop(Vec3 position) {
            this.previous = position;
            this.position = position;
            this.held = true;
        }
    }

}
