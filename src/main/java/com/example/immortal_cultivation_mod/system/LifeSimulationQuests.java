/*
 * Loads quest definitions from JSON resources under life_simulation/quests and picks one for a
 * life simulation tag by weighted random choice. A file holds either a single quest object or a
 * "quests" array. Each quest is parsed into an immutable Definition whose nodes are keyed by id,
 * and its choices keep conditions and effects as raw strings. select and find both reload and
 * reparse every file on each call. A quest is eligible when the tag's realm is in range, its
 * QuestProgress entry is not Completed, and each condition passes
 * LifeSimulationSystem.matchesCondition.
 */
package com.example.immortal_cultivation_mod.system;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;

public final class LifeSimulationQuests {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Resource folder searched, relative to each namespace, for quest files.
     */
    private static final String DIRECTORY = "life_simulation/quests";

    private LifeSimulationQuests() {}

    public enum Pool {
        EXPLORE("explore"),
        SECT("sect"),
        LOCATION("location");

        private final String id;

        Pool(String id) {
            this.id = id;
        }

        /**
         * Matches ids case-insensitively and throws for an unknown id. Inside load, that exception
         * drops the rest of the file being read.
         */
        static Pool fromId(String id) {
            for (Pool value : values()) {
                if (value.id.equalsIgnoreCase(id)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown quest pool: " + id);
        }
    }

    public record Definition(ResourceLocation id, Pool pool, int minimumRealm, int maximumRealm, int weight,
                             List<String> conditions, String startNode, Map<String, Node> nodes) {
        /**
         * The realm bounds are inclusive. Conditions are checked only after the realm and
         * completion tests pass.
         */
        private boolean matches(CompoundTag life) {
            int realm = life.getInt("Realm");
            if (realm < minimumRealm || realm > maximumRealm) {
                return false;
            }
            // Progress is keyed by the full quest id string. A missing entry gives an empty tag,
            // so Completed reads false and the quest stays eligible.
            CompoundTag progress = life.getCompound("QuestProgress").getCompound(id.toString());
            if (progress.getBoolean("Completed")) {
                return false;
            }
            for (String condition : conditions) {
                if (!LifeSimulationSystem.matchesCondition(life, condition)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * parse rejects any quest whose start node is missing, so this lookup finds a node for
         * parsed definitions.
         */
        public Node start() {
            return nodes.get(startNode);
        }

        /**
         * Returns null for an id that is not among the quest's nodes.
         */
        public Node node(String nodeId) {
            return nodes.get(nodeId);
        }
    }

    /**
     * Filters by pool and eligibility, then picks with a weighted roll. Returns null when nothing
     * is eligible.
     */
    public static Definition select(ResourceManager resources, Pool pool, CompoundTag life,
                                    RandomSource random, String previousQuest) {
        List<Definition> eligible = load(resources).stream()
                .filter(definition -> definition.pool() == pool)
                .filter(definition -> definition.matches(life))
                .toList();
        // Avoid repeating the previous quest when an alternative exists.
        if (eligible.size() > 1 && previousQuest != null && !previousQuest.isBlank()) {
            List<Definition> withoutRepeat = eligible.stream()
                    .filter(definition -> !definition.id().toString().equals(previousQuest))
                    .toList();
            if (!withoutRepeat.isEmpty()) {
                eligible = withoutRepeat;
            }
        }
        // parse clamps every weight to at least 1, so a non-empty list always has a positive
        // total.
        int totalWeight = eligible.stream().mapToInt(Definition::weight).sum();
        if (eligible.isEmpty() || totalWeight <= 0) {
            return null;
        }
        // Picks by cumulative weight. With weights 2 and 3 the total is 5: rolls 0–1 pick the
        // first, and rolls 2–4 pick the second. For example, roll 3 becomes 3 − 2 = 1, then 1 − 3
        // = −2, so the second is chosen.
        int roll = random.nextInt(totalWeight);
        for (Definition definition : eligible) {
            roll -= definition.weight();
            if (roll < 0) {
                return definition;
            }
        }
        return eligible.getLast();
    }

    /**
     * Compares the full id string exactly. If ids repeat, the first in sorted order wins. A null
     * or blank id returns null without loading.
     */
    public static Definition find(ResourceManager resources, String questId) {
        if (questId == null || questId.isBlank()) {
            return null;
        }
        return load(resources).stream()
                .filter(definition -> definition.id().toString().equals(questId))
                .findFirst()
                .orElse(null);
    }

    private static List<Definition> load(ResourceManager resources) {
        List<Definition> result = new ArrayList<>();
        // Only paths ending in ".json" are read.
        Map<ResourceLocation, Resource> files = resources.listResources(DIRECTORY,
                id -> id.getPath().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> entry : files.entrySet()) {
            // Errors are caught per file. Quests from the same file added before the failure stay
            // in the result, and later files still load.
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray quests = root.getAsJsonArray("quests");
                if (quests == null) {
                    result.add(parse(entry.getKey(), root));
                    continue;
                }
                for (JsonElement element : quests) {
                    result.add(parse(entry.getKey(), element.getAsJsonObject()));
                }
            } catch (Exception exception) {
                LOGGER.error("Unable to load life simulation quests from {}", entry.getKey(), exception);
            }
        }
        // Sorting by id fixes the order the weighted roll walks, whatever order listResources
        // returns.
        result.sort(Comparator.comparing(definition -> definition.id().toString()));
        return result;
    }

    private static Definition parse(ResourceLocation resourceId, JsonObject json) {
        // Without an "id", the quest takes the file's resource location. Several id-less quests in
        // one array would share it.
        ResourceLocation id = ResourceLocation.parse(GsonHelper.getAsString(json, "id", resourceId.toString()));
        Pool pool = Pool.fromId(GsonHelper.getAsString(json, "pool"));
        // Clamps keep minimum_realm at least 0, maximum_realm at least the minimum, and weight at
        // least 1. For example, minimum 8 with maximum 5 becomes 8 to 8, and weight 0 becomes 1.
        int minimumRealm = Math.max(0, GsonHelper.getAsInt(json, "minimum_realm", 0));
        int maximumRealm = Math.max(minimumRealm, GsonHelper.getAsInt(json, "maximum_realm", 27));
        int weight = Math.max(1, GsonHelper.getAsInt(json, "weight", 1));
        List<String> conditions = strings(json.getAsJsonArray("conditions"));

        Map<String, Node> nodes = new LinkedHashMap<>();
        JsonArray nodeArray = json.getAsJsonArray("nodes");
        if (nodeArray != null) {
            for (JsonElement element : nodeArray) {
                Node node = parseNode(element.getAsJsonObject());
                // put returns the earlier node for a repeated id, which rejects the whole quest.
                if (nodes.put(node.id(), node) != null) {
                    throw new IllegalArgumentException("Duplicate node " + node.id() + " in quest " + id);
                }
            }
        }
        String startNode = GsonHelper.getAsString(json, "start_node", "start");
        // With no "nodes" array, the quest becomes a single node named by start_node, built from
        // top-level text_key and choices.
        if (nodes.isEmpty()) {
            String textKey = GsonHelper.getAsString(json, "text_key",
                    "life.immortal_cultivation_mod.quest.unknown");
            nodes.put(startNode, new Node(startNode, textKey, parseChoices(json.getAsJsonArray("choices"))));
        }
        // A nodes array that lacks the start node id is an error.
        if (!nodes.containsKey(startNode)) {
            throw new IllegalArgumentException("Missing start node " + startNode + " in quest " + id);
        }
        return new Definition(id, pool, minimumRealm, maximumRealm, weight, List.copyOf(conditions),
                startNode, Map.copyOf(nodes));
    }

    /**
     * A node's "id" is required. A missing text_key falls back to the unknown-quest key.
     */
    private static Node parseNode(JsonObject json) {
        String id = GsonHelper.getAsString(json, "id");
        return new Node(id,
                GsonHelper.getAsString(json, "text_key", "life.immortal_cultivation_mod.quest.unknown"),
                parseChoices(json.getAsJsonArray("choices")));
    }

    /**
     * Each choice needs an "id". A missing next_node becomes an empty string, and missing
     * conditions or effects become empty lists.
     */
    private static List<Choice> parseChoices(JsonArray choiceArray) {
        if (choiceArray == null) {
            return List.of();
        }
        List<Choice> choices = new ArrayList<>();
        for (JsonElement element : choiceArray) {
            JsonObject choice = element.getAsJsonObject();
            choices.add(new Choice(
                    GsonHelper.getAsString(choice, "id"),
                    GsonHelper.getAsString(choice, "text_key", "life.immortal_cultivation_mod.choice.unknown"),
                    GsonHelper.getAsString(choice, "result_key", "life.immortal_cultivation_mod.result.unknown"),
                    GsonHelper.getAsString(choice, "next_node", ""),
                    strings(choice.getAsJsonArray("conditions")),
                    strings(choice.getAsJsonArray("effects"))));
        }
        return List.copyOf(choices);
    }

    /**
     * getAsString throws on objects or arrays, which fails the whole file inside load.
     */
    private static List<String> strings(JsonArray array) {
        if (array == null) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (JsonElement element : array) {
            result.add(element.getAsString());
        }
        return List.copyOf(result);
    }

    public record Node(String id, String textKey, List<Choice> choices) {}

    public record Choice(String id, String textKey, String resultKey, String nextNode,
                         List<String> conditions, List<String> effects) {
        /**
         * All conditions must pass, so a choice with no conditions is always available.
         */
        public boolean available(CompoundTag life) {
            for (String condition : conditions) {
                if (!LifeSimulationSystem.matchesCondition(life, condition)) {
                    return false;
                }
            }
            return true;
        }
    }
}
