/*
 * Draws the lianqi cultivator as a slim-armed player model with a 0.5 shadow radius, worn armour
 * and held items. Its skin is returned per entity by NpcProfile.skinTexture with the "lianqi" key.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.LianqiCultivatorModel;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class LianqiCultivatorRenderer extends HumanoidMobRenderer<LianqiCultivatorEntity, LianqiCultivatorModel> {
    public LianqiCultivatorRenderer(EntityRendererProvider.Context context) {
        super(context, new LianqiCultivatorModel(context.bakeLayer(ModelLayers.PLAYER_SLIM)), 0.5F);
        // Armour uses the player inner and outer armour models; in the vanilla layer the inner one
        // draws leggings and the outer one the other slots.
        this.addLayer(new HumanoidArmorLayer<>(
                this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()
        ));
        // Main-hand and off-hand items are drawn by the item-in-hand renderer taken from the
        // context.
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(LianqiCultivatorEntity entity) {
        return NpcProfile.skinTexture(entity, "lianqi");
    }
}
