package com.example.immortal_cultivation_mod.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.ModTestSupport;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A jade slip names its recipe; the right fire at the recipe's heat makes the mold, tempering the weapon. */
class ForgingSystemTest {
    @BeforeAll
    static void start() throws Exception {
        ModTestSupport.start();
    }

    @Test
    void slipRecipeForgedAtItsHeatWithItsFireTempersIntoItsWeapon() {
        // The recipe comes from the slip item itself, not from an id.
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(new ItemStack(ModItems.DAO_YUJIAN.get()));
        assertEquals("dao", recipe.id());
        List<ItemStack> inputs = materials(recipe);
        assertTrue(ForgingSystem.hasRequiredMaterials(recipe, inputs));
        assertTrue(ForgingSystem.canUseFire(recipe, "normal_fire", inputs));

        // The heat given here is stored as the weapon's target_temp.
        ItemStack mold = ForgingSystem.createMold(recipe, inputs, 3_500, "normal_fire");
        assertTrue(mold.is(ModItems.WEAPON_MOLD.get()));
        ItemStack weapon = ForgingSystem.temper(mold);
        assertTrue(weapon.is(ModItems.DAO.get()));
        assertTrue(ForgingSystem.isForgedWeapon(weapon));
        assertEquals(3_500, ForgingSystem.forgedStat(weapon, "target_temp"));
        // Full purity at exactly the target heat is perfect quality.
        assertEquals(100, ForgingSystem.forgedStat(weapon, "quality"));
    }

    @Test
    void weakFireIsRefusedAndHeatBelowTheRecipesCostsQuality() {
        // The dragon flame seed needs true fire reaching 8500 degrees.
        ForgingSystem.ForgingRecipe seed = ForgingSystem.recipe(new ItemStack(ModItems.DRAGON_FLAME_SEED_YUJIAN.get()));
        assertFalse(ForgingSystem.canUseFire(seed, "ling_fire"), "spirit fire is below true fire");
        assertFalse(ForgingSystem.canUseFire(seed, "crimson_fire"), "a catalog flame whose ceiling (5000) is below 8500");
        assertTrue(ForgingSystem.canUseFire(seed, "zhen_fire"));

        ForgingSystem.ForgingRecipe dao = ForgingSystem.recipeById("dao");
        List<ItemStack> inputs = materials(dao);
        // Without the spirit stones the batch lacks materials.
        assertFalse(ForgingSystem.hasRequiredMaterials(dao, inputs.subList(0, inputs.size() - 1)));
        // 2800 is 20% below 3500: 2 points per percent off leaves quality 60 at full purity.
        ItemStack cold = ForgingSystem.temper(ForgingSystem.createMold(dao, inputs, 2_800, "normal_fire"));
        assertEquals(60, ForgingSystem.forgedStat(cold, "quality"));
        // Quality 60 falls in the band named "common".
        assertEquals("common", ForgingSystem.qualityName(ForgingSystem.forgedStat(cold, "quality")));
    }

    /** Each required unit at purity 100 in its own forge slot, then the spirit stones. */
    private static List<ItemStack> materials(ForgingSystem.ForgingRecipe recipe) {
        List<ItemStack> result = new ArrayList<>();
        // Unlike ForgeSlipTest, every unit gets its own stack, so hasRequiredMaterials must count
        // across stacks.
        recipe.required().forEach((item, count) -> {
            for (int i = 0; i < count; i++) {
                ItemStack stack = new ItemStack(item);
                CompoundTag purity = new CompoundTag();
                purity.putInt("immortal_cultivation_mod.purity", 100);
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of(purity));
                result.add(stack);
            }
        });
        // The stones are one stack at the end, so dropping the last element drops exactly the
        // stones.
        result.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(),
                recipe.spiritStoneCount()));
        return result;
    }
}
