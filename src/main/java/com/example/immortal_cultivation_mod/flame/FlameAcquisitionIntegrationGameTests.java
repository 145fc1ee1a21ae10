/*
 * Exercises each natural way a spirit flame can appear in survival play and checks that each
 * yields exactly one tagged SpiritFlameEntity that a survival player can capture into a flame
 * vessel. Death sources fire LivingDeathEvent directly on prepared victims. Earth, wood and
 * structure sources first pick a chunk whose seeded roll wins, then build the terrain, tree or
 * structure start there. After that they trigger the chunk-load or lightning hook and capture
 * after a tick delay. Every test ends in captureSource, which finds the flame by its source key
 * and drives a fake survival player through FlameVesselItem.capture.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.entity.JindanCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The tests are registered under the mod namespace, and template prefixing is off, so "fate_test"
 * names the template directly rather than one derived from the class name.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameAcquisitionIntegrationGameTests {
    /**
     * Source keys already handed out by winningChunk during this run, shared by all tests, so two
     * tests never pick the same chunk key and never claim each other's flame.
     */
    private static final Set<String> RESERVED_SOURCE_KEYS = new HashSet<>();

    @GameTest(template = "fate_test")
    public static void allDeathSourcesProduceFlamesThatSurvivalPlayersCanCapture(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        // Both biomes must list the Crimson lizard among their monster spawns; the check goes
        // through the live registry, so it sees the spawn lists the running game actually uses.
        for (ResourceKey<Biome> biomeKey : List.of(Biomes.BADLANDS, Biomes.NETHER_WASTES)) {
            Biome biome = biomes.get(biomeKey.location());
            h.assertTrue(biome.getMobSettings().getMobs(MobCategory.MONSTER).unwrap().stream()
                            .anyMatch(spawn -> spawn.type == ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get()),
                    "The actual modified survival biome can spawn the Crimson source beast: " + biomeKey.location());
        }

        JindanCultivatorEntity npc = ModEntities.JINDAN_CULTIVATOR.get().create(level);
        // ensure is called before the compound is read so that getCompound returns the stored
        // profile tag; the realm and spirit-root edits below then change the NPC's real profile in
        // place.
        NpcProfile.ensure(npc, npc.npcArchetype());
        CompoundTag profile = npc.getPersistentData().getCompound("ImmortalCultivationNpc");
        profile.putString("Realm", "金丹前期");
        ListTag roots = new ListTag();
        roots.add(StringTag.valueOf("金"));
        profile.put("SpiritRoots", roots);
        Zombie undead = EntityType.ZOMBIE.create(level);
        // The grudge value is stored on the zombie as persistent data so the death handler can
        // read it when it judges the NETHER source.
        undead.getPersistentData().putLong("icmGrudge", 12_500L);

        // Victims and the kinds array below are paired by index, so the lizard gives CRIMSON, the
        // NPC SOLAR, the zombie NETHER and the dragon DRAGON; reordering one array without the
        // other breaks every assertion.
        LivingEntity[] victims = {
                ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().create(level),
                npc,
                undead,
                ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get().create(level)
        };
        FlameKind[] kinds = {FlameKind.CRIMSON, FlameKind.SOLAR, FlameKind.NETHER, FlameKind.DRAGON};
        BlockPos pos = h.absolutePos(new BlockPos(4, 3, 4));
        // Clears a 7 by 7 column, 13 blocks tall from pos upward, so no leftover blocks from the
        // template sit where the flames are spawned and captured.
        clearAir(level, pos, 3);
        try {
            for (int i = 0; i < victims.length; i++) {
                LivingEntity victim = victims[i];
                // The denominator comes from the mod's own death rule for this victim and kind, so
                // the fixture rolls against the same odds the event handler will use.
                int denominator = FlameAcquisition.deathChance(victim, kinds[i]);
                UUID id = null;
                // Searches for a UUID that wins the seeded roll: the high bits are pos.asLong()
                // plus the victim index, keeping each victim's candidates distinct, and the low
                // bits count attempts; for example attempt 7 for victim 2 gives UUID(pos.asLong()
                // + 2, 7).
                for (long attempt = 0; attempt < 100_000L; attempt++) {
                    UUID candidate = new UUID(pos.asLong() + i, attempt);
                    if (FlameAcquisition.roll(level.getSeed(), "death:" + kinds[i] + ":" + candidate, denominator)) {
                        id = candidate;
                        break;
                    }
                }
                h.assertTrue(id != null, "Fixture finds a real successful death roll for " + kinds[i]);
                // The winning UUID is applied before the event is posted because the handler
                // rebuilds the key "death:KIND:uuid" from the victim itself; the built key at the
                // next steps must match it character for character.
                victim.setUUID(id);
                victim.setPos(Vec3.atBottomCenterOf(pos));
                String key = "death:" + kinds[i] + ":" + id;
                // The event is posted straight on the NeoForge bus without adding the victim to
                // the level, so only the death listeners run and no real damage or drops happen.
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, level.damageSources().generic()));
                captureSource(h, key, kinds[i], pos);
            }
        } finally {
            // Victims are discarded even when an assertion throws, since they were created for
            // this test only.
            for (LivingEntity victim : victims) victim.discard();
        }
        h.succeed();
    }

    @GameTest(template = "fate_test", timeoutTicks = 100)
    public static void undergroundEarthSourceUsesNewChunkHookAndCanBeCaptured(GameTestHelper h) {
        earthSource(h, false);
    }

    @GameTest(template = "fate_test", timeoutTicks = 100)
    public static void exposedMountainMagmaSourceUsesActualSurfaceBlock(GameTestHelper h) {
        earthSource(h, true);
    }

    private static void earthSource(GameTestHelper h, boolean mountain) {
        ServerLevel level = h.getLevel();
        ChunkPos pos = winningChunk(h, "earth", 64, null);
        // Forcing the chunk keeps it loaded through the delayed capture; every exit path of the
        // delayed task unforces it again in its finally block.
        level.setChunkForced(pos.x, pos.z, true);
        LevelChunk chunk = level.getChunk(pos.x, pos.z);
        // The mountain case places magma on an exposed surface at sea level plus 26 (with sea
        // level 63 that is Y 89); the underground case puts lava 10 blocks above the build floor.
        BlockPos support = new BlockPos(pos.getMinBlockX(), mountain
                ? level.getSeaLevel() + 26 : level.getMinBuildHeight() + 10, pos.getMinBlockZ());
        if (!mountain) {
            // Underground lava is boxed in with stone below and on all four horizontal sides so it
            // stays a single source block instead of flowing off.
            level.setBlockAndUpdate(support.below(), Blocks.STONE.defaultBlockState());
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                level.setBlockAndUpdate(support.relative(direction), Blocks.STONE.defaultBlockState());
            }
        }
        level.setBlockAndUpdate(support, mountain ? Blocks.MAGMA_BLOCK.defaultBlockState()
                : Blocks.LAVA.defaultBlockState());
        // Three air blocks above the source leave room for the flame that the hook spawns at
        // support.above().
        for (int y = 1; y <= 3; y++) level.setBlockAndUpdate(support.above(y), Blocks.AIR.defaultBlockState());

        String key = FlameAcquisition.chunkKey("earth", pos);
        // Posting a chunk load flagged as new stands in for fresh generation, which is what fires
        // the chunk hook that places the earth flame.
        processNewChunk(level, chunk);
        // The 30-tick wait gives the hook time to spawn the flame, and it stays well inside the
        // 100-tick timeout.
        h.runAfterDelay(30L, () -> {
            try {
                captureSource(h, key, FlameKind.EARTH, support.above());
                h.succeed();
            } finally {
                level.setChunkForced(pos.x, pos.z, false);
            }
        });
    }

    @GameTest(template = "fate_test", timeoutTicks = 100)
    public static void lightningAtActualGeneratedMatureSpiritwoodProducesCapturableWood(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ChunkPos pos = winningChunk(h, "wood", 12, null);
        level.setChunkForced(pos.x, pos.z, true);
        level.getChunk(pos.x, pos.z);
        // The tree is grown near the chunk's middle, 8 blocks in on X and Z, and 4 blocks above
        // sea level.
        BlockPos base = new BlockPos(pos.getMinBlockX() + 8, level.getSeaLevel() + 4, pos.getMinBlockZ() + 8);
        var tree = level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE)
                .get(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "lingmu"));
        h.assertTrue(tree != null, "Survival spiritwood configured feature is registered");
        boolean mature = false;
        // Up to 100 random seeds are tried, each on freshly cleared ground with dirt underneath,
        // until one generates a tree that matureSpiritwood accepts; the loop stops at the first
        // mature tree so base holds that tree.
        for (int seed = 0; seed < 100 && !mature; seed++) {
            clearAir(level, base, 4);
            level.setBlockAndUpdate(base.below(), Blocks.DIRT.defaultBlockState());
            tree.place(level, level.getChunkSource().getGenerator(),
                    RandomSource.create(seed), base);
            mature = FlameAcquisition.matureSpiritwood(level, base);
        }
        h.assertTrue(mature, "The real generated tree can satisfy the mature trunk and living crown requirement");
        String key = FlameAcquisition.chunkKey("wood", pos);
        // The bolt is spawned 10 ticks after the tree is placed and the capture happens 30 ticks
        // after that, so the whole sequence takes 40 ticks of the 100-tick budget.
        h.runAfterDelay(10L, () -> {
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            // A visual-only bolt still goes through addFreshEntity and its join event, but it sets
            // no fire and deals no damage to the tree.
            bolt.setVisualOnly(true);
            bolt.setPos(Vec3.atCenterOf(base.above(7)));
            h.assertTrue(level.addFreshEntity(bolt), "Ordinary lightning enters through the actual entity-join event");
            h.runAfterDelay(30L, () -> {
                try {
                    // The flame is looked for near the crown, 5 blocks up, and the 48-block search
                    // box easily covers any offset the hook uses.
                    captureSource(h, key, FlameKind.WOOD, base.above(5));
                    h.succeed();
                } finally {
                    bolt.discard();
                    level.setChunkForced(pos.x, pos.z, false);
                }
            });
        });
    }

    @GameTest(template = "fate_test", timeoutTicks = 100)
    public static void shippedDeadRuinCanHostSolarFlameWithoutInventedMetalOrFire(GameTestHelper h) {
        structureSource(h, "dead_ruin1", FlameKind.SOLAR);
    }

    @GameTest(template = "fate_test", timeoutTicks = 100)
    public static void suppliedDaoistTempleCanHostSolarFlameWithoutInventedMetalOrFire(GameTestHelper h) {
        structureSource(h, "daoist_temple", FlameKind.SOLAR);
    }

    @GameTest(template = "fate_test", timeoutTicks = 100)
    public static void shippedSmallTombCanHostCapturableNetherFlame(GameTestHelper h) {
        structureSource(h, "tomb1", FlameKind.NETHER);
    }

    @GameTest(template = "fate_test", timeoutTicks = 100)
    public static void shippedLargeTombCanHostCapturableNetherFlame(GameTestHelper h) {
        structureSource(h, "tomb2", FlameKind.NETHER);
    }

    private static void structureSource(GameTestHelper h, String name, FlameKind kind) {
        ServerLevel level = h.getLevel();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", name);
        // NETHER flames come from tombs and anything else from ruins; the two families use
        // different key prefixes and different roll denominators, 12 for tombs and 16 for ruins.
        boolean tomb = kind == FlameKind.NETHER;
        String prefix = (tomb ? "tomb:" : "ruin:") + id;
        ChunkPos pos = winningChunk(h, prefix, tomb ? 12 : 16, id);
        level.setChunkForced(pos.x, pos.z, true);
        LevelChunk chunk = level.getChunk(pos.x, pos.z);

        StructureTemplateManager manager = level.getStructureManager();
        StructureTemplate template = manager.getOrCreate(id);
        // The template is anchored at the chunk's minimum corner, 8 blocks above sea level.
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getSeaLevel() + 8, pos.getMinBlockZ());
        SinglePoolElement element = StructurePoolElement.single(id.toString())
                .apply(StructureTemplatePool.Projection.RIGID);
        var bounds = element.getBoundingBox(manager, origin, Rotation.NONE);
        // The placement box keeps the template's own height but is clipped horizontally to this
        // one chunk, so only blocks inside the forced chunk are written.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setBoundingBox(new BoundingBox(pos.getMinBlockX(), bounds.minY(), pos.getMinBlockZ(),
                        pos.getMaxBlockX(), bounds.maxY(), pos.getMaxBlockZ()));
        // Flag value 2 is the standard flag that sends block changes to clients without neighbour
        // updates.
        h.assertTrue(template.placeInWorld(level, origin, origin, settings,
                        RandomSource.create(1L), 2),
                "Actual packaged survival structure template places: " + name);

        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(id);
        // A single rigid pool piece with the template's bounds is wrapped in a StructureStart for
        // the registered structure of the same id, which makes the chunk look as if that structure
        // generated here.
        PoolElementStructurePiece piece = new PoolElementStructurePiece(manager, element, origin,
                element.getGroundLevelDelta(), Rotation.NONE, bounds, JigsawStructure.DEFAULT_LIQUID_SETTINGS);
        StructureStart start = new StructureStart(structure, pos, 0, new PiecesContainer(List.of(piece)));
        // The existing starts are copied before the new one is added so the finally block can put
        // the chunk back exactly as it was.
        HashMap<Structure, StructureStart> oldStarts = new HashMap<>(chunk.getAllStarts());
        HashMap<Structure, StructureStart> starts = new HashMap<>(oldStarts);
        starts.put(structure, start);
        chunk.setAllStarts(starts);
        // This key must use the same "prefix:chunkLong" format that winningChunk reserved for this
        // chunk, or captureSource will find no flame.
        String key = prefix + ":" + pos.toLong();
        processNewChunk(level, chunk);
        h.runAfterDelay(30L, () -> {
            try {
                captureSource(h, key, kind, origin);
                h.succeed();
            } finally {
                chunk.setAllStarts(oldStarts);
                level.setChunkForced(pos.x, pos.z, false);
            }
        });
    }

    /**
     * Searches a 128-chunk-wide, 64-row grid whose corner is 256 chunks east and south of the test
     * origin's chunk; attempt 130, for example, gives chunk (x + 2, z + 1). A key wins only if no
     * earlier test reserved it, the saved data has not already claimed it, and the seeded roll
     * succeeds.
     */
    private static ChunkPos winningChunk(GameTestHelper h, String kind, int denominator, ResourceLocation structure) {
        ServerLevel level = h.getLevel();
        // The shift by 4 turns a block coordinate into its chunk coordinate, for example block X
        // 1000 into chunk 62, and rounds negative values toward minus infinity.
        int x = (h.absolutePos(BlockPos.ZERO).getX() >> 4) + 256;
        int z = (h.absolutePos(BlockPos.ZERO).getZ() >> 4) + 256;
        for (int attempt = 0; attempt < 8_192; attempt++) {
            ChunkPos pos = new ChunkPos(x + attempt % 128, z + attempt / 128);
            // Chunk-hook sources build their key with chunkKey; structure sources use the caller's
            // prefix plus the packed chunk position, matching the key their tests rebuild.
            String key = structure == null ? FlameAcquisition.chunkKey(kind, pos)
                    : kind + ":" + pos.toLong();
            if (!RESERVED_SOURCE_KEYS.contains(key) && !FlameAcquisitionData.get(level).contains(key)
                    && FlameAcquisition.roll(level.getSeed(), key, denominator)) {
                RESERVED_SOURCE_KEYS.add(key);
                return pos;
            }
        }
        throw new AssertionError("No unused successful source fixture for " + kind);
    }

    private static void processNewChunk(ServerLevel level, LevelChunk chunk) {
        // The true flag marks the chunk as newly generated, which is the case the chunk-load
        // listeners react to.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, true));
    }

    private static void clearAir(ServerLevel level, BlockPos base, int radius) {
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-radius, 0, -radius),
                base.offset(radius, 12, radius))) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    private static void captureSource(GameTestHelper h, String key, FlameKind kind, BlockPos near) {
        // The search matches flames by their stored source key, so it finds nothing left behind by
        // other tests, within 48 blocks of the expected spot in each direction.
        List<SpiritFlameEntity> flames = h.getLevel().getEntitiesOfClass(SpiritFlameEntity.class,
                new AABB(near).inflate(48.0), spiritFlame -> key.equals(
                        spiritFlame.getPersistentData().getString("icmFlameSource")));
        // Exactly one matching flame of the expected kind must exist; the message also reports
        // whether the saved data already counts the key as claimed, to help tell a spawn that
        // never ran apart from a duplicate.
        h.assertTrue(flames.size() == 1 && flames.getFirst().kind() == kind, "Survival source creates exactly one actual matching essence: "
                + key + " found=" + flames.size() + " claimed="
                + FlameAcquisitionData.get(h.getLevel()).contains(key));
        SpiritFlameEntity flame = flames.getFirst();
        try (Capturer user = new Capturer(h.getLevel())) {
            user.player.setPos(flame.position());
            ItemStack bottle = new ItemStack(ModItems.FLAME_VESSEL.get());
            user.player.setItemInHand(InteractionHand.MAIN_HAND, bottle);
            // Success needs three things at once: capture returns true, the vessel now reports the
            // kind, and the flame entity has been removed from the world.
            h.assertTrue(FlameVesselItem.capture(user.player, bottle, flame)
                            && FlameVesselItem.flame(bottle) == kind && flame.isRemoved(),
                    "A survival player captures the naturally acquired " + kind + " into a real empty vessel");
        } finally {
            // The flame is discarded in every case so that a failed capture does not leave a flame
            // behind for later tests.
            flame.discard();
        }
    }

    /**
     * Builds a throwaway survival ServerPlayer with a random UUID and a working connection, so
     * capture code that talks to the player runs as it would for a real player.
     */
    private static final class Capturer implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        Capturer(ServerLevel level) {
            player = new ServerPlayer(level.getServer(), level,
                    new GameProfile(UUID.randomUUID(), "natural-flame-capture"),
                    ClientInformation.createDefault());
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            // The Netty embedded channel gives the connection a live channel without any real
            // socket.
            channel = new EmbeddedChannel(connection);
            // The listener object is not kept in a field; its send override drops every outgoing
            // packet so nothing is written for this fake client.
            new ServerGamePacketListenerImpl(player.server, connection, player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                    // Outgoing packets are dropped.
                }
            };
            player.setGameMode(GameType.SURVIVAL);
        }

        @Override
        public void close() {
            // The player is discarded before the embedded channel is closed, which releases both
            // for each capture.
            player.discard();
            channel.close();
        }
    }
}
