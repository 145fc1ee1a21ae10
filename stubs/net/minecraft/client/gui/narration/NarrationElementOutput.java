// Stand-in for Minecraft's NarrationElementOutput: only what this project calls, with plain behaviour.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
