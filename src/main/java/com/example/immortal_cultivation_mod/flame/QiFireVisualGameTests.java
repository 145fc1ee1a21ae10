/*
 * Game tests that place Qi fire in the fate_test template and check its SpiritFlameBlockEntity
 * carrier. The first test covers the animated render shape, contact burning, the missing ticker,
 * and that a saved expiry deadline cannot remove the block. The second deletes the carrier to
 * stand for an old world, then checks that SpiritFlameBlockEntity.migrateLoadedChunk recreates it
 * once with no deadline. Each test sets its block back to air before succeeding.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.block.ModBlockEntities;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.effect.ModEffects;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("immortal_cultivation_mod")
@PrefixGameTestTemplate(false)
public final class QiFireVisualGameTests {
	@GameTest(template = "fate_test")
	public static void animatedQiFireKeepsItsBurnAndDoesNotAcquireSpecialFireExpiry(GameTestHelper h) {
		// Both tests work at relative position (3, 2, 3), and h.absolutePos converts it for the
		// level and chunk calls that need world coordinates.
		BlockPos local = new BlockPos(3, 2, 3);
		BlockPos pos = h.absolutePos(local);
		h.setBlock(local, ModBlocks.LING_FIRE.get());
		BlockState state = h.getLevel().getBlockState(pos);
		h.assertTrue(state.getRenderShape() == RenderShape.ENTITYBLOCK_ANIMATED,
				"Qi fire uses the animated flame renderer instead of vanilla cross planes");
		h.assertTrue(h.getLevel().getBlockEntity(pos) instanceof SpiritFlameBlockEntity,
				"Placing Qi fire creates a registered shared render carrier");
		SpiritFlameBlockEntity flame = (SpiritFlameBlockEntity) h.getLevel().getBlockEntity(pos);
		// kind() falls back to MORTAL for any block that is not a SpiritFlameBlock, so isQiFire
		// together with MORTAL marks this carrier as Qi fire.
		h.assertTrue(flame.isQiFire() && flame.kind() == FlameKind.MORTAL,
				"Renderer distinguishes blue Qi fire from the eight special flame kinds");
		h.assertTrue(state.getCollisionShape(h.getLevel(), pos).isEmpty(), "Qi fire remains non-solid");

		Cow target = EntityType.COW.create(h.getLevel());
		// The cow is created but never added to the level, and calling entityInside directly
		// simulates contact.
		state.entityInside(h.getLevel(), pos, target);
		h.assertTrue(target.isOnFire() && target.hasEffect(ModEffects.QI_FIRE_BURN),
				"The visual upgrade keeps the original Qi-burning contact effect");

		h.assertTrue(state.getTicker(h.getLevel(), ModBlockEntities.SPIRIT_FLAME.get()) == null,
				"Qi fire does not inherit the special flame's three-minute expiry ticker");
		CompoundTag saved = flame.saveWithFullMetadata(h.getLevel().registryAccess());
		// A deadline of 0 is already past: for a special flame, serverTick would derive ignitedAt
		// = 0 - 3600 = -3600 and remove the block, and the test expects Qi fire to survive that.
		saved.putLong("ExpiresAt", 0L);
		BlockEntity restored = BlockEntity.loadStatic(pos, state, saved, h.getLevel().registryAccess());
		h.assertTrue(restored instanceof SpiritFlameBlockEntity,
				"Render carrier reloads with its registered block type");
		// Installing the restored carrier lets serverTick's check level.getBlockEntity(pos) ==
		// flame pass instead of returning at the first guard.
		h.getLevel().setBlockEntity(restored);
		SpiritFlameBlockEntity.serverTick(h.getLevel(), pos, state, (SpiritFlameBlockEntity) restored);
		h.assertTrue(h.getLevel().getBlockState(pos).is(ModBlocks.LING_FIRE.get()),
				"Even a stale special-fire deadline cannot delete Qi fire");
		h.setBlock(local, Blocks.AIR);
		h.succeed();
	}

	@GameTest(template = "fate_test")
	public static void oldQiFireBlocksGainRenderCarriersOnChunkMigration(GameTestHelper h) {
		BlockPos local = new BlockPos(3, 2, 3);
		BlockPos pos = h.absolutePos(local);
		h.setBlock(local, ModBlocks.LING_FIRE.get());
		LevelChunk chunk = h.getLevel().getChunkAt(pos);
		// Only the block entity is removed, so the Qi fire block stays without a carrier.
		h.getLevel().removeBlockEntity(pos);
		h.assertTrue(!chunk.getBlockEntities().containsKey(pos), "Fixture represents an old Qi fire with no block entity");
		h.assertTrue(SpiritFlameBlockEntity.migrateLoadedChunk(h.getLevel(), chunk),
				"Migration accepts the loaded chunk");
		BlockEntity repaired = chunk.getBlockEntities().get(pos);
		h.assertTrue(repaired instanceof SpiritFlameBlockEntity flame
				&& flame.isQiFire() && flame.expiresAt() == -1L,
				"Old placed Qi fires receive their blue animated carrier without an expiry deadline");
		// A second run finds the existing carrier and must keep that same instance.
		SpiritFlameBlockEntity.migrateLoadedChunk(h.getLevel(), chunk);
		h.assertTrue(chunk.getBlockEntities().get(pos) == repaired, "Repeated migration preserves the carrier");
		h.assertTrue(ModBlocks.ZHEN_FIRE.get().defaultBlockState().getRenderShape() == RenderShape.MODEL,
				"Legacy True Fire keeps its existing renderer");
		h.setBlock(local, Blocks.AIR);
		h.succeed();
	}
}
