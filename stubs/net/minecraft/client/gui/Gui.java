// Stand-in for Minecraft's Gui: only what this project calls, with plain behaviour.
package net.minecraft.client.gui;

public class Gui {
}
