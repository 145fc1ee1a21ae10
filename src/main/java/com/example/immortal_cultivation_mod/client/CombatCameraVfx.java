/*
 * Turns combat feedback into camera shake, field-of-view changes and screen overlays on the
 * client. Network effects arrive through accept and flame blasts through flameImpact, and both can
 * restart the shared IMPULSE timer and set the strength, lateral and massive fields. The tick
 * handler smooths the charge zoom and movement blur once per client tick. The camera, fov and
 * screen handlers read all of this state every frame, and screen hands the blur and distortion
 * amounts to CombatSceneEffects. All state is static and belongs to one ClientLevel; use() wipes
 * it whenever that level changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatFeedbackTiming;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class CombatCameraVfx {
	/**
	 * The level the static state belongs to, compared by identity both in use() and in active().
	 */
	private static ClientLevel world;
	/**
	 * The one impulse clock that both accept and flameImpact restart, and that camera, fov and
	 * screen sample for age and current value.
	 */
	private static final CombatFeedbackTiming IMPULSE = new CombatFeedbackTiming();
	/**
	 * Strength of the latest accepted impulse, capped at 1.
	 */
	private static float strength;
	/**
	 * Dot product of the hit direction with the viewer's sideways vector, between -1 and 1; it
	 * sets the sign and size of the yaw and roll shake.
	 */
	private static float lateral;
	/**
	 * Smoothed field-of-view reduction that moves toward 0 to 2.5 as the charge grows.
	 */
	private static float chargeZoom;
	/**
	 * Smoothed blur amount taken from player speed, between 0 and 0.45.
	 */
	private static float motion;
	/**
	 * Long.MIN_VALUE means no dash has started, and screen() then uses zero instead of a decayed
	 * value.
	 */
	private static long dashStart = Long.MIN_VALUE;
	private static long spatialStart = Long.MIN_VALUE;
	/**
	 * Set when the latest impulse should also draw the bright full-screen flash.
	 */
	private static boolean massive;

	private CombatCameraVfx() {
	}

	// Resets all camera state whenever the client switches to another level.
	private static void use(ClientLevel level) {
		// The identity check makes the call cheap on every entry point, because nothing is reset
		// while the level stays the same.
		if (world == level) return;
		world = level;
		IMPULSE.clear();
		motion = chargeZoom = lateral = strength = 0;
		spatialStart = dashStart = Long.MIN_VALUE;
		massive = false;
		CombatSceneEffects.release();
	}

	/**
	 * Applies one server combat effect: a local dash start only stamps dash timers, while hits
	 * start a camera impulse scaled by intensity and, for other entities, by distance.
	 */
	public static void accept(CombatFeedbackPayloads.Effect effect) {
		Minecraft minecraft = Minecraft.getInstance();
		use(minecraft.level);
		// Effects sent for another dimension are ignored.
		if (world == null || minecraft.player == null || !world.dimension().location().equals(effect.dimension()))
			return;
		long time = world.getGameTime();
		boolean local = effect.subjectId() == minecraft.player.getId();
		if (effect.kind() == CombatFeedbackPayloads.Kind.DASH_START && local) {
			dashStart = time;
			// Bit 32 of injuryFlags also starts the chromatic spatial overlay that screen() draws.
			if ((effect.injuryFlags() & 32) != 0) spatialStart = time;
			return;
		}
		// DASH_STOP changes nothing, so the dash overlay simply decays from dashStart.
		if (effect.kind() == CombatFeedbackPayloads.Kind.DASH_STOP) return;
		// Strong effects (intensity 0.8 or more) are felt over a falloff range of 24 instead of
		// 12.
		float distance = CombatFeedbackTiming.distanceWeight(minecraft.player.getEyePosition()
				.distanceTo(effect.position()), effect.intensity() >= .8F ? 24 : 12);
		if (!local && effect.intensity() < .45F) return;
		// Local effects ignore distance; for example, a remote hit of intensity 0.5 with a
		// distance weight of 0.3 gives 0.15.
		float value = (local ? 1 : distance) * effect.intensity();
		// If IMPULSE refuses the trigger at this game time, the running shake keeps its old
		// strength and direction.
		if (value < .025F || !IMPULSE.trigger(time)) return;
		// Looking straight up or down makes this cross product zero, so normalize gives NaN; the
		// isFinite check below resets lateral to 0 in that case.
		Vec3 side = minecraft.player.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
		lateral = (float) Mth.clamp(effect.direction().dot(side), -1, 1);
		if (!Float.isFinite(lateral)) lateral = 0;
		strength = Math.min(1, value);
		// A massive flash needs a strong effect that is also near enough, even when the effect is
		// local.
		massive = effect.intensity() >= .8F && distance > .1F;
	}

	/**
	 * Starts an impulse from an explosion at center. Distance is measured from 60% of the radius,
	 * and charge scales the value from 0.55 to 1. Example: radius 10 with the eye 16 blocks away
	 * gives a distance of 10 and a falloff range of 26.
	 */
	public static void flameImpact(Vec3 center, float radius, float charge) {
		Minecraft minecraft = Minecraft.getInstance();
		use(minecraft.level);
		if (world == null || minecraft.player == null || minecraft.player.isSpectator()) return;
		double distance = Math.max(0, minecraft.player.getEyePosition().distanceTo(center) - radius * .6);
		float value = CombatFeedbackTiming.distanceWeight(distance, radius + 16) * (.55F + .45F * charge);
		if (value < .025F || !IMPULSE.trigger(world.getGameTime())) return;
		Vec3 side = minecraft.player.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
		Vec3 direction = center.subtract(minecraft.player.getEyePosition());
		// A center at the eye would make normalize give NaN, so lateral falls back to 0.
		lateral = direction.lengthSqr() < 1.0E-3 ? 0 : (float) direction.normalize().dot(side);
		strength = Math.min(1, value);
		massive = value > .35F;
	}

	/**
	 * Each tick moves chargeZoom and motion 30% of the way to their targets; for example, a full
	 * charge takes chargeZoom from 0 to 0.75 and then to 1.275.
	 */
	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		use(minecraft.level);
		if (world == null || minecraft.player == null || minecraft.isPaused()) return;
		// Uses the larger of heavy-attack progress and preparedChargeScale() - 1 while a prepared
		// charge is active.
		float charge = Math.max(ClientData.heavyAttackChargeProgress(),
				ClientData.preparedCharging() ? ClientData.preparedChargeScale() - 1 : 0);
		chargeZoom += (Mth.clamp(charge, 0, 1) * 2.5F - chargeZoom) * .3F;
		float speed = (float) minecraft.player.getDeltaMovement().length();
		// Speeds up to 1.2 blocks per tick give no blur, and the 0.45 cap is reached at 2.325;
		// spectators always target 0.
		float target = minecraft.player.isSpectator() ? 0 : Mth.clamp((speed - 1.2F) / 2.5F, 0, .45F);
		motion += (target - motion) * .3F;
	}

	/**
	 * Effects apply only while the tracked level is current, no screen is open, and the camera is
	 * the player's own non-spectator view.
	 */
	private static boolean active(Minecraft minecraft) {
		return minecraft.level != null && world == minecraft.level && minecraft.player != null && !minecraft.isPaused()
				&& minecraft.screen == null && minecraft.getCameraEntity() == minecraft.player
				&& !minecraft.player.isSpectator();
	}

	/**
	 * Adds the realm pressure tilt every frame, then the impulse shake if one is running. Both are
	 * scaled by the damage-tilt option, so setting it to 0 turns them off.
	 */
	@SubscribeEvent
	public static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!active(minecraft)) return;
		float exposure = RealmPressureClient.pulseAt(minecraft.player.getEyePosition(), event.getPartialTick())
				* minecraft.options.damageTiltStrength().get().floatValue();
		event.setPitch(event.getPitch() + exposure * .28F);
		event.setRoll(event.getRoll() + exposure * .12F);
		double age = IMPULSE.age(world.getGameTime(), event.getPartialTick());
		float value = IMPULSE.value(world.getGameTime(), event.getPartialTick());
		if (value <= 0) return;
		float scaled = value * strength * minecraft.options.damageTiltStrength().get().floatValue();
		// A cosine of the impulse age drives pitch every time, while yaw and opposite-signed roll
		// follow lateral.
		float oscillation = (float) Math.cos(age * 2.5) * scaled;
		event.setPitch(event.getPitch() + oscillation * .95F);
		event.setYaw(event.getYaw() + oscillation * lateral * .55F);
		event.setRoll(event.getRoll() - oscillation * lateral * 1.25F);
	}

	/**
	 * The shake widens FOV by up to 1.7 times strength and the charge narrows it by up to 2.5,
	 * both scaled by the FOV-effect option; for example, 70 with a full charge and no shake gives
	 * 67.5, clamped to 25..150.
	 */
	@SubscribeEvent
	public static void fov(ViewportEvent.ComputeFov event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!active(minecraft) || !event.usedConfiguredFov()) return;
		float scale = minecraft.options.fovEffectScale().get().floatValue();
		float shake = IMPULSE.value(world.getGameTime(), event.getPartialTick()) * strength;
		event.setFOV(Mth.clamp(event.getFOV() + (shake * 1.7 - chargeZoom) * scale, 25, 150));
	}

	/**
	 * Draws scene distortion, the danger vignette and the impact flash under the GUI, all scaled
	 * by the screen-effect option.
	 */
	@SubscribeEvent
	public static void screen(RenderGuiEvent.Pre event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!active(minecraft) || minecraft.options.hideGui) return;
		float scale = minecraft.options.screenEffectScale().get().floatValue();
		if (scale <= 0) return;
		long time = world.getGameTime();
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Ages are game ticks plus the frame's partial tick, so the overlays fade smoothly between
		// ticks.
		float dash = dashStart == Long.MIN_VALUE ? 0
				: CombatFeedbackTiming.decay(time - dashStart + partial, 10);
		float space = spatialStart == Long.MIN_VALUE ? 0
				: CombatFeedbackTiming.decay(time - spatialStart + partial, 8);
		float danger = RealmPressureClient.exposure() * scale;
		// Dash blur at 80% competes with movement blur, and the larger one drives the speed
		// layers.
		CombatSceneEffects.draw(event.getGuiGraphics(), Math.max(dash * .8F, motion) * scale,
				danger, space * scale, time + partial);
		GuiGraphics graphics = event.getGuiGraphics();
		int width = graphics.guiWidth(), height = graphics.guiHeight();
		if (danger > .001F) {
			// Dark vignette that fades in from the screen edges.
			int depth = Math.max(10, Math.min(width, height) / 4);
			for (int i = 0; i < depth; i++) {
				float edge = 1 - i / (float) depth;
				int alpha = (int) (95 * danger * edge * edge);
				if (alpha == 0) continue;
				int color = alpha << 24 | 0x050810;
				// The top and bottom strips span the full ring width, and the side strips stop one
				// pixel short at each end so corners are not drawn twice.
				graphics.fill(i, i, width - i, i + 1, color);
				graphics.fill(i, height - i - 1, width - i, height - i, color);
				graphics.fill(i, i + 1, i + 1, height - i - 1, color);
				graphics.fill(width - i - 1, i + 1, width - i, height - i - 1, color);
			}
		}
		// The flash shows only for massive impulses and peaks at alpha 19 times strength and
		// scale.
		float flash = massive ? CombatFeedbackTiming.decay(IMPULSE.age(time, partial), 2) * strength * scale : 0;
		if (flash > .001F) graphics.fill(0, 0, width, height, ((int) (19 * flash)) << 24 | 0xFFEFD6);
	}
}
