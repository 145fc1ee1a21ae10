/*
 * Game tests that drive WeaponQiSlashEntity by hand rather than through its normal flight. Each
 * test releases a slash and saves its NBT. It then rewrites the direction, speed, radius, block
 * budget or breaking flag, reloads the tag and places the slash at a fixed spot in the arena. Next
 * it calls tick() directly and checks terrain, cow health and the saved section mask. Block checks
 * are deferred with runAfterDelay(3). Several tests round-trip saves through saveWithoutId/load to
 * check how legacy tags migrate and whether consumed pieces persist. Each slash is discarded
 * before the test succeeds.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ExternalQiVfxShape;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * NeoForge registers these tests under the mod namespace. With prefixing turned off, template
 * names such as "npc_combat_arena" are used exactly as written.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ExternalQiDestructionGameTests {
    @GameTest(template = "npc_combat_arena")
    public static void legacySixSectionsBecomeParticlesWithoutRevivingConsumedParts(GameTestHelper helper) {
        // A budget of 60 matches the six legacy sections of 10 written below, so the check that
        // the budgets sum to 60 shows migration spreads capacity without adding any.
        WeaponQiSlashEntity slash = sectionedTestSlash(helper, true, 60);
        CompoundTag saved = new CompoundTag();
        slash.saveWithoutId(saved);
        // Six equal entries stand in the legacy six-section layout that load() is expected to
        // expand.
        saved.putIntArray("SectionBlocks", new int[]{10, 10, 10, 10, 10, 10});
        saved.putLong("ActiveSections", 59L); // Every legacy section except the third stays active.
        saved.putLong("ActiveSectionsHigh", 0L);
        slash.load(saved);
        // Saving again after load serializes the migrated 36-particle state, so the assertions
        // below read the new layout and not the injected one.
        slash.saveWithoutId(saved);
        int[] budgets = saved.getIntArray("SectionBlocks");
        ExternalQiVfxShape.BladeMask mask = savedMask(saved);

        helper.assertTrue(budgets.length == 36 && Arrays.stream(budgets).sum() == 60,
                "Old six-piece saves split into 36 particles without adding block capacity");
        for (int particle = 0; particle < 36; particle++) {
            // 36 particles over 6 legacy sections gives 6 children each. The third section (index
            // 2) owns particles 12 through 17, so exactly those must be inactive and every other
            // one active.
            helper.assertTrue(mask.active(particle) == (particle < 12 || particle >= 18),
                    "Every child of the consumed legacy section remains consumed");
        }
        slash.discard();
        helper.succeed();
    }

    @GameTest(template = "npc_combat_arena")
    public static void externalQiCutsObsidianAndModWorkstations(GameTestHelper helper) {
        // A 1,600-block budget keeps capacity from limiting the cut, so only material hardness is
        // tested.
        WeaponQiSlashEntity slash = sectionedTestSlash(helper, true, 1_600);
        Block[] targets = new Block[] {
                Blocks.OBSIDIAN,
                Blocks.CRYING_OBSIDIAN,
                ModBlocks.CU_TIE_XIAODING.get(),
                ModBlocks.LINGMU_LOG.get()
        };
        for (int i = 0; i < targets.length; i++) {
            // Targets form a row along +z at x=12, y=6, z=11..14, straight ahead of the slash that
            // starts at z=10.5 moving 1.4 per tick. Five ticks carry it 7 blocks, to about z=17.5.
            helper.setBlock(new BlockPos(12, 6, 11 + i), targets[i]);
        }
        // Index 2 (z=13) is the mod workstation. This confirms its block entity exists first, so
        // the later null check shows removal and not a fixture that never had one.
        helper.assertTrue(helper.getLevel().getBlockEntity(helper.absolutePos(new BlockPos(12, 6, 13))) != null,
                "Ding fixture includes its block entity");
        for (int i = 0; i < 5; i++) {
            slash.tick();
        }
        slash.discard();
        helper.runAfterDelay(3L, () -> {
            for (int i = 0; i < targets.length; i++) {
                helper.assertTrue(helper.getBlockState(new BlockPos(12, 6, 11 + i)).isAir(),
                        "External Qi cuts through " + targets[i]);
            }
            helper.assertTrue(helper.getLevel().getBlockEntity(helper.absolutePos(new BlockPos(12, 6, 13))) == null,
                    "Destroyed mod workstation leaves no stale block entity");
            helper.succeed();
        });
    }

    @GameTest(template = "npc_combat_arena")
    public static void legacyLaunchGraceCannotDisableCollision(GameTestHelper helper) {
        WeaponQiSlashEntity slash = sectionedTestSlash(helper, true, 1_600);
        CompoundTag tag = new CompoundTag();
        slash.saveWithoutId(tag);
        // The injected legacy grace period must be ignored on load, so forcefieldPassThrough()
        // stays false.
        tag.putInt("LaunchPassThroughTicks", 10);
        slash.load(tag);
        helper.assertFalse(slash.forcefieldPassThrough(), "Legacy saves cannot bypass forcefields");
        // The stone sits only half a block ahead of the start at z=10.5, so only the very first
        // tick can reach it.
        helper.setBlock(new BlockPos(12, 6, 11), Blocks.STONE);

        slash.tick(); // The first tick already collides with terrain.
        slash.discard();
        helper.runAfterDelay(3L, () -> {
            helper.assertTrue(helper.getBlockState(new BlockPos(12, 6, 11)).isAir(),
                    "The first tick interacts with nearby terrain");
            helper.succeed();
        });
    }

    @GameTest(template = "npc_combat_arena")
    public static void offCenterConsumptionPreservesNearbyPieces(GameTestHelper helper) {
        // A budget of 36 across 36 particles gives each piece capacity for one block, which the
        // hole-count assertion below relies on.
        WeaponQiSlashEntity slash = sectionedTestSlash(helper, true, 36);
        // A six-block column at x=7 spans z=11..16 and sits left of the blade centre at x=12. Lone
        // stones at x=10 and x=14 sit at the far end, z=16.
        for (int z = 11; z <= 16; z++) {
            helper.setBlock(new BlockPos(7, 6, z), Blocks.STONE);
        }
        helper.setBlock(new BlockPos(10, 6, 16), Blocks.STONE);
        helper.setBlock(new BlockPos(14, 6, 16), Blocks.STONE);
        // Only three of the five ticks run before the save. The last two run after the reload, so
        // the z=16 checks test the restored mask.
        for (int tick = 0; tick < 3; tick++) {
            slash.tick();
        }

        CompoundTag saved = new CompoundTag();
        slash.saveWithoutId(saved);
        ExternalQiVfxShape.BladeMask mask = savedMask(saved);
        helper.assertTrue(!pieceAtX(mask, 7) && pieceAtX(mask, 10) && pieceAtX(mask, 12) && pieceAtX(mask, 14),
                "Off-center material consumes only local pieces, not a whole left/middle/right third");
        int[] budgets = saved.getIntArray("SectionBlocks");
        // More than three budgets rules out a left/middle/right split. Their sum must equal
        // RemainingBlocks so that localizing capacity neither loses nor creates any.
        helper.assertTrue(budgets.length > 3 && Arrays.stream(budgets).sum() == saved.getInt("RemainingBlocks"),
                "Local budgets preserve total remaining terrain capacity");
        // The same tag is loaded back, so the mask and budgets read above are the state the
        // remaining ticks use.
        slash.load(saved);
        for (int tick = 0; tick < 2; tick++) {
            slash.tick();
        }
        slash.discard();
        helper.runAfterDelay(3L, () -> {
            helper.assertTrue(helper.getBlockState(new BlockPos(10, 6, 16)).isAir()
                            && helper.getBlockState(new BlockPos(14, 6, 16)).isAir(),
                    "Unconsumed nearby pieces keep cutting after save/load");
            helper.assertTrue(helper.getBlockState(new BlockPos(7, 6, 16)).is(Blocks.STONE),
                    "Consumed off-center pieces cannot cut farther");
            int holes = 0;
            for (int z = 11; z <= 16; z++) {
                if (helper.getBlockState(new BlockPos(7, 6, z)).isAir()) {
                    holes++;
                }
            }
            // At least one particle must have hit the column, but no more than four of its six
            // blocks may go. This bounds how many one-block particles overlapped x=7.
            helper.assertTrue(holes > 0 && holes <= 4,
                    "Only particles overlapping the column spend their one-block capacity");
            helper.succeed();
        });
    }

    /**
     * The mask is rebuilt from the low and high 64-bit words the entity saves.
     */
    private static ExternalQiVfxShape.BladeMask savedMask(CompoundTag tag) {
        return new ExternalQiVfxShape.BladeMask(tag.getLong("ActiveSections"), tag.getLong("ActiveSectionsHigh"));
    }

    private static boolean pieceAtX(ExternalQiVfxShape.BladeMask mask, int x) {
        // Converts a block column to a normalized offset from the blade centre at x=12, using the
        // reach of a radius-4 blade to match the Radius tag set in sectionedTestSlash. For
        // example, x=7 gives -5 / bladeReach(4.0).
        return ExternalQiVfxShape.sectionActive(mask, 4.0, (x - 12.0) / ExternalQiVfxShape.bladeReach(4.0));
    }

    @GameTest(template = "npc_combat_arena")
    public static void multipleOffCenterGapsKeepOtherPiecesActive(GameTestHelper helper) {
        // The same layout runs with breaking off and on. Bedrock must block the pieces in both
        // modes, so the gaps come from collision alone.
        for (boolean destructive : new boolean[]{false, true}) {
            WeaponQiSlashEntity slash = sectionedTestSlash(helper, destructive, 1_600);
            // Bedrock columns at x=7 and x=18, y=5..8, stand at z=11 directly in the slash's path.
            for (int x : new int[]{7, 18}) {
                for (int y = 5; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, 11), Blocks.BEDROCK);
                }
            }
            ArrayList<Cow> cows = new ArrayList<>();
            // Cows at z=15 stand behind the walls. Those at x=7 and 18 are shadowed, and x=10, 12
            // and 14 are in the clear.
            int[] positions = {7, 10, 12, 14, 18};
            for (int x : positions) {
                Cow cow = helper.spawn(EntityType.COW, new BlockPos(x, 6, 15));
                cow.setNoAi(true);
                cow.setNoGravity(true);
                cows.add(cow);
            }
            // Every cow is a fresh cow with the same maximum health, so the first one's health is
            // the baseline for all.
            float health = cows.getFirst().getHealth();

            for (int tick = 0; tick < 5; tick++) {
                slash.tick();
            }
            CompoundTag tag = new CompoundTag();
            slash.saveWithoutId(tag);
            ExternalQiVfxShape.BladeMask mask = savedMask(tag);
            helper.assertTrue(!pieceAtX(mask, 7) && !pieceAtX(mask, 18)
                            && pieceAtX(mask, 10) && pieceAtX(mask, 12) && pieceAtX(mask, 14),
                    "Two arbitrary collisions carve separate gaps while neighboring pieces survive");
            for (int i = 0; i < positions.length; i++) {
                boolean blocked = positions[i] == 7 || positions[i] == 18;
                // Unshadowed cows must lose exactly 3.0, the damage passed to releaseNpc in
                // sectionedTestSlash. That means one hit over five ticks, not one per tick.
                helper.assertTrue(blocked ? cows.get(i).getHealth() == health
                                : cows.get(i).getHealth() == health - 3.0F,
                        "Only surviving pieces deal one hit past the obstacles at x=" + positions[i]);
            }
            helper.assertTrue(helper.getBlockState(new BlockPos(7, 6, 11)).is(Blocks.BEDROCK)
                            && helper.getBlockState(new BlockPos(18, 6, 11)).is(Blocks.BEDROCK),
                    "Protected terrain stays intact");
            slash.discard();
            // The slash and cows are cleared so the second pass starts with only its own entities.
            cows.forEach(Entity::discard);
        }
        helper.succeed();
    }

    /**
     * The cow is created but never added to the level. It serves only as an aim point 12 blocks
     * along +z. The releaseNpc call must succeed before the slash is looked up, since getFirst()
     * throws on an empty list.
     */
    private static WeaponQiSlashEntity sectionedTestSlash(GameTestHelper helper, boolean blockBreaking, int budget) {
        Zombie owner = helper.spawn(EntityType.ZOMBIE, new BlockPos(12, 6, 8));
        owner.setNoAi(true);
        owner.setNoGravity(true);
        owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Cow target = EntityType.COW.create(helper.getLevel());
        target.setPos(owner.position().add(0.0, 0.0, 12.0));
        helper.assertTrue(WeaponQiSlashEntity.releaseNpc(
                        owner, target, 12.0, 3.0F, 4.0, "any", 2, false),
                "Test slash releases");
        WeaponQiSlashEntity slash = helper.getLevel()
                .getEntitiesOfClass(WeaponQiSlashEntity.class, owner.getBoundingBox().inflate(3.0))
                .getFirst();
        CompoundTag tag = new CompoundTag();
        slash.saveWithoutId(tag);
        tag.remove("RestrictedTarget");
        // Direction, speed and radius are overwritten so every test gets the same straight +z
        // flight whatever the release aimed at.
        tag.putDouble("DirectionX", 0.0);
        tag.putDouble("DirectionY", 0.0);
        tag.putDouble("DirectionZ", 1.0);
        tag.putDouble("Speed", 1.4);
        tag.putDouble("Radius", 4.0);
        tag.putInt("RemainingBlocks", budget);
        tag.putBoolean("BlockBreaking", blockBreaking);
        slash.load(tag);
        // Position is set after load() because Entity.load restores the saved "Pos", which would
        // override an earlier setPos.
        slash.setPos(helper.absoluteVec(new Vec3(12.5, 6.5, 10.5)));
        return slash;
    }

    @GameTest(template = "npc_combat_arena")
    public static void terrainCutHasLongPointedEnds(GameTestHelper helper) {
        Zombie owner = helper.spawn(EntityType.ZOMBIE, new BlockPos(12, 6, 8));
        owner.setNoAi(true);
        owner.setNoGravity(true);
        owner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        Cow target = EntityType.COW.create(helper.getLevel());
        target.setPos(owner.position().add(0.0, 0.0, 12.0));
        // Damage is 100 and RemainingBlocks is not overridden below, so the block budget comes
        // from the release itself.
        helper.assertTrue(WeaponQiSlashEntity.releaseNpc(
                        owner, target, 8.0, 100.0F, 4.0, "any", 2, false),
                "Test blade releases");
        WeaponQiSlashEntity slash = helper.getLevel()
                .getEntitiesOfClass(WeaponQiSlashEntity.class, owner.getBoundingBox().inflate(3.0))
                .getFirst();
        CompoundTag tag = new CompoundTag();
        slash.saveWithoutId(tag);
        tag.putDouble("DirectionX", 0.0);
        tag.putDouble("DirectionY", 0.0);
        tag.putDouble("DirectionZ", 1.0);
        tag.putDouble("Speed", 1.4);
        tag.putDouble("Radius", 4.0);
        tag.putBoolean("BlockBreaking", true);
        slash.load(tag);
        slash.setPos(helper.absoluteVec(new Vec3(12.5, 6.5, 10.5)));

        // A stone wall covers x=4..20 and y=3..10 in the plane z=11, half a block ahead of the
        // slash.
        for (int x = 4; x <= 20; x++) {
            for (int y = 3; y <= 10; y++) {
                helper.setBlock(new BlockPos(x, y, 11), Blocks.STONE);
            }
        }
        slash.tick();
        slash.discard();

        helper.runAfterDelay(3L, () -> {
            // The centre column must open over three blocks (y=5..7), showing thickness at the
            // middle.
            for (int y = 5; y <= 7; y++) {
                helper.assertTrue(helper.getBlockState(new BlockPos(12, y, 11)).isAir(),
                        "Blade keeps its thick central cut");
            }
            // At x=6 and 18, six blocks from the centre, only y=6 may open. This shows reach past
            // radius 4 that tapers to a single block.
            for (int x : new int[]{6, 18}) {
                helper.assertTrue(helper.getBlockState(new BlockPos(x, 6, 11)).isAir(),
                        "Point reaches beyond the original four-block radius");
                for (int y : new int[]{5, 7}) {
                    helper.assertTrue(helper.getBlockState(new BlockPos(x, y, 11)).is(Blocks.STONE),
                            "Tip narrows to one block instead of a rectangular end");
                }
            }
            // Seven blocks out (x=5 and 19), the wall must stay intact, so the blade's reach is at
            // least 6 and under 7.
            for (int x : new int[]{5, 19}) {
                helper.assertTrue(helper.getBlockState(new BlockPos(x, 6, 11)).is(Blocks.STONE),
                        "Cut stops at the pointed reach");
            }
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "npc_combat_arena")
    public static void strongerSlashCutsWiderAndBreaksMoreTerrain(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().create(level);
        npc.setNoAi(true);
        // The NPC stands at y=2.0 below the y=3 wall layer, and the target 12 blocks along +z sets
        // the aim.
        npc.setPos(helper.absoluteVec(new Vec3(12.5, 2.0, 8.5)));
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        level.addFreshEntity(npc);
        Zombie target = EntityType.ZOMBIE.create(level);
        target.setPos(npc.position().add(0.0, 0.0, 12.0));
        npc.setTarget(target);

        fillWall(helper);
        fire(helper, npc, target, 1.0F);
        helper.runAfterDelay(3L, () -> {
            int weak = holes(helper);
            // The weak shot must cut something yet stay within the budget damageScaledBlockBudget
            // gives for 1.0 damage.
            helper.assertTrue(weak > 0 && weak <= WeaponQiSlashEntity.damageScaledBlockBudget(1.0F),
                    "Weak slash cuts terrain without exceeding its damage budget");
            // The wall is restored before the strong shot so both hole counts start from the same
            // terrain.
            fillWall(helper);
            fire(helper, npc, target, 100.0F);
            helper.runAfterDelay(3L, () -> {
                helper.assertTrue(holes(helper) > weak,
                        "Higher-damage slash removes more actual blocks from the same wall");
                // Column x=8 is four blocks from centre and lies outside the weak slash's width,
                // so air here shows the width grew with damage.
                helper.assertTrue(level.getBlockState(helper.absolutePos(new BlockPos(8, 3, 10))).isAir(),
                        "Strong slash cuts outside the weak slash's width");
                helper.assertTrue(level.getBlockState(helper.absolutePos(new BlockPos(10, 3, 11))).is(Blocks.CHEST),
                        "Shared destruction still preserves block entities");
                helper.assertTrue(level.getBlockState(helper.absolutePos(new BlockPos(12, 4, 10))).isAir(),
                        "Thick slash cuts blocks above its old single-block plane");
                helper.assertTrue(level.getBlockState(helper.absolutePos(new BlockPos(12, 7, 10))).is(Blocks.STONE),
                        "Terrain outside the thick blade stays intact");
                npc.discard();
                helper.succeed();
            });
        });
    }

    private static void fire(GameTestHelper helper, LianqiCultivatorEntity npc,
                             LivingEntity target, float damage) {
        helper.assertTrue(WeaponQiSlashEntity.releaseNpc(
                        npc, target, 8.0, damage, 2.0, "any", 2, false),
                "Real NPC external-Qi slash releases");
        List<WeaponQiSlashEntity> slashes = helper.getLevel().getEntitiesOfClass(
                WeaponQiSlashEntity.class, npc.getBoundingBox().inflate(3.0));
        helper.assertTrue(slashes.size() == 1, "One test slash");
        WeaponQiSlashEntity slash = slashes.getFirst();
        // Up to five ticks run, stopping early if the slash removes itself. Discarding afterwards
        // keeps the next fire() call's size == 1 check valid.
        for (int tick = 0; tick < 5 && !slash.isRemoved(); tick++) {
            slash.tick();
        }
        slash.discard();
    }

    /**
     * Fills a 20×5 stone layer at y=3. A chest replaces one cell, and single stones at y=4 and y=7
     * above the centre probe how thick the cut is.
     */
    private static void fillWall(GameTestHelper helper) {
        for (int x = 3; x <= 22; x++) {
            for (int z = 10; z <= 14; z++) {
                helper.setBlock(new BlockPos(x, 3, z), Blocks.STONE);
            }
        }
        helper.setBlock(new BlockPos(10, 3, 11), Blocks.CHEST);
        helper.setBlock(new BlockPos(12, 4, 10), Blocks.STONE);
        helper.setBlock(new BlockPos(12, 7, 10), Blocks.STONE);
    }

    /**
     * Counts air over the same 100 cells fillWall sets, so the chest, which is never air, can
     * never raise the count.
     */
    private static int holes(GameTestHelper helper) {
        int count = 0;
        for (int x = 3; x <= 22; x++) {
            for (int z = 10; z <= 14; z++) {
                if (helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(x, 3, z))).isAir()) {
                    count++;
                }
            }
        }
        return count;
    }

    @GameTest(template = "fate_test")
    public static void normalWhipCannotBreakTerrainWithToggleEnabled(GameTestHelper helper) {
        // The FakePlayer is never added to the level. Only its position and bounding box matter
        // here, to place the whip and find it.
        FakePlayer player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "qi-terrain-toggle"));
        player.setPos(helper.absoluteVec(new Vec3(2.0, 2.0, 2.0)));
        for (boolean enabled : new boolean[]{false, true}) {
            // Both toggle states are tried, and each must produce a non-breaking slash with the
            // same capacity.
            QiInfusedWeapon.setOutwardQiBlockBreaking(player, enabled);
            helper.assertTrue(WeaponQiSlashEntity.releaseWhip(
                            player, 100.0F, 50.0F, 8.0), "Whip Qi releases");
            List<WeaponQiSlashEntity> slashes = helper.getLevel().getEntitiesOfClass(
                    WeaponQiSlashEntity.class, player.getBoundingBox().inflate(3.0));
            helper.assertTrue(slashes.size() == 1, "One whip slash");
            WeaponQiSlashEntity slash = slashes.getFirst();
            CompoundTag tag = new CompoundTag();
            slash.saveWithoutId(tag);
            helper.assertFalse(tag.getBoolean("BlockBreaking"),
                    "Normal whip preserves terrain even with destruction enabled");
            helper.assertTrue(tag.getInt("RemainingBlocks") == 1_600,
                    "Whip uses released damage for block capacity");
            helper.assertTrue(tag.getInt("LaunchPassThroughTicks") == 0,
                    "Player whip Qi collides immediately");
            // Discarding each whip slash keeps the next iteration's single-slash assertion valid.
            slash.discard();
        }
        helper.succeed();
    }
}
