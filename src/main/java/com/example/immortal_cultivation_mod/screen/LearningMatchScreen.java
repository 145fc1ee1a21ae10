/*
 * Runs a client-side match-three minigame that the player must finish to learn a spell,
 * cultivation method or restriction insight. The player swaps two adjacent balls on an 8x8 board,
 * runs of three or more are cleared, and columns collapse and refill until no run remains. Clicks
 * only record a swap; each tick advances a phase machine (swap, swap back, clear, fall), the board
 * changes at the end of a phase, and rendering blends between states using animationTicks and
 * partialTick. Points from one move, cascades included, collect in moveGain and are added to score
 * when the board settles. Reaching requiredPoints sends a completion payload carrying the token,
 * and closing the screen earlier sends a cancel payload.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Keeps board state, selection, scoring and animation state together, because tick, mouse input
 * and render all read and change the same fields.
 */
public final class LearningMatchScreen extends Screen {
    private static final int BOARD_SIZE = 8;
    private static final int CELL_SIZE = 8;
    /**
     * The board is 64 pixels square; hit testing, the frame and the scissor area all use this
     * size.
     */
    private static final int BOARD_PIXELS = BOARD_SIZE * CELL_SIZE;
    private static final int PANEL_WIDTH = 224;
    private static final int PANEL_HEIGHT = 190;

    /**
     * Number of client ticks used for each board animation phase.
     */
    private static final int SWAP_DURATION_TICKS = 6;
    private static final int CLEAR_DURATION_TICKS = 5;
    private static final int FALL_DURATION_TICKS = 8;

    /**
     * Ball colours used by the matching board; the board stores indices into this palette.
     */
    private static final int[] BALL_COLORS = {
            0xFFE45B55, // red
            0xFF4D91D9, // blue
            0xFFE0B83F, // yellow
            0xFF63AD72  // green
    };

    private final String learningType;
    private final String targetId;
    /**
     * Never below 1, so the progress bar division always has a non-zero divisor and at least one
     * scoring move is needed to finish.
     */
    private final int requiredPoints;
    /**
     * Difficulty and talent are only shown in the modifiers line; the scoring code here does not
     * use them.
     */
    private final float difficulty;
    private final float talent;
    /**
     * When set, beginClearing doubles the points of every cleared match.
     */
    private final boolean assisted;
    /**
     * Sent back in both the completion and the cancel payload to identify this learning session.
     */
    private final long token;
    /**
     * Holds palette indices as board[row][column]; match sets, skip indices and falling balls
     * flatten a cell to row * BOARD_SIZE + column.
     */
    private final int[][] board = new int[BOARD_SIZE][BOARD_SIZE];
    private final Random random = new Random();

    /**
     * A value of -1 means no ball is selected; only selectedRow is tested, so both fields are
     * always set together.
     */
    private int selectedRow = -1;
    private int selectedColumn = -1;
    private int score;
    /**
     * The gain of the last finished move, shown as "+n" while lastGainTicks counts down from 40.
     */
    private int lastGain;
    private int lastGainTicks;
    /**
     * Counts ticks after completion; the screen closes once it reaches 20.
     */
    private int completedTicks;
    /**
     * Reset to 0 at the start of each phase and compared with animationDuration() to end that
     * phase.
     */
    private int animationTicks;
    /**
     * Kept through both SWAPPING and SWAPPING_BACK, so the same pair is swapped and then swapped
     * back when no match forms.
     */
    private int swapFirstRow;
    private int swapFirstColumn;
    private int swapSecondRow;
    private int swapSecondColumn;
    /**
     * Collects points across the first clear and any cascades of one move, and is moved into score
     * by finishMove.
     */
    private int moveGain;
    /**
     * init runs again when the screen is resized, and this guard stops the board from being
     * regenerated mid-game.
     */
    private boolean initialized;
    private boolean completed;
    private AnimationPhase animationPhase = AnimationPhase.IDLE;
    /**
     * Set by beginClearing and cleared by beginFalling; only the CLEARING phase reads it.
     */
    private MatchResult clearingMatch;
    /**
     * Empty except during FALLING, when it holds one entry for every cell of the new board.
     */
    private List<FallingBall> fallingBalls = List.of();

    public LearningMatchScreen(
            String learningType,
            String targetId,
            int requiredPoints,
            float difficulty,
            float talent,
            boolean assisted,
            long token
    ) {
        super(Component.translatable("screen.immortal_cultivation_mod.learning_game.title"));
        this.learningType = learningType;
        this.targetId = targetId;
        this.requiredPoints = Math.max(1, requiredPoints);
        this.difficulty = difficulty;
        this.talent = talent;
        this.assisted = assisted;
        this.token = token;
    }

    @Override
    protected void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        createPlayableBoard();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks play; other buttons, and any click after completion, go to the default
        // handling.
        if (button != 0 || completed) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Clicks are absorbed while an animation runs, so the board and the swap fields cannot
        // change in the middle of a phase.
        if (animationPhase != AnimationPhase.IDLE) {
            return true;
        }
        int originX = boardX();
        int originY = boardY();
        // A click outside the board drops the current selection.
        if (mouseX < originX || mouseX >= originX + BOARD_PIXELS || mouseY < originY || mouseY >= originY + BOARD_PIXELS) {
            selectedRow = -1;
            selectedColumn = -1;
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // The cast applies to the offset before integer division; with originX 100 and mouseX
        // 123.5 the offset truncates to 23 and 23 / 8 gives column 2.
        int column = (int) (mouseX - originX) / CELL_SIZE;
        int row = (int) (mouseY - originY) / CELL_SIZE;
        if (selectedRow < 0) {
            selectedRow = row;
            selectedColumn = column;
            return true;
        }
        // A Manhattan distance of 1 means an orthogonal neighbour; clicking the same cell (0), a
        // diagonal (2) or a farther cell moves the selection there.
        int distance = Math.abs(selectedRow - row) + Math.abs(selectedColumn - column);
        if (distance != 1) {
            selectedRow = row;
            selectedColumn = column;
            return true;
        }
        // The swap is only recorded here; tickAnimation applies it to the board when SWAPPING
        // ends.
        swapFirstRow = selectedRow;
        swapFirstColumn = selectedColumn;
        swapSecondRow = row;
        swapSecondColumn = column;
        selectedRow = -1;
        selectedColumn = -1;
        animationTicks = 0;
        animationPhase = AnimationPhase.SWAPPING;
        // The board swap itself is applied once the swap animation has finished.
        return true;
    }

    private void beginClearing(MatchResult match) {
        clearingMatch = match;
        // A plain run of three earns 100, or 200 when assisted; saturatingAdd keeps the doubling
        // from overflowing.
        int points = assisted ? saturatingAdd(match.points(), match.points()) : match.points();
        moveGain = saturatingAdd(moveGain, points);
        animationTicks = 0;
        animationPhase = AnimationPhase.CLEARING;
    }

    /**
     * Compacts each column downward and refills it from above, then records where every ball
     * starts and ends for the fall animation.
     */
    private void beginFalling(Set<Integer> matched) {
        int[][] collapsed = new int[BOARD_SIZE][BOARD_SIZE];
        List<FallingBall> movements = new ArrayList<>(BOARD_SIZE * BOARD_SIZE);

        for (int column = 0; column < BOARD_SIZE; column++) {
            // Reads rows from bottom to top, so surviving balls keep their order. With rows 5 to 7
            // matched, rows 4..0 move to rows 7..3 and writeRow stops at 2.
            int writeRow = BOARD_SIZE - 1;
            for (int row = BOARD_SIZE - 1; row >= 0; row--) {
                int index = row * BOARD_SIZE + column;
                if (!matched.contains(index)) {
                    int color = board[row][column];
                    collapsed[writeRow][column] = color;
                    // Balls that do not move also get an entry with equal source and target rows,
                    // because the falling render draws only this list.
                    movements.add(new FallingBall(color, column, row, writeRow));
                    writeRow--;
                }
            }

            int spawnOffset = 0;
            while (writeRow >= 0) {
                int color = random.nextInt(BALL_COLORS.length);
                collapsed[writeRow][column] = color;
                // New balls start above the board at rows -1, -2, -3 and so on, so they stack in
                // order and slide in; the scissor hides them until they reach the board.
                movements.add(new FallingBall(color, column, -1 - spawnOffset, writeRow));
                spawnOffset++;
                writeRow--;
            }
        }

        for (int row = 0; row < BOARD_SIZE; row++) {
            // Results are built in a separate array and copied afterwards, so the scan never reads
            // a cell it has already overwritten.
            System.arraycopy(collapsed[row], 0, board[row], 0, BOARD_SIZE);
        }
        clearingMatch = null;
        fallingBalls = List.copyOf(movements);
        animationTicks = 0;
        animationPhase = AnimationPhase.FALLING;
    }

    private void finishMove() {
        score = saturatingAdd(score, moveGain);
        lastGain = moveGain;
        moveGain = 0;
        // Shows the gain of this move for 40 ticks.
        lastGainTicks = 40;
        animationPhase = AnimationPhase.IDLE;
        fallingBalls = List.of();
        // completed stops further clicks and the cancel payload in onClose, so the completion
        // payload goes out once.
        if (score >= requiredPoints) {
            completed = true;
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCompleteLearningGamePayload(token, score));
            return;
        }
        // If no swap can make a match, the board is rebuilt instead of leaving the player stuck.
        if (!hasPossibleMove()) {
            createPlayableBoard();
        }
    }

    private MatchResult findMatches() {
        // A set of flattened indices, so a cell shared by a horizontal and a vertical run is
        // cleared once while both runs still add points; a crossing pair of three-runs clears 5
        // cells for 200 points.
        Set<Integer> cells = new HashSet<>();
        int points = 0;

        // Horizontal runs.
        for (int row = 0; row < BOARD_SIZE; row++) {
            int start = 0;
            while (start < BOARD_SIZE) {
                int color = board[row][start];
                int end = start + 1;
                // Runs are maximal, so a run of four scores once as 1,000 and not as several
                // overlapping runs of three.
                while (end < BOARD_SIZE && color >= 0 && board[row][end] == color) {
                    end++;
                }
                int length = end - start;
                // Negative cell values never form a run.
                if (color >= 0 && length >= 3) {
                    points = saturatingAdd(points, pointsForRun(length));
                    for (int column = start; column < end; column++) {
                        cells.add(row * BOARD_SIZE + column);
                    }
                }
                // Jumps past the whole run, so each cell is counted in one horizontal run at most.
                start = end;
            }
        }

        // Vertical runs.
        for (int column = 0; column < BOARD_SIZE; column++) {
            int start = 0;
            while (start < BOARD_SIZE) {
                int color = board[start][column];
                int end = start + 1;
                while (end < BOARD_SIZE && color >= 0 && board[end][column] == color) {
                    end++;
                }
                int length = end - start;
                if (color >= 0 && length >= 3) {
                    points = saturatingAdd(points, pointsForRun(length));
                    for (int row = start; row < end; row++) {
                        cells.add(row * BOARD_SIZE + column);
                    }
                }
                start = end;
            }
        }

        return new MatchResult(cells, points);
    }

    private void createPlayableBoard() {
        // Tries up to 256 boards; if none has a move, the last one generated is kept.
        for (int attempt = 0; attempt < 256; attempt++) {
            for (int row = 0; row < BOARD_SIZE; row++) {
                for (int column = 0; column < BOARD_SIZE; column++) {
                    int color;
                    // Rejects a colour that would make three in a row with the two cells to the
                    // left or the two above, which are already filled in this attempt, so a new
                    // board starts with no matches.
                    do {
                        color = random.nextInt(BALL_COLORS.length);
                    } while ((column >= 2 && board[row][column - 1] == color && board[row][column - 2] == color)
                            || (row >= 2 && board[row - 1][column] == color && board[row - 2][column] == color));
                    board[row][column] = color;
                }
            }
            if (hasPossibleMove()) {
                return;
            }
        }
    }

    private boolean hasPossibleMove() {
        // Tests every right and down neighbour pair, 56 horizontal and 56 vertical, each with a
        // full findMatches scan.
        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE; column++) {
                if (column + 1 < BOARD_SIZE && createsMatchAfterSwap(row, column, row, column + 1)) {
                    return true;
                }
                if (row + 1 < BOARD_SIZE && createsMatchAfterSwap(row, column, row + 1, column)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean createsMatchAfterSwap(int firstRow, int firstColumn, int secondRow, int secondColumn) {
        // Swaps, scans and swaps back, so the board is unchanged when this returns.
        swap(firstRow, firstColumn, secondRow, secondColumn);
        boolean matched = !findMatches().cells().isEmpty();
        swap(firstRow, firstColumn, secondRow, secondColumn);
        return matched;
    }

    private void swap(int firstRow, int firstColumn, int secondRow, int secondColumn) {
        int value = board[firstRow][firstColumn];
        board[firstRow][firstColumn] = board[secondRow][secondColumn];
        board[secondRow][secondColumn] = value;
    }

    /**
     * Scores grow by a factor of ten: 100 for three, 1,000 for four, 10,000 for five or more.
     */
    private static int pointsForRun(int length) {
        if (length >= 5) {
            return 10_000;
        }
        if (length == 4) {
            return 1_000;
        }
        return 100;
    }

    private static int saturatingAdd(int current, int added) {
        long sum = (long) current + added;
        // Clamps the sum to 0 through Integer.MAX_VALUE; for example MAX_VALUE - 5 plus 10 gives
        // MAX_VALUE instead of wrapping negative.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, sum));
    }

    @Override
    public void tick() {
        super.tick();
        tickAnimation();
        if (lastGainTicks > 0) {
            lastGainTicks--;
        }
        if (completed) {
            completedTicks++;
            // The completion message stays visible for 20 ticks before the screen closes.
            if (completedTicks >= 20 && minecraft != null) {
                minecraft.setScreen(null);
            }
        }
    }

    private void tickAnimation() {
        if (animationPhase == AnimationPhase.IDLE) {
            return;
        }
        // A phase lasts its full duration in ticks; its board change runs on the tick that reaches
        // that count.
        animationTicks++;
        if (animationTicks < animationDuration()) {
            return;
        }

        switch (animationPhase) {
            case SWAPPING -> {
                swap(swapFirstRow, swapFirstColumn, swapSecondRow, swapSecondColumn);
                MatchResult match = findMatches();
                animationTicks = 0;
                // A swap that makes no match is animated back rather than kept.
                if (match.cells().isEmpty()) {
                    animationPhase = AnimationPhase.SWAPPING_BACK;
                } else {
                    beginClearing(match);
                }
            }
            case SWAPPING_BACK -> {
                swap(swapFirstRow, swapFirstColumn, swapSecondRow, swapSecondColumn);
                animationTicks = 0;
                animationPhase = AnimationPhase.IDLE;
            }
            // The matched balls have finished shrinking, so the board now collapses.
            case CLEARING -> beginFalling(clearingMatch.cells());
            case FALLING -> {
                // The fall has settled a collapsed and refilled board, which may hold new runs;
                // these cascade into another clear before the move ends.
                MatchResult cascade = findMatches();
                if (cascade.cells().isEmpty()) {
                    finishMove();
                } else {
                    beginClearing(cascade);
                }
            }
            default -> {
            }
        }
    }

    private int animationDuration() {
        return switch (animationPhase) {
            // IDLE never animates; it has a value only because the switch must cover every phase.
            case IDLE -> 1;
            case SWAPPING, SWAPPING_BACK -> SWAP_DURATION_TICKS;
            case CLEARING -> CLEAR_DURATION_TICKS;
            case FALLING -> FALL_DURATION_TICKS;
        };
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The panel is centred on the screen; the board is centred on its own width and placed at
        // a fixed offset below the panel top.
        int panelX = (width - PANEL_WIDTH) / 2;
        int panelY = (height - PANEL_HEIGHT) / 2;
        int boardX = boardX();
        int boardY = boardY();
        Minecraft minecraft = Minecraft.getInstance();

        graphics.fill(panelX - 3, panelY + 3, panelX + PANEL_WIDTH + 3, panelY + PANEL_HEIGHT + 4, 0x66000000);
        graphics.fill(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, 0xFFF0E8CF);
        graphics.renderOutline(panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, 0xFF8D7753);
        graphics.renderOutline(panelX + 3, panelY + 3, PANEL_WIDTH - 6, PANEL_HEIGHT - 6, 0xFFC9B98D);
        graphics.fill(panelX + 4, panelY + 4, panelX + PANEL_WIDTH - 4, panelY + 27, 0xFF31554C);

        graphics.drawCenteredString(minecraft.font, title, panelX + PANEL_WIDTH / 2, panelY + 11, 0xFFF4EAC7);
        graphics.drawCenteredString(minecraft.font, targetName(), panelX + PANEL_WIDTH / 2, panelY + 35, 0xFF43382D);
        graphics.drawCenteredString(minecraft.font,
                Component.translatable(
                        "screen.immortal_cultivation_mod.learning_game.modifiers",
                        formatDecimal(talent),
                        formatDecimal(difficulty)
                ),
                panelX + PANEL_WIDTH / 2,
                panelY + 48,
                0xFF6C604D);

        int barX = panelX + 22;
        int barY = panelY + 62;
        int barWidth = PANEL_WIDTH - 44;
        graphics.fill(barX, barY, barX + barWidth, barY + 8, 0xFF645B4B);
        // The fill ratio is capped at 1, so a score above the target never overflows the bar. With
        // the 178-pixel inner width, a score of 50 of 200 gives 44.5, which rounds to 45 pixels.
        int progress = Math.min(barWidth - 2,
                Math.round((barWidth - 2) * Math.min(1.0F, (float) score / (float) requiredPoints)));
        graphics.fill(barX + 1, barY + 1, barX + 1 + progress, barY + 7, 0xFFD5A62D);
        graphics.renderOutline(barX, barY, barWidth, 8, 0xFF332E27);
        graphics.drawCenteredString(minecraft.font,
                Component.translatable(
                        "screen.immortal_cultivation_mod.learning_game.score",
                        score,
                        requiredPoints),
                panelX + PANEL_WIDTH / 2,
                panelY + 73,
                0xFF43382D);

        graphics.fill(boardX - 2, boardY - 2, boardX + BOARD_PIXELS + 2, boardY + BOARD_PIXELS + 2, 0xFF473E31);
        graphics.renderOutline(boardX - 2, boardY - 2, BOARD_PIXELS + 4, BOARD_PIXELS + 4, 0xFFB79A5A);
        renderBoard(graphics, boardX, boardY, partialTick);
        if (selectedRow >= 0) {
            graphics.renderOutline(boardX + selectedColumn * CELL_SIZE, boardY + selectedRow * CELL_SIZE, CELL_SIZE, CELL_SIZE, 0xFFFFFFFF);
        }

        // The footer shows the completion text first, then a recent gain, and otherwise the hint.
        if (completed) {
            graphics.drawCenteredString(minecraft.font,
                    Component.translatable("screen.immortal_cultivation_mod.learning_game.complete"),
                    panelX + PANEL_WIDTH / 2,
                    panelY + PANEL_HEIGHT - 25,
                    0xFF287045);
        } else if (lastGainTicks > 0 && lastGain > 0) {
            graphics.drawCenteredString(minecraft.font,
                    Component.literal("+" + lastGain),
                    panelX + PANEL_WIDTH / 2,
                    panelY + PANEL_HEIGHT - 25,
                    0xFFB36A22);
        } else {
            graphics.drawCenteredString(minecraft.font,
                    Component.translatable("screen.immortal_cultivation_mod.learning_game.hint"),
                    panelX + PANEL_WIDTH / 2,
                    panelY + PANEL_HEIGHT - 25,
                    0xFF6C604D);
        }

        // Called last, so any widgets draw above the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderBoard(GuiGraphics graphics, int boardX, int boardY, float partialTick) {
        // Clips drawing to the board, which hides new balls while they are still above the top
        // row.
        graphics.enableScissor(boardX, boardY, boardX + BOARD_PIXELS, boardY + BOARD_PIXELS);
        switch (animationPhase) {
            case IDLE -> renderStaticBoard(graphics, boardX, boardY, -1, -1);
            case SWAPPING, SWAPPING_BACK -> renderSwappingBoard(graphics, boardX, boardY, partialTick);
            case CLEARING -> renderClearingBoard(graphics, boardX, boardY, partialTick);
            case FALLING -> renderFallingBoard(graphics, boardX, boardY, partialTick);
        }
        graphics.disableScissor();
    }

    private void renderStaticBoard(GuiGraphics graphics, int boardX, int boardY, int skipFirst, int skipSecond) {
        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE; column++) {
                int index = row * BOARD_SIZE + column;
                // Skip indices of -1 match no cell; the swapping render passes the two moving
                // cells here so they are not also drawn in place.
                if (index == skipFirst || index == skipSecond) {
                    continue;
                }
                drawBall(graphics, boardX + column * CELL_SIZE, boardY + row * CELL_SIZE,
                        BALL_COLORS[board[row][column]], 1.0F);
            }
        }
    }

    private void renderSwappingBoard(GuiGraphics graphics, int boardX, int boardY, float partialTick) {
        int firstIndex = swapFirstRow * BOARD_SIZE + swapFirstColumn;
        int secondIndex = swapSecondRow * BOARD_SIZE + swapSecondColumn;
        renderStaticBoard(graphics, boardX, boardY, firstIndex, secondIndex);

        float progress = easedAnimationProgress(partialTick);
        // During SWAPPING the board is not yet swapped, so each ball slides from its own cell
        // toward the other's. During SWAPPING_BACK the board is already swapped, so the same
        // motion carries each ball back to where it began.
        float firstX = lerp(swapFirstColumn, swapSecondColumn, progress);
        float firstY = lerp(swapFirstRow, swapSecondRow, progress);
        float secondX = lerp(swapSecondColumn, swapFirstColumn, progress);
        float secondY = lerp(swapSecondRow, swapFirstRow, progress);
        drawBall(graphics, boardX + firstX * CELL_SIZE, boardY + firstY * CELL_SIZE,
                BALL_COLORS[board[swapFirstRow][swapFirstColumn]], 1.0F);
        drawBall(graphics, boardX + secondX * CELL_SIZE, boardY + secondY * CELL_SIZE,
                BALL_COLORS[board[swapSecondRow][swapSecondColumn]], 1.0F);
    }

    private void renderClearingBoard(GuiGraphics graphics, int boardX, int boardY, float partialTick) {
        // Matched balls shrink toward 12% of their size, never to zero, until beginFalling
        // replaces them.
        float scale = Math.max(0.12F, 1.0F - easedAnimationProgress(partialTick));
        Set<Integer> matched = clearingMatch == null ? Set.of() : clearingMatch.cells();
        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int column = 0; column < BOARD_SIZE; column++) {
                int index = row * BOARD_SIZE + column;
                drawBall(graphics, boardX + column * CELL_SIZE, boardY + row * CELL_SIZE,
                        BALL_COLORS[board[row][column]], matched.contains(index) ? scale : 1.0F);
            }
        }
    }

    private void renderFallingBoard(GuiGraphics graphics, int boardX, int boardY, float partialTick) {
        // Draws only the recorded movements, which cover every cell, so no static pass is needed.
        float progress = easedAnimationProgress(partialTick);
        for (FallingBall ball : fallingBalls) {
            float row = lerp(ball.sourceRow(), ball.targetRow(), progress);
            drawBall(graphics, boardX + ball.column() * CELL_SIZE, boardY + row * CELL_SIZE,
                    BALL_COLORS[ball.color()], 1.0F);
        }
    }

    private float easedAnimationProgress(float partialTick) {
        // Progress grows with the partial tick, so motion is smooth between ticks.
        float progress = Math.min(1.0F, (animationTicks + partialTick) / animationDuration());
        // Smoothstep easing 3p² − 2p³, for example 0.25 becomes about 0.156 and 0.5 stays 0.5.
        return progress * progress * (3.0F - 2.0F * progress);
    }

    private static float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    private void drawBall(GuiGraphics graphics, float x, float y, int color, float scale) {
        graphics.pose().pushPose();
        // Translating to the cell centre before scaling makes a shrinking ball stay centred in its
        // cell.
        graphics.pose().translate(x + CELL_SIZE / 2.0F, y + CELL_SIZE / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        int half = CELL_SIZE / 2;
        // A tiny pixel-art ball: dark backing square, colour core and highlight.
        graphics.fill(-half, -half, half, half, 0xFF292822);
        // A 4x6 and a 6x4 rectangle overlap into a 6x6 core with its corners cut off.
        graphics.fill(-2, -3, 2, 3, color);
        graphics.fill(-3, -2, 3, 2, color);
        // A half-transparent 2x2 highlight sits in the upper-left of the core.
        graphics.fill(-2, -2, 0, 0, 0x66FFFFFF);
        graphics.pose().popPose();
    }

    private Component targetName() {
        // Any learning type other than the two checked strings is looked up as a cultivation
        // method; an unknown spell or method shows its raw id.
        if ("restriction_insight".equals(learningType)) {
            return Component.translatable("item.immortal_cultivation_mod.restriction_insight");
        }
        if ("spell".equals(learningType)) {
            ModSpells.SpellDef spell = ModSpells.get(targetId);
            return spell == null ? Component.literal(targetId) : spell.name();
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(targetId);
        return method == null ? Component.literal(targetId) : Component.translatable(method.nameKey());
    }

    private int boardX() {
        return (width - BOARD_PIXELS) / 2;
    }

    private int boardY() {
        // 94 pixels below the panel top places the board under the score line.
        return (height - PANEL_HEIGHT) / 2 + 94;
    }

    private static String formatDecimal(float value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the client language.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the minigame is open.
        return false;
    }

    @Override
    public void onClose() {
        // The cancel payload is sent only when the game did not finish, so closing after
        // completion does not cancel the session.
        if (!completed) {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCancelLearningGamePayload(token));
        }
        super.onClose();
    }

    private enum AnimationPhase {
        IDLE,
        SWAPPING,
        SWAPPING_BACK,
        CLEARING,
        FALLING
    }

    /**
     * The cells are flattened board indices; points is the sum over every run found.
     */
    private record MatchResult(Set<Integer> cells, int points) {
    }

    /**
     * Rows may be negative for new balls that start above the board; the column never changes
     * while a ball falls.
     */
    private record FallingBall(int color, int column, int sourceRow, int targetRow) {
    }
}
