/*
 * A fixed catalog of NPC skins, each pairing a texture id with a gender tag and grouped into
 * mortal, cultivator and named lists. The static block joins the three lists into one list and an
 * id lookup map. Lookups check membership before building a texture path, so an unknown id yields
 * null.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public final class NpcSkinCatalog {
    public static final String MALE = "male";
    public static final String FEMALE = "female";

    public static final List<Skin> MORTAL_SKINS = List.of(
            new Skin("fanren_npc", MALE),
            new Skin("fanren2", MALE)
    );

    public static final List<Skin> CULTIVATOR_SKINS = List.of(
            new Skin("zhuji1", FEMALE),
            new Skin("zhuji2", FEMALE),
            new Skin("zhuji3", MALE),
            new Skin("zhuji4", FEMALE),
            new Skin("jindan1", MALE),
            new Skin("jindan2", MALE),
            new Skin("jindan3", FEMALE),
            new Skin("jindan4", FEMALE),
            new Skin("ink_robed_cultivator", MALE),
            new Skin("rose_robed_cultivator", FEMALE),
            new Skin("scarlet_robed_cultivator", FEMALE),
            new Skin("wine_robed_cultivator", FEMALE),
            new Skin("violet_robed_cultivator", MALE),
            new Skin("frost_robed_cultivator", MALE)
    );

    public static final List<Skin> NAMED_SKINS = List.of(
            new Skin("hotelkeeper", MALE)
    );

    public static final List<Skin> ALL_SKINS;

    /**
     * The map is keyed by texture id; if two skins shared an id, the later one would replace the
     * earlier.
     */
    private static final Map<String, Skin> BY_ID;

    static {
        List<Skin> skins = new ArrayList<>();
        skins.addAll(MORTAL_SKINS);
        skins.addAll(CULTIVATOR_SKINS);
        skins.addAll(NAMED_SKINS);
        // The combined list holds 17 skins in mortal, cultivator, named order: 2 + 14 + 1.
        ALL_SKINS = List.copyOf(skins);

        Map<String, Skin> byId = new LinkedHashMap<>();
        for (Skin skin : ALL_SKINS) {
            byId.put(skin.texture(), skin);
        }
        BY_ID = Map.copyOf(byId);
    }

    private NpcSkinCatalog() {
    }

    public static boolean contains(String skinId) {
        // The null check is needed because maps made by Map.copyOf throw NullPointerException on
        // containsKey(null).
        return skinId != null && BY_ID.containsKey(skinId);
    }

    public static String randomSkinId(RandomSource random) {
        // The choice is uniform over all 17 skins, mortal and named skins included, whatever the
        // NPC type.
        return ALL_SKINS.get(random.nextInt(ALL_SKINS.size())).texture();
    }

    public static ResourceLocation texture(String skinId) {
        // Unknown or null ids return null, so callers must handle a missing texture; a valid id
        // such as zhuji1 maps to textures/entity/zhuji1.png in the mod namespace.
        if (!contains(skinId)) return null;
        return ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
                "textures/entity/" + skinId + ".png");
    }

    public record Skin(String texture, String gender) {
    }
}
