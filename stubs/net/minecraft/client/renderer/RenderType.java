// Stand-in for Minecraft's RenderType: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear); this.format = format; this.mode = mode; this.bufferSize = bufferSize; this.affectsCrumbling = affectsCrumbling; this.sortOnUpload = sortOnUpload;
    }
    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }
    public boolean affectsCrumbling() { return affectsCrumbling; }
    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }
    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) { return create(name, format, mode, bufferSize, false, false, state); }
    /**
     * Every built-in type here uses quad mode, a 1536 buffer, crumbling on and a state with no
     * shards, unlike Minecraft, where lines use line mode, translucent sorts on upload and each
     * type has its own shards.
     */
    private static RenderType cached(String key, VertexFormat format) {
        return CACHE.computeIfAbsent(key, k -> create(k, format, VertexFormat.Mode.QUADS, 1536, true, false, CompositeState.builder().createCompositeState(true)));
    }
    public static RenderType solid() { return cached("solid", DefaultVertexFormat.BLOCK); }
    public static RenderType cutout() { return cached("cutout", DefaultVertexFormat.BLOCK); }
    public static RenderType cutoutMipped() { return cached("cutout_mipped", DefaultVertexFormat.BLOCK); }
    public static RenderType translucent() { return cached("translucent", DefaultVertexFormat.BLOCK); }
    public static RenderType lines() { return cached("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL); }
    public static RenderType entitySolid(ResourceLocation texture) { return cached("entity_solid:" + texture, DefaultVertexFormat.NEW_ENTITY); }
    public static RenderType entityCutout(ResourceLocation texture) { return cached("entity_cutout:" + texture, DefaultVertexFormat.NEW_ENTITY); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return cached("entity_cutout_no_cull:" + texture, DefaultVertexFormat.NEW_ENTITY); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return cached("entity_translucent:" + texture, DefaultVertexFormat.NEW_ENTITY); }
    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return entityTranslucentEmissive(texture, true); }
    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) { return cached("entity_translucent_emissive:" + texture + ":" + outline, DefaultVertexFormat.NEW_ENTITY); }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            // Setup and clear are empty here, so the composite state's shards are never applied,
            // whereas Minecraft sets up and clears each shard in turn.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {}); this.state = state;
        }
        public CompositeState state() { return state; }
    }

    public static final class CompositeState {
        final Map<String, RenderStateShard> states;
        final boolean outline;
        private CompositeState(Map<String, RenderStateShard> states, boolean outline) { this.states = states; this.outline = outline; }
        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static class CompositeStateBuilder {
            private final Map<String, RenderStateShard> states = new HashMap<>();
            public CompositeStateBuilder setTextureState(RenderStateShard.EmptyTextureStateShard s) { states.put("texture", s); return this; }
            public CompositeStateBuilder setShaderState(RenderStateShard.ShaderStateShard s) { states.put("shader", s); return this; }
            public CompositeStateBuilder setTransparencyState(RenderStateShard.TransparencyStateShard s) { states.put("transparency", s); return this; }
            public CompositeStateBuilder setDepthTestState(RenderStateShard.DepthTestStateShard s) { states.put("depth", s); return this; }
            public CompositeStateBuilder setCullState(RenderStateShard.CullStateShard s) { states.put("cull", s); return this; }
            public CompositeStateBuilder setLightmapState(RenderStateShard.LightmapStateShard s) { states.put("lightmap", s); return this; }
            public CompositeStateBuilder setOverlayState(RenderStateShard.OverlayStateShard s) { states.put("overlay", s); return this; }
            public CompositeStateBuilder setLayeringState(RenderStateShard.LayeringStateShard s) { states.put("layering", s); return this; }
            public CompositeStateBuilder setOutputState(RenderStateShard.OutputStateShard s) { states.put("output", s); return this; }
            public CompositeStateBuilder setWriteMaskState(RenderStateShard.WriteMaskStateShard s) { states.put("write_mask", s); return this; }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(new HashMap<>(states), outline); }
        }
    }
}
