/*
 * Drives AudioCacheService directly, without binding, against the stub HTTP server started before
 * each test. The service hands its work to helper IntentServices. started() takes their requests
 * off the shadow application's queue, and run() executes each one on the test thread and then
 * delivers the resulting local broadcasts. The recorder keeps every cache broadcast so a test can
 * check the last one of each kind. Services are built only through newService, so tearDown can
 * destroy all of them.
 */
package com.miritix.sfisoncwane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService with its downloader, loader, saver and updater, downloading from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PFX = "com.miritix.sfisoncwane.";
    private static final String EXTRA = PFX + "extra.";
    /**
     * The stub serves this path as a WAV file, and TRACK_BYTES is its expected length.
     */
    private static final String TRACK = StubServerProcess.BASE + "/audio/cached.wav";
    /** The stub's 2 s tone: a 44-byte header and 8000 one-byte samples a second. */
    private static final long TRACK_BYTES = 44 + 2 * 8000;

    private Application app;
    private AudioCacheService cache;
    /**
     * Every cache broadcast received, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** The services each test made: LocalBroadcastManager outlives the test, so their receivers must go. */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServerProcess.start();
        app = RuntimeEnvironment.getApplication();
        // Set before the first service is created, as AppHost does.
        NetworkChecker.setContext(app);
        cache = newService();
        IntentFilter filter = new IntentFilter();
        // Only the cache's own actions, each formed from the AudioCache.broadcast. prefix and a
        // name.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PFX + "AudioCache.broadcast." + name);
        }
        // A filter matches only if it lists every category the intent carries, so this admits
        // broadcasts that add CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
    }

    private AudioCacheService newService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        // Returns the service just added. Earlier ones stay in the list for teardown.
        return services.get(services.size() - 1).get();
    }

    /** The last cache broadcast of that name, or null. */
    private Intent received(String name) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            // The whole list is scanned, so a later broadcast replaces an earlier one of the same
            // name.
            if (intent.getAction().equals(PFX + "AudioCache.broadcast." + name)) {
                last = intent;
            }
        }
        return last;
    }

    /** The next start request for that service, skipping the others. */
    private Intent started(Class<? extends Service> type) {
        // Requests for other services are consumed and lost, so a test that needs two kinds must
        // take them in the order they were started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** Runs an IntentService's work for the request, as its worker thread would, then delivers the broadcasts. */
    private static <T extends Service> T run(Class<T> type, Intent request) throws Exception {
        // A new instance each call, as the system makes for each IntentService start.
        // onHandleIntent is protected, hence the reflection.
        T service = Robolectric.buildService(type, request).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, request);
        // Idling the main looper delivers the local broadcasts posted during the work.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round so
        // posted results arrive. The final assert fails the test if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void download(String uri) throws Exception {
        // True means the request was accepted. The FileDownloader request it queued is then run
        // synchronously.
        assertTrue(cache.downloadFile(uri));
        run(FileDownloader.class, started(FileDownloader.class));
    }

    @Test
    public void downloadsATrackThenPlaysItAndDoesNotDownloadItAgain() throws Exception {
        // The intent the service should start once the download completes, wrapped in a
        // PendingIntent below.
        Intent play = new Intent(PFX + "audio.action.PLAY").setClassName(app, PFX + "AudioService");
        // Sent as a command, with startId 1, rather than through downloadFile, so the AUTOPLAY
        // extras can be passed.
        cache.onStartCommand(new Intent(PFX + "AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", TRACK)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The service must be in the foreground while the download is pending.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        run(FileDownloader.class, started(FileDownloader.class));

        String path = cache.getFilePath(TRACK);
        assertEquals(TRACK_BYTES, new File(path).length());
        // Downloads go to the partial path first, and a finished one leaves no partial file
        // behind.
        assertFalse(new File(cache.getPartialPath(TRACK)).exists());
        CacheItem item = cache.getItem(TRACK);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertTrue(cache.isDownloaded(TRACK));
        assertEquals(path, received("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Autoplay fires the PLAY intent once the file is in.
        assertEquals(PFX + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());

        // Cached already: nothing is downloaded, and no download notification is left up.
        assertTrue(cache.downloadFile(TRACK));
        // No downloader runs, so idling the looper alone delivers ALREADY_IN_CACHE.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Nothing was started, not even a downloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlPageOrAFailingServerIsAnError() throws Exception {
        String page = StubServerProcess.BASE + "/page.html";
        // The stub serves this page as text/html, which the downloader rejects, and the error
        // message names the type.
        download(page);
        assertEquals(CacheItem.DownloadState.ERROR, cache.getItem(page).state);
        assertTrue(received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        String missing = StubServerProcess.BASE + "/audio/missing.mp3";
        // The stub answers this path with 404.
        download(missing);
        assertEquals(CacheItem.DownloadState.ERROR, cache.getItem(missing).state);
        assertTrue(received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // A failed download leaves neither the final nor the partial file.
        assertFalse(new File(cache.getFilePath(missing)).exists());
        assertFalse(new File(cache.getPartialPath(missing)).exists());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // A long track requested with slow=1, so the download is still running when the cancel
        // arrives.
        String slow = StubServerProcess.BASE + "/audio/slow.wav?slow=1&seconds=10";
        assertTrue(cache.downloadFile(slow));
        Intent request = started(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // onHandleIntent runs on its own thread here, because it blocks until the cancel stops it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until bytes reach the partial file, so the cancel hits a download that is in
        // progress.
        await(() -> new File(cache.getPartialPath(slow)).length() > 0);

        cache.cancelDownload(slow);
        // The cancel reaches the downloader as a second start request. It is handed to the same
        // instance through onStartCommand while the worker thread is still busy, as the system
        // would do.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // A bounded wait. The next await is what checks the outcome.
        worker.join(5000);
        await(() -> cache.getItem(slow).state == CacheItem.DownloadState.CANCELLED);
        assertFalse(new File(cache.getPartialPath(slow)).exists());
        assertFalse(new File(cache.getFilePath(slow)).exists());
        // Cancelling also takes the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        download(TRACK);
        String path = cache.getFilePath(TRACK);
        // Deleting a cached file needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // True means the delete was accepted. DELETED arrives later, so the test waits for it.
        assertTrue(cache.deleteFile(TRACK));
        await(() -> received("DELETED") != null);

        assertFalse(new File(path).exists());
        // A deleted entry stays in the map, back in READY with downloaded false.
        assertEquals(CacheItem.DownloadState.READY, cache.getItem(TRACK).state);
        assertFalse(cache.getItem(TRACK).downloaded);
    }

    @Test
    public void savesTheSelectedCacheAndLoadsItInANewService() throws Exception {
        // saved.dat does not exist yet, so the loader this selection starts reports ERROR.
        cache.selectFile("saved.dat");
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        assertNotNull("a missing file is an error", received("ERROR"));
        download(TRACK);
        // SAVE_CACHE, sent as a command with startId 2, starts AudioCacheSaver.
        cache.onStartCommand(new Intent(PFX + "AudioCache.action.SAVE_CACHE"), 0, 2);
        // Started with startForegroundService, it must go to the foreground.
        assertNotNull(shadowOf(run(AudioCacheSaver.class, started(AudioCacheSaver.class))).getLastForegroundNotification());
        assertEquals("saved.dat", received("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new service, with the map no longer held in memory, reads it from the file.
        AudioCacheService.putCache("saved.dat", null);
        cache = newService();
        cache.selectFile("saved.dat");
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        assertEquals("saved.dat", received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = cache.getItem(TRACK);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The downloaded file is still at the path the new service computes.
        assertEquals(TRACK_BYTES, new File(cache.getFilePath(TRACK)).length());
    }

    @Test
    public void mergesAScreensOldCacheFileAndDeletesIt() throws Exception {
        String oldTrack = StubServerProcess.BASE + "/audio/old.wav";
        // A map in the service's file format, written under the old file name, with one track
        // marked downloaded.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setItemState(oldTrack, CacheItem.DownloadState.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("Audio542671_cache.dat", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        cache.selectFile("audio_cache.dat");
        // Queued under the current file before the merge, so the test can check that the merge
        // keeps existing entries.
        assertTrue(cache.downloadFile(TRACK));
        // Drops the queued downloader request, so the next started service is the merge's loader.
        shadowOf(app).clearStartedServices();

        // The merge is read by AudioCacheLoader, which reports LOADED under the old file's name
        // and deletes that file.
        cache.mergeAndDelete("Audio542671_cache.dat");
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        await(() -> !app.getFileStreamPath("Audio542671_cache.dat").exists());
        assertEquals("Audio542671_cache.dat", received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getItem(oldTrack).state);
        // The existing entry keeps its QUEUED state, and the merged track arrives as DOWNLOADED.
        assertEquals(CacheItem.DownloadState.QUEUED, cache.getItem(TRACK).state);

        // The file is now recorded as missing: a second merge does not look for it.
        cache.mergeAndDelete("Audio542671_cache.dat");
        // No loader is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsSavedIntoThatFile() throws Exception {
        cache.selectFile("first.dat");
        // The download is requested while first.dat is selected.
        assertTrue(cache.downloadFile(TRACK));
        Intent request = started(FileDownloader.class);
        // The selection switches before the downloader runs.
        cache.selectFile("second.dat");
        run(FileDownloader.class, request);
        // The entry does not appear in second.dat's map.
        assertFalse(cache.hasEntry(TRACK));

        // The finished download for first.dat is written by AudioCacheUpdater, which must run in
        // the foreground.
        assertNotNull(shadowOf(run(AudioCacheUpdater.class, started(AudioCacheUpdater.class))).getLastForegroundNotification());
        assertEquals(TRACK, received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Read straight from the file, bypassing the service, to show the entry was saved there.
        AudioCacheMap first = AudioCacheMap.read(app.openFileInput("first.dat"));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, first.getItem(TRACK).state);
        assertTrue(first.getItem(TRACK).downloaded);
    }

    @Test
    public void aDownloadStartedBeforeACacheFileIsChosenEndsInThatFile() throws Exception {
        // As when a screen sends DOWNLOAD before it is bound; binding then selects its file.
        assertTrue(cache.downloadFile(TRACK));
        Intent request = started(FileDownloader.class);
        cache.selectFile("chosen.dat");
        // chosen.dat was selected before the download finished, so its map is the one that
        // receives the entry.
        run(FileDownloader.class, request);
        assertTrue(cache.getItem(TRACK).downloaded);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
