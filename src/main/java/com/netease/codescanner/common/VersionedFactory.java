package com.netease.codescanner.common;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Class to instantiate API specific interface implementations. The actual instance returned will
 * depend on the platform running the code and the API levels with which the implementations were
 * registered. The class picks the implementation whose API level is the largest of those that are
 * less than or equal to the build version, falling back to the default implementation.
 *
 * @param <T> the interface
 */
public abstract class VersionedFactory<T> {

    /**
     * Reverse order makes iteration run from the highest API level down, so the first eligible key
     * is the newest usable implementation.
     */
    private final SortedMap<Integer, Class<? extends T>> implsByApiLevel;

    /**
     * @param baseClass    interface implemented by registered classes
     * @param defaultClass implementation to fall back to, in the event that no registered
     *                     implementations correspond to the current build/API level
     */
    protected VersionedFactory(Class<T> baseClass, Class<? extends T> defaultClass) {
        super();
        // Only interfaces are accepted, even abstract classes are rejected.
        if (!baseClass.isInterface()) {
            throw new IllegalArgumentException();
        }

        implsByApiLevel = new TreeMap<>(Collections.reverseOrder());

        // All API levels fall back to default implementation unless specified otherwise:
        implsByApiLevel.put(1, defaultClass);
    }

    /**
     * @return an instance of the interface corresponding to the implementation with the highest API
     * level that is less than or equal to the current build version.
     * @throws RuntimeException if no implementation can be found or instantiated
     */
    public final T create() {
        // The highest registered level not above SDK_INT wins, e.g. with {11, 1} registered, SDK
        // 10 gets the level 1 default.
        for (Integer apiLevel : implsByApiLevel.keySet()) {
            if (Build.VERSION.SDK_INT >= apiLevel) {
                // Needs a public no-argument constructor. On failure the error is logged and the
                // loop tries the next lower level, so the default is the last resort.
                try {
                    return implsByApiLevel.get(apiLevel).getConstructor().newInstance();
                } catch (IllegalArgumentException e) {
                    Logging.logException(e);
                } catch (InstantiationException e) {
                    Logging.logException(e);
                } catch (IllegalAccessException e) {
                    Logging.logException(e);
                } catch (InvocationTargetException e) {
                    Logging.logException(e);
                } catch (NoSuchMethodException e) {
                    Logging.logException(e);
                }
            }
        }
        // Level 1 is always registered and SDK_INT is at least 1, so this is reached only when
        // every eligible class failed to instantiate.
        throw new RuntimeException(
                "SDK Version code is even smaller than 1");
    }

    /**
     * Registers the given implementation as the appropriate one for the given build version
     *
     * @param apiLevel API level (<em>not</em> build version, e.g. {@link Build.VERSION_CODES#JELLY_BEAN},
     *                 not {@link Build.VERSION#RELEASE})
     * @param klass    implementation class
     */
    protected final void register(int apiLevel, Class<? extends T> klass) {
        // Registering a level again replaces the earlier class; registering level 1 replaces the
        // default.
        implsByApiLevel.put(apiLevel, klass);
    }

}
