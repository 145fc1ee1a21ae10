/*
 * Runs a client-side hex-tile rotation puzzle for a Jindan breakthrough and reports its outcome to
 * the server. The screen seeds a JindanMeridianPuzzle once. Clicks then rotate tiles, while tick()
 * raises a core pressure value from the puzzle's leak count. Solving the puzzle moves the screen
 * to SUCCESS, and reaching 100 pressure moves it to FAILURE. Both end states are final: particles
 * play for RESULT_DISPLAY_TICKS, then one payload carrying a quality scale (or -1 on failure) is
 * sent and the screen closes itself, since Escape and onClose do nothing.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class JindanBreakthroughScreen extends Screen {
    private static final String KEY_PREFIX = "screen.immortal_cultivation_mod.jindan_nexus.";
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "immortal_cultivation_mod",
            "textures/gui/breakthrough.png"
    );

    /**
     * Pixel size of the source image; render() scales the whole image down into the WINDOW_W by
     * WINDOW_H window.
     */
    private static final int TEXTURE_W = 1404;
    private static final int TEXTURE_H = 1120;
    private static final int WINDOW_W = 430;
    private static final int WINDOW_H = 343;
    /**
     * Board centre offset inside the window; a tile at q=0, r=0 lands exactly here, and the core
     * particles and both result overlays are centred on it too.
     */
    private static final int BOARD_CENTER_X = 215;
    private static final int BOARD_CENTER_Y = 169;
    /**
     * Distance from a tile centre to each hex vertex; tileAt, tileCenterX/Y and the drawing
     * helpers all use it, so changing it rescales layout and hit testing together.
     */
    private static final float HEX_RADIUS = 13.0F;
    /**
     * While ACTIVE, the puzzle's leaks add pressure once every 24 ticks in tick().
     */
    private static final int PRESSURE_INTERVAL_TICKS = 24;
    /**
     * Ticks an end state stays on screen before the result is sent; at 20 ticks per second this is
     * four seconds.
     */
    private static final int RESULT_DISPLAY_TICKS = 80;

    /**
     * Colours are ARGB ints with alpha in the high byte.
     */
    private static final int CHARCOAL = 0xE6191714;
    private static final int CHARCOAL_SOFT = 0xC9211D18;
    private static final int GOLD_DARK = 0xFF80642D;
    private static final int GOLD = 0xFFE0B84F;
    private static final int GOLD_BRIGHT = 0xFFFFE29A;
    private static final int IVORY = 0xFFFFF3D1;
    private static final int MUTED = 0xFFBAAD90;
    private static final int LEAK_RED = 0xFF8E3029;
    private static final int LEAK_GLOW = 0x708E3029;

    /**
     * Kept apart from the puzzle seed, so particle randomness never changes the board.
     */
    private final Random visualRandom = new Random();
    /**
     * Live particles, oldest first; spawnCoreParticle trims the list from the front to 280
     * entries.
     */
    private final List<ScreenParticle> particles = new ArrayList<>();
    /**
     * Passed unchanged to every puzzle this screen builds.
     */
    private final boolean assisted;

    private JindanMeridianPuzzle puzzle;
    private FormationState state = FormationState.ACTIVE;
    /**
     * Chosen once per screen in init; together with generation it determines each board.
     */
    private long puzzleSeed;
    /**
     * Number of resets so far; each one shifts the seed passed to the next puzzle.
     */
    private int generation;
    /**
     * Clicks since the current board was built; shown in the HUD and used by qualityScale.
     */
    private int rotationCount;
    /**
     * Ticks since leaks last raised pressure; only counts while ACTIVE.
     */
    private int pressureTicks;
    /**
     * Ticks since entering SUCCESS or FAILURE; stays 0 while ACTIVE because tick() returns before
     * incrementing it.
     */
    private int stateTicks;
    /**
     * Kept in 0..100: every increase is capped at 100, and reaching 100 while ACTIVE fails the
     * formation.
     */
    private float pressure;
    /**
     * Makes the payload go out once even though tick() keeps running until the screen is replaced.
     */
    private boolean resultSent;
    /**
     * -1 when the mouse is over no tile; drawFormation recomputes it every frame and render reads
     * it for the tooltip.
     */
    private int hoveredTile = -1;

    private FormationButton resetButton;
    private FormationButton debugSkipButton;

    /**
     * The assisted flag selects the puzzle variant for every board this screen builds, including
     * boards after resets.
     */
    public JindanBreakthroughScreen(boolean assisted) {
        super(Component.translatable("screen.immortal_cultivation_mod.jindan_breakthrough"));
        this.assisted = assisted;
    }

    @Override
    protected void init() {
        // init can run more than once on one screen, for example on a window resize. XOR of the
        // UUID halves folds the player into one 64-bit value, or 0 with no player.
        long playerSeed = minecraft != null && minecraft.player != null
                ? minecraft.player.getUUID().getMostSignificantBits() ^ minecraft.player.getUUID().getLeastSignificantBits()
                : 0L;
        // This guard keeps the current board and progress across repeated init calls, so only the
        // first call seeds and builds a puzzle.
        if (puzzle == null) {
            puzzleSeed = playerSeed ^ System.nanoTime();
            generation = 0;
            buildPuzzle();
        }

        // Buttons are placed relative to the window corner and recreated on each init, so they
        // follow the recentred window.
        int x = left();
        int y = top();
        boolean showDebugSkip = ClientData.debugEyeEnabled();
        resetButton = addRenderableWidget(new FormationButton(
                x + 323, y + 237, 82, 18,
                Component.translatable(KEY_PREFIX + "reset"),
                this::resetFormation
        ));
        // Cleared first so a button from an earlier init is not toggled when the debug flag is now
        // off.
        debugSkipButton = null;
        if (showDebugSkip) {
            debugSkipButton = addRenderableWidget(new FormationButton(
                    x + 323, y + 260, 82, 18,
                    Component.translatable(KEY_PREFIX + "debug_skip"),
                    this::debugSkipPuzzle
            ));
        }
        // Syncs the enabled flags with the state, since init may run after a result has already
        // been reached.
        refreshButtons();
    }

    /**
     * Generation 0 uses puzzleSeed itself; each later generation adds one more multiple of a fixed
     * constant, so every reset yields a different board from the same base seed. All per-board
     * progress and particles are discarded and the state returns to ACTIVE; callers refresh the
     * buttons afterwards.
     */
    private void buildPuzzle() {
        puzzle = new JindanMeridianPuzzle(puzzleSeed + generation * -7046029254386353131L, assisted);
        state = FormationState.ACTIVE;
        rotationCount = 0;
        pressureTicks = 0;
        stateTicks = 0;
        pressure = 0.0F;
        resultSent = false;
        hoveredTile = -1;
        particles.clear();
    }

    private void resetFormation() {
        // Resets work only while ACTIVE, so a board that has produced a result stays frozen.
        if (state != FormationState.ACTIVE) {
            return;
        }
        // Incremented before building so the new board gets a new seed rather than rebuilding the
        // same one.
        generation++;
        buildPuzzle();
        refreshButtons();
    }

    private void debugSkipPuzzle() {
        // The debug flag is checked again at press time, not only when the button was created.
        if (state != FormationState.ACTIVE || !ClientData.debugEyeEnabled()) {
            return;
        }
        succeedFormation();
    }

    /**
     * Buttons are live only in ACTIVE, so neither reset nor skip can run once a result is pending.
     */
    private void refreshButtons() {
        if (resetButton == null) {
            return;
        }
        boolean active = state == FormationState.ACTIVE;
        resetButton.active = active;
        if (debugSkipButton != null) {
            debugSkipButton.active = active;
        }
    }

    @Override
    public void tick() {
        // Particles move in every state, including during normal play.
        tickParticles();

        if (state == FormationState.ACTIVE) {
            pressureTicks++;
            if (pressureTicks >= PRESSURE_INTERVAL_TICKS) {
                pressureTicks = 0;
                // Example: 10 leaks add min(1.2, 0.10 + 0.08) = 0.18 per interval; the 1.2 cap
                // applies from 138 leaks up, and with no leaks pressure holds steady.
                int leaks = puzzle.leaks();
                if (leaks > 0) {
                    pressure = Math.min(100.0F, pressure + Math.min(1.2F, 0.10F + leaks * 0.008F));
                }
            }
            // Checked on every tick, so pressure that reaches 100 at an interval fails the
            // formation on that same tick.
            if (pressure >= 100.0F) {
                failFormation();
            }
            // The early return keeps stateTicks at 0 during play.
            return;
        }

        stateTicks++;
        // Success emits 3 inward core particles every tick; failure emits 2 outward ones every
        // fifth tick.
        if (state == FormationState.SUCCESS) {
            spawnSuccessParticles();
        } else if (state == FormationState.FAILURE && stateTicks % 5 == 0) {
            spawnFailureParticles();
        }

        // Fires on the 80th tick after the end state; resultSent stops a second send if tick()
        // runs again before the screen is replaced.
        if (stateTicks >= RESULT_DISPLAY_TICKS && !resultSent) {
            sendResultAndClose();
        }
    }

    /**
     * Only a transition out of ACTIVE counts, so a second call is a no-op; the result opens with a
     * burst of 80 inward gold particles.
     */
    private void succeedFormation() {
        if (state != FormationState.ACTIVE) {
            return;
        }
        state = FormationState.SUCCESS;
        stateTicks = 0;
        refreshButtons();
        for (int i = 0; i < 80; i++) {
            spawnCoreParticle(true);
        }
    }

    /**
     * Same guarded transition as success, opening with 45 outward red particles.
     */
    private void failFormation() {
        if (state != FormationState.ACTIVE) {
            return;
        }
        state = FormationState.FAILURE;
        stateTicks = 0;
        refreshButtons();
        for (int i = 0; i < 45; i++) {
            spawnCoreParticle(false);
        }
    }

    /**
     * Success sends qualityScale() and failure sends -1, with the two trailing fields always 0.
     * The screen closes through setScreen(null) because onClose is deliberately empty.
     */
    private void sendResultAndClose() {
        resultSent = true;
        float qualityScale = state == FormationState.SUCCESS ? qualityScale() : -1.0F;
        PacketDistributor.sendToServer(new ModPayloads.ServerboundCompleteJindanChallengePayload(qualityScale, 0, 0));
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Returns a value from 1.0 to 1.75 that rises with pressure and with rotations beyond 30.
     * Example: pressure 50 and 80 rotations give 50/250 + 50/500 = 0.2 + 0.1, so 1.3; the sum is
     * clamped at 0.75.
     */
    private float qualityScale() {
        float pressurePenalty = pressure / 250.0F;
        float rotationPenalty = Math.max(0, rotationCount - 30) / 500.0F;
        return 1.0F + Mth.clamp(pressurePenalty + rotationPenalty, 0.0F, 0.75F);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so pressing reset or skip never also rotates a tile under
        // it.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // Only the left (0) and right (1) buttons act, and only while ACTIVE.
        if (state != FormationState.ACTIVE || (button != 0 && button != 1)) {
            return false;
        }

        int tile = tileAt(mouseX, mouseY);
        // Rejects -1 for no tile and also index 0, the core tile, which can never be rotated.
        if (tile <= 0) {
            return false;
        }

        // A left click turns one step one way and a right click the other; every click also adds
        // 0.20 pressure whatever it does to the board.
        puzzle.rotate(tile, button == 0 ? 1 : -1);
        rotationCount++;
        pressure = Math.min(100.0F, pressure + 0.20F);
        spawnRotationParticles(tile, button == 0 ? 1 : -1);

        // Solved is tested first, so a click that solves the puzzle wins even if it also pushed
        // pressure to 100.
        if (puzzle.isSolved()) {
            succeedFormation();
        } else if (pressure >= 100.0F) {
            failFormation();
        }
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The board is drawn here rather than through renderBackground, which is left empty.
        renderTransparentBackground(graphics);
        int x = left();
        int y = top();
        graphics.blit(TEXTURE, x, y, WINDOW_W, WINDOW_H, 0.0F, 0.0F, TEXTURE_W, TEXTURE_H, TEXTURE_W, TEXTURE_H);

        drawHud(graphics, x, y);
        drawSidePanels(graphics, x, y);
        drawBoardPanel(graphics, x, y);
        // drawFormation also updates hoveredTile, so the tooltip check below uses this frame's
        // mouse position.
        drawFormation(graphics, mouseX, mouseY, partialTick);
        drawParticles(graphics);

        // Widgets are drawn after the particles so the buttons stay on top, and the overlays come
        // after the widgets so they cover them.
        super.render(graphics, mouseX, mouseY, partialTick);

        if (state == FormationState.SUCCESS) {
            drawSuccessOverlay(graphics, x, y, partialTick);
        } else if (state == FormationState.FAILURE) {
            drawFailureOverlay(graphics, x, y);
        } else if (hoveredTile > 0 && puzzle.tiles().get(hoveredTile).linked()) {
            graphics.renderTooltip(font, Component.translatable(KEY_PREFIX + "linked_tooltip"), mouseX, mouseY);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn by render() itself.
    }

    /**
     * The leak count turns bright gold at zero and salmon otherwise.
     */
    private void drawHud(GuiGraphics graphics, int x, int y) {
        fillPanel(graphics, x + 83, y + 43, 264, 24);
        int leaks = puzzle.leaks();
        drawCenteredShadow(graphics, Component.translatable(KEY_PREFIX + "rotations", rotationCount), x + 171, y + 51, IVORY);
        drawCenteredShadow(graphics, Component.translatable(KEY_PREFIX + "leaks", leaks), x + 259, y + 51, leaks == 0 ? GOLD_BRIGHT : 0xFFFF9586);
    }

    private void drawSidePanels(GuiGraphics graphics, int x, int y) {
        fillPanel(graphics, x + 22, y + 75, 92, 205);
        fillPanel(graphics, x + 316, y + 75, 92, 205);

        drawCenteredShadow(graphics, Component.translatable(KEY_PREFIX + "rules_title"), x + 68, y + 84, GOLD_BRIGHT);
        int ruleY = y + 102;
        // Rules 1 to 5 are each wrapped to 78 pixels, drawn 10 pixels per line, with 3 extra
        // pixels between rules.
        for (int i = 1; i <= 5; i++) {
            Component rule = Component.translatable(KEY_PREFIX + "rule." + i);
            for (FormattedCharSequence line : font.split(rule, 78)) {
                graphics.drawString(font, line, x + 29, ruleY, MUTED, true);
                ruleY += 10;
            }
            ruleY += 3;
        }

        drawCenteredShadow(graphics, Component.translatable(KEY_PREFIX + "formation_status"), x + 362, y + 84, GOLD_BRIGHT);
        // Both meters take a 0..1 fraction; the pressure bar switches to red from 70 up.
        drawMeter(graphics, x + 326, y + 108, 72, 8, puzzle.integrity() / 100.0F, 0xFFB98931, Component.translatable(KEY_PREFIX + "integrity"));
        drawMeter(graphics, x + 326, y + 145, 72, 8, pressure / 100.0F, pressure < 70.0F ? 0xFFC49439 : LEAK_RED, Component.translatable(KEY_PREFIX + "core_pressure"));

        Component status = Component.translatable(KEY_PREFIX + switch (state) {
            case ACTIVE -> "status.active";
            case SUCCESS -> "status.success";
            case FAILURE -> "status.failure";
        });
        int statusY = y + 183;
        for (FormattedCharSequence line : font.split(status, 72)) {
            graphics.drawString(font, line, x + 326, statusY, state == FormationState.FAILURE ? 0xFFFF9586 : IVORY, true);
            statusY += 10;
        }
    }

    /**
     * Fixed frame around the hex grid, with a second outline inset by 3 pixels.
     */
    private void drawBoardPanel(GuiGraphics graphics, int x, int y) {
        graphics.fill(x + 119, y + 74, x + 311, y + 278, 0xE6191714);
        graphics.renderOutline(x + 119, y + 74, 192, 204, GOLD_DARK);
        graphics.renderOutline(x + 122, y + 77, 186, 198, 0x705F4B28);
    }

    private void drawFormation(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hoveredTile = tileAt(mouseX, mouseY);
        boolean[] coreConnections = puzzle.connectedToCore();

        // Iterating backwards draws tile 0 last, so the core is painted over any overlap from its
        // neighbours.
        for (int i = puzzle.tiles().size() - 1; i >= 0; i--) {
            JindanMeridianPuzzle.Tile tile = puzzle.tiles().get(i);
            float cx = tileCenterX(tile);
            float cy = tileCenterY(tile);
            // The core and every tile outside ACTIVE are never highlighted, matching the tiles
            // that clicks can rotate.
            boolean hovered = i == hoveredTile && i > 0 && state == FormationState.ACTIVE;
            drawHexTile(graphics, i, cx, cy, coreConnections[i], hovered, partialTick);
        }
    }

    /**
     * Draws one tile in layers: body, border, linked ring, spokes, then centre dot.
     */
    private void drawHexTile(GuiGraphics graphics, int index, float centerX, float centerY, boolean connectedToCore, boolean hovered, float partialTick) {
        JindanMeridianPuzzle.Tile tile = puzzle.tiles().get(index);
        // Fill priority is core first, then hover, then connection to the core, then the dark
        // default.
        int fill = index == 0 ? 0xFF4A3418 : hovered ? 0xFF413722 : connectedToCore ? 0xFF2A251B : 0xFF261C1A;
        drawHexFill(graphics, centerX, centerY, HEX_RADIUS - 0.8F, fill);

        int borderColor = hovered ? GOLD_BRIGHT : tile.linked() ? 0xFFB78B3D : GOLD_DARK;
        drawHexOutline(graphics, centerX, centerY, HEX_RADIUS, borderColor, 1.0F);

        if (tile.linked()) {
            drawCircle(graphics, centerX, centerY, 8.58F, 0xBFC7A653, 24);
        }

        // Bit d of the mask means the tile has a spoke in direction d.
        int mask = puzzle.mask(index, false);
        for (int direction = 0; direction < 6; direction++) {
            if ((mask & (1 << direction)) == 0) {
                continue;
            }
            // 30 + 60·d degrees aims at the middle of a hex edge, because drawHexOutline puts
            // vertices at multiples of 60. Spokes stop at 0.88 R. Screen y grows downward, so d=1
            // at 90 degrees points straight down.
            double angle = Math.toRadians(30.0 + direction * 60.0);
            float endX = centerX + (float) Math.cos(angle) * HEX_RADIUS * 0.88F;
            float endY = centerY + (float) Math.sin(angle) * HEX_RADIUS * 0.88F;
            boolean matches = puzzle.pathMatches(index, direction, false);
            // A wide translucent stroke under a thin one gives a glow. Matching spokes are gold,
            // bright only when connected to the core, and non-matching spokes are red.
            int glow = matches ? 0x65D7A93D : LEAK_GLOW;
            int color = matches ? connectedToCore ? GOLD : 0xFF9D7C3C : LEAK_RED;
            drawLine(graphics, centerX, centerY, endX, endY, 4.0F, glow);
            drawLine(graphics, centerX, centerY, endX, endY, 1.35F, color);
        }

        if (index == 0) {
            // stateTicks stays 0 while ACTIVE, so during play this pulse only varies with
            // partialTick.
            float pulse = 0.75F + 0.25F * (float) Math.sin((stateTicks + partialTick) * 0.16F);
            drawCircle(graphics, centerX, centerY, 8.4F + pulse, 0x90E8B33E, 36);
            drawCircleFill(graphics, centerX, centerY, 6.7F, 0xFFFFD967);
            drawCircleFill(graphics, centerX - 1.4F, centerY - 1.8F, 2.1F, 0xFFFFF3C2);
        } else {
            drawCircleFill(graphics, centerX, centerY, 1.7F, connectedToCore ? GOLD_BRIGHT : 0xFF7F3D34);
        }
    }

    /**
     * The bar fills width times the progress clamped to 0..1, so 0.5 on a 72-pixel bar fills 36
     * pixels; the percentage label uses the unclamped value.
     */
    private void drawMeter(GuiGraphics graphics, int x, int y, int width, int height, float progress, int fillColor, Component label) {
        graphics.drawString(font, label, x, y - 12, MUTED, true);
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, GOLD_DARK);
        graphics.fill(x, y, x + width, y + height, 0xFF191612);
        graphics.fill(x, y, x + Math.round(width * Mth.clamp(progress, 0.0F, 1.0F)), y + height, fillColor);
        Component value = Component.literal(Math.round(progress * 100.0F) + "%");
        graphics.drawCenteredString(font, value, x + width / 2, y + height + 3, IVORY);
    }

    private void drawSuccessOverlay(GuiGraphics graphics, int x, int y, float partialTick) {
        int panelX = x + 128;
        int panelY = y + 105;
        int panelW = 174;
        int panelH = 128;
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF21B160D);
        graphics.renderOutline(panelX, panelY, panelW, panelH, GOLD_BRIGHT);
        graphics.renderOutline(panelX + 3, panelY + 3, panelW - 6, panelH - 6, GOLD_DARK);

        // The core radius swings between 13 and 17 pixels as stateTicks advances, with a ring 5
        // pixels outside it and a small highlight offset up and to the left.
        float pulse = 15.0F + 2.0F * (float) Math.sin((stateTicks + partialTick) * 0.18F);
        drawCircle(graphics, x + BOARD_CENTER_X, panelY + 35, pulse + 5.0F, 0x90E7B448, 48);
        drawCircleFill(graphics, x + BOARD_CENTER_X, panelY + 35, pulse, 0xFFFFD568);
        drawCircleFill(graphics, x + BOARD_CENTER_X - 4, panelY + 30, 3.4F, 0xFFFFF5C7);

        drawCenteredShadow(graphics, Component.translatable(KEY_PREFIX + "success_title"), x + BOARD_CENTER_X, panelY + 58, GOLD_BRIGHT);
        drawCenteredShadow(graphics, Component.translatable(KEY_PREFIX + "success_line_1"), x + BOARD_CENTER_X, panelY + 75, IVORY);
        drawCenteredShadow(graphics, Component.translatable(KEY_PREFIX + "success_line_2"), x + BOARD_CENTER_X, panelY + 87, IVORY);
        drawCenteredShadow(graphics, Component.translatable(KEY_PREFIX + "success_footer"), x + BOARD_CENTER_X, panelY + 107, GOLD_BRIGHT);
    }

    private void drawFailureOverlay(GuiGraphics graphics, int x, int y) {
        int panelX = x + 134;
        int panelY = y + 126;
        int panelW = 162;
        int panelH = 80;
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF2261210);
        graphics.renderOutline(panelX, panelY, panelW, panelH, LEAK_RED);
        graphics.renderOutline(panelX + 3, panelY + 3, panelW - 6, panelH - 6, 0xFF5E2B26);
        drawCenteredShadow(graphics, Component.translatable(KEY_PREFIX + "failure_title"), x + BOARD_CENTER_X, panelY + 15, 0xFFFF9586);

        int lineY = panelY + 34;
        // The body is wrapped to the panel width minus 18 and centred line by line, 11 pixels
        // apart.
        for (FormattedCharSequence line : font.split(Component.translatable(KEY_PREFIX + "failure_body"), panelW - 18)) {
            graphics.drawString(font, line, x + BOARD_CENTER_X - font.width(line) / 2, lineY, IVORY, true);
            lineY += 11;
        }
    }

    /**
     * Linked tiles spray 20 particles and others 9, each living 18 to 32 ticks. The rotation
     * direction multiplies the velocity, mirroring it for the opposite turn.
     */
    private void spawnRotationParticles(int tileIndex, int direction) {
        JindanMeridianPuzzle.Tile tile = puzzle.tiles().get(tileIndex);
        float centerX = tileCenterX(tile);
        float centerY = tileCenterY(tile);
        int count = tile.linked() ? 20 : 9;
        for (int i = 0; i < count; i++) {
            double angle = visualRandom.nextDouble() * Math.PI * 2.0;
            float speed = 0.18F + visualRandom.nextFloat() * 0.35F;
            particles.add(new ScreenParticle(
                    centerX,
                    centerY,
                    (float) Math.cos(angle) * speed * direction,
                    (float) Math.sin(angle) * speed * direction,
                    18 + visualRandom.nextInt(15),
                    1.0F + visualRandom.nextFloat() * 1.5F,
                    GOLD
            ));
        }
    }

    private void spawnSuccessParticles() {
        for (int i = 0; i < 3; i++) {
            spawnCoreParticle(true);
        }
    }

    private void spawnFailureParticles() {
        for (int i = 0; i < 2; i++) {
            spawnCoreParticle(false);
        }
    }

    /**
     * Picks a start point on a ring 8 to 66 pixels from the board centre, then gives it a velocity
     * of length speed along the line to the centre: inward for success, reversed to outward for
     * failure. Example: radius 40 and speed 0.8 move 0.8 pixels per tick for 26 to 49 ticks.
     */
    private void spawnCoreParticle(boolean success) {
        float centerX = left() + BOARD_CENTER_X;
        float centerY = top() + BOARD_CENTER_Y;
        double angle = visualRandom.nextDouble() * Math.PI * 2.0;
        float radius = 8.0F + visualRandom.nextFloat() * 58.0F;
        float startX = centerX + (float) Math.cos(angle) * radius;
        float startY = centerY + (float) Math.sin(angle) * radius;
        float speed = 0.45F + visualRandom.nextFloat() * 0.75F;
        // Dividing the offset by radius makes it unit length before it is scaled by speed.
        float vx = (centerX - startX) / radius * speed;
        float vy = (centerY - startY) / radius * speed;
        if (!success) {
            vx = -vx;
            vy = -vy;
        }
        particles.add(new ScreenParticle(
                startX,
                startY,
                vx,
                vy,
                26 + visualRandom.nextInt(24),
                1.0F + visualRandom.nextFloat() * 2.0F,
                success ? 0xFFFFD76A : 0xFF9C332C
        ));
        // Drops the oldest entries to keep at most 280. Only this method trims, so rotation
        // particles count toward the cap at the next core spawn.
        if (particles.size() > 280) {
            particles.subList(0, particles.size() - 280).clear();
        }
    }

    /**
     * Walking backwards lets remove(i) run without shifting entries that have not been visited
     * yet.
     */
    private void tickParticles() {
        for (int i = particles.size() - 1; i >= 0; i--) {
            ScreenParticle particle = particles.get(i);
            particle.tick();
            if (particle.dead()) {
                particles.remove(i);
            }
        }
    }

    /**
     * Alpha starts at 220 and fades linearly toward 0; the particle colour's own alpha byte is
     * replaced.
     */
    private void drawParticles(GuiGraphics graphics) {
        for (ScreenParticle particle : particles) {
            int alpha = Math.round(220.0F * particle.alpha());
            int color = alpha << 24 | particle.color() & 0x00FFFFFF;
            int size = Math.max(1, Math.round(particle.size()));
            graphics.fill(
                    Math.round(particle.x()),
                    Math.round(particle.y()),
                    Math.round(particle.x()) + size,
                    Math.round(particle.y()) + size,
                    color
            );
        }
    }

    /**
     * Hit test for a flat-top hexagon in screen coordinates: dx must be within R, dy within half
     * the hex height, and the slanted sides within √3·dx + dy ≤ √3·R. Among tiles that pass, the
     * nearest centre by squared distance wins, with the lower index winning exact ties. Returns -1
     * for no hit or before any puzzle exists.
     */
    private int tileAt(double mouseX, double mouseY) {
        if (puzzle == null) {
            return -1;
        }
        int closest = -1;
        double closestDistance = Double.MAX_VALUE;
        for (int i = 0; i < puzzle.tiles().size(); i++) {
            JindanMeridianPuzzle.Tile tile = puzzle.tiles().get(i);
            double dx = Math.abs(mouseX - tileCenterX(tile));
            double dy = Math.abs(mouseY - tileCenterY(tile));
            if (dx > HEX_RADIUS || dy > Math.sqrt(3.0) * HEX_RADIUS * 0.5 || Math.sqrt(3.0) * dx + dy > Math.sqrt(3.0) * HEX_RADIUS) {
                continue;
            }
            double distance = dx * dx + dy * dy;
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = i;
            }
        }
        return closest;
    }

    /**
     * Each axial q step moves 1.5 R sideways, so q=2 sits 39 pixels right of the board centre.
     */
    private float tileCenterX(JindanMeridianPuzzle.Tile tile) {
        return left() + BOARD_CENTER_X + HEX_RADIUS * 1.5F * tile.q();
    }

    /**
     * Example: q=1, r=0 sits 22.51666 × 0.5 ≈ 11.26 pixels below centre, so each column is offset
     * by half a row from its neighbour.
     */
    private float tileCenterY(JindanMeridianPuzzle.Tile tile) {
        // Row spacing is HEX_RADIUS * sqrt(3).
        return top() + BOARD_CENTER_Y + 22.51666F * (tile.r() + tile.q() * 0.5F);
    }

    private void fillPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, CHARCOAL_SOFT);
        graphics.renderOutline(x, y, width, height, GOLD_DARK);
        graphics.renderOutline(x + 2, y + 2, width - 4, height - 4, 0x705F4B28);
    }

    private void drawCenteredShadow(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    /**
     * Fills rows from -round(R·√3/2) to +round(R·√3/2), each row's half-width R − |y|/√3 shrinking
     * toward the flat top. Example: R=12.2 gives rows -11..11, spanning ±12.2 at y=0 and ±5.85 at
     * y=11; the +1 makes the right end inclusive.
     */
    private static void drawHexFill(GuiGraphics graphics, float centerX, float centerY, float radius, int color) {
        int halfHeight = Math.round(radius * 0.8660254F);
        for (int y = -halfHeight; y <= halfHeight; y++) {
            float extent = radius - Math.abs(y) / 1.7320508F;
            graphics.fill(Math.round(centerX - extent), Math.round(centerY + y), Math.round(centerX + extent) + 1, Math.round(centerY + y) + 1, color);
        }
    }

    /**
     * Vertices at 0, 60, …, 300 degrees give the flat-top shape that drawHexFill and tileAt also
     * assume.
     */
    private static void drawHexOutline(GuiGraphics graphics, float centerX, float centerY, float radius, int color, float thickness) {
        for (int side = 0; side < 6; side++) {
            double first = Math.toRadians(side * 60.0);
            double second = Math.toRadians((side + 1) * 60.0);
            drawLine(
                    graphics,
                    centerX + (float) Math.cos(first) * radius,
                    centerY + (float) Math.sin(first) * radius,
                    centerX + (float) Math.cos(second) * radius,
                    centerY + (float) Math.sin(second) * radius,
                    thickness,
                    color
            );
        }
    }

    /**
     * Approximates the circle with a closed polyline of segments chords, starting at angle 0; the
     * last step returns to the starting point.
     */
    private static void drawCircle(GuiGraphics graphics, float centerX, float centerY, float radius, int color, int segments) {
        float previousX = centerX + radius;
        float previousY = centerY;
        for (int i = 1; i <= segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            float nextX = centerX + (float) Math.cos(angle) * radius;
            float nextY = centerY + (float) Math.sin(angle) * radius;
            drawLine(graphics, previousX, previousY, nextX, nextY, 1.0F, color);
            previousX = nextX;
            previousY = nextY;
        }
    }

    /**
     * Scanline fill; the max(0, …) guards rows where rounding makes |y| exceed radius. Example:
     * radius 6.7 gives rows -7..7, and row ±7 gets extent 0, a single pixel.
     */
    private static void drawCircleFill(GuiGraphics graphics, float centerX, float centerY, float radius, int color) {
        int roundedRadius = Math.max(1, Math.round(radius));
        for (int y = -roundedRadius; y <= roundedRadius; y++) {
            int extent = Math.round((float) Math.sqrt(Math.max(0.0, radius * radius - y * y)));
            graphics.fill(Math.round(centerX) - extent, Math.round(centerY) + y, Math.round(centerX) + extent + 1, Math.round(centerY) + y + 1, color);
        }
    }

    /**
     * Draws a rotated rectangle by translating to the start point, rotating by the line's angle
     * and filling along the x axis; the pose push and pop keep the transform local. Width is
     * 2·half+1 with half = max(1, round(t/2)): 4.0 gives 5 pixels, and both 1.35 and 1.0 give 3.
     * Lines shorter than 0.01 are skipped.
     */
    private static void drawLine(GuiGraphics graphics, float x1, float y1, float x2, float y2, float thickness, int color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = Mth.sqrt(dx * dx + dy * dy);
        if (length <= 0.01F) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(x1, y1, 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees((float) Math.toDegrees(Math.atan2(dy, dx))));
        int half = Math.max(1, Math.round(thickness * 0.5F));
        graphics.fill(0, -half, Math.max(1, Math.round(length)), half + 1, color);
        graphics.pose().popPose();
    }

    /**
     * Centres the window with integer division; the result is negative when the screen is narrower
     * than the window.
     */
    private int left() {
        return (width - WINDOW_W) / 2;
    }

    private int top() {
        return (height - WINDOW_H) / 2;
    }

    /**
     * The game keeps running behind this screen.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Escape is ignored; with onClose empty, the screen leaves only through sendResultAndClose.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
        // The Jindan formation must be completed or failed from the board interaction.
    }

    /**
     * Button that runs the given Runnable on press, with its own colours for inactive, hovered or
     * focused, and idle.
     */
    private static final class FormationButton extends AbstractButton {
        private final Runnable action;

        private FormationButton(int x, int y, int width, int height, Component message, Runnable action) {
            super(x, y, width, height, message);
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int background = !active ? 0xFF241B16 : isHoveredOrFocused() ? 0xFF5B4525 : 0xFF352A1D;
            int border = !active ? 0xFF514334 : isHoveredOrFocused() ? GOLD_BRIGHT : GOLD_DARK;
            graphics.fill(getX(), getY(), getX() + width, getY() + height, background);
            graphics.renderOutline(getX(), getY(), width, height, border);
            graphics.renderOutline(getX() + 2, getY() + 2, width - 4, height - 4, active ? 0xFF6E5730 : 0xFF35281E);
            // The text y offset is (height - 8) / 2, which is 5 for the 18-pixel buttons used
            // here.
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? IVORY : 0xFF786E60);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            defaultButtonNarrationText(narrationElementOutput);
        }
    }

    /**
     * Moves in a straight line by a fixed velocity each tick and fades out with age.
     */
    private static final class ScreenParticle {
        private float x;
        private float y;
        private final float vx;
        private final float vy;
        private final int lifetime;
        private final float size;
        private final int color;
        private int age;

        private ScreenParticle(float x, float y, float vx, float vy, int lifetime, float size, int color) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.lifetime = lifetime;
            this.size = size;
            this.color = color;
        }

        private void tick() {
            x += vx;
            y += vy;
            age++;
        }

        /**
         * Linear fade: lifetime 20 at age 5 gives 0.75.
         */
        private float alpha() {
            return 1.0F - (float) age / lifetime;
        }

        /**
         * tickParticles removes a particle on the tick it reaches lifetime, so drawn particles
         * keep an alpha of at least 1/lifetime.
         */
        private boolean dead() {
            return age >= lifetime;
        }

        private float x() {
            return x;
        }

        private float y() {
            return y;
        }

        private float size() {
            return size;
        }

        private int color() {
            return color;
        }
    }

    /**
     * ACTIVE lasts until the puzzle is solved or pressure hits 100; SUCCESS and FAILURE are never
     * left until the screen closes.
     */
    private enum FormationState {
        ACTIVE,
        SUCCESS,
        FAILURE
    }
}
