// Stand-in for Minecraft's FormattedCharSequence: only what this project calls, with plain behaviour.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";
    String text();
    /**
     * The style is ignored here, unlike Minecraft, which keeps it.
     */
    static FormattedCharSequence forward(String text, Style style) { return () -> text; }
}
