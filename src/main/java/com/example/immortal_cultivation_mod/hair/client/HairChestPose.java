/*
 * Builds the per-frame pose context that lets hair strands hang from a turning head without
 * passing through the torso. The factory reads the player model's head rotation and expresses the
 * head transform in body space. It pairs that transform with a torso box. target then asks
 * HairLookAdjustment for a part's hanging rotation corrected against that box, and apply writes
 * the result onto the part.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.hair.HairLookAdjustment;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Matrix4f;
import org.joml.Vector3f;

record HairChestPose(float pitch, float yaw, float roll, HairLookAdjustment.Collider chest) {
    static HairChestPose of(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model) {
        // Wearing chest gear widens the torso box from .4 to .9 model units on each side, so
        // strands stay clear of the armor.
        float radius = player.getItemBySlot(EquipmentSlot.CHEST).isEmpty() ? .4F : .9F;
        // The inverse body transform times the head transform gives the head's placement relative
        // to the body.
        Matrix4f localHead = matrix(model.body).invert().mul(matrix(model.head));
        // The collider is the 8 by 12 by 4 torso, from x -4 to 4, y 0 to 12 and z -2 to 2, grown
        // by the radius on every side.
        return new HairChestPose(model.head.xRot, model.head.yRot, model.head.zRot,
                new HairLookAdjustment.Collider(localHead, new Vector3f(-4 - radius, -radius, -2 - radius), new Vector3f(4 + radius, 12 + radius, 2 + radius)));
    }

    private static Matrix4f matrix(ModelPart part) {
        return HairLookAdjustment.transform(part.x, part.y, part.z, part.xRot, part.yRot, part.zRot).scale(part.xScale, part.yScale, part.zScale);
    }

    Vector3f target(ModelPart part, List<Vector3f[]> boxes) {
        Vector3f hanging = HairLookAdjustment.hangingRotation(pitch, yaw, roll, new Vector3f(part.xRot, part.yRot, part.zRot));
        return HairLookAdjustment.attachedRotation(boxes, new Vector3f(part.x, part.y, part.z), hanging, chest);
    }

    void apply(ModelPart part, List<Vector3f[]> boxes) {
        Vector3f rotation = target(part, boxes);
        part.xRot = rotation.x;
        part.yRot = rotation.y;
        part.zRot = rotation.z;
    }
}
