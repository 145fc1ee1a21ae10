/*
 * Detects the Iris shader API through reflection, so the class works whether or not Iris is
 * installed. It tries two known package names once, then caches the instance and its methods. Each
 * query re-probes at most every 250 ms and otherwise returns cached flags. Any reflective failure
 * reports both flags false, and a shadow pass is only reported while a pack is active.
 */
package com.example.immortal_cultivation_mod.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public final class ShaderPackCompatibility {

    private static final String[] IRIS_API_CLASS_NAMES = {
            "net.irisshaders.iris.api.v0.IrisApi",
            "net.coderbot.iris.api.v0.IrisApi"
    };
    private static final long PROBE_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(250);

    private static boolean initialized;
    private static Object irisApi;
    private static Method isShaderPackInUse;
    private static Method isRenderingShadowPassMethod;
    /**
     * The sentinel means the API was never probed, so the first query probes at once.
     */
    private static long lastProbeNanos = Long.MIN_VALUE;
    private static boolean shaderPackActive;
    private static boolean shadowPass;

    private ShaderPackCompatibility() {
    }

    public static boolean isShaderPackActive() {
        refreshState();
        return shaderPackActive;
    }

    public static boolean isRenderingShadowPass() {
        refreshState();
        return shadowPass;
    }

    /**
     * The mod's own core shaders are used only while no shader pack is active.
     */
    public static boolean useCustomCoreShaders() {
        return !isShaderPackActive();
    }

    private static void refreshState() {
        initialize();

        // Without a resolved API, both flags are forced false on every call.
        if (irisApi == null || isShaderPackInUse == null) {
            shaderPackActive = false;
            shadowPass = false;
            return;
        }

        long now = System.nanoTime();

        // Within the 250 ms interval, the flags from the last probe are returned unchanged.
        if (lastProbeNanos != Long.MIN_VALUE
                && now - lastProbeNanos < PROBE_INTERVAL_NANOS) {
            return;
        }

        lastProbeNanos = now;

        try {
            shaderPackActive = Boolean.TRUE.equals(isShaderPackInUse.invoke(irisApi));
            shadowPass = shaderPackActive
                    && isRenderingShadowPassMethod != null
                    && Boolean.TRUE.equals(isRenderingShadowPassMethod.invoke(irisApi));
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            shaderPackActive = false;
            shadowPass = false;
        } catch (LinkageError ignored) {
            shaderPackActive = false;
            shadowPass = false;
        }
    }

    /**
     * initialized is set before any lookup, so a failed detection is never retried. Classes are
     * loaded without running their initializers. If the API lacks isRenderingShadowPass, the
     * method stays null and shadowPass remains false.
     */
    private static synchronized void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        ClassLoader classLoader = ShaderPackCompatibility.class.getClassLoader();

        for (String className : IRIS_API_CLASS_NAMES) {
            try {
                Class<?> apiClass = Class.forName(className, false, classLoader);
                Object candidate = apiClass.getMethod("getInstance")
                        .invoke(null);

                Method packMethod = apiClass.getMethod("isShaderPackInUse");

                Method shadowMethod;

                try {
                    shadowMethod = apiClass.getMethod("isRenderingShadowPass");
                } catch (NoSuchMethodException ignored) {
                    shadowMethod = null;
                }

                irisApi = candidate;
                isShaderPackInUse = packMethod;
                isRenderingShadowPassMethod = shadowMethod;

                return;
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException | LinkageError ignored) {
                // Try the next known Iris API package.
            }
        }
    }
}
