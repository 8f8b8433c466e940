/*
 * Binds each edit-history entry to a recycled row, joins its description lines with newlines, and
 * shows the reason only when it has text. A Config decides whether a reason that carries a
 * position becomes clickable; setConfig swaps the Config and redraws the rows. A click opens a
 * location view only when the adapter's context is an Activity.
 */
package com.garsadex.pocket.salesopp.activity;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.salesopp.vo.HistoryItemVo;
import com.garsadex.pocket.salesopp.vo.HistoryReasonVo;

import java.util.List;

/**
 * 编辑历史列表(客户/商机): 操作人、时间、逐行的改动说明与理由. 理由带地图位置时, 点击在地图上查看
 */
public class HistoryAdapter extends BaseListAdapter<HistoryItemVo> {

    /**
     * mapEnabled: 理由中的地图位置能否点开查看
     */
    public static class Config {
        public final boolean mapEnabled;

        public Config(boolean mapEnabled) {
            this.mapEnabled = mapEnabled;
        }
    }

    /**
     * Map clicks stay off until setConfig is called.
     */
    private Config config = new Config(false);

    public HistoryAdapter(Context context, List<HistoryItemVo> items) {
        super(context, items);
    }

    public void setConfig(Config config) {
        // A null Config falls back to a disabled one, so getView never has to check for null;
        // notifyDataSetChanged rebinds the visible rows so their listeners match the new setting.
        this.config = config == null ? new Config(false) : config;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates the row and looks up its four views once; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_edit_history, parent, false);
            holder = new ViewHolder();
            holder.user = (TextView) convertView.findViewById(R.id.history_user);
            holder.time = (TextView) convertView.findViewById(R.id.history_time);
            holder.content = (TextView) convertView.findViewById(R.id.history_content);
            holder.reason = (TextView) convertView.findViewById(R.id.history_reason);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HistoryItemVo item = items.get(position);
        holder.user.setText(item.userName);
        holder.time.setText(item.time);
        // Null descriptions show as empty text; for example, ["a","b"] shows as two lines.
        holder.content.setText(item.descriptions == null ? "" : TextUtils.join("\n", item.descriptions));
        final HistoryReasonVo reason = item.reason;
        if (reason == null || TextUtils.isEmpty(reason.text)) {
            holder.reason.setVisibility(View.GONE);
            // A recycled row may still carry a listener from an earlier item, so the listener is
            // cleared even when the reason is hidden.
            holder.reason.setOnClickListener(null);
        } else {
            holder.reason.setVisibility(View.VISIBLE);
            holder.reason.setText(reason.text);
            // Needs all three conditions: the config flag, a non-empty position, and an Activity
            // context for the cast in the listener. Otherwise the listener is cleared, for the
            // same row-reuse reason.
            if (config.mapEnabled && !TextUtils.isEmpty(reason.position) && context instanceof Activity) {
                holder.reason.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same position string is passed for both location arguments.
                        IntentLauncher.CommonNavigator.openLegworkLocationDefault((Activity) context, reason.position, reason.position);
                    }
                });
            } else {
                holder.reason.setOnClickListener(null);
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView user;
        TextView time;
        TextView content;
        TextView reason;
    }
}
