/*
 * A test harness that stands in for the system around the app. It creates one instance each of
 * AudioCacheService and AudioService and registers their binders with the shadow application, so
 * bindService calls from screens connect to them. settle then drains Robolectric's queue of
 * started services by calling them directly. A test builds it, launches screens, calls settle
 * after each step, and ends with close. ran lets the test check which actions went through, and in
 * what order.
 */
package com.miritix.sfisoncwane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the system's part for the app under Robolectric: binds the screens to the real
 * AudioService and AudioCacheService, and runs each service the app starts (an IntentService on
 * its intent, the two long-running services through onStartCommand).
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioCacheService> cache;
    private final ServiceController<AudioService> audio;
    final AudioCacheService cacheService;
    final AudioService audioService;
    /** The actions of the services run, in order. */
    final List<String> ran = new ArrayList<>();
    /**
     * Shared by both long-running services, so every onStartCommand call gets a new, increasing
     * id.
     */
    private int startId;

    AppHost() {
        // Set before the services are created, so they find the context already in place.
        NetworkChecker.setContext(app);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cache.get();
        bind(new Intent(app, AudioCacheService.class), cacheService);
        audio = Robolectric.buildService(AudioService.class).create();
        audioService = audio.get();
        // Also registered by component name alone, so binds whose intents match no registration
        // below still reach AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // Intent-specific registrations match the whole intent, so each action AudioService is
        // bound with needs its own entry.
        for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
            bind(new Intent("com.miritix.sfisoncwane." + action, null, app, AudioService.class), audioService);
        }
    }

    /** Opens a screen as its launcher entry does, before anything it starts has run. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return launch(screen, new Intent());
    }

    /** Opens a screen as its launcher entry does, with the given extras (AutoPlayTrack, say). */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras);
        // setup() takes the screen through create, start and resume, so it is showing before this
        // returns.
        return Robolectric.buildActivity(screen, launch).setup();
    }

    /** Lets MediaPlayer play any track: assets, remote files, the live stream, cached files. */
    void registerTracks(int durationMs) {
        // Every data source gets the same duration and no preparation delay, so each prepare
        // succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Ends both services, as the system does when the app goes. */
    void close() {
        audio.destroy();
        cache.destroy();
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    /** Runs the main looper, the started services and background tasks until all is quiet. */
    void settle() throws Exception {
        // A pass with no started service counts as quiet. Eight quiet passes in a row, about 200
        // ms of sleep, end the loop. Any started service resets the count, since it may start more
        // work.
        for (int quiet = 0; quiet < 8; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                run(started);
                quiet = 0;
            } else {
                // The pause gives background threads time to post their results to the main
                // looper.
                Thread.sleep(25);
                quiet++;
            }
        }
    }

    private void run(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // Recorded before the bind check, so binds also show up in ran, as null actions.
        ran.add(intent.getAction());
        if (intent.getAction() == null && intent.getExtras() == null) {
            // Robolectric also records a bind as a start; the system starts nothing for a bind.
            return;
        } else if (cls == AudioService.class) {
            // Called on the one shared instance, not a fresh one, so state carries over from one
            // start to the next.
            audioService.onStartCommand(intent, 0, ++startId);
        } else if (cls == AudioCacheService.class) {
            cacheService.onStartCommand(intent, 0, ++startId);
        } else {
            // Any other service is treated as an IntentService. A fresh one is created for the
            // intent, its onHandleIntent runs on this thread through reflection, and then it is
            // destroyed. getDeclaredMethod requires cls itself to declare onHandleIntent, not just
            // a superclass.
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create();
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
        }
    }
}
