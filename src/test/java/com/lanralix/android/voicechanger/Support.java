package com.lanralix.android.voicechanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralix.android.voicechanger.app.ObjectBox;
import com.lanralix.android.voicechanger.entity.VoiceEntity;
import com.lanralix.android.voicechanger.main.MainActivity;

import io.objectbox.Box;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What a person does on the screens, and a microphone that hears a tone. */
final class Support {

    private Support() {
    }

    /** Taps a view, after the app's 500 ms fast-click window has passed. */
    static void tap(View view) {
        // 520 ms is past the 500 ms window, so the tap is not dropped as a fast click; pause
        // drains the main looper meanwhile.
        pause(520);
        // performClick is true only when the view has a click listener, so tapping a view without
        // one fails the test.
        assertTrue(view.performClick());
        // Runs what the click posted to the main thread before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test.
            throw new AssertionError(e);
        }
    }

    /** Lets time pass on the main thread, which runs what the app posts to it meanwhile. */
    static void pause(long millis) {
        // Uses wall-clock time, so background threads such as the recorder progress meanwhile;
        // posted work runs at most about 10 ms late.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, while the app's IO coroutines work. */
    static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of at least 20 ms, so the wait lasts at least 20 s before failing.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // Checks once more, so a condition met during the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * A microphone that hears a 440 Hz tone, 16-bit mono at 44100 Hz, in real time; each read
     * gives half of what was asked for.
     */
    static void micHearsTone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int asked, boolean isBlocking) {
                // Half the request, rounded down to whole 16-bit samples: 1026 asked gives 512
                // bytes.
                int size = asked / 4 * 2;
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    // Amplitude 8000 out of 32767. The sample counter carries over between reads,
                    // so the tone runs on without a break.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100));
                    // Little-endian: low byte first.
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                // 88200 bytes per second (44100 samples of 2 bytes), so 4410 bytes sleep 50 ms and
                // reads keep real-time pace.
                sleep(size * 1000L / 88200);
                return size;
            }
        });
    }

    static Box<VoiceEntity> box() {
        return ObjectBox.INSTANCE.getBoxStore().boxFor(VoiceEntity.class);
    }

    static View voiceItem(MainActivity main, int type) {
        RecyclerView voices = main.findViewById(R.id.main_voice_type_recycler_view);
        // The adapter position is the voice type. A holder that is not bound gives null, and this
        // throws.
        return voices.findViewHolderForAdapterPosition(type).itemView;
    }

    static DialogFragment nameDialog(MainActivity main) {
        // The tag must match the tag the app shows the dialog with.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AudioNameDialogFragment");
    }

    /** Records a take of the given length with the mic button and waits for the name dialog. */
    static DialogFragment recordTake(MainActivity main, long millis) {
        View mic = main.findViewById(R.id.main_create_view);
        tap(mic);
        pause(millis);
        // A plain click, with no extra 520 ms wait, so the take lasts about millis; its result is
        // not asserted.
        mic.performClick();
        // Also waits for the view, because the fragment can be found before its view exists.
        waitFor(() -> nameDialog(main) != null && nameDialog(main).getView() != null);
        return nameDialog(main);
    }

    /** Puts a recording in the store, its MP3 registered with the MediaPlayer as playing for 3 s. */
    static VoiceEntity putRecording(String name, int type, long createdAt) throws IOException {
        // The file is named by createdAt, so two recordings with the same createdAt share one
        // file.
        File mp3 = new File(RuntimeEnvironment.getApplication().getFilesDir(), createdAt + ".mp3");
        try (FileOutputStream out = new FileOutputStream(mp3)) {
            out.write(("mp3 of " + name).getBytes());
        }
        // MediaInfo(3000, 0) registers a 3000 ms duration with no prepare delay; ShadowMediaPlayer
        // rejects a data source that has none registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        VoiceEntity entity = new VoiceEntity(0, type, name, null, null, 65000, "1.00KB", mp3.getPath(), createdAt);
        box().put(entity);
        return entity;
    }

    static boolean shows(View view, String text) {
        // Only an exact, whole-text match on a TextView counts, and isShown also needs every
        // ancestor to be visible.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Depth-first; stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }
}
