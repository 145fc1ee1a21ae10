// Stand-in for Mojang's MeshData: only what this project calls, with plain behaviour.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexCount;
    public MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) { this.mode = mode; this.format = format; this.vertexCount = vertexCount; }
    public int vertexCount() { return vertexCount; }
    /**
     * Frees nothing here. Minecraft's frees buffers.
     */
    @Override public void close() {}
}
