/*
 * Runs a static initContext(Context) method on each named class, spreading the names over a fixed
 * pool of threads that share one index. Each thread loops, claiming the next name under the
 * instance's lock, until the list is used up. startAndAwait either returns at once for background
 * runs or joins every thread.
 */
package app.startup;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import app.core3.AppConstants;

public class ComponentInitializer {
    private final boolean background;

    /**
     * Copied into an array so threads can claim names by index.
     */
    private final String[] classNames;

    private final Thread[] threads;

    /**
     * The next name to hand out; it is read and advanced only inside the synchronized block.
     */
    private int nextIndex = 0;

    private ComponentInitializer(Context context, Collection<String> classNames, boolean background, int threadCount) {
        this.background = background;
        this.classNames = new String[classNames.size()];
        classNames.toArray(this.classNames);
        // With a thread count of 0, no thread exists and no class is initialized, whatever the
        // list holds.
        this.threads = new Thread[threadCount];

        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> initializeClasses(context));
        }
    }

    private void startAndAwait() {
        for (Thread thread : threads) {
            thread.start();
        }

        // Foreground callers block until every thread has drained the list; an interrupted join is
        // logged, and the remaining threads are still joined.
        if (!background) {
            for (Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Log.e(AppConstants.logTag, "Initialization thread interrupted.", e);
                }
            }
        }
    }

    private void initializeClasses(Context context) {
        while (true) {
            String selected;

            synchronized (ComponentInitializer.this) {
                // Claiming and advancing happen together, so each name goes to exactly one thread;
                // names are claimed in collection order but may finish in any order.
                if (this.nextIndex >= this.classNames.length) return;

                selected = this.classNames[nextIndex];

                this.nextIndex++;
            }

            System.currentTimeMillis();

            try {
                Class<?> clazz = Class.forName(selected);
                try {
                    // Only a public initContext(Context) is found; a class without one is skipped
                    // silently.
                    Method initContextMethod = clazz.getMethod("initContext", Context.class);
                    // The null receiver calls it as a static method.
                    initContextMethod.invoke(null, context);
                } catch (NoSuchMethodException ignored) {
                    // Do nothing.
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    // A failure inside one class is logged, and the thread moves on to the next
                    // name.
                    Log.e(AppConstants.logTag, "Unable to initialize: " + selected);
                }
            } catch (ClassNotFoundException e) {
                Log.e(AppConstants.logTag, "Initializer not found: " + selected);
            }
        }
    }

    public static void initialize(final Context context, final Collection<String> classNames, boolean background) {
        // Uses four threads.
        initializeAll(context, classNames, background, 4);
    }

    public static void initializeAll(final Context context, final Collection<String> classNames, boolean background, int numThreads) {
        System.currentTimeMillis();
        ComponentInitializer initializer = new ComponentInitializer(context, classNames, background, numThreads);
        initializer.startAndAwait();
    }
}
