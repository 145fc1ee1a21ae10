package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.LightBeamProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** 光束术: light orbs gather beside the caster and fly off together along one direction. */
public final class LightBeamAttack {
    private static final int ORBS = 3;
    private static final float SPEED = 1.8F;

    private LightBeamAttack() {}

    /** Returns true when at least one orb was fired. */
    public static boolean prepareAndFireVolley(LivingEntity caster, Vec3 direction) {
        // A null or near-zero direction falls back to the caster's look vector. Otherwise the
        // direction is normalized, so SPEED alone sets the pace.
        Vec3 aim = direction == null || direction.lengthSqr() < 1.0E-6 ? caster.getLookAngle() : direction.normalize();
        // This is the horizontal perpendicular to aim. It is zero when aiming straight up or down,
        // so the x axis is used instead.
        Vec3 side = new Vec3(-aim.z, 0.0, aim.x);
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        boolean fired = false;
        for (int i = 0; i < ORBS; i++) {
            LightBeamProjectileEntity orb = new LightBeamProjectileEntity(ModEntities.LIGHT_BEAM_PROJECTILE.get(), caster.level());
            orb.setOwner(caster);
            // Orbs gather in a row across the caster's chest, half a block apart.
            Vec3 start = caster.getEyePosition().add(0.0, -0.3, 0.0).add(side.scale((i - (ORBS - 1) / 2.0) * 0.5))
                    .add(aim.scale(0.6));
            // With 3 orbs the side offsets are −0.5, 0 and +0.5, placed 0.3 below the eyes and 0.6
            // ahead.
            orb.setPos(start.x, start.y, start.z);
            // An inaccuracy of 1.0 adds a small random spread to each orb.
            orb.shoot(aim.x, aim.y, aim.z, SPEED, 1.0F);
            // The volley counts as fired if the level accepted any one orb.
            fired |= caster.level().addFreshEntity(orb);
        }
        return fired;
    }
}
