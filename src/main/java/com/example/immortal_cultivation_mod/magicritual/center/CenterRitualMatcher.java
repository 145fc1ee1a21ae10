/*
 * Tests each ritual definition against the world around an activation point, in every orientation
 * the definition allows. It checks that each required block is present and that no extra magic
 * circle block sits inside the pattern's bounding box. Among full matches, only the highest
 * priority and then the largest pattern count. If those leaders name more than one output, the
 * result is ambiguous. When nothing matches, it reports the error positions of the closest
 * attempt. Any unloaded chunk stops the search at once.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Detects the unique Magic Center pattern around an activation point. */
public final class CenterRitualMatcher {
    private CenterRitualMatcher() {
    }

    /**
     * Definitions may come in any order, because matches are sorted here. Failed attempts only
     * feed the diagnostic, which keeps the first orientation with the fewest errors.
     */
    public static Result match(
            ServerLevel level,
            BlockPos origin,
            List<CenterRitualDefinition> definitions
    ) {
        List<Match> matches = new ArrayList<>();
        Diagnostic bestDiagnostic = null;
        for (CenterRitualDefinition definition : definitions) {
            // Up to 4 rotations times 2 mirror states, so a fully flexible definition is tried in
            // 8 orientations.
            int rotations = definition.allowRotations() ? 4 : 1;
            int mirrors = definition.allowMirror() ? 2 : 1;
            for (int mirror = 0; mirror < mirrors; mirror++) {
                for (int rotation = 0; rotation < rotations; rotation++) {
                    Validation validation = validate(
                            level,
                            origin,
                            definition,
                            rotation,
                            mirror == 1
                    );
                    // An unloaded chunk returns at once and discards matches already found,
                    // because a check against missing terrain cannot be trusted.
                    if (validation.unloaded()) {
                        return Result.unloaded(validation.errors());
                    }
                    // A clean validation is a match. Otherwise the error count, which addError
                    // caps at 8, is compared, and only a strictly smaller count replaces the best
                    // diagnostic, so the earliest attempt wins ties.
                    if (validation.errors().isEmpty()) {
                        matches.add(new Match(
                                definition,
                                rotation,
                                mirror == 1,
                                validation.consumedPositions()
                        ));
                    } else if (bestDiagnostic == null
                            || validation.errors().size() < bestDiagnostic.positions().size()) {
                        bestDiagnostic = new Diagnostic(definition, validation.errors());
                    }
                }
            }
        }
        if (matches.isEmpty()) {
            // With no match, the closest attempt's error positions are returned so the caller can
            // mark them, or an empty list if there were no definitions.
            return Result.none(bestDiagnostic == null ? List.of() : bestDiagnostic.positions());
        }
        // Same priority-then-size order as the manager, so the first match decides the winning
        // tier.
        matches.sort(
                Comparator.comparingInt((Match match) -> match.definition().priority()).reversed()
                        .thenComparing(Comparator.comparingInt(
                                (Match match) -> match.definition().pattern().size()
                        ).reversed())
        );
        // Only matches equal to the first in both priority and pattern size compete. Lower tiers
        // cannot cause ambiguity.
        int topPriority = matches.getFirst().definition().priority();
        int topSize = matches.getFirst().definition().pattern().size();
        Map<ResourceLocation, Match> topOutputs = new LinkedHashMap<>();
        for (Match match : matches) {
            if (match.definition().priority() == topPriority
                    && match.definition().pattern().size() == topSize) {
                // Several orientations or definitions with the same output collapse into one
                // entry, keeping the first match, so they do not count as ambiguous.
                topOutputs.putIfAbsent(match.definition().output(), match);
            }
        }
        // Two or more distinct outputs in the top tier give an ambiguous result with no error
        // positions.
        if (topOutputs.size() != 1) {
            return Result.ambiguous();
        }
        return Result.success(topOutputs.values().iterator().next());
    }

    /**
     * Checks one orientation. It returns capped error positions, the absolute positions the
     * pattern occupies, and whether any checked chunk was unloaded.
     */
    private static Validation validate(
            ServerLevel level,
            BlockPos origin,
            CenterRitualDefinition definition,
            int rotation,
            boolean mirrored
    ) {
        Map<BlockPos, CenterRitualDefinition.Requirement> expected = new HashMap<>();
        List<BlockPos> errors = new ArrayList<>();
        boolean unloaded = false;
        for (CenterRitualDefinition.Requirement requirement : definition.pattern()) {
            // Requirements are keyed by transformed offset, so the bounding box scan below skips
            // exactly the slots this orientation fills.
            BlockPos offset = transform(requirement.offset(), rotation, mirrored);
            BlockPos absolute = origin.offset(offset);
            expected.put(offset, requirement);
            // An unloaded position is both recorded as an error and flagged, so the caller can
            // stop and still show where.
            if (!level.hasChunkAt(absolute)) {
                unloaded = true;
                addError(errors, absolute);
                continue;
            }
            if (!matchesRequirement(level.getBlockState(absolute), requirement)) {
                addError(errors, absolute);
            }
        }

        // Every other cell in the pattern's box, which includes the activation point itself, must
        // not hold a magic circle block. A stray circle block inside the shape counts as an error.
        Bounds bounds = Bounds.of(expected.keySet());
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos offset = new BlockPos(x, y, z);
                    if (expected.containsKey(offset)) {
                        continue;
                    }
                    BlockPos absolute = origin.offset(offset);
                    if (!level.hasChunkAt(absolute)) {
                        unloaded = true;
                        addError(errors, absolute);
                        continue;
                    }
                    if (level.getBlockState(absolute).is(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                        addError(errors, absolute);
                    }
                }
            }
        }
        // Absolute pattern positions are built even when errors exist. The caller uses them only
        // for successful matches.
        List<BlockPos> consumed = expected.keySet().stream()
                .map(origin::offset)
                .toList();
        return new Validation(errors, consumed, unloaded);
    }

    private static boolean matchesRequirement(
            BlockState state,
            CenterRitualDefinition.Requirement requirement
    ) {
        // The block is compared by registry id, so a requirement naming an unregistered or
        // misspelled block never matches.
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!requirement.block().equals(blockId)) {
            return false;
        }
        for (Map.Entry<String, String> expected : requirement.properties().entrySet()) {
            // Properties are looked up by name. A listed property the block does not have fails
            // the requirement, and properties the JSON does not list are not checked.
            Property<?> property = state.getProperties().stream()
                    .filter(candidate -> candidate.getName().equals(expected.getKey()))
                    .findFirst()
                    .orElse(null);
            if (property == null || !expected.getValue().equals(propertyValue(state, property))) {
                return false;
            }
        }
        return true;
    }

    private static <T extends Comparable<T>> String propertyValue(
            BlockState state,
            Property<T> property
    ) {
        // The value's serialized name is used, for example north for a facing property, which is
        // the form datapack JSON writes.
        return property.getName(state.getValue(property));
    }

    /**
     * Mirroring negates x before rotating a quarter turn per step around the y axis. Example:
     * (1,0,2) at rotation 1 gives (-2,0,1), and mirrored it gives (-2,0,-1).
     */
    private static BlockPos transform(BlockPos offset, int rotation, boolean mirrored) {
        int x = mirrored ? -offset.getX() : offset.getX();
        int z = offset.getZ();
        return switch (rotation & 3) {
            case 1 -> new BlockPos(-z, offset.getY(), x);
            case 2 -> new BlockPos(-x, offset.getY(), -z);
            case 3 -> new BlockPos(z, offset.getY(), -x);
            default -> new BlockPos(x, offset.getY(), z);
        };
    }

    private static void addError(List<BlockPos> errors, BlockPos pos) {
        // At most 8 distinct positions are kept, which bounds the error particles. immutable()
        // guards against a mutable position being changed later.
        if (errors.size() < 8 && !errors.contains(pos)) {
            errors.add(pos.immutable());
        }
    }

    public enum Status { SUCCESS, NONE, AMBIGUOUS, UNLOADED }

    /**
     * match is set only for SUCCESS. errorPositions can be non-empty only for NONE and UNLOADED.
     */
    public record Result(Status status, Match match, List<BlockPos> errorPositions) {
        private static Result success(Match match) {
            return new Result(Status.SUCCESS, match, List.of());
        }

        private static Result none(List<BlockPos> errors) {
            return new Result(Status.NONE, null, List.copyOf(errors));
        }

        private static Result ambiguous() {
            return new Result(Status.AMBIGUOUS, null, List.of());
        }

        private static Result unloaded(List<BlockPos> errors) {
            return new Result(Status.UNLOADED, null, List.copyOf(errors));
        }
    }

    /**
     * rotation and mirrored record the orientation that matched. consumedPositions are the
     * absolute positions of the pattern's blocks.
     */
    public record Match(
            CenterRitualDefinition definition,
            int rotation,
            boolean mirrored,
            List<BlockPos> consumedPositions
    ) {
    }

    private record Validation(
            List<BlockPos> errors,
            List<BlockPos> consumedPositions,
            boolean unloaded
    ) {
    }

    /**
     * The definition is kept with the errors, but only the positions are read when building a NONE
     * result.
     */
    private record Diagnostic(CenterRitualDefinition definition, List<BlockPos> positions) {
    }

    private record Bounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        /**
         * Starts from the extreme int values. An empty set would leave min above max, so the scan
         * loops would not run.
         */
        private static Bounds of(Set<BlockPos> positions) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : positions) {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            return new Bounds(minX, maxX, minY, maxY, minZ, maxZ);
        }
    }
}
