/*
 * Appends the assistant's prompt texts beneath the base fragment's view and takes the title from
 * VoiceAssistantPrompts, so all wording comes from that helper.
 */
package com.allefen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allefen.controller.BaseFragment;
import com.allefen.util.VoiceAssistantPrompts;

/**
 * The voice assistant's onboarding in its plainest form: its title and current prompts, empty ones
 * left out. Opening it reports the setup step.
 */
public class VoiceAssistantFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent in onCreate, so it fires once per fragment creation, not each time the view is
        // rebuilt.
        VoiceAssistantPrompts.sendSetupEvent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cast so rows can be appended; the base fragment's view must be a ViewGroup, or this
        // throws ClassCastException.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // Prompts are added in this fixed order, and each empty string is skipped so that no blank
        // row appears.
        for (String prompt : new String[]{VoiceAssistantPrompts.getNoVoicePrompt(),
                VoiceAssistantPrompts.getRemoteOrTuneInPrompt(), VoiceAssistantPrompts.getSurfPrompt()}) {
            if (!prompt.isEmpty()) {
                TextView text = new TextView(getActivity());
                text.setText(prompt);
                view.addView(text);
            }
        }
        return view;
    }

    @Override
    protected String getTitle() {
        return VoiceAssistantPrompts.getAssistantTitle();
    }
}
