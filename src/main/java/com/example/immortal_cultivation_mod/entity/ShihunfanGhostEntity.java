/*
 * A short-lived visual mob that flies in a straight line to a target point at 0.82 blocks per
 * tick, trailing particles, then removes itself. AI, gravity and physics are off and it is
 * invulnerable; the server moves it by hand each tick. initialize must be called after creation to
 * set the start and target, otherwise it heads for the world origin. It is discarded after 36
 * ticks or once within about 0.67 blocks of the target, and the target is saved as TargetX/Y/Z.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ShihunfanGhostEntity extends PathfinderMob {
    /**
     * At 0.82 blocks per tick this caps travel at about 30 blocks, so farther targets are never
     * reached.
     */
    private static final int LIFETIME_TICKS = 36;
    private static final double SPEED = 0.82D;
    private static final net.minecraft.core.particles.DustParticleOptions GHOST_DUST =
            new net.minecraft.core.particles.DustParticleOptions(new org.joml.Vector3f(0.18F, 0.48F, 0.43F), 0.8F);
    /**
     * Stays at the origin until initialize sets it.
     */
    private Vec3 target = Vec3.ZERO;

    public ShihunfanGhostEntity(EntityType<? extends ShihunfanGhostEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        this.setNoAi(true);
        this.setNoGravity(true);
        this.noPhysics = true;
        this.setInvulnerable(true);
    }

    /**
     * Movement speed is 0 because tick sets the position directly instead of using mob movement.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.ATTACK_DAMAGE, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    public void initialize(Vec3 start, Vec3 target) {
        this.target = target;
        moveTo(start.x, start.y, start.z, 0.0F, 0.0F);
    }

    @Override
    public void tick() {
        super.tick();
        // Re-applied every tick so the manual movement below is not disturbed by AI, gravity or
        // collision.
        setNoAi(true);
        setNoGravity(true);
        noPhysics = true;
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 offset = target.subtract(position());
        // A squared distance under 0.45 means about 0.67 blocks; since each step is 0.82, a ghost
        // may step past the target but then lands inside that radius and is removed.
        if (tickCount > LIFETIME_TICKS || offset.lengthSqr() < 0.45D) {
            discard();
            return;
        }
        // Safe to normalize because the check above guarantees the offset is not near zero.
        Vec3 motion = offset.normalize().scale(SPEED);
        setDeltaMovement(motion);
        // Setting the position directly skips block collision, so ghosts pass through walls.
        setPos(position().add(motion));
        // Yaw faces the direction of travel: motion along +z gives 0 degrees and along +x gives
        // -90.
        setYRot((float) Math.toDegrees(Math.atan2(-motion.x, motion.z)));
        // Matching the previous-tick yaw stops rendering from swinging in from the old heading.
        yRotO = getYRot();
        // Dust every 2 ticks; soul and ash every 4.
        if (tickCount % 2 == 0) {
            level.sendParticles(GHOST_DUST, getX(), getY() + 0.9D, getZ(), 1, 0.12D, 0.28D, 0.12D, 0.015D);
        }
        if (tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 0.9D, getZ(), 1, 0.10D, 0.22D, 0.10D, 0.018D);
            level.sendParticles(ParticleTypes.ASH, getX(), getY() + 0.75D, getZ(), 1, 0.14D, 0.24D, 0.14D, 0.015D);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("TargetX", target.x);
        tag.putDouble("TargetY", target.y);
        tag.putDouble("TargetZ", target.z);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as 0.0, so a tag without them targets the origin.
        target = new Vec3(tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ"));
        setNoAi(true);
        setNoGravity(true);
        noPhysics = true;
        setInvulnerable(true);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }
}
