/*
 * Charges cultivator NPCs Qi for flight in one-second blocks and turns them to face their
 * direction of travel. payUpkeep spends Qi and records an absolute game-time deadline in the
 * cultivation profile, and canSustain and paid read that deadline back. The server-side tick
 * handler measures each tick's displacement and rotates yaw, body and head toward it at a capped
 * rate per tick. approachVelocity and brake ease velocity toward a target by a fixed step per
 * call.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Shared cost and safe movement responsiveness for independent NPC flight. */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcFlight {
    /**
     * Profile key holding the game time up to which flight has been paid.
     */
    private static final String PAID_UNTIL = "FlightQiPaidUntil";

    private NpcFlight() {}

    public static int qiPerSecond(PathfinderMob mob) {
        // Creative flight costs 100 Qi per second; any other flight costs 30.
        return NpcSpellcasting.hasCreativeFlight(mob) ? 100 : 30;
    }

    private static boolean paid(PathfinderMob mob) {
        long remaining = NpcProfile.cultivationProfile(mob).getLong(PAID_UNTIL)
                - mob.level().getGameTime();
        // The range is (0, 20]. Paid at time 100 gives a deadline of 120: time 105 leaves 15 and
        // counts as paid, while time 120 leaves 0 and needs a new charge. A deadline more than 20
        // ticks ahead is treated as unpaid.
        return remaining > 0L && remaining <= 20L;
    }

    public static boolean canSustain(PathfinderMob mob) {
        // Any mob that is not a CultivationNpc can never sustain flight.
        return mob instanceof CultivationNpc npc
                && (paid(mob) || NpcProfile.qi(mob, npc.npcArchetype()) >= qiPerSecond(mob));
    }

    /**
     * Charges one second of flight Qi unless the current second is already
     * paid for.
     */
    public static boolean payUpkeep(PathfinderMob mob) {
        // Client-side calls and non-cultivators return false without spending anything.
        if (mob.level().isClientSide || !(mob instanceof CultivationNpc npc)) return false;
        if (paid(mob)) return true;
        // If the Qi cannot be spent, the deadline is left as it was and false is returned.
        if (!NpcProfile.spendQi(mob, npc.npcArchetype(), qiPerSecond(mob))) return false;
        NpcProfile.cultivationProfile(mob).putLong(PAID_UNTIL, mob.level().getGameTime() + 20L);
        return true;
    }

    /**
     * Movement is the change from last tick's position. Passengers, dead entities and client-side
     * entities are skipped.
     */
    @SubscribeEvent public static void faceTravel(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof PathfinderMob mob && mob instanceof CultivationNpc
                && !mob.level().isClientSide && mob.isAlive() && !mob.isPassenger())
            faceMovement(mob, mob.position().subtract(mob.xo, mob.yo, mob.zo));
    }

    static void faceMovement(PathfinderMob mob, Vec3 movement) {
        // Displacements that are not finite, longer than 10 blocks in one tick, or almost purely
        // vertical leave rotation unchanged.
        if (!Double.isFinite(movement.lengthSqr()) || movement.lengthSqr() > 100D
                || movement.horizontalDistanceSqr() < 1.0E-5D) return;
        // Yaw from atan2(-x, z): moving toward +z gives 0 degrees, and toward +x gives -90.
        float target = (float) Math.toDegrees(Math.atan2(-movement.x, movement.z));
        float maximum = mob.isNoGravity() ? 12F : 18F;
        // Each angle turns from its previous-tick value, so the yaw, body and head rotations each
        // change by at most the cap per tick.
        mob.setYRot(turnToward(mob.yRotO, target, maximum));
        mob.setYBodyRot(turnToward(mob.yBodyRotO, target, maximum));
        mob.setYHeadRot(turnToward(mob.yHeadRotO, target, maximum));
    }

    private static float turnToward(float previous, float target, float maximum) {
        // Wrapping picks the shorter direction. Previous 170 and target -170 give a difference of
        // 20, clamped to 12, for a result of 182.
        return previous + Mth.clamp(Mth.wrapDegrees(target - previous), -maximum, maximum);
    }

    static Vec3 approachVelocity(Vec3 actual, Vec3 desired, double step) {
        Vec3 difference = desired.subtract(actual);
        double length = difference.length();
        // Once the remaining difference fits in one step, desired is returned exactly, which
        // prevents overshoot. For example, actual (1,0,0), desired zero and step 0.22 give
        // (0.78,0,0).
        return length <= step ? desired
                : actual.add(difference.scale(step / length));
    }

    static void brake(PathfinderMob mob) {
        double deceleration = NpcSpellcasting.hasCreativeFlight(mob) ? 0.22D : 0.065D;
        mob.setDeltaMovement(approachVelocity(mob.getDeltaMovement(),
                net.minecraft.world.phys.Vec3.ZERO, deceleration));
    }
}
