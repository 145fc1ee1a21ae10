/*
 * Draws the whip in held views as a live rope instead of its authored lash. renderByItem picks or
 * resets a per-holder, per-view Motion record, sets the shared fields holder, motion, time and
 * icon, then hands off to GeckoLib, which calls renderRecursively for each bone. That bone pass
 * detects new attack animations, flicks the handle bone, and swaps the lash chain for a simulated
 * rope blended against a resting coil. The shared fields are only valid inside a renderByItem call
 * and are cleared in its finally block.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.client.WhipMesh;
import com.example.immortal_cultivation_mod.client.WhipRenderContext;
import com.example.immortal_cultivation_mod.physics.WhipContacts;
import com.example.immortal_cultivation_mod.physics.WhipHeldPose;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class WhipItemRenderer extends GeoItemRenderer<WhipItem> {
    /**
     * Rope state is kept per holder and per display context, so each held
     * view keeps its own render history.
     */
    private final Map<LivingEntity, EnumMap<ItemDisplayContext, Motion>> motions = new WeakHashMap<>();
    /**
     * Level the motions map belongs to; when the client level changes, every stored Motion is
     * dropped so stale holders from the old level are not kept.
     */
    private Level world;
    /**
     * Motion for the render in progress, or null when the view is not a held one; the handle and
     * lash branches in renderRecursively only run when it is set.
     */
    private Motion motion;
    private LivingEntity holder;
    /**
     * Render time in seconds, including the partial tick, shared with renderRecursively for the
     * current frame.
     */
    private double time;
    /**
     * Bone the cached localCoil was built from; the coil is rebuilt only when a different bone
     * instance reaches the lash branch.
     */
    private GeoBone coilBone;
    private Vec3[] localCoil;
    /**
     * True while drawing the GUI icon, so that bones are drawn at rest rotations.
     */
    private boolean icon;

    /**
     * Per-view rope history: the simulated rope, the last item and slot seen, attack timing,
     * deployment amount and the collision boxes gathered for the current game tick.
     */
    private static final class Motion {
        WhipRope rope = new WhipRope();
        /**
         * Long.MAX_VALUE means no known item id yet, so the first render never counts as an item
         * change.
         */
        long itemId = Long.MAX_VALUE;
        int slot = -1;
        AnimationProcessor.QueuedAnimation animation;
        /**
         * Starting far in the past keeps the handle flick at zero and the deployment at its value
         * for a long-ago strike until a real attack arrives.
         */
        double strike = -100;
        double lastSeen;
        double deployment;
        double releaseFrom;
        /**
         * Long.MIN_VALUE never equals a real game time, so contacts are gathered on the first
         * deployed frame.
         */
        long collisionTick = Long.MIN_VALUE;
        WhipRope.Contact contacts = WhipRope.AIR;
    }

    public WhipItemRenderer() {
        super(new WhipItemModel());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context,
            PoseStack pose, MultiBufferSource source, int light, int overlay) {
        if (WeaponInventorySprite.usesSprite(context)) {
            WeaponInventorySprite.render("whip", pose, source, light, overlay);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The motions map is keyed by entities, so it is emptied when the client moves to another
        // level.
        if (world != mc.level) {
            motions.clear();
            world = mc.level;
        }
        holder = WhipRenderContext.holder();
        motion = null;
        icon = context == ItemDisplayContext.GUI;
        // Only first-person and third-person hand views get a Motion; other contexts fall through
        // to plain GeckoLib rendering.
        boolean held = context.firstPerson()
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (held && holder != null && holder.level() == world && world != null) {
            // Game ticks plus partial tick, times 0.05, gives seconds: for game time 200 and
            // partial tick 0.5 this is 10.025.
            time = (world.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(true)) * 0.05;
            EnumMap<ItemDisplayContext, Motion> perView =
                    motions.computeIfAbsent(holder, e -> new EnumMap<>(ItemDisplayContext.class));
            motion = perView.computeIfAbsent(context, c -> new Motion());
            long id = GeoItem.getId(stack);
            int slot = holder instanceof Player p ? p.getInventory().selected : -1;
            boolean differentItem =
                    motion.itemId != Long.MAX_VALUE && id != Long.MAX_VALUE && motion.itemId != id;
            // The rope restarts when a different known item id appears, the hotbar slot changes,
            // or the view went unrendered for more than 0.25 s (five ticks), so no stale pose is
            // carried over.
            if (differentItem || motion.slot != slot || time - motion.lastSeen > 0.25) {
                motion.rope = new WhipRope();
                motion.collisionTick = Long.MIN_VALUE;
                motion.strike = -100;
                motion.deployment = 0;
                motion.releaseFrom = 0;
                motion.animation = null;
            }
            motion.itemId = id;
            motion.slot = slot;
            motion.lastSeen = time;
        }
        try {
            super.renderByItem(stack, context, pose, source, light, overlay);
        } finally {
            motion = null;
            holder = null;
            icon = false;
        }
    }

    @Override
    public void renderRecursively(PoseStack pose, WhipItem item, GeoBone bone,
            RenderType type, MultiBufferSource source, VertexConsumer buffer,
            boolean rerender, float partial, int light, int overlay, int color) {
        // In the GUI each bone is posed at its initial snapshot rotation, or zero without one, and
        // its animated rotation is put back afterwards, so the icon does not show the animation.
        if (icon) {
            float x = bone.getRotX();
            float y = bone.getRotY();
            float z = bone.getRotZ();
            BoneSnapshot rest = bone.getInitialSnapshot();
            bone.setRotX(rest == null ? 0 : rest.getRotX());
            bone.setRotY(rest == null ? 0 : rest.getRotY());
            bone.setRotZ(rest == null ? 0 : rest.getRotZ());
            try {
                super.renderRecursively(pose, item, bone, type, source, buffer,
                        rerender, partial, light, overlay, color);
            } finally {
                bone.setRotX(x);
                bone.setRotY(y);
                bone.setRotZ(z);
            }
            return;
        }
        if (motion != null && bone.getName().equals("handle")) {
            // The controller named "main" supplies the current queued animation; a missing
            // controller just means no attack is detected.
            AnimationController<GeoAnimatable> controller =
                    (AnimationController<GeoAnimatable>)
                            item.getAnimatableInstanceCache()
                                    .getManagerForId(getInstanceId(item))
                                    .getAnimationControllers()
                                    .get("main");
            AnimationProcessor.QueuedAnimation animation =
                    controller == null ? null : controller.getCurrentAnimation();
            // A strike starts only when the queued animation object changes to the attack
            // animation, so the same animation seen on later frames does not restart the timer;
            // releaseFrom records the deployment at that moment.
            if (animation != motion.animation && animation != null
                    && animation.animation().name().equals("animation.whip.attack")) {
                motion.releaseFrom = motion.deployment;
                motion.strike = time;
            }
            motion.animation = animation;
            double t = time - motion.strike;
            // t is seconds since the strike.
            motion.deployment = WhipHeldPose.deployment(t, motion.releaseFrom);
            // Handle flick: wind-up, snap forward, then a damped recoil.
            float swing = t < 0 || t > 0.65 ? 0.0F
                    : t < 0.12 ? (float) -Math.sin(t / 0.12 * Math.PI / 2)
                    : t < 0.25 ? (float) (-1 + 2.15 * smooth((t - 0.12) / 0.13))
                    : (float) (1.15 * Math.exp(-(t - 0.25) * 10)
                    * Math.cos((t - 0.25) * 12));
            float x = bone.getRotX();
            float z = bone.getRotZ();
            bone.setRotZ(z + swing);
            // The swing mostly rolls the handle about Z, with 0.35 of it added to the X rotation;
            // both are restored after drawing children.
            bone.setRotX(x + swing * 0.35F);
            try {
                super.renderRecursively(pose, item, bone, type, source, buffer,
                        rerender, partial, light, overlay, color);
            } finally {
                bone.setRotX(x);
                bone.setRotZ(z);
            }
            return;
        }
        if (motion != null && bone.getName().equals("lash_00")) {
            // Pivots are in model pixels, so dividing by 16 gives blocks; transforming by the
            // current pose and adding the camera position gives the lash start in world
            // coordinates.
            Vector3f local = new Vector3f(
                    bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F,
                    bone.getPivotZ() / 16.0F);
            Vector3f end = pose.last().pose().transformPosition(local);
            Vec3 camera = Minecraft.getInstance().gameRenderer
                    .getMainCamera().getPosition();
            Vec3 anchor = new Vec3(end.x, end.y, end.z).add(camera);
            // The rope is only simulated when its anchor is within 4 blocks (squared distance 16)
            // of the holder's eyes; otherwise the lash is drawn by GeckoLib as authored.
            if (anchor.distanceToSqr(holder.getEyePosition(partial)) < 16.0) {
                if (coilBone != bone) {
                    ArrayList<Vec3> authored = new ArrayList<>();
                    // Walks the lash chain by always taking the first child bone, collecting each
                    // pivot in blocks as the authored shape for WhipHeldPose.coil.
                    for (GeoBone part = bone; part != null;
                            part = part.getChildBones().isEmpty() ? null
                                    : part.getChildBones().getFirst()) {
                        authored.add(new Vec3(part.getPivotX() / 16,
                                part.getPivotY() / 16, part.getPivotZ() / 16));
                    }
                    localCoil = WhipHeldPose.coil(authored);
                    coilBone = bone;
                }
                // The rope uses 33 points, indices 0 to 32, so localCoil must hold at least 33
                // entries.
                Vec3[] coil = new Vec3[33];
                for (int i = 0; i < coil.length; i++) {
                    Vec3 p = localCoil[i];
                    Vector3f transformed = pose.last().pose().transformPosition(
                            new Vector3f((float) p.x, (float) p.y,
                                    (float) p.z));
                    coil[i] = new Vec3(transformed.x, transformed.y,
                            transformed.z).add(camera);
                }
                // The pose's local up axis, in world space and normalized, is passed to the rope
                // as the launch direction.
                Vector3f axis = pose.last().pose().transformDirection(
                        new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
                Vec3 direction = new Vec3(axis.x, axis.y, axis.z);
                // With zero deployment the rope is pinned to the coil each frame; otherwise it is
                // only seeded from the coil once, if not yet initialized.
                boolean stored = motion.deployment <= 0.0;
                if (stored || !motion.rope.initialized()) motion.rope.hold(time, coil);
                // Block collisions are gathered at most once per game tick, from a box covering
                // the anchor and each current and predicted rope point, each grown by 0.6 blocks.
                if (!stored && motion.collisionTick != world.getGameTime()) {
                    AABB bounds = new AABB(anchor, anchor).inflate(0.6);
                    if (motion.rope.initialized()) {
                        for (int i = 0; i <= 32; i++) {
                            bounds = bounds.minmax(new AABB(
                                    motion.rope.point(i), motion.rope.predictedPoint(i)).inflate(0.6));
                        }
                    }
                    ArrayList<AABB> boxes = new ArrayList<>();
                    for (VoxelShape shape
                            : world.getBlockCollisions(holder, bounds)) boxes.addAll(shape.toAabbs());
                    motion.contacts = new WhipContacts(boxes);
                    motion.collisionTick = world.getGameTime();
                }
                // The simulation is not stepped while stored, leaving the rope matching the coil.
                if (!stored) motion.rope.advance(time, anchor, direction, motion.contacts);
                // shift moves the rope so its first point sits on the anchor, fading along the
                // rope as e^(-0.7i): full at i = 0, about 0.50 at i = 1 and about 0.03 at i = 5.
                Vec3 shift = anchor.subtract(motion.rope.point(0));
                Vec3[] displayed = new Vec3[coil.length];
                for (int i = 0; i < displayed.length; i++) {
                    // Deployment blends each point from the coil (0) to the shifted rope (1).
                    displayed[i] = coil[i].lerp(
                            motion.rope.point(i).add(shift.scale(Math.exp(-i * 0.7))),
                            motion.deployment);
                }
                // Points are already in world coordinates, so a fresh identity PoseStack is
                // passed; returning here skips GeckoLib drawing of the lash bone and its children.
                WhipMesh.render(motion.rope, displayed, camera, new PoseStack(),
                        buffer, light, overlay, color);
                return;
            }
        }
        super.renderRecursively(pose, item, bone, type, source, buffer,
                rerender, partial, light, overlay, color);
    }

    /**
     * Smoothstep: 0 at x = 0, 1 at x = 1, with zero slope at both ends, so the snap forward starts
     * and ends without a jolt.
     */
    private static double smooth(double x) {
        return x * x * (3 - 2 * x);
    }
}
