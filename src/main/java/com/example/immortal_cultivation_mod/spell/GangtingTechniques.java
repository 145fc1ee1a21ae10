/*
 * Casts two spell techniques that require a particular active cultivation method: a fast piercing
 * lance and a slower orb that opens an area domain where it lands, or at the caster's feet when
 * cast while sneaking. cast checks canCast, clamps the charge, reads the caster's current momentum
 * and dispatches by id. Each projectile stores that momentum as a snapshot, and later hits and
 * domains read the snapshot rather than live momentum. Lance hits go through
 * hitPiercingProjectile, which may chain to a nearby enemy and, at top momentum, push enemies back
 * with a gust. Most particle helpers build a right/up frame around an axis, with fixed fallback
 * axes for zero or vertical directions.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GangtingTechniques {
	/**
	 * Holds normalized ids, so every lookup normalizes its input before checking membership.
	 */
	private static final Set<String> SPELLS = Set.of("leixiao_guanyun", "jiuxiao_fenglei_yu");

	private GangtingTechniques() {
	}

	public static boolean isTechnique(String spellId) {
		return SPELLS.contains(ModSpells.normalizeId(spellId));
	}

	public static boolean isPiercingProjectile(String spellId) {
		return "leixiao_guanyun".equals(ModSpells.normalizeId(spellId));
	}

	/**
	 * Unknown ids are refused without a message, while a known technique cast under the wrong
	 * cultivation method shows the refusal in the action bar (overlay flag true).
	 */
	public static boolean canCast(ServerPlayer player, String spellId) {
		String id = ModSpells.normalizeId(spellId);
		if (!SPELLS.contains(id)) {
			return false;
		}
		ModAttachments.CultivationData data = ModAttachments.getData(player);
		if (!CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())) {
			player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.gangting_wrong_method"), true);
			return false;
		}
		return true;
	}

	/**
	 * Momentum is read before dispatch so the projectile or domain gets its value from before any
	 * cost. Only the domain technique costs 35 momentum here, and it is taken only after a
	 * successful spawn, so a failed cast costs nothing.
	 */
	public static boolean cast(ServerPlayer player, String spellId, float chargeScale, Consumer<Entity> projectileHook) {
		String id = ModSpells.normalizeId(spellId);
		if (!canCast(player, id)) {
			return false;
		}
		float charge = SpellCharge.clamp(chargeScale);
		float momentum = GangtingXiaokongLu.momentum(player);
		boolean cast = switch (id) {
			case "leixiao_guanyun" -> castLeixiao(player, charge, momentum, projectileHook);
			case "jiuxiao_fenglei_yu" -> castDomain(player, charge, momentum, projectileHook);
			default -> false;
		};
		if (!cast) {
			return false;
		}
		if ("jiuxiao_fenglei_yu".equals(id)) {
			GangtingXiaokongLu.consumeMomentum(player, 35.0F);
		}
		return true;
	}

	/**
	 * Spawns the lance 0.75 blocks ahead of the eyes with zero inaccuracy, at speed 4.2 on full
	 * charge or 3.55 otherwise. The hook sees the entity before addFreshEntity, and the method's
	 * result is whether the level accepted it.
	 */
	private static boolean castLeixiao(ServerPlayer player, float charge, float momentum, Consumer<Entity> projectileHook) {
		ServerLevel level = player.serverLevel();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 start = player.getEyePosition().add(look.scale(0.75));
		SpellTriggerProjectileEntity lance = new SpellTriggerProjectileEntity(level, player, "leixiao_guanyun", charge);
		lance.setMomentumSnapshot(momentum);
		lance.setPos(start.x, start.y, start.z);
		lance.shoot(look.x, look.y, look.z, SpellCharge.isFull(charge) ? 4.2F : 3.55F, 0.0F);
		projectileHook.accept(lance);
		emitCastingCorridor(level, start, look, 0.58D, momentum);
		level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0F, 1.75F);
		return level.addFreshEntity(lance);
	}

	/**
	 * Sneaking skips the projectile and the hook entirely and places the domain at once at the
	 * caster's position. Otherwise a slow orb (speed 1.8) carries charge and momentum until
	 * activateTriggeredSpell opens the domain.
	 */
	private static boolean castDomain(ServerPlayer player, float charge, float momentum,
			Consumer<Entity> projectileHook) {
		if (player.isShiftKeyDown()) {
			return spawnDomain(player.serverLevel(), player, player.position(), charge, momentum);
		}
		ServerLevel level = player.serverLevel();
		Vec3 look = player.getLookAngle().normalize();
		Vec3 start = player.getEyePosition().add(look.scale(0.72));
		SpellTriggerProjectileEntity ball = new SpellTriggerProjectileEntity(level, player, "jiuxiao_fenglei_yu", charge);
		ball.setMomentumSnapshot(momentum);
		ball.setPos(start.x, start.y, start.z);
		ball.shoot(look.x, look.y, look.z, 1.8F, 0.0F);
		projectileHook.accept(ball);
		emitDomainCasting(level, start, look, momentum);
		level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.85F, 1.45F);
		return level.addFreshEntity(ball);
	}

	/**
	 * Only the domain spell reacts to a trigger; the lance id is ignored. A struck target's feet
	 * position wins over the raw impact point, so the domain centres on the victim.
	 */
	public static void activateTriggeredSpell(ServerLevel level, LivingEntity caster, String spellId, Vec3 impact,
			LivingEntity hitTarget, float chargeScale, float momentum) {
		String id = ModSpells.normalizeId(spellId);
		if ("jiuxiao_fenglei_yu".equals(id)) {
			Vec3 center = hitTarget == null ? impact : hitTarget.position();
			spawnDomain(level, caster, center, chargeScale, momentum);
		}
	}

	/**
	 * ElementalTechniqueAreaEntity.create may return null, which makes the cast fail. The burst
	 * particles are sent before addFreshEntity, so they appear even if the level rejects the
	 * entity.
	 */
	private static boolean spawnDomain(ServerLevel level, LivingEntity caster, Vec3 center, float chargeScale, float momentum) {
		ElementalTechniqueAreaEntity domain = ElementalTechniqueAreaEntity.create(level, caster,
				ElementalTechniqueAreaEntity.Kind.JIUXIAO_FENGLEI_YU, center, caster.getLookAngle(), null, chargeScale);
		if (domain == null) {
			return false;
		}
		domain.setMomentumSnapshot(momentum);
		SpellImpactParticles.shockRing(level, center.add(0.0D, 0.12D, 0.0D), ModParticles.METHOD_QI_WIND.get(), 0.85D, 38, 0.24D);
		level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(), center.x, center.y + 1.0D, center.z, 35, 1.2D, 1.0D, 1.2D, 0.1D);
		return level.addFreshEntity(domain);
	}

	/**
	 * Returns early for non-technique ids and for client-side levels, since sendParticles needs a
	 * ServerLevel. The arms sit evenly around the flight axis and rotate 0.58 rad per tick of the
	 * projectile's age: the lance draws 3 arms 120 degrees apart at radius 0.24, the domain orb 6
	 * arms 60 degrees apart at 0.48, alternating wind and thunder particles by index.
	 */
	public static void tickTriggerProjectile(SpellTriggerProjectileEntity projectile) {
		String id = projectile.spellId();
		if (!isTechnique(id) || !(projectile.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 motion = projectile.getDeltaMovement();
		// A stalled projectile has no direction, so +Z stands in to keep the frame defined.
		Vec3 direction = motion.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : motion.normalize();
		Vec3 right = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
		// Flying straight up or down makes the cross product with world up zero, so +X becomes the
		// right vector.
		right = right.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
		Vec3 up = right.cross(direction).normalize();
		int arms = "leixiao_guanyun".equals(id) ? 3 : 6;
		double radius = "leixiao_guanyun".equals(id) ? 0.24D : 0.48D;
		double phase = projectile.tickCount * 0.58D;
		for (int i = 0; i < arms; i++) {
			double angle = phase + Math.PI * 2.0D * i / arms;
			Vec3 point = projectile.position().add(right.scale(Math.cos(angle) * radius))
					.add(up.scale(Math.sin(angle) * radius));
			level.sendParticles(i % 2 == 0 ? ModParticles.METHOD_QI_WIND.get() : ModParticles.METHOD_QI_THUNDER.get(),
					point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		}
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, projectile.getX(), projectile.getY(), projectile.getZ(),
				projectile.momentumSnapshot() >= 75.0F ? 3 : 1, 0.08D, 0.08D, 0.08D, 0.035D);
		// Only the domain orb adds a gust puff, once every third tick of age.
		if ("jiuxiao_fenglei_yu".equals(id) && projectile.tickCount % 3 == 0) {
			level.sendParticles(ParticleTypes.GUST, projectile.getX(), projectile.getY(), projectile.getZ(),
					1, 0.1D, 0.1D, 0.1D, 0.0D);
		}
	}

	/**
	 * Damage falls by a factor of 0.82 for each target already pierced: index 0 gives base 520,
	 * index 1 gives 426.4, index 2 about 349.7, before charge and momentum scaling. If hurt
	 * reports no damage, the slow, daze, particles, branch, gust and sound are all skipped.
	 */
	public static void hitPiercingProjectile(ServerLevel level, LivingEntity caster, SpellTriggerProjectileEntity projectile,
			LivingEntity target, int penetrationIndex) {
		float base = 520.0F * (float) Math.pow(0.82D, penetrationIndex);
		float adjusted = damageWithSnapshot(caster, base, "leixiao_guanyun", projectile.chargeScale(),
				projectile.momentumSnapshot());
		if (!target.hurt(level.damageSources().indirectMagic(projectile, caster), adjusted)) {
			return;
		}
		// Slowness amplifier 1 for 20 ticks, and the daze effect for 8 ticks.
		target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 1, false, true, true));
		target.addEffect(new MobEffectInstance(ModEffects.DAZE, 8, 0, false, true, true));
		Vec3 center = target.getBoundingBox().getCenter();
		level.sendParticles(ModParticles.METHOD_QI_THUNDER.get(), center.x, center.y, center.z, 22,
				0.32D, target.getBbHeight() * 0.36D, 0.32D, 0.14D);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 18,
				0.30D, target.getBbHeight() * 0.34D, 0.30D, 0.16D);
		level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		level.sendParticles(ParticleTypes.SMOKE, center.x, center.y, center.z, 10,
				target.getBbWidth() * 0.22D, target.getBbHeight() * 0.30D, target.getBbWidth() * 0.22D, 0.015D);
		emitAxisRing(level, center, projectile.getDeltaMovement(), 0.95D, 30, ModParticles.METHOD_QI_WIND.get(), 0.09D);
		maybeBranch(level, caster, target, projectile, adjusted);
		// At a snapshot of 100 or more every successful hit also releases a 3.2-radius gust
		// dealing 40 damage.
		if (projectile.momentumSnapshot() >= 100.0F) {
			thunderGust(level, caster, center, 3.2D, 0.34D, 40.0F);
		}
		level.playSound(null, target.blockPosition(), SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 0.9F, 1.7F);
	}

	/**
	 * The branch chance comes from the snapshot: below 50 never, 50 to 74 at 30%, 75 to 99 at 65%,
	 * and 100 or more always, since nextFloat is below 1 and can never exceed a chance of 1.0. The
	 * branch deals 55% of the hit's adjusted damage to the nearest living enemy within 5 blocks of
	 * the struck target's box, excluding the caster and the struck target.
	 */
	private static void maybeBranch(ServerLevel level, LivingEntity caster, LivingEntity struck,
			SpellTriggerProjectileEntity projectile, float damage) {
		float momentum = projectile.momentumSnapshot();
		if (momentum < 50.0F) {
			return;
		}
		float chance = momentum >= 100.0F ? 1.0F : momentum >= 75.0F ? 0.65F : 0.30F;
		if (level.random.nextFloat() > chance) {
			return;
		}
		// Candidates whose path from the struck target would be stopped by a forcefield at the
		// branch damage are dropped before picking the nearest.
		List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, struck.getBoundingBox().inflate(5.0D),
				target -> target != caster && target != struck && target.isAlive()
						&& NpcProfile.isCombatEnemy(caster, target)
						&& !ForcefieldCenterBehavior.interceptAttackPath(caster, struck.getBoundingBox().getCenter(),
								target.getBoundingBox().getCenter(), damage * 0.55F));
		LivingEntity branch = candidates.stream()
				.min(Comparator.comparingDouble(struck::distanceToSqr))
				.orElse(null);
		if (branch == null) {
			return;
		}
		// The result of this hurt call is not checked, so the spiral and lines are drawn even when
		// the branch takes no damage.
		branch.hurt(level.damageSources().indirectMagic(projectile, caster), damage * 0.55F);
		emitWindSpiral(level, struck.getBoundingBox().getCenter(), branch.getBoundingBox().getCenter());
		ElementalSpellVfx.line(level, struck.getBoundingBox().getCenter(), branch.getBoundingBox().getCenter(),
				ParticleTypes.ELECTRIC_SPARK, 0.18D);
		ElementalSpellVfx.line(level, struck.getBoundingBox().getCenter(), branch.getBoundingBox().getCenter(),
				ModParticles.METHOD_QI_THUNDER.get(), 0.28D);
	}

	/**
	 * Caps how many targets one lance may pass through: 4 below 75 momentum, 5 from 75, 6 from
	 * 100.
	 */
	public static int maximumPiercedTargets(float momentum) {
		return momentum >= 100.0F ? 6 : momentum >= 75.0F ? 5 : 4;
	}

	/**
	 * The domain spell uses base 650; any other id, the lance included, uses 520, and both are
	 * scaled by charge.
	 */
	public static float triggerBarrierDamage(String spellId, float chargeScale) {
		float base = "jiuxiao_fenglei_yu".equals(ModSpells.normalizeId(spellId)) ? 650.0F : 520.0F;
		return SpellCharge.damage(base, chargeScale);
	}

	/**
	 * Charge scaling comes first, then SpellDamageHelper, then the snapshot tier (x1.25 at 100+,
	 * x1.15 at 75+). The caster's live thunder multiplier divides the result but is floored at 1,
	 * so a value below 1 never raises damage. Example: 600 after helpers, snapshot 100 gives 750,
	 * a live multiplier of 1.5 gives 500.
	 */
	public static float damageWithSnapshot(LivingEntity caster, float base, String spellId, float chargeScale,
			float momentumSnapshot) {
		float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(base, chargeScale), ModSpells.get(spellId));
		float liveMultiplier = GangtingXiaokongLu.thunderPowerMultiplier(caster);
		float snapshotMultiplier = momentumSnapshot >= 100.0F ? 1.25F : momentumSnapshot >= 75.0F ? 1.15F : 1.0F;
		return damage * snapshotMultiplier / Math.max(1.0F, liveMultiplier);
	}

	/**
	 * Hits every combat enemy inside an axis-aligned cube reaching radius blocks from the centre,
	 * so corners reach farther than the radius. Enemies behind a forcefield are skipped
	 * completely; a damage of zero or less still pushes but does not hurt. The caster is both the
	 * direct and the causing source.
	 */
	public static void thunderGust(ServerLevel level, LivingEntity caster, Vec3 center, double radius, double strength,
			float damage) {
		SpellImpactParticles.shockRing(level, center.add(0.0D, 0.10D, 0.0D), ModParticles.METHOD_QI_WIND.get(), 0.65D, 34, 0.30D);
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
				candidate -> candidate != caster && NpcProfile.isCombatEnemy(caster, candidate))) {
			if (ForcefieldCenterBehavior.interceptAttackPath(caster, center, target.getBoundingBox().getCenter(), damage)) {
				continue;
			}
			if (damage > 0.0F) {
				CombatFeedbackEvents.hurtWithFlags(target, level.damageSources().indirectMagic(caster, caster), damage, 8);
			}
			Vec3 away = target.position().subtract(center);
			// A target standing exactly on the centre has no outward direction, so it is pushed
			// along +Z.
			if (away.lengthSqr() < 1.0E-5D) {
				away = new Vec3(0.0D, 0.0D, 1.0D);
			}
			away = away.normalize();
			// Push is horizontal at the given strength with a fixed 0.18 lift, and hurtMarked
			// makes the server send the changed velocity to clients.
			target.push(away.x * strength, 0.18D, away.z * strength);
			target.hurtMarked = true;
		}
	}

	/**
	 * Draws 8 rings along the cast axis at the listed distances, reaching 20.5 blocks ahead. The
	 * first three rings use 22 points and the rest 16, each ring is turned a further 0.42 rad, and
	 * every third point by (i + ring) is thunder.
	 */
	private static void emitCastingCorridor(ServerLevel level, Vec3 center, Vec3 axis, double radius, float momentum) {
		axis = axis.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : axis.normalize();
		Vec3 right = axis.cross(new Vec3(0.0D, 1.0D, 0.0D));
		right = right.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
		Vec3 up = right.cross(axis).normalize();
		double[] corridor = {0.35D, 1.5D, 3.1D, 5.3D, 8.2D, 11.8D, 16.0D, 20.5D};
		for (int ring = 0; ring < corridor.length; ring++) {
			Vec3 ringCenter = center.add(axis.scale(corridor[ring]));
			int points = ring < 3 ? 22 : 16;
			// Radius grows with ring index: with radius 0.58, ring 0 is 0.58 x 0.52 = 0.30 and
			// ring 7 is 0.58 x 0.905 = 0.52.
			double ringRadius = radius * (0.52D + ring * 0.055D);
			for (int i = 0; i < points; i++) {
				double angle = Math.PI * 2.0D * i / points + ring * 0.42D;
				Vec3 point = ringCenter.add(right.scale(Math.cos(angle) * ringRadius))
						.add(up.scale(Math.sin(angle) * ringRadius));
				level.sendParticles((i + ring) % 3 == 0 ? ModParticles.METHOD_QI_THUNDER.get() : ModParticles.METHOD_QI_WIND.get(),
						point.x, point.y, point.z, 1,
						-right.x * Math.cos(angle) * 0.035D - up.x * Math.sin(angle) * 0.035D,
						-right.y * Math.cos(angle) * 0.035D - up.y * Math.sin(angle) * 0.035D,
						-right.z * Math.cos(angle) * 0.035D - up.z * Math.sin(angle) * 0.035D,
						0.0D);
			}
		}
		// Spark count is 8 plus momentum/10 rounded, clamped to 8..18: momentum 35 gives 12, and
		// 100 or more gives 18.
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z,
				Mth.clamp(8 + Math.round(momentum / 10.0F), 8, 18), radius * 0.55D, radius * 0.55D, radius * 0.55D, 0.12D);
	}

	/**
	 * Three rings step 0.22 blocks forward with radii 0.42, 0.62 and 0.82; only the middle ring
	 * uses thunder particles. Sparks are 6 plus momentum/15 rounded, clamped to 6..14: momentum 60
	 * gives 10.
	 */
	private static void emitDomainCasting(ServerLevel level, Vec3 center, Vec3 axis, float momentum) {
		for (int ring = 0; ring < 3; ring++) {
			emitAxisRing(level, center.add(axis.normalize().scale(ring * 0.22D)), axis, 0.42D + ring * 0.20D, 24,
					ring == 1 ? ModParticles.METHOD_QI_THUNDER.get() : ModParticles.METHOD_QI_WIND.get(), 0.025D);
		}
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z,
				Mth.clamp(6 + Math.round(momentum / 15.0F), 6, 14), 0.44D, 0.44D, 0.44D, 0.09D);
	}

	/**
	 * Four wind rings widen from 0.45 to 1.29 in steps of 0.28. The axis is not normalized here,
	 * so ring spacing scales with the length of the vector passed in. Momentum of 75 or more
	 * raises the spark burst from 18 to 28.
	 */
	public static void finishLeixiao(ServerLevel level, Vec3 center, Vec3 axis, float momentum) {
		for (int ring = 0; ring < 4; ring++) {
			emitAxisRing(level, center.add(axis.scale(ring * 0.14D)), axis, 0.45D + ring * 0.28D, 26,
					ModParticles.METHOD_QI_WIND.get(), 0.10D + ring * 0.025D);
		}
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z,
				momentum >= 75.0F ? 28 : 18, 0.42D, 0.42D, 0.42D, 0.14D);
		level.playSound(null, BlockPos.containing(center), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 1.15F, 1.55F);
	}

	/**
	 * Places points evenly around a circle perpendicular to the axis, using the same zero-axis and
	 * vertical-axis fallbacks as the other frame builders.
	 */
	private static void emitAxisRing(ServerLevel level, Vec3 center, Vec3 axis, double radius, int points,
			ParticleOptions particle, double outwardSpeed) {
		Vec3 direction = axis.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : axis.normalize();
		Vec3 right = direction.cross(new Vec3(0.0D, 1.0D, 0.0D));
		right = right.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
		Vec3 up = right.cross(direction).normalize();
		for (int i = 0; i < points; i++) {
			double angle = Math.PI * 2.0D * i / points;
			Vec3 radial = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
			Vec3 point = center.add(radial.scale(radius));
			level.sendParticles(particle, point.x, point.y, point.z, 1,
					radial.x * outwardSpeed, radial.y * outwardSpeed, radial.z * outwardSpeed, 0.0D);
		}
	}

	/**
	 * Draws a 2.5-turn spiral from start to end whose radius shrinks from 0.18 to 0.081. It uses
	 * one sample per 0.18 blocks with at least 12: a 3-block line gives ceil(16.7) = 17 samples,
	 * so 18 points including both ends. Nearly coincident endpoints draw nothing.
	 */
	private static void emitWindSpiral(ServerLevel level, Vec3 start, Vec3 end) {
		Vec3 line = end.subtract(start);
		double length = line.length();
		if (length < 0.0001D) {
			return;
		}
		Vec3 axis = line.normalize();
		Vec3 right = axis.cross(new Vec3(0.0D, 1.0D, 0.0D));
		right = right.lengthSqr() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
		Vec3 up = right.cross(axis).normalize();
		int samples = Math.max(12, (int) Math.ceil(length / 0.18D));
		for (int i = 0; i <= samples; i++) {
			double t = i / (double) samples;
			double angle = t * Math.PI * 5.0D;
			double radius = 0.18D * (1.0D - t * 0.55D);
			Vec3 point = start.add(line.scale(t)).add(right.scale(Math.cos(angle) * radius))
					.add(up.scale(Math.sin(angle) * radius));
			level.sendParticles(ModParticles.METHOD_QI_WIND.get(), point.x, point.y, point.z,
					1, 0.0D, 0.0D, 0.0D, 0.0D);
		}
	}
}
