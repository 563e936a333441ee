/*
 * Holds a copy of the settings items with nulls removed and binds each to a row layout, adding one
 * footer view type after the rows while enabled. setItems and setFooterVisible do not notify, so
 * callers must announce the change themselves; clear notifies on its own. Clicks go to the
 * listener with the row's current adapter position.
 */
package com.allefen.settings.ui;

import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allefen.ui.R;
import com.allefen.util.BuildInfo;
import com.allefen.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows settings rows, and a footer row while it is set visible. Once the last row is bound it
 * sends message 100 to its handler, so the page can recompute its divider.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, SettingsItem item, int position);
    }

    /**
     * View type for the footer; ordinary rows use 0.
     */
    private static final int FOOTER = -1;

    private final List<SettingsItem> items = new ArrayList<>();
    private ItemClickListener listener;
    private boolean footerVisible;
    private Handler handler;

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView action;
        final ImageView icon;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.settings_title);
            description = (TextView) view.findViewById(R.id.settings_description);
            action = (TextView) view.findViewById(R.id.settings_action);
            icon = (ImageView) view.findViewById(R.id.settings_icon);
        }
    }

    /**
     * Null items are dropped, so nulls from buildSettingsItem never reach binding, and positions
     * count only the kept items.
     */
    public void setItems(List<SettingsItem> newItems) {
        items.clear();
        for (SettingsItem item : newItems) {
            if (item != null) {
                items.add(item);
            }
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The caller must report the inserted or removed footer to the list, as
     * updateDividerVisibility does.
     */
    public void setFooterVisible(boolean footerVisible) {
        this.footerVisible = footerVisible;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int getItemCount() {
        // For example, 8 items with the footer on give 9, with the footer at position 8.
        return items.size() + (footerVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the items are the footer, and such a position exists only while the
        // footer is visible.
        return position < items.size() ? 0 : FOOTER;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == FOOTER ? R.layout.settings_footer : R.layout.settings_row;
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The footer position binds nothing; its layout is shown as inflated.
        if (position < items.size()) {
            SettingsItem item = items.get(position);
            String title = item.getTitle();
            String description = item.getDescription();
            // INFO rows ignore their own title and description and always show the app name and
            // version.
            if (item.getCategory() == SettingsItem.ItemCategory.INFO) {
                title = StringUtil.getString(R.string.app_name);
                description = BuildInfo.getAppVersion();
            }
            show(holder.title, title);
            show(holder.description, description);
            show(holder.action, item.getActionText());
            boolean header = item.getCategory() == SettingsItem.ItemCategory.HEADER
                    || item.getCategory() == SettingsItem.ItemCategory.NOTI_HEADER;
            holder.title.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
            // An icon comes only from a non-zero "res_id" argument. Every bind sets the
            // visibility, so a recycled holder never keeps a previous row's icon.
            int icon = item.getArgs() != null ? item.getArgs().getInt("res_id", 0) : 0;
            holder.icon.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
            if (icon != 0) {
                holder.icon.setImageResource(icon);
            }
            // getAdapterPosition is read at click time, so the listener gets the row's current
            // position even if rows moved since binding.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(v, item, holder.getAdapterPosition());
                }
            });
        }
        // Fires each time the last item is bound, which can happen repeatedly while scrolling.
        // With no items, size() - 1 is -1, so nothing is sent.
        if (position == items.size() - 1 && handler != null) {
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * Empty or null text hides the view so that it takes no space.
     */
    private static void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
