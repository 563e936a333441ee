/*
 * Inflates a custom title layout, puts the given title in its text view, installs it as the
 * dialog's custom title and returns that text view so callers can restyle it.
 */
package com.allefen.util;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.ui.R;

public class DialogTitleBuilder {
    public TextView createTitleView(AlertDialog dialog, LayoutInflater inflater, String title) {
        return createTitleView(dialog, inflater, title, -1);
    }

    public TextView createTitleView(AlertDialog dialog, LayoutInflater inflater, String title, int size) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.peel_alert_dialog_title, null);
        TextView titleTextView = (TextView) layout.findViewById(R.id.peel_title);
        titleTextView.setText(title);
        // A size of -1 selects the default title dimension; any other value is used as a dimension
        // resource id, and the result is applied in dip units.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppHelper.getDimension(dialog.getContext(), size == -1 ? R.dimen.peel_alert_dialog_title_text : size));
        dialog.setCustomTitle(layout);
        return titleTextView;
    }
}
