/*
 * Wraps an already inflated view holding four customer entries (sales opportunities, schedule,
 * nearby customers, photos and attachments). All views are looked up once in the constructor, and
 * the other methods set counts, visibility, layout and clicks on them. Each entry has a container,
 * an overlay, a text label and a number view, and the count setters write both the label and the
 * number. Two alternative frames exist, and the show methods switch which one is visible.
 */
package com.garsadex.pocket.customer;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 用来存放销售机会、日程、附近客户、照片和附件这几个客户相关入口的统一控件
 */
public class CustomerSummaryPanel {
    //parent view
    private View rootView;
    /**
     * Used only to read string resources for the labels.
     */
    private Activity activity;

    //控件
    private FrameLayout verticalFrame;
    private FrameLayout verticalFourItemFrame;
    /** 销售机会的布局 */
    private FrameLayout salesContainer;
    /** 日程 */
    private FrameLayout scheduleContainer;
    /** 附近的客户 */
    private FrameLayout nearlyContainer;
    /** 附件 */
    private FrameLayout photoAttachmentContainer;
    /** 销售机会 字样 */
    private TextView salesText;
    /** 日程 字样  */
    private TextView scheduleText;
    /** 附近 字样 */
    private TextView nearlyText;
    /** 照片和附件 字样 */
    private TextView photoAttachmentText;
    /** 附近靠右的一条线 */
    private View nearbyRightLine;
    /**
     * A second set of containers for the same four entries; setItemClickListener gives them the
     * same listener as the main containers.
     */
    private FrameLayout salesOverlay;
    private FrameLayout scheduleOverlay;
    private FrameLayout nearlyOverlay;
    private FrameLayout photoAttachmentOverlay;
    /** 销售机会的数字*/
    private TextView salesCount;
    /** 日程的数字 */
    private TextView scheduleCount;
    /** 附近客户的数字 */
    private TextView nearlyCount;
    /** 照片和附件的数字 */
    private TextView photoAttachmentCount;

    /**
     * rootView has to contain every id looked up in findViews; a missing id leaves a null field
     * that throws on first use.
     */
    public CustomerSummaryPanel(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        findViews();
    }

    /**
     * Called by the constructor; calling it again reads the same ids from rootView once more.
     */
    public void findViews() {
        verticalFrame = (FrameLayout) rootView.findViewById(R.id.frame_vertical);
        verticalFourItemFrame = (FrameLayout) rootView.findViewById(R.id.frame_vertical_fouritem);
        salesContainer = (FrameLayout) rootView.findViewById(R.id.sales_container);
        scheduleContainer = (FrameLayout) rootView.findViewById(R.id.schedule_container);
        nearlyContainer = (FrameLayout) rootView.findViewById(R.id.nearly_container);
        photoAttachmentContainer = (FrameLayout) rootView.findViewById(R.id.photoandattachment_container);
        salesText = (TextView) rootView.findViewById(R.id.txt_sales);
        scheduleText = (TextView) rootView.findViewById(R.id.txt_schedule);
        nearlyText = (TextView) rootView.findViewById(R.id.txt_nearly);
        photoAttachmentText = (TextView) rootView.findViewById(R.id.txt_photoandattachment);
        nearbyRightLine = rootView.findViewById(R.id.img_right_line_nearby);

        salesOverlay = (FrameLayout) rootView.findViewById(R.id.sales_container1);
        scheduleOverlay = (FrameLayout) rootView.findViewById(R.id.schedule_container1);
        nearlyOverlay = (FrameLayout) rootView.findViewById(R.id.nearly_container1);
        photoAttachmentOverlay = (FrameLayout) rootView.findViewById(R.id.photoandattachment_container1);

        salesCount = (TextView) rootView.findViewById(R.id.number_sales);
        scheduleCount = (TextView) rootView.findViewById(R.id.number_schedule);
        nearlyCount = (TextView) rootView.findViewById(R.id.number_nearly);
        photoAttachmentCount = (TextView) rootView.findViewById(R.id.number_photoandattachment);
    }

    /*
     * 显示3个大功能的样式
     */
    public void showThreeItemLayout(){
        // Hides the four-item frame before showing the vertical one, so only one is visible.
        verticalFourItemFrame.setVisibility(View.GONE);
        verticalFrame.setVisibility(View.VISIBLE);
    }

    /**
     * 不显示3个大功能的样式
     */
    public void hideThreeItemLayout() {
        // Leaves the four-item frame as it is, so both frames can end up hidden.
        verticalFrame.setVisibility(View.GONE);
    }


    /**
     * The number view gets the exact count while the label caps it. Example: 150 gives the number
     * "150" and the label "<name> (99+)"; 42 gives "42" in both.
     */
    public void setSalesCount(long count) {
        salesCount.setText(String.valueOf(count));
        salesText.setText (activity.getString(R.string.app_name_sales_opp) + " (" + (count > 99 ? "99+" : String.valueOf(count)) + ")");
    }

    /**
     * The string is shown unchanged in both views, with no 99+ cap.
     */
    public void setSalesCount(String count) {
        salesCount.setText(count);
        salesText.setText (activity.getString(R.string.app_name_sales_opp) + " (" + count + ")");
    }

    /**
     * Same capping as setSalesCount(long): the label shows 99+ above 99, the number view the exact
     * value.
     */
    public void setScheduleCount(long count) {
        scheduleCount.setText(String.valueOf(count));
        scheduleText.setText (activity.getString(R.string.schedule2) + " (" + (count > 99 ?  "99+" : String.valueOf(count)) + ")");
    }

    public void setScheduleCount(String count) {
        scheduleCount.setText(count);
        scheduleText.setText (activity.getString(R.string.schedule2) + " (" + count + ")");
    }



    /**
     * Hides or shows only the nearby container, not its overlay or the line to its right.
     */
    public void setNearlyVisibility(int visibility) {
        nearlyContainer.setVisibility(visibility);
    }

    public void setNearlyCount(long count) {
        nearlyCount.setText(String.valueOf(count));
        nearlyText.setText(activity.getString(R.string.near_customer) + " (" + (count > 99 ?  "99+" : String.valueOf(count)) + ")");
    }

    public void setNearlyCount(String count) {
        nearlyCount.setText(count);
        nearlyText.setText(activity.getString(R.string.near_customer) + " (" + count + ")");
    }

    /**
     * The line to the right of the nearby entry follows the photo entry's visibility.
     */
    public void setPhotoAttachmentVisibility(int visibility) {
        photoAttachmentContainer.setVisibility(visibility);
        nearbyRightLine.setVisibility(visibility);
    }

    public void setPhotoAttachmentCount(long count) {
         // Unlike the other long setters, this one caps the number view too: 120 shows "99+" in
         // both views.
         photoAttachmentCount.setText ("" + (count > 99 ?  "99+" : count));
         photoAttachmentText.setText(activity.getString(R.string.photo_attachment) + " (" +(count > 99 ?  "99+" : count) + ")");
    }

    /**
     * One listener serves all eight views, so it has to tell the entries apart by the clicked
     * view.
     */
    public void setItemClickListener(View.OnClickListener listener) {
        nearlyContainer.setOnClickListener(listener);
        scheduleContainer.setOnClickListener(listener);
        salesContainer.setOnClickListener(listener);
        photoAttachmentContainer.setOnClickListener(listener);
        nearlyOverlay.setOnClickListener(listener);
        scheduleOverlay.setOnClickListener(listener);
        salesOverlay.setOnClickListener(listener);
        photoAttachmentOverlay.setOnClickListener(listener);
    }

    /**
     * Mirror of showThreeItemLayout, with the two frames swapped.
     */
    public void showFourItemLayout() {
        verticalFrame.setVisibility(View.GONE);
        verticalFourItemFrame.setVisibility(View.VISIBLE);
    }
}
