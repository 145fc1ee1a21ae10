// Stand-in for Curios's ICuriosItemHandler: only what this project calls, with plain behaviour.
package top.theillusivec4.curios.api.type.capability;

import com.google.common.collect.Multimap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Per-entity curios inventory: slot handlers by type, curio lookup, slot modifiers applied by
 * processSlots, and tag save and load.
 */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);
    void setEquippedCurio(String identifier, int index, ItemStack stack);
    Optional<SlotResult> findFirstCurio(Item item);
    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);
    boolean isEquipped(Item item);
    Multimap<String, AttributeModifier> getModifiers();
    void addPermanentSlotModifier(String identifier, ResourceLocation id, double amount, AttributeModifier.Operation operation);
    void removeSlotModifier(String identifier, ResourceLocation id);
    void processSlots();
    CompoundTag writeTag();
    void readTag(CompoundTag tag);
}
