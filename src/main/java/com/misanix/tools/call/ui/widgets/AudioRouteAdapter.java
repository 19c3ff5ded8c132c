/*
 * Adapter that draws a list of audio route choices, each with an icon, a title and a check mark
 * shown only when the item is checked. getView reuses rows through a ViewHolder stored in the
 * row's tag, then sizes each row by its position. The last row hides its divider and is 58dp high
 * with 10dp bottom padding, and every other row is 48dp high. The list is kept by reference, and
 * RouteItem.type carries the caller's route code.
 */
package com.misanix.tools.call.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misanix.tools.call.R;

import java.util.List;

public class AudioRouteAdapter extends BaseAdapter {
    /**
     * A plain mutable value for each row. type is a code chosen by the caller and is never read by
     * the adapter.
     */
    public static class RouteItem {
        public int iconRes;
        public String title;
        public int type;
        public boolean checked;
        public RouteItem(int iconRes, String title, int type, boolean checked) {
            this.iconRes = iconRes;
            this.title = title;
            this.type = type;
            this.checked = checked;
        }
    }
    private final List<RouteItem> items;

    public AudioRouteAdapter(List<RouteItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the items
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_route, parent, false);
            holder = new ViewHolder();
            holder.layout = convertView.findViewById(R.id.llPopupItem);
            holder.icon = convertView.findViewById(R.id.ivIcon);
            holder.title = convertView.findViewById(R.id.tvTitle);
            holder.check = convertView.findViewById(R.id.ivCheck);
            holder.divider = convertView.findViewById(R.id.vDivider);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RouteItem item = items.get(position);
        holder.icon.setImageResource(item.iconRes);
        holder.title.setText(item.title);
        holder.check.setVisibility(item.checked ? View.VISIBLE : View.GONE);
        // Divider, height and padding are reset on every bind, not only on inflate, because a
        // recycled convertView may have been the last row before.
        holder.divider.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
        // 最后一个item使用更大的高度和底部padding
        if (position == items.size() - 1) {
            ViewGroup.LayoutParams lp = holder.layout.getLayoutParams();
            lp.height = dpToPx(parent.getContext(), 58);
            holder.layout.setLayoutParams(lp);
            holder.layout.setPadding(dpToPx(parent.getContext(), 21), 0, dpToPx(parent.getContext(), 12), dpToPx(parent.getContext(), 10));
        } else {
            ViewGroup.LayoutParams lp = holder.layout.getLayoutParams();
            lp.height = dpToPx(parent.getContext(), 48);
            holder.layout.setLayoutParams(lp);
            holder.layout.setPadding(dpToPx(parent.getContext(), 21), 0, dpToPx(parent.getContext(), 12), dpToPx(parent.getContext(), 0));
        }
        return convertView;
    }

    static class ViewHolder {
        LinearLayout layout;
        ImageView icon;
        TextView title;
        ImageView check;
        View divider;
    }

    private int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. At density 2.75, 58dp gives 159.5 + 0.5 = 160 px, and 48dp
        // gives 132 + 0.5 = 132.5, truncated to 132.
        return (int) (dp * scale + 0.5f);
    }
}
