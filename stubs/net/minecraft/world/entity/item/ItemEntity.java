// Stand-in for Minecraft's ItemEntity: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * No tick here, so age and pickupDelay never change on their own as in Minecraft.
 */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private UUID thrower, target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) { this(EntityType.ITEM, level); setPos(x, y, z); setItem(stack); }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public ItemEntity copy() { ItemEntity e = new ItemEntity(level(), getX(), getY(), getZ(), item.copy()); e.pickupDelay = pickupDelay; e.age = age; return e; }
    public int getAge() { return age; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setUnlimitedLifetime() { age = -32768; }
    public void setExtendedLifetime() { age = -6000; }
    public void setThrower(Entity entity) { thrower = entity == null ? null : entity.getUUID(); }
    /**
     * Always null, while Minecraft's resolves the thrower.
     */
    public Entity getOwner() { return null; }
    public void setTarget(UUID target) { this.target = target; }
    @Override public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide) return;
        net.neoforged.neoforge.common.util.TriState can = net.neoforged.neoforge.event.EventHooks.fireItemPickupPre(this, player).canPickup();
        ItemStack stack = getItem(), copy = stack.copy(); int n = stack.getCount();
        if (can.isFalse() || !(can.isTrue() || pickupDelay == 0 && (target == null || target.equals(player.getUUID()))) || !player.getInventory().add(stack)) return;
        copy.shrink(stack.getCount()); net.neoforged.neoforge.event.EventHooks.fireItemPickupPost(this, player, copy); player.take(this, n);
        if (stack.isEmpty()) { discard(); stack.setCount(n); }
        player.onItemPickup(this);
    }
    /**
     * Unlike Minecraft's, neither the stack nor the thrower or owner is saved.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Age", (short) age); tag.putShort("PickupDelay", (short) pickupDelay); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { age = tag.getShort("Age"); pickupDelay = tag.getShort("PickupDelay"); }
}
