/*
 * Picks one uniform scale that fits a required layout into a screen area, capped at maximumScale,
 * and reports the logical size the area has at that scale; toMenu and toScreen convert coordinates
 * between the two spaces.
 */
package com.example.immortal_cultivation_mod.screen;

/**
 * 自定义 GUI 的统一视口和逆坐标变换。统一缩放保持原始比例，且缩放倍率不超过 maximumScale。
 */
public record MenuViewport(double scale, int logicalWidth, int logicalHeight) {
	public static MenuViewport fit(int width, int height, int requiredWidth, int requiredHeight, double maximumScale) {
		int safeWidth = Math.max(1, width);
		int safeHeight = Math.max(1, height);
		double scale = Math.min(maximumScale, Math.min(
				(double) safeWidth / Math.max(1, requiredWidth),
				(double) safeHeight / Math.max(1, requiredHeight)));
		// The small epsilon lets a quotient that falls just short of a whole number through
		// rounding still floor to it.
		return new MenuViewport(
				scale,
				Math.max(1, (int) Math.floor(safeWidth / scale + 1.0E-7)),
				Math.max(1, (int) Math.floor(safeHeight / scale + 1.0E-7)));
	}

	public double toMenu(double coordinate) {
		return coordinate / scale;
	}

	public double toScreen(double coordinate) {
		return coordinate * scale;
	}
}
