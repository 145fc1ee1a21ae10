// Stand-in for Minecraft's Item: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    public static final Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new HashMap<>();
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    final Map<DataComponentType<?>, Object> components;
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
        this.components = new HashMap<>(properties.components);
        this.components.put(DataComponents.MAX_STACK_SIZE, properties.maxStackSize);
        if (properties.maxDamage > 0) { components.put(DataComponents.MAX_STACK_SIZE, 1); components.put(DataComponents.MAX_DAMAGE, properties.maxDamage); components.put(DataComponents.DAMAGE, 0); }
        if (properties.food != null) components.put(DataComponents.FOOD, properties.food);
        if (properties.attributes != null) components.put(DataComponents.ATTRIBUTE_MODIFIERS, properties.attributes);
    }

    @Override public Item asItem() { return this; }
    public void modifyDefaultComponentsFrom(net.minecraft.core.component.DataComponentPatch patch) { for (var e : patch.entrySet()) if (e.getValue().isPresent()) components.put(e.getKey(), e.getValue().get()); else components.remove(e.getKey()); }
    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }
    public int getDefaultMaxStackSize() { Object v = components.get(DataComponents.MAX_STACK_SIZE); return v instanceof Integer i ? i : 64; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public Rarity getRarity() { return properties.rarity; }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    /**
     * Passes for food items too. Minecraft's Item starts eating when the stack has a food
     * component the player can eat, and the use duration, animation and finishing methods below
     * likewise ignore food here.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.pass(player.getItemInHand(hand)); }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    /** Called when an entity swings this item; true stops the swing. */
    public boolean onEntitySwing(ItemStack stack, LivingEntity entity) { return false; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {}
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {}
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}
    /**
     * Ignores any tool component, as do the next two methods. Minecraft's Item reads it to take
     * durability per block mined, to give the mining speed and to decide correct-tool drops.
     */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) { return false; }
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }
    /**
     * Always false here, while Minecraft's Item glints when the stack is enchanted.
     */
    public boolean isFoil(ItemStack stack) { return false; }
    public boolean canFitInsideContainerItems() { return true; }
    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }
    public int getBarWidth(ItemStack stack) { return Math.round(13.0F - stack.getDamageValue() * 13.0F / Math.max(1, stack.getMaxDamage())); }
    /**
     * Always pure green here, while Minecraft shifts the bar's colour from green toward red as
     * damage grows.
     */
    public int getBarColor(ItemStack stack) { return 0x00FF00; }
    public boolean isValidRepairItem(ItemStack stack, ItemStack ingredient) { return false; }
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) { return false; }
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) { return stack.get(DataComponents.FOOD); }
    public boolean onDroppedByPlayer(ItemStack stack, Player player) { return true; }
    // What the player's eyes reach along the look within block interaction range; fluids count as the mode says.
    protected static net.minecraft.world.phys.BlockHitResult getPlayerPOVHitResult(Level level, Player player, net.minecraft.world.level.ClipContext.Fluid fluid) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        return level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(player.getLookAngle().scale(player.blockInteractionRange())), net.minecraft.world.level.ClipContext.Block.OUTLINE, fluid, player));
    }
    @Override public String toString() { ResourceLocation id = BuiltInRegistries.ITEM.getKey(this); return id == null ? super.toString() : id.toString(); }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        FoodProperties food;
        ItemAttributeModifiers attributes;
        boolean fireResistant;
        Item craftingRemainingItem;

        public Properties stacksTo(int size) { this.maxStackSize = size; return this; }
        public Properties durability(int damage) { this.maxDamage = damage; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties food(FoodProperties food) { this.food = food; return this; }
        public Properties attributes(ItemAttributeModifiers attributes) { this.attributes = attributes; return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        default HolderLookup.Provider registries() { return null; }
        default float tickRate() { return 20.0F; }
        static TooltipContext of(Level level) { return level == null ? EMPTY : new TooltipContext() { @Override public HolderLookup.Provider registries() { return level.registryAccess(); } }; }
        static TooltipContext of(HolderLookup.Provider provider) { return new TooltipContext() { @Override public HolderLookup.Provider registries() { return provider; } }; }
    }
}
