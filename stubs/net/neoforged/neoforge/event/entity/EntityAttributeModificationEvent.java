// Stand-in for NeoForge's EntityAttributeModificationEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;

public class EntityAttributeModificationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, List<Holder<Attribute>>> added = new LinkedHashMap<>();
    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) { added.computeIfAbsent(entityType, t -> new ArrayList<>()).add(attribute); }
    public Map<EntityType<? extends LivingEntity>, List<Holder<Attribute>>> getAdded() { return added; }
}
