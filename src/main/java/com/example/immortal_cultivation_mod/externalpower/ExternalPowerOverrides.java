/*
 * Keeps hand-written per-damage-type tier overrides, read from a JSON object in the config
 * directory, in a static map that get() reads. reload polls at most every five seconds unless
 * forced, writes an empty object when the file is missing, and skips re-parsing while the
 * modification time is unchanged. parse checks every entry through tier() and builds a complete
 * map before anything is assigned to entries. Any exception is logged instead.
 */
package com.example.immortal_cultivation_mod.externalpower;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/** Optional hand-written tier overrides. A malformed reload leaves the previous valid map active. */
public final class ExternalPowerOverrides {
    /**
     * penetrationTier is null when the JSON entry omits it.
     */
    public record Override(int powerTier, Integer penetrationTier) {}

    private static Map<ResourceLocation, Override> entries = Map.of();
    /**
     * System.nanoTime of the last poll; MIN_VALUE means never polled.
     */
    private static long checkedAt = Long.MIN_VALUE;
    /**
     * Modification time in milliseconds of the last file attempted; MIN_VALUE forces the next
     * read.
     */
    private static long modified = Long.MIN_VALUE;

    public static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("external_power_overrides.json");
    }

    /**
     * Throws if the root is not an object, has more than 4096 keys, contains an unparsable id or
     * non-object value, or has a bad tier.
     */
    public static Map<ResourceLocation, Override> parse(Reader reader) {
        HashMap<ResourceLocation, Override> result = new HashMap<>();
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        if (root.size() > 4096) throw new IllegalArgumentException("Too many override entries (maximum 4096)");
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            ResourceLocation id = ResourceLocation.parse(entry.getKey());
            JsonObject value = entry.getValue().getAsJsonObject();
            int power = tier(value.get("powerTier"));
            Integer penetration = value.has("penetrationTier") ? tier(value.get("penetrationTier")) : null;
            result.put(id, new Override(power, penetration));
        }
        return Map.copyOf(result);
    }

    /**
     * Accepts whole numbers written as decimals, such as 3.0, but rejects 2.5, 129, negatives,
     * non-finite values and quoted strings.
     */
    private static int tier(JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException("Tier must be an integer");
        double number = value.getAsDouble();
        if (!Double.isFinite(number) || number < 0 || number > 128
                || number != Math.rint(number)) throw new IllegalArgumentException("Tier must be an integer from 0 to 128");
        return (int) number;
    }

    public static void reload(boolean force) {
        long now = System.nanoTime();
        if (!force && checkedAt != Long.MIN_VALUE && now - checkedAt < 5_000_000_000L) return;
        // Set before any I/O, so a failing read is also throttled to one attempt per five seconds.
        checkedAt = now;
        try {
            Path path = path();
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                Files.writeString(path, "{}\n", StandardCharsets.UTF_8);
            }
            long stamp = Files.getLastModifiedTime(path).toMillis();
            if (!force && stamp == modified) return;
            // Recorded before size checking and parsing, so a broken file is not parsed again
            // until its timestamp changes or a forced reload occurs.
            modified = stamp;
            if (Files.size(path) > 1024 * 1024) throw new IllegalArgumentException("Override file exceeds 1 MiB");
            try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                entries = parse(reader);
            }
        } catch (Exception error) {
            ExternalPowerSystem.LOG.warn("External power overrides unchanged: {}", error.toString());
        }
    }

    public static Override get(ResourceLocation type) { return entries.get(type); }
    /**
     * Resetting both timestamps makes the next reload read the file regardless of throttle or
     * timestamp.
     */
    public static void clear() { entries = Map.of(); modified = Long.MIN_VALUE; checkedAt = Long.MIN_VALUE; }
}
