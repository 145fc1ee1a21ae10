/*
 * A food item that keeps the FoodProperties it was built with and reports them for every stack and
 * eater.
 */
package com.example.immortal_cultivation_mod.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class HotelFoodItem extends Item {
    private final net.minecraft.world.food.FoodProperties foodProperties;

    public HotelFoodItem(Properties properties, net.minecraft.world.food.FoodProperties foodProperties) {
        super(properties.food(foodProperties));
        this.foodProperties = foodProperties;
    }

    /**
     * Ignores the stack and the entity, which may be null, so every stack returns the same object
     * passed to the constructor.
     */
    @Override
    public net.minecraft.world.food.FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        return foodProperties;
    }
}
