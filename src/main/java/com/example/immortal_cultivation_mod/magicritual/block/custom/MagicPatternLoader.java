/*
 * Turns a pattern resource into a plain array of coordinate rows. A missing resource or any parse
 * failure is logged and becomes an empty array, so callers never see an exception.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Reads a formation particle pattern: a JSON object whose "points" array holds [x, y, z] offsets
 * from the center. A missing or broken file gives an empty pattern.
 */
public final class MagicPatternLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private MagicPatternLoader() {
    }

    public static double[][] load(ResourceManager manager, ResourceLocation location) {
        Optional<Resource> resource = manager.getResource(location);
        if (resource.isEmpty()) {
            LOGGER.warn("Missing formation pattern {}", location);
            // Zero rows rather than null, so callers can loop over the result unchanged.
            return new double[0][];
        }
        try (Reader reader = resource.get().openAsReader()) {
            // Throws when the root is not an object. A missing "points" key returns null and fails
            // at size(). Both cases land in the catch below.
            JsonArray points = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("points");
            double[][] result = new double[points.size()][];
            for (int i = 0; i < points.size(); i++) {
                JsonArray point = points.get(i).getAsJsonArray();
                // Each row is sized by its own JSON array, so [[0,1,0],[1.5,1,0]] gives two rows
                // of three doubles.
                result[i] = new double[point.size()];
                int axis = 0;
                for (JsonElement value : point) result[i][axis++] = value.getAsDouble();
            }
            return result;
        } catch (Exception exception) {
            // Any failure discards the rows read so far and logs only the exception message.
            LOGGER.error("Invalid formation pattern {}: {}", location, exception.getMessage());
            return new double[0][];
        }
    }
}
