/*
 * Shows, for one report period, how many people in each department or contact group submitted a
 * report, as a list sorted so departments usually come first, with a header for the period and a
 * running total. loadData fetches the whole period in one call, sorts it with
 * ReportOrderComparator, sums submitCount and then hands the list to the base class on the UI
 * thread. PeriodStatAdapter binds each entry into a row with a submitted half and an unsubmitted
 * half. Tapping either half opens the detail statistics for that department or contact set.
 * Subclasses supply the report type and how the total is shown, and call createPeriodHeader before
 * showPeriodHeader.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.AvatarLoader;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.workreport.adapter.WrkReportBaseAdapter;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.vo.WrkGroupStat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 周期统计的汇总表
 */
public abstract class WrkReportPeriodStatActivity extends WrkReportBaseStatListActivity<WrkGroupStat> {

    /**
     * Lazily filled from string resources the first time a name list or count label needs them,
     * then reused for every later row.
     */
    private String commaLabel;
    private String personLabel;

    protected abstract WrkReport.ReportType getReportType();

    protected abstract void showTotalCount(int count);

    /**
     * 周报、月报统计顶部的日历头(header_normal_period_stat): 时间、单位、交了的人数、报告类别
     */
    private TextView timeUpperText;
    private TextView timeUnderLargeText;
    private TextView totalOfText;
    private TextView reportTypeText;

    /**
     * Inflates the period header against listView without attaching it, so it gets list layout
     * params but is left for the caller to add. It also caches the header's text views, so it must
     * run before showPeriodHeader, which writes into them.
     */
    protected List<View> createPeriodHeader(int unitRes) {
        List<View> views = new ArrayList<View>();
        View header = LayoutInflater.from(this).inflate(R.layout.header_normal_period_stat, listView, false);
        views.add(header);
        timeUpperText = (TextView) header.findViewById(R.id.tv_time_upper);
        timeUnderLargeText = (TextView) header.findViewById(R.id.tv_time_under_large);
        ((TextView) header.findViewById(R.id.tv_time_under_small)).setText(unitRes);
        totalOfText = (TextView) header.findViewById(R.id.tv_total_of);
        reportTypeText = (TextView) header.findViewById(R.id.tv_what_type_of_report);
        return views;
    }

    /** 上面是 upperPattern 格式的开始时间, 下面大字是 large */
    protected void showPeriodHeader(int upperPattern, String large, int totalCount, int typeRes) {
        // The date pattern comes from a string resource and is formatted in the app's own time
        // zone from DateUtils, so the shown start date matches the period the server is asked for.
        SimpleDateFormat date = new SimpleDateFormat(getString(upperPattern));
        date.setTimeZone(DateUtils.getTimeZone());
        timeUpperText.setText(date.format(startTime));
        timeUnderLargeText.setText(large);
        // Appending an empty string turns the count into text; TextView.setText(int) would treat
        // the number as a resource id.
        totalOfText.setText(totalCount + "");
        reportTypeText.setText(typeRes);
    }

    @Override
    protected void initListView() {
        super.initListView();
        listView.setSelector(new ColorDrawable(Color.WHITE));
        // A single query returns the whole period, so paging on scroll is turned off and
        // loadNextPage is left empty.
        pullListView.setScrollLoadEnabled(false);
    }

    @Override
    protected void loadData() {
        // The query is keyed by the ordinal of the report type and the period's startTime. The
        // callback touches views only through runOnUiThread.
        WrkReportService.queryPeriodStat(new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                if (result.isError) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On error only the failure view is shown; the return below keeps an
                            // absent list from being sorted or summed.
                            onLoadFailed(result.errorCode);
                        }
                    });
                    return;
                }
                final List<WrkGroupStat> list = (List<WrkGroupStat>) result.list;
                try {
                    ReportOrderComparator reportOrderComparator = new ReportOrderComparator();
                    // If sorting throws, the exception is only logged and the list is still shown,
                    // in whatever order the sort left it.
                    Collections.sort(list, reportOrderComparator);
                } catch (Exception e) {
                    AppLogger.log(pageName, Log.getStackTraceString(e));
                }
                // The total is the sum of submitCount over all entries, e.g. entries with 2, 0 and
                // 5 submissions give 7.
                int total = 0;
                for (WrkGroupStat vos : list) {
                    total += vos.submitCount;
                }
                final int finalTotal = total;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The total is shown before the items are handed to the adapter.
                        showContent();
                        showTotalCount(finalTotal);
                        setItems(list);
                    }
                });
            }
        }, getReportType().ordinal(), startTime);
    }

    @Override
    protected void loadNextPage() {
        // scroll loading is disabled, nothing to load
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The adapter gets both click listeners here, and every row it creates reuses them, so
        // they must be set before the first getView.
        PeriodStatAdapter adapter = new PeriodStatAdapter(this, items);
        adapter.setSubmitClickListener(submitClickListener);
        adapter.setUnsubmitClickListener(unsubmitClickListener);
        return adapter;
    }

    /**
     * Binds one WrkGroupStat per row: a title naming the department or the contacts, and two
     * tappable halves for the submitted and unsubmitted counts.
     */
    protected class PeriodStatAdapter extends WrkReportBaseAdapter<WrkGroupStat> {

        public class ViewHolder {
            public TextView departText;
            public TextView submitText;
            public TextView unsubmitText;
            public ImageView submitIcon;
            public ImageView unsubmitIcon;
            public View submitRow;
            public View unsubmitRow;
        }

        private View.OnClickListener submitClickListener;
        private View.OnClickListener unsubmitClickListener;
        private String submitCountLabel;
        private String unsubmitCountLabel;
        private String noDepartLabel;

        private AlphaAnimation fadeInAnimation;
        private AlphaAnimation fadeOutAnimation;

        public PeriodStatAdapter(Context context, List<WrkGroupStat> items) {
            super(context, items);
            submitCountLabel = getString(R.string.submit_count_is);
            unsubmitCountLabel = getString(R.string.unsubmit_count_is);
            noDepartLabel = getString(R.string.no_depart);

            // Zero-duration alpha animations with fill-after act as a fixed 0.4 or full opacity on
            // the whole row for platforms where View.setAlpha is not available.
            fadeInAnimation = new AlphaAnimation(0.4f, 1f);
            fadeInAnimation.setFillAfter(true);
            fadeInAnimation.setDuration(0);
            fadeOutAnimation = new AlphaAnimation(1f, 0.4f);
            fadeOutAnimation.setFillAfter(true);
            fadeOutAnimation.setDuration(0);
        }

        public void setSubmitClickListener(View.OnClickListener submitClickListener) {
            this.submitClickListener = submitClickListener;
        }

        public void setUnsubmitClickListener(View.OnClickListener unsubmitClickListener) {
            this.unsubmitClickListener = unsubmitClickListener;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder = null;
            // Views and listeners are set up once per new row. Recycled rows reuse the holder
            // stored in the view's tag.
            if (v == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.item_period_stat, listView, false);
                holder.departText = (TextView) v.findViewById(R.id.tv_depart);
                holder.submitText = (TextView) v.findViewById(R.id.tv_submit);
                holder.unsubmitText = (TextView) v.findViewById(R.id.tv_unsubmit);
                holder.submitIcon = (ImageView) v.findViewById(R.id.iv_submit);
                holder.unsubmitIcon = (ImageView) v.findViewById(R.id.iv_unsubmit);
                holder.submitRow = v.findViewById(R.id.rl_submit);
                holder.unsubmitRow = v.findViewById(R.id.rl_unsubmit);
                holder.submitRow.setOnClickListener(submitClickListener);
                holder.unsubmitRow.setOnClickListener(unsubmitClickListener);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            WrkGroupStat wgs = (WrkGroupStat) getItem(position);
            // The entry is stored on both halves at every bind, because a recycled row still
            // carries the entry of its previous position; the click listeners read it from there.
            holder.submitRow.setTag(wgs);
            holder.unsubmitRow.setTag(wgs);

            if (wgs.group != null) {
                // A group with serverId above 1 shows its own name, while serverId 1 shows the "no
                // department" label instead.
                if (wgs.group.serverId > 1) {
                    holder.departText.setText(wgs.group.name);
                } else if (wgs.group.serverId == 1) {
                    holder.departText.setText(noDepartLabel);
                }
            } else {
                // Entries without a group stand for a set of contacts and are titled by
                // buildContactNames; an entry with neither is only logged.
                if (wgs.contactList != null) {
                    holder.departText.setText(buildContactNames(wgs.contactList));
                } else {
                    AppLogger.log(pageName, "wgs.group == null && wgs.contactList == null");
                }
            }

            // Each label reads as the prefix, a space, the count and the lazily cached person
            // unit.
            holder.submitText.setText(submitCountLabel + " " + wgs.submitCount + (personLabel != null ? personLabel : (personLabel = getString(R.string.person))));
            holder.unsubmitText
                    .setText(unsubmitCountLabel + " " + wgs.unsubmitCount + (personLabel != null ? personLabel : (personLabel = getString(R.string.person))));

            // A count of zero or less disables that half, so it cannot be tapped, and dims it to
            // 0.4. Both branches set enabled state and opacity explicitly because a recycled row
            // may hold the other state.
            if (wgs.submitCount <= 0) {
                holder.submitRow.setEnabled(false);
                // View.setAlpha exists from Honeycomb on and dims only the icon; older platforms
                // fall back to the fill-after animation on the whole half.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.submitIcon.setAlpha(0.4f);
                } else {
                    holder.submitRow.startAnimation(fadeOutAnimation);
                }
            } else {
                holder.submitRow.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.submitIcon.setAlpha(1f);
                } else {
                    holder.submitRow.startAnimation(fadeInAnimation);
                }
            }

            if (wgs.unsubmitCount <= 0) {
                holder.unsubmitRow.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.unsubmitIcon.setAlpha(0.4f);
                } else {
                    holder.unsubmitRow.startAnimation(fadeOutAnimation);
                }
            } else {
                holder.unsubmitRow.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    holder.unsubmitIcon.setAlpha(1f);
                } else {
                    holder.unsubmitRow.startAnimation(fadeInAnimation);
                }
            }

            return v;
        }
    }

    /**
     * Assigned when the activity instance is constructed. Reads the WrkGroupStat put on the tapped
     * half by getView and opens the detail statistics for its submitted people.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            // Views without a WrkGroupStat tag are ignored, so a tap before binding does nothing.
            if (!(tag instanceof WrkGroupStat)) {
                return;
            }
            WrkGroupStat wgs = (WrkGroupStat) tag;
            List<Long> selectedIds = null;
            Long groupId = null;
            String groupName = null;
            String contactNames = null;
            // A department is opened by its server id and name. A contact set is opened by the
            // server ids of its non-null contacts plus the same display names the row shows; the
            // values that do not apply stay null.
            boolean isDepartment = wgs.group != null;
            if (!isDepartment) {
                selectedIds = new ArrayList<Long>();
                if (wgs.contactList != null) {
                    for (Contact contact : wgs.contactList) {
                        if (contact == null) {
                            continue;
                        }
                        selectedIds.add(contact.serverId);
                    }
                }
            }
            if (isDepartment) {
                groupId = wgs.group.serverId;
                groupName = wgs.group.name;
            }
            if (!isDepartment) {
                contactNames = buildContactNames(wgs.contactList);
            }
            // The final argument picks which side is opened: 0 here for submitted, 1 in
            // unsubmitClickListener.
            IntentLauncher.WorkReportNavigator.openDepartStat(WrkReportPeriodStatActivity.this, groupId, groupName, selectedIds, contactNames,
                    isDepartment, startTime, getReportType(), 0);
        }
    };

    /**
     * Same as submitClickListener, but opens the unsubmitted side.
     */
    private View.OnClickListener unsubmitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            if (!(tag instanceof WrkGroupStat)) {
                return;
            }
            WrkGroupStat wgs = (WrkGroupStat) tag;
            List<Long> selectedIds = null;
            Long groupId = null;
            String groupName = null;
            String contactNames = null;
            boolean isDepartment = wgs.group != null;
            if (!isDepartment) {
                selectedIds = new ArrayList<Long>();
                if (wgs.contactList != null) {
                    for (Contact contact : wgs.contactList) {
                        if (contact == null) {
                            continue;
                        }
                        selectedIds.add(contact.serverId);
                    }
                }
            }
            if (isDepartment) {
                groupId = wgs.group.serverId;
                groupName = wgs.group.name;
            }
            if (!isDepartment) {
                contactNames = buildContactNames(wgs.contactList);
            }
            IntentLauncher.WorkReportNavigator.openDepartStat(WrkReportPeriodStatActivity.this, groupId, groupName, selectedIds, contactNames,
                    isDepartment, startTime, getReportType(), 1);
        }
    };

    /**
     * Orders entries with nulls first; any two non-null entries of the same kind, both departments
     * or both contact sets, compare equal.
     */
    private class ReportOrderComparator implements Comparator {

        @Override
        public int compare(Object first, Object second) {
            return compareReports((WrkGroupStat) first, (WrkGroupStat) second);
        }

        public int compareReports(WrkGroupStat first, WrkGroupStat second) {
            int toRtn = -1;

            boolean firstIsNull = first == null;
            boolean secondIsNull = second == null;

            if (firstIsNull && !secondIsNull) {
                return -1;
            } else if (!firstIsNull && secondIsNull) {
                return 1;
            } else if (firstIsNull && secondIsNull) {
                return 0;
            }

            // Department before contact set gives -1, i.e. department first. The exception is a
            // department with no submissions facing a contact set with some, e.g. 0 against 3,
            // which gives 1 and puts the contact set first.
            if (first.group != null && second.group == null) {
                // 部门排在联系人前面，除非部门无人提交而联系人有人提交
                if (first.submitCount <= 0 && second.submitCount > 0) {
                    return 1;
                }
            } else if (first.group == null && second.group != null) {
                // 联系人排在部门后面，除非联系人有人提交而部门无人提交
                if (first.submitCount <= 0 || second.submitCount > 0) {
                    return 1;
                }
            } else {
                return 0;
            }

            return toRtn;
        }
    }

    /**
     * Joins up to three displayable contact names with the comma resource, skipping contacts
     * excluded by AvatarLoader. It returns an empty string for a null list.
     */
    private String buildContactNames(final List<Contact> contactList) {

        if (contactList == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int displayed = 0;
        int shouldRemove = 0;
        int i = 0;
        // The loop stops after the third shown name, so i below the size means some contacts were
        // never looked at.
        for (; i < contactList.size() && displayed < 3; i++) {

            Contact contact = contactList.get(i);
            if (AvatarLoader.isExcluded(contact)) {
                shouldRemove++;
                continue;
            }
            ++displayed;

            if (displayed > 1) {
                builder.append(commaLabel != null ? commaLabel : (commaLabel = getString(R.string.comma)));
            }
            builder.append(contact.name);
        }

        if (i < contactList.size()) {
            // The suffix counts the whole list minus the excluded contacts seen so far, e.g. five
            // contacts with none excluded show three names then "...(5" plus the person unit and
            // ")". Exactly three shown contacts get no suffix.
            builder.append("...(" + (contactList.size() - shouldRemove) + (personLabel != null ? personLabel : (personLabel = getString(R.string.person))) + ")");
        }

        return builder.toString();
    }

    @Override
    protected void onLeftClick() {
        this.finish();
    }

    /** 周报、月报统计的标题栏没有右边的按钮 */
    @Override
    protected void onRightClick() {
    }
}
