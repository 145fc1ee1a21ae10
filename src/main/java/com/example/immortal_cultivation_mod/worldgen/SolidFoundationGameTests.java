/*
 * Runs SolidFoundationProcessor in game tests on the shared "fate_test" template. Three tests
 * build a few template entries with block(), carve known terrain under where those entries land,
 * and pass them through StructureTemplate.processBlockInfos. They then count and inspect the
 * returned list, which is never placed, so the expected counts follow directly from the carved air
 * gaps, stone and chest. The other two tests check the registered processor lists, and place the
 * real tomb1 template and read the supports back from the level.
 */
package com.example.immortal_cultivation_mod.worldgen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Proves that built-floor foundations meet the actual terrain without turning
 * rooms or bridge water openings into support columns. The transform test
 * deliberately uses every structure rotation and mirror.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class SolidFoundationGameTests {
    /**
     * Builds a template entry at a local position with the block's default state and no block
     * entity data.
     */
    private static StructureTemplate.StructureBlockInfo block(
            int x,
            int y,
            int z,
            Block block
    ) {
        return new StructureTemplate.StructureBlockInfo(
                new BlockPos(x, y, z),
                block.defaultBlockState(),
                null
        );
    }

    @GameTest(template = "fate_test")
    public static void foundationFillsDownToTerrainAndLeavesRoomsAndDecorationsOpen(
            GameTestHelper h
    ) {
        BlockPos base = h.absolutePos(new BlockPos(1, 5, 1));
        // Stone at relative y 1 and air at y 2 to 4 give the grass column a gap of exactly three
        // cells before terrain, whatever the template held there.
        h.setBlock(1, 1, 1, Blocks.STONE);
        for (int y = 2; y < 5; y++) {
            h.setBlock(1, y, 1, Blocks.AIR);
        }
        // Only the grass block qualifies as a floor. The air at local y 1 and the planks at y 4
        // lie above the default maxBaseY of 0, and short grass is neither a full collision block,
        // a slab, a stair nor a block entity.
        List<StructureTemplate.StructureBlockInfo> original = List.of(
                block(0, 0, 0, Blocks.GRASS_BLOCK),
                block(0, 1, 0, Blocks.AIR),
                block(1, 0, 0, Blocks.SHORT_GRASS),
                block(2, 4, 0, Blocks.OAK_PLANKS)
        );
        // INSTANCE considers only local y 0 and has no open span, and no bounding box is set, so
        // the column is limited only by terrain.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .addProcessor(SolidFoundationProcessor.INSTANCE);
        List<StructureTemplate.StructureBlockInfo> placed =
                StructureTemplate.processBlockInfos(
                        h.getLevel(), base, base, settings, original, null
                );

        // The expected size is 4 + 3 = 7. The four entries pass through, and one dirt entry is
        // added for each of y 4, 3 and 2 before the walk stops on the stone at y 1.
        h.assertTrue(
                placed.size() == original.size() + 3,
                "Exactly the three empty blocks below the floor receive support"
        );
        for (int y = 2; y < 5; y++) {
            BlockPos p = h.absolutePos(new BlockPos(1, y, 1));
            h.assertTrue(
                    placed.stream().anyMatch(
                            b -> b.pos().equals(p) && b.state().is(Blocks.DIRT)
                    ),
                    "Grass foundations extend as solid dirt"
            );
        }
        // The air entry at local (0,1,0) must still be present, so the processor appends entries
        // and does not drop or replace them.
        h.assertTrue(
                placed.stream().anyMatch(
                        b -> b.pos().equals(base.above()) && b.state().isAir()
                ),
                "Room air is preserved"
        );
        // Short grass at x+1 and planks at x+2 are the only entries off the base column, so a
        // count of 2 means neither gained support.
        h.assertTrue(
                placed.stream().filter(
                        b -> b.pos().getX() != base.getX()
                ).count() == 2,
                "Plants and roof overhangs create no support columns"
        );
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void bridgeBanksAreSupportedAndTheWaterPassageSurvivesEveryTransform(
            GameTestHelper h
    ) {
        // Four rotations times three mirrors give twelve runs, each carving terrain under that
        // transform's own world positions.
        for (Rotation rotation : Rotation.values()) {
            for (Mirror mirror : Mirror.values()) {
                BlockPos origin = h.absolutePos(new BlockPos(3, 5, 3));
                // These arguments accept local y 0 and 1 and exclude local z in [1, 2), so only
                // the middle stone at (0,1,1) is the open passage.
                StructurePlaceSettings settings = new StructurePlaceSettings()
                        .setRotation(rotation)
                        .setMirror(mirror)
                        .addProcessor(
                                new SolidFoundationProcessor(1, 1, 2)
                        );
                List<StructureTemplate.StructureBlockInfo> original = List.of(
                        block(0, 0, 0, Blocks.STONE),
                        block(0, 1, 1, Blocks.STONE),
                        block(0, 1, 2, Blocks.STONE)
                );
                ArrayList<BlockPos> terrain = new ArrayList<>();
                for (StructureTemplate.StructureBlockInfo local : original) {
                    // calculateRelativePosition applies the same rotation and mirror as
                    // processing, so the carved gap sits under where each block lands.
                    BlockPos world =
                            StructureTemplate.calculateRelativePosition(
                                            settings, local.pos()
                                    )
                                    .offset(origin);
                    for (int depth = 1; depth <= 3; depth++) {
                        h.getLevel().setBlock(
                                world.below(depth),
                                Blocks.AIR.defaultBlockState(),
                                2
                        );
                    }
                    h.getLevel().setBlock(
                            world.below(4),
                            Blocks.STONE.defaultBlockState(),
                            2
                    );
                    // The terrain list keeps the template order, so index 1 is the world cell of
                    // the open-span block.
                    terrain.add(world);
                }

                List<StructureTemplate.StructureBlockInfo> placed =
                        StructureTemplate.processBlockInfos(
                                h.getLevel(), origin, origin, settings,
                                original, null
                        );
                // The expected size is 3 originals plus 2 columns of 3, giving 9. The span block
                // adds nothing because the span is tested on local z, which no transform alters.
                h.assertTrue(
                        placed.size() == 9,
                        "Only two land-bank columns are extended, through "
                                + "rotation and mirroring"
                );
                for (int depth = 1; depth <= 3; depth++) {
                    BlockPos open = terrain.get(1).below(depth);
                    h.assertTrue(
                            placed.stream().noneMatch(
                                    b -> b.pos().equals(open)
                            ),
                            "Bridge water span is never filled"
                    );
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void foundationRespectsChunkBoundsAndExistingContainers(
            GameTestHelper h
    ) {
        // Air directly below base with a chest one lower means the expected column is one cell
        // long.
        BlockPos base = h.absolutePos(new BlockPos(1, 5, 1));
        h.getLevel().setBlock(
                base.below(), Blocks.AIR.defaultBlockState(), 2
        );
        h.getLevel().setBlock(
                base.below(2), Blocks.CHEST.defaultBlockState(), 2
        );
        // The box is one cell wide at base's x and z and reaches down to the minimum build height.
        // The second brick at x+1 is therefore rejected horizontally before any column is walked.
        BoundingBox box = new BoundingBox(
                base.getX(),
                h.getLevel().getMinBuildHeight(),
                base.getZ(),
                base.getX(),
                base.getY() + 4,
                base.getZ()
        );
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setBoundingBox(box)
                .addProcessor(SolidFoundationProcessor.INSTANCE);
        // Stone bricks match no special case in foundationMaterial, so the brick state itself is
        // the fill.
        List<StructureTemplate.StructureBlockInfo> original = List.of(
                block(0, 0, 0, Blocks.STONE_BRICKS),
                block(1, 0, 0, Blocks.STONE_BRICKS)
        );
        List<StructureTemplate.StructureBlockInfo> placed =
                StructureTemplate.processBlockInfos(
                        h.getLevel(), base, base, settings, original, null
                );

        // Two originals plus one fill at base.below() give 3. The walk returns at the chest
        // because the chest has a block entity.
        h.assertTrue(
                placed.size() == 3,
                "Only the in-chunk foundation column is read and extended"
        );
        // Fill entries are appended after the processed entries, so the last element is the single
        // fill.
        h.assertTrue(
                placed.getLast().pos().equals(base.below()),
                "Filling stops before an existing container"
        );
        h.assertTrue(
                h.getLevel().getBlockState(base.below(2)).is(Blocks.CHEST),
                "The existing chest is preserved"
        );
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void allTemplateProcessorListsIncludeSolidFoundations(
            GameTestHelper h
    ) {
        // A missing id yields null from get, which the assertion below reports together with the
        // id.
        Registry<StructureProcessorList> registry =
                h.getLevel().registryAccess()
                        .registryOrThrow(Registries.PROCESSOR_LIST);
        for (String id : List.of(
                "bridge1_ignore_air",
                "cave_railing",
                "daoist_temple_ignore_air",
                "dead_ruin1_clear_terrain",
                "hotel1_clear_terrain",
                "house1_clear_terrain",
                "small_sect1_ignore_air",
                "small_shrine_clear_terrain",
                "tomb1_ignore_air",
                "tomb2_preserve_ground"
        )) {
            StructureProcessorList processors = registry.get(
                    ResourceLocation.fromNamespaceAndPath(
                            "immortal_cultivation_mod", id
                    )
            );
            // Being the last entry means the processor runs after every other processor in that
            // list.
            h.assertTrue(
                    processors != null
                            && processors.list().getLast()
                            instanceof SolidFoundationProcessor,
                    "Every structure family finishes placement with solid "
                            + "foundations: " + id
            );
        }
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void realTombTemplatePlacesSolidFoundationsUnderSlabsAndStairs(
            GameTestHelper h
    ) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "immortal_cultivation_mod", "tomb1"
        );
        // The saved NBT of this template is read below to find its bottom-layer cells.
        StructureTemplate template =
                h.getLevel().getStructureManager().getOrCreate(id);
        // A quarter turn checks that the computed floor cells follow the same rotation that
        // placement uses.
        StructurePlaceSettings settings =
                new StructurePlaceSettings()
                        .setRotation(Rotation.CLOCKWISE_90);
        StructureProcessorList processors =
                h.getLevel().registryAccess()
                        .registryOrThrow(Registries.PROCESSOR_LIST)
                        .get(
                                ResourceLocation.fromNamespaceAndPath(
                                        "immortal_cultivation_mod",
                                        "tomb1_ignore_air"
                                )
                        );
        // The registered tomb1_ignore_air processors, ending with SolidFoundationProcessor, are
        // copied into these settings.
        processors.list().forEach(settings::addProcessor);
        BlockPos origin = h.absolutePos(new BlockPos(5, 6, 1));

        // In the saved form, blocks is a list of compounds (tag type 10). Each holds a pos list of
        // ints (tag type 3) and a state index into palette.
        CompoundTag nbt = template.save(new CompoundTag());
        ListTag blocks = nbt.getList("blocks", 10);
        ListTag palette = nbt.getList("palette", 10);
        ArrayList<BlockPos> bases = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            ListTag coordinates = b.getList("pos", 3);
            // Only the bottom layer, local y 0, is collected, and air palette entries are skipped
            // since they need no support.
            if (coordinates.getInt(1) != 0) {
                continue;
            }
            String name = palette.getCompound(b.getInt("state"))
                    .getString("Name");
            if (name.equals("minecraft:air")) {
                continue;
            }
            BlockPos local = new BlockPos(
                    coordinates.getInt(0), 0, coordinates.getInt(2)
            );
            BlockPos base = StructureTemplate.calculateRelativePosition(
                    settings, local
            ).offset(origin);
            bases.add(base);
            // The cell and the four below it are cleared and stone is set at depth 5, leaving a
            // four-cell gap that only the foundation can fill.
            for (int d = 0; d < 5; d++) {
                h.getLevel().setBlock(
                        base.below(d),
                        Blocks.AIR.defaultBlockState(),
                        2
                );
            }
            h.getLevel().setBlock(
                    base.below(5),
                    Blocks.STONE.defaultBlockState(),
                    2
            );
        }
        // More than 20 bottom cells shows that the real template was read, including its slab and
        // stair cells.
        h.assertTrue(
                bases.size() > 20,
                "The actual tomb includes its slab and stair foundation cells"
        );

        // placeInWorld runs the full processor pipeline and writes the result into the level with
        // flag 2.
        h.assertTrue(
                template.placeInWorld(
                        h.getLevel(), origin, origin, settings,
                        h.getLevel().random, 2
                ),
                "Real template placement succeeds"
        );
        for (BlockPos base : bases) {
            // Depths 1 to 4 are the carved gap, and each must now hold a full collision block,
            // whichever fill material was chosen.
            for (int d = 1; d < 5; d++) {
                BlockPos below = base.below(d);
                h.assertTrue(
                        h.getLevel().getBlockState(below)
                                .isCollisionShapeFullBlock(
                                        h.getLevel(), below
                                ),
                        "Actual floor "
                                + h.getLevel().getBlockState(base)
                                + " needs continuous support at " + below
                );
            }
        }
        h.succeed();
    }
}
