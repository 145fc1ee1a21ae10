/*
 * Food item that hands the eater an empty container after eating, unless the eater is a
 * creative-mode player. It fixes its own food values and use animation. The container comes back
 * either as the new held stack or alongside the food that remains.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Food packaged in a reusable container; outside creative mode the empty container is given back
 * after eating.
 */
public class ContainerFoodItem extends Item {
    private final FoodProperties foodProperties;
    private final Item emptyContainer;
    private final UseAnim useAnimation;

    public ContainerFoodItem(Properties properties, FoodProperties foodProperties,
                             Item emptyContainer, UseAnim useAnimation) {
        super(properties.food(foodProperties));
        this.foodProperties = foodProperties;
        this.emptyContainer = emptyContainer;
        this.useAnimation = useAnimation;
    }

    @Override
    public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        return foodProperties;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return useAnimation;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only a player with instabuild counts as creative; any other entity gets a container.
        boolean creative = entity instanceof Player player && player.getAbilities().instabuild;
        // The parent call applies the food and shrinks the stack, and its result is what remains.
        ItemStack result = super.finishUsingItem(stack, level, entity);
        if (creative) {
            return result;
        }

        ItemStack container = new ItemStack(emptyContainer);
        // If that was the last item, the container replaces the emptied stack in hand.
        if (result.isEmpty()) {
            return container;
        }
        if (entity instanceof Player player) {
            // The stack still holds food, so the container goes into the inventory, or is dropped
            // at the player when the inventory is full.
            if (!player.getInventory().add(container)) {
                player.drop(container, false);
            }
        } else if (!level.isClientSide) {
            entity.spawnAtLocation(container);
        }
        return result;
    }
}
