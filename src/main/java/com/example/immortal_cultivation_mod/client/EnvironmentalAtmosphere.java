/*
 * Spawns ambient particles around the camera on every even game tick by sampling random nearby
 * blocks and choosing a particle from the block type: spirit over alchemy herbs and cultivation
 * plants, falling leaves over leaves and flowers, frost over ice and snow, and rising embers over
 * fire, lava and lit campfires. Nothing happens without a level or player, while paused, or with
 * minimal particles. Each run emits at most one particle on decreased particle settings and at
 * most three otherwise.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.alchemy.AlchemyHerbBlock;
import com.example.immortal_cultivation_mod.block.CultivationPlantBlock;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class EnvironmentalAtmosphere {
    private EnvironmentalAtmosphere() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || mc.isPaused() || mc.options.particles().get() == ParticleStatus.MINIMAL) {
            return;
        }
        // Skipping odd game ticks halves the spawn rate.
        if ((level.getGameTime() & 1L) != 0L) {
            return;
        }
        RandomSource random = level.random;
        BlockPos center = mc.gameRenderer.getMainCamera().getBlockPosition();
        int attempts = mc.options.particles().get() == ParticleStatus.DECREASED ? 1 : 3;
        // At most 24 positions are sampled per run, so when few matching blocks are nearby a run
        // can emit fewer particles than attempts allows.
        for (int i = 0; i < 24 && attempts > 0; ++i) {
            // Offsets run from -8 to 8 on x and z and from -6 to 4 on y, relative to the camera's
            // block.
            BlockPos pos = center.offset(random.nextInt(17) - 8, random.nextInt(11) - 6, random.nextInt(17) - 8);
            // The particle appears just above the block, so the space above must be air and the
            // chunk loaded.
            if (!level.hasChunkAt(pos) || !level.isEmptyBlock(pos.above())) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            SimpleParticleType particle;
            // y becomes the particle's vertical velocity: a slight rise by default, a negative
            // value so leaves drift down, and a faster rise for embers.
            double y = 0.008D;
            if (state.getBlock() instanceof AlchemyHerbBlock || state.getBlock() instanceof CultivationPlantBlock) {
                particle = ModParticles.AMBIENT_SPIRIT.get();
            } else if (state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS)) {
                particle = ModParticles.AMBIENT_LEAF.get();
                y = -0.006D;
            } else if (state.is(BlockTags.ICE) || state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)) {
                particle = ModParticles.AMBIENT_FROST.get();
            } else if (state.is(BlockTags.FIRE)
                    || state.getFluidState().is(FluidTags.LAVA)
                    || state.getBlock() instanceof CampfireBlock && state.getValue(CampfireBlock.LIT)) {
                // The && binds tighter than the ||, so the LIT property is read only for campfire
                // blocks.
                particle = ModParticles.AMBIENT_EMBER.get();
                y = 0.026D;
            } else {
                // Blocks with no matching particle do not use up an attempt.
                continue;
            }
            --attempts;
            // The spawn point is a random spot 1.03 above the block's origin, with horizontal
            // drift between -0.007 and 0.007 per tick.
            level.addParticle(
                    particle,
                    pos.getX() + random.nextDouble(),
                    pos.getY() + 1.03D,
                    pos.getZ() + random.nextDouble(),
                    (random.nextDouble() - 0.5D) * 0.014D,
                    y,
                    (random.nextDouble() - 0.5D) * 0.014D);
        }
    }
}
