/*
 * Keeps per-level saved data of enchanted Ultramarine clay dolls, keyed by packed block position
 * with a used flag, plus the start chunks of small shrines already scanned. Every 20 ticks for
 * each server player, nearby shrine starts whose chunks are all loaded are scanned once, and each
 * doll inside them is registered. Right-clicking a registered doll spends its single attempt for a
 * chance at a random spell scroll, while shift-right-click with the Debug Eye enabled registers a
 * doll by hand. Placing, breaking or exploding a doll clears its entry, and enchantedDollsNear
 * lets callers query registered dolls while pruning ones that are gone.
 */
package com.example.immortal_cultivation_mod.compat;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Compatibility for Ultramarine clay dolls. Enchanted dolls are tracked by
 * block position in saved data; dolls inside generated small shrines are
 * enchanted automatically.
 */
@EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class UltramarineClayDollCompat {
   private static final ResourceLocation MALE_DOLL =
           ResourceLocation.fromNamespaceAndPath("ultramarine", "clay_doll_male");
   private static final ResourceLocation FEMALE_DOLL =
           ResourceLocation.fromNamespaceAndPath("ultramarine", "clay_doll_female");
   /**
    * Looked up in the structure registry on every scan. When it is not registered, shrine
    * discovery returns without doing anything.
    */
   private static final ResourceLocation SMALL_SHRINE = ResourceLocation.fromNamespaceAndPath(
           "immortal_cultivation_mod", "small_shrine");
   /** Chunk radius around each player that is scanned for small shrine starts. */
   private static final int SHRINE_DISCOVERY_CHUNK_RADIUS = 2;
   /**
    * Probability for each attempt, compared against nextFloat, so about 5 in 100 attempts yield a
    * scroll.
    */
   private static final float SCROLL_CHANCE = 0.05F;

   private UltramarineClayDollCompat() {}

   /**
    * Matches by registry id, so every block state of either doll counts, whatever its properties.
    */
   public static boolean isClayDoll(BlockState state) {
      ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
      return MALE_DOLL.equals(id) || FEMALE_DOLL.equals(id);
   }

   /** Returns currently loaded, existing enchanted dolls within a spherical radius,
    * silently pruning stale registrations discovered while scanning. */
   public static List<BlockPos> enchantedDollsNear(
           ServerLevel level, BlockPos center, int range) {
      DollData data = DollData.get(level);
      List<BlockPos> found = new ArrayList<>();
      List<Long> stale = new ArrayList<>();
      // Squares are taken as long so large coordinates cannot overflow int. Range 8 gives 64, and
      // a doll offset by (3, 4, 5) scores 50 and is kept.
      long rangeSq = (long) range * range;
      for (long packed : data.dolls.keySet()) {
         BlockPos pos = BlockPos.of(packed);
         // Entries in unloaded chunks are neither returned nor pruned, because their block cannot
         // be checked without loading the chunk.
         if (!level.isLoaded(pos)) continue;
         // A loaded position that no longer holds a doll is collected here rather than removed,
         // because removing from the key set while iterating it would throw.
         if (!isClayDoll(level.getBlockState(pos))) {
            stale.add(packed);
            continue;
         }
         long dx = (long) pos.getX() - center.getX();
         long dy = (long) pos.getY() - center.getY();
         long dz = (long) pos.getZ() - center.getZ();
         if (dx * dx + dy * dy + dz * dz <= rangeSq) found.add(pos.immutable());
      }
      // Pruning happens after the loop, and the data is marked dirty only when something was
      // removed.
      if (!stale.isEmpty()) {
         stale.forEach(data.dolls::remove);
         data.setDirty();
      }
      return found;
   }

   @SubscribeEvent
   public static void onShrinePlayerTick(PlayerTickEvent.Post event) {
      // Runs only for server players and only when tickCount is a multiple of 20, so the 5x5 chunk
      // scan happens about once a second per player.
      if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
      discoverGeneratedShrineDolls(player.serverLevel(), player.blockPosition());
   }

   private static void discoverGeneratedShrineDolls(ServerLevel level, BlockPos center) {
      Structure shrine = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(SMALL_SHRINE);
      if (shrine == null) return;
      DollData data = DollData.get(level);
      ChunkPos centre = new ChunkPos(center);
      // One start can be returned from several chunks it overlaps, so this set limits each start
      // to one visit per scan.
      Set<Long> starts = new HashSet<>();
      for (int x = centre.x - SHRINE_DISCOVERY_CHUNK_RADIUS;
           x <= centre.x + SHRINE_DISCOVERY_CHUNK_RADIUS; x++) {
         for (int z = centre.z - SHRINE_DISCOVERY_CHUNK_RADIUS;
              z <= centre.z + SHRINE_DISCOVERY_CHUNK_RADIUS; z++) {
            // Skips chunks that are not loaded, so the scan never forces chunk loading.
            if (!level.hasChunk(x, z)) continue;
            for (StructureStart start : level.structureManager()
                    .startsForStructure(new ChunkPos(x, z), candidate -> candidate == shrine)) {
               long startKey = start.getChunkPos().toLong();
               // A start whose box is not fully loaded is skipped without being marked, so a later
               // scan retries it once all its chunks are present. A marked start is never scanned
               // again.
               if (!starts.add(startKey) || data.hasProcessedShrine(startKey)
                       || !allChunksLoaded(level, start.getBoundingBox())) continue;
               enchantDollsInStructure(level, start, data);
               // The start is marked only after its dolls are registered, and the mark is saved,
               // so the shrine is not rescanned after a reload.
               data.markShrineProcessed(startKey);
            }
         }
      }
   }

   private static boolean allChunksLoaded(ServerLevel level, net.minecraft.world.level.levelgen.structure.BoundingBox box) {
      // Converts block coordinates to chunk coordinates by a shift of 4: a box from x -5 to 20
      // spans chunks -1 to 1.
      int minX = SectionPos.blockToSectionCoord(box.minX());
      int maxX = SectionPos.blockToSectionCoord(box.maxX());
      int minZ = SectionPos.blockToSectionCoord(box.minZ());
      int maxZ = SectionPos.blockToSectionCoord(box.maxZ());
      for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) if (!level.hasChunk(x, z)) return false;
      return true;
   }

   private static void enchantDollsInStructure(ServerLevel level, StructureStart start, DollData data) {
      BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
      for (StructurePiece piece : start.getPieces()) {
         net.minecraft.world.level.levelgen.structure.BoundingBox box = piece.getBoundingBox();
         // Y is clamped to the build range so that pieces reaching past the world floor or ceiling
         // do not query outside it.
         int minY = Math.max(box.minY(), level.getMinBuildHeight());
         int maxY = Math.min(box.maxY(), level.getMaxBuildHeight() - 1);
         for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = minY; y <= maxY; y++)
               for (int z = box.minZ(); z <= box.maxZ(); z++) {
                  cursor.set(x, y, z);
                  // enchant keeps an existing entry, so a doll whose attempt is already spent
                  // stays spent when its shrine is scanned.
                  if (isClayDoll(level.getBlockState(cursor))) data.enchant(cursor.immutable());
               }
      }
   }

   @SubscribeEvent(priority = EventPriority.HIGH)
   public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
      // Only main-hand clicks on the server continue, so the off-hand event for the same click
      // does not run the logic twice. HIGH priority makes this run before normal-priority
      // handlers.
      if (event.getHand() != InteractionHand.MAIN_HAND
              || !(event.getLevel() instanceof ServerLevel level)
              || !(event.getEntity() instanceof ServerPlayer player)
              || !isClayDoll(level.getBlockState(event.getPos()))) return;

      BlockPos pos = event.getPos();
      DollData data = DollData.get(level);
      if (player.isShiftKeyDown() && ModPayloads.isDebugEyeEnabled(player)) {
         // With the Debug Eye enabled, shift-right-click enchants the doll.
         if (data.enchant(pos)) {
            level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE,
                    SoundSource.BLOCKS, 0.8F, 1.15F);
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.clay_doll.enchanted"), true);
         } else {
            // A failed enchant means the doll is already registered, and the message tells whether
            // its attempt is spent.
            player.displayClientMessage(Component.translatable(
                    data.hasAttempted(pos)
                            ? "message.immortal_cultivation_mod.clay_doll.already_used"
                            : "message.immortal_cultivation_mod.clay_doll.already_enchanted"),
                    true);
         }
         // The debug click is consumed whether or not enchanting succeeded.
         consume(event);
         return;
      }

      // Unregistered dolls return without consuming the event, which leaves the block's normal
      // interaction in place.
      if (!data.isEnchanted(pos)) return;
      // The attempt is recorded before the roll, so each registration yields one roll. Later
      // clicks only get the already-used message.
      if (!data.beginAttempt(pos)) {
         player.displayClientMessage(Component.translatable(
                 "message.immortal_cultivation_mod.clay_doll.already_used"), true);
         consume(event);
         return;
      }

      if (player.getRandom().nextFloat() < SCROLL_CHANCE) {
         ItemStack scroll = randomSpellScroll(player);
         if (!scroll.isEmpty()) {
            // With a full inventory, the scroll is dropped at the player.
            if (!player.getInventory().add(scroll)) player.drop(scroll, false);
            level.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7F, 1.35F);
            player.displayClientMessage(Component.translatable(
                    "message.immortal_cultivation_mod.clay_doll.scroll_found",
                    scroll.getHoverName()), true);
         } else {
            // When no spell scroll items are registered, a winning roll is shown as a miss but
            // still spends the attempt.
            showFailedAttempt(player, level, pos);
         }
      } else {
         showFailedAttempt(player, level, pos);
      }
      // Every click on an enchanted doll is consumed with a SUCCESS result.
      consume(event);
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
      // Runs at LOWEST priority and ignores cancelled placements, so a doll placed where an entry
      // existed starts unenchanted.
      if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
              || !isClayDoll(event.getPlacedBlock())) return;
      DollData.get(level).remove(event.getPos());
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onBroken(BlockEvent.BreakEvent event) {
      // Checks the state carried by the event, ignores cancelled breaks, and drops the entry so a
      // later doll at that spot is not pre-enchanted.
      if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
              || !isClayDoll(event.getState())) return;
      DollData.get(level).remove(event.getPos());
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onExplosion(ExplosionEvent.Detonate event) {
      if (!(event.getLevel() instanceof ServerLevel level)) return;
      DollData data = DollData.get(level);
      for (BlockPos pos : event.getAffectedBlocks()) {
         // Checks each affected position in the level and drops entries that still hold a doll;
         // other affected blocks are ignored.
         if (isClayDoll(level.getBlockState(pos))) data.remove(pos);
      }
   }

   private static ItemStack randomSpellScroll(ServerPlayer player) {
      // Scans the whole item registry on each call for SpellScrollItem instances, then picks one
      // uniformly.
      List<Item> scrolls = BuiltInRegistries.ITEM.stream()
              .filter(ModItems.SpellScrollItem.class::isInstance)
              .toList();
      if (scrolls.isEmpty()) return ItemStack.EMPTY;
      return new ItemStack(scrolls.get(player.getRandom().nextInt(scrolls.size())));
   }

   private static void showFailedAttempt(ServerPlayer player, ServerLevel level, BlockPos pos) {
      level.playSound(null, pos, SoundEvents.DECORATED_POT_INSERT_FAIL, SoundSource.BLOCKS, 0.55F, 0.85F);
      player.displayClientMessage(Component.translatable(
              "message.immortal_cultivation_mod.clay_doll.no_scroll"), true);
   }

   private static void consume(PlayerInteractEvent.RightClickBlock event) {
      // The SUCCESS result reports the click as handled, and cancelling stops further processing
      // of the event.
      event.setCancellationResult(InteractionResult.SUCCESS);
      event.setCanceled(true);
   }

   /**
    * Being present in the map means a doll is enchanted, and attempted records whether its one
    * roll is spent.
    */
   private record DollState(boolean attempted) {}

   private static final class DollData extends SavedData {
      private static final String DATA_NAME =
              "immortal_cultivation_ultramarine_clay_dolls";
      /**
       * Creates empty data when nothing is stored; otherwise the data is read through load.
       */
      private static final Factory<DollData> FACTORY = new Factory<>(DollData::new, DollData::load);

      /**
       * Keys are BlockPos.asLong values, so lookups compare coordinates and not object identity.
       */
      private final Map<Long, DollState> dolls = new HashMap<>();
      /**
       * Holds the ChunkPos.toLong values of shrine starts that have already been scanned.
       */
      private final Set<Long> processedShrines = new HashSet<>();

      private static DollData get(ServerLevel level) {
         // Returns one instance per level, created on first access and stored under DATA_NAME.
         return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
      }

      private static DollData load(CompoundTag tag, HolderLookup.Provider registries) {
         DollData data = new DollData();
         ListTag list = tag.getList("Dolls", Tag.TAG_COMPOUND);
         for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without a long Pos are skipped, and a missing Attempted flag reads as false.
            if (!entry.contains("Pos", Tag.TAG_LONG)) continue;
            data.dolls.put(entry.getLong("Pos"),
                    new DollState(entry.getBoolean("Attempted")));
         }
         // A missing ProcessedShrines array reads as empty, so no shrine counts as scanned.
         for (long shrine : tag.getLongArray("ProcessedShrines")) data.processedShrines.add(shrine);
         return data;
      }

      private boolean enchant(BlockPos pos) {
         // putIfAbsent leaves an existing state alone, so true means the doll was newly
         // registered.
         if (dolls.putIfAbsent(pos.asLong(), new DollState(false)) != null) return false;
         setDirty();
         return true;
      }

      private boolean isEnchanted(BlockPos pos) {
         return dolls.containsKey(pos.asLong());
      }

      private boolean hasAttempted(BlockPos pos) {
         DollState state = dolls.get(pos.asLong());
         return state != null && state.attempted();
      }

      /** Marks the doll used before rolling. A false result deliberately leaves the block untouched. */
      private boolean beginAttempt(BlockPos pos) {
         long key = pos.asLong();
         DollState state = dolls.get(key);
         // Unknown or already-used positions return false without changing anything.
         if (state == null || state.attempted()) return false;
         dolls.put(key, new DollState(true));
         setDirty();
         return true;
      }

      private boolean hasProcessedShrine(long startChunk) {
         return processedShrines.contains(startChunk);
      }

      private void markShrineProcessed(long startChunk) {
         // add returns false for a duplicate, so the data is only dirtied by a new start.
         if (processedShrines.add(startChunk)) setDirty();
      }

      private void remove(BlockPos pos) {
         if (dolls.remove(pos.asLong()) != null) setDirty();
      }

      @Override
      public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
         // Each doll is written as a compound with Pos and Attempted, matching what load reads
         // back. Shrine keys are written as one long array.
         ListTag list = new ListTag();
         dolls.forEach((pos, state) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", pos);
            entry.putBoolean("Attempted", state.attempted());
            list.add(entry);
         });
         tag.put("Dolls", list);
         tag.putLongArray("ProcessedShrines",
                 processedShrines.stream().mapToLong(Long::longValue).toArray());
         return tag;
      }
   }
}
