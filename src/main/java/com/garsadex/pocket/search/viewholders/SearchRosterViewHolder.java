/*
 * Draws one contact row in search results and opens that person's detail page on tap.
 * bindWithWorker fills the row: highlightName colors the name, department and post fill the lower
 * lines, and the contact's work status picks faded or normal styling. highlightName tries the
 * keyword against the name, then against each '-'-separated acronym, and last against spell
 * segments from buildSpellSegments matched with keyword pieces from splitByChars. Each match is
 * turned into name character positions. If highlighting throws anything, the plain name is shown
 * instead.
 */
package com.garsadex.pocket.search.viewholders;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.search.vo.SearchRosterLineVo;
import com.garsadex.pocket.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields are the row's views, looked up once in initViews. bindWithWorker rewrites them for
 * each contact, so each styling branch sets every value the other branch sets.
 */
public class SearchRosterViewHolder extends BaseSearchViewHolder<SearchRosterLineVo> {
    public ImageView avatarView;
    /**
     * This view is checked for null before use, so a layout without it still binds.
     */
    public TextView unactivatedText;
    public TextView nameText;
    public TextView groupText;
    public TextView positionText;
    public SearchRosterViewHolder(View convertView) {
        super(convertView);
    }

    @Override
    protected void initViews(View convertView) {
        avatarView = (ImageView) convertView.findViewById(R.id.img_contact_head);
        ViewGroup.LayoutParams param = avatarView.getLayoutParams();
        // Only a RelativeLayout parent gets the 8 dp left margin; other layout params are left as
        // they are.
        if (param instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams)param).leftMargin = (int) DensityUtils.dpToPx(convertView.getResources(), 8);
        }
        this.unactivatedText = (TextView) convertView.findViewById(R.id.txt_unactivite);
        this.nameText = (TextView) convertView.findViewById(R.id.txt_contact_name);
        this.groupText = (TextView) convertView.findViewById(R.id.txt_contact_group);
        this.positionText = (TextView) convertView.findViewById(R.id.position);
    }

    /**
     * Adds nothing to the base binding; the contact itself is drawn only in bindWithWorker.
     */
    @Override
    public void bind(SearchRosterLineVo posterDataObj, String keyword) {
        super.bind(posterDataObj, keyword);
    }

    @Override
    public void bindWithWorker(SearchRosterLineVo posterDataObj, String keyword, ImageLoader imgWorker) {
        super.bindWithWorker(posterDataObj, keyword, imgWorker);
        Context context = itemView.getContext();
        // With a null contact nothing is set, so the views keep whatever they showed before.
        if (posterDataObj.contact != null) {
            Contact contact = posterDataObj.contact;
            try {
                this.nameText.setText(highlightName(contact, keyword));
            } catch (Exception | java.lang.Error e){
                e.printStackTrace();
                this.nameText.setText(contact.getName());
            }

            //头像图片
            imgWorker.loadImage(PictureInfo.newContactSmall(contact.getThumbLabel()), contact.name, this.avatarView);
            // A null or empty department or post is shown as an empty string.
            this.groupText.setText(TextUtils.isEmpty(contact.getDepartment()) ? "" : contact.getDepartment());
            this.positionText.setText(TextUtils.isEmpty(contact.getPost()) ? "" : contact.getPost());

            if (this.unactivatedText != null) {
                if (contact.workStatus == WorkStatus.INIT) {
                    this.unactivatedText.setVisibility(View.VISIBLE);
                } else {
                    this.unactivatedText.setVisibility(View.GONE);
                }
            }

            // INIT contacts are drawn faded, with a half-alpha avatar and the alpha color set;
            // others get full alpha and normal colors. Alpha is touched only on API levels above
            // HONEYCOMB.
            if (contact.getWorkStatus() == WorkStatus.INIT) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    this.avatarView.setAlpha(0.5f);
                }

                this.nameText.setTextColor(context.getResources().getColor(R.color.alpha_text_color_black_info));
                this.positionText.setTextColor(context.getResources().getColor(R.color.alpha_text_color_gray_info));
                this.groupText.setTextColor(context.getResources().getColor(R.color.alpha_text_color_gray_info));
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    this.avatarView.setAlpha(1f);
                }

                this.nameText.setTextColor(context.getResources().getColor(R.color.text_color_black_info));
                this.positionText.setTextColor(context.getResources().getColor(R.color.text_color_gray_info));
                this.groupText.setTextColor(context.getResources().getColor(R.color.text_color_gray_info));
            }

            // The admin suffix is appended after the name text is set, so it follows the
            // highlighted name.
            if (posterDataObj.contact.pidType == PidType.ADMIN) {
                nameText.append(context.getResources().getString(R.string.privilege_manager_append));
            }


        }
    }

    /**
     * Opens the person detail by serverId. A row without a contact only logs the row and the
     * keyword.
     */
    @Override
    public void onItemClick(SearchRosterLineVo posterDataObj, String keyword) {
        if (posterDataObj.contact != null) {
            IntentLauncher.startPersonDetail(itemView.getContext(), posterDataObj.contact.serverId);
        } else {
            AppLogger.log("BaseSearchViewHolder", "searchRoster contact is null:" + posterDataObj + " keyWord:" + keyword);
        }
    }

    /**
     * 设置名字的高亮
     */
    public SpannableStringBuilder highlightName(Contact contact, String filter) throws StringIndexOutOfBoundsException{
        // Tries three tiers and uses the first that applies: a literal substring of the name, then
        // a substring of any '-'-separated acronym, then letter-by-letter matching over spell
        // segments. Tiers 2 and 3 reuse an acronym or segment index as a name character index.
        SpannableStringBuilder span = new SpannableStringBuilder(contact.getName());
        //1. 姓名
        if (contact.getName().contains(filter)) {
            // Only the first occurrence in the name is colored.
            int start = contact.getName().indexOf(filter);
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#FF7F00")), start, start  + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            //2. 姓名首字母
            if (contact.getNameAcronym().contains(filter)) {
                // Each acronym alternative is matched on its own and its match index is used as a
                // name position. With acronym "zsf" and filter "sf", start is 1, so name
                // characters 1 and 2 are colored.
                String[] acronyms = contact.getNameAcronym().split("-");
                for (String acronym : acronyms) {
                    if (acronym.contains(filter)) {
                        int start = acronym.indexOf(filter);
                        // A match that starts past the name's length is skipped, and one that runs
                        // past the end is cut off at the end.
                        if (start < span.length()) {
                            span.setSpan(new ForegroundColorSpan(Color.parseColor("#FF7F00")), start, start + filter.length() > span.length() ? span.length() : start + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            } else {
                //3. 姓名简拼
                List<List<String>> spellPairs = buildSpellSegments(contact);

                String[] acronyms = contact.getNameAcronym().split("-");

                // setColor stops at the first acronym alternative that colored anything. The check
                // runs after that alternative's pieces are computed, so the break happens at the
                // start of the next alternative.
                boolean setColor = false;
                for (int i=0; i<spellPairs.size(); i++) {
                    if (i >= acronyms.length)
                        continue;

                    String acronym = acronyms[i];
                    List<String> highScores = SearchRosterViewHolder.splitByChars(acronym, filter);
                    List<String> scores = spellPairs.get(i);
                    if (setColor)
                        break;

                    // null means the filter's first char is not in this acronym, so nothing is
                    // colored for it.
                    if (highScores != null) {
                        // Pieces are matched in order against segments, each search starting at
                        // the segment the previous piece hit. Trace: acronym "zsf", spell
                        // "zhangsanfeng" and filter "zhangs" give segments "z,zhang", "s,san",
                        // "f,feng" and pieces "zhang", "s". "zhang" hits segment 0, and "s" misses
                        // segment 0 and hits segment 1, so name characters 0 and 1 are colored.
                        int start = 0;
                        for (int j=0; j<highScores.size(); j++) {
                            for (int k=start; k<scores.size(); k++) {
                                // contains checks the whole "letter,part" string, so the letter
                                // before the comma can also match a one-letter piece.
                                if (scores.get(k).contains(highScores.get(j))) {
                                    if (k < span.length()) {
                                        span.setSpan(new ForegroundColorSpan(Color.parseColor("#FF7F00")), k, k+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        setColor = true;
                                        // start is set to k rather than k+1, so a later piece may
                                        // land on the same character.
                                        start = k;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return span;
    }

    /**
     * 按简拼中的字母切分关键字
     */
    public static List<String> splitByChars(String acronym, String filter) {
        // Cuts the filter where each later acronym letter appears, searching from that letter's
        // index or past the previous cut, whichever is later. Acronym "zsf" with filter "zhangs": 's' is found at 5, giving "zhang"; 'f' is
        // absent; the rest gives "s", so the result is ["zhang", "s"]. Returns null when the
        // filter's first char is not in the acronym. An empty filter throws at charAt(0).
        char[] patternChars = acronym.toCharArray();

        List<String> highScores;

        // Only the filter's first char is looked up in the acronym; the acronym letters after that
        // match drive the cuts.
        int start = acronym.indexOf(filter.charAt(0));
        if (start == -1) {
            highScores = null;
        } else {
            highScores = new ArrayList<String>();
            // When that match is the acronym's last letter there is nothing left to cut on, so the
            // whole filter becomes one piece.
            if (start == patternChars.length-1) {
                highScores.add(filter.substring(0, filter.length()));
            } else {
                // realStart marks where the current piece begins. It starts at 0 even when the
                // first match lies later in the acronym.
                int realStart = 0;
                for (int i=start+1; i<patternChars.length; i++) {
                    // The search starts at index i or one past the last cut, whichever is larger,
                    // so each piece is at least one char long.
                    int end = filter.indexOf(patternChars[i], Math.max(i, realStart + 1));
                    if (end != -1) {
                        highScores.add(filter.substring(realStart, end));
                        realStart = end;
                    }
                    // The last acronym letter always closes the list with the filter's remainder,
                    // whether or not that letter was found.
                    if (i == patternChars.length-1) {
                        highScores.add(filter.substring(realStart, filter.length()));
                    }
                }
            }
        }
        return highScores;
    }

    /**
     * 按简拼把全拼切分成每个字母对应的拼音段
     */
    public List<List<String>> buildSpellSegments(Contact contact) throws StringIndexOutOfBoundsException {
        // For each '-'-separated spell that has an acronym at the same index, this builds
        // "letter,part" strings that give each acronym letter its slice of the spell. Spells
        // beyond the acronym count are skipped.
        List<List<String>> spellPairs = new ArrayList<List<String>>();
        String[] acronyms = contact.getNameAcronym().split("-");

        // An empty or null spell yields an empty list, which leaves tier 3 of highlightName with
        // nothing to color.
        if (!TextUtils.isEmpty(contact.getSpell())) {
            String[] spells = contact.getSpell().split("-");

            for (int i=0; i<spells.length; i++) {
                String spell = spells[i];
                if (i >= acronyms.length)
                    continue;

                List<String> ranges = new ArrayList<String>();
                char[] acronymPatterns = acronyms[i].toCharArray();
                int start = 0;
                //从第二个字母开始遍历，每遍历到一个字母就把它前面一个字母和拼音之间的连接字母生成出来。
                for (int j=1; j<acronymPatterns.length; j++) {
                    char acronymChar = acronymPatterns[j];
                    // This finds the letter's first position at or after start, retrying indexOf
                    // just past each earlier hit.
                    int end = spell.indexOf(acronymChar);
                    while (end != -1 && end < start) {
                        acronymChar = acronymPatterns[j];
                        end++;
                        end = spell.indexOf(acronymChar, end);
                    }
                    // A bare "previous letter," entry is added first. It is filled in only if the
                    // current letter is found; otherwise it stays bare and start does not move.
                    ranges.add(acronymPatterns[j-1] + ",");
                    if (end != -1) {
                        acronymChar = acronymPatterns[j-1];
                        String high = spell.substring(start, end);
                        start = end;
                        String hint = acronymChar + "," + high;
                        ranges.set(ranges.indexOf(acronymChar + ","), hint);

                        // Only the last letter gets the spell's tail, and only when it was found.
                        // A one-letter acronym never enters the loop and gives an empty list.
                        if (j == acronymPatterns.length-1) {
                            acronymChar = acronymPatterns[j];
                            ranges.add(acronymChar + "," + spell.substring(end, spell.length()));

                        }
                    }
                }
                spellPairs.add(ranges);
            }
        }

        return spellPairs;
    }

}
