// Stand-in for Minecraft's KeyboardHandler: only what this project calls, with plain behaviour.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";
    /**
     * Keeps text in memory, not the system clipboard.
     */
    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { this.clipboard = text; }
}
