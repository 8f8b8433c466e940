/*
 * Backs a searchable contact list: a Filter turns typed text into a roster search, and each page
 * of results is appended to an in-memory list that getView draws as rows with avatar, department,
 * post, favorite button and a selection checkbox. performFiltering records the keyword, clears the
 * list on the UI thread and, under a lock, starts RosterSearchTask. The task calls SearchEngine
 * and hands each page to SearchResultCallback, which drops pages whose keyword no longer equals
 * lastKeyword. loadMore reruns the same filter with a one-shot skipFilter flag, so the next page
 * is appended rather than replacing the list.
 */
package com.garsadex.pocket.roster.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseActivityTask;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.util.NameStyleUtil;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.ChooserCheckHelper;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.pojo.CollectionRecently;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.search.engine.SearchEngine;
import com.garsadex.pocket.search.vo.SearchRosterLineVo;
import com.garsadex.pocket.search.vo.SearchRosterResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 联系人数据适配器
 */
public class PersonSearchAdapter extends BaseAdapter implements Filterable {
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Rows shown by the list: cleared on the UI thread when the keyword changes, then appended to,
     * without duplicates, as each result page arrives.
     */
    private List<Contact> contacts;
    /**
     * Contact whose checkbox shows as checked in choose mode when no chooserParams are set;
     * updateCheckBox compares against it with equals.
     */
    public Contact selectedContact;
    private OnDataCallBackListener callback;
    /**
     * When true, getView disables the checkbox of the row whose serverId equals the current user
     * id.
     */
    private boolean excludeSelf = false;

    public void setExcludeSelf(boolean excludeSelf) {
        this.excludeSelf = excludeSelf;
    }

    /**
     * 图片加载器
     */
    private ImageLoader imageLoader;

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * 当前搜索的关键字
     */
    private String keyword;

    /**
     * 上一次搜索中的关键字
     */
    private String lastKeyword;

    /**
     * Guards the keyword-change check, the lastKeyword update and the search dispatch in
     * performFiltering, which runs off the UI thread.
     */
    private final Object lock = new Object();
    private ContactFilter filter;

    /**
     * Passed to the engine as nextId only when a fresh SearchResult is created; getFilter resets
     * it to 0 and loadMore sets it to the current row count.
     */
    private int resultOffset = 0;
    /**
     * Total contacts received for the current search, counted before duplicates or inactive rows
     * are dropped; loadMore reads it to tell whether the last page was full.
     */
    private int resultCount = 0;
    /**
     * 为 true 时，从搜索结果中去掉未激活的联系人
     */
    private boolean autoLoadMore = false;
    private ChooserParamHolder chooserParams;
    /**
     * Favorites that isFavorite matches against rows by serverId.
     */
    private List<CollectionRecently> favoriteList = new ArrayList<CollectionRecently>();
    /**
     * One-shot flag set by loadMore and cleared by the next performFiltering, which then skips
     * both the unchanged-keyword check and the list clear, so the next page is appended.
     */
    private boolean skipFilter = false;

    /**
     * Tells the host screen about results: onDataCallback after a page is added, on empty data or
     * on a failed search; onKeywordChanged when a search starts with a keyword different from
     * lastKeyword.
     */
    public interface OnDataCallBackListener {
        public void onDataCallback();

        public void onKeywordChanged();
    }

    public PersonSearchAdapter(Activity activity, ChooserParamHolder chooserParams, OnDataCallBackListener callback) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.callback = callback;
        this.chooserParams = chooserParams;
        // The filter and its RosterSearchTask are created once per adapter, so the paging state
        // kept in the task lasts between filter calls.
        filter = new ContactFilter();
        contacts = new ArrayList<Contact>();
    }

    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    /**
     * With no chooserParams, shows the single-selection checkbox in each row.
     */
    private boolean chooseMode = false;

    public void setChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change whenever rows are removed or the list is cleared.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A position beyond the list yields a hidden row, inflating one if needed, instead of an
        // exception.
        if (contacts != null && contacts.size() > position) {
            ViewHolder holder = null;

            // Views are recycled, so every property below is set on each call; leaving one out
            // would carry the previous contact's state into this row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.swipe_contact_mainview, null);
                holder.avatar = (ImageView) convertView.findViewById(R.id.img_contact_head);

                // The 8dp left margin, converted with the display density, is applied once at
                // inflation and only when the avatar sits in a RelativeLayout.
                ViewGroup.LayoutParams layoutparams = holder.avatar.getLayoutParams();
                if (layoutparams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) layoutparams).leftMargin = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 8.0F, activity.getResources().getDisplayMetrics());
                }

                holder.nameView = (TextView) convertView.findViewById(R.id.txt_contact_name);
                holder.groupView = (TextView) convertView.findViewById(R.id.txt_contact_group);
                holder.positionView = (TextView) convertView.findViewById(R.id.position);
                holder.unactiveView = (TextView) convertView.findViewById(R.id.txt_unactivite);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_choose);
                holder.favoriteButton = (Button) convertView.findViewById(R.id.favorite_btn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Contact ct = contacts.get(position);
            if (ct != null) {
                // Any exception from highlightName, such as an out-of-range index from the acronym
                // or spell tracing, falls back to the plain name.
                try {
                    holder.nameView.setText(highlightName(ct));
                } catch (Exception e) {
                    holder.nameView.setText(ct.getName());
                }

                holder.groupView.setText(!TextUtils.isEmpty(ct.getDepartment()) ? ct.getDepartment() : "");
                holder.positionView.setText(!TextUtils.isEmpty(ct.getPost()) ? ct.getPost() : "");
                if (holder.unactiveView != null) { // 添加显示未激活显示
                    if (ct.workStatus == WorkStatus.INIT) {
                        holder.unactiveView.setVisibility(View.VISIBLE);
                    } else {
                        holder.unactiveView.setVisibility(View.GONE);
                    }
                }
                // Inactive (INIT) contacts get a half-transparent avatar and dimmed text colors;
                // the else branch restores full values because the view may come from an inactive
                // row.
                if (ct.getWorkStatus() == WorkStatus.INIT) {
                    // View.setAlpha exists from API level 11, and this check calls it only above
                    // HONEYCOMB.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        holder.avatar.setAlpha((float) 0.5);
                    }
                    holder.nameView.setTextColor(activity.getResources().getColor(
                            R.color.alpha_text_color_black_info));
                    holder.positionView.setTextColor(activity.getResources().getColor(
                            R.color.alpha_text_color_gray_info));
                    holder.groupView.setTextColor(activity.getResources().getColor(
                            R.color.alpha_text_color_gray_info));
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        holder.avatar.setAlpha((float) 1);
                    }
                    holder.nameView.setTextColor(activity.getResources().getColor(R.color.text_color_black_info));
                    holder.positionView.setTextColor(activity.getResources().getColor(R.color.text_color_gray_info));
                    holder.groupView.setTextColor(activity.getResources().getColor(R.color.text_color_gray_info));
                }
                // Applied after the text colors, so the admin style is the last one set on the
                // name.
                if (ct.pidType == PidType.ADMIN) {
                    NameStyleUtil.applyAdminStyle(activity, holder.nameView);
                }
                // Runs before the excludeSelf check, because updateCheckBox re-enables the box
                // first and would otherwise undo the disabling of the current user's row.
                updateCheckBox(holder, ct);
                holder.avatar.setTag(position);
                PictureInfo pi = PictureInfo.newContactSmall(ct.thumbLabel);
                imageLoader.loadImage(pi, ct.name, holder.avatar);
                // Favorited rows get a disabled button; only an enabled button has the contact
                // stored as its tag.
                if (isFavorite(ct)) {
                    holder.favoriteButton.setText(R.string.favorited);
                    holder.favoriteButton.setEnabled(false);
                } else {
                    holder.favoriteButton.setText(R.string.favorite);
                    holder.favoriteButton.setEnabled(true);
                    holder.favoriteButton.setTag(ct);
                }
                if (excludeSelf) {    // 是否排除自己
                    long currentUid = MoaApplication.getInstance().getCurrentUserId();
                    if (ct.serverId == currentUid) { // 禁用自己
                        holder.checkBox.setEnabled(false);
                    }
                }
            }
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.swipe_contact_mainview, null);
            }
            convertView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Returns the name with matched characters colored #007fff and tries three rules in order: a
     * literal match, then a match inside the dash-separated acronym, then a match traced through
     * spell segments. With name "Anna Lee" and keyword "Lee", the first rule colors indices 5 to
     * 8. Acronym and spell positions are used directly as character indices in the name, so they
     * only point at the right characters when the acronym segments and spell entries line up with
     * the name character by character.
     */
    public SpannableStringBuilder highlightName(Contact contact) throws StringIndexOutOfBoundsException {
        SpannableStringBuilder style = new SpannableStringBuilder(contact.getName());

        if (contact.getName().contains(keyword)) {
            int start = contact.getName().indexOf(keyword);
            int end = start + keyword.length();
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#007fff")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Each acronym segment containing the keyword adds one span that starts at the match
            // index within that segment and is clipped to the name's length; a start at or past
            // the name's end is skipped.
            if (contact.getNameAcronym().contains(keyword)) {
                String[] segs = contact.getNameAcronym().split("-");
                for (String seg : segs) {
                    if (seg.contains(keyword)) {
                        int start = seg.indexOf(keyword);
                        int end = start + keyword.length();
                        if (start < style.length()) {
                            style.setSpan(new ForegroundColorSpan(Color.parseColor("#007fff")), start, end > style.length() ? style.length() : end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            } else {
                // Fallback for keywords spelled out in letters. The keyword pieces that
                // splitAcronymMatches gives for each acronym segment are matched in order against
                // that segment's spell entries, and each matching entry index colors one name
                // character. Example: acronym "zs", spell "zhangsan" and keyword "zhangs" give
                // entries ["z,zhang", "s,san"] and pieces ["zhang", "s"], so characters 0 and 1
                // are colored.
                List<List<String>> spellSegments = getSpellSegments(contact);
                String[] segs = contact.getNameAcronym().split("-");
                boolean found = false;
                for (int i = 0; i < spellSegments.size(); i++) {
                    if (i < segs.length) {
                        List<String> kwSegs = splitAcronymMatches(segs[i], keyword);

                        List<String> spellSeg = spellSegments.get(i);
                        // Once any segment has produced a span, later segments are not searched.
                        if (found) {
                            break;
                        }

                        // Each piece is searched from the index where the previous piece matched,
                        // which keeps the pieces in order; k must also lie within the name's
                        // length.
                        int lastFoundIndex = 0;
                        if (kwSegs != null) {
                            for (int j = 0; j < kwSegs.size(); j++) {
                                boolean lastFound = false;
                                int k = lastFoundIndex;
                                for (; k < spellSeg.size(); k++) {
                                    if (spellSeg.get(k).contains(kwSegs.get(j)) && k < style.length()) {
                                        lastFoundIndex = k;
                                        lastFound = true;
                                        break;
                                    }
                                }
                                if (lastFound) {
                                    found = true;
                                    style.setSpan(new ForegroundColorSpan(Color.parseColor("#007fff")), lastFoundIndex, lastFoundIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                }
            }
        }
        return style;
    }

    /**
     * Cuts the keyword into pieces that each begin at a letter of the acronym, or returns null
     * when the keyword's first letter is not in the acronym. Trace with acronym "zs" and keyword
     * "zhangs": the start is index 0, then 's' is looked up in the keyword from index 1 and found
     * at 5, giving "zhang", and the last acronym letter adds the rest, "s". When the keyword's
     * first letter is the acronym's last letter, the whole keyword is one piece.
     */
    public static List<String> splitAcronymMatches(String nameAcronym, String keyword) {
        char[] acronymChars = nameAcronym.toCharArray();
        int strStartIndex = nameAcronym.indexOf(keyword.charAt(0));
        if (strStartIndex == -1) {
            return null;
        }

        List<String> splitedKws = new ArrayList<String>();
        if (strStartIndex != acronymChars.length - 1) {
            int strEndIndex = 0;
            for (int i = strStartIndex + 1; i < acronymChars.length; i++) {
                // The search in the keyword starts at the acronym index i, not at the end of the
                // previous piece.
                int findResult = keyword.indexOf(acronymChars[i], i);
                if (findResult != -1) {
                    String segment = keyword.substring(strEndIndex, findResult);
                    splitedKws.add(segment);
                    strEndIndex = findResult;
                }
                // Reaching the last acronym letter always adds the remainder of the keyword and
                // ends the loop.
                if (i == acronymChars.length - 1) {
                    String lastSegment = keyword.substring(strEndIndex, keyword.length());
                    splitedKws.add(lastSegment);
                    break;
                }
            }
        } else {
            String segment = keyword.substring(0, keyword.length());
            splitedKws.add(segment);
        }
        return splitedKws;
    }

    /**
     * Pairs each acronym letter with the stretch of its spell segment that the letter begins, as
     * entries of the form "letter,spelling". Both strings are split on '-' and matched by
     * position, and spell segments with no acronym segment are ignored. Example: acronym "zs" and
     * spell "zhangsan" give [["z,zhang", "s,san"]]. An empty spell gives an empty list, and a
     * one-letter acronym segment gives an empty entry list for that segment.
     */
    public List<List<String>> getSpellSegments(Contact contact) throws StringIndexOutOfBoundsException {
        List<List<String>> spellSegs = new ArrayList<List<String>>();
        String[] segs = contact.getNameAcronym().split("-");
        if (!TextUtils.isEmpty(contact.getSpell())) {
            String[] spellsArr = contact.getSpell().split("-");
            for (int i = 0; i < spellsArr.length; i++) {
                String spell = spellsArr[i];
                if (i < segs.length) {
                    List<String> spellSeg = new ArrayList<String>();
                    char[] acronyms = segs[i].toCharArray();
                    int lastIndexOf = 0;
                    // Each step looks for the next acronym letter in the spell; the text between
                    // the previous cut and that hit belongs to the previous letter.
                    for (int j = 1; j < acronyms.length; j++) {
                        int index = spell.indexOf(acronyms[j]);
                        // 跳过位于上一段起点之前的匹配
                        while (index != -1 && index < lastIndexOf) {
                            ++index;
                            index = spell.indexOf(acronyms[j], index);
                        }
                        // A bare "letter," placeholder is added first; it stays when the next
                        // letter is missing from the spell, and in that case the cut point does
                        // not move.
                        spellSeg.add(acronyms[j - 1] + ",");
                        if (index != -1) {
                            String segment = acronyms[j - 1] + "," + spell.substring(lastIndexOf, index);
                            // Replaces the first entry equal to the placeholder, which is the one
                            // just added unless an earlier identical placeholder was left
                            // unfilled.
                            spellSeg.set(spellSeg.indexOf(acronyms[j - 1] + ","), segment);
                            // Only the final letter takes the rest of the spell, so a miss on the
                            // final letter leaves the spell's tail unassigned.
                            if (j == acronyms.length - 1) {
                                segment = acronyms[j] + "," + spell.substring(index, spell.length());
                                spellSeg.add(segment);
                            }
                            lastIndexOf = index;
                        }
                    }
                    spellSegs.add(spellSeg);
                }
            }
        }
        return spellSegs;
    }

    public void setSelectedContact(Contact contact) {
        selectedContact = contact;
    }

    /**
     * Works in two modes. Without chooserParams, the box shows only in chooseMode: it is checked
     * for selectedContact, and it is forced checked and disabled for contacts already in the
     * app-wide selection. With chooserParams, ChooserCheckHelper binds it. In both modes inactive
     * contacts get an invisible box, and the box is first re-enabled because recycled rows may
     * carry a disabled state.
     */
    public void updateCheckBox(ViewHolder holder, Contact ct) {
        if (chooserParams == null) {
            holder.checkBox.setEnabled(true);
            holder.checkBox.setVisibility(View.GONE);
            if (chooseMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (ct != null) {
                    holder.checkBox.setChecked(ct.equals(this.selectedContact));
                    if (ct.workStatus == WorkStatus.INIT) {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                    }
                }
                if (MoaApplication.getInstance().getContactSelection().getSelectedContacts().contains(ct)) {
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setEnabled(false);
                }
            }
        } else {
            holder.checkBox.setEnabled(true);
            holder.checkBox.setVisibility(View.VISIBLE);
            if (ct.workStatus == WorkStatus.INIT) {
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.checkBox.setChecked(false);
                holder.checkBox.setEnabled(false);

            } else {
                ChooserCheckHelper.bindCheckBox(chooserParams, holder.checkBox, ct);
            }

        }
    }

    /**
     * Asks for the next page only when more than nine rows are shown and resultCount is a multiple
     * of PAGE_SIZE, which holds when each page so far came back full; a full page followed by a
     * short one leaves a remainder and stops paging. It reruns lastKeyword with skipFilter set, so
     * performFiltering keeps both the list and the stored SearchResult, and resultOffset only
     * takes effect if no SearchResult is stored.
     */
    public void loadMore() {
        if (contacts.size() > 9 && resultCount % SpecialIds.PAGE_SIZE == 0) {
            resultOffset = contacts.size();
            skipFilter = true;
            filter.filter(lastKeyword);
        }
    }

    /**
     * Resets the paging counters each time the filter is fetched, so a search started through a
     * freshly fetched filter counts from zero; loadMore uses the field directly and keeps them.
     */
    @Override
    public Filter getFilter() {

        resultOffset = 0;
        resultCount = 0;
        return filter;
    }

    private class ContactFilter extends Filter {
        private RosterSearchTask searchTask;
        /**
         * Runs once for each page delivered by RosterSearchTask.
         */
        private SearchResultCallback resultCallback = new SearchResultCallback() {
            @Override
            public void onResultCallback(final String keyword, final List<Contact> contactsResult) {
                // 如果是上一次的搜索结果，则丢弃
                if (!keyword.equals(lastKeyword)) {
                    return;
                }
                if (contactsResult == null) {
                    return;
                }

                // Counted before duplicates are skipped and inactive rows removed, so loadMore's
                // full-page test sees the raw page size.
                resultCount += contactsResult.size();
                for (int i = 0; i < contactsResult.size(); i++) {
                    Contact contact = contactsResult.get(i);
                    // contains relies on Contact.equals, so a contact returned on two pages is
                    // shown once.
                    if (!contacts.contains(contact)) {
                        contacts.add(contact);
                    }
                }
                if (autoLoadMore) {
                    removeInactive();
                }
                notifyDataSetChanged();
                if (callback != null) {
                    callback.onDataCallback();// 如果指定了回调的话，回调通知主界面
                }
            }
        };

        public ContactFilter() {
            // A single task per filter keeps the SearchResult that carries the paging state
            // between calls.
            searchTask = new RosterSearchTask(activity);
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Runs on the Filter's worker thread. The results stay empty and publishResults does
            // nothing, because rows arrive later through resultCallback. When the trimmed text
            // equals the current keyword and the call does not come from loadMore, nothing is
            // searched.
            FilterResults results = new FilterResults();
            String newKeyword = prefix.toString().trim();
            if (!skipFilter) {
                if (keyword != null && keyword.equals(newKeyword)) {
                    return results;
                }
                keyword = newKeyword;
                // The clear has to run on the UI thread because the list backs the visible rows;
                // it is posted, so it happens asynchronously with respect to the search started
                // below.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        contacts.clear();
                        notifyDataSetChanged();
                    }
                });
            } else {
                skipFilter = false;// 重新赋值为false
            }

            synchronized (lock) {
                // 更改关键字时的通知
                if (!keyword.equals(lastKeyword)) {
                    // Fires on the worker thread, before lastKeyword is updated.
                    callback.onKeywordChanged();
                }
                // A change in keyword drops the paging state, so the next search starts a
                // new SearchResult at resultOffset. While the keyword stays the same, the stored
                // result is passed back to the engine.
                if (keyword != null && lastKeyword != null && !keyword.equals(lastKeyword)) {
                    searchTask.searchResult = null;
                }
                // Stored before the search starts, so resultCallback drops pages tagged with an
                // older keyword.
                lastKeyword = keyword;

                // 搜索
                searchTask.search(keyword, resultCallback, resultOffset);
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }

        /**
         * 跳过未激活的联系人
         */
        public void removeInactive() {
            // Rows are dropped through the iterator's remove while iterating; this runs after each
            // page when autoLoadMore is set.
            Iterator<Contact> iterator = contacts.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getWorkStatus() == WorkStatus.INIT) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Wraps SearchEngine for roster searches and keeps the last SearchResult, so the next call
     * with the same keyword continues from it.
     */
    private class RosterSearchTask extends BaseActivityTask {

        /**
         * Shadows the adapter's OnDataCallBackListener field of the same name, which is why the
         * listener below reaches that one through PersonSearchAdapter.this.
         */
        private SearchResultCallback callback;
        /**
         * Paging state: null means the next search is fresh, otherwise it is passed back to the
         * engine; performFiltering sets it to null when the keyword changes.
         */
        SearchCallback.SearchResult searchResult;

        public RosterSearchTask(Activity activity) {
            super(activity);
        }

        public void search(String keyword, SearchResultCallback callback, int currentResultSize) {
            this.callback = callback;
            if (searchResult == null) {// 如果是重新搜索
                searchResult = new SearchCallback.SearchResult();
                // A fresh search starts at the given offset, for example 0 after getFilter.
                searchResult.nextId = currentResultSize;
            }

            // A new listener per search captures the keyword it was started with, so its results
            // can be told apart from those of a newer search.
            RosterSearchListener recordListener = new RosterSearchListener();
            recordListener.keyword = keyword;
            SearchEngine.search(SearchCategory.ROSTER, keyword, SpecialIds.PAGE_SIZE, searchResult, recordListener);
        }

        private class RosterSearchListener implements SearchCallback {
            public String keyword;

            @Override
            public void onResult(SearchCallback.SearchResult result) {
                // On failure an error is shown and the screen is told to stop waiting;
                // searchResult is left as it was, so the next call resends the previous paging
                // state.
                if (result.failed) {
                    ErrorHandler eh = new ErrorHandler();
                    eh.showError(RosterSearchTask.this.activity, result.errorCode);
                    // 如果有异常，则通知界面
                    RosterSearchTask.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PersonSearchAdapter.this.callback.onDataCallback();
                        }
                    });

                    return;
                }
                // Stored before the rows are handed on, so the next loadMore continues from this
                // result.
                searchResult = result;
                SearchRosterResult rosterResult = result.data;
                if (rosterResult != null) {
                    List<SearchRosterLineVo> data = rosterResult.lines;
                    if (data != null) {
                        if (AppLogger.isDebugEnabled()) {
                            Log.i("PersonSearchAdapter", "mode = " + result.mode + "; data size = " + data.size());
                        }
                        StringBuilder sb = new StringBuilder("");
                        final List<Contact> ctList = new ArrayList<Contact>();
                        for (SearchRosterLineVo contactVo : data) {
                            // Lines without a contact are skipped.
                            if (contactVo != null && contactVo.contact != null) {
                                ctList.add(contactVo.contact);
                                sb.append(contactVo.contact).append("; \t\r");
                            }
                        }
                        if (AppLogger.isDebugEnabled()) {
                            Log.i("PersonSearchAdapter", "data = " + sb.toString());
                        }
                        // Delivered through the inherited post, together with the keyword captured
                        // at dispatch, which resultCallback compares against lastKeyword.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResultCallback(keyword, ctList);
                            }
                        });
                    } else {
                        // 如果没有数据，则通知界面
                        PersonSearchAdapter.this.callback.onDataCallback();
                    }
                } else {
                    // 如果没有数据，则通知界面
                    PersonSearchAdapter.this.callback.onDataCallback();
                }
            }
        }
    }

    /**
     * 搜索得到的回调
     */
    public interface SearchResultCallback {
        /**
         * Receives the keyword the search was started with, together with the contacts of one
         * page.
         */
        public void onResultCallback(final String keyword, final List<Contact> contactsResult);
    }

    /**
     * 显示到listView上得数据
     */
    private class ViewHolder {
        /**
         * Holds the row's child views, which are looked up once at inflation and reused through
         * the view tag.
         */
        ImageView avatar;
        TextView nameView;
        TextView groupView;
        TextView positionView;
        TextView unactiveView; // 未激活显示界面
        CheckBox checkBox;
        Button favoriteButton;
    }

    /**
     * Matches by serverId and skips null entries and entries without a contact; a null contact or
     * an empty list gives false.
     */
    private boolean isFavorite(Contact contact) {
        if (contact == null || favoriteList == null || favoriteList.size() == 0) {
            return false;
        }

        for (int i = 0; i < favoriteList.size(); i++) {
            if (favoriteList.get(i) != null && favoriteList.get(i).getContact() != null
                    && contact.getServerId() == favoriteList.get(i).getContact().getServerId()) {
                return true;
            }
        }
        return false;
    }
}
