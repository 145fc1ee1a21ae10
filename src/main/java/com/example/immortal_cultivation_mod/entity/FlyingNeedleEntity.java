/*
 * Fires a projectile that carries one copy of a weapon stack. On hitting an entity it deals that
 * weapon's base damage plus injected qi, then ends in a qi-scaled explosion or a small crit burst.
 * The server-side constructor fixes the stack, the damage bonus, the launch qi and the explosive
 * flag, and places the needle just in front of the owner's eyes. Each tick emits a qi trail while
 * launch qi is positive and caps the lifetime. Both hit paths end in finishImpact, which always
 * discards the needle. All four fields are saved and loaded, and loading falls back to a plain
 * flying needle item when no stack was stored.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class FlyingNeedleEntity extends ThrowableItemProjectile {
    /**
     * Stays EMPTY for entities built by the type factory until a save is loaded; it supplies both
     * the damage lookup and the displayed item.
     */
    private ItemStack weaponStack = ItemStack.EMPTY;
    private float injectedQiDamage;
    private double launchQi;
    private boolean explosive;

    public FlyingNeedleEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public FlyingNeedleEntity(ServerLevel level, ServerPlayer owner, ItemStack stack, float injectedQiDamage, double launchQi, boolean explosive) {
        super(ModEntities.FLYING_NEEDLE.get(), owner, level);
        this.setOwner(owner);
        // Copies the stack at count 1 so the needle holds its own single item, whatever the
        // caller's stack size.
        this.weaponStack = stack.copyWithCount(1);
        this.setItem(this.weaponStack);
        // Negative inputs are clamped to zero; a launch qi of zero turns off both the trail and
        // the explosion.
        this.injectedQiDamage = Math.max(0f, injectedQiDamage);
        this.launchQi = Math.max(0.0, launchQi);
        this.explosive = explosive;
        // Spawns 0.65 blocks along the look direction from the eyes and 0.08 lower, so the shot
        // starts just ahead of the owner's face.
        Vec3 spawn = owner.getEyePosition().add(owner.getLookAngle().normalize().scale(0.65)).add(0, -0.08, 0);
        this.setPos(spawn.x, spawn.y, spawn.z);
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.FLYING_NEEDLE.get();
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel serverLevel && this.launchQi > 0.0) {
            this.emitQiTrail(serverLevel);
        }
        // Hard cap of 200 ticks, applied only on the server, so a needle that never hits anything
        // still disappears.
        if (!this.level().isClientSide && this.tickCount > 200) {
            this.discard();
        }
    }

    private void emitQiTrail(ServerLevel level) {
        // A player owner gets its own particle list; any other owner, or none, gets the single
        // neutral particle.
        List<SimpleParticleType> particles = this.getOwner() instanceof ServerPlayer player
                ? MethodQiParticleEffects.particlesForPlayer(player)
                : List.of(ModParticles.METHOD_QI_NEUTRAL.get());
        Vec3 velocity = this.getDeltaMovement();
        // When the needle is nearly stationary, a fixed +Z direction is used so the four particles
        // still spread along a line.
        Vec3 direction = velocity.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : velocity.normalize();
        for (int i = 0; i < 4; i++) {
            // Places four particles trailing 0.11 blocks apart behind the needle; for example, i =
            // 3 sits 0.33 blocks back.
            Vec3 pos = this.position().subtract(direction.scale(i * 0.11));
            // Cycles through the list by tick; with three particles at tick 10, the four slots use
            // indexes 1, 2, 0, 1.
            SimpleParticleType particle = particles.get((this.tickCount + i) % particles.size());
            level.sendParticles(particle, pos.x, pos.y, pos.z, 1, 0.012, 0.012, 0.012, 0.004);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (this.level().isClientSide) {
            return;
        }
        // A hit on a bone part counts as a hit on its parent. Hitting the owner returns early
        // without calling finishImpact, so the needle is not consumed.
        Entity target = ModelBonePartEntity.resolveParent(result.getEntity());
        if (target == this.getOwner()) {
            return;
        }
        float baseDamage = (float) QiInfusedWeapon.baseAttackDamage(this.weaponStack);
        // A weapon that reports no positive base damage is treated as dealing 4.
        if (baseDamage <= 0f) {
            baseDamage = 4f;
        }
        float adjustedBase = baseDamage + this.injectedQiDamage;
        // The forging adjustment runs first and its result feeds the restriction adjustment; only
        // living targets are adjusted.
        if (target instanceof LivingEntity livingTarget) {
            adjustedBase = ForgingSystem.adjustWeaponDamage(this.weaponStack, livingTarget, adjustedBase);
            adjustedBase = WeaponRestrictionSystem.adjustWeaponDamage(this.weaponStack, livingTarget, adjustedBase);
        }
        boolean damaged = target.hurt(this.damageSources().thrown(this, this.getOwner()), adjustedBase);
        // Weapon hit effects apply only when hurt reports that damage landed.
        if (damaged && target instanceof LivingEntity livingTarget) {
            ForgingSystem.applyWeaponHitEffects(this.weaponStack, livingTarget);
            WeaponRestrictionSystem.applyWeaponHitEffects(this.weaponStack, livingTarget);
        }
        // Impact finishes even when the damage was rejected.
        this.finishImpact(result.getLocation());
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (!this.level().isClientSide) {
            this.finishImpact(result.getLocation());
        }
    }

    private void finishImpact(Vec3 location) {
        if (this.level() instanceof ServerLevel level) {
            if (this.explosive && this.launchQi > 0.0) {
                // The radius grows with the square root of launch qi. For example, 64 qi gives 1.5
                // + 8 / 8 = 2.5, and the 8-block cap is reached at 2704 qi.
                float explosionRadius = Mth.clamp(1.5f + (float) Math.sqrt(this.launchQi) / 8f, 1.5f, 8f);
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, location.x, location.y, location.z, 1, 0, 0, 0, 0);
                // Without an owner, the needle itself is the source of the explosion.
                Entity source = this.getOwner() == null ? this : this.getOwner();
                // The explosion runs inside the BlockBreakingSettings WEAPONS scope with this
                // source, and uses BLOCK interaction.
                BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.WEAPONS, source, () ->
                        SpellDestruction.explode(level, source, location.x, location.y, location.z, explosionRadius, false, Level.ExplosionInteraction.BLOCK));
            } else {
                level.sendParticles(ParticleTypes.CRIT, location.x, location.y, location.z, 8, 0.15, 0.15, 0.15, 0.05);
            }
            this.discard();
        } else {
            // Off the server there are no effects, but the needle is still removed.
            this.discard();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("InjectedQiDamage", this.injectedQiDamage);
        tag.putDouble("LaunchQi", this.launchQi);
        tag.putBoolean("Explosive", this.explosive);
        // An empty stack is not written; loading then substitutes the default needle.
        if (!this.weaponStack.isEmpty()) {
            tag.put("NeedleStack", this.weaponStack.saveOptional(this.registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.injectedQiDamage = tag.getFloat("InjectedQiDamage");
        this.launchQi = tag.getDouble("LaunchQi");
        this.explosive = tag.getBoolean("Explosive");
        if (tag.contains("NeedleStack")) {
            this.weaponStack = ItemStack.parseOptional(this.registryAccess(), tag.getCompound("NeedleStack"));
        }
        // Guarantees a non-empty stack after loading, both for damage and for rendering.
        if (this.weaponStack.isEmpty()) {
            this.weaponStack = new ItemStack(ModItems.FLYING_NEEDLE.get());
        }
        // Keeps the rendered item in step with the restored stack.
        this.setItem(this.weaponStack);
    }
}
