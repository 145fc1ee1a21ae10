// Stand-in for Minecraft's ServerPlayerGameMode: holds the player's game type and does plain block actions.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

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
    public boolean destroyBlock(BlockPos pos) { Level level = player.level(); if (level.getBlockState(pos).isAir()) return false; return level.destroyBlock(pos, !isCreative(), player); }
    // The player's use of the held item: the item's use runs, and the stack it hands back takes the hand.
    public InteractionResult useItem(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand) {
        if (gameType == GameType.SPECTATOR || p.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        net.minecraft.world.InteractionResultHolder<ItemStack> result = stack.use(level, p, hand);
        if (result.getObject() != stack) p.setItemInHand(hand, result.getObject());
        return result.getResult();
    }
    public InteractionResult useItemOn(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    public void handleInventoryButtonClick(int containerId, int buttonId) { if (player.containerMenu.containerId == containerId) player.containerMenu.clickMenuButton(player, buttonId); }
}
