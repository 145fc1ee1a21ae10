/*
 * Poses the lianqi cultivator on the slim player model. Each frame it resets parts to their rest
 * pose and runs the vanilla animation. A guard or meditation pose may then take over; if neither
 * does, it raises the right arm while the casting tick count is above zero.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public class LianqiCultivatorModel extends PlayerModel<LianqiCultivatorEntity> {
    public LianqiCultivatorModel(ModelPart root) {
        super(root, true);
    }

    @Override
    public void setupAnim(LianqiCultivatorEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Resets before the vanilla pass so that offsets left by an earlier frame's pose do not
        // carry into this one.
        NpcCultivationPose.reset(this);
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // When a guard or meditation pose was applied, the casting arm is skipped so it cannot
        // overwrite that pose.
        if (NpcCultivationPose.apply(this, entity)) {
            return;
        }
        if (entity.getCastingTicks() > 0) {
            this.rightArm.xRot = -2.15F;
            this.rightArm.yRot = -0.22F;
            this.rightArm.zRot = 0.18F;
            // The sleeve copies the arm so that the outer layer follows the raised arm.
            this.rightSleeve.copyFrom(this.rightArm);
        }
    }
}
