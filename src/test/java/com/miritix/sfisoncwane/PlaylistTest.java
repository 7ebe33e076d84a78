/*
 * Checks Playlist's movement, shuffle order, expandability and playlist-file parsing without any
 * screen running. Each movement test builds its list through the playlist helper, which feeds a
 * PlaylistExpander with the chosen number of asset tracks and the chosen modes, so every case
 * starts at index 0 with sequentially named tracks. The remaining tests call the static
 * isExpandable on the three screens' resource arrays, and parsePlaylist on .pls and .m3u text held
 * in memory.
 */
package com.miritix.sfisoncwane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on: moving through a list, expandability, .pls and .m3u. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same files array is passed as the first three arguments of expandTracks, so for 3 tracks
     * each holds t0.wav, t1.wav and t2.wav, all typed asset; the expander's two constructor
     * strings are fixed, so lists built here differ only in size and modes.
     */
    private static Playlist playlist(int tracks, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "folder");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.expandTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With repeat off, previous at index 0 and next at the last index both return false and
        // leave the index where it was, whatever the advance reason.
        Playlist off = playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, off.getCurrentIndex());
        assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, off.getCurrentIndex());

        // ONE_TRACK holds the index only when the track ended on its own; a manual next still
        // moves from 0 to 1.
        Playlist one = playlist(2, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 1, the last of two, and next from 1
        // comes back to 0.
        Playlist all = playlist(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(all.previous());
        assertEquals(1, all.getCurrentIndex());
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist list = playlist(20, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Index 7 is set before shuffling and must come first; the loop then collects indices
        // until next returns false, and 20 distinct values in 20 steps show that each track played
        // exactly once.
        list.setCurrentIndex(7);
        list.shuffle();
        List<Integer> played = new ArrayList<>();
        played.add(list.getCurrentIndex());
        while (list.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(20, new HashSet<>(played).size());
        assertEquals(20, played.size());
        assertEquals(7, (int) played.get(0));
        // Previous from the last step lands on played.get(18), the 19th index played, so previous
        // follows the shuffled order rather than index order.
        assertTrue(list.previous());
        assertEquals(played.get(18), (Integer) list.getCurrentIndex());

        // Two fresh 20-track shuffles are expected to differ in order, while sequential lists of
        // equal size match whatever their repeat modes.
        assertFalse(list.hasSameOrder(playlist(20, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE)));
        assertTrue(playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)
                .hasSameOrder(playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL)));
    }

    @Test
    public void onlyListsWithARemotePlaylistFileAreExpandable() {
        // Only Audio542606's arrays are expected to give false; the other two screens' arrays
        // count as expandable.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio542606_track_types, R.array.Audio542606_track_files));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio542671_track_types, R.array.Audio542671_track_files));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio543102_track_types, R.array.Audio543102_track_files));
    }

    @Test
    public void readsPlsAndM3uEntriesInOrder() throws Exception {
        URL base = new URL("http://host/lists/radio.pls");
        // Keys follow the FileN numbers, not line order: File2 comes first in the text but second
        // in the map. The title keeps its comma, and an entry with no TitleN maps to null. The
        // flag is true for this .pls text and false for the .m3u text below.
        Map<String, String> pls = Playlist.PlaylistExpander.parsePlaylist(base, new StringReader(
                "[playlist]\nFile2=http://b/2\nTitle1=One, live\nFile1=one.mp3\nNumberOfEntries=2\n"), true);
        assertEquals("[http://host/lists/one.mp3, http://b/2]", pls.keySet().toString());
        assertEquals("One, live", pls.get("http://host/lists/one.mp3"));
        assertEquals(null, pls.get("http://b/2"));

        // In .m3u text, the part of #EXTINF after its comma titles the next URL line; blank lines
        // and other # lines are skipped, and a URL with no #EXTINF before it gets a null title.
        Map<String, String> m3u = Playlist.PlaylistExpander.parsePlaylist(base, new StringReader(
                "#EXTM3U\n#EXTINF:-1,First\nhttp://a/1\n\n# comment\n../2.mp3\n"), false);
        assertEquals("[http://a/1, http://host/2.mp3]", m3u.keySet().toString());
        assertEquals("First", m3u.get("http://a/1"));
        assertEquals(null, m3u.get("http://host/2.mp3"));
    }
}
