/*
 * Robolectric tests for the main screen's side drawer. Before each test the menu button opens the
 * drawer, and each test taps one drawer entry and checks what it starts. Privacy opens a web
 * screen with set page settings; share, feedback and more apps send intents; rate us shows a
 * dialog whose confirm button stores the rating and opens the store page.
 */
package com.lanralix.android.voicechanger;

import static com.lanralix.android.voicechanger.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lanralix.android.voicechanger.main.MainActivity;
import com.lanralix.android.voicechanger.setting.WebActivity;
import com.lanralix.android.voicechanger.utils.SharedPreferenceUtil;

import java.time.Duration;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private static final String STORE_PAGE =
            "https://play.google.com/store/apps/details?id=com.lanralix.android.voicechanger";

    private MainActivity main;

    @Before
    public void openTheDrawer() {
        // With the start count at 0 and no rating stored, this launch shows no rating prompt,
        // since LaunchTest expects one only on the fifth start. That way the dialog read in the
        // rate-us test is the one its tap opened.
        SharedPreferenceUtil.INSTANCE.put("start_count", 0);
        SharedPreferenceUtil.INSTANCE.put("is_rating", false);
        main = Robolectric.setupActivity(MainActivity.class);
        tap(main.findViewById(R.id.main_menu_view));
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // Sixty 16 ms steps give the main looper about 960 ms, and computeScroll after each step
        // moves the drawer along, so isDrawerOpen can be true by the end.
        for (int frame = 0; frame < 60; frame++) { // the display's frames run the slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void privacyOpensThePolicyPageAndBackFinishes() {
        tap(main.findViewById(R.id.setting_privacy_view));
        // The tap starts WebActivity, and building it from that same intent shows what the privacy
        // entry asked it to load and how the WebView is set up.
        Intent open = shadowOf(main).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        WebView page = web.findViewById(R.id.web_view);
        assertEquals("https://sites.example/view/voice-changer-samplemaker/", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getDomStorageEnabled());
        assertEquals("utf-8", page.getSettings().getDefaultTextEncodingName());
        tap(web.findViewById(R.id.web_back_view));
        assertTrue(web.isFinishing());
    }

    @Test
    public void tellAFriendFeedbackAndMoreAppsSendTheirIntents() throws Exception {
        tap(main.findViewById(R.id.setting_share_friend_view));
        // The started intent wraps the share intent as EXTRA_INTENT, so subject and text are read
        // from the inner one.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Voice Changer", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I found a good app: " + STORE_PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

        // No mail app: nothing opens.
        tap(main.findViewById(R.id.setting_feed_back_view));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Registering an activity that accepts ACTION_SEND with the default category and type
        // plain/text is what lets the second tap start something.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("plain/text");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mail, filter);
        tap(main.findViewById(R.id.setting_feed_back_view));
        Intent feedback = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Subject and body carry version 1.1.1, and the body carries the device's model and
        // release, so the expected text is built from the same Build fields.
        assertEquals("Voice Changer [V1.1.1] Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Device: " + Build.MODEL + "\nSystem: Android\nApp version: 1.1.1\nOS version: "
                + Build.VERSION.RELEASE + "\n", feedback.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("feedback@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(main.findViewById(R.id.setting_more_app_view));
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // More apps searches the market by publisher and is pinned to the Play Store package.
        assertEquals("market://search?q=pub:Example Studio", more.getDataString());
        assertEquals("com.android.vending", more.getPackage());
    }

    @Test
    public void rateUsStoresTheRatingOnlyWhenConfirmed() {
        tap(main.findViewById(R.id.setting_rate_us_view));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Thank you for using this app. Would you rate it?", shadowOf(dialog).getMessage().toString());
        // Cancelling leaves is_rating false and starts nothing. idle runs the click's queued work
        // before these checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SharedPreferenceUtil.INSTANCE.getBoolean("is_rating"));
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(main.findViewById(R.id.setting_rate_us_view));
        // A second tap reopens the dialog. Confirming opens the store page in the Play Store app
        // and stores is_rating as true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(STORE_PAGE, store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(SharedPreferenceUtil.INSTANCE.getBoolean("is_rating"));
    }
}
