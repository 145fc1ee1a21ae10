// Stand-in for Minecraft's ContainerSynchronizer: only what the stand-in's menus send, with plain behaviour.
package net.minecraft.world.inventory;

public interface ContainerSynchronizer {
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
