// Stand-in for Minecraft's LevelRenderer: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    /**
     * Always gives full brightness here, whereas Minecraft packs the block and sky light found at
     * pos.
     */
    public static int getLightColor(Level level, BlockPos pos) { return LightTexture.FULL_BRIGHT; }
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            float red, float green, float blue, float alpha, float red2, float green2, float blue2) {}
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            float red, float green, float blue, float alpha) {}
}
