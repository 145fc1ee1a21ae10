// Stand-in for NeoForge's ItemTooltipEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.Event;

/**
 * This stub extends Event directly, while NeoForge's ItemTooltipEvent is a PlayerEvent subclass.
 */
public class ItemTooltipEvent extends Event {
    private final ItemStack itemStack; private final Player player; private final List<Component> toolTip; private final TooltipFlag flags;
    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> toolTip, TooltipFlag flags) { this.itemStack = itemStack; this.player = player; this.toolTip = toolTip; this.flags = flags; }
    public ItemStack getItemStack() { return itemStack; }
    public Player getEntity() { return player; }
    public List<Component> getToolTip() { return toolTip; }
    public TooltipFlag getFlags() { return flags; }
}
