package com.allefen.settings.ui;

import com.allefen.controller.BaseFragment;

/**
 * A room page in its plainest form: it shows the title its arguments give.
 */
public class DeviceListFragment extends BaseFragment {
}
