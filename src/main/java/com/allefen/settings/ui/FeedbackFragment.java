/*
 * Shows a feedback screen in one of two modes, chosen from the arguments read in onCreate. When
 * the caller is neither settings nor the glad-to-rate prompt, it asks for a device model number
 * and queues an analytics event as an IR code report. Otherwise it shows a full form (email,
 * subject, description, issue type) and submits a ticket through ZendeskHelper.Client on a
 * background thread, then posts a confirmation dialog or an error toast back to the UI thread. The
 * flags set in onCreate drive initViews, onOptionsItemSelected, updateActionBar and
 * handleBackPress, so they must be read before the view is created.
 */
package com.allefen.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config.AppConfig;
import com.allefen.content.ContentManager;
import com.allefen.control.ControlManager;
import com.allefen.controller.ActionBarConfig;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.EventTracker;
import com.allefen.controller.FragmentNavigator;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.insights.kinesis.KinesisManager;
import com.allefen.main.MainActivity;
import com.allefen.setup.SetupFragment;
import com.allefen.ui.ControlPadActivity;
import com.allefen.ui.R;
import com.allefen.ui.TroubleshootFragment;
import com.allefen.util.ActivityUtil;
import com.allefen.util.AppHelper;
import com.allefen.util.BuildInfo;
import com.allefen.util.CommandNames;
import com.allefen.util.CountryUtil;
import com.allefen.util.DialogUtils;
import com.allefen.util.Logger;
import com.allefen.util.PeelConstants;
import com.allefen.util.StringUtil;
import com.allefen.util.TaskRunner;
import com.allefen.util.ZendeskHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment behind the send-feedback screen; the inherited bundle field carries both the caller's
 * arguments and the action bar title stored under "category".
 */
public class FeedbackFragment extends BaseFragment {

    /**
     * log tag
     */
    private static final String TAG = "com.allefen.settings.ui.FeedbackFragment";

    /**
     * The flipper UI control
     */
    private ViewFlipper flipper;

    /**
     * Shared by both modes: in the IR report form it is bound to the model_num view, and in the
     * full form to the zendeskmodel view.
     */
    private EditText modelNumberField;
    private EditText emailField;
    private EditText subjectField;
    private EditText descriptionField;
    private Spinner issueTypeSpinner;
    /**
     * True only when the caller named one of the three troubleshoot fragments as its pass-back
     * class; it changes the report type, the intro text and where sending or going back leads.
     */
    private boolean troubleshootMode = false;
    private boolean fromSettings;
    private String tag;
    private String platformName;
    private String feedbackSubject;
    private String feedbackDesc;
    /**
     * Label of the selected spinner item, read again on the background thread to pick issueTag.
     */
    private String issueType;
    /**
     * Keeps its previous value when the selected label matches none of the eight known issue
     * types.
     */
    private String issueTag;
    private String feedbackModel;
    private String feedbackDevice;
    private String feedbackBrand;
    private String curCodeset;
    private String testedCodeset;
    /**
     * Set only in troubleshoot mode, with underscores turned into spaces, and sent with the IR
     * report when it is not empty.
     */
    private String feedbackCommand;
    /**
     * Stored in onAttach, which runs before onCreateView, so the keyboard calls in initViews
     * already have an activity to use.
     */
    Activity hostActivity = null;

    /**
     * Kept as a field so onStop can dismiss it if it is still showing.
     */
    private AlertDialog confirmDialog;
    private boolean gladToRate = false;
    private boolean fromSetup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each flag defaults to false and each text to null when the caller leaves it out, so a
        // bare bundle opens the IR report form.
        fromSettings = bundle.getBoolean("fromSettings", false);
        gladToRate = bundle.getBoolean(PeelConstants.KEY_GLAD_TO_RATE, false);
        feedbackSubject = bundle.getString("feedback_subject", null);
        feedbackDesc = bundle.getString("feedback_desc", null);
        tag = bundle.getString("tag", null);

        // coming back from one of the troubleshoot screens
        String backFragment = bundle.getString("passbackFragmentClazz", "");
        // The comparison ignores case, and the empty default matches none of the class names, so a
        // missing pass-back leaves both troubleshootMode and fromSetup false.
        troubleshootMode = backFragment.equalsIgnoreCase(TroubleshootFragment.class.getName())
                || backFragment.equalsIgnoreCase(SettingsTroubleshootFragment.class.getName())
                || backFragment.equalsIgnoreCase(DeviceTroubleshootFragment.class.getName());

        // coming back from setup
        fromSetup = backFragment.equalsIgnoreCase(SetupFragment.class.getName());
        // Null and empty mean different things here: a non-null model, even an empty one, hides
        // the issue spinner and makes sendFeedback require a model number instead of a
        // description.
        feedbackModel = bundle.getString("feedback_model", null);
        feedbackDevice = bundle.getString("feedback_device", "");
        feedbackBrand = bundle.getString("feedback_brand", "");
        curCodeset = bundle.getString("curCodeset", "");
        testedCodeset = bundle.getString("testedCodeset", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View ret = inflater.inflate(R.layout.feedback, container, false);

        // initialize UI
        flipper = (ViewFlipper) ret.findViewById(R.id.flipper);
        initViews();
        ActivityUtil.setup(getActivity());

        // Paired with the event in onDestroyView, so the glad-to-rate visit is logged when its
        // view is built and again when it is torn down.
        if (gladToRate)
            new KinesisEvent().setEventId(711).setContextId(158).setScreen("Send Feedback to Peel").setMessage("Glad to rate").send();

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
    }

    @Override
    public void onStop() {
        // Hides the keyboard and closes the confirmation dialog before stopping; a dialog still
        // showing when its activity is destroyed leaks its window.
        AppHelper.hideSoftKeyboard(hostActivity, getActivity().getWindow().getDecorView());
        if (confirmDialog != null && confirmDialog.isShowing()) {
            DialogUtils.dismissDialog(confirmDialog);
        }
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the title that updateActionBar reads from "category"; onViewStateRestored and
        // onResume run after this step, so the title exists by then. If neither branch applies,
        // the title is whatever the caller put under that key.
        if (troubleshootMode) {
            bundle.putString("category", StringUtil.getString(R.string.troubleshootbtn_title));
        } else if (feedbackSubject != null && feedbackDesc != null) {
            bundle.putString("category", getString(R.string.request_ircode_missing_title, feedbackDevice));
        }
    }

    /**
     * Handles send in IR report mode: an empty model number stops it with a toast; otherwise it
     * builds one analytics event and leaves the screen.
     */
    private void sendIrCodeReport() {
        if (TextUtils.isEmpty(modelNumberField.getText())) {
            Toast.makeText(getActivity(), StringUtil.getString(R.string.enter_model_name), Toast.LENGTH_LONG).show();
            return;
        }
        AppHelper.hideSoftKeyboard(hostActivity, modelNumberField);
        // The device name is turned into a numeric type; only type 2 also attaches the provider id
        // of the current room's library, and only when that library exists.
        int deviceType = AppHelper.getDeviceType(feedbackDevice, getActivity());
        KinesisEvent event = new KinesisEvent().setEventId(652).setCountry(CountryUtil.getCountryCode().name()).
                setDeviceType(deviceType).setBrand(feedbackBrand)
                .setAppVersion(BuildInfo.getAppVersion())
                .setModelNumber(modelNumberField.getText().toString())
                .setReportType(troubleshootMode ? "IR Codeset Missing Button" : "IR Codes Not Working")
                .setSessionId(ContentManager.getSessionId())
                .setContextId(105);
        if (deviceType == 2) {
            if (ContentManager.getLibrary(ContentManager.getCurrentRoom()) != null) {
                event.setProviderId(ContentManager.getLibrary(ContentManager.getCurrentRoom()).getId());
            }
        }
        // Codesets and the command are optional: empty values are left off the event rather than
        // sent as blanks.
        if (!TextUtils.isEmpty(curCodeset))
            event.setCodeset(curCodeset);
        if (!TextUtils.isEmpty(testedCodeset))
            event.setTestedCodeset(testedCodeset);
        if (!TextUtils.isEmpty(feedbackCommand))
            event.setCommand(feedbackCommand);
        KinesisManager.getInstance().enqueue(event);

        // if from troubleshoot mode, back to troubleshoot screen
        if (troubleshootMode) {
            Intent intent = new Intent(getActivity(), ControlPadActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the current task and starts the control pad
            // as its only activity, instead of popping back through the troubleshoot screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            FragmentNavigator.goBack(TAG, getActivity());
        }
    }

    /**
     * Picks one of three containers inside the flipper and hides the other two; the test matches
     * onOptionsItemSelected, so the form shown is the one that send handles.
     */
    private void initViews() {
        LinearLayout feedback_form_screen = (LinearLayout) flipper.findViewById(R.id.feedback_form_screen);
        LinearLayout request_code_layout = (LinearLayout) flipper.findViewById(R.id.requestcodelayout);
        RelativeLayout initial_container = (RelativeLayout) flipper.findViewById(R.id.initial_container);

        // if peel control troubleshoot, handle UI separately
        if (!fromSettings && !gladToRate) {
            // With no connection the IR form is not shown at all; only a no-network hint and a
            // retry button are.
            if (!ControlManager.isOnline()) {
                feedback_form_screen.setVisibility(View.GONE);
                request_code_layout.setVisibility(View.GONE);
                initial_container.setVisibility(View.VISIBLE);
                initial_container.setVisibility(View.VISIBLE);
                TextView hint = (TextView) initial_container.findViewById(R.id.setup_hint);
                Button retry = (Button) initial_container.findViewById(R.id.start_btn);
                hint.setText(Html.fromHtml(StringUtil.getString(R.string.no_network_msg)));
                retry.setText(StringUtil.getString(R.string.retry));
                retry.setOnClickListener(this::onRetryClick);
            } else {
                request_code_layout.setVisibility(View.VISIBLE);
                feedback_form_screen.setVisibility(View.GONE);
                initial_container.setVisibility(View.GONE);

                TextView peelUrlText = (TextView) flipper.findViewById(R.id.peel_help_url);
                TextView feedback_intro = (TextView) flipper.findViewById(R.id.feedback_intro);

                modelNumberField = (EditText) flipper.findViewById(R.id.model_num);
                modelNumberField.requestFocus();
                // show model number keyboard
                AppHelper.showSoftKeyboard(hostActivity, TAG, modelNumberField, 450);
                TextView title = (TextView) flipper.findViewById(R.id.model_title);
                title.setText(StringUtil.getString(R.string.brand_model_number, feedbackBrand, feedbackDevice));
                modelNumberField.setHint(StringUtil.getString(R.string.enter_dev_model_hint));

                if (!troubleshootMode) {
                    feedback_intro.setText(StringUtil.getString(R.string.peel_help_desc_new, feedbackDevice));
                    peelUrlText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // Turns underscores into spaces, so "A_B" becomes "A B", before the
                    // display-name lookup; the same spaced value is later sent on the IR event.
                    feedbackCommand = bundle.getString("feedback_command", "");
                    feedbackCommand = feedbackCommand.replaceAll("_", " ");
                    feedback_intro.setText(StringUtil.getString(R.string.troubleshootbtn_not_working_title,
                            feedbackBrand, feedbackDevice, CommandNames.getDisplayName(feedbackCommand, getActivity())));
                    peelUrlText.setVisibility(View.GONE);
                }
            }
        } else {
            request_code_layout.setVisibility(View.GONE);
            feedback_form_screen.setVisibility(View.VISIBLE);
            initial_container.setVisibility(View.GONE);

            // In the full form, modelNumberField is bound to the zendeskmodel view and the email
            // is prefilled from the "user_email" preference that sendFeedback saves, so a repeat
            // visit reuses the last email.
            emailField = (EditText) feedback_form_screen.findViewById(R.id.msg_email);
            // show email keyboard
            AppHelper.showSoftKeyboard(hostActivity, TAG, emailField, 450);
            emailField.requestFocus();

            subjectField = (EditText) feedback_form_screen.findViewById(R.id.msg_subject);
            // Empty or null caller text becomes an empty field rather than the text "null".
            subjectField.setText(TextUtils.isEmpty(feedbackSubject) ? "" : feedbackSubject);
            descriptionField = (EditText) feedback_form_screen.findViewById(R.id.msg_desc);
            descriptionField.setText(TextUtils.isEmpty(feedbackDesc) ? "" : feedbackDesc);

            emailField.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("user_email", ""));
            modelNumberField = (EditText) feedback_form_screen.findViewById(R.id.zendeskmodel);
            TextView zendeskmodeltitle = (TextView) feedback_form_screen.findViewById(R.id.zendeskmodeltitle);
            zendeskmodeltitle.setText(StringUtil.getString(R.string.model_number, ""));
            issueTypeSpinner = (Spinner) feedback_form_screen.findViewById(R.id.spinner_issue_type);
            // the issue is already known when the caller passes a model
            if (feedbackModel != null) {
                issueTypeSpinner.setVisibility(View.GONE);
                feedback_form_screen.findViewById(R.id.feedback_label).setVisibility(View.GONE);
            }
            issueTypeSpinner.setOnTouchListener((v, m) -> onSpinnerTouch(v, m));

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.issue_types, R.layout.issue_type_spinner_item);
            issueTypeSpinner.setAdapter(adapter);
        }
    }

    /**
     * Hides the keyboard when the spinner is touched; returning false leaves the touch unconsumed,
     * so the spinner still opens its dropdown.
     */
    private boolean onSpinnerTouch(View v, MotionEvent m) {
        AppHelper.hideSoftKeyboard(getActivity(), getActivity().getWindow().getDecorView());
        return false;
    }

    /**
     * Checks the network again before asking EventTracker to refresh; while still offline the user
     * only gets a toast.
     */
    private void onRetryClick(View view) {
        if (PeelCloud.isNetworkConnected()) {
            EventTracker.refresh(true);
        } else {
            Toast.makeText(getActivity(), StringUtil.getString(R.string.no_internet_paging_guide), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled because this returns true for all of them; only
        // menu_send does any work.
        if (item.getItemId() == R.id.menu_send) {
            if (!fromSettings && !gladToRate) {
                sendIrCodeReport();
            } else {
                sendFeedback();
            }
        }
        return true;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        updateActionBar();
    }

    @Override
    public void updateActionBar() {
        // Builds the config once and then keeps it, so later calls from onResume or
        // showConfirmation reuse it. Offline gets a no-internet title with no actions; settings,
        // glad-to-rate and troubleshoot get the send action; an online IR report without
        // troubleshoot leaves the config null.
        if (actionBarConfig == null) {
            if (!ControlManager.isOnline()) {
                actionBarConfig = new ActionBarConfig(ActionBarConfig.ActionBarVisibility.ActionBarShown,
                        ActionBarConfig.ActionBarIndicatorVisibility.IndicatorShown,
                        ActionBarConfig.ActionBarLogoVisibility.LogoHidden,
                        StringUtil.getString(R.string.no_internet), null);
            } else if (fromSettings || gladToRate || troubleshootMode) {
                List<Integer> rightSide = new ArrayList<>();
                rightSide.add(R.id.menu_send);
                actionBarConfig = new ActionBarConfig(ActionBarConfig.ActionBarVisibility.ActionBarShown,
                        ActionBarConfig.ActionBarIndicatorVisibility.IndicatorShown,
                        ActionBarConfig.ActionBarLogoVisibility.LogoHidden,
                        bundle.getString("category"), rightSide);
            }
        }

        setActionBarConfig(actionBarConfig);
    }


    /**
     * Sends the feedback to Zendesk.
     * <p>
     * This sends the following fields:
     * <ul>
     * <li> email: the user's email (entered on this screen)
     * <li> subject: the user's country and the issue information
     * <li> desc: the subject and description entered by user on this screen
     * <li> tags: for routing on the dashboard in Zendesk
     * </ul>
     */
    private void sendFeedback() {

        // Checks run in a fixed order and stop at the first failure: a valid email first, then a
        // model number if the caller passed a model, otherwise a description and a real issue type
        // rather than the prompt item.
        if (!BuildInfo.Validator.isValidEmail(emailField.getText().toString())) {
            Toast.makeText(getActivity(), R.string.enter_valid_email, Toast.LENGTH_LONG).show();
            return;
        }
        // a model number is required when the caller passed one
        if (feedbackModel != null && modelNumberField.getText().length() == 0) {
            Toast.makeText(getActivity(), StringUtil.getString(R.string.enter_model_name), Toast.LENGTH_LONG).show();
            return;
        } else if (feedbackModel == null && descriptionField.getText().length() == 0) {
            Toast.makeText(getActivity(), StringUtil.getString(R.string.enter_desc), Toast.LENGTH_LONG).show();
            return;
        // an issue type has to be picked
        } else if (feedbackModel == null && issueTypeSpinner != null &&
                issueTypeSpinner.getSelectedItem().toString().equals(StringUtil.getString(R.string.issue_prompt))) {
            Toast.makeText(getActivity(), StringUtil.getString(R.string.issue_prompt), Toast.LENGTH_LONG).show();
            return;
        }


        // The progress bar shown here is hidden again by showConfirmation or showFailure once the
        // background work posts back.
        if (getActivity() != null)
            ((MainActivity)getActivity()).handleProgressBarVisibility(true);

        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(descriptionField.getWindowToken(), 0);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both preferences are saved before the background task starts; apply updates the
        // in-memory preferences at once, so buildAndSendReport can read "issue_type" back even
        // before the disk write finishes.
        issueType = issueTypeSpinner.getSelectedItem().toString();
        prefs.edit().putString("user_email", emailField.getText().toString()).apply();
        prefs.edit().putString("issue_type", issueType).apply();
        // The network submit runs off the UI thread. The confirmation, or the failure, is posted
        // back to the UI thread when it finishes.
        TaskRunner.runInBackground(TAG, "report feedback", () -> buildAndSendReport(prefs));
    }

    /**
     * Runs on the background thread. It builds the ticket parameters, submits them, logs an event,
     * and then posts the outcome to the UI thread. Any exception inside the try block ends in
     * showFailure instead.
     */
    private void buildAndSendReport(SharedPreferences prefs) {
        try {
            // The description joins subject, body and known location lines. For example, subject
            // "Crash", body "Closes", zipcode "12345" and no country give "Crash\nCloses\nZipcode:
            // 12345", followed by the issue type line when no model was given and a model number
            // line, "N/A" when that field is empty.
            feedbackDesc = subjectField.getText().toString() + "\n" + descriptionField.getText().toString();
            if (prefs.contains("zipcode"))
                feedbackDesc += "\nZipcode: " + prefs.getString("zipcode", "");
            if (prefs.contains("country"))
                feedbackDesc += "\nCountry: " + prefs.getString("country", "");
            // include the selected issue type
            if (feedbackModel == null) {
                feedbackDesc += "\nIssue Type: " + prefs.getString("issue_type", "");
            }
            feedbackDesc += "\nModel Number: " + ((modelNumberField.getText().toString().length() > 0)
                    ? modelNumberField.getText().toString() : "N/A");

            HashMap<String, Object> parameters = new HashMap<>();
            // Maps the app type to a platform word for the tags; any other app type leaves
            // platformName unchanged.
            switch (AppConfig.getAppType()) {
                case SSR_S4:
                    platformName = "S4";
                    break;
                case SSR:
                    platformName = "S5";
                    break;
                case PSR:
                    platformName = "Peel";
                    break;
            }
            // Compares the selected label against eight issue labels in turn, and a match sets the
            // matching tag string.
            issueType = issueTypeSpinner.getSelectedItem().toString();
            if (issueType.equals(StringUtil.getString(R.string.issue_type1)))
                issueTag = StringUtil.getString(R.string.tag1);
            if (issueType.equals(getString(R.string.issue_type2)))
                issueTag = StringUtil.getString(R.string.tag2);
            if (issueType.equals(getString(R.string.issue_type3)))
                issueTag = StringUtil.getString(R.string.tag3);
            if (issueType.equals(getString(R.string.issue_type4)))
                issueTag = StringUtil.getString(R.string.tag4);
            if (issueType.equals(getString(R.string.issue_type5)))
                issueTag = StringUtil.getString(R.string.tag5);
            if (issueType.equals(getString(R.string.issue_type6)))
                issueTag = StringUtil.getString(R.string.tag6);
            if (issueType.equals(getString(R.string.issue_type7)))
                issueTag = StringUtil.getString(R.string.tag7);
            if (issueType.equals(getString(R.string.issue_type8)))
                issueTag = StringUtil.getString(R.string.tag8);

            parameters.put("desc", feedbackDesc);
            parameters.put("email", emailField.getText().toString());
            parameters.put("codename", "PSR");

            // try to get the user-id to attach to the report
            try {
                parameters.put("sex", String.valueOf(ContentManager.getUser().getGender()));
                parameters.put("user-id", ContentManager.getUser().getUserId());
            } catch (Exception e) {
            }

            // set title and tags according to feedback information
            if (feedbackModel == null) {
                parameters.put("subject", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "N/A")
                        + " -- " + issueType);
                // Tags are a single space-separated string. For example, issueTag "t",
                // platformName "S5", manufacturer "Acme" and a null tag give "android handset
                // feedback t S5 Acme PSR"; a tag "x" adds "x " before "PSR".
                parameters.put("tags", "android handset feedback " + issueTag + " " + platformName + " " + Build.MANUFACTURER + " " +
                        (tag == null ? "" : tag + " ") + "PSR");
                parameters.put("subject", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "N/A")
                        + " -- " + issueTag + " -- " + modelNumberField.getText().toString() + " -- " + parameters.get("user-id"));
            } else {
                // With a caller-supplied model, the subject uses the caller's "feedback_tags" text
                // instead of the issue type, and the tags use ircode_notworking in place of
                // feedback.
                parameters.put("subject", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "N/A")
                        + " -- " + bundle.getString("feedback_tags", "") + " -- " + modelNumberField.getText().toString() + " -- " + parameters.get("user-id"));
                parameters.put("tags", "android handset ircode_notworking " + issueTag + " " + platformName + " " + Build.MANUFACTURER + " " +
                        (tag == null ? "" : tag + " ") + "PSR");
            }


            // add the content and control state
            try {
                parameters.put("content-string", ContentManager.getContentString());
                parameters.put("control-string", ControlManager.instance.toString());
            } catch (Exception e) {
            }

            // send the report with the preferences file attached
            File prefsFile = new File(getActivity().getApplicationInfo().dataDir + "/shared_prefs", getActivity().getPackageName() + "_preferences.xml");
            // a ticket the service did not take fails as any other error does
            ZendeskHelper.Client.submit(parameters, sent -> {
                if (!sent) {
                    throw new IllegalStateException("ticket not taken");
                }
            }, prefsFile);

            // This event is reached only if the submit call returns without an exception.
            new KinesisEvent().setEventId(652).setContextId(105).send();

        } catch (Exception e) {
            Logger.error(TAG, TAG, e);
            // the form stays, with its entries, for another try
            TaskRunner.runOnUiThread(TAG, "failure", () -> showFailure());
            return;
        }

        flipper.findViewById(R.id.support_btn).setOnClickListener(view -> openSupportUrl(view));
        // The confirmation is posted rather than shown directly because this method runs off the
        // UI thread and must not touch dialogs or the action bar from there.
        TaskRunner.runOnUiThread(TAG, "confirmation", () -> showConfirmation());
    }

    private void openSupportUrl(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.getSupportUrl())));
    }

    /**
     * Because it is posted asynchronously, it returns early if the user has already left and the
     * activity is gone or finishing.
     */
    private void showConfirmation() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getActivity() != null)
            ((MainActivity)getActivity()).handleProgressBarVisibility(false);

        confirmDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_title)
                .setMessage(R.string.feedback_confirm_msg)
                .setPositiveButton(R.string.okay, (dialog, which) -> onConfirmOk(dialog, which))
                .create();
        DialogUtils.show(confirmDialog);

        // Flips to the second child of the flipper, which holds the support button wired earlier.
        flipper.setDisplayedChild(1);

        // Replaces the cached config with one that has no right-side actions, so send cannot be
        // tapped again; updateActionBar keeps it because it is no longer null.
        actionBarConfig = new ActionBarConfig(
                ActionBarConfig.ActionBarVisibility.ActionBarShown,
                ActionBarConfig.ActionBarIndicatorVisibility.IndicatorShown,
                ActionBarConfig.ActionBarLogoVisibility.LogoHidden,
                bundle.getString("category"),
                null);

        updateActionBar();
    }

    /**
     * Only the progress bar and a toast change here; the form fields keep their text so the user
     * can send again.
     */
    private void showFailure() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        ((MainActivity)getActivity()).handleProgressBarVisibility(false);
        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
    }

    /**
     * Leaves the screen once the user acknowledges the sent ticket.
     */
    private void onConfirmOk(DialogInterface dialog, int which) {
        FragmentNavigator.goBack(TAG, getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (gladToRate)
            new KinesisEvent().setEventId(712).setContextId(158).setScreen("Send Feedback to Peel").setMessage("Glad to rate").send();
    }

    @Override
    public boolean handleBackPress() {
        // Without a target fragment the base class handles back. In troubleshoot mode the target
        // is told the result was cancelled, and the base class still runs.
        if (getTargetFragment() != null) {
            if (!troubleshootMode) {
                if (!ControlManager.isOnline()) {
                    // When offline and not in troubleshoot mode, back closes every activity in the
                    // task affinity instead of returning to the target.
                    getActivity().finishAffinity();
                    return true;
                }
                // Reports success to the target first; then back is consumed if AppHelper says so,
                // or whenever the screen was reached from setup, and only otherwise passed to the
                // base class.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                if (AppHelper.shouldConsumeBack()) return true;
                return fromSetup || super.handleBackPress();
            } else {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        }
        return super.handleBackPress();
    }
}
