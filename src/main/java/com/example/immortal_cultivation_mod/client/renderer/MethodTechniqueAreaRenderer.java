/*
 * Draws the client-side look of a technique area entity. Each frame, render works out a fractional
 * age in ticks and a closing fade factor, then hands off to one scene method chosen by the
 * entity's kind. Each scene mixes flat translucent emissive geometry on a white texture (discs,
 * rings, radial rays, cylinder walls, sheets and bands) with item models that are placed, tilted
 * and grown through renderVerticalModel. renderDisc builds on renderRing, and every quad vertex
 * goes through glowVertex at full brightness. Scenes that rotate into the entity's facing push and
 * pop the pose stack in pairs, so the stack is back to its incoming state before the base render
 * runs.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Stateless apart from the constant texture: every helper is static and takes the pose stack and
 * buffer it draws into, so scenes can be reordered without shared data.
 */
public final class MethodTechniqueAreaRenderer extends EntityRenderer<MethodTechniqueAreaEntity> {
    /**
     * All procedural quads sample this texture, so each quad's look comes from the colour and
     * alpha given per vertex.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "minecraft",
        "textures/misc/white.png"
    );

    public MethodTechniqueAreaRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means the base renderer draws no shadow under the area.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(
        MethodTechniqueAreaEntity entity,
        float entityYaw,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight
    ) {
        // Adding partialTick gives smooth motion between ticks. For example, tick 10 with
        // partialTick 0.25 gives age 10.25.
        float age = entity.tickCount + partialTick;
        // The fade window is 22 ticks for HANYUAN_DOMAIN and 10 for the rest. With visualDuration
        // 100 and a window of 10, ending is 1 up to age 90, 0.5 at age 95 and 0 from age 100
        // onward.
        float ending = endFade(
            age,
            entity.visualDuration(),
            entity.kind() == MethodTechniqueAreaEntity.Kind.HANYUAN_DOMAIN ? 22.0F : 10.0F
        );
        // The two CHANGQING cases take no entity because their scenes depend only on age.
        switch (entity.kind()) {
            case HANYUAN_DOMAIN -> renderHanyuan(entity, age, ending, poseStack, buffer);
            case WANFENG_BURIAL -> renderWanfeng(entity, age, ending, poseStack, buffer);
            case XUANYUE_WALL -> renderWall(entity, age, ending, poseStack, buffer);
            case JINYAN_SPIKES -> renderJinyan(entity, age, ending, poseStack, buffer);
            case SHANSUO_DOMAIN -> renderShansuo(entity, age, ending, poseStack, buffer);
            case CANGYUAN_FLOOD -> renderFlood(entity, age, ending, poseStack, buffer);
            case CHANGQING_GROWTH -> renderChangqingGrowth(age, ending, poseStack, buffer);
            case CHANGQING_VINES -> renderChangqingVines(age, ending, poseStack, buffer);
        }
        // Runs after the scene. Every push made in the scene is popped by this point, so the base
        // renderer sees the original pose.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void renderJinyan(
        MethodTechniqueAreaEntity entity,
        float age,
        float ending,
        PoseStack poseStack,
        MultiBufferSource buffer
    ) {
        // appear ramps from 0 to 1 over the first 6 ticks and is then scaled down by the closing
        // fade.
        float appear = Mth.clamp(age / 6.0F, 0.0F, 1.0F) * ending;
        renderDisc(poseStack, buffer, 4.25F, 0.018F, 0.12F, 0.065F, 0.015F, 0.14F * appear, 64);
        renderRing(poseStack, buffer, 3.85F, 4.18F, 0.028F, 1.0F, 0.69F, 0.12F, 0.58F * appear, 64, age * 1.7F);
        renderRadials(poseStack, buffer, 0.35F, 3.75F, 0.032F, 0.045F, 14, age * 0.33F, 1.0F, 0.72F, 0.18F, 0.48F * appear);
        // Fourteen blades, each starting 0.62 ticks after the previous one and growing over 4
        // ticks. Blade 13 starts at age 8.06 and is full at 12.06.
        for (int blade = 0; blade < 14; blade++) {
            float growth = Mth.clamp((age - blade * 0.62F) / 4.0F, 0.0F, 1.0F) * ending;
            if (growth <= 0.01F) {
                continue;
            }
            // The fixed angular step is in radians. Combined with radii that cycle every 5 blades,
            // it scatters the blades around the centre instead of lining them up.
            float angle = blade * 2.39996F;
            // Radius cycles through 0.8, 1.52, 2.24, 2.96 and 3.68 as blade % 5 runs from 0 to 4.
            float radius = 0.8F + (blade % 5) * 0.72F;
            // Base size cycles through 0.72, 0.88 and 1.04 with blade % 3, and is multiplied by
            // growth so blades swell in.
            float scale = (0.72F + (blade % 3) * 0.16F) * growth;
            // y rises from -0.38 to 0.37 as growth goes from 0 to 1, and 57.295776 converts the
            // angle to degrees for the yaw. The seed 2300 + blade gives each blade its own
            // renderStatic seed.
            renderVerticalModel(
                ModItems.SPELL_MODEL_METAL_BLADE.toStack(),
                entity,
                poseStack,
                buffer,
                Mth.cos(angle) * radius,
                -0.38F + growth * 0.75F,
                Mth.sin(angle) * radius,
                angle * 57.295776F,
                (blade & 1) == 0 ? -8.0F : 8.0F,
                scale,
                2300 + blade
            );
        }
    }

    private static void renderWall(
        MethodTechniqueAreaEntity entity,
        float age,
        float ending,
        PoseStack poseStack,
        MultiBufferSource buffer
    ) {
        // A negative power is floored to realm 0, and fractional power rounds. For example, power
        // 1.4 gives realm 1, then width 7 columns and height 5.
        int realm = Math.max(0, Math.round(entity.power()));
        int width = 5 + realm * 2;
        int height = 4 + realm;
        float appear = Mth.clamp(age / 12.0F, 0.0F, 1.0F) * ending;
        poseStack.pushPose();
        // Turns the whole wall to the entity's facing. The matching pop at the end of the wall
        // block restores the world-aligned frame for the ground ring.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        renderWallVeins(poseStack, buffer, width * 0.52F, height, age, appear, realm);
        for (int column = 0; column < width; column++) {
            // The delay grows with distance from the middle column, so the wall rises from the
            // centre outward. With width 5, columns 0 and 4 wait 1.6 ticks and column 2 waits 0.
            float delay = Math.abs(column - (width - 1) * 0.5F) * 0.8F;
            float growth = Mth.clamp((age - delay) / 7.0F, 0.0F, 1.0F) * ending;
            if (growth <= 0.01F) {
                continue;
            }
            // Centres the columns on the origin. Width 5 puts them at x = -2, -1, 0, 1 and 2.
            float x = column - (width - 1) * 0.5F;
            renderVerticalModel(
                ModItems.SPELL_MODEL_EARTH_SPEAR.toStack(),
                entity,
                poseStack,
                buffer,
                x,
                -1.05F + growth * 1.12F,
                -0.58F,
                column * 23.0F,
                (column % 3 - 1) * 5.0F,
                (1.25F + (column % 3) * 0.14F) * growth,
                1800 + column
            );
        }
        // Side wings appear only from realm 1. Each wing is realm + 2 spears deep, running back
        // along negative z from one end of the wall.
        if (realm >= 1) {
            int wingLength = realm + 2;
            for (int sign : new int[] { -1, 1 }) {
                // edgeX is half the wall width on the left (sign -1) or right (sign +1). For width
                // 7 it is -3.5 or 3.5.
                float edgeX = sign * width * 0.5F;
                renderWallSideVeins(poseStack, buffer, edgeX, sign, wingLength, height - 1.0F, age, appear, realm);
                for (int depth = 1; depth <= wingLength; depth++) {
                    // Wing spears start after the front columns, at width * 0.38 ticks plus 0.95
                    // per step of depth. With width 7, depth 1 waits 3.61 ticks.
                    float delay = width * 0.38F + depth * 0.95F;
                    float growth = Mth.clamp((age - delay) / 7.0F, 0.0F, 1.0F) * ending;
                    if (growth <= 0.01F) {
                        continue;
                    }
                    // Spears turn 90 degrees one way or the other to face outward from their side.
                    // The seed 1900 + sign * 50 + depth keeps the left and right seeds apart.
                    renderVerticalModel(
                        ModItems.SPELL_MODEL_EARTH_SPEAR.toStack(),
                        entity,
                        poseStack,
                        buffer,
                        edgeX,
                        -0.98F + growth * 1.06F,
                        -depth,
                        sign > 0 ? 90.0F : -90.0F,
                        (depth % 3 - 1) * 5.0F,
                        (1.18F + (depth % 2) * 0.16F) * growth,
                        1900 + sign * 50 + depth
                    );
                }
            }
        }
        poseStack.popPose();
        // Drawn after the pop, so it lies flat in the entity's base frame. The ring widens from
        // radii 0.5–0.8 up to 3.3–4.0 as appear reaches 1, and its alpha drains to 0 by age 18.
        renderRing(
            poseStack,
            buffer,
            0.5F + appear * 2.8F,
            0.8F + appear * 3.2F,
            0.035F,
            0.78F,
            0.48F,
            0.08F,
            0.38F * (1.0F - Mth.clamp(age / 18.0F, 0.0F, 1.0F)) * ending,
            56,
            0.0F
        );
    }

    private static void renderShansuo(
        MethodTechniqueAreaEntity entity,
        float age,
        float ending,
        PoseStack poseStack,
        MultiBufferSource buffer
    ) {
        // Radius is 6 for power 1 or less and grows 1.5 per point above 1. Power 3 gives a radius
        // of 9.
        float radius = 6.0F + Math.max(0.0F, entity.power() - 1.0F) * 1.5F;
        float appear = Mth.clamp(age / 8.0F, 0.0F, 1.0F) * ending;
        renderDisc(poseStack, buffer, radius, 0.014F, 0.10F, 0.055F, 0.012F, 0.18F * appear, 80);
        // Four concentric rings sit at 30%, 52%, 74% and 96% of the radius, with even rings
        // spinning one way and odd rings the other. Outer rings get slightly dimmer alpha.
        for (int ring = 0; ring < 4; ring++) {
            float outer = radius * (0.30F + ring * 0.22F);
            renderRing(
                poseStack,
                buffer,
                outer - 0.08F,
                outer,
                0.025F,
                0.82F,
                0.54F,
                0.10F,
                (0.34F - ring * 0.035F) * appear,
                72,
                (ring & 1) == 0 ? age * 0.45F : -age * 0.38F
            );
        }
        renderRadials(poseStack, buffer, 0.45F, radius * 0.92F, 0.030F, 0.070F, 16, -age * 0.18F, 0.70F, 0.42F, 0.08F, 0.34F * appear);
        for (int band = 0; band < 4; band++) {
            // cycle wraps from 0 to 1 about every 28.6 ticks (1 / 0.035), and each band is offset
            // by a quarter cycle. Each band falls from y 6.85 to 0.35 and brightens from 45% to
            // full alpha on the way down.
            float cycle = Mth.frac(age * 0.035F + band * 0.25F);
            float y = 0.35F + (1.0F - cycle) * 6.5F;
            float bandRadius = radius * (0.78F - band * 0.055F);
            renderRing(poseStack, buffer, bandRadius - 0.13F, bandRadius, y, 0.88F, 0.62F, 0.16F, 0.25F * appear * (0.45F + cycle * 0.55F), 80, age * (band % 2 == 0 ? 0.8F : -0.65F));
        }
        // Unlike the ring rotations, the cylinder phase is in radians, so age * 0.01 turns it very
        // slowly.
        renderCylinder(poseStack, buffer, radius * 0.96F, 3.4F, 0.42F, 0.24F, 0.05F, 0.055F * appear, 72, age * 0.01F);
    }

    private static void renderWanfeng(
        MethodTechniqueAreaEntity entity,
        float age,
        float ending,
        PoseStack poseStack,
        MultiBufferSource buffer
    ) {
        // Scene timeline in ticks: the warning disc fades in from 0 to 14, pillars start at 10,
        // metal blooms run from 36 to 116, collapse runs from 88 to 104 and rubble fades from 106
        // to 124.
        float warning = Mth.clamp(age / 14.0F, 0.0F, 1.0F) * ending;
        // collapse and rubbleFade are not multiplied by ending, so the collapse follows age alone.
        // The closing fade still reaches pillars through growth.
        float collapse = Mth.clamp((age - 88.0F) / 16.0F, 0.0F, 1.0F);
        float rubbleFade = 1.0F - Mth.clamp((age - 106.0F) / 18.0F, 0.0F, 1.0F);
        renderDisc(poseStack, buffer, 15.0F, 0.014F, 0.055F, 0.035F, 0.018F, 0.15F * warning, 96);
        renderRing(poseStack, buffer, 14.35F, 14.9F, 0.027F, 0.78F, 0.48F, 0.08F, 0.68F * warning, 96, age * 0.45F);
        renderRadials(poseStack, buffer, 0.55F, 14.1F, 0.031F, 0.075F, 24, age * 0.16F, 0.92F, 0.57F, 0.09F, 0.50F * warning);
        // Three fracture rings pulse only before age 14, widening by up to 0.9 as gathering
        // reaches 1.
        if (age < 14.0F) {
            float gathering = Mth.clamp(age / 14.0F, 0.0F, 1.0F);
            for (int fracture = 0; fracture < 3; fracture++) {
                float outer = 3.5F + fracture * 4.65F + gathering * 0.9F;
                renderRing(poseStack, buffer, outer - 0.055F, outer, 0.038F, 0.78F, 0.45F, 0.07F, (0.24F + fracture * 0.06F) * gathering, 72, fracture % 2 == 0 ? age * 0.18F : -age * 0.14F);
            }
        }
        for (int pillar = 0; pillar < 18; pillar++) {
            // Pillar n starts at age 10 + 0.72n and grows over 9 ticks. The last pillar, 17,
            // starts at 22.24.
            float growth = Mth.clamp((age - 10.0F - pillar * 0.72F) / 9.0F, 0.0F, 1.0F) * ending;
            if (growth <= 0.01F) {
                continue;
            }
            float angle = Mth.TWO_PI * pillar / 18.0F;
            // Even pillars stand at radius 11.8 and odd ones at 13.25.
            float radius = 11.8F + (pillar & 1) * 1.45F;
            // As collapse goes from 0 to 1, each pillar slides inward to 0.85, 1.07 or 1.29
            // depending on pillar % 3.
            float currentRadius = Mth.lerp(collapse, radius, 0.85F + (pillar % 3) * 0.22F);
            // The base tilt is -6.5, 0 or 6.5 degrees, and up to 67 more degrees is added as the
            // pillars fall.
            float tilt = (pillar % 3 - 1) * 6.5F + collapse * 67.0F;
            // The model cycles with pillar % 3, and the baseScale switch below uses the same cycle
            // so each model keeps its own size.
            ItemStack mountain = switch (pillar % 3) {
                case 0 -> ModItems.SPELL_MODEL_MOUNTAIN_PILLAR.toStack();
                case 1 -> ModItems.SPELL_MODEL_MOUNTAIN_CLIFF.toStack();
                default -> ModItems.SPELL_MODEL_MOUNTAIN_SPIRE.toStack();
            };
            float baseScale = switch (pillar % 3) {
                case 0 -> 1.82F;
                case 1 -> 1.68F;
                default -> 1.74F;
            };
            renderVerticalModel(
                mountain,
                entity,
                poseStack,
                buffer,
                Mth.cos(angle) * currentRadius,
                -1.35F + growth * 1.55F - collapse * 0.42F,
                Mth.sin(angle) * currentRadius,
                -angle * 57.295776F + collapse * (pillar % 2 == 0 ? 12.0F : -12.0F),
                tilt,
                baseScale * growth * rubbleFade,
                4100 + pillar
            );
        }
        // The metal bloom exists only from age 36 up to, but not including, 116. metalFade ramps
        // in over 8 ticks and shares rubbleFade with the pillars.
        if (age >= 36.0F && age < 116.0F) {
            float metalFade = Mth.clamp((age - 36.0F) / 8.0F, 0.0F, 1.0F) * rubbleFade * ending;
            for (int blade = 0; blade < 54; blade++) {
                // Blade n grows from age 39 + 0.22n over 5 ticks. All 54 have started by about age
                // 50.7.
                float growth = Mth.clamp((age - 39.0F - blade * 0.22F) / 5.0F, 0.0F, 1.0F) * metalFade;
                if (growth <= 0.01F) {
                    continue;
                }
                // A small extra offset of 0, 0.075 or 0.15 rad stops blades at nearby radii from
                // lining up exactly.
                float angle = Mth.TWO_PI * blade / 54.0F + (blade % 3) * 0.075F;
                float radius = 2.2F + (blade % 9) * 1.42F;
                // Collapse pulls each blade from its ring (2.2 up to 13.56) in to between 0.25 and
                // 0.64.
                float currentRadius = Mth.lerp(collapse, radius, 0.25F + (blade % 4) * 0.13F);
                // Height steps through 0.30 to 3.58 by blade % 5 and lifts another 0.45 during
                // collapse.
                float height = 0.30F + (blade % 5) * 0.82F + collapse * 0.45F;
                ItemStack bladeModel = ModItems.SPELL_MODEL_WANFENG_METAL_BLOOM.toStack();
                renderVerticalModel(
                    bladeModel,
                    entity,
                    poseStack,
                    buffer,
                    Mth.cos(angle) * currentRadius,
                    height,
                    Mth.sin(angle) * currentRadius,
                    -angle * 57.295776F + 90.0F + collapse * blade * 13.0F,
                    28.0F + (blade % 4) * 9.0F + collapse * 18.0F,
                    (0.66F + (blade % 4) * 0.08F) * growth,
                    4700 + blade
                );
            }
        }
        // The collapse ring shrinks from radius 14.85 to 0.55 and dims as collapse rises. Its
        // inner edge is clamped at 0 once the radius falls below 0.34.
        if (age >= 88.0F) {
            float collapseRadius = Mth.lerp(collapse, 14.85F, 0.55F);
            renderRing(poseStack, buffer, Math.max(0.0F, collapseRadius - 0.34F), collapseRadius, 0.060F, 0.92F, 0.62F, 0.16F, 0.82F * (1.0F - collapse) * ending, 96, -age * 0.8F);
        }
        // A single central bloom runs from age 101 to 112. It rises over 3 ticks to scale 4.2,
        // then fades out between 106 and 112.
        if (age >= 101.0F && age <= 112.0F) {
            float rise = Mth.clamp((age - 101.0F) / 3.0F, 0.0F, 1.0F);
            float fade = 1.0F - Mth.clamp((age - 106.0F) / 6.0F, 0.0F, 1.0F);
            renderVerticalModel(
                ModItems.SPELL_MODEL_WANFENG_METAL_BLOOM.toStack(),
                entity,
                poseStack,
                buffer,
                0.0F,
                -0.25F + rise * 1.4F,
                0.0F,
                age * 8.0F,
                0.0F,
                4.2F * rise * fade,
                5250
            );
            // The flash ring grows outward with rise. Its outer radius is 0 at age 101, so
            // renderRing skips it until rise is above 0.
            renderRing(poseStack, buffer, 0.2F, 2.8F * rise, 0.09F, 1.0F, 0.78F, 0.25F, 0.78F * fade, 72, age * 2.0F);
        }
    }

    private static void renderFlood(
        MethodTechniqueAreaEntity entity,
        float age,
        float ending,
        PoseStack poseStack,
        MultiBufferSource buffer
    ) {
        // The wave appears quickly, reaching full height in 4 ticks.
        float appear = Mth.clamp(age / 4.0F, 0.0F, 1.0F) * ending;
        // Only power between 0 and 1 enlarges the wave, so any power above 1 looks the same as 1.
        float empowered = Mth.clamp(entity.power(), 0.0F, 1.0F);
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        poseStack.translate(0.0, -0.12, 0.22);
        // Only the vertical scale carries appear, so the wave grows upward from a flat shape while
        // keeping its full width and depth.
        poseStack.scale(6.45F + empowered * 0.75F, (3.75F + empowered * 0.85F) * appear, 3.25F + empowered * 0.42F);
        renderModel(ModItems.SPELL_MODEL_WAVE.toStack(), entity, poseStack, buffer, 6100);
        poseStack.popPose();
        // A second push with only the rotation keeps the large wave scale off the sheet and crest
        // bands.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        // The sheet runs from z -0.5 to 3.4 and its far edge has alpha 0, so it fades toward the
        // front.
        renderWaterSheet(poseStack, buffer, 4.7F + empowered, 3.4F, 0.06F, 0.34F, 0.72F, 0.30F * appear);
        // Three crest bands stack 0.38 apart in y from 2.9 and step forward 0.18 in z. Each higher
        // band is dimmer.
        for (int crest = 0; crest < 3; crest++) {
            float y = 2.9F + crest * 0.38F;
            renderHorizontalBand(poseStack, buffer, 4.6F + empowered * 0.55F, -0.20F + crest * 0.18F, y, 0.78F, 0.94F, 1.0F, (0.25F - crest * 0.045F) * appear);
        }
        poseStack.popPose();
    }

    private static void renderHanyuan(
        MethodTechniqueAreaEntity entity,
        float age,
        float ending,
        PoseStack poseStack,
        MultiBufferSource buffer
    ) {
        // front goes from 0 to 1 over 16 ticks, so the frontier ring sweeps out to radius 40 and
        // then holds there.
        float front = age < 16.0F ? age / 16.0F : 1.0F;
        float radius = 40.0F * Mth.clamp(front, 0.0F, 1.0F);
        float appear = Mth.clamp(age / 8.0F, 0.0F, 1.0F) * ending;
        // The 0.2 floor keeps the disc from being skipped at age 0, when radius is 0 and
        // renderRing would return early.
        renderDisc(poseStack, buffer, Math.max(0.2F, radius), 0.012F, 0.012F, 0.065F, 0.14F, 0.12F * appear, 112);
        renderRing(poseStack, buffer, Math.max(0.0F, radius - 1.0F), radius, 0.028F, 0.62F, 0.92F, 1.0F, 0.74F * appear, 112, age * 0.42F);
        // Decoration from age 14 uses ending without appear, so it shows at once and only fades
        // out at the close.
        if (age >= 14.0F) {
            renderRing(poseStack, buffer, 10.5F, 12.0F, 0.022F, 0.04F, 0.18F, 0.42F, 0.34F * ending, 88, -age * 0.12F);
            renderRing(poseStack, buffer, 21.0F, 22.2F, 0.024F, 0.07F, 0.30F, 0.62F, 0.27F * ending, 104, age * 0.10F);
            renderRadials(poseStack, buffer, 2.0F, 38.0F, 0.026F, 0.075F, 24, age * 0.035F, 0.16F, 0.52F, 0.86F, 0.24F * ending);
            // The phase is in radians, so -age * 0.002 barely turns the wall.
            renderCylinder(poseStack, buffer, 39.5F, 1.25F, 0.52F, 0.86F, 1.0F, 0.042F * ending, 112, -age * 0.002F);
            for (int spike = 0; spike < 18; spike++) {
                float angle = Mth.TWO_PI * spike / 18.0F;
                float spikeRadius = 39.0F + (spike % 3 - 1) * 0.75F;
                float scale = 1.8F + (spike % 4) * 0.52F;
                // Spikes sit at radius 38.25, 39 or 39.75 and size 1.8 to 3.36. The y offset of
                // scale * 0.22 lifts bigger spikes more, and scale * ending shrinks them away in
                // the closing fade.
                renderVerticalModel(ModItems.SPELL_MODEL_ICE_SPIKE.toStack(), entity, poseStack, buffer, Mth.cos(angle) * spikeRadius, scale * 0.22F, Mth.sin(angle) * spikeRadius, angle * 57.295776F, (spike % 3 - 1) * 7.0F, scale * ending, 7200 + spike);
            }
        }
        // In the last 22 ticks a retreat ring shrinks from radius 40 to 0. Its alpha ignores
        // ending: it is about 0.50 at each end and peaks near 1.0 when retreat is 0.5.
        if (age >= entity.visualDuration() - 22.0F) {
            float retreat = Mth.clamp((entity.visualDuration() - age) / 22.0F, 0.0F, 1.0F);
            float retreatRadius = 40.0F * retreat;
            renderRing(poseStack, buffer, Math.max(0.0F, retreatRadius - 0.85F), retreatRadius, 0.055F, 0.72F, 0.94F, 1.0F, 0.72F * (1.0F - Math.abs(retreat - 0.5F)) * 1.4F, 112, -age * 0.8F);
        }
    }

    /**
     * Draws upright glowing quads on the plane z = -0.66, behind the spears, in the wall's rotated
     * frame. The tops sway slowly with age while the bases stay fixed.
     */
    private static void renderWallVeins(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float halfWidth,
        float height,
        float age,
        float alpha,
        int realm
    ) {
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float z = -0.66F;
        // Vein count is 7 + 2 * realm, spread evenly from -halfWidth to halfWidth. Higher realms
        // also get slightly wider veins.
        int veins = 7 + realm * 2;
        for (int vein = 0; vein < veins; vein++) {
            // Math.max(1, veins - 1) keeps the fraction defined even when there is only one vein.
            float x = Mth.lerp((float) vein / Math.max(1, veins - 1), -halfWidth, halfWidth);
            float sway = Mth.sin(vein * 2.17F + age * 0.035F) * 0.28F;
            float width = 0.022F + realm * 0.005F;
            glowVertex(vertices, pose, x - width, 0.10F, z, 0.0F, 0.0F, 0.72F, 0.40F, 0.06F, alpha * 0.18F);
            glowVertex(vertices, pose, x + width, 0.10F, z, 1.0F, 0.0F, 0.72F, 0.40F, 0.06F, alpha * 0.18F);
            glowVertex(vertices, pose, x + sway + width, height * 0.92F, z, 1.0F, 1.0F, 1.0F, 0.72F, 0.13F, alpha * 0.72F);
            glowVertex(vertices, pose, x + sway - width, height * 0.92F, z, 0.0F, 1.0F, 1.0F, 0.72F, 0.13F, alpha * 0.72F);
        }
        // One horizontal seam for each whole unit below height. Height 5 gives seams near y 1 to
        // 4, each nudged by a fixed sine offset.
        for (int seam = 1; seam < height; seam++) {
            float y = seam + Mth.sin(seam * 1.91F) * 0.18F;
            float width = 0.028F;
            glowVertex(vertices, pose, -halfWidth, y - width, z, 0.0F, 0.0F, 0.62F, 0.31F, 0.04F, alpha * 0.10F);
            glowVertex(vertices, pose, halfWidth, y - width, z, 1.0F, 0.0F, 0.62F, 0.31F, 0.04F, alpha * 0.10F);
            glowVertex(vertices, pose, halfWidth, y + width, z, 1.0F, 1.0F, 0.96F, 0.66F, 0.10F, alpha * 0.42F);
            glowVertex(vertices, pose, -halfWidth, y + width, z, 0.0F, 1.0F, 0.96F, 0.66F, 0.10F, alpha * 0.42F);
        }
    }

    /**
     * Same vein and seam pattern as the front wall, drawn on the plane x = edgeX + sign * 0.61 and
     * spanning the wing depth along z.
     */
    private static void renderWallSideVeins(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float edgeX,
        int sign,
        int wingLength,
        float height,
        float age,
        float alpha,
        int realm
    ) {
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float x = edgeX + sign * 0.61F;
        // Uses at least 3 veins. Realm 1, with wing length 3, gives 7.
        int veins = Math.max(3, wingLength * 2 + realm);
        for (int vein = 0; vein < veins; vein++) {
            float fraction = (float) vein / Math.max(1, veins - 1);
            float z = Mth.lerp(fraction, -0.42F, -wingLength - 0.52F);
            float sway = Mth.sin(vein * 2.31F + age * 0.035F) * 0.24F;
            float width = 0.022F + realm * 0.004F;
            glowVertex(vertices, pose, x, 0.10F, z - width, 0.0F, 0.0F, 0.72F, 0.40F, 0.06F, alpha * 0.18F);
            glowVertex(vertices, pose, x, 0.10F, z + width, 1.0F, 0.0F, 0.72F, 0.40F, 0.06F, alpha * 0.18F);
            glowVertex(vertices, pose, x, height * 0.92F, z + sway + width, 1.0F, 1.0F, 1.0F, 0.72F, 0.13F, alpha * 0.72F);
            glowVertex(vertices, pose, x, height * 0.92F, z + sway - width, 0.0F, 1.0F, 1.0F, 0.72F, 0.13F, alpha * 0.72F);
        }
        // Each seam spans the whole wing from z -0.42 to -wingLength - 0.52, dim at its lower edge
        // and bright at its upper edge.
        for (int seam = 1; seam < height; seam++) {
            float y = seam + Mth.sin(seam * 1.73F + sign) * 0.16F;
            float width = 0.028F;
            glowVertex(vertices, pose, x, y - width, -0.42F, 0.0F, 0.0F, 0.62F, 0.31F, 0.04F, alpha * 0.10F);
            glowVertex(vertices, pose, x, y + width, -0.42F, 1.0F, 0.0F, 0.96F, 0.66F, 0.10F, alpha * 0.42F);
            glowVertex(vertices, pose, x, y + width, -wingLength - 0.52F, 1.0F, 1.0F, 0.96F, 0.66F, 0.10F, alpha * 0.42F);
            glowVertex(vertices, pose, x, y - width, -wingLength - 0.52F, 0.0F, 1.0F, 0.62F, 0.31F, 0.04F, alpha * 0.10F);
        }
    }

    /**
     * A single flat quad just above the ground, opaque at the back edge (z -0.5) and fully
     * transparent at z = length.
     */
    private static void renderWaterSheet(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float halfWidth,
        float length,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        glowVertex(vertices, pose, -halfWidth, 0.02F, -0.5F, 0.0F, 0.0F, red, green, blue, alpha);
        glowVertex(vertices, pose, halfWidth, 0.02F, -0.5F, 1.0F, 0.0F, red, green, blue, alpha);
        glowVertex(vertices, pose, halfWidth, 0.02F, length, 1.0F, 1.0F, red, green, blue, 0.0F);
        glowVertex(vertices, pose, -halfWidth, 0.02F, length, 0.0F, 1.0F, red, green, blue, 0.0F);
    }

    /**
     * An upright quad in the plane at depth z, 0.22 tall. Alpha is 0 at its bottom edge and the
     * given value at its top edge, so it reads as a lit crest.
     */
    private static void renderHorizontalBand(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float halfWidth,
        float z,
        float y,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float thickness = 0.11F;
        glowVertex(vertices, pose, -halfWidth, y - thickness, z, 0.0F, 0.0F, red, green, blue, 0.0F);
        glowVertex(vertices, pose, halfWidth, y - thickness, z, 1.0F, 0.0F, red, green, blue, 0.0F);
        glowVertex(vertices, pose, halfWidth, y + thickness, z, 1.0F, 1.0F, red, green, blue, alpha);
        glowVertex(vertices, pose, -halfWidth, y + thickness, z, 0.0F, 1.0F, red, green, blue, alpha);
    }

    /**
     * breath swings between 0.72 and 1.0 with a period of about 83.8 ticks (2π / 0.075), making
     * the rings pulse.
     */
    private static void renderChangqingGrowth(float age, float ending, PoseStack poseStack, MultiBufferSource buffer) {
        float appear = Mth.clamp(age / 10.0F, 0.0F, 1.0F) * ending;
        float breath = 0.86F + Mth.sin(age * 0.075F) * 0.14F;
        renderDisc(poseStack, buffer, 9.0F, 0.014F, 0.025F, 0.22F, 0.055F, 0.095F * appear, 88);
        for (int ring = 0; ring < 3; ring++) {
            // Each ring's radius wobbles by ±0.22 at its own rate and phase, around 3.1, 5.85 and
            // 8.6.
            float outer = 3.1F + ring * 2.75F + Mth.sin(age * (0.025F + ring * 0.006F) + ring * 1.8F) * 0.22F;
            float rotation = ring % 2 == 0 ? age * 0.16F : -age * 0.11F;
            // Ring 1 uses a different colour from rings 0 and 2, and ring brightness steps down
            // outward.
            renderRing(poseStack, buffer, outer - 0.07F, outer, 0.025F + ring * 0.003F, ring == 1 ? 0.92F : 0.17F, ring == 1 ? 0.70F : 0.76F, ring == 1 ? 0.18F : 0.22F, (0.25F - ring * 0.025F) * appear * breath, 80, rotation);
        }
        renderRadials(poseStack, buffer, 0.45F, 8.55F, 0.031F, 0.026F, 18, age * 0.045F, 0.35F, 0.90F, 0.28F, 0.24F * appear);
        renderCylinder(poseStack, buffer, 8.9F, 1.15F, 0.30F, 0.90F, 0.32F, 0.035F * appear, 88, age * 0.0015F);
    }

    private static void renderChangqingVines(float age, float ending, PoseStack poseStack, MultiBufferSource buffer) {
        float appear = Mth.clamp(age / 6.0F, 0.0F, 1.0F) * ending;
        // The outer ring tightens from radius 4.65 to 4.0 over the first 40 ticks and then holds.
        float tighten = 4.65F - Mth.clamp(age / 40.0F, 0.0F, 1.0F) * 0.65F;
        renderDisc(poseStack, buffer, 5.0F, 0.016F, 0.018F, 0.16F, 0.035F, 0.11F * appear, 72);
        renderRing(poseStack, buffer, tighten - 0.13F, tighten, 0.038F, 0.24F, 0.84F, 0.22F, 0.48F * appear, 72, -age * 0.62F);
        renderRing(poseStack, buffer, 2.4F, 2.48F, 0.045F, 0.94F, 0.71F, 0.18F, 0.31F * appear, 56, age * 0.38F);
        renderRadials(poseStack, buffer, 0.32F, 4.7F, 0.035F, 0.045F, 12, -age * 0.21F, 0.14F, 0.64F, 0.16F, 0.38F * appear);
    }

    /**
     * Returns early when the model would be too small to see, which also covers not-yet-grown
     * models passed in with growth 0.
     */
    private static void renderVerticalModel(
        ItemStack stack,
        MethodTechniqueAreaEntity entity,
        PoseStack poseStack,
        MultiBufferSource buffer,
        float x,
        float y,
        float z,
        float yaw,
        float tilt,
        float scale,
        int seed
    ) {
        if (scale <= 0.01F) {
            return;
        }
        poseStack.pushPose();
        // Transforms apply to the model in reverse order: scale first, then the X, Z and Y
        // rotations, then the translation. So tilt and yaw turn the model about its own base
        // point.
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
        // Turning -90 degrees about X maps the model's local +Z onto +Y, so that axis points up
        // before tilt and yaw are applied.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.scale(scale, scale, scale);
        renderModel(stack, entity, poseStack, buffer, seed);
        poseStack.popPose();
    }

    private static void renderModel(
        ItemStack stack,
        MethodTechniqueAreaEntity entity,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int seed
    ) {
        // Items draw in the FIXED display context at full-bright light 0xF000F0, whatever light
        // the entity has. Adding the entity id to the seed gives each entity and each model slot
        // its own renderStatic seed.
        Minecraft.getInstance().getItemRenderer().renderStatic(
            stack,
            ItemDisplayContext.FIXED,
            0xF000F0,
            OverlayTexture.NO_OVERLAY,
            poseStack,
            buffer,
            entity.level(),
            entity.getId() + seed
        );
    }

    private static void renderDisc(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float radius,
        float y,
        float red,
        float green,
        float blue,
        float alpha,
        int segments
    ) {
        // A disc is a ring whose inner radius is 0, with no rotation.
        renderRing(poseStack, buffer, 0.0F, radius, y, red, green, blue, alpha, segments, 0.0F);
    }

    private static void renderRing(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float innerRadius,
        float outerRadius,
        float y,
        float red,
        float green,
        float blue,
        float alpha,
        int segments,
        float rotationDegrees
    ) {
        // Skips rings that would be degenerate or effectively invisible, so callers may pass a
        // radius of 0 or alpha 0 freely.
        if (outerRadius <= 0.0F || alpha <= 0.001F) {
            return;
        }
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        // Converts degrees to radians. renderCylinder, by contrast, takes its phase already in
        // radians.
        float rotation = rotationDegrees * 0.017453292F;
        for (int segment = 0; segment < segments; segment++) {
            float a0 = rotation + Mth.TWO_PI * segment / segments;
            float a1 = rotation + Mth.TWO_PI * (segment + 1) / segments;
            // One quad per segment. The inner edge carries 55% of the alpha, so each ring
            // brightens toward its outer rim.
            glowVertex(vertices, pose, Mth.cos(a0) * innerRadius, y, Mth.sin(a0) * innerRadius, 0.0F, 1.0F, red, green, blue, alpha * 0.55F);
            glowVertex(vertices, pose, Mth.cos(a1) * innerRadius, y, Mth.sin(a1) * innerRadius, 1.0F, 1.0F, red, green, blue, alpha * 0.55F);
            glowVertex(vertices, pose, Mth.cos(a1) * outerRadius, y, Mth.sin(a1) * outerRadius, 1.0F, 0.0F, red, green, blue, alpha);
            glowVertex(vertices, pose, Mth.cos(a0) * outerRadius, y, Mth.sin(a0) * outerRadius, 0.0F, 0.0F, red, green, blue, alpha);
        }
    }

    private static void renderRadials(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float innerRadius,
        float outerRadius,
        float y,
        float halfWidth,
        int count,
        float rotationDegrees,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        float rotation = rotationDegrees * 0.017453292F;
        // Each ray is a strip whose half-width offset (sx, sz) is perpendicular to its direction.
        // Alpha goes from full at the inner radius to 0 at the outer end.
        for (int ray = 0; ray < count; ray++) {
            float angle = rotation + Mth.TWO_PI * ray / count;
            float dx = Mth.cos(angle);
            float dz = Mth.sin(angle);
            float sx = -dz * halfWidth;
            float sz = dx * halfWidth;
            glowVertex(vertices, pose, dx * innerRadius + sx, y, dz * innerRadius + sz, 0.0F, 0.0F, red, green, blue, alpha);
            glowVertex(vertices, pose, dx * innerRadius - sx, y, dz * innerRadius - sz, 1.0F, 0.0F, red, green, blue, alpha);
            glowVertex(vertices, pose, dx * outerRadius - sx, y, dz * outerRadius - sz, 1.0F, 1.0F, red, green, blue, 0.0F);
            glowVertex(vertices, pose, dx * outerRadius + sx, y, dz * outerRadius + sz, 0.0F, 1.0F, red, green, blue, 0.0F);
        }
    }

    private static void renderCylinder(
        PoseStack poseStack,
        MultiBufferSource buffer,
        float radius,
        float height,
        float red,
        float green,
        float blue,
        float alpha,
        int segments,
        float phase
    ) {
        // Skips cylinders that would be degenerate or effectively invisible.
        if (radius <= 0.0F || height <= 0.0F || alpha <= 0.001F) {
            return;
        }
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        for (int segment = 0; segment < segments; segment++) {
            float a0 = phase + Mth.TWO_PI * segment / segments;
            float a1 = phase + Mth.TWO_PI * (segment + 1) / segments;
            float x0 = Mth.cos(a0) * radius;
            float z0 = Mth.sin(a0) * radius;
            float x1 = Mth.cos(a1) * radius;
            float z1 = Mth.sin(a1) * radius;
            // The bottom edge has 10% of the alpha and the top edge full, so the wall glows
            // upward.
            glowVertex(vertices, pose, x0, 0.0F, z0, 0.0F, 1.0F, red, green, blue, alpha * 0.10F);
            glowVertex(vertices, pose, x1, 0.0F, z1, 1.0F, 1.0F, red, green, blue, alpha * 0.10F);
            glowVertex(vertices, pose, x1, height, z1, 1.0F, 0.0F, red, green, blue, alpha);
            glowVertex(vertices, pose, x0, height, z0, 0.0F, 0.0F, red, green, blue, alpha);
        }
    }

    private static void glowVertex(
        VertexConsumer vertices,
        Matrix4f pose,
        float x,
        float y,
        float z,
        float u,
        float v,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        // Every generated vertex gets full-bright light 0xF000F0, no overlay and an upward normal,
        // so the glow quads are unaffected by world lighting.
        vertices.addVertex(pose, x, y, z)
            .setColor(red, green, blue, alpha)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(0xF000F0)
            .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Returns 1 until duration - fadeTicks, then falls linearly to 0 at duration and stays there.
     * With duration 120 and fadeTicks 22, age 109 gives 1 - 11/22 = 0.5.
     */
    private static float endFade(float age, int duration, float fadeTicks) {
        return age < duration - fadeTicks
            ? 1.0F
            : 1.0F - Mth.clamp((age - (duration - fadeTicks)) / fadeTicks, 0.0F, 1.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(MethodTechniqueAreaEntity entity) {
        // The quads here request WHITE_TEXTURE directly and the models go through the item
        // renderer, so none of this class's drawing reads this value.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
