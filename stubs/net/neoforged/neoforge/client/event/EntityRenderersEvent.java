// Stand-in for NeoForge's EntityRenderersEvent: only what this project calls, with plain behaviour.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /**
     * Both register methods record only the type and drop the provider, while NeoForge passes it
     * to the game's renderer registries.
     */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final List<EntityType<?>> entityRenderers = new ArrayList<>();
        private final List<BlockEntityType<?>> blockEntityRenderers = new ArrayList<>();
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) { entityRenderers.add(entityType); }
        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> blockEntityType, BlockEntityRendererProvider<T> provider) { blockEntityRenderers.add(blockEntityType); }
        public List<EntityType<?>> getEntityRenderers() { return entityRenderers; }
        public List<BlockEntityType<?>> getBlockEntityRenderers() { return blockEntityRenderers; }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skinMap;
        public AddLayers(Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skinMap) { this.skinMap = new LinkedHashMap<>(skinMap); }
        public Set<PlayerSkin.Model> getSkins() { return skinMap.keySet(); }
        public EntityRenderer<? extends Player> getSkin(PlayerSkin.Model skinModel) { return skinMap.get(skinModel); }
    }
}
