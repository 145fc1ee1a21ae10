/*
 * Client-side screen that shows a companion's state, received as a CompoundTag snapshot, and sends
 * string action ids back to the server under one session UUID. accept routes each incoming view:
 * it opens a new screen, closes the current one, or swaps the snapshot into the open screen and
 * clears the pending flag. init rebuilds every widget from the current tab, page and confirming
 * flag, so each change to those re-runs it. render then draws text, bars, a spinning 3D seal item
 * and hover details from the same snapshot. Server time between snapshots is estimated by counting
 * client ticks, and send lets only one action be in flight until the next view arrives.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.XuanjinPayloads;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class XuanjinScreen extends Screen {
    private static final int GOLD = 0xFF785D30;
    private static final int EDGE = 0xFF9A8E75;
    private static final int TEXT = 0xFF293A32;
    private static final int MUTED = 0xFF596052;
    /**
     * These are the action ids listed on the first two tabs. List order sets grid position, six
     * per page, and details() treats any id found in TECHNIQUES as a technique with stats.
     */
    private static final List<String> BOND = List.of("manifest", "recall", "feed", "possess");
    private static final List<String> TECHNIQUES = List.of("eyes", "claw", "reach", "voice", "devour", "tails", "vortex", "swallow",
            "return", "refine", "dash");

    /**
     * session ties every outgoing action and every accepted view to this screen; state is replaced
     * whole by each view, never merged.
     */
    private final UUID session; private CompoundTag state; private Component feedback = Component.empty();
    /**
     * Layout fields are recomputed by init. pending blocks further sends until a view arrives, and
     * confirming switches the whole screen into the release-confirmation layout.
     */
    private int left, top, panelW, panelH, sideW, contentX, contentW; private int tab, page, ticks, receivedTick; private boolean pending, confirming;
    /**
     * Angles are in degrees for the item model; manualRotation stops the automatic spin once the
     * player grabs the model.
     */
    private int sceneX, sceneW, sceneY, sceneH; private float yaw = 215, pitch = 15; private boolean dragging, manualRotation;
    private final ItemStack lantern = new ItemStack(ModItems.XUANJIN_SEAL.get());

    public XuanjinScreen(XuanjinPayloads.View view) {
        super(tr("title")); session = view.session(); state = view.state(); feedback = view.feedback();
        // The saved tab is clamped to 0..2. A saved page is kept only on tab 1, clamped to 0..1
        // because TECHNIQUES has eleven ids and fills two pages of six; other tabs start at page
        // 0.
        tab = Math.clamp(state.getInt("GuiTab"), 0, 2); page = tab == 1 ? Math.clamp(state.getInt("GuiPage"), 0, 1) : 0;
        // At construction no ticks have passed, so the server's own Now is compared directly;
        // later checks go through now().
        confirming = state.getLong("FreeConfirmUntil") > state.getLong("Now");
    }

    private static Component tr(String key, Object... args) { return Component.translatable("xuanjin.gui." + key, args); }
    private static Component actionName(String id) { return Component.translatable("xuanjin.action." + id); }

    /**
     * Views for a session that is not on screen are ignored unless they ask to open, in which case
     * they replace whatever screen is showing.
     */
    public static void accept(XuanjinPayloads.View view) {
        Minecraft mc = Minecraft.getInstance();
        // A view that sets both open and close is handled as a close.
        if (view.open() && !view.close()) {
            if (!(mc.screen instanceof XuanjinScreen current) || !current.session.equals(view.session())) { mc.setScreen(new XuanjinScreen(view)); return; }
        }
        if (mc.screen instanceof XuanjinScreen screen && screen.session.equals(view.session())) {
            // With the screen gone, non-empty feedback is shown on the action bar instead.
            if (view.close()) { mc.setScreen(null); if (mc.player != null && !view.feedback().getString().isEmpty()) mc.player.displayClientMessage(view.feedback(), true); return; }
            // receivedTick anchors now() to this snapshot, and clearing pending re-enables the
            // buttons.
            boolean old = screen.confirming; screen.state = view.state(); screen.feedback = view.feedback(); screen.receivedTick = screen.ticks; screen.pending = false;
            // Widgets are rebuilt only when confirmation mode flips, because init builds a
            // different button set for each mode.
            screen.confirming = screen.state.getLong("FreeConfirmUntil") > screen.now(); if (old != screen.confirming) screen.init(); return;
        }
    }

    // Server time estimated from the last received state plus client ticks since then
    private long now() { return state.getLong("Now") + ticks - receivedTick; }
    /**
     * Seal level is clamped to 0..6, the range used by required() and the seven seal cells.
     */
    private int seal() { return Math.clamp(state.getInt("Seal"), 0, 6); }

    @Override protected void init() {
        // The panel is at most 500 by 320, keeps an 8px margin on each side when the window is
        // smaller, and is centred.
        clearWidgets(); panelW = Math.min(500, width - 16); panelH = Math.min(320, height - 16); left = (width - panelW) / 2; top = (height - panelH) / 2;
        // Example with panelW 500: sideW is 125 clamped to 120, contentW 468, and sceneW 468 - 240
        // - 12 = 216, so the scene sits between the two button columns.
        sideW = Math.clamp(panelW / 4, 80, 120); contentX = left + 16; contentW = panelW - 32; sceneX = contentX + sideW + 6; sceneW = contentW - sideW * 2 - 12; sceneY = top + 72; sceneH = panelH - 164;
        // The close button has no action id, so onPress always runs it.
        addRenderableWidget(new PanelButton(left + panelW - 28, top + 10, 18, 18, Component.literal("×"), null, this::onClose));
        // In confirming mode only close, cancel and confirm exist; content is narrowed by 2px per
        // side and tabs are not built.
        if (confirming) {
            contentX = left + 18; contentW = panelW - 36;
            addRenderableWidget(new PanelButton(contentX, top + panelH - 83, (contentW - 6) / 2, 24, tr("cancel"), null, () -> send("cancel_free")));
            addRenderableWidget(new PanelButton(contentX + (contentW + 6) / 2, top + panelH - 83, (contentW - 6) / 2, 24, tr("release_confirm"), "free_confirm", () -> send("free_confirm")));
            return;
        }
        // Three tabs share the content width with 4px gaps between them.
        String[] tabs = {"bond", "techniques", "seals"}; int tw = (contentW - 8) / 3;
        for (int i = 0; i < 3; i++) {
            // Copying i into selected gives each lambda its own tab index. Switching tab resets
            // the page, reports the view to the server and rebuilds the widgets.
            int selected = i; PanelButton button = new PanelButton(contentX + i * (tw + 4), top + 42, tw, 20, tr(tabs[i]), null,
                    () -> { tab = selected; page = 0; rememberView(); init(); });
            button.selected = tab == i; addRenderableWidget(button);
        }
        if (tab < 2) {
            // Row height is capped at 40 and otherwise splits the free height into three rows.
            List<String> list = tab == 0 ? BOND : TECHNIQUES; int rowH = Math.min(40, (panelH - 144) / 3);
            // Page p shows indices 6p..6p+5; for TECHNIQUES on page 1 that is i = 6..10, five
            // buttons.
            for (int i = page * 6; i < Math.min(list.size(), page * 6 + 6); i++) {
                String id = list.get(i); int cell = i - page * 6;
                // Even cells go to the left column and odd cells to the right, and cell / 2 picks
                // the row. Techniques send "select_" plus the id, while bond actions send the bare
                // id.
                PanelButton button = new PanelButton(cell % 2 == 0 ? contentX : contentX + contentW - sideW, top + 74 + cell / 2 * rowH,
                        sideW, rowH - 2, actionName(id), id, () -> send(tab == 1 ? "select_" + id : id)); addRenderableWidget(button);
            }
            // The page count is the ceiling of size / 6, which gives 2 for eleven techniques; the
            // button cycles pages modulo that count.
            if (list.size() > 6) addRenderableWidget(new PanelButton(sceneX, top + panelH - 85, sceneW, 17, tr("page", page + 1, (list.size() + 5) / 6), null,
                    () -> { page = (page + 1) % ((list.size() + 5) / 6); rememberView(); init(); }));
        } else {
            // Unlock and free are enabled or blocked through unavailable().
            addRenderableWidget(new PanelButton(contentX, top + 74, sideW, 26, actionName("unlock"), "unlock", () -> send("unlock")));
            addRenderableWidget(new PanelButton(contentX + contentW - sideW, top + 74, sideW, 26, actionName("free"), "free", () -> send("free")));
        }
    }

    /**
     * pending is set before sending and cleared only in accept, so further clicks are dropped
     * until the server answers; nothing is sent without a connection.
     */
    private void send(String id) { if (!pending && minecraft.getConnection() != null) { pending = true; PacketDistributor.sendToServer(new XuanjinPayloads.Action(session, id)); } }
    /**
     * Reports the visible tab and page, for example "view_1_0", without setting pending, so it
     * never blocks actions.
     */
    private void rememberView() { if (minecraft.getConnection() != null) PacketDistributor.sendToServer(new XuanjinPayloads.Action(session, "view_" + tab + "_" + page)); }
    @Override public void tick() {
        // A refresh is requested every 20 ticks so the snapshot stays current while the player is
        // idle.
        ticks++; if (ticks % 20 == 0 && minecraft.getConnection() != null) PacketDistributor.sendToServer(new XuanjinPayloads.Action(session, "refresh"));
        // Confirmation mode ends locally once the estimated time passes the deadline, even before
        // the server sends a new view.
        if (confirming && state.getLong("FreeConfirmUntil") <= now()) { confirming = false; init(); }
    }
    /**
     * Tells the server the session's screen has gone whenever it is removed.
     */
    @Override public void removed() { if (minecraft.getConnection() != null) PacketDistributor.sendToServer(new XuanjinPayloads.Action(session, "close")); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty so the default background is not drawn; render fills its own dim overlay.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}

    /**
     * Minimum seal level per action id. Ids not listed, such as manifest, feed or unlock, need
     * seal 0.
     */
    private int required(String id) {
        return switch (id) { case "eyes" -> 1; case "claw", "reach" -> 2; case "voice" -> 4; case "devour" -> 5;
            case "possess", "tails", "vortex", "swallow", "return", "refine", "dash", "free", "free_confirm" -> 6;
            default -> 0; };
    }
    /**
     * claw costs 800 at seal 6 and otherwise a fifth of the stage energy, with a floor of 20;
     * stage energy 300 gives 60, and 50 gives 20.
     */
    private int cost(String id) { return switch (id) { case "claw" -> seal() == 6 ? 800 : Math.max(20, XuanjinRules.stage(seal()).energy() / 5);
        case "possess" -> 1000; case "vortex" -> 2500; case "dash" -> 200; default -> 0; }; }
    private Component details(String id) {
        // Only the claw and voice help texts take a numeric argument; every other id uses
        // help.<id> with none.
        Component help = switch (id) { case "claw" -> tr("help.claw", 12); case "voice" -> tr("help.voice", 32); default -> tr("help." + id); };
        MutableComponent text = Component.empty().append(actionName(id)).append("\n\n").append(help);
        if (TECHNIQUES.contains(id)) {
            // Techniques add a line with the required seal, the energy cost and the cooldown text.
            String cooldown = XuanjinRules.cooldownSeconds(id); text.append("\n\n").append(tr("spell_stats", required(id), cost(id), cooldown));
            // Claw damage is shown as the stage attack times 2 to times 3, each truncated to an
            // int.
            if (id.equals("claw")) text.append("\n").append(tr("claw_damage", (int) (XuanjinRules.stage(seal()).attack() * 2F), (int) (XuanjinRules.stage(seal()).attack() * 3F)));
            text.append("\n").append(tr("select_hint"));
        }
        return text;
    }

    /**
     * Returns the first reason an action cannot run, or null. Pending, seal, cooldown and energy
     * are checked before the action-specific rules, so they win when several apply.
     */
    private Component unavailable(String id) {
        if (pending) return tr("waiting"); if (seal() < required(id)) return tr("seal_required", required(id));
        // Remaining ticks are rounded up to whole seconds: 21 ticks show 2, and 20 ticks show 1.
        long cooldown = state.getLong("Cooldown." + id) - now(); if (cooldown > 0) return tr("cooldown", (cooldown + 19) / 20);
        if (state.getInt("Energy") < cost(id)) return tr("cost", cost(id));
        // The companion counts as active if flagged, or while the manifest or possession timer is
        // still running.
        boolean active = state.getBoolean("Active") || state.getLong("ManifestUntil") > now() || state.getLong("PossessUntil") > now();
        // Unlock checks compare against the requirements of the next seal, seal() + 1, after the
        // all-seals and active checks.
        if (id.equals("unlock")) { if (seal() == 6) return tr("all_seals"); if (active) return Component.translatable("xuanjin.recall_first");
            if (state.getInt("Realm") < XuanjinRules.stage(seal() + 1).realmStage()) return tr("realm_required");
            if (state.getInt("Trust") < XuanjinRules.unlockTrust(seal() + 1)) return tr("trust_required", XuanjinRules.unlockTrust(seal() + 1));
            if (state.getInt("Energy") < XuanjinRules.unlockEnergy(seal() + 1)) return tr("cost", XuanjinRules.unlockEnergy(seal() + 1)); }
        // manifest and possess are blocked while active or recovering; recovery is shown in
        // seconds, rounded up.
        if ((id.equals("manifest") || id.equals("possess"))) { if (active) return tr("already_active"); if (state.getLong("RecoverUntil") > now()) return tr("recovering", (state.getLong("RecoverUntil") - now() + 19) / 20); }
        if (id.equals("feed") && state.getInt("Qi") < Math.max(20, XuanjinRules.stage(seal()).energy() / 10)) return tr("qi_required");
        // devour, tails, vortex, swallow, return and refine all need the companion active first.
        if (id.equals("recall") && !active) return tr("resting"); if (List.of("devour","tails","vortex","swallow","return","refine").contains(id) && !active) return tr("manifest_first");
        if (id.equals("dash") && state.getLong("PossessUntil") <= now()) return tr("possess_first");
        // swallow, return and refine also need VortexReady from the snapshot.
        if (List.of("swallow","return","refine").contains(id) && !state.getBoolean("VortexReady")) return tr("vortex_first");
        // free_confirm is refused once the estimated time reaches the confirm deadline.
        if (id.equals("free_confirm") && state.getLong("FreeConfirmUntil") <= now()) return tr("expired");
        return null;
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, 0xA0101716);
        g.setColor(1F, 1F, 1F, 1F); CultivationGuiTextures.drawLandscape(g, left, top, panelW, panelH);
        // The title is fitted to about a third of the panel width so it stays clear of the close
        // button.
        centeredFit(g, title, left + panelW / 2, top + 17, (int) (panelW * .34F), GOLD);
        if (!confirming) centeredFit(g, Component.translatable("xuanjin.stage." + seal()), left + panelW / 2, top + 64, contentW, MUTED);
        if (confirming) {
            CultivationGuiTextures.drawInnerBox(g, contentX - 6, top + 44, contentW + 12, panelH - 101);
            fit(g, tr("release_title"), contentX, top + 51, contentW, 0xFF893A29);
            // At least three warning lines are shown, plus roughly one more per 11px of spare
            // height.
            wrap(g, tr("release_warning"), contentX, top + 73, contentW, Math.max(3, (panelH - 164) / 11), TEXT);
            // The countdown is in whole seconds, rounded up and never negative.
            fit(g, tr("confirm_seconds", Math.max(0, (state.getLong("FreeConfirmUntil") - now() + 19) / 20)), contentX, top + panelH - 101, contentW, GOLD);
        } else {
            renderLantern(g, partial);
            if (tab == 2) {
                // next is capped at 6, so at full seals the labels still use stage 6.
                int next = Math.min(6, seal() + 1); int right = contentX + contentW - sideW;
                CultivationGuiTextures.drawInnerBox(g, contentX, top + 105, sideW, Math.max(49, panelH - 175)); CultivationGuiTextures.drawInnerBox(g, right, top + 105, sideW, Math.max(49, panelH - 175));
                fit(g, seal() == 6 ? tr("all_seals") : tr("next_seal", Component.translatable("xuanjin.stage." + next)), contentX + 5, top + 112, sideW - 10, GOLD);
                fit(g, Component.translatable("xuanjin.realm." + next), contentX + 5, top + 125, sideW - 10, MUTED);
                fit(g, tr("trust_required", XuanjinRules.unlockTrust(next)), contentX + 5, top + 138, sideW - 10, MUTED);
                fit(g, tr("cost", XuanjinRules.unlockEnergy(next)), right + 5, top + 112, sideW - 10, MUTED);
                wrap(g, tr("release_short"), right + 5, top + 125, sideW - 10, 2, 0xFF893A29);
                // There are seven cells, one for each seal 0..6, with 2px gaps. Cells up to the
                // current seal are filled, and the current one is outlined.
                int cell = (sceneW - 12) / 7;
                for (int i = 0; i < 7; i++) {
                    int x = sceneX + i * (cell + 2); g.fill(x, top + panelH - 85, x + cell, top + panelH - 69, i <= seal() ? 0xFF557C70 : 0xFFC8C5AE);
                    if (i == seal()) g.renderOutline(x, top + panelH - 85, cell, 16, GOLD);
                    g.drawCenteredString(font, Integer.toString(i), x + cell / 2, top + panelH - 81, i <= seal() ? 0xFFF8F3DF : TEXT);
                }
            } else if (tab == 0) {
                // Possession is checked first, so it is shown when both timers are running.
                String status = state.getLong("PossessUntil") > now() ? "possessing" : state.getLong("ManifestUntil") > now() ? "manifested" : "resting";
                centeredFit(g, tr(status), left + panelW / 2, top + panelH - 81, sceneW, MUTED);
                // These hints are drawn only on panels at least 280 high, where there is room
                // below the buttons.
                if (panelH >= 280) { wrap(g, tr("bond_hint"), contentX + 3, top + 165, sideW - 6, 4, MUTED); wrap(g, tr("rotate_hint"), contentX + contentW - sideW + 3, top + 165, sideW - 6, 4, MUTED); }
            }
            // Four bars sit in two rows 19px apart, each half the content width minus a gap.
            int bars = top + panelH - 61, w = (contentW - 16) / 2; XuanjinRules.Stage stage = XuanjinRules.stage(seal());
            bar(g, "health", state.getFloat("Health"), stage.health(), contentX, w, bars, 0xFFAB6250);
            bar(g, "energy", state.getInt("Energy"), stage.energy(), contentX + contentW - w, w, bars, 0xFF448B7B);
            // Trust and freedom are shown out of a fixed 100, not a stage value.
            bar(g, "trust", state.getInt("Trust"), 100, contentX, w, bars + 19, 0xFF9E9450);
            bar(g, "freedom", state.getInt("Freedom"), 100, contentX + contentW - w, w, bars + 19, 0xFFB47A49);
        }
        // Feedback wins when non-empty; otherwise the hint depends on the tab.
        int footerY = top + panelH - 24; Component message = feedback.getString().isEmpty() ? tab == 1 ? tr("select_hint") : tr("rotate_hint") : feedback;
        wrap(g, message, contentX + 3, footerY, contentW - 6, 2, MUTED);
        // Widgets are drawn after the panel art so buttons lie on top of it.
        super.render(g, mouseX, mouseY, partial);
        // Only the first hovered or focused bond or technique button gets a details box; break
        // stops the loop there.
        for (GuiEventListener child : children()) if (child instanceof PanelButton button && button.actionId != null
                && (BOND.contains(button.actionId) || TECHNIQUES.contains(button.actionId)) && button.isHoveredOrFocused()) {
            renderDetails(g, details(button.actionId), mouseX, mouseY); break;
        }
        // Hovering the footer shows the full message as a tooltip, since wrap draws at most two
        // lines.
        if (mouseX >= contentX && mouseX < contentX + contentW && mouseY >= footerY && mouseY < top + panelH)
            g.renderTooltip(font, font.split(message, Math.min(280, width - 24)), mouseX, mouseY);
    }

    private void renderDetails(GuiGraphics g, Component text, int mouseX, int mouseY) {
        // Lines are split at the inner width and spaced 10px apart.
        int boxW = Math.min(310, width - 24); List<FormattedCharSequence> lines = font.split(text, boxW - 12);
        // The box shrinks only to fit the screen height; a box 400 high in a 216-high window gives
        // (216 - 16) / 400 = 0.5.
        int boxH = lines.size() * 10 + 12; float scale = Math.min(1F, (height - 16F) / boxH);
        // The box sits 10px from the cursor, clamped so that its scaled size stays 8px inside the
        // window.
        int x = Math.clamp(mouseX + 10, 8, Math.max(8, width - (int) Math.ceil(boxW * scale) - 8));
        int y = Math.clamp(mouseY + 10, 8, Math.max(8, height - (int) Math.ceil(boxH * scale) - 8));
        // Translating to z 600 lifts the box above the widgets and the model.
        g.pose().pushPose(); g.pose().translate(x, y, 600); g.pose().scale(scale, scale, 1);
        g.fill(0, 0, boxW, boxH, 0xF0182023); g.renderOutline(0, 0, boxW, boxH, EDGE);
        for (int i = 0; i < lines.size(); i++) g.drawString(font, lines.get(i), 6, 6 + i * 10, 0xFFF2EAD5, false);
        g.pose().popPose();
    }

    private void renderLantern(GuiGraphics g, float partial) {
        // The scissor clips the model to the scene area. Flushing before enabling the depth test
        // keeps earlier 2D batches out of it.
        g.enableScissor(sceneX, sceneY, sceneX + sceneW, sceneY + sceneH); g.flush(); RenderSystem.enableDepthTest(); Lighting.setupFor3DItems();
        PoseStack pose = g.pose(); pose.pushPose();
        // The finally block restores pose, depth test, lighting and scissor even if item rendering
        // throws.
        try {
            // The model is scaled to 90% of the smaller scene side, and y is negated because GUI y
            // grows downward.
            pose.translate(sceneX + sceneW / 2F, sceneY + sceneH / 2F, 180); float scale = Math.min(sceneW * .90F, sceneH * .90F);
            // Without manual rotation the model turns 0.4 degrees per tick, and partial smooths it
            // between ticks.
            pose.scale(scale, -scale, scale); pose.mulPose(Axis.XP.rotationDegrees(pitch)); pose.mulPose(Axis.YP.rotationDegrees(yaw + (manualRotation ? 0 : (ticks + partial) * .4F)));
            minecraft.getItemRenderer().renderStatic(lantern, ItemDisplayContext.NONE, 0x00F000F0, OverlayTexture.NO_OVERLAY, pose,
                    g.bufferSource(), minecraft.level, 0); g.flush();
        } finally { pose.popPose(); RenderSystem.disableDepthTest(); Lighting.setupForFlatItems(); g.disableScissor(); }
    }

    /**
     * The model area ignores the mouse while confirming.
     */
    private boolean overLantern(double x, double y) { return !confirming && x >= sceneX && x < sceneX + sceneW && y >= sceneY && y < sceneY + sceneH; }
    @Override public boolean mouseClicked(double x, double y, int button) {
        // A left click folds the current spin angle into yaw so the model does not jump, then
        // starts a drag. A right click restores the starting angles and auto-spin.
        if (overLantern(x, y)) { if (button == 0) { if (!manualRotation) yaw += ticks * .4F; manualRotation = true; dragging = true; return true; } if (button == 1) { yaw = 215; pitch = 15; manualRotation = false; return true; } }
        return super.mouseClicked(x, y, button);
    }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        // Dragging turns 0.8 degrees per pixel across and 0.6 per pixel down, with pitch held to
        // -35..55.
        if (dragging && button == 0) { yaw += (float) dx * .8F; pitch = Math.clamp(pitch + (float) dy * .6F, -35, 55); return true; }
        return super.mouseDragged(x, y, button, dx, dy);
    }
    /**
     * Only a drag that started over the model is ended here; other releases pass to the widgets.
     */
    @Override public boolean mouseReleased(double x, double y, int button) { if (button == 0 && dragging) { dragging = false; return true; } return super.mouseReleased(x, y, button); }

    /**
     * It centres on the narrower of the text width and w, which matches the width fit draws after
     * shrinking.
     */
    private void centeredFit(GuiGraphics g, Component text, int x, int y, int w, int color) { fit(g, text, x - Math.min(w, font.width(text)) / 2, y, w, color); }
    private void bar(GuiGraphics g, String name, float value, float max, int x, int w, int y, int color) {
        // Values are truncated to ints, and a negative value is shown as 0.
        Component label = tr(name, Math.max(0, (int) value), (int) max);
        if (name.equals("energy")) label = Component.empty().append(label).append(" ").append(tr("regen_rate", XuanjinRules.regeneration(seal())));
        fit(g, label, x, y, w, TEXT);
        // The filled part is clamped to 0..1 of the width: 150 of 300 across 200px fills 100px.
        g.fill(x, y + 11, x + w, y + 14, 0xFFB9B79F); g.fill(x, y + 11, x + (int) (w * Math.clamp(value / max, 0, 1)), y + 14, color);
    }
    private void wrap(GuiGraphics g, Component text, int x, int y, int w, int lines, int color) {
        List<FormattedCharSequence> split = font.split(text, w);
        // Lines beyond the limit are dropped, 11px apart.
        for (int i = 0; i < Math.min(lines, split.size()); i++) g.drawString(font, split.get(i), x, y + i * 11, color, false);
    }
    private void fit(GuiGraphics g, Component text, int x, int y, int w, int color) {
        // The text is only ever shrunk, never enlarged: text 200px wide in w 100 draws at 0.5. The
        // max with 1 avoids dividing by zero for empty text.
        float scale = Math.min(1F, (float) w / Math.max(1, font.width(text))); g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(scale, scale, 1);
        g.drawString(font, text, 0, 0, color, false); g.pose().popPose();
    }

    /**
     * The button carries an optional action id that drives gating and status text; with a null id
     * it acts as a plain navigation button.
     */
    private final class PanelButton extends AbstractButton {
        private final String actionId; private final Runnable callback; private boolean selected;
        PanelButton(int x, int y, int w, int h, Component name, String actionId, Runnable callback) {
            super(x, y, w, h, name); this.actionId = actionId; this.callback = callback;
        }
        /**
         * Technique buttons get selection behaviour only on tab 1.
         */
        private boolean technique() { return tab == 1 && actionId != null && TECHNIQUES.contains(actionId); }
        /**
         * Technique buttons only select, so they are gated just by pending and seal level, not by
         * energy or cooldown. Other action buttons run only when unavailable() returns null.
         */
        @Override public void onPress() { if (actionId == null || (technique() ? !pending && seal() >= required(actionId) : unavailable(actionId) == null)) callback.run(); }
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
            Component reason = actionId == null ? null : unavailable(actionId); boolean enabled = reason == null;
            // For techniques the selected flag is refreshed from the snapshot each frame, and the
            // computed reason is ignored for the enabled state.
            if (technique()) { selected = actionId.equals(state.getString("SelectedTechnique")); enabled = !pending && seal() >= required(actionId); }
            // Ids starting with "free", that is free and free_confirm, get the warning outline and
            // text colour.
            boolean danger = actionId != null && actionId.startsWith("free");
            CultivationGuiTextures.drawButton(g, getX(), getY(), width, height, enabled, isHoveredOrFocused() || selected);
            g.renderOutline(getX(), getY(), width, height, danger ? 0xFF9D5148 : isHoveredOrFocused() || selected ? 0xFFE6BA73 : EDGE);
            if (selected) g.fill(getX() + 3, getY() + height - 3, getX() + width - 3, getY() + height - 2, 0xFFE6BA73);
            // Buttons without an action id centre their label, while action buttons put it near
            // the top so a status line fits below.
            int ty = getY() + (actionId == null ? (height - 8) / 2 : 4); fit(g, getMessage(), getX() + 5, ty, width - 10, enabled ? danger ? 0xFFFFC1A7 : 0xFFF8F3DF : 0xFFC5C2B3);
            if (actionId != null) {
                // The status line prefers "selected", then the blocking reason, then "select" for
                // techniques, then the cost, and finally "ready".
                Component detail = selected && technique() ? tr("selected") : reason != null ? reason : technique() ? tr("select")
                        : cost(actionId) > 0 ? tr("cost", cost(actionId)) : tr("ready");
                fit(g, detail, getX() + 5, getY() + height - 11, width - 10, enabled ? 0xFFACDBC3 : 0xFFC5C2B3);
            }
        }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    }
}
