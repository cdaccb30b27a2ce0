/*
 * Robolectric tests of MainActivity start-up and of the ads. A start counter and a rated flag in
 * shared preferences decide when the rating prompt shows. The voice picker marks one item and
 * ignores a second tap that comes too soon. Banners load on the main and play screens, and the
 * play screen loads an interstitial on every third opening, counted in show_ads_count.
 */
package com.lanralix.android.voicechanger;

import static com.lanralix.android.voicechanger.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lanralix.android.voicechanger.main.MainActivity;
import com.lanralix.android.voicechanger.play.PlayActivity;
import com.lanralix.android.voicechanger.utils.SharedPreferenceUtil;
import com.microsoft.appcenter.AppCenter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static final SharedPreferenceUtil PREFERENCES = SharedPreferenceUtil.INSTANCE;

    @Test
    public void theRatingPromptShowsOnTheFifthStartAndTheCounterWraps() {
        PREFERENCES.put("start_count", 0);
        PREFERENCES.put("is_rating", false);
        // These are the expected start_count values after each of seven starts from 0. The prompt
        // shows only on the fifth start, the sixth stores 0 and the seventh 2 again, so the cycle
        // repeats.
        int[] countAfterStart = {2, 3, 4, 5, 6, 0, 2};
        for (int start = 1; start <= countAfterStart.length; start++) {
            // Resetting the shadow drops the previous start's dialog, so a non-null latest dialog
            // means this start showed one.
            ShadowAlertDialog.reset();
            Robolectric.setupActivity(MainActivity.class);
            assertEquals(countAfterStart[start - 1], PREFERENCES.getInt("start_count"));
            assertEquals("start " + start, start == 5, ShadowAlertDialog.getLatestAlertDialog() != null);
        }
    }

    @Test
    public void noPromptOnceRated() {
        // A count of 5 would prompt if the app were not rated. With is_rating true, no dialog
        // shows and the count stays at 5.
        PREFERENCES.put("start_count", 5);
        PREFERENCES.put("is_rating", true);
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5, PREFERENCES.getInt("start_count"));
    }

    @Test
    public void aTapSelectsAVoiceAndTapsWithin500msAreDropped() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        tap(voiceItem(main, 3));
        RecyclerView voices = main.findViewById(R.id.main_voice_type_recycler_view);
        for (int i = 0; i < voices.getChildCount(); i++) {
            View item = voices.getChildAt(i);
            int type = voices.getChildAdapterPosition(item);
            // Only position 3 shows its selected mark and a half-transparent icon. Every other
            // laid-out item is unmarked and opaque.
            assertEquals(type == 3 ? View.VISIBLE : View.GONE, item.findViewById(R.id.item_record_selected_view).getVisibility());
            assertEquals(type == 3 ? 0.5f : 1f, item.findViewById(R.id.item_record_audio_type_view).getAlpha(), 0);
        }
        // performClick and idle do not move the clock, so this click lands within 500 ms of the
        // last one and must change nothing.
        voiceItem(main, 4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, voiceItem(main, 4).findViewById(R.id.item_record_selected_view).getVisibility());
        assertEquals(View.VISIBLE, voiceItem(main, 3).findViewById(R.id.item_record_selected_view).getVisibility());
    }

    @Test
    public void bannersShowAndThePlayScreenRequestsAnInterstitialOnEveryThirdOpening() throws Exception {
        // VoiceChangerApplication.onCreate starts App Center, so it is configured before any
        // activity runs.
        assertTrue(AppCenter.isConfigured());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((FrameLayout) main.findViewById(R.id.main_ads_place_layout)).getChildAt(0) instanceof AdView);

        // The counter starts at 0, and the private mInterstitialAd field is read by reflection to
        // see whether a load is running.
        PREFERENCES.put("show_ads_count", 0);
        Field interstitial = PlayActivity.class.getDeclaredField("mInterstitialAd");
        interstitial.setAccessible(true);
        for (int opening = 1; opening <= 6; opening++) {
            // Each opening uses a fresh recording. A load must be in progress on openings 3 and 6
            // and on no others.
            PlayActivity play = PlayTest.open(putRecording("a.mp3", 0, opening), false).get();
            FrameLayout banner = play.findViewById(R.id.detail_ads_place_layout);
            assertTrue(banner.getChildAt(0) instanceof AdView);
            assertEquals("opening " + opening, opening % 3 == 0, ((InterstitialAd) interstitial.get(play)).isLoading());
        }
    }
}
