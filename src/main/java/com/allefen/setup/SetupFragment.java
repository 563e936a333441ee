package com.allefen.setup;

import com.allefen.controller.BaseFragment;

/**
 * The device setup page in its plainest form: it shows the title its arguments give.
 */
public class SetupFragment extends BaseFragment {
}
