/*
 * Drives each of the three screens through AppHost as a user would and checks what shows: the
 * title, controls, row titles, AudioService playback state, the mode buttons and their saved
 * preferences, the refresh spinner, share text, and what survives recreation. Tests launch the
 * screen themselves, mostly through start, and settle the host after each action so that posted
 * work and the stub server's answers arrive before the assertions. The parameters give each
 * screen's title and its expected row titles, and expandable marks every screen but Audio542606.
 */
package com.miritix.sfisoncwane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The three screens driven as a user does: open, play from the list, modes, refresh, share, rotate. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Track length in ms registered for every stub track: 200000 ms shows as 3:20 and becomes the
     * seek bar's maximum.
     */
    static final int DURATION = 200_000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Row titles are compared as List.toString output; on the expandable screens, the last row
        // takes the stream name that the stub server reports.
        return Arrays.asList(new Object[][] {
            {"Audio542606", "Sounds", "[Bell, Chime, Gong]"},
            {"Audio542671", "Radio", "[Morning, Evening, Stub Radio - Tone]"},
            {"Audio543102", "Music", "[Tone, Song, Stub Radio - Tone]"}});
    }

    private final Class<? extends Activity> screen;
    private final String title;
    private final String rows;
    private final boolean expandable;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen, String title, String rows) throws Exception {
        this.screen = Class.forName("com.miritix.sfisoncwane." + screen).asSubclass(Activity.class);
        this.title = title;
        this.rows = rows;
        // Audio542606 is expected never to run an EXPAND action and never to offer a refresh
        // entry.
        expandable = !screen.equals("Audio542606");
    }

    @Before
    public void setUp() throws Exception {
        StubServerProcess.start();
        host = new AppHost();
        host.registerTracks(DURATION);
    }

    @After
    public void tearDown() {
        // controller stays null if a test fails before launching, so only a launched screen is
        // wound down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private Activity start() throws Exception {
        controller = host.launch(screen);
        activity = controller.get();
        host.settle();
        return activity;
    }

    private List<String> rows() {
        // Titles come from the adapter rather than the views, so rows outside the window count
        // too.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private void tapRow(int index) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildAt indexes the laid-out child views, so it matches the list position only while
        // the list is scrolled to the top.
        list.getChildAt(index).performClick();
        host.settle();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private Playlist playing() {
        return host.audioService.getPlaylist();
    }

    @Test
    public void opensWithItsTitleControlsAndTrackList() throws Exception {
        start();
        assertEquals(title, activity.getTitle().toString());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(rows, rows().toString());
        // The expansion is detected by the action name recorded in host.ran: the package, the
        // screen class name, then .PlaylistManager.action.EXPAND.
        assertEquals(expandable, host.ran.contains(activity.getPackageName() + "."
                + screen.getSimpleName() + ".PlaylistManager.action.EXPAND"));

        // The next start shows the list saved after the expansion, without expanding again.
        controller.pause().stop().destroy();
        // Clearing the record first lets the second start show that no EXPAND action ran at all.
        host.ran.clear();
        start();
        assertEquals(rows, rows().toString());
        assertFalse(host.ran.toString().contains("action.EXPAND"));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() throws Exception {
        start();
        tapRow(1);
        AudioService service = host.audioService;
        assertTrue(service.isPlaying());
        assertEquals(1, playing().getCurrentIndex());
        assertEquals(playing().getItem(1).title, text(R.id.track_title));
        // DURATION of 200000 ms is 3 minutes 20 seconds.
        assertEquals("3:20", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());

        click(R.id.next);
        assertEquals(2, playing().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, playing().getCurrentIndex());
        assertTrue(service.isPlaying());

        // Calls the listener directly with fromUser true, as a drag would; 61000 ms reads 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61_000, true);
        host.settle();
        assertEquals(61_000, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        // With nothing playing, next and previous only move the selection.
        click(R.id.next);
        assertEquals(2, playing().getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void anAutoPlayRowPlaysOnceAndNotAgainAfterRotation() throws Exception {
        // The AutoPlayTrack extra starts row 1 playing at launch.
        controller = host.launch(screen, new Intent().putExtra("AutoPlayTrack", 1));
        activity = controller.get();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals(1, playing().getCurrentIndex());

        menu(R.id.stop);
        // The recreated screen sees the same launch intent, yet playback must stay stopped.
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        start();
        tapRow(0);
        // Both modes are read back from this shared preferences file as enum names, under
        // PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.miritix.sfisoncwane.AudioActivity", Activity.MODE_PRIVATE);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

        // Three taps on the repeat indicator step through ONE_TRACK, ALL_TRACKS and OFF, each
        // checked by its toast, stored name, service mode and icon; ALL_TRACKS and OFF share one
        // icon.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], host.audioService.getRepeatMode());
            ImageView icon = activity.findViewById(R.id.indicator_repeat);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The menu sets the mode directly instead of stepping through the cycle.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    private ProgressBar refreshSpinner(View view) {
        // A depth-first search for the first shown view whose class is exactly ProgressBar, so
        // subclasses are skipped; it returns null when none is shown.
        if (view.getClass() == ProgressBar.class && view.isShown()) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ProgressBar found = refreshSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheExpandedListArrives() throws Exception {
        start();
        if (!expandable) {
            // On the screen that never expands, an options menu built from scratch has no refresh
            // item.
            MenuBuilder menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // The spinner is looked for before settling, while the expansion is still running, and
        // must be gone after settling, with the same rows shown.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertNotNull(refreshSpinner(decor));
        host.settle();
        assertNull(refreshSpinner(decor));
        assertEquals(rows, rows().toString());
    }

    private String share() throws Exception {
        menu(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The share text the screens build for an item. */
    static String listeningTo(AudioItem item) {
        // A remote item adds a space and its URI after the title; for a local item the text ends
        // at the title.
        return "Listening to " + item.title + (item.isRemote() ? " " + item.uri : "");
    }

    @Test
    public void shareTellsWhatPlaysOrTheCurrentRowAndGoToCurrentTrackToasts() throws Exception {
        controller = host.launch(screen);
        activity = controller.get();
        if (expandable) {
            // The list has not arrived yet.
            assertEquals("Listening to Sfisoncwane", share());
        }
        // Settling brings the list in, and with nothing playing, share describes row 0.
        host.settle();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(listeningTo(adapter.getItem(0)), share());
        tapRow(1);
        assertEquals(listeningTo(playing().getItem(1)), share());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsListPositionTrackInfoAndStatusText() throws Exception {
        start();
        tapRow(1);
        String status = text(R.id.track_title);
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        host.settle();
        selectTrackInfo(1);
        host.settle();
        // The track info title is kept to compare after recreation.
        String trackInfo = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();

        controller.recreate();
        activity = controller.get();
        host.settle();
        assertEquals(status, text(R.id.track_title));
        list = activity.findViewById(R.id.recycler);
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // The framework shows a managed dialog again after recreation; Robolectric leaves that to
        // the test.
        activity.showDialog(2);
        assertEquals(trackInfo, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());

        // A fetch still running at a turn starts again, even before an expandable list is back.
        activity.removeDialog(2);
        list = activity.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        host.settle();
        // selectTrackInfo leaves the fetch running, and recreating before settling interrupts it;
        // the new screen must start the fetch again and show row 0's title once settled.
        selectTrackInfo(0);
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        host.settle();
        assertEquals(rows().get(0), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    /** Opens the row's context menu and selects Track info, leaving its fetch to run. */
    private void selectTrackInfo(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Unlike select in RowMenuTest, this neither settles nor stops at the first match, so
        // every entry in group 6 is selected.
        list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }
}
