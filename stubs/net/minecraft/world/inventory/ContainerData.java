// Stand-in for Minecraft's ContainerData: only what this project calls, with plain behaviour.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
    void set(int index, int value);
    int getCount();
}
