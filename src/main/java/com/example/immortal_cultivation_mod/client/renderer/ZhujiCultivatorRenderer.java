package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Foundation cultivators share the Qi Refining cultivator's look and differ only in skin group.
 */
public class ZhujiCultivatorRenderer extends LianqiCultivatorRenderer {
    public ZhujiCultivatorRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(LianqiCultivatorEntity entity) {
        // Only the skin group differs. The model, layers and everything else come from the Qi
        // Refining renderer, so changes there reach both.
        return NpcProfile.skinTexture(entity, "zhuji");
    }
}
