/*
 * Shows a form dialog for reporting a missing brand, with fields for email, brand and model, and
 * acts on it when Send is tapped. The email is checked first, then the brand, then the model. On
 * each failure the form is dismissed and an attention dialog is shown, whose OK rebuilds the form
 * through a retry method with the typed text and the offending field focused. A typed brand that
 * matches one of the two supplied lists leads to a setup offer that saves the email and calls
 * onBrandSelected. An unmatched brand sends a missing-brand event, saves the email and shows a
 * confirmation whose OK calls onConfirmed. The static brandMatched flag links the Send handler to
 * that confirmation.
 */
package com.allefen.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.common.CountryCode;
import com.allefen.config.AppConfig;
import com.allefen.content.ContentManager;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.insights.kinesis.KinesisManager;
import com.allefen.ir.model.Brand;
import com.allefen.ui.R;

import java.util.List;

public class MissingBrandDialog {
    private static final String LOG_TAG = "com.allefen.util.MissingBrandDialog";

    /**
     * Written by every brand lookup on Send and read later by confirmAndReport; being static, it
     * is shared by all forms shown through this class.
     */
    private static boolean brandMatched;

    /**
     * userEmail, userBrand and userModel prefill the fields when non-null, and field picks the
     * input that gets focus and the keyboard. When et is non-null, its keyboard is reopened after
     * each attention dialog; retries pass null for it.
     */
    public static void showReportMissingBrandDialog(final Context context, final String title, final int deviceType, final int groupId, final List<Brand> tvBrandList, final List<Brand> tvBrandListT2, String userEmail, String userBrand, String userModel,String field, final BrandCallback callback, final EditText et){
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.report_missing_brand, null, false);
        final EditText etEmail = (EditText) view.findViewById(R.id.email);
        final EditText etBrand = (EditText) view.findViewById(R.id.brand);
        final EditText etModel = (EditText) view.findViewById(R.id.model);
        TextView tvSocialContact = (TextView) view.findViewById(R.id.social_contact);

        if(userEmail!=null){
            etEmail.setText(userEmail);
        }
        if(userBrand!=null){
            etBrand.setText(userBrand);
        }

        if(userModel!=null){
            etModel.setText(userModel);
        }

        // The email case keeps the prefilled text and puts the cursor at its end, while the brand
        // and model cases below clear their field before focusing it.
        if(field!=null && field.equalsIgnoreCase("email")){
            etEmail.setCursorVisible(true);
            etEmail.setFocusable(true);
            etEmail.requestFocus();
            etEmail.setSelection(etEmail.getText().length());
            AppHelper.showSoftKeyboard(context, LOG_TAG, etEmail, 250);
        }

        if(field!=null && field.equalsIgnoreCase("brand")){
            etBrand.setText("");
            etBrand.setCursorVisible(true);
            etBrand.setFocusable(true);
            etBrand.requestFocus();

            AppHelper.showSoftKeyboard(context, LOG_TAG, etBrand, 250);
        }

        if(field!=null && field.equalsIgnoreCase("model")){
            etModel.setText("");
            etModel.setCursorVisible(true);
            etModel.setFocusable(true);
            etModel.requestFocus();

            AppHelper.showSoftKeyboard(context, LOG_TAG, etModel, 250);
        }

        ((TextView) view.findViewById(R.id.message)).setText(StringUtil.getString(R.string.missing_brand_email_desc, title));

        alertDialog.setPositiveButton(R.string.send, (dialog, whichButton) -> {
            // With a current activity but no network, nothing is validated or sent, and the form
            // just closes as the button is tapped.
            if (AppConfig.getCurrentActivity() == null || PeelCloud.isNetworkConnected()) {

                    String userEmailAddress = etEmail.getText().toString().trim();
                    Logger.debug(LOG_TAG, "positiveButton userEmail:" + userEmailAddress);
                    // Only a non-empty address accepted by the validator goes on to the brand and
                    // model checks; any other text ends in the invalid-email branch below.
                    if (userEmailAddress.length() != 0 && (userEmailAddress.length() > 0 && BuildInfo.Validator.isValidEmail(userEmailAddress))) {
                        String userBrandName = etBrand.getText().toString().trim();
                        Logger.debug(LOG_TAG, "positiveButton userBrand:" + userBrandName);
                        Brand matchedBrand = null;
                        // The form is dismissed before the attention dialog so only one dialog is
                        // on screen; that dialog's OK builds a fresh form through retryWithBrand.
                        if (userBrandName.length() == 0) {
                            AppHelper.hideSoftKeyboard(context, etBrand);
                            dialog.dismiss();
                            DialogUtils.buildAndShow(new AlertDialog.Builder(context)
                                    .setTitle(R.string.attention_required)
                                    .setMessage(String.format(context.getResources().getString(R.string.please_enter_brand_with_type), AppHelper.getDeviceTypeName(context, deviceType)))
                                    .setPositiveButton(R.string.okay, (dialog1, which) -> retryWithBrand(context, title, deviceType, groupId, tvBrandList, tvBrandListT2, etEmail, etBrand, etModel, callback, et, dialog1, which)));
                            if (et != null) {
                                AppHelper.showSoftKeyboard(context, LOG_TAG, et, 250);
                            }
                            return;
                        } else {
                            String userModelName = etModel.getText().toString().trim();
                            Logger.debug(LOG_TAG, "positiveButton userModel:" + userModelName);
                            if (userModelName.length() == 0) {
                                AppHelper.hideSoftKeyboard(context, etModel);
                                dialog.dismiss();
                                DialogUtils.buildAndShow(new AlertDialog.Builder(context)
                                        .setTitle(R.string.attention_required)
                                        .setMessage(String.format(context.getResources().getString(R.string.please_enter_model_with_type), AppHelper.getDeviceTypeName(context, deviceType)))
                                        .setPositiveButton(R.string.okay, (dialog1, which) -> retryWithModel(context, title, deviceType, groupId, tvBrandList, tvBrandListT2, etEmail, etBrand, etModel, callback, et, dialog1, which)));
                                if (et != null) {
                                    AppHelper.showSoftKeyboard(context, LOG_TAG, et, 250);
                                }
                                return;
                            } else {
                                // Reset before each search so a match from an earlier Send cannot
                                // carry over into this one.
                                brandMatched = false;
                                if (tvBrandList != null && tvBrandList.size() > 0) {
                                    for (Brand brand : tvBrandList) {
                                        if (brand.getBrandName().equalsIgnoreCase(userBrandName)) {
                                            brandMatched = true;
                                            matchedBrand = brand;
                                            break;
                                        }
                                    }
                                }
                                // The second list is searched only when the first has no match, so
                                // a name found in both resolves to the first list's Brand.
                                // Example: typing "sony" matches a Brand named "Sony"
                                // case-insensitively.
                                if (!brandMatched && tvBrandListT2 != null && tvBrandListT2.size() > 0) {
                                    for (Brand brand : tvBrandListT2) {
                                        if (brand.getBrandName().equalsIgnoreCase(userBrandName)) {
                                            brandMatched = true;
                                            matchedBrand = brand;
                                            break;
                                        }
                                    }
                                }
                                // A matched brand sends no event; the setup offer's Cancel simply
                                // closes it, and only Set up saves the email and reports the
                                // brand.
                                if (brandMatched) {
                                    final Brand supportedBrand = matchedBrand;
                                    DialogUtils.buildAndShow(new AlertDialog.Builder(context)
                                            .setTitle(R.string.attention_required)
                                            .setMessage(StringUtil.getString(R.string.brand_supported, userBrandName, title))
                                            .setPositiveButton(R.string.set_up, (dialog1, which) -> saveEmailAndSelectBrand(context, userEmailAddress, callback, deviceType, supportedBrand, dialog1, which))
                                            .setNegativeButton(R.string.cancel, null));
                                } else {

                                    AppHelper.hideSoftKeyboard(context, etBrand);
                                    KinesisManager am = KinesisManager.getInstance();
                                    KinesisEvent event = new KinesisEvent().setBrand(userBrandName).setModel(userModelName).setFeedbackType("Missing Brand")
                                            .setDeviceType(deviceType).setEmail(userEmailAddress)
                                            .setCountry(CountryUtil.getCountryCode().name()).setUserId(ContentManager.getUserId()).setGroupId(String.valueOf(groupId));
                                    // Only for device type 2, and only when the current room has a
                                    // library, does the event also carry that library's id as
                                    // provider id.
                                    if (deviceType == 2 && ContentManager.getLibrary(ContentManager.getCurrentRoom()) != null) {
                                        event.setProviderId(ContentManager.getLibrary(ContentManager.getCurrentRoom()).getId());
                                    }
                                    am.send(event);
                                    // Stored under the same "user_email" key that
                                    // saveEmailAndSelectBrand writes.
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_email", userEmailAddress).apply();

                                    // The confirmation is posted through TaskRunner's UI-thread
                                    // runner rather than built inline in the click handler.
                                    TaskRunner.runOnUiThread(LOG_TAG, "confirmation", () -> showConfirmationDialog(context, etBrand, callback, deviceType));
                                }
                            }
                        }
                    } else {
                        AppHelper.hideSoftKeyboard(context, etEmail);
                        dialog.dismiss();
                        DialogUtils.buildAndShow(new AlertDialog.Builder(context)
                                .setTitle(R.string.attention_required)
                                .setMessage(R.string.enter_valid_email)
                                .setPositiveButton(R.string.okay, (dialog1, which) -> retryWithEmail(context, title, deviceType, groupId, tvBrandList, tvBrandListT2, etEmail, etBrand, etModel, callback, et, dialog1, which)));
                        if (et != null) {
                            AppHelper.showSoftKeyboard(context, LOG_TAG, et, 250);
                        }
                    }
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> hideKeyboardAndDismiss(context, etBrand, dialog, which));
        alertDialog.setView(view);
        alertDialog.setCancelable(true);
        // Adjust-pan lets the soft keyboard shift the dialog window instead of resizing it,
        // keeping the focused field visible.
        AlertDialog dialog = alertDialog.create();
        dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
        DialogTitleBuilder builder = new DialogTitleBuilder();
        // The custom title is then centred and given the full width, a height of one settings
        // tile, and equal left and right margins.
        TextView titleTextView = builder.createTitleView(dialog, LayoutInflater.from(context), StringUtil.getString(R.string.report_missing_with_brand, title));
        titleTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelOffset(R.dimen.settings_tile_height));
        titleParams.setMargins(StringUtil.getDimensionPixelOffset(R.dimen.horizontal_listview_margin_left), 0, context.getResources().getDimensionPixelOffset(R.dimen.horizontal_listview_margin_left), 0);
        titleTextView.setLayoutParams(titleParams);
        // The social contact link is shown and clickable only when the country code is CN;
        // elsewhere it keeps its layout visibility.
        if (CountryUtil.getCountryCode() == CountryCode.CN) {
            tvSocialContact.setVisibility(View.VISIBLE);
            tvSocialContact.setOnClickListener(v -> onCustomerTalkClicked(dialog, v));
        }
        DialogUtils.show(dialog);
    }

    /**
     * Builds a new form prefilled with each field's current, untrimmed text and the email field
     * focused. It passes null for et, so the new form does not reopen that keyboard; this method
     * reopens it itself once the form is shown.
     */
    private static void retryWithEmail(Context context, final String title, final int deviceType, final int groupId, final List<Brand> tvBrandList, final List<Brand> tvBrandListT2, final EditText etEmail, final EditText etBrand, final EditText etModel, final BrandCallback callback, EditText et, DialogInterface dialog1, int which) {
        showReportMissingBrandDialog(context, title, deviceType, groupId, tvBrandList, tvBrandListT2,
                etEmail.getText().toString().trim() == null ? null : etEmail.getText().toString(),
                etBrand.getText().toString().trim() == null ? null : etBrand.getText().toString(),
                etModel.getText().toString().trim() != null ? etModel.getText().toString() : null,
                "email", callback, null);

        if (et != null) {
            AppHelper.showSoftKeyboard(context, LOG_TAG, et, 250);
        }
    }

    /**
     * Same as retryWithEmail but focuses the brand field, which the new form clears before
     * focusing.
     */
    private static void retryWithBrand(Context context, final String title, final int deviceType, final int groupId, final List<Brand> tvBrandList, final List<Brand> tvBrandListT2, final EditText etEmail, final EditText etBrand, final EditText etModel, final BrandCallback callback, EditText et, DialogInterface dialog1, int which) {
        showReportMissingBrandDialog(context, title, deviceType, groupId, tvBrandList, tvBrandListT2,
                etEmail.getText().toString().trim() == null ? null : etEmail.getText().toString(),
                etBrand.getText().toString().trim() == null ? null : etBrand.getText().toString(),
                etModel.getText().toString().trim() != null ? etModel.getText().toString() : null,
                "brand", callback, null);

        if (et != null) {
            AppHelper.showSoftKeyboard(context, LOG_TAG, et, 250);
        }
    }

    /**
     * Same as retryWithEmail but focuses the model field, which the new form clears before
     * focusing.
     */
    private static void retryWithModel(Context context, final String title, final int deviceType, final int groupId, final List<Brand> tvBrandList, final List<Brand> tvBrandListT2, final EditText etEmail, final EditText etBrand, final EditText etModel, final BrandCallback callback, EditText et, DialogInterface dialog1, int which) {
        showReportMissingBrandDialog(context, title, deviceType, groupId, tvBrandList, tvBrandListT2,
                etEmail.getText().toString().trim() == null ? null : etEmail.getText().toString(),
                etBrand.getText().toString().trim() == null ? null : etBrand.getText().toString(),
                etModel.getText().toString().trim() != null ? etModel.getText().toString() : null,
                "model", callback, null);

        if (et != null) {
            AppHelper.showSoftKeyboard(context, LOG_TAG, et, 250);
        }
    }

    /**
     * Saves the email before calling back, so the address is stored even when callback is null.
     */
    private static void saveEmailAndSelectBrand(Context context, String userEmail, BrandCallback callback, int deviceType, Brand supportedBrand, DialogInterface dialog1, int which) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user_email", userEmail).apply();
        if (callback != null)
            callback.onBrandSelected(deviceType, supportedBrand);
    }

    /**
     * Touching outside cannot close this confirmation, so onConfirmed can only be reached through
     * its OK button.
     */
    private static void showConfirmationDialog(Context context, EditText et, BrandCallback callback, int deviceType) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.title_confirmation)
                .setMessage(context.getString(R.string.missing_tv_service_confirmation))
                .setPositiveButton(R.string.okay,
                        (dialog1, whichButton) -> confirmAndReport(context, et, callback, deviceType, dialog1, whichButton));

        AlertDialog finishAlertDialog = alertBuilder.create();
        finishAlertDialog.setCanceledOnTouchOutside(false);
        DialogUtils.show(finishAlertDialog);
    }

    /**
     * onConfirmed fires only if the shared flag still shows no match when OK is tapped, and only
     * when a callback was given.
     */
    private static void confirmAndReport(Context context, EditText et, BrandCallback callback, int deviceType, DialogInterface dialog1, int which) {
        AppHelper.hideSoftKeyboard(context, et);
        dialog1.dismiss();
        if (!brandMatched) {
            if (callback != null)
                callback.onConfirmed(deviceType);
        }
    }

    private static void hideKeyboardAndDismiss(Context context, EditText etBrand, DialogInterface dialog, int which) {
        AppHelper.hideSoftKeyboard(context, etBrand);
        dialog.dismiss();
    }

    /**
     * The chat launch is posted to the UI thread, so the form is dismissed before the chat app
     * starts.
     */
    private static void onCustomerTalkClicked(AlertDialog dialog, View v) {
        startQqChat();
        dialog.dismiss();
    }

    /**
     * Opens the customer service chat in QQ.
     */
    private static void startQqChat() {
        TaskRunner.runOnUiThread(LOG_TAG, "start QQ", () -> launchQqIntent());
    }

    /**
     * The intent is started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
     * added. When no installed app handles the URI, the ActivityNotFoundException is only logged,
     * and any other exception is logged the same way.
     */
    private static void launchQqIntent() {
        try {
            String uriQq = "mqqwpa://im/chat?chat_type=wpa&uin=123456789";
            Logger.debug(LOG_TAG, "startAppCustomerTalkonQQ uriQq=" + uriQq);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriQq));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppConfig.getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(LOG_TAG, e.toString());
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.toString());
        }

    }

    /**
     * onBrandSelected reports a typed brand found in one of the lists once the user picks Set up.
     * onConfirmed reports that an unmatched brand was sent and confirmed.
     */
    public interface BrandCallback {
        void onConfirmed(int deviceType);
        void onBrandSelected(int deviceType, Brand brand);
    }
}
