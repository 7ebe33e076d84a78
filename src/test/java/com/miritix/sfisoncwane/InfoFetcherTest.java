/*
 * Runs the three info fetchers and checks what each hands its listener: MetadataFetcher reads a
 * stub server's status page, AssetInfoFetcher reads a file descriptor, and TrackInfoFetcher reads
 * a URL's embedded tags. A fetcher answers later, not within execute, so Outcome records whichever
 * callback arrives and await() polls the main looper until one has. Each test starts
 * StubServerProcess first when it needs network pages.
 */
package com.miritix.sfisoncwane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoFetcherTest {

    /** Records what a fetcher delivers; await() idles the main looper until it has. */
    private static final class Outcome implements InfoTask.OnCompletionListener {
        /**
         * done is set by either callback; errorCode stays null after a completion and info stays
         * null after an error, so a test can tell which one came.
         */
        boolean done;
        Integer errorCode;
        StreamInfo info;

        @Override
        public void onCompletion(int errorCode, StreamInfo info) {
            this.info = info;
            done = true;
        }

        @Override
        public void onError(int errorCode, String errorText) {
            this.errorCode = errorCode;
            done = true;
        }

        Outcome await() throws InterruptedException {
            // Up to 500 rounds of 10 ms, about five seconds in all, each idling the main looper so
            // a result posted there reaches the listener.
            for (int i = 0; i < 500 && !done; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no outcome delivered", done);
            return this;
        }
    }

    @Test
    public void readsTheStatusLineOfTheStreamsServer() throws Exception {
        StubServerProcess.start();
        // A listener on /live first, so the server's counts are not all 0.
        try (InputStream live = new URL(StubServerProcess.BASE + "/live").openStream()) {
            assertTrue(live.read() >= 0);
            Outcome outcome = new Outcome();
            new MetadataFetcher(outcome).execute(StubServerProcess.BASE + "/live");
            StreamInfo info = outcome.await().info;

            assertNotNull(info);
            assertEquals(1, info.online);
            // The open stream on /live counts as a listener, so current and unique listeners are
            // at least 1 and the peak is at least the current count.
            assertTrue(info.currentListeners >= 1);
            assertTrue(info.uniqueListeners >= 1);
            assertTrue(info.peakListeners >= info.currentListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Stub Radio - Tone", info.getSongTitle());
        }
    }

    @Test
    public void aPageThatIsNoStatusLineIsErrorMinus3() throws Exception {
        StubServerProcess.start();
        Outcome outcome = new Outcome();
        // statusPage is overridden to point at an HTML page, so the fetcher reads text that is no
        // status line.
        new MetadataFetcher(outcome) {
            @Override
            URL statusPage(String streamUrl) throws IOException {
                return new URL(StubServerProcess.BASE + "/page.html");
            }
        }.execute(StubServerProcess.BASE + "/live");

        // -3 (like -1) is a code after which the screens record the URL as bad.
        assertEquals(Integer.valueOf(-3), outcome.await().errorCode);
        // Error codes go only to onError, so no info is recorded.
        assertNull(outcome.info);
    }

    @Test
    public void aFileWithNoEmbeddedMetadataGivesEmpty() throws Exception {
        // An empty temp file carries no tags to read.
        File file = File.createTempFile("plain", ".wav");
        file.deleteOnExit();
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        Outcome outcome = new Outcome();
        new AssetInfoFetcher(outcome).execute(new AssetFileDescriptor(descriptor, 0, file.length()));

        // assertSame requires the shared StreamInfo.empty() instance, not a new empty object.
        assertSame(StreamInfo.empty(), outcome.await().info);
    }

    @Test
    public void readsTheEmbeddedTitleAndBitrateInKbps() throws Exception {
        String url = StubServerProcess.BASE + "/audio/tagged.wav";
        DataSource source = DataSource.toDataSource(url);
        // The shadow retriever answers for this URL's data source from the metadata registered
        // here.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        Outcome outcome = new Outcome();
        new TrackInfoFetcher(outcome).execute(url);
        StreamInfo info = outcome.await().info;

        assertEquals("Tagged", info.getSongTitle());
        // The bitrate tag is in bits per second; 128000 / 1000 gives 128 kbps.
        assertEquals(128, info.bitrate);
    }
}
