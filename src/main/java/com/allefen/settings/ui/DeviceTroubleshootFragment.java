package com.allefen.settings.ui;

import com.allefen.controller.BaseFragment;

/**
 * A settings page in its plainest form: it shows the title its arguments give.
 */
public class DeviceTroubleshootFragment extends BaseFragment {
}
