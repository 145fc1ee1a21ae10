/*
 * Loot-table condition, registered as fortune_chance, that passes with a base chance adjusted by
 * the luck of whoever caused the loot. That is the attacker, else the last player to deal damage,
 * else a player opening the container. The base chance is read from the loot data.
 */
package com.example.immortal_cultivation_mod.fate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.neoforged.neoforge.registries.DeferredRegister;

public record FateLootCondition(float chance) implements LootItemCondition {
    /**
     * floatRange makes decoding fail for a chance outside 0 to 1 instead of clamping it.
     */
    public static final MapCodec<FateLootCondition> CODEC = Codec.floatRange(0F, 1F)
            .fieldOf("chance").xmap(FateLootCondition::new, FateLootCondition::chance);
    public static final DeferredRegister<LootItemConditionType> TYPES = DeferredRegister.create(
            Registries.LOOT_CONDITION_TYPE, "immortal_cultivation_mod");
    public static final Supplier<LootItemConditionType> TYPE = TYPES.register("fortune_chance",
            () -> new LootItemConditionType(CODEC));

    @Override public LootItemConditionType getType() { return TYPE.get(); }

    @Override public boolean test(LootContext context) {
        Entity owner = context.getParamOrNull(LootContextParams.ATTACKING_ENTITY);
        if (!(owner instanceof LivingEntity))
            owner = context.getParamOrNull(LootContextParams.LAST_DAMAGE_PLAYER);
        if (!(owner instanceof LivingEntity)) {
            Entity opener = context.getParamOrNull(LootContextParams.THIS_ENTITY);
            owner = opener instanceof Player ? opener : null;
        }
        // With no living owner, luck 50 is used and the diagnostic gets null. A fresh float from
        // the loot context's random is then checked against rareChance(chance, fortune).
        int fortune = owner instanceof LivingEntity living ? LuckSystem.luck(living) : 50;
        return DebugEyeDiagnostics.roll(owner instanceof LivingEntity living ? living : null, "loot", chance,
                LuckRules.rareChance(chance, fortune), context.getRandom().nextFloat());
    }
}
