/*
 * Client-side screen that shows a restriction puzzle as an abacus of up to twelve rows, each with
 * a bead on a 0–6 rail and a target stop. The player picks a row and nudges its bead, but values
 * never change locally: move, hint and cancel requests go to the server tagged with the table
 * position and session token, and waitingForServer blocks further input until applyServerState
 * delivers new values and a result code. Each accepted update starts an eased slide from
 * previousValues to values and may set a timed status line. On a solve or failure, tick counts
 * down and then closes the screen. render stacks a dim backdrop, panel, header, spinning artifact
 * emblem, link lines, rows, footer, buttons, end flash and row tooltip, in that order.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.item.RestrictionPuzzleLogic;
import com.example.immortal_cultivation_mod.network.RestrictionPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Holds one puzzle session; the selection, timers and flags below are mutated by input handlers,
 * tick and applyServerState, and read by render.
 */
public final class RestrictionPuzzleScreen extends Screen {
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 343;
    /**
     * Vertical offset from the panel top to the centre of row 0; rowY, mouseClicked and
     * renderNodeTooltip all derive row positions from it.
     */
    private static final int ABACUS_TOP = 108;
    /**
     * Length in ticks of the bead slide after a server update; also the starting value of
     * animationTicks, so nothing animates when the screen opens.
     */
    private static final int ANIMATION_TICKS = 8;
    /**
     * Palette colours are ARGB with full alpha; the semi-transparent literals used elsewhere carry
     * their own alpha byte.
     */
    private static final int WOOD_DARK = 0xFF160D09;
    private static final int WOOD = 0xFF2E1B10;
    private static final int WOOD_LIGHT = 0xFF51331D;
    private static final int GOLD_DARK = 0xFF705426;
    private static final int GOLD = 0xFFE0B84F;
    private static final int GOLD_BRIGHT = 0xFFFFE398;
    private static final int JADE_DARK = 0xFF155849;
    private static final int JADE = 0xFF3CA987;
    private static final int JADE_LIGHT = 0xFF9DE5C8;
    private static final int INK = 0xFF1C1712;
    private static final int IVORY = 0xFFF3E8C8;
    private static final int DANGER = 0xFFD05B43;

    private final BlockPos tablePos;
    /**
     * Sent with every request and compared in applyServerState, so replies carrying another token
     * are ignored.
     */
    private final long token;
    private final int firstLayer;
    private final int attemptedLayers;
    private final RestrictionPuzzleLogic.Difficulty difficulty;
    private final int moveLimit;
    private final int instabilityInterval;
    private final ItemStack artifact;
    /**
     * targets, flags and values are all sized to the row count fixed in the constructor; per-row
     * lookups index them together.
     */
    private final int[] targets;
    private final int[] flags;
    private final List<RestrictionPuzzleLogic.Link> links;
    /**
     * previousValues and values are the two ends of the slide animation; renderedValue
     * interpolates between them.
     */
    private int[] values;
    private int[] previousValues;
    private int movesUsed;
    /**
     * Can point at a locked row; move and refreshButtons check the lock themselves rather than
     * relying on selection.
     */
    private int selectedNode;
    /**
     * Counts up from 0 to ANIMATION_TICKS after each accepted update.
     */
    private int animationTicks = ANIMATION_TICKS;
    /**
     * Remaining ticks for which the footer shows the status line; once the puzzle ends it stays
     * visible regardless.
     */
    private int statusTicks;
    /**
     * Ticks since the puzzle ended; drives the end flash and the delayed close.
     */
    private int finishedTicks;
    /**
     * Ever-increasing tick counter for the looping effects (rune spin, link sparks, unstable
     * pulse).
     */
    private int visualTicks;
    private int hintsRemaining;
    /**
     * Set when a request is sent and cleared by the next matching server state; while true, moves
     * and hints are refused.
     */
    private boolean waitingForServer;
    private boolean completed;
    private boolean failed;
    private Component status = Component.empty();
    private CarvedButton moveLeftButton;
    private CarvedButton moveRightButton;
    private CarvedButton hintButton;
    private CarvedButton withdrawButton;

    public RestrictionPuzzleScreen(
            BlockPos tablePos,
            long token,
            int firstLayer,
            int attemptedLayers,
            int difficultyOrdinal,
            int moveLimit,
            int instabilityInterval,
            ResourceLocation artifactId,
            int hintsRemaining,
            List<Integer> values,
            List<Integer> targets,
            List<Integer> flags,
            List<Integer> flattenedLinks) {
        super(Component.translatable("screen.immortal_cultivation_mod.restriction_puzzle.title"));
        this.tablePos = tablePos;
        this.token = token;
        // Out-of-range header values are clamped so the header, footer and buttons never display a
        // layer below 1 or a negative count.
        this.firstLayer = Math.max(1, firstLayer);
        this.attemptedLayers = Math.max(1, attemptedLayers);
        RestrictionPuzzleLogic.Difficulty[] difficulties = RestrictionPuzzleLogic.Difficulty.values();
        // Clamping the ordinal means -1 selects the first constant and any index past the end
        // selects the last, instead of throwing.
        this.difficulty = difficulties[Mth.clamp(difficultyOrdinal, 0, difficulties.length - 1)];
        this.moveLimit = Math.max(0, moveLimit);
        this.instabilityInterval = Math.max(0, instabilityInterval);
        this.hintsRemaining = Math.max(0, hintsRemaining);
        Item artifactItem = BuiltInRegistries.ITEM.get(artifactId);
        // When the lookup yields null the stack stays empty, and renderArtifactFocus then skips
        // the item icon.
        this.artifact = artifactItem == null ? ItemStack.EMPTY : new ItemStack(artifactItem);
        // Row count is the shorter of the values and targets lists, held between 1 and 12; for
        // example 14 values with 10 targets gives 10 rows, and two empty lists give a single row
        // padded with 0.
        int nodeCount = Math.max(1, Math.min(12,
                Math.min(values.size(), targets.size())));
        this.values = toArray(values, nodeCount, 0);
        // Starting both arrays equal means the first frames draw every bead still.
        this.previousValues = this.values.clone();
        this.targets = toArray(targets, nodeCount, 0);
        // flags is padded with 0 (no flags) or truncated to the same row count.
        this.flags = toArray(flags, nodeCount, 0);
        // Links are validated against the final row count so no link can reference a row that is
        // not drawn.
        this.links = decodeLinks(flattenedLinks, nodeCount);
        // Starts on the first row not flagged locked, so the arrow buttons are usable immediately
        // where possible.
        this.selectedNode = firstMovableNode();
    }

    @Override
    protected void init() {
        // The panel is centred; every widget and drawing position below is an offset from this
        // corner.
        int x = (this.width - PANEL_WIDTH) / 2;
        int y = (this.height - PANEL_HEIGHT) / 2;
        this.moveLeftButton = this.addRenderableWidget(new CarvedButton(x + 81, y + 306, 52, 20,
                Component.literal("<"), () -> this.move(-1)));
        this.moveRightButton = this.addRenderableWidget(new CarvedButton(x + 141, y + 306, 52, 20,
                Component.literal(">"), () -> this.move(1)));
        this.hintButton = this.addRenderableWidget(new CarvedButton(x + 201, y + 306, 64, 20,
                this.hintMessage(), this::requestHint));
        this.withdrawButton = this.addRenderableWidget(new CarvedButton(x + 273, y + 306, 76, 20,
                Component.translatable("screen.immortal_cultivation_mod.restriction_puzzle.withdraw"),
                this::onClose));
        // Buttons are rebuilt whenever init runs, so their enabled state and hint label must be
        // reapplied from the current fields.
        this.refreshButtons();
    }

    /**
     * Direction is -1 or +1. The guard matches canMove in refreshButtons, so keyboard and mouse
     * paths obey the same rules as the buttons.
     */
    private void move(int direction) {
        if (this.waitingForServer || this.completed || this.failed
                || this.selectedNode < 0 || this.selectedNode >= this.values.length
                || this.isFlagged(this.selectedNode, 1)) {
            return;
        }
        // Flagging the wait before sending stops rapid clicks or key repeats from queuing several
        // moves against one state.
        this.waitingForServer = true;
        this.refreshButtons();
        PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundPuzzleMove(
                this.tablePos, this.token, this.selectedNode, direction));
    }

    /**
     * Requests a server-chosen corrective move; the reply arrives through applyServerState with
     * hintApplied set.
     */
    private void requestHint() {
        if (this.waitingForServer || this.completed || this.failed || this.hintsRemaining <= 0) {
            return;
        }
        this.waitingForServer = true;
        this.refreshButtons();
        PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundPuzzleHint(this.tablePos, this.token));
    }

    /**
     * Entry point for server replies. Rejections only update counters and show a message; accepted
     * results replace values, start the slide and may end the puzzle.
     */
    public void applyServerState(long stateToken, List<Integer> newValues, int newMovesUsed, int result,
                                 boolean unstableShift, int newHintsRemaining, boolean hintApplied) {
        // A stale token or a value list of a different length is dropped, since every per-row
        // array assumes the current row count.
        if (stateToken != this.token || newValues.size() != this.values.length) return;
        this.waitingForServer = false;
        this.movesUsed = Math.max(0, newMovesUsed);
        this.hintsRemaining = Math.max(0, newHintsRemaining);
        // The four rejection codes leave values and previousValues untouched, so no bead moves and
        // no animation restarts.
        if (result == RestrictionPayloads.RESULT_NOT_ENOUGH_QI) {
            this.setStatus("not_enough_qi", 70);
            this.refreshButtons();
            return;
        }
        if (result == RestrictionPayloads.RESULT_INVALID_MOVE) {
            this.setStatus("invalid_move", 55);
            this.refreshButtons();
            return;
        }
        if (result == RestrictionPayloads.RESULT_NO_HINTS) {
            this.setStatus("no_hints", 55);
            this.refreshButtons();
            return;
        }
        if (result == RestrictionPayloads.RESULT_NO_HINT_MOVE) {
            this.setStatus("no_hint_move", 55);
            this.refreshButtons();
            return;
        }

        // The displayed values become the animation start, so a slide begins from where the beads
        // were last shown.
        int[] oldValues = this.values;
        this.previousValues = oldValues;
        // Copies the whole list; its size was already checked to equal the row count.
        this.values = toArray(newValues, newValues.size(), 0);
        // Moves the selection to the row the hint improved, so the player sees which bead changed.
        if (hintApplied) this.selectCorrectedNode(oldValues, this.values);
        this.animationTicks = 0;

        if (result == RestrictionPayloads.RESULT_SOLVED) {
            this.completed = true;
            this.setStatus("completed", 80);
        } else if (result == RestrictionPayloads.RESULT_FAILED_MINOR
                || result == RestrictionPayloads.RESULT_FAILED_MAJOR
                || result == RestrictionPayloads.RESULT_FAILED_CATASTROPHIC
                || result == RestrictionPayloads.RESULT_FAILED_LAYER_DAMAGED) {
            this.failed = true;
            // Any failure code not matched explicitly falls back to the minor-failure message.
            String suffix = switch (result) {
                case RestrictionPayloads.RESULT_FAILED_MAJOR -> "failed_major";
                case RestrictionPayloads.RESULT_FAILED_CATASTROPHIC -> "failed_catastrophic";
                case RestrictionPayloads.RESULT_FAILED_LAYER_DAMAGED -> "failed_layer";
                default -> "failed_minor";
            };
            this.setStatus(suffix, 100);
        } else if (hintApplied) {
            this.setStatus("hint_used", 55);
        } else if (unstableShift) {
            this.setStatus("unstable_shift", 55);
        } else {
            // A plain accepted move clears any lingering message immediately instead of letting it
            // time out.
            this.status = Component.empty();
            this.statusTicks = 0;
        }
        this.refreshButtons();
    }

    /**
     * The suffix completes a translation key under the restriction message prefix; ticks is how
     * long the footer shows it while the puzzle is running.
     */
    private void setStatus(String suffix, int ticks) {
        this.status = Component.translatable("message.immortal_cultivation_mod.restriction." + suffix);
        this.statusTicks = ticks;
    }

    /**
     * Buttons are null until init has run, so each is checked. Withdraw stays enabled while
     * waiting for the server and is disabled only after the puzzle ends.
     */
    private void refreshButtons() {
        boolean canMove = !this.waitingForServer && !this.completed && !this.failed
                && this.selectedNode >= 0 && this.selectedNode < this.values.length
                && !this.isFlagged(this.selectedNode, 1);
        if (this.moveLeftButton != null) this.moveLeftButton.active = canMove;
        if (this.moveRightButton != null) this.moveRightButton.active = canMove;
        if (this.hintButton != null) {
            // The label embeds the remaining hint count, so it is rebuilt on every refresh.
            this.hintButton.setMessage(this.hintMessage());
            this.hintButton.active = !this.waitingForServer && !this.completed && !this.failed
                    && this.hintsRemaining > 0;
        }
        if (this.withdrawButton != null) this.withdrawButton.active = !this.completed && !this.failed;
    }

    /**
     * Passes the count as a translation argument; for example 2 remaining fills the key's
     * placeholder with 2.
     */
    private Component hintMessage() {
        return Component.translatable("screen.immortal_cultivation_mod.restriction_puzzle.hint",
                this.hintsRemaining);
    }

    /**
     * Selects the first row whose value changed and moved closer to its target. Example: target 3,
     * before 5, after 4 gives distance 2 then 1, so that row is chosen; if no changed row got
     * closer the selection is left alone.
     */
    private void selectCorrectedNode(int[] before, int[] after) {
        for (int i = 0; i < Math.min(before.length, after.length); i++) {
            if (before[i] == after[i]) continue;
            int oldDistance = Math.abs(before[i] - this.targets[i]);
            int newDistance = Math.abs(after[i] - this.targets[i]);
            if (newDistance < oldDistance) {
                this.selectedNode = i;
                return;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so pressing a button never also counts as a row click.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0 || this.completed || this.failed) return false;
        int x = (this.width - PANEL_WIDTH) / 2;
        int y = (this.height - PANEL_HEIGHT) / 2;
        int spacing = rowSpacing();
        for (int node = 0; node < this.values.length; node++) {
            int rowY = y + ABACUS_TOP + node * spacing;
            // Each row's hit box is 7 px above and below its centre, spanning the abacus frame
            // horizontally.
            if (mouseY < rowY - 7 || mouseY > rowY + 7 || mouseX < x + 32 || mouseX > x + 398) continue;
            this.selectedNode = node;
            this.refreshButtons();
            // A locked row is still selected so its tooltip context is clear, but the click is
            // consumed without a move.
            if (this.isFlagged(node, 1)) {
                this.setStatus("locked_node", 45);
                return true;
            }
            // Compares against the bead drawn one tick ahead of the current animation step. A
            // click more than 7 px left of the bead moves it down one, more than 7 px right moves
            // it up one, and a click on the bead only selects the row.
            int beadX = beadX(x, this.renderedValue(node, 1.0F));
            if (mouseX < beadX - 7) this.move(-1);
            else if (mouseX > beadX + 7) this.move(1);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Arrow keys and WASD are always consumed here, even when move refuses the request.
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_A) {
            this.move(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_D) {
            this.move(1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_W) {
            // floorMod wraps the selection, so pressing up on row 0 selects the last row and
            // pressing down on the last row selects row 0.
            this.selectedNode = Math.floorMod(this.selectedNode - 1, this.values.length);
            this.refreshButtons();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_S) {
            this.selectedNode = Math.floorMod(this.selectedNode + 1, this.values.length);
            this.refreshButtons();
            return true;
        }
        // Other keys fall through to the base screen, which handles Escape by calling onClose.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void tick() {
        super.tick();
        this.visualTicks++;
        // Capped at ANIMATION_TICKS so renderedValue settles exactly on the new values.
        if (this.animationTicks < ANIMATION_TICKS) this.animationTicks++;
        if (this.statusTicks > 0) this.statusTicks--;
        // After a solve the screen closes 42 ticks later, after a failure 65; both outlast the
        // 40-tick end flash.
        if ((this.completed || this.failed) && ++this.finishedTicks
                >= (this.completed ? 42 : 65) && this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public void onClose() {
        // A cancel is sent only while the puzzle is still running; finished sessions, including
        // the automatic close after the countdown, send nothing.
        if (!this.completed && !this.failed) {
            PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundCancelPuzzle(
                    this.tablePos, this.token));
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Skips the vanilla background; render draws its own dimming layer.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order sets layering: backdrop and panel first, buttons over the abacus, and the end
        // flash and tooltip last so they cover everything else.
        int x = (this.width - PANEL_WIDTH) / 2;
        int y = (this.height - PANEL_HEIGHT) / 2;
        graphics.fill(0, 0, this.width, this.height, 0xB5000000);
        CultivationGuiTextures.drawLandscape(graphics, x, y, PANEL_WIDTH, PANEL_HEIGHT);
        this.renderHeader(graphics, x, y);
        this.renderArtifactFocus(graphics, x + PANEL_WIDTH / 2, y + 65, partialTick);
        this.renderAbacus(graphics, x, y, partialTick);
        this.renderFooter(graphics, x, y);
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderStateFlash(graphics, x, y, partialTick);
        this.renderNodeTooltip(graphics, x, y, mouseX, mouseY);
    }
    private void renderWoodPanel(GuiGraphics graphics, int x, int y) {
        graphics.fill(x - 6, y - 6, x + PANEL_WIDTH + 6, y + PANEL_HEIGHT + 6, 0xB0000000);
        graphics.fill(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, WOOD_DARK);
        graphics.renderOutline(x, y, PANEL_WIDTH, PANEL_HEIGHT, GOLD_DARK);
        graphics.renderOutline(x + 4, y + 4, PANEL_WIDTH - 8, PANEL_HEIGHT - 8, WOOD_LIGHT);
        for (int i = 0; i < 7; i++) {
            int bandY = y + 5 + i * 49;
            graphics.fill(x + 5, bandY, x + PANEL_WIDTH - 5, bandY + 1,
                    (i % 2 == 0 ? 0xFF3C2415 : 0xFF25150D));
        }
        this.drawCornerCarving(graphics, x + 14, y + 14, 1, 1);
        this.drawCornerCarving(graphics, x + PANEL_WIDTH - 14, y + 14, -1, 1);
        this.drawCornerCarving(graphics, x + 14, y + PANEL_HEIGHT - 14, 1, -1);
        this.drawCornerCarving(graphics, x + PANEL_WIDTH - 14, y + PANEL_HEIGHT - 14, -1, -1);
    }

    private void renderHeader(GuiGraphics graphics, int x, int y) {
        graphics.drawCenteredString(this.font, this.title, x + PANEL_WIDTH / 2, y + 20, INK);
        // The key suffix is the difficulty constant's name in lower case.
        Component difficultyName = Component.translatable(
                "screen.immortal_cultivation_mod.restriction_puzzle.difficulty."
                        + this.difficulty.name().toLowerCase());
        graphics.drawString(this.font, difficultyName, x + 24, y + 49, JADE_DARK, false);
        // Shows the inclusive layer range; for example first layer 3 with 2 attempted layers reads
        // 3 to 4.
        graphics.drawString(this.font, Component.translatable(
                        "screen.immortal_cultivation_mod.restriction_puzzle.layers",
                        this.firstLayer, this.firstLayer + this.attemptedLayers - 1),
                x + 24, y + 62, GOLD_DARK, false);
    }

    private void renderArtifactFocus(GuiGraphics graphics, int cx, int cy, float partialTick) {
        // The sine term swings between -2 and 2, so after truncation the halo grows and shrinks by
        // a few pixels around radius 34.
        int pulse = (int) (3 + Math.sin((this.visualTicks + partialTick) * 0.12) * 2);
        drawDiamond(graphics, cx, cy, 31 + pulse, 0x222ED09E);
        drawCircle(graphics, cx, cy, 27, GOLD_DARK);
        drawCircle(graphics, cx, cy, 23, JADE_DARK);
        drawCircle(graphics, cx, cy, 19, 0xFF102920);
        // The outer ring of eight alternating diamonds turns at 0.018 radians per tick, and the
        // four spokes below spin the other way at 1.5 times that rate.
        double angle = (this.visualTicks + partialTick) * 0.018;
        for (int i = 0; i < 8; i++) {
            double runeAngle = angle + Math.PI * 2 * i / 8.0;
            int rx = cx + (int) Math.round(Math.cos(runeAngle) * 35);
            int ry = cy + (int) Math.round(Math.sin(runeAngle) * 35);
            drawDiamond(graphics, rx, ry, 2, i % 2 == 0 ? GOLD : JADE_LIGHT);
        }
        for (int i = 0; i < 4; i++) {
            double secondAngle = angle * -1.5 + Math.PI * 2 * i / 4.0;
            int sx = cx + (int) Math.round(Math.cos(secondAngle) * 43);
            int sy = cy + (int) Math.round(Math.sin(secondAngle) * 43);
            drawLine(graphics, cx, cy, sx, sy, 0x887D6232);
        }
        if (!this.artifact.isEmpty()) {
            graphics.pose().pushPose();
            // The item's 16 px icon is drawn at -8,-8 after scaling so it stays centred; the
            // raised z keeps it above the flat fills.
            graphics.pose().translate(cx, cy, 120.0F);
            graphics.pose().scale(1.65F, 1.65F, 1.0F);
            graphics.renderItem(this.artifact, -8, -8);
            graphics.pose().popPose();
        }
    }

    private void renderAbacus(GuiGraphics graphics, int x, int y, float partialTick) {
        // The frame height follows the row count, running 12 px beyond the first and last row
        // centres.
        int top = y + ABACUS_TOP - 12;
        int bottom = y + ABACUS_TOP + (this.values.length - 1) * rowSpacing() + 12;
        graphics.renderOutline(x + 27, top - 1, 376, bottom - top + 2, GOLD_DARK);
        graphics.renderOutline(x + 32, top + 3, 366, bottom - top - 6, WOOD_LIGHT);
        // Links are drawn before the rows so beads sit on top of the line ends.
        this.renderFormationLinks(graphics, x, y, partialTick);
        for (int node = 0; node < this.values.length; node++) {
            this.renderNode(graphics, x, y, node, partialTick);
        }
    }

    private void renderFormationLinks(GuiGraphics graphics, int x, int y, float partialTick) {
        float time = this.visualTicks + partialTick;
        for (int i = 0; i < this.links.size(); i++) {
            RestrictionPuzzleLogic.Link link = this.links.get(i);
            // Line ends follow the animated bead positions, so links stretch smoothly during a
            // slide.
            int x1 = beadX(x, this.renderedValue(link.first(), partialTick));
            int y1 = rowY(y, link.first());
            int x2 = beadX(x, this.renderedValue(link.second(), partialTick));
            int y2 = rowY(y, link.second());
            boolean nodeCorrect = this.nodeShowsCorrect(link.first()) && this.nodeShowsCorrect(link.second());
            // Links turn bright gold when the puzzle is solved or both ends sit on visible
            // targets; otherwise the colour shows the link's polarity.
            int color = this.completed
                    ? GOLD_BRIGHT
                    : nodeCorrect ? GOLD_BRIGHT
                    : link.polarity() > 0 ? 0xAA9D742E : 0xAA3C9F83;
            drawLine(graphics, x1, y1, x2, y2, color);
            // A spark travels each link once every roughly 29 ticks, and the per-link 0.19 offset
            // staggers the sparks.
            float phase = (time * 0.035F + i * 0.19F) % 1.0F;
            int ix = Math.round(Mth.lerp(phase, x1, x2));
            int iy = Math.round(Mth.lerp(phase, y1, y2));
            drawDiamond(graphics, ix, iy, 2, link.polarity() > 0 ? GOLD_BRIGHT : JADE_LIGHT);
            // Negative links also get a minus sign at their midpoint.
            if (link.polarity() < 0) {
                graphics.drawString(this.font, Component.literal("-"),
                        (x1 + x2) / 2 - 1, (y1 + y2) / 2 - 4, JADE_LIGHT, true);
            }
        }
    }

    private void renderNode(GuiGraphics graphics, int x, int y, int node, float partialTick) {
        int rowY = rowY(y, node);
        int railStart = railStart(x);
        int railEnd = railEnd(x);
        boolean selected = node == this.selectedNode;
        // Flag bits: 1 is treated as locked, 2 as unstable, 4 as hidden, matching the tooltip
        // entries.
        boolean hidden = this.isFlagged(node, 4);
        boolean locked = this.isFlagged(node, 1);
        boolean unstable = this.isFlagged(node, 2);
        boolean correct = this.nodeShowsCorrect(node);

        graphics.fill(railStart - 5, rowY - 1, railEnd + 5, rowY + 2, 0xFF765033);
        graphics.fill(railStart, rowY, railEnd, rowY + 1, 0xFFC08A4B);
        int beadX = beadX(x, this.renderedValue(node, partialTick));
        int runColor = correct ? 0xCCF0C95D : 0xAA2B8C72;
        // The filled run from the rail start to the bead shows progress, gold once the row is at
        // its target.
        graphics.fill(railStart, rowY - 1, beadX, rowY + 2, runColor);

        // One tick mark per whole value from 0 to 6; the target tick is gold unless the target is
        // hidden.
        for (int digit = 0; digit <= 6; digit++) {
            int stopX = beadX(x, digit);
            int color = digit == this.targets[node] && !hidden ? GOLD : 0xFF5A4934;
            graphics.fill(stopX, rowY - 3, stopX + 1, rowY + 4, color);
        }
        if (!hidden) {
            int targetX = beadX(x, this.targets[node]);
            drawDiamond(graphics, targetX, rowY - 6, 2, GOLD_BRIGHT);
        }

        int beadColor = correct ? GOLD : JADE;
        // Locked grey overrides the unstable pulse, which overrides the correct and normal
        // colours.
        if (locked) beadColor = 0xFF5B625C;
        else if (unstable) {
            // The row index shifts the sine phase, so unstable rows flash out of step with each
            // other; the bead is red for half of each cycle.
            double pulse = (Math.sin((this.visualTicks + partialTick) * 0.25 + node) + 1.0) * 0.5;
            beadColor = pulse > 0.5 ? DANGER : JADE;
        }
        if (selected) graphics.renderOutline(beadX - 10, rowY - 7, 20, 14, GOLD_BRIGHT);
        graphics.fill(beadX - 8, rowY - 5, beadX + 9, rowY + 6, JADE_DARK);
        graphics.fill(beadX - 6, rowY - 4, beadX + 7, rowY + 4, beadColor);
        graphics.fill(beadX - 5, rowY - 3, beadX + 5, rowY - 1,
                locked ? 0xFF8B9289 : JADE_LIGHT);
        // The number shows the row's current value, not the interpolated one, so it jumps to the
        // new value when the slide begins.
        graphics.drawCenteredString(this.font, Integer.toString(this.values[node]),
                beadX, rowY - 4, INK);
        if (locked) {
            graphics.fill(beadX - 3, rowY - 7, beadX + 4, rowY - 5, 0xFF252A28);
            graphics.renderOutline(beadX - 4, rowY - 8, 8, 4, 0xFF929A90);
        }

        graphics.drawString(this.font, Integer.toString(node + 1), x + 42, rowY - 4,
                selected ? GOLD_BRIGHT : IVORY, true);
        Component target = Component.translatable(
                "screen.immortal_cultivation_mod.restriction_puzzle.target",
                hidden ? "?" : Integer.toString(this.targets[node]));
        graphics.drawString(this.font, target, x + 365, rowY - 4,
                hidden ? DANGER : GOLD_BRIGHT, true);
        // The end arrows light up only on a selected row that can move.
        drawTriangle(graphics, x + 64, rowY, false, selected && !locked ? JADE_LIGHT : GOLD_DARK);
        drawTriangle(graphics, x + PANEL_WIDTH - 64, rowY, true, selected && !locked ? JADE_LIGHT : GOLD_DARK);
    }

    private void renderFooter(GuiGraphics graphics, int x, int y) {
        graphics.fill(x + 20, y + 286, x + PANEL_WIDTH - 20, y + 300, 0xBB0D241E);
        graphics.renderOutline(x + 19, y + 285, PANEL_WIDTH - 38, 16, GOLD_DARK);
        Component moves = this.moveLimit > 0
                ? Component.translatable("screen.immortal_cultivation_mod.restriction_puzzle.moves_limited",
                this.movesUsed, this.moveLimit)
                : Component.translatable("screen.immortal_cultivation_mod.restriction_puzzle.moves",
                this.movesUsed);
        // The move counter turns red within five moves of a limit; for example with a limit of 20
        // it turns red from 15 used.
        int moveColor = this.moveLimit > 0 && this.movesUsed >= this.moveLimit - 5
                ? DANGER : IVORY;
        graphics.drawString(this.font, moves, x + 27, y + 289, moveColor, true);
        Component cost = Component.translatable(
                "screen.immortal_cultivation_mod.restriction_puzzle.cost",
                300);
        graphics.drawCenteredString(this.font, cost, x + PANEL_WIDTH / 2, y + 289, GOLD_BRIGHT);
        if (this.instabilityInterval > 0) {
            Component instability = Component.translatable(
                    "screen.immortal_cultivation_mod.restriction_puzzle.instability",
                    this.instabilityInterval);
            graphics.drawString(this.font, instability, x + 355, y + 289, DANGER, true);
        }
        // After the puzzle ends the last status stays on screen until it closes; an empty status
        // is never drawn.
        if ((this.statusTicks > 0 || this.completed || this.failed) && !this.status.getString().isBlank()) {
            int color = this.completed ? GOLD_BRIGHT : this.failed ? DANGER : IVORY;
            graphics.drawCenteredString(this.font, this.status, x + PANEL_WIDTH / 2, y + 334, color);
        }
    }

    private void renderStateFlash(GuiGraphics graphics, int x, int y, float partialTick) {
        if (!this.completed && !this.failed) return;
        // Over the first 40 finished ticks the overlay fades out while a ring expands from radius
        // 18 to 163. Example: at 20 ticks progress is 0.5, so a solve overlay alpha is 0x4B.
        float progress = Mth.clamp((this.finishedTicks + partialTick) / 40.0F, 0.0F, 1.0F);
        int alpha = (int) ((1.0F - progress) * (this.completed ? 0x96 : 0x73));
        int color = this.completed ? 0x00F5C85B : 0x00B5231C;
        // The alpha byte is shifted into place over an RGB value whose own alpha is zero.
        graphics.fill(x + 5, y + 5, x + PANEL_WIDTH - 5, y + PANEL_HEIGHT - 5, (alpha << 24) | color);
        int radius = 18 + (int) (progress * 145);
        drawCircle(graphics, x + PANEL_WIDTH / 2, y + 174, radius,
                this.completed ? GOLD_BRIGHT : DANGER);
    }

    private void renderNodeTooltip(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int spacing = rowSpacing();
        for (int node = 0; node < this.values.length; node++) {
            int rowY = y + ABACUS_TOP + node * spacing;
            // Uses the same hit box as mouseClicked and shows a tooltip for the first matching row
            // only.
            if (mouseX < x + 32 || mouseX > x + 398 || mouseY < rowY - 7 || mouseY > rowY + 7) continue;
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.translatable(
                    "screen.immortal_cultivation_mod.restriction_puzzle.node", node + 1));
            if (this.isFlagged(node, 1)) {
                tooltip.add(Component.translatable("screen.immortal_cultivation_mod.restriction_puzzle.locked"));
            }
            if (this.isFlagged(node, 2)) {
                tooltip.add(Component.translatable("screen.immortal_cultivation_mod.restriction_puzzle.unstable"));
            }
            if (this.isFlagged(node, 4)) {
                tooltip.add(Component.translatable("screen.immortal_cultivation_mod.restriction_puzzle.hidden"));
            }
            graphics.renderComponentTooltip(this.font, tooltip, mouseX, mouseY);
            return;
        }
    }

    private float renderedValue(int node, float partialTick) {
        // Smoothstep easing: progress 0.25 becomes 0.15625 and 0.5 stays 0.5, so beads start and
        // stop gently.
        float progress = Mth.clamp((this.animationTicks + partialTick) / ANIMATION_TICKS, 0.0F, 1.0F);
        progress = progress * progress * (3.0F - 2.0F * progress);
        return Mth.lerp(progress, this.previousValues[node], this.values[node]);
    }

    /**
     * A hidden row never shows as correct, so gold highlights cannot reveal its target.
     */
    private boolean nodeShowsCorrect(int node) {
        return !this.isFlagged(node, 4)
                && this.values[node] == this.targets[node];
    }

    /**
     * Out-of-range rows, such as a selection of -1, read as having no flags.
     */
    private boolean isFlagged(int node, int flag) {
        return node >= 0 && node < this.flags.length && (this.flags[node] & flag) != 0;
    }

    private int firstMovableNode() {
        for (int i = 0; i < this.flags.length; i++) {
            if (!this.isFlagged(i, 1)) return i;
        }
        // Falls back to row 0 when every row is locked; the buttons then stay disabled.
        return 0;
    }

    private int rowSpacing() {
        // Up to eight rows use 20 px spacing; with more, 15 px keeps twelve rows, the last centred
        // 165 px below the first, above the footer.
        return this.values.length <= 8 ? 20 : 15;
    }

    private int rowY(int panelY, int node) {
        return panelY + ABACUS_TOP + node * rowSpacing();
    }

    private static int railStart(int panelX) {
        return panelX + 84;
    }

    private static int railEnd(int panelX) {
        return panelX + 345;
    }

    /**
     * Values are clamped to 0–6 and mapped linearly across the 261 px rail, 43.5 px per step; for
     * example value 2 lands 87 px after the rail start.
     */
    private static int beadX(int panelX, float value) {
        float progress = Mth.clamp(value, 0.0F, 6.0F)
                / 6.0F;
        return Math.round(Mth.lerp(progress, railStart(panelX), railEnd(panelX)));
    }

    /**
     * Copies the first count entries, filling any shortfall with the fallback and dropping extras.
     */
    private static int[] toArray(List<Integer> source, int count, int fallback) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = i < source.size() ? source.get(i) : fallback;
        return result;
    }

    /**
     * Reads triples of first row, second row and polarity; a trailing incomplete triple is
     * ignored.
     */
    private static List<RestrictionPuzzleLogic.Link> decodeLinks(List<Integer> values, int nodeCount) {
        List<RestrictionPuzzleLogic.Link> links = new ArrayList<>();
        for (int i = 0; i + 2 < values.size(); i += 3) {
            int first = values.get(i);
            int second = values.get(i + 1);
            int polarity = values.get(i + 2);
            // Links to rows outside the range or from a row to itself are skipped.
            if (first < 0 || first >= nodeCount || second < 0 || second >= nodeCount || first == second) continue;
            // Polarity is reduced to a sign: negative becomes -1, zero or positive becomes 1.
            links.add(new RestrictionPuzzleLogic.Link(first, second, polarity < 0 ? -1 : 1));
        }
        return List.copyOf(links);
    }

    /**
     * Draws an L-shaped bracket with two 12-step arms from the corner point and a diamond at the
     * diagonal end; the signs pick which corner it faces, and min and max keep fill bounds ordered
     * for negative directions.
     */
    private static void drawCornerCarving(GuiGraphics graphics, int x, int y, int xDirection, int yDirection) {
        for (int i = 0; i < 12; i++) {
            int px = x + i * xDirection;
            int py = y + i * yDirection;
            graphics.fill(Math.min(px, px + xDirection), Math.min(y, y + yDirection),
                    Math.max(px, px + xDirection) + 1, Math.max(y, y + yDirection) + 1, GOLD_DARK);
            graphics.fill(Math.min(x, x + xDirection), Math.min(py, py + yDirection),
                    Math.max(x, x + xDirection) + 1, Math.max(py, py + yDirection) + 1, GOLD_DARK);
        }
        drawDiamond(graphics, x + 12 * xDirection, y + 12 * yDirection, 3, GOLD);
    }

    /**
     * Nine rows whose widths shrink from 4 at the middle to 0 at the ends form an arrowhead
     * pointing right or left from the centre column.
     */
    private static void drawTriangle(GuiGraphics graphics, int cx, int cy, boolean right, int color) {
        for (int row = -4; row <= 4; row++) {
            int width = 4 - Math.abs(row);
            if (right) graphics.fill(cx, cy + row, cx + width + 1, cy + row + 1, color);
            else graphics.fill(cx - width, cy + row, cx + 1, cy + row + 1, color);
        }
    }

    /**
     * Bresenham line walk stamping 2 px squares; it stops when the exact end point is reached.
     */
    private static void drawLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1, errorValue = dx - dy;
        while (true) {
            graphics.fill(x1, y1, x1 + 2, y1 + 2, color);
            if (x1 == x2 && y1 == y2) break;
            int doubled = errorValue * 2;
            if (doubled > -dy) {
                errorValue -= dy;
                x1 += sx;
            }
            if (doubled < dx) {
                errorValue += dx;
                y1 += sy;
            }
        }
    }

    private static void drawCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        // The number of dots grows with the radius so large rings stay solid; for example radius
        // 27 gives 135 dots.
        int points = Math.max(24, radius * 5);
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2 * i / points;
            int px = cx + (int) Math.round(Math.cos(angle) * radius);
            int py = cy + (int) Math.round(Math.sin(angle) * radius);
            graphics.fill(px, py, px + 2, py + 2, color);
        }
    }

    /**
     * Each row's half-width shrinks by one away from the centre; radius 2 gives rows 1, 3, 5, 3
     * and 1 px wide.
     */
    private static void drawDiamond(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int row = -radius; row <= radius; row++) {
            int width = radius - Math.abs(row);
            graphics.fill(cx - width, cy + row, cx + width + 1, cy + row + 1, color);
        }
    }

    /**
     * Button that runs a supplied action when pressed and draws itself with the mod's GUI
     * textures, greyed out when inactive.
     */
    private static final class CarvedButton extends AbstractButton {
        private final Runnable action;

        private CarvedButton(int x, int y, int width, int height, Component message, Runnable action) {
            super(x, y, width, height, message);
            this.action = action;
        }

        @Override
        public void onPress() {
            this.action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            CultivationGuiTextures.drawButton(graphics, this.getX(), this.getY(), this.width, this.height,
                    this.active, this.isHoveredOrFocused());
            CultivationGuiTextures.drawButtonText(graphics, this.getMessage(), this.getX(), this.getY(),
                    this.width, this.height, this.active);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }
}
