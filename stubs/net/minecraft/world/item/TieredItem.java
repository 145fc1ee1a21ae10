// Stand-in for Minecraft's TieredItem: only what this project calls, with plain behaviour.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    /**
     * This keeps an explicit durability, where Minecraft always uses the tier's uses.
     */
    public TieredItem(Tier tier, Properties properties) { super(properties.durability(properties.maxDamage > 0 ? properties.maxDamage : tier.getUses())); this.tier = tier; }

    public Tier getTier() { return tier; }
    @Override public boolean isValidRepairItem(ItemStack stack, ItemStack ingredient) { return tier.getRepairIngredient().test(ingredient); }
}
