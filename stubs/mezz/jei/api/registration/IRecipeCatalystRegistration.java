// Stand-in for JEI's IRecipeCatalystRegistration: only what this project calls, with plain behaviour.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.level.ItemLike;

public class IRecipeCatalystRegistration {
    private final Map<RecipeType<?>, List<ItemLike>> catalysts = new LinkedHashMap<>();
    public void addRecipeCatalysts(RecipeType<?> recipeType, ItemLike... added) { catalysts.computeIfAbsent(recipeType, k -> new ArrayList<>()).addAll(Arrays.asList(added)); }
    public List<ItemLike> getCatalysts(RecipeType<?> recipeType) { return catalysts.getOrDefault(recipeType, List.of()); }
}
