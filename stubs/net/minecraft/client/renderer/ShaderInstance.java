// Stand-in for Minecraft's ShaderInstance: only what this project calls, with plain behaviour.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws java.io.IOException { this.name = location.toString(); this.vertexFormat = format; }
    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws java.io.IOException { this.name = name; this.vertexFormat = format; }
    public String getName() { return name; }
    public VertexFormat getVertexFormat() { return vertexFormat; }
    /**
     * Creates a uniform on first request here, whereas Minecraft returns null for a name the
     * shader does not declare.
     */
    public Uniform getUniform(String name) { return uniforms.computeIfAbsent(name, Uniform::new); }
    public Uniform safeGetUniform(String name) { return getUniform(name); }
    public void setSampler(String name, Object texture) { samplers.put(name, texture); }
    public void apply() {}
    public void clear() {}
    @Override public void close() {}
}
