/*
 * Provides the brewing menu opened at a vanilla furnace. It has nine ingredient slots that accept
 * only the mod's registered plants, a tenth slot that players cannot place into, and the player's
 * inventory. stillValid ties the menu to the player who opened it. On the server, it also requires
 * the furnace to still stand at the position within 8 blocks. inputs turns the grid into per-plant
 * counts, and closing the menu on the server hands the ingredients back.
 */
package com.example.immortal_cultivation_mod.alchemy;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class AlchemyMenu extends AbstractContainerMenu {
    /**
     * Indices 0 to 8 form the grid and index 9 is the locked slot. Menu slots 0 to 9 map to these,
     * and player slots start at menu index 10.
     */
    public final SimpleContainer ingredients = new SimpleContainer(10);
    public final String formulaId;
    private final BlockPos furnace;
    private final Player owner;

    public AlchemyMenu(int id, Inventory inventory, BlockPos furnace, String formula) {
        super(AlchemyContent.MENU.get(), id);
        owner = inventory.player;
        this.furnace = furnace.immutable();
        formulaId = formula;
        AlchemyChemistry.formula(formula);
        // For example, i = 4 is column 1, row 1, which places the slot at x 46, y 60.
        for (int i = 0; i < 9; i++) addSlot(new Slot(ingredients, i, 28 + i % 3 * 18, 42 + i / 3 * 18) {
            @Override public boolean mayPlace(ItemStack stack) { return plantId(stack) != null; }
        });
        addSlot(new Slot(ingredients, 9, 132, 60) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        addInventory(inventory, 8, 164);
    }

    /**
     * Main inventory indices 9 to 35 fill three rows, and the hotbar (0 to 8) sits 58 pixels below
     * the first row.
     */
    private void addInventory(Inventory inventory, int x, int y) {
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col + row * 9 + 9, x + col * 18, y + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, x + col * 18, y + 58));
    }

    public static String plantId(ItemStack stack) {
        if (stack.isEmpty()) return null;
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key.getNamespace().equals("immortal_cultivation_mod") && AlchemyChemistry.PLANTS.containsKey(key.getPath())
                ? key.getPath() : null;
    }

    public static boolean isFurnace(Level level, BlockPos pos) { return level.getBlockState(pos).is(Blocks.FURNACE); }

    @Override
    public boolean stillValid(Player p) {
        // The value 64 is a squared distance, so the limit is 8 blocks from the furnace centre.
        // The client skips the block and distance check.
        return p == owner && (p.level().isClientSide
                || isFurnace(p.level(), furnace) && p.distanceToSqr(furnace.getCenter()) <= 64);
    }

    public Map<String, Integer> inputs() {
        // TreeMap sorts plant ids, so the same grid contents always iterate in the same order.
        Map<String, Integer> counts = new TreeMap<>();
        for (int i = 0; i < 9; i++) {
            ItemStack stack = ingredients.getItem(i);
            if (stack.isEmpty()) continue;
            String key = plantId(stack);
            // A single non-plant stack invalidates the whole grid and returns an empty map rather
            // than partial counts.
            if (key == null) return Map.of();
            counts.merge(key, stack.getCount(), Integer::sum);
        }
        return counts;
    }

    @Override public boolean clickMenuButton(Player p, int button) { return false; }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        if (index < 0 || index >= slots.size() || !stillValid(p)) return ItemStack.EMPTY;
        var slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        // Shift-clicking from the ten furnace slots moves items into the player inventory,
        // searching from the end. From the inventory, only plants move, and only into slots 0 to
        // 8, never slot 9.
        if (index < 10) {
            if (!moveItemStackTo(stack, 10, slots.size(), true)) return ItemStack.EMPTY;
        } else if (plantId(stack) == null || !moveItemStackTo(stack, 0, 9, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(p, stack);
        return copy;
    }

    @Override
    public void removed(Player p) {
        super.removed(p);
        // On the server only, the contents of all ten slots go back to the player when the menu
        // closes.
        if (!p.level().isClientSide) clearContainer(p, ingredients);
    }
}
