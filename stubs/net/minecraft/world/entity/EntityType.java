// Stand-in for Minecraft's EntityType: only what this project calls, with plain behaviour.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F, false);
    public static final EntityType<Blaze> BLAZE = vanilla("blaze", Blaze::new, MobCategory.MONSTER, 0.6F, 1.8F, true);
    public static final EntityType<Cow> COW = vanilla("cow", Cow::new, MobCategory.CREATURE, 0.9F, 1.4F, false);
    /**
     * Drowned, husk and zombie villager are built as plain Zombie here, unlike Minecraft's own
     * classes for each.
     */
    public static final EntityType<Zombie> DROWNED = vanilla("drowned", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<Fox> FOX = vanilla("fox", Fox::new, MobCategory.CREATURE, 0.6F, 0.7F, false);
    /**
     * Built as a plain ItemFrame here, unlike Minecraft, which uses GlowItemFrame.
     */
    public static final EntityType<ItemFrame> GLOW_ITEM_FRAME = vanilla("glow_item_frame", ItemFrame::new, MobCategory.MISC, 0.5F, 0.5F, false);
    public static final EntityType<Zombie> HUSK = vanilla("husk", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F, false);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = vanilla("item_display", Display.ItemDisplay::new, MobCategory.MISC, 0.0F, 0.0F, false);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F, false);
    public static final EntityType<Pig> PIG = vanilla("pig", Pig::new, MobCategory.CREATURE, 0.9F, 0.9F, false);
    public static final EntityType<Player> PLAYER = vanilla("player", null, MobCategory.MISC, 0.6F, 1.8F, false);
    public static final EntityType<net.minecraft.world.entity.projectile.Snowball> SNOWBALL = vanilla("snowball", net.minecraft.world.entity.projectile.Snowball::new, MobCategory.MISC, 0.25F, 0.25F, false);
    public static final EntityType<Skeleton> SKELETON = vanilla("skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F, false);
    public static final EntityType<WanderingTrader> WANDERING_TRADER = vanilla("wandering_trader", WanderingTrader::new, MobCategory.CREATURE, 0.6F, 1.95F, false);
    public static final EntityType<Wolf> WOLF = vanilla("wolf", Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F, false);
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, false);
    public static final EntityType<Zombie> ZOMBIE_VILLAGER = vanilla("zombie_villager", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F, false);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, String descriptionId) { this.factory = factory; this.category = category; this.dimensions = dimensions; this.fireImmune = fireImmune; this.descriptionId = descriptionId; }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune) {
        return new EntityType<>(factory, category, EntityDimensions.scalable(width, height), fireImmune, "entity.minecraft." + name);
    }

    public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public String getDescriptionId() { net.minecraft.resources.ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(this); return key == null || descriptionId.startsWith("entity.minecraft.") ? descriptionId : "entity." + key.getNamespace() + "." + key.getPath(); }
    /**
     * Translates the stored id and ignores the registry key, unlike Minecraft, which uses
     * getDescriptionId.
     */
    public Component getDescription() { return Component.translatable(descriptionId); }
    public boolean is(TagKey<EntityType<?>> tag) { return net.minecraft.tags.TagLoader.contains(tag, this); }
    @Override public String toString() { return descriptionId; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        /**
         * Ignored here, unlike Minecraft, where it sets the eye height.
         */
        public Builder<T> eyeHeight(float eyeHeight) { return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        /**
         * This and the next three settings are ignored here, unlike Minecraft, which stores
         * tracking range, update interval and the save and summon flags.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }
        public Builder<T> updateInterval(int interval) { return this; }
        public Builder<T> noSave() { return this; }
        public Builder<T> noSummon() { return this; }
        public EntityType<T> build(String name) { return new EntityType<>(factory, category, dimensions, fireImmune, "entity." + name.replace(':', '.')); }
    }
}
