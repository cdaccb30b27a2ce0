/*
 * Starts MainActivity under Robolectric and checks that the main screen lists eight voice types
 * and shows the version text.
 */
package com.lanralix.android.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralix.android.voicechanger.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsTheEightVoicesAndTheVersion() {
        // setupActivity drives the activity through creation to a resumed, visible state, so the
        // views looked up below exist.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView voices = activity.findViewById(R.id.main_voice_type_recycler_view);
        // The count comes from the adapter, so voice items that are not yet bound or laid out
        // still count.
        assertEquals(8, voices.getAdapter().getItemCount());
        TextView version = activity.findViewById(R.id.setting_version_view);
        // The exact text is compared, so any change to the version string or its wording fails
        // this test.
        assertEquals("Voice Changer 1.1.1 version", version.getText().toString());
    }
}
