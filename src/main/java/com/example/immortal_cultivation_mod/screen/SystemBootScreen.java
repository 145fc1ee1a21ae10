/*
 * Plays a typewriter-style boot sequence. It uses a fixed list of lines, Chinese if the client
 * language starts with "zh" and English otherwise, and the last line names the granted system
 * type. tick moves lineIndex, characterIndex and pauseTicks forward and sets complete. render
 * reads those same fields to draw the finished lines and the partly typed current line, dropping
 * older lines off the top. The mouse, key and Esc handlers block closing until complete is true,
 * and then they allow it.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.system.OuterSystemType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 外挂启动自检动画。
 */
public class SystemBootScreen extends Screen {
    private static final int WINDOW_W = 460;
    private static final int WINDOW_H = 290;
    private static final int TITLE_HEIGHT = 35;
    /**
     * Number of characters revealed per tick.
     */
    private static final int CHARACTER_TICKS = 1;
    /**
     * Ticks to wait after a line is finished before the next one starts.
     */
    private static final int LINE_PAUSE_TICKS = 6;

    private final String systemType;
    private final List<String> lines;
    private int lineIndex;
    private int characterIndex;
    private int pauseTicks;
    private boolean complete;

    public SystemBootScreen(String systemType) {
        super(Component.literal("Outer Sequence"));
        this.systemType = systemType;
        // Built once in the constructor, so the language and the type name are fixed at that
        // point.
        this.lines = bootLines(systemType);
    }

    @Override
    protected void init() {
        // Minecraft also calls init when the window is resized, so a resize restarts the animation
        // from the first line.
        lineIndex = 0;
        characterIndex = 0;
        pauseTicks = 0;
        complete = false;
    }

    @Override
    public void tick() {
        if (complete) return;
        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }

        // Covers an empty line list, which would otherwise reach lines.get with no line to read.
        if (lineIndex >= lines.size()) {
            complete = true;
            return;
        }

        String line = lines.get(lineIndex);
        // A 30-character line takes 30 ticks and is then followed by 6 pause ticks. An empty line
        // is finished on its first tick, so it costs one tick plus the pause.
        characterIndex = Math.min(line.length(), characterIndex + CHARACTER_TICKS);
        if (characterIndex >= line.length()) {
            lineIndex++;
            characterIndex = 0;
            pauseTicks = LINE_PAUSE_TICKS;
            // complete is set as soon as the last line finishes, so the pause just set is never
            // used, because tick returns early once complete.
            if (lineIndex >= lines.size()) complete = true;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xEE020711);

        // The window shrinks to leave at least 12 px on each side of small screens.
        int windowW = Math.min(WINDOW_W, width - 24);
        int windowH = Math.min(WINDOW_H, height - 24);
        int x = (width - windowW) / 2;
        int y = (height - windowH) / 2;

        SystemGuiTextures.drawWindow(graphics, x, y, windowW, windowH);
        SystemGuiTextures.drawInsetPanel(graphics, x + 7, y + TITLE_HEIGHT, windowW - 14,
                windowH - TITLE_HEIGHT - 8, 0xFF010713);

        // 标题文本绘制在标题栏内，内容区保持深色终端
        graphics.fill(x + 9, y + TITLE_HEIGHT + 2, x + windowW - 9, y + windowH - 10, 0xFF010713);
        graphics.drawString(font, "OUTER_SEQUENCE.EXE", x + 13, y + 13, 0xFFFFFFFF, true);

        int textX = x + 18;
        int textY = y + TITLE_HEIGHT + 14;
        int textBottom = y + windowH - 28;
        // Lines are 11 px apart. With the full 290 px window, textBottom − textY is 262 − 49 =
        // 213, which gives 19 rows.
        int visibleRows = Math.max(1, (textBottom - textY) / 11);
        int completedTail = Math.min(lineIndex, lines.size());
        int firstCompleted = Math.max(0, completedTail - visibleRows + 1);

        int currentY = textY;
        for (int i = firstCompleted; i < completedTail; i++) {
            graphics.drawString(font, lines.get(i), textX, currentY, colorFor(lines.get(i)), false);
            currentY += 11;
        }

        // The current line is drawn only if there is room for it; the trailing underscore acts as
        // the cursor.
        if (!complete && lineIndex < lines.size() && currentY <= textBottom) {
            String line = lines.get(lineIndex);
            String visible = line.substring(0, Math.min(characterIndex, line.length()));
            graphics.drawString(font, visible + "_", textX, currentY, colorFor(line), false);
        } else if (complete) {
            // The continue prompt goes in a fixed spot near the bottom edge, not below the last
            // line.
            graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.system.continue"),
                    textX, y + windowH - 23, 0xFF78D6FF, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int windowW = Math.min(WINDOW_W, width - 24);
        int windowH = Math.min(WINDOW_H, height - 24);
        int x = (width - windowW) / 2;
        int y = (height - windowH) / 2;
        // The hit test uses the same window geometry as render, so the close area matches what is
        // drawn.
        if (complete && button == 0 && SystemGuiTextures.isOverClose(mouseX, mouseY, x, y, windowW)) {
            onClose();
            return true;
        }
        // Every click is reported as handled, even when nothing happens, so clicks do not go any
        // further.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Before completion every key is swallowed. After completion only these three key codes
        // close the screen.
        if (complete && (keyCode == 256 || keyCode == 257 || keyCode == 32)) {
            onClose();
        }
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc cannot close the screen until the sequence has finished.
        return complete;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static int colorFor(String line) {
        // Matching is by case-sensitive substring, and the warning check runs first, so a line
        // containing both kinds of marker gets the warning color.
        if (line.contains("WARN") || line.contains("警告")) return 0xFFFFCF54;
        if (line.contains("SUCCESS") || line.contains("绑定完成") || line.contains("OK") || line.contains("通过")) {
            return 0xFF64FF91;
        }
        return 0xFF72CFFF;
    }

    private static List<String> bootLines(String typeId) {
        // Decided from the selected language code, so every "zh" variant gets the Chinese lines.
        boolean chinese = Minecraft.getInstance().getLanguageManager().getSelected().startsWith("zh");
        // The type id is turned into its translated display name for the final line.
        String typeName = Component.translatable(OuterSystemType.byId(typeId).translationKey()).getString();
        List<String> result = new ArrayList<>();
        if (chinese) {
            result.addAll(List.of(
                    "【未知协议】检测到可承载个体。",
                    "【未知协议】开始建立天外连接……",
                    "",
                    "【检定中】扫描神魂波动……",
                    "【检定中】扫描命格结构……",
                    "【检定中】扫描肉身承载……",
                    "【检定中】扫描灵气回路……",
                    "",
                    "【通过】宿主满足最低适配要求。",
                    "【通过】允许接入外序列。",
                    "",
                    "【连接中】正在开启天外检索……",
                    "【连接中】正在读取无主系统库……",
                    "【连接中】正在提取可适配模块……",
                    "",
                    "【警告】当前位面法则出现轻微排斥。",
                    "【警告】检测到异常因果扰动。",
                    "【警告】检测到未知高维注视。",
                    "",
                    "【抽取中】开始随机抽取系统……",
                    "【抽取中】正在演算命格分支……",
                    "【抽取中】正在移除冲突系统……",
                    "【抽取中】正在稳定最终结果……",
                    "",
                    "【锁定中】结果即将确定……",
                    "【锁定中】宿主唯一识别完成……",
                    "【锁定中】系统权限写入中……",
                    "",
                    "【绑定完成】系统接入成功。",
                    "【绑定完成】你已获得：" + typeName));
        } else {
            result.addAll(List.of(
                    "[BOOT] Unknown protocol detected...",
                    "[BOOT] Establishing outer-link...",
                    "",
                    "[SCAN] Host soul signature detected.",
                    "[SCAN] Verifying body compatibility...",
                    "[SCAN] Verifying fate deviation...",
                    "[SCAN] Verifying spiritual vessel...",
                    "",
                    "[OK] Minimum conditions satisfied.",
                    "[OK] Host accepted.",
                    "",
                    "[LINK] Accessing outer sequence...",
                    "[LINK] Reading unbound system archive...",
                    "[LINK] Extracting candidate modules...",
                    "",
                    "[WARN] Local reality instability detected.",
                    "[WARN] Non-native authority entering current world.",
                    "",
                    "[ROLL] Beginning system randomization...",
                    "[ROLL] Locking host identity...",
                    "[ROLL] Calculating destiny branch...",
                    "[ROLL] Filtering incompatible modules...",
                    "[ROLL] Stabilizing sequence...",
                    "",
                    "[......]",
                    "[......]",
                    "[......]",
                    "",
                    "[RESULT] Candidate selected.",
                    "[RESULT] Preparing final bind...",
                    "[BIND] Writing system authority into host...",
                    "[BIND] Sealing connection...",
                    "[BIND] Preventing manual removal...",
                    "[BIND] Finalizing...",
                    "",
                    "[SUCCESS] System bound successfully.",
                    "[SUCCESS] Granted system: " + typeName));
        }
        return result;
    }
}
