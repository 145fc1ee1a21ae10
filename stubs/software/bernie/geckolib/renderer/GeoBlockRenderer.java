// Stand-in for GeckoLib's GeoBlockRenderer: only what this project calls, with plain behaviour.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements GeoRenderer<T>, BlockEntityRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1, scaleHeight = 1;

    public GeoBlockRenderer(GeoModel<T> model) { this.model = model; }

    public GeoBlockRenderer<T> withScale(float scale) { this.scaleWidth = scale; this.scaleHeight = scale; return this; }
    @Override public GeoModel<T> getGeoModel() { return model; }
    @Override public T getAnimatable() { return animatable; }
    protected Direction getFacing(T blockEntity) { return Direction.NORTH; }
    /**
     * Only stores the block entity and draws nothing, unlike GeckoLib, which renders the baked
     * model.
     */
    @Override public void render(T animatable, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) { this.animatable = animatable; }
}
