/*
 * Registers a JEI "forging" category with one display recipe for each of this mod's
 * ForgingYujianItem items that has a forging recipe, and uses three furnace blocks as catalysts.
 * The recipes are built once, when JEI asks for them, by walking the item registry.
 */
package com.example.immortal_cultivation_mod.compat.jei;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyForgeRecipes;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.ForgingYujianItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

@JeiPlugin
public final class ForgingJeiPlugin implements IModPlugin {
    /**
     * Recipe type shared with ForgingRecipeCategory, which links its category to these recipes.
     */
    public static final RecipeType<ForgingJeiRecipe> FORGING =
            RecipeType.create("immortal_cultivation_mod", "forging", ForgingJeiRecipe.class);

    private static final ResourceLocation PLUGIN_ID =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "forging_jei");

    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_ID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new ForgingRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addRecipes(FORGING, collectRecipes());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalysts(
                FORGING,
                ModBlocks.CU_TIE_XIAODING.get(),
                ModBlocks.QINGTONG_YINHUO_DING.get(),
                ModBlocks.CHI_JIN_SANYANG_DING.get()
        );
    }

    /**
     * Keeps only items in this mod's namespace that are ForgingYujianItem. It skips those without
     * a recipe or whose result is air, then sorts by id string so the JEI order is stable. The
     * returned list is unmodifiable.
     */
    private static List<ForgingJeiRecipe> collectRecipes() {
        List<ForgingJeiRecipe> recipes = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
            if (!itemId.getNamespace().equals("immortal_cultivation_mod") || !(item instanceof ForgingYujianItem)) {
                continue;
            }

            ItemStack jadeSlip = new ItemStack(item);
            // The recipe is looked up from a fresh one-item stack of the jade slip.
            ForgingSystem.ForgingRecipe forgingRecipe = ForgingSystem.recipe(jadeSlip);
            if (forgingRecipe == null) {
                continue;
            }

            ItemLike resultItem = ForgingSystem.resultItem(forgingRecipe);
            if (resultItem.asItem() == Items.AIR) {
                continue;
            }

            // Recipe id "x" becomes immortal_cultivation_mod:forging/x.
            ResourceLocation recipeId = ResourceLocation.fromNamespaceAndPath(
                    "immortal_cultivation_mod",
                    "forging/" + forgingRecipe.id()
            );
            // For pill recipes the shown result is a pill built by brewing the formula named by
            // the recipe id minus its first eight characters, with that formula's required inputs.
            // Other recipes show a plain stack of the result item.
            recipes.add(new ForgingJeiRecipe(
                    recipeId,
                    jadeSlip,
                    forgingRecipe,
                    AlchemyForgeRecipes.isPill(forgingRecipe.id())
                            ? PillData.create(AlchemyChemistry.brew(AlchemyChemistry.formula(forgingRecipe.id().substring(8)), AlchemyChemistry.formula(forgingRecipe.id().substring(8)).required()))
                            : new ItemStack(resultItem)
            ));
        }

        recipes.sort(Comparator.comparing(recipe -> recipe.id().toString()));
        return List.copyOf(recipes);
    }
}
