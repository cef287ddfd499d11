package com.mivorio.dev898491.app1027826;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric, which does not run services by itself: hands
 * started-service intents to the services, connects bindings, idles the main looper and gives
 * MediaPlayer the media info of each data source. It holds no app logic.
 */
public final class Host {
    /**
     * One controller per service class, so repeated starts reach the same instance, as on a
     * device. start clears it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Host() {
    }

    /** Prepares the host: media info for every data source, and bindings for the given services. */
    @SafeVarargs
    public static void start(Class<? extends Service>... bindable) {
        services.clear();
        // Every source gets a 3000 ms duration and no preparation delay, so prepare completes on
        // the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        for (Class<? extends Service> type : bindable) {
            bind(type);
        }
    }

    /** Lets bindService(new Intent(context, type)), and such an intent with one of the actions, connect to the running service's binder. */
    public static IBinder bind(Class<? extends Service> type, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        Service service = service(type, intent);
        // onBind is called once here. Every later bind to these intents gets this same binder.
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), new ComponentName(app, type), binder);
        }
        return binder;
    }

    /** The running instance of a service, created the way Android creates it when it is not running. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type, Intent intent) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // Only onCreate runs here. Start intents reach the service through run.
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Hands every started-service intent to its service until none is left, then idles. */
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Start ids count from 1 again on every call to run.
        int startId = 1;
        // Capped at 100 intents, so services that keep starting each other cannot hang the test.
        // Intents still queued after the cap are left undelivered without an error.
        for (int round = 0; round < 100; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                // Start intents must name their component explicitly, or getComponent() is null.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(type, intent);
                service.onStartCommand(intent, 0, startId++);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper and the intent services' worker loopers until all are idle. */
    public static void idle() {
        // Five passes, because work drained on one looper can post to another.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // The worker looper field is read by reflection. It is null until the service
                    // has been created.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    if (looper != null) {
                        shadowOf(looper).idle();
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles every 20 ms until done holds (10 s at most), as when an answer comes from another thread. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 × 20 ms = 10 s. It returns quietly if done never holds, so callers must still
        // assert.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
