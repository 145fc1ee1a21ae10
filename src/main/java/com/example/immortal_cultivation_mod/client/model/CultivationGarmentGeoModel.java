/*
 * Item geo model for a cultivation garment that adds cloth motion for two ids only. prepare stores
 * the wearer, partial tick and posed humanoid model. setCustomAnimations then uses that wearer to
 * advance per-wearer state: a FlowingCape.Motion for the cloak, or a damped three-spring state for
 * the veil, each kept in a weak map keyed by entity. deform moves each vertex using the latest
 * values. The calls must therefore run in that order for a wearer, and the shared fields always
 * reflect only the most recently prepared one.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.client.RealmPressureClient;
import com.example.immortal_cultivation_mod.item.CultivationGarmentItem;

import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedItemGeoModel;

public final class CultivationGarmentGeoModel extends DefaultedItemGeoModel<CultivationGarmentItem> {
    private final boolean cloak, veil;
    /**
     * Weak keys let state for entities that are no longer referenced be dropped without explicit
     * cleanup.
     */
    private final WeakHashMap<LivingEntity, Spring> springs = new WeakHashMap<>();
    private LivingEntity wearer;
    private float partial;
    private HumanoidModel<?> posedModel;
    private float clothSway, clothHem, clothTurn, clothTime;
    private final WeakHashMap<LivingEntity, FlowingCape.Motion> capes = new WeakHashMap<>();
    private FlowingCape.Motion capeMotion;
    public CultivationGarmentGeoModel(String id) {
        // The asset path is armor/ followed by the id.
        super(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "armor/" + id));
        cloak = id.equals("doupeng");
        veil = id.equals("veiled_douli");
    }
    public void prepare(LivingEntity entity, float partialTick,
                        HumanoidModel<?> model) {
        wearer = entity;
        partial = partialTick;
        posedModel = model;
    }

    @Override
    public void setCustomAnimations(CultivationGarmentItem item,
                                    long instanceId,
                                    AnimationState<CultivationGarmentItem> state) {
        super.setCustomAnimations(item, instanceId, state);
        // Other garments, and any call made before prepare, keep only the base animation.
        if (!cloak && !veil || wearer == null) return;
        double time = wearer.tickCount + partial;
        clothTime = (float) time;
        double dx = wearer.getX() - wearer.xo;
        double dz = wearer.getZ() - wearer.zo;
        // Horizontal speed is the larger of the last-tick position change and the current
        // velocity, capped at 0.8. Realm pressure then adds 0.18 per unit of strength, still
        // capped at 0.8.
        double motion = Math.min(0.8, Math.max(Math.hypot(dx, dz),
                wearer.getDeltaMovement().horizontalDistance()));
        motion = Math.min(0.8, motion + RealmPressureClient.strengthAt(wearer.position()) * 0.18);
        if (cloak) {
            capeMotion = capes.computeIfAbsent(wearer, ignored -> new FlowingCape.Motion(time));
            capeMotion.advance(time, (float) motion, Mth.wrapDegrees(wearer.yBodyRot - wearer.yBodyRotO));
            return;
        }
        var spring = springs.computeIfAbsent(wearer, ignored -> new Spring(time));
        // Elapsed seconds since the last update, clamped to 0–0.1 so a pause cannot make the
        // springs jump. One tick gives 0.05, and the first call gives 0.
        double dt = Math.max(0, Math.min((time - spring.time) / 20.0, 0.1));
        spring.time = time;
        double target = Math.min(0.32, motion * 1.1) + Math.sin(time * 0.42) *
                Math.min(0.025, motion * 0.12);
        if (wearer.isCrouching()) target += 0.05;
        double turn = Mth.clamp(Mth.wrapDegrees(wearer.yBodyRot - wearer.yBodyRotO) * 0.009, -0.13, 0.13);
        double vertical = Mth.clamp((wearer.getY() - wearer.yo) * 0.16, -0.04, 0.07);
        // Sub-steps of at most 0.01 s keep these stiff springs from overshooting. A dt of 0.05
        // runs 5 steps of 0.01, and a dt of 0 still runs one zero-length step.
        int steps = Math.max(1, (int) Math.ceil(dt / 0.01));
        double step = dt / steps;
        for (int i = 0; i < steps; i++) {
            // Velocity is updated first, and the new velocity then moves the angle. The hem
            // follows 65% of the angle, and the turn tracks the body-yaw target. Each has its own
            // stiffness, damping and clamp.
            double targetVelocity = (target + vertical - spring.angle) * 48.0 -
                    spring.velocity * 10.0;
            spring.velocity += targetVelocity * step;
            spring.angle = Mth.clamp(spring.angle + spring.velocity * step, -0.05, 0.40);
            var hemTarget = spring.angle * 0.65;
            var hemForce = (hemTarget - spring.hem) * 32.0 - spring.hemVelocity * 8.0;
            spring.hemVelocity += hemForce * step;
            spring.hem = Mth.clamp(spring.hem + spring.hemVelocity * step, -0.08, 0.28);
            double turnForce = (turn - spring.turn) * 40.0 - spring.turnVelocity * 9.0;
            spring.turnVelocity += turnForce * step;
            spring.turn = Mth.clamp(spring.turn + spring.turnVelocity * step, -0.15, 0.15);
        }
        clothSway = (float) spring.angle;
        clothHem = (float) spring.hem;
        clothTurn = (float) spring.turn;
    }

    public Vector3f deform(Vector3f p) {
        if (!cloak && !veil || posedModel == null) return p;
        // Vertices arrive in blocks and are scaled to model pixels (16 per block) for the cloth
        // maths, then converted back when written.
        float px = p.x * 16, py = p.y * 16, pz = p.z * 16;
        if (veil) {
            // Only vertices below y = 32 pixels move, and their displacement grows with the square
            // of the distance below. At y = 12, hem is 20 and cloth is 20, so z shifts by
            // 20·sway·0.55 pixels.
            float hem = Math.max(0f, 32f - py);
            float cloth = hem * hem / 20f;
            p.z += cloth * clothSway * 0.55f / 16f;
            p.x += cloth * clothTurn * 0.65f / 16f;
            return p;
        }
        // The cloak replaces the vertex with FlowingCape's sample, which does not use the rest z.
        if (capeMotion != null) {
            var sample = FlowingCape.sample(px, py, capeMotion.amount(), capeMotion.turn(),
                    clothTime);
            p.set(sample.x() / 16f, sample.y() / 16f, sample.z() / 16f);
        }
        return p;
    }

    /**
     * Reports whether this garment's id turned on cloth motion in setCustomAnimations and deform.
     */
    public boolean hasClothPhysics() { return cloak || veil; }

    /**
     * Angle, hem and turn are each a position and velocity pair. time holds the wearer tick value
     * from the last update.
     */
    private static final class Spring {
        double time, angle, velocity, hem, hemVelocity, turn, turnVelocity;
        Spring(double time) { this.time = time; }
    }
}
