/*
 * Wraps the FilamentVfx.ENTITY_TYPE buffer in a consumer that collects every four vertices into a
 * quad and redraws it, either as plain support geometry or as a strip with three soft glow layers.
 * The static support flag is switched for a scope through support() in try-with-resources. It is
 * read once when get() creates a consumer, so it must be set before get(). Callers must end each
 * vertex with setNormal, because that call is what advances to the next vertex.
 */
package com.example.immortal_cultivation_mod.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/** Spell quads get layered glow halos; support geometry is drawn plain at reduced alpha. */
public final class SpellGlowBuffers {
    private static boolean supporting;
    private SpellGlowBuffers() {}

    public static SupportScope support(boolean on) { return new SupportScope(on); }

    public static final class SupportScope implements AutoCloseable {
        /**
         * The field initializer runs before the constructor body, so previous holds the outer
         * value and close() restores it, which lets scopes nest.
         */
        private final boolean previous = supporting; private SupportScope(boolean on) { supporting = on; }
        @Override public void close() { supporting = previous; }
    }

    public static VertexConsumer get(MultiBufferSource buffers) {
        return new GlowConsumer(buffers.getBuffer(FilamentVfx.ENTITY_TYPE), supporting);
    }

    private static final class GlowConsumer implements VertexConsumer {
        private final VertexConsumer out;
        private final Vec3[] p = new Vec3[4];
        private final float[][] c = new float[4][4];
        /**
         * n is the slot of the vertex being written, from 0 to 3.
         */
        private int n; private final boolean support;
        GlowConsumer(VertexConsumer out, boolean support) { this.out = out; this.support = support; }

        @Override public VertexConsumer addVertex(float x, float y, float z) { p[n] = new Vec3(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { c[n] = new float[] { r / 255F, g / 255F, b / 255F, a / 255F }; return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setUv1(int u, int v) { return this; }
        public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            // The fourth normal completes a quad, which is emitted before writing restarts at slot
            // 0.
            if (++n == 4) { emit(); n = 0; } return this;
        }

        private void emit() {
            if (support) { for (int i = 0; i < 4; ++i) vertex(p[i], c[i], .28F, 0); return; }
            // The p0-p1 and p3-p2 edges are the strip's two ends, and start and end are their
            // midpoints.
            Vec3 start = p[0].lerp(p[1], .5), end = p[3].lerp(p[2], .5);
            double thickness = Math.max(p[0].distanceTo(p[1]), p[3].distanceTo(p[2]));
            if (thickness > 1e-5 && start.distanceToSqr(end) > 1e-6) {
                // The core scale is .04/thickness clamped to .4..2. Thickness .02 gives a core of
                // 2, an outer halo of min(18, 25)=18 and a middle of 6.6; thickness .1 gives .4,
                // 3.6 and 1.32.
                double core = Math.max(.4, Math.min(2, .04 / thickness));
                halo(start, end, Math.min(core * 9, 1 + .48 / thickness), .11F, 0);
                halo(start, end, core * 3.3, .36F, 0);
                halo(start, end, core, 1F, .4F);
            }
            // The source quad itself is drawn faint, at alpha .2, over the halos.
            for (int i = 0; i < 4; ++i) vertex(p[i], c[i], .2F, 0);
        }
        private void halo(Vec3 start, Vec3 end, double scale, float strength, float pale) {
            // Each corner is pushed away from its end's midpoint by scale, which widens the strip.
            Vec3 p0 = start.add(p[0].subtract(start).scale(scale)), p1 = start.add(p[1].subtract(start).scale(scale));
            Vec3 p2 = end.add(p[2].subtract(end).scale(scale)), p3 = end.add(p[3].subtract(end).scale(scale));
            // Each halo is two quads, and each fades from strength at the centre line to 0 at the
            // widened edge.
            vertex(p0, c[0], 0, pale); vertex(start, c[0], strength, pale); vertex(end, c[3], strength, pale); vertex(p3, c[3], 0, pale);
            vertex(start, c[1], strength, pale); vertex(p1, c[1], 0, pale); vertex(p2, c[2], 0, pale); vertex(end, c[2], strength, pale);
        }
        private void vertex(Vec3 pos, float[] col, float a, float pale) {
            // pale blends the colour toward white: with pale .4, a channel of 0 becomes .4 and a
            // channel of 1 stays 1.
            out.addVertex((float)pos.x, (float)pos.y, (float)pos.z)
                .setColor(pale + col[0] * (1 - pale), pale + col[1] * (1 - pale), pale + col[2] * (1 - pale), col[3] * a);
        }
    }
}
