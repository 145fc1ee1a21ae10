// Stand-in for Curios's CurioSlot: only what this project calls, with plain behaviour.
package top.theillusivec4.curios.common.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

public class CurioSlot extends Slot {
    public CurioSlot(Container container, int index, int x, int y) { super(container, index, x, y); }
}
