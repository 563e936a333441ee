/*
 * Builds the setup entries for the settings screen from the content's rooms and supplies the setup
 * header's icon. The pending-action list it returns is always a fresh, empty list.
 */
package com.allefen.util;

import android.content.Context;

import com.allefen.content.ContentManager;
import com.allefen.settings.ui.SettingsItem;
import com.allefen.ui.R;

import java.util.ArrayList;
import java.util.List;

public class RoomUtil {

    /**
     * The setup steps still open: setting up devices while no room is set up.
     */
    public static List<SettingsItem> getSetupItems() {
        List<SettingsItem> items = new ArrayList<>();
        // Once any room exists, the list comes back empty and the setup entry disappears.
        if (!ContentManager.getContent().hasRooms()) {
            items.add(new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, 3,
                    StringUtil.getString(R.string.setup_devices),
                    StringUtil.getString(R.string.setup_devices_description),
                    StringUtil.getString(R.string.setup)));
        }
        return items;
    }

    /**
     * The actions the user left pending; this app keeps none.
     */
    public static List<Object> getPendingActions() {
        return new ArrayList<>();
    }

    /**
     * The icon of the setup header.
     */
    public static int getSetupResId(Context context) {
        // The context is not read; the icon is fixed.
        return R.drawable.ic_setup;
    }
}
