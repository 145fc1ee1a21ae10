// Stand-in for JEI's IRecipeExtrasBuilder: only what this project calls, with plain behaviour.
package mezz.jei.api.gui.widgets;

import java.util.ArrayList;
import java.util.List;
import mezz.jei.api.gui.placement.IPlaceable;
import net.minecraft.network.chat.Component;

public class IRecipeExtrasBuilder {
    public static class Widget extends IPlaceable {
        public final String kind; public final Object value; public final int width, height;
        Widget(String kind, Object value, int width, int height) { this.kind = kind; this.value = value; this.width = width; this.height = height; }
    }
    private final List<Widget> widgets = new ArrayList<>();
    private Widget add(Widget widget) { widgets.add(widget); return widget; }
    /**
     * Only records the widget; JEI draws a flame that animates over cookTime ticks.
     */
    public IPlaceable addAnimatedRecipeFlame(int cookTime) { return add(new Widget("flame", cookTime, 14, 14)); }
    public IPlaceable addRecipeArrow() { return add(new Widget("arrow", null, 24, 17)); }
    public IPlaceable addText(Component text, int maxWidth, int maxHeight) { return add(new Widget("text", text, maxWidth, maxHeight)); }
}
