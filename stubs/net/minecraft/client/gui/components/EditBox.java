// Stand-in for Minecraft's EditBox: only what this project calls, with plain behaviour.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A text field that filters and caps its value and tells a responder of each change, but it draws
 * nothing and keeps no selection, so formatter, hint, colours and border are only stored.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean textShadow = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private int cursorPos;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private BiFunction<String, Integer, FormattedCharSequence> formatter;
    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }
    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) { this(font, x, y, width, height, message); if (previous != null) value = previous.value; }
    public String getValue() { return value; }
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        if (responder != null) responder.accept(value);
    }
    /**
     * Unlike the game's, which trims the inserted text to the space left under the cap, this stub
     * rejects the whole insertion when the result would be too long.
     */
    public void insertText(String text) {
        String next = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next; cursorPos += text.length();
        if (responder != null) responder.accept(value);
    }
    /**
     * The game's calls the responder after cutting the value; this stub cuts it silently.
     */
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; if (value.length() > maxLength) value = value.substring(0, maxLength); }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextShadow(boolean textShadow) { this.textShadow = textShadow; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setTextColorUneditable(int color) { this.textColorUneditable = color; }
    public void setHint(Component hint) { this.hint = hint; }
    public int getCursorPosition() { return cursorPos; }
    public void setCursorPosition(int pos) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }
    /**
     * The select flag is ignored here, where the game's extends the selection.
     */
    public void moveCursorToEnd(boolean select) { cursorPos = value.length(); }
    public void moveCursorToStart(boolean select) { cursorPos = 0; }
    @Override public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !editable || !isActive() || codePoint < 32 || codePoint == 127) return false;
        insertText(Character.toString(codePoint));
        return true;
    }
    /**
     * Only backspace and the left and right arrows act here; the game's also handles delete, home,
     * end and clipboard shortcuts.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !isActive()) return false;
        if (keyCode == 259 && editable && cursorPos > 0) {
            value = value.substring(0, cursorPos - 1) + value.substring(cursorPos); cursorPos--;
            if (responder != null) responder.accept(value);
            return true;
        }
        if (keyCode == 263) { setCursorPosition(cursorPos - 1); return true; }
        if (keyCode == 262) { setCursorPosition(cursorPos + 1); return true; }
        return keyCode != 256;
    }
    @Override public void onClick(double mouseX, double mouseY) { setFocused(true); }
    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    @Override protected void updateWidgetNarration(NarrationElementOutput output) {}
}
