// Stand-in for JEI's IJeiHelpers: only what this project calls, with plain behaviour.
package mezz.jei.api.helpers;

public class IJeiHelpers {
    private final IGuiHelper guiHelper = new IGuiHelper();
    public IGuiHelper getGuiHelper() { return guiHelper; }
}
