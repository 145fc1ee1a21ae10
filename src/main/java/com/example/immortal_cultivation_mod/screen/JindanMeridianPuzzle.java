/*
 * Builds and tracks a seeded hexagonal pipe-rotation puzzle of 37 tiles within radius 3 around a
 * fixed core tile at index 0. Generation first links every tile inward to the core in a random
 * spanning tree, then adds a few same-ring loop edges, marks some non-adjacent outer tiles as
 * linked, and finally scrambles rotations with recorded random turns. Each tile's openings are a
 * 6-bit mask turned by its entry in the rotations array, and the leak, integrity, connection and
 * solved checks all read that array. Linked tiles turn their neighbours too, so scrambling, player
 * turns and the solution replay all go through applyMove.
 */
package com.example.immortal_cultivation_mod.screen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class JindanMeridianPuzzle {
    static final int RADIUS = 3;
    /**
     * Rings 0 to 3 around the core hold 1 + 6 + 12 + 18 = 37 tiles, and buildCoordinates checks
     * this count.
     */
    static final int TILE_COUNT = 37;
    static final int DIRECTION_COUNT = 6;

    /**
     * Axial (q, r) offsets ordered so that direction d + 1 is the next side around the hex and d +
     * 3 is the opposite side; bit d of a mask is an opening toward DIRECTIONS[d].
     */
    private static final int[][] DIRECTIONS = {
            {1, 0}, {0, 1}, {-1, 1},
            {-1, 0}, {0, -1}, {1, -1}
    };

    /**
     * Ordered by ring and then by angle, so index 0 is the core and each index matches the
     * rotations array.
     */
    private final List<Tile> tiles;
    /**
     * Maps a packed (q, r) key to a tile index; coordinates off the board have no entry.
     */
    private final Map<Long, Integer> indices;
    /**
     * Per-tile turn count from 0 to 5; all zeros is the generated solved formation.
     */
    private final int[] rotations;
    /**
     * Every turn made by scramble, in order, so hasRecordedSolution can undo them.
     */
    private final List<Move> scrambleMoves = new ArrayList<>();
    /**
     * Sum of open sides over all base masks; rotation never changes it, so it is the fixed
     * denominator of integrity.
     */
    private final int totalPathEnds;

    /**
     * The same seed and assisted flag give the same board, since every random choice draws from
     * one Random in a fixed order; assisted mode uses fewer loops, linked tiles and scramble
     * turns.
     */
    JindanMeridianPuzzle(long seed, boolean assisted) {
        Random random = new Random(seed);
        List<Coord> coords = buildCoordinates();
        indices = new HashMap<>();
        for (int index = 0; index < coords.size(); index++) {
            Coord coord = coords.get(index);
            indices.put(key(coord.q(), coord.r()), index);
        }

        // indices must be filled first, because the tree and loop building look up neighbours
        // through it.
        int[] baseMasks = buildSolvedFormation(coords, random, assisted ? 5 : 8);
        boolean[] linked = chooseLinkedNodes(coords, random, assisted ? 3 : 5);

        List<Tile> builtTiles = new ArrayList<>(TILE_COUNT);
        int pathEnds = 0;
        for (int index = 0; index < coords.size(); index++) {
            Coord coord = coords.get(index);
            builtTiles.add(new Tile(coord.q(), coord.r(), baseMasks[index], linked[index]));
            pathEnds += Integer.bitCount(baseMasks[index]);
        }

        // rotations starts all zero, which is the solved formation, so scramble's turns are the
        // only distance from the solution.
        tiles = List.copyOf(builtTiles);
        rotations = new int[TILE_COUNT];
        totalPathEnds = pathEnds;
        scramble(random, assisted ? 44 : 62);
        if (!hasRecordedSolution()) {
            throw new IllegalStateException("Generated Golden Core formation has no recorded solution");
        }
    }

    List<Tile> tiles() {
        return tiles;
    }

    int rotation(int index) {
        return rotations[index];
    }

    /**
     * solvedPreview ignores the current turn and shows the generated layout.
     */
    int mask(int index, boolean solvedPreview) {
        Tile tile = tiles.get(index);
        return rotateMask(tile.baseMask(), solvedPreview ? 0 : rotations[index]);
    }

    /**
     * Returns -1 when the step leaves the board; floorMod wraps any direction, so -1 means
     * direction 5.
     */
    int neighbor(int index, int direction) {
        Tile tile = tiles.get(index);
        int[] offset = DIRECTIONS[Math.floorMod(direction, DIRECTION_COUNT)];
        return indices.getOrDefault(key(tile.q() + offset[0], tile.r() + offset[1]), -1);
    }

    boolean hasPath(int index, int direction, boolean solvedPreview) {
        return (mask(index, solvedPreview) & (1 << Math.floorMod(direction, DIRECTION_COUNT))) != 0;
    }

    /**
     * True only when both sides of a shared edge are open; an opening toward the board edge never
     * matches.
     */
    boolean pathMatches(int index, int direction, boolean solvedPreview) {
        if (!hasPath(index, direction, solvedPreview)) {
            return false;
        }
        int adjacent = neighbor(index, direction);
        return adjacent >= 0 && hasPath(adjacent, opposite(direction), solvedPreview);
    }

    void rotate(int index, int delta) {
        // Index 0 is the core and can't be turned; out-of-range indices and zero deltas are
        // ignored, and a delta of 7 acts like 1 after the modulo in applyMove.
        if (index <= 0 || index >= TILE_COUNT || delta == 0) {
            return;
        }
        applyMove(rotations, index, delta);
    }

    int leaks() {
        return leaks(rotations);
    }

    /**
     * Percentage of path ends that meet a matching opening, e.g. 80 ends with 8 leaking gives 100
     * * 72 / 80 = 90; a board with no openings reads as fully intact instead of dividing by zero.
     */
    float integrity() {
        if (totalPathEnds == 0) {
            return 100.0F;
        }
        return 100.0F * (totalPathEnds - leaks()) / totalPathEnds;
    }

    boolean[] connectedToCore() {
        return connectedToCore(rotations);
    }

    /**
     * Zero leaks alone is not enough, because a closed group of matched pipes could be cut off
     * from the core, so reachability is checked too.
     */
    boolean isSolved() {
        if (leaks() != 0) {
            return false;
        }
        boolean[] connected = connectedToCore();
        for (boolean value : connected) {
            if (!value) {
                return false;
            }
        }
        return true;
    }

    // Replays the scramble in reverse on a copy to verify the start state is solvable.
    boolean hasRecordedSolution() {
        int[] proof = Arrays.copyOf(rotations, rotations.length);
        // Turns add modulo 6 and commute, so subtracting each recorded delta returns every tile to
        // its pre-scramble value; any player turns already made stay in the result.
        for (int index = scrambleMoves.size() - 1; index >= 0; index--) {
            Move move = scrambleMoves.get(index);
            applyMove(proof, move.index(), -move.delta());
        }
        return leaks(proof) == 0 && allConnected(proof);
    }

    /**
     * Lists every axial coordinate within RADIUS of the origin, then orders them by ring and,
     * within a ring, by the angle of their planar position around the core.
     */
    private List<Coord> buildCoordinates() {
        List<Coord> result = new ArrayList<>(TILE_COUNT);
        for (int q = -RADIUS; q <= RADIUS; q++) {
            for (int r = -RADIUS; r <= RADIUS; r++) {
                if (hexDistance(q, r) <= RADIUS) {
                    result.add(new Coord(q, r));
                }
            }
        }
        result.sort(Comparator
                .comparingInt((Coord coord) -> hexDistance(coord.q(), coord.r()))
                .thenComparingDouble(coord -> Math.atan2(
                        Math.sqrt(3.0D) * (coord.r() + coord.q() * 0.5D),
                        1.5D * coord.q())));
        if (result.size() != TILE_COUNT || result.getFirst().q() != 0 || result.getFirst().r() != 0) {
            throw new IllegalStateException("Golden Core formation must contain 37 tiles with the core first");
        }
        return result;
    }

    /**
     * Every edge is opened on both tiles, so the returned masks have no leaks and reach every tile
     * from the core.
     */
    private int[] buildSolvedFormation(List<Coord> coords, Random random, int loopCount) {
        int[] masks = new int[TILE_COUNT];
        // Each non-core tile joins one neighbour a ring closer, so following those links always
        // ends at the core; ring 1 tiles have only the core inward, outer tiles one or two
        // choices.
        for (int index = 1; index < coords.size(); index++) {
            Coord coord = coords.get(index);
            int ring = hexDistance(coord.q(), coord.r());
            List<Integer> inwardDirections = new ArrayList<>(3);
            for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
                int[] offset = DIRECTIONS[direction];
                if (hexDistance(coord.q() + offset[0], coord.r() + offset[1]) == ring - 1) {
                    inwardDirections.add(direction);
                }
            }
            int direction = inwardDirections.get(random.nextInt(inwardDirections.size()));
            int adjacent = indices.get(key(
                    coord.q() + DIRECTIONS[direction][0],
                    coord.r() + DIRECTIONS[direction][1]));
            connect(masks, index, adjacent, direction);
        }

        // Loop candidates join two tiles on the same ring, each pair once through adjacent >
        // index, and still closed on that side; opening some of them gives alternate routes.
        List<Edge> optionalEdges = new ArrayList<>();
        for (int index = 1; index < coords.size(); index++) {
            Coord coord = coords.get(index);
            int ring = hexDistance(coord.q(), coord.r());
            for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
                int adjacent = neighbor(coord, direction);
                if (adjacent > index
                        && hexDistance(coords.get(adjacent).q(), coords.get(adjacent).r()) == ring
                        && (masks[index] & (1 << direction)) == 0) {
                    optionalEdges.add(new Edge(index, adjacent, direction));
                }
            }
        }
        Collections.shuffle(optionalEdges, random);
        // Caps the count at the number of candidates in case fewer exist than asked for.
        int loops = Math.min(loopCount, optionalEdges.size());
        for (int index = 0; index < loops; index++) {
            Edge edge = optionalEdges.get(index);
            connect(masks, edge.from(), edge.to(), edge.direction());
        }
        return masks;
    }

    /**
     * Takes up to linkedCount tiles from rings 2 and 3 in shuffled order, skipping any beside an
     * already linked tile, so no two linked tiles touch; fewer are chosen if candidates run out.
     */
    private boolean[] chooseLinkedNodes(List<Coord> coords, Random random, int linkedCount) {
        boolean[] linked = new boolean[TILE_COUNT];
        List<Integer> candidates = new ArrayList<>();
        for (int index = 1; index < coords.size(); index++) {
            int ring = hexDistance(coords.get(index).q(), coords.get(index).r());
            if (ring >= 2) {
                candidates.add(index);
            }
        }
        Collections.shuffle(candidates, random);
        int wanted = linkedCount;
        for (int candidate : candidates) {
            boolean touchesLinked = false;
            for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
                int adjacent = neighbor(coords.get(candidate), direction);
                if (adjacent >= 0 && linked[adjacent]) {
                    touchesLinked = true;
                    break;
                }
            }
            if (touchesLinked) {
                continue;
            }
            linked[candidate] = true;
            wanted--;
            if (wanted == 0) {
                break;
            }
        }
        return linked;
    }

    /**
     * Makes random single-step turns on non-core tiles and records each one.
     */
    private void scramble(Random random, int moves) {
        List<Integer> movable = new ArrayList<>(TILE_COUNT - 1);
        for (int index = 1; index < TILE_COUNT; index++) {
            movable.add(index);
        }
        for (int move = 0; move < moves; move++) {
            int index = movable.get(random.nextInt(movable.size()));
            int delta = random.nextBoolean() ? 1 : -1;
            applyMove(rotations, index, delta);
            scrambleMoves.add(new Move(index, delta));
        }
        // If the turns cancelled out, one more +1 turn goes to the first unlinked tile by index,
        // or to tile 1 when all are linked, and is recorded like the rest.
        if (isSolved()) {
            int index = movable.stream().filter(tileIndex -> !tiles.get(tileIndex).linked()).findFirst().orElse(1);
            applyMove(rotations, index, 1);
            scrambleMoves.add(new Move(index, 1));
        }
    }

    // Linked tiles also turn every neighbour except the core.
    private void applyMove(int[] target, int index, int delta) {
        // floorMod keeps the value in 0..5 for negative deltas, e.g. 0 - 1 gives 5.
        target[index] = Math.floorMod(target[index] + delta, DIRECTION_COUNT);
        if (!tiles.get(index).linked()) {
            return;
        }
        for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
            int adjacent = neighbor(index, direction);
            // Skips off-board steps (-1) as well as the core (0).
            if (adjacent > 0) {
                target[adjacent] = Math.floorMod(target[adjacent] + delta, DIRECTION_COUNT);
            }
        }
    }

    /**
     * Counts each open side whose neighbour is off the board or closed on the facing side; an open
     * end facing a closed one adds 1, and two open ends facing each other add nothing.
     */
    private int leaks(int[] state) {
        int result = 0;
        for (int index = 0; index < TILE_COUNT; index++) {
            int mask = rotateMask(tiles.get(index).baseMask(), state[index]);
            for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
                if ((mask & (1 << direction)) == 0) {
                    continue;
                }
                int adjacent = neighbor(index, direction);
                if (adjacent < 0) {
                    result++;
                    continue;
                }
                int adjacentMask = rotateMask(tiles.get(adjacent).baseMask(), state[adjacent]);
                if ((adjacentMask & (1 << opposite(direction))) == 0) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Breadth-first search from the core, stepping only through edges open on both sides; the
     * array marks each reached tile.
     */
    private boolean[] connectedToCore(int[] state) {
        boolean[] visited = new boolean[TILE_COUNT];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        visited[0] = true;
        queue.add(0);
        while (!queue.isEmpty()) {
            int index = queue.removeFirst();
            int mask = rotateMask(tiles.get(index).baseMask(), state[index]);
            for (int direction = 0; direction < DIRECTION_COUNT; direction++) {
                if ((mask & (1 << direction)) == 0) {
                    continue;
                }
                int adjacent = neighbor(index, direction);
                if (adjacent < 0 || visited[adjacent]) {
                    continue;
                }
                int adjacentMask = rotateMask(tiles.get(adjacent).baseMask(), state[adjacent]);
                if ((adjacentMask & (1 << opposite(direction))) != 0) {
                    visited[adjacent] = true;
                    queue.addLast(adjacent);
                }
            }
        }
        return visited;
    }

    private boolean allConnected(int[] state) {
        for (boolean connected : connectedToCore(state)) {
            if (!connected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the edge on both tiles so the two ends always match.
     */
    private static void connect(int[] masks, int from, int to, int direction) {
        masks[from] |= 1 << direction;
        masks[to] |= 1 << opposite(direction);
    }

    /**
     * Rotates the 6-bit mask left by the turn count, moving bit d to (d + rotation) mod 6; e.g.
     * 0b100001 turned by 1 becomes 0b000011.
     */
    private static int rotateMask(int mask, int rotation) {
        int normalized = Math.floorMod(rotation, DIRECTION_COUNT);
        return ((mask << normalized) | (mask >>> (DIRECTION_COUNT - normalized)))
                & ((1 << DIRECTION_COUNT) - 1);
    }

    private static int opposite(int direction) {
        return Math.floorMod(direction + 3, DIRECTION_COUNT);
    }

    /**
     * Axial distance from the origin, e.g. (2, -1) gives (2 + 1 + 1) / 2 = 2.
     */
    private static int hexDistance(int q, int r) {
        return (Math.abs(q) + Math.abs(r) + Math.abs(q + r)) / 2;
    }

    // Packs q into the high 32 bits and r into the low 32 bits.
    private static long key(int q, int r) {
        // Masking r stops a negative r from sign-extending over q's bits.
        return ((long) q << 32) ^ (r & 0xFFFFFFFFL);
    }

    /**
     * Same lookup as neighbor(int, int) but from a coordinate, for use before tiles is built.
     */
    private int neighbor(Coord coord, int direction) {
        int[] offset = DIRECTIONS[Math.floorMod(direction, DIRECTION_COUNT)];
        return indices.getOrDefault(key(coord.q() + offset[0], coord.r() + offset[1]), -1);
    }

    private record Coord(int q, int r) {}

    private record Edge(int from, int to, int direction) {}

    private record Move(int index, int delta) {}

    /**
     * baseMask is the solved opening pattern; linked marks tiles whose turns spread to their
     * neighbours.
     */
    record Tile(int q, int r, int baseMask, boolean linked) {}
}
