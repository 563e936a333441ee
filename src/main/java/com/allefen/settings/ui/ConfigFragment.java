/*
 * Builds on the base page's view by appending up to two buttons, one for input configuration and
 * one for the IR code test, each shown only when the arguments carry the keys it needs. A button
 * opens its page with a copy of this page's arguments and makes this fragment the target. The
 * chosen input then returns through onActivityResult, which stores it in the activity's input map,
 * saves the controls and relabels the button.
 */
package com.allefen.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.allefen.control.ActivityControl;
import com.allefen.control.ControlManager;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.FragmentNavigator;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;

/**
 * A settings page in its plainest form: it shows the title its arguments give. For a device ("id")
 * it opens the device's input configuration when its arguments give the inputs ("inputs",
 * "inputNames", "activity_id") and the device's IR code test for a command when they give the
 * codesets to test ("cmd", "brand", "codesetlist"); the input chosen comes back to the page, which
 * keeps it for the device in the activity.
 */
public class ConfigFragment extends BaseFragment {

    /**
     * Null while the arguments have no "inputNames"; onActivityResult checks for this before
     * relabelling.
     */
    private Button inputButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (bundle.containsKey("inputNames")) {
            ActivityControl activity = ControlManager.instance.getActivity(bundle.getString("activity_id"));
            // The label is chosen in this order: an input already picked on this page ("input"),
            // then the one the activity keeps for the device id, then the generic input string.
            String input = activity == null ? null : activity.getInputs().get(bundle.getString("id"));
            inputButton = addButton(view, bundle.getString("input", input != null ? input : getString(R.string.input)),
                    InputConfigFragment.class);
        }
        if (bundle.containsKey("codesetlist")) {
            addButton(view, getString(R.string.test_ir), IrCodesetTestFragment.class);
        }
        return view;
    }

    private Button addButton(ViewGroup view, String text, Class<?> page) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(v -> open(page));
        view.addView(button);
        return button;
    }

    private void open(Class<?> page) {
        // A copy, so the "from" entry does not leak into this page's own arguments.
        Bundle args = new Bundle(bundle);
        args.putString("from", ConfigFragment.class.getName());
        FragmentNavigator.addFragment(getActivity(), page.getName(), args);
        // Targets whichever page is current right after the add, so its result reaches
        // onActivityResult with request code 1.
        FragmentNavigator.getCurrentFragment(getActivity()).setTargetFragment(this, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; only an "input" extra matters. The input is kept in the
        // arguments first, so a rebuilt view still shows it on the button.
        if (data != null && data.hasExtra("input")) {
            bundle.putString("input", data.getStringExtra("input"));
            ActivityControl activity = ControlManager.instance.getActivity(bundle.getString("activity_id"));
            if (activity != null) {
                activity.getInputs().put(data.getStringExtra("id"), data.getStringExtra("input"));
                AppHelper.saveControls();
            }
            if (inputButton != null) {
                inputButton.setText(data.getStringExtra("input"));
            }
        }
    }
}
