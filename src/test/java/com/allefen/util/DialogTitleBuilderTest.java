/*
 * Checks that DialogTitleBuilder.createTitleView builds a title TextView for an AlertDialog. The
 * view carries the given text and the id peel_title, is sized 20 dp by default or by a given
 * dimension resource, and sits inside the dialog's window once the dialog is shown.
 */
package com.allefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewParent;
import android.widget.TextView;

import com.allefen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTitleBuilderTest {

    @Test
    public void putsTheTitleLayoutOnTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("body").create();

        TextView title = new DialogTitleBuilder().createTitleView(dialog, activity.getLayoutInflater(), "Pick a room");

        assertEquals("Pick a room", title.getText().toString());
        assertEquals(R.id.peel_title, title.getId());
        float density = activity.getResources().getDisplayMetrics().density;
        // The default size is 20 scaled by screen density, in pixels; at density 1.5 it would be
        // 30.
        assertEquals(20f * density, title.getTextSize(), 0.01f);
        dialog.show();
        ViewParent layout = title.getParent();
        // The title's parent equals the parent of the view found by id in the shown dialog's decor
        // view, so the title layout was placed on the dialog.
        assertSame(layout, dialog.getWindow().getDecorView().findViewById(R.id.peel_title).getParent());
    }

    @Test
    public void aGivenDimensionSetsTheSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // The last argument is a dimension resource id, not a size; the expected size is what that
        // resource resolves to.
        int size = android.R.dimen.app_icon_size;

        TextView title = new DialogTitleBuilder().createTitleView(dialog, activity.getLayoutInflater(), "t", size);

        assertEquals(activity.getResources().getDimension(size), title.getTextSize(), 0.01f);
    }
}
