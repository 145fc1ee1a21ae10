// Stand-in for JEI's IGuiHelper: only what this project calls, with plain behaviour.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.level.ItemLike;

public class IGuiHelper {
    public record ItemLikeDrawable(ItemLike itemLike) implements IDrawable {}
    public IDrawable createDrawableItemLike(ItemLike itemLike) { return new ItemLikeDrawable(itemLike); }
}
