/*
 * Turns the banner into a soul-powered weapon whose soul count lives in the stack's custom data.
 * The count is clamped to a capacity chosen by the weapon's tier, and each attack spends a share
 * of it. On the server, a sneaking use places the banner in the world as an entity, while a plain
 * use launches the hundred-ghost march: a wave entity plus fifty ghost entities, paid for with qi
 * and followed by a cooldown. A sneaking main-hand swing performs a short-range cone slash, and
 * NPCs can fire a beam. Captured souls are added to the first banner found on the player, and the
 * fill ratio scales how many particles each effect sends.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.ShihunfanEntity;
import com.example.immortal_cultivation_mod.entity.ShihunfanGhostEntity;
import com.example.immortal_cultivation_mod.entity.ShihunfanSoulWaveEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Implements both the GeckoLib item hooks and the soul-storage interface, whose three methods
 * simply forward to the static soul helpers below.
 */
public class ShihunfanItem extends Item implements GeoItem, SoulStorageWeapon {
    /**
     * Key inside the stack's custom data holding the soul count as a double; the key is removed
     * entirely when the count falls to about zero.
     */
    private static final String SOUL_AMOUNT = "immortal_cultivation_mod.shihunfan_souls";
    /**
     * Key in the player's persistent data holding the game time of the last soul-wind slash, so
     * slashes need a gap of at least four ticks.
     */
    private static final String LAST_SOUL_WIND_SLASH = "ImmortalCultivationLastSoulWindSlash";
    public static final String CAPTURED_SOUL_TAG = "ImmortalCultivationShihunfanCapturedSoul";
    private static final int BEAM_QI_COST = 100;
    private static final int HUNDRED_GHOST_QI_COST = 500;
    /**
     * At the usual 20 ticks per second this is a ten-second cooldown on the whole item.
     */
    private static final int HUNDRED_GHOST_COOLDOWN_TICKS = 200;
    /**
     * Used both to size the search box and as the exact horizontal reach checked per target.
     */
    private static final double SOUL_WIND_RANGE = 5.0;
    /**
     * Maximum ray length in blocks, shared by the player beam and the ghost march's aiming ray.
     */
    private static final double BEAM_RANGE = 32.0;

    /**
     * Indexed by the weapon tier clamped to 0..7; for example, tier 3 caps the banner at 750 souls
     * and any higher tier at 500000.
     */
    private static final long[] SOUL_CAPACITIES = {50L, 100L, 250L, 750L, 2500L, 10000L, 50000L, 500000L};

    /**
     * Dust colours are RGB components in 0..1, followed by the particle scale.
     */
    private static final DustParticleOptions DARK_DUST = new DustParticleOptions(new Vector3f(0.14F, 0.01F, 0.20F), 1.25F);
    private static final DustParticleOptions BLACK_MIST = new DustParticleOptions(new Vector3f(0.025F, 0.020F, 0.035F), 1.55F);
    private static final DustParticleOptions SMOKY_GRAY = new DustParticleOptions(new Vector3f(0.18F, 0.19F, 0.21F), 1.15F);
    private static final DustParticleOptions GHOST_CYAN = new DustParticleOptions(new Vector3f(0.11F, 0.43F, 0.47F), 1.00F);
    private static final DustParticleOptions GHOST_GREEN = new DustParticleOptions(new Vector3f(0.40F, 0.68F, 0.47F), 0.90F);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ShihunfanItem(Properties properties) {
        // Forcing a stack size of one means deploying, which shrinks the stack by one, always
        // empties the hand.
        super(properties.stacksTo(1));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer is created lazily on the first request and then reused for every later
        // render.
        consumer.accept(new GeoRenderProvider() {
            private ShihunfanItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (this.renderer == null) {
                    this.renderer = new ShihunfanItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            InteractionResultHolder<ItemStack> result = player.isShiftKeyDown()
                    ? deploy(level, serverPlayer, hand, stack)
                    : (hundredGhostMarch(serverPlayer, stack) ? InteractionResultHolder.success(stack) : InteractionResultHolder.fail(stack));
            if (result.getResult().consumesAction()) {
                WeaponUseAnimations.play(serverPlayer, WeaponUseAnimations.Type.BANNER);
            }
            return result;
        }
        return InteractionResultHolder.sidedSuccess(stack, true);
    }

    /** A sneaking swing of the banner in the main hand is its soul-wind slash. */
    @Override
    public boolean onEntitySwing(ItemStack stack, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) soulWindSlash(player);
        return false;
    }

    /**
     * Returns true only if a slash happened. The checks run in order: holding the banner in the
     * main hand while sneaking, at least four ticks since the last slash, and a positive soul
     * count. Damage is the base attack damage (at least 1) plus half the soul count. For example,
     * a base of 7 with 100 souls gives 57, capped at 1e9.
     */
    public static boolean soulWindSlash(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (!stack.is(ModItems.SHIHUNFAN.get()) || !player.isShiftKeyDown()) {
            return false;
        }
        long now = player.level().getGameTime();
        // A missing timestamp reads as 0, so the first slash always passes this gate.
        if (now - player.getPersistentData().getLong(LAST_SOUL_WIND_SLASH) < 4L) {
            return false;
        }
        double souls = getSoulAmount(stack);
        if (souls <= 0.0) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.shihunfan.no_souls"), true);
            return false;
        }
        // The timestamp is written only after the soul check passes, so a failed attempt with no
        // souls does not start the four-tick gap.
        player.getPersistentData().putLong(LAST_SOUL_WIND_SLASH, now);
        Vec3 forward = horizontalDirection(player.getLookAngle());
        Vec3 origin = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
        float soulDensity = soulDensity(stack, souls);
        double baseDamage = Math.max(1.0, QiInfusedWeapon.baseAttackDamage(stack));
        // Damage uses the soul count from before the 1% drain below.
        float damage = (float) Math.min(1.0E9, baseDamage + souls * 0.05 * 10.0);
        setSoulAmount(stack, souls * 0.99);

        ServerLevel level = player.serverLevel();
        renderSoulWindSlash(level, origin, forward, soulDensity);
        // The inflated box is only a coarse prefilter; the loop below applies the exact horizontal
        // radius and vertical limit.
        AABB area = player.getBoundingBox().inflate(SOUL_WIND_RANGE, 3.0, SOUL_WIND_RANGE);
        DamageSource damageSource = player.damageSources().indirectMagic(player, player);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, living -> isEnemy(player, living))) {
            Vec3 offset = target.getBoundingBox().getCenter().subtract(origin);
            Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
            double distance = horizontal.length();
            // Uses the horizontal distance from the slash origin at 55% of the player's height;
            // targets more than 2.75 blocks above or below that point are skipped.
            if (distance > SOUL_WIND_RANGE || Math.abs(offset.y) > 2.75) {
                continue;
            }
            // A dot product of at least 0.5 keeps targets within 60 degrees of the facing
            // direction. A target centred almost exactly on the origin skips the cone test,
            // because its direction cannot be normalised.
            if (distance > 0.0001 && horizontal.scale(1.0 / distance).dot(forward) < 0.5) {
                continue;
            }
            target.hurt(damageSource, damage);
            renderSoulImpact(level, target.getBoundingBox().getCenter(), soulDensity, true);
        }
        return true;
    }

    /**
     * Checks run cheapest first: cooldown, souls, qi, then wave creation. Qi, souls and the
     * cooldown are charged only once the wave entity exists, so a null wave costs nothing. Damage
     * is the base attack damage plus five per soul; for example, base 7 with 200 souls gives 1007.
     */
    private static boolean hundredGhostMarch(ServerPlayer player, ItemStack stack) {
        if (player.getCooldowns().isOnCooldown(stack.getItem())) {
            return false;
        }
        double souls = getSoulAmount(stack);
        if (souls <= 0.0) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.shihunfan.no_souls"), true);
            return false;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.qi() < HUNDRED_GHOST_QI_COST) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.not_enough_qi"), true);
            return false;
        }

        double baseDamage = Math.max(1.0, QiInfusedWeapon.baseAttackDamage(stack));
        float damage = (float) Math.min(1.0E9, baseDamage + souls * 5.0);
        ShihunfanSoulWaveEntity wave = ShihunfanSoulWaveEntity.create(player.serverLevel(), player, player.getLookAngle(), damage, soulDensity(stack, souls));
        if (wave == null) {
            return false;
        }
        // The aim point is resolved before any cost is paid, from the player's pose at the moment
        // of use.
        Vec3 ghostTarget = hundredGhostTarget(player);
        ModAttachments.setData(player, data.withQi(data.qi() - HUNDRED_GHOST_QI_COST));
        // Qi is changed through the attachment and then synced so the client display matches the
        // reduced value.
        ServerEvents.syncPlayerData(player);
        setSoulAmount(stack, souls * 0.95);
        player.serverLevel().addFreshEntity(wave);
        spawnHundredGhosts(player.serverLevel(), player, ghostTarget);
        player.getCooldowns().addCooldown(stack.getItem(), HUNDRED_GHOST_COOLDOWN_TICKS);
        return true;
    }

    /**
     * Casts a ray up to 32 blocks from the eyes that stops at the first colliding block (fluids
     * are ignored). If an enemy's hitbox lies along that shortened ray, the centre of its box is
     * returned; otherwise the ray's end point is. Candidates are first resolved to their living
     * entity, so any candidate that resolves to none is ignored.
     */
    private static Vec3 hundredGhostTarget(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 maximumEnd = start.add(look.scale(BEAM_RANGE));
        HitResult blockHit = level.clip(new net.minecraft.world.level.ClipContext(start, maximumEnd,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        Vec3 blockedEnd = blockHit.getType() == HitResult.Type.MISS ? maximumEnd : blockHit.getLocation();
        // The search box is inflated by 3 blocks so entities beside the swept path are still
        // considered by the hit test.
        AABB search = player.getBoundingBox().expandTowards(look.scale(BEAM_RANGE)).inflate(3.0);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level, player, start, blockedEnd, search,
                candidate -> {
                    LivingEntity living = ModelBonePartEntity.resolveLiving(candidate);
                    return living != null && isEnemy(player, living);
                });
        return entityHit == null ? blockedEnd : entityHit.getEntity().getBoundingBox().getCenter();
    }

    /**
     * Spawns exactly fifty ghosts in a box relative to the player's horizontal facing: up to 6
     * blocks to either side, 2 behind to 6 ahead, and 0 to 6 blocks above the feet (the centre is
     * 1 block up, plus an offset from -1 to 5). Each ghost flies toward the target shifted by up
     * to 1 block on each axis. A ghost that cannot be created is skipped without affecting the
     * others.
     */
    private static void spawnHundredGhosts(ServerLevel level, ServerPlayer player, Vec3 target) {
        Vec3 forward = horizontalDirection(player.getLookAngle());
        // The forward vector rotated 90 degrees in the horizontal plane, giving the sideways axis.
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 center = player.position().add(0.0, 1.0, 0.0);
        for (int i = 0; i < 50; i++) {
            double sideOffset = (level.random.nextDouble() - 0.5) * 12.0;
            double forwardOffset = -2.0 + level.random.nextDouble() * 8.0;
            double heightOffset = -1.0 + level.random.nextDouble() * 6.0;
            Vec3 start = center.add(side.scale(sideOffset)).add(forward.scale(forwardOffset))
                    .add(0.0, heightOffset, 0.0);
            Vec3 scatteredTarget = target.add(
                    (level.random.nextDouble() - 0.5) * 2.0,
                    (level.random.nextDouble() - 0.5) * 2.0,
                    (level.random.nextDouble() - 0.5) * 2.0);
            ShihunfanGhostEntity ghost = ModEntities.SHIHUNFAN_GHOST.get().create(level);
            if (ghost != null) {
                ghost.initialize(start, scatteredTarget);
                level.addFreshEntity(ghost);
            }
        }
    }

    private static InteractionResultHolder<ItemStack> deploy(Level level, ServerPlayer player, InteractionHand hand, ItemStack stack) {
        // The entity receives a one-item copy, so it carries the banner's custom data, including
        // its souls.
        ShihunfanEntity entity = ShihunfanEntity.create(level, player, placementPosition(player), stack.copyWithCount(1));
        if (entity == null) {
            return InteractionResultHolder.fail(stack);
        }
        level.addFreshEntity(entity);
        // The stack is shrunk only after the entity is added; on failure above, the held stack is
        // left untouched.
        stack.shrink(1);
        player.setItemInHand(hand, stack);
        return InteractionResultHolder.success(stack);
    }

    /**
     * If the look ray hits a block within 6 blocks, the banner goes at the bottom centre of the
     * block next to the hit face. Otherwise it goes 2 blocks ahead horizontally, and a straight-up
     * or straight-down look falls back to +Z.
     */
    private static Vec3 placementPosition(ServerPlayer player) {
        HitResult hit = player.pick(6.0, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit) {
            BlockPos pos = blockHit.getBlockPos().relative(blockHit.getDirection());
            return Vec3.atBottomCenterOf(pos);
        }
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        if (horizontal.lengthSqr() < 0.0001) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        return player.position().add(horizontal.normalize().scale(2.0));
    }

    /**
     * Costs 100 qi and 5% of the souls, and deals five damage per soul with no base damage added;
     * for example, 40 souls deal 200. The ray starts 0.45 blocks in front of the eyes so it does
     * not begin inside the player. It stops at the first block, and any living entity other than
     * the player along it is hit.
     */
    private static boolean fireBeam(ServerPlayer player, ItemStack stack) {
        double souls = getSoulAmount(stack);
        if (souls <= 0.0) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.shihunfan.no_souls"), true);
            return false;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.qi() < BEAM_QI_COST) {
            player.displayClientMessage(Component.translatable("message.immortal_cultivation_mod.not_enough_qi"), true);
            return false;
        }

        ServerLevel level = player.serverLevel();
        Vec3 start = player.getEyePosition().add(player.getLookAngle().scale(0.45));
        Vec3 maximumEnd = start.add(player.getLookAngle().scale(BEAM_RANGE));
        HitResult blockHit = level.clip(new net.minecraft.world.level.ClipContext(start, maximumEnd,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        Vec3 blockedEnd = blockHit.getType() == HitResult.Type.MISS ? maximumEnd : blockHit.getLocation();
        AABB search = player.getBoundingBox().expandTowards(player.getLookAngle().scale(BEAM_RANGE)).inflate(1.0);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level, player, start, blockedEnd, search,
                candidate -> {
                    LivingEntity living = ModelBonePartEntity.resolveLiving(candidate);
                    return living != null && living.isAlive() && living != player;
                });
        // The particles end at the exact point where the ray met the entity's box, not at the
        // entity's centre.
        Vec3 end = entityHit == null ? blockedEnd : entityHit.getLocation();

        ModAttachments.setData(player, data.withQi(data.qi() - BEAM_QI_COST));
        ServerEvents.syncPlayerData(player);
        setSoulAmount(stack, souls * 0.95);
        renderBeam(level, start, end);

        LivingEntity target = entityHit == null ? null : ModelBonePartEntity.resolveLiving(entityHit.getEntity());
        if (target != null) {
            float damage = (float) Math.min(1.0E9, souls * 5.0);
            target.hurt(player.damageSources().indirectMagic(player, player), damage);
        }
        return true;
    }

    /**
     * Unlike the player beam, this aims straight at the target's eyes. It requires the target to
     * be within 32 blocks (1024 is 32 squared) and a clear line of sight. Qi is only read first to
     * fail fast; it is actually spent by spendQi, and only after the enemy check passes, so a
     * non-enemy target costs nothing.
     */
    public static boolean fireNpcBeam(PathfinderMob caster, LivingEntity target, ItemStack stack) {
        if (!(caster instanceof CultivationNpc npc) || !target.isAlive()
                || caster.distanceToSqr(target) > 1024.0) {
            return false;
        }
        double souls = getSoulAmount(stack);
        if (souls <= 0.0 || NpcProfile.qi(caster, npc.npcArchetype()) < BEAM_QI_COST) {
            return false;
        }
        ServerLevel level = (ServerLevel) caster.level();
        // Turning the caster first makes its look vector, and therefore the 0.45-block start
        // offset, point toward the target.
        caster.lookAt(target, 30.0f, 30.0f);
        Vec3 start = caster.getEyePosition().add(caster.getLookAngle().scale(0.45));
        Vec3 end = target.getEyePosition();
        HitResult blockHit = level.clip(new net.minecraft.world.level.ClipContext(start, end,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
        // Any block hit counts as blocking unless it lies about as far away as the target's eyes;
        // the 0.25 slack on the squared distances absorbs hits right at the end point.
        if (blockHit.getType() != HitResult.Type.MISS
                && start.distanceToSqr(blockHit.getLocation()) + 0.25 < start.distanceToSqr(end)) {
            return false;
        }
        if (!NpcProfile.isCombatEnemy(caster, target) || !NpcProfile.spendQi(caster, npc.npcArchetype(), BEAM_QI_COST)) {
            return false;
        }
        setSoulAmount(stack, souls * 0.95);
        renderBeam(level, start, end);
        float damage = (float) Math.min(1.0E9, souls * 5.0);
        target.hurt(caster.damageSources().indirectMagic(caster, caster), damage);
        return true;
    }

    private static void renderBeam(ServerLevel level, Vec3 start, Vec3 end) {
        // Drops one dark dust particle every 0.30 blocks along the segment, adds portal particles
        // on the steps whose truncated tenths count is a multiple of 9, and finishes with a witch
        // burst at the end. Segments shorter than 0.0001 draw nothing.
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 0.0001) {
            return;
        }
        Vec3 direction = delta.scale(1.0 / length);
        for (double distance = 0.0; distance <= length; distance += 0.30) {
            Vec3 point = start.add(direction.scale(distance));
            level.sendParticles(DARK_DUST, point.x, point.y, point.z, 1, 0.025, 0.025, 0.025, 0.0);
            if ((int) (distance * 10.0) % 9 == 0) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y, point.z, 1, 0.020, 0.020, 0.020, 0.010);
            }
        }
        level.sendParticles(ParticleTypes.WITCH, end.x, end.y, end.z, 18, 0.30, 0.30, 0.30, 0.060);
    }

    /**
     * Draws a 124-degree arc from -62 to 62 in 4-degree steps around the forward direction. Layer
     * count and radius grow with density; for example, density 0.5 gives 2 + round(1.5) = 4 layers
     * and an outer radius of 4.625. Inner layers step in by 0.2 blocks and are stacked
     * symmetrically around the origin height. A second pass scatters ash and portal particles
     * along the forward axis, spreading wider with distance.
     */
    private static void renderSoulWindSlash(ServerLevel level, Vec3 origin, Vec3 forward, float density) {
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        int layers = 2 + Math.round(density * 3.0F);
        double outerRadius = 4.25 + density * 0.75;
        for (int angle = -62; angle <= 62; angle += 4) {
            double radians = Math.toRadians(angle);
            Vec3 radial = forward.scale(Math.cos(radians)).add(side.scale(Math.sin(radians)));
            for (int layer = 0; layer < layers; layer++) {
                double radius = outerRadius - layer * 0.20;
                // With 4 layers the offsets run from -0.27 through +0.27, so the arc stays centred
                // on the origin height.
                double height = (layer - (layers - 1) * 0.5) * 0.18;
                Vec3 point = origin.add(radial.scale(radius)).add(0.0, height, 0.0);
                level.sendParticles(layer % 2 == 0 ? BLACK_MIST : DARK_DUST,
                        point.x, point.y, point.z, 2, 0.12, 0.12, 0.12, 0.010);
                level.sendParticles(layer % 3 == 0 ? GHOST_CYAN : GHOST_GREEN,
                        point.x, point.y, point.z, 1, 0.07, 0.07, 0.07, 0.0);
                if ((angle + layer) % 12 == 0) {
                    level.sendParticles(ParticleTypes.SOUL, point.x, point.y, point.z,
                            1 + Math.round(density * 2.0F), 0.12, 0.12, 0.12, 0.015);
                }
            }
        }
        for (double distance = 1.0; distance <= outerRadius; distance += 0.55) {
            Vec3 center = origin.add(forward.scale(distance));
            level.sendParticles(ParticleTypes.ASH, center.x, center.y, center.z,
                    3 + Math.round(density * 5.0F), distance * 0.32, 0.28, distance * 0.32, 0.035);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z,
                    2 + Math.round(density * 4.0F), distance * 0.24, 0.24, distance * 0.24, 0.025);
        }
    }

    /**
     * When large is set, every particle count doubles and the spread widens from 0.40 to 0.75; ash
     * is the only count that does not depend on density.
     */
    public static void renderSoulImpact(ServerLevel level, Vec3 point, float density, boolean large) {
        double spread = large ? 0.75 : 0.40;
        int multiplier = large ? 2 : 1;
        level.sendParticles(BLACK_MIST, point.x, point.y, point.z, multiplier * (10 + Math.round(density * 14.0F)),
                spread, spread, spread, 0.060);
        level.sendParticles(DARK_DUST, point.x, point.y, point.z, multiplier * (7 + Math.round(density * 10.0F)),
                spread, spread, spread, 0.080);
        level.sendParticles(ParticleTypes.SOUL, point.x, point.y, point.z,
                multiplier * (3 + Math.round(density * 7.0F)), spread, spread, spread, 0.080);
        level.sendParticles(ParticleTypes.SCULK_SOUL, point.x, point.y, point.z,
                multiplier * (2 + Math.round(density * 5.0F)), spread, spread, spread, 0.050);
        level.sendParticles(ParticleTypes.ASH, point.x, point.y, point.z,
                multiplier * 8, spread, spread, spread, 0.040);
    }

    /**
     * Steps are exact multiples of 0.25, so the colour alternates between cyan and green on every
     * step and soul particles appear on every third step.
     */
    public static void renderSoulTrail(ServerLevel level, Vec3 start, Vec3 end, float density) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 0.0001) {
            return;
        }
        Vec3 direction = delta.scale(1.0 / length);
        for (double distance = 0.0; distance <= length; distance += 0.25) {
            Vec3 point = start.add(direction.scale(distance));
            level.sendParticles((distance % 0.5 < 0.25) ? GHOST_CYAN : GHOST_GREEN,
                    point.x, point.y, point.z, 1, 0.035, 0.035, 0.035, 0.0);
            if ((int) (distance * 4.0) % 3 == 0) {
                level.sendParticles(ParticleTypes.SOUL, point.x, point.y, point.z,
                        1 + Math.round(density), 0.040, 0.040, 0.040, 0.015);
            }
        }
    }

    /**
     * Non-positive amounts and players without a banner are ignored. The sum is clamped by
     * setSoulAmount, so any excess is lost; for example, 45 stored plus 10 on a 50-soul banner
     * leaves 50.
     */
    public static void storeCapturedSouls(ServerPlayer player, double amount) {
        if (amount <= 0.0) {
            return;
        }
        ItemStack banner = findBanner(player);
        if (banner.isEmpty()) {
            return;
        }
        setSoulAmount(banner, getSoulAmount(banner) + amount);
    }

    /**
     * Search order is main hand, offhand, then the main inventory list from the first slot. The
     * stack is returned itself rather than a copy, so writes to it change the player's item.
     */
    private static ItemStack findBanner(ServerPlayer player) {
        if (player.getMainHandItem().is(ModItems.SHIHUNFAN.get())) {
            return player.getMainHandItem();
        }
        if (player.getOffhandItem().is(ModItems.SHIHUNFAN.get())) {
            return player.getOffhandItem();
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(ModItems.SHIHUNFAN.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Excludes dead entities, the player, anything the player counts as allied, and anything the
     * player is not allowed to attack.
     */
    private static boolean isEnemy(ServerPlayer player, LivingEntity target) {
        return target.isAlive()
                && target != player
                && !player.isAlliedTo(target)
                && player.canAttack(target);
    }

    private static Vec3 horizontalDirection(Vec3 look) {
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // Looking almost straight up or down leaves no usable horizontal part, so +Z is used
        // instead.
        return horizontal.lengthSqr() < 1.0E-5 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
    }

    private static float soulDensity(ItemStack stack, double souls) {
        // The square root of the fill ratio boosts low fills; for example, 25 of 100 souls gives
        // 0.5. The result is capped at 1, and the divisor is kept at least 1.
        return (float) Math.min(1.0, Math.sqrt(souls / Math.max(1.0, maxSoulCapacity(stack))));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        // Runs on the server every fourth tick of the holding player, and only while the banner is
        // in one of the player's hands.
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof Player player) || player.tickCount % 4 != 0) {
            return;
        }
        if (!stack.equals(player.getMainHandItem()) && !stack.equals(player.getOffhandItem())) {
            return;
        }
        double souls = getSoulAmount(stack);
        float density = soulDensity(stack, souls);
        Vec3 point = player.position().add(0.0, 0.12, 0.0);
        serverLevel.sendParticles(DARK_DUST, point.x, point.y, point.z,
                2 + Math.round(density * 7.0F), 0.34, 0.10, 0.34, 0.015);
        serverLevel.sendParticles(SMOKY_GRAY, point.x, point.y, point.z,
                1 + Math.round(density * 4.0F), 0.38, 0.12, 0.38, 0.012);
        // Above half density the mist switches from cyan to green, and above 0.15 soul and ash
        // particles are added.
        serverLevel.sendParticles((density > 0.5F ? GHOST_GREEN : GHOST_CYAN),
                point.x, point.y, point.z, 1 + Math.round(density * 3.0F), 0.30, 0.10, 0.30, 0.010);
        if (density > 0.15F) {
            serverLevel.sendParticles(ParticleTypes.SOUL, point.x, point.y, point.z,
                    1 + Math.round(density * 3.0F), 0.28, 0.10, 0.28, 0.012);
            serverLevel.sendParticles(ParticleTypes.ASH, point.x, point.y, point.z,
                    1 + Math.round(density * 4.0F), 0.38, 0.12, 0.38, 0.018);
        }
    }

    /**
     * A missing key reads as 0. The result is clamped to [0, capacity], so a stored value above a
     * lowered capacity reads as the capacity while the stored value stays unchanged until the next
     * write.
     */
    public static double getSoulAmount(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return Math.min(maxSoulCapacity(stack), Math.max(0.0, tag.getDouble(SOUL_AMOUNT)));
    }

    public static void setSoulAmount(ItemStack stack, double amount) {
        // The tag is a copy, so the new component must be set back on the stack for the change to
        // stick.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        amount = Math.min(maxSoulCapacity(stack), Math.max(0.0, amount));
        // Amounts at or below 1e-6 drop the key, so an empty banner carries no soul entry at all.
        if (amount <= 1.0E-6) {
            tag.remove(SOUL_AMOUNT);
        } else {
            tag.putDouble(SOUL_AMOUNT, amount);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static long maxSoulCapacity(ItemStack stack) {
        // Out-of-range tiers are clamped to the array bounds: negative tiers use 50 and tiers
        // above 7 use 500000.
        int tier = Math.max(0, Math.min(SOUL_CAPACITIES.length - 1, WeaponRestrictionSystem.tier(stack)));
        return SOUL_CAPACITIES[tier];
    }

    @Override
    public double storedSouls(ItemStack stack) {
        return getSoulAmount(stack);
    }

    @Override
    public void setStoredSouls(ItemStack stack, double amount) {
        setSoulAmount(stack, amount);
    }

    @Override
    public double soulCapacity(ItemStack stack) {
        return maxSoulCapacity(stack);
    }

    public static String formatSoulAmount(double amount) {
        // Rounds half-up to two decimals and drops trailing zeros. For example, 12.345 becomes
        // "12.35" and 500000.0 becomes "500000"; toPlainString keeps the stripped value out of
        // exponent notation.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag tooltipFlag) {
        // Shows the clamped soul count next to the tier capacity.
        tooltip.add(Component.translatable("tooltip.immortal_cultivation_mod.shihunfan.souls",
                formatSoulAmount(getSoulAmount(stack)), maxSoulCapacity(stack)));
    }

}
