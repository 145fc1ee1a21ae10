// Stand-in for Minecraft's ContainerListener: only what this project calls, with plain behaviour.
package net.minecraft.world;

public interface ContainerListener {
    void containerChanged(Container container);
}
