/*
 * Package-private helper that picks an NPC pose on a player model. The weapon-guard effect wins
 * and raises both arms forward. Otherwise, a nonzero cultivation state applies the meditation pose
 * while keeping the current head yaw. The return value tells the caller whether a pose was
 * applied.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;

import net.minecraft.client.model.PlayerModel;

final class NpcCultivationPose {
    private NpcCultivationPose() {
    }

    static boolean apply(PlayerModel<?> model, CultivationNpc npc) {
        if (npc.asNpcMob().hasEffect(ModEffects.NPC_WEAPON_GUARD)) {
            model.rightArm.xRot = -1.25F;
            model.rightArm.yRot = -0.55F;
            model.rightArm.zRot = -0.3F;
            model.leftArm.xRot = -1.15F;
            model.leftArm.yRot = 0.55F;
            model.leftArm.zRot = 0.3F;
            model.rightSleeve.copyFrom(model.rightArm);
            model.leftSleeve.copyFrom(model.leftArm);
            return true;
        }
        // A state of zero returns false so the caller can go on with its own arm logic.
        if (npc.npcCultivationState() == 0) {
            return false;
        }
        // Passes head.yRot, so the vanilla setupAnim must run first for the head to keep its look
        // direction.
        MeditationPose.apply(model, model.head.yRot);
        return true;
    }

    static void reset(PlayerModel<?> model) {
        MeditationPose.reset(model);
    }
}
