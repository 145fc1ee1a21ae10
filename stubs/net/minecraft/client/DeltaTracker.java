// Stand-in for Minecraft's DeltaTracker: only what this project calls, with plain behaviour.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0.0F);
    DeltaTracker ONE = new DefaultValue(1.0F);
    float getGameTimeDeltaTicks();
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    float getRealtimeDeltaTicks();

    class DefaultValue implements DeltaTracker {
        private final float value;
        DefaultValue(float value) { this.value = value; }
        @Override public float getGameTimeDeltaTicks() { return value; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return value; }
        @Override public float getRealtimeDeltaTicks() { return value; }
    }

    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;
        private float realtimeDeltaTicks;
        private boolean paused;
        private float pausedPartialTick;
        /**
         * Both arguments are ignored; ticks come only from set, whereas Minecraft's timer derives
         * them from elapsed time at that rate.
         */
        public Timer(float ticksPerSecond, long time) {}
        public void set(float deltaTicks, float partialTick) { this.deltaTicks = deltaTicks; this.partialTick = partialTick; this.realtimeDeltaTicks = deltaTicks; }
        public void pause() { paused = true; pausedPartialTick = partialTick; }
        public void unPause() { paused = false; }
        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return !runsNormally && paused ? pausedPartialTick : partialTick; }
        @Override public float getRealtimeDeltaTicks() { return realtimeDeltaTicks; }
    }
}
