/*
 * Game tests that check MenuViewport and SystemWindowState arithmetic without touching the world,
 * then call succeed. The first sweeps four resolutions, GUI scales 1–6 and three layouts,
 * asserting that the layout fits, that the scale never exceeds 1, and that controls on a centred
 * 430×344 menu stay on screen and survive a round trip to screen space and back. The second
 * resizes system windows across five screens, checking normal and maximized states and that hit
 * testing inverts the nested transforms.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class MenuViewportGameTests {
	@GameTest(template = "fate_test")
	public static void cultivationControlsFitAndHitAtEveryGuiScale(GameTestHelper helper) {
		int[][] resolutions = {{854, 480}, {1280, 720}, {1920, 1080}, {3440, 1440}};
		for (int[] resolution : resolutions) {
			for (int guiScale = 1; guiScale <= 6; ++guiScale) {
				// The scaled screen size rounds up: 854×480 at scale 6 gives 143×80, and fitting
				// 488×360 into that gives scale min(1, 143/488, 80/360) ≈ 0.222 and a logical size
				// of 643×360.
				int screenWidth = (int) Math.ceil((double) resolution[0] / guiScale);
				int screenHeight = (int) Math.ceil((double) resolution[1] / guiScale);
				int[][] layouts = {{488, 360}, {506, 360}, {450, 405}};
				for (int[] layout : layouts) {
					MenuViewport viewport = MenuViewport.fit(screenWidth, screenHeight, layout[0], layout[1], 1.0);
					helper.assertTrue(viewport.logicalWidth() >= layout[0] && viewport.logicalHeight() >= layout[1],
							"Full menu, including tabs and bottom controls, has layout space");
					helper.assertTrue(viewport.toScreen(viewport.logicalWidth()) <= screenWidth + 1.0E-3
							&& viewport.toScreen(viewport.logicalHeight()) <= screenHeight + 1.0E-3,
							"Menu fits viewport");
					helper.assertTrue(viewport.scale() <= 1.0 && viewport.scale() > 0.0,
							"Never enlarge past chosen GUI scale");
					// When the layout fits unscaled, the 1.0 cap must set the scale.
					if (screenWidth >= layout[0] && screenHeight >= layout[1]) {
						helper.assertTrue(viewport.scale() == 1.0, "Large viewports retain original size");
					}

					// Controls sit relative to a 430×344 menu centred in the logical area; the
					// first starts 21 units to its left.
					double menuLeft = (viewport.logicalWidth() - 430) / 2.0;
					double menuTop = (viewport.logicalHeight() - 344) / 2.0;
					double[][] controls = {
							{menuLeft - 21.0, menuTop + 81.0, 25.0, 52.0},
							{menuLeft + 171.0, menuTop + 72.0, 18.0, 18.0},
							{menuLeft + 309.0, menuTop + 310.0, 89.0, 20.0}};
					for (double[] control : controls) {
						// Only the 488-wide layout gets the on-screen and hit checks.
						if (layout[0] == 488) {
							helper.assertTrue(viewport.toScreen(control[0]) >= 0.0
									&& viewport.toScreen(control[1]) >= 0.0
									&& viewport.toScreen(control[0] + control[2]) <= screenWidth
									&& viewport.toScreen(control[1] + control[3]) <= screenHeight,
									"Visible controls stay on screen");
							// Each control's centre, taken to screen space and back as a mouse
							// click would be, must still fall inside that control.
							double hitX = viewport.toMenu(viewport.toScreen(control[0] + control[2] / 2.0));
							double hitY = viewport.toMenu(viewport.toScreen(control[1] + control[3] / 2.0));
							helper.assertTrue(hitX >= control[0] && hitX < control[0] + control[2]
									&& hitY >= control[1] && hitY < control[1] + control[3],
									"Rendered button center hits same control");
						}
					}
					double sampleDelta = 17.25;
					helper.assertTrue(Math.abs(viewport.toMenu(viewport.toScreen(sampleDelta)) - sampleDelta) < 1.0E-4,
							"Drag distances use same inverse transform as clicks");
				}
			}
		}
		helper.succeed();
	}

	@GameTest(template = "fate_test")
	public static void systemWindowFitsAfterGuiScaleChanges(GameTestHelper helper) {
		int[][] layouts = {{480, 302}, {500, 326}, {620, 390}};
		for (int[] layout : layouts) {
			SystemWindowState window = new SystemWindowState(layout[0], layout[1]);
			int[][] screens = {{960, 540}, {320, 240}, {480, 270}, {1920, 1080}, {320, 240}};
			for (int[] screen : screens) {
				// This scale fits the layout into the screen less 12 pixels and is capped at 0.82;
				// the desktop is the full screen measured in those units.
				double guiScale = MenuViewport.fit(screen[0] - 12, screen[1] - 12, layout[0], layout[1], 0.82).scale();
				int desktopWidth = (int) Math.floor(screen[0] / guiScale);
				int desktopHeight = (int) Math.floor(screen[1] / guiScale);
				// Re-centred after each resize; the repeated 320×240 entry checks a small screen
				// again after a large one.
				window.initializeCentered(desktopWidth, desktopHeight);
				// Two passes per screen: the window as initialized, then after the toggleMaximize
				// at the end of the first pass.
				for (int maximized = 0; maximized < 2; ++maximized) {
					helper.assertTrue(window.x() >= 0 && window.y() >= 0
							&& (window.x() + window.width()) * guiScale <= screen[0] + 1.0E-3
							&& (window.y() + window.renderedHeight()) * guiScale <= screen[1] + 1.0E-3,
							"Normal and maximized windows fit after resize");
					SystemWindowState.ContentLayout content = window.contentLayout(layout[0], layout[1]);
					// A footer control 63 and 27 units in from the layout's bottom-right corner,
					// offset by the window position, goes through the content translation and
					// scale and then the GUI scale; virtualX and virtualY must undo both.
					double footerControlLocalX = window.x() + layout[0] - 63;
					double footerControlLocalY = window.y() + layout[1] - 27;
					double menuX = content.translationX() + footerControlLocalX * content.scale();
					double menuY = content.translationY() + footerControlLocalY * content.scale();
					double screenX = menuX * guiScale;
					double screenY = menuY * guiScale;
					helper.assertTrue(Math.abs(content.virtualX(screenX / guiScale) - footerControlLocalX) < 1.0E-3
							&& Math.abs(content.virtualY(screenY / guiScale) - footerControlLocalY) < 1.0E-3,
							"System footer control hit testing matches both nested transforms");
					window.toggleMaximize(desktopWidth, desktopHeight);
				}
			}
		}
		helper.succeed();
	}
}
