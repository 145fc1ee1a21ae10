/*
 * Reads every JSON file under center_rituals in the loaded datapacks during a resource reload and
 * turns each into a CenterRitualDefinition. Parsing runs on the background executor. The finished
 * list is published on the game executor after the reload barrier, replacing the previous list in
 * one assignment. A file that fails any check is logged and left out, and the other files still
 * load. The published list is sorted, so callers such as the matcher see the highest priority and
 * the largest patterns first.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Loads Magic Center ritual patterns from datapacks. */
public final class CenterRitualManager implements PreparableReloadListener {
    /**
     * Shared instance; the private constructor keeps this the only one, so registration and
     * lookups use the same list.
     */
    public static final CenterRitualManager INSTANCE = new CenterRitualManager();

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private static final String DIRECTORY = "center_rituals";

    /**
     * Volatile because the game thread replaces the list while other code reads it. Readers get
     * either the old or the new list whole, never a partly built one.
     */
    private volatile List<CenterRitualDefinition> definitions = List.of();

    private CenterRitualManager() {
    }

    public List<CenterRitualDefinition> definitions() {
        return definitions;
    }

    @Override
    public CompletableFuture<Void> reload(
            PreparationBarrier barrier,
            ResourceManager manager,
            ProfilerFiller preparationProfiler,
            ProfilerFiller reloadProfiler,
            Executor backgroundExecutor,
            Executor gameExecutor
    ) {
        // Parsing happens off-thread, barrier::wait holds the result until every listener has
        // prepared, and only then is the field swapped on the game executor.
        return CompletableFuture.supplyAsync(() -> loadDefinitions(manager), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(loaded -> definitions = loaded, gameExecutor);
    }

    private static List<CenterRitualDefinition> loadDefinitions(ResourceManager manager) {
        List<CenterRitualDefinition> loaded = new ArrayList<>();
        // Keys are full resource paths such as center_rituals/fire.json, which definitionId later
        // trims.
        Map<ResourceLocation, Resource> resources = manager.listResources(
                DIRECTORY,
                id -> id.getPath().endsWith(".json")
        );
        for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
            try (InputStreamReader reader = new InputStreamReader(
                    entry.getValue().open(),
                    StandardCharsets.UTF_8
            )) {
                CenterRitualDefinition definition = parseDefinition(
                        entry.getKey(),
                        JsonParser.parseReader(reader).getAsJsonObject()
                );
                loaded.add(definition);
            } catch (Exception exception) {
                LOGGER.error("Disabling invalid Magic Center ritual {}: {}",
                        entry.getKey(), exception.getMessage());
            }
        }
        // Order is priority descending, then pattern size descending, then id text ascending, so
        // ties between equal patterns still sort the same way on every reload.
        loaded.sort(
                Comparator.comparingInt(CenterRitualDefinition::priority).reversed()
                        .thenComparing(Comparator.comparingInt(
                                (CenterRitualDefinition definition) -> definition.pattern().size()
                        ).reversed())
                        .thenComparing(definition -> definition.id().toString())
        );
        LOGGER.info("Loaded {} Magic Center ritual definitions", loaded.size());
        // The published list is unmodifiable, so callers cannot change the shared definitions.
        return List.copyOf(loaded);
    }

    private static CenterRitualDefinition parseDefinition(
            ResourceLocation resourceId,
            JsonObject root
    ) {
        ResourceLocation ritualId = definitionId(resourceId);
        ResourceLocation output = requiredId(root, "output");
        // The output must be a registered center type, and BLANK is rejected even though it is
        // registered.
        if (!MagicCenterTypeRegistry.contains(output) || MagicCenterTypeRegistry.BLANK.equals(output)) {
            throw new IllegalArgumentException("Unknown or invalid output center type " + output);
        }

        // Defaults: priority 0, rotations allowed unless allow_rotations is false, and mirroring
        // off unless allow_mirror is true.
        int priority = root.has("priority") ? root.get("priority").getAsInt() : 0;
        boolean rotations = !root.has("allow_rotations")
                || root.get("allow_rotations").getAsBoolean();
        boolean mirror = root.has("allow_mirror") && root.get("allow_mirror").getAsBoolean();
        // getAsJsonArray gives null when the key is absent, which is why null is checked with the
        // empty case. A non-array value throws and is caught by the caller.
        JsonArray patternJson = root.getAsJsonArray("pattern");
        if (patternJson == null || patternJson.isEmpty()) {
            throw new IllegalArgumentException("Pattern must contain at least one block");
        }

        List<CenterRitualDefinition.Requirement> pattern = new ArrayList<>();
        for (JsonElement element : patternJson) {
            JsonObject requirement = element.getAsJsonObject();
            // A missing x, y or z makes get return null, and the call then throws, which rejects
            // the file.
            BlockPos offset = new BlockPos(
                    requirement.get("x").getAsInt(),
                    requirement.get("y").getAsInt(),
                    requirement.get("z").getAsInt()
            );
            ResourceLocation block = requiredId(requirement, "block");
            Map<String, String> properties = new LinkedHashMap<>();
            if (requirement.has("properties")) {
                for (Map.Entry<String, com.google.gson.JsonElement> property
                        : requirement.getAsJsonObject("properties").entrySet()) {
                    // Property values are kept as strings and later compared with the block
                    // state's serialized value names, so a JSON number or boolean here becomes its
                    // string form.
                    properties.put(property.getKey(), property.getValue().getAsString());
                }
            }
            pattern.add(new CenterRitualDefinition.Requirement(offset, block, properties));
        }
        // Two requirements at the same offset would compete for one block, so any repeated offset
        // rejects the pattern.
        long uniqueOffsets = pattern.stream()
                .map(CenterRitualDefinition.Requirement::offset)
                .distinct()
                .count();
        if (uniqueOffsets != pattern.size()) {
            throw new IllegalArgumentException("Pattern contains duplicate offsets");
        }
        return new CenterRitualDefinition(
                ritualId,
                output,
                priority,
                rotations,
                mirror,
                pattern
        );
    }

    private static ResourceLocation definitionId(ResourceLocation resourceId) {
        String path = resourceId.getPath();
        // Removes the directory prefix with its slash and the .json suffix. Example:
        // center_rituals/fire.json has length 24, so substring(15, 19) gives fire, and the
        // namespace is kept.
        path = path.substring(DIRECTORY.length() + 1, path.length() - ".json".length());
        return ResourceLocation.fromNamespaceAndPath(resourceId.getNamespace(), path);
    }

    private static ResourceLocation requiredId(JsonObject root, String key) {
        if (!root.has(key)) {
            throw new IllegalArgumentException("Missing " + key);
        }
        // tryParse returns null rather than throwing on bad syntax, so the null check turns that
        // into a rejection with the key named.
        ResourceLocation id = ResourceLocation.tryParse(root.get(key).getAsString());
        if (id == null) {
            throw new IllegalArgumentException("Invalid resource location for " + key);
        }
        return id;
    }
}
