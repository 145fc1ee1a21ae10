/*
 * Draws a stack of fire-sprite quads around a burning living entity, tinted by whichever burn it
 * has. A custom burning_flame shader is loaded during shader registration on the mod bus and kept
 * in a static field. The render type reads that field through shader(), so anything drawn before
 * loading finishes uses the vanilla position-texture-color shader. render takes its tint from
 * color and writes the quads into that render type's buffer.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBurnEffect;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class BurningFlameVisuals {
    /**
     * Null until the registration callback stores the loaded shader, and read only through
     * shader().
     */
    private static ShaderInstance shader;
    /**
     * Quads sample the block atlas without blur or mipmaps, blend translucently, show both faces
     * and write depth. The true flag sorts on upload, which keeps the overlapping translucent
     * layers in order.
     */
    private static final RenderType TYPE = RenderType.create(
            "cultivation_burning_flame",
            DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS,
            2048,
            false,
            true,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(BurningFlameVisuals::shader))
                    .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                    .createCompositeState(false));

    private BurningFlameVisuals() {
    }

    public static ShaderInstance shader() {
        return shader != null ? shader : GameRenderer.getPositionTexColorShader();
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The constructor reads the shader definition from the resource provider and may throw
        // IOException, which leaves the handler.
        event.registerShader(new ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "burning_flame"),
                        DefaultVertexFormat.POSITION_TEX_COLOR),
                loaded -> shader = loaded);
    }

    /**
     * A spirit flame kind wins over qi fire burn. With neither, 0xFFFFFFFF leaves the sprite
     * untinted. Under qi burn, an amplifier above 0 picks the first color and level 0 the second.
     * Those two constants lack an alpha byte, so render ORs in full alpha.
     */
    public static int color(LivingEntity entity) {
        FlameKind kind = SpiritFlameBurnEffect.kind(entity);
        if (kind != null) return kind.color();
        MobEffectInstance qiBurn = entity.getEffect(ModEffects.QI_FIRE_BURN);
        return qiBurn == null ? 0xFFFFFFFF
                : qiBurn.getAmplifier() > 0 ? 0xFF492A : 0x39BFCF;
    }

    public static void render(
            PoseStack poses, MultiBufferSource buffers, LivingEntity entity, Quaternionf rotation) {
        int tint = 0xFF000000 | color(entity);
        TextureAtlasSprite first = ModelBakery.FIRE_0.sprite();
        TextureAtlasSprite second = ModelBakery.FIRE_1.sprite();
        poses.pushPose();
        // Sizes come from the hitbox. An entity 0.6 wide and 1.8 tall gives scale 0.84 and
        // remaining about 2.14. The loop then runs while 2.14, 1.69, 1.24, 0.79 and 0.34 stay
        // positive, which is five layers.
        float scale = entity.getBbWidth() * 1.4F;
        poses.scale(scale, scale, scale);
        float remaining = entity.getBbHeight() / scale;
        float halfWidth = 0.5F;
        float offset = 0.0F;
        float depth = 0.0F;
        poses.mulPose(rotation);
        // After the given rotation, shifts along z by 0.3 less 0.02 per whole unit of remaining
        // height, which is 0.26 in that example.
        poses.translate(0.0F, 0.0F, 0.3F - (int) remaining * 0.02F);
        VertexConsumer out = buffers.getBuffer(TYPE);
        // Layers alternate the two fire sprites and mirror u on layers 0-1, 4-5 and so on. Each
        // layer rises 0.45, narrows by 0.9 and sits 0.03 further back, so the quads overlap into a
        // tapering column.
        for (int layer = 0; remaining > 0.0F; layer++) {
            TextureAtlasSprite sprite = layer % 2 == 0 ? first : second;
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            if (layer / 2 % 2 == 0) {
                float swap = u0;
                u0 = u1;
                u1 = swap;
            }
            Matrix4f pose = poses.last().pose();
            // Each quad is 1.4 tall, and its base is -offset, which grows 0.45 per layer because
            // offset is decremented.
            out.addVertex(pose, -halfWidth, -offset, depth).setUv(u1, sprite.getV1()).setColor(tint);
            out.addVertex(pose, halfWidth, -offset, depth).setUv(u0, sprite.getV1()).setColor(tint);
            out.addVertex(pose, halfWidth, 1.4F - offset, depth).setUv(u0, sprite.getV0()).setColor(tint);
            out.addVertex(pose, -halfWidth, 1.4F - offset, depth).setUv(u1, sprite.getV0()).setColor(tint);
            remaining -= 0.45F;
            offset -= 0.45F;
            halfWidth *= 0.9F;
            depth -= 0.03F;
        }
        poses.popPose();
    }
}
