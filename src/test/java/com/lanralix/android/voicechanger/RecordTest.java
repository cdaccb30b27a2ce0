/*
 * Robolectric tests of recording on the main screen and of the audio steps behind it. With both
 * permissions granted and the microphone fed by micHearsTone, a take is started and stopped with
 * the mic button, named in a dialog, saved and opened in PlayActivity. Short takes, empty names,
 * cancelling, leaving mid-take and permission denials are covered as well. The last tests call
 * changeVoice and PcmToWavUtil directly on a generated tone and check the WAV header and the
 * effect of each voice type.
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
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.lanralix.android.voicechanger.entity.VoiceEntity;
import com.lanralix.android.voicechanger.main.MainActivity;
import com.lanralix.android.voicechanger.play.PlayActivity;
import com.lanralix.android.voicechanger.utils.FileUtil;
import com.lanralix.android.voicechanger.utils.PcmToWavUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @After
    public void tearDown() {
        // Clears the audio source that Robolectric's ShadowAudioRecord feeds to recorders, so one
        // test's input is not left for the next.
        ShadowAudioRecord.clearSource();
    }

    private ActivityController<MainActivity> recordingScreen() {
        // Granting both permissions before setup lets the mic button start recording at once
        // instead of asking.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        micHearsTone();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void recordsChangesTheVoiceEncodesTheMp3SavesAndNamesIt() throws Exception {
        MainActivity main = recordingScreen().get();
        // Voice 1 is chosen before the take starts.
        tap(voiceItem(main, 1));
        View mic = main.findViewById(R.id.main_create_view);
        tap(mic);
        tap(voiceItem(main, 2)); // the picker is locked while recording
        pause(1000);
        // The second press stops the take. The name dialog comes only after that, so the test
        // waits for the dialog and its view.
        mic.performClick();
        waitFor(() -> nameDialog(main) != null && nameDialog(main).getView() != null);
        DialogFragment dialog = nameDialog(main);
        ((EditText) dialog.requireView().findViewById(R.id.audio_file_name_view)).setText("hello");
        tap(dialog.requireView().findViewById(R.id.global_ok_view));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        List<VoiceEntity> saved = box().getAll();
        assertEquals(1, saved.size());
        VoiceEntity entity = saved.get(0);
        // The typed name gets .mp3 added, and the type stays 1 even though voice 2 was tapped
        // mid-take.
        assertEquals("hello.mp3", entity.getName());
        assertEquals(1, entity.getType());
        // audioTime is in milliseconds and must be at least 1500 and under 3000.
        assertTrue(entity.getAudioTime() >= 1500 && entity.getAudioTime() < 3000);
        // The expected WAV size is a 44-byte header plus 88,200 bytes a second (44,100 Hz, mono,
        // 16 bit). For 2000 ms that is 44 + 176,400 = 176,444 bytes, about 172.3 KB, and the
        // stored size must be within 40 KB of it.
        long wavBytes = 44 + entity.getAudioTime() * 88200 / 1000;
        assertTrue(entity.getFileSize().endsWith("KB"));
        assertEquals(wavBytes / 1024.0, Double.parseDouble(entity.getFileSize().replace("KB", "")), 40);
        // The MP3's duration, counted from its frames, must match the stored length within 0.4 s.
        assertEquals(entity.getAudioTime() / 1000.0, mp3Seconds(new File(entity.getChangeVoicePath())), 0.4);

        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        VoiceEntity passed = new Gson().fromJson(play.getStringExtra(PlayActivity.AUDIO_ENTITY), VoiceEntity.class);
        assertEquals(entity.getId(), passed.getId());
        assertEquals("hello.mp3", passed.getName());
        // Coming from a recording, the intent is marked FROM_RECORD, which is the case in which
        // PlayTest expects leaving to post MainRefreshEvent.
        assertEquals(PlayActivity.FROM_RECORD, play.getStringExtra(PlayActivity.AUDIO_FROM));
    }

    @Test
    public void aTakeConvertedWhileAwayAsksForItsNameOnReturn() {
        ActivityController<MainActivity> screen = recordingScreen();
        MainActivity main = screen.get();
        View mic = main.findViewById(R.id.main_create_view);
        tap(mic);
        pause(1100);
        mic.performClick();
        // The screen is stopped straight after the take ends, so the save finishes while it is
        // stopped.
        screen.pause().stop();
        waitFor(() -> box().getAll().size() == 1);
        pause(300);
        // No name dialog appears while the screen is stopped, even 300 ms after the save. It must
        // show once the screen starts and resumes.
        assertNull(nameDialog(main));
        screen.start().resume();
        waitFor(() -> nameDialog(main) != null && nameDialog(main).getView() != null);
    }

    @Test
    public void leavingWhileRecordingStopsReadingTheMicrophone() {
        ActivityController<MainActivity> screen = recordingScreen();
        tap(screen.get().findViewById(R.id.main_create_view));
        pause(300);
        screen.pause().stop().destroy();
        // The one file under voice-record/pcm holds the raw take. After 200 ms for any write in
        // progress, its length must not grow over the next 300 ms once the screen is destroyed.
        File pcm = new File(screen.get().getExternalFilesDir("voice-record"), "pcm").listFiles()[0];
        pause(200);
        long length = pcm.length();
        pause(300);
        assertEquals(length, pcm.length());
    }

    /** Counts the MPEG-1 layer III frames of the file: 1152 samples each at 44100 Hz. */
    private static double mp3Seconds(File file) throws Exception {
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        byte[] data = Files.readAllBytes(file.toPath());
        int frames = 0;
        // The walk goes frame by frame until fewer than four header bytes remain, and every header
        // must pass the three checks.
        for (int i = 0; i + 4 <= data.length; frames++) {
            assertEquals("frame sync", 0xFF, data[i] & 0xFF);
            assertEquals("MPEG-1 layer III", 0xFA, data[i + 1] & 0xFE);
            assertEquals("44100 Hz", 0, (data[i + 2] >> 2) & 3);
            // Frame length is 144000 × kbps / 44100 bytes, integer-divided, plus the padding bit.
            // At 128 kbps that gives 417 or 418 bytes.
            i += 144000 * kbps[(data[i + 2] >> 4) & 0xF] / 44100 + ((data[i + 2] >> 1) & 1);
        }
        // More than ten frames rules out a nearly empty file. Duration is frames × 1152 / 44100,
        // so 77 frames give about 2.01 s.
        assertTrue(frames > 10);
        return frames * 1152 / 44100.0;
    }

    @Test
    public void aTakeUnderOneSecondIsRefusedAndUnlocksThePicker() {
        MainActivity main = recordingScreen().get();
        View mic = main.findViewById(R.id.main_create_view);
        tap(mic);
        tap(mic);
        // Two taps in a row make a take under one second. It is refused with a message, the
        // chronometer hides, the picker accepts voice 3 again and nothing is stored.
        waitFor(() -> shows(main, "The recording is too short"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_record_audio_chronometer_view).getVisibility());
        tap(voiceItem(main, 3));
        assertEquals(View.VISIBLE, voiceItem(main, 3).findViewById(R.id.item_record_selected_view).getVisibility());
        assertTrue(box().getAll().isEmpty());
    }

    @Test
    public void theNameDialogRefusesAnEmptyNameAndCancelUnlocksThePicker() {
        MainActivity main = recordingScreen().get();
        DialogFragment dialog = recordTake(main, 1100);
        // An empty name shows a toast and keeps the dialog open.
        tap(dialog.requireView().findViewById(R.id.global_ok_view));
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());

        // Cancel dismisses the dialog, hides the chronometer, unlocks the picker and opens no play
        // screen.
        tap(dialog.requireView().findViewById(R.id.global_cancel_view));
        assertFalse(dialog.isAdded());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_record_audio_chronometer_view).getVisibility());
        tap(voiceItem(main, 5));
        assertEquals(View.VISIBLE, voiceItem(main, 5).findViewById(R.id.item_record_selected_view).getVisibility());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void theMicButtonAsksForStorageThenMicrophoneAndHandlesDenials() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View mic = main.findViewById(R.id.main_create_view);
        tap(mic);
        // With nothing granted, the first request, code 1001, is for storage. Granting it leads to
        // request 1002 for the microphone alone.
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1002, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Denied for good: the app's settings page opens.
        main.onRequestPermissionsResult(1002, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        // Denied once: a snackbar asks for it.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // only what the second denial starts counts below
        }
        // With the rationale turned on, the next denial counts as a first refusal, which shows a
        // message instead of opening settings.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        main.onRequestPermissionsResult(1002, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> shows(main, "Please allow the permission"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void eachVoiceChangesTheAudioAndTheGirlIsHigherAndTheUncleLower() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // changeVoice is private, so reflection calls it with the input WAV path, the voice type
        // and the output path.
        Method changeVoice = MainActivity.class.getDeclaredMethod("changeVoice", String.class, int.class, String.class);
        changeVoice.setAccessible(true);
        File dir = main.getCacheDir();
        File pcm = new File(dir, "tone.pcm");
        // This is one second of a 440 Hz sine at amplitude 8000: 44,100 16-bit samples, or 88,200
        // bytes, little-endian as WAV stores them. It crosses zero about 880 times.
        ByteBuffer tone = ByteBuffer.allocate(88200).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 44100; i++) {
            tone.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        }
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(tone.array());
        }
        File wav = new File(dir, "tone.wav");
        // pcmToWav returns 0 on success. The arguments ask for one channel at 44,100 Hz.
        assertEquals(0, PcmToWavUtil.pcmToWav(pcm.getPath(), wav.getPath(), 1, 44100));
        short[] original = samples(wav);
        int originalCrossings = crossings(original);
        // Type 0 must leave every sample unchanged, and each of types 1 to 7 must alter them. Type
        // 1 must raise the zero-crossing count by over 20% and type 2 must lower it by over 15%,
        // meaning higher and lower pitch.
        for (int type = 0; type < 8; type++) {
            File changed = new File(dir, type + ".wav");
            changeVoice.invoke(main, wav.getPath(), type, changed.getPath());
            short[] voice = samples(changed);
            if (type == 0) {
                assertArrayEquals(original, voice);
            } else {
                assertFalse("type " + type, java.util.Arrays.equals(original, voice));
            }
            if (type == 1) {
                assertTrue(crossings(voice) > originalCrossings * 1.2);
            }
            if (type == 2) {
                assertTrue(crossings(voice) < originalCrossings * 0.85);
            }
        }
    }

    @Test
    public void theWavHeaderDescribesMono16BitPcm() throws Exception {
        File pcm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.pcm");
        // 1000 zero bytes must become a 1044-byte file: a 44-byte header followed by the data.
        Files.write(pcm.toPath(), new byte[1000]);
        File wav = new File(pcm.getParent(), "a.wav");
        assertEquals(0, PcmToWavUtil.pcmToWav(pcm.getPath(), wav.getPath(), 1, 44100));
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1044, header.capacity());
        // The RIFF size is the file length less 8. Then come format 1 (PCM), one channel, 44,100
        // Hz, a byte rate of 44,100 × 1 × 2 = 88,200, block align 2, 16 bits and a data size of
        // 1000.
        assertEquals(1036, header.getInt(4));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(88200, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals(1000, header.getInt(40));
        // A missing input file gives -1.
        assertEquals(-1, PcmToWavUtil.pcmToWav(new File(pcm.getParent(), "missing.pcm").getPath(), wav.getPath(), 1, 44100));
    }

    /**
     * Checks mono, 44,100 Hz and 16 bits, then walks the chunks after the 12-byte RIFF header. It
     * skips 8 plus each chunk's size until the data chunk and returns every sample after it.
     */
    private static short[] samples(File wav) throws Exception {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, data.getShort(22));
        assertEquals(44100, data.getInt(24));
        assertEquals(16, data.getShort(34));
        int at = 12;
        while (data.getInt(at) != 0x61746164) { // "data"
            at += 8 + data.getInt(at + 4);
        }
        data.position(at + 8);
        short[] samples = new short[data.remaining() / 2];
        data.asShortBuffer().get(samples);
        return samples;
    }

    private static int crossings(short[] samples) {
        int count = 0;
        for (int i = 1; i < samples.length; i++) {
            // A sign change between neighbouring samples counts as one crossing, with zero counted
            // as non-negative.
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                count++;
            }
        }
        return count;
    }
}
