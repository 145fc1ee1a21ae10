/*
 * Provides a one-slot storage menu for a jade bottle item held in the player's inventory. The slot
 * is filled from the bottle when the menu is built. On the server, each change to the slot is
 * written back into that same stack. The bottle's own inventory slot is locked. On the server,
 * clicks and quick moves are refused once that slot no longer holds the exact stack instance.
 */
package com.example.immortal_cultivation_mod.alchemy;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class JadeBottleMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final int bottleSlot;
    /**
     * The stack in bottleSlot at opening time. Later checks compare it by identity (==), so moving
     * or replacing the bottle stops write-back and makes stillValid fail on the server.
     */
    private final ItemStack bottle;
    private final SimpleContainer contents;

    public JadeBottleMenu(int id, Inventory inventory, int bottleSlot) {
        super(AlchemyContent.BOTTLE_MENU.get(), id);
        if (bottleSlot < 0 || bottleSlot >= inventory.getContainerSize()) throw new IllegalArgumentException("Invalid bottle slot");
        this.inventory=inventory; this.bottleSlot=bottleSlot; this.bottle=inventory.getItem(bottleSlot);
        // Caps the single slot at 32 whatever the item's own limit. setChanged stores slot 0 into
        // the bottle only on the server, and only while the same bottle stack is still in
        // bottleSlot.
        this.contents=new SimpleContainer(1){
            @Override public int getMaxStackSize(){return 32;}
            @Override public int getMaxStackSize(ItemStack stack){return 32;}
            @Override public void setChanged(){super.setChanged();if(!inventory.player.level().isClientSide&&inventory.getItem(bottleSlot)==bottle&&bottle.getItem() instanceof JadeBottleItem){JadeBottleItem.store(bottle,getItem(0));inventory.setChanged();}}
        };
        contents.setItem(0,JadeBottleItem.contents(bottle));
        // remove is capped at the item's normal stack size, so 32 stored items that stack to 16
        // come out 16 at a time. mayPlace lets JadeBottleItem.accepts judge the incoming stack
        // against what is already stored.
        addSlot(new Slot(contents,0,80,32){@Override public boolean mayPlace(ItemStack in){return JadeBottleItem.accepts(getItem(),in);}@Override public int getMaxStackSize(){return 32;}@Override public int getMaxStackSize(ItemStack stack){return 32;}@Override public ItemStack remove(int amount){return super.remove(Math.min(amount,getItem().getMaxStackSize()));}});
        // Menu slots 1-27 map to main inventory indices 9-35, and slots 28-36 map to hotbar
        // indices 0-8.
        for(int y=0;y<3;y++) for(int x=0;x<9;x++) addPlayerSlot(x+y*9+9,8+x*18,84+y*18); for(int x=0;x<9;x++) addPlayerSlot(x,8+x*18,142);
    }
    /**
     * The slot holding the bottle can neither give nor take items, so the bottle cannot be moved
     * while its menu is open.
     */
    private void addPlayerSlot(int inventoryIndex,int x,int y){addSlot(new Slot(inventory,inventoryIndex,x,y){@Override public boolean mayPickup(Player p){return getContainerSlot()!=bottleSlot;}@Override public boolean mayPlace(ItemStack st){return getContainerSlot()!=bottleSlot;}});}
    @Override public boolean stillValid(Player p){return p==inventory.player&&bottle.getItem() instanceof JadeBottleItem&&(p.level().isClientSide||inventory.getItem(bottleSlot)==bottle);}
    /**
     * For SWAP clicks, button is the hotbar index (0-8) or 40 for the offhand. A swap aimed at the
     * bottle's index, or any click on the bottle's slot, is dropped. When slot 0 holds more than a
     * normal stack, say 32 items that stack to 16, the swap moves only 16, and only into an empty
     * target.
     */
    @Override public void clicked(int slotId,int button,ClickType type,Player p){if(!stillValid(p)||(type==ClickType.SWAP&&button==bottleSlot))return;if(slotId>=1&&slotId<slots.size()&&slots.get(slotId).getContainerSlot()==bottleSlot)return;if(slotId==0&&type==ClickType.SWAP&&((button>=0&&button<9)||button==40)){Slot contentSlot=slots.get(0);ItemStack stored=contentSlot.getItem();if(!stored.isEmpty()&&stored.getCount()>stored.getMaxStackSize()){if(inventory.getItem(button).isEmpty()){ItemStack taken=contentSlot.safeTake(stored.getMaxStackSize(),stored.getMaxStackSize(),p);inventory.setItem(button,taken);inventory.setChanged();}return;}}super.clicked(slotId,button,type,p);}
    @Override public boolean canTakeItemForPickAll(ItemStack s,Slot slot){return slot.container!=inventory||slot.getContainerSlot()!=bottleSlot;}
    /**
     * Shift-click from slot 0 fills player slots from the end, hotbar first. From a player slot,
     * items go into slot 0 only if accepts allows it. The final contents.setChanged saves the
     * result into the bottle.
     */
    @Override public ItemStack quickMoveStack(Player p,int index){if(!stillValid(p)||index<0||index>=slots.size())return ItemStack.EMPTY;Slot slot=slots.get(index);if(!slot.hasItem()||!slot.mayPickup(p))return ItemStack.EMPTY;ItemStack stack=slot.getItem(),copy=stack.copy();if(index==0){if(!moveItemStackTo(stack,1,slots.size(),true))return ItemStack.EMPTY;}else{if(!JadeBottleItem.accepts(contents.getItem(0),stack))return ItemStack.EMPTY;if(!moveItemStackTo(stack,0,1,false))return ItemStack.EMPTY;}if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();slot.onTake(p,stack);contents.setChanged();return copy;}
}
