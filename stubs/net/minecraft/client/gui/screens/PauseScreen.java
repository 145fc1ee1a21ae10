// Stand-in for Minecraft's PauseScreen: only what this project calls, with plain behaviour.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;
    public PauseScreen(boolean showPauseMenu) { super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused")); this.showPauseMenu = showPauseMenu; }
    public boolean showsPauseMenu() { return showPauseMenu; }
}
