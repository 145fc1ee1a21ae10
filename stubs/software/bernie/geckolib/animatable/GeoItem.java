// Stand-in for GeckoLib's GeoItem: only what this project calls, with plain behaviour.
package software.bernie.geckolib.animatable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends GeoAnimatable {
    Set<GeoAnimatable> SYNCED_ANIMATABLES = ConcurrentHashMap.newKeySet();
    /**
     * IDs are kept per stack object here, so a copy of a stack has none, whereas GeckoLib stores
     * the ID in the stack's data.
     */
    Map<ItemStack, Long> STACK_IDS = Collections.synchronizedMap(new WeakHashMap<>());
    AtomicLong NEXT_ID = new AtomicLong();

    static void registerSyncedAnimatable(GeoAnimatable animatable) { SYNCED_ANIMATABLES.add(animatable); }
    static long getId(ItemStack stack) { Long id = stack == null ? null : STACK_IDS.get(stack); return id == null ? Long.MAX_VALUE : id; }
    static long getOrAssignId(ItemStack stack, ServerLevel level) { return STACK_IDS.computeIfAbsent(stack, s -> NEXT_ID.getAndIncrement()); }

    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {}
    default void triggerAnim(Entity relatedEntity, long instanceId, String controllerName, String animName) { getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName); }
}
