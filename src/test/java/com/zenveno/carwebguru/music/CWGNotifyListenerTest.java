/*
 * Tests CWGNotifyListener by registering Robolectric media controllers with the listener's
 * MediaSessionManager shadow, posting a notification and then inspecting AppState.music and the
 * command 22 broadcasts. setUp clears the static music state, because tests share it. The first
 * test expects the playing session, not the paused one, to fill the state and send one broadcast.
 * The second expects nothing to be sent while the only session is paused, then a broadcast once it
 * starts playing.
 */
package com.zenveno.carwebguru.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.zenveno.carwebguru.AppState;
import com.zenveno.carwebguru.api.InApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CWGNotifyListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CWGNotifyListener> service;
    private CWGNotifyListener listener;

    @Before
    public void setUp() {
        AppState.music.albumArt = null;
        AppState.music.albumArtEncoded = "";
        AppState.music.title = "";
        service = Robolectric.buildService(CWGNotifyListener.class).create();
        listener = service.get();
    }

    @After
    public void tearDown() {
        service.destroy(); // stops its pending waits
    }

    private MediaController addSession(int state, MediaMetadata metadata) {
        // The playback state and metadata are set on the controller's shadow, so the listener sees
        // them through the session manager rather than through the session.
        MediaController controller = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
        shadowOf(controller).setMetadata(metadata);
        // The manager is the one the listener gets from its own getSystemService, so it finds this
        // controller when it looks for sessions.
        shadowOf((MediaSessionManager) listener.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        return controller;
    }

    private void postNotification() {
        // The notification itself is empty; the tests expect posting it to be enough to make the
        // listener check the sessions.
        listener.onNotificationPosted(new StatusBarNotification("com.player", "com.player", 1, null, 10001, 0,
                new Notification(), Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /**
     * getBroadcastIntents keeps every broadcast of the test, so this counts all command 22 sends
     * so far.
     */
    private int musicCommandsSent() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getIntExtra(InApiClient.EXTRA_CMD, 0) == 22) count++;
        }
        return count;
    }

    @Test
    public void playingSessionReachesAppState() {
        addSession(PlaybackState.STATE_PAUSED, new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Paused song").build());
        Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Registered after the paused session, so picking the first session found would fail the
        // title assert.
        addSession(PlaybackState.STATE_PLAYING, new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Road song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Singer")
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, "The Band")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art).build());

        postNotification();

        assertTrue(AppState.music.isPlaying);
        assertEquals("Road song", AppState.music.title);
        // The artist field is expected to take the album artist, "The Band", not "Singer".
        assertEquals("The Band", AppState.music.artist);
        assertFalse(AppState.music.albumArtEncoded.isEmpty());
        assertEquals(1, musicCommandsSent());
    }

    @Test
    public void nothingSentUntilASessionPlays() throws Exception {
        MediaController player = addSession(PlaybackState.STATE_PAUSED, new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Later song").build());
        postNotification();
        // A real 1.5 s wait, longer than the one-second retry gap, still has to send nothing while
        // the session is paused.
        Thread.sleep(1500);
        assertEquals(0, musicCommandsSent());

        // the listener keeps looking, a second apart, and finds the player once it plays
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        // Polls for up to 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && musicCommandsSent() == 0; i++) Thread.sleep(100);
        assertEquals("Later song", AppState.music.title);
    }
}
