/*
 * Lets the player choose a target time of day on a 24-hour dial and sends a fast-forward request
 * with a speed multiplier from 1 to 5. The day time at opening is kept fixed. The selection starts
 * 1000 ticks after it, and clicks or drags on the dial replace it with a value snapped to 100-tick
 * steps. render() draws the dial with a hand for the opening time and a hand for the selection,
 * plus both times as text and the forward duration from forwardDelta(). Confirm sends the
 * selection and multiplier to the server and closes. The dial, the hands and formatTime() all map
 * day time 0 to 06:00.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.network.DebugTimePayloads;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DebugTimeScreen extends Screen {
    private static final int WINDOW_WIDTH = 270;
    private static final int WINDOW_HEIGHT = 244;
    private static final int CLOCK_RADIUS = 71;
    /**
     * Ticks per day; the code maps them onto 1440 dial minutes, so 6 minutes equal 100 ticks.
     */
    private static final int DAY_TICKS = 24000;

    /**
     * Kept as the raw value and reduced with floorMod wherever a tick-of-day is needed.
     */
    private final long openedDayTime;
    private int selectedTimeOfDay;
    private int left;
    private int top;
    private int clockX;
    private int clockY;
    private int speedMultiplier = 1;
    private SystemGuiButton speedButton;
    private boolean draggingClock;

    public DebugTimeScreen(long dayTime) {
        super(Component.translatable("screen.immortal_cultivation_mod.debug_time.title"));
        this.openedDayTime = dayTime;
        int time = (int) dayTime;
        // For example, a day time of 23500 gives (23500 + 1000) mod 24000 = 500 as the initial
        // selection.
        this.selectedTimeOfDay = Math.floorMod(time + 1_000, DAY_TICKS);
    }

    public static void open(long dayTime) {
        Minecraft.getInstance().setScreen(new DebugTimeScreen(dayTime));
    }

    @Override
    protected void init() {
        // Centres the fixed-size window; the clock and all widgets are placed relative to these
        // corners, and init() recomputes them on resize.
        left = (width - WINDOW_WIDTH) / 2;
        top = (height - WINDOW_HEIGHT) / 2;
        clockX = left + 92;
        clockY = top + 124;

        // The speed button is kept in a field so cycleSpeed() can relabel it in place without
        // rebuilding widgets.
        speedButton = addRenderableWidget(new SystemGuiButton(
                left + 53,
                top + WINDOW_HEIGHT - 37,
                78,
                20,
                speedLabel(),
                this::cycleSpeed
        ));

        addRenderableWidget(new SystemGuiButton(
                left + 174,
                top + 170,
                78,
                20,
                Component.translatable("screen.immortal_cultivation_mod.debug_time.confirm"),
                this::confirm
        ));
        addRenderableWidget(new SystemGuiButton(
                left + 174,
                top + 198,
                78,
                20,
                Component.translatable("screen.immortal_cultivation_mod.debug_time.cancel"),
                this::onClose
        ));
    }

    private void confirm() {
        // Sends only the chosen tick-of-day and the multiplier, not the opening time, then closes.
        PacketDistributor.sendToServer(new DebugTimePayloads.ServerboundStartFastForward(
                selectedTimeOfDay,
                speedMultiplier
        ));
        onClose();
    }

    private void cycleSpeed() {
        // The multiplier cycles 1, 2, 3, 4, 5 and then back to 1.
        speedMultiplier = speedMultiplier % 5 + 1;
        speedButton.setMessage(speedLabel());
    }

    private Component speedLabel() {
        return Component.translatable(
                "screen.immortal_cultivation_mod.debug_time.speed",
                speedMultiplier
        );
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xB0000000);
        SystemGuiTextures.drawWindow(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        graphics.drawCenteredString(font, title, left + WINDOW_WIDTH / 2, top + 13, 0xFFFFFFFF);

        drawClock(graphics);

        int textX = left + 174;
        graphics.drawString(
                font,
                Component.translatable(
                        "screen.immortal_cultivation_mod.debug_time.current",
                        formatTime(Math.floorMod(openedDayTime, DAY_TICKS))
                ),
                textX,
                top + 63,
                0xFF303030,
                false
        );
        graphics.drawString(
                font,
                Component.translatable(
                        "screen.immortal_cultivation_mod.debug_time.target",
                        formatTime(selectedTimeOfDay)
                ),
                textX,
                top + 86,
                0xFF8A5B08,
                false
        );
        graphics.drawString(
                font,
                Component.translatable(
                        "screen.immortal_cultivation_mod.debug_time.forward",
                        formatDuration(forwardDelta())
                ),
                textX,
                top + 109,
                0xFF303030,
                false
        );
        // Wrapped to 78 pixels so the instructions fit the same column as the 78-wide buttons
        // below.
        graphics.drawWordWrap(
                font,
                Component.translatable("screen.immortal_cultivation_mod.debug_time.instructions"),
                textX,
                top + 133,
                78,
                0xFF4A4A4A
        );

        // Widgets are drawn after the window and clock so they appear on top.
        for (var renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawClock(GuiGraphics graphics) {
        // The discs go from largest to smallest, so each one paints over the middle of the
        // previous and leaves a ring.
        fillCircle(graphics, clockX, clockY, CLOCK_RADIUS + 4, 0xFF4C3B25);
        fillCircle(graphics, clockX, clockY, CLOCK_RADIUS + 1, 0xFFE0C483);
        fillCircle(graphics, clockX, clockY, CLOCK_RADIUS - 4, 0xFF16243A);
        fillCircle(graphics, clockX, clockY, CLOCK_RADIUS - 10, 0xFF0B1424);

        // Hour 0 sits at the top, and angles grow clockwise because y is subtracted. Every sixth
        // hour gets a larger marker at radius 55, the others a smaller one at radius 58.
        for (int hour = 0; hour < 24; hour++) {
            double angle = Math.PI * 2.0 * hour / 24.0;
            int tickOuter = CLOCK_RADIUS - 16;
            int markerRadius = hour % 6 == 0 ? tickOuter : 58;
            int x = clockX + (int) Math.round(Math.sin(angle) * markerRadius);
            int y = clockY - (int) Math.round(Math.cos(angle) * markerRadius);
            int size = hour % 6 == 0 ? 3 : 2;
            graphics.fill(x - size / 2, y - size / 2, x + (size + 1) / 2, y + (size + 1) / 2,
                    hour >= 6 && hour < 18 ? 0xFFFFD66B : 0xFF84A9E8);
        }
        graphics.drawCenteredString(font, "0", clockX, clockY - CLOCK_RADIUS + 19, 0xFFFFFFFF);
        graphics.drawCenteredString(font, "6", clockX + CLOCK_RADIUS - 18, clockY - 4, 0xFFFFFFFF);
        graphics.drawCenteredString(font, "12", clockX, clockY + CLOCK_RADIUS - 26, 0xFFFFFFFF);
        graphics.drawCenteredString(font, "18", clockX - CLOCK_RADIUS + 18, clockY - 4, 0xFFFFFFFF);

        // The selected hand is drawn after the current one, so it lies on top where they overlap.
        drawHand(graphics, Math.floorMod(openedDayTime, DAY_TICKS), CLOCK_RADIUS - 23, 0xFF8B99AD, 1);
        drawHand(graphics, selectedTimeOfDay, CLOCK_RADIUS - 18, 0xFFFFCB52, 2);
        fillCircle(graphics, clockX, clockY, 5, 0xFF3A2914);
        fillCircle(graphics, clockX, clockY, 3, 0xFFFFD875);
    }

    private void drawHand(GuiGraphics graphics, long dayTime, int length, int color, int width) {
        // For example, a day time of 6000 gives minute 360, which shifts to 720. That is an angle
        // of pi, so the hand points down at the 12 label.
        int minuteOfDay = (int) (dayTime * 1_440L / DAY_TICKS);
        // Day time 0 is 06:00 on the dial
        int displayMinuteOfDay = Math.floorMod(minuteOfDay + 360, 1_440);
        double angle = Math.PI * 2.0 * displayMinuteOfDay / 1_440.0;
        int endX = clockX + (int) Math.round(Math.sin(angle) * length);
        int endY = clockY - (int) Math.round(Math.cos(angle) * length);
        drawLine(graphics, clockX, clockY, endX, endY, color, width);
        fillCircle(graphics, endX, endY, width + 2, color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click inside the dial starts a drag and sets the selection at once.
        if (button == 0 && isInsideClock(mouseX, mouseY)) {
            draggingClock = true;
            selectFromMouse(mouseX, mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingClock && button == 0) {
            selectFromMouse(mouseX, mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends the drag, even one that began outside the dial.
        draggingClock = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private boolean isInsideClock(double mouseX, double mouseY) {
        double dx = mouseX - clockX;
        double dy = mouseY - clockY;
        // The hit radius of 78 extends slightly past the outer rim of radius 75.
        return dx * dx + dy * dy <= (CLOCK_RADIUS + 7) * (CLOCK_RADIUS + 7);
    }

    private void selectFromMouse(double mouseX, double mouseY) {
        // atan2 of (dx, -dy) gives 0 straight up and increases clockwise in screen coordinates,
        // matching the dial layout.
        double angle = Math.atan2(mouseX - clockX, -(mouseY - clockY));
        if (angle < 0) {
            angle += Math.PI * 2.0;
        }
        int displayMinute = (int) Math.round(angle * 1_440.0 / (Math.PI * 2.0));
        // Snap to 6-minute steps, which are 100 ticks each
        displayMinute = Math.floorMod((int) Math.round(displayMinute / 6.0) * 6, 1_440);
        // For example, a point right of centre gives pi/2, which is 360 display minutes (06:00).
        // That becomes minute 0, so the selection is 0 ticks.
        int minuteOfDay = Math.floorMod(displayMinute - 360, 1_440);
        // A multiple of 6 minutes divided by 6 and times 100 gives ticks; minute 720 becomes
        // 12000.
        selectedTimeOfDay = minuteOfDay / 6 * 100;
    }

    private long forwardDelta() {
        long current = Math.floorMod(openedDayTime, DAY_TICKS);
        // The 500-tick floor pushes small or zero gaps to the next day. With a current time of
        // 1000, a target of 1200 gives 200, which becomes 24200; an equal target gives a full
        // 24000.
        long delta = Math.floorMod(selectedTimeOfDay - current, DAY_TICKS);
        if (delta < 500) {
            delta += DAY_TICKS;
        }
        return delta;
    }

    private static String formatTime(long dayTime) {
        // For example, 0 gives "06:00", and 18000 gives 1080 + 360 = 1440, which wraps to "00:00".
        int minutes = Math.floorMod((int) (dayTime * 1_440L / DAY_TICKS) + 360, 1_440);
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static String formatDuration(long ticks) {
        // The minute count rounds and is at least 1; for example, 24200 ticks gives 1452 minutes,
        // shown as "24h 12m".
        int minutes = Math.max(1, (int) Math.round(ticks * 1_440.0 / DAY_TICKS));
        return String.format(Locale.ROOT, "%dh %02dm", minutes / 60, minutes % 60);
    }

    private static void fillCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            // Each one-pixel row spans the centre plus or minus the half-width from the circle
            // equation, inclusive at both ends.
            int half = (int) Math.floor(Math.sqrt(radius * radius - y * y));
            graphics.fill(centerX - half, centerY + y, centerX + half + 1, centerY + y + 1, color);
        }
    }

    /**
     * This is an integer Bresenham line; each step stamps a width-by-width square, so a width of 2
     * covers x0 - 1 up to x0 + 1 exclusive.
     */
    private static void drawLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color, int width) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int error = dx - dy;
        while (true) {
            graphics.fill(x0 - width / 2, y0 - width / 2, x0 + (width + 1) / 2, y0 + (width + 1) / 2, color);
            if (x0 == x1 && y0 == y1) {
                return;
            }
            int doubled = error * 2;
            // The x and y steps are tested separately, so a diagonal step moves both in one pass.
            if (doubled > -dy) {
                error -= dy;
                x0 += sx;
            }
            if (doubled < dx) {
                error += dx;
                y0 += sy;
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
