/*
 * Draws a soul as a faint player figure. Its texture is either an explicit resource id stored on
 * the entity or the owner's skin. The skin is looked up through the tab list, then the entity's
 * game profile, then falls back to the default Steve skin. Slim or wide arms follow the resolved
 * skin, and every part is drawn translucent with a white tint at low alpha.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class SoulRenderer extends HumanoidMobRenderer<SoulEntity, PlayerModel<SoulEntity>> {
    /**
     * ARGB colour: alpha 0x26 is 38 of 255, about 15% opacity, in white.
     */
    private static final int SOUL_COLOR = 0x26FFFFFF;
    /**
     * Fallback whenever no owner skin can be found or the skin lookup throws.
     */
    private static final PlayerSkin STEVE_SKIN = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"),
            null,
            null,
            null,
            PlayerSkin.Model.WIDE,
            true
    );

    /**
     * Both models are built once and swapped into this.model each frame, so one renderer serves
     * souls of either arm width.
     */
    private final PlayerModel<SoulEntity> slimModel;
    private final PlayerModel<SoulEntity> wideModel;

    public SoulRenderer(EntityRendererProvider.Context context) {
        super(context, new SoulPlayerModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.0F);
        this.slimModel = this.model;
        this.wideModel = new SoulPlayerModel(context.bakeLayer(ModelLayers.PLAYER), false);
    }

    @Override
    public void render(SoulEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (entity.textureId().isBlank()) {
            PlayerSkin skin = resolvePlayerSkin(entity);
            // Matches the skin that getTextureLocation returns for a blank id.
            this.model = skin.model() == PlayerSkin.Model.SLIM ? this.slimModel : this.wideModel;
        } else {
            // Any explicit texture id uses the slim model.
            this.model = this.slimModel;
        }
        // Clears pose flags on the chosen model, since both model instances are shared by every
        // soul this renderer draws.
        this.model.young = false;
        this.model.attackTime = 0.0F;
        this.model.riding = false;
        this.model.crouching = false;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected RenderType getRenderType(SoulEntity entity, boolean bodyVisible,
                                       boolean translucent, boolean glowing) {
        // The translucent type keeps the low alpha of SOUL_COLOR visible.
        return RenderType.entityTranslucent(getTextureLocation(entity));
    }

    @Override
    public ResourceLocation getTextureLocation(SoulEntity entity) {
        String textureId = entity.textureId();
        if (!textureId.isBlank()) {
            // A malformed id makes tryParse return null, and an empty path is rejected; both cases
            // fall through to the player skin.
            ResourceLocation texture = ResourceLocation.tryParse(textureId);
            if (texture != null && !texture.getPath().isBlank()) {
                return texture;
            }
        }
        // The skin is resolved again on each call, with nothing cached.
        return resolvePlayerSkin(entity).texture();
    }

    private static PlayerSkin resolvePlayerSkin(SoulEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // The tab list lookup needs a live connection and a stored owner; a missing entry
            // drops through to the profile check.
            if (minecraft.getConnection() != null && entity.ownerUuid().isPresent()) {
                PlayerInfo playerInfo = minecraft.getConnection().getPlayerInfo(entity.ownerUuid().get());
                if (playerInfo != null) {
                    PlayerSkin skin = playerInfo.getSkin();
                    if (hasValidTexture(skin)) {
                        return skin;
                    }
                }
            }
            GameProfile profile = entity.getGameProfile();
            // Only profiles carrying a textures property are handed to the skin manager.
            if (profile.getProperties().containsKey("textures")) {
                PlayerSkin skin = minecraft.getSkinManager().getInsecureSkin(profile);
                if (hasValidTexture(skin)) {
                    return skin;
                }
            }
        } catch (RuntimeException ignored) {
            return STEVE_SKIN;
        }

        return STEVE_SKIN;
    }

    private static boolean hasValidTexture(PlayerSkin skin) {
        return skin != null
                && skin.texture() != null
                && !skin.texture().getPath().isBlank();
    }

    private static final class SoulPlayerModel extends PlayerModel<SoulEntity> {
        private SoulPlayerModel(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                                   int packedOverlay, int color) {
            // Ignores the colour passed in and always uses SOUL_COLOR.
            super.renderToBuffer(poseStack, buffer, packedLight, packedOverlay, SOUL_COLOR);
        }
    }
}
