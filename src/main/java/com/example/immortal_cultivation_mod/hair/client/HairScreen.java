/*
 * Client-side container screen for editing a hair draft: a style index, an RGB colour, a helmet
 * display mode and a save-colour flag, sent to the server as a HairPayload when apply is pressed.
 * The whole panel is laid out in a virtual space shrunk by uiScale, so render and every mouse
 * handler divide incoming coordinates by it. Three tabs show style cards, colour editing (presets,
 * HSV sliders, hex and RGB fields, menu palettes) or an 8x8 skin face used as an eyedropper.
 * widgets() rebuilds all controls whenever a tab or toggle changes, and setColor is the one path
 * that changes the colour and pushes it into the fields and sliders. Skin searches finish
 * asynchronously and are matched against the request counter so stale results are dropped.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.hair.HairData;
import com.example.immortal_cultivation_mod.hair.HairMenu;
import com.example.immortal_cultivation_mod.hair.HairPayload;
import com.example.immortal_cultivation_mod.hair.HairStyle;
import com.example.immortal_cultivation_mod.hair.SkinPixels;
import com.example.immortal_cultivation_mod.screen.CultivationGuiButton;
import com.example.immortal_cultivation_mod.screen.CultivationGuiTextures;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HairScreen extends AbstractContainerScreen<HairMenu> {
    private static final int INK = 0xFF293A32, MUTED = 0xFF596052, EDGE = 0xFF9A8E75, GOLD = 0xFF997337;
    /**
     * Ten opaque RGB values with no alpha byte, paired by index with PRESET_NAMES; swatches sit 25
     * px apart, so both the tooltip and the click handler find an entry with (x - leftPos - 202) /
     * 25.
     */
    private static final int[] PRESETS = {
            0x161820, 0x2A1812, 0x573824, 0x96704C,
            0xDBC18A, 0xF1EEE4, 0x8C9096, 0xAF452D,
            0x6F2028, 0x152431};
    private static final String[] PRESET_NAMES = {
            "black", "dark_brown", "brown", "light_brown",
            "blonde", "white", "gray", "red",
            "dark_red", "blue_black"};
    /**
     * style -1 means no style; helmet cycles 0..2 and indexes the helmet labels; tab is 0..2; page
     * is 0 or 1; hovered is -1 when no card is under the mouse; face indexes the five face
     * buttons; zoom is the on-screen size of one skin pixel, kept between 8 and 20.
     */
    private int style, color, helmet, tab, page, hovered = -1, face, zoom = 16;
    /**
     * selected is the RGB of the picked skin pixel, or -1 for none or a transparent pixel; request
     * is bumped to invalidate any skin search still in flight.
     */
    private int selected = -1, selectedX = -1, selectedY = -1, request;
    /**
     * hue, saturation and value are 0..1 and mirror color; yaw and pitch are preview rotations in
     * degrees; previewZoom stays between 0.6 and 1.4.
     */
    private float hue, saturation, value, yaw = -18, pitch = 6, previewZoom = 1;
    private double uiScale = 1;
    /**
     * syncing is true only while setColor writes into the fields, so their responders ignore those
     * programmatic changes.
     */
    private boolean syncing, dragging, overlay, eyedropper = true, saveColor;
    private SkinPixels skin;
    private Component skinStatus = tr("skin.prompt");
    private String username = "";
    private EditBox hex, red, green, blue, name;
    private ColorSlider hueSlider, saturationSlider, valueSlider;
    /**
     * Edit boxes in creation order; this order drives Tab focus cycling, and renderBg draws a
     * frame around each one.
     */
    private final List<EditBox> fields = new ArrayList<>();

    public HairScreen(HairMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 620;
        imageHeight = 348;
        var current = HairData.equipped(inventory.player, "hair");
        // A negative stored style is raised to 0 here, so the screen opens with the first style
        // rather than no style.
        style = Math.max(0, HairData.style(current));
        color = HairData.color(current);
        helmet = HairData.helmet(current);
        // Sliders are built later from hue, saturation and value, so these must match the loaded
        // colour before the first widgets() call.
        setHsv();
    }

    private void setHsv() {
        // Example: color 0xAF452D splits into red 175, green 69 and blue 45 before conversion to
        // HSB, all in the 0..1 range.
        var hsv = Color.RGBtoHSB(color >> 16 & 255, color >> 8 & 255, color & 255, null);
        hue = hsv[0];
        saturation = hsv[1];
        value = hsv[2];
    }

    @Override
    protected void init() {
        // The scale only ever shrinks the panel, never enlarges it: a 480x360 scaled window gives
        // min(0.75, 0.973) = 0.75.
        uiScale = Math.min(1, Math.min(
                minecraft.getWindow().getGuiScaledWidth() / 640.0,
                minecraft.getWindow().getGuiScaledHeight() / 370.0));
        // width and height become the virtual size, 480 / 0.75 = 640 in the example, and must be
        // set before super.init, which centres leftPos and topPos from them.
        width = (int) (minecraft.getWindow().getGuiScaledWidth() / uiScale);
        height = (int) (minecraft.getWindow().getGuiScaledHeight() / uiScale);
        super.init();
        widgets();
    }

    /**
     * Each tab owns different controls, so switching tabs must rebuild the widget list.
     */
    public void selectTab(int tab) {
        this.tab = tab;
        widgets();
    }

    public void selectStyle(int style) {
        this.style = style;
    }

    /**
     * Goes through setColor so the HSV values and any open fields and sliders follow the new
     * colour.
     */
    public void setDraftColor(int rgb) {
        setColor(rgb, false, null);
    }

    public int draftColor() {
        return color;
    }

    public void loadOwnSkin() {
        // Bumping request makes any pending search result be ignored, so it cannot replace the
        // skin loaded here.
        request++;
        try {
            skin = SkinReference.own();
            skinStatus = tr("skin.own");
            // Old pixel coordinates belong to the previous skin, so the selection is cleared; on
            // failure the current skin is kept and only the status text changes.
            selectedX = selectedY = selected = -1;
        } catch (Exception exception) {
            skinStatus = SkinReference.errorMessage(exception);
        }
        widgets();
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("hair.ui." + key, args);
    }

    private CultivationGuiButton button(String key, int x, int y, int w, Runnable action) {
        // Positions are relative to the panel origin; "+" and "-" are shown literally and every
        // other key is looked up under "hair.ui.".
        Component label = key.equals("+") || key.equals("-") ? Component.literal(key) : tr(key);
        return addRenderableWidget(new CultivationGuiButton(leftPos + x, topPos + y, w, 20, label, action));
    }

    private void widgets() {
        // References to the old fields and sliders are nulled so setColor cannot write into
        // detached widgets from a previous tab; setColor skips null ones.
        clearWidgets();
        fields.clear();
        name = blue = green = red = hex = null;
        valueSlider = saturationSlider = hueSlider = null;
        var tabs = new String[]{"styles", "color", "skin"};
        for (int i = 0; i < tabs.length; i++) {
            int index = i;
            // The button of the current tab is disabled, which doubles as the selected-tab marker.
            button(tabs[i], 200 + i * 132, 42, 129, () -> selectTab(index)).active = i != tab;
        }
        button("-", 126, 66, 24, () -> previewZoom = Math.max(.6f, previewZoom - .1f));
        button("+", 153, 66, 24, () -> previewZoom = Math.min(1.4f, previewZoom + .1f));
        button("front", 14, 286, 51, () -> yaw = pitch = 0);
        button("side", 69, 286, 51, () -> {
            yaw = 90;
            pitch = 0;
        });
        button("back", 124, 286, 51, () -> {
            yaw = 180;
            pitch = 0;
        });
        // Style -1 is kept as the draft, and the preview name then reads no_style.
        button("remove", 14, 318, 105, () -> style = -1);
        button("cancel", 500, 318, 106, this::onClose);
        // Sends the current draft only; the screen stays open afterwards.
        button("apply", 386, 318, 106, () -> PacketDistributor.sendToServer(new HairPayload(
                menu.containerId, style, color, helmet, saveColor)));
        var modes = new String[]{"helmet.full", "helmet.compact", "helmet.hide"};
        // On the skin tab the helmet button is narrowed and moved right, leaving room for the skin
        // tools; each press cycles 0 to 1 to 2 to 0 and rebuilds so the label follows.
        button(modes[helmet], tab == 2 ? 402 : 200, 286, tab == 2 ? 193 : 292,
                () -> {
                    helmet = (helmet + 1) % 3;
                    widgets();
                });
        // Style cards come in exactly two pages of ten, so page is only ever set to 0 or 1.
        if (tab == 0) {
            button("previous", 202, 257, 88, () -> {
                page = 0;
                widgets();
            }).active = page > 0;
            button("next", 506, 257, 88, () -> {
                page = 1;
                widgets();
            }).active = page < 1;
        }
        if (tab == 1) colorWidgets();
        if (tab == 2) skinWidgets();
    }

    private EditBox field(int x, int y, int w, String initial, int limit) {
        // Text is inset by 4 px inside the field box; the box itself is not bordered here and is
        // drawn by renderBg, 18 px tall.
        var f = new EditBox(font, leftPos + x + 4, topPos + y + 4, w - 8, 10, Component.empty());
        f.setBordered(false);
        f.setTextColor(INK);
        f.setTextColorUneditable(MUTED);
        f.setTextShadow(false);
        f.setMaxLength(limit);
        f.setValue(initial);
        fields.add(f);
        addRenderableWidget(f);
        return f;
    }

    private void colorWidgets() {
        hueSlider = addRenderableWidget(new ColorSlider(0, 200, 132, 234, hue));
        saturationSlider = addRenderableWidget(new ColorSlider(1, 200, 156, 234, saturation));
        valueSlider = addRenderableWidget(new ColorSlider(2, 200, 180, 234, value));
        hex = field(451, 132, 143, "#%06X".formatted(color), 7);
        // Only a complete six-digit value with an optional leading # is applied, so partial typing
        // changes nothing; passing hex as the source keeps setColor from rewriting the text being
        // typed.
        hex.setResponder(s -> {
            if (!syncing && s.matches("#?[0-9a-fA-F]{6}"))
                setColor(Integer.parseInt(s.replace("#", ""), 16), false, hex);
        });
        red = field(451, 180, 43, Integer.toString(color >> 16 & 255), 3);
        green = field(501, 180, 43, Integer.toString(color >> 8 & 255), 3);
        blue = field(551, 180, 43, Integer.toString(color & 255), 3);
        // Each channel field reparses all three; an empty or non-numeric one throws and is
        // ignored, and a value such as 300 fails the range check, so the colour only changes once
        // all three are valid.
        for (var f : List.of(red, green, blue))
            f.setResponder(s -> {
                if (syncing) return;
                try {
                    int r = Integer.parseInt(red.getValue()), g = Integer.parseInt(green.getValue());
                    int b = Integer.parseInt(blue.getValue());
                    if (r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0 && b <= 255)
                        setColor(r << 16 | g << 8 | b, false, f);
                } catch (NumberFormatException ignored) {
                }
            });
        button(saveColor ? "save_color.yes" : "save_color.no", 451, 245, 143,
                () -> {
                    saveColor = !saveColor;
                    widgets();
                });
    }

    private void setColor(int rgb, boolean fromHsv, EditBox source) {
        // Masking drops any alpha or higher bits so color always holds 24-bit RGB.
        color = rgb & 0xFFFFFF;
        // Slider changes keep their own HSV; reconverting from RGB would reset hue to 0 whenever
        // saturation or brightness reaches 0, making the hue slider jump.
        if (!fromHsv) setHsv();
        // setValue fires the responders, and without this flag each would call setColor again.
        syncing = true;
        if (hex != null && hex != source) hex.setValue("#%06X".formatted(color));
        if (red != null && red != source) red.setValue(Integer.toString(color >> 16 & 255));
        if (green != null && green != source) green.setValue(Integer.toString(color >> 8 & 255));
        if (blue != null && blue != source) blue.setValue(Integer.toString(color & 255));
        // All three sliders are created together, so checking one is enough.
        if (hueSlider != null) {
            hueSlider.sync(hue);
            saturationSlider.sync(saturation);
            valueSlider.sync(value);
        }
        syncing = false;
    }

    /**
     * Slider bound to one HSV channel: 0 hue, 1 saturation, 2 brightness; its value is the 0..1
     * slider position.
     */
    private final class ColorSlider extends AbstractSliderButton {
        private final int channel;

        ColorSlider(int channel, int x, int y, int w, double value) {
            super(leftPos + x, topPos + y, w, 18, Component.empty(), value);
            this.channel = channel;
            updateMessage();
        }

        /**
         * Sets the position without calling applyValue, so syncing from setColor does not loop
         * back into it.
         */
        void sync(double v) {
            value = v;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Hue is labelled in degrees and the others in percent: a hue position of 0.5 shows
            // 180, a saturation of 0.5 shows 50.
            setMessage(tr(new String[]{"hue", "saturation", "brightness"}[channel],
                    Math.round(value * (channel == 0 ? 360 : 100))));
        }

        @Override
        protected void applyValue() {
            // The outer field must be qualified because the slider's own value field shadows it.
            if (channel == 0) hue = (float) value;
            else if (channel == 1) saturation = (float) value;
            else HairScreen.this.value = (float) value;
            setColor(Mth.hsvToRgb(hue, saturation, HairScreen.this.value), true, null);
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            CultivationGuiTextures.drawButton(g, getX(), getY(), width, height, active, isHoveredOrFocused());
            // The 8 px thumb travels over width - 16 px starting 4 px in: with width 234 and value
            // 0.5 it starts at x + 4 + 109 = x + 113.
            int thumb = getX() + 4 + (int) Math.round(value * (width - 16));
            CultivationGuiTextures.drawInnerBox(g, thumb, getY() + 2, 8, height - 4);
            g.renderOutline(thumb, getY() + 2, 8, height - 4, isHoveredOrFocused() ? GOLD : EDGE);
            CultivationGuiTextures.drawButtonText(g, getMessage(), getX(), getY(), width, height, active);
        }
    }

    private void skinWidgets() {
        name = field(200, 88, 204, username, 16);
        // The responder copies every edit into username, so the typed name survives widget
        // rebuilds.
        name.setResponder(s -> username = s);
        button("search", 411, 87, 83, this::search);
        button("own_skin", 501, 87, 94, this::loadOwnSkin);
        var faces = new String[]{"front", "back", "left", "right", "top"};
        for (int i = 0; i < 5; i++) {
            int f = i;
            // Switching face clears the outline, since its coordinates referred to the other face;
            // the picked colour is kept.
            button(faces[i], 200 + i * 49, 114, 47, () -> {
                face = f;
                selectedX = selectedY = -1;
            });
        }
        button(overlay ? "layer.outer" : "layer.base", 451, 114, 144,
                () -> {
                    overlay = !overlay;
                    selectedX = selectedY = -1;
                    widgets();
                });
        // Steps of 2 between 8 and 20 px per skin pixel, so the 8x8 grid spans 64 to 160 px.
        button("zoom_out", 402, 152, 91, () -> zoom = Math.max(8, zoom - 2));
        button("zoom_in", 501, 152, 94, () -> zoom = Math.min(20, zoom + 2));
        button(eyedropper ? "eyedropper.on" : "eyedropper.off", 402, 178, 193,
                () -> {
                    eyedropper = !eyedropper;
                    widgets();
                });
        // Only usable after a non-transparent pixel has been picked.
        button("use_color", 402, 245, 193, () -> {
            if (selected >= 0) setColor(selected, false, null);
        }).active = selected >= 0;
    }

    private void search() {
        // The search is tagged with a fresh request number and the trimmed name, which becomes the
        // status on success.
        int active = ++request;
        String searchedName = username.trim();
        skinStatus = tr("skin.searching");
        SkinReference.search(searchedName).whenComplete((pixels, error) ->
                minecraft.execute(() -> {
                    if (minecraft.screen != this || active != request) return;
                    if (error != null) {
                        skinStatus = SkinReference.errorMessage(error);
                    } else {
                        skin = pixels;
                        skinStatus = Component.literal(searchedName);
                        selectedX = selectedY = selected = -1;
                    }
                    widgets();
                }));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // Mouse position is converted to virtual coordinates before hover tests and super.render,
        // which draws inside the scaled pose.
        int x = (int) (mx / uiScale), y = (int) (my / uiScale);
        hovered = tab == 0 ? cardAt(x, y) : -1;
        g.pose().pushPose();
        g.pose().scale((float) uiScale, (float) uiScale, 1);
        super.render(g, x, y, partial);
        if (tab == 1) {
            // The x bound is checked separately because integer division truncates toward zero, so
            // x from leftPos + 178 to 201 would also give swatch 0; x = leftPos + 260 gives 58 /
            // 25 = 2, the brown preset.
            int swatch = (x - leftPos - 202) / 25;
            if (y >= topPos + 94 && y < topPos + 114 && x >= leftPos + 202 && swatch >= 0 && swatch < 10)
                g.renderTooltip(font, tr("preset." + PRESET_NAMES[swatch]), x, y);
        }
        g.pose().popPose();
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; renderBg draws its own
     * centred title.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int x, int y) {
    }

    /**
     * Draws only renderBg, whose translucent full-screen fill provides the dimming behind the
     * panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float partial) {
        renderBg(g, partial, x, y);
    }

    private void text(GuiGraphics g, String s, int x, int y, int color) {
        g.drawString(font, s, leftPos + x, topPos + y, color, false);
    }

    private void text(GuiGraphics g, Component s, int x, int y, int color) {
        g.drawString(font, s, leftPos + x, topPos + y, color, false);
    }

    /**
     * Unlike text(), x and y here are absolute screen positions; each split line moves down one
     * font line height.
     */
    private void wrapped(GuiGraphics g, Component text, int x, int y, int width, int color) {
        for (var line : font.split(text, width)) {
            g.drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /**
     * Draws a 1 px border inside the w by h rectangle.
     */
    private void outline(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.fill(x, y, x + w, y + 1, c);
        g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y, x + 1, y + h, c);
        g.fill(x + w - 1, y, x + w, y + h, c);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mx, int my) {
        g.fill(0, 0, width, height, 0xA0101716);
        CultivationGuiTextures.drawLandscape(g, leftPos, topPos, imageWidth, imageHeight);
        CultivationGuiTextures.drawInnerBox(g, leftPos + 10, topPos + 39, 177, 271);
        CultivationGuiTextures.drawInnerBox(g, leftPos + 194, topPos + 68, 413,
                tab == 2 ? 242 : 212);
        var title = Component.translatable("hair.table");
        g.drawString(font, title, leftPos + (imageWidth - font.width(title)) / 2, topPos + 14, INK, false);
        text(g, tr("preview_hint"), 15, 47, MUTED);
        // The alpha byte is forced to opaque because color holds RGB only.
        g.fill(leftPos + 16, topPos + 68, leftPos + 28, topPos + 80, 0xFF000000 | color);
        text(g, "#%06X".formatted(color), 34, 71, INK);
        preview(g, partial);
        // A hovered card is previewed in name and model before it is clicked.
        int shown = hovered >= 0 ? hovered : style;
        var name = shown < 0 ? tr("no_style")
                : Component.translatable(HairStyle.values()[shown].translation());
        wrapped(g, name, leftPos + 16, topPos + 261, 159, INK);
        if (tab == 0) styles(g, mx, my);
        if (tab == 1) colors(g);
        if (tab == 2) pixels(g);
        for (var field : fields)
            CultivationGuiTextures.drawInnerBox(g, field.getX() - 4, field.getY() - 4, field.getWidth() + 8, 18);
    }

    private void preview(GuiGraphics g, float partial) {
        // Flushing first keeps earlier batched drawing from being clipped by the scissor set next.
        g.flush();
        // Scissor coordinates are not affected by the scaled pose, so the preview box is
        // multiplied by uiScale here.
        g.enableScissor((int) ((leftPos + 12) * uiScale), (int) ((topPos + 90) * uiScale),
                (int) ((leftPos + 185) * uiScale), (int) ((topPos + 256) * uiScale));
        var pose = g.pose();
        pose.pushPose();
        pose.translate(leftPos + 97, topPos + 180, 160);
        float scale = 96 * previewZoom;
        pose.scale(scale, scale, -scale);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        Lighting.setupForEntityInInventory();
        // 0xF000F0 is Minecraft's packed full-bright light value, so the model is lit the same
        // regardless of world lighting.
        HairGeometry.head(pose, g.bufferSource(), SkinReference.ownTexture(), 0xF000F0);
        HairGeometry.render(pose, g.bufferSource(), 0xF000F0,
                hovered >= 0 ? hovered : style, color, -1, helmet,
                false, minecraft.player.tickCount + partial, .08f, pitch);
        // The head must be drawn before the scissor is removed, and the lighting reset afterwards
        // lets the style card items render with normal item lighting.
        g.flush();
        pose.popPose();
        g.disableScissor();
        Lighting.setupFor3DItems();
    }

    /**
     * Cards form a 5x2 grid with a 79 px column and 85 px row pitch, cards 76 by 81, matching
     * cardAt; index reaches page * 10 + 9, so HairStyle needs at least 20 constants.
     */
    private void styles(GuiGraphics g, int mx, int my) {
        for (int k = 0; k < 10; k++) {
            int index = page * 10 + k;
            int x = leftPos + 201 + k % 5 * 79;
            int y = topPos + 80 + k / 5 * 85;
            CultivationGuiTextures.drawInnerBox(g, x, y, 76, 81);
            if (style == index) g.fill(x + 2, y + 2, x + 74, y + 79, 0x44D5A63A);
            else if (hovered == index) g.fill(x + 2, y + 2, x + 74, y + 79, 0x224D998B);
            outline(g, x, y, 76, 81, style == index ? GOLD : hovered == index ? 0xFF4D998B : EDGE);
            g.pose().pushPose();
            g.pose().translate(x + 22, y + 5, 0);
            g.pose().scale(2, 2, 1);
            g.renderItem(HairData.create(index, color, helmet), 0, 0);
            g.pose().popPose();
            wrapped(g, Component.translatable(HairStyle.values()[index].translation()),
                    x + 5, y + 42, 67, INK);
        }
        // Page is shown one-based out of two.
        text(g, tr("page", page + 1, 2), 355, 263, INK);
    }

    /**
     * Swatches are 20x18 at a 25 px pitch; a swatch equal to the current colour gets the gold
     * outline.
     */
    private void swatches(GuiGraphics g, int[] colors, int y) {
        for (int i = 0; i < colors.length; i++) {
            int x = leftPos + 202 + i * 25;
            g.fill(x, topPos + y, x + 20, topPos + y + 18, 0xFF000000 | colors[i]);
            outline(g, x, topPos + y, 20, 18, colors[i] == color ? GOLD : EDGE);
        }
    }

    private void colors(GuiGraphics g) {
        text(g, tr("presets"), 201, 78, MUTED);
        swatches(g, PRESETS, 94);
        text(g, tr("hex"), 451, 120, MUTED);
        text(g, tr("red_channel"), 451, 166, MUTED);
        text(g, tr("green_channel"), 501, 166, MUTED);
        text(g, tr("blue_channel"), 551, 166, MUTED);
        text(g, tr("recent"), 201, 208, MUTED);
        // The recent row at y 220 and the saved row at y 257 must match the click bands in
        // mouseClicked.
        swatches(g, menu.colors(false), 220);
        text(g, tr("saved"), 201, 244, MUTED);
        swatches(g, menu.colors(true), 257);
    }

    private void pixels(GuiGraphics g) {
        text(g, tr("username"), 201, 75, MUTED);
        if (skin != null) {
            int x = leftPos + 210, y = topPos + 141;
            for (int py = 0; py < 8; py++)
                for (int px = 0; px < 8; px++) {
                    int sample = skin.head(face, overlay, px, py);
                    // A pixel with alpha 0 is drawn as a two-tone checkerboard chosen by (px + py)
                    // % 2.
                    int c = sample >>> 24 == 0 ? (px + py) % 2 == 0 ? 0xFF657277 : 0xFF435058 : sample;
                    g.fill(x + px * zoom, y + py * zoom, x + (px + 1) * zoom, y + (py + 1) * zoom, c);
                }
            if (selectedX >= 0)
                outline(g, x + selectedX * zoom, y + selectedY * zoom, zoom, zoom, GOLD);
            outline(g, x - 1, y - 1, zoom * 8 + 2, zoom * 8 + 2, EDGE);
        } else wrapped(g, skinStatus, leftPos + 210, topPos + 154, 170, MUTED);
        if (selected >= 0) {
            text(g, tr("selected_hex", "#%06X".formatted(selected)), 402, 207, INK);
            text(g, tr("selected_rgb", selected >> 16 & 255, selected >> 8 & 255, selected & 255), 402, 224, MUTED);
        } else
            text(g, tr("pick_hint"), 402, 215, MUTED);
        // The status is cut to 193 px so it fits beside the helmet button.
        text(g, font.plainSubstrByWidth(skinStatus.getString(), 193), 402, 271, MUTED);
    }

    /**
     * Example: rx 170 gives column 2 with 170 % 79 = 12, and ry 90 gives row 1 with 5, so the
     * result is page * 10 + 7; rx 77 lands in the 3 px gap and gives -1.
     */
    private int cardAt(double x, double y) {
        double rx = x - leftPos - 201, ry = y - topPos - 80;
        if (rx < 0 || rx >= 395 || ry < 0 || ry >= 170) return -1;
        int col = (int) rx / 79, row = (int) ry / 85;
        if (rx % 79 >= 76 || ry % 85 >= 81) return -1;
        return page * 10 + row * 5 + col;
    }

    private boolean inPreview(double x, double y) {
        return x >= leftPos + 12 && x < leftPos + 185 && y >= topPos + 90 && y < topPos + 256;
    }

    @Override
    public boolean mouseClicked(double rawX, double rawY, int button) {
        // Raw mouse positions are in real GUI units and are converted once, so every hit test
        // below uses virtual coordinates.
        double x = rawX / uiScale, y = rawY / uiScale;
        // The preview drag check comes first, so a click in the preview never falls through to tab
        // controls.
        if (button == 0 && inPreview(x, y)) {
            dragging = true;
            return true;
        }
        if (button == 0 && tab == 0) {
            int index = cardAt(x, y);
            if (index >= 0) {
                style = index;
                return true;
            }
        }
        if (button == 0 && tab == 1) {
            int index = (int) (x - leftPos - 202) / 25;
            if (x >= leftPos + 202 && index >= 0) {
                int[] palette = y >= topPos + 94 && y < topPos + 114 ? PRESETS
                        : y >= topPos + 220 && y < topPos + 238 ? menu.colors(false)
                        : y >= topPos + 257 && y < topPos + 275 ? menu.colors(true) : new int[0];
                if (index < palette.length && (x - leftPos - 202) % 25 < 20) {
                    setColor(palette[index], false, null);
                    return true;
                }
            }
        }
        if (button == 0 && tab == 2 && skin != null && eyedropper) {
            // Math.floor keeps positions left of or above the grid negative: with zoom 16, x =
            // leftPos + 205 gives -0.3125, floored to -1 and rejected, where an int cast would
            // give 0.
            int px = (int) Math.floor((x - leftPos - 210) / (double) zoom);
            int py = (int) Math.floor((y - topPos - 141) / (double) zoom);
            if (px >= 0 && px < 8 && py >= 0 && py < 8) {
                int sample = skin.head(face, overlay, px, py);
                selectedX = px;
                selectedY = py;
                // A transparent pixel still shows the outline but leaves selected at -1 and the
                // colour unchanged.
                selected = sample >>> 24 == 0 ? -1 : sample & 0xFFFFFF;
                if (selected >= 0) setColor(selected, false, null);
                widgets();
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (dragging) {
            // Drag deltas are scaled into virtual units; yaw turns 0.8 degrees per unit with no
            // bound, while pitch turns 0.6 degrees per unit and is clamped to plus or minus 55.
            yaw = (float) (yaw + dx / uiScale * .8);
            pitch = Mth.clamp(pitch + (float) (dy / uiScale * .6), -55, 55);
            return true;
        }
        return super.mouseDragged(x / uiScale, y / uiScale, button, dx / uiScale, dy / uiScale);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Any release ends a drag, even outside the preview.
        dragging = false;
        return super.mouseReleased(x / uiScale, y / uiScale, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (inPreview(x / uiScale, y / uiScale)) {
            // Each scroll step changes zoom by 0.08 within 0.6 to 1.4, the same limits as the
            // minus and plus buttons.
            previewZoom = Mth.clamp(previewZoom + (float) vertical * .08f, .6f, 1.4f);
            return true;
        }
        return super.mouseScrolled(x / uiScale, y / uiScale, horizontal, vertical);
    }

    private EditBox focusedField() {
        // Only this screen's own edit boxes count, and only while they actually hold focus.
        return getFocused() instanceof EditBox field && fields.contains(field) && field.isFocused() ? field : null;
    }

    public boolean isEditingText() {
        return focusedField() != null;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        var field = focusedField();
        // Key codes are GLFW: 256 Escape is let through so the screen can still close, 258 Tab
        // cycles fields, 257 and 335 are Enter keys; every other key is consumed so screen hotkeys
        // do not act while typing.
        if (field != null && key != 256) {
            if (key == 258) {
                // Shift-Tab from the first of the four colour fields gives floorMod(-1, 4) = 3,
                // the blue field.
                int next = Math.floorMod(fields.indexOf(field) + (hasShiftDown() ? -1 : 1), fields.size());
                field.setFocused(false);
                setFocused(fields.get(next));
                fields.get(next).setFocused(true);
                return true;
            }
            if (field == name && (key == 257 || key == 335)) {
                search();
                return true;
            }
            field.keyPressed(key, scan, modifiers);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        var field = focusedField();
        if (field == null) return super.charTyped(character, modifiers);
        field.charTyped(character, modifiers);
        return true;
    }

    @Override
    public boolean keyReleased(int key, int scan, int modifiers) {
        // Releases are also swallowed while a field has focus, matching keyPressed.
        return focusedField() != null || super.keyReleased(key, scan, modifiers);
    }

    @Override
    public void removed() {
        // Invalidates any search still in flight so its callback does nothing once the screen is
        // gone.
        request++;
        super.removed();
    }
}
