/*
 * Lets an administrator add users one at a time and lists each contact added during this screen's
 * life. The header's text opens an input dialog, and a click on the header's list position opens a
 * detail screen for a result. Both routes end in AddUserCallback, which shows progress, sends the
 * contact through ContactNetService and, on an accepted reply, appends it to the contacts list
 * that the activity and ContactAdapter share. The adapter redraws from that same list after
 * notifyDataSetChanged. The account status in the server reply decides whether the contact is
 * added or a toast explains why not.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.interfaces.ContactResultListener;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.AddUserDialog;
import com.garsadex.pocket.uin.common.ContactListActivity;
import com.garsadex.pocket.utils.ActivityToaster;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

public class AdminAddUserManualActivity extends BaseImageCacheActivity implements AdapterView.OnItemClickListener {

    /**
     * The same list instance is handed to ContactAdapter, so contacts added here appear once
     * notifyDataSetChanged is called. It starts empty on every create.
     */
    private List<ContactListActivity.SimpleContact> contacts;
    private LayoutInflater inflater;
    private ContactAdapter adapter;
    private TitleBar titleBar;
    /**
     * Activity-level divider that getView makes visible once the first row is drawn. Nothing here
     * hides it again.
     */
    private ImageView separatorView;
    /**
     * Kept so that an add with NONE_DOMAIN status can dismiss it. It stays null if the first add
     * comes from the detail screen before any dialog was opened.
     */
    private AddUserDialog addUserDialog;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_manual_add_user);
        initTitleBar();
        //分割线
        separatorView = ((ImageView) findViewById(R.id.iv_separator_2));
        // The inflater must be set before addHeader and addFooter run, since both inflate with it.
        inflater = LayoutInflater.from(this);
        contacts = new ArrayList<ContactListActivity.SimpleContact>();
        listView = (ListView) findViewById(android.R.id.list);
        adapter = new ContactAdapter(this, contacts);
        // The header and footer are added before setAdapter, because older Android versions throw
        // when a header is added after the adapter is set.
        addHeader();
        addFooter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * The back button on the left closes the screen; clicks on other title views are ignored.
     */
    public void initTitleBar() {
        // init title bar
        titleBar = TitleBar.createTitleWithListener(this, R.string.hand_add_user,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.view_title_left) {
                            finish();
                        }
                    }
                }, ImageButton.class, R.drawable.new_back_btn,
                TitleBar.separatorMarker);
    }

    public void addHeader() {
        View view = inflater.inflate(R.layout.new_view_user_add_header, null);
        TextView addText = (TextView) view.findViewById(R.id.txt_add_user);
        addText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 弹出添加用户对话框
                addUserDialog = new AddUserDialog(AdminAddUserManualActivity.this);
                addUserDialog.setCanceledOnTouchOutside(true);
                addUserDialog.setOnContactPickedListener(new AddUserCallback());
                addUserDialog.show();

                // The keyboard is requested 200 ms later, after the dialog has had time to show
                // its input view.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        KeyboardUtils.showKeyboard(AdminAddUserManualActivity.this, addUserDialog.getInputView());
                    }
                }, 200);
            }
        });
        //设置图片大小
        final int drawableSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        // drawableSize is 24dp converted to pixels, for example 48 px at density 2.0.
        // setCompoundDrawables uses the bounds set here rather than the drawable's intrinsic size,
        // so setBounds must come first.
        Drawable drawable = getResources().getDrawable(R.drawable.title_add);
        drawable.setBounds(0, 0, drawableSize, drawableSize);
        addText.setCompoundDrawables(null, null, drawable, null);//将图片大小设置为为定义的大小
        // The header takes list position 0, so adapter rows start at the header count.
        listView.addHeaderView(view);
    }

    public void addFooter() {
        View view = inflater.inflate(R.layout.new_view_line, null);
        listView.addFooterView(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With one header the count is 1, so only position 0, the header row itself, starts the
        // detail screen. Adapter rows and the footer do nothing on click.
        int count = listView.getHeaderViewsCount();
        if (position == count - 1) {
            Intent intent = new Intent(this, AdminAddUserDetailActivity.class);
            // Request code 11111 must match the case handled in onActivityResult.
            startActivityForResult(intent, 11111);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled returns are ignored; the returned data is only read for RESULT_OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 11111:
                    ContactListActivity.SimpleContact contact = data.getParcelableExtra("data");
                    // 与对话框一样经服务器添加, 成功后才加入列表
                    new AddUserCallback().onContactPicked(contact);
                    break;
                default:
                    break;
            }
        }
    }

    public class ContactAdapter extends BaseAdapter {

        private List<ContactListActivity.SimpleContact> contacts;
        private LayoutInflater inflater;

        public ContactAdapter(Context context, List<ContactListActivity.SimpleContact> contacts) {
            this.contacts = contacts;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count comes straight from the shared list; the ListView counts the header
            // and footer itself.
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactViewHolder holder;
            // New rows are inflated once and their child views are cached in a holder. Recycled
            // rows reuse the tag, and check_status stays hidden because it is only set when a row
            // is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.new_activity_contact_list, null);
                holder = new ContactViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.numberView = (TextView) convertView.findViewById(R.id.tv_number);
                holder.lineView = (ImageView) convertView.findViewById(R.id.img_line);
                holder.topLineView = (ImageView) convertView.findViewById(R.id.iv_top_line);
                convertView.findViewById(R.id.check_status).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }

            // The separator belongs to the activity, not the row, so drawing row 0 turns it on for
            // good.
            if (position == 0) {
                //第一个添加横线
                separatorView.setVisibility(View.VISIBLE);
            }
            // Recycled views can move between positions, so the top line is set both ways on every
            // bind.
            if (position == 0) {
                //在移动端是第一个item才有上横线
                holder.topLineView.setVisibility(View.VISIBLE);
            } else {
                holder.topLineView.setVisibility(View.GONE);
            }

            ContactListActivity.SimpleContact contact = contacts.get(position);
            holder.nameView.setText(contact.getName());
            // The number shown is the account string of the first account, or empty when the
            // contact has no accounts.
            String number = CollectionUtils.isNotEmpty(contact.getAccounts()) ? ((ContactListActivity.SimpleAccount) contact.getAccounts().get(0)).getAccount() : "";
            holder.numberView.setText(number);
            // 第一个不让交叉一条线
            holder.lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            return convertView;
        }

        /**
         * Caches a row's child views so getView skips findViewById on recycled rows.
         */
        private class ContactViewHolder {
            private TextView nameView;
            private TextView numberView;
            private ImageView lineView;
            private ImageView topLineView;
        }
    }

    /**
     * Sends the contact picked in the dialog, or returned by the detail screen, to the server. The
     * progress shown before the request is dismissed first on every result.
     */
    private class AddUserCallback implements AddUserDialog.OnContactPickedListener {

        @Override
        public void onContactPicked(ContactListActivity.SimpleContact contact) {
            ProgressUtils.showProgress(AdminAddUserManualActivity.this, R.string.adding);
            addContact(contact);
        }

        public void addContact(final ContactListActivity.SimpleContact contact) {
            // Listener id 0 is passed through unchanged. On success, result.data holds the
            // server's list of accounts.
            ContactNetService.addUser(contact, new ContactResultListener(0) {

                @Override
                public void onResult(int responseId, CallbackResult<?> result) {
                    ProgressUtils.dismissProgress();
                    if (result.isError) {
                        if (!ActivityToaster.showStringOnCode(AdminAddUserManualActivity.this, result.errorCode, R.string.error_of_sensitive_words_for_staff_name)) {
                            new ErrorHandler().showError(AdminAddUserManualActivity.this, result.errorCode);
                        }
                    } else {
                        // The refresh time is stamped on any non-error reply, including replies
                        // that only show a toast.
                        DataRefreshHelper.setRefreshTime(System.currentTimeMillis());
                        List<ContactListActivity.SimpleAccount> list = (List<ContactListActivity.SimpleAccount>) result.data;
                        // A single account carries a status that decides the outcome. For example,
                        // OTHER_DOMAIN only shows a toast and leaves the dialog open for another
                        // try.
                        if (list.size() == 1) {
                            ContactListActivity.SimpleAccount account = list.get(0);
                            switch ((account.getmAccountStatus())) {
                                // Only this status both adds the row and closes the dialog.
                                case NONE_DOMAIN:
                                    contacts.add(contact);
                                    adapter.notifyDataSetChanged();
                                    if (addUserDialog != null) {
                                        addUserDialog.dismiss();
                                    }
                                    break;
                                case SAME_NO_AUTH_DOMAIN:
                                    showToastRes(R.string.account_has_add_componey);
                                    break;
                                case SAME_AUTH_DOMAIN:
                                    showToastRes(R.string.account_has_binded_componey);
                                    break;
                                case OTHER_DOMAIN:
                                    showToastRes(R.string.account_has_add_other_componey);
                                    break;
                            }
                        } else {
                            // Any other count, including zero, adds the contact without a status
                            // check and leaves the dialog open.
                            contacts.add(contact);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }
}
