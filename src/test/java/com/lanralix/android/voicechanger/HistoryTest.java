/*
 * Robolectric tests for the recordings list opened by the main screen's history button. Recordings
 * saved in mixed order must come back newest first by creation time, the third putRecording
 * argument. Each row must show date, length, size and voice icon. Tapping a row opens PlayActivity
 * with the entity as JSON, and a row's delete button removes it from both the list and the store.
 * With no recordings, the list and its banner are hidden.
 */
package com.lanralix.android.voicechanger;

import static com.lanralix.android.voicechanger.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.lanralix.android.voicechanger.entity.VoiceEntity;
import com.lanralix.android.voicechanger.main.MainActivity;
import com.lanralix.android.voicechanger.play.PlayActivity;
import com.lanralix.android.voicechanger.record.RecordListActivity;
import com.lanralix.android.voicechanger.utils.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Reads the text of one TextView in a row. The cast fails if the id names a different kind of
     * view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theHistoryButtonListsRecordingsNewestFirstAndOpensOrDeletesThem() throws Exception {
        // The recordings are put as old, new, middle, so neither insertion order nor its reverse
        // matches the expected new, middle, old.
        putRecording("old.mp3", 2, 1_000_000);
        VoiceEntity newest = putRecording("new.mp3", 6, 3_000_000);
        putRecording("middle.mp3", 0, 2_000_000);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        tap(main.findViewById(R.id.main_audio_history_view));
        Intent open = shadowOf(main).getNextStartedActivity();
        RecordListActivity history = Robolectric.buildActivity(RecordListActivity.class, open).setup().get();
        RecyclerView rows = history.findViewById(R.id.history_audio_recycler_view);
        // Rows are read only after all three are laid out, so the checks below see a filled list.
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals(View.VISIBLE, rows.getVisibility());
        FrameLayout banner = history.findViewById(R.id.record_ads_place_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);

        String[] names = {"new.mp3", "middle.mp3", "old.mp3"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(rows.findViewHolderForAdapterPosition(i).itemView, R.id.item_main_audio_name_view));
        }
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        // The creation time is formatted with the same pattern in the default time zone, so
        // 3,000,000 ms gives the same text wherever the test runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(3_000_000L), text(row, R.id.item_main_audio_created_view));
        assertEquals("Time:01:05", text(row, R.id.item_main_audio_time_view));
        // The shown size is the formatted length of the changed-voice file, not the stored
        // fileSize string.
        assertEquals("Size:" + FileUtil.INSTANCE.formatFileSize(new File(newest.getChangeVoicePath()).length()),
                text(row, R.id.item_main_audio_size_view));
        // Type 6 must show the robot icon, compared by the resource id its drawable was made from.
        assertEquals(R.drawable.audio_robot,
                shadowOf(((ImageView) row.findViewById(R.id.item_main_audio_type_view)).getDrawable()).getCreatedFromResId());

        tap(row);
        Intent play = shadowOf(history).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // Decoding the JSON extra and comparing ids checks that the tapped row's recording was
        // passed on.
        assertEquals(newest.getId(), new Gson().fromJson(play.getStringExtra(PlayActivity.AUDIO_ENTITY), VoiceEntity.class).getId());

        // Row 1 is middle.mp3. Deleting it must leave two rows and two stored entities, none of
        // them named middle.mp3.
        tap(rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_main_audio_delete_view));
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(2, box().getAll().size());
        assertTrue(box().getAll().stream().noneMatch(e -> e.getName().equals("middle.mp3")));
    }

    @Test
    public void withNoRecordingsTheListAndTheBannerAreHidden() {
        RecordListActivity history = Robolectric.setupActivity(RecordListActivity.class);
        waitFor(() -> history.findViewById(R.id.history_audio_recycler_view).getVisibility() == View.GONE);
        assertEquals(View.GONE, history.findViewById(R.id.record_ads_place_layout).getVisibility());
    }
}
