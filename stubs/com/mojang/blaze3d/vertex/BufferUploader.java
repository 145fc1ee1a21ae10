// Stand-in for Mojang's BufferUploader: only what this project calls, with plain behaviour.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) { if (mesh != null) mesh.close(); }
    public static void draw(MeshData mesh) { if (mesh != null) mesh.close(); }
    public static void reset() {}
}
