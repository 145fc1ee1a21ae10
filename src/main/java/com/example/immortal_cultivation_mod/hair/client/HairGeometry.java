/*
 * Loads hair and accessory models from a JSON resource, bakes them into ModelParts, poses them and
 * draws them tinted on a player's head. load fills a static cache keyed by model id on the first
 * render after a reload. render then picks a style model, poses its parts (segmented chest-aware
 * swing for moving back hair, optional pressure tilt) and draws it. It then places an accessory
 * model on a named anchor of that hair or at a fixed offset. The baked ModelParts are shared by
 * every player, so posing mutates shared state and each draw must follow its own pose call.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.hair.HairContent;
import com.example.immortal_cultivation_mod.hair.HairLookAdjustment;
import com.example.immortal_cultivation_mod.hair.HairStyle;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class HairGeometry {
    public static final ResourceLocation TEXTURE = id("textures/hair/locks.png");
    private static final ResourceLocation ORNAMENT_TEXTURE = id("textures/hair/strands.png");
    /**
     * Null means not loaded; reload sets it back to null and load rebuilds it, assigning the map
     * only after every model parsed.
     */
    private static Map<String, Model> models;

    /**
     * A baked box child with its RGB tint, where a negative tint means use the caller's hair
     * colour, and a brightness multiplier applied to each channel.
     */
    private record Box(ModelPart part, int tint, float shade) {
    }

    /**
     * Boxes sharing one height band of a strand, their mean pivot in part space, and the fraction
     * of the part's extra rotation that band receives.
     */
    private record MotionSegment(List<Box> boxes, org.joml.Vector3f center, float bend) {
    }

    /**
     * A named top-level part: its baked node, whether it moves, its tinted boxes, the collision
     * boxes passed to HairLookAdjustment, and segments, which stay empty unless the part moves and
     * is back hair.
     */
    private record Part(ModelPart node, boolean motion, List<Box> boxes, List<org.joml.Vector3f[]> collisionBoxes, List<MotionSegment> segments) {
    }

    /**
     * Attachment point for accessories: the part to follow and an offset in model pixels, divided
     * by 16 when applied.
     */
    private record Anchor(String part, float x, float y, float z) {
    }

    private record Model(Map<String, Part> parts, Map<String, Anchor> anchors) {
    }

    /**
     * A stand-alone head with the base cube and the outer layer inflated by .5, baked for a 64 by
     * 64 skin, which head draws without needing a player model.
     */
    private static final ModelPart SKIN = skin();

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }

    public static void reload() {
        models = null;
    }

    private static ModelPart skin() {
        net.minecraft.client.model.geom.builders.MeshDefinition mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
        mesh.getRoot().addOrReplaceChild("head", net.minecraft.client.model.geom.builders.CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8)
                .texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8,
                        new net.minecraft.client.model.geom.builders.CubeDeformation(.5F)), net.minecraft.client.model.geom.PartPose.ZERO);
        return net.minecraft.client.model.geom.builders.LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }

    /**
     * Reads one element of the numeric array under key; an absent key makes this fail, and load
     * turns that into an IllegalStateException.
     */
    private static float number(JsonObject object, String key, int index) {
        return object.getAsJsonArray(key).get(index).getAsFloat();
    }

    // Groups boxes into 3 to 5 vertical bands that bend progressively further down the strand
    private static List<MotionSegment> segment(List<Box> boxes) {
        // Fewer than three boxes cannot form three bands, so the strand falls back to whole-part
        // rotation in pose.
        if (boxes.size() < 3) return List.of();
        List<Float> ordered = boxes.stream().map(box -> box.part.y).sorted().toList();
        ArrayList<Float> levels = new ArrayList<>();
        // Heights within .05 of the last kept level merge into it; with heights 0, .04 and .08 the
        // levels are 0 and .08, because each is compared with the last kept level, not its
        // neighbour.
        for (float y : ordered) if (levels.isEmpty() || Math.abs(y - levels.getLast()) > .05F) levels.add(y);
        if (levels.size() < 3) return List.of();
        // More than five levels are folded into five bands; three to five levels give one band per
        // level.
        int count = Math.clamp(levels.size(), 3, 5);
        ArrayList<List<Box>> groups = new ArrayList<>(count);
        for (int i = 0; i < count; i++) groups.add(new ArrayList<>());
        for (Box box : boxes) {
            int level = 0;
            float best = Float.POSITIVE_INFINITY;
            for (int i = 0; i < levels.size(); i++) {
                float distance = Math.abs(box.part.y - levels.get(i));
                // Each box joins the level nearest its pivot height; on a tie the strict
                // comparison keeps the earlier, smaller level.
                if (distance < best) { best = distance; level = i; }
            }
            // Levels spread evenly over bands: with 7 levels and 5 bands, level 3 maps to 3*5/7 =
            // 2 and level 6 to 4.
            int index = Math.min(count - 1, level * count / levels.size());
            groups.get(index).add(box);
        }
        ArrayList<MotionSegment> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            List<Box> group = groups.get(i);
            // Empty bands are skipped, so the result can hold fewer segments than count.
            if (group.isEmpty()) continue;
            org.joml.Vector3f center = new org.joml.Vector3f();
            for (Box box : group) center.add(box.part.x, box.part.y, box.part.z);
            center.div(group.size());
            // Bands later in the height order get more of the rotation: with five bands the
            // factors are .48, .61, .74, .87 and 1.
            float bend = .35F + .65F * (i + 1F) / count;
            result.add(new MotionSegment(List.copyOf(group), center, bend));
        }
        return List.copyOf(result);
    }

    private static void load() {
        if (models != null) return;
        HashMap<String, Model> result = new HashMap<>();
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager().openAsReader(id("hair/models.json"))) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonObject data = entry.getValue().getAsJsonObject();
                // Each entry of models.json is one model id, built in two passes over its parts:
                // first the mesh is defined, then the baked children are looked up by the same
                // names.
                var mesh = new net.minecraft.client.model.geom.builders.MeshDefinition();
                for (JsonElement element : data.getAsJsonArray("parts")) {
                    JsonObject partJson = element.getAsJsonObject();
                    String name = partJson.get("name").getAsString();
                    // Pivot and rotation are required on every part; rotations are given in
                    // degrees and converted to radians.
                    var def = mesh.getRoot().addOrReplaceChild(name, net.minecraft.client.model.geom.builders.CubeListBuilder.create(),
                            net.minecraft.client.model.geom.PartPose.offsetAndRotation(number(partJson, "pivot", 0), number(partJson, "pivot", 1), number(partJson, "pivot", 2),
                                    (float) Math.toRadians(number(partJson, "rotation", 0)), (float) Math.toRadians(number(partJson, "rotation", 1)), (float) Math.toRadians(number(partJson, "rotation", 2))));
                    int box = 0;
                    for (JsonElement boxElement : partJson.getAsJsonArray("boxes")) {
                        JsonObject boxJson = boxElement.getAsJsonObject();
                        // A box with its own pivot becomes a child posed relative to the part, and
                        // its rotation is read only in that case; otherwise it sits at the part's
                        // origin.
                        net.minecraft.client.model.geom.PartPose offset = boxJson.has("pivot") ? net.minecraft.client.model.geom.PartPose.offsetAndRotation(number(boxJson, "pivot", 0), number(boxJson, "pivot", 1), number(boxJson, "pivot", 2),
                                (float) Math.toRadians(number(boxJson, "rotation", 0)), (float) Math.toRadians(number(boxJson, "rotation", 1)), (float) Math.toRadians(number(boxJson, "rotation", 2)))
                                : net.minecraft.client.model.geom.PartPose.ZERO;
                        // Children are named box0, box1 and so on in JSON order; the second pass
                        // finds them by counting in the same order, so both loops must stay in
                        // step.
                        def.addOrReplaceChild("box" + box++, net.minecraft.client.model.geom.builders.CubeListBuilder.create().texOffs(boxJson.has("uv") ? (int) number(boxJson, "uv", 0) : 0, boxJson.has("uv") ? (int) number(boxJson, "uv", 1) : 0)
                                .addBox(number(boxJson, "from", 0), number(boxJson, "from", 1), number(boxJson, "from", 2), number(boxJson, "size", 0), number(boxJson, "size", 1), number(boxJson, "size", 2)), offset);
                    }
                }
                // Baking at 64 by 64 means the uv offsets in the JSON are pixel positions on a
                // texture of that size.
                ModelPart root = net.minecraft.client.model.geom.builders.LayerDefinition.create(mesh, 64, 64).bakeRoot();
                // Insertion order is kept, so parts are posed and drawn in JSON order; a repeated
                // part name replaces the earlier entry.
                LinkedHashMap<String, Part> parts = new LinkedHashMap<>();
                for (JsonElement element : data.getAsJsonArray("parts")) {
                    JsonObject partJson = element.getAsJsonObject();
                    String name = partJson.get("name").getAsString();
                    ModelPart node = root.getChild(name);
                    ArrayList<Box> boxes = new ArrayList<>();
                    int box = 0;
                    for (JsonElement boxElement : partJson.getAsJsonArray("boxes")) {
                        JsonObject boxJson = boxElement.getAsJsonObject();
                        // color is required; shade defaults to 1, which leaves the tint unchanged.
                        boxes.add(new Box(node.getChild("box" + box++), boxJson.get("color").getAsInt(), boxJson.has("shade") ? boxJson.get("shade").getAsFloat() : 1F));
                    }
                    boolean motion = partJson.get("motion").getAsBoolean();
                    // Only moving back-hair parts are split into segments; the rest keep an empty
                    // list.
                    parts.put(name, new Part(node, motion, boxes, HairLookAdjustment.boxes(partJson),
                            motion && HairLookAdjustment.isBackHair(name) ? segment(boxes) : List.of()));
                }
                HashMap<String, Anchor> anchors = new HashMap<>();
                for (Map.Entry<String, JsonElement> anchor : data.getAsJsonObject("anchors").entrySet()) {
                    JsonObject anchorJson = anchor.getValue().getAsJsonObject();
                    anchors.put(anchor.getKey(), new Anchor(anchorJson.get("part").getAsString(), number(anchorJson, "pos", 0), number(anchorJson, "pos", 1), number(anchorJson, "pos", 2)));
                }
                result.put(entry.getKey(), new Model(parts, anchors));
            }
        } catch (Exception error) {
            // Any parse or lookup failure aborts the whole load; models stays null, so the next
            // render tries again.
            throw new IllegalStateException("Unable to load hair geometry", error);
        }
        // Assigned only after every model is built, so a failed load never leaves a partial cache.
        models = result;
    }

    private static void pose(Model model, float time, float movement, float headPitch, HairChestPose frame) {
        // Passes zero pressure; render uses this for ornaments with a null frame, so they stay at
        // their reset pose.
        pose(model, time, movement, headPitch, frame, 0F);
    }

    private static void pose(Model model, float time, float movement, float headPitch, HairChestPose frame, float pressure) {
        for (var entry : model.parts.entrySet()) {
            Part part = entry.getValue();
            // Resetting restores the node and its boxes to their baked pose; poseSegments and
            // frame.apply overwrite values in place on shared parts, so without this, changes from
            // earlier frames would stack.
            part.node.resetPose();
            for (Box box : part.boxes) box.part.resetPose();
            // Chest-aware motion needs a frame; render passes null in compact mode.
            if (part.motion && frame != null && HairLookAdjustment.isBackHair(entry.getKey())) {
                // Three or more segments bend the strand piecewise; otherwise the whole node turns
                // to the frame's target.
                if (part.segments.size() >= 3) {
                    poseSegments(part, frame);
                } else {
                    frame.apply(part.node, part.collisionBoxes);
                }
            }
            if (part.motion && pressure > 0F) {
                // Moving parts pitch by pressure times a factor that swings between .135 and .185
                // over time, so at pressure 1 the tilt is about .16 radians.
                part.node.xRot -= pressure * (.16F + .025F * (float) Math.sin(time * .12F));
                // Parts on either side of centre roll opposite ways by .12 times pressure; a part
                // pivoted at x 0 gets no roll because signum returns 0.
                part.node.zRot += Math.signum(part.node.x) * pressure * .12F;
            }
        }
    }

    // Spreads the part's target rotation over its segments, letting lower segments settle toward gravity
    private static void poseSegments(Part part, HairChestPose frame) {
        // Only the segment boxes move; the node keeps its reset rotation, so the boxes carry the
        // whole target rotation.
        org.joml.Vector3f target = frame.target(part.node, part.collisionBoxes);
        org.joml.Quaternionf bind = new org.joml.Quaternionf().rotationZYX(part.node.zRot, part.node.yRot, part.node.xRot);
        org.joml.Quaternionf full = new org.joml.Quaternionf().rotationZYX(target.z, target.y, target.x);
        // delta is the rotation still needed from the baked rotation to the target, in the part's
        // own frame.
        org.joml.Quaternionf delta = new org.joml.Quaternionf(bind).invert().mul(full).normalize();
        // The part's local +Y axis turned by delta gives the hanging direction that lower segments
        // settle toward.
        org.joml.Vector3f gravity = delta.transform(new org.joml.Vector3f(0F, 1F, 0F)).normalize();
        org.joml.Vector3f previousBind = new org.joml.Vector3f();
        org.joml.Vector3f previousMoved = new org.joml.Vector3f();
        for (int index = 0; index < part.segments.size(); index++) {
            MotionSegment segment = part.segments.get(index);
            org.joml.Quaternionf bend = new org.joml.Quaternionf().identity().slerp(delta, segment.bend);
            // Links are chained from the previous band's baked centre, starting at the part's
            // pivot, so moving one band carries every band after it.
            org.joml.Vector3f link = new org.joml.Vector3f(segment.center).sub(previousBind);
            org.joml.Vector3f movedLink = bend.transform(link, new org.joml.Vector3f());
            float progress = (index + 1F) / part.segments.size();
            // Cubing the progress keeps upper bands near the bent link and pulls the lowest fully
            // along gravity: with four segments, settle is about .016, .125, .42 and 1.
            float settle = progress * progress * progress;
            // The gravity link keeps the baked link's length, so the last band, with settle 1,
            // stays its baked distance from the band above.
            org.joml.Vector3f downLink = new org.joml.Vector3f(gravity).mul(link.length());
            movedLink.lerp(downLink, settle);
            org.joml.Vector3f movedCenter = new org.joml.Vector3f(previousMoved).add(movedLink);
            for (Box box : segment.boxes) {
                ModelPart piece = box.part;
                // Each box keeps its offset from the band centre, turned by the band's bend, so
                // the band moves as one piece.
                org.joml.Vector3f offset = new org.joml.Vector3f(piece.x, piece.y, piece.z).sub(segment.center);
                bend.transform(offset);
                org.joml.Vector3f moved = new org.joml.Vector3f(movedCenter).add(offset);
                org.joml.Quaternionf boxBind = new org.joml.Quaternionf().rotationZYX(piece.zRot, piece.yRot, piece.xRot);
                org.joml.Quaternionf straightBind = new org.joml.Quaternionf().rotationY(piece.yRot);
                // As settle grows, the box's baked pitch and roll fade out and only its yaw
                // remains, so the lowest bands hang straight.
                boxBind.slerp(straightBind, settle);
                // The bend is applied on top of the straightened bind rotation and converted back
                // to ZYX Euler angles, the order the bind quaternions were built in.
                org.joml.Vector3f rotation = new org.joml.Quaternionf(bend).mul(boxBind).getEulerAnglesZYX(new org.joml.Vector3f());
                piece.x = moved.x;
                piece.y = moved.y;
                piece.z = moved.z;
                piece.xRot = rotation.x;
                piece.yRot = rotation.y;
                piece.zRot = rotation.z;
            }
            // The next link is measured from this band's baked centre but attached to its moved
            // centre.
            previousBind.set(segment.center);
            previousMoved.set(movedCenter);
        }
    }

    private static void draw(Model model, PoseStack poses, net.minecraft.client.renderer.MultiBufferSource buffers, int light, int color, boolean compact, ResourceLocation texture) {
        // All parts share one cutout buffer for the given texture, with no face culling.
        var vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        for (var entry : model.parts.entrySet()) {
            Part part = entry.getValue();
            // Compact mode skips moving parts and parts whose names start with bun or loop.
            if (compact && (part.motion || entry.getKey().startsWith("bun") || entry.getKey().startsWith("loop"))) continue;
            poses.pushPose();
            // Each part's transform applies only to its own boxes and is undone by popPose before
            // the next part.
            part.node.translateAndRotate(poses);
            for (Box box : part.boxes) {
                // A negative box tint takes the caller's colour; each channel is then scaled by
                // shade and clamped, so 0x804020 with shade 1.5 gives 192, 96 and 48, while 200
                // with shade 1.5 clamps to 255.
                int tint = box.tint < 0 ? color : box.tint;
                int red = Math.clamp(Math.round((tint >> 16 & 255) * box.shade), 0, 255);
                int green = Math.clamp(Math.round((tint >> 8 & 255) * box.shade), 0, 255);
                int blue = Math.clamp(Math.round((tint & 255) * box.shade), 0, 255);
                // The alpha byte is forced opaque; any alpha in the tint is dropped by the channel
                // masks.
                box.part.render(poses, vertices, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0xFF000000 | red << 16 | green << 8 | blue);
            }
            poses.popPose();
        }
    }

    public static void render(PoseStack poses, net.minecraft.client.renderer.MultiBufferSource buffers, int light, int style, int color, int accessory, int helmetMode, boolean helmet, float time, float movement, float headPitch) {
        // Public entry without chest motion or pressure, so hair is drawn in its reset pose.
        render(poses, buffers, light, style, color, accessory, helmetMode, helmet, time, movement, headPitch, null);
    }

    static void render(PoseStack poses, net.minecraft.client.renderer.MultiBufferSource buffers, int light, int style, int color, int accessory, int helmetMode, boolean helmet, float time, float movement, float headPitch, HairChestPose frame) {
        render(poses, buffers, light, style, color, accessory, helmetMode, helmet, time, movement, headPitch, frame, 0F);
    }

    static void render(PoseStack poses, net.minecraft.client.renderer.MultiBufferSource buffers, int light, int style, int color, int accessory, int helmetMode, boolean helmet, float time, float movement, float headPitch, HairChestPose frame, float pressure) {
        // Loads on first use after a reload and throws if the JSON cannot be read.
        load();
        // Helmet mode 2 hides both hair and accessory while a helmet is worn.
        if (helmet && helmetMode == 2) return;
        // A negative style means no hair; a style whose id has no JSON entry also gives null, and
        // the hair draw is skipped.
        Model hair = style < 0 ? null : models.get(HairStyle.values()[style].id());
        // Mode 1 under a helmet draws a shrunken, static hair without moving parts.
        boolean compact = helmet && helmetMode == 1;
        poses.pushPose();
        // Narrowing x and z by 12% and y by 4% pulls the hair in under the helmet.
        if (compact) poses.scale(.88F, .96F, .88F);
        // The finally block pops the outer push on every exit, including the early returns below.
        try {
        if (hair != null) {
            pose(hair, time, movement, headPitch, compact ? null : frame, compact ? 0F : pressure);
            draw(hair, poses, buffers, light, color, compact, TEXTURE);
        }
        if (accessory < 0) {
            return;
        }
        String preferred = switch (accessory) {
            case 0 -> "bun";
            case 1 -> "ponytail";
            case 2 -> "top";
            case 3 -> "left";
            default -> "braid";
        };
        // Anchors are resolved on the hair model; with no hair, or no match in either lookup, the
        // accessory uses fixed offsets.
        Anchor anchor = hair == null ? null : hair.anchors.get(preferred);
        // Accessory 4 falls back to the ponytail anchor, accessory 0 to top, and all others to
        // back.
        if (anchor == null && hair != null) anchor = hair.anchors.get(accessory == 4 ? "ponytail" : accessory == 0 ? "top" : "back");
        poses.pushPose();
        // Without an anchor, fixed block offsets apply: x -.29 for accessory 3; y -.58 for 0 and
        // 2, else -.30; z .29 for 1 and 4.
        if (anchor != null) {
            Part parent = hair.parts.get(anchor.part);
            // If the anchor's part is one compact mode hides as moving or bun, the ornament is
            // skipped; the inner push is popped here and the outer one in finally.
            if (compact && (parent.motion || anchor.part.startsWith("bun"))) {
                poses.popPose();
                return;
            }
            // The hair was posed above, so the anchor follows the part's current swing or pressure
            // tilt.
            parent.node.translateAndRotate(poses);
            // Anchor positions are in model pixels; dividing by 16 converts them to blocks.
            poses.translate(anchor.x / 16F, anchor.y / 16F, anchor.z / 16F);
        } else poses.translate(accessory == 3 ? -.29 : 0, accessory == 2 || accessory == 0 ? -.58 : -.30, accessory == 1 || accessory == 4 ? .29 : 0);
        Model ornament = models.get(HairContent.ACCESSORY_IDS.get(accessory));
        // A null frame and zero pressure leave the ornament at its reset, baked pose.
        pose(ornament, time, movement, 0F, null);
        // White leaves negative-tint boxes uncoloured, so only their shade changes brightness.
        draw(ornament, poses, buffers, light, 0xFFFFFF, false, ORNAMENT_TEXTURE);
        poses.popPose();
        } finally {
            poses.popPose();
        }
    }

    public static void head(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffer, ResourceLocation texture, int light) {
        // A colour of -1 is opaque white, so the skin texture is drawn unchanged.
        SKIN.render(pose, buffer.getBuffer(RenderType.entityCutoutNoCull(texture)), light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1);
    }

    private HairGeometry() {
    }
}
