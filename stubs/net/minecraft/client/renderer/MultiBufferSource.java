// Stand-in for Minecraft's MultiBufferSource: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(buffer); }
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        protected BufferSource(ByteBufferBuilder sharedBuffer) { this.sharedBuffer = sharedBuffer; }
        @Override public VertexConsumer getBuffer(RenderType renderType) {
            return startedBuilders.computeIfAbsent(renderType, t -> new BufferBuilder(sharedBuffer, t.mode(), t.format()));
        }
        public void endLastBatch() {}
        /**
         * Drops the started builders without drawing them, whereas Minecraft uploads and draws
         * each started batch here.
         */
        public void endBatch() { startedBuilders.clear(); }
        public void endBatch(RenderType renderType) { startedBuilders.remove(renderType); }
    }
}
