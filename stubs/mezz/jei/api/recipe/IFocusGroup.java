// Stand-in for JEI's IFocusGroup: only what this project calls, with plain behaviour.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
