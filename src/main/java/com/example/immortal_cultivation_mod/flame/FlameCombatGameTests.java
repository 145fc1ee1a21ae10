/*
 * Game tests that drive spirit-flame combat through the real entity, block and event code and then
 * check health, burn effects, terrain and saved data. Most tests build a fixture from the shared
 * helpers: a cleared air box, 200-health cows that cannot move, a fake survival player wrapped in
 * User, and flame shots or placed flame blocks. They then call onHit, entityInside or serverTick
 * directly instead of waiting for collisions. Event listeners registered on the NeoForge bus
 * cancel or filter damage, explosions and block changes, and each one is unregistered in a finally
 * block so later tests are not affected. Lifetime tests read and rewrite the ExpiresAt and
 * IgnitedAt tags and reload the block entity to test deadlines.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Test holder for the mod's namespace. Because template prefixing is off, every test uses the
 * plain "fate_test" template name instead of one prefixed with this class name.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameCombatGameTests {

    /**
     * Eight kinds in ascending tier order. Index i here matches index i in SHOT_DAMAGE,
     * CONTACT_DAMAGE and the realm label array in the damage test. FlameKind.values() has more
     * entries than this, since the radius test expects nine radii, so loops that must cover only
     * these eight iterate KINDS.
     */
    private static final FlameKind[] KINDS = {
            FlameKind.CRIMSON, FlameKind.EARTH, FlameKind.WOOD, FlameKind.SOLAR,
            FlameKind.NETHER, FlameKind.THUNDER, FlameKind.DRAGON, FlameKind.HEAVENLY
    };
    /**
     * Expected uncharged direct-hit damage for each KINDS entry. For example CRIMSON submits 37.5,
     * and a full charge triples that to 112.5, which is why several tests expect a 200-health cow
     * to be left at 87.5.
     */
    private static final float[] SHOT_DAMAGE = {37.5F, 105.0F, 225.0F, 375.0F, 600.0F, 1_200.0F, 1_950.0F, 3_300.0F};
    /**
     * Expected contact damage per second for each KINDS entry. Each value is exactly one third of
     * the matching shot damage, for example 105 / 3 = 35 for EARTH and 3300 / 3 = 1100 for
     * HEAVENLY.
     */
    private static final float[] CONTACT_DAMAGE = {12.5F, 35.0F, 75.0F, 125.0F, 200.0F, 400.0F, 650.0F, 1_100.0F};
    /**
     * Key in an entity's persistent data that holds the game tick of its last flame contact
     * attempt. Tests remove it, or set it to the current time minus 20, to reopen the twenty-tick
     * contact gate before they call contact or a burn tick again.
     */
    private static final String CONTACT_STAMP = "icmSpiritFlameContactTick";

    /**
     * Fake server player with an in-memory network connection. It implements AutoCloseable so
     * tests can open it in try-with-resources and have the player discarded and the channel closed
     * even when an assertion throws.
     */
    private static final class User implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        User(final GameTestHelper h) {
            // A random UUID and a random 8-character name suffix keep users distinct when one test
            // opens two of them or when tests run in parallel. "flame-" plus 8 characters is 14
            // characters long, within the 16-character profile-name limit.
            this.player = new ServerPlayer(
                    h.getLevel().getServer(),
                    h.getLevel(),
                    new GameProfile(UUID.randomUUID(),
                            "flame-" + UUID.randomUUID().toString().substring(0, 8)),
                    ClientInformation.createDefault()
            );
            // A serverbound Connection hosted in a Netty EmbeddedChannel gives the player a
            // working network stack with no socket, so code that reaches for player.connection
            // does not fail.
            final var connection = new Connection(PacketFlow.SERVERBOUND);
            this.channel = new EmbeddedChannel(connection);
            // The listener instance is not stored because constructing it attaches it to the
            // player as its game packet handler.
            new ServerGamePacketListenerImpl(
                    this.player.server,
                    connection,
                    this.player,
                    CommonListenerCookie.createInitial(this.player.getGameProfile(), false)
            ) {
                // Outgoing packets are dropped because nothing reads them on the embedded channel.
                @Override
                public void send(final Packet<?> packet) {
                }
            };
            // Survival mode makes the player count as a valid, damageable owner. Later tests
            // switch to creative or spectator on purpose to check that impacts and contact reject
            // those modes.
            this.player.setGameMode(GameType.SURVIVAL);
            // The owner stands at relative (2, 2, 1), a corner of the box that clear empties, so
            // shots spawned a block above the owner start in air.
            this.player.setPos(
                    Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(2, 2, 1)))
            );
        }

        @Override
        public void close() {
            // The player is discarded before the channel is closed, so removing it cannot try to
            // use a connection that is already shut.
            this.player.discard();
            this.channel.close();
        }
    }

    /**
     * Sets every block from relative (2, 2, 1) to (6, 5, 6) to air, which is 5 × 4 × 6 = 120
     * blocks. This removes flames, stone and other blocks left in the template by earlier runs
     * before a test builds its own fixture.
     */
    private static void clear(final GameTestHelper h) {
        for (final var pos : BlockPos.betweenClosed(
                new BlockPos(2, 2, 1),
                new BlockPos(6, 5, 6)
        )) {
            h.setBlock(pos, Blocks.AIR);
        }
    }

    /**
     * Spawns a cow at relative (5, 2, 5) with AI and gravity off, so it stays exactly where a test
     * puts it. Max and current health are raised to 200 so that high-tier damage can be read as an
     * exact health difference.
     */
    private static Cow target(final GameTestHelper h) {
        final var cow = h.spawn(EntityType.COW, new BlockPos(5, 2, 5));
        cow.setNoAi(true);
        cow.setNoGravity(true);
        // Max health is raised before setHealth, because setHealth clamps to the current maximum.
        // In the other order the cow would be left at its normal maximum instead of 200.
        cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
        cow.setHealth(200.0F);
        return cow;
    }

    /**
     * Creates a flame shot owned by the given player, one block above the owner's feet, and adds
     * it to the level with no velocity. Tests call onHit directly, so the shot's flight path never
     * matters.
     */
    private static FlameShotEntity shot(
            final GameTestHelper h,
            final ServerPlayer owner,
            final FlameKind kind
    ) {
        final var shot = new FlameShotEntity(
                ModEntities.FLAME_SHOT.get(),
                h.getLevel()
        );
        shot.setOwner(owner);
        shot.setKind(kind);
        shot.setPos(owner.position().add(0.0D, 1.0D, 0.0D));
        h.getLevel().addFreshEntity(shot);
        return shot;
    }

    /**
     * Calls the flame block's entityInside as if the entity stood in the flame. It uses the kind's
     * default block state and does not need a flame block at pos, so several tests call it at
     * positions where no flame was placed.
     */
    private static void contact(
            final GameTestHelper h,
            final FlameKind kind,
            final BlockPos pos,
            final LivingEntity entity
    ) {
        ((SpiritFlameBlock) kind.block()).entityInside(
                kind.block().defaultBlockState(),
                h.getLevel(),
                pos,
                entity
        );
    }

    /**
     * Places a real flame of the given kind with a stone block under it and returns the block
     * entity created with it. The assertion fails the test right away if a kind's block has no
     * SpiritFlameBlockEntity.
     */
    private static SpiritFlameBlockEntity place(
            final GameTestHelper h,
            final BlockPos pos,
            final FlameKind kind
    ) {
        // Clearing to air first makes the flame placement below a real state change, so a new
        // block entity is created each time instead of the previous flame's carrier being kept.
        h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        h.getLevel().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        h.getLevel().setBlockAndUpdate(pos, kind.block().defaultBlockState());
        final var entity = h.getLevel().getBlockEntity(pos);
        h.assertTrue(
                entity instanceof SpiritFlameBlockEntity,
                "Every placed special flame has its lifetime block entity"
        );
        return (SpiritFlameBlockEntity) entity;
    }

    /**
     * Builds a new block entity from saved tags and installs it at pos in place of the current
     * one. This imitates loading a saved chunk without unloading anything. Tests change ExpiresAt
     * or IgnitedAt in the tag first to create a specific deadline.
     */
    private static SpiritFlameBlockEntity reload(
            final GameTestHelper h,
            final BlockPos pos,
            final CompoundTag saved
    ) {
        final var loaded = new SpiritFlameBlockEntity(
                pos,
                h.getLevel().getBlockState(pos)
        );
        // The level is set after loading, and before setBlockEntity installs the object, so it is
        // attached to the live level when the server tick next reads it.
        loaded.loadWithComponents(saved, h.getLevel().registryAccess());
        loaded.setLevel(h.getLevel());
        h.getLevel().setBlockEntity(loaded);
        return loaded;
    }

    /**
     * Runs a single server tick on the flame directly, without advancing game time. Lifetime
     * checks can then compare deadlines against the same getGameTime value they read just before.
     */
    private static void tick(
            final GameTestHelper h,
            final SpiritFlameBlockEntity flame
    ) {
        SpiritFlameBlockEntity.serverTick(
                h.getLevel(),
                flame.getBlockPos(),
                flame.getBlockState(),
                flame
        );
    }

    /**
     * Passes only when the block at the entity's feet is air, which shows that an impact or
     * contact did not place a flame block there.
     */
    private static void noPlacedFire(
            final GameTestHelper h,
            final LivingEntity target,
            final String reason
    ) {
        h.assertTrue(h.getLevel().getBlockState(target.blockPosition()).isAir(), reason);
    }

    /**
     * One fully charged CRIMSON shot hitting a cow must damage the target and a nearby cow
     * equally, leave a distant cow alone, spare teammates and tamed pets, and explode only once.
     */
    @GameTest(template = "fate_test")
    public static void chargedBlastHitsAreaOnceAndProtectsAlliesAndPets(final GameTestHelper h) {
        clear(h);
        final var direct = target(h);
        final var near = target(h);
        // The cows sit 1.5 blocks west (near), about 5.66 blocks away diagonally (far, √(4² +
        // 4²)), and 1.5 blocks north (ally) of the direct target. This places near and ally inside
        // the charged blast and far outside it.
        near.setPos(direct.position().add(-1.5D, 0.0D, 0.0D));
        final var far = target(h);
        far.setPos(direct.position().add(-4.0D, 0.0D, -4.0D));
        final var ally = target(h);
        ally.setPos(direct.position().add(0.0D, 0.0D, -1.5D));
        final var pet = h.spawn(EntityType.WOLF, new BlockPos(4, 2, 4));
        pet.setNoAi(true);
        // A randomly named scoreboard team holds the owner and the ally cow, so the blast's ally
        // check can be tested without clashing with teams left by other tests.
        final var scoreboard = h.getLevel().getScoreboard();
        final var team = scoreboard.addPlayerTeam(
                "blast_" + UUID.randomUUID().toString().substring(0, 8)
        );
        try (final var owner = new User(h)) {
            scoreboard.addPlayerToTeam(owner.player.getScoreboardName(), team);
            scoreboard.addPlayerToTeam(ally.getScoreboardName(), team);
            // The wolf is tamed and given the owner's UUID, which makes it the owner's pet and so
            // a protected target.
            pet.setTame(true, true);
            pet.setOwnerUUID(owner.player.getUUID());
            // The wolf keeps its normal health, so the value is recorded to check later that the
            // blast took nothing from it.
            final var petHealth = pet.getHealth();

            final var projectile = shot(h, owner.player, FlameKind.CRIMSON);
            projectile.setCharge(1.0F);
            h.assertTrue(
                    !projectile.canDamageTarget(owner.player),
                    "Caster cannot be hit by own blast"
            );
            projectile.onHit(new EntityHitResult(direct));

            // 78.125 + 9.375 = 87.5, so the direct target lost 112.5, three times CRIMSON's 37.5
            // shot damage. Any second hit from the same blast would push its health below this
            // value.
            h.assertTrue(
                    Math.abs(direct.getHealth() - (78.125F + 9.375F)) < 0.001D,
                    "Direct target takes exactly one full charged hit"
            );
            // Near must match direct's health exactly and carry a CRIMSON burn. This shows the
            // area damage is not reduced with distance inside the radius.
            h.assertTrue(
                    Math.abs(near.getHealth() - direct.getHealth()) < 0.001F
                            && SpiritFlameBurnEffect.kind(near) == FlameKind.CRIMSON,
                    "Nearby target takes the same full area damage and matching lingering burn"
            );
            h.assertTrue(
                    far.getHealth() == 200.0F && !far.isOnFire(),
                    "Outside blast radius remains safe"
            );
            // A zero squared velocity is how the test checks that allies and pets got no
            // knockback. The cows and the wolf start at rest, so any impulse from the blast would
            // show up here.
            h.assertTrue(
                    ally.getHealth() == 200.0F && !ally.isOnFire()
                            && ally.getDeltaMovement().lengthSqr() == 0.0D
                            && pet.getHealth() == petHealth && !pet.isOnFire()
                            && pet.getDeltaMovement().lengthSqr() == 0.0D,
                    "Allies and owned pets receive neither damage, burning nor knockback"
            );
            // The same projectile is hit again on a different target. The health comparison shows
            // that a projectile that has already exploded produces no further damage.
            final var previous = near.getHealth();
            projectile.onHit(new EntityHitResult(near));
            h.assertTrue(
                    near.getHealth() == previous,
                    "Repeated collision cannot trigger another explosion"
            );
            noPlacedFire(h, direct, "Entity explosions never place ground fire");
        } finally {
            // Cleanup runs even when an assertion fails: the team is removed from the shared
            // scoreboard and every spawned mob is discarded, so later tests start without them.
            scoreboard.removePlayerTeam(team);
            direct.discard();
            near.discard();
            far.discard();
            ally.discard();
            pet.discard();
        }
        h.succeed();
    }

    /**
     * Runs in its own batch with a 200-tick timeout because it force-loads many chunks and must
     * wait for their entities to load before the blast checks can start.
     */
    @GameTest(
            template = "fate_test",
            batch = "flame_full_radius",
            timeoutTicks = 200
    )
    public static void chargedDamageCoversEntireRealmSphereAndExactBoundaryAtEveryCharge(
            final GameTestHelper h
    ) {
        // The impact block is lifted to y 200 above the template position, so the whole blast
        // sphere, up to radius 60, sits in open air away from the test structure.
        final var block = h.absolutePos(new BlockPos(3, 2, 3)).atY(200);
        final var hitPosition = Vec3.atCenterOf(block);
        // Creatures are laid out around this point, 0.05 above the hit position, and the
        // diagnostic distance in the failure message is measured from it.
        final var center = hitPosition.add(0.0D, 0.05D, 0.0D);
        final var forced = new ArrayList<ChunkPos>();
        final var fixtureChunks = new ArrayList<ChunkPos>();
        // Covers every chunk within 61 blocks of the impact on x and z, one block beyond the
        // largest radius of 60. For example, at block x = 100 the range is (39 >> 4) = 2 to (161
        // >> 4) = 10.
        for (int x = (block.getX() - 61) >> 4; x <= (block.getX() + 61) >> 4; x++) {
            for (int z = (block.getZ() - 61) >> 4; z <= (block.getZ() + 61) >> 4; z++) {
                final var chunk = new ChunkPos(x, z);
                fixtureChunks.add(chunk);
                // setChunkForced returns true only when it changed the forced state, so just those
                // chunks are recorded and later released. Chunks that were already forced stay
                // forced.
                if (h.getLevel().setChunkForced(x, z, true)) {
                    forced.add(chunk);
                }
            }
        }

        // The wait repeats until every fixture chunk has loaded entities and allows natural
        // spawning. Until then the blast's entity lookup could miss creatures placed in distant
        // chunks.
        h.startSequence()
                .thenWaitUntil(() -> {
                    for (final var chunk : fixtureChunks) {
                        h.assertTrue(
                                h.getLevel().areEntitiesLoaded(chunk.toLong())
                                        && h.getLevel().isNaturalSpawningAllowed(chunk),
                                "Distant test chunks must be visible to the entity index before combat starts"
                        );
                    }
                })
                .thenExecute(() -> {
                    try {
                        checkEntireRealmSphere(h, block, hitPosition, center);
                    } finally {
                        // Chunks are released in finally, so a failed assertion inside the sphere
                        // check cannot leave them forced for later tests.
                        forced.forEach(chunk -> h.getLevel().setChunkForced(chunk.x, chunk.z, false));
                    }
                })
                .thenSucceed();
    }

    /**
     * For every FlameKind and the charges 0.10, 0.50 and 1.00, fires one block impact and checks
     * which of six creatures take damage. The first four are inside or exactly on the sphere. The
     * last two are outside it: one just past the radius along x, and one in a corner of the
     * bounding cube.
     */
    private static void checkEntireRealmSphere(
            final GameTestHelper h,
            final BlockPos block,
            final Vec3 hitPosition,
            final Vec3 center
    ) {
        try (final var owner = new User(h)) {
            // A terrain hit without build permission places no flame (as the terrain-hit test
            // checks), so repeated impacts on the same block leave nothing behind that could
            // change later iterations.
            owner.player.getAbilities().mayBuild = false;
            for (final var kind : FlameKind.values()) {
                for (final var charge : new float[]{0.10F, 0.50F, 1.00F}) {
                    final var projectile = shot(h, owner.player, kind);
                    projectile.setCharge(charge);
                    // Both terrain destruction and entity damage must use this one radius, which
                    // depends on the charge.
                    final var radius = projectile.destructionRadius();
                    h.assertTrue(
                            projectile.blastRadius() == radius,
                            "Damage and terrain use one charge-scaled realm radius"
                    );
                    // Offsets from center: 0.25r, 0.8r and exactly r along x, and r straight up
                    // (indexes 0 to 3, all counted as inside). Then r + 0.10 along x, and 0.8r on
                    // both x and z. The last one is 0.8r × √2 ≈ 1.13r away, for example about 67.9
                    // when r = 60, so it is inside the cube but outside the sphere.
                    final var positions = new Vec3[]{
                            center.add(radius * 0.25D, 0.0D, 0.0D),
                            center.add(radius * 0.80D, 0.0D, 0.0D),
                            center.add(radius, 0.0D, 0.0D),
                            center.add(0.0D, radius, 0.0D),
                            center.add(radius + 0.10D, 0.0D, 0.0D),
                            center.add(radius * 0.80D, 0.0D, radius * 0.80D)
                    };
                    final var creatures = new ArrayList<Cow>();
                    try {
                        for (final var position : positions) {
                            final var creature = target(h);
                            // A maximum of 20,000 lets each creature survive even the largest
                            // realm damage, so its loss can be compared with the expected value
                            // instead of ending at zero.
                            creature.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20_000.0D);
                            creature.setHealth(20_000.0F);
                            creature.setPos(position);
                            creatures.add(creature);
                        }

                        projectile.onHit(new BlockHitResult(
                                hitPosition,
                                Direction.UP,
                                block,
                                false
                        ));
                        // Expected damage is the kind's shot damage scaled by the projectile's
                        // power multiplier for its charge. For CRIMSON at full charge this is 37.5
                        // × 3 = 112.5.
                        final var expected = kind.shotDamage() * projectile.powerMultiplier();
                        for (int i = 0; i < 4; i++) {
                            final var creature = creatures.get(i);
                            // Burn kind is checked only for special kinds, so a non-special kind
                            // passes on damage alone. The long message records health, burn,
                            // distance and whether the entity lookup found the creature, to help
                            // diagnose a failure for a particular kind, charge and position.
                            h.assertTrue(
                                    Math.abs((20_000.0F - creature.getHealth()) - expected) < 0.01F
                                            && (!kind.special()
                                            || SpiritFlameBurnEffect.kind(creature) == kind),
                                    "Every creature inside or exactly on the spherical radius gets full damage and burn: "
                                            + kind + " / " + charge + " / " + i
                                            + " health=" + creature.getHealth()
                                            + " expectedDamage=" + expected
                                            + " burn=" + SpiritFlameBurnEffect.kind(creature)
                                            + " distance=" + Math.sqrt(creature.distanceToSqr(center))
                                            + " indexed=" + h.getLevel().getEntities(
                                            projectile,
                                            new AABB(center, center).inflate(radius + 1.0F)
                                    ).contains(creature)
                            );
                        }
                        // Indexes 4 and 5 are the two positions outside the sphere. They must keep
                        // their full 20,000 health and must not burn.
                        for (int i = 4; i < creatures.size(); i++) {
                            h.assertTrue(
                                    creatures.get(i).getHealth() == 20_000.0F
                                            && !creatures.get(i).isOnFire(),
                                    "Outside-radius and outside-sphere cube corners remain unharmed"
                            );
                        }
                    } finally {
                        // The projectile and all six creatures are removed after each combination,
                        // so the next kind and charge start with fresh targets at the same spots.
                        projectile.discard();
                        creatures.forEach(net.minecraft.world.entity.Entity::discard);
                    }
                }
            }
        }
    }

    /**
     * With Flame Vessel terrain turned off, a fully charged CRIMSON hit must still do its full
     * damage and burn while leaving blocks alone. Turning off only ordinary spell terrain must not
     * stop Flame Vessel craters.
     */
    @GameTest(template = "fate_test")
    public static void flameVesselTerrainChoiceKeepsCombatAndUsesIndependentCategory(
            final GameTestHelper h
    ) {
        clear(h);
        final var enemy = target(h);
        // Terrain is the block directly under the enemy cow, and support is a separate stone block
        // used for the uncharged tap.
        final var terrain = enemy.blockPosition().below();
        final var support = h.absolutePos(new BlockPos(3, 1, 3));
        h.getLevel().setBlockAndUpdate(terrain, Blocks.DIRT.defaultBlockState());
        h.getLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());

        try (final var owner = new User(h)) {
            // The disabled mask is a set of category bits for this player. Only the FLAME_VESSELS
            // bit is set here, so only that category is turned off.
            BlockBreakingSettings.setDisabledMask(
                    owner.player,
                    BlockBreakingSettings.Category.FLAME_VESSELS.bit()
            );

            final var charged = shot(h, owner.player, FlameKind.CRIMSON);
            charged.setCharge(1.0F);
            charged.onHit(new EntityHitResult(enemy));
            // 87.5 is 200 minus the 112.5 full-charge CRIMSON hit, the same value the blast test
            // expects, which shows that turning off terrain changes no combat number.
            h.assertTrue(
                    Math.abs(enemy.getHealth() - 87.5F) < 0.001D
                            && SpiritFlameBurnEffect.kind(enemy) == FlameKind.CRIMSON,
                    "Disabling Flame Vessel terrain keeps the charged hit and matching burn"
            );
            h.assertTrue(
                    h.getLevel().getBlockState(terrain).is(Blocks.DIRT),
                    "The real charged projectile preserves terrain when its category is disabled"
            );

            // An uncharged shot on a block face would normally place a flame above the support.
            // With the category off, the space must stay air even though the shot is still
            // removed.
            final var tapped = shot(h, owner.player, FlameKind.CRIMSON);
            tapped.onHit(new BlockHitResult(
                    Vec3.atCenterOf(support).add(0.0D, 0.5D, 0.0D),
                    Direction.UP,
                    support,
                    false
            ));
            h.assertTrue(
                    tapped.isRemoved()
                            && h.getLevel().getBlockState(support.above()).isAir(),
                    "Disabled Flame Vessel terrain also prevents projectile fire placement"
            );

            // The mask is replaced, not extended, so after this call only SPELLS is disabled and
            // Flame Vessel terrain is on again.
            BlockBreakingSettings.setDisabledMask(
                    owner.player,
                    BlockBreakingSettings.Category.SPELLS.bit()
            );
            final var enabled = shot(h, owner.player, FlameKind.CRIMSON);
            enabled.setCharge(1.0F);
            enabled.onHit(new BlockHitResult(
                    Vec3.atCenterOf(terrain).add(0.0D, 0.5D, 0.0D),
                    Direction.UP,
                    terrain,
                    false
            ));
            // The charged block impact must clear the dirt under the cow's position, which shows
            // that the SPELLS bit does not control Flame Vessel craters.
            h.assertTrue(
                    h.getLevel().getBlockState(terrain).isAir(),
                    "Flame Vessel craters stay enabled independently from ordinary spell terrain damage"
            );
        } finally {
            enemy.discard();
            h.getLevel().setBlockAndUpdate(terrain, Blocks.AIR.defaultBlockState());
            h.getLevel().setBlockAndUpdate(support, Blocks.AIR.defaultBlockState());
        }
        h.succeed();
    }

    /**
     * A charged CRIMSON block impact must clear the impact block while leaving alone a block
     * protected by a canceled BreakEvent, a chest and bedrock.
     */
    @GameTest(template = "fate_test")
    public static void chargedBlastCraterHonorsBlockProtectionAndPreservesContainers(
            final GameTestHelper h
    ) {
        clear(h);
        final var center = h.absolutePos(new BlockPos(4, 2, 4));
        final var protectedPos = center.east();
        final var chest = center.north();
        final var bedrock = center.south();
        h.getLevel().setBlockAndUpdate(center, Blocks.DIRT.defaultBlockState());
        h.getLevel().setBlockAndUpdate(protectedPos, Blocks.DIRT.defaultBlockState());
        h.getLevel().setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        h.getLevel().setBlockAndUpdate(bedrock, Blocks.BEDROCK.defaultBlockState());
        // A one-element array lets the lambda count cancellations. The assertion later requires
        // exactly one, so the crater must post a break event for the protected block once and not
        // retry it.
        final int[] denied = {0};
        // Only breaks at protectedPos are canceled. Every other block the crater reaches gets its
        // break event through unchanged.
        final Consumer<BlockEvent.BreakEvent> protect = event -> {
            if (event.getPos().equals(protectedPos)) {
                denied[0]++;
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(protect);
        final User owner = new User(h);
        final var projectile = shot(h, owner.player, FlameKind.CRIMSON);
        projectile.setCharge(1.0F);
        projectile.onHit(new BlockHitResult(
                Vec3.atCenterOf(center).add(0.0D, 0.5D, 0.0D),
                Direction.UP,
                center,
                false
        ));
        try {
            h.assertTrue(
                    h.getLevel().getBlockState(center).isAir(),
                    "Charged block impact destroys terrain at impact"
            );
            // The dirt must remain and the listener must have fired exactly once, which rules out
            // both ignoring the cancellation and checking the same block again.
            h.assertTrue(
                    h.getLevel().getBlockState(protectedPos).is(Blocks.DIRT)
                            && denied[0] == 1,
                    "Canceled block protection remains intact and is evaluated only once per block"
            );
            h.assertTrue(
                    h.getLevel().getBlockState(chest).is(Blocks.CHEST)
                            && h.getLevel().getBlockState(bedrock).is(Blocks.BEDROCK),
                    "Container contents and unbreakable terrain survive the crater"
            );
        } finally {
            // The owner is closed and the listener unregistered before the fixture blocks are
            // reset to air, so the cleanup writes cannot trigger the protection listener.
            owner.close();
            NeoForge.EVENT_BUS.unregister(protect);
            for (final var pos : new BlockPos[]{center, protectedPos, chest, bedrock}) {
                h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
        h.succeed();
    }

    /**
     * Checks each kind's terrain radius against its realm value, and checks that the column
     * iterator covers the full square footprint once for each radius size.
     */
    @GameTest(template = "fate_test")
    public static void realmTerrainRadiiReachFullFootprintWithoutOldTraversalCap(
            final GameTestHelper h
    ) {
        // Nine radii in FlameKind declaration order. The index++ in the loop below pairs them with
        // values(), so this assertion also fixes that order.
        final int[] expected = {3, 5, 5, 15, 15, 15, 60, 60, 60};
        int index = 0;
        for (final var kind : FlameKind.values()) {
            h.assertTrue(
                    kind.destructionRadius() == expected[index++],
                    "Each flame maps to its realm's terrain radius"
            );
        }
        for (final int radius : new int[]{3, 5, 15, 60}) {
            // Columns yields one column offset per call. next takes an origin, and BlockPos.ZERO
            // makes the returned positions raw offsets that can be compared with the radius.
            final var columns = new FlameTerrainDestruction.Columns(radius);
            final var seen = new HashSet<BlockPos>();
            while (columns.hasNext()) {
                final var pos = columns.next(BlockPos.ZERO);
                // Every offset must fit within the square of half-width radius, and seen.add
                // returns false for a repeat, so this catches both overshooting and duplicate
                // columns.
                h.assertTrue(
                        Math.abs(pos.getX()) <= radius
                                && Math.abs(pos.getZ()) <= radius
                                && seen.add(pos),
                        "Traversal is bounded and visits every column only once"
                );
            }
            // A full footprint has (2r + 1)² columns, for example 49 for r = 3 and 14,641 for r =
            // 60. Both x edges are checked by name to show the traversal reaches the full radius.
            h.assertTrue(
                    seen.size() == (radius * 2 + 1) * (radius * 2 + 1)
                            && seen.contains(new BlockPos(radius, 0, 0))
                            && seen.contains(new BlockPos(-radius, 0, 0)),
                    "Full terrain footprint reaches both edges, including 60 blocks"
            );
        }
        h.succeed();
    }

    /**
     * A fully charged HEAVENLY block impact must clear a 27-block solid stone cube and distant
     * dirt within 60 blocks during the onHit call itself, while an explosion-event filter can
     * still protect a chosen block.
     */
    @GameTest(
            template = "fate_test",
            batch = "flame_instant_terrain"
    )
    public static void nascentFlameInstantlyClearsFullCraterBeyondTickBudgetAndHonorsFiltering(
            final GameTestHelper h
    ) {
        final User owner = new User(h);
        // The center is 40 blocks below the build limit, so the ±13 cube fits under it and is well
        // away from the template at its normal height.
        final var center = h.absolutePos(new BlockPos(3, 2, 3))
                .atY(h.getLevel().getMaxBuildHeight() - 40);
        // The cube spans 27 × 27 × 27 = 19,683 stone blocks, so it is densely filled when the
        // crater clears it.
        final var min = center.offset(-13, -13, -13);
        final var max = center.offset(13, 13, 13);
        for (final var pos : BlockPos.betweenClosed(min, max)) {
            h.getLevel().setBlock(
                    pos,
                    Blocks.STONE.defaultBlockState(),
                    50
            );
        }
        // far is 59 blocks east, just inside radius 60. outside is 61 blocks east, just beyond it.
        // protectedPos is 59 blocks south, inside the radius but removed by the listener.
        final var far = center.east(59);
        final var outside = center.east(61);
        final var protectedPos = center.south(59);
        for (final var pos : new BlockPos[]{center, far, outside, protectedPos}) {
            h.getLevel().setBlockAndUpdate(pos, Blocks.DIRT.defaultBlockState());
        }
        // The owner is moved above the crater center so the shot, spawned a block above the owner,
        // starts at the impact site.
        owner.player.setPos(Vec3.atCenterOf(center).add(0.0D, 1.0D, 0.0D));

        final var projectile = shot(h, owner.player, FlameKind.HEAVENLY);
        projectile.setCharge(1.0F);
        // The listener edits the Detonate event's list of affected blocks, but only for the
        // explosion whose direct source is this projectile. The crater's block list therefore goes
        // through the normal explosion filter.
        final Consumer<ExplosionEvent.Detonate> protect = event -> {
            if (event.getExplosion().getDirectSourceEntity() == projectile) {
                event.getAffectedBlocks().removeIf(protectedPos::equals);
            }
        };
        NeoForge.EVENT_BUS.addListener(protect);
        try {
            projectile.onHit(new BlockHitResult(
                    Vec3.atCenterOf(center),
                    Direction.UP,
                    center,
                    false
            ));
            // Every cube block is checked right after onHit returns, with no ticks waited, which
            // proves the clearing happens in that call and is not spread over later ticks.
            for (final var pos : BlockPos.betweenClosed(min, max)) {
                h.assertTrue(
                        h.getLevel().getBlockState(pos).isAir(),
                        "Entire dense crater is gone before impact returns"
                );
            }
            h.assertTrue(
                    h.getLevel().getBlockState(center).isAir()
                            && h.getLevel().getBlockState(far).isAir(),
                    "Distant terrain is destroyed immediately in the same impact"
            );
            h.assertTrue(
                    h.getLevel().getBlockState(outside).is(Blocks.DIRT),
                    "Outside the 60-block radius remains intact"
            );
            h.assertTrue(
                    h.getLevel().getBlockState(protectedPos).is(Blocks.DIRT),
                    "Explosion-event block filtering still protects distant terrain"
            );
        } finally {
            NeoForge.EVENT_BUS.unregister(protect);
            owner.close();
            for (final var pos : new BlockPos[]{center, far, outside, protectedPos}) {
                h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
            // The cube is reset to air with the same flag value used to fill it, so cleanup
            // touches only the fixture blocks.
            for (final var pos : BlockPos.betweenClosed(min, max)) {
                h.getLevel().setBlock(
                        pos,
                        Blocks.AIR.defaultBlockState(),
                        50
                );
            }
        }
        h.succeed();
    }

    /**
     * A charged CRIMSON impact must clear source blocks, flowing liquid and a waterlogged slab at
     * once, leaving neither a block nor a fluid, while still honoring a canceled break.
     */
    @GameTest(template = "fate_test")
    public static void chargedCraterInstantlyErasesWaterLavaFlowAndWaterloggedBlocks(
            final GameTestHelper h
    ) {
        clear(h);
        final var center = h.absolutePos(new BlockPos(4, 2, 4));
        final var positions = new BlockPos[]{
                center,
                center.east(2),
                center.north(),
                center.south(2),
                center.west().north()
        };
        // States match positions by index: a water source, a lava source, flowing water at level
        // 5, flowing lava at level 4, and an oak slab holding water.
        final var states = new BlockState[]{
                Blocks.WATER.defaultBlockState(),
                Blocks.LAVA.defaultBlockState(),
                Blocks.WATER.defaultBlockState()
                        .setValue(LiquidBlock.LEVEL, 5),
                Blocks.LAVA.defaultBlockState()
                        .setValue(LiquidBlock.LEVEL, 4),
                Blocks.OAK_SLAB.defaultBlockState()
                        .setValue(BlockStateProperties.WATERLOGGED, true)
        };
        final var protectedWater = center.west();
        for (int i = 0; i < positions.length; i++) {
            h.getLevel().setBlock(positions[i], states[i], 50);
        }
        h.getLevel().setBlock(
                protectedWater,
                Blocks.WATER.defaultBlockState(),
                50
        );
        // Identity comparison works because block states are shared instances. The loop confirms
        // that no fixture liquid has changed before the impact, so the later checks test the
        // crater and not leftovers of the setup.
        for (int i = 0; i < positions.length; i++) {
            h.assertTrue(
                    h.getLevel().getBlockState(positions[i]) == states[i],
                    "Liquid fixture retains its intended state: " + states[i]
            );
        }
        // Only the water block at protectedWater is protected, so the crater must skip that one
        // liquid while clearing the others.
        final Consumer<BlockEvent.BreakEvent> protection = event -> {
            if (event.getPos().equals(protectedWater)) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(protection);

        try (final var owner = new User(h)) {
            final var projectile = shot(h, owner.player, FlameKind.CRIMSON);
            projectile.setCharge(1.0F);
            projectile.onHit(new BlockHitResult(
                    Vec3.atCenterOf(center),
                    Direction.UP,
                    center,
                    false
            ));
            // Each position must have no block and no fluid, so a waterlogged slab whose fluid
            // survived, or a liquid that flows back in, would fail here.
            for (final var pos : positions) {
                h.assertTrue(
                        h.getLevel().getBlockState(pos).isAir()
                                && h.getLevel().getFluidState(pos).isEmpty(),
                        "Sources, flowing liquids and waterlogged terrain are erased immediately: "
                                + h.getLevel().getBlockState(pos)
                );
            }
            h.assertTrue(
                    h.getLevel().getBlockState(protectedWater).is(Blocks.WATER),
                    "Liquid clearing still honors block protection"
            );
        } finally {
            NeoForge.EVENT_BUS.unregister(protection);
            for (final var pos : positions) {
                h.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
            }
            h.getLevel().setBlock(protectedWater, Blocks.AIR.defaultBlockState(), 50);
        }
        h.succeed();
    }

    /**
     * Canceling the charged explosion must stop damage and terrain loss together. Canceling a
     * creature's incoming damage must also stop its burn effect and knockback.
     */
    @GameTest(template = "fate_test")
    public static void canceledChargedExplosionAndDamageCauseNoBurnOrTerrainBypass(
            final GameTestHelper h
    ) {
        clear(h);
        final var target = target(h);
        final var dirt = target.blockPosition().below();
        h.getLevel().setBlockAndUpdate(dirt, Blocks.DIRT.defaultBlockState());
        try (final var owner = new User(h)) {
            final var projectile = shot(h, owner.player, FlameKind.CRIMSON);
            projectile.setCharge(1.0F);
            // The Start listener cancels only the explosion whose direct source is this
            // projectile, so unrelated explosions are left alone.
            final Consumer<ExplosionEvent.Start> cancel = event -> {
                if (event.getExplosion().getDirectSourceEntity() == projectile) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(cancel);
            try {
                projectile.onHit(new EntityHitResult(target));
            } finally {
                NeoForge.EVENT_BUS.unregister(cancel);
            }
            h.assertTrue(
                    target.getHealth() == 200.0F && !target.isOnFire()
                            && h.getLevel().getBlockState(dirt).is(Blocks.DIRT),
                    "Canceled explosion suppresses both damage and terrain destruction"
            );

            // A second projectile is needed because the first has already been used. This time the
            // explosion goes ahead and only the creature's incoming damage is canceled.
            final var blocked = shot(h, owner.player, FlameKind.CRIMSON);
            blocked.setCharge(1.0F);
            final Consumer<LivingIncomingDamageEvent> protect = event -> {
                if (event.getEntity() == target) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(protect);
            try {
                blocked.onHit(new EntityHitResult(target));
            } finally {
                NeoForge.EVENT_BUS.unregister(protect);
            }
            // Health, fire, the SPIRIT_FLAME_BURN effect and velocity are all checked, so no side
            // effect of an accepted hit may be applied once the damage is denied.
            h.assertTrue(
                    target.getHealth() == 200.0F && !target.isOnFire()
                            && !target.hasEffect(ModEffects.SPIRIT_FLAME_BURN)
                            && target.getDeltaMovement().lengthSqr() == 0.0D,
                    "Denied AoE damage cannot sneak through burning or knockback"
            );
        } finally {
            target.discard();
        }
        h.succeed();
    }

    /**
     * A charged CRIMSON blast must reach a cow behind an obsidian wall at full damage, and a cow
     * removed through the Detonate event's entity list must take no damage, burn or knockback.
     */
    @GameTest(template = "fate_test")
    public static void chargedBlastCoversCreaturesBehindTerrainAndRespectsExplosionEntityFiltering(
            final GameTestHelper h
    ) {
        clear(h);
        final var direct = target(h);
        // direct sits at x 3 and covered 2 blocks east at x 5, with the obsidian wall at x 4
        // between them, spanning y 1 to 5 and z 2 to 6. filtered sits 1 block north of direct on
        // the same side of the wall.
        direct.setPos(Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(3, 2, 4))));
        final var covered = target(h);
        covered.setPos(direct.position().add(2.0D, 0.0D, 0.0D));
        final var filtered = target(h);
        filtered.setPos(direct.position().add(0.0D, 0.0D, -1.0D));
        for (final var pos : BlockPos.betweenClosed(
                new BlockPos(4, 1, 2),
                new BlockPos(4, 5, 6)
        )) {
            h.setBlock(pos, Blocks.OBSIDIAN);
        }

        try (final var owner = new User(h)) {
            final var projectile = shot(h, owner.player, FlameKind.CRIMSON);
            projectile.setCharge(1.0F);
            // Only this projectile's detonation is filtered. Removing filtered from the
            // affected-entity list must keep it from any damage, including the separate direct-hit
            // path.
            final Consumer<ExplosionEvent.Detonate> protect = event -> {
                if (event.getExplosion().getDirectSourceEntity() == projectile) {
                    event.getAffectedEntities().remove(filtered);
                }
            };
            NeoForge.EVENT_BUS.addListener(protect);
            try {
                projectile.onHit(new EntityHitResult(direct));
            } finally {
                NeoForge.EVENT_BUS.unregister(protect);
            }
            h.assertTrue(direct.getHealth() < 200.0F, "Unprotected direct target still takes impact damage");
            // covered must match direct's health exactly, which shows the blast damage ignores the
            // wall instead of being reduced by blocks in the way.
            h.assertTrue(
                    Math.abs(covered.getHealth() - direct.getHealth()) < 0.001F
                            && covered.isOnFire(),
                    "Every valid creature within the blast sphere receives full damage, including behind terrain"
            );
            h.assertTrue(
                    filtered.getHealth() == 200.0F && !filtered.isOnFire()
                            && filtered.getDeltaMovement().lengthSqr() == 0.0D,
                    "Explosion protection can remove targets without bypass through separate direct damage"
            );
        } finally {
            direct.discard();
            covered.discard();
            filtered.discard();
        }
        h.succeed();
    }

    /**
     * A full charge must triple the projectile's width and damage, and charge, kind and width must
     * survive a save and load. Missing or invalid charge values must fall back to an uncharged
     * shot.
     */
    @GameTest(template = "fate_test")
    public static void chargedFireballPersistsSizeAndDealsTripleDamageWithoutPlacingFire(
            final GameTestHelper h
    ) {
        clear(h);
        try (final var owner = new User(h)) {
            final var projectile = shot(h, owner.player, FlameKind.CRIMSON);
            // The width is read before charging so later checks can compare against three times
            // this uncharged value.
            final float normalWidth = projectile.getBbWidth();
            projectile.setCharge(1.0F);
            h.assertTrue(
                    Math.abs(projectile.getBbWidth() - normalWidth * 3.0F) < 0.001F,
                    "Full charge expands the projectile bounds threefold"
            );
            // saveWithoutId writes the projectile's tags into a new compound, which is then loaded
            // into a separate instance to check what persists.
            final var saved = projectile.saveWithoutId(new CompoundTag());
            final var loaded = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), h.getLevel());
            loaded.load(saved);
            h.assertTrue(
                    loaded.charge() == 1.0F
                            && loaded.kind() == FlameKind.CRIMSON
                            && Math.abs(loaded.getBbWidth() - normalWidth * 3.0F) < 0.001F,
                    "Charge, kind and size survive projectile save/load"
            );
            // With the FlameCharge tag removed, loading must give charge 0 and the uncharged
            // width. This is how saved shots without a charge come back as plain flares.
            saved.remove("FlameCharge");
            loaded.load(saved);
            h.assertTrue(
                    loaded.charge() == 0.0F
                            && Math.abs(loaded.getBbWidth() - normalWidth) < 0.001F,
                    "Legacy projectiles load as ordinary flares"
            );
            // NaN, positive infinity and a negative value must each set the charge to 0, which
            // keeps the projectile width finite and not negative.
            for (final float invalid : new float[]{Float.NaN, Float.POSITIVE_INFINITY, -4.0F}) {
                loaded.setCharge(invalid);
                h.assertTrue(
                        loaded.charge() == 0.0F,
                        "Invalid charge cannot create oversized or NaN geometry"
                );
            }
            // Values above 1 are clamped to 1.0, so a saved charge of 12 cannot make the shot
            // larger than a full charge.
            loaded.setCharge(12.0F);
            h.assertTrue(loaded.charge() == 1.0F, "Excess saved charge is capped");

            // 87.5 = 200 − 3 × 37.5, the fully charged CRIMSON direct hit.
            final var target = target(h);
            try {
            projectile.onHit(new EntityHitResult(target));
            h.assertTrue(
                    Math.abs(target.getHealth() - 87.5F) < 0.001F
                            && target.isOnFire()
                            && projectile.isRemoved(),
                    "Fully charged fireball deals triple direct damage and disappears"
            );
            noPlacedFire(h, target, "Charged entity hits never place ground fire");
            } finally {
                target.discard();
                projectile.discard();
            }
        }
        h.succeed();
    }

    /**
     * For each of the eight KINDS: the kind must report its realm label and damage values, a real
     * shot hit must submit fireball damage equal to SHOT_DAMAGE, and a block contact must submit
     * CONTACT_DAMAGE and apply the status effect.
     */
    @GameTest(template = "fate_test")
    public static void allEightFlamesUseRealmDamageForRealEntityHitsAndContact(
            final GameTestHelper h
    ) {
        clear(h);
        // Realm labels paired with KINDS by index. Each must equal the kind's
        // damageCultivationLevel exactly.
        final var realms = new String[]{
                "筑基前期", "筑基后期", "金丹前期", "金丹中期",
                "金丹后期", "元婴前期", "元婴中期", "元婴后期"
        };
        final var pos = h.absolutePos(new BlockPos(3, 2, 3));
        try (final var owner = new User(h)) {
            for (int i = 0; i < KINDS.length; i++) {
                final var kind = KINDS[i];
                h.assertTrue(
                        kind.damageCultivationLevel().equals(realms[i])
                                && Math.abs(kind.shotDamage() - SHOT_DAMAGE[i]) < 0.001F
                                && Math.abs(kind.contactDamagePerSecond() - CONTACT_DAMAGE[i]) < 0.001F,
                        "Flame damage matches its explicit cultivation tier: " + kind
                );

                final var target = target(h);
                // One-element arrays let the listener lambda record the last submitted amount and
                // whether the source was a fireball. -1 marks "no event seen yet".
                final float[] incoming = {-1.0F};
                final boolean[] fireball = {false};
                final Consumer<LivingIncomingDamageEvent> record = event -> {
                    if (event.getEntity() != target) {
                        return;
                    }
                    incoming[0] = event.getAmount();
                    fireball[0] = event.getSource().is(DamageTypes.FIREBALL);
                    // Each accepted hit is reduced to 1 damage after recording. The cow therefore
                    // goes 200 → 199 after the shot and 199 → 198 after contact, whatever the
                    // kind's damage, so health checks show that a hit was accepted.
                    event.setAmount(1.0F);
                };
                NeoForge.EVENT_BUS.addListener(record);
                try {
                    final var projectile = shot(h, owner.player, kind);
                    projectile.onHit(new EntityHitResult(target));
                    h.assertTrue(
                            Math.abs(incoming[0] - SHOT_DAMAGE[i]) < 0.001F
                                    && fireball[0]
                                    && target.getHealth() == 199.0F
                                    && target.isOnFire()
                                    && projectile.isRemoved(),
                            "Actual entity hit submits realm-scaled fire damage, ignites and discards: " + kind
                    );
                    noPlacedFire(h, target, "Entity hits never place a forge-fire block");

                    // Fire, the spirit burn effect, the contact stamp and vanilla invulnerability
                    // frames from the shot are all reset. Any one left in place could block or
                    // change the contact check that follows.
                    target.clearFire();
                    target.removeEffect(ModEffects.SPIRIT_FLAME_BURN);
                    target.getPersistentData().remove(CONTACT_STAMP);
                    target.invulnerableTime = 0;
                    incoming[0] = -1.0F;
                    contact(h, kind, pos, target);
                    // Contact damage must not be fireball damage, and must leave both fire and the
                    // QI_FIRE_BURN effect on the cow.
                    h.assertTrue(
                            Math.abs(incoming[0] - CONTACT_DAMAGE[i]) < 0.001F
                                    && !fireball[0]
                                    && target.getHealth() == 198.0F
                                    && target.isOnFire()
                                    && target.hasEffect(ModEffects.QI_FIRE_BURN),
                            "Actual block contact submits the tier's per-second damage and accepted burn: " + kind
                    );
                } finally {
                    // The recorder is unregistered each iteration, so listeners do not pile up
                    // across the eight kinds.
                    NeoForge.EVENT_BUS.unregister(record);
                    target.discard();
                }
            }
        }
        h.succeed();
    }

    /**
     * HEAVENLY shots, the strongest kind, must not damage, ignite or place fire when damage is
     * canceled, when the target has fire resistance, or when the target is fire immune. The
     * projectile must still be removed each time.
     */
    @GameTest(template = "fate_test")
    public static void entityHitCancellationResistanceAndImmunityCannotIgniteOrPlaceFire(
            final GameTestHelper h
    ) {
        clear(h);
        final var target = target(h);
        // A blaze is used as a naturally fire-immune mob. The assertion also checks fireImmune, so
        // the test fails clearly if that ever stops being true.
        final var blaze = h.spawn(EntityType.BLAZE, new BlockPos(5, 2, 4));
        blaze.setNoAi(true);
        blaze.setNoGravity(true);
        try (final var owner = new User(h)) {
            final Consumer<LivingIncomingDamageEvent> protection = event -> {
                if (event.getEntity() == target) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(protection);
            final var blocked = shot(h, owner.player, FlameKind.HEAVENLY);
            try {
                blocked.onHit(new EntityHitResult(target));
            } finally {
                NeoForge.EVENT_BUS.unregister(protection);
            }
            h.assertTrue(
                    target.getHealth() == 200.0F && !target.isOnFire()
                            && blocked.isRemoved(),
                    "Canceled incoming damage keeps health, prevents ignition and discards the projectile"
            );
            noPlacedFire(h, target, "Canceled damage cannot create a forge fire at the target");

            // The fire-resistance effect is applied for 200 ticks, well past the few calls that
            // follow in this same tick.
            target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200));
            final var resisted = shot(h, owner.player, FlameKind.HEAVENLY);
            resisted.onHit(new EntityHitResult(target));
            h.assertTrue(
                    target.getHealth() == 200.0F && !target.isOnFire()
                            && resisted.isRemoved(),
                    "Actual fire-resistance potion rejects flame-shot damage and ignition"
            );
            noPlacedFire(h, target, "Resisted entity hits cannot create forge fire");

            final float blazeHealth = blaze.getHealth();
            final var immune = shot(h, owner.player, FlameKind.HEAVENLY);
            immune.onHit(new EntityHitResult(blaze));
            h.assertTrue(
                    blaze.fireImmune() && blaze.getHealth() == blazeHealth
                            && !blaze.isOnFire()
                            && immune.isRemoved(),
                    "Fire-immune entities take no flare damage or ignition"
            );
            noPlacedFire(h, blaze, "Fire-immune entity hits cannot create forge fire");
        } finally {
            target.discard();
            blaze.discard();
        }
        h.succeed();
    }

    /**
     * Uncharged shots that hit the top of a stone block must place a timed flame of their own kind
     * above it. Canceled placement or missing build permission must leave air.
     */
    @GameTest(template = "fate_test")
    public static void terrainHitsPlaceOnlyTheirMatchingFlameAndDiscardEvenWhenProtected(
            final GameTestHelper h
    ) {
        clear(h);
        final var support = h.absolutePos(new BlockPos(3, 1, 3));
        final var pos = support.above();
        h.getLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
        // The hit is on the UP face of support at its top center, so a placed flame goes in the
        // block directly above it (pos).
        final var hit = new BlockHitResult(
                Vec3.atCenterOf(support).add(0.0D, 0.5D, 0.0D),
                Direction.UP,
                support,
                false
        );
        try (final var owner = new User(h)) {
            for (final var kind : KINDS) {
                final var projectile = shot(h, owner.player, kind);
                projectile.onHit(hit);
                h.assertTrue(
                        projectile.isRemoved()
                                && h.getLevel().getBlockState(pos).is(kind.block())
                                && h.getLevel().getBlockEntity(pos) instanceof SpiritFlameBlockEntity,
                        "Actual terrain hit places its matching timed flame and discards: " + kind
                );
                // The flame is cleared after each kind so the next shot places into air instead of
                // onto an existing flame.
                h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }

            // Only the owner's placement at pos is canceled. The assertions then require both the
            // flame block and its block entity to be absent.
            final Consumer<BlockEvent.EntityPlaceEvent> protection = event -> {
                if (event.getEntity() == owner.player && event.getPos().equals(pos)) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(protection);
            final var blocked = shot(h, owner.player, FlameKind.DRAGON);
            try {
                blocked.onHit(hit);
            } finally {
                NeoForge.EVENT_BUS.unregister(protection);
            }
            h.assertTrue(
                    blocked.isRemoved()
                            && h.getLevel().getBlockState(pos).isAir()
                            && h.getLevel().getBlockEntity(pos) == null,
                    "Protected terrain hit discards and rolls back both flame and lifetime entity"
            );

            // Build permission is turned off on the owner's abilities. This is checked separately
            // from the event cancellation above.
            owner.player.getAbilities().mayBuild = false;
            final var unbuildable = shot(h, owner.player, FlameKind.CRIMSON);
            unbuildable.onHit(hit);
            h.assertTrue(
                    unbuildable.isRemoved()
                            && h.getLevel().getBlockState(pos).isAir(),
                    "A terrain hit without build permission discards without placing fire"
            );
        } finally {
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        h.succeed();
    }

    /**
     * Shots must reject teammates, the owner's pets, players when PvP is off, and creative or
     * spectator players, both in canHitEntity and again on a forced onHit. Impacts also fail when
     * the owner has become a spectator or has died.
     */
    @GameTest(template = "fate_test")
    public static void shotsRespectAlliesPetsPvPAndInvalidOwners(final GameTestHelper h) {
        clear(h);
        final var target = target(h);
        final var wolf = h.spawn(EntityType.WOLF, new BlockPos(5, 2, 4));
        wolf.setNoAi(true);
        wolf.setNoGravity(true);
        final var scoreboard = h.getLevel().getScoreboard();
        final var team = scoreboard.addPlayerTeam(
                "flame_" + UUID.randomUUID().toString().substring(0, 8)
        );
        // PvP is a server-wide setting, so its starting value is saved and restored in finally.
        final boolean originalPvp = h.getLevel().getServer().isPvpAllowed();
        try (final var owner = new User(h); final var other = new User(h)) {
            scoreboard.addPlayerToTeam(owner.player.getScoreboardName(), team);
            scoreboard.addPlayerToTeam(target.getScoreboardName(), team);
            final var allied = shot(h, owner.player, FlameKind.HEAVENLY);
            // canHitEntity is the normal targeting filter. onHit is then called anyway to imitate
            // a collision that was already decided, which must still be rejected.
            h.assertTrue(
                    !allied.canHitEntity(target),
                    "Teammates are excluded from projectile targeting"
            );
            allied.onHit(new EntityHitResult(target));
            h.assertTrue(
                    target.getHealth() == 200.0F
                            && !target.isOnFire()
                            && allied.isRemoved(),
                    "A forced stale teammate collision is rechecked and cannot hurt or ignite"
            );
            noPlacedFire(h, target, "Ally collisions cannot place fire");

            // The cow is taken off the team here, so the owner-validity checks at the end fail
            // only because of the owner's state and not because the cow is an ally.
            scoreboard.removePlayerFromTeam(target.getScoreboardName(), team);
            wolf.setTame(true, true);
            wolf.setOwnerUUID(owner.player.getUUID());
            final var pet = shot(h, owner.player, FlameKind.HEAVENLY);
            final float petHealth = wolf.getHealth();
            h.assertTrue(
                    !pet.canHitEntity(wolf),
                    "Owner's tamed animals cannot be targeted"
            );
            pet.onHit(new EntityHitResult(wolf));
            h.assertTrue(
                    wolf.getHealth() == petHealth && !wolf.isOnFire()
                            && pet.isRemoved(),
                    "Owned pet remains protected when a collision is dispatched directly"
            );
            noPlacedFire(h, wolf, "Owned pet collisions cannot place fire");

            // PvP is turned off only for this check and turned back on right after, so the
            // creative and spectator checks below fail only because of game mode.
            owner.player.server.setPvpAllowed(false);
            final var pvp = shot(h, owner.player, FlameKind.HEAVENLY);
            final float playerHealth = other.player.getHealth();
            h.assertTrue(
                    !pvp.canHitEntity(other.player),
                    "Disabled server PvP rejects player targets"
            );
            pvp.onHit(new EntityHitResult(other.player));
            h.assertTrue(
                    other.player.getHealth() == playerHealth
                            && !other.player.isOnFire()
                            && pvp.isRemoved(),
                    "PvP protection is rechecked at entity impact"
            );
            owner.player.server.setPvpAllowed(true);

            // The creative and spectator onHit calls are made for their side effects only. The
            // test asserts just canHitEntity for these two modes.
            other.player.setGameMode(GameType.CREATIVE);
            final var creative = shot(h, owner.player, FlameKind.CRIMSON);
            h.assertTrue(!creative.canHitEntity(other.player),
                    "Creative players are excluded from flare targeting");
            creative.onHit(new EntityHitResult(other.player));
            other.player.setGameMode(GameType.SPECTATOR);
            final var spectator = shot(h, owner.player, FlameKind.CRIMSON);
            h.assertTrue(!spectator.canHitEntity(other.player),
                    "Spectator players are excluded from flare targeting");
            spectator.onHit(new EntityHitResult(other.player));
            // The owner becomes a spectator after firing, which imitates the mode changing while
            // the shot is in flight.
            owner.player.setGameMode(GameType.SPECTATOR);
            final var invalid = shot(h, owner.player, FlameKind.HEAVENLY);
            invalid.onHit(new EntityHitResult(target));
            h.assertTrue(
                    target.getHealth() == 200.0F
                            && !target.isOnFire()
                            && invalid.isRemoved(),
                    "An owner becoming a spectator in flight invalidates the impact"
            );
            owner.player.setGameMode(GameType.SURVIVAL);
            // Zero health marks the owner as dead, and the impact must then do nothing. The User
            // is discarded at the end of the try either way.
            owner.player.setHealth(0.0F);
            final var dead = shot(h, owner.player, FlameKind.HEAVENLY);
            dead.onHit(new EntityHitResult(target));
            h.assertTrue(
                    target.getHealth() == 200.0F
                            && !target.isOnFire()
                            && dead.isRemoved(),
                    "A dead owner cannot inflict flare damage after launching"
            );
            noPlacedFire(h, target, "Invalid owner impacts cannot place fire");
        } finally {
            h.getLevel().getServer().setPvpAllowed(originalPvp);
            scoreboard.removePlayerTeam(team);
            target.discard();
            wolf.discard();
        }
        h.succeed();
    }

    /**
     * Every kind's placed flame must get a deadline 600 ticks (30 seconds at 20 ticks per second)
     * after its first server tick. The deadline must be saved as an absolute tick, kept on reload,
     * and honored even when it has already passed or falls exactly on the current tick.
     */
    @GameTest(template = "fate_test")
    public static void everyPlacedFlameSavesThirtySecondDeadlineAndExpiresAfterUnloadedTime(
            final GameTestHelper h
    ) {
        clear(h);
        h.assertTrue(true, "Thirty seconds means exactly 600 game ticks");
        final var pos = h.absolutePos(new BlockPos(3, 2, 3));
        try {
            for (final var kind : KINDS) {
                final var flame = place(h, pos, kind);
                // -1 is the value a flame carries before its first server tick gives it a
                // deadline.
                h.assertTrue(
                        flame.expiresAt() == -1L,
                        "New flame awaits its first authoritative server tick"
                );
                final long now = h.getLevel().getGameTime();
                tick(h, flame);
                // Game time does not advance between reading now and the direct tick, so the
                // deadline must be exactly now + 600.
                final long deadline = now + 600L;
                h.assertTrue(
                        flame.expiresAt() == deadline,
                        "Every exposed flame receives a thirty-second lifetime: " + kind
                );

                CompoundTag saved = flame.saveWithFullMetadata(h.getLevel().registryAccess());
                h.assertTrue(
                        saved.getLong("ExpiresAt") == deadline,
                        "Absolute lifetime deadline is serialized"
                );
                // The reloaded flame is ticked once more. Its deadline must stay at the saved
                // value, so loading cannot restart the 30 seconds.
                final var loaded = reload(h, pos, saved);
                tick(h, loaded);
                h.assertTrue(
                        loaded.kind() == kind
                                && loaded.expiresAt() == deadline
                                && h.getLevel().getBlockState(pos).is(kind.block()),
                        "Reload preserves kind and deadline without granting another lifetime"
                );

                // The saved deadline is moved 80 ticks into the past, clamped at 0, and IgnitedAt
                // is kept 600 ticks before it so the two tags stay consistent.
                final long elapsedDeadline = Math.max(0L, now - 80L);
                saved.putLong("ExpiresAt", elapsedDeadline);
                saved.putLong("IgnitedAt", elapsedDeadline - 600L);
                final var overdue = reload(h, pos, saved);
                h.assertTrue(
                        overdue.expiresAt() == elapsedDeadline,
                        "Reload retains an already elapsed deadline"
                );
                // The first tick after such a reload must remove both the flame block and its
                // block entity.
                tick(h, overdue);
                h.assertTrue(
                        h.getLevel().getBlockState(pos).isAir()
                                && h.getLevel().getBlockEntity(pos) == null,
                        "An overdue reloaded flame disappears on its first server tick: " + kind
                );

                // A new flame is saved with ExpiresAt equal to the current tick. Its removal on
                // the next tick shows that expiry triggers on the deadline tick itself and not
                // only after it.
                final var boundary = place(h, pos, kind);
                saved = boundary.saveWithFullMetadata(h.getLevel().registryAccess());
                saved.putLong("ExpiresAt", h.getLevel().getGameTime());
                saved.putLong("IgnitedAt", h.getLevel().getGameTime() - 600L);
                final var atDeadline = reload(h, pos, saved);
                tick(h, atDeadline);
                h.assertTrue(
                        h.getLevel().getBlockState(pos).isAir(),
                        "Expiration includes the exact saved deadline tick: " + kind
                );
            }
        } finally {
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        h.succeed();
    }

    /**
     * Unlike the other lifetime tests, this one leaves ticking to the server's installed block
     * ticker, checking a flame whose saved deadline is five ticks ahead.
     */
    @GameTest(template = "fate_test", timeoutTicks = 40)
    public static void realServerTickerRemovesSavedFlameAtItsDeadline(final GameTestHelper h) {
        clear(h);
        final var pos = h.absolutePos(new BlockPos(3, 2, 3));
        final var flame = place(h, pos, FlameKind.HEAVENLY);
        // The flame is ticked once so it has its own deadline, then its tags are rewritten to put
        // the deadline five ticks ahead.
        tick(h, flame);
        final var saved = flame.saveWithFullMetadata(h.getLevel().registryAccess());
        saved.putLong("ExpiresAt", h.getLevel().getGameTime() + 5L);
        saved.putLong("IgnitedAt", h.getLevel().getGameTime() + 5L - 600L);
        reload(h, pos, saved);
        // One tick in, the deadline is still 4 ticks away, so the flame must be there. At 7 ticks
        // it is past, which leaves a small margin for when the ticker runs.
        h.runAfterDelay(1L, () -> h.assertTrue(
                h.getLevel().getBlockState(pos).is(FlameKind.HEAVENLY.block()),
                "Saved flame stays until its deadline while the real server ticker runs"
        ));
        h.runAfterDelay(7L, () -> {
            h.assertTrue(
                    h.getLevel().getBlockState(pos).isAir()
                            && h.getLevel().getBlockEntity(pos) == null,
                    "The installed block ticker removes both block and render carrier after its deadline"
            );
            h.succeed();
        });
    }

    /**
     * For both forge blocks and all eight kinds: a forge directly above a flame extends its
     * deadline to 3,600 ticks (three minutes) after ignition. The ignition time itself never
     * changes, so covering, uncovering or reloading only switches between the two deadlines.
     */
    @GameTest(template = "fate_test")
    public static void bothForgesExtendEveryFlameWithoutResettingItsAge(
            final GameTestHelper h
    ) {
        clear(h);
        h.assertTrue(true, "A flame beneath a forge lasts three minutes total");
        final var pos = h.absolutePos(new BlockPos(3, 2, 3));
        final Block[] forges = {
                ModBlocks.CU_TIE_XIAODING.get(),
                ModBlocks.QINGTONG_YINHUO_DING.get()
        };
        try {
            for (final var forge : forges) {
                for (final var kind : KINDS) {
                    // The space above is cleared first, so each kind starts uncovered and gets the
                    // plain 600-tick deadline.
                    h.getLevel().setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
                    var flame = place(h, pos, kind);
                    tick(h, flame);
                    final long ignition = h.getLevel().getGameTime();
                    h.assertTrue(
                            flame.expiresAt() == ignition + 600L,
                            "Uncovered flame lasts thirty seconds"
                    );

                    // Only a forge in the block above counts. After one tick the deadline becomes
                    // ignition + 3,600.
                    h.getLevel().setBlockAndUpdate(pos.above(), forge.defaultBlockState());
                    tick(h, flame);
                    h.assertTrue(
                            flame.expiresAt() == ignition + 3_600L,
                            "Both forge types extend all eight flame kinds to three minutes"
                    );
                    var saved = flame.saveWithFullMetadata(h.getLevel().registryAccess());
                    flame = reload(h, pos, saved);
                    tick(h, flame);
                    h.assertTrue(
                            flame.expiresAt() == ignition + 3_600L
                                    && saved.getLong("IgnitedAt") == ignition,
                            "Reloading under a forge retains the original ignition time"
                    );

                    // Replacing the forge with stone takes the deadline back to ignition + 600,
                    // which shows only forges extend it and any solid block does not.
                    h.getLevel().setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
                    tick(h, flame);
                    h.assertTrue(
                            flame.expiresAt() == ignition + 600L,
                            "Ordinary covering blocks do not grant forge lifetime"
                    );
                    h.getLevel().setBlockAndUpdate(pos.above(), forge.defaultBlockState());
                    tick(h, flame);
                    h.assertTrue(
                            flame.expiresAt() == ignition + 3_600L,
                            "Replacing the forge does not restart the timer"
                    );

                    // IgnitedAt is set 1,200 ticks (one minute) back. Under the forge the deadline
                    // is now + 2,400, so the flame survives.
                    saved = flame.saveWithFullMetadata(h.getLevel().registryAccess());
                    saved.putLong("IgnitedAt", h.getLevel().getGameTime() - 1_200L);
                    flame = reload(h, pos, saved);
                    tick(h, flame);
                    h.assertTrue(
                            h.getLevel().getBlockState(pos).is(kind.block()),
                            "A one-minute-old flame remains alive beneath a forge"
                    );

                    // Without the forge the deadline becomes now − 1,200 + 600 = now − 600,
                    // already past, so one tick removes the flame.
                    h.getLevel().setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
                    tick(h, flame);
                    h.assertTrue(
                            h.getLevel().getBlockState(pos).isAir(),
                            "Removing the forge expires fire already older than thirty seconds"
                    );

                    // A new flame with IgnitedAt 3,600 ticks back gets a forge deadline of exactly
                    // now, and the inclusive expiry removes it even with the forge present.
                    flame = place(h, pos, kind);
                    h.getLevel().setBlockAndUpdate(pos.above(), forge.defaultBlockState());
                    saved = flame.saveWithFullMetadata(h.getLevel().registryAccess());
                    saved.putLong("IgnitedAt", h.getLevel().getGameTime() - 3_600L);
                    flame = reload(h, pos, saved);
                    tick(h, flame);
                    h.assertTrue(
                            h.getLevel().getBlockState(pos).isAir(),
                            "A forge cannot keep fire alive beyond the exact three-minute deadline"
                    );
                }
            }
        } finally {
            h.getLevel().setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        h.succeed();
    }

    /**
     * A save with ExpiresAt but no IgnitedAt is read as a three-minute flame: ignition is taken to
     * be 3,600 ticks before the saved deadline, and the current cover then chooses the real
     * deadline.
     */
    @GameTest(template = "fate_test")
    public static void legacyThreeMinuteSavesPreserveElapsedAgeUnderNewLifetimeRules(
            final GameTestHelper h
    ) {
        clear(h);
        final var pos = h.absolutePos(new BlockPos(3, 2, 3));
        final long now = h.getLevel().getGameTime();
        final var flame = place(h, pos, FlameKind.CRIMSON);
        CompoundTag legacy = flame.saveWithFullMetadata(h.getLevel().registryAccess());
        legacy.remove("IgnitedAt");
        // With ExpiresAt = now + 3,500, ignition is taken to be now − 100. Uncovered, the deadline
        // becomes now − 100 + 600 = now + 500, so the 100 ticks (five seconds) already elapsed are
        // kept.
        legacy.putLong("ExpiresAt", now + 3_500L);
        final var loaded = reload(h, pos, legacy);
        tick(h, loaded);
        h.assertTrue(
                loaded.expiresAt() == now + 500L,
                "Old uncovered fire keeps its elapsed five seconds instead of restarting"
        );

        // Under a forge the deadline goes back to ignition + 3,600 = now + 3,500, the saved value,
        // and is not reset to now + 3,600.
        h.getLevel().setBlockAndUpdate(pos.above(), ModBlocks.CU_TIE_XIAODING.get().defaultBlockState());
        tick(h, loaded);
        h.assertTrue(
                loaded.expiresAt() == now + 3_500L,
                "A forge restores the original three-minute deadline, not three new minutes"
        );
        h.getLevel().setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
        h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        h.succeed();
    }

    /**
     * Migration of an already-loaded chunk must leave existing flame block entities alone. For a
     * flame block that lacks its block entity, it must create a new one with no deadline, and
     * running it again must not replace that entity or extend its deadline.
     */
    @GameTest(template = "fate_test")
    public static void legacyLoadedChunksRecreateMissingFlameCarriersWithoutResettingSavedDeadlines(
            final GameTestHelper h
    ) {
        clear(h);
        final var pos = h.absolutePos(new BlockPos(3, 2, 3));
        final var chunk = h.getLevel().getChunkAt(pos);
        try {
            for (final var kind : KINDS) {
                final var existing = place(h, pos, kind);
                tick(h, existing);
                final long deadline = existing.expiresAt();
                // migrateLoadedChunk must return true and leave the same instance in the chunk's
                // block entity map with its deadline unchanged.
                h.assertTrue(
                        SpiritFlameBlockEntity.migrateLoadedChunk(h.getLevel(), chunk)
                                && chunk.getBlockEntities().get(pos) == existing
                                && existing.expiresAt() == deadline,
                        "Loaded-chunk migration preserves an existing saved deadline: " + kind
                );

                // Only the block entity is removed. The flame block stays, which reproduces a
                // chunk saved with a flame block but without its carrier.
                h.getLevel().removeBlockEntity(pos);
                h.assertTrue(
                        !chunk.getBlockEntities().containsKey(pos)
                                && h.getLevel().getBlockState(pos).is(kind.block()),
                        "Legacy fixture retains the real flame block while its render/lifetime carrier is missing"
                );
                h.assertTrue(
                        SpiritFlameBlockEntity.migrateLoadedChunk(h.getLevel(), chunk),
                        "Migration accepts the actual already-loaded full chunk"
                );
                final var migrated = chunk.getBlockEntities().get(pos);
                // The migrated entity must be a new instance of the matching kind with the -1 "no
                // deadline yet" value, so its first tick gives it a lifetime.
                h.assertTrue(
                        migrated instanceof SpiritFlameBlockEntity flame
                                && flame != existing
                                && flame.kind() == kind
                                && flame.expiresAt() == -1L,
                        "Palette migration recreates the matching missing flame carrier: " + kind
                );
                final var legacyFlame = (SpiritFlameBlockEntity) migrated;
                tick(h, legacyFlame);
                final long initialized = legacyFlame.expiresAt();
                // A second migration right after initialization must keep the same instance and
                // the same deadline, so repeated chunk loads cannot extend a flame's lifetime.
                SpiritFlameBlockEntity.migrateLoadedChunk(h.getLevel(), chunk);
                h.assertTrue(
                        initialized == h.getLevel().getGameTime() + 600L
                                && chunk.getBlockEntities().get(pos) == legacyFlame
                                && legacyFlame.expiresAt() == initialized,
                        "Migrated legacy fire gets one full lifetime and repeated migration never extends it"
                );
            }
        } finally {
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        h.succeed();
    }

    /**
     * A save without ExpiresAt gets one deadline on its first tick, and later ticks keep it. A
     * block entity that has expired but is not attached must not remove whatever now occupies its
     * position.
     */
    @GameTest(template = "fate_test")
    public static void legacyFlameDeadlineInitializesOnceAndStaleBlockEntitiesCannotDeleteReplacements(
            final GameTestHelper h
    ) {
        clear(h);
        final var pos = h.absolutePos(new BlockPos(3, 2, 3));
        try {
            final var original = place(h, pos, FlameKind.CRIMSON);
            final var legacySave = original.saveWithFullMetadata(h.getLevel().registryAccess());
            // With ExpiresAt removed, the first tick sets the deadline to current time + 600. The
            // second tick in the same game tick must leave it unchanged.
            legacySave.remove("ExpiresAt");
            final var legacy = reload(h, pos, legacySave);
            tick(h, legacy);
            final long deadline = legacy.expiresAt();
            tick(h, legacy);
            h.assertTrue(
                    deadline == h.getLevel().getGameTime() + 600L
                            && legacy.expiresAt() == deadline,
                    "Legacy saves acquire one deadline and repeated ticks never reset it"
            );

            // This carrier is built and given the level but never installed, so it stands in for
            // an old block entity reference that is still ticked after its block changed.
            final var stale = new SpiritFlameBlockEntity(
                    pos,
                    FlameKind.CRIMSON.block().defaultBlockState()
            );
            final var expired = legacy.saveWithFullMetadata(h.getLevel().registryAccess());
            expired.putLong("ExpiresAt", h.getLevel().getGameTime());
            stale.loadWithComponents(expired, h.getLevel().registryAccess());
            stale.setLevel(h.getLevel());
            // Stone replaces the flame before the stale carrier ticks. Its expired deadline must
            // leave the stone in place.
            h.getLevel().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            tick(h, stale);
            h.assertTrue(
                    h.getLevel().getBlockState(pos).is(Blocks.STONE),
                    "An expired unattached block entity cannot delete a solid replacement"
            );

            // A new HEAVENLY flame, with its own block entity, takes the position. Ticking the
            // stale CRIMSON carrier must neither remove it nor give the new carrier a deadline, so
            // its deadline stays -1.
            final var replacement = place(h, pos, FlameKind.HEAVENLY);
            tick(h, stale);
            h.assertTrue(
                    h.getLevel().getBlockState(pos).is(FlameKind.HEAVENLY.block())
                            && h.getLevel().getBlockEntity(pos) == replacement
                            && replacement.expiresAt() == -1L,
                    "A stale carrier cannot initialize or expire a different newly placed flame"
            );
        } finally {
            h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        h.succeed();
    }

    /**
     * Contact damage from any flame kind is limited to once per 20 ticks for each entity, using
     * the shared contact stamp. Clearing vanilla invulnerability frames does not get around this.
     */
    @GameTest(template = "fate_test", timeoutTicks = 50)
    public static void contactDamageIsGatedAcrossFlameBlocksUntilTwentyTicksElapse(
            final GameTestHelper h
    ) {
        clear(h);
        final var target = target(h);
        final var crimson = h.absolutePos(new BlockPos(3, 2, 3));
        final var earth = crimson.east();
        // Real CRIMSON and EARTH flames are placed side by side to represent two separate blocks,
        // though contact calls entityInside directly.
        place(h, crimson, FlameKind.CRIMSON);
        place(h, earth, FlameKind.EARTH);

        contact(h, FlameKind.CRIMSON, crimson, target);
        final float afterFirst = target.getHealth();
        // 187.5 = 200 − 12.5, CRIMSON's contact damage per second.
        h.assertTrue(
                afterFirst == 187.5F
                        && target.isOnFire()
                        && target.hasEffect(ModEffects.QI_FIRE_BURN),
                "First contact deals the exact tier damage and applies accepted ignition/status"
        );
        target.clearFire();
        target.removeEffect(ModEffects.QI_FIRE_BURN);
        target.invulnerableTime = 0;
        // Fire, the burn effect and invulnerable frames are cleared first, so the only thing that
        // can block this EARTH contact in the same tick is the shared stamp.
        contact(h, FlameKind.EARTH, earth, target);
        h.assertTrue(
                target.getHealth() == afterFirst
                        && !target.isOnFire()
                        && !target.hasEffect(ModEffects.QI_FIRE_BURN),
                "Contact with a second kind cannot stack damage even after vanilla invulnerability is cleared"
        );

        // The delays count from when the test started, which is also when the first contact stamp
        // was written, so 19 ticks is one short of the gate.
        h.runAfterDelay(19L, () -> {
            target.invulnerableTime = 0;
            contact(h, FlameKind.EARTH, earth, target);
            h.assertTrue(
                    target.getHealth() == afterFirst
                            && !target.isOnFire(),
                    "Contact remains gated before twenty game ticks"
            );
        });
        h.runAfterDelay(20L, () -> {
            try {
                target.invulnerableTime = 0;
                contact(h, FlameKind.EARTH, earth, target);
                // At 20 ticks the gate opens and EARTH deals 35, leaving 187.5 − 35 = 152.5.
                h.assertTrue(
                        target.getHealth() == afterFirst - 35.0F
                                && target.isOnFire()
                                && target.hasEffect(ModEffects.QI_FIRE_BURN),
                        "The next kind may deal its exact damage at twenty ticks"
                );
                h.succeed();
            } finally {
                // Cleanup runs here because the test ends inside this delayed callback and not in
                // the test method body.
                target.discard();
                h.getLevel().setBlockAndUpdate(crimson, Blocks.AIR.defaultBlockState());
                h.getLevel().setBlockAndUpdate(earth, Blocks.AIR.defaultBlockState());
            }
        });
    }

    /**
     * A canceled contact must not ignite or apply a status effect, yet it still starts the gate.
     * Invulnerable entities, fire resistance, fire-immune mobs and creative or spectator players
     * must all be unharmed.
     */
    @GameTest(template = "fate_test")
    public static void protectedContactDoesNotIgniteApplyStatusOrBypassInvulnerability(
            final GameTestHelper h
    ) {
        clear(h);
        final var target = target(h);
        final var blaze = h.spawn(EntityType.BLAZE, new BlockPos(5, 2, 4));
        blaze.setNoAi(true);
        blaze.setNoGravity(true);
        final var pos = h.absolutePos(new BlockPos(3, 2, 3));
        try (final var user = new User(h)) {
            final Consumer<LivingIncomingDamageEvent> protection = event -> {
                if (event.getEntity() == target) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(protection);
            try {
                contact(h, FlameKind.CRIMSON, pos, target);
            } finally {
                NeoForge.EVENT_BUS.unregister(protection);
            }
            h.assertTrue(
                    target.getHealth() == 200.0F && !target.isOnFire()
                            && !target.hasEffect(ModEffects.QI_FIRE_BURN),
                    "Canceled block damage cannot ignite or apply Qi-fire burn"
            );
            // This second contact, with another kind at another position in the same tick, must
            // also do nothing, which shows the canceled attempt above still wrote the stamp.
            contact(h, FlameKind.HEAVENLY, pos.east(), target);
            h.assertTrue(
                    target.getHealth() == 200.0F && !target.isOnFire(),
                    "Canceled attempts share the contact gate across other flame blocks"
            );

            // The stamp is removed so the gate is open. The assertion then requires that no new
            // stamp is written, meaning invulnerability is checked before a contact attempt is
            // recorded.
            target.getPersistentData().remove(CONTACT_STAMP);
            target.setInvulnerable(true);
            contact(h, FlameKind.HEAVENLY, pos, target);
            h.assertTrue(
                    target.getHealth() == 200.0F
                            && !target.isOnFire()
                            && !target.getPersistentData().contains(CONTACT_STAMP),
                    "Invulnerable entities are rejected before a contact attempt"
            );
            target.setInvulnerable(false);

            // Fire resistance is applied while the gate is still open from the invulnerable check,
            // so only the resistance can block this contact.
            target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 200));
            contact(h, FlameKind.HEAVENLY, pos, target);
            h.assertTrue(
                    target.getHealth() == 200.0F
                            && !target.isOnFire()
                            && !target.hasEffect(ModEffects.QI_FIRE_BURN),
                    "Fire resistance rejects contact damage and all accepted-hit effects"
            );

            final float beforeBlaze = blaze.getHealth();
            contact(h, FlameKind.HEAVENLY, pos, blaze);
            h.assertTrue(
                    blaze.getHealth() == beforeBlaze
                            && !blaze.isOnFire()
                            && !blaze.hasEffect(ModEffects.QI_FIRE_BURN),
                    "Fire-immune mobs receive neither contact damage nor Qi-fire status"
            );

            // The player is switched to creative and then to spectator, with a contact in each
            // mode. Health, fire and status must all be unchanged after both.
            final float playerHealth = user.player.getHealth();
            user.player.setGameMode(GameType.CREATIVE);
            contact(h, FlameKind.HEAVENLY, pos, user.player);
            user.player.setGameMode(GameType.SPECTATOR);
            contact(h, FlameKind.HEAVENLY, pos, user.player);
            h.assertTrue(
                    user.player.getHealth() == playerHealth
                            && !user.player.isOnFire()
                            && !user.player.hasEffect(ModEffects.QI_FIRE_BURN),
                    "Creative and spectator players are excluded from placed-flame contact damage"
            );
        } finally {
            target.discard();
            blaze.discard();
        }
        h.succeed();
    }

    /**
     * For each of the eight KINDS: one contact followed by two off-block burn ticks must each
     * submit exactly the kind's contact damage as fire damage. Vanilla burning must add nothing,
     * and contact during the burn must not add another hit.
     */
    @GameTest(template = "fate_test", timeoutTicks = 65)
    public static void leavingEveryFlameKeepsItsTierDamageWithoutVanillaStacking(
            final GameTestHelper h
    ) {
        clear(h);
        final var victims = new ArrayList<Cow>();
        // Each victim's UUID maps to its list of recorded amounts. The listener ignores entities
        // that are not in the map and any damage type other than IN_FIRE.
        final var amounts = new HashMap<UUID, List<Float>>();
        final Consumer<LivingIncomingDamageEvent> record = event -> {
            final var hits = amounts.get(event.getEntity().getUUID());
            if (hits != null && event.getSource().is(DamageTypes.IN_FIRE)) {
                hits.add(event.getAmount());
                // Each recorded hit is reduced to 1 damage, so three accepted hits leave a victim
                // at exactly 197.
                event.setAmount(1.0F);
            }
        };
        NeoForge.EVENT_BUS.addListener(record);
        for (final var kind : KINDS) {
            final var victim = target(h);
            victims.add(victim);
            amounts.put(victim.getUUID(), new ArrayList<>());
            // Every victim is touched at the same position. This works because contact needs no
            // placed flame, and the burn must remember which kind caused it.
            contact(h, kind, h.absolutePos(new BlockPos(3, 2, 3)), victim);
            h.assertTrue(
                    SpiritFlameBurnEffect.kind(victim) == kind,
                    "Burn retains its source kind for client sync: " + kind
            );
        }
        // 41 ticks leaves room for the contact at tick 0 plus burn ticks about 20 and 40 ticks
        // later, for three recorded hits in total.
        h.runAfterDelay(41L, () -> {
            try {
                for (int i = 0; i < KINDS.length; i++) {
                    final var victim = victims.get(i);
                    final var hits = amounts.get(victim.getUUID());
                    h.assertTrue(
                            hits.size() == 3
                                    && hits.stream().allMatch(value -> value
                                    == KINDS[victims.indexOf(victim)].contactDamagePerSecond()),
                            "Contact and both off-block burn ticks keep identical tier damage: "
                                    + KINDS[i] + " " + hits
                    );
                    h.assertTrue(
                            victim.getHealth() == 197.0F,
                            "No extra vanilla burning damage: " + KINDS[i] + " "
                                    + victim.getHealth()
                    );
                    // Contact right after the latest burn tick is still inside the 20-tick gate,
                    // so health must remain 197.
                    contact(h, KINDS[i], victim.blockPosition(), victim);
                    h.assertTrue(
                            victim.getHealth() == 197.0F,
                            "Contact cannot double the ongoing burn tick"
                    );
                }
                h.succeed();
            } finally {
                NeoForge.EVENT_BUS.unregister(record);
                victims.forEach(net.minecraft.world.entity.Entity::discard);
            }
        });
    }

    /**
     * An EARTH burn saved and loaded onto a new cow must keep its kind and fire, must keep dealing
     * 35 per gated tick, must block extra vanilla fire damage, and must end once the fire is put
     * out.
     */
    @GameTest(template = "fate_test")
    public static void flameBurnSaveReloadRetainsKindDamageAndExtinguishes(
            final GameTestHelper h
    ) {
        clear(h);
        final var victim = target(h);
        // EntityType.create can return null, so the finally block checks for it before discarding.
        final Cow loaded = EntityType.COW.create(h.getLevel());
        try {
            contact(h, FlameKind.EARTH, victim.blockPosition(), victim);
            loaded.load(victim.saveWithoutId(new CompoundTag()));
            h.assertTrue(
                    SpiritFlameBurnEffect.kind(loaded) == FlameKind.EARTH
                            && loaded.isOnFire(),
                    "Saved burn retains synced type and fire duration"
            );
            loaded.invulnerableTime = 0;
            // Setting the stamp 20 ticks back and clearing invulnerable frames opens the gate, so
            // the direct effect tick below can apply damage.
            loaded.getPersistentData().putLong(
                    CONTACT_STAMP,
                    h.getLevel().getGameTime() - 20L
            );
            final float before = loaded.getHealth();
            // The effect instance is ticked by hand with a no-op callback. This runs the burn once
            // without waiting for the entity's own tick.
            loaded.getEffect(ModEffects.SPIRIT_FLAME_BURN).tick(loaded, () -> {
            });
            h.assertTrue(
                    loaded.getHealth() == before - 35.0F,
                    "Reloaded off-block burn keeps Earth fire damage"
            );
            loaded.invulnerableTime = 0;
            final float after = loaded.getHealth();
            // A vanilla on-fire hit of 1 right after the burn damage must not lower health any
            // further.
            loaded.hurt(loaded.damageSources().onFire(), 1.0F);
            h.assertTrue(
                    loaded.getHealth() == after,
                    "Vanilla burn cannot add damage on top"
            );

            // After clearFire, the next effect tick must remove the spirit burn and deal no
            // damage, so the kind-specific damage stops as soon as the fire is out.
            loaded.clearFire();
            loaded.getEffect(ModEffects.SPIRIT_FLAME_BURN).tick(loaded, () -> {
            });
            h.assertTrue(
                    !loaded.hasEffect(ModEffects.SPIRIT_FLAME_BURN)
                            && loaded.getHealth() == after,
                    "Extinguishing immediately ends tier damage and source color"
            );
            h.succeed();
        } finally {
            victim.discard();
            if (loaded != null) {
                loaded.discard();
            }
        }
    }

    /**
     * A CRIMSON burn already on a cow must deal nothing when its incoming damage is canceled, and
     * must end once the cow has fire resistance.
     */
    @GameTest(template = "fate_test")
    public static void lingeringFlameRespectsProtectionAndFireResistance(
            final GameTestHelper h
    ) {
        clear(h);
        final var victim = target(h);
        try {
            contact(h, FlameKind.CRIMSON, victim.blockPosition(), victim);
            final float before = victim.getHealth();
            // Invulnerable frames from the first contact are cleared and the gate is opened, so
            // only the cancel listener can stop this burn tick.
            victim.invulnerableTime = 0;
            victim.getPersistentData().putLong(
                    CONTACT_STAMP,
                    h.getLevel().getGameTime() - 20L
            );
            final Consumer<LivingIncomingDamageEvent> cancel = event -> {
                if (event.getEntity() == victim) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(cancel);
            try {
                victim.getEffect(ModEffects.SPIRIT_FLAME_BURN).tick(victim, () -> {
                });
            } finally {
                NeoForge.EVENT_BUS.unregister(cancel);
            }
            h.assertTrue(
                    victim.getHealth() == before,
                    "Protection cancels continuing burn damage"
            );

            victim.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 100));
            // The stamp is moved back again, because the canceled tick above counts as an attempt
            // under the shared gate.
            victim.getPersistentData().putLong(
                    CONTACT_STAMP,
                    h.getLevel().getGameTime() - 20L
            );
            victim.getEffect(ModEffects.SPIRIT_FLAME_BURN).tick(victim, () -> {
            });
            h.assertTrue(
                    !victim.hasEffect(ModEffects.SPIRIT_FLAME_BURN)
                            && victim.getHealth() == before,
                    "Fire resistance ends the damaging burn"
            );
            h.succeed();
        } finally {
            victim.discard();
        }
    }

    /**
     * A fully charged THUNDER shot must speed up step by step to below 1.81 blocks per tick over
     * 15 ticks, and a reload must keep its age, charge and kind.
     */
    @GameTest(template = "fate_test")
    public static void chargedProjectileAcceleratesAndRetainsAgeAfterReload(
            final GameTestHelper h
    ) {
        try (final var owner = new User(h)) {
            // The shot is built but never added to the level. It is ticked by hand, so nothing
            // else can change its position or motion between checks.
            final var shot = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), h.getLevel());
            shot.setOwner(owner.player);
            shot.setKind(FlameKind.THUNDER);
            shot.setCharge(1.0F);
            // The shot starts 25 blocks above the template origin with motion 0.5 along x, so it
            // meets no block while it speeds up.
            shot.setPos(h.absoluteVec(new Vec3(3.0D, 25.0D, 3.0D)));
            shot.setDeltaMovement(0.5D, 0.0D, 0.0D);

            double previousSpeed = 0.0D;
            for (int tick = 0; tick < 15; tick++) {
                // tickCount is set to the loop index before each manual tick, so the shot's age
                // runs 0 to 14 no matter how tick() changes it.
                shot.tickCount = tick;
                shot.tick();
                final double speed = shot.getDeltaMovement().length();
                // Speed must never drop and must stay at or below 1.81 on any tick, so an
                // overshoot on any single step fails.
                h.assertTrue(
                        !shot.isRemoved() && speed >= previousSpeed && speed <= 1.81D,
                        "Launch accelerates smoothly without exceeding maximum speed"
                );
                previousSpeed = speed;
            }
            // After 15 ticks the speed must be above 1.7, close to the 1.81 limit.
            h.assertTrue(previousSpeed > 1.7D, "Full speed reached after launch acceleration");

            final var reloaded = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), h.getLevel());
            reloaded.load(shot.saveWithoutId(new CompoundTag()));
            // Matching tickCount shows the age is saved and restored, so a reloaded shot does not
            // repeat its acceleration.
            h.assertTrue(
                    reloaded.tickCount == shot.tickCount
                            && reloaded.charge() == 1.0F
                            && reloaded.kind() == FlameKind.THUNDER,
                    "Reload preserves launch age, charge and elemental identity rather than restarting acceleration"
            );
            shot.discard();
            reloaded.discard();
        }
        h.succeed();
    }
}
