/*
 * Client screen for a pouch menu with two tabs. The build tab draws a side-by-side, five-layer
 * volume of placed items in 3D under an orbit camera (yaw, pitch, zoom, pan). Mouse picking runs
 * the same camera math backwards, so the cell under the cursor matches what is drawn. The chest
 * tab shows a paged grid of chest slots and a search box. Nothing is changed locally: every action
 * is sent to the server as a container button id through sendCellButton, and search text goes as a
 * payload. A single left click on a placed cell is held in pendingCell until containerTick sees
 * that the double-click window has passed.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.item.GeoRockBlockItem;
import com.example.immortal_cultivation_mod.item.QiPouchStorage;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.network.QiPouchPayloads;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.Material;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoItem;

/**
 * Tab, page and slot state all come from the menu, and updateControls re-reads them every tick;
 * the screen itself keeps only camera, drag and pending-click state.
 */
public class QiPouchScreen extends AbstractContainerScreen<QiPouchMenu> {
    /**
     * A second left click on the same cell within this many milliseconds becomes a removal;
     * otherwise the first click is sent on its own once the window ends.
     */
    private static final long DOUBLE_CLICK_WINDOW_MS = 250L;
    /**
     * The scene rectangle is relative to leftPos/topPos and is half-open, as insideScene shows;
     * the same bounds frame both tabs.
     */
    private static final int SCENE_LEFT = 14;
    private static final int SCENE_TOP = 42;
    private static final int SCENE_RIGHT = 382;
    private static final int SCENE_BOTTOM = 304;
    /**
     * The centre is the rectangle's midpoint: (14 + 382) / 2 = 198 and (42 + 304) / 2 = 173;
     * projection and picking use it as their origin before panning.
     */
    private static final float SCENE_CENTER_X = 198.0F;
    private static final float SCENE_CENTER_Y = 173.0F;

    /**
     * Left and right edges of the side panel that holds the help text and the player inventory.
     */
    private static final int INFO_LEFT = 390;
    private static final int INFO_RIGHT = 558;
    /**
     * A plain texture, so the quads drawn with it show only their vertex colour.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    /**
     * Cell index waiting for double-click resolution; -1 means none, and several paths reset it so
     * a stale click is never sent.
     */
    private int pendingCell = -1;
    private long pendingClickTime;
    /**
     * Mouse button of a press that began inside the scene and is still down, or -1; press and
     * release are paired through it.
     */
    private int dragButton = -1;
    /**
     * The press position decides whether the gesture has become a drag; the last position gives
     * each step's camera delta.
     */
    private double pressX;
    private double pressY;
    private double lastDragX;
    private double lastDragY;
    private boolean dragged;
    /**
     * Starting camera values; resetCamera restores the same numbers.
     */
    private float cameraYaw = 45.0F;
    private float cameraPitch = 58.0F;
    private float cameraZoom = 1.0F;
    private float cameraPanX;
    private float cameraPanY;
    /**
     * Lid, lock and bottom parts of both double-chest halves, baked lazily by
     * ensureDoubleChestModels and then reused for every chest drawn.
     */
    private ModelPart doubleLeftLid;
    private ModelPart doubleLeftLock;
    private ModelPart doubleLeftBottom;
    private ModelPart doubleRightLid;
    private ModelPart doubleRightLock;
    private ModelPart doubleRightBottom;
    private CultivationGuiButton buildTabButton;
    private CultivationGuiButton chestTabButton;
    private CultivationGuiButton resetCameraButton;
    private CultivationGuiButton previousPageButton;
    private CultivationGuiButton nextPageButton;
    private EditBox chestSearchBox;
    /**
     * Kept outside the EditBox so init can restore the text when the widgets are rebuilt.
     */
    private String chestSearch = "";

    /**
     * The image size must be set here because super.init centres the screen from imageWidth and
     * imageHeight to get leftPos and topPos.
     */
    public QiPouchScreen(QiPouchMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        imageWidth = 568;
        imageHeight = 330;
        inventoryLabelX = 394;
        inventoryLabelY = 98;
    }

    @Override
    protected void init() {
        // Runs first so leftPos and topPos exist before any widget is placed relative to them.
        super.init();
        // 40000/40001 switch tabs, 40002/40003 turn chest pages on the server
        buildTabButton = addRenderableWidget(new CultivationGuiButton(leftPos + 10, topPos + 10, 66, 20,
                Component.translatable("screen.immortal_cultivation_mod.qi_pouch.build_tab"), () -> selectTab(QiPouchMenu.BUILD_TAB_BUTTON)));
        chestTabButton = addRenderableWidget(new CultivationGuiButton(leftPos + 80, topPos + 10, 86, 20,
                Component.translatable("screen.immortal_cultivation_mod.qi_pouch.chest_tab"), () -> selectTab(QiPouchMenu.CHEST_TAB_BUTTON)));
        resetCameraButton = addRenderableWidget(new CultivationGuiButton(leftPos + 500, topPos + 10, 56, 20,
                Component.translatable("screen.immortal_cultivation_mod.qi_pouch.reset_camera"), this::resetCamera));
        previousPageButton = addRenderableWidget(new CultivationGuiButton(leftPos + 80, topPos + 274, 52, 20,
                Component.literal("<"), () -> sendCellButton(QiPouchMenu.CHEST_PREVIOUS_BUTTON)));
        nextPageButton = addRenderableWidget(new CultivationGuiButton(leftPos + 264, topPos + 274, 52, 20,
                Component.literal(">"), () -> sendCellButton(QiPouchMenu.CHEST_NEXT_BUTTON)));
        // The search box lies inside the scene rectangle, so updateControls hides it on the build
        // tab.
        chestSearchBox = new EditBox(font, leftPos + 31, topPos + 47, 324, 18, Component.translatable("screen.immortal_cultivation_mod.qi_pouch.search"));
        chestSearchBox.setMaxLength(64);
        chestSearchBox.setHint(Component.translatable("screen.immortal_cultivation_mod.qi_pouch.search"));
        // The old text is restored before the responder is set, so restoring it on re-init does
        // not call updateChestSearch.
        chestSearchBox.setValue(chestSearch);
        chestSearchBox.setResponder(this::updateChestSearch);
        addRenderableWidget(chestSearchBox);
        // Called once here so the widgets match the current tab before the first tick.
        updateControls();
    }

    /**
     * A pending click or drag from one tab is dropped before the switch request goes out, so it
     * cannot fire after the tab changes.
     */
    private void selectTab(int button) {
        pendingCell = -1;
        dragButton = -1;
        dragged = false;
        sendCellButton(button);
    }

    /**
     * Re-applies widget state from the menu on every tick, since the tab and page values can
     * change without this screen acting; the null check covers calls before init has built the
     * buttons.
     */
    private void updateControls() {
        if (buildTabButton == null) {
            return;
        }

        boolean chestTab = menu.isChestTab();
        // The button for the tab already shown is disabled, so only the other tab can be chosen.
        buildTabButton.active = chestTab;
        chestTabButton.active = !chestTab;
        resetCameraButton.visible = !chestTab;
        chestSearchBox.visible = chestTab;
        chestSearchBox.setEditable(chestTab);
        if (!chestTab && chestSearchBox.isFocused()) {
            chestSearchBox.setFocused(false);
        }

        // The page buttons appear only on the chest tab with more than one page, and are enabled
        // by position: on page 0 of 3, previous is off and next is on because 0 + 1 < 3.
        boolean paged = chestTab && menu.chestPages() > 1;
        previousPageButton.visible = paged;
        nextPageButton.visible = paged;
        previousPageButton.active = menu.chestPage() > 0;
        nextPageButton.active = menu.chestPage() + 1 < menu.chestPages();
    }

    private void resetCamera() {
        cameraYaw = 45.0F;
        cameraPitch = 58.0F;
        cameraZoom = 1.0F;
        cameraPanX = 0.0F;
        cameraPanY = 0.0F;
    }

    /**
     * Every edit sends the full text at once; this screen does no filtering and later reads only
     * the counts the menu reports.
     */
    private void updateChestSearch(String value) {
        chestSearch = value;
        PacketDistributor.sendToServer(new QiPouchPayloads.ServerboundChestSearch(menu.containerId, value));
    }

    /**
     * Drawing order is: backdrop and wash, the info panel, the active tab's content, then frames
     * for the player inventory slots; vanilla draws the slot items over these frames afterwards.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        CultivationGuiTextures.drawLandscape(graphics, left, top, imageWidth, imageHeight);
        // A translucent wash over the whole body, inset 6 pixels from the sides and 8 from the
        // bottom.
        graphics.fill(left + 6, top + 34, left + imageWidth - 6, top + imageHeight - 8, 0x55F5E8C5);
        CultivationGuiTextures.drawInnerBox(graphics, left + INFO_LEFT, top + SCENE_TOP, INFO_RIGHT - INFO_LEFT, SCENE_BOTTOM - SCENE_TOP);
        graphics.fill(left + INFO_LEFT + 7, top + SCENE_TOP + 7, left + INFO_RIGHT - 7, top + SCENE_BOTTOM - 7, 0xC7EFE5C8);

        if (menu.isChestTab()) {
            renderChestStorage(graphics);
        } else {
            renderBuildTab(graphics, partialTick, mouseX, mouseY);
        }

        // Frame around the player inventory area in the side panel.
        CultivationGuiTextures.drawInnerBox(graphics, left + 394 - 6, top + 111 - 7, 174, 92);
        // Slots from 4680 on belong to the player inventory
        for (int i = QiPouchMenu.PLAYER_SLOT_START; i < menu.slots.size(); i++) {
            renderSlotBackground(graphics, menu.getSlot(i));
        }
    }

    /**
     * Draws the 3D scene first, then the grid guide, then the hover highlight, so the overlays sit
     * above the blocks; the help text comes last.
     */
    private void renderBuildTab(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        CultivationGuiTextures.drawInnerBox(graphics, left + SCENE_LEFT - 5, top + SCENE_TOP - 5, SCENE_RIGHT - SCENE_LEFT + 10, SCENE_BOTTOM - SCENE_TOP + 10);
        graphics.fillGradient(left + SCENE_LEFT, top + SCENE_TOP, left + SCENE_RIGHT, top + SCENE_BOTTOM, 0xF0183537, 0xF0061110);
        renderPocketWorld(graphics, partialTick);
        renderVolumeGuide(graphics);
        // hoverTarget also runs in render for the tooltip, so both uses see the same result for
        // the same mouse position.
        HoverTarget hovered = hoverTarget(mouseX, mouseY);
        if (hovered != null) {
            renderCellHighlight(graphics, hovered);
        }

        // The layer count passed to the text is the fixed value 5, matching the five layers the
        // scene loops over.
        graphics.drawCenteredString(font, Component.translatable("screen.immortal_cultivation_mod.qi_pouch.build_volume", menu.side(), menu.side(), 5),
                left + 474, top + 55, 0xFF4B3925);
        drawWrapped(graphics, Component.translatable("screen.immortal_cultivation_mod.qi_pouch.place_help"), left + INFO_LEFT + 12, top + 211, 144, 0xFF3B5B48);
        drawWrapped(graphics, Component.translatable("screen.immortal_cultivation_mod.qi_pouch.interact_help"), left + INFO_LEFT + 12, top + 251, 144, 0xFF5A4430);
        graphics.drawString(font, Component.translatable("screen.immortal_cultivation_mod.qi_pouch.camera_help"),
                left + 18, top + 312, 0xFF4D4638, false);
    }

    /**
     * The chest tab shows no 3D scene: only a flat panel, a summary, the visible page of chest
     * slots and the page counter.
     */
    private void renderChestStorage(GuiGraphics graphics) {
        int left = leftPos;
        int top = topPos;
        CultivationGuiTextures.drawInnerBox(graphics, left + SCENE_LEFT - 5, top + SCENE_TOP - 5, SCENE_RIGHT - SCENE_LEFT + 10, SCENE_BOTTOM - SCENE_TOP + 10);
        graphics.fill(left + SCENE_LEFT, top + SCENE_TOP, left + SCENE_RIGHT, top + SCENE_BOTTOM, 0xDCEFE5C8);
        // Each chest counts as 27 slots, so 4 chests are reported as 108 slots.
        graphics.drawCenteredString(font, Component.translatable("screen.immortal_cultivation_mod.qi_pouch.chest_summary", menu.chestCount(), menu.chestCount() * 27),
                (int) (left + SCENE_CENTER_X), top + 69, 0xFF4B3925);
        // An empty pouch takes priority over the search message; "no results" shows only when
        // chests exist, the search text is not blank and no slot is visible.
        if (menu.chestCount() == 0) {
            graphics.drawCenteredString(font, Component.translatable("screen.immortal_cultivation_mod.qi_pouch.no_chests"), (int) (left + SCENE_CENTER_X), top + 172, 0xFF67523A);
        } else if (!chestSearch.isBlank() && menu.chestVisibleSlotCount() == 0) {
            graphics.drawCenteredString(font, Component.translatable("screen.immortal_cultivation_mod.qi_pouch.no_search_results"),
                    (int) (left + SCENE_CENTER_X), top + 172, 0xFF67523A);
        }
        // Slots 4500..4679 show the current chest page
        for (int i = QiPouchMenu.CHEST_SLOT_START; i < QiPouchMenu.PLAYER_SLOT_START; i++) {
            Slot slot = menu.getSlot(i);
            // Slots the menu has turned inactive, such as spare places on the last page or slots
            // filtered out, get no frame and so stay hidden.
            if (slot.isActive()) {
                renderSlotBackground(graphics, slot);
            }
        }
        graphics.drawCenteredString(font,
                Component.translatable("screen.immortal_cultivation_mod.qi_pouch.page", menu.chestPage() + 1, menu.chestPages()),
                (int) (left + SCENE_CENTER_X), top + 280, 0xFF4B3925);
        graphics.drawCenteredString(font, Component.translatable("screen.immortal_cultivation_mod.qi_pouch.chest_access"),
                left + 474, top + 58, 0xFF4B3925);
        drawWrapped(graphics, Component.translatable("screen.immortal_cultivation_mod.qi_pouch.chest_help"),
                left + INFO_LEFT + 12, top + 211, 144, 0xFF3B5B48);
    }

    /**
     * An 18x18 border around the 16x16 item area, placed at the slot's offset from the screen
     * origin.
     */
    private void renderSlotBackground(GuiGraphics graphics, Slot slot) {
        int x = leftPos + slot.x;
        int y = topPos + slot.y;
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF6D5B42);
        graphics.fill(x, y, x + 16, y + 16, 0xCC1A2722);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the container origin, so the title is centred at
        // imageWidth / 2 = 284.
        graphics.drawCenteredString(font, title, imageWidth / 2, 15, 0xFF392C20);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF493827, false);
    }

    private void drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        List<FormattedCharSequence> lines = font.split(text, width);
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(font, lines.get(i), x, y + i * 10, color, false);
        }
    }

    /**
     * Draws the 3D contents clipped to the scene's inner rectangle, one pixel inside the frame.
     */
    private void renderPocketWorld(GuiGraphics graphics, float partialTick) {
        graphics.enableScissor(leftPos + SCENE_LEFT + 1, topPos + SCENE_TOP + 1, leftPos + SCENE_RIGHT - 1, topPos + SCENE_BOTTOM - 1);
        // Flushing before depth testing is enabled draws the 2D backdrop queued so far without
        // depth state, so the scene's depth test does not act on it.
        graphics.flush();
        RenderSystem.enableDepthTest();
        Lighting.setupFor3DItems();
        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Moves to the projected scene origin and pushes forward in z so the blocks draw in front
        // of the 2D background.
        pose.translate(sceneOriginX(), sceneOriginY(), 180.0F);
        float scale = worldScale();
        // The negative y scale flips world up, which is positive y, onto screen up, which is
        // decreasing y.
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(cameraPitch));
        pose.mulPose(Axis.YP.rotationDegrees(cameraYaw));
        int side = menu.side();
        // Shifts the volume so its side-by-side footprint is centred on the origin, the same
        // side/2 offset that projectedPoint and pointOnPlane use.
        pose.translate(-side * 0.5F, 0.0F, -side * 0.5F);
        // One grass block under every column at y = -1, so the floor's top face lies at y = 0, the
        // plane the floor picking uses.
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                renderBlock(graphics, pose, Blocks.GRASS_BLOCK.defaultBlockState(), x, -1.0F, z);
            }
        }
        // Walks all five layers bottom-up and draws each occupied cell by item type; items of any
        // other kind are not drawn.
        for (int y = 0; y < 5; y++) {
            for (int z = 0; z < side; z++) {
                for (int x = 0; x < side; x++) {
                    int cell = QiPouchMenu.volumeCell(y, z, x);
                    ItemStack placed = menu.getSlot(cell).getItem();
                    if (placed.isEmpty()) {
                        continue;
                    }
                    if (placed.getItem() instanceof BlockItem blockItem) {
                        BlockState state = QiPouchWorld.displayState(placed);
                        // Block items that are double-chest halves go through the chest model
                        // path, GeoRockBlockItem goes through the item renderer, and every other
                        // block goes through the block renderer.
                        if (blockItem instanceof GeoRockBlockItem) {
                            renderGeoBlockItem(graphics, pose, placed, x, y, z);
                        } else if (state.getBlock() instanceof ChestBlock && state.hasProperty(ChestBlock.TYPE)
                                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                            renderDoubleChestHalf(graphics, pose, state, x, y, z);
                        } else {
                            renderBlock(graphics, pose, state, x, y, z);
                        }
                    } else if (placed.getItem() instanceof GeoItem) {
                        renderGeoArtifact(graphics, pose, placed, x, y, z, partialTick, cell);
                    } else if (FlyingSwordEntity.isFlyingWeapon(placed)) {
                        renderFlyingWeapon(graphics, pose, placed, x, y, z, partialTick, cell);
                    }
                }
            }
        }
        // Ends the transform and flushes before depth testing is turned off, so the queued 3D
        // geometry is drawn with depth testing on.
        pose.popPose();
        graphics.flush();
        RenderSystem.disableDepthTest();
        Lighting.setupForFlatItems();
        graphics.disableScissor();
    }

    /**
     * Draws a block at the cell's minimum corner at full brightness, so the scene ignores world
     * light.
     */
    private void renderBlock(GuiGraphics graphics, PoseStack pose, BlockState state, float x, float y, float z) {
        pose.pushPose();
        pose.translate(x, y, z);
        minecraft.getBlockRenderer().renderSingleBlock(state, pose, graphics.bufferSource(), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    private void renderGeoBlockItem(GuiGraphics graphics, PoseStack pose, ItemStack stack, float x, float y, float z) {
        pose.pushPose();
        // Lowers the model by 0.51 so the item model lines up with the cell's block space; the
        // render seed is fixed at 0.
        pose.translate(x, y - 0.51F, z);
        minecraft.getItemRenderer().renderStatic(
                stack, ItemDisplayContext.NONE, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                pose, graphics.bufferSource(), minecraft.level, 0);
        pose.popPose();
    }

    /**
     * Draws one half of a double chest from the baked model parts, turned to the block's FACING
     * about the block centre.
     */
    private void renderDoubleChestHalf(GuiGraphics graphics, PoseStack pose, BlockState state, float x, float y, float z) {
        ensureDoubleChestModels();
        ChestType type = state.getValue(ChestBlock.TYPE);
        pose.pushPose();
        pose.translate(x, y, z);
        float facing = state.getValue(ChestBlock.FACING).toYRot();
        pose.translate(0.5F, 0.5F, 0.5F);
        // Rotates about the block centre (translate in, rotate, translate out) so the half stays
        // in its cell; the negative angle reverses toYRot's direction.
        pose.mulPose(Axis.YP.rotationDegrees(-facing));
        pose.translate(-0.5F, -0.5F, -0.5F);
        Material material;
        // Trapped chests use their own texture sheet entries; the ChestType picks the left or
        // right half.
        if (state.is(Blocks.TRAPPED_CHEST)) {
            material = type == ChestType.LEFT ? Sheets.CHEST_TRAP_LOCATION_LEFT : Sheets.CHEST_TRAP_LOCATION_RIGHT;
        } else {
            material = type == ChestType.LEFT ? Sheets.CHEST_LOCATION_LEFT : Sheets.CHEST_LOCATION_RIGHT;
        }
        VertexConsumer vertices = material.buffer(graphics.bufferSource(), RenderType::entityCutout);
        ModelPart lid = type == ChestType.LEFT ? doubleLeftLid : doubleRightLid;
        ModelPart lock = type == ChestType.LEFT ? doubleLeftLock : doubleRightLock;
        ModelPart bottom = type == ChestType.LEFT ? doubleLeftBottom : doubleRightBottom;
        // The baked parts are shared, so the lid and lock angles are reset to closed each time
        // before drawing.
        lid.xRot = 0.0F;
        lock.xRot = 0.0F;
        lid.render(pose, vertices, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        lock.render(pose, vertices, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        bottom.render(pose, vertices, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /**
     * Bakes both double-chest layers on first use; only the lid fields are checked because all six
     * parts are assigned together.
     */
    private void ensureDoubleChestModels() {
        if (doubleLeftLid != null && doubleRightLid != null) {
            return;
        }
        ModelPart left = minecraft.getEntityModels().bakeLayer(ModelLayers.DOUBLE_CHEST_LEFT);
        doubleLeftLid = left.getChild("lid");
        doubleLeftLock = left.getChild("lock");
        doubleLeftBottom = left.getChild("bottom");
        ModelPart right = minecraft.getEntityModels().bakeLayer(ModelLayers.DOUBLE_CHEST_RIGHT);
        doubleRightLid = right.getChild("lid");
        doubleRightLock = right.getChild("lock");
        doubleRightBottom = right.getChild("bottom");
    }

    /**
     * Draws a flying weapon floating and spinning above its cell, with motion timed by game ticks.
     */
    private void renderFlyingWeapon(GuiGraphics graphics, PoseStack pose, ItemStack weapon, int x, int y, int z, float partialTick, int seed) {
        // With no level, wall-clock milliseconds stand in for ticks at 50 ms each, wrapped every
        // 20 seconds, so age stays between 0 and 400.
        float age = minecraft.level == null ? (Util.getMillis() % 20_000L) / 50.0F : minecraft.level.getGameTime() + partialTick;
        // The bob stays between 0.02 and 0.18 blocks (0.10 ± 0.08); adding the seed offsets the
        // phase between cells.
        float bob = 0.10F + Mth.sin(age * 0.18F + seed) * 0.08F;
        pose.pushPose();
        pose.translate(x + 0.5F, y + 0.72F + bob, z + 0.5F);
        // Spins 2.4 degrees per tick; the seed * 31 offset keeps neighbouring weapons from facing
        // the same way.
        pose.mulPose(Axis.YP.rotationDegrees(age * 2.4F + seed * 31.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(-18.0F));
        pose.scale(1.18F, 1.18F, 1.18F);
        minecraft.getItemRenderer().renderStatic(
                weapon,
                ItemDisplayContext.FIXED,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                pose,
                graphics.bufferSource(),
                minecraft.level,
                seed
        );
        pose.popPose();
    }

    /**
     * Same timing as renderFlyingWeapon, but with a smaller bob of ±0.035, a slower spin of 0.8
     * degrees per tick and no tilt or scale.
     */
    private void renderGeoArtifact(GuiGraphics graphics, PoseStack pose, ItemStack artifact, int x, int y, int z, float partialTick, int seed) {
        float age = minecraft.level == null ? (Util.getMillis() % 20_000L) / 50.0F : minecraft.level.getGameTime() + partialTick;
        float bob = Mth.sin(age * 0.12F + seed) * 0.035F;
        pose.pushPose();
        pose.translate(x + 0.5F, y + 0.55F + bob, z + 0.5F);
        pose.mulPose(Axis.YP.rotationDegrees(age * 0.8F + seed * 31.0F));
        minecraft.getItemRenderer().renderStatic(
                artifact,
                ItemDisplayContext.FIXED,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                pose,
                graphics.bufferSource(),
                minecraft.level,
                seed
        );
        pose.popPose();
    }

    /**
     * Fills the top face of the hovered cell with a screen-space quad, and adds a box outline when
     * a placed item is hovered with an empty hand.
     */
    private void renderCellHighlight(GuiGraphics graphics, HoverTarget target) {
        // Lifts the quad 0.015 above the surface so it projects just over the face it marks.
        float y = target.surfaceY() + 0.015F;
        float[] northWest = projectedPoint(target.column(), y, target.row());
        float[] northEast = projectedPoint(target.column() + 1.0F, y, target.row());
        float[] southEast = projectedPoint(target.column() + 1.0F, y, target.row() + 1.0F);
        float[] southWest = projectedPoint(target.column(), y, target.row() + 1.0F);
        ItemStack carried = menu.getCarried();
        int color;
        // Carrying a stack gives one tint when the target has a placement cell and the stack is a
        // floor item, and another tint otherwise; an empty hand gives one tint over a placed item
        // and a fainter one over empty floor.
        if (!carried.isEmpty()) {
            color = target.placementCell() >= 0 && QiPouchStorage.isFloorItem(carried) ? 0x8849E789 : 0x88E05252;
        } else if (target.occupiedCell() >= 0) {
            color = 0x88F0CE67;
        } else {
            color = 0x5549A970;
        }

        // projectedPoint already returns screen pixels, so the quad uses the plain GUI matrix and
        // not the 3D scene transform.
        Matrix4f matrix = graphics.pose().last().pose();
        VertexConsumer vertices = graphics.bufferSource().getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        // Corners go around the cell in order (NW, NE, SE, SW) so the four vertices form one quad.
        highlightVertex(vertices, matrix, northWest, color, 0.0F, 0.0F);
        highlightVertex(vertices, matrix, northEast, color, 1.0F, 0.0F);
        highlightVertex(vertices, matrix, southEast, color, 1.0F, 1.0F);
        highlightVertex(vertices, matrix, southWest, color, 0.0F, 1.0F);
        if (target.occupiedCell() >= 0 && carried.isEmpty()) {
            renderOccupiedSelectionBox(vertices, matrix, target, 0xDDF6D77A);
        }
        // Flushes now so the highlight is drawn before later GUI layers are queued.
        graphics.flush();
    }

    /**
     * Outlines the hovered item's cell as a box inset 0.01 from the cell edges, with its base at
     * the item's layer.
     */
    private void renderOccupiedSelectionBox(VertexConsumer vertices, Matrix4f matrix, HoverTarget target, int color) {
        float bottom = QiPouchMenu.layerOf(target.occupiedCell()) + 0.01F;
        float top = bottom + 0.98F;
        float left = target.column() + 0.01F;
        float right = target.column() + 0.99F;
        float near = target.row() + 0.01F;
        float far = target.row() + 0.99F;
        float[][] corners = {
                projectedPoint(left, bottom, near),
                projectedPoint(right, bottom, near),
                projectedPoint(right, bottom, far),
                projectedPoint(left, bottom, far),
                projectedPoint(left, top, near),
                projectedPoint(right, top, near),
                projectedPoint(right, top, far),
                projectedPoint(left, top, far)
        };
        // Each pass draws one bottom edge, the top edge above it and the vertical edge joining
        // them, so four passes cover all 12 box edges.
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) % 4;
            gridLine(vertices, matrix, corners[i], corners[next], color);
            gridLine(vertices, matrix, corners[i + 4], corners[next + 4], color);
            gridLine(vertices, matrix, corners[i], corners[i + 4], color);
        }
    }

    /**
     * Draws the floor grid and the outline of the five-layer build volume as screen-space lines,
     * clipped to the scene.
     */
    private void renderVolumeGuide(GuiGraphics graphics) {
        graphics.enableScissor(leftPos + SCENE_LEFT + 1, topPos + SCENE_TOP + 1, leftPos + SCENE_RIGHT - 1, topPos + SCENE_BOTTOM - 1);
        Matrix4f matrix = graphics.pose().last().pose();
        VertexConsumer vertices = graphics.bufferSource().getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
        int side = menu.side();

        // side + 1 lines in each direction bound side cells; for side 5 that is 6 lines each way,
        // raised 0.005 above the floor.
        for (int i = 0; i <= side; i++) {
            gridLine(vertices, matrix, projectedPoint(i, 0.005F, 0.0F), projectedPoint(i, 0.005F, side), 0x3859B77C);
            gridLine(vertices, matrix, projectedPoint(0.0F, 0.005F, i), projectedPoint(side, 0.005F, i), 0x3859B77C);
        }

        float top = 5.0F;
        float[][] bottomCorners = {
                projectedPoint(0.0F, 0.0F, 0.0F),
                projectedPoint(side, 0.0F, 0.0F),
                projectedPoint(side, 0.0F, side),
                projectedPoint(0.0F, 0.0F, side)
        };
        float[][] topCorners = {
                projectedPoint(0.0F, top, 0.0F),
                projectedPoint(side, top, 0.0F),
                projectedPoint(side, top, side),
                projectedPoint(0.0F, top, side)
        };
        // Only the vertical edges and the top rim are added, because the grid's outer lines
        // already form the bottom rim.
        for (int i = 0; i < 4; i++) {
            gridLine(vertices, matrix, bottomCorners[i], topCorners[i], 0x4E77D9A2);
            gridLine(vertices, matrix, topCorners[i], topCorners[(i + 1) % 4], 0x4E77D9A2);
        }
        graphics.flush();
        graphics.disableScissor();
    }

    // Draws a thin screen-space quad between two projected points
    private static void gridLine(VertexConsumer vertices, Matrix4f matrix, float[] from, float[] to, int color) {
        // Offsets both ends by a unit perpendicular scaled to 0.34, so the quad is about 0.68
        // pixels wide.
        float dx = to[0] - from[0];
        float dy = to[1] - from[1];
        // The 0.001 floor stops a division by zero when both ends project to the same point.
        float length = Math.max(0.001F, Mth.sqrt(dx * dx + dy * dy));
        float nx = -dy / length * 0.34F;
        float ny = dx / length * 0.34F;
        // Drawn at z 405, under the highlight quads at 410.
        vertices.addVertex(matrix, from[0] + nx, from[1] + ny, 405.0F).setColor(color).setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 0.0F, 1.0F);
        vertices.addVertex(matrix, to[0] + nx, to[1] + ny, 405.0F).setColor(color).setUv(1.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 0.0F, 1.0F);
        vertices.addVertex(matrix, to[0] - nx, to[1] - ny, 405.0F).setColor(color).setUv(1.0F, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 0.0F, 1.0F);
        vertices.addVertex(matrix, from[0] - nx, from[1] - ny, 405.0F).setColor(color).setUv(0.0F, 1.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 0.0F, 1.0F);
    }

    /**
     * Emits one highlight corner at z 410, above the grid lines.
     */
    private static void highlightVertex(VertexConsumer vertices, Matrix4f matrix, float[] point, int color, float u, float v) {
        vertices.addVertex(matrix, point[0], point[1], 410.0F).setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 0.0F, 1.0F);
    }

    /**
     * Slots the menu reports as floor slots get no flat item icon in the slot grid.
     */
    @Override
    protected void renderSlotContents(GuiGraphics graphics, ItemStack stack, Slot slot, @Nullable String countString) {
        if (menu.isFloorSlot(slot)) {
            return;
        }
        super.renderSlotContents(graphics, stack, slot, countString);
    }

    /**
     * Re-reads tab and page state each tick, then sends any single click whose double-click window
     * has expired.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        updateControls();
        // The chest tab has no scene clicks, so any pending click is dropped there.
        if (menu.isChestTab()) {
            pendingCell = -1;
            return;
        }
        // A single click is only sent once the double-click window has passed
        if (pendingCell >= 0 && Util.getMillis() - pendingClickTime >= DOUBLE_CLICK_WINDOW_MS) {
            sendCellButton(pendingCell);
            pendingCell = -1;
        }
    }

    /**
     * On the build tab, a left or right press inside the scene only starts tracking; the action is
     * decided on release, so a drag can turn into a camera move.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (menu.isChestTab()) {
            pendingCell = -1;
            return super.mouseClicked(mouseX, mouseY, button);
        }

        if ((button == 0 || button == 1) && insideScene(mouseX, mouseY)) {
            dragButton = button;
            lastDragX = mouseX;
            pressX = mouseX;
            lastDragY = mouseY;
            pressY = mouseY;
            dragged = false;
            return true;
        }

        // A press outside the scene cancels any waiting single click and falls through to normal
        // slot handling.
        pendingCell = -1;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags of a button other than the tracked one, or with no tracked press, keep vanilla
        // behaviour.
        if (menu.isChestTab() || button != dragButton || dragButton < 0) {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }

        double deltaX = mouseX - lastDragX;
        double deltaY = mouseY - lastDragY;
        // Distance is measured from the press point, not the last step: a move from (100,100) to
        // (101,102) is about 2.24 pixels, past the 2-pixel limit, so the gesture becomes a drag.
        if (Math.hypot(mouseX - pressX, mouseY - pressY) > 2.0D) {
            dragged = true;
        }

        if (dragged && button == 0) {
            // Left-drag orbits at 0.65 degrees of yaw and 0.45 degrees of pitch per pixel; yaw
            // wraps to ±180 and pitch stays within 28 to 82 degrees, which keeps sin(pitch) well
            // above zero for pointOnPlane.
            cameraYaw = Mth.wrapDegrees(cameraYaw + (float) deltaX * 0.65F);
            cameraPitch = Mth.clamp(cameraPitch + (float) deltaY * 0.45F, 28.0F, 82.0F);
            pendingCell = -1;
        } else if (dragged && button == 1) {
            // Right-drag pans by raw screen pixels, moving sceneOriginX and sceneOriginY.
            cameraPanX += (float) deltaX;
            cameraPanY += (float) deltaY;
            pendingCell = -1;
        }
        // Updated on every step, even before the drag threshold is reached, so the first camera
        // step after the threshold does not jump.
        lastDragX = mouseX;
        lastDragY = mouseY;
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (menu.isChestTab()) {
            return super.mouseReleased(mouseX, mouseY, button);
        }

        // Releasing the tracked button counts as a scene click only when it never became a drag;
        // the tracking state is cleared either way.
        if (button == dragButton && dragButton >= 0) {
            boolean wasDragged = dragged;
            dragButton = -1;
            dragged = false;
            if (!wasDragged) {
                handleSceneClick(mouseX, mouseY, button);
            }
            return true;
        }

        // A release inside the scene while carrying a stack also places it, even without a tracked
        // press, for example after a press outside the scene or with the other button.
        if ((button == 0 || button == 1) && insideScene(mouseX, mouseY) && !menu.getCarried().isEmpty()) {
            handleSceneClick(mouseX, mouseY, button);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Turns a click at a mouse position into a server request, based on whether a stack is carried
     * and which button was used.
     */
    private void handleSceneClick(double mouseX, double mouseY, int button) {
        HoverTarget target = hoverTarget(mouseX, mouseY);
        if (target == null) {
            return;
        }

        // With a carried stack, the click only tries to place it; clicking a spot with no
        // placement cell does nothing.
        if (!menu.getCarried().isEmpty()) {
            if (target.placementCell() >= 0) {
                placeCarriedInCell(target.placementCell());
            }
            pendingCell = -1;
            return;
        }

        int cell = target.occupiedCell();
        if (cell < 0 || !menu.getSlot(cell).hasItem()) {
            pendingCell = -1;
            return;
        }

        // Right-click on a placed item sends the cycle-direction id for that cell at once, with no
        // double-click wait.
        if (button == 1) {
            sendCellButton(QiPouchMenu.CYCLE_DIRECTION_BUTTON_BASE + cell);
            pendingCell = -1;
            return;
        }

        if (button != 0) {
            pendingCell = -1;
            return;
        }

        // Double-click example: a click on cell 7 at 1000 ms sets pending; a second click on cell
        // 7 at 1200 ms is 200 < 250, so removal is sent; without it, containerTick sends plain id
        // 7 from 1250 ms on.
        long now = Util.getMillis();
        if (pendingCell == cell && now - pendingClickTime < DOUBLE_CLICK_WINDOW_MS) {
            sendCellButton(QiPouchMenu.REMOVE_BUTTON_BASE + cell);
            pendingCell = -1;
        } else {
            pendingCell = cell;
            pendingClickTime = now;
        }
    }

    /**
     * The chest tab has no camera, so only that tab's first branch can act; on the build tab, zoom
     * works only while the cursor is over the scene.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (menu.isChestTab() && insideScene(mouseX, mouseY) && scrollY != 0.0D) {
            // Scrolling up goes to the previous page, scrolling down to the next.
            sendCellButton(scrollY > 0.0D ? QiPouchMenu.CHEST_PREVIOUS_BUTTON : QiPouchMenu.CHEST_NEXT_BUTTON);
            return true;
        }
        if (insideScene(mouseX, mouseY) && scrollY != 0.0D) {
            // Each notch multiplies the zoom by 1.12 or 0.89, kept between 0.45 and 3.2; three
            // notches up from 1.0 give about 1.40.
            cameraZoom = Mth.clamp(cameraZoom * (scrollY > 0.0D ? 1.12F : 0.89F), 0.45F, 3.2F);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Requests placement only for an active, empty cell and when the client player and game mode
     * exist; these guards check only client-side state.
     */
    private void placeCarriedInCell(int cell) {
        if (minecraft.gameMode == null || minecraft.player == null || !menu.isActiveCell(cell) || !menu.getSlot(cell).getItem().isEmpty()) {
            return;
        }
        // The camera's facing quadrant is encoded into the button id
        int directionIndex = Math.floorMod(Mth.floor((cameraYaw + 180.0F) / 90.0F + 0.5F), QiPouchMenu.PLACE_DIRECTION_COUNT);
        // Each direction gets its own block of SLOT_COUNT ids, so for a cell below SLOT_COUNT the
        // direction and cell can be read back by dividing by SLOT_COUNT and taking the remainder.
        sendCellButton(QiPouchMenu.PLACE_BUTTON_BASE + directionIndex * QiPouchMenu.SLOT_COUNT + cell);
    }

    /**
     * Drops pending and drag state so nothing is sent after the screen closes.
     */
    @Override
    public void onClose() {
        pendingCell = -1;
        dragButton = -1;
        super.onClose();
    }

    /**
     * Finds the cell under the cursor on the build tab: an empty floor cell, a placed item, or the
     * top of a stack that a carried item could go on; the hit with the larger depth, which is
     * nearer the camera, wins.
     */
    @Nullable
    private HoverTarget hoverTarget(double mouseX, double mouseY) {
        if (menu.isChestTab() || !insideScene(mouseX, mouseY)) {
            return null;
        }

        SurfaceHit best = null;
        // A floor hit counts only when that floor cell is empty, and then its placement cell is
        // the floor cell itself.
        GridPoint floor = pointOnPlane(mouseX, mouseY, 0.0F);
        if (floor != null) {
            int floorCell = QiPouchMenu.volumeCell(0, floor.row(), floor.column());
            if (!menu.getSlot(floorCell).hasItem()) {
                best = new SurfaceHit(-1, floorCell, floor.column(), floor.row(), 0.0F, floor.depth());
            }
        }

        // With an empty hand, placed items are picked by ray-box tests so their sides can be
        // hovered, not just their tops.
        if (menu.getCarried().isEmpty()) {
            SurfaceHit occupied = occupiedSurfaceHit(mouseX, mouseY);
            if (occupied != null && (best == null || occupied.depth() > best.depth())) {
                best = occupied;
            }
            return best == null ? null : new HoverTarget(best.occupiedCell(), best.placementCell(), best.column(), best.row(), best.surfaceY());
        }

        // With a carried stack, each layer's top plane is tested; a cell qualifies only if it is
        // filled and the cell above it is empty.
        for (int layer = 0; layer < 5; layer++) {
            float surfaceY = layer + 1.0F;
            GridPoint point = pointOnPlane(mouseX, mouseY, surfaceY);
            if (point == null) {
                continue;
            }
            int cell = QiPouchMenu.volumeCell(layer, point.row(), point.column());
            if (!menu.getSlot(cell).hasItem()) {
                continue;
            }
            int placement = -1;
            // A top-layer item gives a target with placement -1, because nothing can go above the
            // fifth layer.
            if (layer + 1 < 5) {
                int above = QiPouchMenu.volumeCell(layer + 1, point.row(), point.column());
                if (!menu.getSlot(above).getItem().isEmpty()) {
                    continue;
                }
                placement = above;
            }
            SurfaceHit candidate = new SurfaceHit(cell, placement, point.column(), point.row(), surfaceY, point.depth());
            if (best == null || candidate.depth() > best.depth()) {
                best = candidate;
            }
        }
        return best == null ? null : new HoverTarget(best.occupiedCell(), best.placementCell(), best.column(), best.row(), best.surfaceY());
    }

    /**
     * Casts the view ray through the cursor against the unit box of every occupied cell and keeps
     * the nearest front face; the cost grows with side * side * 5.
     */
    @Nullable
    private SurfaceHit occupiedSurfaceHit(double mouseX, double mouseY) {
        float scale = worldScale();
        float yaw = cameraYaw * 0.017453292F;
        float pitch = cameraPitch * 0.017453292F;
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch);
        float sinPitch = Mth.sin(pitch);

        // Converts the cursor to world units relative to the scene origin, then runs the
        // projectedPoint rotation backwards to find the point on the ray at world y = 0.
        float screenX = ((float) mouseX - sceneOriginX()) / scale;
        float screenY = ((float) mouseY - sceneOriginY()) / scale;
        float rotatedZ = sinPitch * screenY;
        float originX = cosYaw * screenX - sinYaw * rotatedZ + menu.side() * 0.5F;
        float originY = -cosPitch * screenY;
        float originZ = sinYaw * screenX + cosYaw * rotatedZ + menu.side() * 0.5F;

        // The view direction in volume space; its y part is sin(pitch), which is positive for
        // pitch between 28 and 82 degrees, so the ray parameter grows toward the camera.
        float directionX = -sinYaw * cosPitch;
        float directionY = sinPitch;
        float directionZ = cosYaw * cosPitch;
        SurfaceHit best = null;
        int side = menu.side();
        for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row < side; row++) {
                for (int column = 0; column < side; column++) {
                    int cell = QiPouchMenu.volumeCell(layer, row, column);
                    if (!menu.getSlot(cell).hasItem()) {
                        continue;
                    }
                    float depth = rayBoxFrontDepth(originX, originY, originZ, directionX, directionY, directionZ,
                            column, layer, row, column + 1.0F, layer + 1.0F, row + 1.0F);
                    if (!Float.isFinite(depth)) {
                        continue;
                    }
                    // The surface y is the top of the cell, which is where renderCellHighlight
                    // places the quad.
                    SurfaceHit candidate = new SurfaceHit(cell, -1, column, row, layer + 1.0F, depth);
                    if (best == null || depth > best.depth()) {
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    // Slab test against an axis-aligned box; returns NaN when the ray misses
    private static float rayBoxFrontDepth(float originX, float originY, float originZ,
                                          float directionX, float directionY, float directionZ,
                                          float minX, float minY, float minZ,
                                          float maxX, float maxY, float maxZ) {
        double intervalMin = Double.NEGATIVE_INFINITY;
        double intervalMax = Double.POSITIVE_INFINITY;
        if (Math.abs(directionX) < 0.000001F) {
            if (originX < minX || originX > maxX) {
                return Float.NaN;
            }
        } else {
            double first = (minX - originX) / directionX;
            double second = (maxX - originX) / directionX;
            if (first > second) {
                double swap = first;
                first = second;
                second = swap;
            }
            intervalMin = Math.max(intervalMin, first);
            intervalMax = Math.min(intervalMax, second);
            if (intervalMin > intervalMax) {
                return Float.NaN;
            }
        }
        if (Math.abs(directionY) < 0.000001F) {
            if (originY < minY || originY > maxY) {
                return Float.NaN;
            }
        } else {
            double first = (minY - originY) / directionY;
            double second = (maxY - originY) / directionY;
            if (first > second) {
                double swap = first;
                first = second;
                second = swap;
            }
            intervalMin = Math.max(intervalMin, first);
            intervalMax = Math.min(intervalMax, second);
            if (intervalMin > intervalMax) {
                return Float.NaN;
            }
        }
        if (Math.abs(directionZ) < 0.000001F) {
            if (originZ < minZ || originZ > maxZ) {
                return Float.NaN;
            }
        } else {
            double first = (minZ - originZ) / directionZ;
            double second = (maxZ - originZ) / directionZ;
            if (first > second) {
                double swap = first;
                first = second;
                second = swap;
            }
            intervalMin = Math.max(intervalMin, first);
            intervalMax = Math.min(intervalMax, second);
            if (intervalMin > intervalMax) {
                return Float.NaN;
            }
        }
        return (float) intervalMax;
    }

    /**
     * Solves projectedPoint backwards for a fixed world height y and returns the grid cell whose
     * column lies under the cursor, or null outside the footprint.
     */
    @Nullable
    private GridPoint pointOnPlane(double mouseX, double mouseY, float y) {
        float scale = worldScale();
        float yaw = cameraYaw * 0.017453292F;
        float pitch = cameraPitch * 0.017453292F;
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float cosPitch = Mth.cos(pitch);
        // The 0.01 floor on sin(pitch) prevents a division by zero in the next step.
        float sinPitch = Math.max(0.01F, Mth.sin(pitch));

        float screenX = ((float) mouseX - sceneOriginX()) / scale;
        float screenY = ((float) mouseY - sceneOriginY()) / scale;
        // Inverts screenY = sin(pitch) * rotatedZ - cos(pitch) * y to get rotatedZ; the next two
        // lines undo the yaw rotation.
        float rotatedZ = (screenY + cosPitch * y) / sinPitch;
        float localX = cosYaw * screenX - sinYaw * rotatedZ;
        float localZ = sinYaw * screenX + cosYaw * rotatedZ;
        // Example: with side 5, the cursor at the scene origin and y = 0, both local values are 0,
        // so column and row are floor(2.5) = 2, the centre cell.
        int column = Mth.floor(localX + menu.side() * 0.5F);
        int row = Mth.floor(localZ + menu.side() * 0.5F);
        if (column < 0 || column >= menu.side() || row < 0 || row >= menu.side()) {
            return null;
        }
        // Depth grows with height and with rotatedZ, on the same near-is-larger scale as the ray
        // depth in occupiedSurfaceHit, so hoverTarget can compare the two.
        float depth = sinPitch * y + cosPitch * rotatedZ;
        return new GridPoint(column, row, depth);
    }

    /**
     * Maps a volume point to screen pixels with an orthographic view: centre the footprint, rotate
     * by yaw, then tilt by pitch, so higher y moves up the screen. It uses the same yaw, pitch,
     * scale and origin as renderPocketWorld's pose.
     */
    private float[] projectedPoint(float x, float y, float z) {
        float localX = x - menu.side() * 0.5F;
        float localZ = z - menu.side() * 0.5F;
        float yaw = cameraYaw * 0.017453292F;
        float pitch = cameraPitch * 0.017453292F;
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.sin(yaw);
        float sinPitch = Mth.sin(pitch);
        float cosPitch = Mth.cos(pitch);
        float rotatedX = cosYaw * localX + sinYaw * localZ;
        float rotatedZ = -sinYaw * localX + cosYaw * localZ;
        float scale = worldScale();
        return new float[]{
                sceneOriginX() + scale * rotatedX,
                sceneOriginY() + scale * (sinPitch * rotatedZ - cosPitch * y)
        };
    }

    /**
     * Picks a scale that fits the rotated footprint into 326 pixels of width and the tilted
     * footprint plus five layers into 224 pixels of height. For side 5 at yaw 45 and pitch 58:
     * width 326 / 7.07 ≈ 46.1, height 224 / (5.996 + 2.65) ≈ 25.9, so 25.9 is used, times the
     * zoom.
     */
    private float worldScale() {
        float yaw = cameraYaw * 0.017453292F;
        float pitch = cameraPitch * 0.017453292F;
        float footprintSpan = Math.abs(Mth.cos(yaw)) + Math.abs(Mth.sin(yaw));
        float widthScale = 326.0F / Math.max(1.0F, menu.side() * footprintSpan);
        float heightUnits = menu.side() * footprintSpan * Math.abs(Mth.sin(pitch)) + 5.0F * Math.abs(Mth.cos(pitch));
        float heightScale = 224.0F / Math.max(1.0F, heightUnits);
        // The 3.2 to 42 clamp applies before zoom, so zooming can still go past those limits.
        return Mth.clamp(Math.min(widthScale, heightScale), 3.2F, 42.0F) * cameraZoom;
    }

    private float sceneOriginX() {
        // Horizontal pan moves the whole projection and the picking origin together.
        return leftPos + SCENE_CENTER_X + cameraPanX;
    }

    private float sceneOriginY() {
        float pitch = cameraPitch * 0.017453292F;
        // Moves the origin down by half the projected height of the five layers, which is 25.9 *
        // cos(58°) * 2.5 ≈ 34.3 pixels with the default camera, so the volume is centred
        // vertically.
        return topPos + SCENE_CENTER_Y + cameraPanY + worldScale() * Mth.cos(pitch) * 5.0F * 0.5F;
    }

    /**
     * Half-open bounds: the left and top edges count as inside, the right and bottom edges do not.
     */
    private boolean insideScene(double mouseX, double mouseY) {
        return mouseX >= leftPos + SCENE_LEFT && mouseX < leftPos + SCENE_RIGHT
                && mouseY >= topPos + SCENE_TOP && mouseY < topPos + SCENE_BOTTOM;
    }

    /**
     * All requests from this screen are container button clicks; when gameMode is null the request
     * is silently dropped.
     */
    private void sendCellButton(int id) {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!menu.isChestTab() && (DaoGuidanceClient.isCurrentAction("pouch_place")
                || DaoGuidanceClient.isCurrentAction("pouch_remove"))) {
            // While guidance points at placing or removing in the pouch, the scene frame pulses:
            // alpha 145 ± 65, clamped to 70 to 230, on a sine cycle of about 1.13 seconds.
            int pulse = 145 + (int) (Math.sin(System.currentTimeMillis() / 180.0D) * 65.0D);
            int color = (Math.max(70, Math.min(230, pulse)) << 24) | 0xF0C66B;
            graphics.renderOutline(leftPos + SCENE_LEFT - 3, topPos + SCENE_TOP - 3,
                    SCENE_RIGHT - SCENE_LEFT + 6, SCENE_BOTTOM - SCENE_TOP + 6, color);
        }
        HoverTarget target = hoverTarget(mouseX, mouseY);
        // Hovering a placed item with an empty hand shows that item's tooltip instead of the
        // normal slot tooltip.
        if (target != null && target.occupiedCell() >= 0 && menu.getCarried().isEmpty()) {
            graphics.renderTooltip(font, menu.getSlot(target.occupiedCell()).getItem(), mouseX, mouseY);
        } else {
            renderTooltip(graphics, mouseX, mouseY);
        }
    }

    /**
     * Cursor hit on a horizontal plane: cell coordinates plus depth, where larger means nearer the
     * camera.
     */
    private record GridPoint(int column, int row, float depth) {
    }

    /**
     * occupiedCell is -1 for an empty floor hit; placementCell is -1 when nothing can be placed at
     * the hit.
     */
    private record SurfaceHit(
            int occupiedCell,
            int placementCell,
            int column,
            int row,
            float surfaceY,
            float depth
    ) {
    }

    /**
     * SurfaceHit without depth, kept once the nearest hit is chosen; surfaceY is where the
     * highlight is drawn.
     */
    private record HoverTarget(int occupiedCell, int placementCell, int column, int row, float surfaceY) {
    }
}
