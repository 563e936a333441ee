/*
 * Opens a dialog seeded with the room's current name. On OK the trimmed text renames the given
 * room, every equal room in the loaded content and the matching room control, then saves the
 * controls, updates the name view and reports the new name to the callback. Cancel or an empty
 * name changes nothing.
 */
package com.allefen.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.allefen.content.ContentManager;
import com.allefen.control.ControlManager;
import com.allefen.control.RoomControl;
import com.allefen.data.ContentRoom;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;
import com.allefen.util.DialogUtils;
import com.allefen.util.ResultCallback;

/**
 * Asks for the room's new name; a name that is not empty renames the room, its name view and its
 * content, is kept, and goes to the callback.
 */
public class RoomRenameListener implements View.OnClickListener {

    private final Activity activity;
    private final CheckedTextView nameView;
    private final ContentRoom room;
    private final ResultCallback<String> callback;

    public RoomRenameListener(Activity activity, LinearLayout container, CheckedTextView nameView, ContentRoom room,
                              ResultCallback<String> callback) {
        this.activity = activity;
        this.nameView = nameView;
        this.room = room;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        EditText name = new EditText(activity);
        name.setText(room.getName());
        DialogUtils.buildAndShow(new AlertDialog.Builder(activity)
                .setTitle(R.string.rename_room)
                .setView(name)
                .setPositiveButton(R.string.okay, (dialog, which) -> rename(name.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null));
    }

    private void rename(String name) {
        // The text was trimmed before this check, so a name made only of spaces is ignored too.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        room.setName(name);
        // Every room in the content that equals this one is renamed as well, not only the object
        // passed in.
        for (ContentRoom contentRoom : ContentManager.getContent().getRooms()) {
            if (contentRoom.equals(room)) {
                contentRoom.setName(name);
            }
        }
        // A room with no control under its id is still renamed in content and view.
        RoomControl control = ControlManager.instance.getRoomControl(room.getControlId());
        if (control != null) {
            control.getRoom().setName(name);
        }
        // Saved only after all copies carry the new name; the view and the callback follow, so the
        // callback runs after the save.
        AppHelper.saveControls();
        nameView.setText(name);
        callback.execute(name);
    }
}
