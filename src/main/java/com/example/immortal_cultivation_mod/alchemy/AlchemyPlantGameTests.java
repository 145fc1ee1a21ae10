/*
 * Contains game tests for the extra herbs, run in the "fate_test" template. The first test
 * right-clicks each herb onto dirt as a survival fake player. It checks the placed block, that
 * exactly one item is used, and that harvesting drops the same item. It also checks that removing
 * the soil breaks the herb and that stone refuses placement. The second test checks that each herb
 * has configured and placed features, no recipe under its id, and a non-empty biome tag. Every
 * biome in that tag must list the herb's feature. It also checks that the jade_pill_bottle recipe
 * yields the bottle slip.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_alchemy")
@PrefixGameTestTemplate(false)
public final class AlchemyPlantGameTests {
    @GameTest(template = "fate_test")
    public static void newHerbsPlaceHarvestAndRequireSoil(GameTestHelper h) {
        // Survival mode is used so that placement consumes the held item, which the count checks
        // rely on.
        FakePlayer p = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "herb-test"));
        p.setGameMode(GameType.SURVIVAL);
        // The soil sits at relative (2, 1, 2), converted to world coordinates, and the herb spot
        // is directly above it.
        BlockPos soil = h.absolutePos(new BlockPos(2, 1, 2));
        BlockPos plant = soil.above();
        for (var entry : AlchemyContent.EXTRA_PLANTS.entrySet()) {
            Item item = entry.getValue().get();
            AlchemyHerbBlock block = AlchemyContent.PLANT_BLOCKS.get(entry.getKey()).get();
            h.assertTrue(item instanceof BlockItem, "Herb uses its own placeable block");
            // Soil and the herb spot are reset on every loop, so the previous herb's result cannot
            // affect the next one.
            h.getLevel().setBlockAndUpdate(soil, Blocks.DIRT.defaultBlockState());
            h.getLevel().setBlockAndUpdate(plant, Blocks.AIR.defaultBlockState());
            // The stack starts at 3 and the same object is held, so after one placement its count
            // must read 2.
            ItemStack stack = new ItemStack(item, 3);
            p.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // Hits the soil's top face at its top centre, so placement targets the block above.
            var context = new UseOnContext(p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(soil).add(0, .5, 0), Direction.UP, soil, false));
            item.useOn(context);
            h.assertTrue(h.getLevel().getBlockState(plant).is(block), "Right-click places " + entry.getKey());
            h.assertTrue(stack.getCount() == 2, "Placement consumes exactly one herb");
            // Drops are computed for the default state with no block entity, and the result must
            // be exactly one of the herb item.
            var drops = Block.getDrops(block.defaultBlockState(), h.getLevel(), plant, null);
            h.assertTrue(drops.size() == 1 && drops.getFirst().is(item) && drops.getFirst().getCount() == 1,
                    "Harvest returns exactly the same alchemy ingredient");
            // setBlockAndUpdate notifies neighbours, which gives the herb a chance to break once
            // its support is gone.
            h.getLevel().setBlockAndUpdate(soil, Blocks.AIR.defaultBlockState());
            h.assertTrue(h.getLevel().getBlockState(plant).isAir(), "Removing soil removes unsupported herb");
            // Stone must be rejected as soil. The same context is reused, so the count must stay
            // at 2 and the spot must stay air.
            h.getLevel().setBlockAndUpdate(soil, Blocks.STONE.defaultBlockState());
            item.useOn(context);
            h.assertTrue(h.getLevel().getBlockState(plant).isAir() && stack.getCount() == 2,
                    "Invalid soil neither places nor consumes herb");
        }
        p.discard();
        h.succeed();
    }

    @GameTest(template = "fate_test")
    public static void herbsHaveLoadedNaturalFeaturesWithoutCraftingRecipes(GameTestHelper h) {
        for (String name : AlchemyContent.EXTRA_PLANTS.keySet()) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", name);
            // The configured and placed features are both looked up under the herb's own id.
            h.assertTrue(h.getLevel().registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE)
                    .get(id) != null, "Configured patch loads: " + name);
            h.assertTrue(h.getLevel().registryAccess().registryOrThrow(Registries.PLACED_FEATURE)
                    .get(id) != null, "Placed patch loads: " + name);
            // Fails if any recipe is registered under the herb's id.
            h.assertTrue(h.getLevel().getRecipeManager().byKey(id).isEmpty(),
                    "Herb is collected from the world, not crafted: " + name);
            // The habitat tag is named "has_feature/<herb name>" in the biome registry.
            var tag = TagKey.create(Registries.BIOME,
                    ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "has_feature/" + name));
            h.assertTrue(h.getLevel().registryAccess().registryOrThrow(Registries.BIOME)
                    .getTag(tag).isPresent(), "Natural habitat tag loads: " + name);
            var habitats = h.getLevel().registryAccess().registryOrThrow(Registries.BIOME)
                    .getTag(tag).orElseThrow();
            h.assertTrue(habitats.size() > 0, "Herb has at least one natural habitat");
            // Generation features are grouped per step, so every step is searched for a holder
            // whose key equals the herb id. Holders without a key count as no match.
            for (var biome : habitats) h.assertTrue(biome.value().getGenerationSettings()
                    .features().stream().anyMatch(set -> set.stream().anyMatch(feature -> feature
                            .unwrapKey().map(key -> key.location().equals(id)).orElse(false))),
                    "Herb patch is actually injected into its biome generation: " + name);
        }
        // orElseThrow makes the test fail if the bottle recipe is absent.
        h.assertTrue(h.getLevel().getRecipeManager()
                .byKey(ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "jade_pill_bottle"))
                .orElseThrow().value().getResultItem(h.getLevel().registryAccess())
                .is(AlchemyContent.BOTTLE_SLIP.get()), "Bottle recipe creates its reusable forge slip");
        h.succeed();
    }
}
