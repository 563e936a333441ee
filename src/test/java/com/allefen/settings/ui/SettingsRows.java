/*
 * Both helpers walk the adapter positions in order and get each row's ViewHolder from row(). row()
 * scrolls to the position, drains the looper and lays the list out, so rows that start off screen
 * are bound too. Rows without a settings_title view are skipped by both helpers.
 */
package com.allefen.settings.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.allefen.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and clicks the rows of a settings list as a user sees them, scrolling to each.
 */
class SettingsRows {

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = row(list, i);
            TextView title = row.itemView.findViewById(R.id.settings_title);
            if (title != null) {
                // Every titled row is expected to have a settings_description view as well. An
                // empty description gives "Title|".
                titles.add(title.getText().toString() + "|" + ((TextView) row.itemView.findViewById(R.id.settings_description)).getText());
            }
        }
        return titles;
    }

    static void click(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = row(list, i);
            TextView text = row.itemView.findViewById(R.id.settings_title);
            // Only the first row whose title matches exactly is clicked. Idling afterwards runs
            // the work the click posted to the main looper.
            if (text != null && text.getText().toString().equals(title)) {
                row.itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reaching the end of the adapter means no row has that title.
        throw new AssertionError("no row " + title);
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // A measure spec of 0 is UNSPECIFIED. Laying the list out in a fixed 320 by 2000 frame
        // makes the scrolled-to position attached, because findViewHolderForAdapterPosition
        // returns null for positions that are not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }
}
