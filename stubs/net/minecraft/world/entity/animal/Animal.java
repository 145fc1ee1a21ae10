// Stand-in for Minecraft's Animal: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    /**
     * Always false here; Minecraft's is abstract.
     */
    public boolean isFood(net.minecraft.world.item.ItemStack stack) { return false; }
}
