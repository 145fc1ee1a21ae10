/*
 * A server game test that checks a release build leaves out one group of content while keeping
 * related content in place. The single test reads the live item, entity type and dimension type
 * registries, the server's loaded level keys and the forging recipe lookup. It asserts absence for
 * each excluded name and presence for each retained one, and calls succeed only if no assertion
 * failed first.
 */
package com.example.immortal_cultivation_mod.release;

import com.example.immortal_cultivation_mod.item.ForgingSystem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the template prefix turned off, the structure template is looked up as "fate_test" as
 * written, not with a class-based prefix.
 */
@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class ReleaseVariantGameTests {
    /**
     * Every name checked below lives in this mod's namespace, so lookups go through this helper.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", path);
    }

    @GameTest(template = "fate_test")
    public static void excludedContentIsAbsentFromLiveRegistries(GameTestHelper helper) {
        for (String item : new String[] {"baota", "jin_hulu", "baota_yujian", "jin_hulu_yujian"})
            helper.assertTrue(!BuiltInRegistries.ITEM.containsKey(id(item)), "Excluded item is absent: " + item);
        helper.assertTrue(!BuiltInRegistries.ENTITY_TYPE.containsKey(id("pagoda")), "Excluded entity is absent");
        // The dimension type is looked up through the level's registry access, because dynamic
        // registries are not in BuiltInRegistries.
        helper.assertTrue(!helper.getLevel().registryAccess()
                .registryOrThrow(Registries.DIMENSION_TYPE).containsKey(id("pagoda_interior")),
                "Excluded dimension type is absent");
        // A missing dimension type does not prove no level was loaded, so the server's level keys
        // are also checked.
        helper.assertTrue(helper.getLevel().getServer().levelKeys().stream()
                .noneMatch(key -> key.location().equals(id("pagoda_interior"))), "Excluded dimension is absent");
        for (String recipe : new String[] {"baota", "jin_hulu"})
            helper.assertTrue(ForgingSystem.recipeById(recipe) == null, "Excluded forging recipe is absent: " + recipe);
        // These positive checks catch a removal that reached too far, such as taking out
        // neighbouring weapons or the fire seed entity.
        for (String retained : new String[] {"dao", "black_iron_jian", "flame_vessel", "weapon_shard"})
            helper.assertTrue(BuiltInRegistries.ITEM.containsKey(id(retained)), "Unrelated item remains: " + retained);
        helper.assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("spirit_flame")), "Fire seeds remain registered");
        helper.assertTrue(ForgingSystem.recipeById("black_iron_jian") != null, "Higher weapon forging remains available");
        helper.succeed();
    }
}
