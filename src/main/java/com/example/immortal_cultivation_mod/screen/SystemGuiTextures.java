/*
 * Draws a beveled desktop-style widget kit for the mod's screens, using one texture atlas plus
 * flat color fills, and reports where the title-bar buttons sit. Textured pieces are cut from
 * fixed source rectangles in a 1254-pixel square image and scaled to screen size by the private
 * blit helper. Corner and edge pieces keep a fixed width while two-pixel middle strips stretch to
 * fill the gap. Panels, text fields, progress bars, scrollbars, list rows and focus outlines are
 * built from GuiGraphics.fill calls, with later fills layered over earlier ones, so the order of
 * calls inside each method matters. The geometry helpers return the same offsets the title-bar
 * texture uses, so callers can place title text and hit-test the minimize, maximize and close
 * buttons.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class SystemGuiTextures {
	/**
	 * Single atlas that every textured piece in this class is cut from.
	 */
	static final ResourceLocation WINDOWS = ResourceLocation.fromNamespaceAndPath("immortal_cultivation_mod",
			"textures/gui/system_windows.png");

	/**
	 * Width and height of the atlas in pixels; blit passes it for both dimensions, so every source
	 * coordinate below is in atlas pixels.
	 */
	private static final int TEXTURE_SIZE = 1254;
	/**
	 * Window frame in the atlas: the title strip covers rows 61 to 130 (61 + 69), the body rows
	 * 130 to 412 and the bottom border rows 412 to 427. The columns split into a left border from
	 * 40 to 54, a middle from 54 to 536 and a right border from 536 to 549.
	 */
	private static final int WINDOW_X = 40;
	private static final int WINDOW_Y = 61;
	private static final int WINDOW_RIGHT = 549;
	private static final int WINDOW_BODY_Y = 130;
	private static final int WINDOW_BOTTOM_Y = 412;
	private static final int WINDOW_BOTTOM = 427;
	private static final int WINDOW_LEFT_INNER_X = 54;
	private static final int WINDOW_RIGHT_INNER_X = 536;
	/**
	 * Title pieces are drawn at about half their source size: the 20-pixel left source becomes 10
	 * on screen, the 160-pixel controls source becomes 80, and the 69-pixel source height becomes
	 * 35.
	 */
	private static final int TITLE_LEFT_SOURCE_WIDTH = 20;
	private static final int TITLE_BLANK_X = 300;
	private static final int TITLE_CONTROLS_X = 389;
	private static final int TITLE_SOURCE_HEIGHT = 69;
	private static final int TITLE_LEFT_WIDTH = 10;
	private static final int TITLE_CONTROLS_WIDTH = 80;
	private static final int TITLE_HEIGHT = 35;
	/**
	 * On-screen border sizes; the sources are 14 wide on the left, 13 on the right and 15 tall at
	 * the bottom, so each is squeezed to roughly half.
	 */
	private static final int BORDER_LEFT_WIDTH = 7;
	private static final int BORDER_RIGHT_WIDTH = 7;
	private static final int BORDER_BOTTOM_HEIGHT = 8;
	/**
	 * Button source is a 58-pixel-tall row at (41, 808), with 13-pixel caps at x 41 and x 223 and
	 * a blank strip at x 62 stretched between them.
	 */
	private static final int BUTTON_X = 41;
	private static final int BUTTON_Y = 808;
	private static final int BUTTON_SOURCE_HEIGHT = 58;
	private static final int BUTTON_LEFT_SOURCE_WIDTH = 13;
	private static final int BUTTON_RIGHT_X = 223;
	private static final int BUTTON_RIGHT_SOURCE_WIDTH = 13;
	private static final int BUTTON_BLANK_X = 62;
	private static final int BUTTON_CAP_WIDTH = 5;

	/**
	 * Opaque ARGB bevel colors: HIGHLIGHT and LIGHT form the lit edges, SHADOW and DARK_SHADOW the
	 * shaded ones, and FACE the neutral surface.
	 */
	private static final int FACE = 0xFFC0C0C0;
	private static final int LIGHT = 0xFFDFDFDF;
	private static final int HIGHLIGHT = 0xFFFFFFFF;
	private static final int SHADOW = 0xFF808080;
	private static final int DARK_SHADOW = 0xFF202020;
	private static final int CONTENT = 0xFFF7F7F7;
	private static final int SELECTION = 0xFF0A4DBF;
	private static final int SELECTION_HOVER = 0xFFD8E7FA;

	private SystemGuiTextures() {
	}

	static void drawWindow(GuiGraphics graphics, int x, int y, int width, int height) {
		// Width is raised to at least 91 so the title bar's 10-pixel left piece and 80-pixel
		// controls still leave a 1-pixel stretched strip (91 - 10 - 80 = 1).
		int safeWidth = Math.max(91, width);
		drawTitleBar(graphics, x, y, safeWidth);
		// A height of 35 or less draws only the title bar.
		if (height <= TITLE_HEIGHT) {
			return;
		}
		// Heights from 36 to 43 are drawn as 44, the smallest height that leaves a 1-pixel body
		// above the 8-pixel bottom border (35 + 1 + 8). Example: a 200 x 150 window gets a body
		// 107 pixels tall and a middle column 186 pixels wide.
		int safeHeight = Math.max(44, height);
		int bodyHeight = Math.max(1, safeHeight - TITLE_HEIGHT - BORDER_BOTTOM_HEIGHT);
		int bodyWidth = Math.max(1, safeWidth - BORDER_LEFT_WIDTH - BORDER_RIGHT_WIDTH);
		// The body is drawn as three columns, each stretched vertically from its 282-pixel source
		// height; the middle column also stretches horizontally from 482 source pixels.
		blit(graphics, x, y + TITLE_HEIGHT, BORDER_LEFT_WIDTH, bodyHeight, WINDOW_X, WINDOW_BODY_Y,
				WINDOW_LEFT_INNER_X - WINDOW_X, WINDOW_BOTTOM_Y - WINDOW_BODY_Y);
		blit(graphics, x + BORDER_LEFT_WIDTH, y + TITLE_HEIGHT, bodyWidth, bodyHeight, WINDOW_LEFT_INNER_X,
				WINDOW_BODY_Y, WINDOW_RIGHT_INNER_X - WINDOW_LEFT_INNER_X, WINDOW_BOTTOM_Y - WINDOW_BODY_Y);
		blit(graphics, x + safeWidth - BORDER_RIGHT_WIDTH, y + TITLE_HEIGHT, BORDER_RIGHT_WIDTH, bodyHeight,
				WINDOW_RIGHT_INNER_X, WINDOW_BODY_Y, WINDOW_RIGHT - WINDOW_RIGHT_INNER_X, WINDOW_BOTTOM_Y - WINDOW_BODY_Y);
		// The bottom border repeats the same three-column split on source rows 412 to 427, so the
		// corners keep their shape while the middle stretches.
		blit(graphics, x, y + safeHeight - BORDER_BOTTOM_HEIGHT, BORDER_LEFT_WIDTH, BORDER_BOTTOM_HEIGHT, WINDOW_X,
				WINDOW_BOTTOM_Y, WINDOW_LEFT_INNER_X - WINDOW_X, WINDOW_BOTTOM - WINDOW_BOTTOM_Y);
		blit(graphics, x + BORDER_LEFT_WIDTH, y + safeHeight - BORDER_BOTTOM_HEIGHT, bodyWidth, BORDER_BOTTOM_HEIGHT,
				WINDOW_LEFT_INNER_X, WINDOW_BOTTOM_Y, WINDOW_RIGHT_INNER_X - WINDOW_LEFT_INNER_X, WINDOW_BOTTOM - WINDOW_BOTTOM_Y);
		blit(graphics, x + safeWidth - BORDER_RIGHT_WIDTH, y + safeHeight - BORDER_BOTTOM_HEIGHT, BORDER_RIGHT_WIDTH,
				BORDER_BOTTOM_HEIGHT, WINDOW_RIGHT_INNER_X, WINDOW_BOTTOM_Y, WINDOW_RIGHT - WINDOW_RIGHT_INNER_X,
				WINDOW_BOTTOM - WINDOW_BOTTOM_Y);
	}

	/**
	 * Keeps the left cap and the controls block at fixed size and anchors the block to the right
	 * edge, so its buttons line up with closeX, maximizeX and minimizeX.
	 */
	private static void drawTitleBar(GuiGraphics graphics, int x, int y, int width) {
		blit(graphics, x, y, TITLE_LEFT_WIDTH, TITLE_HEIGHT, WINDOW_X, WINDOW_Y, TITLE_LEFT_SOURCE_WIDTH, TITLE_SOURCE_HEIGHT);
		// Floored at 1 so a narrow width still gives blit a positive size; drawWindow's 91-pixel
		// minimum lands exactly on this floor.
		int titleExtent = Math.max(1, width - TITLE_LEFT_WIDTH - TITLE_CONTROLS_WIDTH);
		// Stretch the blank two-pixel source strip across the title area.
		blit(graphics, x + TITLE_LEFT_WIDTH, y, titleExtent, TITLE_HEIGHT, TITLE_BLANK_X, WINDOW_Y, 2, TITLE_SOURCE_HEIGHT);
		blit(graphics, x + width - TITLE_CONTROLS_WIDTH, y, TITLE_CONTROLS_WIDTH, TITLE_HEIGHT, TITLE_CONTROLS_X, WINDOW_Y,
				160, TITLE_SOURCE_HEIGHT);
	}

	/**
	 * Draws a button with 5-pixel caps and a middle strip that fills the rest of the width,
	 * scaling the 58-pixel source height to the height passed in.
	 */
	public static void drawButton(GuiGraphics graphics, int x, int y, int width, int height, boolean active, boolean hovered) {
		int centerWidth = Math.max(1, width - BUTTON_CAP_WIDTH * 2);
		blit(graphics, x, y, BUTTON_CAP_WIDTH, height, BUTTON_X, BUTTON_Y, BUTTON_LEFT_SOURCE_WIDTH, BUTTON_SOURCE_HEIGHT);
		blit(graphics, x + BUTTON_CAP_WIDTH, y, centerWidth, height, BUTTON_BLANK_X, BUTTON_Y, 2, BUTTON_SOURCE_HEIGHT);
		blit(graphics, x + width - BUTTON_CAP_WIDTH, y, BUTTON_CAP_WIDTH, height, BUTTON_RIGHT_X, BUTTON_Y,
				BUTTON_RIGHT_SOURCE_WIDTH, BUTTON_SOURCE_HEIGHT);
		// A disabled button gets a translucent gray wash (alpha 0x66) inset 2 pixels. Hover shows
		// only on enabled buttons, as a dotted outline inset 3 pixels.
		if (!active) {
			graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0x66707070);
		} else if (hovered) {
			drawFocusRect(graphics, x + 3, y + 3, width - 6, height - 6);
		}
	}

	public static void drawInsetPanel(GuiGraphics graphics, int x, int y, int width, int height) {
		drawInsetPanel(graphics, x, y, width, height, CONTENT);
	}

	/**
	 * Draws a sunken two-pixel bevel, dark on top and left and light on bottom and right, layered
	 * over an initial FACE fill. The top and left lines stop one pixel short, so the top-right and
	 * bottom-left corner pixels keep FACE where dark meets light. Below 4 pixels in either
	 * direction there is no room for two bevel rows on each side, so the area is just filled with
	 * fillColor.
	 */
	public static void drawInsetPanel(GuiGraphics graphics, int x, int y, int width, int height, int fillColor) {
		if (width < 4 || height < 4) {
			graphics.fill(x, y, x + width, y + height, fillColor);
			return;
		}
		graphics.fill(x, y, x + width, y + height, FACE);
		graphics.fill(x, y, x + width - 1, y + 1, DARK_SHADOW);
		graphics.fill(x, y, x + 1, y + height - 1, DARK_SHADOW);
		graphics.fill(x + 1, y + 1, x + width - 2, y + 2, SHADOW);
		graphics.fill(x + 1, y + 1, x + 2, y + height - 2, SHADOW);
		graphics.fill(x + 1, y + height - 1, x + width, y + height, HIGHLIGHT);
		graphics.fill(x + width - 1, y + 1, x + width, y + height, HIGHLIGHT);
		graphics.fill(x + 2, y + height - 2, x + width - 1, y + height - 1, LIGHT);
		graphics.fill(x + width - 2, y + 2, x + width - 1, y + height - 1, LIGHT);
		// The interior is everything inside the two bevel rows; for example, a 20 x 14 panel has a
		// 16 x 10 interior.
		graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, fillColor);
	}

	/**
	 * Uses the same layering as drawInsetPanel with the light and dark edges swapped, so the panel
	 * looks raised; the interior keeps FACE.
	 */
	public static void drawRaisedPanel(GuiGraphics graphics, int x, int y, int width, int height) {
		if (width < 4 || height < 4) {
			graphics.fill(x, y, x + width, y + height, FACE);
			return;
		}
		graphics.fill(x, y, x + width, y + height, FACE);
		graphics.fill(x, y, x + width - 1, y + 1, HIGHLIGHT);
		graphics.fill(x, y, x + 1, y + height - 1, HIGHLIGHT);
		graphics.fill(x + 1, y + 1, x + width - 2, y + 2, LIGHT);
		graphics.fill(x + 1, y + 1, x + 2, y + height - 2, LIGHT);
		graphics.fill(x + 1, y + height - 1, x + width, y + height, DARK_SHADOW);
		graphics.fill(x + width - 1, y + 1, x + width, y + height, DARK_SHADOW);
		graphics.fill(x + 2, y + height - 2, x + width - 1, y + height - 1, SHADOW);
		graphics.fill(x + width - 2, y + 2, x + width - 1, y + height - 1, SHADOW);
	}

	public static void drawTextField(GuiGraphics graphics, int x, int y, int width, int height, boolean focused) {
		// Text fields are white inset panels; the focus outline sits 3 pixels in, one pixel inside
		// the bevel.
		drawInsetPanel(graphics, x, y, width, height, HIGHLIGHT);
		if (focused) {
			drawFocusRect(graphics, x + 3, y + 3, width - 6, height - 6);
		}
	}

	/**
	 * Fills the bar with 7-pixel blocks every 9 pixels inside a 3-pixel margin, with progress
	 * clamped to 0..1; a NaN progress rounds to an empty bar. Example: width 106 and progress 0.5
	 * give innerWidth 100 and filledWidth 50, so blocks start at 0, 9, ..., 45, and the last block
	 * is cut to 5 pixels.
	 */
	public static void drawProgressBar(GuiGraphics graphics, int x, int y, int width, int height, float progress) {
		drawInsetPanel(graphics, x, y, width, height, 0xFFE8E8E8);
		int innerWidth = Math.max(0, width - 6);
		int filledWidth = Math.round(innerWidth * Math.max(0.0F, Math.min(1.0F, progress)));
		for (int offset = 0; offset < filledWidth; offset += 9) {
			int segmentWidth = Math.min(7, filledWidth - offset);
			graphics.fill(x + 3 + offset, y + 3, x + 3 + offset + segmentWidth, y + height - 3, SELECTION);
		}
	}

	/**
	 * Draws three parallel diagonals of 4, 7 and 10 pixels, 3 pixels apart. Each rises from the
	 * row 3 pixels above the bottom and ends at the column 3 pixels in from the right edge. Every
	 * dark pixel gets a highlight pixel directly below it, giving an etched look.
	 */
	static void drawResizeGrip(GuiGraphics graphics, int x, int y, int width, int height) {
		int right = x + width - 3;
		int bottom = y + height - 3;
		for (int diagonal = 0; diagonal < 3; diagonal++) {
			int length = 3 + diagonal * 3;
			int startX = right - length;
			int startY = bottom;
			for (int pixel = 0; pixel <= length; pixel++) {
				int px = startX + pixel;
				int py = startY - pixel;
				graphics.fill(px, py, px + 1, py + 1, DARK_SHADOW);
				if (py + 1 < y + height - 1) {
					graphics.fill(px, py + 1, px + 1, py + 2, HIGHLIGHT);
				}
			}
		}
	}

	public static void drawListRow(GuiGraphics graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
		// Selection takes precedence over hover; a 1-pixel light gray separator is then drawn over
		// the row's bottom line.
		if (selected) {
			graphics.fill(x, y, x + width, y + height, SELECTION);
		} else if (hovered) {
			graphics.fill(x, y, x + width, y + height, SELECTION_HOVER);
		} else {
			graphics.fill(x, y, x + width, y + height, HIGHLIGHT);
		}
		graphics.fill(x, y + height - 1, x + width, y + height, 0xFFE2E2E2);
	}

	/**
	 * offset, visible and total are in the same units, such as rows; nothing is drawn below 8
	 * pixels wide or 30 tall. The end buttons are square whenever the height allows, since their
	 * height is min(width, height / 3).
	 */
	public static void drawVerticalScrollbar(GuiGraphics graphics, int x, int y, int width, int height, int offset, int visible, int total) {
		if (width < 8 || height < 30) {
			return;
		}
		int buttonHeight = Math.min(width, height / 3);
		drawRaisedPanel(graphics, x, y, width, buttonHeight);
		drawRaisedPanel(graphics, x, y + height - buttonHeight, width, buttonHeight);
		drawArrow(graphics, x + width / 2, y + buttonHeight / 2, true);
		drawArrow(graphics, x + width / 2, y + height - buttonHeight / 2 - 1, false);
		int trackY = y + buttonHeight;
		int trackHeight = height - buttonHeight * 2;
		drawInsetPanel(graphics, x, trackY, width, trackHeight, 0xFFD4D4D4);
		// The thumb scales with visible / total but is at least 9 pixels tall and never taller
		// than the track interior; when everything fits (maximum 0) it fills the track. Example:
		// width 12, height 120, visible 10, total 40, offset 15 give buttons of 12, innerHeight
		// 92, a 23-pixel thumb and travel 69, so thumbY = trackY + 2 + round(34.5) = trackY + 37.
		int maximum = Math.max(0, total - visible);
		int innerHeight = Math.max(1, trackHeight - 4);
		int thumbHeight = maximum == 0 ? innerHeight : Math.max(9, innerHeight * visible / Math.max(visible, total));
		thumbHeight = Math.min(innerHeight, thumbHeight);
		int travel = Math.max(0, innerHeight - thumbHeight);
		// The offset is clamped to 0..maximum before scaling, so an out-of-range offset pins the
		// thumb to one end.
		int thumbY = trackY + 2 + (maximum == 0 ? 0 : Math.round((float) (travel * Math.max(0, Math.min(maximum, offset))) / maximum));
		drawRaisedPanel(graphics, x + 2, thumbY, width - 4, thumbHeight);
	}

	/**
	 * Draws three rows centered on centerY that are 1, 3 and 5 pixels wide from top to bottom for
	 * an up arrow, and reversed for a down arrow.
	 */
	private static void drawArrow(GuiGraphics graphics, int centerX, int centerY, boolean up) {
		int color = 0xFF101010;
		for (int row = 0; row < 3; row++) {
			int halfWidth = up ? row : 2 - row;
			int arrowY = centerY + row - 1;
			graphics.fill(centerX - halfWidth, arrowY, centerX + halfWidth + 1, arrowY + 1, color);
		}
	}

	/**
	 * Draws every other pixel along the top and bottom edges. The side dots start at offset 2 and
	 * stop before the last row so the corners are not drawn twice; rectangles under 2 pixels in
	 * either direction are skipped.
	 */
	private static void drawFocusRect(GuiGraphics graphics, int x, int y, int width, int height) {
		if (width < 2 || height < 2) {
			return;
		}
		int color = 0xFF303030;
		for (int offset = 0; offset < width; offset += 2) {
			graphics.fill(x + offset, y, x + offset + 1, y + 1, color);
			graphics.fill(x + offset, y + height - 1, x + offset + 1, y + height, color);
		}
		for (int offset = 2; offset < height - 1; offset += 2) {
			graphics.fill(x, y + offset, x + 1, y + offset + 1, color);
			graphics.fill(x + width - 1, y + offset, x + width, y + offset + 1, color);
		}
	}

	static int titleTextRight(int windowX, int windowWidth) {
		// Right limit for title text, 4 pixels left of the 80-pixel controls block.
		return windowX + windowWidth - TITLE_CONTROLS_WIDTH - 4;
	}

	/**
	 * The buttons sit 23 pixels apart, at 30, 53 and 76 pixels from the right edge; each is 22 x
	 * 20 and 8 pixels below the window top, so all three fall within the 80-pixel controls block.
	 */
	static int closeX(int windowX, int windowWidth) {
		return windowX + windowWidth - 30;
	}

	static int maximizeX(int windowX, int windowWidth) {
		return windowX + windowWidth - 53;
	}

	static int minimizeX(int windowX, int windowWidth) {
		return windowX + windowWidth - 76;
	}

	static int closeY(int windowY) {
		return windowY + 8;
	}

	static int closeWidth() {
		return 22;
	}

	static int closeHeight() {
		return 20;
	}

	/**
	 * Uses half-open ranges: the left and top edges count as inside, while x + 22 and y + 20 do
	 * not.
	 */
	static boolean isOverClose(double mouseX, double mouseY, int windowX, int windowY, int windowWidth) {
		int closeX = closeX(windowX, windowWidth);
		int closeY = closeY(windowY);
		return mouseX >= closeX && mouseX < closeX + closeWidth() && mouseY >= closeY && mouseY < closeY + closeHeight();
	}

	static boolean isOverMaximize(double mouseX, double mouseY, int windowX, int windowY, int windowWidth) {
		return isOverTitleControl(mouseX, mouseY, maximizeX(windowX, windowWidth), windowY);
	}

	static boolean isOverMinimize(double mouseX, double mouseY, int windowX, int windowY, int windowWidth) {
		return isOverTitleControl(mouseX, mouseY, minimizeX(windowX, windowWidth), windowY);
	}

	private static boolean isOverTitleControl(double mouseX, double mouseY, int x, int windowY) {
		int y = closeY(windowY);
		return mouseX >= x && mouseX < x + closeWidth() && mouseY >= y && mouseY < y + closeHeight();
	}

	/**
	 * Scales the source rectangle onto the screen rectangle; the source coordinates are in atlas
	 * pixels because both texture dimensions are given as 1254.
	 */
	private static void blit(GuiGraphics graphics, int x, int y, int width, int height, int sourceX, int sourceY,
			int sourceWidth, int sourceHeight) {
		graphics.blit(WINDOWS, x, y, width, height, sourceX, sourceY, sourceWidth, sourceHeight,
				TEXTURE_SIZE, TEXTURE_SIZE);
	}
}
