/*
 * Base for enlightenment choice screens that cannot be dismissed: Escape is refused and onClose is
 * final and empty, so subclasses must set the screen themselves.
 */
package com.example.immortal_cultivation_mod.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class EnlightenmentSelectionScreen extends Screen {
    protected EnlightenmentSelectionScreen(Component title) {
        super(title);
    }

    @Override
    public final boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public final void onClose() {
        // Intentionally does nothing so the screen cannot be dismissed.
    }
}
