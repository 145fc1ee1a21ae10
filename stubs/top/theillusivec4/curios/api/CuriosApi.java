// Stand-in for Curios's CuriosApi: only what this project calls, with plain behaviour.
package top.theillusivec4.curios.api;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.*;
import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    // Slot types every entity gets, with their base size ("system" only opens through a slot modifier).
    static final Map<String, Integer> SLOT_TYPES = new LinkedHashMap<>();
    static {
        for (String id : List.of("head", "necklace", "back", "body", "belt", "hands", "ring", "charm", "hair", "hair_accessory",
                "head_accessory", "neck_accessory", "back_accessory", "waist_accessory", "inner_clothes", "outer_clothes", "cloak", "boots"))
            SLOT_TYPES.put(id, 1);
        SLOT_TYPES.put("system", 0);
    }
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
        final Map<CompoundTag, Map<String, List<ItemStack>>> saved = new IdentityHashMap<>();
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
                for (AttributeModifier m : modifiers.get(id)) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) size += m.amount();
                ((Slots) h).resize(Math.max(0, (int) size));
            });
        }
        @Override public CompoundTag writeTag() {
            CompoundTag tag = new CompoundTag();
            Map<String, List<ItemStack>> copy = new LinkedHashMap<>();
            curios.forEach((id, h) -> { List<ItemStack> list = new ArrayList<>(); for (int i = 0; i < h.getStacks().getSlots(); i++) list.add(h.getStacks().getStackInSlot(i).copy()); copy.put(id, list); });
            saved.put(tag, copy);
            return tag;
        }
        @Override public void readTag(CompoundTag tag) {
            Map<String, List<ItemStack>> copy = saved.get(tag);
            if (copy == null) return;
            copy.forEach((id, list) -> getStacksHandler(id).ifPresent(h -> { for (int i = 0; i < list.size(); i++) h.getStacks().setStackInSlot(i, list.get(i).copy()); }));
        }
    }
}
