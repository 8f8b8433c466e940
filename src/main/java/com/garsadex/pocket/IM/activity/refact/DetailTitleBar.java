/*
 * Fills a chat screen's collapsible detail title bar from a message's text and slides its detail
 * panel open and shut. bindContent parses the text as JSON and routes it to bindWorkflow,
 * bindMission or showOldVersion. Each of these fills titleText and contentText, sets the arrow,
 * and either reveals the panel or leaves it collapsed. A click on the title container toggles the
 * panel through slideDown and slideUp, which share the dismissing flag so that a collapse starts
 * once until the panel is opened again. hasWorkflowDetail, set true only by bindWorkflowClick,
 * tells a click whether the panel can just slide down or must be rebuilt.
 */
package com.garsadex.pocket.IM.activity.refact;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.notify.richtext.RichTextParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailTitleBar {
    private Activity activity;

    private RelativeLayout titleContainer;
    private TextView titleText;
    private TextView contentText;
    private LinearLayout detailLayout;

    private ImageView arrowIcon;
    private TextView secondaryText;

    /**
     * True only after bindWorkflowClick has read all three workflow keys. Each bind method resets
     * it, so other content, or a workflow whose keys fail to read, leaves it false.
     */
    private boolean hasWorkflowDetail = false;
    /**
     * Set when slideUp starts a collapse and cleared by slideDown; while it is set, further
     * slideUp calls do nothing.
     */
    private boolean dismissing = false;
    /**
     * Kind of the last content bound, WORKFLOW or MISSION; fallback text leaves the earlier value
     * in place.
     */
    private ChatLauncher.DiscussType titleBar;

    /**
     * 控件取自activity中的详情标题栏(布局im_detail_title_bar)
     */
    public DetailTitleBar(Activity activity) {
        this.activity = activity;
        // The ids must exist in the activity's current layout, so construct this after
        // setContentView; a missing id leaves its field null.
        titleContainer = (RelativeLayout) activity.findViewById(R.id.detail_title_container);
        titleText = (TextView) activity.findViewById(R.id.detail_title_text);
        contentText = (TextView) activity.findViewById(R.id.detail_content_text);
        detailLayout = (LinearLayout) activity.findViewById(R.id.detail_layout);
        arrowIcon = (ImageView) activity.findViewById(R.id.detail_arrow);
    }

    /**
     * 绑定消息标题文本，可能是审批、任务，或无法解析的内容
     */
    public void bindContent(String content, boolean showDetail) {
        View checkDetail = activity.findViewById(R.id.check_detail);

        // 先判断是否是审批消息
        try {
            // Workflow needs all three keys. Otherwise "taskid" marks a mission, and any other
            // JSON object falls back. Text that is not a JSON object throws here and also gets the
            // fallback; titleBar keeps its previous value, and the click listener below is still
            // installed.
            JSONObject object = new JSONObject(content);
            if (object.has("processId") && object.has("taskInstId") && object.has("taskOrigin")) {
                bindWorkflow(object, showDetail);
                titleBar = ChatLauncher.DiscussType.WORKFLOW;
            } else if (object.has("taskid")) {
                bindMission(object, showDetail);
                titleBar = ChatLauncher.DiscussType.MISSION;
            } else {
                showOldVersion(content, showDetail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showOldVersion(content, showDetail);
        }

        // The listener captures this call's content and is replaced on every bind.
        titleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 目前view处理隐藏
                if (detailLayout.getVisibility() == View.INVISIBLE) {
                    if (hasWorkflowDetail) {
                        slideDown();
                    } else {
                        // Without workflow detail the panel is rebuilt: the text is parsed again
                        // with showDetail true, and a fresh listener is installed.
                        bindContent(content, true);
                    }
                } else {
                    Log.i("Mission", "onClick");
                    slideUp();
                }
            }
        });
    }

    public void showOldVersion(String content, boolean showDetail) {
        // 如果不是 可以解析的格式
        titleText.setSingleLine(false);
        titleText.setMaxLines(2);
        contentText.setVisibility(View.GONE);
        arrowIcon.setVisibility(View.VISIBLE);

        int layoutHeight = detailLayout.getHeight();
        if (showDetail) {
            // A height of 0 means the panel has not been laid out yet, and sliding from -0 would
            // show no motion, so it is just made visible. For example, height 0 shows at once,
            // while height 96 slides in from -96.
            if (layoutHeight == 0) {
                detailLayout.setVisibility(View.VISIBLE);
            } else {
                slideDown();
            }
        } else {
            // An arrow at 180 degrees marks the collapsed state; slideDown turns it back to 0.
            arrowIcon.animate().rotation(180.0F);
        }
        hasWorkflowDetail = false;

        // The title shows a string resource instead of the raw content.
        titleText.setText(R.string.version_is_old);

        if (secondaryText != null) {
            secondaryText.setVisibility(View.GONE);
        }
    }

    /**
     * "info" is required: getJSONArray throws when it is missing, and bindContent then shows the
     * fallback. With one entry, only the title is used, over up to two lines. With two or more, the
     * first two entries fill title and content and the rest are ignored.
     */
    public void bindWorkflow(JSONObject object, boolean showDetail) throws JSONException {
        // Cleared first so that if reading "info" or any entry throws, the flag stays false and a
        // click rebuilds instead of sliding.
        hasWorkflowDetail = false;
        JSONArray array = object.getJSONArray("info");

        // An empty array leaves the texts, arrow and panel as they were, but the click target is
        // still bound below.
        if (array.length() > 0) {
            contentText.setVisibility(View.VISIBLE);
            if (array.length() == 1) {
                String item = array.getString(0);
                if (item == null) item = "";
                titleText.setSingleLine(false);
                titleText.setMaxLines(2);
                titleText.setText(RichTextParser.parse(item));
                contentText.setVisibility(View.GONE);
            } else if (array.length() == 2) {
                String item = array.getString(0);
                if (item == null) item = "";
                item = RichTextParser.parse(item);
                titleText.setText(item);
                item = array.getString(1);
                item = RichTextParser.parse(item);
                contentText.setText(item);
            } else {
                String item = array.getString(0);
                if (item == null) item = "";
                titleText.setText(RichTextParser.parse(item));
                item = array.getString(1);
                if (item == null) item = "";
                contentText.setText(RichTextParser.parse(item));
            }

            arrowIcon.setVisibility(View.VISIBLE);
            int layoutHeight = detailLayout.getHeight();
            if (showDetail) {
                if (layoutHeight == 0) {
                    detailLayout.setVisibility(View.VISIBLE);
                } else {
                    slideDown();
                }
            } else {
                arrowIcon.animate().rotation(180.0F);
            }
        }

        bindWorkflowClick(object);
    }

    public void bindMission(JSONObject object, boolean showDeltail) throws JSONException {
        hasWorkflowDetail = false;

        // Missing keys fall back to id 0 and empty strings; for example, only name "Trip" gives
        // the title "Trip : ".
        long taskId = 0;
        String name = "", content = "";
        if (object.has("taskid")) {
            taskId = object.getLong("taskid");
        }

        if (object.has("name")) {
            name = object.getString("name");
        }

        if (object.has("content")) {
            content = object.getString("content");
        }

        titleText.setText(RichTextParser.parse(name + " : " + content));
        titleText.setSingleLine(false);
        titleText.setMaxLines(2);
        contentText.setVisibility(View.GONE);
        arrowIcon.setVisibility(View.VISIBLE);
        int layoutHeight = detailLayout.getHeight();
        if (showDeltail) {
            if (layoutHeight == 0) {
                detailLayout.setVisibility(View.VISIBLE);
            } else {
                slideDown();
            }
        } else {
            arrowIcon.animate().rotation(180.0F);
        }

        // Copied to a final local so the anonymous listener can capture it.
        final long missionId = taskId;
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the open panel opens this mission's details, with MoaChatActivity passed
                // for both class arguments.
                IntentLauncher.MissionNavigator.openMissionDetails(activity, missionId, MoaChatActivity.class, MoaChatActivity.class, false);
            }
        });
    }

    public void slideDown() {
        // Clearing the flag re-arms slideUp, even when the panel is already visible and nothing
        // animates.
        dismissing = false;
        if (detailLayout.getVisibility() != View.VISIBLE) {
            detailLayout.setVisibility(View.VISIBLE);
            arrowIcon.animate().rotation(0.0F);
            // Starts one panel height above the rest position; for example, height 120 animates
            // translationY from -120 to 0.
            ObjectAnimator ani = ObjectAnimator.ofFloat(detailLayout, "translationY", new float[]{-detailLayout.getHeight(), 0.0F});
            ani.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            ani.start();
        }
    }

    public void slideUp() {
        Log.i("Mission", "dismissDetailTitle");
        // Guard so that repeated taps during a collapse start only one animation; slideDown
        // releases it.
        if (!dismissing) {
            dismissing = true;
            // A panel that is already INVISIBLE is left alone, but dismissing stays true until
            // slideDown.
            if (detailLayout.getVisibility() != View.INVISIBLE) {
                try {
                    // onDismissDone runs on a new background thread as the collapse starts, not
                    // after it ends, so an override must not touch views directly.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onDismissDone();
                        }
                    }).start();
                } catch (OutOfMemoryError e) {
                }
                arrowIcon.animate().rotation(180.0F);
                ObjectAnimator ani = ObjectAnimator.ofFloat(detailLayout, "translationY", new float[]{0.0F, -detailLayout.getHeight()});
                ani.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // INVISIBLE rather than GONE keeps the panel's height for the next
                        // slideDown and is the state the click listener tests for.
                        detailLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
                ani.start();
            }
        }
    }

    /**
     * Hook with no body here; slideUp calls it off the UI thread.
     */
    public void onDismissDone() {

    }

    /**
     * 绑定审批的点击事件
     */
    public void bindWorkflowClick(JSONObject object) throws JSONException {
        // getString throws JSONException when a key is missing, and that reaches bindContent's
        // catch before the listener or flag changes.
        final String processId = object.getString("processId");
        final String taskOrigin = object.getString("taskOrigin");
        final String taskInstId = object.getString("taskInstId");
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                IntentLauncher.WorkflowNavigator.openApprovalFull(activity,
                        processId, taskInstId, taskOrigin, true, "enter_from_assist");
            }
        });

        // Set only after the listener is in place, so a true value means the panel holds a
        // workflow target.
        hasWorkflowDetail = true;
    }
}
