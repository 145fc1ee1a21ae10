// Stand-in for Curios's CuriosApi: only what this project calls, with plain behaviour.
package top.theillusivec4.curios.api;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.*;
import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Keeps one curios inventory per living entity in a weak map, built on first request with every
 * slot type at its base size; slot modifiers resize the slots on processSlots, and the inventory
 * saves and loads its modifiers and stacks through tags.
 */
public final class CuriosApi {
    // Slot types every entity gets, with their base size ("system" only opens through a slot modifier).
    static final Map<String, Integer> SLOT_TYPES = new LinkedHashMap<>();
    static {
        for (String id : List.of("head", "necklace", "back", "body", "belt", "hands", "ring", "charm", "hair", "hair_accessory",
                "head_accessory", "neck_accessory", "back_accessory", "waist_accessory", "inner_clothes", "outer_clothes", "cloak", "boots"))
            SLOT_TYPES.put(id, 1);
        SLOT_TYPES.put("system", 0);
    }
    /**
     * Inventories live in a weak map here rather than in data attached to the entity as in Curios.
     */
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private CuriosApi() {}

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return entity == null ? Optional.empty() : Optional.of(INVENTORIES.computeIfAbsent(entity, CuriosInventory::new));
    }

    static final class Stacks implements IDynamicStackHandler {
        final List<ItemStack> stacks = new ArrayList<>();
        Stacks(int size) { resize(size); }
        void resize(int size) { while (stacks.size() < size) stacks.add(ItemStack.EMPTY); while (stacks.size() > size) stacks.remove(stacks.size() - 1); }
        @Override public int getSlots() { return stacks.size(); }
        /**
         * An out-of-range slot gives EMPTY here and setStackInSlot ignores it, whereas Curios's
         * handler, built on NeoForge's ItemStackHandler, throws.
         */
        @Override public ItemStack getStackInSlot(int slot) { return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : ItemStack.EMPTY; }
        @Override public void setStackInSlot(int slot, ItemStack stack) { if (slot >= 0 && slot < stacks.size()) stacks.set(slot, stack == null ? ItemStack.EMPTY : stack); }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack stack = getStackInSlot(slot);
            if (amount <= 0 || stack.isEmpty()) return ItemStack.EMPTY;
            int n = Math.min(amount, stack.getCount());
            return simulate ? stack.copyWithCount(n) : stack.split(n);
        }
    }

    static final class Slots implements ICurioStacksHandler {
        final int base;
        final Stacks stacks, cosmetic;
        final List<Boolean> renders = new ArrayList<>();
        Slots(int base) { this.base = base; stacks = new Stacks(base); cosmetic = new Stacks(base); resize(base); }
        void resize(int size) { stacks.resize(size); cosmetic.resize(size); while (renders.size() < size) renders.add(true); while (renders.size() > size) renders.remove(renders.size() - 1); }
        @Override public IDynamicStackHandler getStacks() { return stacks; }
        @Override public IDynamicStackHandler getCosmeticStacks() { return cosmetic; }
        @Override public int getSlots() { return stacks.getSlots(); }
        @Override public List<Boolean> getRenders() { return renders; }
    }

    static final class CuriosInventory implements ICuriosItemHandler {
        final LivingEntity entity;
        final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
        final Multimap<String, AttributeModifier> modifiers = ArrayListMultimap.create();
        CuriosInventory(LivingEntity entity) { this.entity = entity; SLOT_TYPES.forEach((id, size) -> curios.put(id, new Slots(size))); }
        @Override public Map<String, ICurioStacksHandler> getCurios() { return curios; }
        @Override public Optional<ICurioStacksHandler> getStacksHandler(String identifier) { return Optional.ofNullable(curios.get(identifier)); }
        @Override public void setEquippedCurio(String identifier, int index, ItemStack stack) { getStacksHandler(identifier).ifPresent(h -> h.getStacks().setStackInSlot(index, stack)); }
        @Override public Optional<SlotResult> findFirstCurio(Item item) { return findFirstCurio(stack -> stack.is(item)); }
        @Override public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
            for (Map.Entry<String, ICurioStacksHandler> e : curios.entrySet()) {
                IDynamicStackHandler stacks = e.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack stack = stacks.getStackInSlot(i);
                    if (!stack.isEmpty() && filter.test(stack)) return Optional.of(new SlotResult(new SlotContext(e.getKey(), entity, i, false, e.getValue().getRenders().get(i)), stack));
                }
            }
            return Optional.empty();
        }
        @Override public boolean isEquipped(Item item) { return findFirstCurio(item).isPresent(); }
        @Override public Multimap<String, AttributeModifier> getModifiers() { return modifiers; }
        @Override public void addPermanentSlotModifier(String identifier, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
            removeSlotModifier(identifier, id);
            modifiers.put(identifier, new AttributeModifier(id, amount, operation));
        }
        @Override public void removeSlotModifier(String identifier, ResourceLocation id) { modifiers.get(identifier).removeIf(m -> id.equals(m.id())); }
        @Override public void processSlots() {
            curios.forEach((id, h) -> {
                double size = ((Slots) h).base;
                // Only ADD_VALUE modifiers change the size here; Curios also applies the
                // multiplying operations.
                for (AttributeModifier m : modifiers.get(id)) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) size += m.amount();
                ((Slots) h).resize(Math.max(0, (int) size));
            });
        }
        /** Each slot type's permanent modifiers, stacks and cosmetic stacks, as the player's save holds them. */
        @Override public CompoundTag writeTag() {
            CompoundTag tag = new CompoundTag();
            ListTag saved = new ListTag();
            modifiers.forEach((id, m) -> { CompoundTag t = new CompoundTag(); t.putString("Slot", id); t.putString("Id", m.id().toString()); t.putDouble("Amount", m.amount()); t.putString("Operation", m.operation().name()); saved.add(t); });
            tag.put("Modifiers", saved);
            CompoundTag slots = new CompoundTag();
            curios.forEach((id, h) -> { CompoundTag t = new CompoundTag(); t.put("Stacks", write(h.getStacks())); t.put("Cosmetics", write(h.getCosmeticStacks())); slots.put(id, t); });
            tag.put("Curios", slots);
            return tag;
        }
        @Override public void readTag(CompoundTag tag) {
            if (tag.contains("Modifiers", Tag.TAG_LIST)) {
                modifiers.clear();
                for (Tag t : tag.getList("Modifiers", Tag.TAG_COMPOUND)) { CompoundTag m = (CompoundTag) t; modifiers.put(m.getString("Slot"), new AttributeModifier(ResourceLocation.parse(m.getString("Id")), m.getDouble("Amount"), AttributeModifier.Operation.valueOf(m.getString("Operation")))); }
                processSlots();
            }
            CompoundTag slots = tag.getCompound("Curios");
            curios.forEach((id, h) -> { if (slots.contains(id, Tag.TAG_COMPOUND)) { read(h.getStacks(), slots.getCompound(id).getList("Stacks", Tag.TAG_COMPOUND)); read(h.getCosmeticStacks(), slots.getCompound(id).getList("Cosmetics", Tag.TAG_COMPOUND)); } });
        }
        private ListTag write(IDynamicStackHandler stacks) { ListTag list = new ListTag(); for (int i = 0; i < stacks.getSlots(); i++) list.add(stacks.getStackInSlot(i).saveOptional(entity.registryAccess())); return list; }
        private void read(IDynamicStackHandler stacks, ListTag list) { for (int i = 0; i < stacks.getSlots(); i++) stacks.setStackInSlot(i, i < list.size() ? ItemStack.parseOptional(entity.registryAccess(), list.getCompound(i)) : ItemStack.EMPTY); }
    }
}
