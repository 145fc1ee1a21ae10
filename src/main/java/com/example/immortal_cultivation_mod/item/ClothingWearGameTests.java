/*
 * Game test that walks every listed garment through each wear boundary and back. It checks that
 * ClothingWear.stage moves at exactly the damage where floor(damage*4/max) rises. A second,
 * untouched stack of each item shows that wear is read per stack. Empty and non-damageable stacks
 * are checked to return stage 0.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ClothingWearGameTests {
    @GameTest(template = "fate_test")
    public static void clothingUpdatesAtWearBoundariesAndAfterRepair(GameTestHelper helper) {
        for (Item item : new Item[] {
                ModItems.NEIJIA_CHESTPLATE.get(), ModItems.ZHONGYI.get(), ModItems.DAOFU_CHESTPLATE.get(),
                ModItems.DOUPENG.get(), ModItems.SHENYI.get(), ModItems.HECHANG.get(),
                ModItems.YUNJIAN.get(), ModItems.CULTIVATION_FAPAO.get(), ModItems.YUANLING_PAO.get(),
                ModItems.HUFU.get(), ModItems.MIANSHA.get(), ModItems.JIANGPA.get(), ModItems.FUTOU.get(),
                ModItems.WUSHA_HAT.get(), ModItems.SONG_WUSHA_HAT.get(), ModItems.CHANFU_JIN.get(),
                ModItems.EMBROIDERED_FOREHEAD_BAND.get(), ModItems.VEILED_DOULI.get(),
                ModItems.FANGKOU_QIAOJIAN_LV.get()
        }) {
            ItemStack worn = new ItemStack(item);
            ItemStack pristine = new ItemStack(item);
            int maximum = worn.getMaxDamage();
            helper.assertTrue(maximum > 0, "All garments must remain damageable");
            for (int stage = 1; stage <= 3; stage++) {
                // The smallest damage that reaches this stage is ceil(max*stage/4). For example,
                // max 100 at stage 1 gives 103/4 = 25, so damage 24 must still be stage 0 and
                // damage 25 must be stage 1.
                int boundary = (maximum * stage + 3) / 4;
                worn.setDamageValue(boundary - 1);
                helper.assertTrue(ClothingWear.stage(worn) == stage - 1,
                        "Wear must not change before a durability threshold");
                worn.setDamageValue(boundary);
                helper.assertTrue(ClothingWear.stage(worn) == stage,
                        "Wear changes exactly at a durability threshold");
                helper.assertTrue(ClothingWear.stage(pristine) == 0,
                        "Two stacks of the same item must not share visual wear");
            }
            // max-1 is the last damage before the item breaks and must land on stage 3.
            worn.setDamageValue(maximum - 1);
            helper.assertTrue(ClothingWear.stage(worn) == 3,
                    "Almost-broken clothing uses the final texture");
            // Resetting damage to zero must drop straight back to stage 0 with no leftover state.
            worn.setDamageValue(0);
            helper.assertTrue(ClothingWear.stage(worn) == 0,
                    "Repair immediately restores the new texture");
        }
        helper.assertTrue(ClothingWear.stage(ItemStack.EMPTY) == 0, "Empty render contexts are safe");
        // Stone has max damage 0, which exercises the early return before the division.
        helper.assertTrue(ClothingWear.stage(new ItemStack(Items.STONE)) == 0,
                "Non-damageable stacks cannot divide by zero");
        // Reached only if no assertion above failed.
        helper.succeed();
    }
}
