/*
 * Builds the intent that searches followed customers and assembles the question-and-answer items
 * of the revisit SMS help page. Each help item has exactly one answer, and the item about enabling
 * the feature is always last.
 */
package com.garsadex.pocket.customer;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.acl.activity.LegWrkPermissionActivity;
import com.garsadex.pocket.customer.activity.CustomerSearchWithNearbyActivity;
import com.garsadex.pocket.customer.search.CustomerSearchType;
import com.garsadex.pocket.workflow.entity.QuestionItem;

import java.util.ArrayList;

/**
 * 周边客户页标题右侧"查找客户"打开的页面: 按名称搜索我跟进的客户, 点击进入客户主页.
 */
public class CustomerIntentHelper {

    public static Intent createIntent(Activity activity) {
        Intent intent = new Intent(activity, CustomerSearchWithNearbyActivity.class);
        // The search type is sent as the enum's toString text rather than as the enum itself.
        intent.putExtra("key_search_type", CustomerSearchType.FOLLOW.toString());
        return intent;
    }

    /** 一条短信的字数 */
    private static final int SMS_LENGTH = 70;

    /**
     * 复访短信的帮助问答: withIntro 时先说明什么是复访短信; 有正文时按每70字一条说明条数;
     * 最后说明如何开启(admin 为管理员时可点开外勤设置).
     */
    public static ArrayList<QuestionItem> buildHelpQuestions(Activity activity, boolean withIntro, String smsContent,
                                                            boolean admin) {
        ArrayList<QuestionItem> items = new ArrayList<QuestionItem>();
        if (withIntro) {
            items.add(question(activity.getString(R.string.revisit_help_what),
                    answer(activity.getString(R.string.revisit_help_what_answer))));
        }
        if (smsContent != null && smsContent.length() > 0) {
            int len = smsContent.length();
            // Integer ceiling division: 70 characters give 1 message, 71 give 2 and 141 give 3.
            // The length counts UTF-16 units of the content as given.
            int count = (len + SMS_LENGTH - 1) / SMS_LENGTH;
            // The answer string takes the character count and the message count as its two format
            // arguments, in that order.
            items.add(question(activity.getString(R.string.revisit_help_count),
                    answer(activity.getString(R.string.revisit_help_count_answer, len, count))));
        }
        QuestionItem.AnswerItem enable;
        if (admin) {
            enable = answer(activity.getString(R.string.revisit_help_enable_admin));
            // Only the admin answer is clickable; it opens LegWrkPermissionActivity.
            enable.clickable = true;
            enable.intent = new Intent(activity, LegWrkPermissionActivity.class);
        } else {
            enable = answer(activity.getString(R.string.revisit_help_enable_member));
        }
        items.add(question(activity.getString(R.string.revisit_help_enable), enable));
        return items;
    }

    private static QuestionItem question(String title, QuestionItem.AnswerItem answer) {
        QuestionItem item = new QuestionItem();
        item.title = title;
        item.answers = new ArrayList<QuestionItem.AnswerItem>();
        item.answers.add(answer);
        return item;
    }

    private static QuestionItem.AnswerItem answer(String content) {
        QuestionItem.AnswerItem item = new QuestionItem.AnswerItem();
        item.content = content;
        return item;
    }
}
