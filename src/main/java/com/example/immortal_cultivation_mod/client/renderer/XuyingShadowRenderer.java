package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.XuyingShadowEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * The xuying shadow, drawn as a player in the default skin.
 */
public class XuyingShadowRenderer extends DefaultSkinCloneRenderer<XuyingShadowEntity> {
    public XuyingShadowRenderer(EntityRendererProvider.Context context) {
        // The choice of skin is made in the base class; this subclass only ties it to the shadow
        // entity.
        super(context);
    }
}
