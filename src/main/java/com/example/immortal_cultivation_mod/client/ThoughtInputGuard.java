/*
 * Lets the player spend thoughts to override input that was cancelled, unbound or weakened, but
 * only while active() holds: a live, non-spectator player in a connected world with no screen
 * open, a focused window and a grabbed mouse. Each hook compares what the physical keys and mouse
 * buttons report with what survived, and then calls resist. resist sends at most one Attempt
 * packet every 20 ticks, lowers a predicted balance at once and reports whether any thought
 * remains. Balance replies only count when their sequence matches the pending one. The client tick
 * resets all state on a level change, puts back cleared bindings and updates per-key press state.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.mixin.ThoughtToggleKeyAccessor;
import com.example.immortal_cultivation_mod.network.ThoughtControlPayloads;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ToggleKeyMapping;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class ThoughtInputGuard {
  /**
   * Snapshot of the eight Input fields that the movement checks read and write.
   */
  public record Movement(
      float left, float forward, boolean up, boolean down, boolean leftKey, boolean rightKey, boolean jump, boolean shift) {
    public static Movement capture(Input input) {
      return new Movement(input.leftImpulse, input.forwardImpulse, input.up, input.down, input.left, input.right, input.jumping, input.shiftKeyDown);
    }

    /**
     * True when a nonzero impulse fell below half its size or flipped sign, or when jump or shift
     * was released. For example, forward 1.0 becoming 0.3 or -1.0 counts, but 0.6 does not; the
     * four direction flags are not checked.
     */
    public boolean restricted(Input input) {
      return left != 0 && (Math.abs(input.leftImpulse) < Math.abs(left) * 0.5d || input.leftImpulse * left < 0)
          || forward != 0 && (Math.abs(input.forwardImpulse) < Math.abs(forward) * 0.5d || input.forwardImpulse * forward < 0)
          || jump && !input.jumping || shift && !input.shiftKeyDown;
    }

    /**
     * Writes back all eight fields, including the direction flags that restricted ignores.
     */
    public void restore(Input input) {
      input.leftImpulse = left;
      input.forwardImpulse = forward;
      input.up = up;
      input.down = down;
      input.left = leftKey;
      input.right = rightKey;
      input.jumping = jump;
      input.shiftKeyDown = shift;
    }
  }

  /**
   * Level seen on the previous tick; when it differs, tick resets all guard state.
   */
  private static ClientLevel world;
  /**
   * lastAttempt starts 1000 ticks back so the first resist always sends; pendingSequence and
   * predicted use -1 for "none".
   */
  private static int lastAttempt = -1000, sequence, pendingSequence = -1, predicted = -1;
  /**
   * restoringBindings makes guardUnbind return at once while restoreBindings is still iterating
   * UNBOUND, so UNBOUND is not modified during forEach.
   */
  private static boolean wasActive, restoringBindings;
  /**
   * Holds each key's binding from before it was cleared, so restoreBindings can put it back.
   */
  private static final Map<KeyMapping, InputConstants.Key> UNBOUND = new IdentityHashMap<>();
  private static final Map<KeyMapping, Press> PRESSES = new IdentityHashMap<>();
  /**
   * Events passed to handled(); finishInteraction skips them, and the set is emptied every tick.
   */
  private static final Set<InputEvent.InteractionKeyMappingTriggered> HANDLED = Collections.newSetFromMap(new IdentityHashMap<>());
  static Predicate<InputConstants.Key> physicalInput = ThoughtInputGuard::readPhysical;

  /**
   * down records whether the key was physically held at the last check; consumed records whether
   * this press has already been used or was held as the guard became active.
   */
  private static final class Press {
    boolean down, consumed;
  }

  private ThoughtInputGuard() {
  }

  public static boolean active() {
    var minecraft = Minecraft.getInstance();
    return minecraft.player != null && minecraft.level != null && minecraft.getConnection() != null && minecraft.player.isAlive()
        && !minecraft.player.isSpectator() && minecraft.screen == null && minecraft.isWindowActive() && minecraft.mouseHandler.isMouseGrabbed();
  }

  /**
   * A negative code means no key is bound, so it reads as not held; keys that are neither mouse
   * buttons nor KEYSYM also read false.
   */
  private static boolean readPhysical(InputConstants.Key key) {
    var window = Minecraft.getInstance().getWindow().getWindow();
    if (key.getValue() < 0) return false;
    return key.getType() == InputConstants.Type.MOUSE
        ? GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS
        : key.getType() == InputConstants.Type.KEYSYM && InputConstants.isKeyDown(window, key.getValue());
  }

  /**
   * The lower of the synced count and the local prediction, e.g. synced 3 and predicted 2 gives 2.
   */
  public static int availableThoughts() {
    int actual = ClientData.cultivationData.thoughts();
    return predicted < 0 ? actual : Math.min(actual, predicted);
  }

  public static boolean resist() {
    if (!active() || availableThoughts() <= 0) return false;
    var player = Minecraft.getInstance().player;
    // At most one attempt per second; the server answers with the confirmed balance.
    if (player.tickCount < lastAttempt || player.tickCount - lastAttempt >= 20) {
      lastAttempt = player.tickCount;
      predicted = Math.max(0, availableThoughts() - 1);
      pendingSequence = ++sequence;
      PacketDistributor.sendToServer(new ThoughtControlPayloads.Attempt(sequence));
    }
    return availableThoughts() > 0;
  }

  /**
   * Stale or unrequested replies are ignored; the prediction never rises above the synced count
   * and is dropped once they match.
   */
  public static void accept(ThoughtControlPayloads.Balance packet) {
    if (packet.sequence() != pendingSequence) return;
    predicted = Math.min(ClientData.cultivationData.thoughts(), Math.max(0, packet.thoughts()));
    pendingSequence = -1;
    if (predicted == ClientData.cultivationData.thoughts()) predicted = -1;
  }

  /**
   * A full sync with no attempt in flight supersedes the prediction.
   */
  public static void onThoughtSync() {
    if (pendingSequence < 0) predicted = -1;
  }

  /**
   * Only bound, non-toggle keys that are physically held with their modifier active can be kept
   * down, each keep costing a resist.
   */
  public static boolean keepKeyDown(KeyMapping key) {
    return active() && !toggleEnabled(key) && !key.isUnbound()
        && key.getKeyModifier().isActive(key.getKeyConflictContext()) && physicalInput.test(key.getKey()) && resist();
  }

  /**
   * A negative replacement means the key is being unbound. If resist succeeds, returning true
   * blocks the unbind; otherwise the first original binding is recorded for later restoration.
   */
  public static boolean guardUnbind(KeyMapping key, InputConstants.Key replacement) {
    if (restoringBindings) return false;
    if (!active() || replacement.getValue() >= 0) {
      UNBOUND.remove(key);
      return false;
    }
    if (key.isUnbound()) return false;
    if (resist()) return true;
    UNBOUND.putIfAbsent(key, key.getKey());
    return false;
  }

  /**
   * Uses PRESSES so that one physical press spends at most once. The first unconsumed call on a
   * held key may spend; later calls in the same hold return false. A release resets the state.
   */
  public static boolean finishClick(KeyMapping key, boolean consumed) {
    if (!active()) return consumed;
    if (key.isUnbound() || !key.getKeyConflictContext().isActive() || !key.getKeyModifier().isActive(key.getKeyConflictContext())) {
      return consumed;
    }
    var state = PRESSES.computeIfAbsent(key, ignored -> new Press());
    boolean down = physicalInput.test(key.getKey());
    if (!down) {
      state.down = false;
      state.consumed = false;
      return consumed;
    }
    if (!state.down) {
      state.down = true;
      state.consumed = false;
    }
    // A click that already went through still marks the press used, so it is not paid for again.
    if (consumed) {
      state.consumed = true;
      return true;
    }
    if (state.consumed || toggleEnabled(key) || !resist()) return false;
    state.consumed = true;
    return true;
  }

  /**
   * Nothing is restored while meditating, riding or using the helm, or if no snapshot was taken.
   */
  public static void restoreMovement(Movement before, Input after) {
    var minecraft = Minecraft.getInstance();
    if (before == null || !active() || ClientData.cultivationData.isMeditating() || minecraft.player.isPassenger()
        || LingzhouClientEvents.isUsingHelm()) {
      return;
    }
    if (before.restricted(after) && resist()) before.restore(after);
  }

  /**
   * Rebuilds the movement that the held keys would give. For example, up and left held with slow
   * and factor 0.3 gives left 0.3 and forward 0.3.
   */
  public static Movement keyboardMovement(boolean slow, float factor) {
    if (!active()) return null;
    var options = Minecraft.getInstance().options;
    boolean up = held(options.keyUp), down = held(options.keyDown), left = held(options.keyLeft), right = held(options.keyRight);
    float impulse = slow ? factor : 1.0f;
    return new Movement(((left ? 1 : 0) - (right ? 1 : 0)) * impulse, ((up ? 1 : 0) - (down ? 1 : 0)) * impulse,
        up, down, left, right, held(options.keyJump), held(options.keyShift));
  }

  private static boolean held(KeyMapping key) {
    // A toggle key's physical state does not show whether it is toggled on, so its logical state
    // is used.
    if (toggleEnabled(key)) return key.isDown();
    return !key.isUnbound() && physicalInput.test(key.getKey()) && key.getKeyModifier().isActive(key.getKeyConflictContext());
  }

  private static boolean toggleEnabled(KeyMapping key) {
    // Reads the toggle's needs-toggle supplier through the accessor interface.
    return key instanceof ToggleKeyMapping && ((ThoughtToggleKeyAccessor) key).immortalCultivation$needsToggle().getAsBoolean();
  }

  private static void restoreBindings() {
    if (UNBOUND.isEmpty()) return;
    restoringBindings = true;
    try {
      UNBOUND.forEach((key, original) -> {
        // Only keys still unbound are restored, so a binding the player chose meanwhile is kept;
        // resetMapping then rebuilds the key lookup.
        if (key.isUnbound()) key.setKey(original);
      });
      UNBOUND.clear();
      KeyMapping.resetMapping();
    } finally {
      restoringBindings = false;
    }
  }

  public static void handled(InputEvent.InteractionKeyMappingTriggered event) {
    HANDLED.add(event);
  }

  public static void finishInteraction(InputEvent.InteractionKeyMappingTriggered event) {
    if (HANDLED.remove(event)) return;
    // A cancelled interaction is revived, with a hand swing, if a thought can be spent.
    if (event.isCanceled() && resist()) {
      event.setCanceled(false);
      event.setSwingHand(true);
    }
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Pre event) {
    var minecraft = Minecraft.getInstance();
    // On joining, leaving or switching levels, bindings are restored first, and then presses,
    // pending attempts and the prediction are discarded.
    if (world != minecraft.level) {
      restoreBindings();
      world = minecraft.level;
      PRESSES.clear();
      HANDLED.clear();
      lastAttempt = -1000;
      predicted = -1;
      pendingSequence = -1;
      wasActive = false;
    }
    // Cleared bindings come back as soon as thoughts are available again.
    if (availableThoughts() > 0) restoreBindings();
    boolean enabled = active();
    for (var key : minecraft.options.keyMappings) {
      var state = PRESSES.computeIfAbsent(key, ignored -> new Press());
      boolean down = enabled && physicalInput.test(key.getKey());
      // On a new press or a release, consumed becomes true if the guard was inactive last tick, so
      // keys pressed as control resumes are not charged; a continuously held key keeps its flag.
      if (!down || !state.down) state.consumed = !wasActive;
      state.down = down;
    }
    wasActive = enabled;
    HANDLED.clear();
  }
}
