/*
 * Runs one audio playlist screen: it lists tracks in a RecyclerView, drives a bound AudioService
 * for play, pause, seek, next and previous, and mirrors the service's state back into the controls
 * through local broadcasts. The playlist is either built at once from resource arrays or, when
 * those arrays are expandable, loaded or expanded by the Audio542671_PlaylistManager service,
 * whose broadcasts replace the playlist field and hand it to the player through
 * syncServicePlaylist. A bound AudioCacheService is kept in line with the rows by CacheSyncTask
 * passes, started from refreshList and from the cache connection. Row context menus set a track as
 * ringtone, notification or alarm sound after settings and storage permission steps, share it,
 * manage its download, or open a track info dialog filled by background fetchers. Service bindings
 * and receivers are made in onStart and released in onStop, so most service calls only take effect
 * between those two callbacks.
 */
package com.miritix.sfisoncwane;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context menu callbacks itself; refreshList passes this
 * activity to the PlaylistAdapter for the context and both listener roles, so row taps arrive in
 * onItemClick and menus in onCreateItemContextMenu.
 */
public class Audio542671
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Hooks answered for AndromoActivity: the toolbar is on, custom window color handling is off,
     * and the screen does not report itself as a detail screen.
     */
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    protected boolean isDetailActivity()
    {
        return false;
    }
    /**
     * The analytics title reads the same string resource that onCreate sets as the toolbar title,
     * so both change together.
     */
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio542671_activity_title);
    }


    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    /**
     * Request codes for the WRITE_EXTERNAL_STORAGE runtime request. They are also stored in
     * pendingRequestCode while a permission or settings step is open, and the notification and
     * alarm values double as context menu group ids, so onRequestPermissionsResult and
     * onContextItemSelected both switch on them.
     */
    private static final int CONFIRM_ADD_RINGTONE_PERMISSION = 1;
    private static final int CONFIRM_ADD_NOTIFICATION_PERMISSION = 2;
    private static final int CONFIRM_ADD_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen opened by promptWriteSettings;
     * onActivityResult matches it to resume the stored sound assignment once access is granted.
     */
    private static final int CONFIRM_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids built in onCreateDialog: the getting-info id is a progress dialog whose
     * onPrepareDialog starts the fetch, and the track info id shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int DEFAULT_CONTENT_VIEW_ID = R.layout.audio_main;

    private static final int RINGTONE_MENU_ID = 1;
    private static final int TRACK_INFO_MENU_ID = 6;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; changing one on only
     * one side silently loses that value when the screen is recreated.
     */
    private static final String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";

    private static final String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";

    private static final String BAD_7HTML_TAG = "LastBad7Html";

    private static final String EXTRA_AUTO_PLAY_TAG = "AutoPlayTrack";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The open track info dialog is saved field by field so onPrepareDialog can refill the same
     * view after a recreation, including its scroll offset.
     */
    private static final String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
    private static final String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
    private static final String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_POSITION_TAG = "TrackInfoScrollY";

    private static final String STATUS_TEXT_TAG = "StatusText";
    /**
     * PLAYLIST_PREFS is a named preference file holding shuffle and repeat modes, which any
     * context in the app can open; list position instead goes to getPreferences, which is private
     * to this activity class.
     */
    private static final String PLAYLIST_PREFS = "com.miritix.sfisoncwane.AudioActivity";
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREFS_KEY = "PLAYLIST_MODE";
    private static final String LIST_INDEX_PREFS_KEY = "listIndex";
    /**
     * File the playlist manager is told to use; loadPlaylist, expandPlaylist, savePlaylist and the
     * download-and-play menu path all pass this same name.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio542671_playlist.json";

    /**
     * Resource id of the app name, looked up once in onCreate; -1 means not yet resolved. Both
     * share paths fall back to it when no track text is available.
     */
    int appNameRes = -1;

    /**
     * Set when a permission or write-settings step starts and reset to -1 when it ends, is
     * declined or is cancelled; onActivityResult and onRequestPermissionsResult read them to know
     * which sound type and which row to apply.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A null receiver field means it is not registered; onStart registers only null ones and
     * onStop unregisters and nulls them, keeping the two calls paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside this process; all three receivers are registered on this
     * instance.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * At most one cache pass is tracked: startCacheSync cancels the previous task before creating
     * a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created on the first showToast call and reused afterwards, so successive messages reuse one
     * toast instance.
     */
    private Toast toast = null;
    /**
     * View references are looked up lazily by the setters and helpers; onStop nulls trackTitleView
     * and seekBar so they are found again after the screen returns.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Control tints; applyThemeColors replaces both, with dimColor used for the shuffle and repeat
     * indicators when their mode is off.
     */
    private int normalColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
     * runs; onStart checks both so a second bind is not requested, and onStop unbinds if either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Menu feature switches, read only while building and handling the options and context menus.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility for the blinking elapsed-time label, toggled on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * dialog and toast work on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Row to start once both the playlist and the service exist; -1 means none. Whichever of
     * onServiceConnected or refreshList sees both first consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * refreshMenuItem is only set after onCreateOptionsMenu when a refresh action is wanted;
     * startProgressWhenReady remembers an animation requested before that item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True when the track arrays need expanding by the playlist manager; it decides whether onStop
     * saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing row 0 once the list and service exist; onCreate sets it false and it is
     * cleared in the same places as autoPlayTrack.
     */
    private boolean pendingAutoPlay;
    /**
     * This screen's list. Playlist manager broadcasts replace it, and onServiceConnected swaps in
     * the service's own instance when both are the same playlist, so the screen and player then
     * share one object.
     */
    private Playlist playlist;
    private int displayRotation = -1;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean sShowHints = true;
    private int toolbarColor;
    /**
     * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset while the dialog shows.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, held in fields so onSaveInstanceState can store them and
     * onPrepareDialog can show them again after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null while the progress dialog is up; onCreate treats
     * a restored one as a dialog that was open and loads the playlist with max age 0.
     */
    AudioItem pendingItem;
    /**
     * Running fetch; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    InfoTask infoTask;
    /**
     * volatile so a value written from a fetch callback is seen by other threads. Holds the last
     * live-stream URL whose fetch failed or came back empty, which makes onPrepareDialog skip
     * fetching it again.
     */
    volatile String lastBadUrl;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Service objects taken from the binders in the two connections; audioService is set to null
     * in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Last text given to setTrackTitle, whether or not the view existed. It is saved in the bundle
     * and compared with the no_track string to decide when the title may be refreshed or cleared.
     */
    private String statusText;
    private AudioCacheControl cacheControl;
    /**
     * On connect, decides which playlist instance wins: an empty service takes this screen's list,
     * a matching service list replaces the screen's list, and any other service list is left
     * playing untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected( ComponentName className, IBinder service )
        {
            // The service is reached through the binder's serviceRef; the steps below still test
            // audioService for null before use.
            audioService = (AudioService) ( ( ServiceBinder ) service ).serviceRef.get();

            serviceBound = true;

            // The UI is refreshed before the playlist handoff so the bar, times and buttons first
            // reflect whatever the service is already doing.
            updatePlaybackUi();

            // A track paused in this playlist is shown by blinking the elapsed time, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {

                Playlist activePlaylist = audioService.getPlaylist();

                // A service with no tracks takes this screen's list; the error count is reset and
                // resume is turned off, as at the other handoffs in this class.
                if (activePlaylist == null || activePlaylist.size() == 0)
                {

                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {

                    // Same playlist in the service: the screen adopts the service's instance, so
                    // current index and playback state come from the player, and the adapter is
                    // pointed at it too.
                    if (playlist.isSamePlaylist(activePlaylist))
                    {

                        playlist = activePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }


                // Auto play runs here when the service connects after the playlist already exists;
                // refreshList covers the opposite order, and each path clears the request so it
                // runs once.
                if (autoPlayTrack >= 0)
                {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }

                else if (pendingAutoPlay)
                {

                    playTrack(0);
                    pendingAutoPlay = false;
                }

            }


            // Icons follow getShuffleMode and getRepeatMode, where saved preferences outrank the
            // list's and the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }


        @Override
        public final void onServiceDisconnected( ComponentName className)
        {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };


    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected( ComponentName className, IBinder service )
        {
            audioCacheService = (AudioCacheService) ( ( ServiceBinder ) service).serviceRef.get();

            cacheServiceBound = true;

            // The cache service is pointed at audio_cache.dat and given Audio542671_cache.dat to
            // mergeAndDelete before the first sync pass, which startCacheSync only runs once a
            // playlist exists.
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.mergeAndDelete( "Audio542671_cache.dat" );
            startCacheSync();

        }


        @Override
        public final void onServiceDisconnected(ComponentName className )
        {
            // cacheControl is dropped together with the connection.
            cacheServiceBound = false;
            cacheControl = null;

        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and hidden to mark a paused track.
     * stopTimeBlink leaves the label visible again.
     */
    private TitleBlinker titleBlinker = new TitleBlinker( new Runnable()
    {

        @Override
        public final void run()
        {
            // currentTimeView stays null until setCurrentTimeText first looks it up, so ticks
            // before that change nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    } );


    /**
     * Polls the service once a second while it plays and reschedules itself only while isPlaying
     * is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)

            {
                int progrMillisecs = audioService.getCurrentPosition();

                // -1 from getCurrentPosition means no position, and the label shows 0:00 in that
                // case.
                if (progrMillisecs != -1)
                {
                    seekBar.setProgress( progrMillisecs);
                    setCurrentTimeText( TimeFormat.format( progrMillisecs ) );
                }
                else
                {
                    seekBar.setProgress( progrMillisecs );
                    setCurrentTimeText( "0:00" );
                }

                if (audioService.isPlaying())
                {
                    // 1000 ms between refreshes; posted on the seek bar so it runs on the UI
                    // thread.
                    seekBar.postDelayed( progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Starts the playlist manager with a LOAD action, the playlist file name and maxAgeMillisecs;
     * PlaylistManagerReceiver reacts to PLAYLIST_LOADED by adopting the list and to
     * PLAYLIST_NOT_LOADED by expanding it.
     */
    private void loadPlaylist( long maxAgeMillisecs )
    {
        Intent intent = new Intent( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.action.LOAD",
                null, this, Audio542671_PlaylistManager.class
        );
        intent.putExtra( "com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME );
        intent.putExtra( "com.miritix.sfisoncwane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService( intent );
    }


    /**
     * Clears the pending fetch state at once, then posts the dialog work to handler so
     * removeDialog and showDialog run on the main thread even when a fetch callback calls this.
     */
    private void showTrackInfo( AudioItem item, StreamInfo info )
    {
        pendingItem = null;
        infoTask = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {

                @Override
                public final void run()
                {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    String infoText;
                    // Compared with != so only the exact object from StreamInfo.empty() counts as
                    // no data. With data and a song title, the title becomes item title, two line
                    // separators, then the song; e.g. "Radio" and "Tune" give "Radio", a blank
                    // line, "Tune".
                    if (info != null && info != StreamInfo.empty())
                    {
                        String separator = System.getProperty( "line.separator");

                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // Status lines are joined by the platform line separator: online or
                        // offline, current and unique listeners, peak, maximum and bitrate, each
                        // from its own format string.
                        infoText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners ) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners ) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }

                    // Artist, album and year are set blank here, so onPrepareDialog hides those
                    // sections and shows only title, stream status and description.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );

                    differsFromLastBad( item.uri );
                }
            });
        }
    }


    /**
     * Sets the mode on this screen's list and the service's list, saves it, updates the icon and
     * shows the message. The service list is reshuffled only when there is no screen list or its
     * order differs from the freshly shuffled screen list, so a shared instance is not shuffled
     * twice.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message )
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder( playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon( mode);

        // commit writes synchronously, so the next getSavedShuffleMode call already sees the new
        // value.
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name and parsed back with valueOf, which throws for an
                // unknown name, so renaming a constant breaks reading values saved earlier.
                editor.putString( SHUFFLE_MODE_PREFS_KEY, mode.name() );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast( message);
        }
    }

    /**
     * SHUFFLE tints the button with normalColor and keeps its current drawable; SEQUENTIAL and any
     * other mode reset the shuffle drawable and tint it with dimColor.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode )
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes get the plain repeat icon dimmed; ONE_TRACK swaps in the repeat-one
     * icon and ALL_TRACKS the plain icon, both tinted with normalColor.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode )
    {
        ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary ));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setRepeatMode call instead of a
     * write to its playlist; the screen's list, the icon and the saved preference follow.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        if (audioService != null)
        {
            audioService.setRepeatMode( mode );
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon( mode) ;
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString( REPEAT_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast( message);
        }
    }


    /**
     * Both buttons share onClickListener, which tells them apart by the id argument; dismissing
     * without a button, e.g. with back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage( message)
                .setPositiveButton( android.R.string.ok, onClickListener )
                .setNegativeButton( android.R.string.cancel, onClickListener )
                .setOnCancelListener( cancelListener )
                .create().show();
    }


    /**
     * Shows pause only when playing is true and the service holds this screen's list; in any other
     * case play is shown. This method leaves at most one of the two visible.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        boolean isPlaying = false;
        if (playing && isPlayingCurrentPlaylist())
        {
            isPlaying = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }


        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById( R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility( View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility( View.GONE);
            }
        }
    }


    /**
     * False without the cache service or with a null or empty name; otherwise true only if a file
     * exists at the path the service reports for that name.
     */
    private boolean isCachedFileAvailable( String fileName )
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File( audioCacheService.getFilePath( fileName ) ).exists();
    }


    /**
     * A URL counts as "new" when it is non-null and differs from the URL whose last fetch came
     * back empty or failed.
     */
    private boolean differsFromLastBad( String url )
    {
        return ( url != null && ! url.equals(lastBadUrl ) );
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the write-settings permission is
     * granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE, a device without
     * a phone radio, returns false. The ringtone menu entry and setRingtone both depend on it.
     */
    private boolean hasCellularService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }


    /**
     * Storage must be mounted before setRingtone hands a track to SetRingtoneService.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request first so dialog callbacks and the permission result can find it. Without
     * storage permission it either shows a rationale dialog or asks directly, and the work resumes
     * in onRequestPermissionsResult; with permission the matching sound type is set at once and
     * the stored values are reset.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex )
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the platform says one should be shown,
            // typically after an earlier denial; otherwise the system prompt is requested directly
            // below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog( getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick( DialogInterface dialog, int id ) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK passes the stored pendingRequestCode as the request
                                        // code, so onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio542671.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel and any other button abandon the request by resetting
                                    // both stored values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog ) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        } );
            }
            else
            {

                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);

                return;
            }
        }
        else
        {
            // Codes other than the three constants match no case, and the stored values are still
            // reset below.
            switch (requestCode)
            {
                case CONFIRM_ADD_RINGTONE_PERMISSION:
                    setRingtone( itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONFIRM_ADD_NOTIFICATION_PERMISSION:
                    setRingtone( itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONFIRM_ADD_ALARM_PERMISSION:
                    setRingtone( itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }


    /**
     * Asks the user to grant write-settings access on the system page; on return onActivityResult
     * checks canWriteSettings and resumes with setSoundWithPermission using the values stored
     * here.
     */
    private void promptWriteSettings( int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;


        showConfirmDialog( getString(R.string.write_settings_permission_request ),

                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick( DialogInterface dialog, int id )
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData( Uri.parse("package:com.miritix.sfisoncwane" ));
                                startActivityForResult( intent, CONFIRM_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }


    /**
     * Null or empty messages are ignored, which lets the options menu change modes silently by
     * passing null.
     */
    private void showToast( String message )
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null)
            {
                toast.setText( message);
                toast.show();
            }
        }
    }


    /**
     * -1 means take the control color from the toolbar theme; if the theme attribute cannot be
     * resolved, normalColor keeps its previous value. dimColor then comes from the theme's
     * inactive color for normalColor, or equals normalColor when no theme is found.
     */
    private void applyThemeColors( int themeColor )
    {
        if (themeColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme );
            if (themeId != 0)
            {

                themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));

                normalColor = themeColor;
            }
        }

        else
        {
            normalColor = themeColor;
        }

        dimColor = normalColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme );
        if (themeId != 0)
        {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), normalColor);
        }

        // Play, pause, previous, next and the three text views get normalColor; shuffle and repeat
        // start at dimColor until the update icon methods tint them by mode.
        ImageView imageView = (ImageView) findViewById( R.id.play );
        if (imageView != null)
        {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById( R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById( R.id.track_title );
        if (textView != null)
        {
            textView.setTextColor( normalColor);
        }

        textView = (TextView) findViewById( R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor( normalColor);
        }

        imageView = (ImageView) findViewById( R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById( R.id.next );
        if (imageView != null)
        {
            imageView.setColorFilter( normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById( R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if (imageView != null)
        {
            imageView.setColorFilter( dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById( R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor( normalColor);
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and for
     * the ringtone type a phone radio. Only then are the item, the playlist folder and the type
     * handed to SetRingtoneService; each failed check shows its own long toast instead.
     */
    private void setRingtone( int itemIndex, int ringtoneType )
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for an unknown type, so only the three
                        // RingtoneManager types may reach these messages.
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (! hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra( "com.miritix.sfisoncwane.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.miritix.sfisoncwane.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.miritix.sfisoncwane.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }


    /**
     * Builds share text for a row. With a title, any non-empty artist, album and year are appended
     * in parentheses, comma separated; remote items then add their URI after a space. Without a
     * title the URI alone is used. The result is wrapped in the listening_to format string.
     */
    private String buildListeningText( AudioItem item )
    {
        String infoText = "";
        if (item != null)
        {
            String track = item.title;
            if (track != null && track.length() > 0)
            {
                infoText = track;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // E.g. artist A and year 1999 with no album give "Song (A, 1999)"; album Best and
                // year 2001 alone give "Song (Best, 2001)"; with none of the three no parentheses
                // are added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    infoText += " (";
                    if (hasArtist)
                    {
                        infoText += artist;
                        if (hasAlbum)
                        {
                            infoText += ", " + album;
                        }
                        if (hasYear)
                        {
                            infoText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        infoText += album;
                        if (hasYear)
                        {
                            infoText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        infoText += year;
                    }
                    infoText += ")";
                }

                if (item.isRemote())
                {
                    if (infoText.length() > 0)
                    {
                        infoText += " ";
                    }
                    infoText += item.uri;
                }

            }
            else
            {
                track = item.uri;
                if (track != null && track.length() > 0)
                {
                    infoText = item.uri;
                }
            }
        }
        return getString( R.string.listening_to, infoText);
    }


    // Hands the loaded playlist to the service, keeping the playing track selected where the lists match.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist activePlaylist = audioService.getPlaylist();
            if ( activePlaylist != null )
            {
                Playlist.clearCache();

                // The check is against the playlist field, which both receiver callers have
                // already set to newPlaylist; a service list identical to it keeps its own index
                // and only the state copy and handoff below run.
                if ( ! activePlaylist.isIdentical( playlist ) )
                {
                    // A different playlist in the service is left alone: the method returns before
                    // setPlaylist, so that list keeps playing.
                    if ( ! activePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }

                    // The service's current index is trusted only if that row still holds the
                    // playing item. Otherwise the playing item is looked up in the new list with
                    // indexOf, then by URI; e.g. a track moved from row 3 to row 5 is found at 5.
                    int newIndex = activePlaylist.getCurrentIndex();

                    if ( newIndex == -1 || ! AudioItem.isSameTrack(
                            activePlaylist.getItem( newIndex ),
                            audioService.getCurrentItem() ) )
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if ( currentTrack != null )
                        {
                            newIndex = newPlaylist.indexOf( currentTrack );
                            if ( newIndex == -1 )
                            {
                                newIndex = newPlaylist.indexOfUri( currentTrack.uri );
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // An index that is not valid for the new list, including -1, leaves the new
                    // list's current index as it was.
                    if ( newPlaylist.isValidIndex( newIndex ) )
                    {
                        newPlaylist.setCurrentIndex( newIndex );
                    }
                }

                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // errorCount is reset to 0 after every setPlaylist call in this class.
            audioService.setPlaylist( newPlaylist );
            audioService.errorCount = 0;
        }
    }

    /**
     * Moves the list's current index, then hands the list to the service and starts it with an
     * intent carrying the row. If the service is not bound yet, the same intent is used to bind
     * and onServiceConnected refreshes the UI; a bound service gets updatePlaybackUi directly.
     * Without an adapter item or service only the index changes.
     */
    private void playTrack( int index )
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex( index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {

            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra( "com.miritix.sfisoncwane.extra.TRACK_INDEX", index );
            startService( intent );

            // Clearing the cached view makes updatePlaybackUi treat the title as unset and reread
            // the service's now playing text.
            trackTitleView = null;

            if (! serviceBound)
            {
                serviceBinding = true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Builds an expander without tracks carrying this screen's id, modes and class name, sets it
     * as the manager's current playlist and sends EXPAND with the track, title, description and
     * type array ids plus a save flag. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio542671_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

        expander.id = "Audio542671/playlist_1";

        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();

        // Set before startService so the playlist is in place when the manager handles the intent.
        Audio542671_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "com.miritix.sfisoncwane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542671_track_files );
        intent.putExtra( "com.miritix.sfisoncwane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542671_track_titles );
        intent.putExtra( "com.miritix.sfisoncwane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542671_track_descriptions );
        intent.putExtra( "com.miritix.sfisoncwane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542671_track_types );
        intent.putExtra( "com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME );
        intent.putExtra( "com.miritix.sfisoncwane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshAnimation();
    }

    private void startCacheSync()
    {
        // A pass runs once the screen has both its playlist and the cache service.
        if ( playlist != null && audioCacheService != null )
        {
            // cancel(true) may interrupt the old pass, and its loop checks isCancelled between
            // rows, so a stale pass stops early instead of racing the new one.
            if ( cacheSyncTask != null )
            {
                cacheSyncTask.cancel( true );
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on first use or gives it the current list, restores the saved scroll row
     * and starts a cache pass, then runs any pending auto play. Playback starts only when the
     * service is stopped, or paused on a different list; either way the request is cleared. E.g.
     * autoPlayTrack 2 with the service paused on this same list leaves it paused.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }


        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542671));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();


        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {

                boolean havePlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && ! havePlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {

                boolean havePlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused() && ! havePlaylist)
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }


    /**
     * Named preferences any context in the app can open, unlike the activity-private
     * getPreferences file used for list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( PLAYLIST_PREFS, Context.MODE_PRIVATE );
    }

    /**
     * A missing key defaults to OFF, so whenever preferences are available the result is non-null
     * and getRepeatMode's fallbacks are not reached. valueOf throws if the stored text is not a
     * mode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString(
                    REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name()
            );
            repeatMode = Playlist.RepeatMode.valueOf( name );
        }
        return repeatMode;
    }

    /**
     * Same scheme as the repeat mode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString(
                    SHUFFLE_MODE_PREFS_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            shuffleMode = Playlist.ShuffleMode.valueOf( name );
        }
        return shuffleMode;
    }

    /**
     * Order of precedence: saved preference, then the screen's list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 if none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(LIST_INDEX_PREFS_KEY, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition( index);
            }
        }
    }


    /**
     * Stores the first fully visible row, with NO_POSITION, when no row is fully visible, stored
     * as 0. The list's playback state name and current index are stored too. Nothing is written
     * before the layout manager exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_PREFS_KEY, index);

                    if (playlist != null)
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * This is true only when the service holds a list that isSamePlaylist matches with this screen's
     * playlist. It is false while unbound or before a playlist exists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist()));
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise startProgressWhenReady
     * asks onCreateOptionsMenu to start it once the item is found.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }


    /**
     * Collapses the action view if there is one and drops any pending start request either way.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }


    /**
     * Re-finds the seek bar on each call. When the service holds this screen's list it mirrors the
     * service into the bar, times, title and buttons; otherwise it disables the bar, resets times
     * and title to the no-track state, stops blinking and redraws the rows.
     */
    private void updatePlaybackUi()
    {

        seekBar = (SeekBar) findViewById( R.id.seekbar);
        if (seekBar != null)
        {

            if (audioService != null && isPlayingCurrentPlaylist())
            {

                seekBar.setEnabled( true);

                if (audioService.hasTrack())
                {

                    seekBar.setMax( audioService.getDuration());

                    // The title is replaced only when it may be stale: no cached view, no text
                    // yet, or the no_track placeholder. Other text, such as a message set by the
                    // ERROR broadcast, stays.
                    if (trackTitleView == null || statusText == null ||

                            statusText.equals( getString(R.string.no_track) ) )

                    {

                        setTrackTitle( audioService.getNowPlayingText());
                    }

                    // -1 from getCurrentPosition or getDuration is shown as 0:00.
                    int millisecs = audioService.getCurrentPosition();
                    if (millisecs != -1)
                    {

                        seekBar.setProgress( millisecs);
                        setCurrentTimeText( TimeFormat.format( millisecs ) );
                    }
                    else
                    {

                        seekBar.setProgress( 0);
                        setCurrentTimeText( "0:00" );
                    }

                    millisecs = audioService.getDuration();
                    setTotalTimeText( millisecs != -1 ? TimeFormat.format( millisecs ) : "0:00");

                    if (audioService.isPlaying())
                    {

                        // Starts the one-second progress loop, which then reposts itself while the
                        // service plays.
                        seekBar.postDelayed( progressUpdater, 1000);
                    }
                }
                else
                {

                    seekBar.setProgress( 0);
                }

                // A new listener replaces the previous one on each call. A user drag seeks only
                // while the service still holds this list, but the time label follows the drag in
                // both cases.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {

                        if (fromUser && audioService != null)
                        {

                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText( TimeFormat.format( progress ) );
                        }
                    }


                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }

                });


                updatePlayPauseButtons( audioService.isPlaying());

            }
            else
            {
                seekBar.setEnabled( false);
                seekBar.setProgress( 0);

                updatePlayPauseButtons( false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle( getString(R.string.no_track ) );
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Sets the playlist as the manager's current one and sends SAVE with the file name; the
     * PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.action.SAVE",
                null, this, Audio542671_PlaylistManager.class
        );
        intent.putExtra( "com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME );
        Audio542671_PlaylistManager.setCurrentPlaylist( playlist);
        startService( intent );
    }

    /**
     * Does nothing until setCurrentTimeText has looked up currentTimeView, even if the blinker was
     * started.
     */
    private void stopTimeBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility( View.VISIBLE);
        }
    }


    /**
     * Handles the playlist manager's outcome broadcasts. LOADED and EXPANDED both adopt the
     * manager's current playlist with the saved modes, sync it into the service and refresh the
     * rows and icons; LOADED also saves it back and refreshes the playback UI, while EXPANDED ends
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {

                // Computed before the playlist field is replaced: true when the service exists and
                // has no list or holds the old one. The new list is then pushed to the service
                // below even where syncServicePlaylist returned early.
                boolean havePlaylist = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist( playlist) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542671_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshList();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // The adopted list, now carrying the current modes, is written back to the
                    // playlist file.
                    savePlaylist();

                    if (havePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();
                    // Same paused cue as in onServiceConnected, now that the playback UI reflects
                    // the loaded list.
                    if ( audioService != null && isPlayingCurrentPlaylist() )
                    {
                        if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        {
                            if ( titleBlinker != null )
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {

                // NOT_LOADED leads to an expand from the resource arrays, whose result arrives
                // later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {

                boolean havePlaylist = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist( playlist) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542671_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (havePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Runs even when the manager had no playlist to give, so the animation ends after
                // any expand broadcast.
                stopRefreshAnimation();
            }
            else if ( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {

            }
            else if ( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // Only ERROR_EXPANDING needs handling: it stops the animation started by
                // expandPlaylist. valueOf throws if the status text is not a PlaylistStatus name.
                String status = intent.getStringExtra( "com.miritix.sfisoncwane.PlaylistManager.extra.STATUS" );
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ( "com.miritix.sfisoncwane.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.miritix.sfisoncwane.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {

        }
    }


    /**
     * Every broadcast is dropped while the service holds a different list or none, so playback of
     * another list does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {

            final String action = intent.getAction();

            if (! isPlayingCurrentPlaylist())
            {
                return;
            }

            if ( "com.miritix.sfisoncwane.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateName = intent.getStringExtra( "com.miritix.sfisoncwane.extra.STATE" );
                intent.getIntExtra( "com.miritix.sfisoncwane.extra.PLAYER_TYPE", 0 );

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( stateName );
                switch (playbackState)
                {
                    // Preparing shows the new title and the pause button before audio starts,
                    // stops any blinking and zeroes position and time.
                    case Preparing:

                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText());
                        }


                        updatePlayPauseButtons( true);


                        stopTimeBlink();


                        if ( seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText( "0:00" );
                        break;

                    // Stopped zeroes the position and shows play; a non-null title other than the
                    // no_track placeholder is cleared to empty text.
                    case Stopped:

                        if ( seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar);
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText( "0:00" );


                        updatePlayPauseButtons( false);


                        stopTimeBlink();


                        if ( statusText != null && ! statusText.equals(
                                getString( R.string.no_track) ) )
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reruns updatePlaybackUi, which also restarts the one-second progress
                    // loop.
                    case Playing:

                        updatePlaybackUi();


                        updatePlayPauseButtons( true);
                        stopTimeBlink();


                        break;

                    // Paused shows play and starts blinking; Preparing, Stopped and Playing each
                    // stop it.
                    case Paused:

                        updatePlayPauseButtons( false);


                        if ( titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }


                // Rows are redrawn after any handled state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.miritix.sfisoncwane.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // The position is in the same unit as the bar's maximum from getDuration, so
                    // it goes straight into setProgress and TimeFormat.
                    int position = intent.getIntExtra( "com.miritix.sfisoncwane.extra.SEEK_POSITION", 0);
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormat.format(position) );
                }
            }
            else if ( "com.miritix.sfisoncwane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "com.miritix.sfisoncwane.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and the title holds something other than the placeholder,
                // matching what the Stopped state leaves.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString( R.string.no_track );
                }
                else
                {

                    if ( audioService != null)
                    {
                        if ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
                        {
                            if ( statusText != null && ! statusText.equals(
                                    getString( R.string.no_track) ) )
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle( nowPlayingText );
            }
            else if ("com.miritix.sfisoncwane.broadcast.ERROR".equals( action))
            {
                // The error message replaces the title; updatePlaybackUi leaves it in place until
                // it becomes no_track or the cached view is reset.
                String errorMessage = intent.getStringExtra( "com.miritix.sfisoncwane.extra.ERROR_MESSAGE" );
                if (errorMessage != null)
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    // Brings the cache service's item states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the pass reads the playlist and both services
         * through it.
         */
        Audio542671 activity;

        /**
         * Walks the rows off the UI thread and returns whether any cache state changed. With the
         * audio service, downloaded flags are checked against the disk, queued items are
         * downloaded when allowed, stale PLAYING or STREAMING marks become STOPPED, and the
         * current row is marked from the player. Without it only the flag checks run.
         */
        @Override
        protected final Object doInBackground( Object... args )
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Storage and auto-download checks are read once per pass, not per row.
                boolean storageReady = NetworkChecker.isStorageReady();
                boolean autoDownload = NetworkChecker.isAutoDownloadAllowed();

                if (activity.audioService != null)
                {
                    // isCurrentPlaylist means the service holds this screen's list. Otherwise
                    // currentItem is AudioItem.empty(), so no row counts as current.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem item;
                    String itemUrl;
                    CacheItem cacheItem;
                    CacheItem.DownloadState state;

                    boolean isCurrent;

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        itemUrl = item.uri;
                        isCurrent = item.matches( currentItem);

                        if (activity.audioCacheService.isDownloaded( itemUrl))
                        {
                            cacheItem = activity.audioCacheService.getItem( itemUrl);
                            // A flagged item keeps its flag only with storage ready and the cached file
                            // still on disk.
                            if (cacheItem.downloaded)
                            {
                                if (! storageReady || ! activity.isCachedFileAvailable( cacheItem.fileName ) )
                                {
                                    activity.audioCacheService.setItemFlag( itemUrl, false );
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED)
                            {
                                // A DOWNLOADED item gets flagged when storage is ready with the file
                                // present; otherwise it drops back to NONE.
                                if (storageReady && activity.isCachedFileAvailable( cacheItem.fileName ))
                                {
                                    activity.audioCacheService.setItemFlag( itemUrl, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(
                                            itemUrl, CacheItem.DownloadState.NONE );
                                }

                                changed = true;
                            }

                            state = cacheItem.state;
                            // QUEUED items start downloading only with auto download allowed, a
                            // cacheable item and no live stream; starting a download does not set
                            // changed.
                            if (autoDownload && state == CacheItem.DownloadState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile( item.uri );
                                }
                            }
                            else if (state == CacheItem.DownloadState.PLAYING
                                    || state == CacheItem.DownloadState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on anything other than the current
                                // row of this list is stale and becomes STOPPED.
                                if (! isCurrentPlaylist || ! isCurrent)
                                {
                                    activity.audioCacheService.setItemState(
                                            itemUrl, CacheItem.DownloadState.STOPPED
                                    );
                                    changed = true;
                                }
                            }
                        }

                        // Runs whether or not the item is in the cache: the current row gets
                        // STREAMING or PLAYING while playing and PAUSED while paused, and a
                        // stopped player leaves its mark alone.
                        if (isCurrentPlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemState(
                                            itemUrl, CacheItem.DownloadState.STREAMING
                                    );
                                    changed = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(
                                            itemUrl, CacheItem.DownloadState.PLAYING
                                    );
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(
                                        itemUrl, CacheItem.DownloadState.PAUSED
                                );
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service there is no current row, so only the downloaded
                    // flag rules apply; the continue statements skip rows needing no change so
                    // changed is set only for rows actually updated.
                    AudioItem item;
                    String itemUrl;
                    CacheItem cacheItem;

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        itemUrl = item.uri;
                        if (activity.audioCacheService.isDownloaded( itemUrl))
                        {
                            cacheItem = activity.audioCacheService.getItem( itemUrl);
                            if (cacheItem.downloaded)
                            {
                                if (! storageReady || ! activity.isCachedFileAvailable( cacheItem.fileName ) )
                                {
                                    activity.audioCacheService.setItemFlag( itemUrl, false );
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED)
                            {
                                if (storageReady && activity.isCachedFileAvailable( cacheItem.fileName ))
                                {
                                    activity.audioCacheService.setItemFlag( itemUrl, true );
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(
                                            itemUrl, CacheItem.DownloadState.NONE );
                                }
                            }
                            else
                            {
                                continue;
                            }
                        }
                        else
                        {
                            continue;
                        }

                        changed = true;
                    }
                }
            }

            return changed;
        }

        /**
         * Unboxes the result and redraws the rows only when something changed and the list view
         * still exists.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            boolean changed = (Boolean) result;
            if (! isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }


    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material" );
    }

    /**
     * After the system settings page returns, the stored request resumes only if write access is
     * now granted and both stored values are set; a refusal resets them. The base class is called
     * for every request code.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent resultIntent )
    {
        if (requestCode == CONFIRM_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    /**
     * Routes control buttons. Play hands this screen's list to the service and plays its current
     * index, or 0 without a list; pause and stop send the service's actions. Previous and next go
     * through the service only when it holds this list, otherwise they move the list's own index
     * and redraw rows.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int viewId = view.getId();
            if ( viewId == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent( audioService.getPlayAction(), null,
                            this, audioService.getClass() );
                    intent.putExtra( "com.miritix.sfisoncwane.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.miritix.sfisoncwane.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( viewId == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( viewId == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( viewId == R.id.prev )
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( viewId == R.id.next )
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( viewId == R.id.indicator_shuffle )
            {

                // Two-state toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode( shuffleMode, getString( R.string.audio_shuffle_is_on));
                        break;

                    case SHUFFLE:
                    default:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode( shuffleMode, getString( R.string.audio_shuffle_is_off));
                        break;
                }

            }
            else if ( viewId == R.id.indicator_repeat )
            {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode( repeatMode, getString( R.string.repeating_current_song) );
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode( repeatMode, getString( R.string.repeating_all_songs) );
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode( repeatMode, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }


    @Override
    public void onItemClick( int index )
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if ( index < 0 ) return;
        playTrack( index);

        getEventName();
        getActivityTitleForAnalytics();

    }


    /**
     * Builds the row menu only for a valid row; every entry's item id is the row index so
     * onContextItemSelected can find it again. Track info needs a non-null item, and the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int index)
    {
        AudioItem item;
        if ( playlist != null && playlist.isValidIndex(index))
        {
            item = playlist.getItem( index);
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( TRACK_INFO_MENU_ID, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneMenuEnabled && hasCellularService())
            {
                menu.add( RINGTONE_MENU_ID, index, 0, R.string.audio_context_menu_ringtone);
            }

            if ( notificationMenuEnabled)
            {
                menu.add( CONFIRM_ADD_NOTIFICATION_PERMISSION, index, 0,
                        R.string.audio_context_menu_notification_sound );
            }

            if ( alarmMenuEnabled )
            {
                menu.add( CONFIRM_ADD_ALARM_PERMISSION, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if ( shareMenuEnabled)
            {
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
            }
        }
    }


    @Override
    public boolean onContextItemSelected( MenuItem menuItem )
    {
        int index = menuItem.getItemId();
        // An item id of -1 carries no row, so the base class handles the item.
        if ( index == -1 )
        {
            return super.onContextItemSelected( menuItem);
        }

        AudioItem item;
        // The group id selects the action and the item id is the row index set in
        // onCreateItemContextMenu. RINGTONE_MENU_ID and CONFIRM_ADD_RINGTONE_PERMISSION are both 1,
        // and share uses the literal 4, so these values must stay distinct from the other groups.
        switch ( menuItem.getGroupId() )
        {
            case RINGTONE_MENU_ID:
                if ( ringtoneMenuEnabled)
                {
                    // Write-settings access is checked first, then storage permission; either step
                    // can defer the work to a callback that reads the stored request code and row.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(CONFIRM_ADD_RINGTONE_PERMISSION, index);
                    }
                    else
                    {
                        promptWriteSettings(CONFIRM_ADD_RINGTONE_PERMISSION, index);
                    }
                }
                break;

            case CONFIRM_ADD_NOTIFICATION_PERMISSION:
                if ( notificationMenuEnabled)
                {
                    if ( canWriteSettings() )
                    {
                        setSoundWithPermission(CONFIRM_ADD_NOTIFICATION_PERMISSION, index);
                    }
                    else
                    {
                        promptWriteSettings( CONFIRM_ADD_NOTIFICATION_PERMISSION, index);
                    }
                }
                break;

            case CONFIRM_ADD_ALARM_PERMISSION:
                if ( alarmMenuEnabled )
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(CONFIRM_ADD_ALARM_PERMISSION, index);
                    }
                    else
                    {
                        promptWriteSettings( CONFIRM_ADD_ALARM_PERMISSION, index );
                    }

                }
                break;

            case TRACK_INFO_MENU_ID:
                if ( playlist != null )
                {
                    item = playlist.getItem( index);
                    if ( item != null )
                    {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the fetch.
                        pendingItem = item;
                        showDialog( DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 4:
                // The text from buildListeningText is sent as a plain-text ACTION_SEND intent.
                if ( shareMenuEnabled )
                {

                    Intent intent = null;

                    if ( playlist != null )
                    {
                        item = playlist.getItem( index);
                        if ( item != null )
                        {
                            String info = buildListeningText( item);

                            if (info.length() == 0)
                            {
                                info = getString( R.string.listening_to, AppNames.getAppName( this, appNameRes ) );
                            }

                            intent = new Intent( Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra( Intent.EXTRA_TEXT, info );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if (intent != null)
                    {
                        startActivity( intent );
                    }

                }
                break;

            // download the track and play it when done
            case 11:
                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null &&
                            item.isCacheable() &&
                            ! item.type.isLiveStream()
                            )
                    {
                        // Separate request codes keep the two PendingIntents distinct, since
                        // PendingIntent matching ignores extras and equal intents with equal codes
                        // would return the same one.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        // The play intent carries the row, playlist id, manager prefix, title and
                        // a PendingIntent that loads the saved playlist file, and it travels
                        // inside autoplayIntent to the cache service.
                        Intent playIntent = new Intent( "com.miritix.sfisoncwane.audio.action.PLAY", null,
                                this, AudioService.class
                        );
                        playIntent.putExtra( "com.miritix.sfisoncwane.extra.TRACK_INDEX", index );
                        playIntent.putExtra( "com.miritix.sfisoncwane.extra.PLAYER_TYPE", 0 );
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra( "com.miritix.sfisoncwane.extra.PLAYLIST_ID", currentPlaylist.id );
                        }
                        playIntent.putExtra( "com.miritix.sfisoncwane.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio542671_PlaylistManager.getPrefix() );
                        if (title != null && ! title.isEmpty())
                        {
                            playIntent.putExtra( "com.miritix.sfisoncwane.extra.TITLE", title );
                        }

                        Intent loadIntent = Audio542671_PlaylistManager.createLoadIntent( this, PLAYLIST_FILE_NAME );
                        playIntent.putExtra( "com.miritix.sfisoncwane.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );

                        PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                        if (autoplayIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URI and
                            // autoplay intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download( item.uri, false, true, autoplayIntent );
                            }
                            else
                            {
                                Intent intent = new Intent( "com.miritix.sfisoncwane.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra( "com.miritix.sfisoncwane.extra.FROM_URI", item.uri );
                                intent.putExtra( "com.miritix.sfisoncwane.extra.AUTOPLAY", true );
                                intent.putExtra( "com.miritix.sfisoncwane.extra.AUTOPLAY_INTENT", autoplayIntent );
                                startService( intent );
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;

            // download the track
            case 12:
                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null &&
                            item.isCacheable() &&
                            ! item.type.isLiveStream()
                            )
                    {
                        // Same bound-or-intent choice as the download-and-play case, without an
                        // autoplay intent.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.miritix.sfisoncwane.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra( "com.miritix.sfisoncwane.extra.FROM_URI", item.uri);
                            intent.putExtra( "com.miritix.sfisoncwane.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                        else
                        {
                            audioCacheService.downloadFile( item.uri);
                        }
                    }
                }
                break;

            // cancel the download
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    item = playlist.getItem(index);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload( item.uri);
                    }
                }
                break;

            // play the track
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // pause the track
            case 16:
                if (audioService != null && playlist != null)
                {
                    // Acts only if the service holds this list and the row is its current one; any
                    // other row is ignored.
                    boolean playingItem = playlist.isSamePlaylist( audioService.getPlaylist())
                            &&
                            playlist.isCurrentIndex( index);
                    if (playingItem)
                    {
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()
                        );
                        startService( intent );
                    }
                }
                break;

            // stop the track
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean playingItem = playlist.isSamePlaylist( audioService.getPlaylist())
                            &&
                            playlist.isCurrentIndex( index);
                    if (playingItem)
                    {
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()
                        );
                        startService( intent );
                    }
                }
                break;

            // restart the track from the beginning
            case 18:
                // For the playing row the service seeks to 0; with the cache service, the row's
                // cache priority is set to 0 whether or not it plays, and rows are redrawn after
                // either change.
                if (audioService != null && playlist != null)
                {
                    boolean listUpdated = false;
                    boolean playingItem = playlist.isSamePlaylist( audioService.getPlaylist())
                            &&
                            playlist.isCurrentIndex( index);
                    if (playingItem)
                    {
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(false);

                        audioService.seekTo( 0 );

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemPriority( playlist.getItemUri(index ), 0 );
                        }

                        listUpdated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemPriority( playlist.getItemUri( index ), 0 );
                        listUpdated = true;
                    }

                    if (listUpdated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // delete the downloaded file
            case 19:
                if (playlist != null)
                {
                    item = playlist.getItem(index);
                    if (item != null)
                    {
                        // Without a bound cache service a DELETE intent starts it with the URI;
                        // otherwise the bound service deletes the file directly.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.miritix.sfisoncwane.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra( "com.miritix.sfisoncwane.extra.FROM_URI", item.uri);
                            startService( intent );
                        }
                        else
                        {
                            audioCacheService.deleteFile( item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected( menuItem );
        }
        return true;

    }


    /**
     * Inflates the controls, wires the buttons and list, restores dialog and status state from the
     * bundle, and on a fresh start reads auto play from the launch intent. Then it obtains a
     * playlist: through the manager when the arrays are expandable, or built directly from the
     * arrays otherwise. When the manager is already busy, only the flags and animation are set and
     * its broadcast finishes the work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance( this);

        setToolbarTitle(R.string.Audio542671_activity_title);

        ViewStub controlsPanelStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsPanelStub != null) {
            controlsPanelStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated panel's own id instead of replacing it with one from the
            // stub.
            controlsPanelStub.setInflatedId(View.NO_ID);
            View controlsPanel = controlsPanelStub.inflate();

            if (controlsPanel == null) {
                controlsPanelStub.setVisibility(View.GONE);
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev);
        if ( prevButton != null )
        {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton) findViewById( R.id.next);
        if ( nextButton != null )
        {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle);
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener( this );
        }

        ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip some layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppNames.getAppNameRes(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO_TAG );
            showingTrackInfo = wasShowingTrackInfo;
            lastBadUrl = savedInstanceState.getString( BAD_7HTML_TAG );

            // A restored pendingItem means the progress dialog was up, so it counts as track info
            // showing when the load's max age is chosen below.
            pendingItem = savedInstanceState.getParcelable( GETTING_TRACK_INFO_TAG );
            if (pendingItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE_TAG );
            trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM_TAG );
            trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST_TAG );
            trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR_TAG );
            trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST_TAG );
            trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION_TAG );
            trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_POSITION_TAG, 0 );

            // Restoring statusText through setTrackTitle puts the last title or error back before
            // the service connects.
            statusText = savedInstanceState.getString( STATUS_TEXT_TAG );
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( START_PROGRESS_WHEN_ACTION_READY );
            needRefreshAction = savedInstanceState.getBoolean( NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_IS_EXPANDABLE );
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play row was requested. A recreated screen has used it already.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TAG, -1);
            intent.getBooleanExtra( "fromNotification", false );
        }

        // Auto play of row 0 is off on each creation; only autoPlayTrack can request playback
        // here.
        pendingAutoPlay = false;

        if ( ! Audio542671_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542671_track_types, R.array.Audio542671_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Passes 86400000 ms, one day, on a normal start and 0 when a track info dialog
                // was showing or being fetched.
                long maxAgeMillisecs = ! showingTrackInfo && ! wasShowingTrackInfo ? 86400000L : 0L;
                loadPlaylist( maxAgeMillisecs);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio542671/playlist_1";
                // Non-expandable lists are built synchronously from the resource arrays and shown
                // without the manager, so refreshList runs at once.
                expander = expander.loadTracks(
                        this,
                        R.array.Audio542671_track_files,
                        R.array.Audio542671_track_titles,
                        R.array.Audio542671_track_descriptions,
                        R.array.Audio542671_track_types
                );
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else
        {

            // The manager is already loading or expanding and its broadcast will deliver the list.
            // The flags are recomputed only on a fresh start, since a recreated screen restored
            // them from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542671_track_types, R.array.Audio542671_track_files);
                needRefreshAction = playlistExpandable;
            }

            if ( Audio542671_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAnimation();
            }
        }


        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout);
        AdHelper.showContentAd( this, contentAdLayout);

        Display display = ( (WindowManager) getSystemService( WINDOW_SERVICE) ).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme color; onToolbarSwatchReady may repaint later with a
        // header color.
        applyThemeColors(-1);

    }


    /**
     * The platform keeps a managed dialog until removeDialog and calls onPrepareDialog each time
     * it is shown, so this only builds the views while onPrepareDialog supplies content and starts
     * fetches.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {

        Dialog dialog;
        switch ( id )
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage( getString(R.string.getting_track_info ) );
                pd.setIndeterminate( true);
                // Cancelling while a fetch runs cancels it, clears the pending state and removes
                // the dialog, so the next request builds it afresh.
                pd.setOnCancelListener( new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {

                        if ( infoTask != null)
                        {

                            infoTask.cancel( true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                } );
                break;


            case DIALOG_TRACK_INFO:
                // The content view is kept in trackInfoView for onPrepareDialog; both closing
                // paths clear showingTrackInfo so saved state stops restoring the dialog.
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null );


                dialog = (new android.support.v7.app.AlertDialog.Builder( this ) )

                        .setView( trackInfoView)

                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public final void onClick( DialogInterface dialog, int which )
                            {
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }


    /**
     * When enabled, share is shown as an always-visible action with its icon. Refresh stays only
     * when a refresh action is needed, and an animation requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu );

        if ( shareActionEnabled )
        {
            MenuItem shareMenuItem = menu.findItem( R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }



        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh);
            if ( startProgressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        // The content ad is shown again once the base class signals a delayed load.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout);
        AdHelper.showContentAd( this, contentAdLayout);
    }

    /**
     * Cancels a running fetch and drops the service reference; the service bindings themselves are
     * released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if ( infoTask != null)
        {
            infoTask.cancel( true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();

    }

    /**
     * Returns true for handled items; the shuffle entries do not set processed, so the base class
     * also sees them. goto_current_track only shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem menuItem )
    {
        boolean processed = false;

        switch ( menuItem.getItemId() )
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                processed = true;
                break;

            case R.id.refresh:

                // The list position is saved first so the rebuilt list can scroll back to it
                // through refreshList.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
            {
                String info = "";

                // Share text prefers the service's now playing text plus the URI for a remote
                // item; without a service track it uses this list's current row, and if that
                // leaves nothing, the app name.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ( trackTitle != null && trackTitle.length() > 0
                            && ! trackTitle.equals( getString( R.string.no_track) ) )
                    {
                        info = getString( R.string.listening_to, trackTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ( item != null && item.isRemote() ) {
                        if ( info.length() > 0) {
                            info = info + " ";
                        }
                        info = info + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    info = buildListeningText(item);
                }

                if ( info.length() == 0 )
                {
                    info = getString( R.string.listening_to, AppNames.getAppName( this, appNameRes ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, info);
                startActivity( intent);
                processed = true;
                break;
            }

            case R.id.stop:
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                processed = true;
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected( menuItem );
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Position is saved on each pause so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }


    /**
     * For track info it fills the title and shows each optional section only when its text is
     * non-empty; for the progress dialog it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView text;

                    text = (TextView) trackInfoView.findViewById( R.id.title_text);
                    if (text != null)
                    {
                        // A null or empty title shows the track_has_no_title string.
                        text.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString( R.string.track_has_no_title)
                        );
                    }

                    // Each section has heading, line and text views, which are shown or hidden
                    // together.
                    View heading =  trackInfoView.findViewById(R.id.artist_heading);
                    View line =  trackInfoView.findViewById(R.id.artist_line);

                    text = (TextView) trackInfoView.findViewById( R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE);
                        }
                        if ( text != null )
                        {
                            text.setText( trackInfoArtist);
                            text.setVisibility( View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE);
                        }
                        if ( text != null )
                        {
                            text.setVisibility( View.GONE);
                        }
                    }

                    heading =  trackInfoView.findViewById(R.id.album_heading);
                    line =  trackInfoView.findViewById(R.id.album_line);

                    text = (TextView) trackInfoView.findViewById( R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE);
                        }
                        if ( text != null )
                        {
                            text.setText( trackInfoAlbum);
                            text.setVisibility( View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE);
                        }
                        if ( text != null )
                        {
                            text.setVisibility( View.GONE);
                        }
                    }

                    heading =  trackInfoView.findViewById(R.id.year_heading);
                    line =  trackInfoView.findViewById(R.id.year_line);

                    text = (TextView) trackInfoView.findViewById( R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE);
                        }
                        if ( text != null )
                        {
                            text.setText( trackInfoYear);
                            text.setVisibility( View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE);
                        }
                        if ( text != null )
                        {
                            text.setVisibility( View.GONE);
                        }
                    }

                    heading =  trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =  trackInfoView.findViewById(R.id.shoutcast_line);

                    text = (TextView) trackInfoView.findViewById( R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE);
                        }
                        if ( text != null )
                        {
                            text.setText( trackInfoShoutcast);
                            text.setVisibility( View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE);
                        }
                        if ( text != null )
                        {
                            text.setVisibility( View.GONE);
                        }
                    }

                    heading =  trackInfoView.findViewById(R.id.description_heading);
                    line =  trackInfoView.findViewById(R.id.description_line);

                    text = (TextView) trackInfoView.findViewById( R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.VISIBLE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.VISIBLE);
                        }
                        if ( text != null )
                        {
                            text.setText( trackInfoDescription);
                            text.setVisibility( View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known; trackInfoScrollY brings back the
                                // offset saved in the bundle.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if ( heading != null )
                        {
                            heading.setVisibility( View.GONE);
                        }
                        if ( line != null )
                        {
                            line.setVisibility( View.GONE);
                        }
                        if ( text != null )
                        {
                            text.setVisibility( View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Live streams go to MetadataFetcher, asset files to AssetInfoFetcher with a file
                // descriptor, other items to TrackInfoFetcher. Each outcome handled here ends with
                // the progress dialog removed through the handler, showing either info or a
                // no_track_info toast.
                final AudioItem item = pendingItem;
                if ( item != null )
                {

                    if (item.type.isLiveStream())
                    {
                        // A URL whose last fetch came back empty or failed is not fetched again;
                        // the dialog goes straight to the empty-info view. A null URL also counts
                        // as not new and skips the fetch.
                        if ( differsFromLastBad( item.uri ) )
                        {
                            pendingItem = item;

                            InfoTask.OnCompletionListener listener = new InfoTask.OnCompletionListener()
                            {
                                @Override
                                public final void onCompletion( int errorCode, final StreamInfo info )
                                {
                                    infoTask = null;

                                    // A result with data resets lastBadUrl; a null or empty result
                                    // marks this URL so the next request skips the fetch.
                                    if (info != null && info != StreamInfo.empty() )
                                    {
                                        lastBadUrl = "";
                                    }
                                    else
                                    {
                                        lastBadUrl = item.uri;
                                    }
                                    showTrackInfo( item, info );
                                }

                                @Override
                                public final void onError( int errorCode, String errorText)

                                {
                                    infoTask = null;
                                    // Only these two error codes mark the URL as bad; other errors
                                    // leave it, so a later request fetches again.
                                    if ( errorCode == InfoTask.ERROR_NOT_STATUS_LINE || errorCode == InfoTask.ERROR_UNREADABLE )
                                    {
                                        lastBadUrl = item.uri;
                                    }

                                    if ( handler != null)
                                    {
                                        handler.post( new Runnable()
                                        {

                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText( Audio542671.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                                pendingItem = null;
                                            }
                                        } );
                                    }
                                }
                            };

                            MetadataFetcher task = new MetadataFetcher( listener );
                            infoTask = task;
                            task.execute(item.uri);

                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty() );
                        }
                    }
                    else {
                        pendingItem = item;

                        InfoTask.OnCompletionListener listener = new InfoTask.OnCompletionListener() {

                            @Override
                            public final void onCompletion( int errorCode, StreamInfo info ) {
                                infoTask = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            pendingItem = null;

                                            showingTrackInfo = true;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onError( int errorCode, String errorText)

                            {
                                infoTask = null;

                                if ( handler != null)
                                {
                                    handler.post( new Runnable()
                                    {

                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText( Audio542671.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                            pendingItem = null;
                                        }
                                    } );
                                }
                            }
                        };

                        if ( item.isAsset() )
                        {

                            AssetInfoFetcher assetTask = new AssetInfoFetcher( listener );
                            infoTask = assetTask;

                            try
                            {
                                String url = item.uri;

                                // Assets inside a playlist folder are opened as folder/name; e.g.
                                // folder audio and URI a.mp3 give audio/a.mp3.
                                String folder = playlist.folder;


                                if (folder != null && ! "" .equals( folder))
                                {

                                    url = folder + '/' + url;
                                }


                                // openFd throws for missing or compressed assets; the catch block
                                // clears the fetch state and tells the user no info is available.
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(afd);
                            }
                            catch ( IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if ( handler != null )
                                {
                                    handler.post( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText( Audio542671.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                            pendingItem = null;
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {

                            TrackInfoFetcher task = new TrackInfoFetcher( listener );
                            infoTask = task;

                            task.execute(item.uri);

                        }
                    }
                }
                else
                {
                    // No pending item to fetch, so the dialog is closed with the no_track_info
                    // toast.
                    if ( handler != null)
                    {
                        handler.post( new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText( Audio542671.this, R.string.no_track_info, Toast.LENGTH_LONG ).show();
                            }
                        });
                    }
                }

                break;
            }
        }
    }


    /**
     * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
     * are checked; any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem;
        SubMenu subMenu;


        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if( subMenu != null)
            {
                menuItem = subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked( true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if( subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem( repeatModeItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked( true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Saves the track info dialog, its pending fetch, the bad URL, the status text and the refresh
     * flags. The scroll offset is written only while the dialog shows and its scroll view exists;
     * onCreate then defaults to 0.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState);

        if ( pendingItem != null)
        {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_TAG, pendingItem );

        }

        savedInstanceState.putString( BAD_7HTML_TAG, lastBadUrl );
        savedInstanceState.putBoolean( SHOWING_TRACK_INFO_TAG, showingTrackInfo );

        if ( showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt( TRACK_INFO_SCROLL_POSITION_TAG, trackInfoScrollY);
            }
        }

        savedInstanceState.putString( TRACK_INFO_TITLE_TAG, trackInfoTitle );
        savedInstanceState.putString( TRACK_INFO_ALBUM_TAG, trackInfoAlbum );
        savedInstanceState.putString( TRACK_INFO_ARTIST_TAG, trackInfoArtist );
        savedInstanceState.putString( TRACK_INFO_YEAR_TAG, trackInfoYear );
        savedInstanceState.putString( TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast );
        savedInstanceState.putString( TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription );
        savedInstanceState.putBoolean( START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady );
        savedInstanceState.putBoolean( NEED_REFRESH_ACTION, needRefreshAction );
        savedInstanceState.putBoolean( PLAYLIST_IS_EXPANDABLE, playlistExpandable );
        savedInstanceState.putString( STATUS_TEXT_TAG, statusText);

    }


    /**
     * Runs the stored sound assignment only when the first grant result is GRANTED; an empty
     * array, as for an interrupted request, counts as denied. The stored values are reset in every
     * case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions,
                                            int[] grantResults )
    {

        switch ( requestCode )
        {
            case CONFIRM_ADD_RINGTONE_PERMISSION:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
                }
            }
            break;


            case CONFIRM_ADD_NOTIFICATION_PERMISSION:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
            }
            break;


            case CONFIRM_ADD_ALARM_PERMISSION:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtone( pendingItemIndex, RingtoneManager.TYPE_ALARM );
                }
            }
            break;


            default:
            {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }


        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    /**
     * For expandable lists the manager's stored status decides what happens on return: EXPANDED
     * re-expands, SAVED reloads with max age 86400000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdHelper.reset();
            final PlaylistStatus status = Audio542671_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {

                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                long maxAgeMillisecs = 86400000L;
                loadPlaylist( maxAgeMillisecs);
            }
        }

    }


    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );


    }

    @Override
    public void onResume()
    {
        super.onResume();

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {

        // The platform calls this when the activity is recreated for a configuration change;
        // onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Binds both services and registers the three local receivers, each guarded by its flag or
     * null field so it is not done twice, then refreshes the playback UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( ! serviceBound && ! serviceBinding )
        {
            serviceBinding = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed; playback itself is
            // started with startService elsewhere, so it can outlive this binding.
            Intent intent = new Intent( "com.miritix.sfisoncwane.audio.action.START", null,
                    this, AudioService.class );
            intent.putExtra( "com.miritix.sfisoncwane.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        if ( ! cacheServiceBound )
        {
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.miritix.sfisoncwane.broadcast.STATE_CHANGED");
            intentFilter.addAction( "com.miritix.sfisoncwane.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction( "com.miritix.sfisoncwane.broadcast.POSITION_CHANGED");
            intentFilter.addAction( "com.miritix.sfisoncwane.broadcast.TRACK_CHANGED");
            intentFilter.addAction( "com.miritix.sfisoncwane.broadcast.ERROR");
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                localBroadcast.registerReceiver( audioServiceReceiver, intentFilter);
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.miritix.sfisoncwane.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction( "com.miritix.sfisoncwane.SetRingtoneService.ERROR");
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                localBroadcast.registerReceiver( setRingtoneReceiver, intentFilter);
            }
        }


        if ( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction( "com.miritix.sfisoncwane.Audio542671.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                localBroadcast.registerReceiver( playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();


    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and drops cached views, leaving
     * every guard in the state onStart expects.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ( playlistExpandable)
        {
            if ( ! Audio542671_PlaylistManager.isSavingOrExpanding( this ) )
            {
                savePlaylist();
            }
        }

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true);
            cacheSyncTask = null;
        }

        if ( serviceBound || serviceBinding )
        {

            unbindService( audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ( cacheServiceBound )
        {
            unbindService( cacheConnection );
            cacheServiceBound = false;
        }

        if ( audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            localBroadcast.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            localBroadcast.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * A toolbar color of -1 keeps the panel background; the header color is applied to the
     * controls either way, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady( int toolbarColor, int headerColor )
    {
        if ( toolbarColor != -1 )
        {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControls != null )
            {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( headerColor );
    }


    /**
     * Gives audio_event: toLowerCase turns Audio into audio before the suffix is added.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * statusText is updated even when the view is missing, so saved state and the stale-title
     * checks still see the latest text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById( R.id.track_title);
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText( trackTitle );
        }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById( R.id.time_current);
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText( currentTimeText );
        }
    }


    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById( R.id.time_total);
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText( totalTimeText );
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeName( int ringtoneType )
    {
        int resId;
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType );
        }

        return getString(resId);
    }


    /**
     * Supplies audio_main as the layout; the views this class looks up by id come from it and from
     * the controls stub inflated in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView( DEFAULT_CONTENT_VIEW_ID);
    }

}
