/*
 * Loads the follow-up text message for the current contact and shows it as an extra entry in the
 * help question list. The inherited initData starts showQuestions, which shows a loading indicator
 * and asks CustomerService for the message asynchronously. The callback switches to the UI thread
 * and drops the result if the screen has closed by then. On success it builds a question with two
 * answers (an intro line, then the template with the filled-in text). It places that question
 * second in the list from CustomerIntentHelper, copies the result into the inherited questionItems
 * and refreshes the list. On error it shows the load-failed state.
 */
package com.garsadex.pocket.uin.common;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.natgas.R;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.CustomerIntentHelper;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.FreeSmsVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.entity.QuestionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 复访短信了解更多
 */
public class RevisitMsgKnowMoreActivity extends CommonUseHelpActivity {
    @Override
    protected void initData() {
        // The question list is built only from the async message load, so the first display waits
        // for that call.
        showQuestions();
    }

    /**
     * 加载复访短信
     */
    @Override
    protected void showQuestions() {

        showLoading("");
        // A null contact name becomes an empty string so that the bracket replacements below never
        // run on null.
        String userName = MoaApplication.getInstance().getCurrentContact().getName();
        if (userName == null) {
            userName = "";
        }
        // Full-width and half-width opening brackets, plus 【, all become '<', and the matching
        // closers become '>'; for example "abc（x）" becomes "abc<x>".
        userName = userName.replaceAll("[（(【]", "<");
        userName = userName.replaceAll("[)）】]", ">");
        // Besides the two fixed arguments, the name-gender template string and the cleaned name
        // are passed in; the answer arrives only through this callback.
        CustomerService.loadFreeSmsContent(1, -1L, getString(R.string.name_gender_template), userName,
                new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {

                        // The callback is typed generically, so its result is read here as a
                        // FreeSmsVo result before anything uses its data field.
                        final CallbackResult<FreeSmsVo> resultPackage = (CallbackResult<FreeSmsVo>) result;

                        // View work such as dialogs and list refreshes happens inside
                        // runOnUiThread rather than directly in the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The screen may have been closed while the request was running;
                                // returning here keeps a finished activity from being changed.
                                if (isFinishing() || isActivityDestroyed()) {
                                    return;
                                }

                                // On failure the loading dialog goes away first, and then the
                                // failed state is shown.
                                if (resultPackage.isError) {
                                    dismissLoadingDialog();
                                    showLoadFailed(true);
                                } else {
                                    FreeSmsVo vo = resultPackage.data;

                                    // When data is null and no error is flagged, the result is
                                    // only logged, and the list is left as it was.
                                    if (vo != null) {
                                        // 组装成列表内容加到原列表
                                        QuestionItem questionItem = new QuestionItem();
                                        questionItem.title = getString(R.string.what_is_the_content_of_msg);

                                        // There are always exactly two answers: a fixed heading
                                        // line, and then an item whose title is the template and
                                        // whose single content line is the actual message.
                                        List<QuestionItem.AnswerItem> answerItems = new ArrayList<QuestionItem.AnswerItem>(2);

                                        QuestionItem.AnswerItem firstanswerItem = new QuestionItem.AnswerItem();
                                        firstanswerItem.title = getString(R.string.conent_of_msg_is_as_following);

                                        answerItems.add(firstanswerItem);

                                        QuestionItem.AnswerItem secondAnswerItem = new QuestionItem.AnswerItem();
                                        // 标题是短信的模板
                                        secondAnswerItem.title = vo.template;
                                        // 内容是短信的实际内容
                                        secondAnswerItem.contents = new ArrayList<String>();
                                        secondAnswerItem.contents.add(vo.content);

                                        answerItems.add(secondAnswerItem);

                                        // The built question is inserted at index 1 of the list
                                        // that buildHelpQuestions returns, so it appears second;
                                        // this needs that list to hold at least one item.
                                        questionItem.answers = answerItems;

                                        // 生成问题列表
                                        ArrayList<QuestionItem> questionDataAndAnswers = CustomerIntentHelper
                                                .buildHelpQuestions(RevisitMsgKnowMoreActivity.this, true, vo.content, true);

                                        // 插入到列表的第二项
                                        questionDataAndAnswers.add(1, questionItem);

                                        // questionItems belongs to the parent screen and may not
                                        // exist before the first load, so it is created on demand.
                                        if (questionItems == null) {
                                            questionItems = new ArrayList<QuestionItem>();
                                        }
                                        // 更新问题信息列表
                                        questionItems.clear();
                                        // The list is cleared and refilled, so the same list
                                        // object is kept instead of being replaced.
                                        questionItems.addAll(questionDataAndAnswers);

                                        dismissLoadingDialog();
                                        // The dialog is dismissed before the refresh, so the new
                                        // entries appear once loading ends.
                                        refreshQuestionList();

                                    } else {
                                        AppLogger.info("RevisitMsgKnowMoreActivity", "vo = null");
                                    }
                                }
                            }
                        });

                    }
                });
    }
}
