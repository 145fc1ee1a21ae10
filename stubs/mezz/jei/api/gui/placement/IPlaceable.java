// Stand-in for JEI's IPlaceable: only what this project calls, with plain behaviour.
package mezz.jei.api.gui.placement;

public class IPlaceable {
    private int x, y;
    public IPlaceable setPosition(int x, int y) { this.x = x; this.y = y; return this; }
    public int getX() { return x; }
    public int getY() { return y; }
}
