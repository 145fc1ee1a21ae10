/*
 * Keeps the latest debug-eye snapshot received on the client and draws it as a word-wrapped text
 * panel in the top-right corner of the HUD. accept stores a snapshot and its arrival time only
 * while ClientData has the debug eye enabled, and render reads that shared static state every
 * frame. The panel always shows a title and a key hint, then either a waiting line or the
 * snapshot's HUD lines, with a stale notice first if the snapshot is old. Logging out turns the
 * feature off, but a stored snapshot stays until clear is called.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.network.DebugEyePayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class DebugEyeClient {
    /**
     * Written by accept and clear and read by render; receivedAt is a System.nanoTime reading, so
     * it only means something compared with another nanoTime call.
     */
    private static DebugEyePayloads.Snapshot latest;
    private static long receivedAt;

    public static DebugEyePayloads.Snapshot latest() {
        return latest;
    }

    public static void accept(DebugEyePayloads.Snapshot snapshot) {
        if (!ClientData.debugEyeEnabled()) {
            return;
        }
        latest = snapshot;
        receivedAt = System.nanoTime();
    }

    public static void clear() {
        latest = null;
        receivedAt = 0L;
    }

    public static boolean stale() {
        // 3_000_000_000 nanoseconds is three seconds; with no snapshot stored this is always
        // false.
        return latest != null && System.nanoTime() - receivedAt > 3_000_000_000L;
    }

    public static Component hint() {
        return DebugEyeDiagnostics.text("hint", ModKeyMappings.DEBUG_EYE.get().getTranslatedKeyMessage());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Once disabled, accept ignores snapshots and render draws nothing until the debug eye is
        // turned on again.
        ClientData.setDebugEyeEnabled(false);
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientData.debugEyeEnabled() || mc.player == null || mc.screen != null || mc.options.hideGui) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // The panel is at most 325 wide, and on narrow screens 16 less than the GUI width; it sits
        // 6 from the right edge. Example: guiWidth 480 gives maxWidth 325 and left 149.
        int maxWidth = Math.min(325, graphics.guiWidth() - 16);
        int left = graphics.guiWidth() - maxWidth - 6;
        int top = 6;
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(mc.font.split(DebugEyeDiagnostics.text("title"), maxWidth - 10));
        lines.addAll(mc.font.split(hint(), maxWidth - 10));
        if (latest == null) {
            lines.addAll(mc.font.split(DebugEyeDiagnostics.text("waiting"), maxWidth - 10));
        } else {
            if (stale()) {
                lines.addAll(mc.font.split(DebugEyeDiagnostics.text("stale"), maxWidth - 10));
            }
            for (Component line : latest.hud()) {
                lines.addAll(mc.font.split(line, maxWidth - 10));
            }
        }

        // Rows are 10 high, and the count is limited to what fits in the GUI height minus 65, but
        // never below 3 unless there are fewer lines. Example: guiHeight 270 gives (270 - 65) / 10
        // = 20 rows.
        int rows = Math.min(lines.size(), Math.max(3, (graphics.guiHeight() - 65) / 10));
        graphics.fill(left, top, left + maxWidth, top + 8 + rows * 10, 0xD010151B);
        for (int index = 0; index < rows; index++) {
            int color = index == 0 ? 0xFFE5C888 : index == 1 ? 0xFF9AAABA : 0xFFE0E5EA;
            graphics.drawString(mc.font, lines.get(index), left + 5, top + 4 + index * 10, color, false);
        }
    }
}
