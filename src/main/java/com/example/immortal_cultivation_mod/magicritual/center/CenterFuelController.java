/*
 * Handles fuel for magic centers: the per-tick upkeep charged from a per-minute cost, turning
 * spirit stones from the center's fuel slot into energy (and into barrier health for forcefields),
 * pulling stones from neighbouring item handlers, and the base cost by radius. consumeActiveTick
 * carries a remainder on the center from tick to tick, so it must run once per active tick for the
 * charge to match the per-minute rate.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public final class CenterFuelController {
    public static final long ENERGY_PER_STONE = 1;
    /**
     * Ticks in one minute at 20 ticks per second; this divisor turns the per-minute cost into
     * whole energy charges.
     */
    private static final long TICKS_PER_MINUTE = 20L * 60L;

    private CenterFuelController() {
    }

    /**
     * Returns whether the center may stay active this tick. Each tick adds costPerMinute to the
     * remainder and charges one energy for each 1200 collected. Example: cost 8 charges one energy
     * every 150 ticks, while cost 2400 charges 2 each tick.
     */
    public static boolean consumeActiveTick(CenterContext context, int costPerMinute) {
        MagicCenterBlockEntity center = context.center();
        if (!center.isEnabled()) return false;
        if (center.hasInfiniteFuel()) {
            center.setFuelCostRemainder(0L);
            return true;
        }

        int cost = Math.max(0, costPerMinute);
        if (cost == 0) {
            center.setFuelCostRemainder(0L);
            return true;
        }

        // Without fuel the tick fails before the remainder changes.
        if (!center.hasFuel()) return false;

        long accumulatedCost = center.getFuelCostRemainder() + cost;
        long due = accumulatedCost / TICKS_PER_MINUTE;
        if (due == 0) {
            center.setFuelCostRemainder(accumulatedCost);
            return true;
        }

        // Burns one stone at a time until stored energy covers the amount due, and forcefield
        // centers also gain barrier health for each stone. If the slot runs dry, the tick fails;
        // energy already added stays, and the remainder is unchanged.
        while (center.getEnergy() < due) {
            ItemStack consumed = center.getFuelSlot().extractItem(0, 1, false);
            if (consumed.isEmpty()) return false;
            center.addEnergy(fuelValue(consumed));
            if (MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                center.addBarrierHealth(barrierHealthFor(consumed));
            }
        }
        center.setEnergy(center.getEnergy() - due);
        // Keeps the leftover below 1200 for the next tick. Example: remainder 1190 plus cost 16 is
        // 1206, so 1 energy is due and 6 remains.
        center.setFuelCostRemainder(accumulatedCost % TICKS_PER_MINUTE);
        return true;
    }

    /**
     * The stone tiers worth 1, 10 and 100 energy give 10, 100 and 1000 barrier health; any other
     * item gives none.
     */
    public static int barrierHealthFor(ItemStack stack) {
        if (stack.is(ModItems.HIGH_SPIRIT_STONE.get())) return 1000;
        if (stack.is(ModItems.MEDIUM_SPIRIT_STONE.get())) return 100;
        return stack.is(ModItems.SPIRIT_STONE.get()) ? 10 : 0;
    }

    public static int fuelValue(ItemStack stack) {
        if (stack.is(ModItems.HIGH_SPIRIT_STONE.get())) {
            return 100;
        }
        if (stack.is(ModItems.MEDIUM_SPIRIT_STONE.get())) {
            return 10;
        }
        if (stack.is(ModItems.SPIRIT_STONE.get())) {
            return 1;
        }
        return 0;
    }

    public static void pullFromAdjacentInventories(CenterContext context) {
        MagicCenterBlockEntity center = context.center();
        // Does nothing when the fuel slot is already full.
        if (center.getFuelSlot().getStackInSlot(0).getCount() >= center.getFuelSlot().getSlotLimit(0)) return;
        for (Direction direction : Direction.values()) {
            BlockPos adjacentPos = context.pos().relative(direction);
            BlockEntity adjacent = context.level().getBlockEntity(adjacentPos);
            if (adjacent == null) continue;
            // Each neighbour is asked for its handler on the face that touches the center.
            IItemHandler handler = context.level().getCapability(Capabilities.ItemHandler.BLOCK,
                    adjacentPos, direction.getOpposite());
            if (handler == null) continue;
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                // A simulated extract and insert come first, so only spirit stones are taken, and
                // only as many as the fuel slot will accept; any part the real insert refuses goes
                // back into the source slot.
                ItemStack simulated = handler.extractItem(slot, 64, true);
                if (simulated.isEmpty() || !ModItems.isSpiritStone(simulated.getItem())) continue;
                int accepted = simulated.getCount() - center.getFuelSlot().insertItem(0, simulated, true).getCount();
                if (accepted <= 0) continue;
                ItemStack extracted = handler.extractItem(slot, accepted, false);
                ItemStack remainder = center.getFuelSlot().insertItem(0, extracted, false);
                if (!remainder.isEmpty()) {
                    handler.insertItem(slot, remainder, false);
                }
                if (center.getFuelSlot().getStackInSlot(0).getCount() >= center.getFuelSlot().getSlotLimit(0)) {
                    return;
                }
            }
        }
    }

    /**
     * The fixed costs double for each radius step from 3 to 13; other normalized radii follow
     * 256*(r/13)^3, rounded. Example: radius 15 gives 256*(15/13)^3, about 393.
     */
    public static int baseRadiusCost(int radius) {
        int normalized = MagicCenterBlockEntity.normalizeRadius(radius);
        return switch (normalized) {
            case 3 -> 8;
            case 5 -> 16;
            case 7 -> 32;
            case 9 -> 64;
            case 11 -> 128;
            case 13 -> 256;
            default -> (int) Math.round(256.0 * Math.pow((double) normalized / 13.0, 3.0));
        };
    }
}
