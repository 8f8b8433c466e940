/*
 * Binds task items to list rows in two layouts, one for unfinished and one for finished tasks,
 * picked per position from the item's status. getView inflates or reuses a row, fills a view
 * holder, then shows the content, a contact avatar, a deadline line and a sub-task count. The
 * deadline helpers read the current time from ServerClock and compare calendar year and
 * day-of-year. An unfinished row shows either the formatted deadline or a count of days since it
 * passed. setImageLoader must be called before any unfinished row with a contact is drawn.
 */
package com.garsadex.pocket.task.activity;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.vo.TaskVoConverter;
import com.garsadex.pocket.utils.DateUtils;

import java.util.Calendar;
import java.util.List;

public class MissionListAdapter extends BaseListAdapter<TaskVoConverter> {

    /**
     * Set only through setImageLoader; getView calls it without a null check for unfinished rows
     * that have a contact.
     */
    private ImageLoader imageLoader;

    public MissionListAdapter(Context context, List<TaskVoConverter> list) {
        super(context, list);
    }

    /**
     * The two types match getItemViewType's 0 and 1, so the list only hands back a recycled row
     * that was built from the same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Type 1 for finished tasks and 0 for every other status; getView branches on this same value
     * both when inflating and when binding.
     */
    public int getItemViewType(int position) {
        return this.isCompleted(position)?1:0;
    }



    public boolean isCompleted(int position){
        return items.get(position).status== Task.TaskStatue.TS_FINISHED;
    }

    @Override
    public View getView(int position,View convertView, ViewGroup parent) {

        MissionViewHolder viewHolder;

        if(convertView==null){
            viewHolder = new MissionViewHolder();

            // Both layouts use the same ids for the deadline and count texts; the views common to
            // both are looked up after the switch.
            switch (getItemViewType(position)){
                case 0:
                    convertView = inflater.inflate(R.layout.item_mission_list_uncomplete, parent, false);
                    viewHolder.deadlineText = (TextView)convertView.findViewById(R.id.txt_sub_1);
                    viewHolder.subMissionCountText = (TextView)convertView.findViewById(R.id.txt_sub_2);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.item_mission_list_complete, parent, false);
                    viewHolder.deadlineText = (TextView)convertView.findViewById(R.id.txt_sub_1);
                    viewHolder.subMissionCountText = (TextView)convertView.findViewById(R.id.txt_sub_2);
                    break;
                default:
                    break;
            }



            viewHolder.headImage = (ImageView)convertView.findViewById(R.id.img_head);
            viewHolder.contentText = (TextView)convertView.findViewById(R.id.txt_mission_content);
            viewHolder.tagImage = (ImageView)convertView.findViewById(R.id.img_tag);
            viewHolder.lineImage = (ImageView)convertView.findViewById(R.id.img_line);
            viewHolder.lineNotMarginImage = (ImageView)convertView.findViewById(R.id.img_line_not_margin);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (MissionViewHolder)convertView.getTag();
        }

        final TaskVoConverter mission = items.get(position);

        // Reapplied on every bind, whether the row is new or recycled.
        viewHolder.contentText.setMaxLines(2);
        viewHolder.contentText.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.contentText.setText(RichTextParser.parse(mission.content));

        if(getItemViewType(position)==0){

            // With a contact, the avatar loads asynchronously, and a tap opens that person's
            // details from a Contact built with the name, server id and label.
            if(mission.contact!=null){
                PictureInfo pictureInfo = PictureInfo.newContactSmall(mission.contact.lable);
                imageLoader.loadImage(pictureInfo,mission.contact.name,viewHolder.headImage);
                viewHolder.headImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Contact contact = new Contact();
                        contact.name = mission.contact.name;
                        contact.serverId = mission.contact.serverId;
                        contact.thumbLabel = mission.contact.lable;
                        IntentLauncher.PersonNavigator.openPersonDetail(context,contact,true);
                    }
                });
            }else{
                // Without a contact, any pending load is cancelled and the image and click
                // listener are cleared, so a recycled row does not keep a previous task's avatar
                // or link.
                ImageLoader.cancelWork(viewHolder.headImage);
                viewHolder.headImage.setImageDrawable(null);
                viewHolder.headImage.setOnClickListener(null);
            }

            viewHolder.lineNotMarginImage.setVisibility(View.GONE);
            // The full-width divider shows only on the last unfinished row before a finished one;
            // the first check keeps position+1 in range on the final row.
            if( position!=getCount()-1 && isCompleted(position+1) ){
                viewHolder.lineNotMarginImage.setVisibility(View.VISIBLE);
            }else{
                viewHolder.lineNotMarginImage.setVisibility(View.GONE);
            }


            // A deadline of zero or less is treated as no deadline.
            if(mission.deadline<=0){
                //无截止日期
                viewHolder.deadlineText.setTextColor(Color.parseColor("#999999"));
                viewHolder.deadlineText.setText(R.string.no_dead_line);
            }else{
                if(this.isNotOverdue(mission)){
                    //没有逾期
                    setDeadlineText(viewHolder, mission.deadline);
                    viewHolder.deadlineText.setTextColor(Color.parseColor("#999999"));
                }else{
                    //逾期
                    int days = getOverdueDays(mission);
                    // The day count from getOverdueDays is passed as a string argument to the
                    // overdue_days resource.
                    viewHolder.deadlineText.setText(context.getResources().getString(R.string.overdue_days,""+days));
                    viewHolder.deadlineText.setTextColor(Color.parseColor("#ff5500"));
                }
            }

        }else{
            // Finished rows always show the fixed completion icon rather than the contact's
            // avatar, and never show the full-width divider.
            viewHolder.headImage.setImageResource(R.drawable.ico_mission_complete_head);

            if( mission.deadline<=0 ){
                //无截止日期
                viewHolder.deadlineText.setTextColor(Color.parseColor("#999999"));
                viewHolder.deadlineText.setText(R.string.no_dead_line);
            }else{
                //已完成显示截止时间
                setDeadlineText(viewHolder,mission.deadline);
                viewHolder.deadlineText.setTextColor(Color.parseColor("#999999"));
            }

            viewHolder.lineNotMarginImage.setVisibility(View.GONE);
        }

        // The tag and count are shown only when there is at least one sub-task and are hidden
        // otherwise, so a recycled row drops its old count.
        if(mission.subTaskCount>0){
            viewHolder.tagImage.setVisibility(View.VISIBLE);
            viewHolder.subMissionCountText.setVisibility(View.VISIBLE);
            viewHolder.subMissionCountText.setText(context.getString(R.string.number_of_sub_mission,""+mission.subTaskCount));
        }else{
            viewHolder.tagImage.setVisibility(View.GONE);
            viewHolder.subMissionCountText.setVisibility(View.GONE);
        }


        return convertView;
    }


    /**
     * Uses the dead_line pattern when the deadline falls in the same calendar year as server time
     * and dead_line_year otherwise; the default Calendar decides where the year boundary lies.
     */
    public void setDeadlineText(MissionViewHolder viewHolder,long deadline){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ServerClock.getServerTime());

        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

        int currentYear = calendar.get(Calendar.YEAR);

        Calendar deadlineCalendar= Calendar.getInstance();
        deadlineCalendar.setTimeInMillis(deadline);

        int deadlineDay=deadlineCalendar.get(Calendar.DAY_OF_YEAR);
        int deadlineYear = deadlineCalendar.get(Calendar.YEAR);

        String str = "";
        if(currentYear==deadlineYear){
            str = DateUtils.format(deadline, getString(R.string.dead_line));
        }else{
            str = DateUtils.format(deadline, getString(R.string.dead_line_year));
        }
        viewHolder.deadlineText.setText(str);
    }

    /**
     * Counts days from the deadline's day-of-year to today's, treating each year as 365 days.
     * Example: a deadline on day 364 and today on day 2 of the next year gives 365 - 364 + 2 = 3;
     * two years apart gives 2*365 - 364 + 2 = 368. A deadline in a later year than today is logged
     * and returns 0.
     */
    public int getOverdueDays(TaskVoConverter mission){

        long deadline = mission.deadline;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ServerClock.getServerTime());

        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

        int currentYear = calendar.get(Calendar.YEAR);

        Calendar deadlineCalendar= Calendar.getInstance();
        deadlineCalendar.setTimeInMillis(deadline);

        int deadlineDay=deadlineCalendar.get(Calendar.DAY_OF_YEAR);
        int deadlineYear = deadlineCalendar.get(Calendar.YEAR);

        int count = 0;
        if(currentYear==deadlineYear){
            count = currentDay - deadlineDay;
        }else if(currentYear>deadlineYear){
            if((currentYear - deadlineYear)==1){
                //隔一年 跨年
                count = 365 - deadlineDay + currentDay ;
            }else{
                //隔两年以上
                count = (currentYear - deadlineYear)*365 - deadlineDay + currentDay;
            }
        }else{
            //当前获取的年 小于任务截止年份
            AppLogger.log("MissionListAdapter","当前获取的年 小于任务截止年份." + mission.deadline);
        }

        return count;
    }

    /**
     * 没有逾期返回true, 逾期返回false
     */
    public boolean isNotOverdue(TaskVoConverter mission){

        // Compares calendar days only, so a task is not overdue for the whole of its deadline day.
        // Example: deadline on day 100 and today day 100 gives true; today day 101 gives false.
        boolean result = true;
        long deadline = mission.deadline;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ServerClock.getServerTime());

        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

        int currentYear = calendar.get(Calendar.YEAR);

        Calendar deadlineCalendar= Calendar.getInstance();
        deadlineCalendar.setTimeInMillis(deadline);

        int deadlineDay=deadlineCalendar.get(Calendar.DAY_OF_YEAR);
        int deadlineYear = deadlineCalendar.get(Calendar.YEAR);

       if(currentYear==deadlineYear){

           if(currentDay>deadlineDay){
               //逾期
               result = false;
           }
       }else if(currentYear>=deadlineYear){
            //逾期
            result = false ;
       }

        return result;
    }

    /**
     * Holds the looked-up child views on the row's tag so a recycled row skips findViewById.
     */
    private class MissionViewHolder{
        ImageView headImage;
        TextView contentText;
        ImageView tagImage;
        TextView subMissionCountText;
        TextView deadlineText;
        ImageView lineImage;
        ImageView lineNotMarginImage;
    }
}
