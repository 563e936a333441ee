/*
 * Runs a screen where the user tests candidate IR codesets for one command of one device and keeps
 * the one that works. onCreateView reads the device id, command, brand and candidate list from the
 * fragment's arguments. onActivityCreated records the device's codeset id and codes on entry, then
 * initTestViews builds a pager with one page per candidate. Selecting a page loads that candidate
 * into the device under its function name, and tapping the page's button sends it and shows
 * Yes/No. Yes saves through chains of callbacks before leaving; No moves on, and after the last
 * candidate it offers a missing-code report; back restores the entry codes.
 */
package com.allefen.settings.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.allefen.config.AppConfig;
import com.allefen.content.ContentManager;
import com.allefen.control.ControlManager;
import com.allefen.control.ControlUtil;
import com.allefen.control.DeviceControl;
import com.allefen.controller.ActionBarConfig;
import com.allefen.controller.ActionBarConfig.ActionBarIndicatorVisibility;
import com.allefen.controller.ActionBarConfig.ActionBarLogoVisibility;
import com.allefen.controller.ActionBarConfig.ActionBarVisibility;
import com.allefen.controller.BaseFragment;
import com.allefen.data.PeelData;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.ir.model.Brand;
import com.allefen.ir.model.IrCodeset;
import com.allefen.main.MainActivity;
import com.allefen.ui.AutoResizeTextView;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;
import com.allefen.util.CommandNames;
import com.allefen.util.CountryUtil;
import com.allefen.util.DialogUtils;
import com.allefen.util.DisplayUtil;
import com.allefen.util.Logger;
import com.allefen.util.StringUtil;
import com.allefen.util.json.GsonProvider;
import com.allefen.widget.TestBtnViewPager;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * command and codesetId always follow the candidate on the selected page, and the test fields hold
 * what was last sent, so the save steps read whatever page the user answered Yes on.
 */
public class IrCodesetTestFragment extends BaseFragment {

    private View rootView;
    private RelativeLayout btnLayout, msgLayout;
    private TestBtnViewPager testPager;
    private TestPagerAdapter pagerAdapter;
    private ImageView overlayImage, deviceVisual;
    private TextView turnOnMsg, questionMsg, statusMsg;
    private AutoResizeTextView hintMsg;
    private Button leftButton, rightButton, yesButton, noButton;
    /**
     * command starts as the argument and is replaced by each loaded candidate's function name;
     * displayCommand is the display-name form of the argument, used for titles and button labels.
     */
    private String command, displayCommand;
    /**
     * codesetIndex comes from the arguments and is only passed to the missing-code report;
     * codesetId is the numeric id of the candidate currently loaded.
     */
    private int codesetIndex, codesetId;
    private Brand brand;
    private List<IrCodeset> codesets;
    /**
     * Index of the page shown large, so the next page change can shrink it back to its small view.
     */
    private int pageIndex = 0;
    private DeviceControl device = null;
    private int codeIdx;
    private boolean helpShown = false;
    /**
     * Stays -1 until onActivityCreated reads the device's id; handleBackPress restores the entry
     * codes only when it is above -1.
     */
    private int originalCodesetId = -1;
    // The device's codes on entry, with the code Yes keeps. back() restores them.
    private Map<String, IrCodeset> originalCommands;
    /**
     * Values of the command's code on entry, compared against the tested code in saveAndExit and
     * sent with the change events.
     */
    private String functionName, originalFrequency, originalIrCode, originalFunctionId;
    private int ues = -1;
    private final static String LOG_TAG = "com.allefen.settings.ui.IrCodesetTestFragment";
    private AlertDialog dialog = null;
    /**
     * 1 when the entry command is flagged as an input, else 0; each loaded candidate gets the
     * matching "Y" or "N" input flag.
     */
    private int isInput = 0;
    /**
     * Set when the device had no code for the command on entry, so Yes saves even though there is
     * nothing to compare against.
     */
    private boolean missingCode = false;
    private int newCodesetId = 0;
    /**
     * Codeset ids the user has actually sent, added to on each test press and passed to the
     * missing-code report.
     */
    private String codesetHistory = "";
    /**
     * Filled only by sendTestIr, from the candidate loaded at that moment; they stay null until a
     * test button is pressed.
     */
    private String testFunctionId, testFrequency, testIrCode;
    private int testUes = -1;
    /**
     * Chooses the whole-codeset save path in saveAndExit and the return path in handleBackPress.
     */
    private boolean fromEpgWidget = false;

    /**
     * Link text in the missing-code message; LinkTouchHandler finds and fires these spans by touch
     * position.
     */
    private final class BrandHelpSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            // Sends the report with the brand, the device type name, the current command, the
            // argument codeset index and every codeset id tried so far.
            AppHelper.reportMissingIrCode(getActivity(), brand.getBrandName(), AppHelper.getDeviceTypeName(getActivity(), device.getDevice().getType()), command, String.valueOf(codesetIndex),
                    codesetHistory, null, LOG_TAG);

            // After the report the pager and paging buttons are frozen, so no other candidate can
            // be loaded under the message.
            testPager.setEnabledSwipe(false);
            leftButton.setEnabled(false);
            rightButton.setEnabled(false);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            // Colors and underlines the span so it reads as a link, overriding ClickableSpan's
            // default drawing.
            textPaint.setColor(Color.parseColor("#21dcda"));
            textPaint.setUnderlineText(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.remote_ir_codeset_test, container, false);
        // A missing id falls back to an empty string; if that finds no device, onActivityCreated
        // leaves the screen.
        String deviceId = bundle.getString("id", "");
        device = ControlManager.instance.getDevice(deviceId);
        command = bundle.getString("cmd");
        fromEpgWidget = bundle.getBoolean("fromEpgWidget", false);
        // Commands with a display name are shown by that name; the raw command is still what gets
        // loaded and saved.
        displayCommand = ControlUtil.hasDisplayName(command)?ControlUtil.getDisplayName(command):command;
        String brandJson = bundle.getString("brand");
        // Brand and candidate list are optional here; without a brand no test views are built, and
        // without a candidate list initTestViews files a missing-codeset report.
        if ( brandJson!= null ){
            brand = GsonProvider.getGson().fromJson(brandJson, Brand.class);
        }
        if (!TextUtils.isEmpty(bundle.getString("codesetlist") )) {
            Type listType = new TypeToken<List<IrCodeset>>() {
            }.getType();
            codesets = GsonProvider.getGson().fromJson(bundle.getString("codesetlist"), listType);
        }
        // Defaults to -1 when the caller gave no current codeset.
        codesetIndex = bundle.getInt("curCodeset", -1);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a device, a command or a command map there is nothing to test, so the screen is
        // left before any view is wired.
        if (device == null || command == null|| device.getCommands() == null ) {
            getActivity().onBackPressed();
            return;
        }

        setActionBarTitle(getString(R.string.remote_ir_code_test_title, CommandNames.getDisplayName(displayCommand, AppConfig.getAppContext())));
        deviceVisual = (ImageView) rootView.findViewById(R.id.tv_visual);
        // Picks the drawing by the device's numeric type; types 2 and 20 share one drawing, and
        // any type not listed gets the TV drawing.
        switch (device.getDevice().getType()) {
            case 2:
                deviceVisual.setImageResource(R.drawable.test_stb_drawing);
                break;
            case 3:
                deviceVisual.setImageResource(R.drawable.test_dvd_drawing);
                break;
            case 4:
                deviceVisual.setImageResource(R.drawable.test_bluray_drawing);
                break;
            case 5:
                deviceVisual.setImageResource(R.drawable.test_av_drawing);
                break;
            case 10:
                deviceVisual.setImageResource(R.drawable.test_projector_drawing);
                break;
            case 18:
                deviceVisual.setImageResource(R.drawable.psr_test_ac_drawing);
                break;
            case 20:
                deviceVisual.setImageResource(R.drawable.test_stb_drawing);
                break;
            default:
                deviceVisual.setImageResource(R.drawable.test_tv_drawing);
                break;
        }
        // Captured before initTestViews loads any candidate into the device, so back() can restore
        // the id and codes the device had on entry. The codes are taken once: the view is made
        // again, with a candidate loaded, on return from the missing-code report.
        originalCodesetId = device.getCodesetId();
        if (originalCommands == null)
            originalCommands = new LinkedHashMap<>(device.getCommands());
        // The entry code's frequency, IR code, UES and function id are cached before a candidate
        // overwrites the command, since saveAndExit compares against them and the change events
        // report them as the old values.
        if ( device.getCommands().get(command)!= null){
            originalFrequency = device.getCommands().get(command).getUesData().getFrequency();
            originalIrCode = device.getCommands().get(command).getIrCode();
            ues = device.getCommands().get(command).getUes();
            originalFunctionId = device.getCommands().get(command).getFunctionId();
            functionName = device.getCommands().get(command).getFunctionName();
            isInput = device.getCommands().get(command).isInput()?1:0;
            Logger.debug(LOG_TAG, device.getBrand() + ( " def FnName:" + functionName + " UES:" + String.valueOf(ues) + " codesetid:" + String.valueOf(originalCodesetId) + " isInput:" + String.valueOf(isInput) + " IR freuency: " + originalFrequency + "," + originalIrCode));
        }else{
            missingCode = true;
        }
        // initTestViews needs the brand for its missing-codeset report, so nothing is built
        // without one.
        if ( brand != null )
            initTestViews();

        // Logs that the test screen was opened for this device type, command and brand.
        sendKinesisEvent(device, command);
    }

    private void sendKinesisEvent(DeviceControl device, String command) {
        new KinesisEvent()
                .setEventId(655)
                .setContextId(105)
                .setDeviceType(device.getType())
                .setCommand(command)
                .setBrand(device.getBrand())
                .send();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Reruns the room check whenever view state is restored.
        refreshOverview(bundle);
    }

    @Override
    public void refreshOverview(Bundle bundle) {
        super.refreshOverview(bundle);

        // Until content has loaded, rooms cannot be looked up, so the check is skipped rather than
        // leaving by mistake.
        if( !ContentManager.loaded.get() ){
            return;
        }
        // Uses the room named in the arguments if there is one, otherwise the current room; if
        // neither exists the screen is left.
        if ((bundle.containsKey("room") ? ControlManager.instance.getRoom(bundle.getString("room")) : ControlManager.instance.getCurrentRoom()) == null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the title set in onActivityCreated each time the fragment comes back to the
        // front.
        updateActionBar();
    }

    /**
     * Resets helpShown, pageIndex, codeIdx and codesetHistory so each build starts on the first
     * candidate with no help shown and no tries recorded. Requires device and brand to be
     * non-null.
     */
    private void initTestViews() {
        helpShown = false;
        pageIndex = 0;
        testPager = (TestBtnViewPager) rootView.findViewById(R.id.test_btn_viewpager);
        testPager.setEnabledSwipe(true);
        // The pager stays hidden and both paging buttons disabled until a non-empty candidate list
        // is confirmed below.
        testPager.setVisibility(View.INVISIBLE);
        // Button pages views.
        leftButton = (Button) rootView.findViewById(R.id.test_pager_left_btn);
        leftButton.setEnabled(false);
        leftButton.setOnClickListener(view -> showPrevious(view));
        rightButton = (Button) rootView.findViewById(R.id.test_pager_right_btn);
        rightButton.setEnabled(false);
        rightButton.setOnClickListener(view -> showNext(view));
        hintMsg = (AutoResizeTextView) rootView.findViewById(R.id.testing_turn_on_msg);
        hintMsg.setText(StringUtil.getString(R.string.remote_ir_code_test_hint, AppHelper.getDeviceTypeName(AppConfig.getAppContext(), device.getDevice().getType())));
        questionMsg = (TextView) rootView.findViewById(R.id.test_question_msg);
        questionMsg.setText(R.string.testing_question_work);
        btnLayout = (RelativeLayout) rootView.findViewById(R.id.layout_test_btn);
        msgLayout = (RelativeLayout) rootView.findViewById(R.id.layout_test_msg);
        btnLayout.setVisibility(View.GONE);
        msgLayout.setVisibility(View.VISIBLE);
        turnOnMsg = (TextView) rootView.findViewById(R.id.turn_on_msg);
        turnOnMsg.setText(StringUtil.getString(R.string.remote_ir_code_test_message, CommandNames.getDisplayName(displayCommand, 
        		AppConfig.getAppContext()))); 
        overlayImage = (ImageView) rootView.findViewById(R.id.test_pager_right_btn_overlay);
        overlayImage.setVisibility(View.VISIBLE);
        statusMsg = (TextView) rootView.findViewById(R.id.test_status_msg);
        statusMsg.setText(StringUtil.getString(R.string.button_pos, 1));
        // A long press on the status text appends the loaded codeset id.
        statusMsg.setOnLongClickListener(view -> appendCodesetId(view));
        // Yes/No buttons.
        yesButton = (Button) rootView.findViewById(R.id.yes_btn);
        noButton = (Button) rootView.findViewById(R.id.no_btn);
        yesButton.setOnClickListener(view -> onYesClicked(view));
        noButton.setOnClickListener(view -> onNoClicked(view));
        codeIdx = 0;
        if (getActivity() != null)
            ((MainActivity) getActivity()).handleProgressBarVisibility(false);
        codesetHistory = "";
        // An empty or absent list reports a missing codeset and leaves the pager hidden and both
        // paging buttons disabled.
        if (codesets != null && !codesets.isEmpty()) {
            // The first candidate is loaded here because the page-change listener does not fire
            // for the initial page, so page 1 can be tested straight away.
            command = codesets.get(0).getFunctionName();
            // Candidate ids are parsed as integers; the value feeds the save calls and the status
            // text.
            codesetId = Integer.parseInt(codesets.get(0).getId());
            codesets.get(0).setInputFlag(isInput==1?"Y":"N");
            device.getDevice().updateCommand(command, codesets.get(0));

            pagerAdapter = new TestPagerAdapter(codesets.size());
            testPager.setAdapter(pagerAdapter);
            /**
             * Set padding on the left and right side to enable the display at
             * both sides.
             */
            testPager.setPadding(StringUtil.getDimension(R.dimen.test_btn_pager_margin) * 2, 0,
                    StringUtil.getDimensionPixelOffset(R.dimen.test_btn_pager_margin) * 2, 0);
            // With padding of twice the margin on each side and no clipping, parts of the
            // neighbouring pages show beside the current one.
            testPager.setClipToPadding(false);
            testPager.setClipChildren(false);
            testPager.setPageMargin(StringUtil.getDimension(R.dimen.test_btn_pager_margin));
            // Keeps up to three pages on each side alive, so findViewWithTag can still reach the
            // page being shrunk after a jump.
            testPager.setOffscreenPageLimit(3);
            testPager.setVisibility(View.VISIBLE);
            leftButton.setEnabled(true);
            rightButton.setEnabled(true);

            // Page views are tagged "btnView" plus their position by the adapter; the first page
            // may not exist yet, so a null result is skipped.
            View view = testPager.findViewWithTag("btnView" + pageIndex);
            if (view != null) {
                view.findViewById(R.id.test_other_btn_large_view).setVisibility(View.VISIBLE);
                view.findViewById(R.id.test_other_btn_small_view).setVisibility(View.GONE);
            }
            testPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Arrow visibility follows the current item, not the scroll position. With 3
                    // candidates: page 0 hides left, page 2 hides right, page 1 shows both. With
                    // one candidate the else branch runs and hides only left.
                    int curPage = testPager.getCurrentItem();
                    if (curPage == 0 && codesets.size() > 1) {
                        // First test page.
                        leftButton.setVisibility(View.INVISIBLE);
                        rightButton.setVisibility(View.VISIBLE);
                    } else if (curPage == codesets.size() - 1 && codesets.size() > 1) {
                        // The last test page.
                        leftButton.setVisibility(View.VISIBLE);
                        rightButton.setVisibility(View.INVISIBLE);
                    } else {
                        leftButton.setVisibility(curPage == 0 ? View.INVISIBLE : View.VISIBLE);
                        rightButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Loads the selected candidate into the device under its function name, so the
                    // next test press sends that candidate.
                    codeIdx = position;
                    command = codesets.get(codeIdx).getFunctionName();
                    codesetId = Integer.parseInt(codesets.get(codeIdx).getId());
                    codesets.get(codeIdx).setInputFlag(isInput==1?"Y":"N");
                    device.getDevice().updateCommand(command, codesets.get(codeIdx));
                    Logger.debug(LOG_TAG, "device codeIdx:" + String.valueOf(codeIdx) + "/ codesetId:" + String.valueOf(codesetId));
                    // hide the button pressing image
                    overlayImage.setVisibility(position >0?View.GONE:View.VISIBLE);
                    statusMsg.setText(getString(R.string.button_pos, position + 1));
                    // Each new page hides Yes/No again until its button has been pressed.
                    btnLayout.setVisibility(View.GONE);
                    msgLayout.setVisibility(View.VISIBLE);
                    turnOnMsg.setText(Html.fromHtml(getString(R.string.button_try_msg, position + 1)));
                    // The new current page is enlarged first; then the page recorded in pageIndex
                    // is shrunk, and only after that is pageIndex moved to the new position.
                    View view = testPager.findViewWithTag("btnView" + testPager.getCurrentItem());
                    if (view != null) {
                        view.findViewById(R.id.test_other_btn_large_view).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.test_other_btn_large_view).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.test_other_btn_small_view).setVisibility(View.GONE);
                    }
                    view = testPager.findViewWithTag("btnView" + pageIndex);
                    if (view != null) {
                        view.findViewById(R.id.test_other_btn_large_view).setVisibility(View.GONE);
                        view.findViewById(R.id.test_other_btn_small_view).setVisibility(View.VISIBLE);
                    }
                    pageIndex = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        } else {
            // With no candidates the report is filed at once, and the hidden pager leaves nothing
            // to test.
            Logger.error(LOG_TAG, "codeset is empty");
            AppHelper.reportMissingCodeset(getActivity(), brand.getBrandName(),
                    AppHelper.getDeviceTypeName(getActivity(), device.getDevice().getType()), command);
        }
    }

    private void showPrevious(View view) {
        // Keeps the index within 0 to size - 1; the buttons are only enabled after the list has
        // been seen non-empty.
        if (!codesets.isEmpty() && testPager.getCurrentItem() > 0) {
            testPager.setCurrentItem(testPager.getCurrentItem() - 1);
        }
    }

    private void showNext(View view) {
        if (!codesets.isEmpty() && testPager.getCurrentItem() < codesets.size() - 1) {
            testPager.setCurrentItem(testPager.getCurrentItem() + 1);
        }
    }

    /**
     * Appends " (id)" once: text that already ends in ')' is left alone, so repeated long presses
     * add nothing more. Changing page resets the text, so the id must be asked for again.
     */
    private boolean appendCodesetId( View view){
        if ( codesets !=null && statusMsg.getText().length() > 0) {
            if (statusMsg.getText().charAt(statusMsg.getText().length() - 1) != ')')
                statusMsg.setText(statusMsg.getText() + " (" + codesetId + ")");
        }
        // Returning true consumes the long press, so no other long-click handling runs.
        return true;
    }

    private void onYesClicked(View view) {
        // Making Yes unclickable keeps a second tap from starting a second save.
        yesButton.setClickable(false);
        btnLayout.setVisibility(View.GONE);
        msgLayout.setVisibility(View.VISIBLE);
        if (getActivity() != null)
            ((MainActivity) getActivity()).handleProgressBarVisibility(true);
        saveAndExit();
    }

    private void onNoClicked(View view) {
        // A later candidate exists only if the next index is below size. With 5 candidates, No on
        // index 4 gives 5 < 5, false, so the missing-code screen shows.
        if (testPager.getCurrentItem() + 1 < codesets.size()) {
            // On index 3, the fourth page, the first No shows a help message instead of advancing;
            // once dismissed, helpShown lets later No presses on that page advance directly.
            if (testPager.getCurrentItem() == 3 && !helpShown) {
                // check position of the test button
                int[] parentLoc = new int[2];
                testPager.getLocationInWindow(parentLoc);
                RelativeLayout helpLayout = (RelativeLayout) rootView.findViewById(R.id.help_test_msg_dialog_layout);
                helpLayout.measure(0, 0);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) helpLayout.getLayoutParams();
                lp.topMargin = parentLoc[1] - helpLayout.getMeasuredHeight() - AppConfig.getAppContext().getResources()
                        .getDimensionPixelSize(R.dimen.setup_test_big_btn_height);
                helpLayout.setLayoutParams(lp);
                // The left button stays disabled while the help is visible; onHelpDismissed
                // enables it again.
                leftButton.setEnabled(false);
                View v = rootView.findViewById(R.id.help_test_msg_layout);
                v.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.GONE);
                msgLayout.setVisibility(View.VISIBLE);
                v.setOnClickListener(view1 -> onHelpDismissed(v , view1));
            } else {
                testPager.setCurrentItem(testPager.getCurrentItem() + 1);
            }
        } else {
            Logger.debug(LOG_TAG, "show missing IR code screen");
            btnLayout.setVisibility(View.GONE);
            msgLayout.setVisibility(View.VISIBLE);
            // A custom movement method is needed because only the BrandHelpSpan ranges should
            // respond to touch.
            turnOnMsg.setMovementMethod(new LinkTouchHandler());
            // make the link clickable
            CharSequence text = Html.fromHtml(StringUtil.getString(R.string.ir_report_missing_code));
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
            URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);
            // A BrandHelpSpan is laid over each link range in the message; the URL spans stay, but
            // LinkTouchHandler only fires BrandHelpSpan.
            for (URLSpan span : urls) {
                BrandHelpSpan myHelpSpan = new BrandHelpSpan();
                strBuilder.setSpan(myHelpSpan, strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            turnOnMsg.setText(strBuilder);
        }
    }

    private void onHelpDismissed( View v, View view) {
        v.setVisibility(View.GONE);
        // Dismissing the help also performs the advance that the No press deferred.
        testPager.setCurrentItem(testPager.getCurrentItem() + 1);
        helpShown = true;
        leftButton.setEnabled(true);
    }

    private void saveAndExit() {
        if (getActivity() != null)
            ((MainActivity) getActivity()).handleProgressBarVisibility(false);

        // From the EPG widget the whole tested codeset replaces the device's codes; otherwise only
        // this one command is written.
        if ( fromEpgWidget ) {
            // success
            Logger.debug(LOG_TAG, "save current codeset id:" + String.valueOf(codesetId) + ". original:" + String.valueOf(originalCodesetId));
            // A Yes on the codeset the device already had saves nothing.
            if (originalCodesetId != codesetId) {
                // save current codeset id
                ControlUtil.getAllIrCodesByCodesetId(codesetId, irCodes -> saveNewIrCodes(irCodes) );
            }
            else
                Logger.debug(LOG_TAG, "same codesets. Do nothing");
        }else if ( missingCode || ( (!testFrequency.equals(originalFrequency) || !testIrCode.equals(originalIrCode)) && originalCodesetId > -1) ){
            PeelData.getData().updateIrCodeByCommand(originalCodesetId, ues,
                    command, device.getCommands().get(command), message -> onIrDbUpdated(message) );
            // The saved code is put into the entry snapshot, so a restore from originalCommands
            // keeps it rather than the old code.
            originalCommands.put(command, device.getCommands().get(command));
        }
        // The screen is left right after the saves start; their callbacks run later and still read
        // this fragment's fields.
        getActivity().onBackPressed();
    }

    private void saveNewIrCodes( Map<String, IrCodeset> irCodes){
        // A null or empty result only logs an error, and the device keeps its codes.
        if (irCodes != null && !irCodes.isEmpty()){
            // Applies the whole fetched codeset to the device under the new id before it is saved.
            device.getDevice().setCommands( codesetId, irCodes);
            // The change event reports old and new codeset ids, UES values and function ids; the
            // new UES and function id come from the last test press.
            new KinesisEvent()
                    .setEventId(665)
                    .setContextId(105)
                    .setUserId(ContentManager.getUserId())
                    .setCountryCode(CountryUtil.getCountryCode().toString())
                    .setOldCodesetId(String.valueOf(originalCodesetId))
                    .setNewCodesetId(String.valueOf(codesetId))
                    .setDeviceType(device.getType())
                    .setCommand(command)
                    .setActiveFlag(brand.getActiveFlag())
                    .setIrSource(ControlUtil.getIrSource())
                    .setBrand(device.getBrand())
                    .setOldUes(ues)
                    .setNewUes(testUes)
                    .setOldFunctionId(originalFunctionId)
                    .setNewFunctionId(testFunctionId)
                    .send();

            // Stores the new codes under the new codeset id; only a non-null result moves on to
            // onCodesetSaved.
            PeelData.getData().updateNewIrCodes(originalCodesetId, codesetId, ues, command, irCodes, result -> onCodesetSaved(result) );

        }else
            Logger.error(LOG_TAG, "unable to getAllIrCodesByCodesetid");
    }

    private void onCodesetSaved(String result){
        if ( result != null )
            PeelData.getData().updateCodeSetIdForDevice(device.getId(), originalCodesetId, codesetId);

    }

    /**
     * Second step of the single-command save; a null result stops the chain and no codeset id is
     * saved.
     */
    private void onIrDbUpdated( String result) {
        Logger.debug(LOG_TAG, "update ir db:" + result);

        // save codeset id to DB
        if ( result != null )
            ControlUtil.saveCodeset( codesetId, brand.getId(), device.getType(), command, savedCodesetId -> onCodesetIdUpdated(savedCodesetId));
    }

    /**
     * A null id ends the chain; otherwise it is kept in newCodesetId and the device's current
     * codes are stored under it.
     */
    private void onCodesetIdUpdated( Integer savedCodesetId ){
        if ( savedCodesetId != null ){
            newCodesetId = savedCodesetId;
            if (device != null) {

                Logger.debug(LOG_TAG, "update ir isInput:" + String.valueOf(isInput) + " codesetid:" + String.valueOf(device.getCodesetId()) + "/" + String.valueOf(newCodesetId)
                        + " update IR freuency: " + testFrequency + ", " + testIrCode);
                // log new IR codes
                new KinesisEvent()
                        .setEventId(665)
                        .setContextId(105)
                        .setUserId(ContentManager.getUserId())
                        .setCountryCode(CountryUtil.getCountryCode().toString())
                        .setOldCodesetId(String.valueOf(originalCodesetId))
                        .setNewCodesetId(String.valueOf(codesetId))
                        .setDeviceType(device.getType())
                        .setCommand(command)
                        .setActiveFlag(brand.getActiveFlag())
                        .setIrSource(ControlUtil.getIrSource())
                        .setBrand(device.getBrand())
                        .setOldUes(ues)
                        .setNewUes(testUes)
                        .setOldFunctionId(originalFunctionId)
                        .setNewFunctionId(testFunctionId)
                        .send();

                // Uses the device's current codeset id as the old id and writes the device's whole
                // current command map, which already holds the tested code.
                PeelData.getData().updateNewIrCodes(device.getCodesetId(), newCodesetId, ues, command, device.getCommands(), result -> onCodesetIdSaved(result) );
            }
        }
    }

    private void onCodesetIdSaved(String result){
        // Last step: the device's stored codeset id moves from the entry id to the id returned by
        // saveCodeset.
        if ( result != null )
            PeelData.getData().updateCodeSetIdForDevice(device.getId(), originalCodesetId, newCodesetId);
    }

    private final class TestPagerAdapter extends PagerAdapter {
        /**
         * Fixed at construction to the number of candidates; the adapter is never told of later
         * list changes.
         */
        private int pageCount;

        public TestPagerAdapter(int count) {
            pageCount = count;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated fresh with a large and a small container, and the page view
            // itself is the object the pager tracks.
            View view = ((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.test_other_btn_pagers_view, null);
            /**
             * Dynamically create the button for the page views and disable
             * the click event for those buttons.
             */
            Button button = new Button(getActivity());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = StringUtil.getDimension(R.dimen.setup_test_big_btn_width);
            layoutParams.height = StringUtil.getDimension(R.dimen.setup_test_big_btn_height);
            button.setLayoutParams(layoutParams);
            // The added buttons only show the label; taps are handled by their containers, whose
            // listeners send the test code.
            button.setClickable(false);
            button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            button.setContentDescription(CommandNames.getDisplayName(displayCommand, getActivity()));
            view.findViewById(R.id.test_other_btn_large_view).setBackgroundResource(R.drawable.setup_test_ch_or_vol_up_btn_states);
            view.findViewById(R.id.test_other_btn_small_view).setBackgroundResource(R.drawable.setup_test_ch_or_vol_up_btn_states);

            // Building any page also resets the question and message texts, including pages built
            // offscreen.
            questionMsg.setText(StringUtil.getString(R.string.test_question_msg));


            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            button.setText(CommandNames.getDisplayName(displayCommand, getActivity())); // Set the text to be displayed on the button.
            button.setTextColor(Color.WHITE);
            button.setGravity(Gravity.CENTER);
            view.findViewById(R.id.channel_text_large).setVisibility(View.GONE);
            view.findViewById(R.id.channel_arrow_large).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.channel_text_small)).setText(CommandNames.getDisplayName(displayCommand, getActivity()));
            view.findViewById(R.id.channel_arrow_small).setVisibility(View.GONE);
            turnOnMsg.setText(Html.fromHtml(StringUtil.getString(R.string.remote_ir_code_test_message, CommandNames.getDisplayName(displayCommand, AppConfig.getAppContext()))));
            // Dynamically add the created button to the large sized view.
            ((RelativeLayout) view.findViewById(R.id.test_other_btn_large_view)).addView(button, 0);
            view.findViewById(R.id.test_other_btn_large_view).setOnClickListener(view1 -> onLargeButtonClick(view1));

            Button smallButton = new Button(getActivity());
            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = DisplayUtil.dpToPx(71);
            layoutParams.height = DisplayUtil.dpToPx(72);
            smallButton.setLayoutParams(layoutParams);
            smallButton.setClickable(false);
            smallButton.setBackgroundColor(StringUtil.getColor(android.R.color.transparent));
            smallButton.setContentDescription(CommandNames.getDisplayName(displayCommand, getActivity()));
            // Dynamically add the created button to the small sized view.
            ((RelativeLayout) view.findViewById(R.id.test_other_btn_small_view)).addView(smallButton, 0);
            view.findViewById(R.id.test_other_btn_small_view).setOnClickListener(view1 -> onSmallButtonClick(view1));

            // This tag is how onPageSelected and initTestViews find the page for a given position.
            view.setTag("btnView" + position);
            container.addView(view);
            return view;
        }

        /**
         * Both sizes send the code loaded for the current page, not one tied to this page's
         * position.
         */
        private void onLargeButtonClick(View view) {
            sendTestIr();
        }

        private void onSmallButtonClick(View view) {
            sendTestIr();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches the view returned by instantiateItem, since that view is the page's key
            // object.
            return view == object;
        }

    }

    private void setActionBarTitle(String title) {
        // Shows the bar and indicator, hides the logo, and applies the config at once.
        actionBarConfig = new ActionBarConfig(ActionBarVisibility.ActionBarShown,
                ActionBarIndicatorVisibility.IndicatorShown,
                ActionBarLogoVisibility.LogoHidden,
                title, null);

        updateActionBar();
    }

    @Override
    public void updateActionBar() {
        // With no config set yet, a default titled "add device" is used.
        if (actionBarConfig == null) {
            actionBarConfig = new ActionBarConfig(ActionBarVisibility.ActionBarShown,
            ActionBarIndicatorVisibility.IndicatorShown,
            ActionBarLogoVisibility.LogoHidden,
            StringUtil.getString(R.string.title_add_device), null);
        }
        setActionBarConfig(actionBarConfig);
    }

    private void sendTestIr() {
        // Does nothing if the loaded candidate has no entry under the current command.
        if ( device == null || device.getCommands().get(command)== null )
            return;

        // These readings feed the change check in saveAndExit and the new values in the change
        // events.
        testFrequency = device.getCommands().get(command).getUesData().getFrequency();
        testFunctionId = device.getCommands().get(command).getFunctionId();
        testUes = device.getCommands().get(command).getUes();
        testIrCode = device.getCommands().get(command).getIrCode();
        // Sends only when both frequency and IR code are present; the Yes/No buttons still appear
        // even when nothing was sent.
        if (!TextUtils.isEmpty(testFrequency) && !TextUtils.isEmpty(testIrCode)) {
            AppHelper.performHapticFeedback(getActivity());
            // Commands with an IR alias are sent under that alias.
            String irCommand = ControlUtil.hasIrAlias(command) ? ControlUtil.getIrAlias(command) : command;
            device.sendCommandWithDelay(irCommand, 112);
        }

        Logger.debug(LOG_TAG, "test frequency: " + testFrequency + ", " + testIrCode);

        // The id is added even when nothing was sent.
        codesetHistory = AppHelper.appendCodesetHistory(codesetHistory, codesetId);

        // Swaps the message for the Yes/No buttons, so the user can answer for this candidate.
        statusMsg.setVisibility(View.VISIBLE);
        btnLayout.setVisibility(View.VISIBLE);
        msgLayout.setVisibility(View.GONE);
        Logger.debug(LOG_TAG, ( "device cmd pressed codeIdx:" + String.valueOf(codeIdx) + "/" + "codesetId:" + String.valueOf(codesetId)));
    }

    @Override
    public boolean handleBackPress() {
        // The original codeset id and codes are restored only when an id was recorded. When opened
        // from the EPG widget, back returns there and is consumed.
        if ( device!= null && originalCodesetId > -1 ){
            device.getDevice().setCommands(originalCodesetId, originalCommands);
            if ( fromEpgWidget ) {
                AppHelper.returnToEpgWidget(getActivity());
                return true;
            }
        }
        return super.handleBackPress();
    }

    @Override
    public void onStop() {
        // Hides the keyboard and closes the dialog if it is showing, before the fragment stops.
        AppHelper.hideSoftKeyboard(getActivity(), getActivity().getWindow().getDecorView());
        if ( dialog!= null && dialog.isShowing() )
            DialogUtils.dismissDialog(dialog);
        super.onStop();
    }

    /**
     * Handles touches itself so that only BrandHelpSpan links react; other touches fall through to
     * plain text scrolling.
     */
    private final class LinkTouchHandler extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView  widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            // Only down and up are hit-tested; moves and other actions go straight to the scroll
            // handling.
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Turns view coordinates into text layout coordinates: padding is removed and
                // scroll offset added, then the line and the character offset under the touch are
                // found.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Gets the BrandHelpSpans covering the touched character; an empty array means the
                // touch missed every link.
                BrandHelpSpan[] link = buffer.getSpans(off, off, BrandHelpSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Down only highlights the link's range; the click fires on up.
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    return true;
                }
                else {
                    // A touch outside any link clears a highlight left by an earlier down.
                    Selection.removeSelection(buffer);
                }
            }

            // Touches that did not hit a link go to plain text touch handling, which scrolls the
            // text.
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }
}
