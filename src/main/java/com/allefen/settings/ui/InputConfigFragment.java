/*
 * Guides the user through choosing which input a device should use for an activity, using a
 * ViewFlipper with two screens: child 0 holds instructions and child 1 holds a swipeable pager
 * with one page per input name. Tapping a page's button switches the device to that page's input
 * and reveals the yes/no prompt. "No" moves to the next page, and "yes" stores the input in the
 * activity, launches it, closes the fragment and reports the choice to the target fragment through
 * onActivityResult with an "input_added" intent. onCreateView reads every argument from the
 * inherited bundle. showTestStep must run before any test-step handler, because it assigns the
 * views and pager those handlers use.
 */
package com.allefen.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.allefen.config.AppConfig;
import com.allefen.control.ActivityControl;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.controller.ActionBarConfig;
import com.allefen.controller.BaseFragment;
import com.allefen.content.ContentManager;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.model.Input;
import com.allefen.ui.AutoResizeTextView;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;
import com.allefen.util.DisplayUtil;
import com.allefen.util.StringUtil;
import com.allefen.util.TextHelper;
import com.allefen.widget.TestBtnViewPager;

import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick a device input by testing each one.
 */
public class InputConfigFragment extends BaseFragment {

    private static final String TAG = "com.allefen.settings.ui.InputConfigFragment";
    
    /**
     * Context value sent with the event in onYesClicked; onCreateView picks one of two fixed
     * values depending on which fragment opened this one.
     */
    private int contextId;
    
    // the flipper
    private ViewFlipper flipper;
    
    // the names of the inputs
    private List<String> inputNames;
    
    // the list of inputs
    private Input[] inputs;
    
    // input selector view pager
    private TestBtnViewPager testPager;
    private Button leftButton;
    private Button rightButton;
    private int currentPage = 0;
    
    // test components
    private Button yesButton;
    private TextView statusMessage;
    private TextView turnOnMessage;
    private ImageView rightOverlay;
    private RelativeLayout testButtonLayout;
    private RelativeLayout messageLayout;
    private TextView questionMessage;
    private ActivityControl activityControl;
    
    // the input label
    private String inputLabel;
    
    /**
     * Device being configured, looked up by the "id" argument; most methods dereference it
     * directly.
     */
    private DeviceControl device;
    
    // the currently selected input
    private String selectedInputName = null;
    
    // set once an input has been confirmed
    private boolean inputAdded = false;
    
    // the current pending action
    private int pendingAction;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout
        flipper = (ViewFlipper)inflater.inflate(R.layout.input_config, container, false);
        
        final String deviceId = bundle.getString("id", "");
        // A missing "id" argument becomes the empty string rather than null.
        device = ControlManager.instance.getDevice(deviceId);
        inputLabel = "Input";
        // Once parcelled, the array comes back as a plain Parcelable[].
        Parcelable[] parcelled = bundle.getParcelableArray("inputs");
        // Copies the Parcelable[] into a real Input[] so elements can be read as Input; if any
        // element is not an Input, the copy throws ArrayStoreException.
        inputs = parcelled == null ? null : Arrays.copyOf(parcelled, parcelled.length, Input[].class);
        inputNames = bundle.getStringArrayList("inputNames");
        final String activityId = bundle.getString("activity_id");
        // A missing "from" argument defaults to the empty string, which never matches, so the
        // second value is chosen.
        contextId = bundle.getString("from", "").equalsIgnoreCase(ConfigFragment.class.getName()) ? 
                105 :
                    151;
        
        activityControl = ControlManager.instance.getActivity(activityId);
        
        return flipper;
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        // Reapplies the stored arguments on each restore, so the flipper always goes back to the
        // instructions screen.
        refreshOverview(bundle);
    }
    
    @Override
    public void refreshOverview(Bundle args) {
        super.refreshOverview(args);
        
        // Nothing is shown until content has loaded; the call returns without touching the views.
        if (!ContentManager.loaded.get())
            return;
        
        // check if room exists
        if ((args.containsKey("room") ?
                ControlManager.instance.getRoom(args.getString("room")) :
                    ControlManager.instance.getCurrentRoom()) == null) {
            // A missing room, whether named by the "room" argument or the current room, closes the
            // screen. Execution still continues to showInstructions afterwards.
            getActivity().onBackPressed();
        }
        
        showInstructions();
    }
    
    /**
     * Shows the instructions to the user.
     */
    private void showInstructions() {
        // Child 0 is the instructions screen; both message texts insert the device's type name
        // into an HTML string resource.
        flipper.setDisplayedChild(0);
        
        // customize message
        ((TextView)getView().findViewById(R.id.input_message))
            .setText(Html.fromHtml(StringUtil.getString(R.string.input_config_message,
            AppHelper.getDeviceTypeName(getActivity(), device.getDevice().getType()))));
        ((TextView)getView().findViewById(R.id.input_back_message))
        .setText(Html.fromHtml(StringUtil.getString(R.string.input_config_back_message, 
            AppHelper.getDeviceTypeName(getActivity(), device.getDevice().getType()))));
        
        // add listeners
        getView().findViewById(R.id.btnNext).
            setOnClickListener(v -> onNextClicked(v));
        // Listeners are reattached each time this runs, replacing the previous ones rather than
        // stacking them.
        getView().findViewById(R.id.btnBack).
            setOnClickListener(v -> onBackClicked(v));
    }
    
    /**
     * Sets the functionality for the "Next" button for the instructions.
     *
     * @param v The view.
     */
    private void onNextClicked(View v) {
        showTestStep();
    }
    
    /**
     * Sets the functionality for the "Back" button for the instructions.
     * 
     * @param v
     */
    private void onBackClicked(View v) {
        // Closes the screen, then hands the caller the input it passed in, or the "do not switch"
        // text when none was given, so the caller's earlier choice is kept.
        getActivity().onBackPressed();
        if (getTargetFragment() != null) {
            Intent mIntent = new Intent("input_added");
            if (bundle.getString("input") == null)
                mIntent.putExtra("input", StringUtil.getString(R.string.do_not_switch));
            else
                mIntent.putExtra("input", bundle.getString("input"));
            mIntent.putExtra("id", device.getId());
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, mIntent);
        }
    }
    
    /**
     * Shows the test step.
     */
    private void showTestStep() {
        // Child 1 is the test screen; currentPage resets to 0 so the first page starts with its
        // large button showing.
        flipper.setDisplayedChild(1);
        currentPage = 0;
        
        // set up the pager
        testPager = (TestBtnViewPager) getView().findViewById(R.id.test_btn_viewpager);
        // The pager stays hidden and both arrows disabled while the adapter and padding are set
        // up, then all three are re-enabled together.
        testPager.setEnabledSwipe(true);
        testPager.setVisibility(View.INVISIBLE);
        leftButton = (Button) getView().findViewById(R.id.test_pager_left_btn);
        leftButton.setEnabled(false);
        leftButton.setOnClickListener(v -> onPreviousTestClicked(v));
        rightButton = (Button) getView().findViewById(R.id.test_pager_right_btn);
        rightButton.setEnabled(false);
        rightButton.setOnClickListener(v -> onNextTestClicked(v));
        ((AutoResizeTextView)getView().findViewById(R.id.testing_turn_on_msg))
            .setText(StringUtil.getString(R.string.input_config_help_message,
            AppHelper.getDeviceTypeName(AppConfig.getAppContext(),device.getDevice().getType())));
        questionMessage = (TextView)getView().findViewById(R.id.test_question_msg);
        questionMessage.setText(StringUtil.getString(R.string.activity_msg,
            activityControl.getName()));
        testButtonLayout = (RelativeLayout)getView().findViewById(R.id.layout_test_btn);
        messageLayout = (RelativeLayout)getView().findViewById(R.id.layout_test_msg);
        testButtonLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
        turnOnMessage = (TextView)getView().findViewById(R.id.turn_on_msg);
        // Both counters start at 1 because the first page is index 0; onPageSelected keeps them at
        // position + 1 from then on.
        turnOnMessage.setText(StringUtil.getString(R.string.input_ok_message, 1));
        rightOverlay = (ImageView)getView().findViewById(R.id.test_pager_right_btn_overlay);
        rightOverlay.setVisibility(View.VISIBLE);
        statusMessage = ((TextView)getView().findViewById(R.id.test_status_msg));
        statusMessage.setText(StringUtil.getString(R.string.button_pos, 1));
        yesButton = (Button)getView().findViewById(R.id.yes_btn);
        Button noButton = (Button)getView().findViewById(R.id.no_btn);
        yesButton.setOnClickListener(v -> onYesClicked(v));
        // "No" calls onNextPageClicked, which only advances the pager, so the device stays on the
        // input last switched to.
        noButton.setOnClickListener(v -> onNextPageClicked(v));
        
        // Page count comes from inputNames, while selectInput reads inputs by the same index.
        TestButtonPagerAdapter testBtnAdapter = new TestButtonPagerAdapter(inputNames.size());
        testPager.setAdapter(testBtnAdapter);

        int pageMargin = getResources().getDimensionPixelSize(R.dimen.test_btn_pager_margin);
        final int offset = getResources().getDimensionPixelOffset(
                R.dimen.test_btn_pager_margin);
        // Left padding uses the pixel size and right padding uses the pixel offset of the same
        // dimension, doubled, so neighbouring pages show at the edges; turning off clipping lets
        // them draw into that padding.
        testPager.setPadding(pageMargin * 2, 0, offset * 2, 0);
        testPager.setClipToPadding(false);
        testPager.setPageMargin(pageMargin);
        testPager.setClipChildren(false);
        // Keeps up to three pages on each side of the current one attached, so findViewWithTag can
        // still find the previous page's view when the selection changes.
        testPager.setOffscreenPageLimit(3);
        testPager.setVisibility(View.VISIBLE);
        
        // mark as enabled
        leftButton.setEnabled(true);
        rightButton.setEnabled(true);
        
        // show the large button on the current page
        testPager.findViewWithTag("btnView" + currentPage).
            findViewById(R.id.test_other_btn_large_view).setVisibility(View.VISIBLE);
        // Pages are found through the "btnView" + index tag that instantiateItem sets on each
        // page.
        testPager.findViewWithTag("btnView" + currentPage).
            findViewById(R.id.test_other_btn_small_view).setVisibility(View.GONE);
        testPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                // The overlay only shows on page 0, while the message layout only shows away from
                // page 0. The yes/no layout is hidden again on every page change, so a new tap is
                // needed before answering.
                rightOverlay.setVisibility(position > 0 ? View.GONE : View.VISIBLE);
                messageLayout.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                testButtonLayout.setVisibility(View.GONE);
                statusMessage.setText(StringUtil.getString(R.string.button_pos, position + 1));
                // Page index 0 is shown as 1.
                turnOnMessage.setText(StringUtil.getString(R.string.input_ok_message, position + 1));
                View viewToAnimateOn = testPager.findViewWithTag("btnView" + testPager.getCurrentItem());
                // currentPage still holds the previous page here; it is updated only at the end.
                // For example, moving from 0 to 1 turns btnView1 large and btnView0 small, then
                // sets currentPage to 1.
                View viewToAnimateOff = testPager.findViewWithTag("btnView" + currentPage);
                viewToAnimateOn.findViewById(R.id.test_other_btn_large_view).setVisibility(View.VISIBLE);
                viewToAnimateOn.findViewById(R.id.test_other_btn_small_view).setVisibility(View.GONE);
                viewToAnimateOff.findViewById(R.id.test_other_btn_large_view).setVisibility(View.GONE);
                viewToAnimateOff.findViewById(R.id.test_other_btn_small_view).setVisibility(View.VISIBLE);
                currentPage = position;
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {                
                // Sets arrow visibility from the current item. With three inputs, page 0 hides the
                // left arrow, page 2 hides the right arrow, and page 1 shows both. With one input
                // the first branch applies, so the right arrow stays visible.
                int page = testPager.getCurrentItem();
                if (page == 0 && inputNames.size() > 0) {
                    leftButton.setVisibility(View.INVISIBLE);
                    rightButton.setVisibility(View.VISIBLE);
                }
                else if (page == inputNames.size() - 1 && inputNames.size() > 1) {
                    leftButton.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.INVISIBLE);
                }
                else {
                    leftButton.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.VISIBLE);
                }

            }
            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
        });
    }
    
    /**
     * Goes to the previous test button page.
     * 
     * @param v The view.
     */
    private void onPreviousTestClicked(View v) {
        // Both arrow handlers clamp to 0 .. size - 1 and do nothing on an empty list.
        if (!inputNames.isEmpty()) {
            if (testPager.getCurrentItem() > 0)
                testPager.setCurrentItem(testPager.getCurrentItem() - 1);
        }
    }
    
    /**
     * Goes to the next test button page.
     * 
     * @param v The view.
     */
    private void onNextTestClicked(View v) {
        if (!inputNames.isEmpty()) {
            if (testPager.getCurrentItem() < inputNames.size() - 1)
                testPager.setCurrentItem(testPager.getCurrentItem() + 1);
        }
    }
    
    /**
     * Sets the functionality for the "Yes" button for the test step.
     * 
     * @param v The view.
     */
    private void onYesClicked(View v) {
        // Disabling the yes button first keeps a second tap from repeating the store, launch and
        // result below.
        yesButton.setClickable(false);
        testButtonLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        
        // Set before the back press below, so handleBackPress falls through to super instead of
        // returning to the instructions.
        inputAdded = true;
        // Maps device id to the chosen input name in the activity's input map, then launches the
        // activity with that mapping in place.
        if (selectedInputName != null) activityControl.getInputs().put(device.getId(), selectedInputName);
        AppHelper.launchActivity(activityControl, getActivity());
        
        if (selectedInputName != null) 
            new KinesisEvent()
            .setEventId(694)
            .setContextId(contextId)
            .setInput(selectedInputName)
            .setDeviceType(device.getType())
            .setBrand(device.getBrand())
            .setCodeset(String.valueOf(device.getCodesetId()))
            .send();
        
        // mark as added and go back
        getActivity().onBackPressed();
        // The result reaches the target fragment directly through onActivityResult with RESULT_OK.
        // The "id" extra is always present, and "input" only when a page button was tapped.
        if (getTargetFragment() != null) {
            Intent mIntent = new Intent("input_added");
            if (selectedInputName != null)
                mIntent.putExtra("input", selectedInputName);
            mIntent.putExtra("id", device.getId());
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, mIntent);
        }
    }
    
    /**
     * Sets the functionality for the "No" button for the test step.
     * 
     * @param v The view.
     */
    private void onNextPageClicked(View v) {
        // Advances only while a next page exists; on the last page "No" does nothing.
        if (testPager.getCurrentItem() + 1 < inputNames.size())
            testPager.setCurrentItem(testPager.getCurrentItem() + 1);
    }
    
    @Override
    public void updateActionBar() {
        // The config is built once, using the device type name in the title, and reused on later
        // calls.
        if (actionBarConfig == null) {
            actionBarConfig = new ActionBarConfig(
                    ActionBarConfig.ActionBarVisibility.ActionBarShown,
                    ActionBarConfig.ActionBarIndicatorVisibility.IndicatorShown,
                    ActionBarConfig.ActionBarLogoVisibility.LogoHidden,
                    StringUtil.getString(R.string.input_configure_title,
                            AppHelper.getDeviceTypeName(getActivity(), device.getDevice().getType())),
                    null
                    );
        }
        setActionBarConfig(actionBarConfig);
    }
    
    @Override
    public boolean handleBackPress() {
        // On the test screen before confirmation, back returns to the instructions and consumes
        // the event. In every other case the base class handles it.
        if (flipper.getDisplayedChild() == 1 && !inputAdded) {
            if (pendingAction >= 0)
                pendingAction = -1;
            flipper.setDisplayedChild(0);
            showInstructions();
            return true;
        }
        return super.handleBackPress();
    }

    /**
     * Called with a page position; it sends the switch command, remembers the name for
     * onYesClicked and reveals the yes/no layout. With a null device nothing changes.
     */
    private void selectInput(int page) {
        if (device != null) {
            AppHelper.notifyInputSwitch(getActivity());
            // assume number of inputs == number of test pages
            device.switchInput(inputs[page].getName());
            selectedInputName = inputs[page].getName();
            testButtonLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * The test button pager adapter.
     */
    private final class TestButtonPagerAdapter extends PagerAdapter {

        // define the number of pages
        private int pageCount;
        
        /**
         * The count is fixed at construction, so later changes to inputNames are not reflected in
         * the pager.
         */
        public TestButtonPagerAdapter(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View v = null;
            LayoutInflater inflater = (LayoutInflater)container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh page, with no reuse of pages removed by destroyItem.
            v = inflater.inflate(R.layout.test_other_btn_pagers_view, null);
            
            // create new button for pager so that it has proper assets
            final Button testButton = new Button(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.width = StringUtil.getDimension(R.dimen.setup_test_big_btn_width);
            params.height = StringUtil.getDimension(R.dimen.setup_test_big_btn_height);
            testButton.setLayoutParams(params);
            testButton.setClickable(false);
            testButton.setBackgroundColor(StringUtil.getColor(android.R.color.transparent));
            testButton.setContentDescription(TextHelper.localize(inputLabel, getActivity()));

            v.findViewById(R.id.test_other_btn_large_view).setBackgroundResource
                (R.drawable.setup_test_ch_or_vol_up_btn_states);
            v.findViewById(R.id.test_other_btn_small_view).setBackgroundResource
                (R.drawable.setup_test_ch_or_vol_up_btn_states);
            // Resets the question text each time a page is created, to the same activity name set
            // in showTestStep.
            questionMessage.setText(StringUtil.getString(R.string.activity_msg,
                    activityControl.getName()));
            // Adding the rule after setLayoutParams still takes effect, because the button holds
            // this same params object.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            
            testButton.setText(TextHelper.localize(inputLabel, getActivity()));
            testButton.setTextColor(Color.WHITE);
            testButton.setGravity(Gravity.CENTER);

            // Hides the large text and arrow views; the small view shows the input label in place
            // of its arrow.
            v.findViewById(R.id.channel_text_large).setVisibility(View.GONE);
            v.findViewById(R.id.channel_arrow_large).setVisibility(View.GONE);

            // show input
            ((TextView)v.findViewById(R.id.channel_text_small)).setText(
                    TextHelper.localize(inputLabel, getActivity()));
            v.findViewById(R.id.channel_arrow_small).setVisibility(View.GONE);
            
            RelativeLayout layout = (RelativeLayout) v.
                    findViewById(R.id.test_other_btn_large_view);
            // Both the large and small containers receive a listener that calls selectInput with
            // this page's position, so either view selects the same input.
            layout.addView(testButton,0);

            // set up on click listener
            v.findViewById(R.id.test_other_btn_large_view).setOnClickListener(
                    view -> onLargeButtonClicked(position, view));
            
            // now we handle the small button
            final Button smallButton = new Button(getActivity());
            RelativeLayout.LayoutParams smallParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The small button has a fixed size of 71 by 72 dp converted to pixels, unlike the
            // large one, which takes its size from dimension resources.
            smallParams.width = DisplayUtil.dpToPx(71);
            smallParams.height = DisplayUtil.dpToPx(72);
            smallButton.setLayoutParams(smallParams);
            smallButton.setClickable(false);
            smallButton.setBackgroundColor(StringUtil.getColor(android.R.color.transparent));
            smallButton.setContentDescription(TextHelper.localize(inputLabel, getActivity()));
            layout = (RelativeLayout) v.findViewById(R.id.test_other_btn_small_view);
            layout.addView(smallButton,0);

            // set up on click listener
            v.findViewById(R.id.test_other_btn_small_view).setOnClickListener(
                    view -> onSmallButtonClicked(position, view));
            
            // add the view to the container and return
            v.setTag("btnView" + position);
            // The tag set above is how showTestStep and onPageSelected locate this page later.
            container.addView(v);
            
            return v;
        }
 
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned and added to the container.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity check, because instantiateItem returns the page view itself as its key.
            return view == object;
        }
        
        /** the on large button clicked. */
        private void onLargeButtonClicked(int position, View v) {
            // Large and small taps behave the same, both switching the device to this page's
            // input.
            selectInput(position);
        }
        
        /** the on small button clicked. */
        private void onSmallButtonClicked(int position, View v) {
            selectInput(position);
        }

    }
}
