/*
 * Runs a client-side grid puzzle in which the player draws a qi path, node by node, from a start
 * node to a final core, then reports success to the server. A LingqiTrajectoryConfig is built once
 * from the constructor arguments and fixes the board. This screen owns all the mutable run state,
 * and resetPuzzle restores it. Each click goes through extendPath, which checks the move against
 * the board's rules, advances the step counter and applies the entered node's effect through
 * activateNode. It then runs the timer, hazard and stability checks, and evaluateCore when the
 * final core is reached. A failure stays latched until a reset, and a ready board is submitted by
 * completePuzzle, after which tick closes the screen.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LingqiTrajectoryScreen extends Screen {
    /**
     * Every translation key used by the screen is built by appending a suffix to this prefix, so
     * the language file must provide each suffix under it.
     */
    private static final String PREFIX = "screen.immortal_cultivation_mod.trajectory.";
    /**
     * These are upper bounds only. panelWidth and panelHeight shrink toward 300 and 278 when the
     * window leaves less than these sizes plus 12 pixels.
     */
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 343;
    /**
     * Horizontal distance from each panel edge to the left-aligned and right-aligned text of each
     * header line drawn by drawLeftRightLine.
     */
    private static final int HEADER_SIDE_INSET = 38;
    /**
     * cellPitch never spaces nodes wider than this, and never narrower than 16, whatever the panel
     * size.
     */
    private static final int MAX_CELL_PITCH = 20;

    private final String learningType;
    private final String targetId;
    private final int requiredPoints;
    private final long token;
    /**
     * The immutable board definition; every rule lookup (adjacency, edges, node types, limits)
     * goes through it.
     */
    private final LingqiTrajectoryConfig config;
    /**
     * Drawing order of the flow. It can contain repeats, because returnToSplit and
     * activateFalseCore append a node without marking it visited; it is only read by renderGrid.
     */
    private final List<Integer> path = new ArrayList<>();
    /**
     * Nodes entered by a move; entering one again is refused and costs 16 stability.
     */
    private final Set<Integer> visited = new HashSet<>();
    /**
     * Required element nodes accepted in the right order; evaluateCore compares its size with
     * config.requiredNodes().
     */
    private final Set<Integer> activatedRequired = new HashSet<>();
    private final Set<Integer> activatedCores = new HashSet<>();
    /**
     * Holds the start node plus every node whose effect ran. allRequiredSystemsActivated and
     * drawNode read it.
     */
    private final Set<Integer> activatedNodes = new HashSet<>();
    /**
     * Partners of entered LINKED nodes; moves into them are refused until a reset.
     */
    private final Set<Integer> disabledLinkedNodes = new HashSet<>();
    /**
     * Groups whose SWITCH has been entered; a GATE node is passable only if its group is in here.
     */
    private final Set<Integer> openedGateGroups = new HashSet<>();
    private final Set<Integer> completedTimers = new HashSet<>();
    /**
     * Edges listed as collapsing in the config that have been crossed once; they are refused and
     * no longer drawn afterwards.
     */
    private final Set<LingqiTrajectoryConfig.Edge> collapsedEdges = new HashSet<>();
    /**
     * Split-to-branch-core edges that were completed; renderGrid highlights them because the flow
     * jumps back to the split and the path alone would not show the branch.
     */
    private final Set<LingqiTrajectoryConfig.Edge> branchEdges = new HashSet<>();
    /**
     * Maps a timer group to the last step number on which its TIMED_TARGET may still be entered.
     */
    private final Map<Integer, Integer> timerDeadlines = new HashMap<>();
    /**
     * Counts entries per element string; these counts must end equal to the multiset of
     * config.requiredElements().
     */
    private final Map<String, Integer> elementActivations = new HashMap<>();

    private CultivationGuiButton waitButton;
    private CultivationGuiButton completeButton;
    private int currentIndex;
    private int steps;
    private int stability;
    private int strength;
    /**
     * Next order value a required element must carry when the config demands strict order; it goes
     * up by one per accepted element.
     */
    private int expectedOrder;
    /**
     * Grid direction of the last real move. It is zeroed after any jump back, so the next move
     * after a jump can never count as repeating a direction.
     */
    private int lastDx;
    private int lastDy;
    /**
     * Ticks since submission; tick closes the screen when it reaches 24.
     */
    private int completedTicks;
    /**
     * Free-running tick counter that drives the path, current-node and hazard pulses; a reset does
     * not clear it.
     */
    private int animationTicks;
    /**
     * Counts optional GATHER and STABILIZE nodes entered; it is only displayed.
     */
    private int optionalScore;
    /**
     * Strength and qi type captured on entering the split node; both branches restart from these
     * values.
     */
    private int splitStrength;
    /**
     * Index of the first branch core reached, or -1 before any. firstBranchStrength is the
     * strength recorded there, used for the balance test against the second core.
     */
    private int firstBranchCore;
    private int firstBranchStrength;
    /**
     * Set by a REVERSE node; the next move must not repeat the direction of the move that entered
     * it.
     */
    private boolean mustTurn;
    private boolean orderBroken;
    /**
     * failed, ready and submitted gate all input. Once failed is set, only the reset button brings
     * play back.
     */
    private boolean failed;
    private boolean ready;
    private boolean submitted;
    /**
     * Starts true when the board has no branch, so the branch check in evaluateCore passes
     * trivially.
     */
    private boolean branchComplete;
    private LingqiTrajectoryConfig.QiType qiType;
    private LingqiTrajectoryConfig.QiType splitQiType;
    private Component status;

    public LingqiTrajectoryScreen(
            String learningType,
            String targetId,
            int requiredPoints,
            float difficulty,
            float talent,
            boolean assisted,
            long token
    ) {
        super(Component.translatable(PREFIX + "title"));
        this.learningType = learningType;
        this.targetId = targetId;
        // Only this field is raised to at least 1, and it is what gets submitted; the config
        // receives the unclamped argument.
        this.requiredPoints = Math.max(1, requiredPoints);
        this.token = token;
        this.config = LingqiTrajectoryConfig.create(
                learningType,
                targetId,
                requiredPoints,
                difficulty,
                talent,
                assisted,
                token
        );
        // Puts the state in its starting shape before the widgets exist; the updateButtons call
        // inside does nothing here because both button fields are still null.
        resetPuzzle();
    }

    /**
     * Screen.init runs again on every resize, so the button fields are reassigned each time and
     * updateButtons resyncs their active flags with the current state.
     */
    @Override
    protected void init() {
        int x = panelX();
        // The bottom row sits 27 pixels above the panel's lower edge, clear of the status line
        // drawn 43 pixels above it.
        int buttonY = panelY() + panelHeight() - 27;
        addRenderableWidget(new CultivationGuiButton(
                x + panelWidth() - 25,
                panelY() + 7,
                18,
                18,
                Component.literal("?"),
                () -> {
                    if (minecraft != null) {
                        // Opens the help screen, passing this screen instance to it.
                        minecraft.setScreen(new LingqiTrajectoryHelpScreen(this));
                    }
                }
        ));
        // Three 86-wide buttons at centre offsets -138, -43 and +52 leave 9-pixel gaps and span
        // exactly -138 to +138, so the row is centred. Reset is never disabled, even after a
        // failure or a submission.
        addRenderableWidget(new CultivationGuiButton(x + panelWidth() / 2 - 138, buttonY, 86, 20,
                Component.translatable(PREFIX + "reset"), this::resetPuzzle));
        waitButton = addRenderableWidget(new CultivationGuiButton(
                x + panelWidth() / 2 - 43, buttonY, 86, 20, Component.translatable(PREFIX + "wait"), this::waitAction));
        completeButton = addRenderableWidget(new CultivationGuiButton(
                x + panelWidth() / 2 + 52, buttonY, 86, 20,
                Component.translatable(PREFIX + "complete"), this::completePuzzle));
        updateButtons();
    }

    /**
     * Restores every mutable field, so it serves both as the constructor's setup and as the reset
     * button. The start node counts as visited and activated, with zero steps taken.
     */
    private void resetPuzzle() {
        path.clear();
        visited.clear();
        activatedRequired.clear();
        activatedCores.clear();
        activatedNodes.clear();
        disabledLinkedNodes.clear();
        openedGateGroups.clear();
        completedTimers.clear();
        collapsedEdges.clear();
        branchEdges.clear();
        timerDeadlines.clear();
        elementActivations.clear();
        currentIndex = config.startIndex();
        path.add(currentIndex);
        visited.add(currentIndex);
        activatedNodes.add(currentIndex);
        steps = 0;
        stability = config.startingStability();
        strength = config.startingStrength();
        qiType = LingqiTrajectoryConfig.QiType.NORMAL;
        splitQiType = qiType;
        splitStrength = strength;
        firstBranchCore = -1;
        firstBranchStrength = -1;
        expectedOrder = 0;
        lastDx = 0;
        lastDy = 0;
        optionalScore = 0;
        mustTurn = false;
        orderBroken = false;
        failed = false;
        ready = false;
        submitted = false;
        // With no branch defined, the branch requirement counts as met from the start.
        branchComplete = config.branch() == null;
        completedTicks = 0;
        status = Component.translatable(PREFIX + "status.guide");
        updateButtons();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so pressing a button is never also read as a node click.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Only left clicks while play is open can move the flow.
        if (button != 0 || submitted || ready || failed) {
            return false;
        }
        int clicked = nodeAt(mouseX, mouseY);
        if (clicked < 0) {
            return false;
        }
        extendPath(clicked);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 32 is the GLFW space key. It acts as the wait button under the same conditions
        // that enable that button.
        if (keyCode == 32 && !submitted && !ready && !failed) {
            waitAction();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Tries one move from currentIndex to next, in a fixed check order. Adjacency and the branch
     * rules come first, then collapsed edges, directional rules, rotating exits, blocked nodes,
     * linked locks, closed gates, qi channels, hazards and revisits. A refused move leaves steps
     * unchanged. Directional, blocked and revisit refusals also cost stability, and can fail the
     * run. An accepted move then applies step pressure, then the node effect, and then the
     * end-of-step checks.
     */
    private void extendPath(int next) {
        if (!config.adjacent(currentIndex, next)) {
            status = Component.translatable(PREFIX + "status.adjacent");
            return;
        }
        LingqiTrajectoryConfig.BranchDefinition branch = config.branch();
        // Branch cores can only be entered straight from the split node.
        if (branch != null && branch.isBranchCore(next) && currentIndex != branch.splitNode()) {
            status = Component.translatable(PREFIX + "status.branch_entry");
            return;
        }
        // While the branch is unfinished, the split node may only lead into a branch core.
        if (branch != null && currentIndex == branch.splitNode() && !branchComplete
                && !branch.isBranchCore(next)) {
            status = Component.translatable(PREFIX + "status.branch_missing");
            return;
        }
        LingqiTrajectoryConfig.Edge edge = config.edge(currentIndex, next);
        if (collapsedEdges.contains(edge)) {
            status = Component.translatable(PREFIX + "status.collapsed");
            return;
        }
        LingqiTrajectoryConfig.DirectedEdge directedEdge = config.directionalRule(currentIndex, next);
        // A rule exists on this pair but points the other way, so moving against it costs 10
        // stability and refuses the move.
        if (directedEdge != null
                && (directedEdge.from() != currentIndex || directedEdge.to() != next)) {
            changeStability(-10);
            status = Component.translatable(PREFIX + "status.directional");
            checkStabilityFailure();
            return;
        }
        if (!canLeaveRotatingNode(next)) {
            status = Component.translatable(PREFIX + "status.rotating");
            return;
        }
        LingqiTrajectoryConfig.Node target = config.node(next);
        if (target.type() == LingqiTrajectoryConfig.NodeType.BLOCKED) {
            changeStability(-14);
            status = Component.translatable(PREFIX + "status.blocked");
            checkStabilityFailure();
            return;
        }
        if (disabledLinkedNodes.contains(next)) {
            status = Component.translatable(PREFIX + "status.linked_blocked");
            return;
        }
        if (target.type() == LingqiTrajectoryConfig.NodeType.GATE
                && !openedGateGroups.contains(target.group())) {
            status = Component.translatable(PREFIX + "status.gate_closed");
            return;
        }
        if (target.type() == LingqiTrajectoryConfig.NodeType.QI_CHANNEL
                && target.qiType() != qiType) {
            status = Component.translatable(PREFIX + "status.qi_mismatch", qiName(target.qiType()));
            return;
        }
        // Uses the step count before this move, so a hazard standing on the target right now
        // blocks entry without any stability cost.
        if (isHazardAt(next, steps)) {
            status = Component.translatable(PREFIX + "status.hazard_blocked");
            return;
        }
        if (visited.contains(next)) {
            changeStability(-16);
            status = Component.translatable(PREFIX + "status.revisited");
            checkStabilityFailure();
            return;
        }

        int previousIndex = currentIndex;
        int dx = config.column(next) - config.column(previousIndex);
        int dy = config.row(next) - config.row(previousIndex);
        // The turn rule consumes itself on this move either way. Repeating the entry direction
        // costs 22 stability but the move still goes ahead.
        if (mustTurn) {
            if (dx == lastDx && dy == lastDy) {
                changeStability(-22);
                status = Component.translatable(PREFIX + "status.reverse_failed");
            }
            mustTurn = false;
        }

        currentIndex = next;
        path.add(next);
        visited.add(next);
        steps++;
        // Step pressure is applied before the node effect, so a move past maximumSteps fails even
        // if it reaches the final core.
        applyStepPressure();
        if (failed) {
            return;
        }
        // A collapsing edge is recorded after being crossed, so only later moves over it are
        // refused.
        if (config.collapsingEdges().contains(edge)) {
            collapsedEdges.add(edge);
        }
        activateNode(target, next, previousIndex);
        if (failed) {
            return;
        }
        // Sub-core and false-core effects may have moved currentIndex away from next; the
        // direction is only remembered when the flow actually stayed on the node it entered.
        if (currentIndex == next) {
            lastDx = dx;
            lastDy = dy;
        }
        // These run with the incremented step count, so a hazard that moves onto the new node
        // costs 25 stability.
        checkTimedDeadlines();
        checkHazardCollision();
        checkStabilityFailure();
        if (!failed && next == config.finalCoreIndex()) {
            evaluateCore();
        }
        updateButtons();
    }

    // A rotating node only lets qi leave in the direction it currently points.
    private boolean canLeaveRotatingNode(int next) {
        LingqiTrajectoryConfig.Node node = config.node(currentIndex);
        if (node.type() != LingqiTrajectoryConfig.NodeType.ROTATING) {
            return true;
        }
        // The exit direction turns one quarter per step: 0 up, 1 right, 2 down, 3 left. For
        // example, rotation 1 at step 2 gives floorMod(3, 4) = 3, so only a move to the left
        // neighbour is allowed.
        int direction = Math.floorMod(node.rotation() + steps, 4);
        int dx = config.column(next) - config.column(currentIndex);
        int dy = config.row(next) - config.row(currentIndex);
        return switch (direction) {
            case 0 -> dx == 0 && dy == -1;
            case 1 -> dx == 1 && dy == 0;
            case 2 -> dx == 0 && dy == 1;
            default -> dx == -1 && dy == 0;
        };
    }

    /**
     * Spends one step without moving, letting rotating nodes turn and hazards advance. It pays the
     * same step pressure as a move, and runs the same timer, hazard and stability checks.
     */
    private void waitAction() {
        if (submitted || ready || failed) {
            return;
        }
        steps++;
        status = Component.translatable(PREFIX + "status.wait");
        applyStepPressure();
        if (!failed) {
            checkTimedDeadlines();
            checkHazardCollision();
            checkStabilityFailure();
        }
        updateButtons();
    }

    /**
     * Each step beyond idealSteps costs 7 stability, and passing maximumSteps fails outright. With
     * idealSteps 10 and maximumSteps 14, steps 11 to 14 each cost 7 and step 15 fails.
     */
    private void applyStepPressure() {
        if (steps > config.idealSteps()) {
            changeStability(-7);
            status = Component.translatable(PREFIX + "status.over_ideal");
        }
        if (steps > config.maximumSteps()) {
            fail(PREFIX + "status.too_many_steps");
        }
    }

    private void activateNode(LingqiTrajectoryConfig.Node node, int index, int previousIndex) {
        activatedNodes.add(index);
        switch (node.type()) {
            case ELEMENT -> activateElementNode(node, index);
            case GATHER -> {
                // Strength is held within 0 to 150 here and cannot go below 0 on a drain, but the
                // required range is only checked by evaluateCore.
                strength = Mth.clamp(strength + node.amount(), 0, 150);
                if (!node.required()) {
                    optionalScore++;
                }
                status = Component.translatable(PREFIX + "status.gathered", node.amount());
            }
            case DRAIN -> {
                strength = Math.max(0, strength - node.amount());
                status = Component.translatable(PREFIX + "status.drained", node.amount());
            }
            case STABILIZE -> {
                changeStability(node.amount());
                if (!node.required()) {
                    optionalScore++;
                }
                status = Component.translatable(PREFIX + "status.stabilized", node.amount());
            }
            case SPLIT -> activateSplit(index);
            case REVERSE -> {
                // The amount is treated as a cost: a negative configured amount cannot raise
                // stability.
                changeStability(-Math.max(0, node.amount()));
                mustTurn = true;
                status = Component.translatable(PREFIX + "status.reverse");
            }
            case UNSTABLE -> {
                changeStability(-node.amount());
                status = Component.translatable(PREFIX + "status.unstable", node.amount());
            }
            case CONVERTER -> {
                qiType = node.qiType();
                status = Component.translatable(PREFIX + "status.converted", qiName(qiType));
            }
            case QI_CHANNEL -> status = Component.translatable(
                    PREFIX + "status.channel", qiName(node.qiType()));
            case TIMED -> activateTimer(node);
            case TIMED_TARGET -> completeTimer(node);
            case LINKED -> activateLinked(index);
            case SWITCH -> {
                openedGateGroups.add(node.group());
                status = Component.translatable(PREFIX + "status.switch_open");
            }
            case GATE -> status = Component.translatable(PREFIX + "status.gate_passed");
            case SUB_CORE -> activateSubCore(index);
            case CORE -> {
                activatedCores.add(index);
                status = Component.translatable(PREFIX + "status.core");
            }
            case FALSE_CORE -> activateFalseCore(node, index, previousIndex);
            case ROTATING -> status = Component.translatable(PREFIX + "status.rotating_entered");
            default -> status = Component.translatable(PREFIX + "status.flowing");
        }
    }

    private void activateElementNode(LingqiTrajectoryConfig.Node node, int index) {
        // merge returns the count after this entry. Entering an element that is absent from
        // requiredElements therefore fails at once, since its required count is 0.
        int count = elementActivations.merge(node.element(), 1, Integer::sum);
        int required = requiredElementCount(node.element());
        if (count > required) {
            fail(PREFIX + "status.element_overload");
            return;
        }
        if (node.required()) {
            // Under strict order a required element must carry exactly the next expected order
            // value; a mismatch costs 28 stability and fails the run immediately.
            if (config.strictOrder() && node.order() != expectedOrder) {
                orderBroken = true;
                changeStability(-28);
                fail(PREFIX + "status.wrong_order");
                return;
            }
            activatedRequired.add(index);
            if (config.strictOrder()) {
                expectedOrder++;
            }
        }
        status = Component.translatable(PREFIX + "status.element", elementName(node.element()));
    }

    /**
     * Counts how many times the element appears in requiredElements, so duplicates mean the
     * element must be entered that many times.
     */
    private int requiredElementCount(String element) {
        int count = 0;
        for (String required : config.requiredElements()) {
            if (required.equals(element)) {
                count++;
            }
        }
        return count;
    }

    private void activateSplit(int index) {
        // The state is captured only on the configured split node and only before the first branch
        // core, so both branches start from identical strength and qi type.
        if (config.branch() != null && config.branch().splitNode() == index
                && firstBranchCore < 0) {
            splitStrength = strength;
            splitQiType = qiType;
        }
        status = Component.translatable(PREFIX + "status.split");
    }

    /**
     * Non-branch sub-cores just count as cores. For a branch core, the first visit records its
     * strength and jumps back to the split. The second visit compares the strength with the first;
     * if the difference is within branch.balanceTolerance(), the branch is complete and the flow
     * jumps back to the split again.
     */
    private void activateSubCore(int index) {
        activatedCores.add(index);
        LingqiTrajectoryConfig.BranchDefinition branch = config.branch();
        if (branch == null || !branch.isBranchCore(index)) {
            status = Component.translatable(PREFIX + "status.core");
            return;
        }
        branchEdges.add(config.edge(branch.splitNode(), index));
        if (firstBranchCore < 0) {
            firstBranchCore = index;
            firstBranchStrength = strength;
            status = Component.translatable(PREFIX + "status.branch_first", strength);
            returnToSplit(branch);
            return;
        }
        // For example, a first branch at 40 and a second at 52 give a difference of 12, which
        // fails against a tolerance of 10 and passes against 12.
        int difference = Math.abs(firstBranchStrength - strength);
        if (difference > branch.balanceTolerance()) {
            fail(PREFIX + "status.branch_unbalanced");
            return;
        }
        branchComplete = true;
        status = Component.translatable(PREFIX + "status.branch_complete", difference);
        returnToSplit(branch);
    }

    /**
     * Puts the flow back on the split node with the strength and qi type saved there. It also
     * clears the direction memory and the turn rule, so the second branch or the onward path
     * starts fresh.
     */
    private void returnToSplit(LingqiTrajectoryConfig.BranchDefinition branch) {
        path.add(branch.splitNode());
        currentIndex = branch.splitNode();
        strength = splitStrength;
        qiType = splitQiType;
        lastDx = 0;
        lastDy = 0;
        mustTurn = false;
    }

    private void activateTimer(LingqiTrajectoryConfig.Node node) {
        // The deadline is absolute: entering a TIMED node with amount 4 at step 3 stores 7. The
        // target must then be reached by step 7, and step 8 fails. Re-entering a timer of the same
        // group restarts it and undoes its completion.
        timerDeadlines.put(node.group(), steps + node.amount());
        completedTimers.remove(node.group());
        status = Component.translatable(PREFIX + "status.timer_started", node.amount());
    }

    private void completeTimer(LingqiTrajectoryConfig.Node node) {
        Integer deadline = timerDeadlines.get(node.group());
        // A target with no running timer of its group, or one reached too late, fails the run.
        if (deadline == null || steps > deadline) {
            fail(PREFIX + "status.timer_inactive");
            return;
        }
        completedTimers.add(node.group());
        timerDeadlines.remove(node.group());
        status = Component.translatable(PREFIX + "status.timer_complete");
    }

    private void checkTimedDeadlines() {
        // Any running timer whose deadline has passed fails the run, including during waits;
        // completed timers were removed from the map and no longer count.
        for (Map.Entry<Integer, Integer> entry : List.copyOf(timerDeadlines.entrySet())) {
            if (steps > entry.getValue()) {
                fail(PREFIX + "status.timer_expired");
                return;
            }
        }
    }

    private void activateLinked(int index) {
        // Only the first pair containing this node is used: its partner becomes unreachable. A
        // LINKED node in no pair behaves like a plain node.
        for (LingqiTrajectoryConfig.LinkedPair pair : config.linkedPairs()) {
            if (pair.first() != index && pair.second() != index) {
                continue;
            }
            disabledLinkedNodes.add(pair.other(index));
            status = Component.translatable(PREFIX + "status.linked");
            return;
        }
        status = Component.translatable(PREFIX + "status.flowing");
    }

    // A false core costs stability and pushes the flow back to the node it came from.
    private void activateFalseCore(LingqiTrajectoryConfig.Node node, int index, int previousIndex) {
        changeStability(-Math.max(1, node.amount()));
        // The false core stays visited, so it cannot be entered again. The flow resumes from the
        // node before it, and the path records the return.
        currentIndex = previousIndex;
        path.add(previousIndex);
        lastDx = 0;
        lastDy = 0;
        status = Component.translatable(PREFIX + "status.false_core", node.amount());
    }

    private void checkHazardCollision() {
        // Checked after every step, so a hazard arriving on the current node also hits during a
        // wait.
        if (isHazardAt(currentIndex, steps)) {
            changeStability(-25);
            status = Component.translatable(PREFIX + "status.hazard_hit");
        }
    }

    /**
     * A node is hazardous if any hazard reports it as its position at that step. drawHazards
     * treats a negative position as absent, so such a result never matches a node index.
     */
    private boolean isHazardAt(int index, int step) {
        for (LingqiTrajectoryConfig.MovingHazard hazard : config.movingHazards()) {
            if (hazard.positionAt(step) == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs when the final core is entered. Requirements are checked in a fixed order, and the
     * first one missing decides the failure message: element order and counts, cores, every
     * required node, timers, branch, then the strength range. Only when all pass does the board
     * become ready.
     */
    private void evaluateCore() {
        if (orderBroken || !exactElementCounts()
                || activatedRequired.size() < config.requiredNodes().size()) {
            fail(PREFIX + "status.missing_nodes");
        } else if (!activatedCores.containsAll(config.coreNodes())) {
            fail(PREFIX + "status.missing_cores");
        } else if (!allRequiredSystemsActivated()) {
            fail(PREFIX + "status.missing_systems");
        } else if (completedTimers.size() < config.timedRequirements().size()) {
            fail(PREFIX + "status.missing_timers");
        } else if (!branchComplete) {
            fail(PREFIX + "status.branch_missing");
        } else if (strength < config.minimumStrength()) {
            fail(PREFIX + "status.weak_qi");
        } else if (strength > config.maximumStrength()) {
            fail(PREFIX + "status.overloaded_qi");
        } else {
            ready = true;
            status = Component.translatable(PREFIX + "status.ready");
        }
        updateButtons();
    }

    /**
     * Compares per-element counts with the required multiset in both directions of size. Required
     * ["fire", "fire", "water"] becomes {fire: 2, water: 1}, and two fires with one water pass
     * while one fire does not. activateElementNode already fails any excess, so here only
     * shortfalls remain.
     */
    private boolean exactElementCounts() {
        Map<String, Integer> required = new HashMap<>();
        for (String element : config.requiredElements()) {
            required.merge(element, 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            if (elementActivations.getOrDefault(entry.getKey(), 0).intValue() != entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Covers every required node, of every type, in activatedNodes; the system counters below
     * leave out element and core types for display only.
     */
    private boolean allRequiredSystemsActivated() {
        for (int index = 0; index < config.nodes().size(); index++) {
            LingqiTrajectoryConfig.Node node = config.node(index);
            if (node.required() && !activatedNodes.contains(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The next two count required nodes other than ELEMENT, CORE and SUB_CORE. They feed the
     * systems figure in the requirement line and are not used for pass or fail.
     */
    private int requiredSystemCount() {
        int count = 0;
        for (LingqiTrajectoryConfig.Node node : config.nodes()) {
            if (node.required() && node.type() != LingqiTrajectoryConfig.NodeType.ELEMENT
                    && node.type() != LingqiTrajectoryConfig.NodeType.CORE
                    && node.type() != LingqiTrajectoryConfig.NodeType.SUB_CORE) {
                count++;
            }
        }
        return count;
    }

    private int activatedSystemCount() {
        int count = 0;
        for (int index : activatedNodes) {
            LingqiTrajectoryConfig.Node node = config.node(index);
            if (node.required() && node.type() != LingqiTrajectoryConfig.NodeType.ELEMENT
                    && node.type() != LingqiTrajectoryConfig.NodeType.CORE
                    && node.type() != LingqiTrajectoryConfig.NodeType.SUB_CORE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Ignored unless the board is ready and not yet submitted. Marking it submitted blocks further
     * input and starts the close countdown in tick. The server receives the token and the clamped
     * point count.
     */
    private void completePuzzle() {
        if (!ready || failed || submitted) {
            return;
        }
        submitted = true;
        status = Component.translatable(PREFIX + "success");
        PacketDistributor.sendToServer(
                new ModPayloads.ServerboundCompleteLearningGamePayload(token, requiredPoints));
        updateButtons();
    }

    /**
     * The single way to end a run in failure. It clears ready, so a board cannot stay completable
     * after a late failure in the same step, and it refreshes the buttons.
     */
    private void fail(String key) {
        failed = true;
        ready = false;
        status = Component.translatable(key);
        updateButtons();
    }

    private void changeStability(int amount) {
        // Stability stays within 0 and its starting value, so stabilizing can only restore lost
        // stability and never exceed the start.
        stability = Mth.clamp(stability + amount, 0, config.startingStability());
    }

    private void checkStabilityFailure() {
        // Stability reaching 0 fails the run; callers invoke this after penalties that might have
        // done so.
        if (stability <= 0) {
            fail(PREFIX + "status.no_stability");
        }
    }

    private void updateButtons() {
        // The buttons are null until init has run, so calls made before that point, such as the
        // constructor's reset, are skipped.
        if (waitButton != null) {
            waitButton.active = !ready && !failed && !submitted;
        }
        if (completeButton != null) {
            completeButton.active = ready && !failed && !submitted;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The animation counter advances on every tick, and the close countdown only advances
        // after submission, so the success message stays visible for 24 ticks.
        animationTicks++;
        if (!submitted) {
            return;
        }
        completedTicks++;
        if (completedTicks >= 24 && minecraft != null) {
            minecraft.setScreen(null);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = panelX();
        int y = panelY();
        int width = panelWidth();
        int height = panelHeight();

        Minecraft minecraft = Minecraft.getInstance();
        // Draws its own translucent full-screen fill because renderBackground is left empty.
        graphics.fill(0, 0, this.width, this.height, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, x, y, width, height);
        graphics.drawCenteredString(minecraft.font, title, x + width / 2, y + 20, 0xFF38352E);
        drawCenteredFitted(graphics, targetName(), x + width / 2, y + 46, width - 30,
                0xFF392F24);

        // Stability above 35 is shown green, and red otherwise; strength is green only while it
        // lies within the required range.
        drawLeftRightLine(graphics,
                Component.translatable(PREFIX + "realm", realmName(config.realm())),
                Component.translatable(PREFIX + "stability", stability), y + 59, 0xFF5B4A35,
                stability > 35 ? 0xFF2D7354 : 0xFF9A342C);
        drawLeftRightLine(graphics,
                Component.translatable(PREFIX + "steps", steps, config.maximumSteps()),
                Component.translatable(PREFIX + "strength_range",
                        strength, config.minimumStrength(), config.maximumStrength()),
                y + 71, 0xFF5B4A35,
                strengthInRange() ? 0xFF2D7354 : 0xFF9A342C);
        drawLeftRightLine(graphics,
                Component.translatable(PREFIX + "qi_current", qiName(qiType)),
                Component.translatable(PREFIX + "optional_score", optionalScore), y + 83,
                qiColor(qiType), 0xFF6E5533);

        drawCenteredFitted(graphics, Component.translatable(PREFIX + "requirements",
                requiredNodesText()), x + width / 2, y + 95, width - 24, 0xFF6E5533);

        renderGrid(graphics, mouseX, mouseY, partialTick);
        drawCenteredFitted(graphics, status, x + width / 2, y + height - 43, width - 26,
                failed ? 0xFF9A342C
                        : ready || submitted ? 0xFF28704A : 0xFF5B4A35);
        // Widgets are drawn after the grid so buttons stay on top, and the tooltip comes last so
        // it covers both.
        super.render(graphics, mouseX, mouseY, partialTick);
        int hovered = nodeAt(mouseX, mouseY);
        if (hovered >= 0) {
            graphics.renderTooltip(minecraft.font,
                    nodeTooltip(config.node(hovered), hovered), mouseX, mouseY);
        }
    }

    private void drawLeftRightLine(GuiGraphics graphics, Component left, Component right,
            int lineY, int leftColor, int rightColor) {
        Minecraft minecraft = Minecraft.getInstance();
        graphics.drawString(minecraft.font, left, panelX() + HEADER_SIDE_INSET, lineY,
                leftColor, false);
        // The right-hand text is right-aligned by subtracting its measured width from the inset
        // right edge.
        graphics.drawString(minecraft.font, right,
                panelX() + panelWidth() - HEADER_SIDE_INSET - minecraft.font.width(right), lineY,
                rightColor, false);
    }

    private boolean strengthInRange() {
        return strength >= config.minimumStrength()
                && strength <= config.maximumStrength();
    }

    /**
     * The grid treats index + 1 as the right neighbour and index + width as the one below. It
     * draws base links, then the path and branch highlights, then the nodes, and finally the
     * hazards, so later layers cover earlier ones.
     */
    private void renderGrid(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int pitch = cellPitch();
        int startX = gridX();
        int startY = gridY();
        int spanX = (config.width() - 1) * pitch;
        int spanY = (config.height() - 1) * pitch;
        // The outline extends 12 pixels beyond the outermost node centres on every side; with 9
        // columns at pitch 20 the span is 160, so the box is 185 wide.
        graphics.renderOutline(startX - 12, startY - 12, spanX + 25, spanY + 25,
                0xFF9A7B3F);

        for (int index = 0; index < config.nodes().size(); index++) {
            if (config.node(index).type() == LingqiTrajectoryConfig.NodeType.BLOCKED) {
                continue;
            }
            int column = config.column(index);
            int row = config.row(index);
            if (column + 1 < config.width()) {
                drawBaseConnection(graphics, index, index + 1);
            }
            if (row + 1 < config.height()) {
                drawBaseConnection(graphics, index, index + config.width());
            }
        }

        // The path colour alternates every 6 ticks.
        int pulse = (animationTicks / 6) & 1;
        int pathColor = pulse == 0 ? 0xFFE5BC4A : 0xFFFFDA72;
        for (int index = 1; index < path.size(); index++) {
            // Only adjacent consecutive entries are joined, so jumps back to the split or to a
            // previous node add no line.
            if (config.adjacent(path.get(index - 1), path.get(index))) {
                drawConnection(graphics, path.get(index - 1), path.get(index), pathColor, 3);
            }
        }
        for (LingqiTrajectoryConfig.Edge edge : branchEdges) {
            drawConnection(graphics, edge.first(), edge.second(), 0xFFFFD76A, 3);
        }

        for (int index = 0; index < config.nodes().size(); index++) {
            drawNode(graphics, index, index == nodeAt(mouseX, mouseY), partialTick);
        }
        drawHazards(graphics, partialTick);
    }

    private void drawBaseConnection(GuiGraphics graphics, int first, int second) {
        // No base link is drawn into or out of a blocked node, or along a collapsed edge.
        if (config.node(second).type() == LingqiTrajectoryConfig.NodeType.BLOCKED
                || config.node(first).type() == LingqiTrajectoryConfig.NodeType.BLOCKED
                || collapsedEdges.contains(config.edge(first, second))) {
            return;
        }
        int color = connectionColor(first, second);
        drawConnection(graphics, first, second, color, 1);
        LingqiTrajectoryConfig.DirectedEdge directed = config.directionalRule(first, second);
        if (directed != null) {
            drawDirectionArrow(graphics, directed);
        }
    }

    private int connectionColor(int first, int second) {
        LingqiTrajectoryConfig.Node firstNode = config.node(first);
        LingqiTrajectoryConfig.Node secondNode = config.node(second);
        // A qi channel on either end gives its qi colour. Otherwise, a link leading into a closed
        // gate is dimmed, and all other links use the neutral colour.
        if (firstNode.type() == LingqiTrajectoryConfig.NodeType.QI_CHANNEL) {
            return qiColor(firstNode.qiType());
        }
        if (secondNode.type() == LingqiTrajectoryConfig.NodeType.QI_CHANNEL) {
            return qiColor(secondNode.qiType());
        }
        if (secondNode.type() == LingqiTrajectoryConfig.NodeType.GATE
                && !openedGateGroups.contains(secondNode.group())) {
            return 0xFF473E39;
        }
        return 0xFF6D6B48;
    }

    private void drawDirectionArrow(GuiGraphics graphics, LingqiTrajectoryConfig.DirectedEdge rule) {
        int fromX = gridX() + config.column(rule.from()) * cellPitch();
        int fromY = gridY() + config.row(rule.from()) * cellPitch();
        int toX = gridX() + config.column(rule.to()) * cellPitch();
        int toY = gridY() + config.row(rule.to()) * cellPitch();
        String arrow;
        // Horizontal direction is tested first; the arrow sits at the midpoint of the edge, raised
        // 4 pixels.
        if (toX > fromX) {
            arrow = ">";
        } else if (toX < fromX) {
            arrow = "<";
        } else if (toY > fromY) {
            arrow = "v";
        } else {
            arrow = "^";
        }
        graphics.drawCenteredString(Minecraft.getInstance().font, arrow,
                (fromX + toX) / 2, (fromY + toY) / 2 - 4, 0xFFFFD76A);
    }

    private void drawConnection(GuiGraphics graphics, int first, int second, int color, int thickness) {
        int firstX = gridX() + config.column(first) * cellPitch();
        int firstY = gridY() + config.row(first) * cellPitch();
        int secondX = gridX() + config.column(second) * cellPitch();
        int secondY = gridY() + config.row(second) * cellPitch();
        // Links are axis-aligned, so equal y means horizontal. A thickness of 3 fills from y - 1
        // to y + 2, which is 3 rows, and a thickness of 1 fills exactly the centre row.
        if (firstY == secondY) {
            graphics.fill(Math.min(firstX, secondX), firstY - thickness / 2,
                    Math.max(firstX, secondX) + 1, firstY + (thickness + 1) / 2, color);
        } else {
            graphics.fill(firstX - thickness / 2, Math.min(firstY, secondY),
                    firstX + (thickness + 1) / 2, Math.max(firstY, secondY) + 1, color);
        }
    }

    private void drawNode(GuiGraphics graphics, int index, boolean selected, float partialTick) {
        LingqiTrajectoryConfig.Node node = config.node(index);
        int centerX = gridX() + config.column(index) * cellPitch();
        int centerY = gridY() + config.row(index) * cellPitch();
        int color = nodeColor(node, index);
        boolean current = index == currentIndex;
        // A node counts as reached if a move entered it or its effect ran.
        boolean visitedNode = visited.contains(index) || activatedNodes.contains(index);
        int radius = node.type() == LingqiTrajectoryConfig.NodeType.CORE
                || node.type() == LingqiTrajectoryConfig.NodeType.FALSE_CORE ? 7 : 6;
        if (current) {
            float pulse = 0.5F + 0.5F * Mth.sin((animationTicks + partialTick) * 0.25F);
            int highlight = pulse > 0.5F ? 0xFFFFE18A : 0xFFE0B23D;
            graphics.renderOutline(centerX - radius - 3, centerY - radius - 3,
                    radius * 2 + 7, radius * 2 + 7, highlight);
        }
        if (selected) {
            graphics.renderOutline(centerX - radius - 2, centerY - radius - 2,
                    radius * 2 + 5, radius * 2 + 5, 0xFFFFFFFF);
        }
        // The outline colour goes by precedence: reached nodes are gold, disabled linked nodes are
        // dark red, and all others are near black.
        int outline = visitedNode ? 0xFFFFD66A
                : disabledLinkedNodes.contains(index) ? 0xFF602D36 : 0xFF171E1B;
        // Two overlapping rectangles, each one pixel shorter on one axis, form a square with
        // clipped corners; the inner pair repeats this for the fill.
        graphics.fill(centerX - radius + 1, centerY - radius,
                centerX + radius, centerY + radius + 1, outline);
        graphics.fill(centerX - radius, centerY - radius + 1,
                centerX + radius + 1, centerY + radius, outline);
        graphics.fill(centerX - radius + 2, centerY - radius + 1,
                centerX + radius - 1, centerY + radius, color);
        graphics.fill(centerX - radius + 1, centerY - radius + 2,
                centerX + radius, centerY + radius - 1, color);

        Component marker = nodeSymbol(node);
        int markerColor = node.type() == LingqiTrajectoryConfig.NodeType.BLOCKED
                ? 0xFFFFB4A8 : 0xFFF9F1D5;
        graphics.drawCenteredString(Minecraft.getInstance().font, marker,
                centerX, centerY - 4, markerColor);
    }

    private void drawHazards(GuiGraphics graphics, float partialTick) {
        for (LingqiTrajectoryConfig.MovingHazard hazard : config.movingHazards()) {
            int position = hazard.positionAt(steps);
            // Skips any hazard whose position for this step is negative, meaning it is not on the
            // board.
            if (position < 0) {
                continue;
            }
            int centerX = gridX() + config.column(position) * cellPitch();
            int centerY = gridY() + config.row(position) * cellPitch();
            float pulse = 0.5F + 0.5F * Mth.sin((animationTicks + partialTick) * 0.4F);
            int color = pulse > 0.5F ? 0xFFFF4E45 : 0xFFB62528;
            graphics.renderOutline(centerX - 8, centerY - 8, 17, 17, color);
            graphics.drawCenteredString(Minecraft.getInstance().font, "!", centerX, centerY - 4, color);
        }
    }

    private int nodeColor(LingqiTrajectoryConfig.Node node, int index) {
        // A disabled linked node always shows the locked colour, whatever its type.
        if (disabledLinkedNodes.contains(index)) {
            return 0xFF49333A;
        }
        return switch (node.type()) {
            case ELEMENT -> elementColor(node.element());
            case GATHER -> 0xFF297F72;
            case DRAIN -> 0xFF70543D;
            case STABILIZE -> 0xFF477EAA;
            case SPLIT -> 0xFF8A5AA4;
            case REVERSE -> 0xFF9A6A34;
            case UNSTABLE -> 0xFF9A3A3A;
            case CONVERTER, QI_CHANNEL, LINKED -> qiColor(node.qiType());
            case TIMED, TIMED_TARGET -> 0xFF8C6FAD;
            case SWITCH -> 0xFF3A8F60;
            case GATE -> openedGateGroups.contains(node.group()) ? 0xFF3A8F60 : 0xFF55443C;
            case SUB_CORE -> 0xFFB69239;
            case CORE -> 0xFFC48B24;
            case FALSE_CORE -> 0xFF7A622B;
            case ROTATING -> 0xFF3F8B91;
            case START -> 0xFF2B9B68;
            case BLOCKED -> 0xFF5A2D2B;
            default -> 0xFF56655B;
        };
    }

    private Component nodeSymbol(LingqiTrajectoryConfig.Node node) {
        if (node.type() == LingqiTrajectoryConfig.NodeType.ROTATING) {
            // Uses the same rotation formula and direction order as canLeaveRotatingNode, so the
            // arrow always shows the exit that is currently allowed.
            int direction = Math.floorMod(node.rotation() + steps, 4);
            String arrow;
            switch (direction) {
                case 0 -> arrow = "^";
                case 1 -> arrow = ">";
                case 2 -> arrow = "v";
                default -> arrow = "<";
            }
            return Component.literal(arrow);
        }
        String key;
        switch (node.type()) {
            case ELEMENT -> key = "element." + elementKey(node.element());
            case GATHER -> key = "gather";
            case DRAIN -> key = "drain";
            case STABILIZE -> key = "stabilize";
            case SPLIT -> key = "split";
            case REVERSE -> key = "reverse";
            case UNSTABLE -> key = "unstable";
            case CONVERTER -> key = "converter";
            case QI_CHANNEL -> key = "qi_channel";
            case TIMED -> key = "timed";
            case TIMED_TARGET -> key = "timed_target";
            case LINKED -> key = "linked";
            case SWITCH -> key = "switch";
            case GATE -> key = "gate";
            case SUB_CORE -> key = "sub_core";
            case CORE -> key = "core";
            case FALSE_CORE -> key = "false_core";
            case START -> key = "start";
            case BLOCKED -> key = "blocked";
            default -> key = "normal";
        }
        return Component.translatable(PREFIX + "symbol." + key);
    }

    private Component nodeTooltip(LingqiTrajectoryConfig.Node node, int index) {
        // A hazard standing on the node at this step overrides the node's own description.
        if (isHazardAt(index, steps)) {
            return Component.translatable(PREFIX + "node.moving_hazard");
        }
        if (node.type() == LingqiTrajectoryConfig.NodeType.ELEMENT) {
            // The order value is shown 1-based, and only under strict order with a non-negative
            // order.
            if (!config.strictOrder() || node.order() < 0) {
                return Component.translatable(PREFIX + "node.element", elementName(node.element()));
            }
            return Component.translatable(PREFIX + "node.element_ordered",
                    node.order() + 1, elementName(node.element()));
        }
        return switch (node.type()) {
            case GATHER, DRAIN, STABILIZE, UNSTABLE, FALSE_CORE ->
                    Component.translatable(PREFIX + "node."
                            + node.type().name().toLowerCase(Locale.ROOT), node.amount());
            case CONVERTER, QI_CHANNEL, LINKED ->
                    Component.translatable(PREFIX + "node."
                            + node.type().name().toLowerCase(Locale.ROOT), qiName(node.qiType()));
            case TIMED -> Component.translatable(PREFIX + "node.timed", node.amount());
            case ROTATING -> Component.translatable(PREFIX + "node.rotating", nodeSymbol(node));
            default -> Component.translatable(PREFIX + "node."
                    + node.type().name().toLowerCase(Locale.ROOT));
        };
    }

    private Component requiredNodesText() {
        // LinkedHashMap keeps the first-seen order of requiredElements, so the counters appear in
        // configuration order, for example "Fire 1/2  Water 0/1".
        Map<String, Integer> grouped = new LinkedHashMap<>();
        for (String element : config.requiredElements()) {
            grouped.merge(element, 1, Integer::sum);
        }
        MutableComponent text = Component.empty();
        int index = 0;
        if (grouped.isEmpty()) {
            text.append(Component.translatable(PREFIX + "none"));
        }
        for (Map.Entry<String, Integer> entry : grouped.entrySet()) {
            if (index++ > 0) {
                text.append(Component.literal("  "));
            }
            text.append(elementName(entry.getKey()));
            text.append(Component.literal(" " + elementActivations.getOrDefault(entry.getKey(), 0)
                    + "/" + entry.getValue()));
        }
        if (config.strictOrder() && !grouped.isEmpty()) {
            text.append(Component.literal("  ")).append(Component.translatable(PREFIX + "ordered"));
        }
        text.append(Component.literal("  ")).append(Component.translatable(
                PREFIX + "requirement.strength_range", strength,
                config.minimumStrength(), config.maximumStrength()));
        text.append(Component.literal("  ")).append(Component.translatable(
                PREFIX + "requirement.cores",
                activatedCores.size(), config.coreNodes().size()));
        int systems = requiredSystemCount();
        if (systems > 0) {
            text.append(Component.literal("  ")).append(Component.translatable(
                    PREFIX + "requirement.systems", activatedSystemCount(), systems));
        }
        if (!config.timedRequirements().isEmpty()) {
            text.append(Component.literal("  ")).append(Component.translatable(
                    PREFIX + "requirement.timers", completedTimers.size(),
                    config.timedRequirements().size()));
            // Shows the fewest steps left on any running timer, clamped at 0; with no running
            // timer the result is -1 and nothing is added.
            int nextDeadline = timerDeadlines.values().stream()
                    .mapToInt(deadline -> Math.max(0, deadline - steps))
                    .min().orElse(-1);
            if (nextDeadline >= 0) {
                text.append(Component.literal(" ")).append(Component.translatable(
                        PREFIX + "requirement.timer_active", nextDeadline));
            }
        }
        if (config.branch() != null) {
            text.append(Component.literal("  ")).append(Component.translatable(PREFIX
                    + (branchComplete ? "requirement.branch_done" : "requirement.branch")));
        }
        return text;
    }

    private Component targetName() {
        // A learning type of "spell" looks the id up in the spell registry and anything else in
        // the cultivation methods; if the lookup returns null, the raw id is shown.
        if ("spell".equals(learningType)) {
            ModSpells.SpellDef spell = ModSpells.get(targetId);
            return spell == null ? Component.literal(targetId) : spell.name();
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(targetId);
        return method == null ? Component.literal(targetId)
                : Component.translatable(method.nameKey());
    }

    /**
     * Maps each listed realm string to its key suffix; any other value, including null, falls back
     * to "lianqi".
     */
    private static Component realmName(String realm) {
        String key;
        if ("筑基".equals(realm)) {
            key = "zhuji";
        } else if ("金丹".equals(realm)) {
            key = "jindan";
        } else if ("元婴".equals(realm)) {
            key = "yuanying";
        } else if ("化神".equals(realm)) {
            key = "huashen";
        } else if ("炼虚".equals(realm)) {
            key = "lianxu";
        } else if ("合体".equals(realm)) {
            key = "heti";
        } else if ("大乘".equals(realm)) {
            key = "dacheng";
        } else if ("渡劫".equals(realm)) {
            key = "dujie";
        } else {
            key = "lianqi";
        }
        return Component.translatable(PREFIX + "realm." + key);
    }

    private static Component elementName(String element) {
        return Component.translatable(PREFIX + "element." + elementKey(element));
    }

    private static Component qiName(LingqiTrajectoryConfig.QiType qiType) {
        return Component.translatable(PREFIX + "qi."
                + qiType.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Every qi type not listed here, including NORMAL, shares the default teal.
     */
    private static int qiColor(LingqiTrajectoryConfig.QiType qiType) {
        return switch (qiType) {
            case WATER -> 0xFF3E82C4;
            case FIRE -> 0xFFCA4938;
            case THUNDER -> 0xFF8063D1;
            case YIN -> 0xFF6B4A78;
            case YANG -> 0xFFD5AE3C;
            default -> 0xFF74AFA1;
        };
    }

    /**
     * Unknown element strings share the same neutral colour as plain nodes.
     */
    private static int elementColor(String element) {
        if ("金".equals(element)) return 0xFF8E9AA3;
        if ("木".equals(element)) return 0xFF3F8A49;
        if ("水".equals(element)) return 0xFF3476B9;
        if ("火".equals(element)) return 0xFFB94432;
        if ("土".equals(element)) return 0xFFA87932;
        if ("雷".equals(element)) return 0xFF6551B8;
        if ("冰".equals(element)) return 0xFF6CB9CC;
        if ("风".equals(element)) return 0xFF3C9B8C;
        if ("光".equals(element)) return 0xFFD5AE3C;
        if ("暗".equals(element)) return 0xFF59405F;
        return 0xFF56655B;
    }

    /**
     * Unknown element strings map to "none", so their names and symbols resolve to the "none"
     * keys.
     */
    private static String elementKey(String element) {
        if ("金".equals(element)) return "metal";
        if ("木".equals(element)) return "wood";
        if ("水".equals(element)) return "water";
        if ("火".equals(element)) return "fire";
        if ("土".equals(element)) return "earth";
        if ("雷".equals(element)) return "thunder";
        if ("冰".equals(element)) return "ice";
        if ("风".equals(element)) return "wind";
        if ("光".equals(element)) return "light";
        if ("暗".equals(element)) return "dark";
        return "none";
    }

    private void drawCenteredFitted(GuiGraphics graphics, Component text, int centerX,
            int y, int maxWidth, int color) {
        int textWidth = Minecraft.getInstance().font.width(text);
        if (textWidth <= maxWidth) {
            graphics.drawCenteredString(Minecraft.getInstance().font, text, centerX, y, color);
            return;
        }
        // Text wider than the limit is scaled about its top centre. A 250-pixel line with a
        // 200-pixel limit draws at scale 0.8, and the pose is popped so later drawing is
        // unaffected.
        float scale = maxWidth / (float) textWidth;
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawCenteredString(Minecraft.getInstance().font, text, 0, 0, color);
        graphics.pose().popPose();
    }

    /**
     * Each node answers within a 17 by 17 box around its centre; the first index that matches
     * wins, and -1 means no node.
     */
    private int nodeAt(double mouseX, double mouseY) {
        int pitch = cellPitch();
        for (int index = 0; index < config.nodes().size(); index++) {
            int centerX = gridX() + config.column(index) * pitch;
            int centerY = gridY() + config.row(index) * pitch;
            if (Math.abs(mouseX - centerX) <= 8 && Math.abs(mouseY - centerY) <= 8) {
                return index;
            }
        }
        return -1;
    }

    /**
     * For a window 480 wide this gives min(430, max(300, 468)) = 430. Below a width of 312 it
     * stays at 300, even if that exceeds the window.
     */
    private int panelWidth() {
        return Math.min(PANEL_WIDTH, Math.max(300, width - 12));
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(278, height - 12));
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    /**
     * Fits the grid into the panel with 44 pixels of horizontal margin and 154 of vertical, then
     * holds the pitch between 16 and 20. A 430 by 343 panel with a 9 by 7 grid gives min(42, 27) =
     * 27, capped to 20.
     */
    private int cellPitch() {
        return Math.max(16, Math.min(MAX_CELL_PITCH,
                Math.min((panelWidth() - 44) / config.width(), (panelHeight() - 154) / config.height())));
    }

    /**
     * Centres the span between the first and last column centres within the panel; 9 columns at
     * pitch 20 give panelX + (430 - 160) / 2 = panelX + 135.
     */
    private int gridX() {
        int spanX = (config.width() - 1) * cellPitch();
        return panelX() + (panelWidth() - spanX) / 2;
    }

    /**
     * Centres the grid rows inside a 172-pixel band starting 100 pixels below the panel top; 7
     * rows at pitch 20 give panelY + 100 + 26.
     */
    private int gridY() {
        int spanY = (config.height() - 1) * cellPitch();
        return panelY() + 100 + (172 - spanY) / 2;
    }

    /**
     * Left empty so the default screen background is not drawn; render paints its own translucent
     * fill instead.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Returning false keeps the game running while the puzzle is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
