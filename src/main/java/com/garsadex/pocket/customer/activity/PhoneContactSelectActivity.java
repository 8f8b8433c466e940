/*
 * Lets the user pick a device phone contact and hands it back to the caller as a result extra. The
 * activity reuses ContactListActivity's list machinery, supplying PhoneContactListFragment as the
 * list and PhoneContactAdapter to draw rows. A contact tapped in the list, or one returned from
 * PhoneContactSearchActivity through onActivityResult, is put under
 * "extra_simple_contact_selected" with RESULT_OK before the activity finishes. The
 * "extra_with_name_entered" flag read at creation decides whether a tap first asks to override the
 * current contact, and it is also forwarded to the search screen.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ContactListActivity;
import com.garsadex.pocket.utils.AndroidUtils;

import java.util.List;

public class PhoneContactSelectActivity extends ContactListActivity {
    /**
     * Read from the launching intent in loadExtras and false when the extra is absent; the
     * fragment reads it to choose between returning at once and asking first.
     */
    protected boolean withNameEntered;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.applyEnterAnimation(this);
        // The title alert view comes from the layout the parent class sets up, so this lookup must
        // come after super.onCreate.
        View alert = findViewById(R.id.title_alert);
        alert.setVisibility(View.GONE);
        loadExtras();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs right after super.finish, so every way of closing (cancel, dialog, result) gets the
        // same exit animation.
        AndroidUtils.applyExitAnimation(this);
    }

    @Override
    public void initTitleBar() {
        // Only the left cancel label is handled; clicks on any other title view fall to the
        // default branch and do nothing.
        titleBar = TitleBar.createTitleWithListener(this, R.string.add_from_phone_contacts,
                new View.OnClickListener() {

                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.view_title_left:
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                }, TextView.class, R.string.title_cancel);
    }

    @Override
    protected CursorLoaderListFragment createFragment() {
        return new PhoneContactListFragment();
    }

    protected void loadExtras() {
        Intent extraData = this.getIntent();
        withNameEntered = extraData.getBooleanExtra("extra_with_name_entered", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted; a cancelled or empty result leaves this screen open, while
        // a chosen contact is relayed unchanged under the same key.
        if (resultCode == Activity.RESULT_OK && data != null) {
            SimpleContact contact = data.getParcelableExtra("extra_simple_contact_selected");

            Intent i = new Intent();
            i.putExtra("extra_simple_contact_selected", contact);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onDataReady() {
    }

    @Override
    public void onDataEmpty() {
    }

    @Override
    public void onDataError() {
    }


    public static class PhoneContactListFragment extends CursorLoaderListFragment implements
            AdapterView.OnItemClickListener {

        /**
         * Cached in onAttach; attaching this fragment to any other activity type throws
         * ClassCastException at the cast.
         */
        protected PhoneContactSelectActivity selectActivity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            selectActivity = (PhoneContactSelectActivity) activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The list view is created by the parent's view setup, so the listener can only be
            // attached once the activity exists.
            listView.setOnItemClickListener(this);
        }

        @Override
        protected ContactAdapter createAdapter() {
            return new PhoneContactAdapter(getActivity(), contacts);
        }

        @Override
        protected int getExtraHeaderCount() {
            return 0;
        }

        @Override
        protected String getSearchHint() {
            // Returns an empty string when the fragment is not attached, since getString needs a
            // context.
            return isAdded() ? getString(R.string.search_by_name_or_pinyin) : "";
        }

        @Override
        protected void startSearch() {
            Intent searchIntent = new Intent(getActivity(), PhoneContactSearchActivity.class);
            searchIntent.putExtra("extra_prompt", selectActivity.withNameEntered);
            // The current list is placed in an application-wide cache for the search screen;
            // request code 1003 is started from the activity, so its result arrives in the
            // activity's onActivityResult.
            MoaApplication.getInstance().setContactCache(contacts);
            getActivity().startActivityForResult(searchIntent, 1003);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView lv = (ListView) parent;
            // Click positions include header views, so the header count is subtracted; with one
            // header, tapping position 3 selects contacts.get(2).
            int offset = lv.getHeaderViewsCount();
            final SimpleContact contact = contacts.get(position - offset);

            FragmentActivity activity = getActivity();
            // Ignores taps once the fragment is detached or the activity is already finishing.
            if (activity != null && !activity.isFinishing()) {
                // When a name is already entered, only the dialog's Yes button returns the
                // contact; otherwise the tap returns it directly.
                if (selectActivity.withNameEntered) {
                    // 添加对话框
                    new MoaAlertDialog.Builder(selectActivity)
                            .setMessage(selectActivity.getString(R.string.override_current_contact_prompt))
                            .setPositiveText(selectActivity.getString(R.string.yes))
                            .setNegativeText(selectActivity.getString(R.string.no))
                            .setPositiveListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent();
                                    i.putExtra("extra_simple_contact_selected", contact);
                                    selectActivity.setResult(Activity.RESULT_OK, i);
                                    selectActivity.finish();
                                }
                            }).show();
                } else {
                    Intent i = new Intent();
                    i.putExtra("extra_simple_contact_selected", contact);
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                }
            }

        }
    }

    public static class PhoneContact extends SimpleContact {

    }

    public static class PhoneContactAdapter extends ContactAdapter {
        public PhoneContactAdapter(Context context, List<SimpleContact> contacts) {
            super(context, contacts);
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view's tag, so lookups run only
         * when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.new_item_content_list, parent, false);

                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.inviteButton = (Button) convertView.findViewById(R.id.btn_invite);
                holder.numbers = (TextView) convertView.findViewById(R.id.tv_number_muti_line);
                holder.sectionContainer = (FrameLayout) convertView.findViewById(R.id.frame_section_container);
                holder.section = (TextView) convertView.findViewById(R.id.txt_sections);
                holder.line=(ImageView) convertView.findViewById(R.id.img_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A reused row gets its invite button re-enabled so the state from its previous
                // contact does not carry over.
                holder.inviteButton.setEnabled(true);
            }

            SimpleContact cc = contacts.get(position);
            holder.name.setText(cc.getName());

            // Cleared first because numbers are appended below; without this a reused row would
            // keep the previous contact's numbers.
            holder.numbers.setText("");

            holder.inviteButton.setVisibility(View.VISIBLE);
            setupSection(position, holder.section, holder.sectionContainer);
            setupLine(position, holder.line);
            List<SimpleAccount> accounts = cc.getAccounts();
            // Each account goes on its own line, with a newline only between entries: accounts "A"
            // and "B" give "A\nB", and an empty list leaves the field blank.
            for (int i = 0; i < accounts.size(); i++) {
                SimpleAccount account = accounts.get(i);
                holder.numbers.append(account.account);
                if (i != accounts.size() - 1) {
                    holder.numbers.append("\n");
                }
            }
            // the invite button stays hidden in this list
            holder.inviteButton.setVisibility(View.GONE);
            return convertView;
        }
    }
}
