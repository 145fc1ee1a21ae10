// Stand-in for Minecraft's GameTestSequence: steps run one after another on the helper's ticks.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

public class GameTestSequence {
    private final GameTestHelper helper;
    private final Deque<BooleanSupplier> steps = new ArrayDeque<>();
    GameTestSequence(GameTestHelper helper) { this.helper = helper; helper.onEachTick(this::tick); }
    private void tick() { while (!steps.isEmpty() && steps.peek().getAsBoolean()) steps.poll(); }
    public GameTestSequence thenIdle(int ticks) { int[] left = {ticks}; steps.add(() -> left[0]-- <= 0); return this; }
    public GameTestSequence thenExecute(Runnable r) { steps.add(() -> { r.run(); return true; }); return this; }
    public GameTestSequence thenExecuteAfter(int ticks, Runnable r) { return thenIdle(ticks).thenExecute(r); }
    /**
     * Retries with no timeout, unlike Minecraft, where the test's timeout ends the wait.
     */
    public GameTestSequence thenWaitUntil(Runnable r) { steps.add(() -> { try { r.run(); return true; } catch (GameTestAssertException e) { return false; } }); return this; }
    public GameTestSequence thenWaitUntil(long ticks, Runnable r) { return thenIdle((int) ticks).thenWaitUntil(r); }
    public void thenSucceed() { steps.add(() -> { helper.succeed(); return true; }); }
    public void thenFail(java.util.function.Supplier<Exception> e) { steps.add(() -> { helper.fail(e.get().getMessage()); return true; }); }
}
