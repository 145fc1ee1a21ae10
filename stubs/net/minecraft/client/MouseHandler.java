// Stand-in for Minecraft's MouseHandler: only what this project calls, with plain behaviour.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;
    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; }
    public void releaseMouse() { mouseGrabbed = false; }
    /**
     * Always 0 here; Minecraft returns the tracked cursor position.
     */
    public double xpos() { return 0; }
    public double ypos() { return 0; }
    /** A wheel turn goes to the open screen; with none, a player's client posts it as MouseScrollingEvent. */
    public void onScroll(long window, double xOffset, double yOffset) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(xpos(), ypos(), xOffset, yOffset);
        else if (minecraft.player != null) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent(xOffset, yOffset));
    }
}
