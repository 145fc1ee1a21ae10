/*
 * Keeps the client-side state for two black-flame effects: scorched blocks that arrive in batches,
 * and entity deaths started by entity id. acceptBlockVisuals and beginDeath fill two static maps,
 * keyed by packed block position and by entity id, and stamp each entry with the level's game
 * time. onClientTick ages entries out, and it clears both maps while no level is loaded. In the
 * after-particles stage, onRenderLevel draws a tinted translucent cube, slightly oversized, over
 * each scorched block, and it emits only the faces whose neighbour does not occlude.
 * deathAppearance turns a death's age into a scale and an ARGB tint, and onGeoEntityPre applies
 * that scale to GeckoLib entities before they render.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.client.renderer.BlackFlameDeathRenderer;
import com.example.immortal_cultivation_mod.network.BlackFlamePayloads;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

import software.bernie.geckolib.event.GeoRenderEvent;

public final class BlackFlameClient {
    /**
     * The texture is sampled as plain white, so the vertex colour alone decides the shade of each
     * scorch face.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    private static final RenderType SCORCH_RENDER_TYPE = RenderType.entityTranslucent(WHITE_TEXTURE);

    /**
     * A partly scorched block that gets no refresh is dropped after this many ticks; a fully
     * scorched block is dropped after 8.
     */
    private static final int BLOCK_VISUAL_LIFETIME = 30;
    /**
     * This soft cap is enforced only when a new batch arrives, never during ticking.
     */
    private static final int MAX_BLOCK_VISUALS = 768;
    /**
     * Keys are packed block positions, which onRenderLevel decodes with BlockPos.of.
     */
    private static final Map<Long, ScorchVisual> SCORCHED_BLOCKS = new HashMap<>();
    private static final Map<Integer, DeathVisual> DEATHS = new HashMap<>();

    private BlackFlameClient() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(BlackFlameClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(BlackFlameClient::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(BlackFlameClient::onGeoEntityPre);
        NeoForge.EVENT_BUS.addListener(BlackFlameDeathRenderer::onGeoEntityPost);
    }

    /**
     * Clamps progress into 0..1. A visual for a position that is already stored replaces the old
     * one and restarts its age. The batch is ignored while no level is loaded.
     */
    public static void acceptBlockVisuals(List<BlackFlamePayloads.BlockVisual> visuals) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        long now = minecraft.level.getGameTime();
        for (BlackFlamePayloads.BlockVisual visual : visuals) {
            float progress = Mth.clamp(visual.progress(), 0.0F, 1.0F);
            SCORCHED_BLOCKS.put(visual.position(), new ScorchVisual(progress, now));
        }

        // Over the cap, entries not updated in the last 10 ticks go first. Any excess left is then
        // removed in HashMap iteration order, not by age, so entries from this same batch can be
        // removed. Example: 800 entries with 20 stale leaves 780, and 12 more are removed to reach
        // 768.
        if (SCORCHED_BLOCKS.size() > MAX_BLOCK_VISUALS) {
            SCORCHED_BLOCKS.entrySet().removeIf(entry -> now - entry.getValue().updatedAt > 10);
            int excess = SCORCHED_BLOCKS.size() - MAX_BLOCK_VISUALS;
            var iterator = SCORCHED_BLOCKS.keySet().iterator();
            while (excess-- > 0 && iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Duration is forced to at least one tick. Calling again for the same entity replaces its
     * death and restarts it.
     */
    public static void beginDeath(int entityId, int durationTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        DEATHS.put(entityId, new DeathVisual(minecraft.level.getGameTime(), Math.max(1, durationTicks)));
    }

    /**
     * Returns null when there is no level, no entity or no recorded death, or when the fractional
     * age (game time plus partialTick) falls outside 0 to duration+4.
     */
    public static DeathAppearance deathAppearance(Entity entity, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || entity == null) {
            return null;
        }
        DeathVisual visual = DEATHS.get(entity.getId());
        if (visual == null) {
            return null;
        }
        float age = minecraft.level.getGameTime() + partialTick - visual.startedAt;
        if (age < 0.0F || age > visual.durationTicks + 4.0F) {
            return null;
        }

        // Collapse stays 0 until age 6, then rises linearly to 1 at the end of the duration. The
        // divisor is at least 1, so a duration of 7 or less collapses within a tick. Example:
        // duration 26 at age 16 gives 10/20 = 0.5.
        float collapse = Mth.clamp((age - 6.0F) / Math.max(1.0F, visual.durationTicks - 6.0F), 0.0F, 1.0F);
        // Squaring eases the shrink in. Collapse 0.5 gives 1 - 0.25*0.92 = 0.77, and full collapse
        // gives 0.08.
        float scale = Mth.lerp(collapse * collapse, 1.0F, 0.08F);
        int argb;
        if (age < 2.0F) {
            // Phase one: no tint yet.
            argb = 0x00000000;
        } else if (age < 4.0F) {
            // Pale ash tint fading in.
            float ignite = (age - 2.0F) / 2.0F;
            // Alpha climbs from 220 to 236 over ages 2 to 4 and is shifted into the top byte above
            // the fixed RGB.
            int alpha = Mth.clamp(Math.round(220.0F + ignite * 16.0F), 220, 236);
            argb = (alpha << 24) | 0x00_6B_69_6E;
        } else if (age < 6.0F) {
            // Phase two: near-black char.
            float fullyCharred = (age - 4.0F) / 2.0F;
            // Alpha climbs from 232 to 246 over ages 4 to 6.
            int alpha = Mth.clamp(Math.round(232.0F + fullyCharred * 14.0F), 232, 246);
            argb = (alpha << 24) | 0x00_10_0A_16;
        } else {
            // Phase three: darkening further while the body collapses.
            int alpha = Mth.clamp(Math.round(210.0F + collapse * 38.0F), 210, 248);
            // Alpha follows collapse instead of age. It starts at 210 and reaches 248 at full
            // collapse.
            argb = (alpha << 24) | 0x00_09_04_0F;
        }
        return new DeathAppearance(age, scale, argb);
    }

    /**
     * Fully scorched blocks expire 8 ticks after their last update, and others expire after 30.
     * Deaths are kept until duration+5, one tick past the window deathAppearance still answers
     * for.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            SCORCHED_BLOCKS.clear();
            DEATHS.clear();
            return;
        }
        long now = minecraft.level.getGameTime();
        SCORCHED_BLOCKS.entrySet().removeIf(entry -> now - entry.getValue().updatedAt
                > (entry.getValue().progress >= 1.0F ? 8 : BLOCK_VISUAL_LIFETIME));
        DEATHS.entrySet().removeIf(entry -> now - entry.getValue().startedAt > entry.getValue().durationTicks + 5L);
    }

    /**
     * Returns early outside the after-particles stage, when nothing is scorched, or while
     * ShaderPackCompatibility reports a shadow pass.
     */
    private static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || SCORCHED_BLOCKS.isEmpty()
                || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer vertices = buffers.getBuffer(SCORCH_RENDER_TYPE);
        Matrix4f matrix = poseStack.last().pose();

        // Skips blocks more than 128 blocks from the camera (compared squared), blocks that are
        // now air, and blocks enclosed on all six sides.
        for (var entry : SCORCHED_BLOCKS.entrySet()) {
            BlockPos block = BlockPos.of(entry.getKey());
            double distanceSquared = block.distToCenterSqr(cameraPosition.x, cameraPosition.y, cameraPosition.z);
            if (distanceSquared > 128.0D * 128.0D) {
                continue;
            }

            ScorchVisual visual = entry.getValue();
            if (minecraft.level.getBlockState(block).isAir()) {
                continue;
            }
            // A face is drawn only where the neighbour does not occlude, so faces buried against
            // solid blocks cost nothing.
            boolean north = !minecraft.level.getBlockState(block.north()).canOcclude();
            boolean south = !minecraft.level.getBlockState(block.south()).canOcclude();
            boolean west = !minecraft.level.getBlockState(block.west()).canOcclude();
            boolean east = !minecraft.level.getBlockState(block.east()).canOcclude();
            boolean up = !minecraft.level.getBlockState(block.above()).canOcclude();
            boolean down = !minecraft.level.getBlockState(block.below()).canOcclude();
            if (!north && !south && !west && !east && !up && !down) {
                continue;
            }

            float progress = visual.progress;
            // Progress 0 gives alpha 0.10 with gray 0.62 and blue capped at 0.18. Progress 1 gives
            // alpha 0.80, red 0.018, green about 0.010 and blue about 0.054.
            float alpha = 0.10F + progress * 0.70F;
            float gray = Mth.lerp(progress, 0.62F, 0.018F);
            float red = gray;
            float green = gray * (1.0F - progress * 0.44F);
            float blue = Math.min(0.18F, gray * 1.06F + progress * 0.035F);
            // Coordinates are camera-relative to match the pose matrix. Pulling the corner out by
            // 0.002 and using size 1.004 puts every face just outside the block surface.
            float minX = (float) (block.getX() - cameraPosition.x) - 0.002F;
            float minY = (float) (block.getY() - cameraPosition.y) - 0.002F;
            float minZ = (float) (block.getZ() - cameraPosition.z) - 0.002F;
            renderCube(vertices, matrix, minX, minY, minZ, 1.004F, red, green, blue, alpha,
                    north, south, west, east, up, down);
        }

        // Flushes this render type now, so the scorch cubes are drawn within this stage.
        buffers.endBatch(SCORCH_RENDER_TYPE);
    }

    /**
     * Shrinks the entity uniformly through its pose stack, and does nothing until the scale has
     * actually dropped below about 1.
     */
    private static void onGeoEntityPre(GeoRenderEvent.Entity.Pre event) {
        DeathAppearance appearance = deathAppearance(event.getEntity(), event.getPartialTick());
        if (appearance == null || appearance.scale >= 0.999F) {
            return;
        }

        event.getPoseStack().scale(appearance.scale, appearance.scale, appearance.scale);
    }

    /**
     * Emits up to six quads of the axis-aligned cube, with one flag per face and a unit normal
     * along that face's axis.
     */
    private static void renderCube(VertexConsumer vertices, Matrix4f matrix,
                                   float x, float y, float z, float size,
                                   float red, float green, float blue, float alpha,
                                   boolean north, boolean south, boolean west, boolean east, boolean up, boolean down) {
        float x2 = x + size;
        float y2 = y + size;
        float z2 = z + size;

        if (north) {
            face(vertices, matrix, x, y, z, x2, y, z, x2, y2, z, x, y2, z, red, green, blue, alpha, 0, 0, -1);
        }
        if (south) {
            face(vertices, matrix, x2, y, z2, x, y, z2, x, y2, z2, x2, y2, z2, red, green, blue, alpha, 0, 0, 1);
        }
        if (west) {
            face(vertices, matrix, x, y, z2, x, y, z, x, y2, z, x, y2, z2, red, green, blue, alpha, -1, 0, 0);
        }
        if (east) {
            face(vertices, matrix, x2, y, z, x2, y, z2, x2, y2, z2, x2, y2, z, red, green, blue, alpha, 1, 0, 0);
        }
        if (up) {
            face(vertices, matrix, x, y2, z, x2, y2, z, x2, y2, z2, x, y2, z2, red, green, blue, alpha, 0, 1, 0);
        }
        if (down) {
            face(vertices, matrix, x, y, z2, x2, y, z2, x2, y, z, x, y, z, red, green, blue, alpha, 0, -1, 0);
        }
    }

    /**
     * The four corners get UVs (0,0), (1,0), (1,1), (0,1), so each quad covers the whole texture.
     */
    private static void face(VertexConsumer vertices, Matrix4f matrix,
                             float ax, float ay, float az,
                             float bx, float by, float bz,
                             float cx, float cy, float cz,
                             float dx, float dy, float dz,
                             float red, float green, float blue, float alpha,
                             float normalX, float normalY, float normalZ) {
        vertex(vertices, matrix, ax, ay, az, 0, 0, red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(vertices, matrix, bx, by, bz, 1, 0, red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(vertices, matrix, cx, cy, cz, 1, 1, red, green, blue, alpha, normalX, normalY, normalZ);
        vertex(vertices, matrix, dx, dy, dz, 0, 1, red, green, blue, alpha, normalX, normalY, normalZ);
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix,
                               float x, float y, float z, float u, float v,
                               float red, float green, float blue, float alpha,
                               float normalX, float normalY, float normalZ) {
        // Full-bright light and no overlay keep the scorch colour the same whatever the lighting
        // at the block.
        vertices.addVertex(matrix, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(normalX, normalY, normalZ);
    }

    /**
     * Progress is already clamped to 0..1; updatedAt is the game time of the batch that last wrote
     * it.
     */
    private record ScorchVisual(float progress, long updatedAt) {
    }

    private record DeathVisual(long startedAt, int durationTicks) {
    }

    /**
     * Age is in ticks with a fractional part. The argb value is 0 during the first two ticks and
     * otherwise carries alpha in its top byte.
     */
    public record DeathAppearance(float age, float scale, int argb) {
    }
}
