/*
 * A "qingling" alchemy formula item whose right-click and tooltip are handed to the formula item
 * registered under that key in AlchemyContent. The static tick finishes a brew kept in an
 * "Alchemy" compound inside the player's LuckSystem data. While the player is alive, in the same
 * dimension, within 8 blocks of a loaded, lit furnace, and under 200 ticks have passed, the brew
 * keeps waiting. After that the state is cleared and the player gets a brewed pill on a successful
 * roll, or ashes otherwise, and proficiency is raised when no check failed.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.DebugEyeDiagnostics;
import com.example.immortal_cultivation_mod.fate.LuckSystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class FateAlchemyFormulaItem extends Item {
    public static final String PROFICIENCY = "craft_alchemy";

    public FateAlchemyFormulaItem(Properties properties, int tier) { super(properties); }

    /**
     * Returns whatever the registered qingling formula item returns, so using this item acts
     * exactly like using that one.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) { return AlchemyContent.FORMULAS.get("qingling").get().useOn(context); }

    /**
     * Called per server player; returns at once when no brew is stored, so it is cheap to run
     * every tick.
     */
    public static void tick(ServerPlayer player) {
        CompoundTag root = LuckSystem.data(player);
        if (!root.contains("Alchemy")) return;
        CompoundTag state = root.getCompound("Alchemy");
        BlockPos furnace = BlockPos.of(state.getLong("Furnace"));
        ServerLevel level = player.serverLevel();
        // 64 is a squared distance, so the player must stay within 8 blocks of the furnace centre.
        boolean ok = player.isAlive() && state.getString("Dimension").equals(level.dimension().location().toString())
                && player.distanceToSqr(furnace.getCenter()) <= 64 && level.hasChunkAt(furnace);
        if (ok) {
            BlockState block = level.getBlockState(furnace);
            ok = block.is(Blocks.FURNACE) && block.getValue(BlockStateProperties.LIT);
        }
        // Still brewing: wait until the full duration has passed
        if (ok && level.getGameTime() - state.getLong("Started") < 200) return;
        int tier = state.getInt("Tier");
        // The state is removed before any reward is given, so each brew resolves exactly once,
        // whether it finished or was interrupted.
        root.remove("Alchemy");
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Proficiency 10 gives 0.8 + 10 × 0.005 = 0.85, and from proficiency 40 upward the chance
        // is capped at 1.0.
        double chance = Math.min(1.0, 0.8 + data.methodProficiency(PROFICIENCY) * 0.005);
        // Tier must be 0 to 2 and proficiency at least tier × 10 (tier 2 needs 20), or the brew
        // fails without a roll.
        boolean success = ok && tier >= 0 && tier <= 2 && data.methodProficiency(PROFICIENCY) >= tier * 10 && DebugEyeDiagnostics.roll(player, "alchemy_success", chance, chance, player.getRandom().nextDouble());
        if (!ok) DebugEyeDiagnostics.note(player, "action", "Alchemy", "interrupted: furnace, range, dimension, or life check failed");
        AlchemyChemistry.Formula formula = AlchemyChemistry.formula("qingling");
        // Failure still gives items: formula.yield() ashes instead of a pill.
        ItemStack extracted = success
                ? PillData.create(AlchemyChemistry.brew(formula, formula.required()))
                : new ItemStack(ModItems.ASHES.get(), formula.yield());
        // If the inventory cannot take the stack, it is dropped at the player.
        if (!player.getInventory().add(extracted)) {
            player.drop(extracted, false);
        }
        // Proficiency gains 1 on any brew that was not interrupted, whether it succeeded or
        // failed.
        if (ok) ModAttachments.setData(player, ModAttachments.getData(player).withAddedMethodProficiency(PROFICIENCY, 1));
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Tooltip lines come from the same qingling formula item used by useOn.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        AlchemyContent.FORMULAS.get("qingling").get().appendHoverText(stack, context, tooltip, flag);
    }
}
