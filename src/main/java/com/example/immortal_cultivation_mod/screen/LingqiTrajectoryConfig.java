/*
 * Builds a square grid puzzle for learning a spell or cultivation method, then checks that the
 * puzzle can be solved. createCandidate first carves a random solution route. Feature placers then
 * write nodes onto that route and onto the cells beside it. The placers share one set of claimed
 * route slots, which are positions in the route list and not cell indices, so each later placer
 * takes the nearest slot that is still free. create replays each candidate's own route through
 * hasGuaranteedRoute, which tracks progress in a GuaranteedRouteState. It returns the first
 * candidate that passes; if none passes, guaranteedFallback strips the first candidate down to a
 * layout that only needs its route.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.util.Mth;

/**
 * Immutable puzzle description. Node indices are row-major cells, so index equals row times width
 * plus column, and create always passes the same value for width and height.
 */
public record LingqiTrajectoryConfig(
        int width,
        int height,
        int startIndex,
        int finalCoreIndex,
        List<Node> nodes,
        List<Integer> requiredNodes,
        List<Integer> coreNodes,
        List<String> requiredElements,
        int idealSteps,
        int maximumSteps,
        int startingStability,
        int startingStrength,
        int minimumStrength,
        int maximumStrength,
        boolean strictOrder,
        String realm,
        List<DirectedEdge> directionalEdges,
        Set<Edge> collapsingEdges,
        List<TimedRequirement> timedRequirements,
        List<MovingHazard> movingHazards,
        List<LinkedPair> linkedPairs,
        List<SwitchGate> switchGates,
        BranchDefinition branch
) {
    /**
     * Divisor that turns requested learning points into the pressure value used by
     * pointDifficulty; 15,000 points gives a pressure of 3.0.
     */
    private static final int BASE_LEARNING_POINTS = 5_000;
    /**
     * Upper bound on seeds create tries before it gives up and falls back.
     */
    private static final int MAX_GENERATION_ATTEMPTS = 24;
    /**
     * Attempt n uses the caller's seed plus n times this step, so attempt 0 reproduces the
     * caller's seed unchanged and each retry gets a distinct seed.
     */
    private static final long RETRY_SEED_STEP = -7_046_029_254_386_353_131L;
    /**
     * Per-spell overrides for grid size, ideal steps, maximum steps and required element count,
     * looked up only when the learning type is "spell"; any other target falls back to realm-based
     * defaults.
     */
    private static final Map<String, Template> SPELL_TEMPLATES = Map.of(
            "fireball", new Template(5, 10, 13, 1),
            "yinlei_jue", new Template(5, 12, 15, 1),
            "wulei_zhengfa", new Template(6, 22, 27, 5)
    );

    /**
     * Defensive copies make every list field unmodifiable; List.copyOf and Set.copyOf throw on a
     * null collection or a null element, so callers must pass empty collections rather than null,
     * while branch may stay null.
     */
    public LingqiTrajectoryConfig {
        nodes = List.copyOf(nodes);
        requiredNodes = List.copyOf(requiredNodes);
        coreNodes = List.copyOf(coreNodes);
        requiredElements = List.copyOf(requiredElements);
        directionalEdges = List.copyOf(directionalEdges);
        collapsingEdges = Set.copyOf(collapsingEdges);
        timedRequirements = List.copyOf(timedRequirements);
        movingHazards = List.copyOf(movingHazards);
        linkedPairs = List.copyOf(linkedPairs);
        switchGates = List.copyOf(switchGates);
    }

    public enum NodeType {
        NORMAL, START, CORE, SUB_CORE, BLOCKED, ELEMENT, GATHER, DRAIN, STABILIZE,
        SPLIT, REVERSE, UNSTABLE, CONVERTER, QI_CHANNEL, TIMED, TIMED_TARGET,
        ROTATING, LINKED, SWITCH, GATE, FALSE_CORE
    }

    public enum QiType {
        NORMAL, FIRE, WATER, THUNDER, YIN, YANG;

        /**
         * Element strings that match none of the cases, as well as null, map to NORMAL; two
         * different element strings share WATER.
         */
        public static QiType fromElement(String element) {
            if (element == null) {
                return NORMAL;
            }
            return switch (element) {
                case "火" -> FIRE;
                case "水", "冰" -> WATER;
                case "雷" -> THUNDER;
                case "暗" -> YIN;
                case "光" -> YANG;
                default -> NORMAL;
            };
        }
    }

    /**
     * The meaning of amount depends on type: strength for GATHER and DRAIN, stability for
     * STABILIZE, UNSTABLE and REVERSE, and the step limit for TIMED. order is a required element's
     * position along the route, or -1; group ties converters, timers, switches, gates and links
     * together; rotation is a ROTATING node's starting facing.
     */
    public record Node(
            NodeType type,
            String element,
            int order,
            boolean required,
            QiType qiType,
            int amount,
            int group,
            int rotation
    ) {
        private static Node normal() {
            return simple(NodeType.NORMAL);
        }

        /**
         * Blank node with no element, order -1, group -1 and zero amount, used for START, CORE,
         * SPLIT, BLOCKED and plain cells.
         */
        private static Node simple(NodeType type) {
            return new Node(type, "", -1, false, QiType.NORMAL, 0, -1, 0);
        }
    }

    public record Edge(int first, int second) {
        /**
         * Stores endpoints in ascending order so an edge equals its reverse, for example Edge(7,
         * 3) becomes (3, 7); set membership and directionalRule depend on this.
         */
        public Edge {
            if (first > second) {
                int old = first;
                first = second;
                second = old;
            }
        }
    }

    public record DirectedEdge(int from, int to) {
        /**
         * Drops the direction so a rule can be matched against a move taken in either direction.
         */
        public Edge edge() {
            return new Edge(from, to);
        }
    }

    public record TimedRequirement(int trigger, int target, int moveLimit, int group) {
    }

    public record MovingHazard(List<Integer> path, int interval) {
        public MovingHazard {
            path = List.copyOf(path);
            interval = Math.max(1, interval);
        }

        /**
         * Returns the cell the hazard occupies at a step, bouncing back and forth along its path.
         * With four cells the period is 6, and phases 0 to 5 map to indices 0, 1, 2, 3, 2, 1. A
         * one-cell path has period 1. The constructor's minimum interval of 1 prevents division by
         * zero, and floorMod keeps negative steps in range.
         */
        public int positionAt(int step) {
            if (path.isEmpty()) {
                return -1;
            }
            int period = path.size() == 1 ? 1 : path.size() * 2 - 2;
            int phase = Math.floorMod(step / interval, period);
            int reflectedIndex = phase < path.size() ? phase : period - phase;
            return path.get(reflectedIndex);
        }
    }

    public record LinkedPair(int first, int second, int group) {
        /**
         * Any node other than first yields first, so callers must check that the node belongs to
         * the pair; activateGuaranteedNode does so before calling this.
         */
        public int other(int node) {
            return node == first ? second : first;
        }
    }

    public record SwitchGate(int switchNode, int gateNode, int group) {
    }

    public record BranchDefinition(int splitNode, int leftCore, int rightCore, int balanceTolerance) {
        /**
         * True for either sub-core beside the split node.
         */
        public boolean isBranchCore(int node) {
            return node == leftCore || node == rightCore;
        }
    }

    public Node node(int index) {
        return nodes.get(index);
    }

    /**
     * Column and row assume row-major indices with the record's width.
     */
    public int column(int index) {
        return index % width;
    }

    public int row(int index) {
        return index / width;
    }

    /**
     * Manhattan distance of exactly one. Comparing columns and rows, not raw indices, stops row
     * wraparound from counting: with width 5, cells 4 and 5 differ by one index but by four
     * columns.
     */
    public boolean adjacent(int first, int second) {
        return Math.abs(column(first) - column(second))
                + Math.abs(row(first) - row(second)) == 1;
    }

    public Edge edge(int first, int second) {
        return new Edge(first, second);
    }

    /**
     * Linear scan for the rule covering this pair of cells in either direction, or null if there
     * is none. Callers compare the rule's from and to against the move to tell whether the move
     * goes against the arrow.
     */
    public DirectedEdge directionalRule(int from, int to) {
        Edge edge = edge(from, to);
        for (DirectedEdge rule : directionalEdges) {
            if (rule.edge().equals(edge)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Deterministic for equal arguments because each attempt's seed comes only from the input seed
     * and the attempt number. The loop always runs at least once, so firstCandidate is set before
     * the fallback.
     */
    public static LingqiTrajectoryConfig create(String learningType, String targetId, int requiredPoints,
                                                float difficulty, float talent, boolean assisted, long seed) {
        GeneratedPuzzle firstCandidate = null;
        for (int attempt = 0; attempt < MAX_GENERATION_ATTEMPTS; attempt++) {
            GeneratedPuzzle candidate = createCandidate(learningType, targetId, requiredPoints, difficulty,
                    talent, assisted, seed + RETRY_SEED_STEP * attempt);
            if (firstCandidate == null) {
                firstCandidate = candidate;
            }
            if (hasGuaranteedRoute(candidate.config(), candidate.route())) {
                return candidate.config();
            }
        }
        // No candidate was provably solvable: strip the first one down to its own route.
        return guaranteedFallback(firstCandidate.config(), firstCandidate.route());
    }

    private static GeneratedPuzzle createCandidate(String learningType, String targetId, int requiredPoints,
                                                   float difficulty, float talent, boolean assisted, long seed) {
        // Nulls become empty strings so the hashCode and equals calls below cannot throw.
        String safeType = learningType == null ? "" : learningType;
        String safeTarget = targetId == null ? "" : targetId;
        Target target = resolveTarget(safeType, safeTarget);
        // The realm index, clamped to 1 to 6, sets the thresholds for almost every mechanic below.
        int realmIndex = Mth.clamp(CultivationLevels.getRealmIndex(target.level()), 1, 6);
        int rawDifficulty = pointDifficulty(requiredPoints, difficulty, talent);
        // Early realms cap the difficulty at 1 (realm 1) or 2 (realm 2), assistance subtracts one,
        // and -1 is the floor. Example: realm 1 with raw 4 gives min(4, 1) = 1, and assisted gives
        // 0.
        int puzzleDifficulty = Math.max(-1,
                earlyRealmDifficulty(realmIndex, rawDifficulty) - (assisted ? 1 : 0));
        Template template = "spell".equals(safeType) ? SPELL_TEMPLATES.get(safeTarget) : null;
        // Each positive difficulty level adds two route moves, and difficulty 3 or more also
        // widens the grid by one.
        int difficultyRouteBonus = Math.max(0, puzzleDifficulty) * 2;
        int difficultySizeBonus = puzzleDifficulty >= 3 ? 1 : 0;
        // Example without a template: realm 3 gives base size 7, difficulty 3 makes it 8, and the
        // clamp keeps it between 5 and 9.
        int baseSize = template == null ? 4 + realmIndex : template.size();
        int size = Mth.clamp(baseSize + difficultySizeBonus, 5, 9);
        int cellCount = size * size;
        int baseIdealSteps = template == null
                ? switch (realmIndex) {
                    case 1 -> 10;
                    case 2 -> 17;
                    case 3 -> 25;
                    default -> 34;
                }
                : template.idealSteps();
        // The upper bound of cellCount minus 3 keeps the route within the cell count so
        // randomWindingPath and its serpentine fallback can always supply idealSteps + 1 cells.
        // Example: realm 3, difficulty 3, size 8 gives 25 + 6 = 31, inside the range 10 to 61.
        int idealSteps = Mth.clamp(baseIdealSteps + difficultyRouteBonus, size + 2, cellCount - 3);
        int baseMaximumSteps = template == null
                ? baseIdealSteps + (realmIndex >= 4 ? 5 : 3)
                : template.maximumSteps();
        // The maximum rises with the route bonus but loses up to two steps of slack, and it always
        // stays at least one above ideal. Continuing the example: (25 + 3) + 6 − 2 = 32, clamped
        // to the range 32 to 63, gives 32.
        int maximumSteps = Mth.clamp(
                baseMaximumSteps + difficultyRouteBonus - Math.min(2, Math.max(0, puzzleDifficulty)),
                idealSteps + 1, cellCount - 1);
        // Shift binds tighter than XOR, so the type's hash lands in the upper 32 bits while the
        // target's hash mixes with the low bits; the same seed, type and target rebuild the same
        // grid.
        Random random = new Random(seed ^ safeTarget.hashCode() ^ (long) safeType.hashCode() << 32);
        // The route has idealSteps moves, so it holds idealSteps + 1 distinct cells from start to
        // final core.
        List<Integer> solution = randomWindingPath(size, idealSteps, random);
        int start = solution.getFirst();
        int finalCore = solution.getLast();
        List<Node> nodes = new ArrayList<>(Collections.nCopies(cellCount, Node.normal()));
        Set<Integer> solutionSet = Set.copyOf(solution);
        // Sealing runs only on off-route cells, so the route itself can never be blocked.
        addSealedNodes(nodes, solutionSet, realmIndex, puzzleDifficulty, random);

        // This set holds route slot positions, not cell indices; slots 0 and last are reserved so
        // no placer overwrites the start or the final core.
        Set<Integer> occupied = new HashSet<>();
        occupied.add(0);
        occupied.add(solution.size() - 1);
        List<Integer> coreNodes = new ArrayList<>();
        List<DirectedEdge> directionalEdges = new ArrayList<>();
        Set<Edge> collapsingEdges = new HashSet<>();
        List<TimedRequirement> timedRequirements = new ArrayList<>();
        List<MovingHazard> movingHazards = new ArrayList<>();
        List<LinkedPair> linkedPairs = new ArrayList<>();
        List<SwitchGate> switchGates = new ArrayList<>();
        List<QiType> advancedQiTypes = advancedQiTypes(target.elements(), seed);

        // The order of these calls matters: each placer asks claimPosition for a preferred
        // fraction of the route, so earlier systems get their preferred slots and later ones shift
        // to the nearest free slot.
        addQiConversionSystems(nodes, solution, occupied, realmIndex, advancedQiTypes);
        BranchDefinition branch = addCoreStructure(nodes, solution, occupied, realmIndex, coreNodes);
        addTimedSystem(nodes, solution, occupied, realmIndex, timedRequirements);
        addSwitchGate(nodes, solution, occupied, realmIndex, switchGates);
        addRotatingNodes(nodes, solution, occupied, realmIndex, random);
        addLinkedChoice(nodes, solution, solutionSet, occupied, realmIndex, linkedPairs, random);

        int talentElementBonus = Math.max(0, puzzleDifficulty) / 2;
        int requiredElementCount;
        // Example: realm 2, one target element, difficulty 2 gives max(3, 1) + 1 = 4 copies of
        // that element to place. A target with no elements never gets ELEMENT requirements.
        if (target.elements().isEmpty()) {
            requiredElementCount = 0;
        } else if (template == null) {
            int realmElements = switch (realmIndex) {
                case 1 -> 1;
                case 2 -> Math.max(3, target.elements().size());
                case 3 -> Math.max(4, target.elements().size());
                default -> Math.max(5, target.elements().size());
            };
            requiredElementCount = realmElements + talentElementBonus;
        } else {
            requiredElementCount = template.requiredElementCount() + talentElementBonus;
        }
        List<String> requestedElements = repeatElements(target.elements(), requiredElementCount);
        // Fewer nodes than requested may be placed when free slots run out, so requiredElements is
        // read back from the nodes actually written.
        List<Integer> requiredNodes = addRequiredElements(nodes, solution, occupied, requestedElements);
        List<String> requiredElements = requiredNodes.stream()
                .map(index -> nodes.get(index).element())
                .toList();

        int[] strengthRange = strengthRange(realmIndex);
        int startingStrength = 20;
        int drainCount = realmIndex < 3 ? 0 : realmIndex >= 5 ? 2 : 1;
        // Enough gathers of 20 to lift the starting 20 strength to the realm minimum after the
        // drains of 15. Realm 5: (70 − 20 + 30) / 20 = 4. Realm 3: 55 / 20 = 2.75, rounded up to
        // 3. Realm 1: 0.
        int gatherCount = Math.max(0,
                (int) Math.ceil((strengthRange[0] - startingStrength + drainCount * 15) / 20.0));
        // Gathers and drains are marked required, so the route must pass them; stabilize and
        // unstable nodes below are not.
        addPathNodes(nodes, solution, occupied, NodeType.GATHER, gatherCount, QiType.NORMAL, 20, -1, random, true);
        addPathNodes(nodes, solution, occupied, NodeType.DRAIN, drainCount, QiType.NORMAL, 15, -1, random, true);
        // Stabilize count is 0 for realm 1, then 1 + realm / 3: realm 2 gives 1, realm 3 gives 2,
        // realm 6 gives 3.
        addPathNodes(nodes, solution, occupied, NodeType.STABILIZE, realmIndex < 2 ? 0 : 1 + realmIndex / 3,
                QiType.NORMAL, 15, -1, random, false);
        // Realm 3 at difficulty 0 gets 2 unstable nodes; the count grows with realm and difficulty
        // but never exceeds 4.
        addPathNodes(nodes, solution, occupied, NodeType.UNSTABLE,
                realmIndex < 3 ? 0 : Math.min(4, realmIndex - 1 + Math.max(0, puzzleDifficulty)),
                QiType.NORMAL, 15, -1, random, false);
        addReverseNodes(nodes, solution, occupied, realmIndex < 3 ? 0 : 1 + (realmIndex >= 5 ? 1 : 0), 10, random);
        // Runs after every gather and drain has been placed, so a single adjusted node brings the
        // route's final strength into the realm's range.
        balancePathStrength(nodes, solution, startingStrength, strengthRange[0], strengthRange[1]);
        // Directed edges take the route's own travel direction, so the solution route never moves
        // against an arrow.
        addDirectionalEdges(solution, realmIndex, directionalEdges);
        addCollapsingEdges(solution, realmIndex, collapsingEdges);
        addOptionalNodes(nodes, solutionSet, realmIndex, target.elements(), random);
        // Element strings are rewritten here, so requiredElements is rebuilt from the nodes to
        // stay in step with the grid.
        normalizeElementNodes(nodes, requiredNodes, target.elements());
        requiredElements = requiredNodes.stream()
                .map(index -> nodes.get(index).element())
                .toList();
        // False cores and hazards go on off-route cells only; hazards are placed last so they
        // choose among cells still NORMAL.
        addFalseCores(nodes, solutionSet, realmIndex, random);
        addMovingHazards(nodes, solution, realmIndex, movingHazards, random);

        // START and CORE are written last so no earlier pass can leave a different type on the two
        // route ends.
        nodes.set(start, Node.simple(NodeType.START));
        nodes.set(finalCore, Node.simple(NodeType.CORE));
        coreNodes.add(finalCore);

        // The allowances match the replay: a branch costs two steps, one for each sub-core. Each
        // rotating node may wait up to three ticks. Each hazard adds two steps to the maximum
        // only.
        int branchMoves = branch == null ? 0 : 2;
        int rotatingAllowance = (int) nodes.stream()
                .filter(node -> node.type() == NodeType.ROTATING)
                .count() * 3;
        int hazardAllowance = movingHazards.size() * 2;
        int adjustedIdealSteps = idealSteps + branchMoves + rotatingAllowance;
        // Higher difficulty leaves less room between ideal and maximum: 1 step at difficulty 3 and
        // above, 2 at difficulty 1 or 2, 3 otherwise.
        int minimumSlack = puzzleDifficulty >= 3 ? 1 : puzzleDifficulty >= 1 ? 2 : 3;
        int adjustedMaximumSteps = Math.max(adjustedIdealSteps + minimumSlack,
                maximumSteps + branchMoves + rotatingAllowance + hazardAllowance);
        // Starting stability covers every unstable and reverse penalty on the route plus a margin
        // of 20, within 85 to 100. Example: difficulty 3 gives base 91; four unstable nodes of 15
        // and two reverses of 10 cost 80, so max(91, 100) = 100.
        int unavoidableStabilityLoss = unavoidableStabilityLoss(nodes, solution);
        int baseStartingStability = 100 - Math.max(0, puzzleDifficulty) * 3;
        int safeStartingStability = Mth.clamp(
                Math.max(baseStartingStability, unavoidableStabilityLoss + 20), 85, 100);

        LingqiTrajectoryConfig config = new LingqiTrajectoryConfig(
                size,
                size,
                start,
                finalCore,
                nodes,
                requiredNodes,
                coreNodes,
                requiredElements,
                adjustedIdealSteps,
                adjustedMaximumSteps,
                safeStartingStability,
                startingStrength,
                strengthRange[0],
                strengthRange[1],
                realmIndex >= 2 || "wulei_zhengfa".equals(safeTarget),
                target.realm(),
                directionalEdges,
                collapsingEdges,
                timedRequirements,
                movingHazards,
                linkedPairs,
                switchGates,
                branch);
        // The route travels with the config so create can replay it.
        return new GeneratedPuzzle(config, solution);
    }

    /**
     * Replays the stored route move by move against the config's rules and returns true only if
     * every move is legal and every end condition holds. Malformed routes are rejected first:
     * wrong endpoints, repeated cells, or consecutive cells that are not adjacent.
     */
    private static boolean hasGuaranteedRoute(LingqiTrajectoryConfig config, List<Integer> route) {
        if (route == null || route.size() < 2
                || route.getFirst() != config.startIndex()
                || route.getLast() != config.finalCoreIndex()) {
            return false;
        }
        Set<Integer> routeNodes = new HashSet<>(route);
        if (routeNodes.size() != route.size()) {
            return false;
        }
        for (int i = 1; i < route.size(); i++) {
            if (!config.adjacent(route.get(i - 1), route.get(i))) {
                return false;
            }
        }

        // Any hazard path cell on the route or on a branch core rejects the candidate outright, so
        // hazard timing never needs simulating.
        Set<Integer> protectedNodes = new HashSet<>(routeNodes);
        if (config.branch() != null) {
            protectedNodes.add(config.branch().leftCore());
            protectedNodes.add(config.branch().rightCore());
        }
        for (MovingHazard hazard : config.movingHazards()) {
            for (int hazardNode : hazard.path()) {
                if (protectedNodes.contains(hazardNode)) {
                    return false;
                }
            }
        }

        // The start counts as activated without going through activateGuaranteedNode and without
        // using a step.
        GuaranteedRouteState state = new GuaranteedRouteState(config);
        state.activatedNodes.add(config.startIndex());
        int lastDx = 0;
        int lastDy = 0;

        for (int i = 1; i < route.size(); i++) {
            int from = route.get(i - 1);
            int to = route.get(i);
            Node fromNode = config.node(from);

            // A rotating node turns one quarter per step, so when its facing does not match the
            // next move the replay waits. It advances the clock up to three times, which covers
            // the other three facings, and each wait costs a step and possibly stability.
            if (fromNode.type() == NodeType.ROTATING
                    && !rotatingExitMatches(config, fromNode, from, to, state.steps)) {
                int guard = 0;
                boolean shiftedToExit = false;
                while (guard++ < 3 && advanceGuaranteedClock(config, state)) {
                    if (!deadlinesValid(state)) {
                        return false;
                    }
                    if (rotatingExitMatches(config, fromNode, from, to, state.steps)) {
                        shiftedToExit = true;
                        break;
                    }
                }
                if (!shiftedToExit) {
                    return false;
                }
            }

            // A rule on this pair whose direction differs from the move means the route travels
            // against an arrow.
            DirectedEdge directed = config.directionalRule(from, to);
            if (directed != null && (directed.from() != from || directed.to() != to)) {
                return false;
            }

            Node target = config.node(to);
            // Linked nodes disabled earlier by visiting their partner are as impassable as blocked
            // cells.
            if (target.type() == NodeType.BLOCKED
                    || target.type() == NodeType.FALSE_CORE
                    || state.disabledLinkedNodes.contains(to)) {
                return false;
            }
            if (target.type() == NodeType.GATE && !state.openedGateGroups.contains(target.group())) {
                return false;
            }
            if (target.type() == NodeType.QI_CHANNEL && target.qiType() != state.qiType) {
                return false;
            }

            // After a REVERSE node the next move must leave in a different direction from the move
            // that entered it; lastDx and lastDy still hold that entering move at this point.
            int dx = config.column(to) - config.column(from);
            int dy = config.row(to) - config.row(from);
            if (state.mustTurn && dx == lastDx && dy == lastDy) {
                return false;
            }
            state.mustTurn = false;

            // The clock advances before activation, so a TIMED node's deadline counts from the
            // step that reached it.
            if (!advanceGuaranteedClock(config, state)) {
                return false;
            }
            if (!activateGuaranteedNode(config, state, target, to)) {
                return false;
            }

            lastDx = dx;
            lastDy = dy;

            // Entering the split node simulates visiting both sub-cores as two extra steps. The
            // direction memory is then cleared, so the next route move is not held to any turn
            // rule.
            if (config.branch() != null
                    && to == config.branch().splitNode()
                    && !state.branchComplete) {
                if (!activateGuaranteedBranches(config, state, config.branch(), routeNodes)) {
                    return false;
                }
                lastDx = 0;
                lastDy = 0;
            }

            if (!deadlinesValid(state) || state.stability <= 0) {
                return false;
            }
        }

        // End conditions: every required node and core activated, every timer completed, the
        // branch done, and final strength inside the realm's range.
        if (!state.activatedNodes.containsAll(config.requiredNodes())
                || !state.activatedCores.containsAll(config.coreNodes())
                || state.completedTimers.size() < config.timedRequirements().size()
                || !state.branchComplete
                || state.strength < config.minimumStrength()
                || state.strength > config.maximumStrength()) {
            return false;
        }
        for (int i = 0; i < config.nodes().size(); i++) {
            if (config.node(i).required() && !state.activatedNodes.contains(i)) {
                return false;
            }
        }
        // Each element must be activated exactly as often as it appears in requiredElements.
        // Overshoot is already rejected during activation, so this loop catches shortfalls.
        Map<String, Integer> neededElementCounts = new HashMap<>();
        for (String requiredElement : config.requiredElements()) {
            neededElementCounts.merge(requiredElement, 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> needed : neededElementCounts.entrySet()) {
            if (state.elementActivations.getOrDefault(needed.getKey(), 0)
                    .intValue() != needed.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Facing is rotation plus step, modulo 4: 0 needs a move up (row −1), 1 right, 2 down, and 3
     * left. Example: rotation 1 at step 5 gives 6 mod 4 = 2, so only a downward move passes.
     */
    private static boolean rotatingExitMatches(
            LingqiTrajectoryConfig config, Node node, int from, int to, int step) {
        int direction = Math.floorMod(node.rotation() + step, 4);
        int dx = config.column(to) - config.column(from);
        int dy = config.row(to) - config.row(from);
        return switch (direction) {
            case 0 -> dx == 0 && dy == -1;
            case 1 -> dx == 1 && dy == 0;
            case 2 -> dx == 0 && dy == 1;
            default -> dx == -1 && dy == 0;
        };
    }

    /**
     * Every step beyond ideal costs 7 stability. Example: with ideal 20 and maximum 24, steps 21
     * to 24 cost 28 stability in total, and step 25 fails.
     */
    private static boolean advanceGuaranteedClock(
            LingqiTrajectoryConfig config, GuaranteedRouteState state) {
        state.steps++;
        if (state.steps > config.idealSteps()) {
            state.stability -= 7;
        }
        return state.steps <= config.maximumSteps() && state.stability > 0;
    }

    /**
     * Fails as soon as any running timer has a deadline earlier than the current step.
     */
    private static boolean deadlinesValid(GuaranteedRouteState state) {
        for (int deadline : state.timerDeadlines.values()) {
            if (state.steps > deadline) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies a node's effect to the replay state; returns false on a rule break or when stability
     * reaches zero.
     */
    private static boolean activateGuaranteedNode(LingqiTrajectoryConfig config,
                                                  GuaranteedRouteState state,
                                                  Node node,
                                                  int nodeIndex) {
        state.activatedNodes.add(nodeIndex);
        switch (node.type()) {
            case CORE, SUB_CORE -> state.activatedCores.add(nodeIndex);
            case ELEMENT -> {
                // The required count is recounted from requiredElements on every activation, so
                // one extra visit to a matching decoy element fails the replay.
                int count = state.elementActivations.merge(node.element(), 1, Integer::sum);
                int requiredCount = 0;
                for (String element : config.requiredElements()) {
                    if (element.equals(node.element())) {
                        requiredCount++;
                    }
                }
                if (count > requiredCount) {
                    return false;
                }
                // Required elements must be met in their order numbers 0, 1, 2 and so on, which
                // addRequiredElements assigns in route order.
                if (node.required() && config.strictOrder()) {
                    if (node.order() != state.expectedOrder) {
                        return false;
                    }
                    state.expectedOrder++;
                }
            }
            // Strength is capped at 150 here and cannot go below 0.
            case GATHER -> state.strength =
                    Mth.clamp(state.strength + node.amount(), 0, 150);
            case DRAIN -> state.strength = Math.max(0, state.strength - node.amount());
            // Stabilizing never lifts stability above the starting value.
            case STABILIZE -> state.stability =
                    Mth.clamp(state.stability + node.amount(), 0, config.startingStability());
            case REVERSE -> {
                state.stability -= Math.max(0, node.amount());
                state.mustTurn = true;
            }
            case UNSTABLE -> state.stability -= node.amount();
            case CONVERTER -> state.qiType = node.qiType();
            // The deadline is the current step plus the node's limit; visiting the trigger again
            // restarts the timer and clears its completion.
            case TIMED -> {
                state.timerDeadlines.put(node.group(), state.steps + node.amount());
                state.completedTimers.remove(node.group());
            }
            // The target counts only while its group's timer is running and its deadline has not
            // passed.
            case TIMED_TARGET -> {
                Integer deadline = state.timerDeadlines.get(node.group());
                if (deadline == null || state.steps > deadline) {
                    return false;
                }
                state.completedTimers.add(node.group());
                state.timerDeadlines.remove(node.group());
            }
            // Visiting either node of a pair disables the other one for the rest of the replay.
            case LINKED -> {
                for (LinkedPair pair : config.linkedPairs()) {
                    if (pair.first() == nodeIndex || pair.second() == nodeIndex) {
                        state.disabledLinkedNodes.add(pair.other(nodeIndex));
                    }
                }
            }
            case SWITCH -> state.openedGateGroups.add(node.group());
            case BLOCKED, FALSE_CORE -> {
                return false;
            }
            default -> {
            }
        }
        return state.stability > 0;
    }

    /**
     * Both sub-cores must lie off the route and beside the split node, and each visit costs one
     * clock step. The route itself never passes through them.
     */
    private static boolean activateGuaranteedBranches(LingqiTrajectoryConfig config,
                                                      GuaranteedRouteState state,
                                                      BranchDefinition branch,
                                                      Set<Integer> routeNodes) {
        if (routeNodes.contains(branch.leftCore())
                || routeNodes.contains(branch.rightCore())
                || !config.adjacent(branch.splitNode(), branch.leftCore())
                || !config.adjacent(branch.splitNode(), branch.rightCore())) {
            return false;
        }
        for (int branchNode : List.of(branch.leftCore(), branch.rightCore())) {
            Node node = config.node(branchNode);
            if (node.type() != NodeType.SUB_CORE || !advanceGuaranteedClock(config, state)) {
                return false;
            }
            state.activatedNodes.add(branchNode);
            state.activatedCores.add(branchNode);
            if (!deadlinesValid(state)) {
                return false;
            }
        }
        state.branchComplete = true;
        return true;
    }

    /**
     * Keeps only the route's element, gather, drain and stabilize nodes and turns every other
     * route cell back to NORMAL. Off-route required nodes and sub-cores are also cleared. Directed
     * edges, collapsing edges, timers, hazards, links, gates and the branch are dropped, ideal
     * steps become the route length, and the maximum is three more.
     */
    private static LingqiTrajectoryConfig guaranteedFallback(LingqiTrajectoryConfig original,
                                                             List<Integer> route) {
        List<Node> nodes = new ArrayList<>(original.nodes());
        Set<Integer> routeNodes = Set.copyOf(route);
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (!routeNodes.contains(i)) {
                if (node.required()
                        || node.type() == NodeType.SUB_CORE) {
                    nodes.set(i, Node.normal());
                }
                continue;
            }
            if (node.type() != NodeType.ELEMENT
                    && node.type() != NodeType.GATHER
                    && node.type() != NodeType.DRAIN
                    && node.type() != NodeType.STABILIZE) {
                nodes.set(i, Node.normal());
            }
        }
        nodes.set(original.startIndex(), Node.simple(NodeType.START));
        nodes.set(original.finalCoreIndex(), Node.simple(NodeType.CORE));
        // Strength is rebalanced on the stripped grid so the route still ends inside the original
        // range.
        balancePathStrength(
                nodes, route, original.startingStrength(),
                original.minimumStrength(), original.maximumStrength());
        // Only required nodes that sit on the route survive, in their original order.
        List<Integer> requiredNodes = original.requiredNodes().stream()
                .filter(routeNodes::contains)
                .toList();
        List<String> requiredElements = requiredNodes.stream()
                .map(node -> nodes.get(node).element())
                .toList();
        int steps = route.size() - 1;
        return new LingqiTrajectoryConfig(
                original.width(),
                original.height(),
                original.startIndex(),
                original.finalCoreIndex(),
                nodes,
                requiredNodes,
                List.of(original.finalCoreIndex()),
                requiredElements,
                steps,
                steps + 3,
                100,
                original.startingStrength(),
                original.minimumStrength(),
                original.maximumStrength(),
                original.strictOrder(),
                original.realm(),
                List.of(),
                Set.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                null);
    }

    /**
     * For a spell, a blank required level falls back to one inferred from its tier. For a method,
     * the limit level is used. Unknown ids and other learning types fall through to a fixed
     * default level and realm with no elements.
     */
    private static Target resolveTarget(String learningType, String targetId) {
        if ("spell".equals(learningType)) {
            ModSpells.SpellDef spell = ModSpells.get(targetId);
            if (spell != null) {
                String level = spell.requiredLevel();
                if (level == null || level.isBlank()) {
                    level = inferredLevel(spell.tier());
                }
                return new Target(
                        level,
                        CultivationLevels.getLevelDef(level).realm(),
                        parseElements(spell.element())
                );
            }
        } else if ("method".equals(learningType)) {
            CultivationMethods.MethodDef method = CultivationMethods.get(targetId);
            if (method != null) {
                String level = method.limitLevel();
                return new Target(level, CultivationLevels.getLevelDef(level).realm(),
                        parseElements(method.element()));
            }
        }
        String fallback = "练气前期";
        return new Target(fallback, "练气", List.of());
    }

    /**
     * Null or unlisted tiers get the same default level string that resolveTarget falls back to.
     */
    private static String inferredLevel(String tier) {
        return switch (tier == null ? "" : tier) {
            case "heaven" -> "化神前期";
            case "immortal", "divine" -> "炼虚前期";
            case "earth" -> "金丹前期";
            default -> "练气前期";
        };
    }

    /**
     * Splits on commas, trims each part, keeps only names in SpiritRoots.ALL_ELEMENTS, and removes
     * duplicates while keeping first-seen order. Example: "A, B,A" gives [A, B] when both names
     * are known. Blank, "any" and "none" mean no elements.
     */
    private static List<String> parseElements(String element) {
        if (element == null || element.isBlank()
                || "any".equalsIgnoreCase(element) || "none".equalsIgnoreCase(element)) {
            return List.of();
        }
        LinkedHashSet<String> parsed = new LinkedHashSet<>();
        for (String part : element.split(",")) {
            String trimmed = part.trim();
            if (SpiritRoots.ALL_ELEMENTS.contains(trimmed)) {
                parsed.add(trimmed);
            }
        }
        return List.copyOf(parsed);
    }

    /**
     * Pressure comes from points divided by 5,000 when points are positive, otherwise from
     * difficulty divided by talent. Each source is bucketed, and the harder bucket wins. Example:
     * 15,000 points is pressure 3.0, bucket 2; talent 0.5 is bucket 2; the result is 2. Talent
     * below 0.1 is clamped to 0.1, so it always gives bucket 4.
     */
    private static int pointDifficulty(int requestedPoints, float difficulty, float talent) {
        float clampedTalent = Mth.clamp(talent, 0.1F, 1.0F);
        float pressure = requestedPoints > 0
                ? requestedPoints / (float) BASE_LEARNING_POINTS
                : difficulty / clampedTalent;
        int fromPoints;
        if (pressure >= 8.0F) {
            fromPoints = 4;
        } else if (pressure >= 5.0F) {
            fromPoints = 3;
        } else if (pressure >= 2.5F) {
            fromPoints = 2;
        } else if (pressure >= 1.5F) {
            fromPoints = 1;
        } else if (pressure <= 0.5F) {
            fromPoints = -1;
        } else {
            fromPoints = 0;
        }

        int fromTalent;
        if (clampedTalent <= 0.2F) {
            fromTalent = 4;
        } else if (clampedTalent <= 0.4F) {
            fromTalent = 3;
        } else if (clampedTalent <= 0.6F) {
            fromTalent = 2;
        } else if (clampedTalent <= 0.8F) {
            fromTalent = 1;
        } else {
            fromTalent = 0;
        }
        return Math.max(fromPoints, fromTalent);
    }

    /**
     * Realm 1 is capped at difficulty 1 and realm 2 at difficulty 2; later realms keep the raw
     * value.
     */
    private static int earlyRealmDifficulty(int realmIndex, int rawDifficulty) {
        return switch (realmIndex) {
            case 1 -> Math.min(rawDifficulty, 1);
            case 2 -> Math.min(rawDifficulty, 2);
            default -> rawDifficulty;
        };
    }

    /**
     * Returns the realm's final-strength range as {minimum, maximum}; realms 5 and 6 share the
     * last case.
     */
    private static int[] strengthRange(int realmIndex) {
        return switch (realmIndex) {
            case 1 -> new int[]{20, 100};
            case 2 -> new int[]{40, 100};
            case 3 -> new int[]{60, 80};
            case 4 -> new int[]{65, 85};
            default -> new int[]{70, 90};
        };
    }

    /**
     * Collects the non-NORMAL qi types of the target's elements in order. With none, seed parity
     * picks YIN or YANG. A lone type gets a partner: YIN gets YANG, FIRE gets WATER, anything else
     * gets THUNDER. A lone THUNDER therefore stays a one-element list, which the modulo in
     * addQiConversionSystems accepts.
     */
    private static List<QiType> advancedQiTypes(List<String> targetElements, long seed) {
        LinkedHashSet<QiType> types = new LinkedHashSet<>();
        for (String element : targetElements) {
            QiType type = QiType.fromElement(element);
            if (type != QiType.NORMAL) {
                types.add(type);
            }
        }
        if (types.isEmpty()) {
            types.add((seed & 1L) == 0L ? QiType.YIN : QiType.YANG);
        }
        if (types.size() < 2) {
            QiType first = types.iterator().next();
            types.add(first == QiType.YIN ? QiType.YANG
                    : first == QiType.FIRE ? QiType.WATER : QiType.THUNDER);
        }
        return List.copyOf(types);
    }

    /**
     * From realm 4, one converter and channel pair (two from realm 5) is placed on the route. The
     * channel's lower bound sits after the converter, so the route picks up the qi type before it
     * enters the channel. Example with 31 route cells: converter near slot round(3.72) = 4 and
     * channel near slot round(7.44) = 7.
     */
    private static void addQiConversionSystems(
            List<Node> nodes,
            List<Integer> route,
            Set<Integer> claimedRouteSlots,
            int realmIndex,
            List<QiType> availableTypes) {
        if (realmIndex < 4) {
            return;
        }
        int systemCount = realmIndex >= 5 ? 2 : 1;
        for (int system = 0; system < systemCount; system++) {
            int converterSlot = claimPosition(
                    route, claimedRouteSlots,
                    Math.round(route.size() * (system == 0 ? 0.12F : 0.42F)),
                    1, route.size() - 3);
            if (converterSlot < 0) {
                continue;
            }
            int channelSlot = claimPosition(
                    route, claimedRouteSlots,
                    Math.round(route.size() * (system == 0 ? 0.24F : 0.54F)),
                    Math.max(2, converterSlot + 1), route.size() - 2);
            if (channelSlot < 0) {
                continue;
            }
            QiType qiType = availableTypes.get(system % availableTypes.size());
            nodes.set(route.get(converterSlot), new Node(
                    NodeType.CONVERTER, "", -1, true, qiType, 0, system, 0));
            nodes.set(route.get(channelSlot), new Node(
                    NodeType.QI_CHANNEL, "", -1, true, qiType, 0, system, 0));
        }
    }

    /**
     * Below realm 3 there are no extra cores. Realm 3 places one or two sub-cores directly on the
     * route. From realm 4 the route gets a split node with two off-route sub-cores, which may
     * overwrite cells sealed earlier.
     */
    private static BranchDefinition addCoreStructure(
            List<Node> nodes,
            List<Integer> route,
            Set<Integer> claimedRouteSlots,
            int realmIndex,
            List<Integer> cores) {
        if (realmIndex < 3) {
            return null;
        }
        if (realmIndex == 3) {
            int firstSlot = claimPosition(route, claimedRouteSlots,
                    Math.round(route.size() * 0.55F), 2, route.size() - 4);
            if (firstSlot < 0) {
                return null;
            }
            int firstCore = route.get(firstSlot);
            nodes.set(firstCore, new Node(
                    NodeType.SUB_CORE, "", -1, true, QiType.NORMAL, 0, 0, 0));
            cores.add(firstCore);
            int secondSlot = claimPosition(route, claimedRouteSlots,
                    Math.round(route.size() * 0.76F), firstSlot + 1, route.size() - 2);
            if (secondSlot >= 0) {
                int secondCore = route.get(secondSlot);
                nodes.set(secondCore, new Node(
                        NodeType.SUB_CORE, "", -1, true, QiType.NORMAL, 0, 1, 0));
                cores.add(secondCore);
            }
            return null;
        }

        int splitSlot = findBranchSplitPosition(route, claimedRouteSlots, nodes.size());
        if (splitSlot < 0) {
            return null;
        }
        int splitNode = route.get(splitSlot);
        Set<Integer> routeSet = Set.copyOf(route);
        // Neighbors are sorted, so the left core is always the lower cell index; the grid side
        // comes from the square root because the grid is square.
        List<Integer> neighbors = allNeighbors(splitNode, (int) Math.sqrt(nodes.size())).stream()
                .filter(node -> !routeSet.contains(node))
                .sorted()
                .toList();
        if (neighbors.size() < 2) {
            return null;
        }
        // The split slot is claimed only after two free neighbors are confirmed, since
        // findBranchSplitPosition does not claim.
        claimedRouteSlots.add(splitSlot);
        int leftCore = neighbors.get(0);
        int rightCore = neighbors.get(1);
        nodes.set(splitNode, Node.simple(NodeType.SPLIT));
        nodes.set(leftCore, new Node(
                NodeType.SUB_CORE, "", -1, true, QiType.NORMAL, 0, 0, 0));
        nodes.set(rightCore, new Node(
                NodeType.SUB_CORE, "", -1, true, QiType.NORMAL, 0, 1, 0));
        cores.add(leftCore);
        cores.add(rightCore);
        return new BranchDefinition(splitNode, leftCore, rightCore, 10);
    }

    /**
     * From realm 3, a trigger and its target are placed three to six route slots apart, preferring
     * four. The limit is that distance plus a rotation buffer plus one, with a floor of 5 (4 from
     * realm 5). Example: realm 4 with the trigger at slot 17 and the target at 21 gives max(5, 4 +
     * 3 + 1) = 8.
     */
    private static void addTimedSystem(
            List<Node> nodes,
            List<Integer> route,
            Set<Integer> claimedRouteSlots,
            int realmIndex,
            List<TimedRequirement> requirements) {
        if (realmIndex < 3) {
            return;
        }
        int triggerSlot = claimPosition(route, claimedRouteSlots,
                Math.round(route.size() * (realmIndex >= 4 ? 0.56F : 0.38F)),
                2, route.size() - 7);
        if (triggerSlot < 0) {
            return;
        }
        int targetSlot = claimPosition(route, claimedRouteSlots,
                triggerSlot + 4, triggerSlot + 3,
                Math.min(route.size() - 2, triggerSlot + 6));
        if (targetSlot < 0) {
            return;
        }
        int group = 0;
        int trigger = route.get(triggerSlot);
        int target = route.get(targetSlot);
        int rotationBuffer = realmIndex >= 6 ? 6 : realmIndex >= 4 ? 3 : 0;
        int limit = Math.max(realmIndex >= 5 ? 4 : 5,
                targetSlot - triggerSlot + rotationBuffer + 1);
        nodes.set(trigger, new Node(
                NodeType.TIMED, "", -1, true, QiType.NORMAL, limit, group, 0));
        nodes.set(target, new Node(
                NodeType.TIMED_TARGET, "", -1, true, QiType.NORMAL, 0, group, 0));
        requirements.add(new TimedRequirement(trigger, target, limit, group));
    }

    /**
     * The switch comes at least two slots before its gate on the route, so group 0 is already open
     * when the route reaches the gate.
     */
    private static void addSwitchGate(
            List<Node> nodes,
            List<Integer> route,
            Set<Integer> claimedRouteSlots,
            int realmIndex,
            List<SwitchGate> gates) {
        if (realmIndex < 4) {
            return;
        }
        int switchSlot = claimPosition(route, claimedRouteSlots,
                Math.round(route.size() * 0.18F), 1, route.size() - 6);
        if (switchSlot < 0) {
            return;
        }
        int gateSlot = claimPosition(route, claimedRouteSlots,
                Math.round(route.size() * 0.48F), switchSlot + 2, route.size() - 2);
        if (gateSlot < 0) {
            return;
        }
        int switchNode = route.get(switchSlot);
        int gateNode = route.get(gateSlot);
        nodes.set(switchNode, new Node(
                NodeType.SWITCH, "", -1, true, QiType.NORMAL, 0, 0, 0));
        nodes.set(gateNode, new Node(
                NodeType.GATE, "", -1, true, QiType.NORMAL, 0, 0, 0));
        gates.add(new SwitchGate(switchNode, gateNode, 0));
    }

    /**
     * From realm 4, one rotating node is placed near 62% of the route, and from realm 6 a second
     * one near 70%, each with a random starting facing.
     */
    private static void addRotatingNodes(
            List<Node> nodes,
            List<Integer> route,
            Set<Integer> claimedRouteSlots,
            int realmIndex,
            Random random) {
        if (realmIndex < 4) {
            return;
        }
        int count = realmIndex >= 6 ? 2 : 1;
        for (int i = 0; i < count; i++) {
            int slot = claimPosition(route, claimedRouteSlots,
                    Math.round(route.size() * (0.62F + i * 0.08F)), 2, route.size() - 2);
            if (slot >= 0) {
                nodes.set(route.get(slot), new Node(
                        NodeType.ROTATING, "", -1, true, QiType.NORMAL, 0, i,
                        random.nextInt(4)));
            }
        }
    }

    /**
     * Pairs a required route node with a random off-route plain cell; visiting either one disables
     * the other, so the player must pass up the off-route cell. The random draw happens before the
     * slot check, so the random sequence advances either way.
     */
    private static void addLinkedChoice(
            List<Node> nodes,
            List<Integer> route,
            Set<Integer> routeSet,
            Set<Integer> claimedRouteSlots,
            int realmIndex,
            List<LinkedPair> pairs,
            Random random) {
        if (realmIndex < 4) {
            return;
        }
        int requiredSlot = claimPosition(route, claimedRouteSlots,
                Math.round(route.size() * 0.68F), 2, route.size() - 2);
        int temptation = randomOutsideNode(nodes, routeSet, random);
        if (requiredSlot < 0 || temptation < 0) {
            return;
        }
        int required = route.get(requiredSlot);
        nodes.set(required, new Node(
                NodeType.LINKED, "", -1, true, QiType.YANG, 0, 0, 0));
        nodes.set(temptation, new Node(
                NodeType.LINKED, "", -1, false, QiType.YIN, 0, 0, 0));
        pairs.add(new LinkedPair(required, temptation, 0));
    }

    /**
     * Spreads the requested elements evenly along the route. Example: 31 cells and 4 elements give
     * preferred slots 1 + round(5.6, 11.2, 16.8, 22.4) = 7, 12, 18, 23. Slots are sorted so each
     * order number follows route order.
     */
    private static List<Integer> addRequiredElements(
            List<Node> nodes, List<Integer> route, Set<Integer> claimed, List<String> elements) {
        if (elements.isEmpty()) {
            return List.of();
        }
        List<Integer> rawSlots = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            int preferred = 1 + Math.round((i + 1) * (route.size() - 3f)
                    / (elements.size() + 1));
            int slot = claimPosition(route, claimed, preferred, 1, route.size() - 2);
            if (slot >= 0) {
                rawSlots.add(slot);
            }
        }
        Collections.sort(rawSlots);
        List<Integer> requiredNodes = new ArrayList<>();
        for (int order = 0; order < rawSlots.size(); order++) {
            int node = route.get(rawSlots.get(order));
            String element = elements.get(order % elements.size());
            nodes.set(node, new Node(NodeType.ELEMENT, element, order, true,
                    QiType.fromElement(element), 0, -1, 0));
            requiredNodes.add(node);
        }
        return List.copyOf(requiredNodes);
    }

    /**
     * Takes random free interior slots, at most count of them, and claims each one it fills.
     */
    private static void addPathNodes(
            List<Node> nodes, List<Integer> route, Set<Integer> claimed, NodeType type,
            int count, QiType qiType, int amount, int group, Random random, boolean required) {
        List<Integer> eligible = freePathPositions(route, claimed);
        Collections.shuffle(eligible, random);
        for (int i = 0; i < Math.min(count, eligible.size()); i++) {
            int slot = eligible.get(i);
            claimed.add(slot);
            nodes.set(route.get(slot), new Node(type, "", -1, required, qiType, amount, group, 0));
        }
    }

    /**
     * Only slots where the route changes direction are eligible, so the route's own next move
     * already satisfies the turn rule that REVERSE imposes.
     */
    private static void addReverseNodes(
            List<Node> nodes, List<Integer> route, Set<Integer> claimed, int count,
            int amount, Random random) {
        List<Integer> turns = new ArrayList<>();
        for (int i = 1; i < route.size() - 1; i++) {
            if (claimed.contains(i)) {
                continue;
            }
            int before = route.get(i - 1);
            int current = route.get(i);
            int after = route.get(i + 1);
            int beforeDx = current % gridSize(nodes) - before % gridSize(nodes);
            int beforeDy = current / gridSize(nodes) - before / gridSize(nodes);
            int afterDx = after % gridSize(nodes) - current % gridSize(nodes);
            int afterDy = after / gridSize(nodes) - current / gridSize(nodes);
            if (beforeDx != afterDx || beforeDy != afterDy) {
                turns.add(i);
            }
        }
        Collections.shuffle(turns, random);
        for (int i = 0; i < Math.min(count, turns.size()); i++) {
            int slot = turns.get(i);
            claimed.add(slot);
            nodes.set(route.get(slot), new Node(
                    NodeType.REVERSE, "", -1, false, QiType.NORMAL, amount, -1, 0));
        }
    }

    /**
     * Computes the route's final strength. If it is below the minimum, the shortfall is added to
     * the first gather on the route; if above the maximum, the excess goes to the first drain.
     * With no such node, the first plain interior cell becomes one. Example: strength 50 with
     * minimum 60 adds 10 to the first gather.
     */
    private static void balancePathStrength(List<Node> nodes, List<Integer> route,
                                            int startingStrength, int minimum, int maximum) {
        int strength = pathStrength(nodes, route, startingStrength);
        if (strength >= minimum && strength <= maximum) {
            return;
        }
        NodeType type = strength < minimum ? NodeType.GATHER : NodeType.DRAIN;
        int needed = strength < minimum
                ? minimum - strength
                : strength - maximum;
        for (int nodeIndex : route) {
            Node node = nodes.get(nodeIndex);
            if (node.type() == type) {
                nodes.set(nodeIndex, new Node(
                        node.type(), node.element(), node.order(), node.required(),
                        node.qiType(), node.amount() + needed, node.group(), node.rotation()));
                return;
            }
        }
        for (int i = 1; i < route.size() - 1; i++) {
            int nodeIndex = route.get(i);
            if (nodes.get(nodeIndex).type() == NodeType.NORMAL) {
                nodes.set(nodeIndex, new Node(
                        type, "", -1, true, QiType.NORMAL, needed, -1, 0));
                return;
            }
        }
    }

    /**
     * Gathers add without an upper cap and drains stop at zero, applied in route order.
     */
    private static int pathStrength(List<Node> nodes, List<Integer> route, int startingStrength) {
        int strength = startingStrength;
        for (int index : route) {
            Node node = nodes.get(index);
            if (node.type() == NodeType.GATHER) {
                strength += node.amount();
            } else if (node.type() == NodeType.DRAIN) {
                strength = Math.max(0, strength - node.amount());
            }
        }
        return strength;
    }

    /**
     * Sums only the fixed unstable and reverse penalties on the route; stabilizers and overtime
     * losses are not counted.
     */
    private static int unavoidableStabilityLoss(List<Node> nodes, List<Integer> route) {
        int loss = 0;
        for (int index : route) {
            Node node = nodes.get(index);
            if (node.type() == NodeType.UNSTABLE || node.type() == NodeType.REVERSE) {
                loss += Math.max(0, node.amount());
            }
        }
        return loss;
    }

    private static int gridSize(List<Node> nodes) {
        return Math.max(1, (int) Math.sqrt(nodes.size()));
    }

    /**
     * Spreads 3, 5 or 7 one-way edges evenly along the route, each pointing the way the route
     * travels. Example: 18 route cells and count 3 give start slots 1 + round(3.75, 7.5, 11.25) =
     * 5, 9, 12.
     */
    private static void addDirectionalEdges(
            List<Integer> route, int realmIndex, List<DirectedEdge> directionalEdges) {
        if (realmIndex < 2) {
            return;
        }
        int count = Math.min(realmIndex >= 4 ? 7 : realmIndex == 3 ? 5 : 3, route.size() - 1);
        for (int i = 0; i < count; i++) {
            int from = 1 + Math.round((i + 1) * (route.size() - 3f) / (count + 1));
            from = Mth.clamp(from, 0, route.size() - 2);
            directionalEdges.add(new DirectedEdge(route.get(from), route.get(from + 1)));
        }
    }

    /**
     * Uses the same even spacing as addDirectionalEdges but stores undirected edges, 3 at realm 3
     * and 6 from realm 4.
     */
    private static void addCollapsingEdges(
            List<Integer> route, int realmIndex, Set<Edge> collapsingEdges) {
        if (realmIndex < 3) {
            return;
        }
        int count = realmIndex >= 4 ? 6 : 3;
        for (int i = 0; i < count; i++) {
            int from = 1 + Math.round((i + 1) * (route.size() - 3f) / (count + 1));
            from = Mth.clamp(from, 0, route.size() - 2);
            collapsingEdges.add(new Edge(route.get(from), route.get(from + 1)));
        }
    }

    /**
     * Off-route extras that the player may take or skip: a gather and a stabilizer from realm 2,
     * plus a drain and a decoy copy of the first target element from realm 3.
     */
    private static void addOptionalNodes(
            List<Node> nodes, Set<Integer> routeNodes, int realmIndex,
            List<String> targetElements, Random random) {
        if (realmIndex < 2) {
            return;
        }
        int gather = randomOutsideNode(nodes, routeNodes, random);
        if (gather >= 0) nodes.set(gather, new Node(NodeType.GATHER, "", -1, false,
                QiType.NORMAL, 20, -1, 0));
        int stabilize = randomOutsideNode(nodes, routeNodes, random);
        if (stabilize >= 0) nodes.set(stabilize, new Node(NodeType.STABILIZE, "", -1, false,
                QiType.NORMAL, 15, -1, 0));
        if (realmIndex >= 3) {
            int drain = randomOutsideNode(nodes, routeNodes, random);
            if (drain >= 0) nodes.set(drain, new Node(NodeType.DRAIN, "", -1, false,
                    QiType.NORMAL, 15, -1, 0));
            if (!targetElements.isEmpty()) {
                int decoy = randomOutsideNode(nodes, routeNodes, random);
                if (decoy >= 0) {
                    String element = targetElements.get(0);
                    nodes.set(decoy, new Node(NodeType.ELEMENT, element, -1, false,
                            QiType.fromElement(element), 0, -1, 0));
                }
            }
        }
    }

    /**
     * Required element nodes cycle through the target elements in required-list order. Optional
     * element nodes cycle separately in cell index order. Without target elements, every element
     * node becomes plain.
     */
    private static void normalizeElementNodes(
            List<Node> nodes, List<Integer> requiredNodes, List<String> targetElements) {
        Set<Integer> required = Set.copyOf(requiredNodes);
        if (targetElements.isEmpty()) {
            for (int i = 0; i < nodes.size(); i++) {
                if (nodes.get(i).type() == NodeType.ELEMENT) {
                    nodes.set(i, Node.normal());
                }
            }
            return;
        }
        for (int i = 0; i < requiredNodes.size(); i++) {
            int nodeIndex = requiredNodes.get(i);
            Node old = nodes.get(nodeIndex);
            String element = targetElements.get(i % targetElements.size());
            nodes.set(nodeIndex, new Node(NodeType.ELEMENT, element, old.order(),
                    true, QiType.fromElement(element), old.amount(), old.group(), old.rotation()));
        }
        int optionalIndex = 0;
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node.type() != NodeType.ELEMENT || required.contains(i)) {
                continue;
            }
            String element = targetElements.get(
                    optionalIndex++ % targetElements.size());
            nodes.set(i, new Node(NodeType.ELEMENT, element, node.order(),
                    false, QiType.fromElement(element), node.amount(),
                    node.group(), node.rotation()));
        }
    }

    /**
     * From realm 4, one false core is placed off the route (two at realm 6); entering one fails
     * the replay.
     */
    private static void addFalseCores(
            List<Node> nodes, Set<Integer> routeNodes, int realmIndex, Random random) {
        if (realmIndex < 4) {
            return;
        }
        int count = realmIndex >= 6 ? 2 : 1;
        for (int i = 0; i < count; i++) {
            int node = randomOutsideNode(nodes, routeNodes, random);
            if (node >= 0) {
                nodes.set(node, new Node(NodeType.FALSE_CORE, "", -1, false,
                        QiType.NORMAL, 30, i, 0));
            }
        }
    }

    /**
     * Picks up to eight plain off-route cells nearest to the cell about halfway along the route by
     * Manhattan distance, shuffles them, and keeps up to four as the hazard's path. The route
     * length check keeps the anchor slot inside the list. Hazards move every step from realm 5 and
     * every second step before that.
     */
    private static void addMovingHazards(
            List<Node> nodes,
            List<Integer> route,
            int realmIndex,
            List<MovingHazard> movingHazards,
            Random random) {
        if (realmIndex < 4 || route.size() < 8) {
            return;
        }

        int anchorSlot = Math.round(route.size() * 0.52F);
        int anchorNode = route.get(anchorSlot);
        int size = (int) Math.sqrt(nodes.size());
        int anchorColumn = anchorNode % size;
        int anchorRow = anchorNode / size;
        Set<Integer> routeNodes = Set.copyOf(route);
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            if (!routeNodes.contains(i) && nodes.get(i).type() == NodeType.NORMAL) {
                candidates.add(i);
            }
        }
        // List.sort is stable, so cells at equal distance keep ascending index order before the
        // shuffle.
        candidates.sort((first, second) -> {
            int firstDistance = Math.abs(first % size - anchorColumn)
                    + Math.abs(first / size - anchorRow);
            int secondDistance = Math.abs(second % size - anchorColumn)
                    + Math.abs(second / size - anchorRow);
            return Integer.compare(firstDistance, secondDistance);
        });
        int candidateCount = Math.min(8, candidates.size());
        List<Integer> localNodes = new ArrayList<>(candidates.subList(0, candidateCount));
        Collections.shuffle(localNodes, random);
        List<Integer> path = new ArrayList<>(localNodes.subList(0, Math.min(4, localNodes.size())));
        if (path.size() >= 2) {
            movingHazards.add(new MovingHazard(List.copyOf(path), realmIndex >= 5 ? 1 : 2));
        }
    }

    /**
     * Clamps the preferred slot into [min, max], then searches outward, trying the later slot
     * before the earlier one at each distance. It claims and returns the first free slot, or -1.
     * Example: preferred 10 with slot 10 taken, min 2 and max 20 gives 11.
     */
    private static int claimPosition(
            List<Integer> route, Set<Integer> claimed, int preferred, int min, int max) {
        if (min > max) {
            return -1;
        }
        preferred = Mth.clamp(preferred, min, max);
        for (int offset = 0; offset < route.size(); offset++) {
            int after = preferred + offset;
            if (after <= max && !claimed.contains(after)) {
                claimed.add(after);
                return after;
            }
            int before = preferred - offset;
            if (before >= min && !claimed.contains(before)) {
                claimed.add(before);
                return before;
            }
        }
        return -1;
    }

    /**
     * Searches outward from 38% of the route for an unclaimed slot between 2 and size − 4 whose
     * cell has at least two neighbors off the route; the slot is not claimed here.
     */
    private static int findBranchSplitPosition(
            List<Integer> route, Set<Integer> claimed, int nodeCount) {
        int size = Math.max(1, (int) Math.sqrt(nodeCount));
        Set<Integer> routeSet = Set.copyOf(route);
        int preferred = Math.round(route.size() * 0.38F);
        for (int offset = 0; offset < route.size(); offset++) {
            int[] slots = {preferred + offset, preferred - offset};
            for (int slot : slots) {
                if (slot < 2 || slot >= route.size() - 3 || claimed.contains(slot)) {
                    continue;
                }
                int routeNode = route.get(slot);
                long freeNeighbors = allNeighbors(routeNode, size).stream()
                        .filter(node -> !routeSet.contains(node))
                        .count();
                if (freeNeighbors >= 2) {
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * Interior slots only, so the start and final core are never offered.
     */
    private static List<Integer> freePathPositions(List<Integer> route, Set<Integer> claimed) {
        List<Integer> free = new ArrayList<>();
        for (int i = 1; i < route.size() - 1; i++) {
            if (!claimed.contains(i)) {
                free.add(i);
            }
        }
        return free;
    }

    /**
     * Returns a random off-route cell that is still NORMAL, or -1 when none remains.
     */
    private static int randomOutsideNode(List<Node> nodes, Set<Integer> routeNodes, Random random) {
        List<Integer> plain = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            if (!routeNodes.contains(i) && nodes.get(i).type() == NodeType.NORMAL) {
                plain.add(i);
            }
        }
        return plain.isEmpty() ? -1 : plain.get(random.nextInt(plain.size()));
    }

    /**
     * Cycles through the elements until count entries exist: [A, B] with 5 gives A, B, A, B, A.
     */
    private static List<String> repeatElements(List<String> elements, int count) {
        if (elements.isEmpty() || count <= 0) {
            return List.of();
        }
        List<String> repeated = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            repeated.add(elements.get(i % elements.size()));
        }
        return List.copyOf(repeated);
    }

    /**
     * Seals a fraction of off-route cells that grows with realm and difficulty. Example: realm 3,
     * difficulty 1 gives 0.22 + 0.105 + 0.04 = 0.365, so 30 candidates yield round(10.95) = 11
     * blocked cells. Negative difficulty lowers the fraction, but the clamp keeps it between 0.20
     * and 0.55.
     */
    private static void addSealedNodes(
            List<Node> nodes, Set<Integer> routeNodes, int realmIndex, int difficulty, Random random) {
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            if (!routeNodes.contains(i)) {
                candidates.add(i);
            }
        }
        Collections.shuffle(candidates, random);
        float density = 0.22F + realmIndex * 0.035F + difficulty * 0.04F;
        density = Mth.clamp(density, 0.20F, 0.55F);
        int count = Math.min(candidates.size(), Math.round(candidates.size() * density));
        for (int i = 0; i < count; i++) {
            nodes.set(candidates.get(i), Node.simple(NodeType.BLOCKED));
        }
    }

    /**
     * Starts on a random border cell and walks to unvisited neighbors. It favors neighbors with
     * more unvisited neighbors of their own, choosing at random between the best two. A walk that
     * gets stuck restarts, up to 768 times. After that, a prefix of a transformed serpentine is
     * used, which always supplies the moves because moves stay below the cell count.
     */
    private static List<Integer> randomWindingPath(int size, int moves, Random random) {
        List<Integer> edgeCandidates = new ArrayList<>();
        for (int i = 0; i < size * size; i++) {
            int x = i % size;
            int y = i / size;
            if (x == 0 || y == 0 || x == size - 1 || y == size - 1) {
                edgeCandidates.add(i);
            }
        }
        for (int attempt = 0; attempt < 768; attempt++) {
            boolean[] visited = new boolean[size * size];
            List<Integer> path = new ArrayList<>(moves + 1);
            int current = edgeCandidates.get(random.nextInt(edgeCandidates.size()));
            visited[current] = true;
            path.add(current);
            while (path.size() <= moves) {
                List<Integer> neighbors = unvisitedNeighbors(current, size, visited);
                if (neighbors.isEmpty()) {
                    break;
                }
                Collections.shuffle(neighbors, random);
                // The stable sort after the shuffle keeps ties in random order while ranking by
                // remaining freedom.
                neighbors.sort((a, b) -> Integer.compare(
                        unvisitedNeighborCount(b, size, visited),
                        unvisitedNeighborCount(a, size, visited)));
                current = neighbors.get(random.nextInt(Math.min(2, neighbors.size())));
                visited[current] = true;
                path.add(current);
            }
            if (path.size() == moves + 1) {
                return List.copyOf(path);
            }
        }
        List<Integer> fallback = transformedSerpentine(size, random.nextInt(8));
        return List.copyOf(fallback.subList(0, moves + 1));
    }

    /**
     * Walks rows left to right and right to left in turn, so consecutive cells are always
     * adjacent. The eight transforms apply mirror and transpose combinations of the square, so the
     * start can land on any corner, moving in either axis.
     */
    private static List<Integer> transformedSerpentine(int size, int transform) {
        List<Integer> result = new ArrayList<>(size * size);
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                int localColumn = (row & 1) == 0 ? column : size - 1 - column;
                int x;
                int y;
                switch (transform) {
                    case 1 -> {
                        x = size - 1 - localColumn;
                        y = row;
                    }
                    case 2 -> {
                        x = localColumn;
                        y = size - 1 - row;
                    }
                    case 3 -> {
                        x = size - 1 - localColumn;
                        y = size - 1 - row;
                    }
                    case 4 -> {
                        x = row;
                        y = localColumn;
                    }
                    case 5 -> {
                        x = size - 1 - row;
                        y = localColumn;
                    }
                    case 6 -> {
                        x = row;
                        y = size - 1 - localColumn;
                    }
                    case 7 -> {
                        x = size - 1 - row;
                        y = size - 1 - localColumn;
                    }
                    default -> {
                        x = localColumn;
                        y = row;
                    }
                }
                result.add(y * size + x);
            }
        }
        return result;
    }

    private static List<Integer> unvisitedNeighbors(int index, int size, boolean[] visited) {
        List<Integer> neighbors = new ArrayList<>(4);
        for (int neighbor : allNeighbors(index, size)) {
            if (!visited[neighbor]) {
                neighbors.add(neighbor);
            }
        }
        return neighbors;
    }

    private static int unvisitedNeighborCount(int index, int size, boolean[] visited) {
        return unvisitedNeighbors(index, size, visited).size();
    }

    /**
     * Returns in-bounds neighbors in the order left, right, up, down.
     */
    private static List<Integer> allNeighbors(int index, int size) {
        int x = index % size;
        int y = index / size;
        List<Integer> neighbors = new ArrayList<>(4);
        if (x > 0) neighbors.add(index - 1);
        if (x + 1 < size) neighbors.add(index + 1);
        if (y > 0) neighbors.add(index - size);
        if (y + 1 < size) neighbors.add(index + size);
        return neighbors;
    }

    /**
     * Mutable replay state for hasGuaranteedRoute. Sets track activations, disabled links, opened
     * gates and finished timers; counters hold steps, stability and strength.
     */
    private static final class GuaranteedRouteState {
        private final Set<Integer> activatedNodes = new HashSet<>();
        private final Set<Integer> activatedCores = new HashSet<>();
        private final Set<Integer> disabledLinkedNodes = new HashSet<>();
        private final Set<Integer> openedGateGroups = new HashSet<>();
        private final Set<Integer> completedTimers = new HashSet<>();
        private final Map<Integer, Integer> timerDeadlines = new HashMap<>();
        private final Map<String, Integer> elementActivations = new HashMap<>();

        private int steps;
        private int stability;
        private int strength;
        private int expectedOrder;
        private boolean mustTurn;
        private boolean branchComplete;
        private QiType qiType = QiType.NORMAL;

        private GuaranteedRouteState(LingqiTrajectoryConfig config) {
            this.stability = config.startingStability();
            this.strength = config.startingStrength();
            // Without a branch there is nothing to complete, so the end check passes.
            this.branchComplete = config.branch() == null;
        }
    }

    private record GeneratedPuzzle(LingqiTrajectoryConfig config, List<Integer> route) {
        private GeneratedPuzzle {
            // The route copy is unmodifiable, so the replay and the fallback see the same cells
            // the generator produced.
            route = List.copyOf(route);
        }
    }

    /**
     * Level, realm and parsed elements of what is being learned; the level drives the realm index.
     */
    private record Target(String level, String realm, List<String> elements) {
    }

    /**
     * Fixed dimensions for templated spells: grid size, ideal steps, maximum steps and the base
     * number of required elements.
     */
    private record Template(int size, int idealSteps, int maximumSteps, int requiredElementCount) {
    }
}
