/*
 * Draws the ritual visuals for magic center and magic circle block entities. The main pieces are
 * flat, spinning, textured quads (glyphs) with a stacked glow. Centers can also show a translucent
 * sphere shell, a pair of glyphs around a teleporting player, a floating reforge weapon, rings of
 * formation flag items and a floating countdown label. render first checks whether anything is
 * visible, then resolves the owning center, from which a circle takes its color, activity,
 * distance limit and particle toggle. It culls by squared camera distance and dispatches to
 * helpers that each push and pop the pose stack, leaving it as they found it.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Generic over BlockEntity so one renderer type can serve both center and circle block entities;
 * every branch tests the concrete type with instanceof.
 */
public class MagicRitualGlyphRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    
    /**
     * Maximum camera distance, in blocks, for a block entity that has no owning center.
     */
    private static final double ORPHAN_RENDER_DISTANCE = 96.0;
    /**
     * Length of the entry expansion animation; at 15 ticks after entry the glyph scale is 1 - 0.5³
     * = 0.875.
     */
    private static final float ENTRY_EXPANSION_TICKS = 30.0f;
    /**
     * Glyph textures are resolved under the mod's particle texture folder by texture(); each typed
     * center uses a _1 and _2 pair.
     */
    private static final ResourceLocation CENTER_TEXTURE = texture("magic_center_glyph");
    private static final ResourceLocation ATTACK_TEXTURE = texture("magic_circle_glyph");
    private static final ResourceLocation DEFENSE_TEXTURE = texture("magic_circle_defense_glyph");
    private static final ResourceLocation REGENERATION_TEXTURE = texture("magic_circle_regeneration_glyph");
    private static final ResourceLocation FOG_TEXTURE_1 = texture("magic_center_fog_1");
    private static final ResourceLocation FOG_TEXTURE_2 = texture("magic_center_fog_2");
    private static final ResourceLocation INVERTED_TEXTURE_1 = texture("magic_center_inverted_1");
    private static final ResourceLocation INVERTED_TEXTURE_2 = texture("magic_center_inverted_2");
    private static final ResourceLocation FORCEFIELD_TEXTURE_1 = texture("magic_center_forcefield_1");
    private static final ResourceLocation FORCEFIELD_TEXTURE_2 = texture("magic_center_forcefield_2");
    private static final ResourceLocation SCORCHING_TEXTURE_1 = texture("magic_center_scorching_1");
    private static final ResourceLocation SCORCHING_TEXTURE_2 = texture("magic_center_scorching_2");
    private static final ResourceLocation SANCTUARY_TEXTURE_1 = texture("magic_center_sanctuary_1");
    private static final ResourceLocation SANCTUARY_TEXTURE_2 = texture("magic_center_sanctuary_2");
    private static final ResourceLocation FROST_TEXTURE_1 = texture("magic_center_frost_1");
    private static final ResourceLocation FROST_TEXTURE_2 = texture("magic_center_frost_2");
    private static final ResourceLocation DECAY_TEXTURE_1 = texture("magic_center_decay_1");
    private static final ResourceLocation DECAY_TEXTURE_2 = texture("magic_center_decay_2");
    private static final ResourceLocation THUNDER_TEXTURE_1 = texture("magic_center_thunder_1");
    private static final ResourceLocation THUNDER_TEXTURE_2 = texture("magic_center_thunder_2");
    private static final ResourceLocation DETECTION_TEXTURE_1 = texture("magic_center_detection_1");
    private static final ResourceLocation DETECTION_TEXTURE_2 = texture("magic_center_detection_2");
    private static final ResourceLocation REFORGE_BLADE_TEXTURE_1 = texture("magic_center_reforge_blade_1");
    private static final ResourceLocation REFORGE_BLADE_TEXTURE_2 = texture("magic_center_reforge_blade_2");
    private static final ResourceLocation TELEPORT_TEXTURE_1 = texture("magic_center_teleport_1");
    private static final ResourceLocation TELEPORT_TEXTURE_2 = texture("magic_center_teleport_2");
    /**
     * Plain white texture, so the sphere shell's color comes entirely from vertex color.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    /**
     * Clamp for the sphere's longitude segment count; latitude bands are always half of it.
     */
    private static final int FORCEFIELD_MIN_LONGITUDE_SEGMENTS = 32;
    private static final int FORCEFIELD_MAX_LONGITUDE_SEGMENTS = 64;
    /**
     * Flag ring layout: outer ring = center radius - 0.75 (at least 1.9), inner ring = outer ×
     * 0.34 (at least 0.9).
     */
    private static final float FORMATION_FLAG_INNER_RADIUS_FACTOR = 0.34F;
    private static final float FORMATION_FLAG_OUTER_MARGIN = 0.75F;
    private static final float FORMATION_FLAG_MIN_INNER_RADIUS = 0.9F;
    private static final float FORMATION_FLAG_MIN_OUTER_RADIUS = 1.9F;
    private static final float FORMATION_FLAG_SCALE = 0.72F;
    private static final double FORMATION_FLAG_BASE_HEIGHT = 0.22D;
    /**
     * Peak vertical bob of each flag above its base height, in blocks.
     */
    private static final float FORMATION_FLAG_HOVER_HEIGHT = 0.2F;
    /**
     * Flag spin in degrees per tick.
     */
    private static final float FORMATION_FLAG_SPIN_SPEED = 2.1F;

    /**
     * Shared item renderer for flag items and the reforge weapon.
     */
    private final ItemRenderer itemRenderer;

    public MagicRitualGlyphRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Null for circles, which makes every center-only flag below false.
        MagicCenterBlockEntity centerEntity = blockEntity instanceof MagicCenterBlockEntity center ? center : null;
        boolean forcefieldCenter = centerEntity != null && MagicCenterTypeRegistry.FORCEFIELD.equals(centerEntity.getCenterTypeId());
        // Only a REFORGE_BLADE center shows a weapon; any other case yields EMPTY, so
        // hasReforgeWeapon stays false.
        ItemStack reforgeWeapon = centerEntity != null && MagicCenterTypeRegistry.REFORGE_BLADE.equals(centerEntity.getCenterTypeId())
                ? centerEntity.getReforgeWeapon()
                : ItemStack.EMPTY;
        boolean hasReforgeWeapon = !reforgeWeapon.isEmpty();
        boolean hasFormationFlags = centerEntity != null && centerEntity.hasFormationFlags();
        boolean hasTeleportChannel = centerEntity != null && centerEntity.hasTeleportChannel();
        boolean temporaryCenter = centerEntity != null && centerEntity.isTemporary();
        // Circles always pass here; their own particle toggle is taken from the owning center just
        // below.
        boolean glyphEnabled = centerEntity == null || centerEntity.isParticlesEnabled();
        boolean authorizedReveal = centerEntity != null && centerEntity.hasAuthorizedPlayerInside();
        // Entry reveal means the glyph is normally hidden but an authorized player is inside,
        // which triggers the expansion animation and an alpha floor of 0.7.
        boolean entryReveal = authorizedReveal && !glyphEnabled;
        // Nothing to draw: glyph off and none of the extra center features apply.
        if (!glyphEnabled && !forcefieldCenter && !authorizedReveal && !hasReforgeWeapon && !hasFormationFlags && !hasTeleportChannel && !temporaryCenter) {
            return;
        }
        MagicCenterBlockEntity owningCenter = findOwningCenter(blockEntity);
        // A circle linked to a center with particles off is hidden; a circle with no owning center
        // still draws.
        if (blockEntity instanceof MagicCircleBlockEntity && owningCenter != null && !owningCenter.isParticlesEnabled()) {
            return;
        }
        boolean center = centerEntity != null;
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Distance is measured from the center's point for linked blocks, so every circle of a
        // ritual culls at the same range as its center.
        Vec3 origin = owningCenter == null ? Vec3.atCenterOf(blockEntity.getBlockPos()) : owningCenter.centerPoint();
        double maxDistance = getRenderDistance(owningCenter);
        double distanceSqr = origin.distanceToSqr(camera);
        // Squared comparison avoids a square root; for a center of radius 20 the limit is 148,
        // checked against 148² = 21904.
        if (distanceSqr > maxDistance * maxDistance) return;

        boolean active = owningCenter != null && owningCenter.isActive();
        // Active rituals are fully opaque. Otherwise alpha drops to 0.45 beyond 48 blocks, and an
        // inactive owned center multiplies by 0.35, giving 0.35 near or 0.1575 far; an orphan
        // circle up close stays at 1.0.
        float alpha = active ? 1.0F : (distanceSqr > 48.0 * 48.0 ? 0.45F : 1.0F);
        if (owningCenter != null && !owningCenter.isActive()) alpha *= 0.35F;
        // Unpacks 0xRRGGBB into 0–1 channels, e.g. 0x33CCFF gives 0.2, 0.8, 1.0; orphans are
        // white.
        int color = owningCenter == null ? 0xFFFFFF : owningCenter.getGlyphColor();
        float red = ((color >> 16) & 255) / 255.0F;
        float green = ((color >> 8) & 255) / 255.0F;
        float blue = (color & 255) / 255.0F;
        // Centers use their radius as half-width, circles a fixed 0.78; the sine term pulses size
        // by ±1.2% with a period of about 52 ticks.
        float size = center ? ((MagicCenterBlockEntity) blockEntity).getRadius() : 0.78F;
        size *= 1.0F + 0.012F * (float) Math.sin((blockEntity.getLevel() == null ? 0L : blockEntity.getLevel().getGameTime()) * 0.12D);
        long time = blockEntity.getLevel() == null ? 0L : blockEntity.getLevel().getGameTime();
        // Adding partialTick keeps rotation smooth between game ticks.
        float spinTime = time + partialTick;
        // Circles draw one glyph 0.09 above the block, turning 1.8 degrees per tick, and stop
        // here.
        if (!center) {
            renderGlyph(poseStack, bufferSource, circleTexture(blockEntity), size, spinTime * 1.8F, 0.09F, red, green, blue, alpha, active);
            return;
        }

        MagicCenterBlockEntity specialCenter = centerEntity;
        ResourceLocation[] centerTextures = typedCenterTextures(specialCenter);
        // The fallback pair uses the same texture twice; in that case only the first layer is
        // drawn.
        boolean basicCenterTextures = CENTER_TEXTURE.equals(centerTextures[0]) && CENTER_TEXTURE.equals(centerTextures[1]);
        if (glyphEnabled || authorizedReveal) {
            float glyphScale = entryReveal ? entryExpansionScale(specialCenter, spinTime) : 1.0F;
            float revealedSize = size * glyphScale;
            float revealedAlpha = entryReveal ? Math.max(alpha, 0.7F) : alpha;
            boolean blankCenter = MagicCenterTypeRegistry.BLANK.equals(specialCenter.getCenterTypeId());
            // Blank centers turn forward at 0.45 degrees per tick unless revealing on entry; every
            // other case turns backward at 0.65.
            float firstSpeed = entryReveal ? -spinTime * 0.65F : (blankCenter ? spinTime * 0.45F : -spinTime * 0.65F);
            renderGlyph(poseStack, bufferSource, centerTextures[0], revealedSize, firstSpeed, 0.08F, red, green, blue, revealedAlpha, active);
            if (!basicCenterTextures) {
                // Second layer sits slightly higher (0.086 vs 0.08) and counter-rotates against
                // the first.
                renderGlyph(poseStack, bufferSource, centerTextures[1], revealedSize, spinTime * 0.52F, 0.086F, red, green, blue, revealedAlpha, active);
            }
        }
        if (forcefieldCenter) {
            // The sphere is drawn even when the glyph is off; when inactive its alpha is cut
            // further to 28%.
            renderForcefieldSphere(poseStack, bufferSource, size, spinTime, red, green, blue, alpha * (active ? 1.0F : 0.28F));
        }
        if (hasTeleportChannel) {
            // Teleport glyphs keep at least 0.82 alpha so they stay visible on dim or inactive
            // centers.
            renderTeleportChannel(specialCenter, spinTime, poseStack, bufferSource, red, green, blue, Math.max(0.82F, alpha));
        }
        if (hasReforgeWeapon) {
            renderReforgeWeapon(specialCenter, reforgeWeapon, spinTime, poseStack, bufferSource, packedLight);
        }
        if (hasFormationFlags) {
            renderFormationFlags(specialCenter, spinTime, poseStack, bufferSource, packedLight);
        }
        if (temporaryCenter) {
            renderTemporaryCountdown(specialCenter, partialTick, poseStack, bufferSource);
        }
    }

    /**
     * Places up to 24 flag items on three concentric rings of eight; slot/8 picks the ring and
     * slot%8 picks a 45° direction starting at -90°, so slot 0 sits toward negative Z. For radius
     * 10, outer = 9.25, inner = 3.145, step = 3.0525, giving rings at 3.145, 6.1975 and 9.25.
     */
    private void renderFormationFlags(MagicCenterBlockEntity center, float time, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float radius = Math.max(FORMATION_FLAG_MIN_OUTER_RADIUS, center.getRadius() - FORMATION_FLAG_OUTER_MARGIN);
        float innerRadius = Math.max(FORMATION_FLAG_MIN_INNER_RADIUS, radius * FORMATION_FLAG_INNER_RADIUS_FACTOR);
        float ringStep = (radius - innerRadius) / 2.0F;

        // 24 slots: three rings of eight flags each
        for (int slot = 0; slot < 24; slot++) {
            ItemStack flag = center.getFormationFlagForRender(slot);
            // Empty slots are skipped without shifting the others, so each flag keeps its slot
            // position.
            if (flag.isEmpty()) continue;
            int ring = slot / 8;
            int direction = slot % 8;
            double angleDegrees = -90.0D + direction * 45.0D;
            double angle = Math.toRadians(angleDegrees);
            double ringRadius = innerRadius + ringStep * ring;
            double x = Math.cos(angle) * ringRadius;
            double z = Math.sin(angle) * ringRadius;
            // Bob runs from 0 to 0.2 blocks, with a 0.65 radian phase offset per slot so flags do
            // not rise in unison.
            float bob = FORMATION_FLAG_HOVER_HEIGHT * (0.5F + 0.5F * (float) Math.sin(time * 0.12F + slot * 0.65F));
            float spin = (time * FORMATION_FLAG_SPIN_SPEED + slot * 11.25F) % 360.0F;
            poseStack.pushPose();
            // The pose origin is the block's corner, so 0.5 is added to center the rings on the
            // block.
            poseStack.translate(0.5D + x, FORMATION_FLAG_BASE_HEIGHT + bob, 0.5D + z);
            // Base yaw follows the flag's direction, plus a spin that is offset 11.25 degrees per
            // slot.
            poseStack.mulPose(Axis.YP.rotationDegrees((float) -angleDegrees + spin));
            poseStack.scale(FORMATION_FLAG_SCALE, FORMATION_FLAG_SCALE, FORMATION_FLAG_SCALE);
            // The seed mixes the block position with slot × 31, so each slot passes the item
            // renderer a different value.
            itemRenderer.renderStatic(flag, ItemDisplayContext.GROUND, packedLight, OverlayTexture.NO_OVERLAY, poseStack, bufferSource, center.getLevel(), (int) (center.getBlockPos().asLong() ^ (slot * 31L)));
            poseStack.popPose();
        }
    }

    /**
     * Shows the weapon 1.25 blocks above the block, bobbing ±0.04, turning one degree per tick
     * about Y, tilted -45° about Z and scaled by 1.35.
     */
    private void renderReforgeWeapon(MagicCenterBlockEntity center, ItemStack weapon, float time, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        float bob = 0.04F * (float) Math.sin(time * 0.10F);
        poseStack.pushPose();
        poseStack.translate(0.5D, 1.25D + bob, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(time));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-45.0F));
        poseStack.scale(1.35F, 1.35F, 1.35F);
        itemRenderer.renderStatic(weapon, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY, poseStack, bufferSource, center.getLevel(), (int) center.getBlockPos().asLong());
        poseStack.popPose();
    }

    /**
     * Draws a camera-facing label two blocks up with the whole seconds left; a negative expiry
     * time means no countdown is shown.
     */
    private static void renderTemporaryCountdown(MagicCenterBlockEntity center, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        if (center.getLevel() == null || center.getTemporaryExpiresAt() < 0L) {
            return;
        }
        double remainingTicks = center.getTemporaryExpiresAt() - (center.getLevel().getGameTime() + partialTick);
        // Rounds up so a partial second still shows, e.g. 21 ticks left is 1.05 s, shown as 2; it
        // reaches 0 only once time is up.
        int remainingSeconds = Math.max(0, (int) Math.ceil(remainingTicks / 20.0D));
        if (remainingSeconds <= 0) {
            return;
        }
        Component countdown = Component.translatable("label.immortal_cultivation_mod.temporary_center_countdown", remainingSeconds);
        Font font = Minecraft.getInstance().font;
        poseStack.pushPose();
        poseStack.translate(0.5D, 2.0D, 0.5D);
        // Rotating by the camera orientation makes the text face the viewer; the negative Y scale
        // flips font space, whose Y points down, upright in the world.
        poseStack.mulPose(Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation());
        poseStack.scale(0.025F, -0.025F, 0.025F);
        float x = -font.width(countdown) / 2.0F;
        // Full-bright light and a semi-transparent black background keep the label readable in the
        // dark.
        font.drawInBatch(countdown, x, 0.0F, 0xFFF3D06A, false, poseStack.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0x70000000, 0xF000F0);
        poseStack.popPose();
    }

    /**
     * Draws two glyphs around the channeling player that close toward the middle of the body as
     * the channel progresses. If the level or player is missing, nothing is drawn.
     */
    private static void renderTeleportChannel(MagicCenterBlockEntity center, float time, PoseStack poseStack, MultiBufferSource bufferSource, float red, float green, float blue, float alpha) {
        if (center.getLevel() == null || center.getTeleportChannelPlayer() == null) {
            return;
        }
        Player player = center.getLevel().getPlayerByUUID(center.getTeleportChannelPlayer());
        if (player == null) {
            return;
        }
        // time is gameTime + partialTick, so its fractional part recovers the partial tick for
        // interpolating the player position relative to the block corner.
        Vec3 relative = player.getPosition(time - (float) Math.floor(time)).subtract(Vec3.atLowerCornerOf(center.getBlockPos()));
        // Duration is floored at one tick so the division cannot be by zero.
        float duration = Math.max(1.0F, center.getTeleportChannelDurationTicks());
        float progress = Math.max(0.0F, Math.min(1.0F, (time - center.getTeleportChannelStartTime()) / duration));
        float playerHeight = player.getBbHeight();
        float travel = playerHeight * 0.55F;
        // Lower glyph rises and upper falls by 55% of player height; for height 1.8 the travel is
        // 0.99, ending at 1.04 and 1.26.
        float lowerY = 0.05F + progress * travel;
        float upperY = playerHeight + 0.45F - progress * travel;
        // Radius grows with player width, e.g. 0.6 wide gives 1.25, never below 1.05.
        float radius = Math.max(1.05F, player.getBbWidth() + 0.65F);
        poseStack.pushPose();
        // Subtracting 0.5 cancels the block-center offset that renderLayer adds, centering the
        // glyphs on the player.
        poseStack.translate(relative.x - 0.5D, relative.y, relative.z - 0.5D);
        renderGlyph(poseStack, bufferSource, TELEPORT_TEXTURE_1, radius, -time * 3.2F, lowerY, red, green, blue, alpha, true);
        renderGlyph(poseStack, bufferSource, TELEPORT_TEXTURE_2, radius, time * 3.8F, upperY, red, green, blue, alpha, true);
        poseStack.popPose();
    }

    /**
     * Cubic ease-out from 0 to 1 over ENTRY_EXPANSION_TICKS after the authorized entry; it returns
     * 1 when no entry time is recorded (negative).
     */
    private static float entryExpansionScale(MagicCenterBlockEntity center, float time) {
        long entryTime = center.getAuthorizedEntryGameTime();
        if (entryTime < 0L) {
            return 1.0F;
        }
        float progress = Math.max(0.0F, Math.min(1.0F, (time - entryTime) / ENTRY_EXPANSION_TICKS));
        float inverse = 1.0F - progress;
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Draws the base quad and, when emissive, seven translucent glow copies stacked 0.026 apart
     * upward. The copies grow up to 5.5% wider and fade from about 19% to 2.5% of alpha, followed
     * by one halo 8.5% larger at 10% alpha. The glow copies are always drawn non-emissive so they
     * blend.
     */
    private static void renderGlyph(PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation texture, float size, float rotation, float y, float red, float green, float blue, float alpha, boolean emissive) {
        renderLayer(poseStack, bufferSource, texture, size, rotation, y, red, green, blue, alpha, emissive);
        if (!emissive) {
            return;
        }
        float glowRed = red;
        float glowGreen = green;
        float glowBlue = blue;
        for (int i = 1; i <= 7; i++) {
            float t = i / 7.0F;
            float layerSize = size * (1.0F + t * 0.055F);
            float layerY = y + i * 0.026F;
            float layerAlpha = alpha * (0.025F + 0.19F * (1.0F - t));
            renderLayer(poseStack, bufferSource, texture, layerSize, rotation, layerY, glowRed, glowGreen, glowBlue, layerAlpha, false);
        }
        renderLayer(poseStack, bufferSource, texture, size * 1.085F, rotation, y + 0.008F, glowRed, glowGreen, glowBlue, alpha * 0.10F, false);
    }

    /**
     * Emits one horizontal square of half-width size centered on the block, raised by y and turned
     * about Y by rotation degrees. Emissive layers use cutout, others translucent blending; all
     * use full-bright light so glyphs ignore world lighting.
     */
    private static void renderLayer(PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation texture, float size, float rotation, float y, float red, float green, float blue, float alpha, boolean emissive) {
        poseStack.pushPose();
        poseStack.translate(0.5D, y, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer builder = bufferSource.getBuffer(emissive ? RenderType.entityCutoutNoCull(texture) : RenderType.entityTranslucent(texture));
        int light = 0xF000F0;

        vertex(builder, matrix, -size, 0.0F, -size, 0.0F, 0.0F, light, red, green, blue, alpha);
        vertex(builder, matrix, -size, 0.0F, size, 0.0F, 1.0F, light, red, green, blue, alpha);
        vertex(builder, matrix, size, 0.0F, size, 1.0F, 1.0F, light, red, green, blue, alpha);
        vertex(builder, matrix, size, 0.0F, -size, 1.0F, 0.0F, light, red, green, blue, alpha);
        poseStack.popPose();
    }

    private static void renderForcefieldSphere(PoseStack poseStack, MultiBufferSource bufferSource, float radius, float time, float red, float green, float blue, float alpha) {
        // Pulse swings alpha between 0.88 and 1.0 of its base value.
        float pulse = 0.94F + 0.06F * (float) Math.sin(time * 0.09F);
        // Inner shell at 10% alpha with a faint outer shell 2.5% larger at 3.5%.
        renderSphereShell(poseStack, bufferSource, radius, red, green, blue, alpha * 0.10F * pulse);
        renderSphereShell(poseStack, bufferSource, radius * 1.025F, red, green, blue, alpha * 0.035F * pulse);
    }

    /**
     * Builds a UV sphere of quads centered on the block, 0.08 above its base, with emissive
     * translucent rendering.
     */
    private static void renderSphereShell(PoseStack poseStack, MultiBufferSource bufferSource, float radius, float red, float green, float blue, float alpha) {
        poseStack.pushPose();
        poseStack.translate(0.5D, 0.08D, 0.5D);
        Matrix4f matrix = poseStack.last().pose();
        VertexConsumer builder = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        int light = 0xF000F0;
        // One group of 8 segments per 14 blocks of radius, clamped to 32–64: radius 20 gives 16,
        // raised to 32; radius 100 gives 64.
        int longitudes = Math.max(FORCEFIELD_MIN_LONGITUDE_SEGMENTS, Math.min(FORCEFIELD_MAX_LONGITUDE_SEGMENTS, (int) Math.ceil(radius / 14.0F) * 8));
        int latitudes = longitudes / 2;
        for (int lat = 0; lat < latitudes; lat++) {
            // Latitude runs from -π/2 (bottom pole) to π/2 (top), one band per iteration.
            float lat0 = (float) (-Math.PI / 2.0D + Math.PI * lat / latitudes);
            float lat1 = (float) (-Math.PI / 2.0D + Math.PI * (lat + 1) / latitudes);
            float v0 = (float) lat / latitudes;
            float v1 = (float) (lat + 1) / latitudes;
            for (int lon = 0; lon < longitudes; lon++) {
                float lon0 = (float) (Math.PI * 2.0D * lon / longitudes);
                float lon1 = (float) (Math.PI * 2.0D * (lon + 1) / longitudes);
                float u0 = (float) lon / longitudes;
                float u1 = (float) (lon + 1) / longitudes;
                // Quad corners in order: lower-left, upper-left, upper-right, lower-right of the
                // latitude/longitude cell.
                sphereVertex(builder, matrix, radius, lat0, lon0, u0, v0, light, red, green, blue, alpha);
                sphereVertex(builder, matrix, radius, lat1, lon0, u0, v1, light, red, green, blue, alpha);
                sphereVertex(builder, matrix, radius, lat1, lon1, u1, v1, light, red, green, blue, alpha);
                sphereVertex(builder, matrix, radius, lat0, lon1, u1, v0, light, red, green, blue, alpha);
            }
        }
        poseStack.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(T blockEntity) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(T blockEntity) {
        // Unbounded box so the block's own bounds never cull the large glyphs and spheres.
        return AABB.INFINITE;
    }

    @Override
    public int getViewDistance() {
        // A fixed, large engine view distance; the per-center distance limit is applied in
        // shouldRender and render.
        return 431;
    }

    @Override
    public boolean shouldRender(T blockEntity, Vec3 camera) {
        MagicCenterBlockEntity owningCenter = findOwningCenter(blockEntity);
        Vec3 origin = owningCenter == null ? Vec3.atCenterOf(blockEntity.getBlockPos()) : owningCenter.centerPoint();
        double maxDistance = getRenderDistance(owningCenter);
        return origin.distanceToSqr(camera) <= maxDistance * maxDistance;
    }

    /**
     * Orphans use 96 blocks; centers and their circles use the center radius plus 128.
     */
    private static double getRenderDistance(MagicCenterBlockEntity center) {
        return center == null ? ORPHAN_RENDER_DISTANCE : center.getRadius() + 128;
    }

    /**
     * Builds a PNG path in the mod namespace under textures/particle.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "textures/particle/" + name + ".png");
    }

    /**
     * Reads the circle type from block state; any type other than DEFENSE or REGENERATION uses the
     * attack glyph.
     */
    private static ResourceLocation circleTexture(BlockEntity blockEntity) {
        CircleType type = blockEntity.getBlockState().getValue(MagicCircleBlock.CIRCLE_TYPE);
        return switch (type) {
            case DEFENSE -> DEFENSE_TEXTURE;
            case REGENERATION -> REGENERATION_TEXTURE;
            default -> ATTACK_TEXTURE;
        };
    }

    /**
     * Returns a new two-element array for the center's type; unmatched types get the basic
     * CENTER_TEXTURE pair, which render detects to skip the second layer.
     */
    private static ResourceLocation[] typedCenterTextures(MagicCenterBlockEntity center) {
        if (MagicCenterTypeRegistry.FOG.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{FOG_TEXTURE_1, FOG_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.INVERTED.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{INVERTED_TEXTURE_1, INVERTED_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{FORCEFIELD_TEXTURE_1, FORCEFIELD_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.SCORCHING.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{SCORCHING_TEXTURE_1, SCORCHING_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.SANCTUARY.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{SANCTUARY_TEXTURE_1, SANCTUARY_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.FROST.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{FROST_TEXTURE_1, FROST_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.DECAY.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{DECAY_TEXTURE_1, DECAY_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.THUNDER.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{THUNDER_TEXTURE_1, THUNDER_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.DETECTION.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{DETECTION_TEXTURE_1, DETECTION_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.REFORGE_BLADE.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{REFORGE_BLADE_TEXTURE_1, REFORGE_BLADE_TEXTURE_2};
        }
        if (MagicCenterTypeRegistry.TELEPORT.equals(center.getCenterTypeId())) {
            return new ResourceLocation[]{TELEPORT_TEXTURE_1, TELEPORT_TEXTURE_2};
        }
        return new ResourceLocation[]{CENTER_TEXTURE, CENTER_TEXTURE};
    }

    /**
     * A center owns itself. A circle looks up its controller position and returns the block entity
     * there only if it is a center. Returns null when the level is absent, no controller is found,
     * or the position holds something else.
     */
    private static MagicCenterBlockEntity findOwningCenter(BlockEntity blockEntity) {
        if (blockEntity instanceof MagicCenterBlockEntity center) return center;
        if (blockEntity instanceof MagicCircleBlockEntity circle && circle.getLevel() != null) {
            BlockPos controller = circle.findOwningCenter();
            if (controller != null && circle.getLevel().getBlockEntity(controller) instanceof MagicCenterBlockEntity operational) {
                return operational;
            }
        }
        return null;
    }

    /**
     * Writes one vertex with color, UV, no overlay, the given light and an upward normal, as the
     * entity render types expect.
     */
    private static void vertex(VertexConsumer builder, Matrix4f matrix, float x, float y, float z, float u, float v, int packedLight, float r, float g, float b, float a) {
        builder.addVertex(matrix, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * Maps latitude/longitude to a point on the unit sphere, scales it by radius, and uses the
     * unit vector itself as the outward normal.
     */
    private static void sphereVertex(VertexConsumer builder, Matrix4f matrix, float radius, float latitude, float longitude, float u, float v, int packedLight, float r, float g, float b, float a) {
        float cosLat = (float) Math.cos(latitude);
        float nx = cosLat * (float) Math.cos(longitude);
        float ny = (float) Math.sin(latitude);
        float nz = cosLat * (float) Math.sin(longitude);
        builder.addVertex(matrix, nx * radius, ny * radius, nz * radius)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(nx, ny, nz);
    }
}
