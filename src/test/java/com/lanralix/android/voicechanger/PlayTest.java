/*
 * Robolectric tests for PlayActivity, opened with a VoiceEntity as JSON and optionally marked as
 * reached from recording. Playback must start at once and the play button must toggle it. Leaving
 * must post a MainRefreshEvent only in the recording case. Deleting must remove the entity and its
 * row from an already open history list. Sharing must ask for storage permission, then share a
 * renamed copy through a content URI.
 */
package com.lanralix.android.voicechanger;

import static com.lanralix.android.voicechanger.Support.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lanralix.android.voicechanger.entity.MainRefreshEvent;
import com.lanralix.android.voicechanger.entity.VoiceEntity;
import com.lanralix.android.voicechanger.play.PlayActivity;
import com.lanralix.android.voicechanger.record.RecordListActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /**
     * Collects every MainRefreshEvent posted on the default EventBus while it is registered.
     */
    public static class Refreshes {
        final List<MainRefreshEvent> events = new ArrayList<>();

        @Subscribe
        public void on(MainRefreshEvent event) {
            events.add(event);
        }
    }

    /**
     * Also used by LaunchTest. setup takes the activity through create, start and resume, so
     * playback and ad loading have begun by the time the controller returns.
     */
    static ActivityController<PlayActivity> open(VoiceEntity entity, boolean fromRecord) {
        Intent intent = new Intent().putExtra(PlayActivity.AUDIO_ENTITY, new Gson().toJson(entity));
        // In the history case AUDIO_FROM is left out entirely rather than set to another value.
        if (fromRecord) {
            intent.putExtra(PlayActivity.AUDIO_FROM, PlayActivity.FROM_RECORD);
        }
        return Robolectric.buildActivity(PlayActivity.class, intent).setup();
    }

    private static int icon(PlayActivity play) {
        // Returns the resource id the play button's drawable was made from, which tells icon_play
        // from icon_stop.
        return shadowOf(((ImageView) play.findViewById(R.id.play_view)).getDrawable()).getCreatedFromResId();
    }

    private static boolean playing(PlayActivity play) throws Exception {
        // Reads the private mMediaPlayer by reflection. A null player counts as not playing.
        Field player = PlayActivity.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) player.get(play);
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Test
    public void playsAtOnceTogglesStopAndPlayAndShowsPlayAtTheEnd() throws Exception {
        PlayActivity play = open(putRecording("take.mp3", 1, 1000), false).get();
        // Type 1 is labelled Girl.
        assertEquals("Girl", ((TextView) play.findViewById(R.id.play_audio_type_name_view)).getText().toString());
        assertEquals("take.mp3", ((TextView) play.findViewById(R.id.play_name_view)).getText().toString());
        assertTrue(playing(play));
        assertEquals(R.drawable.icon_stop, icon(play));

        // After 3.1 s of looper time the saved take has played to its end, and the button is back
        // to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(playing(play));
        assertEquals(R.drawable.icon_play, icon(play));

        // Once playback has ended, one tap plays again and the next tap stops.
        tap(play.findViewById(R.id.play_view));
        assertTrue(playing(play));
        assertEquals(R.drawable.icon_stop, icon(play));
        tap(play.findViewById(R.id.play_view));
        assertFalse(playing(play));
        assertEquals(R.drawable.icon_play, icon(play));
    }

    @Test
    public void backFinishesAndTellsTheMainScreenOnlyAfterRecording() throws Exception {
        Refreshes refreshes = new Refreshes();
        // Registering on the default bus and unregistering in finally keeps this subscriber from
        // outliving the test.
        EventBus.getDefault().register(refreshes);
        try {
            PlayActivity fromHistory = open(putRecording("a.mp3", 0, 1000), false).get();
            // Opened from history, back finishes the screen without posting anything.
            tap(fromHistory.findViewById(R.id.player_back_view));
            assertTrue(fromHistory.isFinishing());
            assertTrue(refreshes.events.isEmpty());

            PlayActivity fromRecord = open(putRecording("b.mp3", 0, 2000), true).get();
            // Opened from recording, both the back view and the system back post one event each,
            // so the count goes to 1 and then 2.
            tap(fromRecord.findViewById(R.id.player_back_view));
            assertTrue(fromRecord.isFinishing());
            assertEquals(1, refreshes.events.size());

            PlayActivity systemBack = open(putRecording("c.mp3", 0, 3000), true).get();
            systemBack.onBackPressed();
            assertTrue(systemBack.isFinishing());
            assertEquals(2, refreshes.events.size());
        } finally {
            EventBus.getDefault().unregister(refreshes);
        }
    }

    @Test
    public void deleteRemovesTheRecordingAndTheOpenHistoryDropsItsRow() throws Exception {
        putRecording("kept.mp3", 0, 1000);
        VoiceEntity deleted = putRecording("deleted.mp3", 2, 2000);
        // The history screen stays open during the delete, so its row count shows whether the
        // deletion reached a list already on screen.
        RecordListActivity history = Robolectric.setupActivity(RecordListActivity.class);
        RecyclerView rows = history.findViewById(R.id.history_audio_recycler_view);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);

        PlayActivity play = open(deleted, false).get();
        tap(play.findViewById(R.id.play_delete_view));
        // Waiting for the play screen to finish orders the store checks after the deletion.
        waitFor(play::isFinishing);
        assertNull(box().get(deleted.getId()));
        assertEquals(1, box().getAll().size());
        assertEquals(1, rows.getAdapter().getItemCount());
        // mMultiTypeAdapter is read directly, and the one item left must be the kept recording.
        assertEquals("kept.mp3", ((VoiceEntity) history.mMultiTypeAdapter.getItems().get(0)).getName());
    }

    @Test
    public void shareAsksForStorageSharesACopyOnceGrantedAndNotAfterADenial() throws Exception {
        VoiceEntity entity = putRecording("song.mp3", 0, 1000);
        PlayActivity play = open(entity, false).get();
        tap(play.findViewById(R.id.play_share_view));
        // Without the storage permission, the share tap requests it with WRITE_PERMISSION_REQUEST.
        assertEquals(PlayActivity.WRITE_PERMISSION_REQUEST, shadowOf(play).getLastRequestedPermission().requestCode);
        while (shadowOf(play).getNextStartedActivity() != null) {
            // the permission request
        }

        // A denial shares nothing, even 300 ms later.
        play.onRequestPermissionsResult(PlayActivity.WRITE_PERMISSION_REQUEST,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        pause(300);
        assertNull(shadowOf(play).getNextStartedActivity());

        // The permission is granted before the result arrives, so the activity's own permission
        // check agrees with the result array.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        play.onRequestPermissionsResult(PlayActivity.WRITE_PERMISSION_REQUEST,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(play).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share goes out through a chooser as audio/x-mpeg, with a content URI under the app's
        // provider authority.
        assertEquals("audio/x-mpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.lanralix.android.voicechanger.provider", stream.getAuthority());

        // Exactly one copy is made, under voicechanger/voicechanger in the external files dir. Its
        // name is fourteen digits, an underscore and the original name, its bytes match the
        // changed-voice file, and the shared URI ends with that name.
        File[] copies = new File(play.getExternalFilesDir("voicechanger"), "voicechanger").listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().matches("\\d{14}_song\\.mp3"));
        assertTrue(stream.getPath().endsWith("/" + copies[0].getName()));
        assertArrayEquals(Files.readAllBytes(new File(entity.getChangeVoicePath()).toPath()),
                Files.readAllBytes(copies[0].toPath()));
    }
}
