/*
 * Builds and runs a number-matching puzzle in which each node holds a value from 0 to 6 and must
 * be moved to its target value. A move shifts one node by ±1, and every node linked to it shifts
 * by the same step times the link polarity. create derives node, link and flag counts from a layer
 * number, fixes the targets, and scrambles from the solved state with real moves. Puzzle then
 * takes player moves, applies periodic instability shifts, and keeps a loop-free move history that
 * hintMove unwinds one step at a time.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.RandomSource;

public final class RestrictionPuzzleLogic {
    /**
     * Every stored value stays within MIN_QI..MAX_QI, because canMove rejects any move that would
     * push a node or a linked node out of range.
     */
    public static final int MIN_QI = 0;
    public static final int MAX_QI = 6;
    /**
     * Bit flags OR-ed into a per-node int: FLAG_LOCKED blocks direct moves, FLAG_UNSTABLE makes a
     * node eligible for automatic shifts, and FLAG_HIDDEN is only stored and exposed here.
     */
    public static final int FLAG_LOCKED = 1;
    public static final int FLAG_UNSTABLE = 2;
    public static final int FLAG_HIDDEN = 4;

    public enum Difficulty {
        SIMPLE,
        LINKED,
        COMPLEX,
        EXTREME;

        /**
         * For example, layer 9 gives SIMPLE, 10 gives LINKED, 37 gives COMPLEX and 73 gives
         * EXTREME.
         */
        public static Difficulty forLayer(int layer) {
            if (layer <= 9) return SIMPLE;
            if (layer <= 36) return LINKED;
            if (layer <= 72) return COMPLEX;
            return EXTREME;
        }
    }

    /**
     * Links built by addLink always have first < second and a polarity of exactly 1 or -1.
     */
    public record Link(int first, int second, int polarity) {
    }

    public record MoveOutcome(
            boolean accepted,
            boolean solved,
            boolean exhausted,
            boolean instabilityShifted
    ) {
        /**
         * Returned by move when canMove rejects the request, so no state changes and every flag is
         * false.
         */
        private static final MoveOutcome INVALID = new MoveOutcome(false, false, false, false);
    }

    public record HintMove(int node, int direction, MoveOutcome outcome) {
    }

    public static final class Puzzle {
        private final Difficulty difficulty;
        private final int firstLayer;
        private final int attemptedLayers;
        /**
         * The constructor stores this array and the targets and flags arrays by reference, so
         * create can reset the puzzle by writing into its own local array.
         */
        private final int[] values;
        private final int[] targets;
        private final int[] flags;
        private final List<Link> links;
        /**
         * Each entry holds the state after its move, and applyTrackedMove cuts out cycles, so
         * undoing the last entry always returns to the previous distinct state.
         */
        private final List<TrackedMove> moveHistory = new ArrayList<>();
        private final int moveLimit;
        /**
         * Zero disables instability shifts, and moveLimit zero means unlimited moves.
         */
        private final int instabilityInterval;
        private int movesUsed;
        /**
         * Advances across calls to shiftUnstableNode so that successive shifts rotate through the
         * unstable nodes.
         */
        private int unstableCursor;

        private Puzzle(
                Difficulty difficulty,
                int firstLayer,
                int attemptedLayers,
                int[] values,
                int[] targets,
                int[] flags,
                List<Link> links,
                int moveLimit,
                int instabilityInterval
        ) {
            this.difficulty = difficulty;
            this.firstLayer = firstLayer;
            this.attemptedLayers = attemptedLayers;
            this.values = values;
            this.targets = targets;
            this.flags = flags;
            this.links = List.copyOf(links);
            this.moveLimit = moveLimit;
            this.instabilityInterval = instabilityInterval;
        }

        /**
         * Rejects out-of-range nodes, directions other than ±1 and locked nodes. It then builds
         * the full delta vector and requires every resulting value to stay within 0..6, linked
         * nodes included.
         */
        public boolean canMove(int node, int direction) {
            if (node < 0 || node >= values.length || (direction != -1 && direction != 1) || isFlagged(node, FLAG_LOCKED)) {
                return false;
            }
            int[] deltas = movementDeltas(node, direction);
            for (int i = 0; i < values.length; i++) {
                int next = values[i] + deltas[i];
                if (next < MIN_QI || next > MAX_QI) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Instability is checked before solved and exhausted, so a shift can still complete or
         * undo the solution. The shift also does not count toward movesUsed.
         */
        public MoveOutcome move(int node, int direction) {
            if (!canMove(node, direction)) {
                return MoveOutcome.INVALID;
            }
            applyTrackedMove(node, direction);
            movesUsed++;

            // With interval 7, shifts fire after moves 7, 14, 21 and so on, and only while the
            // puzzle is not already solved.
            boolean shifted = !isSolved() && instabilityInterval > 0 && movesUsed % instabilityInterval == 0 && shiftUnstableNode();
            boolean solved = isSolved();
            // move itself does not block further moves once exhausted is reported, so callers must
            // act on the flag.
            boolean exhausted = !solved && moveLimit > 0 && movesUsed >= moveLimit;
            return new MoveOutcome(true, solved, exhausted, shifted);
        }

        /**
         * Undoes the most recent tracked move, which may be a scramble move or an instability
         * shift, by applying its inverse and popping it. No move is charged against the limit. It
         * returns null when there is no history, the puzzle is solved or the inverse is not
         * allowed.
         */
        public HintMove hintMove() {
            if (moveHistory.isEmpty() || isSolved()) {
                return null;
            }
            int lastIndex = moveHistory.size() - 1;
            TrackedMove previous = moveHistory.get(lastIndex);
            int direction = -previous.direction();
            if (!canMove(previous.node(), direction)) {
                return null;
            }
            applyMoveUnchecked(previous.node(), direction);
            moveHistory.remove(lastIndex);
            boolean solved = isSolved();
            return new HintMove(
                    previous.node(),
                    direction,
                    new MoveOutcome(true, solved, false, false)
            );
        }

        public Difficulty difficulty() {
            return difficulty;
        }

        public int firstLayer() {
            return firstLayer;
        }

        public int attemptedLayers() {
            return attemptedLayers;
        }

        /**
         * For example, firstLayer 41 with 5 attempted layers gives a final layer of 45.
         */
        public int finalLayer() {
            return firstLayer + attemptedLayers - 1;
        }

        public int moveLimit() {
            return moveLimit;
        }

        public int movesUsed() {
            return movesUsed;
        }

        public int instabilityInterval() {
            return instabilityInterval;
        }

        public int size() {
            return values.length;
        }

        public int value(int node) {
            return values[node];
        }

        public int target(int node) {
            return targets[node];
        }

        public int flags(int node) {
            return flags[node];
        }

        public List<Link> links() {
            return links;
        }

        public List<Integer> valuesList() {
            return Arrays.stream(values).boxed().toList();
        }

        public List<Integer> targetsList() {
            return Arrays.stream(targets).boxed().toList();
        }

        public List<Integer> flagsList() {
            return Arrays.stream(flags).boxed().toList();
        }

        /**
         * Sums the absolute distances and divides by the largest possible total. For example,
         * three nodes off by 1, 2 and 0 give 3 / (3 * 6), about 0.167.
         */
        public double mismatchRatio() {
            int mismatch = 0;
            for (int i = 0; i < values.length; i++) {
                mismatch += Math.abs(values[i] - targets[i]);
            }
            return (double) mismatch / (values.length * MAX_QI);
        }

        public boolean isSolved() {
            return Arrays.equals(values, targets);
        }

        private boolean isFlagged(int node, int flag) {
            return (flags[node] & flag) != 0;
        }

        /**
         * Each link touching node adds direction * polarity to its other end. addLink drops
         * duplicate pairs, so no neighbour gets a doubled step from repeated links.
         */
        private int[] movementDeltas(int node, int direction) {
            int[] deltas = new int[values.length];
            deltas[node] = direction;
            for (Link link : links) {
                if (link.first == node) {
                    deltas[link.second] += direction * link.polarity;
                } else if (link.second == node) {
                    deltas[link.first] += direction * link.polarity;
                }
            }
            return deltas;
        }

        private void applyMoveUnchecked(int node, int direction) {
            int[] deltas = movementDeltas(node, direction);
            for (int i = 0; i < values.length; i++) {
                values[i] += deltas[i];
            }
        }

        /**
         * Applies the move and keeps moveHistory as a path without cycles back to the scrambled
         * start, which is what hintMove relies on.
         */
        private void applyTrackedMove(int node, int direction) {
            applyMoveUnchecked(node, direction);
            // On reaching the target state there is nothing left to undo toward, so the history is
            // dropped.
            if (isSolved()) {
                moveHistory.clear();
                return;
            }
            // If the new state matches one recorded earlier, every entry after it is removed
            // instead of appending. For example, +1 on node 2 followed by -1 on node 2 leaves the
            // history as it was before both moves.
            for (int i = moveHistory.size() - 1; i >= 0; i--) {
                if (Arrays.equals(values, moveHistory.get(i).stateAfter())) {
                    while (moveHistory.size() > i + 1) {
                        moveHistory.removeLast();
                    }
                    return;
                }
            }
            moveHistory.add(new TrackedMove(node, direction, Arrays.copyOf(values, values.length)));
        }

        /**
         * Tries each unstable node at most once, starting at the cursor position. The first node
         * that can move in its chosen direction or the opposite one is moved. If none can, the
         * cursor still advances by one so the next shift starts elsewhere.
         */
        private boolean shiftUnstableNode() {
            List<Integer> unstable = new ArrayList<>();
            for (int i = 0; i < flags.length; i++) {
                if (isFlagged(i, FLAG_UNSTABLE)) {
                    unstable.add(i);
                }
            }
            if (unstable.isEmpty()) {
                return false;
            }
            for (int attempt = 0; attempt < unstable.size(); attempt++) {
                int cursor = unstableCursor + attempt;
                int node = unstable.get(Math.floorMod(cursor, unstable.size()));
                // Because & binds looser than +, this tests the parity of cursor * 31 +
                // firstLayer, which is the parity of cursor + firstLayer. With firstLayer 73 and
                // cursor 0 the sum is odd, so the direction is -1.
                int direction = ((cursor * 31) + firstLayer & 1) == 0 ? 1 : -1;
                if (!canMove(node, direction)) {
                    direction = -direction;
                }
                if (canMove(node, direction)) {
                    applyTrackedMove(node, direction);
                    unstableCursor = cursor + 1;
                    return true;
                }
            }
            unstableCursor++;
            return false;
        }
    }

    private RestrictionPuzzleLogic() {
    }

    public static Puzzle create(RandomSource random, int existingLayers, int attemptedLayers) {
        return create(random, existingLayers, attemptedLayers, false);
    }

    /**
     * When assisted, the complexity settings come from an easier layer and a halved batch, while
     * firstLayer and attemptedLayers still record the real request. For example, existing 40 and
     * attempted 5 give final layer 45, assisted layer 36 and complexity batch 3.
     */
    public static Puzzle create(RandomSource random, int existingLayers, int attemptedLayers, boolean assisted) {
        int safeExisting = Math.max(0, existingLayers);
        int safeAttempted = Math.max(1, attemptedLayers);
        int firstLayer = safeExisting + 1;
        int finalLayer = safeExisting + safeAttempted;
        int complexityLayer = assisted ? assistedLayer(finalLayer) : finalLayer;
        int complexityAttempted = assisted ? Math.max(1, (safeAttempted + 1) / 2) : safeAttempted;
        Difficulty difficulty = Difficulty.forLayer(complexityLayer);

        int nodeCount = nodeCount(complexityLayer, complexityAttempted);
        int linkCount = linkCount(complexityLayer, nodeCount);
        int lockedCount = lockedCount(complexityLayer, nodeCount);
        int unstableCount = unstableCount(complexityLayer, nodeCount);
        int hiddenCount = hiddenCount(complexityLayer, nodeCount);

        int[] targets = new int[nodeCount];
        int[] flags = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            // nextInt(MAX_QI - 3) yields 0..2, so every target is 2, 3 or 4, which leaves room to
            // move in both directions.
            targets[i] = 2 + random.nextInt(MAX_QI - 3);
        }

        List<Integer> order = shuffledIndices(random, nodeCount);
        Set<Integer> locked = new HashSet<>();
        // The first lockedCount entries of the shuffled order become locked.
        for (int i = 0; i < lockedCount && i < order.size(); i++) {
            int node = order.get(i);
            flags[node] |= FLAG_LOCKED;
            locked.add(node);
        }

        // Links are generated after locking so that each locked node gets a link to an unlocked
        // node and can still change indirectly.
        List<Link> links = generateLinks(random, nodeCount, linkCount, locked);

        // Unstable nodes are taken from the order right after the locked ones, so they are never
        // locked.
        int cursor = lockedCount;
        int markedUnstable = 0;
        while (markedUnstable < unstableCount && cursor < order.size()) {
            int node = order.get(cursor++);
            if (!locked.contains(node)) {
                flags[node] |= FLAG_UNSTABLE;
                markedUnstable++;
            }
        }

        int markedHidden = 0;
        // Hidden nodes are taken from the end of the order and may overlap unstable or locked
        // nodes when counts are large.
        for (int i = order.size() - 1; i >= 0 && markedHidden < hiddenCount; i--) {
            int node = order.get(i);
            if ((flags[node] & FLAG_HIDDEN) == 0) {
                flags[node] |= FLAG_HIDDEN;
                markedHidden++;
            }
        }

        int scrambleMoves = scrambleMoves(complexityLayer, complexityAttempted);
        int moveLimit = moveLimit(complexityLayer, scrambleMoves, nodeCount);
        int instabilityInterval = instabilityInterval(complexityLayer, unstableCount);

        // The puzzle starts solved and is then scrambled only through real moves, so a path back
        // to the targets exists.
        int[] values = Arrays.copyOf(targets, targets.length);
        Puzzle puzzle = new Puzzle(
                difficulty,
                firstLayer,
                safeAttempted,
                values,
                targets,
                flags,
                links,
                moveLimit,
                instabilityInterval
        );

        List<Integer> movable = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            if ((flags[i] & FLAG_LOCKED) == 0) {
                movable.add(i);
            }
        }

        int applied = 0;
        int attempts = 0;
        List<ScrambleMove> scrambleHistory = new ArrayList<>();
        // Caps attempts at thirty per wanted move because random picks often hit range limits.
        // scrambleHistory records every applied move, while the puzzle's own history collapses
        // loops.
        while (applied < scrambleMoves && attempts++ < scrambleMoves * 30) {
            int node = movable.get(random.nextInt(movable.size()));
            int direction = random.nextBoolean() ? 1 : -1;
            if (puzzle.canMove(node, direction)) {
                puzzle.applyTrackedMove(node, direction);
                scrambleHistory.add(new ScrambleMove(node, direction));
                applied++;
            }
        }

        // A scramble that happens to land back on the targets gets one extra step from the first
        // movable node that can move.
        if (puzzle.isSolved()) {
            for (int node : movable) {
                if (puzzle.canMove(node, 1)) {
                    puzzle.applyTrackedMove(node, 1);
                    scrambleHistory.add(new ScrambleMove(node, 1));
                    break;
                }
                if (puzzle.canMove(node, -1)) {
                    puzzle.applyTrackedMove(node, -1);
                    scrambleHistory.add(new ScrambleMove(node, -1));
                    break;
                }
            }
        }

        // If replaying the inverses does not reach the targets, the values are reset in place
        // through the shared array and the puzzle is left one step from solved.
        if (!verifyScramble(puzzle, scrambleHistory)) {
            System.arraycopy(targets, 0, values, 0, targets.length);
            puzzle.moveHistory.clear();
            for (int node : movable) {
                if (puzzle.canMove(node, 1)) {
                    puzzle.applyTrackedMove(node, 1);
                    break;
                }
                if (puzzle.canMove(node, -1)) {
                    puzzle.applyTrackedMove(node, -1);
                    break;
                }
            }
        }

        return puzzle;
    }

    /**
     * Drops to the previous difficulty boundary. Layers up to 9 are reduced by 4 with a minimum of
     * 1, so for example layer 50 maps to 36.
     */
    private static int assistedLayer(int finalLayer) {
        if (finalLayer <= 9) {
            return Math.max(1, finalLayer - 4);
        }
        if (finalLayer <= 36) {
            return 9;
        }
        if (finalLayer <= 72) {
            return 36;
        }
        return 72;
    }

    /**
     * Replays the inverse moves newest-first on a copy with no limit and no instability.
     * applyMoveUnchecked is used so the copy keeps no history.
     */
    private static boolean verifyScramble(Puzzle source, List<ScrambleMove> history) {
        Puzzle verifier = new Puzzle(
                source.difficulty,
                source.firstLayer,
                source.attemptedLayers,
                Arrays.copyOf(source.values, source.values.length),
                Arrays.copyOf(source.targets, source.targets.length),
                Arrays.copyOf(source.flags, source.flags.length),
                source.links,
                0,
                0
        );
        for (int index = history.size() - 1; index >= 0; index--) {
            ScrambleMove move = history.get(index);
            int inverse = -move.direction;
            if (!verifier.canMove(move.node, inverse)) {
                return false;
            }
            verifier.applyMoveUnchecked(move.node, inverse);
        }
        return verifier.isSolved();
    }

    /**
     * For example, layer 45 with batch 5 gives base 3 + 4 = 7 and bonus 0, so 7 nodes. The largest
     * result is 3 + 7 + 2 = 12.
     */
    private static int nodeCount(int finalLayer, int attemptedLayers) {
        int base = 3 + Math.min(7, Math.max(0, finalLayer - 1) / 10);
        int batchBonus = Math.min(2, Math.max(0, attemptedLayers - 1) / 24);
        return Math.min(12, base + batchBonus);
    }

    /**
     * For example, layer 45 gives 1 + 35 / 10 = 4 links, capped at nodeCount + 1.
     */
    private static int linkCount(int finalLayer, int nodeCount) {
        if (finalLayer < 10) return 0;
        int links = 1 + (finalLayer - 10) / 10;
        return Math.min(nodeCount + 1, links);
    }

    /**
     * Each count here and below starts at 1 on its first layer, grows every 18, 24 or 36 layers,
     * and is capped at a third of the nodes but at least 1.
     */
    private static int lockedCount(int finalLayer, int nodeCount) {
        if (finalLayer < 46) return 0;
        return Math.min(Math.max(1, nodeCount / 3), 1 + (finalLayer - 46) / 18);
    }

    private static int unstableCount(int finalLayer, int nodeCount) {
        if (finalLayer < 55) return 0;
        return Math.min(Math.max(1, nodeCount / 3), 1 + (finalLayer - 55) / 24);
    }

    private static int hiddenCount(int finalLayer, int nodeCount) {
        if (finalLayer <= 72) return 0;
        return Math.min(Math.max(1, nodeCount / 3), 1 + (finalLayer - 73) / 36);
    }

    /**
     * Scramble depth grows with the layer and, by a capped bonus, with the
     * number of layers attempted at once.
     */
    private static int scrambleMoves(int finalLayer, int attemptedLayers) {
        // For example, layer 45 with batch 3 gives 2 + 44 / 5 = 10 moves and a batch bonus of 0.
        int layerMoves = 2 + Math.min(22, Math.max(0, finalLayer - 1) / 5);
        int batchMoves = Math.min(10, Math.max(0, attemptedLayers - 1) / 8);
        return layerMoves + batchMoves;
    }

    /**
     * Only EXTREME layers get a limit. For example, layer 100 with batch 1 has 21 scramble moves
     * and 10 nodes, so 84 + 20 - 4 = 100, which is above the floor of 42.
     */
    private static int moveLimit(int finalLayer, int scrambleMoves, int nodeCount) {
        if (finalLayer <= 72) {
            return 0;
        }
        int gradualPressure = Math.min(scrambleMoves, Math.max(0, finalLayer - 73) / 6);
        return Math.max(42, (scrambleMoves * 4) + (nodeCount * 2) - gradualPressure);
    }

    /**
     * The interval shortens by one every 12 layers past 55, with a floor of 4. Layer 100 gives 10
     * - 3 = 7.
     */
    private static int instabilityInterval(int finalLayer, int unstableCount) {
        if (unstableCount == 0) {
            return 0;
        }
        return Math.max(4, 10 - (Math.max(0, finalLayer - 55) / 12));
    }

    /**
     * The locked-node pass runs first and counts toward wanted, so more than wanted links can
     * result when there are many locked nodes. Random pairs then fill the rest, skipping
     * self-links and links between two locked nodes, within a bounded number of attempts.
     */
    private static List<Link> generateLinks(
            RandomSource random,
            int nodeCount,
            int wanted,
            Set<Integer> locked
    ) {
        List<Link> links = new ArrayList<>();
        Set<Long> used = new HashSet<>();
        List<Integer> unlocked = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            if (!locked.contains(i)) {
                unlocked.add(i);
            }
        }
        for (int lockedNode : locked) {
            if (unlocked.isEmpty()) {
                break;
            }
            int other = unlocked.get(random.nextInt(unlocked.size()));
            addLink(links, used, lockedNode, other, random.nextBoolean() ? 1 : -1);
        }
        int attempts = 0;
        while (links.size() < wanted && attempts++ < (wanted * 30) + 30) {
            int first = random.nextInt(nodeCount);
            int second = random.nextInt(nodeCount);
            if (first == second || locked.contains(first) && locked.contains(second)) {
                continue;
            }
            addLink(links, used, first, second, random.nextBoolean() ? 1 : -1);
        }
        return links;
    }

    private static void addLink(
            List<Link> links,
            Set<Long> used,
            int first,
            int second,
            int polarity
    ) {
        int low = Math.min(first, second);
        int high = Math.max(first, second);
        // Ordering the pair before packing low into the upper 32 bits and high into the lower 32
        // makes (a, b) and (b, a) share one key, so used.add rejects reversed duplicates.
        long key = (((long) low) << 32) | (high & 0xffffffffL);
        if (used.add(key)) {
            links.add(new Link(low, high, polarity < 0 ? -1 : 1));
        }
    }

    /**
     * Fisher–Yates shuffle of 0..size-1 using the supplied random source.
     */
    private static List<Integer> shuffledIndices(RandomSource random, int size) {
        List<Integer> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(i);
        }
        for (int i = values.size() - 1; i > 0; i--) {
            int swap = random.nextInt(i + 1);
            int value = values.get(i);
            values.set(i, values.get(swap));
            values.set(swap, value);
        }
        return values;
    }

    private record ScrambleMove(int node, int direction) {
    }

    /**
     * stateAfter is a private copy taken at the time of the move, so later moves do not alter it.
     */
    private record TrackedMove(int node, int direction, int[] stateAfter) {
    }
}
