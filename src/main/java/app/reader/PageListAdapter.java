/*
 * Lists a MainActivity's recent documents, one row per item of its recents list, using the
 * position as the item id. Each row is built in code on first use: a document icon, a column with
 * a single-line title and a page-progress subtitle, and an outlined remove button. The row's child
 * views are cached in a ViewHolder set as the row's tag, so recycled rows skip construction. Every
 * bind attaches a fresh remove listener holding the current entry.
 */
package app.reader;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.FileUtils;
import ir.quarenex.khana.MainActivity;
import ir.quarenex.khana.full.R;

public final class PageListAdapter extends BaseAdapter {
    public final MainActivity activity;

    public PageListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.recents.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.recents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainActivity activity = this.activity;
        View view = convertView;
        Object holder;
        // convertView is null when the list has no row to recycle. The tag set at the end of this
        // branch is what the else branch reads back, so every row built here must get it.
        if (view == null) {
            activity.getClass();

            LinearLayout row = new LinearLayout(activity);
            view = row;
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(activity.dpToPx(72));
            row.setPadding(activity.dpToPx(16), activity.dpToPx(13), activity.dpToPx(16), activity.dpToPx(13));

            ImageView icon = new ImageView(activity);
            icon.setImageResource(R.drawable.ic_doc);
            row.addView(icon, new LinearLayout.LayoutParams(activity.dpToPx(36), activity.dpToPx(36)));

            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setPaddingRelative(activity.dpToPx(16), 0, 0, 0);

            ViewHolder state = new ViewHolder();
            TextView title = new TextView(activity);
            state.titleView = title;
            title.setTextAppearance(activity, android.R.style.TextAppearance_Material_Subhead);
            state.titleView.setSingleLine(true);
            // Middle ellipsizing keeps both the start and the end of long names visible.
            state.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            TextView subtitle = new TextView(activity);
            state.subtitleView = subtitle;
            subtitle.setTextAppearance(activity, android.R.style.TextAppearance_Material_Small);

            column.addView(state.titleView);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subtitleParams.topMargin = activity.dpToPx(4);
            column.addView(state.subtitleView, subtitleParams);
            // Width 0 with weight 1 gives the text column all the space left between the icon and
            // the remove button.
            row.addView(column, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            ImageView remove = new ImageView(activity);
            state.removeButton = remove;
            remove.setImageResource(R.drawable.ic_close);
            state.removeButton.setContentDescription(activity.getString(R.string.remove));

            int pad = activity.dpToPx(9);
            state.removeButton.setPadding(pad, pad, pad, pad);
            View removeView = state.removeButton;

            int accentColor = activity.getResources().getColor(R.color.accent);
            GradientDrawable normal = new GradientDrawable();
            normal.setCornerRadius(activity.dpToPx(8));
            // The outline keeps the accent's RGB but replaces its alpha with 0xB0, about 69
            // percent opacity. The fill is fully transparent.
            normal.setStroke(activity.dpToPx(1.5f), 0xB0000000 | (accentColor & 0xFFFFFF));
            normal.setColor(0x00000000);

            // The mask only bounds the ripple to the same rounded rectangle; its color is not
            // drawn.
            GradientDrawable mask = new GradientDrawable();
            mask.setCornerRadius(activity.dpToPx(8));
            mask.setColor(0xFFFFFFFF);

            // Same accent RGB at alpha 0x33, about 20 percent, for the press ripple.
            int rippleColor = 0x33000000 | (accentColor & 0xFFFFFF);
            RippleDrawable ripple = new RippleDrawable(
                    ColorStateList.valueOf(rippleColor), normal, mask);
            removeView.setBackground(ripple);

            LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(
                    activity.dpToPx(38), activity.dpToPx(38));
            removeParams.setMarginStart(activity.dpToPx(12));
            row.addView(state.removeButton, removeParams);

            view.setTag(state);
            holder = state;
        } else {
            holder = convertView.getTag();
        }

        ViewHolder h = (ViewHolder) holder;
        RecentEntry entry = (RecentEntry) activity.recents.get(position);
        // The listener is replaced on every bind because rows are recycled. A listener set only
        // when the row was built would still point at the entry the row showed before.
        h.removeButton.setOnClickListener(new ButtonClickListener(this, entry, 0));
        h.titleView.setText(entry.name);

        // Subtitle shows the page progress, or nothing when the page count is unknown.
        TextView subtitleView = h.subtitleView;
        String subtitle;
        // entry.page is zero-based and shown one-based, so an entry with page 3 and count 10 shows
        // page 4 of 10. Digits are localized when the stored lang preference is fa, which is also
        // the default when none is stored.
        if (entry.count > 0) {
            int page = entry.page + 1;
            boolean farsi = "fa".equals(((SharedPreferences) DocumentStore.getInstance(activity).storage)
                    .getString("lang", "fa"));
            String digits = FileUtils.localizeDigits(String.valueOf(page), farsi);
            int total = entry.count;
            boolean farsi2 = "fa".equals(((SharedPreferences) DocumentStore.getInstance(activity).storage)
                    .getString("lang", "fa"));
            String totalDigits = FileUtils.localizeDigits(String.valueOf(total), farsi2);
            subtitle = activity.getString(R.string.page_of, digits, totalDigits);
        } else {
            subtitle = "";
        }
        subtitleView.setText(subtitle);
        return view;
    }
}
