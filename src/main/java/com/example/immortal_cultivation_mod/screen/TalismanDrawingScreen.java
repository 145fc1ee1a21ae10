/*
 * Client screen where a player makes a talisman, either instantly from a mastered recipe or by
 * tracing its stroke pattern and then timing a qi injection. instantMode decides the mode: it is
 * true when the pick comes from the mastered-recipe list, and a valid formula in the menu's
 * formula slot switches the screen to tracing mode tied to that slot. In tracing mode, mouse
 * press, drag and release events collect strokes in a 0..1000 coordinate space. Once as many
 * strokes as the guide has are drawn, the action button moves to the INJECT stage, and the next
 * click sends the strokes and a timing score to the server. containerTick polls the menu for a new
 * result nonce or a formula change and resets the trace. Each selection change calls
 * cancelDrawingAttempt before replacing selectedId, so the server hears an attempt end under the
 * id it started with.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.item.TalismanDrawingPatterns;
import com.example.immortal_cultivation_mod.item.TalismanRecipes;
import com.example.immortal_cultivation_mod.network.TalismanPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TalismanDrawingScreen extends AbstractContainerScreen<TalismanDrawingMenu> {
    /**
     * Narrows the trace area to 90% of the space between the pads and centers it: 194 px available
     * becomes round(174.6) = 175 px wide, starting 17 px into the canvas panel.
     */
    private static final float TRACE_HORIZONTAL_SCALE = 0.9F;

    private static final int INK = 0xFF38352E;
    private static final int MUTED = 0xFF756F63;
    private static final int GOLD = 0xFF9B7C43;
    private static final int GOLD_BRIGHT = 0xFFCA9B49;
    private static final int JADE = 0xFF315E50;
    private static final int PAPER = 0xE8EEE6D9;
    private static final int PAPER_DARK = 0xD8D8CDBB;
    private static final int TRACE = 0xFFD14A32;

    /**
     * Layout rectangles below are offsets from leftPos/topPos, which drawing and hit tests add
     * back; the list, canvas and right panels share one top and one height.
     */
    private static final int LIST_X = 12;
    private static final int LIST_Y = 30;
    private static final int LIST_W = 110;
    private static final int LIST_H = 206;
    private static final int ROW_H = 18;

    private static final int CANVAS_X = 132;
    private static final int CANVAS_Y = 30;
    private static final int CANVAS_W = 210;
    private static final int CANVAS_H = 206;

    private static final int RIGHT_X = 352;
    private static final int RIGHT_Y = 30;
    private static final int RIGHT_W = 116;
    private static final int RIGHT_H = 206;

    private static final int CLEAR_X = 356;
    private static final int ACTION_X = 410;
    private static final int BUTTON_Y = 212;
    private static final int BUTTON_W = 52;
    private static final int BUTTON_H = 20;
    private static final int QI_BAR_X = 360;
    private static final int QI_BAR_Y = 196;
    private static final int QI_BAR_W = 100;
    private static final int QI_BAR_H = 10;

    /**
     * The trace area starts 40 px below the canvas panel top (y 70), under the pattern name and
     * progress text at y 40 to 53. It ends 8 px above the panel bottom, so it is 158 px tall.
     */
    private static final int TRACE_X_OFFSET = 8;
    private static final int TRACE_Y_OFFSET = 40;
    private static final int TRACE_RIGHT_PAD = 8;
    private static final int TRACE_BOTTOM_PAD = 8;

    /**
     * DRAW collects strokes and INJECT shows the moving qi bar. WAITING disables the action button
     * after a request until containerTick sees a new result nonce and returns to DRAW; clearTrace
     * also returns to DRAW.
     */
    private enum Stage {
        DRAW,
        INJECT,
        WAITING
    }

    /**
     * Finished strokes as normalized 0..1000 points, each with at least two points; the size is
     * compared with the guide pattern's stroke count to track progress.
     */
    private final List<List<TalismanDrawingPatterns.Point>> strokes = new ArrayList<>();
    /**
     * Stroke under the mouse while the left button is held. It is null when no stroke is in
     * progress, which makes drag and release events fall through to the superclass.
     */
    private List<TalismanDrawingPatterns.Point> activeStroke;
    /**
     * Empty means nothing is selected; renderCanvas then stops before drawing any guide.
     */
    private String selectedId = "";
    /**
     * Formula slot id seen on the previous tick, compared each tick to detect a formula being
     * inserted, swapped or removed.
     */
    private String lastFormulaId = "";
    /**
     * True when the selection came from the mastered list and is created without tracing; false
     * when it follows the formula slot and must be traced.
     */
    private boolean instantMode;
    /**
     * Set once a start message has gone to the server for the current tracing attempt, so only one
     * start and one matching cancel are sent.
     */
    private boolean drawingAttemptStarted;
    /**
     * Index of the first visible list row, clamped to 0..(recipe count - 11).
     */
    private int scroll;
    private Stage stage = Stage.DRAW;
    /**
     * Last result nonce handled; a different value in the menu means the server has answered a
     * request.
     */
    private int seenResultNonce;
    private Component status = Component.empty();

    public TalismanDrawingScreen(TalismanDrawingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = TalismanDrawingMenu.IMAGE_WIDTH;
        imageHeight = TalismanDrawingMenu.IMAGE_HEIGHT;
        titleLabelX = -1000;
        titleLabelY = -1000;
        inventoryLabelX = 159;
        inventoryLabelY = 246;
    }

    @Override
    protected void init() {
        super.init();
        // Capturing the current nonce keeps a result from before the screen opened from being
        // shown as new.
        seenResultNonce = menu.resultNonce();
        lastFormulaId = menu.formulaId();

        // A valid formula in the slot takes precedence and selects tracing mode. Otherwise the
        // first mastered recipe is preselected for instant creation, and with none mastered
        // selectedId stays empty.
        if (TalismanRecipes.byId(lastFormulaId) != null) {
            selectedId = lastFormulaId;
            instantMode = false;
            return;
        }

        List<TalismanRecipes.Def> recipes = availableRecipes();
        if (!recipes.isEmpty()) {
            selectedId = recipes.getFirst().id();
            instantMode = true;
        }
    }

    /**
     * Filters all recipes to those the synced cultivation data marks as mastered, in
     * TalismanRecipes.all() order. Before the player or the data exists it returns an empty list,
     * so the list is blank and the no-mastered hint shows.
     */
    private List<TalismanRecipes.Def> availableRecipes() {
        if (minecraft == null || minecraft.player == null || ClientData.cultivationData == null) {
            return List.of();
        }
        ModAttachments.CultivationData data = ClientData.cultivationData;
        return TalismanRecipes.all().stream()
                .filter(recipe -> TalismanRecipes.isMastered(data, recipe.id()))
                .toList();
    }

    private TalismanRecipes.Def selected() {
        return TalismanRecipes.byId(selectedId);
    }

    private TalismanDrawingPatterns.Pattern pattern() {
        return TalismanDrawingPatterns.forRecipe(selectedId);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // A new nonce means the server finished a request: show its result with the accuracy
        // argument and reset to a blank DRAW stage. drawingAttemptStarted is cleared directly
        // here, so no cancel message is sent.
        if (menu.resultNonce() != seenResultNonce) {
            seenResultNonce = menu.resultNonce();
            status = Component.translatable(resultKey(menu.result()), menu.accuracy());
            stage = Stage.DRAW;
            drawingAttemptStarted = false;
            strokes.clear();
            activeStroke = null;
        }

        String formulaId = menu.formulaId();
        // The formula slot changed, and the old attempt is cancelled first so it is reported under
        // the old selectedId. A valid new formula takes over in tracing mode. If tracing mode lost
        // its formula, the selection falls back to the first mastered recipe in instant mode; an
        // instant selection is kept.
        if (!formulaId.equals(lastFormulaId)) {
            cancelDrawingAttempt();
            lastFormulaId = formulaId;
            if (TalismanRecipes.byId(formulaId) != null) {
                selectedId = formulaId;
                instantMode = false;
            } else if (!instantMode) {
                List<TalismanRecipes.Def> mastered = availableRecipes();
                selectedId = mastered.isEmpty() ? "" : mastered.getFirst().id();
                instantMode = !selectedId.isEmpty();
            }
            clearTrace();
            status = Component.empty();
        }

        // Keeps the selection consistent every tick. An instant choice that is no longer mastered
        // moves to the first mastered recipe, or to none. In tracing mode the selection is forced
        // back to the slot's formula, or cleared if that formula is not valid.
        List<TalismanRecipes.Def> available = availableRecipes();
        if (instantMode && !selectedId.isEmpty() && available.stream().noneMatch(r -> r.id().equals(selectedId))) {
            cancelDrawingAttempt();
            selectedId = available.isEmpty() ? "" : available.getFirst().id();
            clearTrace();
        } else if (!instantMode && !selectedId.equals(formulaId)) {
            cancelDrawingAttempt();
            selectedId = TalismanRecipes.byId(formulaId) == null ? "" : formulaId;
            clearTrace();
        }
        // Eleven rows fit ((206 - 4) / 18 = 11), so with 15 recipes scroll ranges 0..4; the clamp
        // also pulls scroll back when the list shrinks.
        scroll = Mth.clamp(scroll, 0, Math.max(0, available.size() - ((LIST_H - 4) / ROW_H)));
    }

    /**
     * Maps the menu's numeric result code to a translation key suffix; 0 and any unlisted code
     * fall to "none".
     */
    private static String resultKey(int result) {
        String suffix = switch (result) {
            case 1 -> "success";
            case 2 -> "invalid_formula";
            case 3 -> "not_learned";
            case 4 -> "paper";
            case 5 -> "ink";
            case 6 -> "proficiency";
            case 7 -> "qi";
            case 8 -> "accuracy";
            case 9 -> "output";
            case 10 -> "not_mastered";
            case 11 -> "not_started";
            default -> "none";
        };
        return "screen.immortal_cultivation_mod.talisman_drawing.result." + suffix;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Drawn in this order so the panels cover the landscape, and list rows, canvas lines and
        // buttons sit on top of the panels; the qi bar appears only in the INJECT stage.
        CultivationGuiTextures.drawLandscape(graphics, leftPos, topPos, imageWidth, imageHeight);
        drawPanel(graphics, LIST_X, LIST_Y, LIST_W, LIST_H);
        drawPanel(graphics, CANVAS_X, CANVAS_Y, CANVAS_W, CANVAS_H);
        drawPanel(graphics, RIGHT_X, RIGHT_Y, RIGHT_W, RIGHT_H);
        drawInventory(graphics);
        renderRecipeList(graphics, mouseX, mouseY);
        renderCanvas(graphics);
        renderMaterialSlots(graphics);
        renderButtons(graphics, mouseX, mouseY);
        if (stage == Stage.INJECT) {
            renderQiBar(graphics);
        }
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        CultivationGuiTextures.drawInnerBox(graphics, leftPos + x, topPos + y, width, height);
    }

    private void renderRecipeList(GuiGraphics graphics, int mouseX, int mouseY) {
        List<TalismanRecipes.Def> recipes = availableRecipes();
        int visible = (LIST_H - 4) / ROW_H;
        for (int row = 0; row < visible && row + scroll < recipes.size(); row++) {
            TalismanRecipes.Def recipe = recipes.get(row + scroll);
            int x = leftPos + LIST_X + 5;
            int y = topPos + LIST_Y + 4 + row * ROW_H;
            // A row is highlighted only in instant mode, so a recipe taken from the formula slot
            // is never marked in the list.
            boolean selected = instantMode && recipe.id().equals(selectedId);
            // The hover test uses the same 100 x 17 px box that is filled, leaving a 1 px gap
            // between rows.
            boolean hovered = mouseX >= x && mouseX < x + LIST_W - 10 && mouseY >= y && mouseY < y + ROW_H - 1;
            graphics.fill(x, y, x + LIST_W - 10, y + ROW_H - 1,
                    selected ? 0xD8_CAD8CB : hovered ? 0xD8_E4DED1 : 0xB8_EEE8DC);
            graphics.renderOutline(x, y, 100, ROW_H - 1, selected ? JADE : hovered ? GOLD_BRIGHT : 0xFFAAA18F);
            Component name = recipe.result().getHoverName();
            // The name starts 4 px in and is clipped to 87 px, so it ends where the tier number
            // starts at x + 91.
            graphics.drawString(font, font.plainSubstrByWidth(name.getString(), 87), x + 4, y + 5,
                    selected ? JADE : INK, false);
            graphics.drawString(font, Integer.toString(recipe.strengthTier()), x + LIST_W - 19, y + 5,
                    GOLD, false);
        }
    }

    private void renderCanvas(GuiGraphics graphics) {
        // The paper fills the panel minus an 8 px margin. The guide and traces use the narrower
        // trace area below with the same 0..1000 mapping as appendTracePoint, so player strokes
        // line up with the guide.
        int paperX = leftPos + CANVAS_X + 8;
        int paperY = topPos + CANVAS_Y + 8;
        int paperW = CANVAS_W - 16;
        int paperH = CANVAS_H - 16;
        graphics.fill(paperX, paperY, paperX + paperW, paperY + paperH, PAPER);
        graphics.renderOutline(paperX, paperY, paperW, paperH, 0xFFB9AA91);
        if (selectedId.isEmpty()) {
            return;
        }

        int x = leftPos + CANVAS_X + traceXOffset();
        int y = topPos + CANVAS_Y + TRACE_Y_OFFSET;
        int w = traceWidth();
        int h = CANVAS_H - TRACE_Y_OFFSET - TRACE_BOTTOM_PAD;
        TalismanDrawingPatterns.Pattern pattern = pattern();
        for (int i = 0; i < pattern.strokes().size(); i++) {
            TalismanDrawingPatterns.Stroke guide = pattern.strokes().get(i);
            // the next stroke to draw is highlighted, the rest are faint guides
            int color = i == strokes.size() && stage == Stage.DRAW ? 0xD0_B33529 : 0x46_8A281F;
            drawPath(graphics, guide.points(), x, y, w, h, color, 1);
        }
        // Player traces appear only in tracing mode; in instant mode only the guide is shown.
        if (!instantMode) {
            for (List<TalismanDrawingPatterns.Point> stroke : strokes) {
                drawPath(graphics, stroke, x, y, w, h, TRACE, 2);
            }
            if (activeStroke != null) {
                drawPath(graphics, activeStroke, x, y, w, h, TRACE, 2);
            }
        }
    }

    // points are in a normalized 0..1000 space scaled to the given area
    private void drawPath(
            GuiGraphics graphics,
            List<TalismanDrawingPatterns.Point> points,
            int x,
            int y,
            int width,
            int height,
            int color,
            int thickness) {
        // Each segment is plotted as squares of the given thickness at max(|dx|, |dy|) + 1 evenly
        // spaced points, leaving no pixel gaps; a path with fewer than two points draws nothing.
        for (int i = 0; i + 1 < points.size(); i++) {
            TalismanDrawingPatterns.Point a = points.get(i);
            TalismanDrawingPatterns.Point b = points.get(i + 1);
            // Example: x 500 on a 175 px wide area gives round(87.5) = 88 px from the left edge.
            int ax = x + Math.round(a.x() * width / 1000.0F);
            int ay = y + Math.round(a.y() * height / 1000.0F);
            int bx = x + Math.round(b.x() * width / 1000.0F);
            int by = y + Math.round(b.y() * height / 1000.0F);
            int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
            for (int step = 0; step <= steps; step++) {
                // A zero-length segment has steps 0; t is fixed at 0 to avoid dividing by zero,
                // and one square is drawn.
                float t = steps == 0 ? 0.0F : (float) step / steps;
                int px = Math.round(Mth.lerp(t, ax, bx));
                int py = Math.round(Mth.lerp(t, ay, by));
                graphics.fill(px, py, px + thickness, py + thickness, color);
            }
        }
    }

    private void renderMaterialSlots(GuiGraphics graphics) {
        slotFrame(graphics, TalismanDrawingMenu.FORMULA_X, TalismanDrawingMenu.FORMULA_Y, JADE);
        slotFrame(graphics, TalismanDrawingMenu.PAPER_X, TalismanDrawingMenu.PAPER_Y, GOLD);
        slotFrame(graphics, TalismanDrawingMenu.INK_X, TalismanDrawingMenu.INK_Y, TRACE);
        slotFrame(graphics, TalismanDrawingMenu.OUTPUT_X, TalismanDrawingMenu.OUTPUT_Y, JADE);
    }

    private void slotFrame(GuiGraphics graphics, int x, int y, int color) {
        // A 20 px colored square starting 2 px outside the 16 px slot, then an 18 px dark fill
        // inset by 1 px, leaves a 1 px colored border around the slot area.
        graphics.fill(leftPos + x - 2, topPos + y - 2, leftPos + x + 18, topPos + y + 18, color);
        graphics.fill(leftPos + x - 1, topPos + y - 1, leftPos + x + 17, topPos + y + 17, PAPER_DARK);
    }

    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clear looks active only in tracing mode with something to discard: a started attempt,
        // finished strokes or a stroke in progress. The flag only changes how the button looks;
        // mouseClicked checks just the button area.
        button(graphics, CLEAR_X, BUTTON_Y, Component.translatable("screen.immortal_cultivation_mod.talisman_drawing.clear"),
                !instantMode && (drawingAttemptStarted || !strokes.isEmpty() || activeStroke != null),
                mouseX, mouseY);

        // Ready means a recipe is selected and the screen is either in instant mode or has as many
        // strokes as the pattern. The label steps through instant create, inject qi in DRAW and
        // seal qi in INJECT. The active flag mirrors the conditions mouseClicked acts on and is
        // off while WAITING.
        boolean ready = selected() != null && (instantMode || strokes.size() >= pattern().strokes().size());
        Component action = Component.translatable("screen.immortal_cultivation_mod" + (instantMode
                ? ".talisman_drawing.instant_create"
                : stage == Stage.INJECT ? ".talisman_drawing.seal_qi" : ".talisman_drawing.inject_qi"));
        button(graphics, ACTION_X, BUTTON_Y, action,
                stage != Stage.WAITING && ((instantMode && ready) || stage == Stage.INJECT ||
                        (stage == Stage.DRAW && ready)), mouseX, mouseY);
    }

    private void button(GuiGraphics graphics, int x, int y, Component label, boolean active, int mouseX, int mouseY) {
        boolean hovered = mouseX >= leftPos + x && mouseX < leftPos + x + BUTTON_W
                && mouseY >= topPos + y && mouseY < topPos + y + BUTTON_H;
        CultivationGuiTextures.drawButton(graphics, leftPos + x, topPos + y, BUTTON_W, BUTTON_H, active, hovered);
        CultivationGuiTextures.drawButtonText(graphics, label, leftPos + x, topPos + y, BUTTON_W, BUTTON_H, active);
    }

    /**
     * Dark track with a green middle band from 42 to 58 px. The 2 px marker sits at round(position
     * * 98), so position 0.5 puts it at 49 px, inside the band where the control score is highest.
     */
    private void renderQiBar(GuiGraphics graphics) {
        int x = leftPos + QI_BAR_X;
        int y = topPos + QI_BAR_Y;
        graphics.fill(x, y, x + QI_BAR_W, y + QI_BAR_H, 0xFF433E36);
        graphics.fill(x + QI_BAR_W / 2 - 8, y + 1, x + QI_BAR_W / 2 + 8, y + QI_BAR_H - 1, 0xFF4A8A71);
        int marker = x + Math.round(injectionPosition() * (QI_BAR_W - 2));
        graphics.fill(marker, y - 2, marker + 2, y + QI_BAR_H + 2, 0xFFFFE49A);
        graphics.renderOutline(x, y, QI_BAR_W, QI_BAR_H, GOLD);
    }

    // oscillates between 0 and 1 over a 1.8 second cycle
    private static float injectionPosition() {
        // Both this bar and submit read the wall clock, so the score matches the marker shown at
        // click time. Phase runs 0..2; for example 1350 ms gives 1.5, folded to 2 - 1.5 = 0.5.
        float phase = (System.currentTimeMillis() % 1800L) / 900.0F;
        return phase <= 1.0F ? phase : 2.0F - phase;
    }

    private void drawInventory(GuiGraphics graphics) {
        // The box starts 8 px left of and 18 px above the first slot. Three rows of nine slots are
        // 18 px apart, and the hotbar sits 58 px below the first row, a 4 px gap after the 54 px
        // of rows.
        int x = leftPos + TalismanDrawingMenu.PLAYER_INV_X - 8;
        int y = topPos + TalismanDrawingMenu.PLAYER_INV_Y - 18;
        CultivationGuiTextures.drawInnerBox(graphics, x, y, 178, 98);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slotFrame(graphics, TalismanDrawingMenu.PLAYER_INV_X + column * 18, TalismanDrawingMenu.PLAYER_INV_Y + row * 18, 0xFFAAA18F);
            }
        }
        for (int column = 0; column < 9; column++) {
            slotFrame(graphics, TalismanDrawingMenu.PLAYER_INV_X + column * 18, TalismanDrawingMenu.PLAYER_INV_Y + 58, 0xFFAAA18F);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates in renderLabels are relative to leftPos/topPos, unlike in renderBg; the
        // title is centered here by this method.
        drawCentered(graphics, title, imageWidth / 2, 10, INK);
        graphics.drawString(font, Component.translatable(
                "screen.immortal_cultivation_mod.talisman_drawing.mastered_formulas"), LIST_X + 5, LIST_Y - 11,
                GOLD, false);

        TalismanRecipes.Def recipe = selected();
        if (recipe != null) {
            // The pattern name at y 40 and the instant hint or stroke counter below it sit above
            // the trace area, which starts at y 70.
            drawCentered(graphics, Component.translatable(TalismanRecipes.patternNameKey(recipe)), CANVAS_X + CANVAS_W / 2, 40,
                    TRACE);
            if (instantMode) {
                drawCentered(graphics, Component.translatable(
                        "screen.immortal_cultivation_mod.talisman_drawing.instant_ready"), CANVAS_X + CANVAS_W / 2, 53, JADE);
            } else {
                drawCentered(graphics, Component.translatable(
                        "screen.immortal_cultivation_mod.talisman_drawing.stroke_progress", strokes.size(), pattern().strokes().size()),
                        CANVAS_X + CANVAS_W / 2, 52, INK);
            }
            // Requirements are wrapped to 100 px and cut to two lines so they end above the qi
            // cost line at RIGHT_Y + 30.
            List<FormattedCharSequence> requirements = font.split(Component.translatable(
                    "screen.immortal_cultivation_mod.talisman_drawing.requirements", recipe.minPaperTier(),
                    recipe.minInkTier(), recipe.masterTier()), 100);
            for (int index = 0; index < Math.min(2, requirements.size()); index++) {
                graphics.drawString(font, requirements.get(index), RIGHT_X + 8, RIGHT_Y + 8 + index * 10, MUTED, false);
            }
            graphics.drawString(font, Component.translatable(
                    "screen.immortal_cultivation_mod.talisman_drawing.qi_cost", recipe.qiCost()),
                    RIGHT_X + 8, RIGHT_Y + 30, INK, false);
        } else {
            drawCentered(graphics, Component.translatable(
                    "screen.immortal_cultivation_mod.talisman_drawing.insert_formula"), CANVAS_X + CANVAS_W / 2, 48, MUTED);
        }

        if (availableRecipes().isEmpty()) {
            graphics.drawString(font, Component.translatable(
                    "screen.immortal_cultivation_mod.talisman_drawing.no_mastered"), LIST_X + 8, LIST_Y + 18, MUTED, false);
        }

        drawCentered(graphics, Component.translatable("screen.immortal_cultivation_mod.talisman_drawing.formula"), 410, 95, MUTED);
        drawCentered(graphics, Component.translatable("screen.immortal_cultivation_mod.talisman_drawing.paper"), 374, 127, MUTED);
        drawCentered(graphics, Component.translatable("screen.immortal_cultivation_mod.talisman_drawing.ink"), 446, 127, MUTED);
        if (stage != Stage.INJECT) {
            drawCentered(graphics, Component.translatable("screen.immortal_cultivation_mod.talisman_drawing.output"), 410, 163, MUTED);
        }
        // Status wraps to at most two lines at 100 px. Its color follows the menu's last result
        // code, jade for success (1) and red otherwise, including for the hint and waiting
        // messages.
        if (!status.getString().isEmpty()) {
            List<FormattedCharSequence> lines = font.split(status, 100);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                graphics.drawString(font, lines.get(i), RIGHT_X + 8, RIGHT_Y + 144 + i * 10,
                        menu.result() == 1 ? JADE : TRACE, false);
            }
        }
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, INK, false);
    }

    private void drawCentered(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks are checked in priority order: list row, clear, action, qi bar, then canvas.
        // Anything else goes to the superclass, which handles slot clicks.
        if (button == 0) {
            List<TalismanRecipes.Def> recipes = availableRecipes();
            if (inside(mouseX, mouseY, LIST_X + 5, LIST_Y + 4, LIST_W - 10, LIST_H - 8)) {
                // The row comes from the y offset within the list: a click 40 px below the first
                // row's top is row 2, index scroll + 2. Indexes past the end are ignored.
                int row = (int) ((mouseY - topPos - LIST_Y - 4.0) / ROW_H);
                int index = scroll + row;
                if (index >= 0 && index < recipes.size()) {
                    // Cancelling before reassigning makes the cancel carry the old recipe id.
                    cancelDrawingAttempt();
                    selectedId = recipes.get(index).id();
                    instantMode = true;
                    clearTrace();
                    status = Component.empty();
                    return true;
                }
            }

            if (inside(mouseX, mouseY, CLEAR_X, BUTTON_Y, BUTTON_W, BUTTON_H)) {
                cancelDrawingAttempt();
                clearTrace();
                return true;
            }
            if (inside(mouseX, mouseY, ACTION_X, BUTTON_Y, BUTTON_W, BUTTON_H)) {
                // In WAITING an instant click does nothing. In tracing mode, the first click after
                // enough strokes only moves to INJECT, and a later click submits; clicks while
                // WAITING are ignored.
                if (instantMode && stage != Stage.WAITING && selected() != null) {
                    submit(true);
                } else if (stage == Stage.INJECT) {
                    submit(false);
                } else if (stage == Stage.DRAW && selected() != null && strokes.size() >= pattern().strokes().size()) {
                    stage = Stage.INJECT;
                    status = Component.translatable("screen.immortal_cultivation_mod.talisman_drawing.inject_hint");
                }
                return true;
            }
            // Clicking the bar itself also seals the qi, scored by the marker position at that
            // moment.
            if (stage == Stage.INJECT && inside(mouseX, mouseY, QI_BAR_X, QI_BAR_Y, QI_BAR_W, QI_BAR_H)) {
                submit(false);
                return true;
            }
            // A stroke starts only in tracing mode, in DRAW, with a stroke still remaining, and on
            // a press inside the trace area. The first stroke of an attempt tells the server the
            // attempt began.
            if (!instantMode && stage == Stage.DRAW && selected() != null
                    && strokes.size() < pattern().strokes().size() && insideCanvas(mouseX, mouseY)) {
                if (!drawingAttemptStarted) {
                    PacketDistributor.sendToServer(new TalismanPayloads.ServerboundDrawingAttempt(selectedId, true));
                    drawingAttemptStarted = true;
                }
                // A new stroke replaces any unreleased one, and the press point becomes its first
                // point.
                activeStroke = new ArrayList<>();
                appendTracePoint(mouseX, mouseY);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && activeStroke != null) {
            appendTracePoint(mouseX, mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release point is added, then the stroke is kept only with at least two points, so a
        // click without movement adds nothing to the count; copyOf freezes the stored list.
        if (button == 0 && activeStroke != null) {
            appendTracePoint(mouseX, mouseY);
            if (activeStroke.size() >= 2) {
                strokes.add(List.copyOf(activeStroke));
            }
            activeStroke = null;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (inside(mouseX, mouseY, LIST_X, LIST_Y, LIST_W, LIST_H)) {
            // Uses the same maximum as containerTick. Only the sign of scrollY counts, so each
            // event moves one row; a positive value moves toward the top.
            int max = Math.max(0, availableRecipes().size() - ((LIST_H - 4) / ROW_H));
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0, max);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void appendTracePoint(double mouseX, double mouseY) {
        // Points outside the trace area are dropped rather than clamped, so a drag that leaves the
        // canvas skips the outside part; the clamp below only guards rounding at the edges.
        if (activeStroke == null || !insideCanvas(mouseX, mouseY)) {
            return;
        }

        int canvasX = leftPos + CANVAS_X + traceXOffset();
        int canvasY = topPos + CANVAS_Y + TRACE_Y_OFFSET;
        int canvasW = traceWidth();
        int canvasH = CANVAS_H - TRACE_Y_OFFSET - TRACE_BOTTOM_PAD;
        // Normalizes to 0..1000: with the 175 x 158 trace area, a pointer 35 px right and 79 px
        // down maps to (200, 500).
        int x = Mth.clamp((int) Math.round((mouseX - canvasX) * 1000.0 / canvasW), 0, 1000);
        int y = Mth.clamp((int) Math.round((mouseY - canvasY) * 1000.0 / canvasH), 0, 1000);
        TalismanDrawingPatterns.Point next = new TalismanDrawingPatterns.Point(x, y);
        if (activeStroke.isEmpty()) {
            activeStroke.add(next);
            return;
        }

        TalismanDrawingPatterns.Point last = activeStroke.getLast();
        // Later points must be at least 12 units from the last kept point, about 2 px here, and a
        // stroke holds at most 128 points.
        if (Math.hypot(last.x() - x, last.y() - y) >= 12.0 && activeStroke.size() < 128) {
            activeStroke.add(next);
        }
    }

    /**
     * Sends one draw request and then waits; instant requests carry full control and no strokes.
     */
    private void submit(boolean instant) {
        TalismanRecipes.Def recipe = selected();
        if (recipe == null) {
            return;
        }
        float position = injectionPosition();
        // Control scores how near the marker is to the middle: position 0.5 gives 100, 0.25 gives
        // 100 - 50 = 50, and either end gives 0.
        int control = instant
                ? 100
                : Mth.clamp(Math.round(100.0F - Math.abs(position - 0.5F) * 200.0F), 0, 100);
        List<Integer> encoded = new ArrayList<>();
        // Strokes are flattened to x, y, x, y, and so on; two strokes of 3 and 2 points give 6 + 2
        // + 4 + 2 = 14 values.
        if (!instant) {
            for (List<TalismanDrawingPatterns.Point> stroke : strokes) {
                for (TalismanDrawingPatterns.Point point : stroke) {
                    encoded.add(point.x());
                    encoded.add(point.y());
                }
                // a (-1, -1) pair marks the end of a stroke
                encoded.add(-1);
                encoded.add(-1);
            }
        }
        PacketDistributor.sendToServer(new TalismanPayloads.ServerboundDrawTalisman(recipe.id(), control,
                List.copyOf(encoded), instant));
        // WAITING lasts until containerTick sees the result nonce change; the drawn strokes stay
        // on screen until then.
        stage = Stage.WAITING;
        status = Component.translatable("screen.immortal_cultivation_mod.talisman_drawing.waiting");
    }

    private boolean insideCanvas(double mouseX, double mouseY) {
        // Uses the same rectangle that renderCanvas and appendTracePoint map, so hit testing and
        // normalization agree.
        return inside(mouseX, mouseY, CANVAS_X + traceXOffset(), CANVAS_Y + TRACE_Y_OFFSET,
                traceWidth(), CANVAS_H - TRACE_Y_OFFSET - TRACE_BOTTOM_PAD);
    }

    private static int traceWidth() {
        int available = CANVAS_W - TRACE_X_OFFSET - TRACE_RIGHT_PAD;
        // Never below 1, which keeps the divisions in appendTracePoint off zero.
        return Math.max(1, Math.round(available * TRACE_HORIZONTAL_SCALE));
    }

    private static int traceXOffset() {
        int available = CANVAS_W - TRACE_X_OFFSET - TRACE_RIGHT_PAD;
        // Centers the narrowed area: (194 - 175) / 2 = 9, so the trace area begins 8 + 9 = 17 px
        // into the panel.
        return TRACE_X_OFFSET + (available - traceWidth()) / 2;
    }

    private boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Takes panel-relative x and y and converts them to screen space; left and top edges are
        // inclusive, right and bottom exclusive.
        return mouseX >= leftPos + x && mouseX < leftPos + x + width
                && mouseY >= topPos + y && mouseY < topPos + y + height;
    }

    private void clearTrace() {
        // Resets only the local drawing state and sends nothing, so callers that abandon a started
        // attempt call cancelDrawingAttempt first.
        strokes.clear();
        activeStroke = null;
        drawingAttemptStarted = false;
        stage = Stage.DRAW;
    }

    private void cancelDrawingAttempt() {
        if (!drawingAttemptStarted) {
            return;
        }
        // Reaches here only if a start was sent; the message names the current selectedId.
        PacketDistributor.sendToServer(new TalismanPayloads.ServerboundDrawingAttempt(selectedId, false));
        drawingAttemptStarted = false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn last so they appear over the rest of the screen.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
