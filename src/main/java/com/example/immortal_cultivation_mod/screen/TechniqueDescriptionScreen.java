/*
 * Shows one spell or cultivation method on a landscape panel scaled from a 720 by 576 design, with
 * its name at the top. ClientData.chinesePoemDescriptions() is read on every frame to choose
 * between two layouts: a standard one with an icon, a three-column metadata grid and a wrapped
 * description, or a poem one made of vertical character columns running right to left. Name, icon,
 * description and metadata are looked up again from ModSpells or CultivationMethods on each
 * render, so an unknown id falls back to placeholder text and an empty metadata list. Subclasses
 * may supply a primary action label and status text, which decide the buttons init creates;
 * closing reopens the parent screen.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Every layout size goes through sx and sy, so positions stay proportional when the panel shrinks
 * on small windows.
 */
public class TechniqueDescriptionScreen extends Screen {
    /**
     * Reference panel size in design pixels; its 5:4 ratio matches the 0.8 and 1.25 factors used
     * by panelWidth and panelHeight.
     */
    private static final int DESIGN_WIDTH = 720;
    private static final int DESIGN_HEIGHT = 576;
    private static final int CONTENT_Y_OFFSET = 18;
    /**
     * Font resource applied to every glyph drawn in the poem layout, including the reference glyph
     * that sets their scale.
     */
    private static final ResourceLocation POEM_FONT = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "zhimangxing_original"
    );
    private static final String SCREEN_PREFIX = "screen.immortal_cultivation_mod.description.";

    /**
     * Picks which registry, ModSpells or CultivationMethods, every lookup in this screen goes to.
     */
    protected enum Kind {
        SPELL,
        METHOD
    }

    protected final Kind kind;
    protected final String techniqueId;
    /**
     * Screen reopened by onClose; null returns straight to the game.
     */
    @Nullable private final Screen parent;

    /**
     * The name is resolved once here as the screen title; render resolves it again each frame for
     * drawing.
     */
    protected TechniqueDescriptionScreen(Kind kind, String techniqueId, @Nullable Screen parent) {
        super(resolveName(kind, techniqueId));
        this.kind = kind;
        this.techniqueId = techniqueId;
        this.parent = parent;
    }

    public static TechniqueDescriptionScreen spell(Screen parent, String spellId) {
        return new TechniqueDescriptionScreen(Kind.SPELL, spellId, parent);
    }

    public static TechniqueDescriptionScreen method(Screen parent, String methodId) {
        return new TechniqueDescriptionScreen(Kind.METHOD, methodId, parent);
    }

    /**
     * Buttons sit sy(48) above the panel bottom, 150 design pixels wide and never under 18 pixels
     * tall; a 580 by 464 panel gives sx(150) = 121 and sy(28) = 23. With no primary label one Done
     * button is centered, otherwise the primary and Back buttons are centered as a pair with an
     * sx(18) gap.
     */
    @Override
    protected void init() {
        Component primary = primaryActionLabel();
        int buttonWidth = sx(150);
        int buttonHeight = Math.max(18, sy(28));
        int buttonY = panelY() + panelHeight() - sy(48);
        if (primary == null) {
            addRenderableWidget(new CultivationGuiButton(
                    panelX() + (panelWidth() - buttonWidth) / 2,
                    buttonY,
                    buttonWidth,
                    buttonHeight,
                    Component.translatable("gui.done"),
                    this::onClose
            ));
            return;
        }

        int gap = sx(18);
        int totalWidth = buttonWidth * 2 + gap;
        int firstX = panelX() + (panelWidth() - totalWidth) / 2;
        addRenderableWidget(new CultivationGuiButton(
                firstX,
                buttonY,
                buttonWidth,
                buttonHeight,
                primary,
                this::performPrimaryAction
        ));
        addRenderableWidget(new CultivationGuiButton(
                firstX + buttonWidth + gap,
                buttonY,
                buttonWidth,
                buttonHeight,
                Component.translatable("gui.back"),
                this::onClose
        ));
    }

    /**
     * Subclass hook: a non-null label switches init to the two-button layout wired to
     * performPrimaryAction.
     */
    @Nullable
    protected Component primaryActionLabel() {
        return null;
    }

    /**
     * Runs when the primary button is clicked; does nothing in this class.
     */
    protected void performPrimaryAction() {
    }

    /**
     * Subclass hook for a line drawn in green just above the buttons; null draws nothing.
     */
    @Nullable
    protected Component statusText() {
        return null;
    }

    /**
     * Draws in layers: dark overlay, landscape panel, title, the chosen layout, optional status,
     * then the widgets through super.render so the buttons stay on top. Because the layout choice
     * is read every frame, a change to the setting shows without reopening the screen.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = panelX();
        int top = panelY();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();

        // renderBackground is overridden to draw nothing, so this translucent fill is what dims
        // the view behind the panel.
        graphics.fill(0, 0, width, height, 0xA0101716);
        CultivationGuiTextures.drawLandscape(graphics, left, top, panelWidth, panelHeight);

        Component name = resolveName(kind, techniqueId);
        // The title may use the panel width minus 190 design pixels before drawCenteredFitted
        // shrinks it.
        drawCenteredFitted(graphics, name, left + panelWidth / 2, top + sy(24), panelWidth - sx(190), 0xFF38352E);

        boolean poem = ClientData.chinesePoemDescriptions();
        if (poem) {
            renderPoemLayout(graphics, left, top, panelWidth, panelHeight);
        } else {
            renderStandardLayout(graphics, left, top, panelWidth, panelHeight);
        }

        Component status = statusText();
        if (status != null) {
            drawCenteredFitted(graphics, status, left + panelWidth / 2, top + panelHeight - sy(69), panelWidth - sx(120), 0xFF4B7958);
        }

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * A 92-design-pixel icon box at (54, 101) holds an 82-pixel icon, the metadata grid starts to
     * its right at x 170, and the description body runs from y 242 to 79 above the panel bottom,
     * never given less than 24 pixels of height.
     */
    private void renderStandardLayout(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        ResourceLocation icon = resolveIcon();
        int iconSlot = sx(92);
        int iconX = left + sx(54);
        int iconY = top + sy(101);
        graphics.fill(iconX, iconY, iconX + iconSlot, iconY + iconSlot, 0x249A865B);
        graphics.renderOutline(iconX, iconY, iconSlot, iconSlot, 0x887F6B3D);
        TechniqueIcons.blitCentered(graphics, icon, iconX, iconY, iconSlot, sx(82));

        int metaX = left + sx(170);
        int metaY = top + sy(96);
        int metaWidth = panelWidth - sx(220);
        renderMetadata(graphics, metaX, metaY, metaWidth);

        Component descriptionLabel = Component.translatable("screen.immortal_cultivation_mod.description_label");
        graphics.drawString(font, descriptionLabel, left + sx(54), top + sy(221), 0xFF665A46, false);

        int descriptionTop = top + sy(242);
        int descriptionBottom = top + panelHeight - sy(79);
        int descriptionWidth = panelWidth - sx(108);
        int descriptionHeight = Math.max(24, descriptionBottom - descriptionTop);
        CultivationGuiText.drawFittedWrapped(graphics, font, resolveDescription(), left + sx(54), descriptionTop,
                descriptionWidth, descriptionHeight, 0xFF3F3A32, false);
    }

    /**
     * The icon sits in the top-right corner; poem columns start sx(30) left of it, one every
     * sx(40) moving left, and metadata columns follow after an extra sx(12) gap.
     */
    private void renderPoemLayout(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        int iconSlot = sx(72);
        int iconX = left + panelWidth - sx(54) - iconSlot;
        int iconY = top + sy(100);
        graphics.fill(iconX, iconY, iconX + iconSlot, iconY + iconSlot, 0x249A865B);
        graphics.renderOutline(iconX, iconY, iconSlot, iconSlot, 0x887F6B3D);
        TechniqueIcons.blitCentered(graphics, resolveIcon(), iconX, iconY, iconSlot, sx(64));

        int columnStep = sx(40);
        int columnX = iconX - sx(30);
        int textTop = top + sy(133);
        int textBottom = top + panelHeight - sy(92);

        List<String> poemLines = poemLines(resolveDescription().getString());
        List<Metadata> metadata = metadata();
        List<PoemMetadataColumn> metadataColumns = new ArrayList<>();
        // Each metadata entry becomes one column holding label and value, except proficiency,
        // which gets separate label and value columns. sanitizePoemText also turns the full-width
        // colon used as the joiner into a space, so a joined column reads label, space, value.
        for (Metadata value : metadata) {
            String label = sanitizePoemText(value.label().getString()).strip();
            String metadataValue = sanitizePoemText(poemMetadataValue(value)).strip();
            if ("method_proficiency_label".equals(value.key())) {
                metadataColumns.add(new PoemMetadataColumn(label, value.color()));
                metadataColumns.add(new PoemMetadataColumn(metadataValue, value.color()));
                continue;
            }
            metadataColumns.add(new PoemMetadataColumn(sanitizePoemText(label + "：" + metadataValue).strip(), value.color()));
        }
        // longestColumn, at least 1, is the largest code point count of any column, poem or
        // metadata, and sets the vertical spacing shared by all of them.
        int longestColumn = 1;
        for (String line : poemLines) {
            longestColumn = Math.max(longestColumn, line.codePointCount(0, line.length()));
        }
        for (PoemMetadataColumn column : metadataColumns) {
            String line = column.text();
            longestColumn = Math.max(longestColumn, line.codePointCount(0, line.length()));
        }
        int availableHeight = Math.max(1, textBottom - textTop);
        int poemGlyphSize = Math.max(1, (int) Math.ceil(font.lineHeight * 1.5F));
        // Characters spread out to fill the text height but never sit closer than one glyph plus
        // sy(2). At the design size with a 9-pixel font the glyph is 14, the minimum step 16 and
        // the available height 351; a 7-character column gives 351 / 7 = 50, while a 30-character
        // column gives 11, raised to 16.
        int characterStep = Math.max(poemGlyphSize + Math.max(1, sy(2)), availableHeight / longestColumn);

        for (int i = 0; i < poemLines.size(); i++) {
            drawVerticalColumn(graphics, poemLines.get(i), columnX, textTop, characterStep,
                    longestColumn, 0xFF3F3A32);
            columnX -= columnStep;
            // Methods get an extra sx(12) gap after every second poem line, pairing the lines, but
            // not after the last one.
            if (kind == Kind.METHOD && (i + 1) % 2 == 0 && i + 1 < poemLines.size()) {
                columnX -= sx(12);
            }
        }
        // Separates the poem from the metadata columns.
        columnX -= sx(12);
        for (PoemMetadataColumn column : metadataColumns) {
            drawVerticalColumn(graphics, column.text(), columnX, textTop, characterStep, longestColumn, column.color());
            columnX -= columnStep;
        }
    }

    /**
     * Every line break and every run of whitespace starts a new column, and commas and colons are
     * turned into spaces first, so punctuation splits columns too; text "A，B" followed by a line
     * "C" yields [A, B, C]. Blank lines are dropped.
     */
    private static List<String> poemLines(String text) {
        List<String> lines = new ArrayList<>();
        for (String rawLine : text.split("\\R")) {
            String sanitizedLine = sanitizePoemText(rawLine).strip();
            if (sanitizedLine.isEmpty()) {
                continue;
            }
            for (String line : sanitizedLine.split("\\s+")) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /**
     * Replaces ASCII and full-width commas and colons with spaces so they are never drawn as
     * glyphs in a vertical column.
     */
    private static String sanitizePoemText(String text) {
        return text.replace(',', ' ')
                .replace(':', ' ')
                .replace('，', ' ')
                .replace('：', ' ');
    }

    /**
     * Shortens values for vertical columns, matched on the raw label key: qi cost words become
     * 最大气, 气 and /秒 ("75% max qi" becomes "75% 最大气"), a trailing seconds suffix is cut from the
     * cooldown ("12.5s" becomes "12.5"), and proficiency keeps the text after its last colon with
     * parentheses removed ("Level: Novice (3)" becomes "Novice 3").
     */
    private String poemMetadataValue(Metadata metadata) {
        String value = metadata.value().getString();
        if ("qi_cost_label".equals(metadata.key())) {
            value = value.replaceAll("(?i)max\\s+qi\\b", "最大气")
                    .replaceAll("(?i)\\s*\\bqi\\b", "气")
                    .replaceAll("(?i)\\s*/\\s*sec\\b", "/秒");
        }
        if ("cooldown_label".equals(metadata.key())) {
            value = value.replaceFirst("(?i)(\\d+(?:\\.\\d+)?)s$", "$1");
        }
        if ("method_proficiency_label".equals(metadata.key())) {
            int colonIndex = Math.max(value.lastIndexOf('：'), value.lastIndexOf(':'));
            // A colon at the very end leaves the value whole instead of making it empty.
            if (colonIndex >= 0 && colonIndex + 1 < value.length()) {
                value = value.substring(colonIndex + 1);
            }
            value = value.replace("（", "")
                    .replace("）", "")
                    .replace("(", "")
                    .replace(")", "")
                    .strip();
        }
        return value;
    }

    /**
     * Draws up to maxCharacters code points top to bottom, centered on centerX. All glyphs share
     * one scale, chosen so the reference glyph 修 in the poem font is 1.5 line heights wide, and
     * each is centered by its own unscaled width inside the scaled pose. Callers pass the longest
     * column's length, so no column is cut here.
     */
    private void drawVerticalColumn(GuiGraphics graphics, String text, int centerX, int startY, int characterStep,
                                    int maxCharacters, int color) {
        int[] codePoints = text.codePoints().limit(maxCharacters).toArray();
        float targetSize = Math.max(1.0F, font.lineHeight * 1.5F);
        int referenceWidth = Math.max(1, font.width(withPoemFont(Component.literal("修"))));
        float glyphScale = targetSize / referenceWidth;
        for (int i = 0; i < codePoints.length; i++) {
            Component glyph = withPoemFont(Component.literal(new String(Character.toChars(codePoints[i]))));
            int glyphWidth = Math.max(1, font.width(glyph));
            // Pushing and popping per glyph keeps one glyph's translate and scale from stacking
            // onto the next.
            graphics.pose().pushPose();
            graphics.pose().translate(centerX, startY + i * characterStep, 0.0F);
            graphics.pose().scale(glyphScale, glyphScale, 1.0F);
            graphics.drawString(font, glyph, -glyphWidth / 2, 0, color, false);
            graphics.pose().popPose();
        }
    }

    /**
     * Lays entries out three per row in reading order, each cell at least 62 pixels wide; at the
     * design size, 500 pixels minus two 10-pixel gaps gives 160-pixel cells. A spell's five or six
     * entries fill two rows, and a method's four take one full row plus one cell.
     */
    private void renderMetadata(GuiGraphics graphics, int x, int y, int availableWidth) {
        List<Metadata> metadata = metadata();
        int gap = sx(10);
        int cellWidth = Math.max(62, (availableWidth - gap * 2) / 3);
        int rowHeight = sy(58);
        for (int i = 0; i < metadata.size(); i++) {
            int column = i % 3;
            int row = i / 3;
            int cellX = x + column * (cellWidth + gap);
            int cellY = y + row * rowHeight;
            Metadata value = metadata.get(i);
            graphics.drawString(font, value.label(), cellX, cellY, 0xFF786D5B, false);
            CultivationGuiText.drawFittedSingle(graphics, font, value.value(), cellX, cellY + sy(18), cellWidth,
                    value.color(), false);
        }
    }

    /**
     * Builds entries in display order, and unknown ids give an empty list. Spells add the level
     * requirement only when one is set, then element, tier, qi cost, proficiency from the client's
     * cultivation data and cooldown; methods give limit, element, tier and proficiency.
     */
    private List<Metadata> metadata() {
        List<Metadata> result = new ArrayList<>();
        if (kind == Kind.SPELL) {
            ModSpells.SpellDef spell = ModSpells.get(techniqueId);
            if (spell == null) {
                return result;
            }
            if (!spell.requiredLevel().isBlank()) {
                result.add(metadata("requirement_label", CultivationLevels.displayName(spell.requiredLevel()), 0xFF725D23));
            }
            result.add(metadata("element_label", TechniqueDescriptions.element(spell.element()), 0xFF326A55));
            result.add(metadata("method_tier_label", Component.translatable("method_tier.immortal_cultivation_mod." + spell.tier()), 0xFF7A5A18));
            result.add(metadata("qi_cost_label", Component.literal(spellCost(spell)), 0xFF275A6A));
            result.add(metadata("method_proficiency_label", ModSpells.spellProficiencyLevel(ClientData.cultivationData, spell.id()), 0xFF70428B));
            result.add(metadata("cooldown_label", Component.literal(ModSpells.cooldownText(spell.id())), 0xFF6B5037));
            return result;
        }

        CultivationMethods.MethodDef method = CultivationMethods.get(techniqueId);
        if (method == null) {
            return result;
        }
        result.add(metadata("method_limit_label", literalOrNone(method.limitLevel()), 0xFF725D23));
        result.add(metadata("element_label", TechniqueDescriptions.element(method.element()), 0xFF326A55));
        result.add(metadata("method_tier_label", Component.translatable("method_tier.immortal_cultivation_mod." + method.tier()), 0xFF7A5A18));
        result.add(metadata("method_proficiency_label", CultivationMethods.methodProficiencyDescription(ClientData.cultivationData, method.id()), 0xFF70428B));
        return result;
    }

    /**
     * Keeps the raw key beside the translated label because the poem layout matches entries by
     * key.
     */
    private Metadata metadata(String labelKey, Component value, int color) {
        return new Metadata(labelKey, Component.translatable("screen.immortal_cultivation_mod." + labelKey), value, color);
    }

    /**
     * Null or blank becomes the translated none text.
     */
    private Component literalOrNone(String value) {
        return value == null || value.isBlank()
                ? Component.translatable(SCREEN_PREFIX + "none")
                : Component.literal(value);
    }

    private Component resolveDescription() {
        if (kind == Kind.SPELL) {
            ModSpells.SpellDef spell = ModSpells.get(techniqueId);
            return spell == null ? Component.translatable("screen.immortal_cultivation_mod.unknown_spell") : TechniqueDescriptions.spell(spell);
        }
        return TechniqueDescriptions.method(techniqueId);
    }

    /**
     * Unknown ids of either kind fall back to the shared unknown icon.
     */
    private ResourceLocation resolveIcon() {
        if (kind == Kind.SPELL) {
            ModSpells.SpellDef spell = ModSpells.get(techniqueId);
            return spell == null ? TechniqueIcons.UNKNOWN_ICON : TechniqueIcons.spell(spell);
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(techniqueId);
        return method == null ? TechniqueIcons.UNKNOWN_ICON : TechniqueIcons.method(method);
    }

    /**
     * Static so the constructor can pass the result to super; unknown ids give a translated
     * unknown-spell or unknown-method title.
     */
    private static Component resolveName(Kind kind, String techniqueId) {
        if (kind == Kind.SPELL) {
            ModSpells.SpellDef spell = ModSpells.get(techniqueId);
            return spell == null ? Component.translatable("screen.immortal_cultivation_mod.unknown_spell") : spell.name();
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(techniqueId);
        return method == null ? Component.translatable("screen.immortal_cultivation_mod.unknown_method") : Component.translatable(method.nameKey());
    }

    /**
     * Copies the component before restyling, so the caller's component keeps its own font.
     */
    private static Component withPoemFont(Component component) {
        return component.copy().withStyle(style -> style.withFont(POEM_FONT));
    }

    /**
     * Four spell ids carry fixed cost texts, one of them translated; all others show their qiCost
     * followed by " qi", which poemMetadataValue later rewrites for the poem layout.
     */
    private static String spellCost(ModSpells.SpellDef spell) {
        if ("weiya".equals(spell.id())) {
            return Component.translatable("spell.immortal_cultivation_mod.weiya.qi_cost").getString();
        }
        if ("zibao".equals(spell.id())) {
            return "all age";
        }
        if ("lianshen_shu".equals(spell.id())) {
            return "75% max qi";
        }
        if ("suokong_shu".equals(spell.id())) {
            return "100 / 700 / 2000 qi";
        }
        return spell.qiCost() + " qi";
    }

    /**
     * Draws text unscaled and centered at centerX when it fits; otherwise it scales it about that
     * center, never below 0.45. For example, text 400 wide in a 200 limit gets 0.5, while text
     * 1000 wide is held at 0.45 and drawn 450 wide, past maxWidth.
     */
    private void drawCenteredFitted(GuiGraphics graphics, Component text, int centerX, int y, int maxWidth, int color) {
        int textWidth = font.width(text);
        if (textWidth <= maxWidth) {
            graphics.drawString(font, text, centerX - textWidth / 2, y, color, false);
            return;
        }

        float scale = Math.max(0.45F, (float) maxWidth / Math.max(1, textWidth));
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, -textWidth / 2, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Fits a 5:4 panel into the window less 8 pixels per side, capped at 720 wide; the bounds
     * never drop below 320 by 256, so on a tiny window the panel can exceed it. When the height
     * derived from the width is too tall, height wins: an 854 by 480 window gives 720 then 576,
     * which is over 464, so the panel becomes 464 high and 580 wide.
     */
    private int panelWidth() {
        int maxWidth = Math.max(320, width - 16);
        int maxHeight = Math.max(256, height - 16);
        int panelWidth = Math.min(DESIGN_WIDTH, maxWidth);
        int panelHeight = Math.round(panelWidth * 0.8F);
        if (panelHeight > maxHeight) {
            panelHeight = maxHeight;
            panelWidth = Math.round(panelHeight * 1.25F);
        }
        return panelWidth;
    }

    /**
     * Recomputed from the width so both stay in the 5:4 ratio, up to rounding.
     */
    private int panelHeight() {
        return Math.round(panelWidth() * 0.8F);
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    /**
     * Scales a design-pixel length to the current panel width, never below 1; sx(150) on a
     * 580-wide panel is round(120.8) = 121.
     */
    private int sx(int value) {
        return Math.max(1, Math.round(value * (panelWidth() / (float) DESIGN_WIDTH)));
    }

    /**
     * Same as sx but against the 576 design height; sy(28) on a 464-high panel is 23.
     */
    private int sy(int value) {
        return Math.max(1, Math.round(value * (panelHeight() / (float) DESIGN_HEIGHT)));
    }

    /**
     * setScreen with the parent reopens it; a null parent returns to the game.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Left empty so no default backdrop is drawn; render fills its own overlay.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Keeps a single-player game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * key is the untranslated label key, used by poemMetadataValue and by the proficiency column
     * split.
     */
    private record Metadata(String key, Component label, Component value, int color) {
    }

    /**
     * One vertical metadata column's text and the color it is drawn in.
     */
    private record PoemMetadataColumn(String text, int color) {
    }
}
