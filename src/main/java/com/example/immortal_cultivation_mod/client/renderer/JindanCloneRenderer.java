package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.JindanCloneEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * A golden-core clone, drawn as a player in the default skin.
 */
public class JindanCloneRenderer extends DefaultSkinCloneRenderer<JindanCloneEntity> {
    public JindanCloneRenderer(EntityRendererProvider.Context context) {
        // All drawing is inherited from the default-skin clone renderer.
        super(context);
    }
}
