// Stand-in for Minecraft's MouseHandler: only what this project calls, with plain behaviour.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;
    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; }
    public void releaseMouse() { mouseGrabbed = false; }
    public double xpos() { return 0; }
    public double ypos() { return 0; }
}
