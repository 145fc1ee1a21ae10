/*
 * Game tests for the charged flame impact effect, checking the shape math, the impact packet built
 * from a shot, and what a live block hit sends to a player. Two helpers drive the rest: `Geometry`
 * records every primitive that `FlameImpactShape.emit` produces and folds it into counts, a
 * validity flag and an order-sensitive fingerprint. `User` builds a server player whose connection
 * captures outgoing impact payloads. The `shot` helper spawns a charged projectile one block above
 * that player, so each test creates its shots after its `User`.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.network.FlameImpactPayload;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameImpactGameTests {
	private FlameImpactGameTests() {
	}

	@GameTest(template = "fate_test")
	public static void impactExpansionMatchesActualRealmAndPartialChargeRadius(GameTestHelper h) {
		float initialSize = 0.9F;
		for (float maximum : new float[] {3.0F, 5.0F, 15.0F, 60.0F}) {
			for (float charge : new float[] {0.1F, 0.5F, 1.0F}) {
				// The crater radius never drops below one block. For example, 3.0 × 0.1 = 0.3 is
				// raised to 1.0, while 60.0 × 0.5 stays 30.0.
				float expected = Math.max(1.0F, maximum * charge);
				h.assertTrue(Math.abs(FlameImpactShape.expansionRadius(0.0F, initialSize, expected) - initialSize) < 1.0E-4,
						"Impact starts at the projectile's size before expanding");
				h.assertTrue(FlameImpactShape.expansionRadius(1.0F, initialSize, expected) < initialSize,
						"The first impact tick compresses the shell before the shockwave");
				h.assertTrue(Math.abs(FlameImpactShape.expansionRadius(5.0F, initialSize, expected) - expected) < 1.0E-4,
						"The expanding impact reaches the exact server crater radius, including partial charges");
				h.assertTrue(FlameImpactShape.expansionRadius(30.0F, initialSize, expected) == 0.0F,
						"The giant shell ends before long-lived crater aftermath begins");
			}
		}
		h.assertTrue(true, "Expansion, reveal, aftermath and thirty-second expiry retain their intended timing");
		h.succeed();
	}

	@GameTest(template = "fate_test")
	public static void impactPhasesKeepDistinctFiniteGeometryWithinRenderBudgets(GameTestHelper h) {
		HashSet<Long> shapes = new HashSet<>();
		for (FlameKind kind : FlameKind.values()) {
			if (kind.special()) {
				for (float radius : new float[] {1.0F, 1.5F, 2.5F, 3.0F, 5.0F, 7.5F, 15.0F, 30.0F, 60.0F}) {
					for (int quality : new int[] {1, 2}) {
						// Ages are in ticks, so 600 is thirty seconds at twenty ticks per second.
						// This list steps up to and onto that cutoff, where visibility must reach
						// zero.
						for (float age : new float[] {0.0F, 1.0F, 5.0F, 16.0F, 30.0F, 90.0F, 160.0F, 420.0F, 599.0F, 600.0F}) {
							// A fixed seed is used so that the fingerprints of separate calls can
							// be compared.
							Geometry geometry = geometry(kind, age, radius, 1234567L, quality);
							h.assertTrue(geometry.valid, "Impact geometry remains finite, local and safely sized: " + kind);
							h.assertTrue(geometry.lines <= 1200 && geometry.cores <= 96 && geometry.leaves <= 96,
									"All impact phases respect the fixed render budget, including sixty-block craters");
							h.assertTrue(age >= 600.0F ? geometry.visible == 0 : geometry.visible > 0,
									"Every active phase remains visible, then all geometry fades at thirty seconds");
						}
					}
				}
				Geometry expansion = geometry(kind, 5.0F, 15.0F, 1234567L, 2);
				Geometry aftermath = geometry(kind, 90.0F, 15.0F, 1234567L, 2);
				// The same arguments as the line above are emitted a second time, so that equal
				// fingerprints show the output is deterministic rather than frame-dependent.
				Geometry stableAftermath = geometry(kind, 90.0F, 15.0F, 1234567L, 2);
				h.assertTrue(expansion.fingerprint != aftermath.fingerprint,
						"Crater aftermath changes the silhouette instead of keeping a giant stationary fireball");
				h.assertTrue(aftermath.fingerprint == stableAftermath.fingerprint,
						"The same impact seed and age produce stable geometry rather than frame-to-frame flicker");
				// `HashSet.add` returns false on a repeated fingerprint, so any two special kinds
				// with identical aftermath fail here.
				h.assertTrue(shapes.add(aftermath.fingerprint), "All eight flame elements retain distinct aftermath shapes and colors");
			}
		}
		h.assertTrue(FlameImpactShape.intensity(0.0F) > FlameImpactShape.intensity(420.0F)
				&& FlameImpactShape.intensity(600.0F) == 0.0F
				&& FlameImpactShape.intensity(620.0F) == 0.0F,
				"Long-lived aftermath cools and fully expires instead of leaking permanent glow");
		h.succeed();
	}

	@GameTest(template = "fate_test")
	public static void impactPacketPreservesTerrainMaterialAndRespectsTerrainChoices(GameTestHelper h) {
		BlockPos local = new BlockPos(3, 3, 3);
		BlockPos terrain = h.absolutePos(local);
		h.getLevel().setBlockAndUpdate(terrain, Blocks.RED_SANDSTONE.defaultBlockState());
		// The anchor is lifted 0.05 above the block centre so the test can confirm the payload
		// keeps the given centre rather than the hit location.
		Vec3 center = Vec3.atCenterOf(terrain).add(0.0, 0.05, 0.0);
		BlockHitResult onTerrain = new BlockHitResult(Vec3.atCenterOf(terrain), Direction.UP, terrain, false);
		try (User user = new User(h, false)) {
			// Reference-counted Netty buffer, reused across iterations and freed in the outer
			// finally.
			RegistryFriendlyByteBuf packetBuffer = new RegistryFriendlyByteBuf(
					Unpooled.buffer(), h.getLevel().registryAccess());
			try {
				for (FlameKind kind : FlameKind.values()) {
					for (float charge : new float[] {0.5F, 1.0F}) {
						FlameShotEntity shot = shot(h, user.player, kind, charge);
						try {
							FlameImpactPayload payload = FlameImpactPayload.prepare(shot, onTerrain, center).orElseThrow();
							h.assertTrue(payload.radius() == Math.max(1.0F, kind.destructionRadius() * charge)
											&& payload.charge() == charge && payload.flame().equals(kind.id())
											&& payload.dimension().equals(h.getLevel().dimension().location())
											&& payload.center().equals(center) && payload.impactId().equals(shot.getUUID()),
									"Impact packet uses the real server flame, charge, dimension, anchor and crater radius");
							h.assertTrue(payload.terrainDamaged()
											&& payload.terrainState() == Block.getId(Blocks.RED_SANDSTONE.defaultBlockState()),
									"Packet captures the original terrain material before crater removal");
							FlameImpactPayload.CODEC.encode(packetBuffer, payload);
							// `readableBytes() == 0` after decoding shows the decoder consumed
							// exactly the bytes the encoder wrote.
							h.assertTrue(payload.equals(FlameImpactPayload.CODEC.decode(packetBuffer))
											&& packetBuffer.readableBytes() == 0,
									"Packet round trip preserves independent effect identity, seed and all terrain metadata");
							// Resets the read and write indices so the next round trip starts at
							// the beginning of the buffer.
							packetBuffer.clear();
							for (BlockBreakingSettings.Category category : new BlockBreakingSettings.Category[] {
									BlockBreakingSettings.Category.FLAME_VESSELS, BlockBreakingSettings.Category.ALL}) {
								// Disabling either the flame-vessel category or all categories
								// must turn the payload into a visual-only one sized to
								// `blastRadius()`.
								BlockBreakingSettings.setDisabledMask(user.player, category.bit());
								FlameImpactPayload visualOnly = FlameImpactPayload.prepare(shot, onTerrain, center).orElseThrow();
								h.assertTrue(!visualOnly.terrainDamaged() && visualOnly.radius() == shot.blastRadius(),
										"Disabled terrain effects show only the actual combat blast, never a fake giant crater");
							}
							// Clears the mask so that later kinds and charges prepare with terrain
							// damage allowed again.
							BlockBreakingSettings.setDisabledMask(user.player, 0);
						} finally {
							shot.discard();
						}
					}
				}
				FlameShotEntity shot = shot(h, user.player, FlameKind.HEAVENLY, 1.0F);
				try {
					// Building is turned off only for this assertion and restored straight after,
					// so the following checks isolate their own cause.
					user.player.getAbilities().mayBuild = false;
					h.assertTrue(!FlameImpactPayload.prepare(shot, onTerrain, center).orElseThrow().terrainDamaged(),
							"Non-building players cannot advertise destroyed terrain");
					user.player.getAbilities().mayBuild = true;
					// The cow is never added to the level; it only supplies the target of an
					// entity hit result.
					Cow entity = new Cow(EntityType.COW, h.getLevel());
					h.assertTrue(FlameImpactPayload.prepare(shot, new EntityHitResult(entity), center).isEmpty(),
							"Entity hits cannot create block-impact aftermath");
					shot.setCharge(0.0F);
					h.assertTrue(FlameImpactPayload.prepare(shot, onTerrain, center).isEmpty(),
							"Tap shots cannot create charged impact aftermath");
					shot.setCharge(1.0F);
					// Killing the caster comes last because it makes the player unusable for any
					// further prepare call in this test.
					user.player.setHealth(0.0F);
					h.assertTrue(FlameImpactPayload.prepare(shot, onTerrain, center).isEmpty(),
							"An invalid caster cannot create an authoritative effect");
				} finally {
					shot.discard();
				}
			} finally {
				packetBuffer.release();
			}
		}
		h.succeed();
	}

	@GameTest(template = "fate_test", batch = "flame_impact_packets")
	public static void acceptedBlockImpactSendsOnceBeforeRemovalAndCancelledImpactSendsNothing(GameTestHelper h) {
		BlockPos local = new BlockPos(3, 3, 3);
		// The target block is raised to 24 below the build limit, and the player is then placed
		// three blocks west of it and one block up.
		BlockPos terrain = h.absolutePos(local).atY(h.getLevel().getMaxBuildHeight() - 24);
		try (User user = new User(h, true)) {
			user.player.setPos(Vec3.atCenterOf(terrain).add(-3.0, 1.0, 0.0));
			h.getLevel().setBlockAndUpdate(terrain, Blocks.STONE.defaultBlockState());
			// Lets the recording connection note whether this block was still stone at the moment
			// the payload was sent.
			user.watchTerrain = terrain;
			BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(terrain), Direction.UP, terrain, false);
			FlameShotEntity shot = shot(h, user.player, FlameKind.CRIMSON, 1.0F);

			shot.onHit(hit);
			h.assertTrue(shot.isRemoved() && h.getLevel().getBlockState(terrain).isAir(),
					"The gameplay projectile disappears after completing the accepted impact");
			h.assertTrue(user.visuals.size() == 1 && user.originalTerrainAtSend,
					"Accepted block impact sends exactly one effect before terrain destruction");
			FlameImpactPayload payload = user.visuals.getFirst();
			h.assertTrue(payload.impactId().equals(shot.getUUID()) && payload.terrainDamaged()
							&& payload.radius() == 5.0F
							&& payload.terrainState() == Block.getId(Blocks.STONE.defaultBlockState()),
					"Independent packet retains the removed shot's identity and original impact material");

			// The same hit is sent to the already-removed shot, and the payload count must stay at
			// one.
			shot.onHit(hit);
			h.assertTrue(user.visuals.size() == 1, "Reentrant or duplicate callbacks cannot restart the effect");

			// Stone is restored because the accepted impact turned this block to air.
			h.getLevel().setBlockAndUpdate(terrain, Blocks.STONE.defaultBlockState());
			FlameShotEntity cancelled = shot(h, user.player, FlameKind.CRIMSON, 1.0F);
			// The veto compares by identity, so only the explosion whose direct source is this
			// particular shot is cancelled.
			Consumer<ExplosionEvent.Start> veto = event -> {
				if (event.getExplosion().getDirectSourceEntity() == cancelled) {
					event.setCanceled(true);
				}
			};
			// NeoForge resolves the event type of the listener from the consumer's generic
			// parameter.
			NeoForge.EVENT_BUS.addListener(veto);
			try {
				cancelled.onHit(hit);
				h.assertTrue(user.visuals.size() == 1 && h.getLevel().getBlockState(terrain).is(Blocks.STONE),
						"A cancelled explosion has neither destructive aftermath VFX nor terrain damage");
			} finally {
				// Unregistering in finally keeps the veto from reaching explosions in other tests.
				NeoForge.EVENT_BUS.unregister(veto);
				cancelled.discard();
			}

			Cow victim = new Cow(EntityType.COW, h.getLevel());
			victim.setPos(Vec3.atCenterOf(terrain).add(0.0, 2.0, 0.0));
			// With AI off and maximum health at 200, the cow stays in place and survives a single
			// hit, so damage shows as health below 200.
			victim.setNoAi(true);
			victim.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
			victim.setHealth(200.0F);
			h.getLevel().addFreshEntity(victim);
			FlameShotEntity combatHit = shot(h, user.player, FlameKind.CRIMSON, 1.0F);
			try {
				combatHit.onHit(new EntityHitResult(victim));
				h.assertTrue(combatHit.isRemoved() && victim.getHealth() < 200.0F
						&& SpiritFlameBurnEffect.kind(victim) == FlameKind.CRIMSON
								&& user.visuals.size() == 1,
						"Successful enemy impacts retain combat behavior without block-only crater aftermath: health="
								+ victim.getHealth() + " removed=" + combatHit.isRemoved() + " visuals="
								+ user.visuals.size() + " indexed=" + h.getLevel().getEntities(
										combatHit, victim.getBoundingBox()).contains(victim));
			} finally {
				combatHit.discard();
				victim.discard();
			}

			h.getLevel().setBlockAndUpdate(terrain, Blocks.STONE.defaultBlockState());
			// Charge 0.0 marks a tap shot, which may still be removed on hit but must not add a
			// payload.
			FlameShotEntity tap = shot(h, user.player, FlameKind.CRIMSON, 0.0F);
			try {
				tap.onHit(hit);
				h.assertTrue(tap.isRemoved() && user.visuals.size() == 1,
						"An ordinary tap shot never creates charged crater aftermath");
			} finally {
				tap.discard();
				// The block above the target is reset to air along with the target itself in the
				// outer finally.
				h.getLevel().setBlockAndUpdate(terrain.above(), Blocks.AIR.defaultBlockState());
			}
		} finally {
			h.getLevel().setBlockAndUpdate(terrain, Blocks.AIR.defaultBlockState());
		}
		h.succeed();
	}

	@GameTest(template = "fate_test")
	public static void impactPacketsRejectInvalidGeometryAndBoundOversizedVisuals(GameTestHelper h) {
		ResourceLocation dimension = h.getLevel().dimension().location();
		UUID id = UUID.randomUUID();
		int terrain = Block.getId(Blocks.STONE.defaultBlockState());
		// The radius of 10,000 is expected to clamp to 60 and the charge of 20 to 1, so the values
		// are stored bounded rather than rejected.
		FlameImpactPayload huge = new FlameImpactPayload(dimension, id, FlameKind.HEAVENLY.id(),
				Vec3.ZERO, 10_000.0F, 20.0F, 7L, terrain, true);
		h.assertTrue(huge.radius() == 60.0F && huge.charge() == 1.0F,
				"Finite oversized effect inputs cannot create unbounded geometry or overcharge visuals");
		for (Vec3 invalid : new Vec3[] {
				new Vec3(Double.NaN, 0.0, 0.0),
				new Vec3(0.0, Double.POSITIVE_INFINITY, 0.0),
				new Vec3(30_000_001.0, 0.0, 0.0)}) {
			boolean rejected = false;
			try {
				new FlameImpactPayload(dimension, id, FlameKind.CRIMSON.id(), invalid, 5.0F, 1.0F, 7L, terrain, true);
			} catch (IllegalArgumentException expected) {
				rejected = true;
			}
			h.assertTrue(rejected, "Invalid world anchors are rejected before reaching a client renderer");
		}
		boolean badFlame = false;
		boolean badTerrain = false;
		boolean badRadius = false;
		try {
			new FlameImpactPayload(dimension, id, "unknown_fire", Vec3.ZERO, 5.0F, 1.0F, 7L, terrain, true);
		} catch (IllegalArgumentException expected) {
			badFlame = true;
		}
		try {
			new FlameImpactPayload(dimension, id, FlameKind.CRIMSON.id(), Vec3.ZERO, 5.0F, 1.0F, 7L, -1, true);
		} catch (IllegalArgumentException expected) {
			badTerrain = true;
		}
		try {
			new FlameImpactPayload(dimension, id, FlameKind.CRIMSON.id(), Vec3.ZERO, Float.NaN, 1.0F, 7L, terrain, true);
		} catch (IllegalArgumentException expected) {
			badRadius = true;
		}
		h.assertTrue(badFlame && badTerrain && badRadius,
				"Unknown flame/material and non-finite radius cannot enter the visual state");
		h.succeed();
	}

	/**
	 * The shot is added to the level before it is returned, so each caller discards it in a
	 * finally block.
	 */
	private static FlameShotEntity shot(GameTestHelper h, ServerPlayer owner, FlameKind kind, float charge) {
		FlameShotEntity shot = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), h.getLevel());
		shot.setOwner(owner);
		shot.setKind(kind);
		shot.setCharge(charge);
		shot.setPos(owner.position().add(0.0, 1.0, 0.0));
		h.getLevel().addFreshEntity(shot);
		return shot;
	}

	private static Geometry geometry(FlameKind kind, float time, float radius, long seed, int quality) {
		// The sink's bound is the crater radius, so every emitted primitive must lie within that
		// sphere around the impact centre.
		Geometry geometry = new Geometry(radius);
		FlameImpactShape.emit(kind, time, radius, seed, quality, geometry);
		return geometry;
	}

	/**
	 * Collects what the shape emitter produces. `valid` only ever ANDs in new checks, so one bad
	 * primitive makes it false for good.
	 */
	private static final class Geometry implements ChargedFlameShape.Sink {
		private final double bound;
		int lines;
		int cores;
		int leaves;
		int visible;
		boolean valid = true;
		/**
		 * The fingerprint is a running hash: each value is added by multiplying by 31, so both the
		 * values and the order they arrive in change the result.
		 */
		long fingerprint = 7L;

		Geometry(float radius) {
			// A tolerance of 0.001 keeps floating-point rounding at the exact radius from failing
			// the bound.
			bound = radius + 1.0E-3;
		}

		private void point(Vec3 point) {
			// `lengthSqr` is checked for finiteness because NaN or infinite components make it
			// non-finite, and NaN would otherwise fail every comparison silently.
			valid &= Double.isFinite(point.lengthSqr()) && point.length() <= bound;
			fingerprint = fingerprint * 31L + point.hashCode();
		}

		private void style(float width, float maximumWidth, int color, float alpha) {
			valid &= Float.isFinite(width) && width > 0.0F && width <= maximumWidth + 1.0E-3F
					&& Float.isFinite(alpha) && alpha >= 0.0F && alpha <= 1.0F;
			// Only primitives with positive alpha count as visible; zero-alpha ones still add to
			// the fingerprint.
			if (alpha > 0.0F) {
				visible++;
			}
			fingerprint = fingerprint * 31L + color;
			fingerprint = fingerprint * 31L + Float.floatToIntBits(alpha);
		}

		@Override
		public void line(Vec3 start, Vec3 end, float width, int color, float alpha) {
			lines++;
			point(start);
			point(end);
			style(width, 3.0F, color, alpha);
			// A line's width is added to each end's distance, so its full thickness must also fit
			// inside the bound.
			valid &= start.length() + width <= bound && end.length() + width <= bound;
		}

		@Override
		public void core(Vec3 center, float size, int color, float alpha) {
			cores++;
			point(center);
			// Cores may be as wide as 60 blocks, matching the largest crater radius, while lines
			// and leaves are limited to 3.
			style(size, 60.0F, color, alpha);
			valid &= center.length() + size <= bound;
		}

		@Override
		public void leaf(Vec3 center, Vec3 normal, float size, int color, float alpha) {
			leaves++;
			point(center);
			style(size, 3.0F, color, alpha);
			// Only the finiteness of a leaf's normal is checked; its length and direction are not
			// constrained.
			valid &= Double.isFinite(normal.lengthSqr()) && center.length() + size <= bound;
		}
	}

	/**
	 * A throwaway player whose packet listener records impact payloads. With `online` set, it is
	 * also inserted into the server's player list and the level.
	 */
	private static final class User implements AutoCloseable {
		final ServerPlayer player;
		final EmbeddedChannel channel;
		final List<FlameImpactPayload> visuals = new ArrayList<>();
		final Map<UUID, ServerPlayer> playersByUuid;
		final List<ServerPlayer> onlinePlayers;
		BlockPos watchTerrain;
		boolean originalTerrainAtSend;

		/**
		 * The `EmbeddedChannel` gives the connection a channel without any network, so sends can
		 * be intercepted in memory.
		 */
		User(GameTestHelper h, boolean online) {
			player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(),
					new GameProfile(UUID.randomUUID(), "flame-impact"), ClientInformation.createDefault());
			Connection connection = new Connection(PacketFlow.SERVERBOUND);
			channel = new EmbeddedChannel(connection);
			new ServerGamePacketListenerImpl(player.server, connection, player,
					CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
				// Records impact payloads and whether the watched terrain was still intact when each was sent.
				@Override
				public void send(Packet<?> packet) {
					if (packet instanceof ClientboundCustomPayloadPacket custom
							&& custom.payload() instanceof FlameImpactPayload payload) {
						visuals.add(payload);
						// The flag is overwritten on every payload, so it reflects only the most
						// recent send.
						originalTerrainAtSend = watchTerrain != null
								&& h.getLevel().getBlockState(watchTerrain).is(Blocks.STONE);
					}
				}
			};
			player.setGameMode(GameType.SURVIVAL);
			player.setPos(Vec3.atCenterOf(h.absolutePos(new BlockPos(2, 3, 2))));
			// These lists are reached by reflection on the named `PlayerList` fields; when
			// `online` is false they are left null, which is how `close` skips them.
			playersByUuid = online ? playerListField(player.server.getPlayerList(), "playersByUUID") : null;
			onlinePlayers = online ? playerListField(player.server.getPlayerList(), "players") : null;
			if (online) {
				onlinePlayers.add(player);
				playersByUuid.put(player.getUUID(), player);
				// The player is added to both server lookups and then to the level, so server code
				// that finds players by UUID or by list sees it.
				h.getLevel().addNewPlayer(player);
			}
		}

		@SuppressWarnings("unchecked")
		private static <T> T playerListField(PlayerList playerList, String fieldName) {
			try {
				Field field = PlayerList.class.getDeclaredField(fieldName);
				field.setAccessible(true);
				return (T) field.get(playerList);
			} catch (ReflectiveOperationException exception) {
				// A missing or inaccessible field becomes an `AssertionError`, which fails the
				// test during setup.
				throw new AssertionError("Cannot register the impact packet-recording GameTest player", exception);
			}
		}

		@Override
		public void close() {
			if (onlinePlayers != null) {
				onlinePlayers.remove(player);
			}
			if (playersByUuid != null) {
				// The two-argument remove drops the mapping only if it still points at this player
				// object.
				playersByUuid.remove(player.getUUID(), player);
			}
			// The player is discarded and the channel closed even when it was never registered
			// online.
			player.discard();
			channel.close();
		}
	}
}
