// Stand-in for Minecraft's LootItemConditionType: only what this project calls, with plain behaviour.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;

public class LootItemConditionType {
    private final MapCodec<? extends LootItemCondition> codec;
    public LootItemConditionType(MapCodec<? extends LootItemCondition> codec) { this.codec = codec; }
    public MapCodec<? extends LootItemCondition> codec() { return codec; }
}
