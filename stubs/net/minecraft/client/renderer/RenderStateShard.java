// Stand-in for Minecraft's RenderStateShard: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;
    public RenderStateShard(String name, Runnable setupState, Runnable clearState) { this.name = name; this.setupState = setupState; this.clearState = clearState; }
    public void setupRenderState() { setupState.run(); }
    public void clearRenderState() { clearState.run(); }
    @Override public String toString() { return name; }

    /**
     * Every shard here gets empty setup and clear actions, so applying one changes no render
     * state, unlike Minecraft, where these shards set blending, shaders, textures, culling, depth
     * tests and write masks.
     */
    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency", () -> {}, () -> {});
    public static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency", () -> {}, () -> {});
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    public static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency", () -> {}, () -> {});
    public static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    public static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(GameRenderer::getPositionColorShader);
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentShader);
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentEmissiveShader);
    public static final TextureStateShard BLOCK_SHEET_MIPPED = new TextureStateShard(ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png"), false, true);
    public static final EmptyTextureStateShard NO_TEXTURE = new EmptyTextureStateShard();
    public static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    public static final LightmapStateShard NO_LIGHTMAP = new LightmapStateShard(false);
    public static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    public static final OverlayStateShard NO_OVERLAY = new OverlayStateShard(false);
    public static final CullStateShard CULL = new CullStateShard(true);
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 519);
    public static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==", 514);
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    public static final WriteMaskStateShard DEPTH_WRITE = new WriteMaskStateShard(false, true);
    public static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering", () -> {}, () -> {});
    public static final OutputStateShard MAIN_TARGET = new OutputStateShard("main_target", () -> {}, () -> {});
    public static final OutputStateShard TRANSLUCENT_TARGET = new OutputStateShard("translucent_target", () -> {}, () -> {});
    public static final OutputStateShard PARTICLES_TARGET = new OutputStateShard("particles_target", () -> {}, () -> {});
    public static final OutputStateShard ITEM_ENTITY_TARGET = new OutputStateShard("item_entity_target", () -> {}, () -> {});

    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;
        public BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) { super(name, setup, clear); this.enabled = enabled; }
        public boolean enabled() { return enabled; }
    }
    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
    public static class ShaderStateShard extends RenderStateShard {
        private final java.util.Optional<Supplier<net.minecraft.client.renderer.ShaderInstance>> shader;
        /**
         * Setup does nothing here, whereas Minecraft's shader shard installs the supplied shader
         * through RenderSystem.setShader.
         */
        public ShaderStateShard(Supplier<net.minecraft.client.renderer.ShaderInstance> shader) { super("shader", () -> {}, () -> {}); this.shader = java.util.Optional.of(shader); }
        public ShaderStateShard() { super("shader", () -> {}, () -> {}); this.shader = java.util.Optional.empty(); }
    }
    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) { super("texture", setup, clear); }
        EmptyTextureStateShard() { this(() -> {}, () -> {}); }
        protected java.util.Optional<ResourceLocation> cutoutTexture() { return java.util.Optional.empty(); }
    }
    public static class TextureStateShard extends EmptyTextureStateShard {
        private final java.util.Optional<ResourceLocation> texture;
        protected boolean blur;
        protected boolean mipmap;
        /**
         * The texture is only recorded here, whereas Minecraft binds it and applies blur and
         * mipmap on setup.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super(() -> {}, () -> {}); this.texture = java.util.Optional.of(texture); this.blur = blur; this.mipmap = mipmap; }
        @Override protected java.util.Optional<ResourceLocation> cutoutTexture() { return texture; }
    }
    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean enabled) { super("lightmap", () -> {}, () -> {}, enabled); }
    }
    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean enabled) { super("overlay", () -> {}, () -> {}, enabled); }
    }
    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean enabled) { super("cull", () -> {}, () -> {}, enabled); }
    }
    public static class DepthTestStateShard extends RenderStateShard {
        private final String functionName;
        /**
         * The depth function code is dropped here, whereas Minecraft passes it to
         * RenderSystem.depthFunc on setup.
         */
        public DepthTestStateShard(String functionName, int function) { super("depth_test", () -> {}, () -> {}); this.functionName = functionName; }
    }
    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;
        /**
         * The masks are only stored here, whereas Minecraft applies them through
         * RenderSystem.colorMask and depthMask.
         */
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) { super("write_mask_state", () -> {}, () -> {}); this.writeColor = writeColor; this.writeDepth = writeDepth; }
    }
    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
}
