/*
 * Main NPC menu: a two-column grid of buttons that either open an NpcOptionScreen on a chosen page
 * with the same NPC data or send a follow or stay action directly. Status is stripped from the
 * data on entry, and afterwards only follow and stay statuses are shown. While the guidance client
 * reports a matching current action, the foreground pass draws a pulsing gold outline around the
 * talk, interact, trade or quest button. Closing the screen goes through closeInteraction instead
 * of the default close.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.client.NpcClientData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class NpcInteractionScreen extends AbstractNpcScreen {
    /**
     * Held only so renderForeground can outline them; the teach, inventory and about buttons are
     * not stored.
     */
    private NpcButton talkButton;
    private NpcButton interactButton;
    private NpcButton tradeButton;
    private NpcButton questButton;

    public NpcInteractionScreen(NpcClientData data) {
        super(data.withoutStatus(), Component.translatable("screen.immortal_cultivation_mod.npc.title"));
    }

    @Override
    protected void buildContent() {
        int x = contentX();
        // The grid starts 22 pixels down to leave room for the section title drawn at contentY.
        int y = contentY() + 22;
        int gap = 8;
        // Two columns share the width minus one gap, e.g. contentWidth 200 gives (200 - 8) / 2 =
        // 96 pixels each. Rows are 25 tall plus a 7-pixel gap, so each row sits 32 pixels under
        // the last.
        int buttonWidth = (contentWidth() - gap) / 2;
        int buttonHeight = 25;

        talkButton = addPageButton(x, y, buttonWidth, buttonHeight, "talk", NpcOptionScreen.Page.TALK);
        interactButton = addPageButton(
                x + buttonWidth + gap, y,
                buttonWidth, buttonHeight,
                "interact", NpcOptionScreen.Page.INTERACT
        );

        int secondRowY = y + buttonHeight + 7;
        tradeButton = addPageButton(x, secondRowY, buttonWidth, buttonHeight, "trade", NpcOptionScreen.Page.TRADE);
        questButton = addPageButton(
                x + buttonWidth + gap, secondRowY,
                buttonWidth, buttonHeight,
                "quest", NpcOptionScreen.Page.QUEST
        );

        int thirdRowY = secondRowY + buttonHeight + 7;
        // The travel button reads as stop when the command mode is exactly "following" and as
        // travel otherwise; both states send the same toggle action.
        Component travelLabel = Component.translatable(
                "screen.immortal_cultivation_mod" + ("following".equals(data.commandMode())
                        ? ".npc.travel.stop"
                        : ".npc.action.travel")
        );
        addNpcButton(
                x, thirdRowY, buttonWidth, buttonHeight, travelLabel,
                () -> sendAction("TOGGLE_FOLLOW")
        );
        addNpcButton(
                x + buttonWidth + gap, thirdRowY, buttonWidth, buttonHeight,
                Component.translatable("screen.immortal_cultivation_mod.npc.action.stay"),
                () -> sendAction("STAY")
        );

        int fourthRowY = thirdRowY + buttonHeight + 7;
        addPageButton(
                x, fourthRowY, buttonWidth, buttonHeight,
                "teach", NpcOptionScreen.Page.TEACH
        );
        addPageButton(
                x + buttonWidth + gap, fourthRowY,
                buttonWidth, buttonHeight,
                "inventory", NpcOptionScreen.Page.INVENTORY
        );

        int closeY = fourthRowY + buttonHeight + 7;
        // The about button spans both columns; with the 32-pixel row step it ends at contentY +
        // 175, just above the info text at + 180.
        addPageButton(x, closeY, contentWidth(), buttonHeight, "about", NpcOptionScreen.Page.ABOUT);
    }

    private NpcButton addPageButton(
            int x,
            int y,
            int width,
            int height,
            String key,
            NpcOptionScreen.Page page
    ) {
        return addNpcButton(
                x, y, width, height,
                Component.translatable("screen.immortal_cultivation_mod.npc.action." + key),
                () -> minecraft.setScreen(new NpcOptionScreen(data, page))
        );
    }

    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        NpcButton target = null;

        if (DaoGuidanceClient.isCurrentAction("talk_npc")) {
            target = talkButton;
        } else if (DaoGuidanceClient.isCurrentAction("weapon_attack")) {
            // The interact button is the one highlighted for the weapon attack guidance step.
            target = interactButton;
        } else if (DaoGuidanceClient.isCurrentAction("trade_npc")) {
            target = tradeButton;
        } else if (DaoGuidanceClient.isCurrentAction("accept_quest")) {
            target = questButton;
        }

        if (target == null) {
            return;
        }

        // Alpha swings between 145 - 65 = 80 and 145 + 65 = 210 over about 1.13 seconds (2π × 180
        // ms); at the peak the colour is 0xD2F0C66B.
        int pulse = 145 + (int) (65 * Math.sin(System.currentTimeMillis() / 180.0));
        int alpha = Math.max(70, Math.min(230, pulse));
        int color = (alpha << 24) | 0xF0C66B;

        // The outline lies 3 pixels outside the button on every side, hence the +6 on width and
        // height.
        graphics.renderOutline(
                target.getX() - 3,
                target.getY() - 3,
                target.getWidth() + 6,
                target.getHeight() + 6,
                color
        );
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawSectionTitle(
                graphics,
                Component.translatable("screen.immortal_cultivation_mod.npc.choose_action"),
                contentY()
        );

        int infoY = contentY() + 180;

        graphics.drawString(
                font,
                Component.translatable(
                        "screen.immortal_cultivation_mod.npc.relation_summary",
                        data.friendship(),
                        data.trust(),
                        data.affection(),
                        data.hatred()
                ),
                contentX(), infoY, 0xFF69706A, false
        );

        graphics.drawString(
                font,
                Component.translatable("screen.immortal_cultivation_mod.npc.command." + data.commandMode()),
                contentX(), infoY + 13, 0xFF315B50, false
        );
    }

    @Override
    protected boolean shouldRenderStatus(String statusKey) {
        return statusKey.equals("npc.status.following")
                || statusKey.equals("npc.status.not_following")
                || statusKey.equals("npc.status.staying");
    }

    @Override
    public void onClose() {
        closeInteraction();
    }
}
