/*
 * Fires a burst of LiuguangJianyingProjectileEntity projectiles from the caster's chest outward in
 * all directions at once, with more projectiles at higher charge. Directions are spread across a
 * sphere, so the volley covers every side.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.entity.LiuguangJianyingProjectileEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class LiuguangJianying {
    private static final int BASE_PROJECTILE_COUNT = 50;
    private static final int SCALED_PROJECTILE_COUNT = 80;
    private static final double SPEED = 2.45D;

    private LiuguangJianying() {
    }

    public static boolean cast(LivingEntity caster, float chargeScale) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return false;
        }
        // Charge is clamped to 1–2 and mapped linearly onto 50–80 projectiles. For example, a
        // charge of 1.5 gives 50 + 30 × 0.5 = 65. A charge of 0.5 gives 50, and a charge of 3
        // gives 80.
        float clampedScale = Math.max(1.0F, Math.min(2.0F, chargeScale));
        int projectileCount = Math.round(BASE_PROJECTILE_COUNT + (SCALED_PROJECTILE_COUNT - BASE_PROJECTILE_COUNT) * (clampedScale - 1.0F));
        // Projectiles start at 55% of the caster's height.
        Vec3 origin = caster.position().add(0.0, caster.getBbHeight() * 0.55, 0.0);

        // Spread the projectiles evenly over a sphere (golden-angle spiral)
        for (int i = 0; i < projectileCount; i++) {
            // Taking the midpoint of each slice keeps y strictly inside −1..1, so no projectile
            // points exactly straight up or down.
            double t = (i + 0.5D) / projectileCount;
            double y = 1.0D - 2.0D * t;
            double radius = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            // Each step turns by about 2.4 radians, so neighbouring projectiles do not line up in
            // columns.
            double angle = Math.PI * i * (3.0D - Math.sqrt(5.0D));
            Vec3 direction = new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius).normalize();
            LiuguangJianyingProjectileEntity projectile = new LiuguangJianyingProjectileEntity(level, caster);
            // The spawn offset is 0.65 horizontally and 0.45 vertically, which places each
            // projectile just outside the caster along its own direction.
            projectile.setPos(origin.x + direction.x * 0.65D, origin.y + direction.y * 0.45D, origin.z + direction.z * 0.65D);
            // Zero inaccuracy keeps the sphere pattern exact.
            projectile.shoot(direction.x, direction.y, direction.z, (float) SPEED, 0.0F);
            level.addFreshEntity(projectile);
        }
        return true;
    }
}
