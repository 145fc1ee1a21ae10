// Stand-in for Minecraft's MultiPlayerGameMode: only what this project calls, with plain behaviour.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    /**
     * Sends nothing here.
     */
    public void handleInventoryButtonClick(int containerId, int buttonId) {}
}
