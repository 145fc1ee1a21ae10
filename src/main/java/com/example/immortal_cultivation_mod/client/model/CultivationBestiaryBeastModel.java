/*
 * Serves every bestiary beast from one GeckoLib model by building asset paths from the entity's
 * kind id, then adjusts bones each frame for two kinds. For the iron scale scorpion, three armour
 * plates are shown or hidden from the entity's armour-section flags. For the stone devouring
 * tortoise, each of four shell sections is squashed once its damage passes a threshold, and its
 * plates are pushed out, tilted and shrunk in a staggered order, with a per-section recoil pulse
 * added on top. Tortoise offsets are applied to each bone's initial snapshot, so values do not
 * pile up across frames.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.entity.BestiaryBeastKind;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;

public final class CultivationBestiaryBeastModel extends GeoModel<CultivationBestiaryBeastEntity> {
    /**
     * This is π/180 as a float. Plate angles below are worked out in degrees and converted with it
     * before being passed to GeckoLib rotations, which take radians.
     */
    private static final float DEGREES_TO_RADIANS = 0.017453292F;
    /**
     * Index order matters. Section i pairs with row i of TORTOISE_SHELL_PLATES and with
     * shellDamageProgress(i) and shellBreakRecoil(i). In applyPlateFracture, index 0 pushes toward
     * -Z, 1 toward -X, 2 toward +Z and 3 toward +X.
     */
    private static final String[] TORTOISE_SHELL_ROOTS = {
            "shell_front", "shell_right", "shell_rear", "shell_left"
    };
    /**
     * Rows hold 8, 7, 8 and 7 bone names. A name's position in its row is its plateIndex, which
     * sets its fracture onset and motion sizes, so reordering names changes the break sequence.
     */
    private static final String[][] TORTOISE_SHELL_PLATES = {
            {"shell_front_plate_keel", "shell_front_plate_lip_l", "shell_front_plate_lip_r",
                    "shell_front_plate_mid", "shell_front_plate_inner_l", "shell_front_plate_inner_r",
                    "shell_front_plate_crown", "shell_front_plate_crown_lock"},
            {"shell_right_plate_front_crown", "shell_right_plate_front_skirt",
                    "shell_right_plate_mid_crown", "shell_right_plate_mid_skirt",
                    "shell_right_plate_rear_crown", "shell_right_plate_rear_skirt",
                    "shell_right_plate_rear_lock"},
            {"shell_rear_plate_crown_lock", "shell_rear_plate_crown", "shell_rear_plate_inner_l",
                    "shell_rear_plate_inner_r", "shell_rear_plate_mid", "shell_rear_plate_lip_l",
                    "shell_rear_plate_lip_r", "shell_rear_plate_keel"},
            {"shell_left_plate_front_crown", "shell_left_plate_front_skirt",
                    "shell_left_plate_mid_crown", "shell_left_plate_mid_skirt",
                    "shell_left_plate_rear_crown", "shell_left_plate_rear_skirt",
                    "shell_left_plate_rear_lock"}
    };

    @Override
    public ResourceLocation getModelResource(CultivationBestiaryBeastEntity animatable) {
        // A kind with id x loads geo/entity/x.geo.json. The texture and animation paths use the
        // same id, so each kind needs all three files.
        return id("geo/entity/" + animatable.kind().id() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CultivationBestiaryBeastEntity animatable) {
        return id("textures/entity/" + animatable.kind().id() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(CultivationBestiaryBeastEntity animatable) {
        return id("animations/entity/" + animatable.kind().id() + ".animation.json");
    }

    @Override
    public void setCustomAnimations(
            CultivationBestiaryBeastEntity animatable,
            long instanceId,
            AnimationState<CultivationBestiaryBeastEntity> animationState
    ) {
        // Base processing runs first, and the per-kind bone changes below are applied after it for
        // this frame.
        super.setCustomAnimations(animatable, instanceId, animationState);
        if (animatable.kind() == BestiaryBeastKind.IRON_SCALE_SCORPION) {
            // Section indices 0, 1 and 2 drive the front, left and right plates. A plate is hidden
            // while hasArmorSection returns false for its index.
            setVisible("plate_front", animatable.hasArmorSection(0));
            setVisible("plate_left", animatable.hasArmorSection(1));
            setVisible("plate_right", animatable.hasArmorSection(2));
        } else if (animatable.kind() == BestiaryBeastKind.STONE_DEVOURING_TORTOISE) {
            applyTortoiseShellFracture(animatable, animationState.getPartialTick());
        }
    }

    private void applyTortoiseShellFracture(
            CultivationBestiaryBeastEntity animatable,
            float partialTick
    ) {
        for (int section = 0; section < TORTOISE_SHELL_ROOTS.length; section++) {
            float progress = animatable.shellDamageProgress(section);
            // Root collapse starts only past 72% damage. Progress 0.86 gives (0.86−0.72)/0.28 =
            // 0.5, which smooths to 0.5 and scales Y to 82% and X/Z to 96% of the initial scale.
            // At progress 1.0, Y reaches 64%.
            float collapse = smoothStep(Mth.clamp((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
            getBone(TORTOISE_SHELL_ROOTS[section]).ifPresent(root -> {
                // The root and its children are unhidden every frame, so each section is drawn
                // even if it was hidden earlier.
                root.setHidden(false);
                root.setChildrenHidden(false);
                BoneSnapshot initial = root.getInitialSnapshot();
                // If there is no initial snapshot, the root falls back to unit scale.
                float baseScaleX = initial == null ? 1.0F : initial.getScaleX();
                float baseScaleY = initial == null ? 1.0F : initial.getScaleY();
                float baseScaleZ = initial == null ? 1.0F : initial.getScaleZ();
                root.updateScale(
                        baseScaleX * (1.0F - collapse * 0.08F),
                        baseScaleY * (1.0F - collapse * 0.36F),
                        baseScaleZ * (1.0F - collapse * 0.08F)
                );
            });

            // Recoil can be negative. Sideways offsets and angles keep its sign, while the Y lift
            // uses its absolute value.
            float recoil = animatable.shellBreakRecoil(section, partialTick);
            String[] plates = TORTOISE_SHELL_PLATES[section];
            for (int plate = 0; plate < plates.length; plate++) {
                applyPlateFracture(plates[plate], section, plate, progress, recoil);
            }
        }
    }

    private void applyPlateFracture(
            String boneName,
            int section,
            int plateIndex,
            float damageProgress,
            float recoil
    ) {
        getBone(boneName).ifPresent(bone -> {
            BoneSnapshot initial = bone.getInitialSnapshot();
            if (initial == null) {
                return;
            }

            // Plate 5 starts at 0.05 + 1·0.085 + 1·0.035 = 0.17, and its fracture ramps from 0 at
            // damage 0.17 to 1 at damage 1.0. The latest onset is 0.34, for plate 7, so plates
            // further along a row break later.
            float onset = 0.05F + (plateIndex % 4) * 0.085F + (plateIndex / 4) * 0.035F;
            float fracture = smoothStep(Mth.clamp((damageProgress - onset) / (1.0F - onset), 0.0F, 1.0F));
            // Adjacent plates, and the same index in adjacent sections, get opposite signs, so
            // they fan out in alternating directions.
            float alternating = ((plateIndex + section) & 1) == 0 ? 1.0F : -1.0F;
            // Outward is one unit axis per section. The tangent is the perpendicular axis, so
            // front and rear plates slide along X and side plates slide along Z.
            float outwardX = section == 1 ? -1.0F : section == 3 ? 1.0F : 0.0F;
            float outwardZ = section == 0 ? -1.0F : section == 2 ? 1.0F : 0.0F;
            float tangentX = outwardZ == 0.0F ? 0.0F : alternating;
            float tangentZ = outwardX == 0.0F ? 0.0F : alternating;
            float spread = 0.28F + (plateIndex % 3) * 0.11F;
            float pulse = recoil * (0.16F + (plateIndex % 3) * 0.035F);
            float offsetX = outwardX * (spread * fracture + pulse)
                    + tangentX * fracture * (0.18F + plateIndex * 0.025F);
            // Plates sink as they fracture, by 0.28 to 0.60 units depending on plateIndex % 3. Any
            // recoil lifts them by 0.1 per unit of |recoil|.
            float offsetY = -fracture * (0.28F + (plateIndex % 3) * 0.16F) + Math.abs(recoil) * 0.1F;
            float offsetZ = outwardZ * (spread * fracture + pulse)
                    + tangentZ * fracture * (0.18F + plateIndex * 0.025F);
            float pitchDegrees = fracture * (outwardZ * (7.0F + (plateIndex % 4) * 2.0F)
                    + alternating * 3.0F) + recoil * alternating * 5.0F;
            float yawDegrees = fracture * alternating * (2.0F + (plateIndex % 3) * 1.5F);
            float rollDegrees = fracture * (outwardX * -10.0F
                    + alternating * (5.0F + (plateIndex % 4) * 1.8F)) + recoil * alternating * 7.0F;

            // Position, rotation and scale are all set to the initial snapshot plus the computed
            // delta. Each frame therefore recomputes from rest instead of adding to the last
            // frame's values.
            bone.updatePosition(
                    initial.getOffsetX() + offsetX,
                    initial.getOffsetY() + offsetY,
                    initial.getOffsetZ() + offsetZ
            );
            bone.updateRotation(
                    initial.getRotX() + pitchDegrees * DEGREES_TO_RADIANS,
                    initial.getRotY() + yawDegrees * DEGREES_TO_RADIANS,
                    initial.getRotZ() + rollDegrees * DEGREES_TO_RADIANS
            );

            // Y shrinks 1.8 times as fast as X and Z. For plate 2 at fracture 1, edgeChip is 0.12,
            // giving Y 78.4% and X/Z 88%.
            float edgeChip = fracture * (0.07F + (plateIndex % 3) * 0.025F);
            bone.updateScale(
                    initial.getScaleX() * (1.0F - edgeChip),
                    initial.getScaleY() * (1.0F - edgeChip * 1.8F),
                    initial.getScaleZ() * (1.0F - edgeChip)
            );
        });
    }

    /**
     * Cubic smoothstep 3v²−2v³: inputs in [0,1] map 0→0, 0.5→0.5 and 1→1, with zero slope at both
     * ends.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * A missing bone is skipped without error, so a geo file without that bone just gets no
     * change.
     */
    private void setVisible(String boneName, boolean visible) {
        getBone(boneName).ifPresent(bone -> bone.setHidden(!visible));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }
}
