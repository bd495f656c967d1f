/*
 * Listens for posted notifications and uses each as a cue to re-read the active media sessions,
 * pick the first one that is playing, and copy its title, album, artist and artwork into the
 * shared AppState.music before sending command 22 through CwgCommands. onCreate must run first,
 * because it obtains the session manager; without it no session is ever found. The session list,
 * the chosen controller, the text fields and the retry counters are shared by the callbacks and by
 * Timer tasks, which rerun the lookup or the metadata read after 1 s. Each posted notification
 * resets both retry budgets and allows one send without artwork.
 */
package com.zenveno.carwebguru.music;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.zenveno.carwebguru.AppConfig;
import com.zenveno.carwebguru.AppState;
import com.zenveno.carwebguru.DebugLog;
import com.zenveno.carwebguru.commands.CwgCommands;
import com.zenveno.carwebguru.utils.BitmapEncoder;
import com.zenveno.carwebguru.utils.DialogUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(18)
public class CWGNotifyListener extends NotificationListenerService {

    /**
     * Only obtained on API 21 and above; while it is null, no session list is ever fetched and
     * every lookup misses.
     */
    private MediaSessionManager sessionManager = null;
    private MediaController activeController = null;
    /**
     * Fetched in onCreate and again on each posted notification. Timer retries search this same
     * list, so they only find a player that was already listed but not yet playing.
     */
    private List<MediaController> controllers = null;

    // текущие значения
    private String title = "";
    private String album = "";
    private String artist = "";

    /**
     * While false, extractInfo returns without sending whenever no artwork is found.
     */
    private boolean notificationPending = false; // есть ли в очереди запрос на обновление

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 21) {
            sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        }

        if (sessionManager != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                controllers = sessionManager.getActiveSessions(new ComponentName(CWGNotifyListener.this, CWGNotifyListener.class));
            }
        }
    }

    private boolean destroyed = false;
    @Override
    public void onDestroy() {
        // Checked by extractInfo and scheduleImageWait, so Timer tasks that fire after destruction
        // stop there.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Returns the first listed controller whose playback state is STATE_PLAYING, skipping null
     * controllers and those without a state. On any miss, including a null list, it asks for a
     * delayed retry and returns null.
     */
    private MediaController findPlayingController() {
        if (controllers != null) {
            if (AppConfig.debug) log("found " + controllers.size() + " controllers");
            for (int i = 0; i < controllers.size(); i++) {
                if (Build.VERSION.SDK_INT >= 21) {
                    MediaController controller = controllers.get(i);
                    if (controller != null) {
                        if (controller.getPlaybackState() != null) if (controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                            return controller;
                        }
                    }
                }
            }
        }
        if (AppConfig.debug) log("Media controller PLAYED not found!");

        // A miss inside a retry task reaches this call too, which is how retries chain, one per
        // second, until the count limit.
        scheduleControllerRetry();

        return null;
    }

    private final String jetAudioPackage = "com.jetappfactory.jetaudioplus"; // JetAudio
    private final String aimpPackage = "com.aimp.player";

    /**
     * Time in ms when a controller retry was last scheduled.
     */
    long lastControllerRetry = 0;

    /**
     * Example: with from = 10000, now = 10950 gives a diff of 950 and returns true; now = 10900
     * gives 900 and returns false.
     */
    private boolean hasElapsed(long from) { // само инкапсулированное условие
        // возврщает true, если прошло времени с from
        long moment = System.currentTimeMillis();
        long diff = moment - from;
        return (diff > 900);
    }

    private boolean isNonEmpty(String str) { // само инкапсулированное условие
        return (str != null && !str.isEmpty());
    }

    /**
     * Uses activeController, looking one up if unset, to set isPlaying and rebuild title, album
     * and artist from empty strings. Artwork is filled from the first present key among ALBUM_ART,
     * ART and DISPLAY_ICON, but only while AppState.music.albumArt is still null. An earlier
     * bitmap therefore stays in place.
     */
    @TargetApi(21)
    private void extractInfo() {
        if (destroyed) return;
        if (activeController == null) {
            activeController = findPlayingController();
        }

        if (activeController != null) {
            // Reset so that a key missing from this metadata leaves the field empty;
            // sendMessageToCWG then keeps the earlier shared value for it.
            album = "";
            artist = "";
            title = "";
            if (AppConfig.debug) log("extractInfo - start");
            PlaybackState playbackState = activeController.getPlaybackState();
            if (AppConfig.debug) log("Controller: " + activeController.getPackageName());


            android.media.MediaMetadata mediaMetadata = null;
            mediaMetadata = activeController.getMetadata();

            boolean detectJet, detectAIMP;
            // Both checks compare package names exactly. JetAudio is only logged; AIMP also
            // triggers DialogUtils.onAimpPlayer.
            detectJet = jetAudioPackage.equals(activeController.getPackageName());
            detectAIMP = aimpPackage.equals(activeController.getPackageName());

            if (AppConfig.debug) {
                if (detectAIMP) log("Detected: AIMP player");
                if (detectJet) log("Detected: JetAudio player");
            }

            if(detectAIMP) {
                DialogUtils.onAimpPlayer();
            }

            if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                // playing
                AppState.music.isPlaying = true; // MUSIC PLAYED
            } else {
                AppState.music.isPlaying = false;
            }

            if (mediaMetadata != null) {
                if (AppConfig.debug) log(" > Music player: " + AppState.music.playerPackage + " / " + AppState.music.playerName);
                if (mediaMetadata.containsKey(android.media.MediaMetadata.METADATA_KEY_ALBUM)) {
                    album = mediaMetadata.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM);
                    if (AppConfig.debug) log(" > Album: " + album);
                }
                if (mediaMetadata.containsKey(android.media.MediaMetadata.METADATA_KEY_ARTIST)) {
                    artist = mediaMetadata.getString(android.media.MediaMetadata.METADATA_KEY_ARTIST);
                    if (AppConfig.debug) log(" > Artist: " + artist);
                }
                if (mediaMetadata.containsKey(android.media.MediaMetadata.METADATA_KEY_TITLE)) {
                    title = mediaMetadata.getString(android.media.MediaMetadata.METADATA_KEY_TITLE);
                    if (AppConfig.debug) log(" > Title: " + title);
                }
                // Read after ARTIST, so when both keys exist, the album artist replaces the track
                // artist.
                if (mediaMetadata.containsKey(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)) {
                    artist = mediaMetadata.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
                    if (AppConfig.debug) log(" > Album Artist: " + artist);
                }
                if(detectAIMP) {
                    DialogUtils.onAimpPlayer();
                }
                if (AppState.music.albumArt == null) if (mediaMetadata.containsKey(MediaMetadata.METADATA_KEY_ALBUM_ART)) {
                    AppState.music.albumArt = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                    if (AppConfig.debug) if (AppState.music.albumArt != null)
                        log(" > ALBUM ART exists: android.media.metadata.ALBUM_ART" + ", [" + AppState.music.albumArt.getWidth() + "x" + AppState.music.albumArt.getHeight() + "] - used now");
                }
                if (AppState.music.albumArt == null) if (mediaMetadata.containsKey(MediaMetadata.METADATA_KEY_ART)) {
                    AppState.music.albumArt = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
                    if (AppConfig.debug) if (AppState.music.albumArt != null)
                        log(" > ART exists: android.media.metadata.ART" + ", [" + AppState.music.albumArt.getWidth() + "x" + AppState.music.albumArt.getHeight() + "]");
                }
                if (AppState.music.albumArt == null) if (mediaMetadata.containsKey(MediaMetadata.METADATA_KEY_DISPLAY_ICON)) {
                    AppState.music.albumArt = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
                    if (AppConfig.debug) if (AppState.music.albumArt != null)
                        log(" > Display Icon exists: android.media.metadata.DISPLAY_ICON" + ", [" + AppState.music.albumArt.getWidth() + "x" + AppState.music.albumArt.getHeight() + "]");
                }
            }

            if (AppConfig.debug) log("..................");

            // With artwork, it encodes and sends on every pass. Without it, another read is
            // scheduled in 1 s, and text is sent only on the first such pass after a notification.
            // Example: a notification arrives with no art, so the text is sent and the flag
            // cleared. One second later there is still no art, so it returns early. A later pass
            // that finds art sends again.
            if (AppState.music.albumArt != null) {
                try {
                    // If encoding throws, the stack trace is printed and the message still goes
                    // out with whatever albumArtEncoded held before.
                    AppState.music.albumArtEncoded = BitmapEncoder.encode(AppState.music.albumArt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                scheduleImageWait();
                if (!notificationPending) return;
                notificationPending = false;
            }

            sendMessageToCWG();
        }
    }

    // log
    private void log(String msg) {
        if (AppConfig.debug) {
            // The tag comes from the runtime class name. The file copy is written only when
            // debugToFile is also set.
            String TAG = "SAS-" + getClass().getSimpleName();
            Log.d(TAG, msg);
            if (AppConfig.debugToFile) DebugLog.write(TAG + ": " + msg);
        }
    }


    /**
     * Copies only non-empty fields into the shared state, so a field absent from the new metadata
     * keeps the previous value, then sends command 22.
     */
    private void sendMessageToCWG() {
        if (AppConfig.debug) log("sendMessageToCWG mess2");

        if (isNonEmpty(artist)) AppState.music.artist = artist;
        if (isNonEmpty(album)) AppState.music.album = album;
        if (isNonEmpty(title)) AppState.music.title = title;

        CwgCommands.send(getApplicationContext(), 22);
    }


    private int controllerRetryCount = 0;
    private boolean retryScheduled = false;

    /**
     * Three guards must pass: 900 ms since the last scheduling, no retry already waiting, and
     * fewer than 10 attempts since the last notification.
     */
    private void scheduleControllerRetry() {
        // Skips scheduling within 900 ms of the last one scheduled. With lastControllerRetry at 0 the
        // first call passes.
        if (!hasElapsed(lastControllerRetry)) return;

        if(retryScheduled) return; // если ожидаем событие - не назначаем новую задачу

        // The count rises inside each task and is reset only by onNotificationPosted. After 10
        // runs, no retries happen until the next notification.
        if (controllerRetryCount < 10) {
        lastControllerRetry = System.currentTimeMillis();
        retryScheduled = true;
        // Each scheduling creates its own Timer. The lookup and extractInfo then run on that
        // timer's thread rather than the service's main thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Counted before the attempt, so an attempt that throws still uses up one of the
                // 10.
                controllerRetryCount++;

                try {
                    retryScheduled = false;
                    activeController = findPlayingController();
                    if (activeController != null) extractInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                    // While retryScheduled is true, scheduleControllerRetry schedules nothing.
                    // A running retry sets it back to false, even when it fails.
                    retryScheduled = false;
                }
            }
        }, 1000);


        }
    }

    private int imageWaitCount = 0;
    long lastImageWait = 0;
    /**
     * Reruns extractInfo after 1 s while fewer than 10 waits have run since the last notification.
     * Once 10 have run and artwork is still missing, the cover is flagged as missing instead.
     */
    private void scheduleImageWait() {
        if (destroyed) return;

        if (imageWaitCount > 0) hasElapsed(lastImageWait);
        if (AppConfig.debug) log("startWaitImage: " + imageWaitCount);

        if (imageWaitCount<10) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Incremented when the task runs, not when it is scheduled. Tasks scheduled before
                // any has run all pass the limit check.
                imageWaitCount++;
                lastImageWait = System.currentTimeMillis();

                try {
                    extractInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
        } else {
            // Flags the cover as missing and refreshes the display. Nothing resets this here when
            // art appears later.
            DialogUtils.setCoverMissing(getApplicationContext(), true);
            DialogUtils.refresh();
        }
    }

    // [notifications] обработка уведомлений, помогаем найти активную сессию
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (AppConfig.debug) log("onNotificationPosted");

        // Both retry budgets are reset and one artwork-less send is allowed. The session list is
        // then fetched again, because players may have started or stopped.
        controllerRetryCount = 0;
        imageWaitCount = 0;
        notificationPending = true; // there is a request

        if (sessionManager != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                controllers = sessionManager.getActiveSessions(new ComponentName(CWGNotifyListener.this, CWGNotifyListener.class));
            }
        }

        // Replaces any earlier controller so that a different playing player is picked up. If none
        // is playing, extractInfo looks it up once more, gets null and does nothing.
        activeController = findPlayingController();
        extractInfo();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal is only logged; the playing flag and track fields keep their values.
        if (AppConfig.debug) log("onNotificationRemoved: " + sbn.toString());
    }
}
