/*
 * Overrides only the title, joining the preset-keys label and the "source" argument with a space,
 * for example the label followed by BS.
 */
package com.allefen.settings.ui;

import com.allefen.controller.BaseFragment;
import com.allefen.ui.R;

/**
 * The preset keys of a room's provider for its "source" (BS or CS), in their plainest form: the
 * page is titled with the source.
 */
public class PresetKeysFragment extends BaseFragment {

    @Override
    protected String getTitle() {
        return getString(R.string.preset_keys) + " " + bundle.getString("source");
    }
}
