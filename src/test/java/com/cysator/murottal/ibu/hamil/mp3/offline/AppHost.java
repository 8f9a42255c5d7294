/*
 * Drives a Robolectric app like a small process. The constructor registers the bindable services;
 * launch and deliver start work; run and runUntil keep calling step until the main looper, the
 * pending start intents, the IntentService workers and the AsyncTask pool are all quiet, or until
 * a condition holds. Each class has at most one live Service in the services map, shared by start
 * intents and binds. That instance is removed when it stops itself, or all are removed by stop.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to the test: each service intent that the app
 * starts goes to one real instance of its service class, binds reach that instance's binder, and
 * the main thread, the services' worker threads and AsyncTasks run until nothing is pending.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per class. The entry is removed when the service stops itself, so the next
     * start builds a new one.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The start id last passed to each instance, compared against the id given to
     * stopSelf(startId).
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Start intents that filterEquals one of these are dropped. A start intent that carries an
     * action or data differs from them and is still delivered.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Worker threads of destroyed IntentServices, kept until they exit so that step still reports
     * busy.
     */
    private final List<Thread> stoppingWorkers = new ArrayList<>();
    /**
     * One counter shared by all services, so start ids only grow over the host's life.
     */
    private int startId;

    /**
     * Binds to these classes reach the instance that the host runs.
     */
    @SafeVarargs
    AppHost(Class<? extends Service>... bindable) {
        // A new process: what an earlier test's app registered gets no more broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (Class<? extends Service> cls : bindable) {
            Intent intent = new Intent(app, cls);
            // The binder comes from onBind on the same instance that start intents reach, so that
            // instance is created here, before any start.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
            bindIntents.add(intent);
        }
    }

    /**
     * Launches the activity that the manifest names as the launcher.
     */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Drains the work that setup started, such as service starts, before returning.
        run();
        return controller;
    }

    /**
     * The running instance of the class, created on first use.
     */
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /**
     * The thread on which an IntentService handles its intents.
     */
    static Looper worker(Service service) {
        return service instanceof IntentService ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
    }

    void deliver(Intent intent) throws ClassNotFoundException {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return;
            }
        }
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        // Recorded before onStartCommand, so a stopSelf(startId) made during that call compares
        // against this start. Flags are always 0, and ids count up from 1.
        lastStartIds.put(service, ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    /**
     * Destroys the running services, as the end of the process would.
     */
    void stop() {
        // Services that stopped themselves were already destroyed and removed in step, so none is
        // destroyed twice here.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /**
     * Runs until nothing is pending.
     */
    void run() {
        runUntil(null);
    }

    /**
     * Runs until the condition holds, or with none until nothing is pending.
     */
    void runUntil(BooleanSupplier condition) {
        // A fixed 20-second wall-clock limit turns a hang into a failed assertion.
        long deadline = System.currentTimeMillis() + 20000;
        int quietSteps = 0;
        do {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app is still busy");
            }
            // Any busy step resets the count. With no condition, the loop ends after three quiet
            // steps in a row, with a 5 ms sleep after each quiet one.
            quietSteps = step() ? 0 : quietSteps + 1;
            if (quietSteps > 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        } while (condition != null ? !condition.getAsBoolean() : quietSteps < 3);
    }

    /**
     * @return whether anything ran or is still running
     */
    private boolean step() {
        // Busy is read before idle(), because idle() leaves the queue empty.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();

        // Delivers every start recorded so far, including starts made by the main-looper work that
        // just ran. Any start marks the step busy.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            try {
                deliver(intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }

        // Iterates over a copy because stopped services are removed from the map inside the loop.
        for (Service service : new ArrayList<>(services.values())) {
            Looper worker = worker(service);
            busy |= worker != null && !shadowOf(worker).isIdle();
            // stopSelf() stops at once; stopSelf(startId) only when no later start has come.
            ShadowService shadow = shadowOf(service);
            // Example: after starts 1 and 2, a stopSelf(1) is ignored and only stopSelf(2)
            // destroys the service.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(service))) {
                // Removing by class means the next start intent for it builds a new instance.
                services.remove(service.getClass());
                service.onDestroy();
                if (worker != null) {
                    stoppingWorkers.add(worker.getThread());
                }
                busy = true;
            }
        }
        // A destroyed IntentService's worker still finishes the intent in hand.
        stoppingWorkers.removeIf(thread -> !thread.isAlive());
        busy |= !stoppingWorkers.isEmpty();

        // Work counts as pending while any AsyncTask is active or waiting in the shared pool's
        // queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return busy || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }
}
