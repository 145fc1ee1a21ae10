// Stand-in for Curios's ICurioStacksHandler: only what this project calls, with plain behaviour.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
    IDynamicStackHandler getCosmeticStacks();
    int getSlots();
    List<Boolean> getRenders();
}
