/*
 * Shows a read-only, scrollable list of recorded network operation logs. On creation the activity
 * builds the title bar and the list, then copies the entries held by the LogRecorder singleton
 * into its LogAdapter once. It then scrolls to the last entry, or shows a toast when there are
 * none. LogAdapter turns each OperateLog into a row whose text views are cached in a ViewHolder
 * kept in the row's tag. Entries recorded after onCreate do not appear until the activity is
 * created again, because nothing else refreshes the adapter.
 */
package com.garsadex.pockettest.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pockettest.model.OperateLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NetLogActivity extends FragmentActivity
{
    protected static final String TAG = NetLogActivity.class.getSimpleName();
    protected ListView logListView;
    protected LogAdapter adapter;

    // 标题栏
    View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.view_title_left:
                finish();
                break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug_log_operates);

        initViews();

        // The adapter must be filled before the count check below. setLogs copies the entries, so
        // the screen shows a snapshot taken at this point.
        adapter.setLogs(LogRecorder.getInstance().getItems());
        if (adapter.getCount() > 0)
        {
            adapter.notifyDataSetChanged();
            // Selecting index count - 1 jumps to the last appended entry; with 5 logs this selects
            // position 4.
            logListView.setSelection(adapter.getCount() - 1);
        }
        else
        {
            Toast.makeText(this, "还没有日志", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Must run before onCreate touches the adapter, since it creates both the list view reference
     * and the adapter.
     */
    private void initViews()
    {
        TitleBar.createTitleWithListener(this, R.string.debug_log, backClickListener);

        logListView = (ListView) findViewById(R.id.debug_log_listview);

        adapter = new LogAdapter();
        logListView.setAdapter(adapter);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Adapter over its own ArrayList of OperateLog; item ids are simply the row positions.
     */
    public class LogAdapter extends BaseAdapter
    {

        protected List<OperateLog> logs = new ArrayList<OperateLog>();

        @Override
        public int getCount()
        {
            return logs.size();
        }

        @Override
        public Object getItem(int location)
        {
            return logs.get(location);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A fresh holder is made on every call but is kept only when a row is inflated. For a
            // recycled convertView it is replaced by the holder stored in that view's tag, so the
            // tag always carries the views found for that row.
            ViewHolder holder = new ViewHolder();

            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.item_debug_log_operates, null);
                holder.logNumView = (TextView) convertView.findViewById(R.id.log_num);
                holder.serverTypeView = (TextView) convertView.findViewById(R.id.serverType);
                holder.operateTypeView = (TextView) convertView.findViewById(R.id.operateType);
                holder.logTimeView = (TextView) convertView.findViewById(R.id.log_time);
                holder.requestNumView = (TextView) convertView.findViewById(R.id.request_num);
                holder.responseNumView = (TextView) convertView
                        .findViewById(R.id.response_num);
                holder.responseErrorCodeView = (TextView) convertView
                        .findViewById(R.id.response_error_code);
                holder.overTimeView = (TextView) convertView
                        .findViewById(R.id.over_time);

                convertView.setTag(holder);
            }

            holder = (ViewHolder) convertView.getTag();

            OperateLog operateLog = logs.get(position);

            if (operateLog != null)
            {
                // Row numbers are 1-based: position 0 shows "1".
                holder.logNumView.setText(position + 1 + "");
                if (operateLog.serverType != null)
                    holder.serverTypeView.setText("服务类型：" + operateLog.serverType);
                else
                    holder.serverTypeView.setText("");
                // Negative values mean "not set" here and for requestNum and overTime, so the
                // field is left empty for them.
                if (operateLog.operateType >= 0)
                    holder.operateTypeView.setText("操作码：" + operateLog.operateType);
                else
                    holder.operateTypeView.setText("");
                if (operateLog.logTime != null)
                {
                    // A formatter is built for every bound row. The pattern gives the local date
                    // and 24-hour time to the second.
                    SimpleDateFormat df = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss");
                    String time = df.format(operateLog.logTime);
                    holder.logTimeView.setText(time);
                }
                else
                    holder.logTimeView.setText("");
                if (operateLog.requestNum >= 0)
                    holder.requestNumView.setText("request:" + operateLog.requestNum);
                else
                    holder.requestNumView.setText("");

                // Code 0 is shown in gray as "re:0". Any other value, negative ones included, is
                // shown in red with an ERROR: prefix; for example, 404 gives "ERROR:404".
                if (operateLog.responseErrorCode == 0)
                {
                    holder.responseErrorCodeView.setText("re:" + operateLog.responseErrorCode);
                    holder.responseErrorCodeView.setTextColor(getResources().getColor(R.color.gray));
                }
                else
                {
                    holder.responseErrorCodeView.setText("ERROR:" + operateLog.responseErrorCode);
                    holder.responseErrorCodeView.setTextColor(getResources().getColor(R.color.red));
                }
                if (operateLog.overTime >= 0)
                    holder.overTimeView.setText("OT<" + operateLog.overTime + ">");
                else
                    holder.overTimeView.setText("");
            }

            return convertView;
        }

        /**
         * Replaces the contents rather than the list object, so getCount and getView keep reading
         * the same list. The caller still has to call notifyDataSetChanged, as onCreate does.
         */
        public void setLogs(List<OperateLog> logs)
        {
            this.logs.clear();
            this.logs.addAll(logs);
        }

        /**
         * Caches a row's text views so that recycled rows skip the findViewById lookups.
         */
        class ViewHolder
        {
            TextView logNumView;
            TextView serverTypeView;
            TextView operateTypeView;
            TextView logTimeView;
            TextView requestNumView;
            TextView responseNumView;
            TextView responseErrorCodeView;
            TextView overTimeView;

        }
    }
}
