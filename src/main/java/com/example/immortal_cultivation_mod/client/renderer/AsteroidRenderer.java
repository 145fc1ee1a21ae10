/*
 * Draws the asteroid entity from a mesh loaded once at construction. Loading triangulates the OBJ,
 * scales it to unit radius and groups coincident positions into weld groups. For each entity,
 * geometry() pushes vertices in or out by the entity's craters and sums face normals per weld
 * group, caching the result until craters() returns a different list object. render lifts, spins
 * and scales the pose, then emits every triangle into the solid entity buffer. If loading fails,
 * the mesh stays null and only the base renderer runs.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.AsteroidEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Renders the asteroid from an OBJ mesh whose vertices are pushed in by the
 * entity's craters, with smoothed normals and a minimum block-light level.
 */
public final class AsteroidRenderer extends EntityRenderer<AsteroidEntity> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "textures/entity/asteroid.png");
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "models/entity/asteroid.obj");
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Block light runs from 0 to 15; raising it to at least 7 keeps the rock visible in darkness,
     * while sky light passes through unchanged.
     */
    private static final int MINIMUM_BLOCK_LIGHT = 7;

    /**
     * Null when the OBJ could not be read or held no usable faces, in which case render falls back
     * to the base renderer.
     */
    private final Mesh mesh;
    /**
     * Weak keys let an entry be dropped once the entity is no longer strongly referenced
     * elsewhere.
     */
    private final Map<AsteroidEntity, CachedGeometry> geometryCache = new WeakHashMap<>();

    public AsteroidRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
        this.mesh = loadObj();
    }

    @Override
    public void render(AsteroidEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (mesh == null) {
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }

        CachedGeometry geometry = geometry(entity);
        poseStack.pushPose();

        float diameter = entity.diameterBlocks();
        /*
         * Lift the model by its radius so it rests on the entity position
         * instead of being centred on it.
         */
        poseStack.translate(0.0D, diameter * 0.5D, 0.0D);
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.spinYDegrees(partialTick)));
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.spinXDegrees(partialTick)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(entity.spinZDegrees(partialTick)));
        // The mesh is normalised to radius 1, so scaling by half the diameter makes the rock
        // exactly that wide. A diameter of 6 gives a scale of 3, after a lift of 3.
        poseStack.scale(diameter * 0.5F, diameter * 0.5F, diameter * 0.5F);

        PoseStack.Pose pose = poseStack.last();
        Matrix4f poseMatrix = pose.pose();
        // A block light of 3 is raised to 7, and a block light of 12 is kept as is.
        int modelLight = LightTexture.pack(
                Math.max(MINIMUM_BLOCK_LIGHT, LightTexture.block(packedLight)),
                LightTexture.sky(packedLight));
        VertexConsumer vertices = buffer.getBuffer(RenderType.entitySolid(TEXTURE));

        for (Face face : mesh.faces()) {
            // The solid entity buffer takes quads, so each triangle is sent as four corners with
            // the third repeated (0, 1, 2, 2), a degenerate quad that draws as the triangle.
            for (int emittedCorner = 0; emittedCorner < 4; emittedCorner++) {
                int corner = Math.min(emittedCorner, 2);
                ObjVertex reference = mesh.vertices().get(face.indices()[corner]);
                int positionIndex = reference.positionIndex();
                Vector3f position = geometry.positions()[positionIndex];
                // Positions are indexed by OBJ position, but normals are indexed by weld group, so
                // corners at the same spot split by UV seams share one smoothed normal.
                Vector3f normal = geometry.normals()[mesh.weldIndices()[positionIndex]];

                vertices.addVertex(poseMatrix, position.x, position.y, position.z)
                        .setColor(255, 255, 255, 255)
                        .setUv(reference.uv().x, 1.0F - reference.uv().y)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(modelLight)
                        .setNormal(pose, normal.x, normal.y, normal.z);
            }
        }

        poseStack.popPose();
        // Called after popPose so the base renderer works with the untransformed pose.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Reuse depends on reference identity: only a different list object from craters() triggers a
     * rebuild of positions and normals.
     */
    private CachedGeometry geometry(AsteroidEntity entity) {
        List<AsteroidEntity.Crater> craters = entity.craters();
        CachedGeometry cached = geometryCache.get(entity);
        if (cached != null && cached.craterState() == craters) {
            return cached;
        }

        float[] innerEdges = new float[craters.size()];
        float[] outerEdges = new float[craters.size()];
        for (int index = 0; index < craters.size(); index++) {
            // Very small craters are widened to 0.24 radians. Edges are stored as cosines so
            // deform can compare them directly with dot products, where a larger value means
            // closer to the centre. For r = 0.3, the inner edge is about 0.955 and the outer edge
            // cos(0.354) ≈ 0.938.
            float visualRadius = Math.max(0.24F, craters.get(index).angularRadius());
            innerEdges[index] = (float) Math.cos(visualRadius);
            outerEdges[index] = (float) Math.cos(visualRadius * 1.18F);
        }

        Vector3f[] positions = new Vector3f[mesh.positions().size()];
        for (int index = 0; index < positions.length; index++) {
            positions[index] = deform(mesh.positions().get(index), craters, innerEdges, outerEdges);
        }

        // One normal accumulator per weld group, not per position.
        Vector3f[] normals = new Vector3f[mesh.weldCount()];
        for (int index = 0; index < normals.length; index++) {
            normals[index] = new Vector3f();
        }
        for (Face face : mesh.faces()) {
            int firstIndex = mesh.vertices().get(face.indices()[0]).positionIndex();
            int secondIndex = mesh.vertices().get(face.indices()[1]).positionIndex();
            int thirdIndex = mesh.vertices().get(face.indices()[2]).positionIndex();
            // The cross product of two edges has a length proportional to the triangle's area, so
            // larger faces weigh more in the smoothed normal.
            Vector3f faceNormal = new Vector3f(positions[secondIndex]).sub(positions[firstIndex])
                    .cross(new Vector3f(positions[thirdIndex]).sub(positions[firstIndex]));
            // Near-zero triangles are skipped because their direction is meaningless.
            if (faceNormal.lengthSquared() < 0.0000000001F) {
                continue;
            }
            normals[mesh.weldIndices()[firstIndex]].add(faceNormal);
            normals[mesh.weldIndices()[secondIndex]].add(faceNormal);
            normals[mesh.weldIndices()[thirdIndex]].add(faceNormal);
        }
        for (Vector3f normal : normals) {
            if (normal.lengthSquared() > 0.0000000001F) {
                normal.normalize();
            } else {
                // A weld group that no triangle reached gets an upward normal instead of a zero
                // vector.
                normal.set(0.0F, 1.0F, 0.0F);
            }
        }

        // The craters list is stored so later calls can check identity against it.
        CachedGeometry result = new CachedGeometry(craters, positions, normals);
        geometryCache.put(entity, result);
        return result;
    }

    /**
     * Moves a vertex along its own direction from the centre. Craters sink it with smoothstep
     * depressions inside the inner edge, and a ring between the inner and outer edges lifts it.
     */
    private static Vector3f deform(Vector3f original, List<AsteroidEntity.Crater> craters,
                                   float[] innerEdges, float[] outerEdges) {
        float radius = original.length();
        float directionX = original.x / radius;
        float directionY = original.y / radius;
        float directionZ = original.z / radius;
        float depression = 0.0F;
        float rim = 0.0F;

        for (int index = 0; index < craters.size(); index++) {
            AsteroidEntity.Crater crater = craters.get(index);
            // This dot product of the vertex direction with the crater vector is what the cosine
            // edges are compared against.
            float alignment = directionX * crater.x()
                    + directionY * crater.y()
                    + directionZ * crater.z();
            float innerEdge = innerEdges[index];
            float outerEdge = outerEdges[index];
            if (alignment <= outerEdge) {
                continue;
            }
            if (alignment >= innerEdge) {
                // local is 0 at the inner edge and 1 where alignment is 1, and smoothstep softens
                // both ends. With local 0.5 and depth 0.2, the depression grows by 0.1.
                // Overlapping craters add their depressions.
                float local = (alignment - innerEdge) / (1.0F - innerEdge);
                float smooth = local * local * (3.0F - 2.0F * local);
                depression += crater.depth() * smooth;
            } else {
                // The rim is a sine bump that peaks midway between the edges at 14% of the crater
                // depth. Overlapping rims take the maximum, not the sum.
                float edge = (alignment - outerEdge) / (innerEdge - outerEdge);
                rim = Math.max(rim,
                        (float) Math.sin(edge * Math.PI) * crater.depth() * 0.14F);
            }
        }

        // The 0.52 floor stops stacked craters from pinching the surface to less than about half
        // its radius. A depression of 0.1 with no rim leaves 0.9 of the radius.
        float changedRadius = radius * Math.max(
                0.52F,
                1.0F - depression + rim);
        return new Vector3f(
                directionX * changedRadius,
                directionY * changedRadius,
                directionZ * changedRadius);
    }

    /**
     * Reads v, vt and f lines and ignores all other lines. Every face corner becomes its own
     * ObjVertex even when it repeats a position, and polygons are fanned into triangles.
     */
    private static Mesh loadObj() {
        List<Vector3f> positions = new ArrayList<>();
        List<Vector2f> uvs = new ArrayList<>();
        List<ObjVertex> vertices = new ArrayList<>();
        List<Face> faces = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Minecraft.getInstance().getResourceManager()
                        .getResourceOrThrow(MODEL)
                        .open(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                // Blank lines and single-token lines carry no data.
                if (parts.length < 2) {
                    continue;
                }
                if (parts[0].equals("v") && parts.length >= 4) {
                    positions.add(new Vector3f(
                            Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2]),
                            Float.parseFloat(parts[3])));
                } else if (parts[0].equals("vt") && parts.length >= 3) {
                    uvs.add(new Vector2f(
                            Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2])));
                } else if (parts[0].equals("f") && parts.length >= 4) {
                    int[] faceVertices = new int[parts.length - 1];
                    for (int index = 1; index < parts.length; index++) {
                        String[] references = parts[index].split("/");
                        // Position references are resolved against the positions read so far,
                        // which is why relative negative indices work.
                        int positionIndex = objIndex(references[0], positions.size());
                        // A corner with no texture reference, as in "5" or "5//2", gets UV (0, 0).
                        Vector2f uv = references.length > 1 && !references[1].isEmpty()
                                ? uvs.get(objIndex(references[1], uvs.size()))
                                : new Vector2f();
                        faceVertices[index - 1] = vertices.size();
                        vertices.add(new ObjVertex(positionIndex, new Vector2f(uv)));
                    }
                    // Fan triangulation: a quad a, b, c, d becomes (a, b, c) and (a, c, d).
                    for (int index = 1; index < faceVertices.length - 1; index++) {
                        faces.add(new Face(new int[] {
                                faceVertices[0],
                                faceVertices[index],
                                faceVertices[index + 1]
                        }));
                    }
                }
            }
        } catch (RuntimeException | IOException exception) {
            LOGGER.error("Could not load asteroid OBJ", exception);
            return null;
        }

        float maximumRadius = 0.0F;
        for (Vector3f position : positions) {
            maximumRadius = Math.max(maximumRadius, position.length());
        }
        if (maximumRadius < 0.000001F || faces.isEmpty()) {
            LOGGER.error("Asteroid OBJ did not contain a usable mesh");
            return null;
        }

        // Scaling by the largest length puts the farthest vertex at radius 1, which render's
        // half-diameter scale relies on.
        float normalization = 1.0F / maximumRadius;
        for (Vector3f position : positions) {
            position.mul(normalization);
        }

        Map<PositionKey, Integer> weldGroups = new HashMap<>();
        int[] weldIndices = new int[positions.size()];
        for (int index = 0; index < positions.size(); index++) {
            Vector3f position = positions.get(index);
            // Coordinates are quantised to 1/100000 so positions that differ only in tiny float
            // noise fall into the same weld group.
            PositionKey key = new PositionKey(
                    Math.round(position.x * 100_000.0F),
                    Math.round(position.y * 100_000.0F),
                    Math.round(position.z * 100_000.0F));
            // The lambda runs before insertion, so the first new key gets 0, the next 1, and so
            // on, producing dense group ids below weldGroups.size().
            weldIndices[index] = weldGroups.computeIfAbsent(key, ignored -> weldGroups.size());
        }

        return new Mesh(
                List.copyOf(positions),
                List.copyOf(vertices),
                List.copyOf(faces),
                weldIndices,
                weldGroups.size());
    }

    /**
     * Converts an OBJ reference to a zero-based index: positive values are one-based, and negative
     * ones count back from the current list end. With size 10, "3" gives 2 and "-1" gives 9.
     */
    private static int objIndex(String value, int size) {
        int parsed = Integer.parseInt(value);
        return parsed > 0 ? parsed - 1 : size + parsed;
    }

    @Override
    public ResourceLocation getTextureLocation(AsteroidEntity entity) {
        return TEXTURE;
    }

    /**
     * Quantised coordinates used as the key for welding coincident positions.
     */
    private record PositionKey(int x, int y, int z) {
    }

    /**
     * One face corner: an index into Mesh.positions plus its own UV.
     */
    private record ObjVertex(int positionIndex, Vector2f uv) {
    }

    /**
     * Always three indices into Mesh.vertices after fan triangulation.
     */
    private record Face(int[] indices) {
    }

    /**
     * weldIndices maps each position index to its group, and weldCount is the number of groups and
     * the size of the normal array.
     */
    private record Mesh(List<Vector3f> positions, List<ObjVertex> vertices, List<Face> faces,
                        int[] weldIndices, int weldCount) {
    }

    /**
     * craterState is compared by reference, while positions and normals are indexed like
     * Mesh.positions and weld groups respectively.
     */
    private record CachedGeometry(List<AsteroidEntity.Crater> craterState,
                                  Vector3f[] positions,
                                  Vector3f[] normals) {
    }
}
