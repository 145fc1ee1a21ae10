/*
 * HUD layer that draws two independent pieces from DaoGuidanceClient state: a panel for the
 * tracked chapter's current objective and a fading notice near the screen center or bottom. render
 * does nothing while there is no player or the GUI is hidden. The panel combines the chapter
 * content from DaoGuidanceContent with the client's per-chapter state to show a title, the
 * objective name, an optional progress bar or cave-search line, and the key that opens the
 * guidance screen. The notice is either a chapter-complete banner or a one-line hint or unlock
 * toast, with its alpha driven by the remaining notice ticks.
 */
package com.example.immortal_cultivation_mod.client.hud;

import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceContent;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class DaoGuidanceOverlay implements LayeredDraw.Layer {
    /**
     * This identifier names the layer, and the single INSTANCE, behind a private constructor, is
     * the layer object.
     */
    public static final ResourceLocation HUD_ID =
            ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod", "dao_guidance");
    public static final DaoGuidanceOverlay INSTANCE = new DaoGuidanceOverlay();
    /**
     * Panel width in GUI pixels; the bar and the right-aligned progress text are derived from it.
     */
    private static final int WIDTH = 224;

    private DaoGuidanceOverlay() {
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui) {
            return;
        }

        renderTracked(graphics, minecraft);
        renderNotice(graphics, minecraft);
    }

    private static void renderTracked(GuiGraphics graphics, Minecraft minecraft) {
        String chapterId = DaoGuidanceClient.trackedChapter();
        DaoGuidanceContent.Chapter chapter = DaoGuidanceContent.chapter(chapterId);
        // An unknown or missing chapter id yields no content, so nothing is drawn.
        if (chapter == null) {
            return;
        }

        DaoGuidancePayloads.ChapterState state = DaoGuidanceClient.state(chapterId);
        // The panel is hidden for undiscovered or finished chapters; the index check also keeps
        // the get call below from going past the objective list.
        if (!state.discovered() || state.complete() || state.objectiveIndex() >= chapter.objectives().size()) {
            return;
        }
        DaoGuidanceContent.Objective objective = chapter.objectives().get(state.objectiveIndex());

        int x = 10;
        int y = 34;
        boolean cave = "find_enlightenment_pill".equals(objective.action());
        // A taller panel (61 instead of 49) leaves room for the extra row, either the progress bar
        // or the cave line. The key hint at height − 11 then lands at y + 50 or y + 38.
        int height = objective.target() > 1 || cave ? 61 : 49;
        // Colors are ARGB, so 0xA0 here is the background's alpha.
        graphics.fill(x, y, x + WIDTH, y + height, 0xA0181E1B);
        graphics.renderOutline(x, y, WIDTH, height, 0xBB9B7C43);

        Component title = Component.translatable("hud.immortal_cultivation_mod.dao_guidance.title",
                Component.translatable(DaoGuidanceContent.chapterKey(chapterId, "name")));
        graphics.drawString(minecraft.font, title, x + 8, y + 7, 0xFFE8D6A1, true);
        Component objectiveName = Component.translatable(
                DaoGuidanceContent.objectiveKey(chapterId, objective.id(), "name"));
        graphics.drawString(minecraft.font, objectiveName, x + 8, y + 22, 0xFFF1ECE0, true);

        if (objective.target() > 1) {
            // Progress is clamped to the target so the bar never overruns. For example, with
            // target 5 and progress 3 the fill is 208 × 3 / 5 = 124 pixels (integer division) of
            // the 208-pixel bar.
            int progress = Math.min(objective.target(), state.progress());
            int barX = x + 8;
            int barY = y + 36;
            int barWidth = WIDTH - 16;
            graphics.fill(barX, barY, barX + barWidth, barY + 7, 0xAA323A34);
            graphics.fill(barX, barY, barX + barWidth * progress / objective.target(), barY + 7,
                    0xDD668670);
            Component progressText = Component.literal(progress + " / " + objective.target());
            // The progress text is right-aligned 8 pixels inside the panel's right edge.
            graphics.drawString(minecraft.font, progressText,
                    x + WIDTH - 8 - minecraft.font.width(progressText), y + 47, 0xFFD8D2C5, false);
        } else if (cave) {
            Component guidance = caveGuidance(minecraft);
            graphics.drawString(minecraft.font, guidance, x + 8, y + 36, 0xFFBBD6C5, false);
        }
        // The hint shows the currently bound key, so it follows rebinding.
        Component key = ModKeyMappings.OPEN_DAO_GUIDANCE.get().getTranslatedKeyMessage();
        Component open = Component.translatable("hud.immortal_cultivation_mod.dao_guidance.open", key);
        graphics.drawString(minecraft.font, open, x + 8, y + height - 11, 0xFFAAA497, false);
    }

    private static Component caveGuidance(Minecraft minecraft) {
        String prefix = "hud.immortal_cultivation_mod.dao_guidance.cave_";
        // There are three outcomes: no target yet gives the searching text, a missing level or a
        // different dimension gives the overworld text, and otherwise the text carries the
        // direction and distance from the player's X/Z.
        if (!DaoGuidanceClient.hasCaveTarget()) {
            return Component.translatable(prefix + "searching");
        }
        // The stored target dimension is compared with the current level's dimension location as
        // strings.
        if (minecraft.level == null
                || !DaoGuidanceClient.caveTargetDimension()
                .equals(minecraft.level.dimension().location().toString())) {
            return Component.translatable(prefix + "overworld");
        }
        return Component.translatable(prefix + "target",
                DaoGuidanceClient.caveTargetDirection(minecraft.player.getX(), minecraft.player.getZ()),
                DaoGuidanceClient.caveTargetDistance(minecraft.player.getX(), minecraft.player.getZ()));
    }

    private static void renderNotice(GuiGraphics graphics, Minecraft minecraft) {
        int ticks = DaoGuidanceClient.noticeTicks();
        if (ticks <= 0) {
            return;
        }

        String kind = DaoGuidanceClient.noticeKind();
        // Fade stays at 1 while 20 or more ticks remain, then drops linearly, e.g. 10 ticks left
        // gives 0.5 and alpha 110 of the maximum 220.
        float fade = Mth.clamp(ticks / 20.0F, 0.0F, 1.0F);
        int alpha = Mth.clamp(Math.round(fade * 220.0F), 0, 220);
        if ("complete".equals(kind)) {
            String chapterId = DaoGuidanceClient.noticeId();
            int centerX = graphics.guiWidth() / 2;
            // The banner sits a quarter of the way down the screen but never above y = 48, and it
            // is 308 pixels wide around the center.
            int y = Math.max(48, graphics.guiHeight() / 4);
            // Shifting the alpha into the top byte and OR-ing in an RGB value builds an ARGB
            // color, e.g. alpha 220 gives 0xDC172019.
            graphics.fill(centerX - 154, y - 9, centerX + 154, y + 44,
                    alpha << 24 | 0x172019);
            Component complete = Component.translatable("hud.immortal_cultivation_mod.dao_guidance.complete");
            graphics.drawCenteredString(minecraft.font, complete, centerX, y, alpha << 24 | 0xF4D985);
            Component learned = Component.translatable("hud.immortal_cultivation_mod.dao_guidance.learned",
                    Component.translatable(DaoGuidanceContent.chapterKey(chapterId, "name")));
            graphics.drawCenteredString(minecraft.font, learned, centerX, y + 17, alpha << 24 | 0xF1ECE0);
            String nextId = DaoGuidanceClient.noticeNextId();
            // The next-chapter line appears only when a following chapter id is present.
            if (!nextId.isBlank()) {
                Component next = Component.translatable("hud.immortal_cultivation_mod.dao_guidance.next",
                        Component.translatable(DaoGuidanceContent.chapterKey(nextId, "name")));
                graphics.drawCenteredString(minecraft.font, next, centerX, y + 30, alpha << 24 | 0xC6C0B2);
            }
            return;
        }

        String id = DaoGuidanceClient.noticeId();
        // Any kind other than "hint" that reaches this point is treated as an unlock message.
        String prefix = "hint".equals(kind) ? "hint." : "unlock.";
        String key = "guidance.immortal_cultivation_mod." + prefix + id;
        // Only the qi_insufficient hint receives the open-guidance key as a translation argument.
        Component message = "hint".equals(kind) && "qi_insufficient".equals(id)
                ? Component.translatable(key, ModKeyMappings.OPEN_DAO_GUIDANCE.get().getTranslatedKeyMessage())
                : Component.translatable(key);
        // The toast is the text width plus 24 pixels of padding, capped at 300, centered
        // horizontally and placed 78 pixels above the bottom.
        int width = Math.min(300, minecraft.font.width(message) + 24);
        int x = (graphics.guiWidth() - width) / 2;
        int y = graphics.guiHeight() - 78;
        graphics.fill(x, y, x + width, y + 27, alpha << 24 | 0x172019);
        graphics.renderOutline(x, y, width, 27, alpha << 24 | 0x9B7C43);
        graphics.drawCenteredString(minecraft.font, message, graphics.guiWidth() / 2, y + 9,
                alpha << 24 | 0xF1ECE0);
    }
}
