package com.allefen.ui;

import com.allefen.controller.BaseFragment;

/**
 * A page in its plainest form: it shows the title its arguments give.
 */
public class VoiceAssistantFragment extends BaseFragment {
}
