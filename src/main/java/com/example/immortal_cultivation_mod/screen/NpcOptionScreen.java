/*
 * Drives one sub-page of an NPC conversation, chosen by the Page passed in, and reads every
 * displayed value from the NpcClientData snapshot it was opened with. buildContent creates the
 * clickable buttons for the page, each of which sends a named action string (sometimes with an
 * index) through sendAction, while renderContent and renderForeground draw text, item icons and
 * guidance outlines around them. The selection indexes and scroll offsets live in fields, so when
 * a click or scroll re-runs init the buttons are rebuilt from the updated values. Closing or
 * pressing Back returns to NpcInteractionScreen with the status message cleared.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.client.NpcClientData;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NpcOptionScreen extends AbstractNpcScreen {
    /**
     * The inventory grid is 5 columns by 3 visible rows of 30-pixel slots with 4-pixel gaps, so
     * one screen shows 15 slots and one grid step is 34 pixels.
     */
    private static final int INVENTORY_COLUMNS = 5;
    private static final int INVENTORY_VISIBLE_ROWS = 3;
    private static final int INVENTORY_VISIBLE_SLOTS = INVENTORY_COLUMNS * INVENTORY_VISIBLE_ROWS;
    private static final int INVENTORY_SLOT_SIZE = 30;
    private static final int INVENTORY_SLOT_GAP = 4;

    /**
     * Fixed for the life of the screen; it decides the title, which buttons are built, what is
     * drawn and which status keys are shown.
     */
    private final Page page;

    /**
     * Positions in the NPC spell list, the player's spell list and the player's method list on the
     * teach page; they are clamped whenever buttons are rebuilt, so a shrunken list cannot leave
     * them out of range.
     */
    private int npcSpellIndex;
    private int playerSpellIndex;
    private int playerMethodIndex;
    /**
     * Index of the first trade offer shown (four rows at a time) and of the first inventory slot
     * shown, which is always a multiple of 5.
     */
    private int tradeScroll;
    private int inventoryScroll;

    /**
     * Each key is used both in the screen title translation and in the section title drawn by
     * renderContent.
     */
    public enum Page {
        TALK("talk"),
        INTERACT("interact"),
        TRADE("trade"),
        QUEST("quest"),
        TEACH("teach"),
        INVENTORY("inventory"),
        ABOUT("about");

        private final String key;

        Page(String key) {
            this.key = key;
        }
    }

    /**
     * Buttons that get a pulsing outline while the current guidance step matches this page; it is
     * refilled on every build.
     */
    private final List<NpcButton> guidanceButtons = new ArrayList<>();

    public NpcOptionScreen(NpcClientData data, Page page) {
        super(data, Component.translatable("screen.immortal_cultivation_mod.npc.action." + page.key));
        this.page = page;
    }

    @Override
    protected void buildContent() {
        // Cleared first because buildContent runs again on each re-init, and stale buttons would
        // otherwise keep being outlined.
        guidanceButtons.clear();
        // The Back button sits at the top-right of the panel and replaces this screen with the
        // main interaction screen, dropping any status message.
        addNpcButton(panelX() + panelWidth() - 78, panelY() + 8, 48, 17,
                Component.translatable("screen.immortal_cultivation_mod.npc.back"),
                () -> minecraft.setScreen(new NpcInteractionScreen(data.withoutStatus())));
        int x = contentX();
        int y = contentY() + 31;
        int w = contentWidth();
        switch (page) {
            case TALK -> {
                // A hatred of 50 or more disables all three talk topics; the buttons are still
                // shown, only inactive.
                boolean canTalk = data.hatred() < 50;
                NpcButton greet = addAction(x, y + 22, w, "talk.greet", "TALK_GREET");
                NpcButton realm = addAction(x, y + 55, w, "talk.realm", "TALK_REALM");
                NpcButton world = addAction(x, y + 88, w, "talk.world", "TALK_WORLD");
                greet.active = canTalk;
                realm.active = canTalk;
                world.active = canTalk;
                guidanceButtons.add(greet);
                guidanceButtons.add(realm);
                guidanceButtons.add(world);
            }
            case INTERACT -> {
                int gap = 8;
                int half = (w - gap) / 2;
                addCompactAction(x, y + 12, w, "interact.gift", "INTERACT_GIFT");
                addCompactAction(x, y + 35, half, "interact.praise", "INTERACT_PRAISE");
                addCompactAction(x + half + gap, y + 35, half, "interact.joke", "INTERACT_JOKE");
                addCompactAction(x, y + 58, half, "interact.insult", "INTERACT_INSULT");
                addCompactAction(x + half + gap, y + 58, half, "interact.threaten", "INTERACT_THREATEN");
                // Sparring sends its action and then closes every screen, unlike the other
                // interactions, which leave this page open for the reply.
                NpcButton spar = addNpcButton(x, y + 81, half, 21, tr("npc.interact.spar"), () -> {
                    sendAction("INTERACT_SPAR");
                    minecraft.setScreen(null);
                });
                guidanceButtons.add(spar);
                NpcButton sect = addCompactAction(x + half + gap, y + 81, half,
                        "interact.invite_sect", "INTERACT_INVITE_SECT");
                NpcButton master = addCompactAction(x, y + 104, half, "interact.master", "INTERACT_MASTER");
                NpcButton disciple = addCompactAction(x + half + gap, y + 104, half,
                        "interact.disciple", "INTERACT_DISCIPLE");
                NpcButton daoCompanion = addCompactAction(x, y + 127, w,
                        "interact.dao_companion", "INTERACT_DAO_COMPANION");
                // Relationship gates: sect invitation needs trust 50, master and disciple need
                // trust 75, and dao companion needs affection 50.
                sect.active = data.trust() >= 50;
                master.active = data.trust() >= 75;
                disciple.active = data.trust() >= 75;
                daoCompanion.active = data.affection() >= 50;
            }
            case TRADE -> {
                // Keeps the scroll offset inside the list, for example 6 offers allow offsets 0 to
                // 2, and fewer than 5 offers force 0.
                tradeScroll = Mth.clamp(tradeScroll, 0, Math.max(0, data.tradeOffers().size() - 4));
                int visible = Math.min(4, data.tradeOffers().size() - tradeScroll);
                for (int i = 0; i < visible; i++) {
                    NpcClientData.NpcTradeOffer offer = data.tradeOffers().get(tradeScroll + i);
                    // Each Buy button captures its offer's own offerIndex, so the action refers to
                    // that offer however the list is scrolled.
                    NpcButton buy = addNpcButton(x + w - 66, y + 6 + i * 40, 62, 22, tr("npc.trade.buy"),
                            () -> sendAction("TRADE_EXCHANGE", offer.offerIndex()));
                    buy.active = data.hatred() < 50;
                    guidanceButtons.add(buy);
                }
            }
            case QUEST -> {
                // Quest state 0 offers Accept; any other state offers Complete, and from state 2
                // upward the button is disabled.
                String key = data.questState() == 0 ? "npc.quest.accept" : "npc.quest.complete";
                NpcButton button = addNpcButton(x, y + 139, w, 27, tr(key), () -> sendAction(
                        data.questState() == 0 ? "QUEST_ACCEPT" : "QUEST_COMPLETE"));
                button.active = data.questState() < 2;
                // Only the Accept button takes part in guidance outlining.
                if (data.questState() == 0) {
                    guidanceButtons.add(button);
                }
            }
            case TEACH -> buildTeachingButtons(x, y, w);
            case INVENTORY -> buildInventoryButtons(x, y, w);
            default -> {
            }
        }
    }

    /**
     * Full-height (27 px) and compact (21 px) buttons share the same pattern: translate "npc."
     * plus the key for the label and send the fixed action string on click.
     */
    private NpcButton addAction(int x, int y, int width, String key, String action) {
        return addNpcButton(x, y, width, 27, tr("npc." + key), () -> sendAction(action));
    }

    private NpcButton addCompactAction(int x, int y, int width, String key, String action) {
        return addNpcButton(x, y, width, 21, tr("npc." + key), () -> sendAction(action));
    }

    private void buildTeachingButtons(int x, int y, int w) {
        // Indexes are clamped here because the lists may have changed size since the last build.
        npcSpellIndex = clampIndex(npcSpellIndex, data.spells());
        playerSpellIndex = clampIndex(playerSpellIndex, data.playerSpells());
        playerMethodIndex = clampIndex(playerMethodIndex, data.playerMethods());

        int arrowWidth = 25;
        // Arrow buttons wrap around the list and re-run init so the label, the learn/teach targets
        // and the trust check follow the new selection.
        NpcButton npcPrev = addNpcButton(x, y + 30, arrowWidth, 21, Component.literal("<"), () -> {
            npcSpellIndex = previousIndex(npcSpellIndex, data.spells());
            init(minecraft, width, height);
        });
        NpcButton npcNext = addNpcButton(x + w - arrowWidth, y + 30, arrowWidth, 21, Component.literal(">"), () -> {
            npcSpellIndex = nextIndex(npcSpellIndex, data.spells());
            init(minecraft, width, height);
        });
        NpcButton learnSpell = addNpcButton(x + arrowWidth + 5, y + 30, w - arrowWidth * 2 - 10, 21,
                tr("npc.teach.learn_spell"), () -> sendAction("LEARN_SPELL", npcSpellIndex));
        npcPrev.active = !data.spells().isEmpty();
        npcNext.active = !data.spells().isEmpty();
        // Learning is blocked when the NPC knows no spells or when trust is below the requirement
        // for the selected spell, which defaults to 100 if none is listed.
        learnSpell.active = !data.spells().isEmpty()
                && data.trust() >= selectedSpellTrustRequired();

        NpcButton learnMethod = addNpcButton(x, y + 63, w, 22, tr("npc.teach.learn_method"), () -> sendAction("LEARN_METHOD"));
        // A null or blank NPC method disables learning regardless of trust.
        learnMethod.active = data.method() != null && !data.method().isBlank()
                && data.trust() >= data.methodLearningTrustRequired();

        NpcButton playerPrev = addNpcButton(x, y + 112, arrowWidth, 21, Component.literal("<"), () -> {
            playerSpellIndex = previousIndex(playerSpellIndex, data.playerSpells());
            init(minecraft, width, height);
        });
        NpcButton playerNext = addNpcButton(x + w - arrowWidth, y + 112, arrowWidth, 21, Component.literal(">"), () -> {
            playerSpellIndex = nextIndex(playerSpellIndex, data.playerSpells());
            init(minecraft, width, height);
        });
        NpcButton teachSpell = addNpcButton(x + arrowWidth + 5, y + 112, w - arrowWidth * 2 - 10, 21,
                tr("npc.teach.teach_spell"), () -> sendAction("TEACH_NPC_SPELL", playerSpellIndex));
        playerPrev.active = !data.playerSpells().isEmpty();
        playerNext.active = !data.playerSpells().isEmpty();
        teachSpell.active = !data.playerSpells().isEmpty();

        NpcButton methodPrev = addNpcButton(x, y + 142, arrowWidth, 22, Component.literal("<"), () -> {
            playerMethodIndex = previousIndex(playerMethodIndex, data.playerMethods());
            init(minecraft, width, height);
        });
        NpcButton methodNext = addNpcButton(x + w - arrowWidth, y + 142, arrowWidth, 22, Component.literal(">"), () -> {
            playerMethodIndex = nextIndex(playerMethodIndex, data.playerMethods());
            init(minecraft, width, height);
        });
        NpcButton teachMethod = addNpcButton(x + arrowWidth + 5, y + 142, w - arrowWidth * 2 - 10, 22,
                tr("npc.teach.teach_method"), () -> sendAction("TEACH_NPC_METHOD", playerMethodIndex));
        // The method row has no trust gate on the player side; it only needs at least one player
        // method.
        boolean hasPlayerMethods = !data.playerMethods().isEmpty();
        methodPrev.active = hasPlayerMethods;
        methodNext.active = hasPlayerMethods;
        teachMethod.active = hasPlayerMethods;
    }

    private void buildInventoryButtons(int x, int y, int w) {
        // Clamped against the row-based maximum so that scrolling always lands on a row boundary.
        inventoryScroll = Mth.clamp(inventoryScroll, 0, maxInventoryScroll());
        int gridWidth = INVENTORY_COLUMNS * INVENTORY_SLOT_SIZE
                + (INVENTORY_COLUMNS - 1) * INVENTORY_SLOT_GAP;
        // The grid is 5 × 30 + 4 × 4 = 166 pixels wide and centred in the content width.
        int gridX = x + (w - gridWidth) / 2;
        int visibleSlots = Math.min(INVENTORY_VISIBLE_SLOTS, data.inventory().size() - inventoryScroll);
        for (int i = 0; i < visibleSlots; i++) {
            // slot is the absolute inventory index captured by the withdraw action, while i is the
            // position within the visible grid.
            int slot = inventoryScroll + i;
            // Column is i % 5 and row is i / 5; for example visible position 7 lands in column 2,
            // row 1, at gridX + 68 and y + 54.
            int slotX = gridX + (i % INVENTORY_COLUMNS)
                    * (INVENTORY_SLOT_SIZE + INVENTORY_SLOT_GAP);
            int slotY = y + 20 + (i / INVENTORY_COLUMNS)
                    * (INVENTORY_SLOT_SIZE + INVENTORY_SLOT_GAP);
            // The button has no label; the item icon is drawn over it in renderForeground.
            NpcButton button = addNpcButton(slotX, slotY, 30, 30, Component.empty(),
                    () -> sendAction("INVENTORY_WITHDRAW", slot));
            // Withdrawal needs inventory permission and a non-empty slot; depositing below only
            // needs the permission.
            button.active = data.canManageInventory() && !data.inventory().get(slot).empty();
        }
        NpcButton deposit = addNpcButton(x, y + 145, w, 23, tr("npc.inventory.deposit"), () -> sendAction("INVENTORY_DEPOSIT"));
        deposit.active = data.canManageInventory();
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawSectionTitle(graphics, tr("npc.action." + page.key), contentY());
        int x = contentX();
        int y = contentY() + 31;
        int w = contentWidth();
        switch (page) {
            case TALK -> drawWrapped(graphics, tr("npc.talk.description"), x, y, w, 0xFF69706A, 3);
            case INTERACT -> {
                graphics.drawString(font, tr("npc.interact.social"), x, y + 2, 0xFF69706A, false);
                // The chance line appears only when the debug eye is on and both chances are
                // non-negative, and the relation line moves 10 pixels down to make room for it.
                boolean showDebug = ClientData.debugEyeEnabled() && data.praiseChance() >= 0
                        && data.jokeChance() >= 0;
                if (showDebug) {
                    drawCenteredNoShadow(graphics, tr("npc.debug_eye.social_chances",
                            data.praiseChance(), data.jokeChance()), x + w / 2, y + 153, 0xFFC6A867);
                }
                drawRelationLine(graphics, x, showDebug ? y + 168 : y + 158);
            }
            case TRADE -> renderTrade(graphics, x, y, w);
            case QUEST -> renderQuest(graphics, x, y, w);
            case TEACH -> renderTeaching(graphics, x, y, w);
            case INVENTORY -> renderInventoryText(graphics, x, y, w);
            case ABOUT -> renderAbout(graphics, x, y, w);
        }
    }

    private void renderTrade(GuiGraphics graphics, int x, int y, int w) {
        if (data.tradeOffers().isEmpty()) {
            drawCenteredNoShadow(graphics, tr("npc.trade.empty"), x + w / 2, y + 74, 0xFF69706A);
            return;
        }
        // Uses the tradeScroll already clamped in buildContent, so the rows drawn here match the
        // Buy buttons.
        int visible = Math.min(4, data.tradeOffers().size() - tradeScroll);
        for (int i = 0; i < visible; i++) {
            NpcClientData.NpcTradeOffer offer = data.tradeOffers().get(tradeScroll + i);
            int rowY = y + i * 40;
            graphics.fill(x, rowY, x + w, rowY + 34, 0xFFE5DDC6);
            graphics.renderOutline(x, rowY, w, 34, 0xFFB8A985);
            // Both sides of a trade are shown as item stacks, with the count drawn by the item
            // decorations.
            ItemStack cost = stack(offer.currencyItemId(), offer.price());
            ItemStack result = stack(offer.resultItemId(), offer.resultCount());
            graphics.renderItem(cost, x + 6, rowY + 9);
            graphics.renderItemDecorations(font, cost, x + 6, rowY + 9);
            graphics.drawString(font, Component.literal("->"), x + 27, rowY + 13, 0xFF69706A, false);
            graphics.renderItem(result, x + 42, rowY + 9);
            graphics.renderItemDecorations(font, result, x + 42, rowY + 9);
            // The name and remaining availability are cut to width minus 133 pixels so the text
            // does not run under the Buy button on the right.
            String tradeText = result.getHoverName().getString() + "  [" + offer.availableCount() + "]";
            graphics.drawString(font, font.plainSubstrByWidth(tradeText, w - 133), x + 63, rowY + 13, 0xFF2C312D, false);
        }
        // The scroll hint appears only when there are more than the four visible offers.
        if (data.tradeOffers().size() > 4) {
            drawCenteredNoShadow(graphics, tr("npc.trade.scroll"), x + w / 2, y + 164, 0xFF69706A);
        }
    }

    private void renderQuest(GuiGraphics graphics, int x, int y, int w) {
        // The quest title and dialogue are looked up by quest id, so every quest id needs its own
        // translation keys.
        drawWrapped(graphics, Component.translatable("screen.immortal_cultivation_mod.npc.quest."
                + data.questId()), x, y, w, 0xFF2C312D, 3);
        drawWrapped(graphics, Component.translatable("screen.immortal_cultivation_mod.npc.quest_dialogue."
                + data.questId()), x, y + 34, w, 0xFF69706A, 2);
        ItemStack required = stack(data.questRequiredItem(), data.questRequired());
        ItemStack reward = stack(data.questRewardItem(), data.questRewardCount());
        int itemY = y + 66;
        graphics.renderItem(required, x + 4, itemY);
        graphics.renderItemDecorations(font, required, x + 4, itemY);
        graphics.drawString(font, tr("npc.quest.progress", data.questProgress(), data.questRequired()),
                x + 27, itemY + 5, 0xFF2C312D, false);
        graphics.renderItem(reward, x + w - 90, itemY);
        graphics.renderItemDecorations(font, reward, x + w - 90, itemY);
        graphics.drawString(font, tr("npc.quest.reward"), x + w - 67, itemY + 5, 0xFF69706A, false);
        int barY = y + 98;
        graphics.fill(x, barY, x + w, barY + 9, 0xFFB7AD94);
        // A required count of zero or less gives an empty bar, with no division by zero; for
        // example progress 3 of 8 on a 200-pixel bar fills round(198 × 0.375) = 74 pixels.
        float ratio = data.questRequired() <= 0 ? 0F : (float) data.questProgress() / data.questRequired();
        graphics.fill(x + 1, barY + 1, x + 1 + Math.round((w - 2) * Mth.clamp(ratio, 0F, 1F)),
                barY + 8, 0xFF315B50);
        graphics.renderOutline(x, barY, w, 9, 0xFF8E8062);
        // The state number is appended to the key, so each quest state needs its own translation.
        graphics.drawString(font, tr("npc.quest.state." + data.questState()), x, barY + 17, 0xFF315B50, false);
        if (!data.questRewardAvailable()) {
            graphics.drawString(font, tr("npc.quest.reward_missing"), x, barY + 31, 0xFF9A493E, false);
        }
    }

    private void renderCommandPage(GuiGraphics graphics, int x, int y, int w, String type) {
        drawWrapped(graphics, tr("npc." + type + ".description"), x, y, w, 0xFF2C312D, 5);
        drawCenteredNoShadow(graphics, tr("npc.command." + data.commandMode()), x + w / 2, y + 65, 0xFF315B50);
    }

    private void renderTeaching(GuiGraphics graphics, int x, int y, int w) {
        graphics.drawString(font, tr("npc.teach.npc_spell"), x, y + 6, 0xFF69706A, false);
        // selected returns an empty string for an empty list, which spellName turns into the
        // "none" text.
        drawCenteredNoShadow(graphics, spellName(selected(data.spells(), npcSpellIndex)), x + w / 2, y + 54, 0xFF2C312D);
        graphics.drawString(font, tr("npc.teach.method", methodName(data.method())), x, y + 88, 0xFF2C312D, false);
        graphics.drawString(font, tr("npc.teach.your_spell"), x, y + 99, 0xFF69706A, false);
        drawCenteredNoShadow(graphics, spellName(selected(data.playerSpells(), playerSpellIndex)), x + w / 2, y + 136, 0xFF2C312D);
        drawCenteredNoShadow(graphics, tr("npc.teach.your_method", methodName(selected(data.playerMethods(), playerMethodIndex))),
                x + w / 2, y + 167, 0xFF2C312D);
        // Requirement values turn green when current trust meets them and red otherwise, using the
        // same thresholds that enable the learn buttons.
        int selectedSpellTrust = selectedSpellTrustRequired();
        int spellTrustColor = data.trust() >= selectedSpellTrust ? 0xFF315B50 : 0xFF9A493E;
        int methodTrustColor = data.trust() >= data.methodLearningTrustRequired()
                ? 0xFF315B50 : 0xFF9A493E;
        graphics.drawString(font, tr("npc.teach.spell_trust", selectedSpellTrust),
                x, y + 178, spellTrustColor, false);
        graphics.drawString(font, tr("npc.teach.method_trust", data.methodLearningTrustRequired()),
                x, y + 189, methodTrustColor, false);
    }

    private void renderInventoryText(GuiGraphics graphics, int x, int y, int w) {
        if (data.canManageInventory()) {
            drawCenteredNoShadow(graphics, tr("npc.inventory.hint"), x + w / 2, y + 5, 0xFF69706A);
        } else {
            drawCenteredNoShadow(graphics, tr("npc.inventory.require_trust", 50),
                    x + w / 2, y + 5, 0xFF9A493E);
        }
        // The range is shown 1-based; for example scroll 5 with 17 slots reads "6-17 / 17", and an
        // empty inventory reads "0-0 / 0".
        int firstSlot = data.inventory().isEmpty() ? 0 : inventoryScroll + 1;
        int lastSlot = Math.min(data.inventory().size(), inventoryScroll + INVENTORY_VISIBLE_SLOTS);
        drawCenteredNoShadow(graphics, Component.literal(firstSlot + "-" + lastSlot
                + " / " + data.inventory().size()), x + w / 2, y + 128, 0xFF69706A);
    }

    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Maps the page to a guidance action name; pages with no mapping get an empty string and
        // skip outlining.
        String action = switch (page) {
            case TALK -> "talk_npc";
            case INTERACT -> "weapon_attack";
            case TRADE -> "trade_npc";
            case QUEST -> "accept_quest";
            default -> "";
        };
        if (!action.isBlank() && DaoGuidanceClient.isCurrentAction(action)) {
            // The sine gives a pulse from 80 to 210 with a period of about 1.13 seconds; the clamp
            // keeps the alpha between 70 and 230.
            int pulse = 145 + (int) (Math.sin(System.currentTimeMillis() / 180.0D) * 65);
            // The pulse becomes the alpha byte of an ARGB colour whose RGB part is fixed.
            int color = (Math.max(70, Math.min(230, pulse)) << 24) | 0x00F0C66B;
            // Inactive guidance buttons are not outlined, so a gated action is never highlighted.
            for (NpcButton button : guidanceButtons) {
                if (button.active) {
                    graphics.renderOutline(button.getX() - 3, button.getY() - 3,
                            button.getWidth() + 6, button.getHeight() + 6, color);
                }
            }
        }
        // Item icons are drawn here, in the foreground pass, so they appear above the inventory
        // slot buttons.
        if (page != Page.INVENTORY) {
            return;
        }
        int x = contentX();
        int y = contentY() + 31;
        int w = contentWidth();
        int gridWidth = INVENTORY_COLUMNS * INVENTORY_SLOT_SIZE
                + (INVENTORY_COLUMNS - 1) * INVENTORY_SLOT_GAP;
        int gridX = x + (w - gridWidth) / 2;
        int visibleSlots = Math.min(INVENTORY_VISIBLE_SLOTS, data.inventory().size() - inventoryScroll);
        for (int i = 0; i < visibleSlots; i++) {
            NpcClientData.NpcInventorySlot slot = data.inventory().get(inventoryScroll + i);
            // Empty slots keep their button position but draw no icon.
            if (slot.empty()) {
                continue;
            }
            ItemStack stack = stack(slot.itemId(), slot.count());
            // The 7-pixel inset centres a 16-pixel item icon in a 30-pixel slot, using the same
            // grid maths as buildInventoryButtons.
            int itemX = gridX + (i % INVENTORY_COLUMNS)
                    * (INVENTORY_SLOT_SIZE + INVENTORY_SLOT_GAP) + 7;
            int itemY = y + 20 + (i / INVENTORY_COLUMNS)
                    * (INVENTORY_SLOT_SIZE + INVENTORY_SLOT_GAP) + 7;
            graphics.renderItem(stack, itemX, itemY);
            graphics.renderItemDecorations(font, stack, itemX, itemY);
        }
    }

    private int maxInventoryScroll() {
        // Rounds the slot count up to whole rows and allows scrolling by whole rows past the three
        // visible; for example 17 slots give 4 rows and a maximum of 5, while 15 or fewer give 0.
        int rows = (data.inventory().size() + INVENTORY_COLUMNS - 1) / INVENTORY_COLUMNS;
        return Math.max(0, (rows - INVENTORY_VISIBLE_ROWS) * INVENTORY_COLUMNS);
    }

    private void renderAbout(GuiGraphics graphics, int x, int y, int w) {
        int left = x;
        int right = x + w / 2 + 6;
        graphics.drawString(font, tr("npc.about.age", data.age()), left, y, 0xFF2C312D, false);
        graphics.drawString(font, tr("npc.about.reputation", data.reputation()), right, y, 0xFF2C312D, false);
        Component gender = Component.translatable("screen.immortal_cultivation_mod.npc.gender." + data.gender());
        graphics.drawString(font, tr("npc.about.gender", gender), left, y + 15, 0xFF2C312D, false);
        graphics.drawString(font, tr("npc.about.body", data.bodyType()), right, y + 15, 0xFF2C312D, false);
        graphics.drawString(font, tr("npc.about.roots",
                data.spiritRoots().isEmpty() ? "-" : String.join("/", data.spiritRoots())),
                left, y + 30, 0xFF2C312D, false);
        graphics.drawString(font, tr("npc.about.health", Math.round(data.health()), Math.round(data.maxHealth())),
                left, y + 45, 0xFF2C312D, false);
        graphics.drawString(font, tr("npc.about.qi", data.qi(), data.maxQi()), right, y + 45, 0xFF2C312D, false);
        graphics.drawString(font, tr("npc.about.attack", trim(data.attack())), left, y + 60, 0xFF2C312D, false);
        graphics.drawString(font, tr("npc.about.armor", trim(data.armor())), right, y + 60, 0xFF2C312D, false);
        graphics.drawString(font, tr("npc.about.progress", data.cultivationProgress()), left, y + 75, 0xFF2C312D, false);
        graphics.drawString(font, tr("npc.about.method", methodName(data.method())), left, y + 90, 0xFF2C312D, false);
        // Spell ids are converted to display names, falling back to the raw id for unknown spells.
        String spells = data.spells().isEmpty() ? "-"
                : String.join(", ", data.spells().stream().map(this::spellNameString).toList());
        drawWrapped(graphics, tr("npc.about.spells", spells), left, y + 106, w, 0xFF2C312D, 3);
        int relationY = y + 142;
        drawRelationLine(graphics, left, relationY);
        String family = data.family().isEmpty() ? "-" : String.join("  ", data.family());
        drawWrapped(graphics, tr("npc.about.family", family), left, relationY + 19, w, 0xFF2C312D, 3);
    }

    private void drawRelationLine(GuiGraphics graphics, int x, int y) {
        graphics.drawString(font, tr("npc.relation_summary", data.friendship(), data.trust(),
                data.affection(), data.hatred()), x, y, 0xFF315B50, false);
    }

    /**
     * A null or blank id shows "none", an id missing from ModSpells shows the id as literal text,
     * and a known spell shows its own name.
     */
    private Component spellName(String id) {
        if (id == null || id.isBlank()) {
            return tr("npc.none");
        }
        ModSpells.SpellDef spell = ModSpells.get(id);
        return spell == null ? Component.literal(id) : spell.name();
    }

    private String spellNameString(String id) {
        return spellName(id).getString();
    }

    /**
     * Resolves method ids the same way as spellName, but through CultivationMethods and the
     * method's translation key.
     */
    private Component methodName(String id) {
        if (id == null || id.isBlank()) {
            return tr("npc.none");
        }
        CultivationMethods.MethodDef method = CultivationMethods.get(id);
        return method == null ? Component.literal(id) : Component.translatable(method.nameKey());
    }

    /**
     * Clamps before reading, so an index left over from a longer list still returns a valid entry.
     */
    private static String selected(List<String> values, int index) {
        return values.isEmpty() ? "" : values.get(clampIndex(index, values));
    }

    private static int clampIndex(int index, List<String> values) {
        return values.isEmpty() ? 0 : Mth.clamp(index, 0, values.size() - 1);
    }

    /**
     * Both step functions wrap around: with 3 entries, previous of 0 is 2 and next of 2 is 0; an
     * empty list always yields 0.
     */
    private static int previousIndex(int index, List<String> values) {
        return values.isEmpty() ? 0 : Math.floorMod(index - 1, values.size());
    }

    private static int nextIndex(int index, List<String> values) {
        return values.isEmpty() ? 0 : (index + 1) % values.size();
    }

    /**
     * No selected spell, or a spell absent from the requirement map, is treated as needing trust
     * 100.
     */
    private int selectedSpellTrustRequired() {
        String spellId = selected(data.spells(), npcSpellIndex);
        return spellId.isBlank() ? 100 : data.spellLearningTrustRequirements()
                .getOrDefault(spellId, 100);
    }

    /**
     * An id that cannot be parsed or that resolves to air becomes an empty stack, and counts below
     * 1 are raised to 1 so the icon still renders.
     */
    private static ItemStack stack(String itemId, int count) {
        ResourceLocation key = ResourceLocation.tryParse(itemId);
        if (key == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(key);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, Math.max(1, count));
    }

    /**
     * Whole values drop the decimal and others show one place with a locale-independent dot, for
     * example 4.0 becomes "4" and 4.5 stays "4.5".
     */
    private static String trim(float value) {
        return value == Math.round(value)
                ? Integer.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Every key used by this screen is prefixed with the mod's screen namespace.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.immortal_cultivation_mod." + key, args);
    }

    @Override
    protected boolean shouldRenderStatus(String statusKey) {
        // Filters the shared status message so each page only shows replies that relate to its own
        // actions; the about page shows none.
        return switch (page) {
            case TALK -> statusKey.startsWith("npc.dialogue.")
                    || statusKey.equals("npc.status.hatred_refusal");
            case INTERACT -> statusKey.startsWith("npc.status.gift_")
                    || statusKey.startsWith("npc.status.praise")
                    || statusKey.startsWith("npc.status.joke_")
                    || statusKey.startsWith("npc.status.insult")
                    || statusKey.startsWith("npc.status.threat")
                    || statusKey.startsWith("npc.status.spar_")
                    || statusKey.startsWith("npc.status.sect_")
                    || statusKey.startsWith("npc.status.master_")
                    || statusKey.startsWith("npc.status.disciple_")
                    || statusKey.startsWith("npc.status.dao_companion_")
                    || statusKey.equals("npc.status.no_held_item")
                    || statusKey.equals("npc.status.inventory_full");
            case TRADE -> statusKey.startsWith("npc.status.trade_")
                    || statusKey.equals("npc.status.hatred_refusal");
            case QUEST -> statusKey.startsWith("npc.status.quest_");
            case TEACH -> statusKey.startsWith("npc.status.teaching_")
                    || statusKey.startsWith("npc.status.spell_")
                    || statusKey.startsWith("npc.status.method_")
                    || statusKey.startsWith("npc.status.npc_")
                    || statusKey.startsWith("npc.status.player_")
                    || statusKey.equals("npc.status.realm_too_low")
                    || statusKey.equals("npc.status.no_method");
            case INVENTORY -> statusKey.startsWith("npc.status.inventory_")
                    || statusKey.startsWith("npc.status.item_")
                    || statusKey.equals("npc.status.hatred_refusal")
                    || statusKey.equals("npc.status.no_held_item");
            case ABOUT -> false;
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Trade scrolling moves one offer per wheel step and only applies when more than four
        // offers exist; a step that changes nothing falls through to the superclass.
        if (page == Page.TRADE && data.tradeOffers().size() > 4) {
            int next = Mth.clamp(tradeScroll - (int) Math.signum(scrollY), 0, data.tradeOffers().size() - 4);
            if (next != tradeScroll) {
                tradeScroll = next;
                init(minecraft, width, height);
                return true;
            }
        }
        if (page == Page.INVENTORY && maxInventoryScroll() > 0) {
            // Inventory scrolling moves one full row (5 slots) per wheel step, clamped between 0
            // and maxInventoryScroll.
            int next = Mth.clamp(inventoryScroll - (int) Math.signum(scrollY) * INVENTORY_COLUMNS,
                    0, maxInventoryScroll());
            if (next != inventoryScroll) {
                inventoryScroll = next;
                init(minecraft, width, height);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Closing, for example with Escape, returns to the main interaction screen instead of
        // leaving the NPC dialogue entirely.
        minecraft.setScreen(new NpcInteractionScreen(data.withoutStatus()));
    }
}
