/*
 * Game tests for how spirit flames are acquired: which creature deaths yield which flame kind and
 * chance, how one-time source claims persist, which lightning strikes qualify, and how tribulation
 * survivors earn Heavenly fire. Each test builds its fixture in the level and calls the
 * `FlameAcquisition` handlers directly or through the NeoForge event bus. It then checks claims in
 * `FlameAcquisitionData` and counts `SpiritFlameEntity` instances whose `icmFlameSource` tag
 * matches the expected key. The level-bound `FlameAcquisitionData.get(level)` outlives a test, so
 * the tests pick keys that are not yet claimed and discard their own flames in `finally` blocks.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * `PrefixGameTestTemplate(false)` makes every test load the structure template `fate_test` under
 * the mod namespace as written, without a class-name prefix.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class FlameAcquisitionGameTests {
    /**
     * Checks `deathKind` and `deathChance` against a real NPC profile, an undead grudge value and
     * the two flame beasts, using entities that are created but never added to the level.
     */
    @GameTest(template = "fate_test")
    public static void flameDeathsUseActualRealmRootsAndUndeadRank(GameTestHelper h) {
        var npc = ModEntities.JINDAN_CULTIVATOR.get().create(h.getLevel());
        var zombie = EntityType.ZOMBIE.create(h.getLevel());
        var lizard = ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().create(h.getLevel());
        var dragon = ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get().create(h.getLevel());
        try {
            // The profile is created first because `getCompound` returns a detached empty tag when
            // the key is missing, so edits to it would not reach the entity.
            NpcProfile.ensure(npc, npc.npcArchetype());
            // `profile` is the stored tag, so every `putString` or `put` below changes what
            // `deathKind` reads on its next call, with no re-fetch.
            CompoundTag profile = npc.getPersistentData().getCompound("ImmortalCultivationNpc");
            profile.putString("Realm", "金丹前期");
            ListTag roots = new ListTag();
            roots.add(StringTag.valueOf("火"));
            profile.put("SpiritRoots", roots);
            h.assertTrue(FlameAcquisition.deathKind(npc) == FlameKind.SOLAR,
                    "A real Golden Core fire cultivator is a Solar Flame source");
            // Only the realm changes here; the fire root from the previous step stays, so this
            // isolates the realm requirement.
            profile.putString("Realm", "筑基后期");
            h.assertTrue(FlameAcquisition.deathKind(npc) == null,
                    "A lower-realm fire cultivator is not a Solar Flame source");

            // The realm is restored and only the root list is replaced, isolating the root
            // requirement.
            profile.putString("Realm", "金丹前期");
            roots = new ListTag();
            roots.add(StringTag.valueOf("水"));
            profile.put("SpiritRoots", roots);
            h.assertTrue(FlameAcquisition.deathKind(npc) == null,
                    "Realm alone cannot make a water cultivator drop Solar Flame");

            h.assertTrue(FlameAcquisition.deathKind(zombie) == null,
                    "An ordinary zombie is not a Nether source");
            // Setting only the `icmGrudge` long on an otherwise ordinary zombie turns it into a
            // Nether source with `deathChance` 10. The same accessor gives 64 for the dragon,
            // which the dragon's message reads as one in 64.
            zombie.getPersistentData().putLong("icmGrudge", 12_500L);
            h.assertTrue(FlameAcquisition.deathKind(zombie) == FlameKind.NETHER
                            && FlameAcquisition.deathChance(zombie, FlameKind.NETHER) == 10,
                    "Actual flying-undead grudge rank gets the better Nether chance");
            h.assertTrue(FlameAcquisition.deathKind(lizard) == FlameKind.CRIMSON,
                    "The actual Crimson Scale Flame Lizard is a Crimson source");
            h.assertTrue(FlameAcquisition.deathKind(dragon) == FlameKind.DRAGON
                            && FlameAcquisition.deathChance(dragon, FlameKind.DRAGON) == 64,
                    "The actual Crimson Sky Flame Flood Dragon has a rare one-in-64 Dragon Flame opportunity");
        } finally {
            // The entities were never spawned, so discarding them only releases the instances.
            npc.discard();
            zombie.discard();
            lizard.discard();
            dragon.discard();
        }
        h.succeed();
    }

    /**
     * Uses a fresh `FlameAcquisitionData` rather than the level's, so claims left by other tests
     * cannot affect the first-claim results.
     */
    @GameTest(template = "fate_test")
    public static void naturalSourceClaimsPersistAndDoNotShareKinds(GameTestHelper h) {
        FlameAcquisitionData data = new FlameAcquisitionData();
        String wood = FlameAcquisition.chunkKey("wood", new ChunkPos(12, -7));
        // Thunder keys are built per block as `thunder:` plus the packed `BlockPos` long, while
        // wood keys come from `chunkKey` per chunk; the lightning test uses the same two formats.
        String thunder = "thunder:" + new BlockPos(192, 64, -112).asLong();
        // `claim` returns true only the first time a key is seen. The `&&` chain expects true,
        // false, true: repeating `wood` fails, while a different key still succeeds.
        h.assertTrue(data.claim(wood) && !data.claim(wood) && data.claim(thunder),
                "Natural chunk sources and individual Thunder sites have independent one-time claims");
        // Round-trips the data through its NBT save and load, so the asserted claims must survive
        // serialization.
        FlameAcquisitionData loaded = FlameAcquisitionData.load(data.save(new CompoundTag(), h.getLevel().registryAccess()),
                h.getLevel().registryAccess());
        h.assertTrue(loaded.contains(wood) && loaded.contains(thunder) && !loaded.claim(wood),
                "Restarting and revisiting cannot reroll a claimed natural source");
        // Spot-checks the structure filters: a mod tomb id and one vanilla ruined-portal id pass,
        // and a vanilla village id is rejected.
        h.assertTrue(FlameAcquisition.isTomb(
                        ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "tomb2"))
                        && FlameAcquisition.isSolarRuin(
                        ResourceLocation.withDefaultNamespace("ruined_portal_mountain"))
                        && !FlameAcquisition.isSolarRuin(
                        ResourceLocation.withDefaultNamespace("village_plains")),
                "Only real tombs and metal/fire ruin structures are eligible");
        h.succeed();
    }

    /**
     * Drives the lizard through a cancelled death, a real posted death and a duplicate direct
     * call, expecting exactly one flame overall.
     */
    @GameTest(template = "fate_test")
    public static void lizardDeathHookRespectsCancellationAndCannotDuplicate(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        CrimsonScaleFlameLizardEntity lizard = ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get().create(level);
        String source = null;
        // `roll` is deterministic in the level seed and key, so this searches up to 2000 UUIDs for
        // one whose `death:CRIMSON:` key succeeds at chance 20. The UUID's high bits come from the
        // test origin, so each test position yields its own candidates.
        for (long i = 0; i < 2000L; i++) {
            UUID id = new UUID(h.absolutePos(BlockPos.ZERO).asLong(), i);
            String candidate = "death:CRIMSON:" + id;
            if (FlameAcquisition.roll(level.getSeed(), candidate, 20)) {
                // The UUID must be set before the lizard joins the level, because the source key
                // found above is derived from it.
                lizard.setUUID(id);
                source = candidate;
                break;
            }
        }
        h.assertTrue(source != null, "Fixture finds a deterministic successful rare death roll");
        // With AI off the lizard stays put, keeping the spawned flame within the 10-block query
        // box built around its position.
        lizard.setNoAi(true);
        lizard.setPos(Vec3.atCenterOf(h.absolutePos(new BlockPos(3, 3, 3))));
        level.addFreshEntity(lizard);
        String key = source;
        AABB area = new AABB(lizard.position(), lizard.position()).inflate(10.0D);
        try {
            // A cancelled event is passed straight to `onDeath`; the handler must leave
            // `icmFlameDeathChecked` unset so a prevented death keeps its opportunity.
            LivingDeathEvent cancelled = new LivingDeathEvent(lizard, level.damageSources().generic());
            cancelled.setCanceled(true);
            FlameAcquisition.onDeath(cancelled);
            h.assertTrue(!lizard.getPersistentData().getBoolean("icmFlameDeathChecked"),
                    "A prevented death does not spend or generate a flame opportunity");
            // Posting on the bus exercises the registered subscriber rather than only the static
            // method.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(lizard, level.damageSources().generic()));
            h.assertTrue(level.getEntitiesOfClass(SpiritFlameEntity.class, area,
                            flame -> key.equals(flame.getPersistentData().getString("icmFlameSource"))).size() == 1,
                    "Actual death subscriber spawns one persistent, capturable flame");
            // A second direct call with a fresh event must see the death as already handled and
            // leave the flame count at one.
            FlameAcquisition.onDeath(new LivingDeathEvent(lizard, level.damageSources().generic()));
            h.assertTrue(level.getEntitiesOfClass(SpiritFlameEntity.class, area,
                            flame -> key.equals(flame.getPersistentData().getString("icmFlameSource"))).size() == 1,
                    "Duplicate death callbacks cannot duplicate flames");
        } finally {
            // Cleanup filters on this test's source key so flames from other fixtures are left
            // alone.
            level.getEntitiesOfClass(SpiritFlameEntity.class, area,
                    flame -> key.equals(flame.getPersistentData().getString("icmFlameSource"))).forEach(Entity::discard);
            lizard.discard();
        }
        h.succeed();
    }

    /**
     * Covers two lightning paths: ordinary lightning over spiritwood, which may yield Wood, and
     * weapon-trial lightning, which yields Thunder only where the strike meets lava.
     */
    @GameTest(template = "fate_test")
    public static void lightningHooksRequireSpiritwoodOrRealTrialHeat(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos base = h.absolutePos(new BlockPos(5, 2, 5));
        AABB area = new AABB(Vec3.atCenterOf(base), Vec3.atCenterOf(base)).inflate(16.0D);
        // The wood key is per chunk and the thunder key per block, three blocks east of the trunk
        // base.
        String woodKey = FlameAcquisition.chunkKey("wood", new ChunkPos(base));
        String thunderKey = "thunder:" + base.offset(3, 0, 0).asLong();
        // Level-bound data, so any claim made here persists for the rest of the world's life.
        FlameAcquisitionData data = FlameAcquisitionData.get(level);
        try {
            // Builds a six-log trunk from `base` upward; `matureSpiritwood` must still reject it
            // while the crown is missing.
            for (int y = 0; y < 6; y++) {
                level.setBlockAndUpdate(base.above(y), ModBlocks.LINGMU_LOG.get().defaultBlockState());
            }
            h.assertTrue(!FlameAcquisition.matureSpiritwood(level, base),
                    "A bare placed log pillar is not ancient spiritwood");
            // Places the eight leaves around the top log, skipping the trunk column itself.
            // `PERSISTENT` is false, as on naturally grown leaves, and that turns the same trunk
            // eligible.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    if (x != 0 || z != 0) {
                        level.setBlockAndUpdate(base.offset(x, 5, z),
                                ModBlocks.LINGMU_LEAVES.get().defaultBlockState()
                                        .setValue(LeavesBlock.PERSISTENT, false));
                    }
                }
            }
            h.assertTrue(FlameAcquisition.matureSpiritwood(level, base),
                    "A mature six-block spiritwood trunk with its living crown is eligible");
            // The search starts at the top log, which is solid, so a non-null result must be a
            // nearby spot with two free air blocks.
            BlockPos open = FlameAcquisition.findOpenAirNear(level, base.above(5));
            h.assertTrue(open != null && level.getBlockState(open).isAir()
                            && level.getBlockState(open.above()).isAir(),
                    "Wood placement leaves the solid trunk and leaf crown in open, accessible air");
            // Spawns 0.2 above the floor of the open block, so `blockPosition()` stays inside that
            // air block for the check that follows.
            SpiritFlameEntity placedWood = SpiritFlameEntity.spawn(level,
                    Vec3.atBottomCenterOf(open).add(0.0D, 0.2D, 0.0D), FlameKind.WOOD);
            h.assertTrue(placedWood != null && placedWood.isPickable()
                            && level.getBlockState(placedWood.blockPosition()).isAir(),
                    "The actual Wood essence at that placement is pickable and unobstructed");
            placedWood.discard();

            // The bolt is visual-only and never added to the level, so it cannot set fires or
            // damage the fixture. It reaches only the join handler, and the Post tick after it
            // lets the wood claim appear before the check.
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            bolt.setVisualOnly(true);
            bolt.setPos(Vec3.atCenterOf(base.above(6)));
            FlameAcquisition.onLightningJoined(new EntityJoinLevelEvent(bolt, level, false));
            FlameAcquisition.onLevelTick(new LevelTickEvent.Post(() -> true, level));
            h.assertTrue(data.contains(woodKey) && !data.contains(thunderKey),
                    "Ordinary lightning processes one Wood opportunity and never generates Thunder");

            // Dry ground at the thunder site must leave `thunderKey` unclaimed, so the lava strike
            // below still gets its first claim.
            FlameAcquisition.onWeaponLightning(level, Vec3.atCenterOf(base.offset(3, 0, 0)));
            h.assertTrue(!data.contains(thunderKey),
                    "A trial strike on dry ground cannot generate Thunder Flame");
            // Lava goes on the very block behind `thunderKey`, so the strike's key and the
            // asserted key coincide.
            BlockPos lava = base.offset(3, 0, 0);
            level.setBlockAndUpdate(lava, Blocks.LAVA.defaultBlockState());
            FlameAcquisition.onWeaponLightning(level, Vec3.atCenterOf(lava));
            h.assertTrue(data.contains(thunderKey),
                    "A genuine weapon strike intersecting lava creates and claims the Thunder site");
            int before = level.getEntitiesOfClass(SpiritFlameEntity.class, area,
                    flame -> thunderKey.equals(flame.getPersistentData()
                            .getString("icmFlameSource"))).size();
            h.assertTrue(before == 1,
                    "An eligible weapon lightning strike always creates the actual Thunder essence");
            // Striking the same lava again finds the site already claimed and must not add a
            // flame.
            FlameAcquisition.onWeaponLightning(level, Vec3.atCenterOf(lava));
            h.assertTrue(level.getEntitiesOfClass(SpiritFlameEntity.class, area,
                            flame -> thunderKey.equals(flame.getPersistentData()
                                    .getString("icmFlameSource"))).size() == before,
                    "Repeated trial hits cannot farm another Thunder Flame from the same chunk");
            // Lava and bolt are cleared on the success path; the `finally` block only removes
            // flames.
            level.setBlockAndUpdate(lava, Blocks.AIR.defaultBlockState());
            bolt.discard();
        } finally {
            level.getEntitiesOfClass(SpiritFlameEntity.class, area,
                    flame -> woodKey.equals(flame.getPersistentData()
                            .getString("icmFlameSource"))
                            || thunderKey.equals(flame.getPersistentData()
                            .getString("icmFlameSource")))
                    .forEach(Entity::discard);
        }
        h.succeed();
    }

    /**
     * Checks the gates on `onPowerfulTribulationSurvived`: rank, power, a finite power value and a
     * living owner. It then checks that a successful or failed one-in-512 roll is spent once per
     * trial UUID.
     */
    @GameTest(template = "fate_test")
    public static void heavenlyAcquisitionRequiresLivingPowerfulSurvivorAndCannotReroll(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos strike = h.absolutePos(new BlockPos(3, 2, 3));
        // Clears a 5×5×5 air volume at the strike point so a spawned flame has room.
        for (BlockPos pos : BlockPos.betweenClosed(strike.offset(-2, 0, -2), strike.offset(2, 4, 2))) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        FlameAcquisitionData data = FlameAcquisitionData.get(level);
        // `new AABB(BlockPos)` is the unit cube of that block; inflated by 8 it covers the whole
        // cleared area.
        AABB area = new AABB(strike).inflate(8.0D);
        try (Survivor owner = new Survivor(h)) {
            UUID eligible = null;
            UUID unsuccessful = null;
            // Searches up to 100000 trial UUIDs until one passes and one fails the 512 roll. Keys
            // already in the level data are skipped, since a claimed trial from an earlier run
            // would not roll again.
            for (long i = 0; i < 100000L
                    && (eligible == null || unsuccessful == null); i++) {
                UUID trial = new UUID(strike.asLong(), i);
                String key = "heavenly:" + trial;
                if (data.contains(key)) {
                    continue;
                }
                if (FlameAcquisition.roll(level.getSeed(), key, 512)) {
                    eligible = trial;
                } else {
                    unsuccessful = trial;
                }
            }
            h.assertTrue(eligible != null && unsuccessful != null,
                    "Fixture finds both real one-in-512 Heavenly source outcomes");
            String successKey = "heavenly:" + eligible;
            // Three rejected calls: rank 2 at power 500, rank 3 at 299, and rank 3 at NaN. The
            // later success shows that rank 3 at 500 passes, so 299 sits below the power
            // threshold.
            FlameAcquisition.onPowerfulTribulationSurvived(owner.player,
                    Vec3.atCenterOf(strike), eligible, 2, 500.0D);
            FlameAcquisition.onPowerfulTribulationSurvived(owner.player,
                    Vec3.atCenterOf(strike), eligible, 3, 299.0D);
            FlameAcquisition.onPowerfulTribulationSurvived(owner.player,
                    Vec3.atCenterOf(strike), eligible, 3, Double.NaN);
            h.assertTrue(!data.contains(successKey),
                    "Low rank, insufficient power and invalid power do not create or spend a Heavenly opportunity");

            // Zero health marks the owner as dead, so the same valid arguments must still be
            // ignored.
            owner.player.setHealth(0.0F);
            FlameAcquisition.onPowerfulTribulationSurvived(owner.player,
                    Vec3.atCenterOf(strike), eligible, 3, 500.0D);
            h.assertTrue(!data.contains(successKey),
                    "A dead owner cannot receive Heavenly fire from a completed weapon trial");

            owner.player.setHealth(owner.player.getMaxHealth());
            FlameAcquisition.onPowerfulTribulationSurvived(owner.player,
                    Vec3.atCenterOf(strike), eligible, 3, 500.0D);
            List<SpiritFlameEntity> flames = level.getEntitiesOfClass(SpiritFlameEntity.class, area,
                    flame -> successKey.equals(flame.getPersistentData()
                            .getString("icmFlameSource")));
            h.assertTrue(data.contains(successKey) && flames.size() == 1
                            && flames.getFirst().kind() == FlameKind.HEAVENLY,
                    "An eligible living survivor's successful rare roll creates one capturable Heavenly essence");
            // Reusing the successful trial UUID must find its key claimed and spawn nothing new.
            FlameAcquisition.onPowerfulTribulationSurvived(owner.player,
                    Vec3.atCenterOf(strike), eligible, 3, 500.0D);
            h.assertTrue(level.getEntitiesOfClass(SpiritFlameEntity.class, area,
                            flame -> successKey.equals(flame.getPersistentData()
                                    .getString("icmFlameSource"))).size() == 1,
                    "Repeated callbacks cannot duplicate a successful trial's Heavenly essence");

            String failureKey = "heavenly:" + unsuccessful;
            // The failing trial is called twice. The first call must claim its key with no flame,
            // and the second must not reroll.
            FlameAcquisition.onPowerfulTribulationSurvived(owner.player,
                    Vec3.atCenterOf(strike), unsuccessful, 3, 500.0D);
            FlameAcquisition.onPowerfulTribulationSurvived(owner.player,
                    Vec3.atCenterOf(strike), unsuccessful, 3, 500.0D);
            h.assertTrue(data.contains(failureKey) && level.getEntitiesOfClass(SpiritFlameEntity.class, area,
                            flame -> failureKey.equals(flame.getPersistentData()
                                    .getString("icmFlameSource"))).isEmpty(),
                    "A failed rare roll is consumed once and cannot reroll after revisiting the trial");
        } finally {
            // Removes every Heavenly flame in the area, because a failed assertion could leave one
            // behind.
            level.getEntitiesOfClass(SpiritFlameEntity.class, area,
                    flame -> flame.kind() == FlameKind.HEAVENLY).forEach(Entity::discard);
        }
        h.succeed();
    }

    /**
     * A fake `ServerPlayer` with a working connection, for handlers that need a live player. It is
     * `AutoCloseable` so try-with-resources removes it.
     */
    private static final class Survivor implements AutoCloseable {
        final ServerPlayer player;
        final EmbeddedChannel channel;

        Survivor(GameTestHelper h) {
            player = new ServerPlayer(h.getLevel().getServer(), h.getLevel(),
                    new GameProfile(UUID.randomUUID(), "heavenly-survivor"),
                    ClientInformation.createDefault());
            // A server-bound `Connection` sits on a Netty `EmbeddedChannel`, so it has a channel
            // without opening a socket.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            channel = new EmbeddedChannel(connection);
            // Packet sending is suppressed so the fake player needs no real client
            new ServerGamePacketListenerImpl(player.server, connection, player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                }
            };
            // Stands the player two blocks from the heavenly strike point, inside the cleared
            // volume.
            player.setPos(Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(3, 2, 1))));
        }

        @Override
        public void close() {
            // Removes the player from the level and then closes the embedded channel that holds
            // its connection.
            player.discard();
            channel.close();
        }
    }
}
