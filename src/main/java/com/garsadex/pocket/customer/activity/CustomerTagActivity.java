/*
 * Lists every customer label group with its child count and opens CustomerSetTypeActivity for the
 * tapped group. Labels are reloaded from CustomerService.loadLabels on each onResume, so changes
 * made on the opened screens show on return; only the first load shows a progress dialog. Loaded
 * records are kept in labelRecords and copied into the inner TagAdapter, which shows each as a
 * name plus "(n)". The title's right button opens CustomerNewTagActivity.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户的所有标签
 */
public class CustomerTagActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private TagAdapter adapter;
    private List<CustomerLabelDoc.CustomerLabelRecord> labelRecords = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();

    /**
     * Cleared by the first loadLabels call, so later reloads from onResume run without a progress
     * dialog.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_tag);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadLabels();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.pull);
        adapter = new TagAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        TitleBar.createTitleWithListener(this, R.string.customer_tag_title,
                this,
                ImageButton.class, R.drawable.new_back_btn,
                TitleBar.separatorMarker,
                TextView.class, R.string.create);

    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                finish();
                break;
            case R.id.view_title_right: {
                Intent intent = new Intent(this, CustomerNewTagActivity.class);
                startActivity(intent);
            }
            break;
        }

    }

    private void loadLabels() {
        if (firstLoad) {
            showProgressDialogRes(null, R.string.load_data);
        }
        firstLoad = false;
        CustomerService.loadLabels(new LoadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                // Late results after the screen is finishing or destroyed are ignored.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }

                AndroidUtils.runOnUiThread(CustomerTagActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // On error the list already shown stays as it was.
                        if (result.isError) {
                            showToast(new ErrorHandler().getErrorMessage(CustomerTagActivity.this, result.errorCode));
                        } else {
                            CustomerLabelDoc doc = (CustomerLabelDoc) result.data;
                            // The list is replaced as a whole; a null doc or null record list
                            // yields an empty list.
                            labelRecords.clear();
                            if (doc != null && doc.labelRecords != null) {
                                labelRecords.addAll(doc.labelRecords);
                            }
                            adapter.setRecords(labelRecords);
                            // The adapter is set again only if the list no longer holds it.
                            if (listView.getAdapter() != adapter) {
                                listView.setAdapter(adapter);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions index labelRecords directly, so out-of-range taps are ignored.
        if (position < 0 || position >= labelRecords.size()) {
            return;
        }

        Intent intent = new Intent(this, CustomerSetTypeActivity.class);
        // The same record goes under both "data" and "data_extra": the edit screen treats the
        // first as the record to change and the second as the baseline for change detection.
        intent.putExtra("data", labelRecords.get(position));
        intent.putExtra("data_extra", labelRecords.get(position));
        startActivity(intent);

    }

    /**
     * Keeps its own copy of the records. getItem returns null and getItemId returns 0, so click
     * handling reads from labelRecords by position instead.
     */
    private class TagAdapter extends BaseAdapter {

        private List<CustomerLabelDoc.CustomerLabelRecord> records = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();
        private LayoutInflater inflater;

        public TagAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Copies the given list, so later changes to labelRecords do not reach the adapter until
         * the next call.
         */
        public void setRecords(List<CustomerLabelDoc.CustomerLabelRecord> records) {
            this.records.clear();
            this.records.addAll(records);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses row views through TagViewHolder; a null record or a label without a name shows
         * blank text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TagViewHolder holder;
            if (convertView == null) {
                holder = new TagViewHolder();
                convertView = inflater.inflate(R.layout.view_customer_tag, null);
                holder.nameForm = (TextImageNormalForm) convertView.findViewById(R.id.tag_form);
                convertView.setTag(holder);
            } else {
                holder = (TagViewHolder) convertView.getTag();
            }
            CustomerLabelDoc.CustomerLabelRecord record = records.get(position);

            if (record != null) {
                if (record.customerLabel != null && record.customerLabel.name != null) {
                    holder.nameForm.setName(record.customerLabel.name);
                } else {
                    holder.nameForm.setName("");
                }
                if (record.childCustomerLabels != null) {
                    // The value shows the child count, e.g. three children give "(3)"; null
                    // children give "(0)".
                    holder.nameForm.setValue("(" + record.childCustomerLabels.size() + ")");
                } else {
                    holder.nameForm.setValue("(0)");
                }
            } else {
                holder.nameForm.setName("");
                holder.nameForm.setValue("");
            }

            return convertView;
        }
    }


    /**
     * Caches the row's form so getView skips findViewById on reused rows.
     */
    class TagViewHolder {
        public TextImageNormalForm nameForm;
    }

}
