/*
 * Menu for the hair table that has no item slots and carries two colour palettes to the client in
 * container data. The table-backed constructor fills the palettes from HairData, and colors
 * decodes them. apply checks a request, swaps the worn hairstyle in the hair slot, remembers the
 * colour and refreshes the palettes.
 */
package com.example.immortal_cultivation_mod.hair;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class HairMenu extends AbstractContainerMenu {
    private final Player owner;
    private final BlockPos table;
    /**
     * Slot 0 counts recent colours and slot 1 custom ones. Slots 2-17 and 18-33 each hold up to
     * eight colours, two slots per colour: the low 16 bits, then bits 16-23.
     */
    private final ContainerData palettes = new SimpleContainerData(34);

    public HairMenu(int id, Inventory inventory) {
        this(id, inventory, null);
    }

    /**
     * A null table leaves the palettes empty and makes stillValid fail on the server.
     */
    public HairMenu(int id, Inventory inventory, BlockPos table) {
        super(HairContent.MENU.get(), id);
        this.owner = inventory.player;
        this.table = table;
        addDataSlots(palettes);
        if (table != null) {
            refreshColors();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server the table block must still be there and within reach of the owner.
        return player == owner && (player.level().isClientSide
                || (table != null
                && player.level().getBlockState(table).is(HairContent.TABLE.get())
                && player.distanceToSqr(table.getX() + .5, table.getY() + .5, table.getZ() + .5) <= 64));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // With no slots, shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    /**
     * Rebuilds each colour from its two slots, so 0xB2C3 and 0xA1 give 0xA1B2C3. The count is
     * clamped to 0-8 to stay inside the slots.
     */
    public int[] colors(boolean custom) {
        int count = palettes.get(custom ? 1 : 0);
        int offset = custom ? 18 : 2;
        int[] colors = new int[Math.clamp(count, 0, 8)];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (palettes.get(offset + i * 2) & 0xFFFF)
                    | (palettes.get(offset + i * 2 + 1) & 0xFF) << 16;
        }
        return colors;
    }

    /**
     * Entries past the new count stay stale, but colors ignores them. broadcastChanges sends the
     * updated slots to the client.
     */
    private void refreshColors() {
        for (boolean custom : new boolean[]{false, true}) {
            int[] colors = HairData.colors(owner, custom);
            palettes.set(custom ? 1 : 0, Math.min(8, colors.length));
            int offset = custom ? 18 : 2;
            for (int i = 0; i < Math.min(8, colors.length); i++) {
                palettes.set(offset + i * 2, colors[i] & 0xFFFF);
                palettes.set(offset + i * 2 + 1, colors[i] >>> 16);
            }
        }
        broadcastChanges();
    }

    public boolean apply(Player player, int style, int color, int helmet, boolean saveCustom) {
        // Style -1 removes the hair, and any other style must be a HairStyle ordinal. The colour
        // must fit in 24 bits, and helmet must be 0 to 2.
        if (player.level().isClientSide || !stillValid(player) || style < -1
                || style >= HairStyle.values().length || color < 0 || color > 0xFFFFFF
                || helmet < 0 || helmet > 2) {
            return false;
        }
        IDynamicStackHandler hairSlots = HairData.slot(player, "hair");
        if (hairSlots == null) {
            return false;
        }
        ItemStack worn = hairSlots.getStackInSlot(0);
        if (!worn.isEmpty() && HairData.style(worn) < 0) {
            return false; // the worn item is not a hairstyle, so it is left in place
        }

        hairSlots.setStackInSlot(0, style < 0 ? ItemStack.EMPTY : HairData.create(style, color, helmet));
        HairData.remember(player, color, false);
        if (saveCustom) {
            HairData.remember(player, color, true);
        }
        refreshColors();
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        return true;
    }
}
