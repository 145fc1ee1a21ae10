/*
 * Runs the client side of a spiritual-sense ability. A toggle key flips a local held state, which
 * is sent to the server only when it changes; the server's replies arrive through accept. Those
 * replies fill the static target values and the per-signature SignatureVisual records.
 * onClientTick eases the drawn radius, fade and ambient qi toward those targets and ages or drops
 * the visuals. The render handlers then only read that shared state: onRenderLevel draws
 * world-space effects after particles, and onRenderGui draws the screen overlay, the projected
 * markers, a compass and a text list. onRenderLevel also stores the world-to-clip matrix that the
 * GUI pass later uses to project signatures, and register must run once to hook the listeners.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.client.renderer.SpiritualReconstructionRenderer;
import com.example.immortal_cultivation_mod.network.SpiritualSensePayloads.ClientboundSpiritualSensePayload;
import com.example.immortal_cultivation_mod.network.SpiritualSensePayloads.ServerboundSetSpiritualSensePayload;
import com.example.immortal_cultivation_mod.network.SpiritualSensePayloads.Signature;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Static-only holder: the private constructor blocks instantiation, and every field below is
 * shared by the packet handler (accept), the tick handler and the render handlers.
 */
public final class SpiritualSenseClient {

    /**
     * A plain white texture makes the sampled texel neutral, so the vertex color and alpha alone
     * decide how each quad looks.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "textures/misc/white.png");
    /**
     * Built once when the class loads; the sense accents ignore the depth buffer, so they stay
     * visible through terrain.
     */
    private static final RenderType SENSE_RENDER_TYPE = createSenseRenderType();
    /**
     * The air-flow streaks use a less-or-equal depth test, so terrain hides them, unlike the
     * accents drawn with SENSE_RENDER_TYPE.
     */
    private static final RenderType AIR_FLOW_RENDER_TYPE = createAirFlowRenderType();
    private static final Color SENSE_CYAN = new Color(0.35f, 0.93f, 1.0f);
    private static final Color SENSE_VIOLET = new Color(0.64f, 0.48f, 1.0f);
    private static final Color SENSE_GOLD = new Color(1.0f, 0.88f, 0.52f);
    private static final Color AIR_FLOW_COLOR = new Color(0.76f, 0.94f, 1.0f);
    /**
     * Number of rows in the bottom-left feedback list; FOCUSED_FEEDBACK_LIMIT replaces it while
     * directional focus is on, which leaves room for the focused row's extra detail line.
     */
    private static final int FEEDBACK_LIMIT = 10;
    private static final int FOCUSED_FEEDBACK_LIMIT = 6;

    /**
     * Last toggle and focus states sent to the server; onClientTick compares against these and
     * sends a packet only on a change.
     */
    private static boolean keyWasDown;
    private static boolean focusKeyWasDown;
    /**
     * Local toggle driven by key clicks; accept clears it whenever the server reports the sense
     * inactive.
     */
    private static boolean holding;
    /**
     * Server-confirmed state from the latest payload, also cleared locally the moment the player
     * stops holding.
     */
    private static boolean active;
    private static boolean directionalFocus;
    private static boolean unavailableShown;
    /**
     * targetRadius comes from the server, and renderedRadius chases it a little each tick so the
     * field grows and shrinks smoothly.
     */
    private static float targetRadius;
    private static float renderedRadius;
    private static float maxRadius;
    private static float focus;
    private static float detectionPower;
    private static int ambientQi;
    private static float renderedAmbientQi;
    private static boolean selfUsingQi;
    /**
     * Global visibility from 0 to 1; it rises by 0.12 per tick while active and falls by 0.10
     * otherwise, and nearly every draw call scales its alpha by it.
     */
    private static float fade;
    private static float focusFade;
    /**
     * Time base for reveal ramps and visual lifetimes; it only advances while a player, level and
     * connection exist.
     */
    private static int clientTicks;
    /**
     * Activation drives the expanding screen ring for its first 30 ticks; deactivation drives the
     * shrinking ring over 12 ticks while fade is still above zero.
     */
    private static int activationTicks;
    private static int deactivationTicks;
    /**
     * Countdowns started in acceptSignatures when flag 1024 or 512 newly appears on a signature;
     * renderSpiritualScreen divides them by their start values (26 and 34) to get a 0 to 1
     * strength.
     */
    private static int counterPressureTicks;
    private static int clashTicks;
    /**
     * Seed folded into every vein's shape. accept re-mixes it on each activation, so vein patterns
     * differ between activations but stay fixed within one.
     */
    private static int veinPatternEpoch = 1243068733;
    /**
     * Integer.MIN_VALUE means no signature is focused; other values are signature ids picked by
     * updateFocusedSignature.
     */
    private static int focusedSignatureId = Integer.MIN_VALUE;
    /**
     * Immutable copy of the last active payload's signatures. It is kept while fading out and
     * emptied once fade reaches zero.
     */
    private static List<Signature> signatures = List.of();
    /**
     * One SignatureVisual per signature id, holding timing and motion data that outlive a single
     * payload.
     */
    private static final Map<Integer, SignatureVisual> VISUALS = new HashMap<>();
    /**
     * Projection times model-view, captured in onRenderLevel. The GUI pass reuses it together with
     * the camera position from the same frame, and projectionReady stays false until that capture
     * has happened once.
     */
    private static final Matrix4f WORLD_TO_CLIP = new Matrix4f();
    private static Vec3 projectionCameraPosition = Vec3.ZERO;
    private static boolean projectionReady;

    private SpiritualSenseClient() {
    }

    /**
     * Composite state: emissive translucent entity shader, no depth test, no back-face culling,
     * and colour-only writes so the accents never write depth. The create call asks for quads in
     * the entity vertex format, a 1536-byte buffer, no crumbling overlay, and sorting on upload
     * for translucency.
     */
    private static RenderType createSenseRenderType() {
        RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(WHITE_TEXTURE, false, false))
                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                .setCullState(RenderStateShard.NO_CULL)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .createCompositeState(false);
        return RenderType.create(
                "immortal_cultivation_mod:spiritual_accents", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, false, true, state);
    }

    /**
     * Same setup as the accent type except the less-or-equal depth test and a 2048-byte buffer,
     * since the air-flow pass can emit many streak quads.
     */
    private static RenderType createAirFlowRenderType() {
        RenderType.CompositeState state = RenderType.CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(WHITE_TEXTURE, false, false))
                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                .setCullState(RenderStateShard.NO_CULL)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .createCompositeState(false);
        return RenderType.create(
                "immortal_cultivation_mod:spiritual_air_flow", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 2048, false, true, state);
    }

    /**
     * Hooks the tick, level-render and GUI-render handlers plus the reconstruction renderer's
     * post-render hook on the NeoForge event bus; calling it twice would register each listener
     * twice.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(SpiritualSenseClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(SpiritualSenseClient::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(SpiritualSenseClient::onRenderGui);
        NeoForge.EVENT_BUS.addListener(
                SpiritualReconstructionRenderer::onGeoEntityPost);
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * True only while active and while the entity's visual is at tier 1 or above and has been
     * missing from no more than 8 consecutive payloads. missingTicks counts payloads, not client
     * ticks.
     */
    public static boolean isSensingEntity(int entityId) {
        if (!active) {
            return false;
        }
        SignatureVisual visual = VISUALS.get(entityId);
        return visual != null && visual.missingTicks <= 8
                && visual.signature.tier() >= 1;
    }

    /**
     * Applies one server payload to the shared state. Order matters: wasActive must be read before
     * active is overwritten, so that the rising edge can reset the counters and re-seed the vein
     * pattern.
     */
    public static void accept(ClientboundSpiritualSensePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // The warning shows at most once per toggle, because onClientTick resets unavailableShown
        // on every click and on every release.
        if (payload.unavailable() && holding && !unavailableShown
                && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.spiritual_sense_requires_cultivation"),
                    true);
            unavailableShown = true;
        }
        boolean wasActive = active;
        active = payload.active();
        // When the server reports the sense inactive, the local toggle and both sent-state flags
        // are cleared together. The next tick then sees no change and sends no packet back.
        if (!active) {
            holding = false;
            keyWasDown = false;
            focusKeyWasDown = false;
        }
        // Negative radius, power or qi values are floored at zero, and focus is clamped to 0..1,
        // before anything else reads them.
        targetRadius = Math.max(0.0f, payload.radius());
        maxRadius = Math.max(0.0f, payload.maxRadius());
        focus = Mth.clamp(payload.focus(), 0.0f, 1.0f);
        directionalFocus = payload.directionalFocus();
        detectionPower = Math.max(0.0f, payload.detectionPower());
        ambientQi = Math.max(0, payload.ambientQi());
        selfUsingQi = payload.selfUsingQi();
        if (active && !wasActive) {
            activationTicks = 0;
            deactivationTicks = 0;
            // Steps the epoch with a multiply-add and mixes in clientTicks, so two activations at
            // different times get different vein layouts.
            veinPatternEpoch = veinPatternEpoch * 1664525
                    + 1013904223 + clientTicks;
        }
        // Signatures are replaced only while active. An inactive payload leaves the old list in
        // place so it can fade out with fade.
        if (active) {
            signatures = List.copyOf(payload.signatures());
            acceptSignatures(signatures);
        }
        // Because the inactive branch above already cleared holding, this block runs for every
        // inactive payload and zeroes the targets the renderers ease toward.
        if (!active && !holding) {
            targetRadius = 0.0f;
            focus = 0.0f;
            directionalFocus = false;
            deactivationTicks = 0;
        }
    }

    /**
     * Returns null when nothing should be drawn: the sense has faded, the entity is unknown or
     * stale, the tier is below 1, the kind is not living, or clarity ends up at 0.015 or less.
     * Example: tier 3, no flags, fully revealed, 40 of 80 blocks away, fade 1. Distance clarity is
     * 0.64, clarity is 0.64, and alpha is round(34 + 0.64 × 184) = 152, under the tier-3 cap of
     * 218.
     */
    public static Reconstruction reconstructionFor(int entityId) {
        if (fade <= 0.01f) {
            return null;
        }
        SignatureVisual visual = VISUALS.get(entityId);
        if (visual == null || visual.missingTicks > 8) {
            return null;
        }
        Signature signature = visual.signature;
        if (signature.tier() < 1 || !isLivingKind(signature.kind())) {
            return null;
        }
        boolean presenceOnly = signature.tier() == 1;
        boolean identificationOnly = signature.tier() == 2;
        boolean concealed = (signature.flags() & 8) != 0;
        float reveal = visual.reveal(clientTicks, concealed);
        // The guard keeps a zero maxRadius from dividing by zero; distanceClarity then goes from 1
        // when close to 0.28 at the edge of the range.
        float distanceFraction = maxRadius <= 0.01f ? 0.0f
                : Mth.clamp(signature.distance() / maxRadius, 0.0f, 1.0f);
        float distanceClarity = Mth.lerp(distanceFraction, 1.0f, 0.28f);
        // Flag 0x80 outranks 0x40. Tiers 1 and 2 raise interference to a floor of 0.68 or 0.48, so
        // low tiers always look noisy.
        float interference = (signature.flags() & 0x80) != 0 ? 0.95f
                : (signature.flags() & 0x40) != 0 ? 0.52f : 0.0f;
        if (presenceOnly) {
            interference = Math.max(interference, 0.68f);
        } else if (identificationOnly) {
            interference = Math.max(interference, 0.48f);
        }
        // While concealed, concealment falls from 0.92 at reveal 0 to 0.15 at full reveal;
        // unconcealed signatures get 0.
        float concealment = concealed ? Mth.lerp(reveal, 0.92f, 0.15f) : 0.0f;
        // Flag 0x100 gives 0.55 plus 0.2 per unit of intensity, capped at 1; for example,
        // intensity 1 gives 0.75.
        float pressure = (signature.flags() & 0x100) != 0
                ? Mth.clamp(0.55f + signature.intensity() * 0.20f, 0.55f, 1.0f)
                : 0.0f;
        // Interference removes at most 20 percent of clarity, and the tier multipliers below cut
        // low tiers further. Example: tier 1 at full reveal and no distance loss gives 1 × 0.864 ×
        // 0.46 ≈ 0.40.
        float clarity = fade * reveal * distanceClarity
                * (1.0f - interference * 0.20f);
        if (presenceOnly) {
            clarity *= 0.46f;
        } else if (identificationOnly) {
            clarity *= 0.62f;
        }
        if (clarity <= 0.015f) {
            return null;
        }
        // The alpha floor is 20. The cap depends on tier (92, 132 or 218), so a presence-only
        // signature never looks as solid as a fully read one.
        int alpha = Mth.clamp(Math.round(34.0f + clarity * 184.0f), 20,
                presenceOnly ? 92 : identificationOnly ? 132 : 218);
        // Maps the living kinds to evenly spaced values 0, 1/3, 2/3 and 1 for the reconstruction
        // renderer; kind 0 and any other kind get 0.
        float signatureClass = switch (signature.kind()) {
            case 1 -> 0.33333334f;
            case 2 -> 0.6666667f;
            case 6 -> 1.0f;
            default -> 0.0f;
        };
        return new Reconstruction(colorFor(signature).argb(alpha),
                interference, pressure, concealment, signatureClass);
    }

    /**
     * Reconstruction inputs: argb is the packed colour with tier-limited alpha, interference
     * ranges 0 to 0.95, pressure is 0 or 0.55 to 1, concealment is 0 or 0.15 to 0.92, and
     * signatureClass is one of four steps.
     */
    public record Reconstruction(int argb, float interference, float pressure, float concealment,
            float signatureClass) {
    }

    /**
     * Once per client tick: drains toggle clicks, tells the server about changes, eases the drawn
     * values, counts down effects, ages visuals, picks the focus target, and drops everything once
     * fully faded. Without a player, level or connection it resets all state and returns before
     * the tick counter advances.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null
                || minecraft.getConnection() == null) {
            clear();
            return;
        }
        clientTicks++;
        boolean canToggle = minecraft.screen == null && !minecraft.player.isSpectator();
        // Every queued click is consumed even when toggling is not allowed, so clicks made while a
        // screen is open are dropped, not replayed later. Two clicks in one tick cancel out.
        while (ModKeyMappings.SPIRITUAL_SENSE.get().consumeClick()) {
            if (canToggle) {
                holding = !holding;
                unavailableShown = false;
            }
        }
        // Spectators are always forced off, even if a toggle was held when they switched mode.
        if (minecraft.player.isSpectator()) {
            holding = false;
        }
        boolean keyDown = holding;
        // Focus means sneaking while the sense is held; sneaking alone sends nothing.
        boolean focusKeyDown = keyDown && minecraft.player.isShiftKeyDown();
        // A packet goes out only when the held or focus state changes. Releasing clears the local
        // active state at once, so visuals start fading before the server answers.
        if (keyDown != keyWasDown || focusKeyDown != focusKeyWasDown) {
            PacketDistributor.sendToServer(
                    new ServerboundSetSpiritualSensePayload(keyDown, focusKeyDown));
            keyWasDown = keyDown;
            focusKeyWasDown = focusKeyDown;
            if (!keyDown) {
                active = false;
                targetRadius = 0.0f;
                focus = 0.0f;
                directionalFocus = false;
                deactivationTicks = 0;
                unavailableShown = false;
            }
        }
        // Eases faster while active (34 percent of the gap per tick) than while closing (16
        // percent); for example, target 40 from 0 gives 13.6 after one tick.
        renderedRadius = Mth.lerp(active ? 0.34f : 0.16f, renderedRadius, targetRadius);
        // From 0, fade reaches full in 9 ticks (clamped from 1.08) and returns to 0 in 10 ticks.
        fade = Mth.clamp(fade + (active ? 0.12f : -0.10f), 0.0f, 1.0f);
        focusFade = Mth.lerp(0.18f, focusFade, active && directionalFocus ? 1.0f : 0.0f);
        renderedAmbientQi = Mth.lerp(active ? 0.08f : 0.16f,
                renderedAmbientQi, active ? ambientQi : 0.0f);
        // activationTicks is capped at 200 so a long session cannot overflow it; only its first 30
        // ticks are used.
        if (active) {
            activationTicks = Math.min(200, activationTicks + 1);
            deactivationTicks = 0;
        } else if (fade > 0.0f) {
            deactivationTicks++;
        }
        if (counterPressureTicks > 0) {
            counterPressureTicks--;
        }
        if (clashTicks > 0) {
            clashTicks--;
        }
        // Visuals are aged before the focus target is chosen; the focus pass reads the signatures
        // list, not VISUALS.
        tickSignatureVisuals();
        updateFocusedSignature(minecraft);
        // Once fully invisible, the signature list, visuals and focus are dropped so a later
        // activation starts clean.
        if (!active && fade <= 0.001f) {
            signatures = List.of();
            VISUALS.clear();
            focusedSignatureId = Integer.MIN_VALUE;
        }
    }

    /**
     * Full reset used when the world or connection is gone. clientTicks, veinPatternEpoch and the
     * projection fields are kept.
     */
    private static void clear() {
        keyWasDown = false;
        focusKeyWasDown = false;
        holding = false;
        active = false;
        directionalFocus = false;
        unavailableShown = false;
        targetRadius = 0.0f;
        renderedRadius = 0.0f;
        maxRadius = 0.0f;
        focus = 0.0f;
        detectionPower = 0.0f;
        ambientQi = 0;
        renderedAmbientQi = 0.0f;
        selfUsingQi = false;
        fade = 0.0f;
        focusFade = 0.0f;
        activationTicks = 0;
        deactivationTicks = 0;
        counterPressureTicks = 0;
        clashTicks = 0;
        focusedSignatureId = Integer.MIN_VALUE;
        signatures = List.of();
        VISUALS.clear();
    }

    /**
     * Merges one payload's signatures into VISUALS. Unknown ids get a new visual, and every listed
     * id then goes through accept. Flag bits 1024 and 512 start the screen countdowns only on a
     * rising edge, and a new visual counts as not having had them. Ids absent from the payload get
     * one more missing count; a repeated id in one payload is accepted twice but counted once.
     */
    private static void acceptSignatures(List<Signature> incoming) {
        Set<Integer> seen = new HashSet<>();
        for (Signature signature : incoming) {
            seen.add(signature.id());
            SignatureVisual visual = VISUALS.get(signature.id());
            boolean newlySensed = visual == null;
            if (visual == null) {
                visual = new SignatureVisual(signature, clientTicks);
                VISUALS.put(signature.id(), visual);
            }
            // Both flags are read from the visual's previous signature before accept overwrites
            // it; reading them afterwards would hide the edge.
            boolean counterWasVisible = !newlySensed && visual.hasFlag(1024);
            boolean clashWasVisible = !newlySensed && visual.hasFlag(512);
            visual.accept(signature, clientTicks);
            if (!counterWasVisible && visual.hasFlag(1024)) {
                // Math.max lets a new trigger extend a running countdown but never shorten it.
                counterPressureTicks = Math.max(counterPressureTicks, 26);
            }
            if (!clashWasVisible && visual.hasFlag(512)) {
                clashTicks = Math.max(clashTicks, 34);
            }
        }
        for (SignatureVisual visual : VISUALS.values()) {
            if (!seen.contains(visual.signature.id())) {
                visual.missingTicks++;
            }
        }
    }

    /**
     * Decrements each visual's countdowns, then removes visuals missing from more than 24 payloads
     * or not seen for more than 40 client ticks. The tick limit still clears them if payloads stop
     * arriving.
     */
    private static void tickSignatureVisuals() {
        for (SignatureVisual visual : VISUALS.values()) {
            visual.tick();
        }
        VISUALS.entrySet().removeIf(entry ->
                entry.getValue().missingTicks > 24
                        || clientTicks - entry.getValue().lastSeenTick > 40);
    }

    /**
     * Picks the tier-2-or-higher, non-node signature best aligned with the look direction. The
     * score must beat 0.90, a cone of about 26 degrees, and distance subtracts up to 0.035,
     * reached near 292 blocks. Example: alignment 0.95 at 100 blocks scores 0.95 − 0.012 = 0.938
     * and qualifies.
     */
    private static void updateFocusedSignature(Minecraft minecraft) {
        if (!active || !directionalFocus || minecraft.player == null) {
            focusedSignatureId = Integer.MIN_VALUE;
            return;
        }
        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 look = minecraft.player.getLookAngle();
        double bestScore = 0.90D;
        int bestId = Integer.MIN_VALUE;
        for (Signature signature : signatures) {
            if (signature.tier() < 2 || signature.kind() == 7) {
                continue;
            }
            Vec3 direction = new Vec3(signature.x(), signature.y(), signature.z())
                    .subtract(eye);
            // A signature at the eye position has no direction and would normalise to NaN, so it
            // is skipped.
            if (direction.lengthSqr() < 0.00001D) {
                continue;
            }
            double alignment = look.dot(direction.normalize());
            double score = alignment - Math.min(0.035D, signature.distance() * 0.00012D);
            if (score > bestScore) {
                bestScore = score;
                bestId = signature.id();
            }
        }
        focusedSignatureId = bestId;
    }

    /**
     * Draws only in the after-particles stage, only while visible with a meaningful radius, and
     * never during a shader-pack shadow pass.
     */
    private static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || fade <= 0.01f || renderedRadius <= 0.05f
                || ShaderPackCompatibility.isRenderingShadowPass()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.getPosition();
        // Stores projection × model-view with the frame's camera position. projectToScreen
        // subtracts that same position, so the GUI markers line up with this frame's world view.
        WORLD_TO_CLIP.set(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
        projectionCameraPosition = cameraPosition;
        projectionReady = true;
        // The player centre is interpolated between ticks and raised by half the bounding-box
        // height, so the field is centred on the body, not the feet.
        float partialTick = event.getPartialTick()
                .getGameTimeDeltaPartialTick(true);
        Vec3 playerPosition = new Vec3(
                Mth.lerp(partialTick, minecraft.player.xo, minecraft.player.getX()),
                Mth.lerp(partialTick, minecraft.player.yo, minecraft.player.getY())
                        + minecraft.player.getBbHeight() * 0.5D,
                Mth.lerp(partialTick, minecraft.player.zo, minecraft.player.getZ()));
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        float time = minecraft.level.getGameTime() + partialTick;
        // The air-flow batch is flushed before the accent buffer is requested, so the depth-tested
        // and non-depth-tested quads never share a batch.
        if (ClientData.showSpiritualSenseQiCurrents()) {
            VertexConsumer airFlowVertices = buffers.getBuffer(AIR_FLOW_RENDER_TYPE);
            renderAtmosphericQiFlow(poseStack, airFlowVertices, playerPosition,
                    cameraPosition, time);
            buffers.endBatch(AIR_FLOW_RENDER_TYPE);
        }
        VertexConsumer vertices = buffers.getBuffer(SENSE_RENDER_TYPE);
        renderExpansionField(poseStack, vertices, playerPosition, cameraPosition,
                renderedRadius, time);
        renderFocusedPerception(poseStack, vertices, camera, playerPosition,
                cameraPosition, time);
        renderSignatures(poseStack, vertices, camera, playerPosition,
                cameraPosition, time);
        buffers.endBatch(SENSE_RENDER_TYPE);
    }

    /**
     * Scatters short curved streaks over a jittered grid inside a cylinder around the player.
     * Ambient qi raises their number and speed, and nearby attractors (the player when using qi,
     * plus flagged signatures) thicken the grid and bend streaks toward themselves. Every per-cell
     * choice comes from a hash of the cell coordinates, so streaks keep their place between
     * frames.
     */
    private static void renderAtmosphericQiFlow(PoseStack poseStack,
            VertexConsumer vertices, Vec3 center, Vec3 cameraPosition, float time) {
        // The cylinder radius is 58 percent of the sensed radius, clamped to 7..19 blocks, and its
        // half height is 45 percent of that, clamped to 4..7.5. For example, a rendered radius of
        // 20 gives 11.6 and 5.22.
        float radius = Math.min(19.0f, Math.max(7.0f, renderedRadius * 0.58f));
        float verticalRadius = Math.min(7.5f, Math.max(4.0f, radius * 0.45f));
        float rawRichness = Mth.clamp(renderedAmbientQi / 100.0f, 0.0f, 1.0f);
        // The square root lifts low qi levels; for example, ambient qi 25 gives raw 0.25 and
        // richness 0.5.
        float richness = Mth.sqrt(rawRichness);
        if (fade <= 0.01f) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        List<QiAttractor> attractors = new ArrayList<>();
        if (selfUsingQi) {
            attractors.add(new QiAttractor(center, 1.0f));
        }
        // Only signatures with bit 0x10 or 0x20 set count as attractors; kinds 4 and 7 are
        // skipped, and only those within radius + 12 blocks can reach a streak. The list stops at
        // 7 attractors, the player's included.
        for (Signature signature : signatures) {
            if ((signature.flags() & 0x30) == 0
                    || signature.kind() == 4 || signature.kind() == 7) {
                continue;
            }
            Vec3 position = new Vec3(signature.x(), signature.y(), signature.z());
            if (position.distanceToSqr(center)
                    > (radius + 12.0f) * (radius + 12.0f)) {
                continue;
            }
            // Kind 5 pulls at 72 percent strength, and flag 0x1000 multiplies the pull by 1.45, so
            // strength can exceed 1.
            float strength = signature.kind() == 5 ? 0.72f : 1.0f;
            if ((signature.flags() & 0x1000) != 0) {
                strength *= 1.45f;
            }
            attractors.add(new QiAttractor(position, strength));
            if (attractors.size() >= 7) {
                break;
            }
        }

        // Fixed cell sizes anchor the lattice to world coordinates, so streaks stay put as the
        // player moves and do not slide with the camera.
        float densityScale = 2.9240177f;
        float horizontalCell = 1.3679808f;
        float verticalCell = 1.0259856f;
        int minX = Mth.floor((center.x - radius) / horizontalCell);
        int maxX = Mth.floor((center.x + radius) / horizontalCell);
        int minY = Mth.floor((center.y - verticalRadius) / verticalCell);
        int maxY = Mth.floor((center.y + verticalRadius) / verticalCell);
        int minZ = Mth.floor((center.z - radius) / horizontalCell);
        int maxZ = Mth.floor((center.z + radius) / horizontalCell);
        // visibility sets the peak streak alpha. selection is the share of cells that spawn a
        // streak, from 0.40 at no qi to 0.58 at full richness.
        float visibility = fade * (0.23f + richness * 0.14f);
        float selection = 0.40f + richness * 0.18f;
        Matrix4f matrix = poseStack.last().pose();
        for (int cellX = minX; cellX <= maxX; cellX++) {
            for (int cellY = minY; cellY <= maxY; cellY++) {
                for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
                    // Each cell's seed mixes its three integer coordinates, so the same cell
                    // always gets the same jitter, direction offset, phase and length.
                    int seed = mixVeinSeed(
                            cellX * 1663821227
                                    ^ cellY * -2062189835
                                    ^ cellZ * 0x9E3779B9);
                    // Places the origin between 18 and 82 percent across the cell horizontally (20
                    // to 80 percent vertically), which breaks up the visible grid.
                    Vec3 origin = new Vec3(
                            (cellX + 0.18f + veinNoise(seed, 0, 1)
                                    * 0.64f) * horizontalCell,
                            (cellY + 0.20f + veinNoise(seed, 0, 2)
                                    * 0.60f) * verticalCell,
                            (cellZ + 0.18f + veinNoise(seed, 0, 3)
                                    * 0.64f) * horizontalCell);
                    Vec3 offset = origin.subtract(center);
                    double horizontalDistanceSqr =
                            offset.x * offset.x + offset.z * offset.z;
                    // The bounding box is square; this test trims it to the cylinder.
                    if (horizontalDistanceSqr > radius * radius
                            || Math.abs(offset.y) > verticalRadius) {
                        continue;
                    }
                    // localDensity is the strongest squared falloff from any attractor within 12
                    // blocks, and it raises the spawn threshold by up to 0.18. Example: a
                    // strength-1 attractor 6 blocks away gives 0.5 squared = 0.25, adding 0.045.
                    float localDensity = 0.0f;
                    for (QiAttractor attractor : attractors) {
                        double distance = attractor.position().distanceTo(origin);
                        if (distance > 12.0D) {
                            continue;
                        }
                        float local = (1.0f - (float) distance / 12.0f)
                                * attractor.strength();
                        localDensity = Math.max(localDensity, local * local);
                    }
                    if (veinNoise(seed, 0, 0)
                            > selection + localDensity * 0.18f) {
                        continue;
                    }

                    // Cells whose origin lies in a block with a collision shape are skipped, so
                    // streaks do not start inside solid terrain.
                    BlockPos originBlock = BlockPos.containing(origin);
                    if (!minecraft.level.getBlockState(originBlock)
                            .getCollisionShape(minecraft.level, originBlock)
                            .isEmpty()) {
                        continue;
                    }

                    // Starts from the smooth world flow field. Each attractor between 0.15 and 11
                    // blocks away then blends the direction toward itself by up to 88 percent at
                    // zero distance, with squared falloff, and the strongest pull is kept as
                    // attraction.
                    Vec3 direction = atmosphericDirection(origin, time, seed);
                    float attraction = 0.0f;
                    for (QiAttractor attractor : attractors) {
                        Vec3 inward = attractor.position().subtract(origin);
                        double distance = inward.length();
                        if (distance < 0.15D || distance > 11.0D) {
                            continue;
                        }
                        float local = (1.0f - (float) distance / 11.0f)
                                * attractor.strength();
                        local *= local;
                        direction = direction.scale(1.0f - local * 0.88f)
                                .add(inward.scale(1.0D / distance)
                                        .scale(local * 0.88f))
                                .normalize();
                        attraction = Math.max(attraction, local);
                    }

                    // Phase loops from 0 to 1 at a per-cell offset. Richness and attraction speed
                    // it up, so streaks near a qi user cycle faster.
                    float phase = Mth.frac(time
                            * (0.0062f + richness * 0.0014f + attraction * 0.0055f)
                            + veinNoise(seed, 0, 4));
                    // Squaring the sine makes each streak fade in and out smoothly at both ends of
                    // its cycle.
                    float lifeFade = Mth.sin(phase * (float) Math.PI);
                    lifeFade *= lifeFade;
                    // Streaks fade linearly over the outer 3 blocks of the cylinder rather than
                    // cutting off at the rim.
                    float edgeFade = Mth.clamp(
                            (radius - (float) Math.sqrt(horizontalDistanceSqr))
                                    / 3.0f, 0.0f, 1.0f);
                    float alpha = visibility * lifeFade * edgeFade
                            * (1.0f + attraction * 1.25f);
                    if (alpha <= 0.001f) {
                        continue;
                    }
                    // The side vector is the horizontal perpendicular used to bend the curve. A
                    // purely vertical direction has none, so world X is used instead.
                    Vec3 side = new Vec3(-direction.z, 0.0D, direction.x);
                    if (side.lengthSqr() < 0.00001D) {
                        side = new Vec3(1.0D, 0.0D, 0.0D);
                    } else {
                        side = side.normalize();
                    }
                    // The start slides from half a travel length behind the origin to half ahead
                    // over one cycle, so the streak appears to drift along its direction.
                    float travel = (phase - 0.5f)
                            * (1.25f + richness * 0.55f + attraction * 1.20f);
                    Vec3 start = origin.add(direction.scale(travel));
                    float length = 0.90f + veinNoise(seed, 0, 5) * 0.60f
                            + richness * 0.24f + attraction * 0.34f;
                    float curve = (veinNoise(seed, 0, 6) - 0.5f)
                            * (0.15f + attraction * 0.12f);
                    float width = 0.044f + richness * 0.014f;
                    float hazeWidth = width * 2.8f;
                    // Each streak is drawn twice: a haze 2.8 times wider at 30 percent alpha, then
                    // the thin bright core on top.
                    renderCurvedFlowStreak(vertices, matrix, start, direction,
                            side, length, curve, hazeWidth, alpha * 0.30f,
                            cameraPosition);
                    renderCurvedFlowStreak(vertices, matrix, start, direction,
                            side, length, curve, width, alpha, cameraPosition);
                }
            }
        }
    }

    /**
     * Draws a cubic Bézier streak as 5 camera-facing segments. The first control point lies on the
     * straight path; the second control point and the end are pushed sideways by curve, so the
     * bend grows along the streak. Width and alpha follow a sine taper that is zero at both ends;
     * width is floored at 0.0005 so the end segments do not collapse entirely.
     */
    private static void renderCurvedFlowStreak(VertexConsumer vertices,
            Matrix4f matrix, Vec3 start, Vec3 direction, Vec3 side,
            float length, float curve, float width, float alpha,
            Vec3 cameraPosition) {
        Vec3 controlOne = start.add(direction.scale(length * 0.34f));
        Vec3 controlTwo = start.add(direction.scale(length * 0.70f))
                .add(side.scale(curve * 0.55f));
        Vec3 end = start.add(direction.scale(length))
                .add(side.scale(curve * 1.55f));
        int segments = 5;
        Vec3 previous = start;
        for (int segment = 0; segment < segments; segment++) {
            float startProgress = segment / (float) segments;
            float endProgress = (segment + 1) / (float) segments;
            Vec3 next = cubicFlowPoint(start, controlOne, controlTwo, end,
                    endProgress);
            float startTaper = Mth.sin(startProgress * (float) Math.PI);
            float endTaper = Mth.sin(endProgress * (float) Math.PI);
            renderTaperedFlowSegment(vertices, matrix, previous, next,
                    cameraPosition, Math.max(0.0005f, width * startTaper),
                    Math.max(0.0005f, width * endTaper),
                    alpha * startTaper, alpha * endTaper);
            previous = next;
        }
    }

    /**
     * Standard cubic Bernstein form: at progress 0 it returns start, and at 1 it returns end.
     */
    private static Vec3 cubicFlowPoint(Vec3 start, Vec3 controlOne,
            Vec3 controlTwo, Vec3 end, float progress) {
        double inverse = 1.0D - progress;
        return start.scale(inverse * inverse * inverse)
                .add(controlOne.scale(
                        3.0D * inverse * inverse * progress))
                .add(controlTwo.scale(
                        3.0D * inverse * progress * progress))
                .add(end.scale(progress * progress * progress));
    }

    /**
     * Flow direction at a world position. Unit vectors at the corners of a 24-block grid are
     * blended with smoothstep weights, first along X and then along Z. The resulting heading is
     * turned by up to ±0.1 radians with the cell's own noise, and the field's small vertical
     * component is kept.
     */
    private static Vec3 atmosphericDirection(Vec3 position, float time,
            int cellSeed) {
        double scale = 24.0D;
        double scaledX = position.x / scale;
        double scaledZ = position.z / scale;
        int gridX = Mth.floor(scaledX);
        int gridZ = Mth.floor(scaledZ);
        float blendX = smoothFlowBlend((float) (scaledX - gridX));
        float blendZ = smoothFlowBlend((float) (scaledZ - gridZ));
        Vec3 north = atmosphericFlowNode(gridX, gridZ, time)
                .lerp(atmosphericFlowNode(gridX + 1, gridZ, time), blendX);
        Vec3 south = atmosphericFlowNode(gridX, gridZ + 1, time)
                .lerp(atmosphericFlowNode(gridX + 1, gridZ + 1, time), blendX);
        Vec3 field = north.lerp(south, blendZ).normalize();
        float angle = (float) Math.atan2(field.z, field.x)
                + (veinNoise(cellSeed, 0, 8) - 0.5f) * 0.20f;
        return new Vec3(Mth.cos(angle), field.y, Mth.sin(angle)).normalize();
    }

    /**
     * Each grid node has a hashed heading that wobbles by ±0.12 radians over time, plus a small
     * vertical tilt of at most ±0.0375 before normalising.
     */
    private static Vec3 atmosphericFlowNode(int gridX, int gridZ, float time) {
        int seed = mixVeinSeed(gridX * 0x27D4EB2D ^ gridZ * 0x165667B1);
        float angle = veinNoise(seed, 0, 7) * (float) Math.PI * 2.0f
                + Mth.sin(time * 0.0014f + seed * 0.000011f) * 0.12f;
        float vertical = (veinNoise(seed, 0, 9) - 0.5f) * 0.075f;
        return new Vec3(Mth.cos(angle), vertical, Mth.sin(angle)).normalize();
    }

    /**
     * Smoothstep on a clamped input: 3v² − 2v³, so 0.5 gives 0.5 and the slope is zero at both
     * ends.
     */
    private static float smoothFlowBlend(float value) {
        value = Mth.clamp(value, 0.0f, 1.0f);
        return value * value * (3.0f - 2.0f * value);
    }

    /**
     * Builds one tapered quad between two world points. Its width axis is the cross product of the
     * segment direction and the vector to the camera, so the ribbon faces the viewer. World up is
     * the fallback when looking straight along the segment, and degenerate cases are skipped.
     * Vertices are emitted relative to the camera, with separate half widths and alphas at each
     * end.
     */
    private static void renderTaperedFlowSegment(VertexConsumer vertices,
            Matrix4f matrix, Vec3 startWorld, Vec3 endWorld,
            Vec3 cameraPosition, float startWidth, float endWidth,
            float startAlpha, float endAlpha) {
        Vec3 direction = endWorld.subtract(startWorld);
        if (direction.lengthSqr() < 0.000001D) {
            return;
        }
        Vec3 midpoint = startWorld.add(endWorld).scale(0.5D);
        Vec3 side = direction.cross(cameraPosition.subtract(midpoint));
        if (side.lengthSqr() < 0.000001D) {
            side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (side.lengthSqr() < 0.000001D) {
            return;
        }
        side = side.normalize();
        Vec3 startSide = side.scale(startWidth);
        Vec3 endSide = side.scale(endWidth);
        Vec3 start = startWorld.subtract(cameraPosition);
        Vec3 end = endWorld.subtract(cameraPosition);
        trailVertex(vertices, matrix, start.add(startSide), 0.0f, 0.0f,
                AIR_FLOW_COLOR, startAlpha);
        trailVertex(vertices, matrix, start.subtract(startSide), 1.0f, 0.0f,
                AIR_FLOW_COLOR, startAlpha);
        trailVertex(vertices, matrix, end.subtract(endSide), 1.0f, 1.0f,
                AIR_FLOW_COLOR, endAlpha);
        trailVertex(vertices, matrix, end.add(endSide), 0.0f, 1.0f,
                AIR_FLOW_COLOR, endAlpha);
    }

    /**
     * Pull centre for the air-flow pass; strength scales both the density boost and the bending.
     */
    private record QiAttractor(Vec3 position, float strength) { }

    /**
     * Draws the sensing sphere around the player. There are nine latitude rings at 18-degree steps
     * from −72 to +72 degrees, six slowly turning meridians 30 degrees apart (each a full circle,
     * so they cover all 360), broken boundary rings, four tilted broken arcs, and a repeating wave
     * ring that travels outward. All of it is drawn in a pose translated to the player relative to
     * the camera.
     */
    private static void renderExpansionField(PoseStack poseStack,
            VertexConsumer vertices, Vec3 center, Vec3 cameraPosition,
            float radius, float time) {
        poseStack.pushPose();
        poseStack.translate(center.x - cameraPosition.x,
                center.y - cameraPosition.y,
                center.z - cameraPosition.z);
        // authority maps maxRadius from 35 to 150 blocks onto 0 to 1; for example, 92.5 gives 0.5.
        // It brightens the field, speeds the meridian spin and shortens the wave period.
        float authority = Mth.clamp((maxRadius - 35.0f) / 115.0f, 0.0f, 1.0f);
        float pulse = 0.72f + 0.28f * Mth.sin(time * 0.16f);
        float alpha = (0.105f + focus * 0.035f + authority * 0.025f)
                * fade * pulse;
        Matrix4f matrix = poseStack.last().pose();
        // Line width is 0.19 percent of the radius, clamped to 0.05..0.20; for example, radius 40
        // gives 0.076.
        float gridWidth = Mth.clamp(radius * 0.0019f, 0.05f, 0.20f);

        // latitude × π/10 steps by 18 degrees, and each ring's radius is cos(latitude) × radius.
        // The equator gets 1.35 times the alpha, and the colours alternate by parity.
        for (int latitude = -4; latitude <= 4; latitude++) {
            float latitudeAngle = latitude * (float) Math.PI / 10.0f;
            float y = Mth.sin(latitudeAngle) * radius;
            float ringRadius = Mth.cos(latitudeAngle) * radius;
            renderRing(vertices, matrix, ringRadius, y, gridWidth, 96,
                    latitude % 2 == 0 ? SENSE_CYAN : SENSE_VIOLET,
                    alpha * (latitude == 0 ? 1.35f : 0.88f));
        }
        // The yaw turns each meridian, then a 90-degree pitch stands the flat ring upright; the
        // pose is popped so the rotations do not build up across meridians.
        for (int meridian = 0; meridian < 6; meridian++) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(
                    meridian * 30.0f + time * (0.10f + authority * 0.08f)));
            poseStack.mulPose(Axis.XP.rotationDegrees(90.0f));
            renderRing(vertices, poseStack.last().pose(), radius, 0.0f,
                    gridWidth * 0.90f, 96,
                    meridian % 2 == 0 ? SENSE_VIOLET : SENSE_CYAN,
                    alpha * 0.72f);
            poseStack.popPose();
        }

        float boundaryWidth = Mth.clamp(radius * 0.0028f, 0.075f, 0.30f);
        float boundaryAlpha = (0.180f + focus * 0.045f + authority * 0.030f)
                * fade * (0.82f + 0.18f * Mth.sin(time * 0.11f));
        renderBrokenRing(vertices, matrix, radius, boundaryWidth,
                time * 0.18f, SENSE_CYAN.mix(SENSE_VIOLET, 0.28f),
                boundaryAlpha, 29);
        renderBrokenRing(vertices, matrix, radius * 0.992f,
                boundaryWidth * 0.52f, -time * 0.11f,
                SENSE_VIOLET.mix(SENSE_CYAN, 0.42f), boundaryAlpha * 0.62f, 43);

        for (int arc = 0; arc < 4; arc++) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(20.0f + arc * 43.0f));
            poseStack.mulPose(Axis.XP.rotationDegrees(
                    arc % 2 == 0 ? 62.0f : 78.0f));
            renderBrokenRing(vertices, poseStack.last().pose(), radius,
                    boundaryWidth, -time * (0.13f + arc * 0.025f),
                    SENSE_VIOLET.mix(SENSE_CYAN, 0.55f),
                    boundaryAlpha * 0.82f, 31 + arc * 7);
            poseStack.popPose();
        }

        // The wave repeats every 30 ticks at authority 0, down to 22 at authority 1. Its radius
        // grows from 0 to the full radius while its width and alpha shrink.
        float wave = Mth.frac(time / (30.0f - authority * 8.0f));
        renderRing(vertices, matrix, radius * wave, 0.0f,
                0.055f + 0.10f * (1.0f - wave), 72,
                SENSE_CYAN.mix(SENSE_GOLD, authority * 0.28f),
                fade * (0.140f + authority * 0.080f) * (1.0f - wave));
        // The trailing script ring sits just inside the wave, with a floor of 0.2 so it never
        // collapses to a point.
        float scriptRadius = Math.max(0.2f, radius * wave * 0.985f);
        renderBrokenRing(vertices, matrix, scriptRadius,
                0.025f + authority * 0.018f, time * 0.24f,
                SENSE_VIOLET.mix(SENSE_CYAN, 0.62f),
                fade * 0.080f * (1.0f - wave), 17);
        poseStack.popPose();
    }

    /**
     * While focusing, draws seven camera-facing rings stepping out along the look direction. Their
     * reach is 42 percent of the rendered radius, clamped to 8..28 blocks (radius 40 gives 16.8).
     * The rings widen and shift from gold to cyan with distance, and their alpha drops slightly.
     */
    private static void renderFocusedPerception(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 center,
            Vec3 cameraPosition, float time) {
        if (focusFade <= 0.015f) {
            return;
        }
        Vec3 look = Minecraft.getInstance().player == null
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : Minecraft.getInstance().player.getLookAngle();
        float reach = Math.min(28.0f, Math.max(8.0f, renderedRadius * 0.42f));
        for (int ring = 1; ring <= 7; ring++) {
            float progress = ring / 7.0f;
            Vec3 position = center.add(look.scale(reach * progress));
            poseStack.pushPose();
            poseStack.translate(position.x - cameraPosition.x,
                    position.y - cameraPosition.y,
                    position.z - cameraPosition.z);
            poseStack.mulPose(camera.rotation());
            float radius = 0.30f + progress * 1.45f
                    + Mth.sin(time * 0.13f + ring) * 0.05f;
            renderBillboardRing(vertices, poseStack.last().pose(), radius,
                    0.025f, 32,
                    SENSE_GOLD.mix(SENSE_CYAN, progress),
                    focusFade * fade * (0.12f - progress * 0.01f));
            poseStack.popPose();
        }
    }

    /**
     * First records one kind-5 formation centre per group id, with later entries in the list
     * replacing earlier ones. It then draws each signature that still has a visual. The talisman
     * mark and the clash overlay do not depend on tier. Below tier 2, only the suppressed-qi
     * presence can appear; from tier 2 up, the response ripple is drawn and the kind picks the
     * main effect. Living kinds reach the reconstruction accents only at tier 3 and above, and
     * everything else falls through to renderAura.
     */
    private static void renderSignatures(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 playerPosition,
            Vec3 cameraPosition, float time) {
        Map<Integer, Signature> formationCenters = new HashMap<>();
        for (Signature signature : signatures) {
            if (signature.kind() == 5) {
                formationCenters.put(signature.groupId(), signature);
            }
        }
        for (Signature signature : signatures) {
            SignatureVisual visual = VISUALS.get(signature.id());
            if (visual == null) {
                continue;
            }
            Color color = colorFor(signature);
            Vec3 position = new Vec3(signature.x(), signature.y(), signature.z());
            if ((signature.flags() & 0x2000) != 0) {
                renderTalismanMark(poseStack, vertices, camera, playerPosition,
                        position, cameraPosition, signature, time);
            }
            if (signature.tier() < 2) {
                if ((signature.flags() & 0x1000) != 0) {
                    renderSuppressedQiPresence(poseStack, vertices, camera,
                            position, cameraPosition, color, signature, time);
                }
                continue;
            }
            renderResponseRipple(poseStack, vertices, camera, position,
                    cameraPosition, color, visual, time);
            if (signature.kind() == 5) {
                renderFormation(poseStack, vertices, position, cameraPosition,
                        color, signature, visual, time);
            } else if (signature.kind() == 7) {
                // Kind 7 nodes draw a diamond, plus a link and a travelling mote to their group's
                // centre when that centre is in the same payload; both ends are raised 0.08 to
                // match the formation's height.
                renderFormationNode(poseStack, vertices, camera, position,
                        cameraPosition, color, time, signature.groupId());
                Signature center = formationCenters.get(signature.groupId());
                if (center != null) {
                    Vec3 centerPosition = new Vec3(center.x(),
                            center.y() + 0.08D, center.z());
                    Vec3 nodePosition = position.add(0.0D, 0.08D, 0.0D);
                    renderConnection(vertices, poseStack.last().pose(),
                            centerPosition, nodePosition, cameraPosition,
                            color, 0.090f * fade);
                    renderConnectionMote(poseStack, vertices, camera,
                            centerPosition, nodePosition, cameraPosition,
                            color, time, signature.id());
                }
            } else if (signature.kind() == 4) {
                renderVeinFlow(poseStack, vertices, position, cameraPosition,
                        color, signature, visual, time);
            } else if (isLivingKind(signature.kind())
                    && signature.tier() >= 3) {
                renderReconstructionAccents(poseStack, vertices, camera,
                        position, cameraPosition, color, signature, visual, time);
            } else {
                renderAura(poseStack, vertices, camera, position, cameraPosition,
                        color, signature, visual, time);
            }
            if ((signature.flags() & 0x200) != 0) {
                renderSenseClash(poseStack, vertices, camera, playerPosition,
                        position, cameraPosition, color, signature, time);
            }
        }
    }

    /**
     * Draws a gold reticle above the sensed point: a ring, a broken outer ring, four cross arms
     * and a core. It sits half the entity's height plus 0.34 above the point when the client knows
     * the entity, and 1.05 above otherwise. A faint line to the player is drawn as well.
     * Interference (flag 0x40) or a distance over 250 makes it flicker; range fade gives 1 up to
     * 250 blocks and 25/55 ≈ 0.45 at 280, with a floor of 0.25.
     */
    private static void renderTalismanMark(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 playerPosition,
            Vec3 sensedPosition, Vec3 cameraPosition,
            Signature signature, float time) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity target = minecraft.level == null ? null
                : minecraft.level.getEntity(signature.id());
        double topOffset = target == null ? 1.05D
                : target.getBbHeight() * 0.5D + 0.34D;
        Vec3 markPosition = sensedPosition.add(0.0D, topOffset, 0.0D);
        boolean interference = (signature.flags() & 0x40) != 0;
        boolean distant = signature.distance() > 250.0f;
        // The flicker factor stays between 0.48 and 1. With interference, the tether line is drawn
        // only on frames where it exceeds 0.58.
        float unstable = !interference && !distant ? 1.0f
                : 0.48f + 0.52f * Math.abs(Mth.sin(
                        time * 0.47f + signature.id() * 0.37f));
        float rangeFade = Mth.clamp(
                (305.0f - signature.distance()) / 55.0f, 0.25f, 1.0f);
        float pulse = 0.84f + 0.16f * Mth.sin(
                time * 0.18f + signature.id() * 0.19f);
        float alpha = fade * unstable * rangeFade;
        Color gold = SENSE_GOLD.mix(SENSE_CYAN, 0.16f);

        if (!interference || unstable > 0.58f) {
            renderConnection(vertices, poseStack.last().pose(),
                    playerPosition.add(0.0D, 0.85D, 0.0D), markPosition,
                    cameraPosition, gold,
                    alpha * (distant ? 0.035f : 0.020f));
        }
        poseStack.pushPose();
        poseStack.translate(markPosition.x - cameraPosition.x,
                markPosition.y - cameraPosition.y,
                markPosition.z - cameraPosition.z);
        poseStack.mulPose(camera.rotation());
        Matrix4f matrix = poseStack.last().pose();
        float radius = 0.25f * pulse;
        renderBillboardRing(vertices, matrix, radius, 0.020f, 30, gold,
                alpha * 0.88f);
        renderBrokenBillboardRing(vertices, matrix, radius * 1.42f, 0.015f,
                -time * 0.22f, SENSE_CYAN.mix(gold, 0.52f), alpha * 0.54f,
                signature.id() + 131);
        float stroke = 0.014f;
        float inner = radius * 0.48f;
        float outer = radius * 1.28f;
        quad(vertices, matrix, -stroke, inner, stroke, outer, gold, alpha * 0.78f);
        quad(vertices, matrix, -stroke, -outer, stroke, -inner, gold, alpha * 0.78f);
        quad(vertices, matrix, inner, -stroke, outer, stroke, gold, alpha * 0.78f);
        quad(vertices, matrix, -outer, -stroke, -inner, stroke, gold, alpha * 0.78f);
        float core = 0.042f + 0.015f * pulse;
        quad(vertices, matrix, -core, -core, core, core,
                SENSE_CYAN.mix(Color.WHITE, 0.42f), alpha * 0.62f);
        poseStack.popPose();
    }

    /**
     * Extra camera-facing rings over a tier-3-or-higher living signature. They are layered on what
     * the reconstruction renderer draws, which is why there is no body here. Kind 2 gets a gold
     * core and two vertical channels, kind 1 gets three leaking broken rings, and flag 2 adds two
     * echo rings offset by the motion vector's vertical angle. Concealment adds a violet ring
     * until reveal reaches 0.96, and flag 0x100 adds three pressure halos. Size is 0.50 plus 0.22
     * per unit of intensity, clamped to 1.45; intensity 1 gives 0.72.
     */
    private static void renderReconstructionAccents(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 position,
            Vec3 cameraPosition, Color color, Signature signature,
            SignatureVisual visual, float time) {
        boolean hostile = signature.kind() == 1;
        boolean cultivator = signature.kind() == 2;
        boolean concealed = (signature.flags() & 8) != 0;
        boolean pressure = (signature.flags() & 0x100) != 0;
        boolean suppressedQiParticles = (signature.flags() & 0x1000) != 0;
        float reveal = visual.reveal(clientTicks, concealed);
        float size = Mth.clamp(0.50f + signature.intensity() * 0.22f, 0.50f, 1.45f);
        float pulse = 0.72f + 0.28f * Mth.sin(
                time * (hostile ? 0.31f : 0.17f) + signature.id() * 0.37f);
        float alpha = fade * reveal * pulse;
        poseStack.pushPose();
        poseStack.translate(position.x - cameraPosition.x,
                position.y - cameraPosition.y,
                position.z - cameraPosition.z);
        poseStack.mulPose(camera.rotation());
        Matrix4f matrix = poseStack.last().pose();

        if (cultivator) {
            float coreRadius = size * (0.095f + signature.intensity() * 0.018f);
            Color core = SENSE_GOLD.mix(color, 0.40f);
            renderBillboardRing(vertices, matrix, coreRadius * (1.0f + pulse * 0.10f),
                    coreRadius * 0.34f, 28, core.mix(Color.WHITE, 0.38f),
                    alpha * 0.72f);
            quad(vertices, matrix, -coreRadius * 0.34f, -coreRadius * 0.34f,
                    coreRadius * 0.34f, coreRadius * 0.34f,
                    Color.WHITE.mix(core, 0.40f), alpha * 0.46f);
            for (int channel = -1; channel <= 1; channel += 2) {
                float x = channel * size * 0.16f;
                quad(vertices, matrix, x - size * 0.010f, -size * 0.26f,
                        x + size * 0.010f, size * 0.28f,
                        color.mix(SENSE_GOLD, 0.34f), alpha * 0.22f);
            }
            if (suppressedQiParticles) {
                renderSuppressedQiMotes(vertices, matrix, size, color, alpha,
                        time, signature.id());
            }
        } else if (hostile) {
            for (int leak = 0; leak < 3; leak++) {
                float radius = size * (0.64f + leak * 0.15f
                        + Mth.sin(time * 0.24f + leak * 2.1f) * 0.05f);
                renderBrokenBillboardRing(vertices, matrix, radius, 0.025f,
                        time * (1.0f + leak * 0.27f),
                        color.mix(SENSE_VIOLET, 0.28f),
                        alpha * (0.12f / (leak + 1.0f)),
                        signature.id() + leak * 19);
            }
        }

        if ((signature.flags() & 2) != 0) {
            for (int echo = 1; echo <= 2; echo++) {
                float direction = visual.motionVector.lengthSqr() > 0.001
                        ? (float) Math.atan2(visual.motionVector.y,
                                Math.sqrt(visual.motionVector.x
                                        * visual.motionVector.x
                                        + visual.motionVector.z
                                        * visual.motionVector.z))
                        : 0.0f;
                renderBrokenBillboardRing(vertices, matrix,
                        size * (0.58f + echo * 0.17f), 0.018f,
                        direction + time * 0.30f, color, alpha * (0.075f / echo),
                        signature.id() + echo * 31);
            }
        }
        if (concealed && reveal < 0.96f) {
            renderBrokenBillboardRing(vertices, matrix,
                    size * (0.72f + (1.0f - reveal) * 0.25f), 0.032f,
                    -time * 1.2f, SENSE_VIOLET.mix(color, 0.42f),
                    alpha * (1.0f - reveal) * 0.50f, signature.id() + 79);
        }
        if (pressure) {
            for (int halo = 1; halo <= 3; halo++) {
                renderBillboardRing(vertices, matrix,
                        size * (0.86f + halo * 0.28f
                                + Mth.sin(time * 0.075f + halo) * 0.05f),
                        0.030f + halo * 0.006f, 44,
                        color.mix(SENSE_VIOLET, 0.36f), alpha * (0.17f / halo));
            }
        }
        poseStack.popPose();
    }

    /**
     * For tier-1 signatures with flag 0x1000: gold-tinted motes and one broken ring at a fixed
     * size, since there is too little information for a figure.
     */
    private static void renderSuppressedQiPresence(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 position,
            Vec3 cameraPosition, Color color, Signature signature, float time) {
        poseStack.pushPose();
        poseStack.translate(position.x - cameraPosition.x,
                position.y - cameraPosition.y,
                position.z - cameraPosition.z);
        poseStack.mulPose(camera.rotation());
        Matrix4f matrix = poseStack.last().pose();
        float pulse = 0.72f + 0.28f * Mth.sin(
                time * 0.19f + signature.id() * 0.41f);
        renderSuppressedQiMotes(vertices, matrix, 0.82f, color,
                fade * pulse * 0.62f, time, signature.id());
        renderBrokenBillboardRing(vertices, matrix, 0.40f + pulse * 0.08f,
                0.020f, -time * 0.35f, color.mix(SENSE_GOLD, 0.38f),
                fade * pulse * 0.12f, signature.id() + 137);
        poseStack.popPose();
    }

    /**
     * Seven motes, each with its own phase offset taken from the seed. The angle step of about
     * 2π/7 spreads them around the centre, and each moves from 72 to 12 percent of size toward it
     * as its phase goes from 0 to 1. Their heights are stacked from −0.42 to +0.42 of size, and
     * each fades in and out with a sine of its phase.
     */
    private static void renderSuppressedQiMotes(VertexConsumer vertices,
            Matrix4f matrix, float size, Color color, float alpha,
            float time, int seed) {
        Color qiColor = color.mix(SENSE_GOLD, 0.28f).mix(Color.WHITE, 0.16f);
        for (int mote = 0; mote < 7; mote++) {
            float offset = Mth.frac(seed * 0.071f + mote * 0.143f);
            float phase = Mth.frac(time * 0.025f + offset);
            float angle = mote * 0.8975979f + seed * 0.17f + phase * 0.65f;
            float radius = size * Mth.lerp(phase, 0.72f, 0.12f);
            float x = Mth.cos(angle) * radius;
            float y = size * (-0.42f + mote * 0.14f)
                    + Mth.sin(angle * 1.7f) * size * 0.08f;
            float moteFade = Mth.sin(phase * (float) Math.PI);
            float moteSize = size * (0.018f + (1.0f - phase) * 0.010f);
            quad(vertices, matrix, x - moteSize, y - moteSize,
                    x + moteSize, y + moteSize, qiColor,
                    alpha * moteFade * 0.78f);
        }
    }

    /**
     * Fallback effect for tier-2-or-higher signatures that are not formations, nodes or veins,
     * including living kinds at tier 2. Kind 3 gets the treasure aura. Everything else gets a
     * layered blocky figure with two or three trailing ghost copies plus rings for core, pressure,
     * residue and spatial trace. Interference lowers alpha to 76 or 52 percent, and hostile kind 1
     * pulses faster and less evenly.
     */
    private static void renderAura(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 position,
            Vec3 cameraPosition, Color color, Signature signature,
            SignatureVisual visual, float time) {
        float size = Mth.clamp(0.48f + signature.intensity() * 0.22f, 0.48f, 1.35f);
        boolean hostile = signature.kind() == 1;
        boolean cultivator = signature.kind() == 2;
        boolean concealed = (signature.flags() & 8) != 0;
        boolean interfered = (signature.flags() & 0x40) != 0;
        boolean denseInterference = (signature.flags() & 0x80) != 0;
        boolean pressure = (signature.flags() & 0x100) != 0;
        boolean suppressedQiParticles = (signature.flags() & 0x1000) != 0;
        float reveal = visual.reveal(clientTicks, concealed);
        float rhythm = hostile ? 0.29f : 0.16f;
        float pulse = 0.74f + 0.26f * Mth.sin(
                time * rhythm + signature.id() * 0.37f);
        if (hostile) {
            pulse *= 0.88f + 0.12f * Mth.sin(time * 0.71f + signature.id() * 1.91f);
        }
        float interferenceAlpha = denseInterference ? 0.52f
                : interfered ? 0.76f : 1.0f;

        if (signature.kind() == 3) {
            renderTreasureAura(poseStack, vertices, camera, position,
                    cameraPosition, color, signature, visual, size,
                    reveal * interferenceAlpha, time);
            return;
        }

        int ghosts = signature.tier() >= 3 ? 3 : 2;
        if ((signature.flags() & 2) != 0) {
            ghosts++;
        }
        // Ghosts are drawn from the farthest back to the main figure (ghost 0), so the main copy
        // lands on top. Each ghost steps back by 0.32 of the motion vector, wobbles, and tilts ±4
        // degrees (6.6 degrees for hostiles). The main figure has alpha 0.22, and ghost n has 0.07
        // / n.
        for (int ghost = ghosts - 1; ghost >= 0; ghost--) {
            poseStack.pushPose();
            float drift = ghost * (hostile ? 0.085f : 0.055f);
            Vec3 motionTrail = visual.motionVector.scale(-ghost * 0.32D);
            poseStack.translate(position.x - cameraPosition.x
                            + motionTrail.x + Mth.sin(time * 0.09f
                            + signature.id()) * drift,
                    position.y - cameraPosition.y + motionTrail.y
                            + Mth.sin(time * 0.13f + ghost) * 0.05f,
                    position.z - cameraPosition.z + motionTrail.z
                            + Mth.cos(time * 0.08f + signature.id()) * drift);
            poseStack.mulPose(camera.rotation());
            poseStack.mulPose(Axis.ZP.rotationDegrees(ghost == 0 ? 0.0f
                    : (ghost % 2 == 0 ? 4.0f : -4.0f)
                    * (hostile ? 1.65f : 1.0f)));
            Matrix4f matrix = poseStack.last().pose();
            float alpha = fade * pulse * reveal * interferenceAlpha
                    * (ghost == 0 ? 0.22f : 0.07f / ghost);
            if (denseInterference) {
                alpha *= 0.72f + 0.28f * Mth.sin(
                        time * 0.88f + ghost * 2.4f + signature.id());
            }

            // A concealed signature below reveal 0.34 shows only a ring and a dim column instead
            // of the figure. The pose is popped before continue, so the stack stays balanced.
            if (concealed && reveal < 0.34f) {
                renderBillboardRing(vertices, matrix, size * (0.55f + reveal),
                        0.050f, 28, color.mix(SENSE_VIOLET, 0.45f), alpha * 1.8f);
                quad(vertices, matrix, -size * 0.20f, -size * 0.48f,
                        size * 0.20f, size * 0.45f, color, alpha * 0.42f);
                poseStack.popPose();
                continue;
            }

            quad(vertices, matrix, -size * 0.27f, -size * 0.34f,
                    size * 0.27f, size * 0.28f, color, alpha);
            quad(vertices, matrix, -size * 0.16f, size * 0.36f,
                    size * 0.16f, size * 0.68f,
                    color.mix(Color.WHITE, 0.38f), alpha * 1.18f);
            // Under dense interference, the arms and legs drop out in one of three whole-tick
            // steps per ghost, which makes the limbs stutter.
            if (!denseInterference
                    || Math.floorMod(signature.id() + ghost
                    + (int) time, 3) != 0) {
                quad(vertices, matrix, -size * 0.49f, -size * 0.28f,
                        -size * 0.31f, size * 0.20f, color, alpha * 0.72f);
                quad(vertices, matrix, size * 0.31f, -size * 0.28f,
                        size * 0.49f, size * 0.20f, color, alpha * 0.72f);
                quad(vertices, matrix, -size * 0.24f, -size * 0.72f,
                        -size * 0.055f, -size * 0.34f, color, alpha * 0.74f);
                quad(vertices, matrix, size * 0.055f, -size * 0.72f,
                        size * 0.24f, -size * 0.34f, color, alpha * 0.74f);
            }

            if (ghost == 0) {
                float auraRadius = size * (0.70f + pulse * 0.16f);
                renderBillboardRing(vertices, matrix, auraRadius,
                        0.025f + signature.intensity() * 0.008f, 38, color,
                        alpha * (hostile ? 0.72f : 0.48f));
                float coreRadius = size * (cultivator ? 0.130f : 0.075f);
                renderBillboardRing(vertices, matrix, coreRadius, 0.035f, 24,
                        cultivator ? SENSE_GOLD.mix(color, 0.45f) : color,
                        alpha * (cultivator ? 2.50f : 1.55f));
                if (cultivator) {
                    quad(vertices, matrix, -size * 0.025f, -size * 0.24f,
                            size * 0.025f, size * 0.43f,
                            color.mix(Color.WHITE, 0.55f), alpha * 1.20f);
                    for (int channel = -1; channel <= 1; channel += 2) {
                        quad(vertices, matrix, channel * size * 0.19f - size * 0.018f,
                                -size * 0.27f,
                                channel * size * 0.19f + size * 0.018f,
                                size * 0.20f, color.mix(SENSE_GOLD, 0.32f),
                                alpha * 0.90f);
                    }
                    if (suppressedQiParticles) {
                        renderSuppressedQiMotes(vertices, matrix, size, color,
                                alpha * 2.10f, time, signature.id());
                    }
                }
                if (pressure) {
                    for (int halo = 1; halo <= 3; halo++) {
                        renderBillboardRing(vertices, matrix,
                                size * (0.88f + halo * 0.26f
                                        + Mth.sin(time * 0.08f + halo) * 0.04f),
                                0.035f, 42, color.mix(SENSE_VIOLET, 0.35f),
                                alpha * (0.30f / halo));
                    }
                }
                // The residue ring lasts 32 ticks. As it fades, its radius grows from 0.92 to 1.30
                // of size.
                if (visual.residueTicks > 0) {
                    float residue = visual.residueTicks / 32.0f;
                    renderBrokenBillboardRing(vertices, matrix,
                            size * (0.92f + (1.0f - residue) * 0.38f), 0.025f,
                            time * 1.15f, color.mix(SENSE_GOLD, 0.24f),
                            alpha * residue * 0.72f, signature.id() + 31);
                }
                // The spatial trace lasts 30 ticks after a large jump. Its ring expands from 0.55
                // to 1.40 of size while fading.
                if (visual.spatialTraceTicks > 0) {
                    float trace = visual.spatialTraceTicks / 30.0f;
                    renderBrokenBillboardRing(vertices, matrix,
                            size * (0.55f + (1.0f - trace) * 0.85f), 0.022f,
                            -time * 1.80f, SENSE_VIOLET.mix(color, 0.28f),
                            alpha * trace * 0.95f, signature.id() + 73);
                }
            }
            poseStack.popPose();
        }
    }

    /**
     * A bobbing, spinning square with a solid ring and a counter-spinning broken ring; intensity
     * over 1.15 adds an outer gold ring. The reveal passed in already includes the interference
     * multiplier.
     */
    private static void renderTreasureAura(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 position,
            Vec3 cameraPosition, Color color, Signature signature,
            SignatureVisual visual, float size, float reveal, float time) {
        poseStack.pushPose();
        poseStack.translate(position.x - cameraPosition.x,
                position.y - cameraPosition.y
                        + Mth.sin(time * 0.12f + signature.id()) * 0.08f,
                position.z - cameraPosition.z);
        poseStack.mulPose(camera.rotation());
        poseStack.mulPose(Axis.ZP.rotationDegrees(time * 0.55f + signature.id() * 7.0f));
        Matrix4f matrix = poseStack.last().pose();
        float alpha = fade * reveal * 0.30f;
        quad(vertices, matrix, -size * 0.25f, -size * 0.25f,
                size * 0.25f, size * 0.25f,
                color.mix(Color.WHITE, 0.45f), alpha);
        renderBillboardRing(vertices, matrix, size * 0.43f, 0.035f, 32,
                color, alpha * 1.40f);
        renderBrokenBillboardRing(vertices, matrix, size * 0.68f, 0.028f,
                -time * 0.90f, color.mix(SENSE_VIOLET, 0.25f),
                alpha * 0.75f, signature.id());
        if (signature.intensity() > 1.15f) {
            renderBillboardRing(vertices, matrix, size * 0.88f, 0.022f, 40,
                    SENSE_GOLD, alpha * 0.45f);
        }
        poseStack.popPose();
    }

    /**
     * Expanding ripple over the 24 ticks after a visual is created or its tier rises. At progress
     * p, the ring radius is 0.18 + 1.9p, and the width and alpha shrink toward 0.
     */
    private static void renderResponseRipple(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 position,
            Vec3 cameraPosition, Color color, SignatureVisual visual, float time) {
        if (visual.responseTicks <= 0) {
            return;
        }
        float progress = 1.0f - visual.responseTicks / 24.0f;
        poseStack.pushPose();
        poseStack.translate(position.x - cameraPosition.x,
                position.y - cameraPosition.y,
                position.z - cameraPosition.z);
        poseStack.mulPose(camera.rotation());
        Matrix4f matrix = poseStack.last().pose();
        float alpha = fade * (1.0f - progress) * 0.38f;
        renderBillboardRing(vertices, matrix, 0.18f + progress * 1.9f,
                0.045f * (1.0f - progress) + 0.012f, 42,
                color.mix(Color.WHITE, 0.34f), alpha);
        renderBrokenBillboardRing(vertices, matrix, 0.12f + progress * 1.35f,
                0.022f, time * 0.70f, color, alpha * 0.55f,
                visual.signature.id());
        poseStack.popPose();
    }

    /**
     * Three broken rings at the midpoint between the player and a flag-0x200 signature. Their
     * alpha is 0.08 plus up to 0.18 more while the global clash countdown runs, divided by the
     * ring index plus one.
     */
    private static void renderSenseClash(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 playerPosition,
            Vec3 targetPosition, Vec3 cameraPosition, Color color,
            Signature signature, float time) {
        Vec3 midpoint = playerPosition.add(targetPosition).scale(0.5D);
        poseStack.pushPose();
        poseStack.translate(midpoint.x - cameraPosition.x,
                midpoint.y - cameraPosition.y,
                midpoint.z - cameraPosition.z);
        poseStack.mulPose(camera.rotation());
        Matrix4f matrix = poseStack.last().pose();
        float pulse = 0.58f + 0.42f * Mth.sin(time * 0.62f + signature.id());
        float alpha = fade * (0.08f + clashTicks / 34.0f * 0.18f) * pulse;
        for (int ring = 0; ring < 3; ring++) {
            renderBrokenBillboardRing(vertices, matrix,
                    0.65f + ring * 0.34f + Mth.sin(time * 0.21f + ring) * 0.09f,
                    0.035f, (ring % 2 == 0 ? 1.0f : -1.0f) * time * 1.25f,
                    ring == 1 ? SENSE_VIOLET : color.mix(Color.WHITE, 0.55f),
                    alpha / (ring + 1.0f), signature.id() + ring * 13);
        }
        poseStack.popPose();
    }

    /**
     * Ground-plane formation drawing that builds up in stages as reveal rises: node rings first,
     * then the outer broken ring from reveal 0.22, then the inner ring from 0.48. Example: reveal
     * 0.5 gives nodes 1, outer 0.53 and inner 0.04. Interference flag 0x80 halves everything, and
     * tier 3 or higher nearly doubles the alpha.
     */
    private static void renderFormation(PoseStack poseStack,
            VertexConsumer vertices, Vec3 position, Vec3 cameraPosition,
            Color color, Signature signature, SignatureVisual visual, float time) {
        poseStack.pushPose();
        poseStack.translate(position.x - cameraPosition.x,
                position.y - cameraPosition.y + 0.04D,
                position.z - cameraPosition.z);
        Matrix4f matrix = poseStack.last().pose();
        float scale = 1.7f + signature.intensity() * 0.75f;
        float reveal = visual.reveal(clientTicks, false);
        float nodeReveal = Mth.clamp(reveal * 2.4f, 0.0f, 1.0f);
        float lineReveal = Mth.clamp((reveal - 0.22f) * 1.9f, 0.0f, 1.0f);
        float geometryReveal = Mth.clamp((reveal - 0.48f) * 1.95f, 0.0f, 1.0f);
        float interference = (signature.flags() & 0x80) != 0 ? 0.50f : 1.0f;
        float alpha = fade * (signature.tier() >= 3 ? 0.34f : 0.18f)
                * interference;
        renderBrokenRing(vertices, matrix, scale, 0.075f, time * 0.55f,
                color, alpha * lineReveal, signature.id());
        renderBrokenRing(vertices, matrix, scale * 0.62f, 0.052f, -time * 0.82f,
                color.mix(Color.WHITE, 0.35f), alpha * 0.72f * geometryReveal,
                signature.id() + 9);
        for (int node = 0; node < 6; node++) {
            // Six node rings sit evenly around the outer ring and orbit slowly; each is offset by
            // 0.002 in height.
            float angle = time * 0.012f + node * (float) Math.PI * 2.0f / 6.0f;
            float x = Mth.cos(angle) * scale;
            float z = Mth.sin(angle) * scale;
            renderRing(vertices, matrix, 0.10f, 0.035f + node * 0.002f,
                    0.050f, 12, color.mix(Color.WHITE, 0.50f),
                    alpha * 0.90f * nodeReveal, x, z);
        }
        poseStack.popPose();
    }

    /**
     * A small camera-facing square turned 45 degrees into a diamond, bobbing by ±0.08 with a phase
     * taken from the group id.
     */
    private static void renderFormationNode(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 position,
            Vec3 cameraPosition, Color color, float time, int seed) {
        poseStack.pushPose();
        poseStack.translate(position.x - cameraPosition.x,
                position.y - cameraPosition.y
                        + Mth.sin(time * 0.18f + seed) * 0.08f,
                position.z - cameraPosition.z);
        poseStack.mulPose(camera.rotation());
        poseStack.mulPose(Axis.ZP.rotationDegrees(45.0f));
        float size = 0.14f;
        quad(vertices, poseStack.last().pose(), -size, -size, size, size,
                color.mix(Color.WHITE, 0.42f), 0.42f * fade);
        poseStack.popPose();
    }

    /**
     * Draws a branching vein pattern as camera-facing line segments spreading from the signature.
     * Every random choice comes from a seed built from the group id, the rotated signature id and
     * veinPatternEpoch. Layout and forks therefore stay fixed within one activation; only a small
     * sway changes with time.
     */
    private static void renderVeinFlow(PoseStack poseStack,
            VertexConsumer vertices, Vec3 position, Vec3 cameraPosition,
            Color color, Signature signature, SignatureVisual visual, float time) {
        Matrix4f matrix = poseStack.last().pose();
        float reveal = visual.reveal(clientTicks, false);
        int seed = mixVeinSeed(signature.groupId()
                ^ Integer.rotateLeft(signature.id(), 11)
                ^ veinPatternEpoch);
        // Branch count is 4 plus 0 to 4, because the noise stays below 1 and the product stays
        // below 5; the whole fan is then turned by a random angle.
        int branchCount = 4 + Math.min(4, (int) (veinNoise(seed, -1, 0) * 5.0f));
        float rotation = veinNoise(seed, -2, 0) * ((float) Math.PI * 2.0f);

        // Branch layout comes from the seed, so each vein keeps its shape
        // from frame to frame.
        for (int branch = 0; branch < branchCount; branch++) {
            float spacing = (float) Math.PI * 2.0f / branchCount;
            // Branches are spread evenly, with a jitter of up to ±38 percent of the spacing so the
            // fan looks uneven.
            float angleJitter = (veinNoise(seed, branch, 0) - 0.5f)
                    * spacing * 0.76f;
            float currentAngle = rotation + branch * spacing + angleJitter;
            // Each branch has 6 to 12 segments and a base step of 0.58 plus 0.18 per unit of
            // intensity plus up to 0.42 of noise.
            int segmentCount = 6 + Math.min(6, (int)
                    (veinNoise(seed, branch, 1) * 7.0f));
            float baseStep = 0.58f + signature.intensity() * 0.18f
                    + veinNoise(seed, branch, 2) * 0.42f;
            float distance = 0.0f;
            Vec3 previous = position.add(0.0D, 0.08D, 0.0D);
            for (int segment = 1; segment <= segmentCount; segment++) {
                // Each step is 68 to 134 percent of the base step. The heading turns by up to
                // ±0.28 radians per segment, plus a slow sway of at most ±0.035 that keeps the
                // vein alive.
                float stepVariation = Mth.lerp(
                        veinNoise(seed, branch, segment * 4), 0.68f, 1.34f);
                distance += baseStep * stepVariation;
                float randomTurn = (veinNoise(seed, branch,
                        segment * 4 + 1) - 0.5f) * 0.56f;
                float livingDrift = Mth.sin(time * 0.026f
                        + branch * 1.31f + segment * 0.67f
                        + veinNoise(seed, branch, 3) * 8.0f) * 0.035f;
                currentAngle += randomTurn + livingDrift;
                float height = (veinNoise(seed, branch,
                        segment * 4 + 2) - 0.5f) * 0.74f
                        + Mth.sin(segment * 0.61f
                        + veinNoise(seed, branch, 4)
                        * (float) Math.PI * 2.0f) * 0.10f;
                // The segment end is measured from the vein centre by the running distance along
                // the current heading, not from the previous point, so turns bend the branch
                // without folding it back on itself.
                Vec3 next = position.add(
                        Mth.cos(currentAngle) * distance,
                        0.08f + height,
                        Mth.sin(currentAngle) * distance);
                // Alpha falls along the branch. With segmentCount + 2 in the divisor, even the
                // last segment keeps some alpha.
                float remaining = 1.0f - segment / (float) (segmentCount + 2);
                renderConnection(vertices, matrix, previous, next, cameraPosition,
                        branch % 2 == 0 ? color : color.mix(Color.WHITE, 0.28f),
                        fade * reveal * (0.055f + remaining * 0.115f));

                // Forks can appear only from the second segment up to the one before last, and
                // only when the noise exceeds 0.78 (about 22 percent of eligible segments). Their
                // noise indices start at 200, above the per-segment range, which tops out at 51.
                boolean fork = segment >= 2 && segment < segmentCount - 1
                        && veinNoise(seed, branch, segment * 4 + 3) > 0.78f;
                if (fork) {
                    float side = veinNoise(seed, branch, 200 + segment)
                            < 0.5f ? -1.0f : 1.0f;
                    float forkAngle = currentAngle
                            + side * Mth.lerp(veinNoise(seed, branch,
                            220 + segment), 0.48f, 1.10f);
                    int forkSegments = 2 + (int)
                            (veinNoise(seed, branch, 240 + segment) * 3.0f);
                    renderVeinFork(vertices, matrix, next, cameraPosition,
                            color.mix(Color.WHITE, 0.18f), seed, branch,
                            segment, forkAngle, baseStep * 0.68f,
                            forkSegments,
                            fade * reveal * remaining * 0.105f);
                }
                previous = next;
            }
        }
    }

    /**
     * Draws a short side branch from a fork point. The branch and segment offsets give it separate
     * noise streams, and each point's height is jittered around the fork origin, not added up from
     * the last point. Alpha fades toward the tip.
     */
    private static void renderVeinFork(VertexConsumer vertices, Matrix4f matrix,
            Vec3 origin, Vec3 cameraPosition, Color color, int seed,
            int branch, int sourceSegment, float angle, float step,
            int segments, float alpha) {
        Vec3 previous = origin;
        float distance = 0.0f;
        for (int segment = 1; segment <= segments; segment++) {
            distance += step * Mth.lerp(veinNoise(seed, branch + 31,
                            sourceSegment * 17 + segment),
                    0.68f, 1.22f);
            angle += (veinNoise(seed, branch + 47,
                    sourceSegment * 19 + segment) - 0.5f) * 0.38f;
            double y = origin.y + (veinNoise(seed, branch + 59,
                    sourceSegment * 23 + segment) - 0.5f) * 0.38f;
            Vec3 next = new Vec3(origin.x + Mth.cos(angle) * distance, y,
                    origin.z + Mth.sin(angle) * distance);
            renderConnection(vertices, matrix, previous, next, cameraPosition,
                    color, alpha * (1.0f - segment / (float) (segments + 1)));
            previous = next;
        }
    }

    /**
     * Integer hash: alternating xor-shift and multiply rounds spread every input bit across the
     * output, so neighbouring inputs give unrelated results.
     */
    private static int mixVeinSeed(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }

    /**
     * Hashes seed, branch and segment together and keeps 24 bits of the result. Divided by 2^24,
     * that gives a float in [0, 1) that float precision represents exactly.
     */
    private static float veinNoise(int seed, int branch, int segment) {
        int mixed = mixVeinSeed(seed ^ branch * 1663821227
                ^ segment * -2062189835);
        return (mixed >>> 8 & 0x00FFFFFF) / 16777216.0f;
    }

    /**
     * A camera-facing ribbon between two world points, using the same side-vector construction as
     * renderTaperedFlowSegment. It has a fixed half width of 0.045 and 72 percent alpha at the far
     * end, and zero-length or edge-on cases draw nothing.
     */
    private static void renderConnection(VertexConsumer vertices,
            Matrix4f matrix, Vec3 startWorld, Vec3 endWorld,
            Vec3 cameraPosition, Color color, float alpha) {
        Vec3 direction = endWorld.subtract(startWorld);
        if (direction.lengthSqr() < 0.000001D) {
            return;
        }
        Vec3 midpoint = startWorld.add(endWorld).scale(0.5D);
        Vec3 side = direction.cross(cameraPosition.subtract(midpoint));
        if (side.lengthSqr() < 0.000001D) {
            side = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (side.lengthSqr() < 0.000001D) {
            return;
        }
        side = side.normalize().scale(0.045D);
        Vec3 start = startWorld.subtract(cameraPosition);
        Vec3 end = endWorld.subtract(cameraPosition);
        trailVertex(vertices, matrix, start.add(side), 0.0f, 0.0f, color, alpha);
        trailVertex(vertices, matrix, start.subtract(side), 1.0f, 0.0f, color, alpha);
        trailVertex(vertices, matrix, end.subtract(side), 1.0f, 1.0f,
                color, alpha * 0.72f);
        trailVertex(vertices, matrix, end.add(side), 0.0f, 1.0f, color, alpha * 0.72f);
    }

    /**
     * A small bright square sliding from start to end and looping every 40 ticks. Its start offset
     * comes from the seed modulo 97, so motes on different links are out of step.
     */
    private static void renderConnectionMote(PoseStack poseStack,
            VertexConsumer vertices, Camera camera, Vec3 start, Vec3 end,
            Vec3 cameraPosition, Color color, float time, int seed) {
        float progress = Mth.frac(time * 0.025f
                + Math.floorMod(seed, 97) / 97.0f);
        Vec3 position = start.lerp(end, progress);
        poseStack.pushPose();
        poseStack.translate(position.x - cameraPosition.x,
                position.y - cameraPosition.y,
                position.z - cameraPosition.z);
        poseStack.mulPose(camera.rotation());
        float size = 0.045f + 0.025f * Mth.sin(progress * (float) Math.PI);
        quad(vertices, poseStack.last().pose(), -size, -size, size, size,
                color.mix(Color.WHITE, 0.62f), 0.38f * fade);
        poseStack.popPose();
    }

    /**
     * GUI pass, drawn from back to front: the screen wash and rings, the projected markers, the
     * compass, then the text list, so the text ends up on top.
     */
    private static void onRenderGui(RenderGuiEvent.Post event) {
        if (fade <= 0.01f) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        renderSpiritualScreen(graphics, minecraft, width, height);
        renderProjectedSignatures(graphics, minecraft, width, height);
        renderCompass(graphics, minecraft, width);
        renderNearestFeedback(graphics, minecraft, width, height);
    }

    /**
     * Full-screen overlay: a faint tinted wash, a nine-layer dark frame that is strongest at the
     * outer edge, seven rows of drifting motes, and centred dotted rings for activation,
     * deactivation, counter-pressure and focus. Example: authority 0.5 at full fade gives a wash
     * alpha of round(10.5) = 11.
     */
    private static void renderSpiritualScreen(GuiGraphics graphics,
            Minecraft minecraft, int width, int height) {
        float authority = Mth.clamp((maxRadius - 35.0f) / 115.0f, 0.0f, 1.0f);
        int washAlpha = Mth.clamp(Math.round((8.0f + authority * 5.0f) * fade), 0, 18);
        graphics.fill(0, 0, width, height, (washAlpha << 24) | 0x153142);

        int layers = 9;
        for (int layer = 0; layer < layers; layer++) {
            float outward = 1.0f - layer / (float) layers;
            int alpha = Mth.clamp(Math.round((4.0f + outward * 9.0f) * fade
                    * (1.0f + focusFade * 0.55f)), 0, 24);
            // Each frame layer is inset by at least 2 pixels, or 1/220 of the width and 1/160 of
            // the height, whichever is larger.
            int insetX = layer * Math.max(2, width / 220);
            int insetY = layer * Math.max(2, height / 160);
            int color = (alpha << 24) | 0x050D18;
            graphics.fill(insetX, insetY, width - insetX, insetY + 2, color);
            graphics.fill(insetX, height - insetY - 2, width - insetX,
                    height - insetY, color);
            graphics.fill(insetX, insetY + 2, insetX + 2,
                    height - insetY - 2, color);
            graphics.fill(width - insetX - 2, insetY + 2,
                    width - insetX, height - insetY - 2, color);
        }

        float time = minecraft.level.getGameTime();
        for (int stream = 0; stream < 7; stream++) {
            float phase = time * (0.010f + stream * 0.0013f) + stream * 1.37f;
            for (int mote = 0; mote < 16; mote++) {
                float progress = mote / 15.0f;
                // Mote x positions wrap over width + 80 and are then shifted back by 40, so motes
                // enter and leave just off screen and do not pop in at the edge.
                int x = Math.floorMod(Math.round(
                        progress * (width + 80)
                                + Mth.sin(phase + progress * 4.8f) * 28.0f
                                + stream * 71.0f), width + 80) - 40;
                int y = Math.round(height * (0.16f + stream * 0.115f)
                        + Mth.sin(phase * 0.73f + progress * 6.2f)
                        * (8.0f + stream));
                int alpha = Mth.clamp(Math.round((3.0f
                        + 3.0f * Mth.sin(progress * (float) Math.PI)) * fade),
                        0, 8);
                graphics.fill(x, y, x + 2 + stream % 2, y + 1,
                        (alpha << 24) | 0xA9F4FF);
            }
        }

        int centerX = width / 2;
        int centerY = height / 2;
        // For the first 30 ticks after activation, an eased ring expands from the centre to 62
        // percent of the larger screen side while fading out.
        if (activationTicks < 30 && active) {
            float progress = activationTicks / 30.0f;
            float eased = smoothScreenStep(progress);
            int radius = Math.round(4.0f + eased
                    * Math.max(width, height) * 0.62f);
            int alpha = Mth.clamp(Math.round(150.0f * fade
                    * (1.0f - progress)), 0, 170);
            drawScreenRing(graphics, centerX, centerY, radius,
                    SENSE_CYAN.argb(alpha), 96, 0);
            drawScreenRing(graphics, centerX, centerY,
                    Math.max(2, Math.round(radius * 0.72f)),
                    SENSE_VIOLET.argb(Math.max(0, alpha / 3)), 72, 5);
        }
        // After release, a ring contracts from 58 percent of the larger side toward the centre
        // over 12 ticks.
        if (!active && deactivationTicks > 0 && fade > 0.0f) {
            float progress = Mth.clamp(deactivationTicks / 12.0f, 0.0f, 1.0f);
            int radius = Math.round((1.0f - progress)
                    * Math.max(width, height) * 0.58f + 3.0f);
            drawScreenRing(graphics, centerX, centerY, radius,
                    SENSE_CYAN.argb(Mth.clamp(Math.round(95.0f * fade), 0, 110)),
                    88, 3);
        }
        // The stronger of the two countdowns drives a pair of rings pushed left and right by 1 to
        // 3 pixels, which gives a split, doubled look.
        if (counterPressureTicks > 0 || clashTicks > 0) {
            float pressure = Math.max(counterPressureTicks / 26.0f,
                    clashTicks / 34.0f);
            int offset = Math.max(1, Math.round(pressure * 3.0f));
            int radius = Math.round(Math.min(width, height)
                    * (0.20f + pressure * 0.19f));
            drawScreenRing(graphics, centerX - offset, centerY, radius,
                    SENSE_VIOLET.argb(Math.round(82.0f * pressure * fade)),
                    72, 7);
            drawScreenRing(graphics, centerX + offset, centerY, radius + 5,
                    SENSE_GOLD.argb(Math.round(55.0f * pressure * fade)),
                    72, 11);
        }
        if (focusFade > 0.02f) {
            int radius = Math.round(Math.min(width, height)
                    * (0.095f + 0.015f * Mth.sin(time * 0.08f)));
            drawScreenRing(graphics, centerX, centerY, radius,
                    SENSE_GOLD.argb(Mth.clamp(Math.round(72.0f * focusFade * fade),
                            0, 90)), 64, 13);
        }
    }

    /**
     * Screen markers for the 16 nearest signatures, leaving out kind-7 nodes and any living-kind
     * signature whose entity the client level currently holds. Alpha comes from tier (148, 92 or
     * 46), is reduced by interference, and is scaled by fade, pulse and reveal. Tier 1 shows only
     * wobbling rings; higher tiers show a treasure diamond, rings with a glyph, or a tiny figure,
     * and flag 0x100 adds halos.
     */
    private static void renderProjectedSignatures(GuiGraphics graphics,
            Minecraft minecraft, int width, int height) {
        List<Signature> projected = signatures.stream()
                .filter(candidate -> candidate.kind() != 7)
                .filter(candidate -> !isLivingKind(candidate.kind())
                        || minecraft.level == null
                        || minecraft.level.getEntity(candidate.id()) == null)
                .sorted(Comparator.comparingDouble(Signature::distance))
                .limit(16)
                .toList();
        for (Signature signature : projected) {
            ProjectedPoint point = projectToScreen(signature, width, height);
            if (point == null) {
                continue;
            }
            int x = point.x();
            int y = point.y();
            Color color = colorFor(signature);
            SignatureVisual visual = VISUALS.get(signature.id());
            if (visual == null) {
                continue;
            }
            boolean concealed = (signature.flags() & 8) != 0;
            float reveal = visual.reveal(clientTicks, concealed);
            float pulse = 0.78f + 0.22f * Mth.sin(
                    (minecraft.level.getGameTime() + signature.id()) * 0.22f);
            int baseAlpha = signature.tier() >= 3 ? 148
                    : signature.tier() >= 2 ? 92 : 46;
            if ((signature.flags() & 0x80) != 0) {
                baseAlpha = Math.round(baseAlpha * 0.50f);
            } else if ((signature.flags() & 0x40) != 0) {
                baseAlpha = Math.round(baseAlpha * 0.76f);
            }
            int alpha = Mth.clamp(Math.round(baseAlpha * fade * pulse * reveal), 0, 210);

            if (signature.tier() == 1) {
                for (int cloud = 0; cloud < 3; cloud++) {
                    drawScreenRing(graphics,
                            x + Math.round(Mth.sin(clientTicks * 0.08f
                                    + signature.id() + cloud) * (cloud + 1)),
                            y + Math.round(Mth.cos(clientTicks * 0.07f
                                    + signature.id() - cloud) * (cloud + 1)),
                            5 + cloud * 4, color.argb(Math.max(3, alpha / (cloud + 2))),
                            24, signature.id() + cloud * 5);
                }
                continue;
            }
            if (signature.kind() == 3) {
                drawTreasureEcho(graphics, x, y, color, alpha, signature,
                        minecraft.level.getGameTime());
            } else if (signature.kind() == 5 || signature.kind() == 4) {
                drawScreenRing(graphics, x, y, 7, color.argb(alpha), 32,
                        signature.id());
                drawScreenRing(graphics, x, y, 13,
                        color.argb(Math.max(4, alpha / 3)), 40,
                        signature.id() + 7);
                graphics.drawCenteredString(minecraft.font, marker(signature.kind()),
                        x, y - 4, color.argb(alpha));
            } else {
                drawLivingEcho(graphics, x, y, color, alpha, signature, visual, reveal);
            }
            if ((signature.flags() & 0x100) != 0) {
                for (int halo = 0; halo < 3; halo++) {
                    drawScreenRing(graphics, x, y,
                            12 + halo * 7
                                    + Math.round(Mth.sin(clientTicks * 0.09f
                                    + halo) * 2.0f),
                            color.mix(SENSE_VIOLET, 0.45f)
                                    .argb(Math.max(3, alpha / (5 + halo))),
                            42, signature.id() + halo * 9);
                }
            }
        }
    }

    /**
     * Projects a signature with the matrix captured in onRenderLevel, after subtracting that
     * frame's camera position. It returns null before any capture, when w ≤ 0.0001 (behind the
     * camera), or when the point falls outside the clip cube. Screen Y is flipped from NDC: for
     * example, NDC (0.5, 0.5) on a 400×200 GUI gives (300, 50).
     */
    private static ProjectedPoint projectToScreen(Signature signature,
            int width, int height) {
        if (!projectionReady) {
            return null;
        }
        Vector4f clip = new Vector4f(
                (float) (signature.x() - projectionCameraPosition.x),
                (float) (signature.y() - projectionCameraPosition.y),
                (float) (signature.z() - projectionCameraPosition.z),
                1.0f).mul(WORLD_TO_CLIP);
        float w = clip.w();
        if (!Float.isFinite(w) || w <= 0.0001f) {
            return null;
        }
        float ndcX = clip.x() / w;
        float ndcY = clip.y() / w;
        float ndcZ = clip.z() / w;
        if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY)
                || !Float.isFinite(ndcZ) || ndcX < -1.0f
                || ndcX > 1.0f || ndcY < -1.0f || ndcY > 1.0f
                || ndcZ < -1.0f || ndcZ > 1.0f) {
            return null;
        }
        int x = Math.round((ndcX * 0.5f + 0.5f) * width);
        int y = Math.round((0.5f - ndcY * 0.5f) * height);
        return new ProjectedPoint(x, y);
    }

    /**
     * A pixel stick figure with a head, torso, two arms and two legs, doubled in size above
     * intensity 1.65, plus two or three ghost copies that drift sideways (further for hostiles).
     * Below reveal 0.34, each copy is only a ring. Dense interference blinks the limbs every three
     * client ticks, and kind 2 adds a gold core and a vertical line.
     */
    private static void drawLivingEcho(GuiGraphics graphics, int x, int y,
            Color color, int alpha, Signature signature, SignatureVisual visual,
            float reveal) {
        boolean hostile = signature.kind() == 1;
        boolean cultivator = signature.kind() == 2;
        boolean dense = (signature.flags() & 0x80) != 0;
        int scale = signature.intensity() > 1.65f ? 2 : 1;
        int ghosts = (signature.flags() & 2) != 0 ? 3 : 2;
        for (int ghost = ghosts - 1; ghost >= 0; ghost--) {
            int jitter = ghost == 0 ? 0 : (hostile ? ghost * 2 : ghost);
            int gx = x + (ghost % 2 == 0 ? jitter : -jitter);
            int gy = y + ghost;
            int ghostAlpha = ghost == 0 ? alpha : Math.max(2, alpha / (4 + ghost));
            if (reveal < 0.34f) {
                drawScreenRing(graphics, gx, gy, 5 + ghost * 3,
                        color.argb(ghostAlpha), 28, signature.id() + ghost);
                continue;
            }
            // Body: a tiny human silhouette.
            int head = 2 * scale;
            graphics.fill(gx - head, gy - 9 * scale, gx + head + 1,
                    gy - 5 * scale,
                    color.mix(Color.WHITE, 0.32f).argb(ghostAlpha));
            graphics.fill(gx - 3 * scale, gy - 5 * scale, gx + 3 * scale + 1,
                    gy + 3 * scale,
                    color.argb(Math.max(2, Math.round(ghostAlpha * 0.78f))));
            if (!dense || Math.floorMod(signature.id() + ghost
                    + clientTicks / 3, 3) != 0) {
                graphics.fill(gx - 5 * scale, gy - 4 * scale,
                        gx - 3 * scale, gy + 2 * scale,
                        color.argb(Math.max(2, ghostAlpha / 2)));
                graphics.fill(gx + 4 * scale, gy - 4 * scale,
                        gx + 6 * scale, gy + 2 * scale,
                        color.argb(Math.max(2, ghostAlpha / 2)));
                graphics.fill(gx - 3 * scale, gy + 3 * scale,
                        gx - 1 * scale, gy + 8 * scale,
                        color.argb(Math.max(2, ghostAlpha / 2)));
                graphics.fill(gx + 1 * scale, gy + 3 * scale,
                        gx + 3 * scale, gy + 8 * scale,
                        color.argb(Math.max(2, ghostAlpha / 2)));
            }
        }

        drawScreenRing(graphics, x, y - scale,
                8 * scale + Math.round(Mth.sin(clientTicks
                        * (hostile ? 0.22f : 0.11f) + signature.id()) * 2.0f),
                color.argb(Math.max(3, alpha / 4)), 38, signature.id());
        if (cultivator) {
            int coreColor = SENSE_GOLD.mix(color, 0.42f)
                    .argb(Math.max(7, Math.min(220, alpha + 42)));
            graphics.fill(x - scale, y - scale, x + scale + 1, y + scale + 1,
                    coreColor);
            graphics.fill(x, y - 6 * scale, x + 1, y + 4 * scale,
                    color.mix(Color.WHITE, 0.55f).argb(Math.max(4, alpha / 2)));
        }
    }

    /**
     * The diamond is built from horizontal rows whose half width is radius − |row|; radius 3 gives
     * seven rows 1, 3, 5, 7, 5, 3 and 1 pixels wide.
     */
    private static void drawTreasureEcho(GuiGraphics graphics, int x, int y,
            Color color, int alpha, Signature signature, long time) {
        int radius = signature.intensity() > 1.2f ? 4 : 3;
        for (int row = -radius; row <= radius; row++) {
            int halfWidth = radius - Math.abs(row);
            graphics.fill(x - halfWidth, y + row, x + halfWidth + 1,
                    y + row + 1, color.mix(Color.WHITE, 0.42f).argb(alpha));
        }
        drawScreenRing(graphics, x, y,
                8 + Math.round(Mth.sin(time * 0.1f + signature.id()) * 1.5f),
                color.argb(Math.max(4, alpha / 2)), 36, signature.id());
        drawScreenRing(graphics, x, y, 13,
                SENSE_GOLD.argb(Math.max(3, alpha / 5)), 44, signature.id() + 17);
    }

    /**
     * Dotted ring made of 1-pixel fills, with at least 12 dots and every third dot 2 pixels wide.
     * Nothing is drawn for a non-positive radius or zero alpha. A non-zero pattern removes dots
     * whose (7·segment + 3·pattern) mod 23 falls below 3, about 13 percent of them.
     */
    private static void drawScreenRing(GuiGraphics graphics, int centerX, int centerY,
            int radius, int color, int segments, int pattern) {
        if (radius <= 0 || color >>> 24 == 0) {
            return;
        }
        int safeSegments = Math.max(12, segments);
        for (int segment = 0; segment < safeSegments; segment++) {
            if (pattern != 0 && Math.floorMod(segment * 7 + pattern * 3, 23) < 3) {
                continue;
            }
            float angle = (float) Math.PI * 2.0f * segment / safeSegments;
            int x = centerX + Math.round(Mth.cos(angle) * radius);
            int y = centerY + Math.round(Mth.sin(angle) * radius);
            graphics.fill(x, y, x + (segment % 3 == 0 ? 2 : 1), y + 1, color);
        }
    }

    /**
     * Smoothstep shared by the screen rings and SignatureVisual.reveal; inputs are clamped to
     * 0..1.
     */
    private static float smoothScreenStep(float value) {
        float clamped = Mth.clamp(value, 0.0f, 1.0f);
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    /**
     * Horizontal compass bar 39 pixels from the top, with a half width of at most 190 pixels or a
     * third of the screen. The cardinal yaws follow Minecraft's yaw convention, where 0 faces
     * south and 180 faces north. Bearings within ±120 degrees of the view are spread across the
     * bar.
     */
    private static void renderCompass(GuiGraphics graphics,
            Minecraft minecraft, int width) {
        int centerX = width / 2;
        int y = 39;
        int halfWidth = Math.min(190, width / 3);

        graphics.fill(centerX - halfWidth, y, centerX + halfWidth, y + 1,
                0x446EEBFF);
        renderCompassCardinal(graphics, minecraft, centerX, y, halfWidth,
                180.0f, "n");
        renderCompassCardinal(graphics, minecraft, centerX, y, halfWidth,
                -90.0f, "e");
        renderCompassCardinal(graphics, minecraft, centerX, y, halfWidth,
                0.0f, "s");
        renderCompassCardinal(graphics, minecraft, centerX, y, halfWidth,
                90.0f, "w");
        // Bearings of the nearest signatures, placed along the compass bar.
        List<Signature> markers = signatures.stream()
                .filter(candidate -> candidate.kind() != 7)
                .sorted(Comparator.comparingDouble(Signature::distance))
                .limit(14)
                .toList();
        // The target yaw uses atan2(−dx, dz), the same convention as the player's yaw. Markers
        // beyond ±120 degrees are pinned to the bar's ends rather than hidden, unlike the
        // cardinals.
        for (Signature signature : markers) {
            double targetYaw = Math.toDegrees(Math.atan2(
                    -(signature.x() - minecraft.player.getX()),
                    signature.z() - minecraft.player.getZ()));
            float relative = Mth.wrapDegrees((float) targetYaw
                    - minecraft.player.getYRot());
            float clamped = Mth.clamp(relative / 120.0f, -1.0f, 1.0f);
            int x = centerX + Math.round(clamped * halfWidth);
            Color color = colorFor(signature);
            int alpha = Mth.clamp(Math.round(235.0f * fade), 0, 235);
            graphics.drawCenteredString(minecraft.font, marker(signature.kind()),
                    x, y - 4, color.argb(alpha));
        }
    }

    /**
     * Cardinals beyond ±120 degrees are skipped, and those within 16 degrees of that limit fade
     * linearly toward it.
     */
    private static void renderCompassCardinal(GuiGraphics graphics,
            Minecraft minecraft, int centerX, int barY, int halfWidth,
            float worldYaw, String suffix) {
        float relative = Mth.wrapDegrees(worldYaw - minecraft.player.getYRot());
        if (Math.abs(relative) > 120.0f) {
            return;
        }
        int x = centerX + Math.round(relative / 120.0f * halfWidth);
        float edgeFade = Mth.clamp((120.0f - Math.abs(relative)) / 16.0f,
                0.0f, 1.0f);
        int alpha = Mth.clamp(Math.round(230.0f * fade * edgeFade), 0, 230);
        if (alpha <= 0) return;
        Component label = Component.translatable(
                "hud.immortal_cultivation_mod.spiritual_sense.direction." + suffix);
        graphics.fill(x, barY - 2, x + 1, barY + 3, (alpha << 24) | 0x8FEAF2);
        graphics.drawCenteredString(minecraft.font, label, x, barY - 13,
                (alpha << 24) | 0xD8F7F5);
    }
    /**
     * Bottom-left text list: the focused signature comes first, then the rest by distance, up to
     * 10 rows, or 6 while focusing. The start height assumes 16 pixels per row. The focused row's
     * detail line adds 11 more below it, which pushes the following rows down.
     */
    private static void renderNearestFeedback(GuiGraphics graphics,
            Minecraft minecraft, int width, int height) {
        List<Signature> nearest = signatures.stream()
                .filter(candidate -> candidate.kind() != 7)
                .sorted(Comparator.comparingInt((Signature candidate) ->
                        candidate.id() == focusedSignatureId ? 0 : 1)
                        .thenComparingDouble(Signature::distance))
                .limit(directionalFocus ? FOCUSED_FEEDBACK_LIMIT
                        : FEEDBACK_LIMIT)
                .toList();
        if (nearest.isEmpty()) {
            return;
        }
        int x = 12;
        int y = height - 20 - nearest.size() * 16;
        for (Signature signature : nearest) {
            Color color = colorFor(signature);
            Component primary = primaryLine(minecraft, signature);
            graphics.drawString(minecraft.font, primary, x, y,
                    color.argb(Mth.clamp(Math.round((signature.id()
                            == focusedSignatureId ? 220.0f : 145.0f) * fade),
                            0, 230)), true);
            if (signature.id() == focusedSignatureId) {
                String details = detailLine(signature);
                if (!details.isEmpty()) {
                    graphics.drawString(minecraft.font, details, x + 8, y + 10,
                            0xB8E3EDF2, true);
                    y += 11;
                }
            }
            y += 16;
        }
    }

    /**
     * The text grows with tier. Tier 1 gives a presence or qi-flow line with direction and rounded
     * distance (41.6 becomes "~42m"). Tier 2 gives kind plus realm and distance, or kind plus
     * direction and distance when the realm is blank. Tier 3 and above give the exact name, or the
     * kind when the name is blank, plus realm and distance.
     */
    private static Component primaryLine(Minecraft minecraft, Signature signature) {
        String direction = directionTo(minecraft, signature);
        String distance = "~" + Math.round(signature.distance()) + "m";
        if (signature.tier() == 1) {
            if ((signature.flags() & 0x800) != 0) {
                return Component.translatable(
                        "hud.immortal_cultivation_mod.spiritual_sense.qi_flow",
                        direction, distance);
            }
            return Component.translatable(
                    "hud.immortal_cultivation_mod.spiritual_sense.presence",
                    direction, distance);
        }
        Component kind = kindName(signature);
        if (signature.tier() == 2) {
            Component realm = realmName(signature.realm());
            return signature.realm().isBlank()
                    ? Component.literal("").append(kind)
                    .append("  " + direction + "  " + distance)
                    : Component.literal("").append(kind).append(" · ")
                    .append(realm).append("  " + distance);
        }

        Component name = signature.name().isBlank() ? kind : exactName(signature);
        return Component.literal("").append(name)
                .append(signature.realm().isBlank() ? "" : " · ")
                .append(signature.realm().isBlank() ? Component.empty()
                        : realmName(signature.realm()))
                .append("  " + distance);
    }

    /**
     * Details only from tier 3 up. Negative percentages mean the value is absent, and a method id
     * without a registered method is shown raw; an empty result makes the caller skip the line.
     */
    private static String detailLine(Signature signature) {
        if (signature.tier() < 3) {
            return "";
        }
        List<String> details = new ArrayList<>();
        if (signature.healthPercent() >= 0) {
            details.add("HP ~" + signature.healthPercent() + "%");
        }
        if (signature.qiPercent() >= 0) {
            details.add("Qi ~" + signature.qiPercent() + "%");
        }
        if (!signature.element().isBlank()) {
            details.add(elementName(signature.element()));
        }
        if (!signature.method().isBlank()) {
            var method = CultivationMethods.get(signature.method());
            details.add(method == null ? signature.method()
                    : Component.translatable(method.nameKey()).getString());
        }
        if (!signature.artifact().isBlank()) {
            details.add(signature.artifact());
        }
        return String.join(" · ", details);
    }

    private static Component exactName(Signature signature) {
        if (signature.kind() == 5) {
            return Component.translatable("center_type.immortal_cultivation_mod."
                    + signature.name());
        }
        if (signature.kind() == 4) {
            return Component.translatable(
                    "block.immortal_cultivation_mod.spirit_vein_center");
        }
        if (signature.name().startsWith("@translation:")) {
            return Component.translatable(signature.name().substring(
                    "@translation:".length()));
        }
        return Component.literal(signature.name());
    }

    private static Component kindName(Signature signature) {
        String key = switch (signature.kind()) {
            case 1 -> "hostile";
            case 2 -> "cultivator";
            case 3 -> "treasure";
            case 4 -> "vein";
            case 5, 7 -> "formation";
            case 6 -> "soul";
            default -> "living";
        };
        return Component.translatable(
                "hud.immortal_cultivation_mod.spiritual_sense.kind." + key);
    }

    /**
     * Kinds 0, 1, 2 and 6 are treated as living: they are eligible for reconstruction and accents,
     * and kept off the screen projection while their entity is loaded.
     */
    private static boolean isLivingKind(int kind) {
        return kind == 0 || kind == 1 || kind == 2 || kind == 6;
    }

    /**
     * Finds the broad realm for the given realm string, maps it to a translation-key suffix, and
     * falls back to the mortal key for unknown realms. When the string is longer than the base
     * realm, the rest is read as a stage suffix and translated separately; an unknown stage adds
     * nothing.
     */
    private static Component realmName(String realm) {
        var broadRealm = CultivationLevels.getRealm(realm);
        String base = broadRealm == null ? CultivationLevels.getLevelDef(realm).realm()
                : broadRealm.realm();
        String key = switch (base) {
            case "练气" -> "lianqi";
            case "筑基" -> "zhuji";
            case "金丹" -> "jindan";
            case "元婴" -> "yuanying";
            case "化神" -> "huashen";
            case "炼虚" -> "lianxu";
            case "合体" -> "heti";
            case "大乘" -> "dacheng";
            case "渡劫" -> "dujie";
            default -> "mortal";
        };
        Component translated = Component.translatable(
                "hud.immortal_cultivation_mod.spiritual_sense.realm." + key);
        if (realm.equals(base)) {
            return translated;
        }
        String stage = realm.startsWith(base) ? realm.substring(base.length()) : "";
        return Component.literal("").append(translated).append(stageName(stage));
    }

    private static Component stageName(String stage) {
        String key = switch (stage) {
            case "前期" -> "early";
            case "中期" -> "mid";
            case "后期" -> "late";
            default -> "";
        };
        return key.isBlank() ? Component.empty() : Component.translatable(
                "hud.immortal_cultivation_mod.spiritual_sense.stage." + key);
    }

    /**
     * Splits roots on "/" or ",", trims each one, translates the known elements, silently drops
     * unknown ones, and joins the result with "/".
     */
    private static String elementName(String roots) {
        List<String> translated = new ArrayList<>();
        for (String root : roots.split("[/,]")) {
            String key = switch (root.trim()) {
                case "金" -> "metal"; case "木" -> "wood"; case "水" -> "water";
                case "火" -> "fire"; case "土" -> "earth"; case "雷" -> "thunder";
                case "冰" -> "ice"; case "风" -> "wind"; case "光" -> "light";
                case "暗" -> "dark"; default -> "";
            };
            if (!key.isBlank()) {
                translated.add(Component.translatable(
                        "screen.immortal_cultivation_mod.trajectory.element." + key)
                        .getString());
            }
        }
        return String.join("/", translated);
    }

    /**
     * atan2(dz, dx) gives 0 degrees toward +X (east) and 90 degrees toward +Z (south). Rounding to
     * 45-degree steps with floorMod maps, for example, 45° to octant 1 ("se") and −90° to octant 6
     * ("n").
     */
    private static String directionTo(Minecraft minecraft, Signature signature) {
        double angle = Math.toDegrees(Math.atan2(
                signature.z() - minecraft.player.getZ(),
                signature.x() - minecraft.player.getX()));
        int octant = Math.floorMod((int) Math.round(angle / 45.0D), 8);
        String key = switch (octant) {
            case 0 -> "e";
            case 1 -> "se";
            case 2 -> "s";
            case 3 -> "sw";
            case 4 -> "w";
            case 5 -> "nw";
            case 6 -> "n";
            default -> "ne";
        };
        return Component.translatable(
                "hud.immortal_cultivation_mod.spiritual_sense.direction." + key)
                .getString();
    }

    private static String marker(int kind) {
        return switch (kind) {
            case 1 -> "◆";
            case 2 -> "人";
            case 3 -> "◇";
            case 4 -> "≈";
            case 5 -> "阵";
            case 6 -> "魂";
            default -> "·";
        };
    }

    /**
     * The first listed element decides the colour before the kind does; an element string that is
     * set but unrecognised gives cyan, not the kind colour.
     */
    private static Color colorFor(Signature signature) {
        if (!signature.element().isBlank()) {
            String first = signature.element().split("[/,]")[0].trim();
            return switch (first) {
                case "金" -> new Color(1.0f, 0.78f, 0.20f);
                case "木" -> new Color(0.28f, 0.92f, 0.38f);
                case "水" -> new Color(0.20f, 0.62f, 1.0f);
                case "火" -> new Color(1.0f, 0.22f, 0.08f);
                case "土" -> new Color(0.76f, 0.54f, 0.25f);
                case "雷" -> new Color(0.46f, 0.65f, 1.0f);
                case "冰" -> new Color(0.58f, 0.96f, 1.0f);
                case "风" -> new Color(0.50f, 1.0f, 0.72f);
                case "光" -> new Color(1.0f, 0.96f, 0.66f);
                case "暗" -> new Color(0.52f, 0.25f, 0.72f);
                default -> SENSE_CYAN;
            };
        }
        return switch (signature.kind()) {
            case 1 -> new Color(0.92f, 0.12f, 0.18f);
            case 2 -> SENSE_CYAN;
            case 3 -> new Color(1.0f, 0.79f, 0.26f);
            case 4 -> new Color(0.18f, 1.0f, 0.93f);
            case 5, 7 -> SENSE_VIOLET;
            case 6 -> new Color(0.68f, 0.52f, 1.0f);
            default -> new Color(0.88f, 0.94f, 1.0f);
        };
    }

    /**
     * Full ring in the XY plane of the current pose, which the callers rotate to face the camera.
     * Each segment is one quad between the inner and outer radius, and the inner radius is floored
     * at 0.
     */
    private static void renderBillboardRing(VertexConsumer vertices,
            Matrix4f matrix, float radius, float width, int segments,
            Color color, float alpha) {
        float inner = Math.max(0.0f, radius - width * 0.5f);
        float outer = radius + width * 0.5f;
        for (int segment = 0; segment < segments; segment++) {
            float angle0 = Mth.TWO_PI * segment / segments;
            float angle1 = Mth.TWO_PI * (segment + 1) / segments;
            billboardRingVertex(vertices, matrix, inner, angle0, 0.0f, 0.0f, color, alpha);
            billboardRingVertex(vertices, matrix, outer, angle0, 0.0f, 1.0f, color, alpha);
            billboardRingVertex(vertices, matrix, outer, angle1, 1.0f, 1.0f, color, alpha);
            billboardRingVertex(vertices, matrix, inner, angle1, 1.0f, 0.0f, color, alpha);
        }
    }

    /**
     * A 48-segment ring in the XY plane. It skips segments whose (7·segment + 3·pattern) mod 17 is
     * below 4, so about a quarter of them are gaps. Each drawn piece fills 74 percent of its
     * 7.5-degree slot, and angleOffset is in degrees.
     */
    private static void renderBrokenBillboardRing(VertexConsumer vertices,
            Matrix4f matrix, float radius, float width, float angleOffset,
            Color color, float alpha, int pattern) {
        int segments = 48;
        for (int segment = 0; segment < segments; segment++) {
            if (Math.floorMod(segment * 7 + pattern * 3, 17) < 4) {
                continue;
            }
            float angle0 = (angleOffset + 360.0f * segment / segments)
                    * Mth.DEG_TO_RAD;
            float angle1 = (angleOffset + 360.0f * (segment + 0.74f) / segments)
                    * Mth.DEG_TO_RAD;
            float inner = Math.max(0.0f, radius - width * 0.5f);
            float outer = radius + width * 0.5f;
            billboardRingVertex(vertices, matrix, inner, angle0, 0.0f, 0.0f, color, alpha);
            billboardRingVertex(vertices, matrix, outer, angle0, 0.0f, 1.0f, color, alpha);
            billboardRingVertex(vertices, matrix, outer, angle1, 1.0f, 1.0f, color, alpha);
            billboardRingVertex(vertices, matrix, inner, angle1, 1.0f, 0.0f, color, alpha);
        }
    }

    private static void billboardRingVertex(VertexConsumer vertices,
            Matrix4f matrix, float radius, float angle, float u, float v,
            Color color, float alpha) {
        billboardVertex(vertices, matrix, Mth.cos(angle) * radius,
                Mth.sin(angle) * radius, u, v, color, alpha);
    }

    /**
     * Ground-plane version of the broken ring: the same gap rule with 76-percent arcs, each arc a
     * single quad from renderArc.
     */
    private static void renderBrokenRing(VertexConsumer vertices,
            Matrix4f matrix, float radius, float width, float angleOffset,
            Color color, float alpha, int pattern) {
        int segments = 48;
        for (int segment = 0; segment < segments; segment++) {
            if (Math.floorMod(segment * 7 + pattern * 3, 17) < 4) continue;
            float start = angleOffset + 360.0f * segment / segments;
            float end = angleOffset + 360.0f * (segment + 0.76f) / segments;
            renderArc(vertices, matrix, radius, 0.0f, width, start, end,
                    color, alpha);
        }
    }

    /**
     * Approximates an arc with one flat quad joining the inner and outer radius at both end
     * angles; the callers keep arcs short enough (under 6 degrees) for the straight chord to pass.
     */
    private static void renderArc(VertexConsumer vertices, Matrix4f matrix,
            float radius, float y, float width, float startDegrees,
            float endDegrees, Color color, float alpha) {
        float inner = Math.max(0.0f, radius - width * 0.5f);
        float outer = radius + width * 0.5f;
        float angle0 = startDegrees * Mth.DEG_TO_RAD;
        float angle1 = endDegrees * Mth.DEG_TO_RAD;
        ringVertex(vertices, matrix, inner, angle0, y, 0.0f, 0.0f, color, alpha);
        ringVertex(vertices, matrix, outer, angle0, y, 0.0f, 1.0f, color, alpha);
        ringVertex(vertices, matrix, outer, angle1, y, 1.0f, 1.0f, color, alpha);
        ringVertex(vertices, matrix, inner, angle1, y, 1.0f, 0.0f, color, alpha);
    }

    private static void renderRing(VertexConsumer vertices, Matrix4f matrix,
            float radius, float y, float width, int segments,
            Color color, float alpha) {
        renderRing(vertices, matrix, radius, y, width, segments, color, alpha,
                0.0f, 0.0f);
    }

    /**
     * Flat ring in the XZ plane at height y, optionally shifted sideways; the formation nodes use
     * the shift to sit on the outer circle.
     */
    private static void renderRing(VertexConsumer vertices, Matrix4f matrix,
            float radius, float y, float width, int segments,
            Color color, float alpha, float offsetX, float offsetZ) {
        float inner = Math.max(0.0f, radius - width * 0.5f);
        float outer = radius + width * 0.5f;
        for (int segment = 0; segment < segments; segment++) {
            float angle0 = Mth.TWO_PI * segment / segments;
            float angle1 = Mth.TWO_PI * (segment + 1) / segments;
            ringVertex(vertices, matrix, inner, angle0, y, 0.0f, 0.0f,
                    color, alpha, offsetX, offsetZ);
            ringVertex(vertices, matrix, outer, angle0, y, 0.0f, 1.0f,
                    color, alpha, offsetX, offsetZ);
            ringVertex(vertices, matrix, outer, angle1, y, 1.0f, 1.0f,
                    color, alpha, offsetX, offsetZ);
            ringVertex(vertices, matrix, inner, angle1, y, 1.0f, 0.0f,
                    color, alpha, offsetX, offsetZ);
        }
    }

    private static void ringVertex(VertexConsumer vertices, Matrix4f matrix,
            float radius, float angle, float y, float u, float v,
            Color color, float alpha) {
        ringVertex(vertices, matrix, radius, angle, y, u, v, color, alpha,
                0.0f, 0.0f);
    }

    private static void ringVertex(VertexConsumer vertices, Matrix4f matrix,
            float radius, float angle, float y, float u, float v,
            Color color, float alpha, float offsetX, float offsetZ) {
        flatVertex(vertices, matrix,
                offsetX + Mth.cos(angle) * radius, y,
                offsetZ + Mth.sin(angle) * radius, u, v, color, alpha);
    }

    /**
     * Axis-aligned rectangle in the pose's XY plane; after a camera rotation it faces the viewer.
     */
    private static void quad(VertexConsumer vertices, Matrix4f matrix,
            float minX, float minY, float maxX, float maxY,
            Color color, float alpha) {
        billboardVertex(vertices, matrix, minX, minY, 0.0f, 0.0f, color, alpha);
        billboardVertex(vertices, matrix, maxX, minY, 1.0f, 0.0f, color, alpha);
        billboardVertex(vertices, matrix, maxX, maxY, 1.0f, 1.0f, color, alpha);
        billboardVertex(vertices, matrix, minX, maxY, 0.0f, 1.0f, color, alpha);
    }

    /**
     * Every vertex is full-bright (packed light 0xF000F0) and has no overlay, so the effects glow
     * at night; billboards use a +Z normal and the flat geometry a +Y one.
     */
    private static void billboardVertex(VertexConsumer vertices, Matrix4f matrix,
            float x, float y, float u, float v, Color color, float alpha) {
        vertices.addVertex(matrix, x, y, 0.0f)
                .setColor(color.red, color.green, color.blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0.0f, 0.0f, 1.0f);
    }

    private static void flatVertex(VertexConsumer vertices, Matrix4f matrix,
            float x, float y, float z, float u, float v, Color color, float alpha) {
        vertices.addVertex(matrix, x, y, z)
                .setColor(color.red, color.green, color.blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0.0f, 1.0f, 0.0f);
    }

    /**
     * Callers pass positions already made relative to the camera, so the float conversion works on
     * small values, not on raw world coordinates.
     */
    private static void trailVertex(VertexConsumer vertices, Matrix4f matrix,
            Vec3 position, float u, float v, Color color, float alpha) {
        vertices.addVertex(matrix, (float) position.x, (float) position.y,
                        (float) position.z)
                .setColor(color.red, color.green, color.blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0.0f, 1.0f, 0.0f);
    }

    /**
     * RGB in 0..1. mix clamps its amount before interpolating, and argb clamps the alpha and each
     * channel to 0..255 before packing them as AARRGGBB.
     */
    private record Color(float red, float green, float blue) {
        private static final Color WHITE = new Color(1.0f, 1.0f, 1.0f);

        private Color mix(Color other, float amount) {
            float clamped = Mth.clamp(amount, 0.0f, 1.0f);
            return new Color(
                    Mth.lerp(clamped, red, other.red),
                    Mth.lerp(clamped, green, other.green),
                    Mth.lerp(clamped, blue, other.blue));
        }

        private int argb(int alpha) {
            return (Mth.clamp(alpha, 0, 255) << 24)
                    | (Mth.clamp(Math.round(red * 255.0f), 0, 255) << 16)
                    | (Mth.clamp(Math.round(green * 255.0f), 0, 255) << 8)
                    | Mth.clamp(Math.round(blue * 255.0f), 0, 255);
        }
    }

    private record ProjectedPoint(int x, int y) {
    }

    /**
     * Per-signature history used to draw it: the smoothed motion, the tick it was first seen and
     * the tick its tier last rose (for reveal), countdowns for the ripple, residue and
     * spatial-trace effects, and the number of payloads in a row that left it out.
     */
    private static final class SignatureVisual {
        private Signature signature;
        private Vec3 lastPosition;
        private Vec3 motionVector = Vec3.ZERO;
        private int firstSeenTick;
        private int lastSeenTick;
        private int tierChangedTick;
        /**
         * Starts at 24 so a newly sensed signature ripples right away.
         */
        private int responseTicks = 24;
        private int residueTicks;
        private int spatialTraceTicks;
        private int missingTicks;

        private SignatureVisual(Signature signature, int now) {
            this.signature = signature;
            lastPosition = positionOf(signature);
            firstSeenTick = now;
            lastSeenTick = now;
            tierChangedTick = now;
            // Flag 0x20 starts a 32-tick residue when the visual is created, and again on any
            // later payload that carries it.
            if ((signature.flags() & 0x20) != 0) {
                residueTicks = 32;
            }
        }

        /**
         * Applies a new payload entry. The motion vector is smoothed (58 percent old, 42 percent
         * new) only at tier 3 or higher and only for jumps under 12 blocks (144 squared);
         * otherwise it decays to 45 percent. Example: a 1-block step from rest gives a motion of
         * 0.42. A tier-3 jump of more than √20 ≈ 4.5 blocks starts the spatial trace, and a rise
         * in tier restarts the tier ramp and the ripple.
         */
        private void accept(Signature next, int now) {
            Vec3 nextPosition = positionOf(next);
            Vec3 displacement = nextPosition.subtract(lastPosition);
            if (next.tier() >= 3 && displacement.lengthSqr() < 144.0D) {
                motionVector = motionVector.scale(0.58D)
                        .add(displacement.scale(0.42D));
            } else {
                motionVector = motionVector.scale(0.45D);
            }
            if (next.tier() >= 3 && displacement.lengthSqr() > 20.0D) {
                spatialTraceTicks = 30;
            }
            if (next.tier() > signature.tier()) {
                tierChangedTick = now;
                responseTicks = 24;
            }
            if ((next.flags() & 0x20) != 0) {
                residueTicks = 32;
            }
            signature = next;
            lastPosition = nextPosition;
            lastSeenTick = now;
            missingTicks = 0;
        }

        /**
         * Runs once per client tick for every stored visual: the countdowns stop at 0, and motion
         * decays by 6 percent each tick even without new payloads.
         */
        private void tick() {
            if (responseTicks > 0) responseTicks--;
            if (residueTicks > 0) residueTicks--;
            if (spatialTraceTicks > 0) spatialTraceTicks--;
            motionVector = motionVector.scale(0.94D);
        }

        private boolean hasFlag(int flag) {
            return (signature.flags() & flag) != 0;
        }

        /**
         * Reveal is the smaller of two ramps, passed through smoothstep. The base ramp runs over
         * 16 ticks since first seen (34 if concealed). The tier ramp starts at 0.42 and fills over
         * 10 ticks (24 if concealed) after a tier rise. Example: unconcealed at age 8 gives base
         * 0.5 and smoothstep 0.5. A tier rise on an old visual drops reveal to smoothstep(0.42) ≈
         * 0.38, which then climbs back.
         */
        private float reveal(int now, boolean concealed) {
            int baseAge = Math.max(0, now - firstSeenTick);
            int tierAge = Math.max(0, now - tierChangedTick);
            float base = Mth.clamp(baseAge / (concealed ? 34.0f : 16.0f),
                    0.0f, 1.0f);
            float tier = Mth.clamp(tierAge / (concealed ? 24.0f : 10.0f),
                    0.0f, 1.0f);
            return smoothScreenStep(Math.min(base, 0.42f + tier * 0.58f));
        }

        private static Vec3 positionOf(Signature signature) {
            return new Vec3(signature.x(), signature.y(), signature.z());
        }
    }
}
