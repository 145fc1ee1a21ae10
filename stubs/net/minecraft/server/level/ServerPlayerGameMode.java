// Stand-in for Minecraft's ServerPlayerGameMode: holds the player's game type and does plain block actions.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;
    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
    public GameType getGameModeForPlayer() { return gameType; }
    public boolean changeGameModeForPlayer(GameType type) { if (type == gameType) return false; gameType = type; updateAbilities(player.getAbilities(), type); return true; }
    private static void updateAbilities(net.minecraft.world.entity.player.Abilities a, GameType t) {
        a.instabuild = t == GameType.CREATIVE; a.mayfly = a.invulnerable = t == GameType.CREATIVE || t == GameType.SPECTATOR;
        if (t == GameType.SPECTATOR) a.flying = true; else if (t != GameType.CREATIVE) a.flying = false; a.mayBuild = !t.isBlockPlacingRestricted();
    }
    public boolean isCreative() { return gameType.isCreative(); }
    // A break as the game does it: the break event (a cancelled one breaks nothing), the block's playerWillDestroy, the removal,
    // then the loot, as the held tool rolls it, only outside creative and when the tool can harvest it.
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level(); BlockState state = level.getBlockState(pos); if (state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos); ItemStack tool = player.getMainHandItem().copy();
        boolean harvest = !isCreative() && state.canHarvestBlock(level, pos, player);
        state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.destroyBlock(pos, false, player);
        if (removed && harvest) state.getBlock().playerDestroy(level, player, pos, state, blockEntity, tool);
        return removed;
    }
    // The player's use of the held item: the item's use runs, and the stack it hands back takes the hand.
    public InteractionResult useItem(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand) {
        if (gameType == GameType.SPECTATOR || p.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        net.minecraft.world.InteractionResultHolder<ItemStack> result = stack.use(level, p, hand);
        if (result.getObject() != stack) p.setItemInHand(hand, result.getObject());
        return result.getResult();
    }
    // A right-click on a block: the game's event, the block's use with the item, then with none (main hand, not sneaking with items), then the item's use on it.
    public InteractionResult useItemOn(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // Spectators always pass here, while Minecraft lets them open a block's menu.
        if (gameType == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (!(p.isShiftKeyDown() && !(p.getMainHandItem().isEmpty() && p.getOffhandItem().isEmpty()))) {
            ItemInteractionResult withItem = state.useItemOn(stack, level, p, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult withoutItem = state.useWithoutItem(level, p, hit);
                if (withoutItem.consumesAction()) return withoutItem;
            }
        }
        if (stack.isEmpty() || p.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(p, hand, hit));
    }
    public void handleInventoryButtonClick(int containerId, int buttonId) { if (player.containerMenu.containerId == containerId) player.containerMenu.clickMenuButton(player, buttonId); }
}
