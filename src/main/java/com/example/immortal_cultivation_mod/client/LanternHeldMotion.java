/*
 * Makes the held seal item swing like a hanging lantern in first person and in either third-person
 * hand. Swing state comes from a LanternSwing per holder entity and display context, fed with the
 * item's position in camera-relative space plus the camera position, and with its current side
 * axes. The returned pitch and roll are applied to the pose stack. The state map is emptied
 * whenever the client level object changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.physics.LanternSwing;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Swing motion for the held lantern item. State is kept weakly per WhipRenderContext holder and per
 * display context, so each hand and view swings independently.
 */
public final class LanternHeldMotion {
    private static final WeakHashMap<LivingEntity, EnumMap<ItemDisplayContext, LanternSwing>> MOTION =
            new WeakHashMap<>();
    private static Object world;

    /** Swings the item about its suspension point inside the display transform. */
    public static void apply(ItemStack stack, ItemDisplayContext display, PoseStack poses) {
        var mc = Minecraft.getInstance();
        var holder = WhipRenderContext.holder();
        // Clearing on a level change keeps entities from the previous level from leaving swing
        // state behind.
        if (world != mc.level) {
            MOTION.clear();
            world = mc.level;
        }
        if (!stack.is(ModItems.XUANJIN_SEAL.get())
                || holder == null || mc.level == null || holder.level() != mc.level) {
            return;
        }
        if (!(display.firstPerson() || display == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || display == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) {
            return;
        }
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);
        float pivot = 0.4640625f;
        var matrix = poses.last().pose();
        var displayOrigin = matrix.transformPosition(new Vector3f());
        var anchor = new Vec3(
                displayOrigin.x, displayOrigin.y, displayOrigin.z)
                .add(mc.gameRenderer.getMainCamera().getPosition());
        // A squared distance of 16 means more than 4 blocks from the holder's eyes.
        if (anchor.distanceToSqr(holder.getEyePosition(partial)) > 16.0) {
            return; // rendered too far from the holder to be held
        }
        // Maps +Y of the pose's output space back into local coordinates, then rotates local up
        // onto it, so the swing starts from a level hang whatever the hand pose.
        var gravity = new Matrix4f(matrix).invert()
                .transformDirection(new Vector3f(0.0f, 1.0f, 0.0f)).normalize();
        poses.mulPose(new Quaternionf().rotationTo(
                new Vector3f(0.0f, 1.0f, 0.0f), gravity));
        matrix = poses.last().pose();
        // The side axes are taken after the levelling rotation, so the swing measures motion
        // across the levelled frame.
        Vector3f x = matrix.transformDirection(new Vector3f(1.0f, 0.0f, 0.0f)).normalize();
        Vector3f z = matrix.transformDirection(new Vector3f(0.0f, 0.0f, 1.0f)).normalize();
        LanternSwing swing = MOTION
                .computeIfAbsent(holder, entity -> new EnumMap<>(ItemDisplayContext.class))
                .computeIfAbsent(display, unused -> new LanternSwing());
        // Game ticks plus partial, times 0.05, gives the time in seconds at 20 ticks per second.
        swing.advance((mc.level.getGameTime() + partial) * 0.05, anchor,
                new Vec3(x.x, x.y, x.z),
                new Vec3(z.x, z.y, z.z));
        poses.mulPose(Axis.XP.rotationDegrees((float) swing.pitch()));
        poses.mulPose(Axis.ZP.rotationDegrees((float) swing.roll()));
        // Moving the model down by the pivot length after rotating makes it hang below the rotated
        // origin.
        poses.translate(0.0f, -pivot, 0.0f);
    }
}
