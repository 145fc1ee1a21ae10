/*
 * Shows diagnostic text from debug-eye snapshots in five tabbed pages, with buttons to freeze the
 * view, copy it and close. The Freeze button pins one snapshot; otherwise each frame reads the
 * latest snapshot from the client store through data(). currentLines() picks the current page's
 * lines from that snapshot. render() wraps those lines, works out the scroll limit and draws the
 * visible slice. The wheel and key handlers clamp against the limit from the last render. Pressing
 * a tab or Freeze calls rebuildWidgets(), which runs init() again so button labels and enabled
 * states match the new state.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.DebugEyeClient;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DebugEyeScreen extends Screen {
    /**
     * The array order gives the page index that currentLines() switches on, so reordering it
     * changes which snapshot list each tab shows.
     */
    private static final String[] PAGES = {
            "luck_tab", "player_tab", "target_tab", "events_tab", "raw_tab"
    };

    private int page;
    private int scroll;
    /**
     * Set during each render from the wrapped content height; the wheel and key handlers clamp
     * against this value, so it lags by at most one frame.
     */
    private int maximumScroll;
    private boolean frozen;
    /**
     * May be null if freezing happens before any snapshot arrives; currentLines() then shows the
     * waiting line.
     */
    private DebugEyePayloads.Snapshot frozenSnapshot;

    public DebugEyeScreen() {
        super(DebugEyeDiagnostics.text("title"));
    }

    private DebugEyePayloads.Snapshot data() {
        return frozen ? frozenSnapshot : DebugEyeClient.latest();
    }

    @Override
    protected void init() {
        // For example, a width of 436 gives min(105, 420 / 5) = 84, so tab i sits at x = 8 + 84 *
        // i and is 82 wide.
        int tabWidth = Math.min(105, (width - 16) / PAGES.length);
        for (int index = 0; index < PAGES.length; index++) {
            // A loop variable cannot be captured by the lambda, so it is copied into an
            // effectively final local first.
            int targetPage = index;
            Button button = Button.builder(DebugEyeDiagnostics.text(PAGES[index]), pressed -> {
                        page = targetPage;
                        scroll = 0;
                        rebuildWidgets();
                    })
                    .bounds(8 + index * tabWidth, 25, tabWidth - 2, 20)
                    .build();
            // The open page's tab is disabled; this only updates because each tab press rebuilds
            // the widgets.
            button.active = page != index;
            addRenderableWidget(button);
        }
        int buttonWidth = Math.min(110, (width - 24) / 3);
        // The label is fixed when the button is built, so toggling must rebuild the widgets to
        // swap freeze and resume.
        addRenderableWidget(Button.builder(DebugEyeDiagnostics.text(frozen ? "resume" : "freeze"), pressed -> {
            if (!frozen) {
                // The snapshot is captured only when entering the frozen state; on resume the old
                // one stays but data() stops reading it.
                frozenSnapshot = DebugEyeClient.latest();
            }
            frozen = !frozen;
            rebuildWidgets();
        }).bounds(8, height - 26, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(DebugEyeDiagnostics.text("copy"), pressed -> {
            if (minecraft != null) {
                // Copies the unwrapped lines of the current page only, joined with newlines, as
                // plain strings without formatting.
                minecraft.keyboardHandler.setClipboard(String.join("\n", currentLines().stream()
                        .map(Component::getString)
                        .toList()));
            }
        }).bounds(12 + buttonWidth, height - 26, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), pressed -> onClose())
                .bounds(width - buttonWidth - 8, height - 26, buttonWidth, 20).build());
    }

    private List<Component> currentLines() {
        DebugEyePayloads.Snapshot snapshot = data();
        if (snapshot == null) {
            return List.of(DebugEyeDiagnostics.text("waiting"));
        }
        // Any page value outside 1 to 4 falls through to the luck list, which is also page 0.
        return switch (page) {
            case 1 -> snapshot.player();
            case 2 -> snapshot.target();
            case 3 -> snapshot.events();
            case 4 -> snapshot.raw();
            default -> snapshot.luck();
        };
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // Closes the screen within a tick of the client-side debug-eye flag turning off.
        if (!ClientData.debugEyeEnabled()) {
            onClose();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xF010151B);
        graphics.drawString(font, title, 8, 9, 0xFFE5C888, false);

        DebugEyePayloads.Snapshot snapshot = data();
        // Frozen takes precedence over stale, and stale over live; live shows the snapshot tick,
        // or a dash when there is none.
        Component status = frozen
                ? DebugEyeDiagnostics.text("frozen")
                : DebugEyeClient.stale()
                ? DebugEyeDiagnostics.text("stale")
                : DebugEyeDiagnostics.text("live", snapshot == null ? "—" : snapshot.tick());
        // The x position never goes below 140, so on narrow screens the status stays right of the
        // title.
        graphics.drawString(font, status, Math.max(140, width - font.width(status) - 8), 9, 0xFFB0BEC8, false);

        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : currentLines()) {
            wrapped.addAll(font.split(line, width - 32));
        }
        int top = 53;
        int bottom = height - 34;
        int lineHeight = 12;
        // For example, 30 wrapped lines at a height of 240 give 360 pixels of content against a
        // 206 - 53 = 153 pixel view, so the limit is 207. The max(1, ...) keeps the view height
        // positive on tiny windows.
        maximumScroll = Math.max(0, wrapped.size() * lineHeight - Math.max(1, bottom - top));
        // Re-clamping here handles content that shrank after a tab switch or a new snapshot.
        scroll = Math.max(0, Math.min(scroll, maximumScroll));

        graphics.enableScissor(8, top, width - 12, bottom);
        // Drawing starts at the first line that is partly visible. With a scroll of 30, index 2
        // lands at y = 47 and the scissor clips its top.
        for (int index = Math.max(0, scroll / lineHeight); index < wrapped.size(); index++) {
            int y = top + index * lineHeight - scroll;
            if (y > bottom) {
                break;
            }
            graphics.drawString(font, wrapped.get(index), 10, y, 0xFFE0E5EA, false);
        }
        graphics.disableScissor();
        if (maximumScroll > 0) {
            int trackHeight = bottom - top;
            // The thumb length is proportional to the visible share of the content, with a minimum
            // of 12. The example above gives 153 * 153 / 360 = 65.
            int thumbHeight = Math.max(12, trackHeight * trackHeight / (trackHeight + maximumScroll));
            int thumbY = top + (trackHeight - thumbHeight) * scroll / maximumScroll;
            graphics.fill(width - 8, top, width - 5, bottom, 0xFF29343D);
            graphics.fill(width - 8, thumbY, width - 5, thumbY + thumbHeight, 0xFFB3BDC5);
        }
        for (var renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // One wheel notch moves 36 pixels, which is three lines; a positive vertical value scrolls
        // toward the top.
        scroll = Math.max(0, Math.min(maximumScroll, scroll - (int) (vertical * 36)));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handling the debug eye key here consumes it, so it does not reach the default screen key
        // handling.
        if (ModKeyMappings.DEBUG_EYE.get().matches(keyCode, scanCode)) {
            // Shift closes the screen without turning the debug eye off
            if (!hasShiftDown()) {
                PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleDebugEyePayload());
            }
            onClose();
            return true;
        }
        if (keyCode == 267) {
            // Pages down by the screen height minus 90; a height of 240 moves 150 pixels, capped
            // at the limit.
            scroll = Math.min(maximumScroll, scroll + height - 90);
            return true;
        }
        if (keyCode == 266) {
            scroll = Math.max(0, scroll - height + 90);
            return true;
        }
        if (keyCode == 268) {
            scroll = 0;
            return true;
        }
        if (keyCode == 269) {
            scroll = maximumScroll;
            return true;
        }
        // Any other key goes to the base screen handling, which includes closing on escape.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
