// Stand-in for GeckoLib's GeoRenderEvent: only what this project calls, with plain behaviour.
package software.bernie.geckolib.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public abstract class GeoRenderEvent extends Event {
    public abstract static class Entity extends GeoRenderEvent {
        private final GeoEntityRenderer<?> renderer;
        private final net.minecraft.world.entity.Entity entity;
        private final PoseStack poseStack;
        private final BakedGeoModel model;
        private final MultiBufferSource bufferSource;
        private final float partialTick;
        private final int packedLight;

        protected Entity(GeoEntityRenderer<?> renderer, net.minecraft.world.entity.Entity entity, PoseStack poseStack, BakedGeoModel model,
                MultiBufferSource bufferSource, float partialTick, int packedLight) {
            this.renderer = renderer; this.entity = entity; this.poseStack = poseStack; this.model = model;
            this.bufferSource = bufferSource; this.partialTick = partialTick; this.packedLight = packedLight;
        }

        public GeoEntityRenderer<?> getRenderer() { return renderer; }
        public net.minecraft.world.entity.Entity getEntity() { return entity; }
        public PoseStack getPoseStack() { return poseStack; }
        public BakedGeoModel getModel() { return model; }
        public MultiBufferSource getBufferSource() { return bufferSource; }
        public float getPartialTick() { return partialTick; }
        public int getPackedLight() { return packedLight; }

        public static class Pre extends Entity implements ICancellableEvent {
            public Pre(GeoEntityRenderer<?> renderer, net.minecraft.world.entity.Entity entity, PoseStack poseStack, BakedGeoModel model,
                    MultiBufferSource bufferSource, float partialTick, int packedLight) { super(renderer, entity, poseStack, model, bufferSource, partialTick, packedLight); }
        }

        public static class Post extends Entity {
            public Post(GeoEntityRenderer<?> renderer, net.minecraft.world.entity.Entity entity, PoseStack poseStack, BakedGeoModel model,
                    MultiBufferSource bufferSource, float partialTick, int packedLight) { super(renderer, entity, poseStack, model, bufferSource, partialTick, packedLight); }
        }
    }
}
