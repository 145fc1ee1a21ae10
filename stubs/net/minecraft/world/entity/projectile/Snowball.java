// Stand-in for Minecraft's Snowball: only what this project calls, with plain behaviour.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) { super(type, level); }
    public Snowball(Level level, net.minecraft.world.entity.LivingEntity shooter) { super(EntityType.SNOWBALL, shooter, level); }

    @Override protected Item getDefaultItem() { return Items.SNOWBALL; }
}
