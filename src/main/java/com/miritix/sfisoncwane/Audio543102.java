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
import android.content.res.AssetManager;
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
 * Activity for one playlist screen. It is the click listener for the transport buttons and the
 * mode indicators, and it receives the adapter's row clicks and long-press menu requests. Most of
 * its fields are shared between lifecycle callbacks, service connections, broadcast receivers and
 * a background cache pass, so a change to one path usually needs checking against the others.
 */
public class Audio543102  extends AndromoActivity implements  View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Local broadcast manager obtained in onCreate. onStart registers three receivers with it and
     * onStop unregisters them, so they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1, and used as the background
     * of the music controls bar.
     */
    private int toolbarColor;
    /**
     * String resource for the app name, or -1 until onCreate looks it up. Share text falls back to
     * it when no track description can be built.
     */
    int appNameRes = -1;
    /**
     * Tone type waiting on a permission dialog or the write-settings screen: 1 ringtone, 2
     * notification, 3 alarm, -1 for none. It is cleared together with pendingItemIndex on every
     * path that finishes or abandons the request.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track the pending tone request is for, or -1. It has to survive a trip
     * to the system settings screen, since onActivityResult and onRequestPermissionsResult read it
     * back.
     */
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so each new message replaces the text of the same
     * Toast instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and for a shuffle or repeat indicator that is switched on.
     * applyToolbarColors overwrites it from the theme or from the toolbar swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for a shuffle or repeat indicator that is switched off. applyToolbarColors derives it
     * from the active colour.
     */
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and onStop, or until onServiceDisconnected clears it.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. It stops onStart from binding twice while a connection
     * is still pending, and it lets onStop unbind even when the connection callback has not
     * arrived yet.
     */
    private boolean serviceBinding = false;
    /**
     * Switches for the long-press menu entries. The ringtone entry also needs a device with
     * telephony, and each switch is checked again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    /**
     * True while the cache service connection is up. onStart binds only when it is false.
     */
    private boolean cacheBound;
    /**
     * Visibility the blinker applies to the current-time text on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, which is the main thread. Fetcher callbacks
     * post through it so that dialog and view work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * The bound playback service, or null before the connection arrives and after onDestroy. Every
     * method that uses it checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The cache pass that is running now, if any. startCacheSync cancels it before starting a new
     * one and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2). onCreateDialog inflates it and onPrepareDialog
     * fills it.
     */
    private View infoView;


    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and several paths compare it with the no_track string to decide whether a
     * title is already showing.
     */
    private String statusText;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service comes out of binder.serviceRef.get(), and the code below checks the
            // result for null before using it.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons as soon as the service is known.
            // This runs before the playlist is reconciled, so the idle state can show until later
            // broadcasts or calls update it.
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                // Returning to a screen whose list is paused in the service starts the time blink
                // again, because the Paused broadcast may have been sent while no receiver was
                // registered.
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // Reconciles the lists. A service with no list or an empty list receives this screen's
            // list. A service holding the same playlist keeps its own instance, which this screen
            // then adopts along with the adapter, so the current index and playback state match
            // what is really playing. A service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(serviceList);
                    }
                }
                // A pending auto-play runs once here if the list already exists. An explicit track
                // index from the launching intent takes priority over autoPlayFirst, and both are
                // cleared so that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are redrawn last, after the service can answer as a fallback source
            // for the modes.
            updatePlaylistIndicators();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference, so later calls still
            // reach the old object until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // Like the playback service, the cache service is reached through the binder's
            // serviceRef.
            audioCache = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Points the cache service at the shared cache file first, then passes this screen's
            // own cache file name to mergeAndDelete. The sync pass follows because the cache is
            // now available.
            audioCache.selectFile("audio_cache.dat");
            audioCache.mergeAndDelete("Audio543102_cache.dat");
            // startCacheSync does nothing until the playlist exists as well. In that case
            // refreshAdapter starts the pass once the list arrives.
            startCacheSync();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheControl is cleared, but audioCache keeps its reference; code that tests
            // audioCache for null can still reach it after the disconnect.
            cacheControl = null;
        }
    };

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and the service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play track 0 once the list and service are ready. onCreate sets it to false, so
     * only a later assignment could turn it on.
     */
    private boolean autoPlayFirst;
    /**
     * Set to true when the activity is about to be recreated for a configuration change and back
     * to false in onPause.
     */
    private boolean retainInstance;
    /**
     * True when the resource track arrays need the playlist manager to expand them. It decides
     * between loading and building the list, and it controls both the refresh menu item and saving
     * on onStop and onRestart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only while needsRefresh is true; null before the menu exists.
     */
    private MenuItem refreshItem;
    /**
     * A refresh spinner was asked for before the menu item existed. onCreateOptionsMenu starts it
     * then, and it is kept in instance state.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable lists and kept in
     * instance state.
     */
    private boolean needsRefresh;
    /**
     * The list this screen shows. It can be replaced by one from the playlist manager or by the
     * service's own instance of the same playlist.
     */
    private Playlist playlist;
    /**
     * Only ever cleared, in the cache connection's onServiceDisconnected.
     */
    private AudioCacheControl cacheControl;
    /**
     * Cached view lookups, found lazily. onStop drops seekBar and titleView so they are looked up
     * again; playTrackAt also drops titleView, which makes updatePlaybackUi rewrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blinks the current time text while playback is paused.
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        // Each tick flips the current time between visible and hidden; blinkVisible holds the
        // visibility to apply on the next tick.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time every second while playing.
    private Runnable progressRunnable = new Runnable() {
        // Runs every 1000 ms while the service is playing and stops rescheduling as soon as it is
        // not. A position of -1 from getCurrentPosition means there is no position, and the time then
        // shows 0:00.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int progress = audioService.getCurrentPosition();
            String progressTime;
            if (progress != -1) {
                seekBar.setProgress(progress);
                progressTime = TimeFormat.format(progress);
            } else {
                seekBar.setProgress(progress);
                progressTime = "0:00";
            }
            setCurrentTimeText(progressTime);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then the non-empty artist, album and genre in
     * brackets, separated by commas, then the uri for remote items. An item with no title falls
     * back to its uri alone. Whatever the result, it is passed through the listening_to format
     * string, so even a null item yields that string with an empty argument.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String genre = audioItem.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // Example: title "Song", no artist, album "Best", genre "Rock" gives "Song (Best,
                // Rock)"; with only an artist "Ann" it gives "Song (Ann)". No brackets are added
                // when all three are empty.
                if (hasArtist || hasAlbum || hasGenre) {
                    String meta = " (";
                    if (hasArtist) {
                        meta += artist;
                        if (hasAlbum) {
                            meta += ", " + album;
                            if (hasGenre) {
                                meta += ", " + genre;
                            }
                        } else if (hasGenre) {
                            meta += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        meta += album;
                        if (hasGenre) {
                            meta += ", " + genre;
                        }
                    } else if (hasGenre) {
                        meta += genre;
                    }
                    meta += ")";
                    trackTitle += meta;
                }
                String url = audioItem.uri;
                // Remote items also carry their uri, separated from the title by one space, so the
                // shared text points to the stream or file being played. Local items share the
                // title only.
                if (audioItem.isRemote()) {
                    trackDescription = trackTitle;
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += url;
                } else {
                    trackDescription = trackTitle;
                }
            } else {
                // An untitled item uses its uri, or stays empty when the uri is null or empty.
                trackDescription = "";
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }
    /**
     * Sets the track at index as a tone of the given type, first making sure the app holds
     * WRITE_EXTERNAL_STORAGE. Both values are stored as pending because the permission answer
     * comes back asynchronously. The type doubles as the request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void requestSetAs(final int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation should be shown, the user is asked first, and
            // the system request follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio543102.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                // Cancel, or any other button, abandons the request so a stale
                                // index cannot be used later.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // With no explanation needed, the system prompt opens at once, using the type as
                // the request code.
                ActivityCompat.requestPermissions(Audio543102.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returns without setting anything; onRequestPermissionsResult finishes the job with
            // pendingItemIndex once the user answers.
            return;
        }
        // Only types 1 to 3 do anything; any other value falls through and simply clears the
        // pending request.
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }
    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing maxAge
     * in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts, and NOT_LOADED leads to a full expansion through expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.miritix.sfisoncwane.Audio543102.PlaylistManager.action.LOAD",
                null, this, Audio543102_PlaylistManager.class);
        intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME",
                "Audio543102_playlist.json");
        intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }
    /**
     * State of the track-info dialog. It is saved and restored through instance state so the
     * dialog can be rebuilt with the same text and scroll position after recreation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched; saved as GettingTrackInfo so a fetch cut off by recreation
     * can start again in onPrepareDialog.
     */
    AudioItem trackInfoItem;
    /**
     * The metadata fetch in progress. It is cancelled by the progress dialog's cancel listener and
     * by onDestroy.
     */
    InfoTask infoTask;
    /**
     * Uri of the live stream whose last info request failed with ERROR_NOT_STATUS_LINE or
     * ERROR_UNREADABLE; a later request for the same uri skips the network. It is volatile because
     * fetcher callbacks write it while the main thread reads it.
     */
    volatile String lastBad7Html;
    /**
     * True while the info dialog is open. It is cleared by the dialog's OK and cancel handlers and
     * kept in instance state.
     */
    boolean showingTrackInfo;
    /**
     * Ends a fetch: the task fields are cleared at once, and then, on the handler's thread, the
     * progress dialog (id 3) is removed, the info fields are filled and the info dialog (id 2) is
     * shown. A null or empty StreamInfo shows the item's title and description only.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String description = audioItem.description;
                    // The reference comparison with StreamInfo.empty() catches the value that
                    // onPrepareDialog passes when it skips a request for a uri that failed before.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        infoTitle = audioItem.title;
                        infoShoutcast = "";
                    } else {
                        // The song title goes two line breaks below the station title; for example
                        // "Radio A", a blank line, then "Song B". The stream block is five lines:
                        // status, listeners, peak, maximum and bitrate.
                        String NEWLINE = System.getProperty("line.separator");
                        infoTitle = audioItem.title;
                        if (streamInfo.getSongTitle().length() > 0) {
                            infoTitle += NEWLINE +
                                    NEWLINE + streamInfo.getSongTitle();
                        }
                        // Any non-zero online value counts as online.
                        String status = getString(streamInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                        infoShoutcast = status + NEWLINE +
                                listeners + NEWLINE +
                                peakListeners + NEWLINE +
                                maxListeners + NEWLINE +
                                bitrate;
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those rows and the dialog shows title, stream details and description.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = description;
                    // A freshly fetched dialog starts at the top; only a restored dialog uses a
                    // saved scroll offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }
    /**
     * Shows the shuffle state: SHUFFLE tints the indicator with activeColor, and every other mode
     * uses inactiveColor together with the normal shuffle drawable. A missing indicator view skips
     * the whole switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        int shuffleResId;
        int color = inactiveColor;
        if (shuffleImage != null)
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleResId = R.drawable.ic_shuffle_black_24dp;
                shuffleImage.setImageDrawable(getResources().getDrawable(shuffleResId));
                shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                color = activeColor;
                shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleResId = R.drawable.ic_shuffle_black_24dp;
                shuffleImage.setImageDrawable(getResources().getDrawable(shuffleResId));
                shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    /**
     * Applies a shuffle mode to both the screen's list and the service's list, redraws the
     * indicator, stores the mode and shows the toast if one is given. Switching to SHUFFLE
     * reshuffles the lists; going back to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the screen's
                // freshly shuffled list. When the service holds the same instance, as
                // onServiceConnected can arrange, it was shuffled a moment ago, and a second
                // shuffle would change the order again.
                boolean isActivePlaylist = false;
                if (playlist != null) {
                    isActivePlaylist = serviceList.hasSameOrder(playlist);
                }
                if (!isActivePlaylist) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by enum name under PLAYLIST_MODE; getSavedShuffleMode turns it back with
                // valueOf, so renaming an enum constant breaks reading preferences saved under the
                // old name.
                prefsEditor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears and
                // before any later read.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Shows the repeat state: OFF and unknown values use the plain repeat drawable with
     * inactiveColor, ALL_TRACKS uses the plain drawable with activeColor, and ONE_TRACK uses the
     * repeat-one drawable with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        int repeatResId;
        int color = inactiveColor;
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    repeatImage.setImageDrawable(getResources().getDrawable(repeatResId));
                    repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    color = activeColor;
                    repeatImage.setImageDrawable(getResources().getDrawable(repeatResId));
                    repeatImage.setColorFilter((ThemeUtils.resolveColor(this, R.attr.colorPrimary)));
                    repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatResId = R.drawable.ic_repeat_one_black_24dp;
                    color = activeColor;
                    repeatImage.setImageDrawable(getResources().getDrawable(repeatResId));
                    repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatResId = R.drawable.ic_repeat_black_24dp;
                    repeatImage.setImageDrawable(getResources().getDrawable(repeatResId));
                    repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Unlike shuffle, the repeat mode is pushed to the service through setRepeatMode, not by
     * writing the service list's field. The local list, the indicator, the REPEAT_MODE preference
     * and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode in preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                        repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * Both modes come from getShuffleMode and getRepeatMode, which look at the saved preferences
     * first, so the indicators show the stored choice even before a list or a service exists.
     */
    private void updatePlaylistIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * The same click listener receives both OK and Cancel and tells them apart by the which
     * argument. Dismissing with back or a tap outside goes only to cancelListener, which is why
     * callers clear their pending state in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * The pause button is shown only when showPause is true and the service is holding this
     * screen's list; otherwise the play button is shown. The two buttons are never visible
     * together, and each is looked up lazily in case the controls were inflated late.
     */
    private void updatePlayPause(boolean showPause) {
        boolean pauseVisible = showPause && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True for a non-null string other than lastBad7Html; null never counts as different.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null && !url.equals(lastBad7Html));
    }
    /**
     * Asks the user to let the app change system settings, which setting a tone needs. OK opens
     * the system screen for this package with WRITE_SETTINGS_REQUEST_CODE. When the user comes
     * back, onActivityResult checks the permission again and, if it was granted, continues with
     * requestSetAs using the stored type and index.
     */
    private void requestWriteSettings(final int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this app's package so that the settings screen
                            // opens on its own entry.
                            intent.setData(Uri.parse("package:com.miritix.sfisoncwane"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Null or empty messages are ignored, which lets callers pass a null toast message to mean "no
     * toast".
     */
    private void showToast(String toastMessage) {
        if (toastMessage == null || toastMessage.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }
    /**
     * Works out the control colours and applies them. An argument of -1 takes the active colour
     * from the control colour of the toolbar theme; when there is no toolbar theme, the current
     * activeColor is kept. The inactive colour is derived from the active one through the toolbar
     * theme, or equals it when there is no theme. Play, pause, prev, next and the time and title
     * texts get the active colour, and both indicators get the inactive colour.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        // Without a toolbar theme the inactive colour equals the active colour, so switched-on and
        // switched-off indicators look the same.
        int inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(
                    this, toolbarTheme), this.activeColor);
        }
        this.inactiveColor = inactiveColor;
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.activeColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are set to the inactive tint whatever their mode; only the next
        // updatePlaylistIndicators call marks an enabled mode with activeColor again.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }
    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index gives an item, that the item is not a live stream, and, for ringtones only, that the
     * device has telephony. Each failure shows a long toast and returns. On success
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        AudioItem selectedItem = null;
        if (!isStorageMounted()) {
            // getTypeName throws IllegalArgumentException for any type other than the three
            // RingtoneManager constants. Every caller here passes one of those three.
            String typeName = getTypeName(type);
            String message =
                    getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // A null playlist gets its own error message, while an invalid index leaves selectedItem
        // null and gets the could-not-get-item message below.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                selectedItem = playlist.getItem(index);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.type.isLiveStream()) {
            String typeName = getTypeName(type);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm tones are allowed without telephony; only the ringtone needs a
        // phone radio.
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent =
                new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.miritix.sfisoncwane.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.miritix.sfisoncwane.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.miritix.sfisoncwane.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * Plays the track at index. It moves the local list's current index, reads the item from the
     * adapter, hands the whole list to the service with its error count and resume flag reset, and
     * starts the service's play action with TRACK_INDEX. Without an item or a bound service only
     * the local index moves. The service is bound here if it is not already.
     */
    private void playTrackAt(int index) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, before any caller can reach this method.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
            audioItem = listAdapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePlayback(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

            intent.putExtra("com.miritix.sfisoncwane.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping titleView makes the next updatePlaybackUi rewrite the title from the
            // service's now-playing text, even if a title is already showing.
            titleView = null;
            // A screen that is not yet bound binds with the same play intent, and
            // onServiceConnected then refreshes the controls; a bound screen refreshes them at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * in instance state and compared by the state handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Starts a full rebuild of the list from the resource arrays. The manager receives, through
     * setCurrentPlaylist, a list built from the expander without loadTracks and carrying the
     * current modes. It expands that list and, because of SAVE_AFTER_EXPANDING, writes it to the
     * JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.sfisoncwane.Audio543102.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio543102_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio543102/playlist_2";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The seed list is handed over through the manager's static field before the service
        // starts, so the EXPAND action can pick it up.
        Audio543102_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543102_track_files);
        intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543102_track_titles);
        intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543102_track_descriptions);
        intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543102_track_types);
        intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME",
                "Audio543102_playlist.json");
        intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the refresh spinner now, or marks it pending when the menu item does not exist
        // yet; PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshIndicator();
    }
    /** Starts a CacheSyncTask pass once the screen has both its playlist and the cache service. */
    private void startCacheSync() {
        if (playlist != null && audioCache != null) {
            // Only one pass should be writing flags at a time, so an earlier one is cancelled
            // first. The cancel also interrupts its thread, because the argument is true.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The activity reference has to be set before execute, since doInBackground reads
            // every field through it.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Shows the current playlist. On the first call it creates the adapter, with this activity as
     * context, row-click listener and context-menu listener; on later calls it hands the new list
     * to the existing adapter. It then restores the saved scroll position, starts a cache pass and
     * consumes any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter =
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio543102);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int index = autoPlayTrack;
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a playing track or this list's own paused track is never
                // interrupted. For example, with the service playing another screen's list,
                // AutoPlayTrack 2 is dropped without playing. The flags are cleared in every case.
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isCurrentPlaylist)) {
                    playTrackAt(index);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }
    /**
     * Mode preferences are kept in a file named after a general audio activity, not this screen,
     * so every screen that uses the same file name shares the shuffle and repeat choices.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.miritix.sfisoncwane.AudioActivity";
        SharedPreferences prefs =
                getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs;
    }
    /**
     * Repeat mode with preferences first. getSavedRepeatMode returns OFF when nothing was stored
     * and only returns null when the preferences object itself is null, so the fallbacks to the
     * list, then the service, then OFF apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Shuffle mode with the same order of sources as getRepeatMode: preferences, then the list,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String thisDefault = Playlist.RepeatMode.OFF.name();
            String repeatModePref =
                    prefs.getString("REPEAT_MODE", thisDefault);
            // valueOf throws IllegalArgumentException when the stored string is not a constant
            // name.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(repeatModePref);
            return repeatMode;
        }
        return null;
    }
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String thisDefault = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModePref =
                    prefs.getString("PLAYLIST_MODE", thisDefault);
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModePref);
            return shuffleMode;
        }
        return null;
    }
    /**
     * Scroll position is kept in this activity's own private preferences, which getPreferences
     * separates from the shared mode file.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndexDefault = 0;
            int listIndex = prefs.getInt("listIndex", listIndexDefault);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Records the first fully visible row, using 0 when no row is fully visible, together with the
     * list's playback state and current index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    prefsEditor.putString("playerState",
                            playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }
    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * it says nothing about whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * From Android M the write-settings permission has to be checked at run time; on older
     * versions it is granted at install, so the check returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }
    /**
     * A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE;
     * when no TelephonyManager is returned, the answer stays true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            } else {
                hasTelephony = true;
            }
        }
        return hasTelephony;
    }
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Expanding the refresh item's action view is what shows the spinner. Without the item,
     * refreshPending makes onCreateOptionsMenu start it later.
     */
    private void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    /**
     * refreshPending is cleared even without a menu item, so a stopped refresh is not started
     * again when the menu is created.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }
    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.clearCache runs before the comparisons below, whenever the service
                // holds a list.
                Playlist.clearCache();
                // When the service already holds exactly the screen's current list, no index needs
                // recovering. Otherwise a service playing a different playlist is left untouched,
                // and for the same playlist the service's current track has to be found in the new
                // list.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's current index is kept if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. Example: the service plays "b.mp3" while its list
                    // index has drifted, and the new list holds "b.mp3" at position 5, so index 5
                    // is selected.
                    if (index == -1 ||
                            !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so that rows drawn from the new list show
                // the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This also runs when the service has no list at all, which hands it the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
    /**
     * Background pass over the screen's playlist that brings each track's cache record into line
     * with the file on disk and, when the service is bound, with the track being played.
     * doInBackground returns whether any record changed, and onPostExecute redraws the list on the
     * main thread only in that case. It reads the activity's fields from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio543102 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCache != null) {
                // Both network checks are read once per pass, not per track.
                boolean storageReady = NetworkChecker.isStorageReady();
                boolean autoDownload = NetworkChecker.isAutoDownloadAllowed();
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
                    // With another playlist in the service, currentAudioItem is AudioItem.empty();
                    // isCurrentTrack is only ever used together with isCurrentPlaylist, so it
                    // never marks a track in that case.
                    AudioItem currentAudioItem =
                            isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; i++) {
                        // Cancellation is checked once per track, so a cancelled pass stops
                        // between tracks and leaves the records it already updated.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentAudioItem);
                            // Only tracks for which isDownloaded returns true get their records
                            // reconciled with disk and with the download queue.
                            if (activity.audioCache.isDownloaded(url)) {
                                CacheItem item = activity.audioCache.getItem(url);
                                // A record that says downloaded but has no file, or that is
                                // checked while storage is not ready, has its downloaded flag
                                // cleared. A storage outage therefore counts the same as a deleted
                                // file.
                                if (item.downloaded) {
                                    boolean cacheExists = false;
                                    if (storageReady && activity.audioCache != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.audioCache.getFilePath(item.fileName));
                                        if (file.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                    if (!cacheExists) {
                                        activity.audioCache.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.DownloadState.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (storageReady && activity.audioCache != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.audioCache.getFilePath(item.fileName));
                                        if (file.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                    if (cacheExists) {
                                        activity.audioCache.setItemFlag(url, true);
                                    } else {
                                        activity.audioCache.setItemState(url, CacheItem.DownloadState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadState cacheState = item.state;
                                // Queued tracks start downloading only when automatic downloads
                                // are allowed and the item is cacheable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.DownloadState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCache.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.DownloadState.PLAYING ||
                                        cacheState == CacheItem.DownloadState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCache.setItemState(url, CacheItem.DownloadState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service's live state, whatever isDownloaded returned for it. A
                            // stopped service leaves the mark alone.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCache.setItemState(url, CacheItem.DownloadState.STREAMING);
                                    } else {
                                        activity.audioCache.setItemState(url, CacheItem.DownloadState.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused()) {
                                    activity.audioCache.setItemState(url, CacheItem.DownloadState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the disk checks run, because there is no
                    // playback state to compare against.
                    int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCache.isDownloaded(url)) {
                                CacheItem item = activity.audioCache.getItem(url);
                                if (item.downloaded) {
                                    boolean cacheExists = false;
                                    if (storageReady && activity.audioCache != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.audioCache.getFilePath(item.fileName));
                                        if (file.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                    if (!cacheExists) {
                                        activity.audioCache.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.DownloadState.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (storageReady && activity.audioCache != null &&
                                            item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.audioCache.getFilePath(item.fileName));
                                        if (file.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                    if (cacheExists) {
                                        activity.audioCache.setItemFlag(url, true);
                                    } else {
                                        activity.audioCache.setItemState(url, CacheItem.DownloadState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled pass does not redraw even if it changed
            // records, and the next pass or state broadcast will.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Brings the player controls up to date from the bound service. When there is no service, or
     * the service holds another playlist, everything is reset to the no-track state and the list
     * is redrawn. Otherwise the seek bar, title, current and total times, and play and pause
     * buttons are set from the service, and the one-second progress updates start if it is
     * playing.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int trackDuration = audioService.getDuration();
                // The seek bar uses the duration as its maximum, so progress and seekTo share the
                // units of getCurrentPosition and getDuration.
                seekBar.setMax(trackDuration);
                // The title is replaced only when the view was dropped, by playTrackAt or onStop,
                // or when it still shows no_track. Titles pushed in by NOW_PLAYING_TEXT or error
                // broadcasts therefore survive ordinary refreshes.
                boolean setTitle = (titleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track));
                if (setTitle) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                String currentTime;
                // -1 from getCurrentPosition means there is no position; the bar then goes to 0
                // and the time to 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    currentTime = TimeFormat.format(progress);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                int trackLength = audioService.getDuration();
                String totalTime = "0:00";
                // A duration of -1 keeps the total at 0:00.
                if (trackLength != -1) {
                    totalTime = TimeFormat.format(trackLength);
                }
                setTotalTimeText(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // A service with this playlist but no track shows an enabled bar at 0 and keeps
                // the times already shown.
                seekBar.setProgress(0);
            }
            // Listen for seek bar changes
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    return;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    return;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, so the setProgress calls made by this class, which
                    // report fromUser as false, do not feed back into seekTo. Progress shares the
                    // units of getDuration because the bar's maximum was set from it.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }
            });
            // updatePlayPause also requires this playlist to be in the service, which is already
            // true on this path.
            updatePlayPause(audioService.isPlaying());
        }
    }
    /**
     * Hands the current list to the manager through its static field, then starts the SAVE action
     * that writes it to this screen's JSON file. The PLAYLIST_SAVED broadcast that follows needs
     * no handling.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.miritix.sfisoncwane.Audio543102.PlaylistManager.action.SAVE",
                null,
                this,
                Audio543102_PlaylistManager.class);
        intent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME",
                "Audio543102_playlist.json");
        Audio543102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Making the time visible again matters because the blinker may stop on a hidden tick.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so a click with no valid position starts nothing.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        String eventName = getEventName();
        String eventSource = getActivityTitleForAnalytics();
    }
    /**
     * Builds the long-press menu for one row. The track-info entry is added only for a real item,
     * and the ringtone entry also needs telephony. An invalid index adds nothing at all, not even
     * a header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem audioItem;
        if (playlist != null && playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543102_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared ParentChecker for this
        // activity with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Return path from the write-settings screen. When the permission is now granted and both
     * pending values are set, requestSetAs continues with the storage check and the tone; when it
     * is still refused, the pending request is dropped. super is always called afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        requestSetAs(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the transport buttons and the two mode indicators by view id. Play, pause and stop
     * only work with a bound service. Prev and next drive the service when it holds this playlist,
     * and otherwise only move the local selection without playing anything.
     */
    @Override

    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the local list to the service and plays its current index, or 0 without a
        // list, with PLAYER_TYPE 0. Unlike playTrackAt it neither binds nor refreshes the UI here,
        // and the service's state broadcasts update the controls.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                int index = playlist != null?playlist.getCurrentIndex():0;
                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra("com.miritix.sfisoncwane.extra.TRACK_INDEX", index);
                intent.putExtra("com.miritix.sfisoncwane.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String eventSource = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Clicking the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows the
            // matching toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Clicking the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back
            // to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }
    /**
     * Carries out a long-press menu action for one playlist row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An item id of -1 does not come from the row menu, so it goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The item id carries the playlist index and the group id carries the action, as set by
        // menu.add in onCreateItemContextMenu. That method adds groups 1 to 4 and 6; groups 11 to 19 are
        // handled here as well.
        switch (menuItem.getGroupId()) {
            case 1:
                // Tone entries go straight to requestSetAs when the app can write system settings;
                // otherwise the user is first sent to the settings screen, and onActivityResult
                // resumes the request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Shares the row's description as plain text. An empty description falls back to the
            // listening_to text with the app name, and a missing item shows an error and shares
            // nothing.
            case 4:
                if (shareEnabled) {
                    String description = null;
                    Intent textIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppNames.getAppName(this, appNameRes));
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (description != null) {
                            textIntent = new Intent(android.content.Intent.ACTION_SEND);
                            textIntent.setType("text/plain");
                            textIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (textIntent != null) {
                        startActivity(textIntent);
                    }
                }
                break;
            // The progress dialog is shown here, and onPrepareDialog for id 3 then starts the
            // fetch for trackInfoItem.
            case 6:
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
                break;
            // Download with automatic playback: a PendingIntent is built that will start
            // AudioService's PLAY action for this track, carrying the playlist id, the manager
            // prefix, the title and a second PendingIntent that reloads the saved list. It goes to
            // the cache service directly when bound, or inside a DOWNLOAD intent when not. Live
            // streams and items that cannot be cached are skipped.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                PendingIntent autoPlayIntent = null;
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // PendingIntents that differ only in extras are otherwise treated
                                // as the same, and a new one would replace an earlier track's
                                // intent.
                                int requestCode = IdGenerator.nextId();
                                Playlist list = playlist;
                                String trackTitle = audioItem.title;
                                Intent autoPlay =
                                        new Intent("com.miritix.sfisoncwane.audio.action.PLAY", null, this, AudioService.class);
                                autoPlay.putExtra("com.miritix.sfisoncwane.extra.TRACK_INDEX", index);
                                autoPlay.putExtra("com.miritix.sfisoncwane.extra.PLAYER_TYPE", 0);
                                if (list != null) {
                                    autoPlay.putExtra("com.miritix.sfisoncwane.extra.PLAYLIST_ID", list.id);
                                }
                                autoPlay.putExtra("com.miritix.sfisoncwane.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio543102_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    autoPlay.putExtra("com.miritix.sfisoncwane.extra.TITLE", trackTitle);
                                }
                                Intent loadListIntent = Audio543102_PlaylistManager.createLoadIntent(
                                        this, "Audio543102_playlist.json");
                                PendingIntent loadPlaylist = PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadListIntent, 0);
                                autoPlay.putExtra("com.miritix.sfisoncwane.extra.PLAYLIST_LOAD_INTENT",
                                        loadPlaylist);
                                autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                                if (autoPlayIntent != null) {
                                    if (audioCache != null) {
                                        audioCache.download(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent startIntent =
                                                new Intent("com.miritix.sfisoncwane.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        startIntent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.miritix.sfisoncwane.extra.AUTOPLAY", true);
                                        startIntent.putExtra("com.miritix.sfisoncwane.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(startIntent);
                                    }
                                    String eventName = getEventName();
                                    String eventSource = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Plain download with no playback afterwards, with the same rules for live streams and
            // cacheable items as the auto-play entry.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCache != null) {
                                    audioCache.downloadFile(audioItem.uri);
                                } else {
                                    Intent startIntent =
                                            new Intent("com.miritix.sfisoncwane.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    startIntent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.miritix.sfisoncwane.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13:
                if (playlist != null && audioCache != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play entries start the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(index);
                String eventName = getEventName();
                String eventSource = getActivityTitleForAnalytics();
                break;
            // Pause acts only when the row is the current track of the list the service holds; the
            // error count and resume flag are reset before the pause action is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistAndTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (isCurrentPlaylistAndTrack) {
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            // Stop follows the same rule as pause: only the current track of the service's list,
            // with the error count and resume flag reset first.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistAndTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (isCurrentPlaylistAndTrack) {
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;
            // Restart from the beginning. The current track is also seeked to 0, while the cache
            // priority is reset for any track whenever the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistAndTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    boolean refresh = false;
                    if (isCurrentPlaylistAndTrack) {
                        audioService.errorCount = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setItemPriority(playlist.getItemUri(index), 0);
                        }
                        refresh = true;
                    } else if (audioCache != null) {
                        audioCache.setItemPriority(playlist.getItemUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file through the bound cache service, or through a DELETE
            // intent to AudioCacheService when it is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteFile(audioItem.uri);
                        } else {
                            Intent startIntent =
                                    new Intent("com.miritix.sfisoncwane.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            startIntent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
    /**
     * Sets up the screen. The base class sets the content view in its onCreate; after that the
     * music controls stub is inflated and the buttons and list are wired, saved state is restored
     * and the auto-play request is read. The list is then loaded, expanded or built, and the ad,
     * rotation and colours follow. The service itself is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio543102_activity_title);
        // The player controls come from a ViewStub filled with music_controls; when inflation
        // gives no view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep the id of its own root.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when its contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once; the field keeps the result for the share fallback.
        if (appNameRes == -1) {
            appNameRes = AppNames.getAppNameRes(this);
        }
        boolean fromSavedInstanceState = false;
        // Restores the info dialog text, the failed stream uri, any unfinished fetch, the title
        // and the refresh-menu flags after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // fromSavedInstanceState becomes true only when an info fetch was still running, which
            // later forces a fresh list load.
            if (trackInfoItem != null) {
                fromSavedInstanceState = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack is consumed by onServiceConnected or refreshAdapter, whichever first has
        // both a playlist and a service, and is read only when the screen is first created.
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start; a recreated screen ignores it so
        // a rotation does not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        boolean isListBeingLoaded =
                Audio543102_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is already loading or expanding, no new request is sent and the pending
        // broadcast will deliver the list. On a fresh start the expandable flag still has to be
        // worked out, and the spinner shows only while an expansion is running.
        if (isListBeingLoaded) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio543102_track_types,
                                R.array.Audio543102_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio543102_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio543102_track_types,
                            R.array.Audio543102_track_files);
            // An expandable list is loaded from its saved file if that file is under 24 hours old,
            // which is 86,400,000 ms. A screen recreated with the info dialog open or a fetch in
            // progress uses a maximum age of 0 instead.
            if (playlistExpandable) {
                needsRefresh = true;
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                if (showingTrackInfo || fromSavedInstanceState) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with the saved modes, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio543102/playlist_2";
                Playlist.PlaylistExpander trackExpander = expander.loadTracks(this,
                        R.array.Audio543102_track_files,
                        R.array.Audio543102_track_titles,
                        R.array.Audio543102_track_descriptions,
                        R.array.Audio543102_track_types);
                trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colours are used until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }
    /**
     * Builds dialog 2, the track-info dialog around infoView, and dialog 3, the indeterminate
     * "getting track info" progress dialog. The info dialog's OK and cancel both clear
     * showingTrackInfo so that it is not restored after recreation. Any other id goes to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                infoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog
                        // only when a task exists; without one the dialog simply closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Pins the share item to the action bar when sharing is shown, or removes it. The refresh item
     * is kept only when needsRefresh is true, and a spinner that was asked for before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        // Shows the content ad once the delayed ad load happens.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);
    }
    /**
     * Cancels any info fetch and drops the service reference; unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.share:
                String description = "";
                // When the service has a track, the share text comes from its now-playing text,
                // unless that text is no_track, with the uri added for remote items. Otherwise it
                // comes from this list's current item through describeTrack, and the app name is
                // the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    description = describeTrack(audioItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppNames.getAppName(this, appNameRes));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat choices in the options menu apply only while a list exists; without one
            // they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The go-to-current-track entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position before rebuilding, so that refreshAdapter can
            // restore it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String eventSource = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // If we already handled it, no need to process it further.
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are saved each time the screen leaves the
        // foreground.
        saveListPosition();
        retainInstance = false;
    }
    /**
     * Fills a dialog just before it shows. For id 2, each info section shows its heading, line and
     * text only when its field is non-empty. For id 3, the fetch starts, chosen by item type: live
     * streams go to MetadataFetcher unless their uri matches lastBad7Html, assets go to
     * AssetInfoFetcher through an asset file descriptor, and other items go to TrackInfoFetcher.
     * Every outcome ends in showTrackInfo or in removing the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && infoView != null) {
            TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title is replaced by the track_has_no_title text, so the dialog's first
                // line is never blank.
                if (infoTitle != null && infoTitle.length() > 0) {
                    titleTextView.setText(infoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(infoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(infoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(infoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(infoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(infoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    InfoTask.OnCompletionListener listener = null;
                    String url = audioItem.uri;
                    // A live stream whose URI equals lastBad7Html skips the request and shows the
                    // info without stream details.
                    if (differsFromLastBad(url)) {
                        // The item is remembered so that a recreation during the request saves it
                        // and fetches again.
                        trackInfoItem = audioItem;
                        listener =
                            new InfoTask.OnCompletionListener() {
                                public void onCompletion(int errorCode, StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                // Only the two listed error codes mark the uri as bad; other
                                // errors still show the dialog without stream details but allow a
                                // retry later.
                                public void onError(int errorCode, String errorText) {
                                    if (errorCode == InfoTask.ERROR_NOT_STATUS_LINE || errorCode == InfoTask.ERROR_UNREADABLE) {
                                        lastBad7Html = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, null);
                                }
                            };
                        MetadataFetcher fetcher = new MetadataFetcher(listener);
                        infoTask = fetcher;
                        fetcher.execute(new String[]{url});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    final InfoTask.OnCompletionListener metadataListener = new InfoTask.OnCompletionListener() {
                        public void onError(int errorCode, String errorText) {
                            showTrackInfo(audioItem, null);
                        }

                        // Completion posts the dialog work to the handler. Errors call
                        // showTrackInfo directly, which posts its own work, so both paths end on
                        // the main thread.
                        public void onCompletion(int errorCode, final StreamInfo info) {
                            trackInfoItem = null;
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                            }
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, info);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoFetcher fetcher = new AssetInfoFetcher(metadataListener);
                        infoTask = fetcher;
                        try {
                            AssetManager am  = getAssets();
                            // The list may not be back yet when a fetch restarts after recreation.
                            String folder = playlist != null ? playlist.folder : null;
                            String uri = audioItem.uri;
                            // Asset tracks are stored under the playlist folder. For example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3", and an empty or
                            // missing folder opens the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = am.openFd(uri);
                            fetcher.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoFetcher fetcher = new TrackInfoFetcher(metadataListener);
                        infoTask = fetcher;
                        fetcher.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item to fetch, for example after a restore without a pending fetch, so the
                // progress dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    /**
     * Ticks the entries in the shuffle and repeat submenus that match the current modes, read
     * through getShuffleMode and getRepeatMode; an unknown repeat mode ticks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int currentModeId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentModeId = R.id.shuffle_mode_off;
                } else {
                    currentModeId = R.id.shuffle_mode_on;
                }
                MenuItem currentModeItem = subMenu.findItem(currentModeId);
                if (currentModeItem != null) {
                    currentModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int currentModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        currentModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        currentModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentModeItem = subMenu.findItem(currentModeId);
                if (currentModeItem != null) {
                    currentModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes 1, 2 and 3 are the tone types from requestSetAs. A grant sets the tone for
     * pendingItemIndex, and a refusal does nothing. Codes not used here go to the base class. The
     * pending request is cleared in every case, including those passed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }
    /**
     * Coming back from the stopped state, an expandable list is brought up to date from the
     * manager's status: EXPANDED rebuilds it from the resource arrays and SAVED reloads the file
     * if it is under 24 hours old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio543102_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                startPlaylistLoad(maxAge);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves what onCreate restores. The info dialog's scroll offset is saved only while the dialog
     * is showing, and on restore it defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Connects the screen each time it becomes visible: it binds the playback service with the
     * START action and PLAYER_TYPE 0 unless a bind is done or pending, binds the cache service,
     * and registers the three local receivers, each only if not already registered.
     * updatePlaybackUi then runs, and it shows the idle state when the connection has not arrived
     * yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent =
                        new Intent("com.miritix.sfisoncwane.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.miritix.sfisoncwane.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.miritix.sfisoncwane.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.sfisoncwane.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.sfisoncwane.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.sfisoncwane.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.sfisoncwane.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.miritix.sfisoncwane.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.sfisoncwane.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }
    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the cache pass is cancelled, both services are unbound and the receivers removed.
     * The title view and seek bar are dropped so they are looked up again, and the spinner is
     * stopped. Broadcasts sent while stopped are missed, which is why onServiceConnected and
     * onStart rebuild the UI from the service directly.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio543102_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is still pending is unbound too, so its connection cannot arrive after the
        // screen has stopped.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }
    /**
     * -1 means there is no swatch colour. The controls' background is then left as it is, and
     * applyToolbarColors falls back to the theme for a titleSwatch of -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleSwatch);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        // Gives audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    //------------------------------------------------------------------------------------------
    // Inner classes
    //------------------------------------------------------------------------------------------

    // AudioService broadcast receiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives playback broadcasts from the service. All of them are ignored unless the
         * service holds this screen's playlist, so another screen's playback never changes these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.miritix.sfisoncwane.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.miritix.sfisoncwane.extra.STATE");
                intent.getIntExtra("com.miritix.sfisoncwane.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blink and resets the time to 0:00 before the new track
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPause(true);
                        stopTimeBlink();
                        break;
                    // Paused switches back to the play button and starts the blinking of the
                    // current time.
                    case Paused:
                        updatePlayPause(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets the bar and time, shows the play button and stops the blink.
                    // A title that is showing is replaced by an empty string, while null or
                    // no_track is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPause(false);
                        stopTimeBlink();
                        boolean setTitle = !(statusText == null ||
                                statusText.equals(getString(R.string.no_track)));
                        if (setTitle) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so the rows show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.sfisoncwane.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast moves the bar and the time directly, using the
                // SEEK_POSITION extra or 0 when it is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.miritix.sfisoncwane.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.miritix.sfisoncwane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text shows no_track. While the service is stopped, a new
                // non-empty text clears a title that is already showing instead of displaying it;
                // for example, a stopped player showing "Song A" that receives "Song B" ends up
                // with a blank title.
                String metadata = intent.getStringExtra("com.miritix.sfisoncwane.extra.NOW_PLAYING_TEXT");
                if (metadata == null || metadata.length() == 0) {
                    metadata = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    boolean setTitle = !(statusText == null ||
                            statusText.equals(getString(R.string.no_track)));
                    if (setTitle) {
                        metadata = "";
                    }
                }
                setTrackTitle(metadata);
            } else if ("com.miritix.sfisoncwane.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reported through the state broadcasts.
            } else if ("com.miritix.sfisoncwane.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.miritix.sfisoncwane.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // AudioCacheService broadcast receiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // SetRingtoneService broadcast receiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.miritix.sfisoncwane.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.sfisoncwane.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // PlaylistManager broadcast receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
         * manager's current list with the saved modes, sync it to the service, redraw and pass it
         * on; NOT_LOADED starts a full expansion; ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced. A service with no list at
                // all also counts as current.
                boolean isCurrentPlaylist =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist selectedPlaylist =
                    Audio543102_PlaylistManager.getCurrentPlaylist();

                if (selectedPlaylist != null) {
                    playlist = selectedPlaylist;
                    // Modes stored in preferences override any that the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updatePlaylistIndicators();
                    // A loaded list is saved straight back through the manager, carrying the modes
                    // set above.
                    savePlaylistState();

                    // The service gets the list if it held this playlist before the swap, even
                    // when syncServicePlaylist already returned early because the lists were not
                    // the same playlist.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Only the load path refreshes the controls and restarts the pause blink; the
                    // expand path relies on the service's own broadcasts for that.
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays, and
                // PLAYLIST_EXPANDED will deliver the result.
                expandPlaylist();
            } else if ("com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist selectedPlaylist =
                    Audio543102_PlaylistManager.getCurrentPlaylist();

                if (selectedPlaylist != null) {
                    playlist = selectedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updatePlaylistIndicators();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no list, so a failed expansion
                // does not leave it spinning.
                stopRefreshIndicator();
            } else if ("com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.miritix.sfisoncwane.Audio543102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.miritix.sfisoncwane.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Request code for the write-settings screen, checked in onActivityResult. The permission
     * requests use 1 to 3, which reach onRequestPermissionsResult instead.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
}
