/*
 * Draws higher weapons with GeckoLib models chosen by spec id. The hammer, whip and hook switch to
 * a flat sprite in the display contexts where WeaponInventorySprite.usesSprite is true. In the
 * GUI, the model is drawn in its rest pose, scaled and centred from measured bounds. A whip or
 * hook held in hand has its flexible bone chain bent along a simulated WhipRope. renderByItem sets
 * per-call fields (icon, holder, motion, time) that preRender, renderRecursively and
 * renderFlexible read, and clears them in a finally block. Rope and collision state persist per
 * holder and per display context in the motions map.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.client.WhipRenderContext;
import com.example.immortal_cultivation_mod.physics.WhipContacts;
import com.example.immortal_cultivation_mod.physics.WhipRope;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.util.RenderUtil;

public final class HigherWeaponItemRenderer extends GeoItemRenderer<HigherWeaponGeoItem> {
    /**
     * Rope state kept between frames for one holder in one display context. A long-max itemId
     * means no item has been seen yet, and a long-min collisionTick forces the contacts to be
     * rebuilt.
     */
    private static final class Motion {
        WhipRope rope;
        long itemId = Long.MAX_VALUE, collisionTick = Long.MIN_VALUE;
        int slot = -1;
        double lastSeen;
        WhipRope.Contact contacts = WhipRope.AIR;
    }

    /**
     * Weak keys let an entity's rope state go once the entity is no longer referenced. The map is
     * also cleared whenever the client level changes.
     */
    private final Map<LivingEntity, EnumMap<ItemDisplayContext, Motion>> motions = new WeakHashMap<>();
    /**
     * These fields hold state for the current renderByItem call only and are reset in its finally
     * block.
     */
    private boolean icon;
    private Level world;
    private LivingEntity holder;
    private Motion motion;
    private double time;
    private BakedGeoModel iconModel;
    private Vector3f iconCenter;
    private float iconScale = 1;

    public HigherWeaponItemRenderer() {
        super(new GeoModel<>() {
            @Override public ResourceLocation getModelResource(HigherWeaponGeoItem item) {
                return HigherWeaponItem.id("geo/item/" + item.spec.id + ".geo.json");
            }
            @Override public ResourceLocation getTextureResource(HigherWeaponGeoItem item) {
                return HigherWeaponItem.id("textures/item/" + item.spec.id + "_atlas.png");
            }
            @Override public ResourceLocation getAnimationResource(HigherWeaponGeoItem item) {
                return HigherWeaponItem.id("animations/item/" + item.spec.id + ".animation.json");
            }
        });
    }

    @Override public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        HigherWeaponSpec spriteSpec = ((HigherWeaponGeoItem) stack.getItem()).spec;
        // The sprite path returns before any model or rope state is touched.
        if (WeaponInventorySprite.usesSprite(context) && (spriteSpec == HigherWeaponSpec.EARTHBREAKER_HAMMER
                || spriteSpec == HigherWeaponSpec.SPIRIT_SILK_WHIP
                || spriteSpec == HigherWeaponSpec.SOUL_HOOK)) {
            WeaponInventorySprite.render(spriteSpec.id, poseStack, bufferSource, packedLight, packedOverlay);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (world != minecraft.level) { motions.clear(); world = minecraft.level; }
        icon = context == ItemDisplayContext.GUI;
        holder = WhipRenderContext.holder(); motion = null;
        HigherWeaponSpec spec = ((HigherWeaponGeoItem) stack.getItem()).spec;
        boolean held = context.firstPerson() || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // Rope simulation only runs for the whip or hook held in hand by a known holder in the
        // current level; every other case leaves motion null and renders rigidly.
        if (held && holder != null && holder.level() == world && world != null && (spec == HigherWeaponSpec.SPIRIT_SILK_WHIP || spec == HigherWeaponSpec.SOUL_HOOK)) {
            // Game ticks plus the partial tick, times 0.05, give time in seconds at 20 ticks per
            // second.
            time = (world.getGameTime() + minecraft.getTimer().getGameTimeDeltaPartialTick(true)) * 0.05;
            motion = motions.computeIfAbsent(holder, ignored -> new EnumMap<>(ItemDisplayContext.class)).computeIfAbsent(context, ignored -> new Motion());
            long currentItem = GeoItem.getId(stack);
            int currentSlot = holder instanceof Player player ? player.getInventory().selected : -1;
            // The rope is reset when the stack's GeoItem id changes (and both ids are known), when
            // the selected hotbar slot changes, or when this context has not been drawn for over
            // 0.25 seconds (5 ticks), so the rope never resumes from a stale shape.
            if (motion.itemId != Long.MAX_VALUE && currentItem != Long.MAX_VALUE && motion.itemId != currentItem
                    || motion.slot != currentSlot || time - motion.lastSeen > 1.0 / 4.0) {
                motion.rope = null;
                motion.collisionTick = Long.MIN_VALUE;
            }
            motion.itemId = currentItem;
            motion.slot = currentSlot;
            motion.lastSeen = time;
        }
        // The finally block clears the per-call fields even if rendering throws, so no later
        // render inherits a stale holder or motion.
        try { super.renderByItem(stack, context, poseStack, bufferSource, packedLight, packedOverlay); }
        finally { icon = false; motion = null; holder = null; }
    }

    @Override public void preRender(PoseStack poseStack, HigherWeaponGeoItem item, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color) {
        super.preRender(poseStack, item, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, color);
        if (!icon) return;
        // Bounds are measured once per baked model and cached by identity, because walking every
        // vertex each frame would be costly.
        if (iconModel != model) {
            Quaternionf view = iconRotation(item.spec);
            float[] bounds = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            PoseStack measurement = new PoseStack();
            measurement.mulPose(view);
            for (GeoBone bone : model.topLevelBones()) measureIcon(measurement, item.spec, bone, bounds);
            // Bounds are taken in the rotated view, and the larger of the x and y extents is
            // fitted to 0.86. For example, a width of 2 and a height of 1.5 give a scale of 0.43.
            iconScale = 0.86F / Math.max(bounds[3] - bounds[0], bounds[4] - bounds[1]);
            iconCenter = new Vector3f((bounds[0] + bounds[3]) * .5F, (bounds[1] + bounds[4]) * .5F, (bounds[2] + bounds[5]) * .5F);
            // The centre was measured in view space, so the inverse rotation moves it back into
            // model space before the translate below.
            new Quaternionf(view).conjugate().transform(iconCenter);
            iconModel = model;
        }
        poseStack.scale(iconScale, iconScale, iconScale);
        poseStack.translate(-iconCenter.x, -iconCenter.y, -iconCenter.z);
    }

    private static Quaternionf iconRotation(HigherWeaponSpec spec) {
        // The hook and hammer turn 145° instead of 180°. The whip rolls +20° and every other spec
        // rolls -25°.
        float yaw = spec == HigherWeaponSpec.SOUL_HOOK || spec == HigherWeaponSpec.EARTHBREAKER_HAMMER ? 145 : 180;
        float roll = spec == HigherWeaponSpec.SPIRIT_SILK_WHIP ? 20 : -25;
        return new Quaternionf().rotationXYZ(0, (float) Math.toRadians(yaw), (float) Math.toRadians(roll));
    }

    /**
     * Puts a bone back to its initial rotation, or zero if it has no snapshot, and zero offset, so
     * icons and measured bounds never show the current animation frame.
     */
    private static void restPose(HigherWeaponSpec spec, GeoBone bone) {
        BoneSnapshot initial = bone.getInitialSnapshot();
        bone.setRotX(initial == null ? 0 : initial.getRotX());
        bone.setRotY(initial == null ? 0 : initial.getRotY());
        bone.setRotZ(initial == null ? 0 : initial.getRotZ());
        bone.setPosX(0); bone.setPosY(0); bone.setPosZ(0);
        // Whip silk bones get a fixed curl: 85° on the root silk_00, and 48° plus a 0.15 z offset
        // on each following bone.
        if (spec == HigherWeaponSpec.SPIRIT_SILK_WHIP && bone.getName().startsWith("silk_")) {
            bone.setRotZ((float) Math.toRadians(bone.getName().equals("silk_00") ? 85 : 48));
            bone.setPosZ(bone.getName().equals("silk_00") ? 0 : .15F);
        }
    }

    /**
     * Walks the bone tree with the same matrix steps GeckoLib uses to render, widening bounds,
     * laid out as min x,y,z then max x,y,z, to cover every transformed vertex. Each bone's pose is
     * restored afterwards.
     */
    private static void measureIcon(PoseStack pose, HigherWeaponSpec spec, GeoBone bone, float[] bounds) {
        BonePose previous = new BonePose(bone);
        restPose(spec, bone);
        pose.pushPose();
        RenderUtil.prepMatrixForBone(pose, bone);
        for (GeoCube cube : bone.getCubes()) {
            pose.pushPose(); RenderUtil.translateToPivotPoint(pose, cube); RenderUtil.rotateMatrixAroundCube(pose, cube); RenderUtil.translateAwayFromPivotPoint(pose, cube);
            // Null quads are skipped.
            for (GeoQuad quad : cube.quads()) if (quad != null) for (GeoVertex vertex : quad.vertices()) {
                Vector3f point = pose.last().pose().transformPosition(new Vector3f(vertex.position()));
                for (int axis = 0; axis < 3; axis++) {
                    bounds[axis] = Math.min(bounds[axis], point.get(axis));
                    bounds[axis + 3] = Math.max(bounds[axis + 3], point.get(axis));
                }
            }
            pose.popPose();
        }
        for (GeoBone child : bone.getChildBones()) measureIcon(pose, spec, child, bounds);
        pose.popPose();
        previous.restore(bone);
    }

    @Override public void renderRecursively(PoseStack poseStack, HigherWeaponGeoItem item, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color) {
        // Icons draw in the rest pose, and the live pose is put back in finally so the next
        // in-hand or world render still sees the animation.
        if (icon) {
            BonePose previous = new BonePose(bone);
            restPose(item.spec, bone);
            try { super.renderRecursively(poseStack, item, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, color); }
            finally { previous.restore(bone); }
        } else if (motion == null || (!bone.getName().equals("silk_00") && !bone.getName().equals("chain_0")) || !renderFlexible(poseStack, item, bone, buffer, partialTick, packedLight, packedOverlay, color)) {
            super.renderRecursively(poseStack, item, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, color);
        }
    }

    /**
     * Returns true when it has drawn the chain, or chosen to draw nothing, and false to ask for
     * rigid rendering. It draws only the first-child chain below the root.
     */
    private boolean renderFlexible(PoseStack poseStack, HigherWeaponGeoItem item, GeoBone bone, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay, int color) {
        if (item.spec == HigherWeaponSpec.SPIRIT_SILK_WHIP) {
            CompoundTag binding = HigherWeaponItem.data(currentItemStack);
            // While the stack's binding time is later than the current game time and the bound
            // entity is alive, the whip is hidden and its rope dropped, so it restarts when the
            // binding ends.
            if (binding.getLong("SilkBindingUntil") > world.getGameTime() && world.getEntity(binding.getInt("SilkBindingTarget")) instanceof LivingEntity bound && bound.isAlive()) {
                motion.rope = null;
                return true;
            }
        }
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Pivots are in model pixels, hence the division by 16. The posed matrix is
        // camera-relative, so adding the camera position gives world coordinates.
        Vector3f socketVector = poseStack.last().pose().transformPosition(new Vector3f(bone.getPivotX() / 16, bone.getPivotY() / 16, bone.getPivotZ() / 16));
        Vec3 start = new Vec3(socketVector.x, socketVector.y, socketVector.z).add(camera);
        // A socket 4 or more blocks from the holder's eyes (squared distance 16) means the pose is
        // not a held one, so rigid rendering is used.
        if (start.distanceToSqr(holder.getEyePosition(partialTick)) >= 16) return false;
        Vector3f axisVector = poseStack.last().pose().transformDirection(new Vector3f(0, 1, 0));
        // The length of the transformed unit y axis is the model's current scale, and all rope
        // sizes are multiplied by it.
        float scale = axisVector.length(); axisVector.normalize();
        Vec3 outward = new Vec3(axisVector.x, axisVector.y, axisVector.z);
        boolean whip = item.spec == HigherWeaponSpec.SPIRIT_SILK_WHIP;
        // For example, at scale 1 the whip rope is 44/16 = 2.75 blocks long and the hook chain
        // 11/16 blocks.
        double restLength = (whip ? 44 : 11) / 16.0 * scale;
        // The rope is rebuilt when it is missing or its length is more than 0.05 off, for example
        // after the display scale changes.
        if (motion.rope == null || Math.abs(motion.rope.length() - restLength) > 0.05) motion.rope = whip ? WhipRope.spiritSilk(scale) :
                new WhipRope(restLength, 0.045 * scale, 0.070 * scale, 1.7, 1.4, 0.12);
        // Block contacts are gathered at most once per game tick, even though the rope advances
        // every frame.
        if (motion.collisionTick != world.getGameTime()) {
            AABB region = new AABB(start, start).inflate(restLength + .5);
            // The query box covers the socket plus the rope length and 0.5 blocks, then grows to
            // include every current and predicted point of the 33-point rope.
            if (motion.rope.initialized()) for (int i = 0; i <= 32; i++) region = region.minmax(new AABB(motion.rope.point(i), motion.rope.predictedPoint(i)).inflate(.1));
            ArrayList<AABB> boxes = new ArrayList<>();
            for (VoxelShape shape : world.getBlockCollisions(holder, region)) boxes.addAll(shape.toAabbs());
            motion.contacts = new WhipContacts(boxes);
            motion.collisionTick = world.getGameTime();
        }
        motion.rope.advance(time, start, outward, motion.contacts);
        // Pull the rope's root onto the socket, fading the correction out along its length
        Vec3[] visual = new Vec3[33]; Vec3 drift = start.subtract(motion.rope.point(0));
        // Point i gets the socket offset scaled by e^(-0.7i): all of it at i = 0, about half at i
        // = 1, and about 3% by i = 5.
        for (int i = 0; i < visual.length; i++) visual[i] = motion.rope.point(i).add(drift.scale(Math.exp(-i * .7)));
        // The whip is drawn as 20 equal segments and the hook chain as 7 links.
        int segment = 0, segmentCount = whip ? 20 : 7;
        for (GeoBone link = bone; link != null; segment++) {
            boolean hook = link.getName().equals("hook");
            // Positions are fractions of the rope. The start is clamped at the last segment, and
            // the hook head points 0.3 blocks along the rope's direction between 94% and 100% of
            // its length.
            Vec3 a = sample(visual, (double) Math.min(segment, segmentCount) / segmentCount), b = hook ?
                    a.add(sample(visual, 1).subtract(sample(visual, .94)).normalize().scale(.3)) : sample(visual, (double) (segment + 1) / segmentCount);
            Vector3f direction = new Vector3f((float) (b.x - a.x), (float) (b.y - a.y), (float) (b.z - a.z));
            // Segments of near-zero length are skipped, since rotationTo needs a usable direction.
            if (!(direction.lengthSquared() < 1e-9)) {
                PoseStack local = new PoseStack(); Vec3 cameraOffset = a.subtract(camera); local.translate(cameraOffset.x, cameraOffset.y, cameraOffset.z);
                local.mulPose(new Quaternionf().rotationTo(new Vector3f(0, 1, 0), direction.normalize()));
                // Rest lengths match the total rope length: 20 × 0.1375 = 2.75 for the whip, and 6
                // × 1.5/16 + 2/16 = 11/16 for the hook chain, whose seventh link is longer.
                double restSegment = whip ? 0.1375 : (segment == 6 ? 2 : 1.5) / 16.0;
                // Each link stretches along its y axis by current length over rest length. The
                // hook keeps its shape, so only its direction follows the rope.
                local.scale(scale, hook ? scale : (float) (a.distanceTo(b) / restSegment), scale);
                local.translate(-link.getPivotX() / 16, -link.getPivotY() / 16, -link.getPivotZ() / 16);
                renderCubesOfBone(local, link, buffer, packedLight, packedOverlay, color);
            }
            // Only the first child bone continues the chain, and the loop ends at a bone with no
            // children.
            link = link.getChildBones().isEmpty() ? null : link.getChildBones().getFirst();
        }
        return true;
    }

    /**
     * Maps a fraction 0–1 onto the 33 points with linear interpolation. For example, 0.05 scales
     * to 1.6, giving 60% of the way from point 1 to point 2.
     */
    private static Vec3 sample(Vec3[] samples, double position) {
        double scaled = Math.clamp(position, 0, 1) * 32;
        int lower = (int) scaled;
        return samples[lower].lerp(samples[Math.min(lower + 1, 32)], scaled - lower);
    }

    /**
     * Rotation and position of a bone, saved before a temporary rest pose and written back after
     * it.
     */
    private record BonePose(float rx, float ry, float rz, float px, float py, float pz) {
        BonePose(GeoBone bone) { this(bone.getRotX(), bone.getRotY(), bone.getRotZ(), bone.getPosX(), bone.getPosY(), bone.getPosZ()); }
        void restore(GeoBone bone) {
            bone.setRotX(rx); bone.setRotY(ry); bone.setRotZ(rz);
            bone.setPosX(px); bone.setPosY(py); bone.setPosZ(pz);
        }
    }
}
