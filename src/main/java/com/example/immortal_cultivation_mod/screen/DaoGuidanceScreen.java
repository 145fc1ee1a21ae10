/*
 * Client-side guidance book that lists tutorial chapters on the left and shows the selected
 * chapter's objectives on the right. It reads progress only from DaoGuidanceClient and the cached
 * ClientData, and sends the player's choices to the server as payloads: track, untrack, or
 * acknowledge a reading objective. init picks a selection and builds the buttons, and tick
 * rebuilds the chapter list and button states every client tick. render draws the window, the list
 * and a clipped detail pane whose measured height bounds mouseScrolled. Selection, list scroll and
 * detail scroll are fields shared by the render pass and the input handlers, and the screen never
 * changes tracking state locally.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceContent;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceExpansion;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 修行指引书。
 *
 * 界面只读取客户端缓存。
 */
public final class DaoGuidanceScreen extends Screen {
    /**
     * Window size; every other position is an offset from left() and top(), which centre this
     * 520x340 box on screen.
     */
    private static final int WINDOW_W = 520;
    private static final int WINDOW_H = 340;
    /**
     * List pane rectangle relative to the window origin; mouseClicked and mouseScrolled reuse
     * these constants for hit tests, so changing them moves drawing and input together.
     */
    private static final int LIST_X = 22;
    private static final int LIST_Y = 54;
    private static final int LIST_W = 188;
    private static final int LIST_H = 238;
    /**
     * Detail pane rectangle; its visible text is clipped at WINDOW_H - 69, above the understood
     * button, rather than at DETAIL_Y + DETAIL_H.
     */
    private static final int DETAIL_X = 220;
    private static final int DETAIL_Y = 54;
    private static final int DETAIL_W = 278;
    private static final int DETAIL_H = 238;
    /**
     * Height of one chapter row; with LIST_H 238, (238 - 10) / 23 gives 9 rows on screen at once.
     */
    private static final int ROW_H = 23;

    /**
     * Opaque ARGB text colours shared by the list, details and requirement lines.
     */
    private static final int INK = 0xFF38352E;
    private static final int MUTED = 0xFF81796A;
    private static final int JADE = 0xFF315E50;
    private static final int GOLD = 0xFF9B7C43;
    private static final int COMPLETE = 0xFF4F785A;
    private static final int CURRENT = 0xFF9A7336;

    /**
     * Screen restored by the back button and onClose; null when built with the no-argument
     * constructor, in which case setScreen(null) simply closes the GUI.
     */
    private final Screen parent;
    /**
     * Chapters in content order with undiscovered secret ones removed; row indices in
     * renderChapterList and mouseClicked refer to this list.
     */
    private final List<DaoGuidanceContent.Chapter> visibleChapters = new ArrayList<>();
    /**
     * Id of the chapter shown in the detail pane; empty string means nothing selected, never null.
     */
    private String selectedChapter = "";
    /**
     * Index of the first chapter row drawn; clamped against the list size on every render.
     */
    private int scrollRows;
    private AbstractButton trackButton;
    private AbstractButton cancelButton;
    private AbstractButton understoodButton;
    /**
     * Pixel offset by which the detail text is shifted upward, kept within 0..detailMaximumScroll
     * by mouseScrolled.
     */
    private int detailScroll;
    /**
     * Measured at the end of each detail render, so scrolling always uses the previous frame's
     * content height; zero before the first frame.
     */
    private int detailMaximumScroll;
    /**
     * Objective index last seen for the selection; -1 guarantees the next comparison differs and
     * resets detailScroll.
     */
    private int lastObjectiveIndex = -1;

    public DaoGuidanceScreen() {
        this(null);
    }

    public DaoGuidanceScreen(Screen parent) {
        super(Component.translatable("screen.immortal_cultivation_mod.dao_guidance"));
        this.parent = parent;
    }

    /**
     * Runs on first open and again on every resize, so the selection is kept unless it is blank or
     * no longer visible.
     */
    @Override
    protected void init() {
        refreshVisibleChapters();
        // Fallback order: keep the existing selection, else the tracked chapter, else the first
        // visible chapter, else empty.
        if (selectedChapter.isBlank()) {
            selectedChapter = DaoGuidanceClient.trackedChapter();
        }
        if (visibleChapters.stream().noneMatch(chapter -> chapter.id().equals(selectedChapter))) {
            selectedChapter = visibleChapters.isEmpty() ? "" : visibleChapters.getFirst().id();
        }

        int x = left();
        int y = top();

        // Acknowledge button for reading objectives: sends the current objective's action id to
        // the server; updateTrackButton controls whether it is shown.
        understoodButton = addRenderableWidget(new CultivationGuiButton(
                x + DETAIL_X + 8,
                y + WINDOW_H - 65,
                DETAIL_W - 16,
                20,
                Component.translatable("screen.immortal_cultivation_mod.dao_guidance.understood"),
                () -> {
                    DaoGuidanceContent.Objective objective = selectedObjective();
                    if (objective != null) {
                        PacketDistributor.sendToServer(
                                new DaoGuidancePayloads.ServerboundDaoGuidanceActionPayload(objective.action())
                        );
                    }
                }
        ));

        // Label starts empty; updateTrackButton sets "track" or "untrack" once all buttons exist.
        trackButton = addRenderableWidget(new CultivationGuiButton(
                x + DETAIL_X,
                y + WINDOW_H - 37,
                150,
                20,
                Component.empty(),
                this::toggleTracking
        ));
        // Cancels whatever chapter is tracked, independent of the current selection.
        cancelButton = addRenderableWidget(new CultivationGuiButton(
                x + LIST_X + 29,
                y + WINDOW_H - 37,
                130,
                20,
                Component.translatable("screen.immortal_cultivation_mod.dao_guidance.cancel"),
                this::cancelTutorial
        ));
        addRenderableWidget(new CultivationGuiButton(
                x + DETAIL_X + DETAIL_W - 82,
                y + WINDOW_H - 37,
                82,
                20,
                Component.translatable("gui.back"),
                () -> minecraft.setScreen(parent)
        ));
        // Must come after all widgets are assigned: updateTrackButton only null-checks
        // trackButton, and understoodButton is assigned before it, so a non-null trackButton
        // implies the other is set.
        updateTrackButton();
    }

    /**
     * An empty chapter id in the track payload clears tracking, the same value toggleTracking
     * sends to untrack; nothing is sent when nothing is tracked.
     */
    private void cancelTutorial() {
        if (DaoGuidanceClient.trackedChapter().isBlank()) {
            return;
        }
        PacketDistributor.sendToServer(new DaoGuidancePayloads.ServerboundTrackDaoGuidancePayload(""));
    }

    /**
     * A secret chapter is listed only once discovered, while undiscovered non-secret chapters stay
     * listed and are drawn as locked rows.
     */
    private void refreshVisibleChapters() {
        visibleChapters.clear();
        for (DaoGuidanceContent.Chapter chapter : DaoGuidanceContent.chapters()) {
            if (chapter.secret() && !DaoGuidanceClient.discovered(chapter.id())) {
                continue;
            }
            visibleChapters.add(chapter);
        }
    }

    /**
     * Sends "" when the selected chapter is already tracked and its id otherwise; blank or
     * undiscovered selections are ignored, matching the button's inactive state.
     */
    private void toggleTracking() {
        if (selectedChapter.isBlank() || !DaoGuidanceClient.discovered(selectedChapter)) {
            return;
        }
        String next = DaoGuidanceClient.trackedChapter().equals(selectedChapter) ? "" : selectedChapter;
        PacketDistributor.sendToServer(new DaoGuidancePayloads.ServerboundTrackDaoGuidancePayload(next));
    }

    /**
     * Syncs button visibility, labels and enabled flags with the client cache; called every tick
     * and immediately after a list click.
     */
    private void updateTrackButton() {
        if (trackButton == null) {
            return;
        }
        boolean discovered = !selectedChapter.isBlank() && DaoGuidanceClient.discovered(selectedChapter);
        boolean complete = discovered && DaoGuidanceClient.complete(selectedChapter);
        boolean tracked = selectedChapter.equals(DaoGuidanceClient.trackedChapter());
        DaoGuidanceContent.Objective objective = selectedObjective();
        // Visible and active are set together so a hidden acknowledge button can never be clicked;
        // it appears only for a current objective whose action counts as reading.
        understoodButton.visible = understoodButton.active = objective != null
                && DaoGuidanceExpansion.isReading(objective.action());
        // When the cached objective index changes, for example after an acknowledgement, the
        // detail pane scrolls back to the top.
        int index = DaoGuidanceClient.state(selectedChapter).objectiveIndex();
        if (index != lastObjectiveIndex) {
            detailScroll = 0;
            lastObjectiveIndex = index;
        }
        // Completed chapters cannot be tracked, though the label still reads untrack if a
        // completed chapter remains tracked.
        trackButton.active = discovered && !complete;
        trackButton.setMessage(Component.translatable(tracked
                ? "screen.immortal_cultivation_mod.dao_guidance.untrack"
                : "screen.immortal_cultivation_mod.dao_guidance.track"));
        if (cancelButton != null) {
            cancelButton.active = !DaoGuidanceClient.trackedChapter().isBlank();
        }
    }

    /**
     * Rebuilding the list each tick lets newly discovered secret chapters appear without reopening
     * the screen.
     */
    @Override
    public void tick() {
        super.tick();
        refreshVisibleChapters();
        updateTrackButton();
    }

    /**
     * Draw order is background, dim overlay, window art, panes, list, details, then widgets last
     * so buttons sit on top of the panes.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int x = left();
        int y = top();
        // Translucent dark layer over the whole screen behind the window.
        graphics.fill(0, 0, width, height, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, x, y, WINDOW_W, WINDOW_H);

        CultivationGuiTextures.drawInnerBox(graphics, x + LIST_X, y + LIST_Y, LIST_W, LIST_H);
        CultivationGuiTextures.drawInnerBox(graphics, x + DETAIL_X, y + DETAIL_Y, DETAIL_W, DETAIL_H);
        graphics.drawCenteredString(font, title, x + WINDOW_W / 2, y + 19, INK);
        graphics.drawString(
                font,
                Component.translatable("screen.immortal_cultivation_mod.dao_guidance.chapters"),
                x + LIST_X + 8,
                y + LIST_Y - 14,
                GOLD,
                false
        );

        renderChapterList(graphics, x, y, mouseX, mouseY);
        renderDetails(graphics, x, y);

        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Worked example with 12 visible chapters: maxVisible is 9, scrollRows is clamped to 0..3, and
     * rows scrollRows through scrollRows + 8 are drawn 23 px apart, starting 5 px below the list
     * top.
     */
    private void renderChapterList(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        int maxVisible = Math.max(1, (LIST_H - 10) / ROW_H);
        scrollRows = Mth.clamp(scrollRows, 0, Math.max(0, visibleChapters.size() - maxVisible));
        int end = Math.min(visibleChapters.size(), scrollRows + maxVisible);
        for (int index = scrollRows; index < end; index++) {
            DaoGuidanceContent.Chapter chapter = visibleChapters.get(index);
            int rowY = y + LIST_Y + 5 + (index - scrollRows) * ROW_H;
            boolean selected = chapter.id().equals(selectedChapter);
            // Hover area matches the x-range used by mouseClicked and leaves a 2 px gap at the
            // bottom of each row.
            boolean hovered = mouseX >= x + LIST_X + 5 && mouseX < x + LIST_X + LIST_W - 5
                    && mouseY >= rowY && mouseY < rowY + ROW_H - 2;
            if (selected || hovered) {
                graphics.fill(x + LIST_X + 5, rowY, x + LIST_X + LIST_W - 5, rowY + ROW_H - 2,
                        selected ? 0x447E765F : 0x227E765F);
            }

            boolean discovered = DaoGuidanceClient.discovered(chapter.id());
            boolean complete = DaoGuidanceClient.complete(chapter.id());
            boolean tracked = chapter.id().equals(DaoGuidanceClient.trackedChapter());
            // Lock for undiscovered, tick for complete, dot for discovered but unfinished.
            String marker = !discovered ? "🔒" : complete ? "✓" : "●";
            Component name = discovered
                    ? Component.translatable(DaoGuidanceContent.chapterKey(chapter.id(), "name"))
                    : Component.translatable("screen.immortal_cultivation_mod.dao_guidance.unknown");
            // Colour priority: complete over tracked over discovered, with undiscovered rows
            // muted.
            int color = complete ? COMPLETE : tracked ? CURRENT : discovered ? INK : MUTED;
            graphics.drawString(font, marker, x + LIST_X + 10, rowY + 7, color, false);
            drawFitted(graphics, name, x + LIST_X + 25, rowY + 7, LIST_W - 37, color);
        }

        // Scrollbar appears only on overflow; with 12 chapters the track is 226 px, the thumb
        // max(18, 226 * 9 / 12) = 169 px, and at scrollRows 3 it sits (226 - 169) * 3 / 3 = 57 px
        // down, at the bottom.
        if (visibleChapters.size() > maxVisible) {
            int trackHeight = LIST_H - 12;
            int thumbHeight = Math.max(18, trackHeight * maxVisible / visibleChapters.size());
            int maximumScroll = Math.max(1, visibleChapters.size() - maxVisible);
            int thumbY = y + LIST_Y + 6 + (trackHeight - thumbHeight) * scrollRows / maximumScroll;
            graphics.fill(x + LIST_X + LIST_W - 5, y + LIST_Y + 6, x + LIST_X + LIST_W - 3,
                    y + LIST_Y + LIST_H - 6, 0x44807768);
            graphics.fill(x + LIST_X + LIST_W - 6, thumbY, x + LIST_X + LIST_W - 2,
                    thumbY + thumbHeight, 0xAA806D4A);
        }
    }

    /**
     * Returns the objective the player is on, or null when the chapter is unknown, undiscovered or
     * complete, or when the cached index falls outside its objective list.
     */
    private DaoGuidanceContent.Objective selectedObjective() {
        DaoGuidanceContent.Chapter chapter = DaoGuidanceContent.chapter(selectedChapter);
        if (chapter == null
                || !DaoGuidanceClient.discovered(selectedChapter)
                || DaoGuidanceClient.complete(selectedChapter)) {
            return null;
        }
        int index = DaoGuidanceClient.state(selectedChapter).objectiveIndex();
        return index >= 0 && index < chapter.objectives().size() ? chapter.objectives().get(index) : null;
    }

    /**
     * Clips detail drawing to the pane above the acknowledge button; the finally block disables
     * the scissor even if drawing throws, so the rest of the frame is not clipped.
     */
    private void renderDetails(GuiGraphics graphics, int x, int y) {
        graphics.enableScissor(x + DETAIL_X + 4, y + DETAIL_Y + 4,
                x + DETAIL_X + DETAIL_W - 4, y + WINDOW_H - 69);
        try {
            renderDetailContents(graphics, x, y);
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Lays the content out top-down, advancing textY after each block, then records how far it
     * overflows for scrolling.
     */
    private void renderDetailContents(GuiGraphics graphics, int x, int y) {
        DaoGuidanceContent.Chapter chapter = DaoGuidanceContent.chapter(selectedChapter);
        if (chapter == null) {
            return;
        }
        boolean discovered = DaoGuidanceClient.discovered(chapter.id());
        int textX = x + DETAIL_X + 13;
        // Starting detailScroll pixels higher shifts the whole content up; the scissor hides what
        // moves above the pane.
        int textY = y + DETAIL_Y + 12 - detailScroll;
        int textWidth = DETAIL_W - 26;

        // Undiscovered chapters show only a placeholder and never their name, intro or objectives.
        if (!discovered) {
            graphics.drawCenteredString(font,
                    Component.translatable("screen.immortal_cultivation_mod.dao_guidance.unknown"),
                    x + DETAIL_X + DETAIL_W / 2, textY + 60, MUTED);
            graphics.drawCenteredString(font,
                    Component.translatable("screen.immortal_cultivation_mod.dao_guidance.not_reached"),
                    x + DETAIL_X + DETAIL_W / 2, textY + 78, MUTED);
            return;
        }

        Component chapterName = Component.translatable(
                DaoGuidanceContent.chapterKey(chapter.id(), "name")
        );
        graphics.drawString(font, chapterName, textX, textY, GOLD, false);
        textY += 16;
        textY = drawWrapped(
                graphics,
                Component.translatable(DaoGuidanceContent.chapterKey(chapter.id(), "intro")),
                textX,
                textY,
                textWidth,
                MUTED,
                100
        );
        // The breakthrough chapter inserts a live checklist of the player's current requirements
        // below its intro.
        if ("breakthrough".equals(chapter.id())) {
            textY = renderBreakthroughStatus(graphics, textX, textY + 4, textWidth);
        }
        // A 1 px divider with 7 px of spacing on each side.
        textY += 7;
        graphics.fill(textX, textY, textX + textWidth, textY + 1, 0x66877B65);
        textY += 7;

        DaoGuidancePayloads.ChapterState state = DaoGuidanceClient.state(chapter.id());
        for (int index = 0; index < chapter.objectives().size(); index++) {
            DaoGuidanceContent.Objective objective = chapter.objectives().get(index);
            // With objectiveIndex 2, objectives 0 and 1 are done, 2 is current and the rest
            // pending; a complete chapter marks all as done and none as current.
            boolean done = state.complete() || index < state.objectiveIndex();
            boolean current = !state.complete() && index == state.objectiveIndex();
            int color = done ? COMPLETE : current ? CURRENT : MUTED;
            String marker = done ? "✓ " : current ? "● " : "· ";
            Component objectiveName = Component.literal(marker).append(Component.translatable(
                    DaoGuidanceContent.objectiveKey(chapter.id(), objective.id(), "name")
            ));
            drawFitted(graphics, objectiveName, textX, textY, textWidth, color);
            textY += 13;
            if (current) {
                Component detail = objectiveDetail(chapter, objective);
                int detailLines = "find_enlightenment_pill".equals(objective.action()) ? 3 : 2;
                textY = drawWrapped(graphics, detail, textX + 12, textY, textWidth - 12,
                        INK, 100);
                // Progress bar only for counts above 1; progress is capped at the target. For
                // example, target 5 and progress 3 fill 228 * 3 / 5 = 136 of the 228 px bar.
                if (objective.target() > 1) {
                    textY += 3;
                    int progress = Math.min(objective.target(), state.progress());
                    int barWidth = textWidth - 24;
                    graphics.fill(textX + 12, textY, textX + 12 + barWidth, textY + 7, 0x553E453D);
                    int filled = barWidth * progress / objective.target();
                    graphics.fill(textX + 12, textY, textX + 12 + filled, textY + 7, 0xCC63816D);
                    Component amount = Component.literal(progress + " / " + objective.target());
                    graphics.drawString(font, amount, textX + textWidth - font.width(amount),
                            textY - 1, INK, false);
                    textY += 11;
                }
            }
            textY += 4;
        }
        // Content bottom in unscrolled coordinates minus the viewport limit; content ending 40 px
        // below y + WINDOW_H - 74 allows 40 px of scroll, and content that fits gives 0.
        detailMaximumScroll = Math.max(0, textY + detailScroll - (y + WINDOW_H - 74));
    }

    /**
     * Returns y unchanged when no cultivation data is cached, the level has no next stage, or its
     * definition is unknown; otherwise draws the checklist and returns the y below it.
     */
    private int renderBreakthroughStatus(GuiGraphics graphics, int x, int y, int width) {
        ModAttachments.CultivationData data = ClientData.cultivationData;
        if (data == null) {
            return y;
        }
        String current = data.cultivationLevel();
        String next = CultivationLevels.getNextStage(current);
        CultivationLevels.LevelDef level = CultivationLevels.getLevelDef(current);
        if (next == null || level == null) {
            return y;
        }

        long requiredProgress = CultivationLevels.getTotalQiNeeded(current);
        // Effective qi cap is the level's base plus the player's bonus, floored at 1 so an odd
        // bonus cannot produce a zero or negative goal.
        int maximumQi = Math.max(1, level.maxQi() + data.maxQiBonus());
        boolean progressReady = data.cultivationProgress() >= requiredProgress;
        boolean qiReady = data.qi() >= maximumQi;
        boolean methodReady = !CultivationMethods.isAtOrPastLimit(
                data.activeCultivationMethod(),
                current
        );
        boolean pillRequired = CultivationLevels.needsBreakthroughPill(current);
        // Reads as !pillRequired || (player present && pill in main inventory); when no pill is
        // needed it counts as ready and its line is not drawn.
        boolean pillReady = !pillRequired || minecraft.player != null
                && minecraft.player.getInventory().items.stream()
                .anyMatch(stack -> stack.is(ModItems.BREAKTHROUGH_PILL.get()));

        graphics.drawString(font,
                Component.translatable("screen.immortal_cultivation_mod.dao_guidance.current_state"),
                x, y, GOLD, false);
        y += 12;
        y = drawRequirement(graphics, x, y, width, progressReady,
                Component.translatable("screen.immortal_cultivation_mod.dao_guidance.requirement.progress",
                        data.cultivationProgress(), requiredProgress));
        y = drawRequirement(graphics, x, y, width, qiReady,
                Component.translatable("screen.immortal_cultivation_mod.dao_guidance.requirement.qi",
                        data.qi(), maximumQi));
        y = drawRequirement(graphics, x, y, width, methodReady,
                Component.translatable("screen.immortal_cultivation_mod.dao_guidance.requirement.method"));
        if (pillRequired) {
            y = drawRequirement(graphics, x, y, width, pillReady,
                    Component.translatable("screen.immortal_cultivation_mod.dao_guidance.requirement.pill"));
        }
        // Turns the fail chance into a whole percentage; a fail chance of 0.25 shows 75, clamped
        // to 0..100.
        int success = Mth.clamp(Math.round(
                (1.0F - CultivationLevels.getBreakthroughFailChance(data.luck(), current)) * 100.0F
        ), 0, 100);
        drawFitted(graphics,
                Component.translatable("screen.immortal_cultivation_mod.dao_guidance.success_chance", success),
                x, y, width, MUTED);
        return y + 12;
    }

    /**
     * Draws a tick or cross line in green or red and returns y advanced by 11 px.
     */
    private int drawRequirement(GuiGraphics graphics, int x, int y, int width,
                                boolean ready, Component text) {
        Component line = Component.literal(ready ? "✓ " : "✕ ").append(text);
        drawFitted(graphics, line, x, y, width, ready ? COMPLETE : 0xFF9A493E);
        return y + 11;
    }

    /**
     * Fills each detail text with the player's current key bindings as translation arguments; the
     * spell-casting objective in the first_spells chapter passes both the wheel key and the cast
     * key.
     */
    private Component objectiveDetail(DaoGuidanceContent.Chapter chapter,
                                      DaoGuidanceContent.Objective objective) {
        String key = DaoGuidanceContent.objectiveKey(chapter.id(), objective.id(), "detail");
        return switch (objective.action()) {
            case "open_stats" -> Component.translatable(
                    key, ModKeyMappings.OPEN_STAT_MENU.get().getTranslatedKeyMessage()
            );
            case "meditate_qi" -> Component.translatable(
                    key, ModKeyMappings.MEDITATE.get().getTranslatedKeyMessage()
            );
            case "equip_spell" -> Component.translatable(
                    key,
                    ModKeyMappings.OPEN_SPELL_SELECTION.get().getTranslatedKeyMessage()
            );
            case "cast_spell" -> chapter.id().equals("first_spells")
                    ? Component.translatable(key,
                    ModKeyMappings.OPEN_SPELL_WHEEL.get().getTranslatedKeyMessage(),
                    ModKeyMappings.CAST_PREPARED_SPELL.get().getTranslatedKeyMessage())
                    : Component.translatable(key,
                    ModKeyMappings.CAST_PREPARED_SPELL.get().getTranslatedKeyMessage());
            case "charged_spell" -> Component.translatable(
                    key, ModKeyMappings.CAST_PREPARED_SPELL.get().getTranslatedKeyMessage()
            );
            case "activate_sense" -> Component.translatable(
                    key, ModKeyMappings.SPIRITUAL_SENSE.get().getTranslatedKeyMessage()
            );
            case "weapon_attack" -> Component.translatable(
                    key, ModKeyMappings.TOGGLE_COMBAT_MODE.get().getTranslatedKeyMessage()
            );
            case "external_qi" -> Component.translatable(
                    key, ModKeyMappings.INJECT_QI.get().getTranslatedKeyMessage()
            );
            case "find_enlightenment_pill" -> caveObjectiveDetail(key);
            default -> Component.translatable(key);
        };
    }

    /**
     * Picks one of three texts: a searching text when no target is known, an overworld text when
     * the client is not ready or is in a different dimension from the target, else direction,
     * distance and target X/Z measured from the player's position.
     */
    private Component caveObjectiveDetail(String key) {
        if (!DaoGuidanceClient.hasCaveTarget()) {
            return Component.translatable(key + ".searching");
        }
        if (minecraft == null || minecraft.level == null || minecraft.player == null
                || !DaoGuidanceClient.caveTargetDimension()
                .equals(minecraft.level.dimension().location().toString())) {
            return Component.translatable(key + ".overworld");
        }
        return Component.translatable(
                key,
                DaoGuidanceClient.caveTargetDirection(
                        minecraft.player.getX(), minecraft.player.getZ()
                ),
                DaoGuidanceClient.caveTargetDistance(
                        minecraft.player.getX(), minecraft.player.getZ()
                ),
                DaoGuidanceClient.caveTargetX(),
                DaoGuidanceClient.caveTargetZ()
        );
    }

    /**
     * Wraps to the given width at 10 px per line, draws at most maximumLines, and returns the y
     * just below the last drawn line.
     */
    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y,
                            int width, int color, int maximumLines) {
        List<FormattedCharSequence> lines = font.split(text, width);
        int count = Math.min(maximumLines, lines.size());
        for (int index = 0; index < count; index++) {
            graphics.drawString(font, lines.get(index), x, y + index * 10, color, false);
        }
        return y + count * 10;
    }

    /**
     * Text that fits is drawn as is; otherwise it is cut by plain-string width to leave room for
     * an ellipsis and redrawn as a literal, so only the given colour applies to it.
     */
    private void drawFitted(GuiGraphics graphics, Component text, int x, int y,
                            int width, int color) {
        if (font.width(text) <= width) {
            graphics.drawString(font, text, x, y, color, false);
            return;
        }
        String ellipsis = "…";
        int available = Math.max(1, width - font.width(ellipsis));
        String fitted = font.plainSubstrByWidth(text.getString(), available);
        graphics.drawString(font, Component.literal(fitted + ellipsis), x, y, color, false);
    }

    /**
     * A left click inside the list selects row relative / ROW_H below scrollRows; a click 50 px
     * below the first row picks scrollRows + 2. Selecting resets the detail scroll and refreshes
     * the buttons right away, without waiting for the next tick.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int x = left();
            int y = top();
            int relative = (int) mouseY - (y + LIST_Y + 5);
            if (mouseX >= x + LIST_X + 5
                    && mouseX < x + LIST_X + LIST_W - 5
                    && relative >= 0
                    && relative < LIST_H - 10) {
                int index = scrollRows + relative / ROW_H;
                if (index >= 0 && index < visibleChapters.size()) {
                    selectedChapter = visibleChapters.get(index).id();
                    detailScroll = 0;
                    lastObjectiveIndex = -1;
                    updateTrackButton();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The detail pane is checked first and moves 24 px per notch, with wheel-down (negative
     * scrollY) moving forward; the list moves one row per notch with the same maximum
     * renderChapterList uses.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int x = left();
        int y = top();
        if (mouseX >= x + DETAIL_X && mouseX < x + DETAIL_X + DETAIL_W
                && mouseY >= y + DETAIL_Y && mouseY < y + WINDOW_H - 69) {
            detailScroll = Mth.clamp(detailScroll + (scrollY < 0.0D ? 24 : -24),
                    0, detailMaximumScroll);
            return true;
        }
        if (mouseX >= x + LIST_X && mouseX < x + LIST_X + LIST_W
                && mouseY >= y + LIST_Y && mouseY < y + LIST_Y + LIST_H) {
            int maximum = Math.max(0, visibleChapters.size()
                    - Math.max(1, (LIST_H - 10) / ROW_H));
            scrollRows = Mth.clamp(scrollRows + (scrollY < 0.0D ? 1 : -1), 0, maximum);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Escape returns to the parent screen instead of closing every GUI.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the book is open.
        return false;
    }

    /**
     * Centres the window; on a screen narrower than 520 px the offset goes negative.
     */
    private int left() {
        return (width - WINDOW_W) / 2;
    }

    private int top() {
        return (height - WINDOW_H) / 2;
    }
}
