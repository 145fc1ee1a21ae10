package com.example.immortal_cultivation_mod.client.renderer;

/**
 * Draws the worn heartguard mirror as its item flat on the chest, only for humanoid models.
 */
public final class BlackTortoiseHeartguardMirrorCurioRenderer extends BodyItemCurioRenderer {
    public BlackTortoiseHeartguardMirrorCurioRenderer() {
        // Centred sideways, moved 0.30 along the body and -0.16 in depth, and drawn at 42% size.
        super(0.0D, 0.30D, -0.16D, 0.42F);
    }
}
