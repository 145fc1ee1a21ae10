/*
 * Drives a gravity-free projectile for five elemental techniques, chosen by a synced kind ordinal,
 * and applies per-kind damage, status effects and particles. Creation sets the kind, charge and,
 * for blades, a shared cast id, a first target and a launch delay. Each tick holds a delayed blade
 * still until its delay runs out, launches it, steers WANREN_CHUANXIN blades toward a shared mark
 * and spawns client trail particles. On a hit, canHitEntity filters candidates, onHitEntity deals
 * damage and per-kind effects, and onHit then detonates, allows one penetration or discards. A
 * static map of marks lets every blade of the same cast follow the last target hit and count the
 * cast's hits.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ElementalSpellVfx;
import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ElementalTechniqueProjectileEntity extends ThrowableItemProjectile implements DefensePiercingProjectile {
	/**
	 * On the server the projectile is discarded once tickCount passes this value, so one that
	 * never hits lasts just over 600 ticks, counting any launch delay.
	 */
	private static final int MAX_LIFETIME_TICKS = 600;
	/**
	 * Stored as an ordinal so Kind.byId can map any stored int back to a kind.
	 */
	private static final EntityDataAccessor<Integer> DATA_KIND =
		SynchedEntityData.defineId(ElementalTechniqueProjectileEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Float> DATA_CHARGE_SCALE =
		SynchedEntityData.defineId(ElementalTechniqueProjectileEntity.class, EntityDataSerializers.FLOAT);
	// Target marks shared by all blades of one cast, keyed by cast id.
	private static final Map<UUID, Mark> BLADE_MARKS = new ConcurrentHashMap<>();

	/**
	 * Used only once, by launchBlade through resolveTarget; homing follows the shared mark
	 * instead.
	 */
	private UUID targetId;
	/**
	 * Key into BLADE_MARKS; while it is null, homeBlade and the blade mark update do nothing.
	 */
	private UUID castId;
	/**
	 * Ticks the projectile waits motionless before launching; it cannot hit entities while this is
	 * above zero.
	 */
	private int launchDelay;
	/**
	 * Stops detonate from running twice; it is also saved so a reload does not reset it.
	 */
	private boolean detonated;

	/**
	 * Leaves the kind at its synced default, JINFENG_ZHI, until setKind or readAdditionalSaveData
	 * changes it.
	 */
	public ElementalTechniqueProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
		super(type, level);
		this.setNoGravity(true);
	}

	public ElementalTechniqueProjectileEntity(Level level, LivingEntity owner, Kind kind) {
		super(ModEntities.ELEMENTAL_TECHNIQUE_PROJECTILE.get(), owner, level);
		this.setKind(kind);
		this.setNoGravity(true);
		// Passes the owner to NpcProfile.markNpcOwnedEffect, which tick repeats on the server
		// every tick.
		NpcProfile.markNpcOwnedEffect(this, owner);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_KIND, Kind.JINFENG_ZHI.ordinal());
		builder.define(DATA_CHARGE_SCALE, 1F);
	}

	public Kind kind() {
		// Falls back to JINFENG_ZHI whenever synced data is not yet available.
		return this.entityData == null ? Kind.JINFENG_ZHI : Kind.byId(this.entityData.get(DATA_KIND));
	}

	public void setKind(Kind kind) {
		// A null kind becomes JINFENG_ZHI, and the item stack is replaced so the rendered model
		// matches the kind.
		Kind resolved = kind == null ? Kind.JINFENG_ZHI : kind;
		this.entityData.set(DATA_KIND, resolved.ordinal());
		setItem(visualItem(resolved).getDefaultInstance());
	}

	public void setChargeScale(float chargeScale) {
		// The value is clamped when stored and again in chargeScale when read.
		this.entityData.set(DATA_CHARGE_SCALE, SpellCharge.clamp(chargeScale));
	}

	public float chargeScale() {
		return SpellCharge.clamp(this.entityData.get(DATA_CHARGE_SCALE));
	}

	public boolean fullyCharged() {
		return SpellCharge.isFull(chargeScale());
	}

	/**
	 * Blades of one cast share sharedCastId. Velocity is zeroed so the blade hovers, and a
	 * negative delay becomes 0. With a delay of 1, tick counts down to 0 and calls launchBlade on
	 * the next server tick.
	 */
	public void configureBlade(UUID sharedCastId, LivingEntity target, int delayTicks) {
		this.castId = sharedCastId;
		this.targetId = target == null ? null : target.getUUID();
		this.launchDelay = Math.max(0, delayTicks);
		this.setDeltaMovement(Vec3.ZERO);
	}

	public int launchDelay() {
		return launchDelay;
	}

	@Override
	protected Item getDefaultItem() {
		return visualItem(Kind.JINFENG_ZHI);
	}

	private static Item visualItem(Kind kind) {
		return switch (kind) {
			case JINFENG_ZHI -> ModItems.SPELL_MODEL_METAL_NEEDLE.get();
			case WANREN_CHUANXIN -> ModItems.SPELL_MODEL_METAL_BLADE.get();
			case YANBAO_DAN -> Items.FIRE_CHARGE;
			case SHUIREN_LIANZHAN -> ModItems.SPELL_MODEL_WATER_CRESCENT.get();
			case BINGZHUI_YU -> ModItems.SPELL_MODEL_ICE_SPIKE.get();
		};
	}

	@Override
	public void tick() {
		this.setNoGravity(true);
		Entity owner = getOwner();
		if (!this.level().isClientSide) {
			NpcProfile.markNpcOwnedEffect(this, owner);
			// Orphaned NPC effects are removed on the server before any movement or hit
			// processing.
			if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
				discard();
				return;
			}
		}

		// While waiting, motion is zeroed before super.tick so the blade stays in place. The
		// launch happens in the same tick the counter reaches zero. The early return skips homing,
		// the forcefield check and the lifetime check, but tickCount still advances, so a blade
		// delayed 40 ticks has about 560 ticks of flight.
		if (launchDelay > 0) {
			launchDelay--;
			this.setDeltaMovement(Vec3.ZERO);
			super.tick();
			if (!this.level().isClientSide && launchDelay == 0) {
				launchBlade();
			}
			spawnTrail();
			return;
		}
		// Steering runs before super.tick so this tick's movement already uses the adjusted
		// velocity.
		if (!this.level().isClientSide && kind() == Kind.WANREN_CHUANXIN) {
			homeBlade();
		}
		super.tick();
		// The isAlive check avoids the forcefield call after a hit in super.tick has discarded the
		// projectile. When the call returns true, the trail and lifetime check for this tick are
		// skipped.
		if (!this.level().isClientSide && isAlive()
			&& ForcefieldCenterBehavior.interceptProjectileImpact(this, position())) {
			return;
		}
		spawnTrail();
		if (!this.level().isClientSide && this.tickCount > MAX_LIFETIME_TICKS) {
			impactParticles(position());
			discard();
		}
	}

	/**
	 * Aims at the target's eyes, else along the owner's look direction, else along +Z. It shoots
	 * with zero inaccuracy at speed 2.65 when fully charged and 2.25 otherwise.
	 */
	private void launchBlade() {
		LivingEntity target = resolveTarget();
		Vec3 aim;
		if (target == null) {
			aim = getOwner() == null ? new Vec3(0.0, 0.0, 1.0) : getOwner().getLookAngle();
		} else {
			aim = target.getEyePosition().subtract(position()).normalize();
		}
		shoot(aim.x, aim.y, aim.z, fullyCharged() ? 2.65F : 2.25F, 0F);
	}

	/**
	 * Homing starts only after some blade of the same cast has created a mark. An expired mark is
	 * removed. The new velocity is normalize(old*(1-h) + desired*h)*speed. Example: uncharged,
	 * h=0.22 and speed 2.25, old (2.25,0,0) and desired (0,0,2.25) blend to (1.755,0,0.495), which
	 * rescales to about (2.17,0,0.61), a turn of roughly 16 degrees per tick.
	 */
	private void homeBlade() {
		if (castId == null) return;
		Mark mark = BLADE_MARKS.get(castId);
		if (mark == null || mark.expiresAt() < level().getGameTime()) {
			BLADE_MARKS.remove(castId);
			return;
		}
		if (!(level() instanceof ServerLevel serverLevel)) return;
		Entity entity = serverLevel.getEntity(mark.targetId());
		if (!(entity instanceof LivingEntity target) || !target.isAlive()) return;
		double speed = fullyCharged() ? 2.65 : 2.25;
		double homing = fullyCharged() ? 0.38 : 0.22;
		Vec3 desired = target.getEyePosition().subtract(position()).normalize().scale(speed);
		setDeltaMovement(getDeltaMovement().scale(1.0 - homing).add(desired.scale(homing)).normalize().scale(speed));
	}

	/**
	 * Returns null on the client, or when the stored id no longer resolves to a living entity in
	 * this level.
	 */
	private LivingEntity resolveTarget() {
		return (targetId != null && level() instanceof ServerLevel serverLevel
			&& serverLevel.getEntity(targetId) instanceof LivingEntity living) ? living : null;
	}

	private void spawnTrail() {
		// Trail particles are purely visual and only spawn on the client.
		if (!level().isClientSide) return;
		ParticleOptions qi = switch (kind()) {
			case JINFENG_ZHI, WANREN_CHUANXIN -> ModParticles.METHOD_QI_METAL.get();
			case YANBAO_DAN -> ModParticles.METHOD_QI_FIRE.get();
			case SHUIREN_LIANZHAN -> ModParticles.METHOD_QI_WATER.get();
			case BINGZHUI_YU -> ModParticles.METHOD_QI_ICE.get();
		};
		Vec3 motion = getDeltaMovement();
		// A waiting WANREN_CHUANXIN blade emits one jittered particle drifting toward the owner's
		// eyes. With no owner the offset is zero, and Vec3.normalize returns a zero vector, so the
		// particle does not drift.
		if (launchDelay > 0 && kind() == Kind.WANREN_CHUANXIN) {
			Vec3 inward = position().subtract(getOwner() == null ? position() : getOwner().getEyePosition()).normalize().scale(-0.035);
			level().addParticle(qi, getX() + (random.nextDouble() - 0.5) * 0.35,
				getY() + (random.nextDouble() - 0.5) * 0.35,
				getZ() + (random.nextDouble() - 0.5) * 0.35, inward.x, inward.y, inward.z);
			return;
		}
		// A stationary projectile has no direction to trail behind, so nothing more is drawn.
		if (motion.lengthSqr() < 1.0E-5) return;
		Vec3 backward = motion.normalize().scale(-1);
		// The trail reaches (points-1)*spacing behind the projectile; for WANREN_CHUANXIN that is
		// 6*0.22 = 1.32 blocks.
		int points = switch (kind()) {
			case JINFENG_ZHI -> 4;
			case WANREN_CHUANXIN -> 7;
			case YANBAO_DAN -> 5;
			case SHUIREN_LIANZHAN -> 4;
			case BINGZHUI_YU -> 5;
		};
		double spacing = switch (kind()) {
			case JINFENG_ZHI -> 0.12;
			case WANREN_CHUANXIN -> 0.22;
			case YANBAO_DAN -> 0.16;
			case SHUIREN_LIANZHAN -> 0.18;
			case BINGZHUI_YU -> 0.16;
		};
		for (int i = 0; i < points; i++) {
			Vec3 point = position().add(backward.scale(i * spacing));
			level().addParticle(qi, point.x, point.y, point.z,
				-motion.x * 0.008, -motion.y * 0.008, -motion.z * 0.008);
		}
		switch (kind()) {
			case JINFENG_ZHI -> {
				// The bitmask test spawns the spark only on even ticks, halving its rate.
				if ((tickCount & 1) == 0) {
					Vec3 point = position().add(backward.scale(0.25));
					level().addParticle(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z,
						(random.nextDouble() - 0.5) * 0.025, (random.nextDouble() - 0.5) * 0.025,
						(random.nextDouble() - 0.5) * 0.025);
				}
			}
			case WANREN_CHUANXIN -> level().addParticle(ParticleTypes.ELECTRIC_SPARK,
				getX() + (random.nextDouble() - 0.5) * 0.08, getY() + (random.nextDouble() - 0.5) * 0.08,
				getZ() + (random.nextDouble() - 0.5) * 0.08, backward.x * 0.025, backward.y * 0.025, backward.z * 0.025);
			case YANBAO_DAN -> {
				level().addParticle(ParticleTypes.FLAME, getX(), getY(), getZ(),
					-motion.x * 0.035, -motion.y * 0.035, -motion.z * 0.035);
				if ((tickCount & 1) == 0) {
					level().addParticle(ParticleTypes.SMOKE, getX() + backward.x * 0.25,
						getY() + backward.y * 0.25, getZ() + backward.z * 0.25,
						backward.x * 0.015, 0.02, backward.z * 0.015);
				}
			}
			case SHUIREN_LIANZHAN -> level().addParticle(ParticleTypes.FALLING_WATER, getX(), getY(), getZ(),
				backward.x * 0.02, -0.02, backward.z * 0.02);
			case BINGZHUI_YU -> level().addParticle(ParticleTypes.SNOWFLAKE, getX(), getY(), getZ(),
				backward.x * 0.015, -0.015, backward.z * 0.015);
		}
	}

	@Override
	protected boolean canHitEntity(Entity entity) {
		// Resolves model bone parts to their parent so a multi-part body counts as one entity in
		// hitEntities, which blocks repeat hits after a penetration.
		if (launchDelay > 0) return false;
		Entity actual = ModelBonePartEntity.resolveParent(entity);
		return actual instanceof LivingEntity && !hitEntities.contains(actual.getUUID())
			&& NpcProfile.canNpcEffectHit(this, getOwner(), actual) && super.canHitEntity(entity);
	}

	@Override
	protected void onHitEntity(EntityHitResult result) {
		Entity hit = ModelBonePartEntity.resolveParent(result.getEntity());
		if (!(hit instanceof LivingEntity target)) return;
		// Captured before damage so the SHUIREN_LIANZHAN steam burst reflects the target's state
		// before the hit.
		boolean wasBurning = target.isOnFire();
		// Any armor value or active blocking counts as guarded. For JINFENG_ZHI, the 1.25 or 1.5
		// multiplier applies after charge scaling and before SpellDamageHelper.
		boolean guarded = target.isBlocking() || target.getArmorValue() > 0;
		float chargedBaseDamage = SpellCharge.damage(baseDamage(), chargeScale());
		if (kind() == Kind.JINFENG_ZHI && guarded) {
			chargedBaseDamage *= fullyCharged() ? 1.5F : 1.25F;
		}
		float damage = SpellDamageHelper.damage(getOwner(), chargedBaseDamage, ModSpells.get(spellId()));
		boolean independentMultiHit = isIndependentMultiHit();
		// Zeroing invulnerability lets several blades or slashes land in quick succession. The old
		// value is restored only when hurt fails; on success the new invulnerability set by hurt
		// is kept.
		int previousInvulnerability = target.invulnerableTime;
		if (independentMultiHit) target.invulnerableTime = 0;
		boolean hurt = target.hurt(damageSources().thrown(this, getOwner()), damage);
		if (!hurt) {
			if (independentMultiHit) target.invulnerableTime = previousInvulnerability;
			return;
		}
		// Recorded only after successful damage, so a rejected hit does not use up the target.
		hitEntities.add(target.getUUID());
		switch (kind()) {
			case JINFENG_ZHI -> emitNeedleImpact(target, guarded);
			case WANREN_CHUANXIN -> {
				if (castId != null) {
					// Expired marks of every cast are pruned first. compute then points the mark
					// at this target, extends expiry to 100 ticks from now and adds one hit; the
					// third blade to land reports hits 3.
					BLADE_MARKS.entrySet().removeIf(entry -> entry.getValue().expiresAt() < level().getGameTime());
					Mark mark = BLADE_MARKS.compute(castId, (ignored, previous) -> new Mark(
						target.getUUID(), level().getGameTime() + 100L,
						previous == null ? 1 : previous.hits() + 1));
					emitBladeImpact(target, mark.hits());
				}
			}
			case YANBAO_DAN -> target.igniteForSeconds(fullyCharged() ? 5F : 3F);
			case SHUIREN_LIANZHAN -> {
				target.clearFire();
				if (getOwner() instanceof LivingEntity caster) {
					// The caster must be living; 140 is passed unchanged to applyDampFromWater.
					HanlanNingyuanJing.applyDampFromWater(caster, target, 140);
				}
				if (wasBurning && level() instanceof ServerLevel serverLevel) {
					serverLevel.sendParticles(ParticleTypes.CLOUD, target.getX(),
						target.getY() + target.getBbHeight() * 0.55, target.getZ(), 18, 0.35, 0.45, 0.35, 0.035);
				}
			}
			case BINGZHUI_YU -> {
				applyIceSlow(target);
				if (fullyCharged()) applyChargedIceImpact(target);
			}
		}
	}

	/**
	 * Builds a local basis from the flight direction: side is motion crossed with world up,
	 * falling back to +X when flying nearly straight up or down, and up is side crossed with
	 * motion. Crossed lines are drawn through the target's center.
	 */
	private void emitNeedleImpact(LivingEntity target, boolean guarded) {
		if (!(level() instanceof ServerLevel serverLevel)) return;
		Vec3 center = target.getBoundingBox().getCenter();
		Vec3 motion = getDeltaMovement().normalize();
		Vec3 side = motion.cross(new Vec3(0, 1, 0));
		if (side.lengthSqr() < 1.0E-5) side = new Vec3(1, 0, 0);
		else side = side.normalize();
		Vec3 up = side.cross(motion).normalize();
		ElementalSpellVfx.line(serverLevel, center.subtract(side.scale(0.34)), center.add(side.scale(0.34)),
			ModParticles.METHOD_QI_METAL.get(), 0.07);
		ElementalSpellVfx.line(serverLevel, center.subtract(up.scale(0.34)), center.add(up.scale(0.34)),
			ParticleTypes.END_ROD, 0.07);
		ElementalSpellVfx.line(serverLevel, center.subtract(motion.scale(0.35)), center.add(motion.scale(0.85)),
			ModParticles.METHOD_QI_METAL.get(), 0.10);
		if (guarded) {
			serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z,
				14, 0.28, 0.28, 0.28, 0.16);
			serverLevel.sendParticles(ParticleTypes.CRIT, center.x, center.y, center.z,
				10, 0.22, 0.22, 0.22, 0.13);
		}
	}

	/**
	 * Every hit bursts metal qi. The first hit of a cast adds an 18-point ring of radius 0.68 and
	 * a diagonal streak, the sixth and later add six converging lines and a flash, and hits two to
	 * five get only the burst.
	 */
	private void emitBladeImpact(LivingEntity target, int hits) {
		if (!(level() instanceof ServerLevel serverLevel)) return;
		Vec3 center = target.getBoundingBox().getCenter();
		serverLevel.sendParticles(ModParticles.METHOD_QI_METAL.get(), center.x, center.y, center.z,
			13, 0.30, 0.36, 0.30, 0.11);
		if (hits == 1) {
			for (int i = 0; i < 18; i++) {
				double angle = Math.PI * 2 * i / 18.0;
				Vec3 point = center.add(Math.cos(angle) * 0.68, target.getBbHeight() * 0.16,
					Math.sin(angle) * 0.68);
				serverLevel.sendParticles(ModParticles.METHOD_QI_METAL.get(), point.x, point.y, point.z,
					1, 0.005, 0.005, 0.005, 0.0);
			}
			ElementalSpellVfx.line(serverLevel, center.add(-0.26, -0.44, 0.0), center.add(0.26, 0.44, 0.0),
				ParticleTypes.END_ROD, 0.10);
		} else if (hits >= 6) {
			for (int i = 0; i < 6; i++) {
				double angle = Math.PI * 2 * i / 6.0;
				Vec3 start = center.add(Math.cos(angle) * 1.8, (i % 2 == 0 ? 0.8 : -0.4),
					Math.sin(angle) * 1.8);
				ElementalSpellVfx.line(serverLevel, start, center, ModParticles.METHOD_QI_METAL.get(), 0.16);
			}
			serverLevel.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0, 0.0, 0.0, 0.0);
		}
	}

	/**
	 * Stacks are read as amplifier+1. Example: no synergy, uncharged, existing amplifier 9 gives
	 * min(30, 10+5) = 15, stored as amplifier 14; a first hit stores 4. Duration is at least 60
	 * and keeps a longer one. Synergy also adds 35 frozen ticks, capped at the freeze threshold
	 * plus 20.
	 */
	private void applyIceSlow(LivingEntity target) {
		MobEffectInstance current = target.getEffect(ModEffects.TECHNIQUE_SLOW);
		boolean dampSynergy = getOwner() instanceof LivingEntity caster
			&& (HanlanNingyuanJing.hasMethod(caster)
				&& (HanlanNingyuanJing.isDamp(target)
					|| HanlanNingyuanJing.isStandingInWater(target)));
		int perHit = dampSynergy ? (fullyCharged() ? 14 : 10) : (fullyCharged() ? 8 : 5);
		int maximum = dampSynergy ? 50 : (fullyCharged() ? 40 : 30);
		int currentPercent = current == null ? 0 : current.getAmplifier() + 1;
		int amplifier = Math.min(maximum, currentPercent + perHit) - 1;
		int duration = current == null ? 60 : Math.max(60, current.getDuration());
		target.addEffect(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW, duration, amplifier, false, true, true));
		if (dampSynergy) {
			target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + 20, target.getTicksFrozen() + 35));
		}
	}

	/**
	 * Damages other living entities inside a box of half-width 1.35 around the direct target's
	 * center. Each takes the charged base damage with invulnerability bypassed, and gets the slow
	 * only if that damage lands.
	 */
	private void applyChargedIceImpact(LivingEntity directTarget) {
		if (!(level() instanceof ServerLevel serverLevel)) return;
		Vec3 center = directTarget.getBoundingBox().getCenter();
		AABB area = new AABB(center, center).inflate(1.35);
		for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, area,
			candidate -> candidate != directTarget && candidate.isAlive()
				&& NpcProfile.canNpcEffectHit(this, getOwner(), candidate))) {
			int previousInvulnerability = target.invulnerableTime;
			target.invulnerableTime = 0;
			if (target.hurt(damageSources().thrown(this, getOwner()),
				SpellDamageHelper.damage(getOwner(), SpellCharge.damage(baseDamage(), chargeScale()),
					ModSpells.get(spellId())))) {
				applyIceSlow(target);
			} else {
				target.invulnerableTime = previousInvulnerability;
			}
		}
	}

	@Override
	protected void onHit(HitResult result) {
		// super.onHit dispatches to onHitEntity or onHitBlock first; the isAlive check skips
		// projectiles already removed.
		super.onHit(result);
		if (level().isClientSide || !isAlive()) return;
		// YANBAO_DAN detonates on both entity and block hits.
		if (kind() == Kind.YANBAO_DAN) {
			detonate(result.getLocation());
		} else if (result.getType() == HitResult.Type.ENTITY && canPenetrateAnotherTarget()) {
			penetrationsUsed++;
			Vec3 motion = getDeltaMovement();
			// The 0.2 nudge moves the start of the next tick's collision trace past the entity
			// just hit.
			if (motion.lengthSqr() > 1.0E-8) setPos(position().add(motion.normalize().scale(0.2)));
			impactParticles(result.getLocation());
		} else {
			impactParticles(result.getLocation());
			discard();
		}
	}

	/**
	 * Left empty so the default block reaction does not run in addition to onHit.
	 */
	@Override
	protected void onHitBlock(BlockHitResult result) {
		// Block impacts are handled entirely in onHit.
	}

	/**
	 * Splash falls off linearly from 35 at the center to 0 at the radius. Distance is measured
	 * from each target's feet, so entities in the box corners are skipped. Example: radius 3 at
	 * distance 1.5 gives 17.5 before charge scaling. The owner is excluded.
	 */
	private void detonate(Vec3 center) {
		if (detonated || !(level() instanceof ServerLevel serverLevel)) return;
		detonated = true;
		Entity owner = getOwner();
		double radius = fullyCharged() ? 4.0 : 3.0;
		AABB bounds = new AABB(center, center).inflate(radius);
		for (LivingEntity target : serverLevel.getEntitiesOfClass(LivingEntity.class, bounds,
			target1 -> target1 != owner && target1.isAlive()
				&& NpcProfile.canNpcEffectHit(this, owner, target1))) {
			double distance = target.position().distanceTo(center);
			if (distance > radius) {
				continue;
			}
			float splash = (float) (35.0 * Math.max(0.0, 1.0 - distance / radius));
			if (splash > 0) {
				int previousInvulnerability = target.invulnerableTime;
				target.invulnerableTime = 0;
				if (target.hurt(damageSources().indirectMagic(this, owner),
					SpellDamageHelper.damage(owner, SpellCharge.damage(splash, chargeScale()),
						ModSpells.get("yanbao_dan")))) {
					target.igniteForSeconds(fullyCharged() ? 5F : 3F);
					if (fullyCharged()) {
						Vec3 away = target.getBoundingBox().getCenter().subtract(center);
						if (away.lengthSqr() > 1.0E-5) {
							away = away.normalize();
							target.push(away.x * 1.15, 0.28, away.z * 1.15);
						}
					}
				} else {
					target.invulnerableTime = previousInvulnerability;
				}
			}
		}
		ElementalTechniqueAreaEntity.damageFireSensitiveAreas(serverLevel, center, radius + 1.0, 30);
		// Ribbon scale is max(0.8, radius/3): 1.0 for radius 3, about 1.33 for radius 4.
		SpellRibbonPayload.send(serverLevel, "fire_burst", center, new Vec3(0, 0, 1),
			-1, 24, (float) Math.max(0.8, radius / 3.0));
		SpellImpactParticles.fireExplosion(serverLevel, center, radius);
		serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
			SoundSource.PLAYERS, 1.0F, 1.15F);
		discard();
	}

	/**
	 * YANBAO_DAN has no case here because detonate produces its own effects.
	 */
	private void impactParticles(Vec3 center) {
		if (!(level() instanceof ServerLevel serverLevel)) return;
		switch (kind()) {
			case JINFENG_ZHI, WANREN_CHUANXIN -> {
				serverLevel.sendParticles(ModParticles.METHOD_QI_METAL.get(), center.x, center.y, center.z,
					16, 0.18, 0.18, 0.18, 0.08);
				serverLevel.playSound(null, center.x, center.y, center.z, SoundEvents.TRIDENT_HIT_GROUND,
					SoundSource.PLAYERS, 0.7F, 1.8F);
			}
			case SHUIREN_LIANZHAN -> SpellImpactParticles.waterSlash(serverLevel, center, getDeltaMovement());
			case BINGZHUI_YU -> {
				serverLevel.sendParticles(ParticleTypes.SNOWFLAKE, center.x, center.y, center.z,
					22, 0.32, 0.28, 0.32, 0.09);
				SpellImpactParticles.shockRing(serverLevel, center.add(0, 0.06, 0),
					ModParticles.METHOD_QI_ICE.get(), 0.9, 18, 0.07);
			}
		}
	}

	/**
	 * Base values before charge scaling and SpellDamageHelper.
	 */
	private float baseDamage() {
		return switch (kind()) {
			case JINFENG_ZHI -> 28F;
			case WANREN_CHUANXIN -> 110F;
			case YANBAO_DAN -> 65F;
			case SHUIREN_LIANZHAN -> 12F;
			case BINGZHUI_YU -> 30F;
		};
	}

	// Kinds whose hits ignore the target's invulnerability frames.
	private boolean isIndependentMultiHit() {
		return kind() == Kind.WANREN_CHUANXIN || kind() == Kind.SHUIREN_LIANZHAN
			|| kind() == Kind.BINGZHUI_YU;
	}

	/**
	 * These ids look up the spell definition passed to SpellDamageHelper.
	 */
	public String spellId() {
		return switch (kind()) {
			case JINFENG_ZHI -> "jinfeng_zhi";
			case WANREN_CHUANXIN -> "wanren_chuanxin";
			case YANBAO_DAN -> "yanbao_dan";
			case SHUIREN_LIANZHAN -> "shuiren_lianzhan";
			case BINGZHUI_YU -> "bingzhui_yu";
		};
	}

	@Override
	public float defenseBypass() {
		return switch (kind()) {
			case JINFENG_ZHI -> fullyCharged() ? 0.20F : 0.10F;
			case WANREN_CHUANXIN -> fullyCharged() ? 0.25F : 0.15F;
			default -> 0F;
		};
	}

	@Override
	public float shieldDamageMultiplier() {
		// Uses the same 1.25 or 1.5 factors as the guarded bonus in onHitEntity.
		return kind() == Kind.JINFENG_ZHI ? (fullyCharged() ? 1.5F : 1.25F) : 1F;
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		// The kind is saved by ordinal, so reordering Kind changes which kind a saved projectile
		// loads as. hitEntities is not saved and starts empty after a reload.
		tag.putInt("TechniqueKind", kind().ordinal());
		tag.putInt("LaunchDelay", launchDelay);
		tag.putBoolean("Detonated", detonated);
		tag.putFloat("ChargeScale", chargeScale());
		tag.putInt("PenetrationsUsed", penetrationsUsed);
		if (targetId != null) tag.putUUID("Target", targetId);
		if (castId != null) tag.putUUID("Cast", castId);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// setKind also restores the model item. A missing ChargeScale defaults to 1, and negative
		// counters are clamped to 0.
		setKind(Kind.byId(tag.getInt("TechniqueKind")));
		launchDelay = Math.max(0, tag.getInt("LaunchDelay"));
		detonated = tag.getBoolean("Detonated");
		setChargeScale(tag.contains("ChargeScale") ? tag.getFloat("ChargeScale") : 1F);
		penetrationsUsed = Math.max(0, tag.getInt("PenetrationsUsed"));
		targetId = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
		castId = tag.hasUUID("Cast") ? tag.getUUID("Cast") : null;
	}

	public enum Kind {
		JINFENG_ZHI, WANREN_CHUANXIN, YANBAO_DAN, SHUIREN_LIANZHAN, BINGZHUI_YU;

		/**
		 * floorMod wraps any id into range: 7 gives YANBAO_DAN and -1 gives BINGZHUI_YU.
		 */
		static Kind byId(int id) {
			Kind[] values = values();
			return values[Math.floorMod(id, values.length)];
		}
	}

	/**
	 * Last target hit by a cast, the game time its mark expires, and how many of the cast's blades
	 * have landed.
	 */
	private record Mark(UUID targetId, long expiresAt, int hits) {}

	/**
	 * Living entities already damaged by this projectile; it is held only in memory.
	 */
	private final Set<UUID> hitEntities = new HashSet<>();
	private int penetrationsUsed;

	/**
	 * Only fully charged JINFENG_ZHI and SHUIREN_LIANZHAN may pass through, and only once.
	 */
	private boolean canPenetrateAnotherTarget() {
		return fullyCharged() && penetrationsUsed < 1
			&& (kind() == Kind.JINFENG_ZHI || kind() == Kind.SHUIREN_LIANZHAN);
	}
}
