// Stand-in for JEI's RecipeType: only what this project calls, with plain behaviour.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

/**
 * Without equals or hashCode, keys match by identity; JEI compares uid and class.
 */
public final class RecipeType<T> {
    private final ResourceLocation uid;
    private final Class<? extends T> recipeClass;
    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) { this.uid = uid; this.recipeClass = recipeClass; }
    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) { return new RecipeType<>(ResourceLocation.fromNamespaceAndPath(namespace, path), recipeClass); }
    public ResourceLocation getUid() { return uid; }
}
