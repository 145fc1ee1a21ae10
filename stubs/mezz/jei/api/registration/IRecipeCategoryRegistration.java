// Stand-in for JEI's IRecipeCategoryRegistration: only what this project calls, with plain behaviour.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.IRecipeCategory;

public class IRecipeCategoryRegistration {
    private final IJeiHelpers jeiHelpers = new IJeiHelpers();
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public IJeiHelpers getJeiHelpers() { return jeiHelpers; }
    public void addRecipeCategories(IRecipeCategory<?>... added) { categories.addAll(Arrays.asList(added)); }
    public List<IRecipeCategory<?>> getCategories() { return categories; }
}
