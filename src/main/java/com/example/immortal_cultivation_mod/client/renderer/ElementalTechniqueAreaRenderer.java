/*
 * Draws an elemental technique area entity as translucent glow geometry plus an optional item
 * model. render opens a SpellGlowBuffers support scope, chosen by whether the entity carries a
 * spell, and draws the per-kind geometry first and the model stack second. renderTechniqueGeometry
 * applies the fully-charged enlargement and hands off to one animation routine per kind. Each
 * routine derives fade, pulse and spin values from the age in ticks and builds its shapes from the
 * shared ring, spoke, cylinder and helix builders. Those builders emit quads through glowVertex
 * into the consumer from SpellGlowBuffers.get, using whatever pose matrix is current when they are
 * called.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity.Kind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class ElementalTechniqueAreaRenderer extends EntityRenderer<ElementalTechniqueAreaEntity> {
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    public ElementalTechniqueAreaRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means the base renderer draws no ground shadow under the area.
        this.shadowRadius = 0.0F;
    }

    @Override
    public void render(ElementalTechniqueAreaEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // The spell flag does two jobs: it selects the SpellGlowBuffers support mode and, further
        // down, the smaller detail scale for the model.
        boolean spell = SpellRibbonRenderer.spell(entity) != null;
        // The try-with-resources closes the scope on both exits, the early return for an empty
        // model and the normal end, so the support setting never outlives this call.
        try (SpellGlowBuffers.SupportScope ignored = SpellGlowBuffers.support(spell)) {
            // Geometry is drawn before the model and outside its push/pop, so the model's
            // translation, rotation and scaling never reach the glow shapes.
            renderTechniqueGeometry(entity, partialTick, poseStack, buffer);
            ItemStack model = entity.modelStack();
            // With no model stack, only the base renderer's pass runs after the geometry.
            if (model.isEmpty()) {
                super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
                return;
            }
            poseStack.pushPose();
            // Translate first and rotate second, so the vertical offset stays vertical whatever
            // the facing; the negative yaw turns the model to match the entity's heading.
            poseStack.translate(0.0, entity.modelYOffset(partialTick), 0.0);
            poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
            if (entity.kind() == Kind.WANTENG_JIAOSHA) {
                // Adds a steady spin of 1.2 degrees per tick on top of the heading, for example
                // 120 degrees at age 100 ticks.
                poseStack.mulPose(Axis.YP.rotationDegrees((entity.tickCount + partialTick) * 1.2F));
            }
            float detailScale = spell ? 0.38F : 0.72F;
            float scale = entity.modelScale();
            float growth = entity.modelGrowth(partialTick);
            // Worked example for a fully charged DIYAN_QIANG with scale 1, growth 1 and no spell:
            // the x and z axes become 1 * 1 * 1.3 * 0.72 = 0.936 and the y axis 0.72, so the model
            // widens without getting taller.
            float modelWidth = entity.fullyCharged() && entity.kind() == Kind.DIYAN_QIANG ? 1.3F : 1.0F;
            poseStack.scale(scale * growth * modelWidth * detailScale, scale * growth * detailScale,
                    scale * growth * modelWidth * detailScale);
            // The same packed light value is passed here and in glowVertex, so the model is lit
            // exactly like the glow geometry.
            Minecraft.getInstance().getItemRenderer().renderStatic(model, ItemDisplayContext.FIXED, 15728880,
                    OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
            poseStack.popPose();
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
    }

    /**
     * Age counts ticks, with partialTick added so the animation interpolates between ticks; every
     * routine below is a pure function of this age plus a few entity values.
     */
    private static void renderTechniqueGeometry(ElementalTechniqueAreaEntity entity, float partialTick,
                                                PoseStack poseStack, MultiBufferSource buffer) {
        float age = entity.tickCount + partialTick;
        float horizontalScale = 1.0F;
        float verticalScale = 1.0F;
        if (entity.fullyCharged()) {
            // The enlargement applies only to fully charged areas. For example CANGLANG_CHONG uses
            // 9/7 ≈ 1.286, which turns a ring of radius 3.35 into about 4.31 on screen; kinds
            // without a case keep 1.0.
            float chargeScale = switch (entity.kind()) {
                case JINGJI_TUSHENG, WANTENG_JIAOSHA -> 1.20F;
                case CHIYAN_LONGJUAN, BINGZHUI_YU -> 1.25F;
                case SHANBENG_YIN -> 1.33333334F;
                case CANGLANG_CHONG -> 9.0F / 7.0F;
                case WULEI_HONGDING, TIANGUANG_GUANSHA -> 1.5F;
                case HANYU_FENGDI -> 9.0F / 7.0F;
                case TIANFENG_ZHUI -> 1.4F;
                default -> 1.0F;
            };
            horizontalScale = chargeScale;
            // CHIYAN_LONGJUAN is the only kind that also grows vertically, so the charged tornado
            // gets taller as well as wider; every other kind scales only x and z.
            if (entity.kind() == Kind.CHIYAN_LONGJUAN) {
                verticalScale = 1.25F;
            }
        }
        // The push/pop keeps the charge scale inside this method, so nothing drawn later in render
        // inherits it.
        poseStack.pushPose();
        poseStack.scale(horizontalScale, verticalScale, horizontalScale);
        // The switch has no default, so a kind without a case draws no geometry at all.
        switch (entity.kind()) {
            case JINGJI_TUSHENG -> renderThornTelegraph(age, poseStack, buffer);
            case WANTENG_JIAOSHA -> renderVineDomain(age, poseStack, buffer);
            case CHIYAN_LONGJUAN -> renderFireTornado(age, poseStack, buffer);
            case BINGZHUI_YU -> renderIceRainCloud(age, poseStack, buffer);
            case SHANBENG_YIN -> renderMountainSeal(entity, age, poseStack, buffer);
            case CANGLANG_CHONG -> renderWavePressure(entity, age, poseStack, buffer);
            case WULEI_HONGDING -> renderLightningMark(age, poseStack, buffer);
            case TIANGUANG_GUANSHA -> renderHeavenlyBeam(entity, age, poseStack, buffer);
            case HANYU_FENGDI -> renderFrozenDomain(age, poseStack, buffer);
            case TIANFENG_ZHUI -> renderWindPressure(age, poseStack, buffer);
            case DIYAN_QIANG -> renderEarthSpearTelegraph(age, poseStack, buffer);
            case JIUXIAO_FENGLEI_YU -> renderFengleiStorm(entity, age, poseStack, buffer);
        }
        poseStack.popPose();
    }

    private static void renderThornTelegraph(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // Warning falls linearly from 1 at age 0 to 0 at age 7; at age 3.5 it is 0.5 and the outer
        // ring alpha is 0.31.
        float warning = 1.0F - Mth.clamp(age / 7.0F, 0.0F, 1.0F);
        if (warning > 0.0F) {
            renderRing(poseStack, buffer, 1.18F, 1.28F, 0.025F, 0.16F, 0.78F, 0.23F, 0.62F * warning, 40, age * 2.0F);
            renderRadials(poseStack, buffer, 0.18F, 1.18F, 0.026F, 0.035F, 10, age * -1.1F, 0.08F, 0.55F, 0.12F, 0.46F * warning);
        }
        // The pulse window starts at age 6, one tick before the warning has fully faded, so the
        // two phases overlap briefly.
        if (age >= 6.0F && age < 14.0F) {
            // At age 10 the pulse is 0.5, giving radii 1.25 to 1.34 and alpha 0.20; at age 14 the
            // ring reaches 2.15 to 2.24 and fades to zero.
            float pulse = Mth.clamp((age - 6.0F) / 8.0F, 0.0F, 1.0F);
            renderRing(poseStack, buffer, 0.35F + pulse * 1.8F, 0.44F + pulse * 1.8F, 0.045F,
                    0.42F, 1.0F, 0.38F, 0.40F * (1.0F - pulse), 40, 0.0F);
        }
    }

    private static void renderVineDomain(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // Every layer fades in together over the first 10 ticks.
        float appear = Mth.clamp(age / 10.0F, 0.0F, 1.0F);
        renderDisc(poseStack, buffer, 4.95F, 0.016F, 0.04F, 0.20F, 0.035F, 0.10F * appear, 64);
        renderRing(poseStack, buffer, 4.78F, 5.00F, 0.022F, 0.18F, 0.86F, 0.20F, 0.62F * appear, 64, age * 0.7F);
        renderRing(poseStack, buffer, 2.35F, 2.46F, 0.024F, 0.08F, 0.62F, 0.12F, 0.38F * appear, 56, -age * 1.1F);
        renderRadials(poseStack, buffer, 0.35F, 4.70F, 0.025F, 0.045F, 14, age * 0.28F, 0.10F, 0.62F, 0.10F, 0.35F * appear);
        // The helix arms start at age 9 and fade in over the next 8 ticks.
        if (age >= 9.0F) {
            float active = Mth.clamp((age - 9.0F) / 8.0F, 0.0F, 1.0F);
            for (int arm = 0; arm < 6; arm++) {
                // Arm radii step by 0.45 from 0.95 to 3.20, heights cycle through 2.2, 2.85 and
                // 3.5 with arm % 3, and the 60 degree offsets spread the six arms evenly; each arm
                // turns slightly faster than the one before it.
                renderHelix(poseStack, buffer, 0.95F + arm * 0.45F, 2.2F + (arm % 3) * 0.65F,
                        1.35F, age * (1.8F + arm * 0.08F) + arm * 60.0F, 0.045F, 16,
                        0.10F, 0.74F, 0.16F, 0.28F * active);
            }
        }
    }

    private static void renderFireTornado(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // Growth scales every radius, height and alpha in this routine from 0 to full over 8
        // ticks, so the tornado rises out of a point.
        float growth = Mth.clamp(age / 8.0F, 0.0F, 1.0F);
        // The pulse swings between 0.72 and 1.0 and dims only the outer ring, the core and the
        // bands.
        float pulse = 0.86F + Mth.sin(age * 0.45F) * 0.14F;
        renderDisc(poseStack, buffer, 5.9F * growth, 0.012F, 0.42F, 0.025F, 0.008F, 0.055F * growth, 56);
        renderRing(poseStack, buffer, 5.65F * growth, 6.0F * growth, 0.022F, 1.0F, 0.12F, 0.015F, 0.42F * growth * pulse, 64, -age * 2.8F);
        renderRadials(poseStack, buffer, 1.55F * growth, 5.7F * growth, 0.026F, 0.075F, 18, age * 2.1F, 1.0F, 0.16F, 0.018F, 0.40F * growth);
        renderRing(poseStack, buffer, 1.55F * growth, 1.82F * growth, 0.030F, 1.0F, 0.10F, 0.015F, 0.65F * growth, 48, age * 4.8F);
        renderCylinder(poseStack, buffer, 0.58F * growth, 7.9F * growth, 0.18F, 0.0F, 0.0F, 0.32F * growth * pulse, 28, age * 0.02F);
        for (int arm = 0; arm < 6; arm++) {
            // A tapered helix widens from radius 0.72 at the base to 3.15 at the top; even and odd
            // arms alternate between two orange tints.
            renderTaperedHelix(poseStack, buffer, 0.72F * growth, 3.15F * growth, 8.0F * growth, 3.0F + arm * 0.35F,
                    age * (5.1F + arm * 0.18F) + arm * 60.0F, 0.13F, 38,
                    arm % 2 == 0 ? 1.0F : 0.94F, arm % 2 == 0 ? 0.20F : 0.06F, 0.012F, 0.48F * growth);
        }
        for (int band = 0; band < 4; band++) {
            // At full growth the bands sit at heights 1.15, 3.0, 4.85 and 6.7 with radii 1.05,
            // 1.63, 2.21 and 2.79, so the rings widen as they climb.
            float y = (1.15F + band * 1.85F) * growth;
            float radius = (1.05F + band * 0.58F) * growth;
            renderRingAtHeight(poseStack, buffer, radius - 0.10F, radius + 0.12F, y, 1.0F,
                    band % 2 == 0 ? 0.23F : 0.08F, 0.012F, 0.31F * growth * pulse, 44, age * (4.0F + band * 0.55F) + band * 37.0F);
        }
        renderCylinder(poseStack, buffer, 3.0F * growth, 7.8F * growth, 1.0F, 0.14F, 0.015F, 0.045F * growth, 32, -age * 0.015F);
    }

    private static void renderEarthSpearTelegraph(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // Three phases: a pulsing marker before age 7, an expanding ring from 7 to 14, and nothing
        // after 14.
        if (age < 7.0F) {
            // The alpha pulse swings between 0.15 and 0.75.
            float pulse = 0.45F + 0.30F * Mth.sin(age * 1.8F);
            renderRing(poseStack, buffer, 1.05F, 1.16F, 0.024F, 0.76F, 0.43F, 0.08F, pulse, 38, -age * 2.0F);
            renderRadials(poseStack, buffer, 0.10F, 1.02F, 0.026F, 0.035F, 9, age * 0.8F, 0.52F, 0.25F, 0.035F, 0.55F);
        } else if (age < 14.0F) {
            // Progress runs from 0 to 1 across ticks 7 to 14; the ring moves out by 1.5 and fades
            // to zero along the way.
            float progress = (age - 7.0F) / 7.0F;
            renderRing(poseStack, buffer, 0.25F + progress * 1.5F, 0.34F + progress * 1.5F, 0.045F,
                    0.85F, 0.51F, 0.10F, 0.40F * (1.0F - progress), 36, 0.0F);
        }
    }

    private static void renderMountainSeal(ElementalTechniqueAreaEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        // A fully charged seal lands at tick 40 instead of 30.
        float impactTick = entity.fullyCharged() ? 40.0F : 30.0F;
        // The floor marking fades in over impactTick minus 12 ticks, that is 28 or 18; Math.max
        // keeps the divisor at least 1 in case those numbers ever drop below 13.
        float warning = Mth.clamp(age / Math.max(1.0F, impactTick - 12.0F), 0.0F, 1.0F);
        renderDisc(poseStack, buffer, 5.9F, 0.014F, 0.11F, 0.065F, 0.018F, 0.12F * warning, 72);
        renderRing(poseStack, buffer, 5.72F, 6.0F, 0.022F, 0.82F, 0.48F, 0.08F, 0.72F * warning, 72, age * 0.55F);
        renderRing(poseStack, buffer, 4.35F, 4.48F, 0.024F, 1.0F, 0.67F, 0.16F, 0.42F * warning, 64, -age * 0.85F);
        renderRadials(poseStack, buffer, 2.5F, 5.55F, 0.025F, 0.065F, 12, age * 0.18F, 0.73F, 0.42F, 0.08F, 0.35F * warning);
        // Before impact a ring hangs at height 9.6. For the 12 ticks after impact a shockwave
        // grows from 0.9–1.2 to 7.7–8.0 while fading; after that only the floor pieces remain.
        if (age < impactTick) {
            renderRingAtHeight(poseStack, buffer, 2.7F, 2.9F, 9.6F, 0.9F, 0.55F, 0.12F,
                    0.42F, 52, -age * 1.3F);
        } else if (age < impactTick + 12.0F) {
            float impact = (age - impactTick) / 12.0F;
            renderRing(poseStack, buffer, 0.9F + impact * 6.8F, 1.2F + impact * 6.8F, 0.055F,
                    0.78F, 0.48F, 0.12F, 0.68F * (1.0F - impact), 72, 0.0F);
        }
    }

    private static void renderWavePressure(ElementalTechniqueAreaEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        float pulse = 0.55F + 0.10F * Mth.sin(age * 0.9F);
        // The outer ring is drawn before the heading rotation, so it stays centred on the entity.
        renderRing(poseStack, buffer, 2.6F, 3.35F, 0.040F, 0.10F, 0.65F, 1.0F, 0.12F * pulse, 48, age * 1.5F);
        poseStack.pushPose();
        // The remaining pieces turn with the entity's heading, the same way the model is turned in
        // render, so they sit on the side it faces.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        poseStack.translate(0.0, 0.15F, -1.25F);
        renderDisc(poseStack, buffer, 3.2F, 0.0F, 0.08F, 0.48F, 0.92F, 0.075F, 48);
        // This translate adds to the first one, so the ring ends up about 1.97 forward and 0.168
        // up; that is why it passes y 0.
        poseStack.translate(0.0, 0.018F, -0.72F);
        renderRing(poseStack, buffer, 2.25F, 3.0F, 0.0F, 0.62F, 0.90F, 1.0F, 0.16F * pulse, 48, -age * 2.0F);
        poseStack.popPose();
    }

    private static void renderLightningMark(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // Strikes land every 11 ticks at ages 16, 27, 38, 49 and 60, matching the strikes array
        // below; this counts how many have already landed.
        int completedStrikes = age >= 60.0F ? 5 : age >= 49.0F ? 4 : age >= 38.0F ? 3
                : age >= 27.0F ? 2 : age >= 16.0F ? 1 : 0;
        // Before the first strike, charge climbs from 0.45 (0.70 at age 8). After it, each strike
        // adds 0.06 to a base of 0.70, reaching exactly 1.0 after the fifth; the Math.min cap
        // guards the sum.
        float charge = age < 16.0F ? 0.45F + age / 32.0F : Math.min(1.0F, 0.70F + completedStrikes * 0.06F);
        renderRing(poseStack, buffer, 1.72F, 1.92F, 0.026F, 0.48F, 0.28F, 1.0F, charge, 52, age * 2.2F);
        renderRing(poseStack, buffer, 0.92F, 1.08F, 0.028F, 0.65F, 0.72F, 1.0F, charge * 0.72F, 40, -age * 3.0F);
        renderRadials(poseStack, buffer, 0.18F, 1.58F, 0.030F, 0.045F, 6, age * 1.4F, 0.55F, 0.38F, 1.0F, 0.48F);
        int[] strikes = {16, 27, 38, 49, 60};
        float strikeFade = 0.0F;
        // Each strike flashes for 3.5 ticks; taking the maximum means that if windows ever
        // overlapped, the brightest one would win.
        for (int strike : strikes) {
            float since = age - strike;
            if (since >= 0.0F && since < 3.5F) {
                strikeFade = Math.max(strikeFade, 1.0F - since / 3.5F);
            }
        }
        if (age < 16.0F) {
            // A thin guide column marks the target until the first strike lands.
            renderCylinder(poseStack, buffer, 0.035F, 11.0F, 0.60F, 0.78F, 1.0F, 0.60F, 10, 0.0F);
        }
        if (strikeFade > 0.0F) {
            renderCylinder(poseStack, buffer, 0.26F, 13.0F, 0.82F, 0.94F, 1.0F, 0.92F * strikeFade, 12, age * 0.10F);
            renderCylinder(poseStack, buffer, 0.58F, 12.5F, 0.32F, 0.20F, 1.0F, 0.28F * strikeFade, 16, -age * 0.08F);
        }
    }

    private static void renderIceRainCloud(float age, PoseStack poseStack, MultiBufferSource buffer) {
        float appear = Mth.clamp(age / 6.0F, 0.0F, 1.0F);
        // The cloud ring and disc float at about 6.1 above the ground ring, and all three fade in
        // over 6 ticks.
        renderRingAtHeight(poseStack, buffer, 3.55F, 4.05F, 6.1F, 0.58F, 0.90F, 1.0F, 0.34F * appear, 56, age * 0.7F);
        renderDiscAtHeight(poseStack, buffer, 3.75F, 6.08F, 0.45F, 0.78F, 1.0F, 0.075F * appear, 56);
        renderRing(poseStack, buffer, 3.75F, 4.05F, 0.025F, 0.52F, 0.88F, 1.0F, 0.28F * appear, 56, -age * 0.5F);
    }

    private static void renderFrozenDomain(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // The frozen domain fades in over 8 ticks and then stays constant, apart from the rotation
        // of its rings and spokes.
        float appear = Mth.clamp(age / 8.0F, 0.0F, 1.0F);
        renderDisc(poseStack, buffer, 6.95F, 0.014F, 0.32F, 0.74F, 1.0F, 0.105F * appear, 72);
        renderRing(poseStack, buffer, 6.78F, 7.0F, 0.022F, 0.55F, 0.91F, 1.0F, 0.62F * appear, 72, -age * 0.45F);
        renderRing(poseStack, buffer, 3.4F, 3.54F, 0.024F, 0.70F, 0.96F, 1.0F, 0.33F * appear, 60, age * 0.7F);
        renderRadials(poseStack, buffer, 0.20F, 6.55F, 0.025F, 0.035F, 18, age * 0.09F, 0.48F, 0.82F, 1.0F, 0.24F * appear);
    }

    private static void renderHeavenlyBeam(ElementalTechniqueAreaEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        // A fully charged beam warns for 30 ticks instead of 20.
        float warningTime = entity.fullyCharged() ? 30.0F : 20.0F;
        if (age < warningTime) {
            float charge = Mth.clamp(age / warningTime, 0.0F, 1.0F);
            renderRing(poseStack, buffer, 1.72F, 1.92F, 0.026F, 1.0F, 0.82F, 0.28F, 0.74F * charge, 56, age * 1.8F);
            renderRing(poseStack, buffer, 0.94F, 1.08F, 0.028F, 1.0F, 0.96F, 0.70F, 0.58F * charge, 44, -age * 2.6F);
            // During the warning, a thin column reaches up to the pair of sky rings at height 17.
            renderCylinder(poseStack, buffer, 0.032F, 24.0F, 1.0F, 0.96F, 0.72F, 0.68F * charge, 10, 0.0F);
            renderRingAtHeight(poseStack, buffer, 3.7F, 4.1F, 17.0F, 1.0F, 0.86F, 0.35F, 0.52F * charge, 64, -age * 1.1F);
            renderRingAtHeight(poseStack, buffer, 2.4F, 2.62F, 17.05F, 1.0F, 0.98F, 0.74F, 0.42F * charge, 52, age * 1.8F);
        } else {
            // The beam holds full strength for 4 ticks after the warning and then fades over 4
            // more; for a charged cast at age 36, fade is 0.5.
            float fade = 1.0F - Mth.clamp((age - warningTime - 4.0F) / 4.0F, 0.0F, 1.0F);
            renderCylinder(poseStack, buffer, 1.42F, 32.0F, 1.0F, 1.0F, 0.92F, 0.76F * fade, 28, 0.0F);
            renderCylinder(poseStack, buffer, 1.92F, 31.5F, 1.0F, 0.74F, 0.16F, 0.24F * fade, 32, -age * 0.02F);
            renderRing(poseStack, buffer, 1.65F, 2.05F, 0.04F, 1.0F, 0.84F, 0.30F, 0.72F * fade, 60, age * 2.0F);
            renderRadials(poseStack, buffer, 0.25F, 1.55F, 0.042F, 0.05F, 12, -age * 1.3F, 1.0F, 0.93F, 0.58F, 0.48F * fade);
        }
    }

    private static void renderWindPressure(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // From age 44 nothing is drawn at all. Between 36 and 44 only the outer ring remains,
        // because the cylinder and shockwave have already faded to zero alpha and are skipped.
        if (age >= 44.0F) {
            return;
        }
        float warning = Mth.clamp(age / 18.0F, 0.0F, 1.0F);
        renderRing(poseStack, buffer, 4.75F, 5.0F, 0.022F, 0.56F, 0.94F, 0.72F, 0.50F * warning, 64, age * 0.85F);
        if (age < 20.0F) {
            for (int ring = 0; ring < 3; ring++) {
                float progress = age / 20.0F;
                // Over 20 ticks each ring shrinks by 0.7 while sitting at heights 6, 8 and 10, and
                // the rings alternate spin direction by ring parity.
                float radius = 3.8F - ring * 0.72F - progress * 0.7F;
                renderRingAtHeight(poseStack, buffer, radius - 0.10F, radius + 0.10F, 6.0F + ring * 2.0F, 0.72F, 1.0F, 0.86F, 0.30F + progress * 0.28F, 56, age * (1.7F + ring * 0.4F) * (ring % 2 == 0 ? 1.0F : -1.0F));
            }
        } else {
            // The cylinder fades over 16 ticks starting at age 20, while the shockwave grows 0.42
            // in radius per tick.
            float fade = 1.0F - Mth.clamp((age - 20.0F) / 16.0F, 0.0F, 1.0F);
            renderCylinder(poseStack, buffer, 4.55F, 11.0F, 0.72F, 1.0F, 0.88F, 0.10F * fade, 40, age * 0.02F);
            renderRing(poseStack, buffer, 0.7F + (age - 20.0F) * 0.42F, 1.0F + (age - 20.0F) * 0.42F, 0.05F,
                    0.70F, 1.0F, 0.84F, 0.62F * fade, 64, 0.0F);
        }
    }

    private static void renderFengleiStorm(ElementalTechniqueAreaEntity entity, float age, PoseStack poseStack,
                                           MultiBufferSource buffer) {
        // A momentum snapshot of 100 or more switches on the harmony form, which has a larger
        // radius, more spokes, a brighter inner helix and strikes twice as often.
        boolean harmony = entity.momentumSnapshot() >= 100.0F;
        float radius = harmony ? 12.0F : 10.0F;
        float appear = Mth.clamp(age / 9.0F, 0.0F, 1.0F);
        // Intensity ramps up over the first 9 ticks and falls from age 145 to 160; most layers are
        // multiplied by it.
        float ending = age < 145.0F ? 1.0F : 1.0F - Mth.clamp((age - 145.0F) / 15.0F, 0.0F, 1.0F);
        float intensity = appear * ending;

        renderDisc(poseStack, buffer, radius, 0.012F, 0.015F, 0.09F, 0.13F, 0.11F * intensity, 96);
        if (age < 12.0F) {
            // The opening shockwave grows to the full radius over 12 ticks with a band 0.48 wide,
            // and is clamped so the inner edge never goes negative.
            float expansion = Mth.clamp(age / 12.0F, 0.0F, 1.0F);
            renderRing(poseStack, buffer, Math.max(0.0F, expansion * radius - 0.48F), expansion * radius, 0.052F,
                    0.36F, 0.94F, 1.0F, 0.86F * (1.0F - expansion * 0.45F), 96, age * 2.6F);
        }
        renderRing(poseStack, buffer, radius * 0.91F, radius, 0.025F, 0.10F, 0.88F, 1.0F,
                0.58F * intensity, 96, age * (harmony ? 1.8F : 1.1F));
        renderRing(poseStack, buffer, radius * 0.46F, radius * 0.50F, 0.028F, 0.18F, 0.66F, 1.0F,
                0.31F * intensity, 72, -age * 1.7F);
        renderRadials(poseStack, buffer, 0.85F, radius * 0.88F, 0.030F, 0.045F, harmony ? 24 : 18,
                -age * 1.25F, 0.13F, 0.76F, 1.0F, 0.32F * intensity);
        renderHelix(poseStack, buffer, radius * 0.78F, 5.0F, 1.40F, age * 2.8F, 0.075F, 84,
                0.18F, 0.90F, 1.0F, 0.34F * intensity);
        renderHelix(poseStack, buffer, radius * 0.60F, 6.6F, -1.80F, -age * 3.7F, 0.065F, 92,
                0.28F, 0.72F, 1.0F, 0.28F * intensity);
        renderHelix(poseStack, buffer, radius * 0.38F, 7.4F, 2.20F, age * 4.5F, 0.052F, 92,
                harmony ? 0.58F : 0.24F, 0.88F, 1.0F, (harmony ? 0.43F : 0.24F) * intensity);

        // The cloud layers spin 0.75 degrees per tick and switch to 4.5 once the storm starts
        // ending at 145.
        float cloudSpin = age * (age >= 145.0F ? 4.5F : 0.75F);
        renderRingAtHeight(poseStack, buffer, 2.15F, radius * 0.88F, 7.25F, 0.035F, 0.07F, 0.16F,
                0.42F * intensity, 96, cloudSpin);
        renderRingAtHeight(poseStack, buffer, 2.75F, radius, 8.0F, 0.055F, 0.10F, 0.22F,
                0.34F * intensity, 96, -cloudSpin * 0.72F);
        renderRingAtHeight(poseStack, buffer, 1.65F, radius * 0.73F, 8.55F, 0.14F, 0.28F, 0.42F,
                0.22F * intensity, 80, cloudSpin * 1.18F);

        int interval = harmony ? 10 : 20;
        // Strike timing uses the whole tickCount, not the interpolated age, so a strike appears
        // and disappears on tick boundaries; it stays visible for strikeAge 0 to 3.
        int strikeAge = entity.tickCount % interval;
        if (strikeAge <= 3 && age < 145.0F) {
            int strikeIndex = entity.tickCount / interval;
            // Each strike index advances the angle by a fixed 2.39996 radians, and the radius
            // cycles through 0.28, 0.42, 0.56 and 0.70 of the storm radius. For example strike 5
            // with radius 10 lands at distance 4.2.
            float angle = strikeIndex * 2.39996F;
            float strikeRadius = radius * (0.28F + (strikeIndex % 4) * 0.14F);
            poseStack.pushPose();
            poseStack.translate(Mth.cos(angle) * strikeRadius, 0.04F, Mth.sin(angle) * strikeRadius);
            // The flash falls through 1, 0.75, 0.5 and 0.25 across the four visible ticks.
            float flash = 1.0F - strikeAge / 4.0F;
            renderRing(poseStack, buffer, 0.35F, 1.15F, 0.025F, 0.38F, 0.82F, 1.0F,
                    0.56F * flash, 42, age * 5.0F);
            renderCylinder(poseStack, buffer, 0.16F + flash * 0.12F, 8.1F, 0.72F, 0.92F, 1.0F,
                    0.84F * flash, 14, age * 0.3F);
            if (harmony) {
                // The harmony ring is largest at strikeAge 0, spanning 2.05 to 2.75, and shrinks
                // to 0.40 to 0.65 by strikeAge 3.
                renderRing(poseStack, buffer, 0.4F + (3 - strikeAge) * 0.55F,
                        0.65F + (3 - strikeAge) * 0.70F, 0.035F, 0.18F, 0.88F, 1.0F,
                        0.42F * flash, 52, 0.0F);
            }
            poseStack.popPose();
        }
        // From age 149 a central column and ring expand over 5 ticks. They fade between 155 and
        // 160, so they stay visible after the other layers have dimmed.
        if (age >= 149.0F) {
            float collapse = Mth.clamp((age - 149.0F) / 5.0F, 0.0F, 1.0F);
            float fade = 1.0F - Mth.clamp((age - 155.0F) / 5.0F, 0.0F, 1.0F);
            renderCylinder(poseStack, buffer, 0.35F + collapse * 0.85F, 9.2F, 0.72F, 0.94F, 1.0F,
                    0.82F * fade, 20, -age * 0.5F);
            renderRing(poseStack, buffer, 0.8F + collapse * radius * 0.82F,
                    1.1F + collapse * radius, 0.055F, 0.22F, 0.92F, 1.0F, 0.70F * fade, 96, 0.0F);
        }
    }

    private static void renderDisc(PoseStack poseStack, MultiBufferSource buffer, float radius, float y,
                                   float red, float green, float blue, float alpha, int segments) {
        // An inner radius of zero collapses each segment quad into a triangle meeting at the
        // centre.
        renderRing(poseStack, buffer, 0.0F, radius, y, red, green, blue, alpha, segments, 0.0F);
    }

    private static void renderDiscAtHeight(PoseStack poseStack, MultiBufferSource buffer, float radius, float y,
                                           float red, float green, float blue, float alpha, int segments) {
        // The y argument already sets the height, so this only forwards the call and gives the
        // name to callers placing discs in the air.
        renderDisc(poseStack, buffer, radius, y, red, green, blue, alpha, segments);
    }

    private static void renderRingAtHeight(PoseStack poseStack, MultiBufferSource buffer, float innerRadius,
                                           float outerRadius, float y, float red, float green, float blue,
                                           float alpha, int segments, float rotationDegrees) {
        // Only forwards the call, because renderRing already takes its height as y.
        renderRing(poseStack, buffer, innerRadius, outerRadius, y, red, green, blue, alpha, segments,
                rotationDegrees);
    }

    private static void renderRing(PoseStack poseStack, MultiBufferSource buffer, float innerRadius,
                                   float outerRadius, float y, float red, float green, float blue,
                                   float alpha, int segments, float rotationDegrees) {
        // Rings with no outer size or an alpha at or below 0.001 emit nothing. Callers rely on
        // this when growth or fade reaches zero.
        if (outerRadius <= 0.0F || alpha <= 0.001F) {
            return;
        }
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        // The rotation is given in degrees and converted here, whereas renderCylinder takes its
        // phase already in radians.
        float phase = rotationDegrees * Mth.DEG_TO_RAD;
        for (int segment = 0; segment < segments; segment++) {
            // Each segment is one quad spanning the angles a0 to a1. The u coordinate runs 0 at
            // the inner edge and 1 at the outer edge.
            float a0 = phase + (Mth.TWO_PI * segment / segments);
            float a1 = phase + (Mth.TWO_PI * (segment + 1) / segments);
            glowVertex(vertices, pose, Mth.cos(a0) * innerRadius, y, Mth.sin(a0) * innerRadius, 0.0F, 0.0F, red, green, blue, alpha);
            glowVertex(vertices, pose, Mth.cos(a1) * innerRadius, y, Mth.sin(a1) * innerRadius, 0.0F, 1.0F, red, green, blue, alpha);
            glowVertex(vertices, pose, Mth.cos(a1) * outerRadius, y, Mth.sin(a1) * outerRadius, 1.0F, 1.0F, red, green, blue, alpha);
            glowVertex(vertices, pose, Mth.cos(a0) * outerRadius, y, Mth.sin(a0) * outerRadius, 1.0F, 0.0F, red, green, blue, alpha);
        }
    }

    private static void renderRadials(PoseStack poseStack, MultiBufferSource buffer, float innerRadius,
                                      float outerRadius, float y, float halfWidth, int count,
                                      float rotationDegrees, float red, float green, float blue, float alpha) {
        // Unlike renderRing, there is no alpha guard here, so spokes are emitted even at zero
        // alpha.
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        float phase = rotationDegrees * Mth.DEG_TO_RAD;
        for (int i = 0; i < count; i++) {
            float angle = phase + (Mth.TWO_PI * i / count);
            float dx = Mth.cos(angle);
            float dz = Mth.sin(angle);
            // The side offset (-dz, dx) is perpendicular to the spoke direction, giving each spoke
            // a width of twice halfWidth.
            float sx = -dz * halfWidth;
            float sz = dx * halfWidth;
            glowVertex(vertices, pose, dx * innerRadius + sx, y, dz * innerRadius + sz, 0.0F, 0.0F, red, green, blue, alpha);
            glowVertex(vertices, pose, dx * innerRadius - sx, y, dz * innerRadius - sz, 1.0F, 0.0F, red, green, blue, alpha);
            // The outer end gets alpha 0, so every spoke fades out along its length.
            glowVertex(vertices, pose, dx * outerRadius - sx, y, dz * outerRadius - sz, 1.0F, 1.0F, red, green, blue, 0.0F);
            glowVertex(vertices, pose, dx * outerRadius + sx, y, dz * outerRadius + sz, 0.0F, 1.0F, red, green, blue, 0.0F);
        }
    }

    private static void renderCylinder(PoseStack poseStack, MultiBufferSource buffer, float radius, float height,
                                       float red, float green, float blue, float alpha, int segments, float phase) {
        // Skips tubes with no radius, no height or negligible alpha. The phase argument is in
        // radians, so callers pass small factors such as age * 0.02.
        if (radius <= 0.0F || height <= 0.0F || alpha <= 0.001F) {
            return;
        }
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        for (int segment = 0; segment < segments; segment++) {
            float a0 = phase + Mth.TWO_PI * segment / segments;
            float a1 = phase + Mth.TWO_PI * (segment + 1) / segments;
            float x0 = Mth.cos(a0) * radius;
            float z0 = Mth.sin(a0) * radius;
            float x1 = Mth.cos(a1) * radius;
            float z1 = Mth.sin(a1) * radius;
            // Each wall quad is an open tube side with no caps; its bottom edge uses 15% of the
            // alpha, so the column fades in from the ground up.
            glowVertex(vertices, pose, x0, 0.0F, z0, 0.0F, 1.0F, red, green, blue, alpha * 0.15F);
            glowVertex(vertices, pose, x1, 0.0F, z1, 1.0F, 1.0F, red, green, blue, alpha * 0.15F);
            glowVertex(vertices, pose, x1, height, z1, 1.0F, 0.0F, red, green, blue, alpha);
            glowVertex(vertices, pose, x0, height, z0, 0.0F, 0.0F, red, green, blue, alpha);
        }
    }

    private static void renderHelix(PoseStack poseStack, MultiBufferSource buffer, float radius, float height,
                                    float turns, float phaseDegrees, float halfWidth, int segments,
                                    float red, float green, float blue, float alpha) {
        // A helix is a tapered helix whose base and top radius are equal.
        renderTaperedHelix(poseStack, buffer, radius, radius, height, turns, phaseDegrees, halfWidth, segments,
                red, green, blue, alpha);
    }

    private static void renderTaperedHelix(PoseStack poseStack, MultiBufferSource buffer, float baseRadius,
                                           float topRadius, float height, float turns, float phaseDegrees,
                                           float halfWidth, int segments, float red, float green, float blue,
                                           float alpha) {
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer vertices = SpellGlowBuffers.get(buffer);
        float phase = phaseDegrees * Mth.DEG_TO_RAD;
        for (int segment = 0; segment < segments; segment++) {
            // t runs from 0 to 1 along the ribbon, setting the height, the radius blend from base
            // to top, and the v coordinate.
            float t0 = segment / (float) segments;
            float t1 = (segment + 1) / (float) segments;
            // The angle covers turns full revolutions over the height. A negative turns value
            // winds the other way, as in the storm's second helix.
            float a0 = phase + Mth.TWO_PI * turns * t0;
            float a1 = phase + Mth.TWO_PI * turns * t1;
            float r0 = Mth.lerp(t0, baseRadius, topRadius);
            float r1 = Mth.lerp(t1, baseRadius, topRadius);
            float x0 = Mth.cos(a0) * r0;
            float z0 = Mth.sin(a0) * r0;
            float x1 = Mth.cos(a1) * r1;
            float z1 = Mth.sin(a1) * r1;
            // The width offset follows the horizontal tangent of the circle at each end of the
            // segment.
            float sx0 = -Mth.sin(a0) * halfWidth;
            float sz0 = Mth.cos(a0) * halfWidth;
            float sx1 = -Mth.sin(a1) * halfWidth;
            float sz1 = Mth.cos(a1) * halfWidth;
            glowVertex(vertices, pose, x0 + sx0, t0 * height, z0 + sz0, 0.0F, t0, red, green, blue, alpha);
            glowVertex(vertices, pose, x0 - sx0, t0 * height, z0 - sz0, 1.0F, t0, red, green, blue, alpha);
            // The upper edge of each segment uses 65% of the alpha, so every step of the ribbon is
            // dimmer at its top.
            glowVertex(vertices, pose, x1 - sx1, t1 * height, z1 - sz1, 1.0F, t1, red, green, blue, alpha * 0.65F);
            glowVertex(vertices, pose, x1 + sx1, t1 * height, z1 + sz1, 0.0F, t1, red, green, blue, alpha * 0.65F);
        }
    }

    private static void glowVertex(VertexConsumer vertices, Matrix4f pose, float x, float y, float z,
                                   float u, float v, float red, float green, float blue, float alpha) {
        // Every glow vertex gets the same packed light value, no overlay and an upward normal;
        // only position, colour and UV vary between vertices.
        vertices.addVertex(pose, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(ElementalTechniqueAreaEntity entity) {
        // Returns the block atlas; the glow quads here take their consumer from
        // SpellGlowBuffers.get, not from this location.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
