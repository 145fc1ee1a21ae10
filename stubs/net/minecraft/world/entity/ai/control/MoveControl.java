// Stand-in for Minecraft's MoveControl: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/**
 * tick only resets the operation to WAIT; unlike Minecraft's MoveControl it never moves or turns
 * the mob.
 */
public class MoveControl {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }

    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void setWantedPosition(double x, double y, double z, double speed) { wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed; if (operation != Operation.JUMPING) operation = Operation.MOVE_TO; }
    public void tick() { if (operation == Operation.MOVE_TO) { operation = Operation.WAIT; } else if (operation == Operation.STRAFE || operation == Operation.JUMPING) { operation = Operation.WAIT; } }
    protected float rotlerp(float current, float desired, float maximumChange) { float d = desired - current; while (d < -180.0F) d += 360.0F; while (d >= 180.0F) d -= 360.0F; d = Math.max(-maximumChange, Math.min(maximumChange, d)); return current + d; }
}
