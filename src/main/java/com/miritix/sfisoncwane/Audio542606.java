/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, binds AudioService for
 * playback and AudioCacheService for downloads, and keeps its own playlist field in step with the
 * service's. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded, expanded and saved by Audio542606_PlaylistManager, whose results come back as local
 * broadcasts. Services are bound and receivers registered in onStart and released in onStop, and
 * the views, the control buttons and the CacheSyncTask all read the shared playlist, audioService
 * and audioCacheService fields. Shuffle and repeat modes persist in shared preferences and are
 * pushed to both playlists. Track info dialogs fetch their data in background tasks and post
 * results back through the handler.
 */
package com.miritix.sfisoncwane;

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
import android.support.v4.content.ContextCompat;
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

public class Audio542606 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
private static boolean sOptionEnabled = true;
/**
 * One checker shared by every instance; isParentReachable asks it with the "material" key.
 */
private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
/**
 * -1 means not resolved yet; onCreate fills it from AppNames, and the share paths use it for their
 * fallback text.
 */
int appNameRes = -1;
/**
 * Set only by onToolbarSwatchReady when the swatch is not -1, and used as the background of the
 * music controls layout.
 */
private int toolbarColor;
/**
 * Ids of the two managed dialogs; showDialog routes them through onCreateDialog and
 * onPrepareDialog, and removeDialog drops the progress one so it is rebuilt on its next use.
 */
private static final int DIALOG_TRACK_INFO = 2;
private static final int DIALOG_GETTING_TRACK_INFO = 3;
/**
 * Request code for the system write-settings screen; onActivityResult matches it, and it does not
 * collide with the context menu ids 1 to 3 that are used as permission request codes.
 */
private static final int REQUEST_WRITE_SETTINGS = 50;
/**
 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; passed to loadPlaylist as the largest age of a
 * saved playlist file.
 */
private static final long CACHE_TIMEOUT_DAY = 86400000L;
/**
 * Keys for the saved instance Bundle, written by onSaveInstanceState and read back in onCreate.
 */
private static final String pref_lastBad7Html = "LastBad7Html";
private static final String pref_gettingTrackInfo = "GettingTrackInfo";
private static final String pref_showingTrackInfo = "ShowingTrackInfo";
private static final String pref_trackInfoTitle = "TrackInfoTitle";
private static final String pref_trackInfoAlbum = "TrackInfoAlbum";
private static final String pref_trackInfoArtist = "TrackInfoArtist";
private static final String pref_trackInfoYear = "TrackInfoYear";
private static final String pref_trackInfoShoutcast = "TrackInfoShoutcast";
private static final String pref_trackInfoDescription = "TrackInfoDescription";
private static final String pref_trackInfoScrollY = "TrackInfoScrollY";
private static final String pref_statusText = "StatusText";
private static final String pref_startProgressWhenReady = "StartProgressWhenActionReady";
private static final String pref_needRefreshAction = "NeedRefreshAction";
private static final String pref_playlistIsExpandable = "PlaylistIsExpandable";
/**
 * Key in the activity's own getPreferences file for the first fully visible row, unlike the mode
 * keys below, which live in getAudioPreferences.
 */
private static final String pref_listIndex = "listIndex";
/**
 * Keys under which setRepeatMode and setShuffleMode persist the enum names; loadRepeatMode and
 * loadShuffleMode read them back.
 */
private static final String pref_repeatMode = "REPEAT_MODE";
private static final String pref_shuffleMode = "PLAYLIST_MODE";
/**
 * Intent extra with a row index to start playing once both the playlist and the service are ready;
 * onCreate reads it only on a fresh start.
 */
public static final String autoPlayTrack_EXTRA = "AutoPlayTrack";
/**
 * Context menu group ids: onContextItemSelected switches on the group, while the row position
 * travels as the item id. The ringtone, notification and alarm ids also serve as permission
 * request codes.
 */
private static final int contextMenu_cachePlay = 11;
private static final int contextMenu_cacheDownload = 12;
private static final int contextMenu_cacheCancel = 13;
private static final int contextMenu_play = 14;
private static final int contextMenu_playNow = 15;
private static final int contextMenu_pause = 16;
private static final int contextMenu_stop = 17;
private static final int contextMenu_restart = 18;
private static final int contextMenu_cacheDelete = 19;
private static final int contextMenu_ringtone = 1;
private static final int contextMenu_notification = 2;
private static final int contextMenu_alarm = 3;
private static final int contextMenu_share = 4;
private static final int contextMenu_trackInfo = 6;
/**
 * Cache index file that the cache service is told to use as soon as it connects.
 */
private static final String cacheFilename = "audio_cache.dat";
/**
 * Custom view of the track info dialog, inflated in onCreateDialog and queried by onPrepareDialog
 * and onSaveInstanceState.
 */
private View trackInfoView;
/**
 * Contents of the track info dialog: filled by showTrackInfo, saved in onSaveInstanceState and
 * restored in onCreate, so a recreated dialog shows the same text and scroll offset.
 */
int trackInfoScrollY;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Item whose info is being fetched while the progress dialog is up; it is saved as a Parcelable so
 * a recreated activity still knows which item it was.
 */
AudioItem pendingTrackInfoItem;
/**
 * Fetch task now running; it is cancelled when the progress dialog is cancelled and in onDestroy.
 */
InfoTask trackInfoTask;
/**
 * Url of the last live stream whose status fetch failed with ERROR_NOT_STATUS_LINE or
 * ERROR_UNREADABLE; differsFromLastBad then skips fetching that url again and shows only local
 * info.
 */
volatile String lastBad7Html;
/**
 * Keys written beside the scroll row by saveScrollPosition: the playlist's playback state name and
 * its current index.
 */
private static final String pref_lastIndex = "currentTrack";
private static final String pref_playerState = "playerState";
/**
 * Last text handed to setTrackTitleText, kept even when the view is missing; it is compared with
 * the no_track string to decide whether the title may be replaced or cleared.
 */
private String statusText;
private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
/**
 * Fallbacks for loadRepeatMode and loadShuffleMode when nothing has been stored yet.
 */
private static final String DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF.name();
private static final String DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL.name();
/**
 * Extras attached to the intents sent to AudioService.
 */
private static final String PLAYER_TYPE_KEY = "com.miritix.sfisoncwane.extra.PLAYER_TYPE";
private static final String TRACK_INDEX_KEY = "com.miritix.sfisoncwane.extra.TRACK_INDEX";
private static final String PLAYLIST_ID_KEY = "com.miritix.sfisoncwane.extra.PLAYLIST_ID";
private static final String PLAYLIST_MANAGER_PREFIX_KEY =
        "com.miritix.sfisoncwane.extra.PLAYLIST_MANAGER_PREFIX";
private static final String PLAYLIST_LOAD_INTENT_KEY =
        "com.miritix.sfisoncwane.extra.PLAYLIST_LOAD_INTENT";
/**
 * Broadcast actions that SetRingtoneService reports back with; onStart registers
 * SetRingtoneReceiver for both.
 */
private static final String SET_RINGTONE_ACTION = "com.miritix.sfisoncwane.SetRingtoneService.RINGTONE_SET";
private static final String SET_RINGTONE_ERROR_ACTION = "com.miritix.sfisoncwane.SetRingtoneService.ERROR";
/**
 * Extras that setRingtone attaches for SetRingtoneService: the item, the playlist folder and a
 * RingtoneManager type.
 */
private static final String AUDIO_ITEM_KEY = "com.miritix.sfisoncwane.SetRingtoneService.AUDIO_ITEM";
private static final String AUDIO_FOLDER_KEY =
        "com.miritix.sfisoncwane.SetRingtoneService.AUDIO_FOLDER";
private static final String RINGTONE_TYPE_KEY =
        "com.miritix.sfisoncwane.SetRingtoneService.RINGTONE_TYPE";
/**
 * File name shared by the load, expand and save requests, so all three use the same saved
 * playlist.
 */
private static final String DEFAULT_PLAYLIST_FILENAME = "Audio542606_playlist.json";
/**
 * Action prefix of AudioService broadcasts; onStart appends STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR to it.
 */
private static final String AUDIO_SERVICE_INTENT_FILTER_PREFIX =
        "com.miritix.sfisoncwane.broadcast";
protected LinearLayoutManager layoutManager;
private PlayerType playerType = PlayerType.STREAM;
/**
 * The refresh menu item, or null when the menu has not been built yet or the item was removed.
 */
private MenuItem refreshItem;
/**
 * Set when startRefreshAnimation ran before the menu existed; onCreateOptionsMenu replays the
 * animation once refreshItem is known.
 */
private boolean progressWhenReady;
/**
 * Whether the options menu keeps the refresh item; it is true for expandable playlists.
 */
private boolean needRefreshAction;
boolean showingTrackInfo;
/**
 * Playlist shown in the list. onServiceConnected may swap in the service's own object, and the
 * playlist manager broadcasts replace it.
 */
private Playlist playlist;
private boolean playlistExpandable;
/**
 * Asks for row 0 to be played once the service and playlist are ready; onCreate sets it false, and
 * refreshAdapter and onServiceConnected clear it after use.
 */
private boolean playFirstTrack;
private boolean retainingInstance;
protected RecyclerView recyclerView;
/**
 * Registered in onStart and unregistered in onStop; null means not registered, which keeps
 * registration from happening twice.
 */
private PlaylistManagerReceiver playlistManagerReceiver;
private AudioCacheControl cacheControl;
/**
 * Action and row waiting on a permission answer, or -1 for none; every dialog, result and cancel
 * path resets both to -1.
 */
private int pendingRequestCode = -1;
private int pendingItemIndex = -1;
private SetRingtoneReceiver setRingtoneReceiver;
/**
 * Views cached after their first lookup; onStop nulls seekBar and trackTitleView so the next use
 * looks them up again.
 */
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
/**
 * One Toast reused for all mode messages, so a new message replaces the one on screen instead of
 * queueing behind it.
 */
private Toast toast = null;
/**
 * Replaced with theme or swatch colours by applyThemeColors, which onCreate calls with -1.
 */
private int primaryColor = -536870913;
private int secondaryColor = -536870913;
/**
 * serviceBound is set in onServiceConnected; serviceBinding covers the gap between bindService and
 * that callback, so onStart does not bind twice and onStop still unbinds a binding still in
 * progress.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;
private AudioService audioService;
private boolean cacheBound;
private AudioCacheService audioCacheService;
/**
 * Switches that decide which context menu entries are added and which selections are acted on.
 */
private boolean ringtoneEnabled = true;
private boolean notificationEnabled = true;
private boolean alarmEnabled = true;
private boolean shareEnabled = true;
/**
 * Created in onCreate, before onStart uses it to register the receivers.
 */
private LocalBroadcastManager broadcastManager;
private AudioServiceReceiver audioServiceReceiver;
private boolean shareActionEnabled = true;
/**
 * Toggled by the titleBlinker runnable on every run.
 */
private boolean titleBlinkOn = false;
/**
 * Created with the activity and so bound to the main looper; runnables posted from task callbacks
 * run on the UI thread, where views and dialogs may be touched.
 */
private final Handler handler = new Handler();
/**
 * Running cache reconciliation pass, cancelled on restart of the pass and in onStop.
 */
private CacheSyncTask cacheSyncTask;
private int displayRotation = -1;

/**
 * Row index from the auto-play extra, or -1; cleared to -1 once refreshAdapter or
 * onServiceConnected has acted on it.
 */
private int autoPlayTrack = -1;

/**
 * Builds the share text for one item. Example: title "Song", album "A", artist "B", empty year
 * gives "Song (A, B)"; a remote item adds " " and its uri. With an empty title only the uri is
 * used, and a null item gives an empty name, all wrapped in the listening_to string.
 */
private String formatNowPlaying(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
        String itemTitle = item.title;
        if (itemTitle != null && itemTitle.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            // The bracket is added only if at least one of album, artist and year is non-empty,
            // and the parts are joined with ", " in that order.
            if (haveAlbum || haveArtist || haveYear) {
                itemTitle = itemTitle + " (";
                if (haveAlbum) {
                    itemTitle += album;
                    if (haveArtist) {
                        itemTitle += ", " + artist;
                    }
                    if (haveYear) {
                        itemTitle += ", " + year;
                    }
                } else if (haveArtist) {
                    itemTitle += artist;
                    if (haveYear) {
                        itemTitle += ", " + year;
                    }
                } else if (haveYear) {
                    itemTitle += year;
                }
                itemTitle += ")";
            }
            // For remote items the address is appended so the person receiving the share can open
            // the stream.
            if (item.isRemote()) {
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                itemTitle += item.uri;
            }
            nowPlaying = itemTitle;
        } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
    }
    return getString(R.string.listening_to, nowPlaying);
}

/**
 * Sets a ringtone, notification or alarm sound once storage write permission is held. requestCode
 * is a context menu id (contextMenu_ringtone, _notification or _alarm), not a RingtoneManager
 * type, and it doubles as the permission request code.
 */
private void requestSetRingtone(int requestCode, int index) {
    // Stored before any dialog or permission request so that the asynchronous answers can resume
    // the same action on the same row.
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = index;
    final String FILE_SAVE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    if (ContextCompat.checkSelfPermission(this, FILE_SAVE_PERMISSION)
            != PackageManager.PERMISSION_GRANTED) {
        // The user declined before, so the reason is explained first and the request goes out only
        // on OK.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, FILE_SAVE_PERMISSION)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads pendingRequestCode at click time;
                                    // onRequestPermissionsResult maps it back to a RingtoneManager
                                    // type.
                                    ActivityCompat.requestPermissions(Audio542606.this,
                                            new String[]{FILE_SAVE_PERMISSION},
                                            pendingRequestCode);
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
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            return;
        }
        // First request, or the user chose not to be asked again; the answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{FILE_SAVE_PERMISSION},
                requestCode);
        return;
    }
    // Permission already held: each menu id is mapped to its RingtoneManager type and the row is
    // set at once.
    switch (requestCode) {
        case Audio542606.contextMenu_ringtone:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case Audio542606.contextMenu_notification:
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case Audio542606.contextMenu_alarm:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
    }
    // Clears the pending action here as well, because no permission callback will follow on this
    // path.
    pendingRequestCode = -1;
    pendingItemIndex = -1;
}

/**
 * Asks the playlist manager service to load the saved playlist file if it is not older than
 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
 * PlaylistManagerReceiver; onCreate passes 0 instead of a day when a track info dialog was
 * showing.
 */
private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.miritix.sfisoncwane.Audio542606.PlaylistManager.action.LOAD", null, this,
            Audio542606_PlaylistManager.class);
    loadIntent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
    loadIntent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
}

/**
 * Called from a fetch task's completion callback or directly from onPrepareDialog. The task
 * references are cleared at once, and all dialog work is posted to the handler so it runs on the
 * UI thread.
 */
private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog is removed, not just dismissed, so a later track info
                // request builds it anew and onPrepareDialog starts a fresh fetch.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String trackShoutcast;
                // No stream data, or the shared empty instance: only the item title is shown and
                // the status section stays empty, which hides it.
                if (info == null || info == StreamInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackShoutcast = "";
                } else {
                    // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then
                    // "Tune".
                    String eol = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero online value is treated as online; the listener, peak, maximum
                    // and bitrate lines follow, each on its own line.
                    if (info.online != 0) {
                        trackShoutcast = getString(R.string.metadata_status_online);
                    } else {
                        trackShoutcast = getString(R.string.metadata_status_offline);
                    }
                    trackShoutcast += eol + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    trackShoutcast += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
                    trackShoutcast += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
                    trackShoutcast += eol + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoShoutcast = trackShoutcast;
                // Artist, album and year are cleared so onPrepareDialog hides those three sections
                // for fetched info.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new dialog starts scrolled to the top; onSaveInstanceState records the offset
                // later on.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                differsFromLastBad(item.uri);
            }
        });
    }
}

/**
 * The stored text must be the name of a ShuffleMode constant, since valueOf parses it; a missing
 * key yields the SEQUENTIAL default. The method returns null only when getAudioPreferences gives
 * null.
 */
private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(pref_shuffleMode,
                DEFAULT_SHUFFLE_MODE));
    }
    return shuffleMode;
}

/**
 * SEQUENTIAL shows the shuffle icon in the inactive colour and SHUFFLE tints the current icon in
 * the primary colour; any other constant falls to the default branch, which tints it inactive.
 */
private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
        int colorFilter;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                colorFilter = secondaryColor;
                break;
            case SHUFFLE:
                colorFilter = primaryColor;
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffle.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
}

/**
 * Applies the mode to the local playlist first and then to the service's. The service copy is
 * shuffled only when hasSameOrder says its order differs from the local one, so one shared
 * Playlist object is not shuffled a second time.
 */
private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
    if (playlist != null) {
        playlist.shuffleMode = shuffle;
        if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
        servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = shuffle;
        if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
            boolean same = false;
            if (playlist != null) {
                same = servicePlaylist.hasSameOrder(playlist);
            }
            if (!same) {
                servicePlaylist.shuffle();
            }
        }
    }
    // The icon, the preference and the optional toast follow even with no playlist or service, so
    // the choice still holds for the next playlist built.
    updateShuffleIcon(shuffle);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(pref_shuffleMode, shuffle.name());
            // commit writes synchronously, so a following loadShuffleMode sees the new value.
            editor.commit();
        }
    }
    if (msg != null && msg.length() > 0) {
        showToast(msg);
    }
}

/**
 * The stored text must name a RepeatMode constant; a missing key yields OFF, and null comes back
 * only when the preferences are null.
 */
private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(pref_repeatMode,
                DEFAULT_REPEAT_MODE));
    }
    return repeatMode;
}

/**
 * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon in the primary colour,
 * and ALL_TRACKS the plain icon, whose final tint is also primaryColor.
 */
private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
        int colorFilter;
        switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = secondaryColor;
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                colorFilter = primaryColor;
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary);
                repeat.setColorFilter(colorFilter);
                colorFilter = primaryColor;
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeat.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
}

/**
 * Sets the mode on the service first, then on the local playlist, then updates the icon and
 * preference; the toast appears only for a non-empty message, so menu choices, which pass null,
 * stay silent.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) {
        audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
        playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(pref_repeatMode, mode.name());
            editor.commit();
        }
    }
    if (msg != null && msg.length() > 0) {
        showToast(msg);
    }
}

/**
 * Turns milliseconds into the text shown in the time views, by way of TimeFormat.
 */
private static String formatTime(int msec) {
    return TimeFormat.format(msec);
}

/**
 * Both buttons share one click listener that tells them apart by the which argument; back or a tap
 * outside calls the cancel listener instead.
 */
private void showConfirmDialog(String confirmMessage,
                              DialogInterface.OnClickListener onClickListener,
                              DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(confirmMessage)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
}

/**
 * The pause button shows only while the service is playing this screen's playlist, and play shows
 * otherwise. Example: the service playing another playlist gives playing = false, so play appears
 * here.
 */
private void setPlayingControls(boolean playing) {
    playing = playing && isCurrentPlaylistPlaying();
    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
        if (playing) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }
}

/**
 * True for a non-null url that is not the remembered failed one; a null url returns false, so no
 * live metadata fetch starts for it.
 */
private boolean differsFromLastBad(String url) {
    return url != null && !url.equals(lastBad7Html);
}

/**
 * Needs the bound cache service to resolve the path, and checks that the file exists on disk;
 * CacheSyncTask calls it from its background thread.
 */
private boolean isCachedFilePresent(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
}

/**
 * Explains why the system write-settings screen is needed, then opens it for this app; the answer
 * returns to onActivityResult under REQUEST_WRITE_SETTINGS, which retries the pending action.
 */
private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.miritix.sfisoncwane"));
                            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
}

/**
 * Hands a newly loaded playlist to the service, carrying over where the service is. With no
 * service playlist the new one is set directly; a service playing some other playlist is left
 * alone.
 */
private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.clearCache();
            // When the service already holds a playlist identical to the current field, its index
            // is kept as is and only the state is copied.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's own index is trusted only if its item is the service's current
                // item. Otherwise the current item is searched for in the new playlist, first by
                // item and then by uri, and -1 means not found.
                int position = servicePlaylist.getCurrentIndex();
                if (position == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(position),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        position = newPlaylist.indexOf(currentItem);
                        if (position == -1) {
                            position = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        position = -1;
                    }
                }
                // An index that is not valid leaves the new playlist on its own index.
                if (newPlaylist.isValidIndex(position)) {
                    newPlaylist.setCurrentIndex(position);
                }
            }
            // Copies the service's playback state so rows show the right state for the new
            // playlist object.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        // A fresh playlist starts with a clean error counter in the service.
        audioService.errorCount = 0;
    }
}

/**
 * Creates the Toast on first use and then only swaps its text; null or empty messages show
 * nothing.
 */
private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }
}

/**
 * themeColor -1 means the colour comes from the toolbar theme attribute; any other value is used
 * as is. The secondary colour is the theme's inactive variant of the primary colour, or the
 * primary colour itself when the attribute is missing.
 */
private void applyThemeColors(int themeColor) {
    if (themeColor == -1) {
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, resId));
        }
    } else {
        primaryColor = themeColor;
    }
    secondaryColor = primaryColor;
    int resId = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
    if (resId != 0) {
        secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
    }
    // Transport controls, title and times get the primary colour, and the mode indicators the
    // secondary; updateShuffleIcon and updateRepeatIcon later tint active modes in the primary
    // colour.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
        play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
        pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
        trackTitle.setTextColor(primaryColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
        currentTime.setTextColor(primaryColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
        prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
        next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
        shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
        repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
        totalTime.setTextColor(primaryColor);
    }
}

/**
 * Checks in order that storage is mounted, that a playlist exists, that the row is valid, that the
 * item is not a live stream, and that ringtones are only set where telephony exists. Only then is
 * SetRingtoneService started, and its outcome arrives as a local broadcast.
 */
private void setRingtone(int index, int ringtoneType) {
    if (isExternalStorageMounted()) {
        if (playlist != null) {
            boolean inRange = playlist.isValidIndex(index);
            AudioItem selectedItem = null;
            if (inRange) {
                selectedItem = playlist.getItem(index);
            }
            if (selectedItem != null) {
                // A live stream has no fixed file to use, so it is refused with a message naming
                // the sound type.
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(AUDIO_ITEM_KEY, selectedItem);
                    intent.putExtra(AUDIO_FOLDER_KEY, playlist.folder);
                    intent.putExtra(RINGTONE_TYPE_KEY, ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    } else {
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }
}

private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
        totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
        totalTimeView.setText(text);
    }
}

/**
 * Makes the row current in the local playlist and plays it through the service with a PLAY intent
 * carrying the index. It does nothing without a bound service or an item from the adapter, and
 * recyclerView must already exist from onCreate.
 */
private void playTrack(int trackIndex) {
    if (playlist != null) {
        playlist.setCurrentIndex(trackIndex);
    }
    AudioItem audioItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
        audioItem = adapter.getItem(trackIndex);
    }
    if (audioItem != null && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        // Resume playback is turned off so the service starts the chosen track instead of
        // restoring an earlier position.
        audioService.setResumePlayback(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        playIntent.putExtra(TRACK_INDEX_KEY, trackIndex);
        startService(playIntent);
        // The cached title view is dropped so updatePlaybackUi fetches the now-playing text again.
        trackTitleView = null;
        // If the binding was lost, it is rebuilt with the same intent and onServiceConnected
        // refreshes the UI; otherwise the UI is refreshed at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }
}

private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(text);
    }
}

/**
 * Yields "audio_event": the lower-cased "Audio" plus "_event".
 */
private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
}

/**
 * Maps a RingtoneManager type to its label string; any other type throws IllegalArgumentException,
 * and setRingtone passes only the three handled types.
 */
private String getRingtoneTypeName(int ringtoneType) {
    int stringId;
    switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(stringId);
}

/**
 * Before API 23 (Android M) there is no runtime write-settings grant, so the answer is true.
 */
private boolean canWriteSettings() {
    boolean havePermission = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        havePermission = Settings.System.canWrite(this);
    }
    return havePermission;
}

/**
 * Back from the system write-settings screen: if the grant was given and an action is pending,
 * requestSetRingtone is retried and may then ask for the storage permission; otherwise the pending
 * action is dropped.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
        if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                requestSetRingtone(pendingRequestCode, pendingItemIndex);
            }
        } else {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

/**
 * Treated as available unless the TelephonyManager reports PHONE_TYPE_NONE; a null manager also
 * counts as available.
 */
private boolean isTelephonyAvailable() {
    boolean isAvailable = true;
    TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
    if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        isAvailable = false;
    }
    return isAvailable;
}

private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

/**
 * With a menu item the progress action view is expanded now; without one the request is kept in
 * progressWhenReady for onCreateOptionsMenu.
 */
private void startRefreshAnimation() {
    boolean doProgress = true;
    if (refreshItem != null) {
        doProgress = false;
        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    progressWhenReady = doProgress;
}

/**
 * Also clears the deferred request, so a menu built later does not start the animation.
 */
private void stopRefreshAnimation() {
    if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
}

/**
 * Handles the buttons of the controls bar. Play hands the local playlist to the service and starts
 * at its current index, or at 0 with no playlist. Pause and stop go straight to the service.
 * Previous and next go to the service only when it plays this playlist.
 */
@Override
public void onClick(View v) {
    if (v != null) {
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int playingIndex = 0;
                if (playlist != null) {
                    playingIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra(TRACK_INDEX_KEY, playingIndex);
                playIntent.putExtra(PLAYER_TYPE_KEY, 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}

/**
 * The menu item id carries the row position and the group id the action, as set in
 * onCreateItemContextMenu; an id of -1 and unknown groups go to the superclass. Every handled
 * group returns true, even when its preconditions fail and nothing happens.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
        return super.onContextItemSelected(item);
    }
    int contextType = item.getGroupId();
    Intent intent = null;
    AudioItem audioItem = null;
    boolean refresh = false;
    switch (contextType) {
        // Only records the item and shows the progress dialog; onPrepareDialog starts the matching
        // fetch.
        case contextMenu_trackInfo:
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case contextMenu_ringtone:
            if (!ringtoneEnabled) {
                break;
            }
            // Setting a system sound needs the write-settings grant first; the storage permission
            // is then handled inside requestSetRingtone.
            if (canWriteSettings()) {
                requestSetRingtone(contextMenu_ringtone, trackIndex);
            } else {
                requestWriteSettingsPermission(contextMenu_ringtone, trackIndex);
            }
            break;
        case contextMenu_notification:
            if (!notificationEnabled) {
                break;
            }
            if (canWriteSettings()) {
                requestSetRingtone(contextMenu_notification, trackIndex);
            } else {
                requestWriteSettingsPermission(contextMenu_notification, trackIndex);
            }
            break;
        case contextMenu_alarm:
            if (!alarmEnabled) {
                break;
            }
            if (canWriteSettings()) {
                requestSetRingtone(contextMenu_alarm, trackIndex);
            } else {
                requestWriteSettingsPermission(contextMenu_alarm, trackIndex);
            }
            break;
        case contextMenu_share:
            if (!shareEnabled) {
                break;
            }
            // Shares formatNowPlaying's text through ACTION_SEND, falling back to the app name
            // when the text is empty.
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String shareText = formatNowPlaying(audioItem);
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to,
                                AppNames.getAppName(this, appNameRes));
                    }
                    intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
            if (intent != null) {
                startActivity(intent);
            }
            break;
        case contextMenu_cachePlay:
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                // Download then play: the cache service runs a PendingIntent to AudioService's
                // PLAY action once the file is in place. Live streams and items that cannot be
                // cached are skipped.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // A fresh request code per PendingIntent keeps the system from merging it with
                    // an earlier one, because PendingIntent matching ignores extras and flag 0
                    // would reuse the old one.
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String originalTitle = audioItem.title;
                    Intent autoPlayIntent = new Intent("com.miritix.sfisoncwane.audio.action.PLAY", null,
                            this, AudioService.class);
                    autoPlayIntent.putExtra(TRACK_INDEX_KEY, trackIndex);
                    autoPlayIntent.putExtra(PLAYER_TYPE_KEY, 0);
                    if (currentPlaylist != null) {
                        autoPlayIntent.putExtra(PLAYLIST_ID_KEY, currentPlaylist.id);
                    }
                    autoPlayIntent.putExtra(PLAYLIST_MANAGER_PREFIX_KEY, Audio542606_PlaylistManager.getPrefix());
                    if (originalTitle != null && !originalTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.miritix.sfisoncwane.extra.TITLE", originalTitle);
                    }
                    // A nested PendingIntent lets the service reload this playlist from its file
                    // if it has to start playback without this screen.
                    Intent loadIntent = Audio542606_PlaylistManager
                            .createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
                    autoPlayIntent.putExtra(PLAYLIST_LOAD_INTENT_KEY,
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    if (playIntent != null) {
                        // A bound cache service is called directly; otherwise the download is
                        // started through an intent with the same autoplay data.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.miritix.sfisoncwane.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.miritix.sfisoncwane.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.miritix.sfisoncwane.extra.AUTOPLAY_INTENT",
                                    playIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case contextMenu_cacheDownload:
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Plain download without autoplay, directly or through the service intent as
                    // for cache-and-play.
                    if (audioCacheService == null) {
                        intent = new Intent(
                                "com.miritix.sfisoncwane.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.miritix.sfisoncwane.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;
        case contextMenu_cacheCancel:
            // Cancelling needs the bound service, so it does nothing while the cache service is
            // unbound.
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case contextMenu_play:
        // Both play entries start the row now, through the same path as a tap on it.
        case contextMenu_playNow:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case contextMenu_pause:
            // Pause and stop act only on the row the service is playing from this same playlist;
            // on other rows they do nothing.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.errorCount = 0;
                audioService.setResumePlayback(false);
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        case contextMenu_stop:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.errorCount = 0;
                audioService.setResumePlayback(false);
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        case contextMenu_restart:
            if (audioService != null && playlist != null) {
                // On the current track the player also seeks to 0. On any track, the cache priority
                // is reset to 0 when the cache service is bound.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getItemUri(trackIndex), 0);
                    }
                    refresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemPriority(playlist.getItemUri(trackIndex), 0);
                    refresh = true;
                }
                // The list is redrawn only when something was reset.
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case contextMenu_cacheDelete:
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        intent = new Intent(
                                "com.miritix.sfisoncwane.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.miritix.sfisoncwane.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteFile(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
    }
    return true;
}

/**
 * Builds the two managed dialogs. The track info dialog inflates a fresh view each time it is
 * built, and both of its exits clear showingTrackInfo so the state is not saved again.
 */
@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = builder.setView(trackInfoView)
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
                    }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Cancelling the wait stops the fetch and removes the dialog, so the next
                        // request builds a new one and starts its own fetch.
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
 * Share is always shown as an action with its icon when enabled and removed otherwise; refresh is
 * kept only for expandable playlists, and a refresh animation asked for earlier is started now.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
        MenuItem share = menu.findItem(R.id.share);
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    } else {
        menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
        refreshItem = menu.findItem(R.id.refresh);
        if (progressWhenReady) {
            startRefreshAnimation();
        }
    } else {
        refreshItem = null;
        menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
}

/**
 * Shows the content ad in its layout once the base class has finished its delayed ad load.
 */
@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.showContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
}

/**
 * Cancels the running fetch so its callbacks do not act for a destroyed activity, and drops the
 * service reference.
 */
@Override
public void onDestroy() {
    if (trackInfoTask != null) {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
}

/**
 * handled stays true for the cases acted on here. The shuffle items, and the repeat items when
 * there is no playlist, set it false so the superclass sees them too.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int itemId = item.getItemId();
    if (itemId == R.id.stop) {
        if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
        }
    } else if (itemId == R.id.refresh) {
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
    } else if (itemId == R.id.share) {
        // Share text comes first from the service's now-playing text, unless that is the no_track
        // placeholder, with the uri added for remote items. Without a track it comes from the
        // local current item, and last from the app name.
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += currentItem.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = formatNowPlaying(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, AppNames.getAppName(this,
                    appNameRes));
        }
        Intent chooseApp = new Intent(android.content.Intent.ACTION_SEND);
        chooseApp.setType("text/plain");
        chooseApp.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(chooseApp);
    } else if (itemId == R.id.shuffle_mode_off) {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
    } else if (itemId == R.id.shuffle_mode_on) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
    } else if (itemId == R.id.repeat_mode_off) {
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
            handled = false;
        }
    } else if (itemId == R.id.repeat_mode_single) {
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
            handled = false;
        }
    } else if (itemId == R.id.repeat_mode_all) {
        if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
            handled = false;
        }
    } else if (itemId == R.id.goto_current_track) {
        Toast
                .makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
    } else {
        handled = false;
    }
    return handled || super.onOptionsItemSelected(item);
}

/**
 * Saves the list position each time the screen leaves the foreground.
 */
@Override
public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainingInstance = false;
}

/**
 * Fills the track info dialog from the trackInfo fields, or for the progress dialog starts the
 * fetch that will fill them.
 */
@Override
protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == DIALOG_TRACK_INFO) {
        // Each of the artist, album, year, status and description sections shows its heading,
        // divider and text only when its value is non-empty, and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (title != null) {
                String displayTitle;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    displayTitle = trackInfoTitle;
                } else {
                    displayTitle = getString(R.string.track_has_no_title);
                }
                title.setText(displayTitle);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling before that would be limited by the old content height.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
    } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
        // The fetch is picked by item kind: live streams use MetadataFetcher, assets
        // AssetInfoFetcher, and everything else TrackInfoFetcher. Each error path clears the task
        // references and removes the progress dialog through the handler.
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            if (item.type.isLiveStream()) {
                String url = item.uri;
                // A url that failed before skips the network and shows the local title at once,
                // through StreamInfo.empty.
                if (differsFromLastBad(url)) {
                    pendingTrackInfoItem = item;
                    InfoTask.OnCompletionListener callbacks = new InfoTask.OnCompletionListener() {
                        @Override
                        public void onCompletion(int errorCode, StreamInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(int errorCode, String errorText) {
                            // Only these two errors mark the url as failed; other errors allow a
                            // retry next time.
                            if (errorCode == InfoTask.ERROR_NOT_STATUS_LINE || errorCode == InfoTask.ERROR_UNREADABLE) {
                                lastBad7Html = item.uri;
                            }
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    MetadataFetcher task = new MetadataFetcher(callbacks);
                    trackInfoTask = task;
                    task.execute(new String[]{url});
                    return;
                }
                showTrackInfo(item, StreamInfo.empty());
                return;
            }
            pendingTrackInfoItem = item;
            InfoTask.OnCompletionListener callbacks = new InfoTask.OnCompletionListener() {
                @Override
                public void onCompletion(int errorCode, StreamInfo info) {
                    showTrackInfo(item, info);
                }

                @Override
                public void onError(int errorCode, String errorText) {
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            };
            // Assets are opened through the AssetManager, with the playlist folder as prefix when
            // one is set. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a missing
            // asset throws IOException and closes the dialog.
            if (item.isAsset()) {
                AssetInfoFetcher task = new AssetInfoFetcher(callbacks);
                trackInfoTask = task;
                try {
                    String path = item.uri;
                    String folder = playlist.folder;
                    if (folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                    }
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
            }
            TrackInfoFetcher task = new TrackInfoFetcher(callbacks);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
        }
        // No pending item, as when the dialog comes back after recreation without a saved item, so
        // the progress dialog is just removed.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        }
    }
}

/**
 * Checks the submenu items that match the current shuffle and repeat modes before the menu shows;
 * any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
        SubMenu subMenu = menuItem.getSubMenu();
        if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null) {
                modeItem.setChecked(true);
            }
        }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
        SubMenu subMenu = menuItem.getSubMenu();
        if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem modeItem = subMenu.findItem(itemId);
            if (modeItem != null) {
                modeItem.setChecked(true);
            }
        }
    }

    return super.onPrepareOptionsMenu(menu);
}

/**
 * Permission answers use the context menu ids as request codes and set the row stored in
 * pendingItemIndex; the pending state is cleared afterwards for every request code.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                       int[] grantResults) {
    switch (requestCode) {
        case contextMenu_ringtone:
            // grantResults is empty when the request was interrupted, so its length is checked
            // before reading the first entry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case contextMenu_notification:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case contextMenu_alarm:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
}

/**
 * For expandable playlists the manager's saved status decides what happens: EXPANDED starts a new
 * expansion, SAVED reloads the file if it is under a day old, and any other status does nothing
 * here.
 */
@Override
protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
        AdHelper.reset();
        PlaylistStatus status = Audio542606_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            loadPlaylist(CACHE_TIMEOUT_DAY);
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

/**
 * Marks that the activity is being kept across a configuration change; onPause clears the mark.
 */
@Override
public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Stores the dialog state and the refresh and title state that onCreate reads back. The scroll
 * offset is read from the view only while the info dialog is showing; otherwise the last known
 * value is kept.
 */
@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null) {
        savedInstanceState.putParcelable(pref_gettingTrackInfo, pendingTrackInfoItem);
    }
    savedInstanceState.putString(pref_lastBad7Html, lastBad7Html);
    savedInstanceState.putBoolean(pref_showingTrackInfo, showingTrackInfo);
    if (showingTrackInfo) {
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(pref_trackInfoScrollY, trackInfoScrollY);
            }
        }
    }
    savedInstanceState.putString(pref_trackInfoTitle, trackInfoTitle);
    savedInstanceState.putString(pref_trackInfoAlbum, trackInfoAlbum);
    savedInstanceState.putString(pref_trackInfoArtist, trackInfoArtist);
    savedInstanceState.putString(pref_trackInfoYear, trackInfoYear);
    savedInstanceState.putString(pref_trackInfoShoutcast, trackInfoShoutcast);
    savedInstanceState.putString(pref_trackInfoDescription, trackInfoDescription);
    savedInstanceState.putBoolean(pref_startProgressWhenReady, progressWhenReady);
    savedInstanceState.putBoolean(pref_needRefreshAction, needRefreshAction);
    savedInstanceState.putBoolean(pref_playlistIsExpandable, playlistExpandable);
    savedInstanceState.putString(pref_statusText, statusText);
}

/**
 * A toolbar swatch of -1 keeps the controls background as it is; the title swatch goes to
 * applyThemeColors, where -1 means the theme default.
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
    applyThemeColors(titleSwatch);
}

/**
 * Binds both services and registers the three local receivers; each step is guarded by its flag or
 * null field so it matches the release in onStop. The UI is refreshed at once and refreshed again
 * when the audio service connects.
 */
@Override
public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The START action with player type 0 starts AudioService with no track, and BIND_AUTO_CREATE
    // creates it when needed.
    if (!serviceBound && !serviceBinding) {
        serviceBinding = true;
        Intent bindIntent = new Intent("com.miritix.sfisoncwane.audio.action.START", null, this, AudioService.class);
        bindIntent.putExtra(PLAYER_TYPE_KEY, 0);
        bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheBound is set only in onServiceConnected, so a connection still pending would be
    // requested again.
    if (!cacheBound) {
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
        IntentFilter filter = new IntentFilter(AUDIO_SERVICE_INTENT_FILTER_PREFIX + ".STATE_CHANGED");
        filter.addAction(AUDIO_SERVICE_INTENT_FILTER_PREFIX + ".NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(AUDIO_SERVICE_INTENT_FILTER_PREFIX + ".POSITION_CHANGED");
        filter.addAction(AUDIO_SERVICE_INTENT_FILTER_PREFIX + ".TRACK_CHANGED");
        filter.addAction(AUDIO_SERVICE_INTENT_FILTER_PREFIX + ".ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }
    if (setRingtoneReceiver == null) {
        IntentFilter filter = new IntentFilter(SET_RINGTONE_ACTION);
        filter.addAction(SET_RINGTONE_ERROR_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
    }
    if (playlistManagerReceiver == null) {
        IntentFilter filter = new IntentFilter("com.miritix.sfisoncwane.Audio542606.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.miritix.sfisoncwane.Audio542606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.miritix.sfisoncwane.Audio542606.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.miritix.sfisoncwane.Audio542606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.miritix.sfisoncwane.Audio542606.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }
    updatePlaybackUi();
}

/**
 * Saves the playlist unless the manager is already saving or expanding, stops the cache pass,
 * unbinds, unregisters, and drops cached views and the refresh animation. The service reference is
 * kept until onDestroy.
 */
@Override
public void onStop() {
    super.onStop();
    // Saving is skipped while the manager is busy, so its own save does not race this one.
    if (playlistExpandable && !Audio542606_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistFile();
    }
    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding) {
        unbindService(audioConnection);
        serviceBound = false;
        serviceBinding = false;
    }
    if (cacheBound) {
        unbindService(cacheConnection);
        cacheBound = false;
    }
    if (audioServiceReceiver != null) {
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
        broadcastManager.unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
}

@Override
protected void onUserLeaveHint() {
}

@Override
protected void setContentView() {
    setContentView(R.layout.audio_main);
}

/**
 * On connection the service is taken from the binder's reference. The UI is refreshed, and the
 * title starts blinking if this playlist is paused.
 */
private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audioService = (AudioService) ((ServiceBinder) binder)
                .serviceRef.get();
        serviceBound = true;
        updatePlaybackUi();
        if (audioService != null && isCurrentPlaylistPlaying()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
        }
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service already holds this same playlist with tracks, the screen adopts the
            // service's object, keeping its index and order. If the service has none or an empty
            // one, it takes ours. A different playlist in the service is left untouched.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setResumePlayback(false);
            }
            // An auto-play row wins over playFirstTrack; both are used up here so refreshAdapter
            // does not start a second play.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                playTrack(0);
                playFirstTrack = false;
            }
        }
        updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
    }
};

/**
 * Points the cache service at the shared cache file and passes it the screen-specific file name
 * through mergeAndDelete, then starts a sync pass, which needs both the playlist and the service.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
                .serviceRef.get();
        cacheBound = true;
        audioCacheService.selectFile(cacheFilename);
        audioCacheService.mergeAndDelete("Audio542606_cache.dat");
        startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        cacheControl = null;
    }
};

/**
 * Private preferences file with the repeat and shuffle modes, separate from the getPreferences
 * file that holds the scroll position.
 */
private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.miritix.sfisoncwane.AudioActivity", MODE_PRIVATE);
}

/**
 * The stored preference wins. The playlist, service and SEQUENTIAL fallbacks apply only when
 * loadShuffleMode returns null, which happens only without a preferences object.
 */
private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

/**
 * Same order as getShuffleMode: the stored preference first, then the playlist, the service and
 * finally OFF.
 */
private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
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

private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
}

/**
 * Each run flips the current time view between visible and invisible; since titleBlinkOn starts
 * false, the first run hides it. TitleBlinker decides when runs happen.
 */
private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
    @Override
    public final void run() {
        if (currentTimeView != null) {
            if (titleBlinkOn) {
                currentTimeView.setVisibility(TextView.VISIBLE);
            } else {
                currentTimeView.setVisibility(TextView.INVISIBLE);
            }
            titleBlinkOn = !titleBlinkOn;
        }
    }
});

/**
 * Brings the seek bar, times, title and buttons in line with the service. Full controls show only
 * while the service plays this playlist; otherwise everything is reset to placeholders and the
 * list is redrawn.
 */
private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is refreshed when the view is not cached yet, or when it holds nothing
                // or only the no_track placeholder, so a playlist error message is not
                // overwritten.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                } else if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String currentTimeText;
                // A position of -1 means the service has none yet, so the bar and time show zero.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTimeText = formatTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);
                duration = audioService.getDuration();
                String totalTimeText;
                if (duration != -1) {
                    totalTimeText = formatTime(duration);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTimeText(totalTimeText);
                // Starts the once-a-second progress loop only while actually playing; a paused
                // track keeps its last position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // Only user drags seek, and only when the service plays this playlist;
                            // the time label follows the thumb either way.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(formatTime(progress));
                                }
                            }
                        }
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
            setPlayingControls(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayingControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/**
 * Each run copies the service position to the bar and label and schedules itself 1000 ms later
 * while playing. The loop ends once playback stops or onStop has nulled seekBar.
 */
private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = formatTime(position);
                } else {
                    seekBar.setProgress(position);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }
};

/**
 * statusText is updated even when the view is missing, so saved state and the placeholder checks
 * see the newest text.
 */
private void setTrackTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) {
        trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
        trackTitleView.setText(text);
    }
}

/**
 * Looks the seek bar up again if onStop cleared it, then zeroes the bar and time label.
 */
private void resetSeekBar() {
    if (seekBar == null) {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
        seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
}

/**
 * Handles AudioService broadcasts, but only while the service plays this screen's playlist;
 * broadcasts about other playlists are ignored.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!isCurrentPlaylistPlaying()) {
            return;
        }
        if ((AUDIO_SERVICE_INTENT_FILTER_PREFIX + ".STATE_CHANGED").equals(action)) {
            String stateText = intent
                    .getStringExtra("com.miritix.sfisoncwane.extra.STATE");
            intent.getIntExtra(PLAYER_TYPE_KEY, 0);
            // The state extra must be the name of a PlaybackState constant, since valueOf parses
            // it.
            switch (AudioService.PlaybackState.valueOf(stateText)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    setPlayingControls(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // On stop the title is blanked unless it already shows the no_track placeholder,
                // which stays.
                case Stopped:
                    resetSeekBar();
                    setPlayingControls(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    setPlayingControls(true);
                    stopBlinking();
                    break;
                case Paused:
                    setPlayingControls(false);
                    startBlinking();
                    break;
                default:
                    break;
            }
            // Every state change redraws the list so each row's state marker matches.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ((AUDIO_SERVICE_INTENT_FILTER_PREFIX + ".POSITION_CHANGED").equals(action)) {
            if (seekBar != null) {
                int position = intent.getIntExtra("com.miritix.sfisoncwane.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            }
        } else if ((AUDIO_SERVICE_INTENT_FILTER_PREFIX + ".NOW_PLAYING_TEXT_CHANGED").equals(action)) {
            String text = intent.getStringExtra("com.miritix.sfisoncwane.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track placeholder. While the service is stopped, real text
            // is blanked when the title shows something other than the placeholder.
            if (text != null && text.length() != 0) {
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
            } else {
                text = getString(R.string.no_track);
            }
            setTrackTitleText(text);
        } else if ((AUDIO_SERVICE_INTENT_FILTER_PREFIX + ".ERROR").equals(action)) {
            String errorMessage = intent.getStringExtra("com.miritix.sfisoncwane.extra.ERROR_MESSAGE");
            // Playback errors are shown in the title line in place of the track name.
            if (errorMessage != null) {
                setTrackTitleText(errorMessage);
            }
        }
    }
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

private void startBlinking() {
    if (titleBlinker != null) {
        titleBlinker.start();
    }
}

/**
 * Restores the time view after stopping so it is not left hidden halfway through a blink cycle;
 * without a cached time view the blinker keeps running.
 */
private void stopBlinking() {
    if (titleBlinker != null && currentTimeView != null) {
        titleBlinker.stop();
        currentTimeView.setVisibility(TextView.VISIBLE);
    }
}

/**
 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is played
 * through playTrack.
 */
@Override
public final void onItemClick(int position) {
    if (position < 0)
        return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
}

/**
 * Each entry uses its action as the group id and the row position as the item id, which is how
 * onContextItemSelected reads them back. Track info is offered only when the row has an item, and
 * ringtone only on devices with telephony.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(contextMenu_trackInfo, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isTelephonyAvailable()) {
            menu.add(contextMenu_ringtone, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(contextMenu_notification, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(contextMenu_alarm, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(contextMenu_share, position, 0,
                    R.string.audio_context_menu_share);
        }
    }
}

/**
 * Class names from a resource array that the base class uses for parent navigation.
 */
@Override
public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Audio";
}

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio542606_activity_title);
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

@Override
protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
}

/**
 * Sets up the controls, list and restored state, then picks where the playlist comes from.
 * broadcastManager is created first because onStart registers receivers with it, and the controls
 * stub is inflated before the buttons inside it are looked up.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio542606_activity_title);
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
        controls.setLayoutResource(R.layout.music_controls);
        // View.NO_ID lets the inflated layout keep its own root id.
        controls.setInflatedId(View.NO_ID);
        View stubbed = controls.inflate();
        if (stubbed == null) {
            controls.setVisibility(View.GONE);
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
    ImageButton button;
    button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
        button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
        button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
        button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
        button.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameRes == -1) {
        appNameRes = AppNames.getAppNameRes(this);
    }
    // True when a track info dialog was showing or being prepared before the restart.
    boolean dialogShown;
    if (savedInstanceState != null) {
        dialogShown = savedInstanceState.getBoolean(pref_showingTrackInfo);
        showingTrackInfo = dialogShown;
        lastBad7Html = savedInstanceState.getString(pref_lastBad7Html);
        pendingTrackInfoItem = savedInstanceState.getParcelable(pref_gettingTrackInfo);
        if (pendingTrackInfoItem != null) {
            dialogShown = true;
        }
        trackInfoTitle = savedInstanceState.getString(pref_trackInfoTitle);
        trackInfoAlbum = savedInstanceState.getString(pref_trackInfoAlbum);
        trackInfoArtist = savedInstanceState.getString(pref_trackInfoArtist);
        trackInfoYear = savedInstanceState.getString(pref_trackInfoYear);
        trackInfoShoutcast = savedInstanceState.getString(pref_trackInfoShoutcast);
        trackInfoDescription = savedInstanceState.getString(pref_trackInfoDescription);
        trackInfoScrollY = savedInstanceState.getInt(pref_trackInfoScrollY, 0);
        statusText = savedInstanceState.getString(pref_statusText);
        if (statusText != null) {
            setTrackTitleText(statusText);
        }
        progressWhenReady = savedInstanceState.getBoolean(pref_startProgressWhenReady);
        needRefreshAction = savedInstanceState.getBoolean(pref_needRefreshAction);
        playlistExpandable = savedInstanceState.getBoolean(pref_playlistIsExpandable);
    } else {
        dialogShown = false;
    }
    Intent intent = getIntent();
    // A recreated screen has used its auto-play row already.
    if (intent != null && savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra(autoPlayTrack_EXTRA,
                -1);
        intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    playFirstTrack = false;
    // When the manager is idle, an expandable playlist is loaded through it and arrives later by
    // broadcast; otherwise the playlist is built right here from the four resource arrays.
    if (!Audio542606_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio542606_track_types,
                R.array.Audio542606_track_files);
        if (playlistExpandable) {
            needRefreshAction = true;
            // A day-long max age on a plain start; 0 when a track info dialog was involved before
            // recreation.
            loadPlaylist(!showingTrackInfo && !dialogShown ? CACHE_TIMEOUT_DAY : 0L);
        } else {
            Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
            expander.id = "Audio542606/playlist_0";
            expander = expander.loadTracks(this,
                    R.array.Audio542606_track_files,
                    R.array.Audio542606_track_titles,
                    R.array.Audio542606_track_descriptions,
                    R.array.Audio542606_track_types);
            expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshAdapter();
        }
    } else {
        // The manager is already busy: the flags are worked out again only on a fresh start, since
        // a restored bundle already holds them, and the refresh animation shows while it expands.
        if (savedInstanceState == null) {
            needRefreshAction = Playlist
                    .isExpandable(this, R.array.Audio542606_track_types,
                    R.array.Audio542606_track_files);
            playlistExpandable = needRefreshAction;
        }
        if (Audio542606_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }
    }
    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.showContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
        displayRotation = display.getRotation();
    }
    applyThemeColors(-1);
}

/**
 * Scrolls back to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
 */
private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
        int index = prefs.getInt(pref_listIndex, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }
}

private void saveScrollPosition() {
    if (layoutManager != null) {
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION when no row is fully visible, e.g. in an empty list, and 0 is stored instead.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        // Along with the row, stores the playlist's playback state name and current index, -1 when
        // there is no current row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(pref_listIndex, index);
                if (playlist != null) {
                    editor.putString(pref_playerState, playlist.playbackState.name());
                    editor.putInt(pref_lastIndex, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
}

/**
 * True when the service holds this same playlist, whatever its playback state, so a paused or
 * stopped service still counts.
 */
private boolean isCurrentPlaylistPlaying() {
    return (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
}

/**
 * Applies the playlist manager's results. For loaded and expanded playlists, wasPlaying is worked
 * out before the field is replaced, and it is true when the service has no playlist or holds the
 * old one.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.miritix.sfisoncwane.Audio542606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean wasPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
            // The modes are read before the field is replaced, so the new playlist keeps the
            // user's current choice rather than whatever the file holds.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist current =
                    Audio542606_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshAdapter();
                updateModeIcons();
                // A loaded playlist is saved again here; after expansion the manager already
                // saves, because expandPlaylist asks it to.
                savePlaylistFile();
                if (wasPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                }
                updatePlaybackUi();
                if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
        } else if ("com.miritix.sfisoncwane.Audio542606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file, so the playlist is rebuilt from resources.
            expandPlaylist();
        } else if ("com.miritix.sfisoncwane.Audio542606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean wasPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist current =
                    Audio542606_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshAdapter();
                updateModeIcons();
                if (wasPlaying) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                }
            }
            stopRefreshAnimation();
        } else if ("com.miritix.sfisoncwane.Audio542606.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent
                    .getStringExtra("com.miritix.sfisoncwane.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                // Only an expansion error ends the refresh animation; other error statuses are
                // ignored here.
                switch (status) {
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

/**
 * Starts a CacheSyncTask pass once the screen has both its playlist and the cache service.
 */
private void startCacheSync() {
    // Cancels any earlier pass first, so only one task works on the cache at a time.
    if (playlist != null && audioCacheService != null) {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
}

/**
 * Creates the adapter once, with this activity as click and context menu listener, and later only
 * swaps its playlist. Then it restores the scroll row and starts a cache pass.
 */
private void refreshAdapter() {
    if (recyclerView == null) {
        return;
    }
    if (recyclerView.getAdapter() == null) {
        recyclerView
                .setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542606));
    } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylist(playlist);
        }
    }
    restoreScrollPosition();
    startCacheSync();
    if (playlist == null) {
        return;
    }
    if (audioService == null) {
        return;
    }
    boolean samePlaylist;
    // Auto-play starts only when the service is stopped, or paused on another playlist, so
    // playback already going is not cut off; the request is used up either way.
    if (autoPlayTrack >= 0) {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
                || (audioService.isPaused() && !samePlaylist)) {
            playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
    } else if (playFirstTrack) {
        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
                || (audioService.isPaused() && !samePlaylist)) {
            playTrack(0);
        }
    } else {
        // Nothing was pending, so playFirstTrack is left as it is.
        return;
    }
    playFirstTrack = false;
}

/**
 * Registers a playlist with the id, modes and owner, but no tracks loaded here, as the manager's
 * current one, then sends EXPAND with the track resource ids and asks for a save afterwards. The
 * result comes back as PLAYLIST_EXPANDED.
 */
private void expandPlaylist() {
    Intent expandIntent = new Intent("com.miritix.sfisoncwane.Audio542606.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio542606_PlaylistManager.class);
    Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
    expander.id = "Audio542606/playlist_0";
    expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio542606_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio542606_track_files);
    expandIntent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio542606_track_titles);
    expandIntent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio542606_track_descriptions);
    expandIntent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio542606_track_types);
    expandIntent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
    expandIntent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
}

/**
 * Brings the cache index in line with the files on disk and with what the service is playing. It
 * reads the activity's fields from a background thread and reports whether anything changed.
 */
final class CacheSyncTask extends AsyncTask {
    Audio542606 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        Playlist thisPlaylist = activity.playlist;
        boolean cacheUpdated = false;
        if (thisPlaylist != null && activity.audioCacheService != null) {
            boolean storageReady = NetworkChecker.isStorageReady();
            boolean autoDownload = NetworkChecker.isAutoDownloadAllowed();
            if (activity.audioService != null) {
                boolean activePlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem nowPlayingItem = activePlaylistIsPlaying
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                // The loop checks isCancelled on each row, so cancel(true) from onStop or a new
                // pass stops it between rows.
                for (int j = 0; j < itemCount && !isCancelled(); ++j) {
                    AudioItem audioItem = activity.playlist.getItem(j);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean isPlayingNow = audioItem.matches(nowPlayingItem);
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            // An entry flagged downloaded whose file is gone, or whose storage is
                            // not ready, loses the flag. Example: storage unmounted gives
                            // storageReady false, so the flag is cleared and the list redraws.
                            if (item.downloaded) {
                                if (!(storageReady && activity.isCachedFilePresent(item.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    cacheUpdated = true;
                                }
                            } else if (item.state == CacheItem.DownloadState.DOWNLOADED) {
                                if (storageReady && activity.isCachedFilePresent(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.DownloadState.NONE);
                                }
                                cacheUpdated = true;
                            }
                            CacheItem.DownloadState downloadState = item.state;
                            // Queued entries start downloading when auto-download is allowed.
                            // PLAYING or STREAMING marks on any item other than the one now
                            // playing from this playlist turn into STOPPED.
                            if (autoDownload && downloadState == CacheItem.DownloadState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((downloadState == CacheItem.DownloadState.PLAYING
                                    || downloadState == CacheItem.DownloadState.STREAMING)
                                    && (!activePlaylistIsPlaying || !isPlayingNow)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.DownloadState.STOPPED);
                                cacheUpdated = true;
                            }
                        }
                        // The current item is marked STREAMING or PLAYING while playing and PAUSED
                        // while paused; in any other state its mark is left alone.
                        if (activePlaylistIsPlaying && isPlayingNow) {
                            CacheItem.DownloadState downloadState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    downloadState = CacheItem.DownloadState.STREAMING;
                                } else {
                                    downloadState = CacheItem.DownloadState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                downloadState = CacheItem.DownloadState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(uri, downloadState);
                            cacheUpdated = true;
                        }
                    }
                }
            } else {
                // Without a service only the files are reconciled, with the same flag and state
                // rules as above and no playback marks.
                int itemCount = activity.playlist.size();
                for (int j = 0; j < itemCount && !isCancelled(); ++j) {
                    AudioItem audioItem = activity.playlist.getItem(j);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.downloaded) {
                                if (storageReady && activity.isCachedFilePresent(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (item.state != CacheItem.DownloadState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && activity.isCachedFilePresent(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.DownloadState.NONE);
                                }
                            }
                            cacheUpdated = true;
                        }
                    }
                }
            }
        } else if (activity.playlist != null) {
        }
        return cacheUpdated;
    }

    /**
     * Redraws the list only for a pass that finished uncancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (SET_RINGTONE_ACTION.equals(action)) {
        } else if (SET_RINGTONE_ERROR_ACTION.equals(action)) {
        }
    }
}

/**
 * Makes this screen's playlist the manager's current one before sending SAVE, because the manager
 * saves its current playlist to DEFAULT_PLAYLIST_FILENAME.
 */
private void savePlaylistFile() {
    Intent saveIntent = new Intent("com.miritix.sfisoncwane.Audio542606.PlaylistManager.action.SAVE", null, this,
            Audio542606_PlaylistManager.class);
    saveIntent.putExtra("com.miritix.sfisoncwane.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
    Audio542606_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
}
}
