/*
 * Help page for a workflow under approval. It reads the process id and short process info from the
 * intent, builds two fixed questions with answers from string resources, and adds one
 * QuestionShowView per question to the container. The third answer to the first question is
 * clickable and opens ApplyDeleteWorkflowActivity with the process info and type id -21. onCreate
 * must read the intent before showQuestions, because buildApplyIntent uses processShortInfo.
 */
package com.garsadex.pocket.workflow.activity.approval;

import android.content.Intent;
import android.os.Bundle;

import com.garsadex.natgas.R;
import com.garsadex.pocket.uin.common.CommonUseHelpActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyDeleteWorkflowActivity;
import com.garsadex.pocket.workflow.entity.ProcessShortInfo;
import com.garsadex.pocket.workflow.entity.QuestionItem;
import com.garsadex.pocket.workflow.widget.QuestionShowView;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批中流程帮助页
 */
public class WorkflowUseHelpActivity extends CommonUseHelpActivity {

    protected String processInstId;
    /**
     * Stays null when extra_process_short_info is absent, and is passed on to the apply screen as
     * is.
     */
    protected ProcessShortInfo processShortInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_usehelp);

        // Must run before showQuestions so processShortInfo is set when the apply intent is built.
        initIntentData();
        initView();
        showQuestions();
    }


    @Override
    protected void initIntentData() {
        super.initIntentData();

        Intent intent = getIntent();
        if (intent != null) {
            processInstId = intent.getStringExtra("EXTRA_PROCESSINSTID");
            processShortInfo = intent.getParcelableExtra("extra_process_short_info");
        }
    }


    @Override
    protected void showQuestions() {
        // Each call appends both questions to questionItems.
        if (questionItems == null) questionItems = new ArrayList<>();
        QuestionItem item1 = new QuestionItem();
        item1.title = getString(R.string.workflow_question1);
        List<QuestionItem.AnswerItem> answerList1 = new ArrayList<>();
        QuestionItem.AnswerItem answerItem1 = new QuestionItem.AnswerItem();
        answerItem1.content = getString(R.string.workflow_question1_answer1);
        answerList1.add(answerItem1);
        QuestionItem.AnswerItem answerItem2 = new QuestionItem.AnswerItem();
        answerItem2.content = getString(R.string.workflow_question1_answer2);
        answerList1.add(answerItem2);
        QuestionItem.AnswerItem answerItem3 = new QuestionItem.AnswerItem();
        answerItem3.content = getString(R.string.workflow_question1_answer3);
        // This is the only answer with an intent, so it is the only one that opens another screen.
        answerItem3.clickable = true;
        answerItem3.intent = buildApplyIntent();
        answerList1.add(answerItem3);
        item1.answers = answerList1;
        questionItems.add(item1);

        QuestionItem item2 = new QuestionItem();
        item2.title = getString(R.string.workflow_question2);
        List<QuestionItem.AnswerItem> answerList2 = new ArrayList<>();
        QuestionItem.AnswerItem answerItem4 = new QuestionItem.AnswerItem();
        answerItem4.content = getString(R.string.workflow_question2_answer1);
        answerList2.add(answerItem4);
        item2.answers = answerList2;
        questionItems.add(item2);

        // The container is emptied first, then gets one view per question in list order.
        emptyTipView.removeAllViews();
        if (questionItems != null && questionItems.size() > 0) {
            for (QuestionItem item:questionItems) {
                QuestionShowView childView = new QuestionShowView(this);
                childView.setData(item);
                emptyTipView.addView(childView);
            }
        }
    }

    /**
     * Returns the intent for the delete-workflow application. The type id goes as the long -21
     * under extra_workflow_type_id, and the process info travels with it.
     */
    private Intent buildApplyIntent() {
        Intent intent = null;
        try {
            intent = new Intent(WorkflowUseHelpActivity.this, ApplyDeleteWorkflowActivity.class);
            intent.putExtra("extra_process_short_info", processShortInfo);
            intent.putExtra("extra_workflow_type_id", Long.parseLong("-21"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return intent;
    }
}
