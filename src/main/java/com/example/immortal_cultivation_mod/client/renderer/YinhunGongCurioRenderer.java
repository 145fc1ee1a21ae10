package com.example.immortal_cultivation_mod.client.renderer;

/**
 * Draws the worn soul-summoning gong as its item hanging at the hip, only for humanoid models.
 */
public final class YinhunGongCurioRenderer extends BodyItemCurioRenderer {
    public YinhunGongCurioRenderer() {
        // These four values go to the body-item base renderer exactly as written.
        super(0.30D, 0.70D, -0.12D, 0.36F);
    }
}
