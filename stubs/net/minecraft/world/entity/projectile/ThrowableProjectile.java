// Stand-in for Minecraft's ThrowableProjectile: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }
    @Override protected double getDefaultGravity() { return 0.03D; }
    /** Each tick it hits what lies on this tick's path (unless the impact event is cancelled), then moves on and gravity pulls it. */
    @Override public void tick() {
        super.tick();
        net.minecraft.world.phys.HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.MISS && !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.ProjectileImpactEvent(this, hit)).isCanceled()) hitTargetOrDeflectSelf(hit);
        setPos(position().add(getDeltaMovement()));
        // No air or water drag here, unlike Minecraft's per-tick slowdown.
        setDeltaMovement(getDeltaMovement().subtract(0.0D, getGravity(), 0.0D));
    }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) { this(type, level); setPos(x, y, z); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) { this(type, shooter.getX(), shooter.getEyeY() - 0.1D, shooter.getZ(), level); setOwner(shooter); }
}
