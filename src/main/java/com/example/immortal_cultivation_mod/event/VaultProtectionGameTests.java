/*
 * Game tests checking that a generated small sect stays locked against block destruction while a
 * vault guardian is alive or not yet loaded, and unlocks once its last guardian dies. Each test
 * builds a Sect fixture, which places the terrain block and a mod block south of it, fakes a
 * small_sect1 structure start and chunk references around them, and spawns guardians bound to that
 * structure's key. Tests then drive landing craters, spells, a real Qi slash or the deferred
 * destruction queue, and check SmallSectProtection.isLocked and block states. Every path must
 * close the Sect so the spawned guardians and the changed chunk data do not leak into other tests.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.structures.BuriedTreasurePieces;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template name npc_combat_arena is used as written rather than
 * prefixed with the class name.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class VaultProtectionGameTests {

    @GameTest(template = "npc_combat_arena")
    public static void heavyLandingCannotExcavateGuardedSect(GameTestHelper h) {
        // Dirt is a block a crater can remove, so its survival shows the guardian lock held.
        try (Sect sect = new Sect(h, Blocks.DIRT.defaultBlockState())) {
            VaultGuardianEntity guardian = sect.guardian();
            Vec3 feet = Vec3.atBottomCenterOf(sect.block.above());
            // The crater is centred on the top face of the protected block, so the block lies
            // inside the landing area.
            CombatFeedbackEvents.landingCrater(guardian, feet, 0.95F);
            h.assertTrue(h.getLevel().getBlockState(sect.block).is(Blocks.DIRT),
                    "New landing destruction keeps live guardian terrain protection");
        }
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void sectStaysLockedBeforeGuardianLoads(GameTestHelper h) {
        // No guardian is spawned here, so the lock must come from the faked structure start alone.
        try (Sect sect = new Sect(h)) {
            h.assertTrue(SmallSectProtection.isLocked(h.getLevel(), sect.block),
                    "Generated sect stays protected before guardian spawning/registration is ready");
            // Each call returns false when it refuses; all three must refuse for the assertion to
            // pass.
            h.assertTrue(!SpellDestruction.breakExternalQiBlock(h.getLevel(), sect.block, false, null)
                            && !SpellDestruction.breakBlock(h.getLevel(), sect.block, false, null)
                            && !h.getLevel().removeBlock(sect.block, false),
                    "External Qi, ordinary spells and direct removal all respect pending guardian lock");
        }
        h.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void livingGuardianRepairsDefeatAndStopsRealQiParticles(GameTestHelper h) {
        try (Sect sect = new Sect(h)) {
            VaultGuardianEntity guardian = sect.guardian();
            // The guardian is saved before the defeat so the reloaded copy keeps the same sect
            // key.
            CompoundTag saved = new CompoundTag();
            guardian.saveWithoutId(saved);
            SmallSectProtection.guardianDefeated(h.getLevel(), guardian);
            guardian.discard();
            h.assertTrue(!SmallSectProtection.isLocked(h.getLevel(), sect.block), "Fixture has stale defeat state");

            // Adding the restored guardian to sect.guardians lets close discard it as well.
            VaultGuardianEntity restored = ModEntities.JINDAN_VAULT_GUARDIAN.get().create(h.getLevel());
            restored.load(saved); h.getLevel().addFreshEntity(restored); sect.guardians.add(restored);
            h.assertTrue(SmallSectProtection.isLocked(h.getLevel(), sect.block),
                    "Living guardian reload repairs stale defeat before its first AI tick");

            fireAtSect(h);
            h.assertTrue(h.getLevel().getBlockState(sect.block).is(Blocks.OBSIDIAN)
                            && h.getLevel().getBlockState(sect.block.south()).is(ModBlocks.CU_TIE_XIAODING.get()),
                    "Real external-Qi particles cannot destroy protected obsidian or mod machinery");
            h.assertTrue(!SpellDestruction.breakExternalQiBlock(h.getLevel(), sect.block, false, null),
                    "Protected terrain is rejected instead of queued");
        }
        h.succeed();
    }

    /**
     * Try-with-resources cannot be used because the Sect must stay open until the delayed check
     * runs; the catch closes it only when a failure is thrown synchronously.
     */
    @GameTest(template = "npc_combat_arena")
    public static void queuedQiRechecksRestoredGuardianLock(GameTestHelper h) throws Exception {
        Sect sect = new Sect(h);
        try {
            VaultGuardianEntity guardian = sect.guardian();
            SmallSectProtection.guardianDefeated(h.getLevel(), guardian); guardian.discard();
            SpellDestruction.hasBudget(h.getLevel());
            // Raise the probe counter so the break is deferred into the queue instead of applied at once.
            Field probes = SpellDestruction.class.getDeclaredField("probes"); probes.setAccessible(true);
            int previous = probes.getInt(null);
            try {
                // The finally block puts the shared static back, so later breaks in other tests
                // are not deferred.
                probes.setInt(null, 65536);
                h.assertTrue(SpellDestruction.breakExternalQiBlock(h.getLevel(), sect.block, false, null),
                        "Unlocked terrain enters deferred destruction queue");
            } finally { probes.setInt(null, previous); }
            // A new guardian is spawned after the block is queued, so the lock is back in place
            // before the queue drains.
            sect.guardian();
            // After three ticks the queue has had time to run; try (sect) closes the fixture
            // before the test is marked a success.
            h.runAfterDelay(3L, () -> { try (sect) {
                h.assertTrue(h.getLevel().getBlockState(sect.block).is(Blocks.OBSIDIAN),
                        "Queued external Qi rechecks restored guardian protection before removal");
                } h.succeed(); });
        } catch (Throwable failure) { sect.close(); throw failure; }
    }

    @GameTest(template = "npc_combat_arena")
    public static void lastGuardianDeathUnlocksButPlacedBlocksStayExempt(GameTestHelper h) {
        // Both guardians carry the same sect key, which lets the test tell one death apart from
        // the last death.
        try (Sect sect = new Sect(h)) {
            VaultGuardianEntity first = sect.guardian();
            VaultGuardianEntity second = sect.guardian();
            // Only the mod block south of the terrain is recorded as placed, so it alone is exempt
            // while the terrain stays locked.
            SmallSectProtection.recordPlacedBlock(h.getLevel(), sect.block.south());
            h.assertTrue(!SmallSectProtection.isLocked(h.getLevel(), sect.block.south())
                            && SmallSectProtection.isLocked(h.getLevel(), sect.block),
                    "Player-added blocks remain exempt while original structure stays protected");

            first.setHealth(0.0F); first.die(h.getLevel().damageSources().genericKill());
            h.assertTrue(SmallSectProtection.isLocked(h.getLevel(), sect.block),
                    "Duplicate guardian death cannot unlock a sect whose guardian is still alive");

            second.setHealth(0.0F); second.die(h.getLevel().damageSources().genericKill());
            // Once unlocked, breakExternalQiBlock returns true, meaning the break is accepted.
            h.assertTrue(!SmallSectProtection.isLocked(h.getLevel(), sect.block)
                            && SpellDestruction.breakExternalQiBlock(h.getLevel(), sect.block, false, null),
                    "Defeating the last guardian unlocks ordinary terrain destruction");
        }
        h.succeed();
    }

    /**
     * Fires a real weapon Qi slash at the sect: a frozen zombie with an iron sword releases it
     * toward a cow 12 blocks south, which is created but never added to the level. The slash's
     * saved tag is then rewritten to drop the target restriction, point along +Z, break blocks
     * with radius 4 and start one block north of the sect block's centre at relative (12.5, 6.5,
     * 11.5). It is ticked at most five times before both entities are discarded.
     */
    private static void fireAtSect(GameTestHelper h) {
        Zombie owner = (Zombie) h.spawn(EntityType.ZOMBIE, new BlockPos(12, 6, 8));
        owner.setNoAi(true); owner.setNoGravity(true); owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Cow target = EntityType.COW.create(h.getLevel()); target.setPos(owner.position().add(0, 0, 12));
        h.assertTrue(WeaponQiSlashEntity.releaseNpc(owner, target, 12, 3, 4, "any", 2, false), "Slash releases");
        // getFirst throws if no slash landed within three blocks of the owner, which fails the
        // test.
        WeaponQiSlashEntity slash = h.getLevel().getEntitiesOfClass(WeaponQiSlashEntity.class, owner.getBoundingBox().inflate(3)).getFirst();
        try {
            CompoundTag tag = new CompoundTag(); slash.saveWithoutId(tag); tag.remove("RestrictedTarget");
            tag.putDouble("DirectionX", 0.0); tag.putDouble("DirectionY", 0.0); tag.putDouble("DirectionZ", 1.0);
            tag.putDouble("Speed", 1.4); tag.putDouble("Radius", 4.0); tag.putInt("RemainingBlocks", 1600); tag.putBoolean("BlockBreaking", true);
            slash.load(tag); slash.setPos(h.absoluteVec(new Vec3(12.5, 6.5, 10.5)));
            for (int i = 0; i < 5 && !slash.isRemoved(); i++) slash.tick();
        } finally { slash.discard(); owner.discard(); }
    }

    /**
     * A test fixture that owns every world change it makes. The restore list records how to undo
     * the chunk edits, and guardians lists the entities to discard on close.
     */
    private static final class Sect implements AutoCloseable {
        /**
         * key is the dimension id followed by the start's six bounds, for example
         * "minecraft:overworld|10,5,9,14,8,13". Guardians are configured with this string, so it
         * must match the bounds of the faked start.
         */
        final ServerLevel level; final BlockPos block; final String key;
        final List<VaultGuardianEntity> guardians = new ArrayList<>();
        final List<Runnable> restore = new ArrayList<>();

        Sect(GameTestHelper h) { this(h, Blocks.OBSIDIAN.defaultBlockState()); }

        Sect(GameTestHelper h, BlockState terrain) {
            // The terrain sits at relative (12, 6, 11), which puts it on the path of the slash
            // fired by fireAtSect.
            level = h.getLevel(); block = h.absolutePos(new BlockPos(12, 6, 11));
            level.setBlockAndUpdate(block, terrain);
            level.setBlockAndUpdate(block.south(), ModBlocks.CU_TIE_XIAODING.get().defaultBlockState());
            // Fake a small_sect1 structure start around the test blocks; the previous chunk state is restored on close.
            Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                    .get(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "small_sect1"));
            // The piece box runs from block + (-2, -1, -1) to block + (2, 2, 3), so it covers the
            // terrain, the mod block to its south and the guardian spawn at block + (1, 1, 1).
            BuriedTreasurePieces.BuriedTreasurePiece piece = new BuriedTreasurePieces.BuriedTreasurePiece(block.offset(-2, -1, -1));
            piece.getBoundingBox().encapsulate(block.offset(2, 2, 3));
            LevelChunk root = level.getChunkAt(block);
            StructureStart start = new StructureStart(structure, root.getPos(), 0, new PiecesContainer(List.of(piece)));
            BoundingBox bounds = start.getBoundingBox();
            key = level.dimension().location() + "|" + bounds.minX() + "," + bounds.minY() + "," + bounds.minZ() + "," + bounds.maxX() + "," + bounds.maxY() + "," + bounds.maxZ();
            // The existing starts are copied before the fake one is set, so restoring puts the
            // chunk back exactly as it was.
            HashMap<Structure, StructureStart> oldStarts = new HashMap<>(root.getAllStarts());
            restore.add(() -> root.setAllStarts(oldStarts)); root.setStartForStructure(structure, start);
            // Shifting right by 4 turns block coordinates into chunk coordinates. Each chunk the
            // bounds touch gets a reference to the root chunk, and its old references are copied
            // first so they can be restored.
            for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                LevelChunk chunk = level.getChunk(x, z);
                Map<Structure, LongSet> oldRefs = new HashMap<>(); chunk.getAllReferences().forEach((s, refs) -> oldRefs.put(s, new LongOpenHashSet(refs)));
                restore.add(() -> chunk.setAllReferences(oldRefs)); chunk.addReferenceForStructure(structure, root.getPos().toLong());
            }
        }

        /**
         * The guardian has no AI and no gravity, so it stays inside the structure bounds. It is
         * tracked so close can discard it.
         */
        VaultGuardianEntity guardian() {
            VaultGuardianEntity guardian = ModEntities.JINDAN_VAULT_GUARDIAN.get().create(level);
            guardian.configureAsSmallSectGuardian(key); guardian.setNoAi(true); guardian.setNoGravity(true);
            guardian.setPos(Vec3.atCenterOf(block.offset(1, 1, 1))); level.addFreshEntity(guardian); guardians.add(guardian); return guardian;
        }

        /**
         * Guardians are discarded before the chunk data is restored, so none outlives the
         * structure it guards.
         */
        @Override public void close() { guardians.forEach(Entity::discard); restore.forEach(Runnable::run); }
    }
}
