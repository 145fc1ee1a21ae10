// Stand-in for JEI's IDrawable: only what this project calls, with plain behaviour.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
