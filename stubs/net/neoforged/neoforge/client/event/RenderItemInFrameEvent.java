// Stand-in for NeoForge's RenderItemInFrameEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Lacks the item frame renderer, which NeoForge's event takes and returns through getRenderer.
 */
public class RenderItemInFrameEvent extends Event implements ICancellableEvent {
    private final ItemStack itemStack; private final ItemFrame itemFrame; private final PoseStack poseStack; private final MultiBufferSource multiBufferSource; private final int packedLight;
    public RenderItemInFrameEvent(ItemFrame itemFrame, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) { this.itemStack = itemFrame.getItem(); this.itemFrame = itemFrame; this.poseStack = poseStack; this.multiBufferSource = multiBufferSource; this.packedLight = packedLight; }
    public ItemStack getItemStack() { return itemStack; }
    public ItemFrame getItemFrameEntity() { return itemFrame; }
    public PoseStack getPoseStack() { return poseStack; }
    public MultiBufferSource getMultiBufferSource() { return multiBufferSource; }
    public int getPackedLight() { return packedLight; }
}
