/*
 * Container menu for a talisman drawing table. It has four table slots (a formula, paper, ink and
 * a take-only output), followed by 27 main-inventory and 9 hotbar slots, plus four synced
 * integers. The table-backed constructor reads those integers live through table.data and forwards
 * submit, beginDrawing and cancelDrawing to the block entity, but only for a ServerPlayer. The
 * two-argument constructor uses a fresh 4-slot container, local data and a null table, so those
 * forwarding calls do nothing there. When a server player closes the menu, removed calls
 * table.cancelDrawing.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.block.TalismanDrawingTableBlockEntity;
import com.example.immortal_cultivation_mod.item.TalismanFormulaItem;
import com.example.immortal_cultivation_mod.item.TalismanMaterialItem;
import com.example.immortal_cultivation_mod.item.TalismanRecipes;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class TalismanDrawingMenu extends AbstractContainerMenu {
    /**
     * Pixel layout of a 480x344 panel. The player grid starts at PLAYER_INV_X,Y with an 18-pixel
     * pitch.
     */
    public static final int IMAGE_WIDTH = 480;
    public static final int IMAGE_HEIGHT = 344;
    public static final int FORMULA_X = 402, FORMULA_Y = 72;
    public static final int PAPER_X = 366, PAPER_Y = 104;
    public static final int INK_X = 438, INK_Y = 104;
    public static final int OUTPUT_X = 402, OUTPUT_Y = 140;
    public static final int PLAYER_INV_X = 159, PLAYER_INV_Y = 258;
    private final Container container;
    private final ContainerData data;
    private final TalismanDrawingTableBlockEntity table;

    public TalismanDrawingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(4), new SimpleContainerData(4), null);
    }

    public TalismanDrawingMenu(int containerId, Inventory inventory, TalismanDrawingTableBlockEntity table) {
        // Reads values straight from the table, ignores writes, and reports 4 values to match the
        // four accessors below.
        this(containerId, inventory, table, new ContainerData() {
            @Override public int get(int index) { return table.data(index); }
            @Override public void set(int index, int value) { }
            @Override public int getCount() { return 4; }
        }, table);
    }

    private TalismanDrawingMenu(int containerId, Inventory inventory, Container container, ContainerData data, TalismanDrawingTableBlockEntity table) {
        super(ModScreens.TALISMAN_DRAWING.get(), containerId);
        this.container = container;
        this.data = data;
        this.table = table;
        // Menu slot order matters to quickMoveStack and formulaId. Menu slot 0 is the formula
        // (container index 3), 1 is paper (0), 2 is ink (1) and 3 is output (2). A formula fits
        // only if its recipe id resolves.
        addSlot(new Slot(container, 3, FORMULA_X, FORMULA_Y) {
            @Override public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof TalismanFormulaItem
                        && TalismanRecipes.byId(TalismanFormulaItem.recipeId(stack))!=null;
            }
            @Override public int getMaxStackSize() { return 1; }
        });
        addSlot(new Slot(container, 0, PAPER_X, PAPER_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return TalismanMaterialItem.isPaper(stack); }
        });
        addSlot(new Slot(container, 1, INK_X, INK_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return TalismanMaterialItem.isInk(stack); }
        });
        // Players can only take from the output slot, which holds up to 16 items.
        addSlot(new Slot(container, 2, OUTPUT_X, OUTPUT_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public int getMaxStackSize() { return 16; }
        });
        // Menu slots 4–30 are inventory indices 9–35, and menu slots 31–39 are the hotbar, indices
        // 0–8, drawn 58 pixels below the grid top.
        for (int row=0;row<3;row++)for(int column=0;column<9;column++)
            addSlot(new Slot(inventory, column+row*9+9, PLAYER_INV_X+column*18, PLAYER_INV_Y+row*18));
        for(int column=0;column<9;column++)addSlot(new Slot(inventory,column,PLAYER_INV_X+column*18,PLAYER_INV_Y+58));
        addDataSlots(data);
    }

    /**
     * Reads the recipe id from menu slot 0, the formula slot.
     */
    public String formulaId() { return TalismanFormulaItem.recipeId(slots.getFirst().getItem()); }

    public void submit(Player player,String recipeId,List<Integer> trace,int qiControl,boolean instant) {
        if(table!=null&&player instanceof ServerPlayer server)
            table.draw(server,recipeId,trace,qiControl,instant);
    }
    public void beginDrawing(ServerPlayer player,String recipeId) {
        if(table!=null)table.beginDrawing(player,recipeId);
    }
    public void cancelDrawing(ServerPlayer player) { if(table!=null)table.cancelDrawing(player); }

    /**
     * The data indices are 0 resultNonce, 1 result, 2 accuracy, 3 quality.
     */
    public int resultNonce() { return data.get(0); }
    public int result() { return data.get(1); }
    public int accuracy() { return data.get(2); }
    public int quality() { return data.get(3); }
    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override public void removed(Player player) {
        super.removed(player);
        if(table!=null&&player instanceof ServerPlayer server)table.cancelDrawing(server);
    }

    /**
     * Shift-click routing. Table slots go into player slots 4–39, filled from the end. Formulas,
     * paper and ink go to slots 0, 1 and 2. Other items swap between main inventory and hotbar. If
     * the target slot refuses the stack, nothing moves and EMPTY is returned.
     */
    @Override public ItemStack quickMoveStack(Player player,int index) {
        Slot slot=slots.get(index); if(slot==null||!slot.hasItem())return ItemStack.EMPTY;
        ItemStack stack=slot.getItem(), copy=stack.copy();
        if(index<4){ if(!moveItemStackTo(stack,4,slots.size(),true))return ItemStack.EMPTY; }
        else if(stack.getItem() instanceof TalismanFormulaItem){ if(!moveItemStackTo(stack,0,1,false))return ItemStack.EMPTY; }
        else if(TalismanMaterialItem.isPaper(stack)){ if(!moveItemStackTo(stack,1,2,false))return ItemStack.EMPTY; }
        else if(TalismanMaterialItem.isInk(stack)){ if(!moveItemStackTo(stack,2,3,false))return ItemStack.EMPTY; }
        else if(index<31){ if(!moveItemStackTo(stack,31,40,false))return ItemStack.EMPTY; }
        else if(!moveItemStackTo(stack,4,31,false))return ItemStack.EMPTY;
        // An emptied source slot is cleared, otherwise the slot is marked changed. The copy of the
        // original stack is returned.
        if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); return copy;
    }
}
