/*
 * Runs NeoForge game tests against a server level for the hair feature. Most tests build a fake
 * player standing on a styling table with a HairMenu open, then call menu.apply and check the
 * results through HairData's Curios and stack accessors. They cover four areas: table placement
 * and shape, limits on what apply accepts and what it changes, persistence of per-stack color, and
 * slot restrictions. Each test discards its fake players before succeeding. A final test checks
 * SkinPixels lookups on a synthetic skin array.
 */
package com.example.immortal_cultivation_mod.hair;

import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

/// Server-side regression tests for the table, inventory ornaments, and Curios equipment.
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class HairGameTests {
    @GameTest(template = "fate_test")
    public static void tablePlacementFacesPlayerAndRotatesMirrorHitbox(GameTestHelper helper) {
        // Places the table once per horizontal direction and checks that its facing and collision
        // shape rotate with the player's yaw.
        var player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "table-facing-test"));
        var support = helper.absolutePos(new BlockPos(2, 1, 2));
        var placement = support.above();

        // The stone block gives the placement a face to click on.
        helper.getLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            player.setYRot(direction.toYRot());
            // The player stands two blocks behind the placement spot and looks toward it. For
            // NORTH (step z = -1) that is z + 2.5, looking toward -z.
            player.setPos(placement.getX() + 0.5 - direction.getStepX() * 2,
                    placement.getY(), placement.getZ() + 0.5 - direction.getStepZ() * 2);
            // Clears the previous iteration's table so that each placement starts on air.
            helper.getLevel().setBlockAndUpdate(placement, Blocks.AIR.defaultBlockState());

            var stack = new ItemStack(HairContent.TABLE_ITEM.get());
            var context = new BlockPlaceContext(player,
                    InteractionHand.MAIN_HAND, stack, new BlockHitResult(
                    Vec3.atCenterOf(support).add(0, 0.5, 0), Direction.UP, support, false));
            helper.assertTrue(HairContent.TABLE_ITEM.get().place(context).consumesAction(),
                    "Table item places successfully");
            var state = helper.getLevel().getBlockState(placement);
            var selected = state.getValue(HairStylingTableBlock.FACING);
            // The table must face back toward the player, which is the opposite of the player's
            // look direction.
            helper.assertTrue(selected == direction.getOpposite(),
                    "Mirror and drawers face the player standing on the " + direction.getOpposite() + " side");
            var bounds = state.getShape(helper.getLevel(), placement);
            // A ray along the z axis a quarter-block above the floor through the block center must
            // hit nothing.
            helper.assertTrue(bounds.clip(
                    new Vec3(placement.getX() + 0.5, placement.getY() + 0.25,
                            placement.getZ() - 1),
                    new Vec3(placement.getX() + 0.5, placement.getY() + 0.25,
                            placement.getZ() + 2), placement) == null,
                    "The center below the tabletop stays open");
            // Takes the mirror to be the first box taller than 1.4 blocks, and subtracting 0.5
            // makes its center relative to the block center.
            var mirror = bounds.toAabbs().stream().filter(box -> box.maxY > 1.4).findFirst().orElseThrow();
            var mirrorCenter = mirror.getCenter().subtract(0.5, 0, 0.5);
            // The dot product with the look direction is positive when the mirror lies beyond the
            // center as seen by the player. For example, NORTH with a mirror center at z offset
            // -0.4 gives 0.4, which passes the 0.3 threshold.
            double playerSide = mirrorCenter.x * direction.getStepX() + mirrorCenter.z * direction.getStepZ();
            helper.assertTrue(playerSide > 0.3,
                    "Mirror sits on the far edge, leaving the tabletop between player and mirror: " + direction);
        }
        player.discard();
        helper.succeed();
    }

    /**
     * Sets up the shared fixture: a table at relative (2,1,2), a fake player standing on it, and a
     * HairMenu with container id 7 bound to that table position. Calling it twice, as the
     * persistence test does, re-places the same table and gives each player its own menu.
     */
    private static FakePlayer player(GameTestHelper helper) {
        var player = new FakePlayer(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "hair-test"));
        var pos = helper.absolutePos(new BlockPos(2, 1, 2));
        helper.getLevel().setBlockAndUpdate(pos, HairContent.TABLE.get().defaultBlockState());
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        player.containerMenu = new HairMenu(7, player.getInventory(), pos);
        return player;
    }

    @GameTest(template = "fate_test")
    public static void emptySlotAndRepeatedStylingNeverCreateSpareItems(GameTestHelper helper) {
        var player = player(helper);
        var menu = (HairMenu) player.containerMenu;
        // Eighty calls cycle styles 0–19 four times, starting with an empty hair slot, so the last
        // call (i = 79) selects style 19.
        for (int i = 0; i < 80; i++) {
            helper.assertTrue(menu.apply(player, i % 20, 0x3C2417,
                    1, false), "Styling succeeds from an empty or occupied hair slot");
        }
        helper.assertTrue(HairData.style(HairData.equipped(player, "hair")) == 19,
                "Latest selected style is equipped");
        // Each restyle replaced the equipped hair, and none of the replaced items reached the
        // inventory.
        helper.assertTrue(player.getInventory().items.stream().allMatch(ItemStack::isEmpty),
                "No discarded styles appear in inventory");
        helper.assertTrue(HairData.color(HairData.equipped(player, "hair")) == 0x3C2417,
                "Exact RGB is preserved");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void accessoriesRemainIndependentAndAreNotGeneratedByTheTable(GameTestHelper helper) {
        var player = player(helper);
        var menu = (HairMenu) player.containerMenu;
        // The ornament sits in the inventory first, to show that styling does not take it or equip
        // it.
        player.getInventory().setItem(0, new ItemStack(HairContent.ACCESSORIES.get(0).get()));
        helper.assertTrue(menu.apply(player, 2, 0x123456, 1, false),
                "Hair can be styled independently");
        helper.assertTrue(player.getInventory().getItem(0).getCount() == 1
                        && HairData.equipped(player, "hair_accessory").isEmpty(),
                "The table never consumes or equips inventory accessories");
        // Moves the ornament into the accessory slot by hand, so the following calls can show that
        // the table leaves the slot alone.
        HairData.slot(player, "hair_accessory").setStackInSlot(0, player.getInventory().removeItem(0, 1));
        // A style of -1 requests hair removal.
        helper.assertTrue(menu.apply(player, -1, 0x123456, 1, false),
                "Hair removal succeeds");
        helper.assertTrue(HairData.equipped(player, "hair").isEmpty()
                        && HairData.accessory(HairData.equipped(player, "hair_accessory")) == 0,
                "Removing hair preserves the ornament");
        helper.assertTrue(menu.apply(player, 19, 0x123456,
                        1, false), "Styling preserves the manually equipped ornament");
        helper.assertTrue(HairData.accessory(HairData.equipped(player, "hair_accessory")) == 0,
                "Table cannot change the accessory slot");
        // Taking the ornament off must leave the hair in place, and the inventory must end with
        // exactly one ornament.
        player.getInventory().setItem(0, HairData.slot(player, "hair_accessory").extractItem(0, 1, false));
        helper.assertTrue(HairData.style(HairData.equipped(player, "hair")) == 19
                        && HairData.equipped(player, "hair_accessory").isEmpty(),
                "Hair remains when ornament is removed");
        helper.assertTrue(player.getInventory().items.stream()
                        .filter(stack -> HairData.accessory(stack) == 0).mapToInt(ItemStack::getCount).sum() == 1,
                "Ornament is returned exactly once");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void invalidDraftsAndDistantTablesCannotChangeEquipment(GameTestHelper helper) {
        var player = player(helper);
        var menu = (HairMenu) player.containerMenu;
        // The tests treat styles 0–19 as valid, so 20 and -2 are just outside the range. 1 << 24
        // is the first value above 24-bit RGB.
        helper.assertTrue(!menu.apply(player, 20, 0, 0, false)
                        && !menu.apply(player, -2, 0, 0, false)
                        && !menu.apply(player, 0, 1 << 24, 0, false),
                "Invalid styles and colors are rejected");
        // Moving the player 20 blocks along x puts them out of the table's reach, so the otherwise
        // valid request that follows must fail.
        player.setPos(player.getX() + 20, player.getY(), player.getZ());
        helper.assertTrue(!menu.apply(player, 0, 0xABCDEF, 0, false)
                        && HairData.equipped(player, "hair").isEmpty(),
                "Out-of-range actions do not create equipment");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void itemAndCuriosPersistenceKeepIndependentColors(GameTestHelper helper) {
        // Two players pick the same style, 10, with different colors and helmet modes. This shows
        // that color belongs to each stack and not to the item type.
        var player = player(helper);
        var other = player(helper);
        ((HairMenu) player.containerMenu).apply(player, 10, 0x1C1210, 0, true);
        ((HairMenu) other.containerMenu).apply(other, 10, 0xEFE5C3, 2, true);
        var registries = helper.getLevel().registryAccess();
        // Round-trips the equipped stack through its saved tag to check that custom data survives
        // serialization.
        var restored = ItemStack.parseOptional(registries, (CompoundTag)
                HairData.equipped(player, "hair").save(registries));
        helper.assertTrue(HairData.color(restored) == 0x1C1210 && HairData.helmet(restored) == 0,
                "Item components survive serialization");
        var inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
        // Saves the Curios inventory, empties the hair slot, then reads the tag back. The restored
        // color can therefore come only from the saved tag.
        var tag = inventory.writeTag();
        HairData.slot(player, "hair").setStackInSlot(0, ItemStack.EMPTY);
        inventory.readTag(tag);
        helper.assertTrue(HairData.color(HairData.equipped(player, "hair")) == 0x1C1210
                && HairData.color(HairData.equipped(other, "hair")) == 0xEFE5C3,
                "Same style keeps per-player color through Curios save/load");
        // Passing true as the last apply argument leaves the color at the front of the player's
        // saved palette.
        helper.assertTrue(HairData.colors(player, true)[0] == 0x1C1210, "Saved palette remains server-owned");
        player.discard();
        other.discard();
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void itemsOnlyFitTheirDedicatedCuriosSlots(GameTestHelper helper) {
        var player = player(helper);
        var hair = HairContent.HAIR.get(0).get();
        var ornament = HairContent.ACCESSORIES.get(0).get();
        // The slot contexts differ only in identifier, and that identifier is the only thing
        // HairItem.canEquip checks.
        var head = new SlotContext("head_accessory", player, 0, false, true);
        var hairSlot = new SlotContext("hair", player, 0, false, true);
        var accessorySlot = new SlotContext("hair_accessory", player, 0, false, true);
        helper.assertTrue(hair.canEquip(hairSlot, new ItemStack(hair)) && !hair.canEquip(head, new ItemStack(hair))
                        && !hair.canEquip(accessorySlot, new ItemStack(hair)),
                "Hair only fits the hair slot");
        helper.assertTrue(ornament.canEquip(accessorySlot, new ItemStack(ornament))
                        && !ornament.canEquip(hairSlot, new ItemStack(ornament)),
                "Ornaments only fit the accessory slot");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "fate_test")
    public static void pixelPickerReadsExactFaceCoordinatesAndColorChannels(GameTestHelper helper) {
        // Builds a 64×64 skin with one background color and marks single pixels at (x 8, y 8),
        // (24, 8), (48, 8) and (40, 0). The index is y * 64 + x.
        var pixels = new int[64 * 64];
        Arrays.fill(pixels, 0xFF010203);
        pixels[8 * 64 + 8] = 0xFF3C2417;
        pixels[8 * 64 + 24] = 0xFFABCDEF;
        pixels[8 * 64 + 48] = 0xFF123456;
        pixels[40] = 0xFF112233;
        var skin = new SkinPixels(64, 64, pixels);
        // The assertions pin the face-to-pixel mapping: face 0 inner reads (8, 8), face 1 inner
        // reads (24, 8), face 2 outer reads (48, 8) and face 4 outer reads (40, 0).
        helper.assertTrue(skin.head(0, false, 0, 0) == 0xFF3C2417
                        && skin.head(1, false, 0, 0) == 0xFFABCDEF,
                "Front and back use exact source pixels");
        helper.assertTrue(skin.head(2, true, 0, 0) == 0xFF123456
                        && skin.head(4, true, 0, 0) == 0xFF112233,
                "Outer left and top use the correct atlas regions");
        // Reversing the three color bytes of 0xFF17243C gives 0xFF3C2417, with alpha staying in
        // the top byte.
        helper.assertTrue(SkinPixels.fromAbgr(0xFF17243C) == 0xFF3C2417,
                "Native-image ABGR is converted without swapping red and blue");
        helper.succeed();
    }
}
