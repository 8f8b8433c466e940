/*
 * Lists the SMS send records page by page, ten at a time, on top of BaseListActivity, with each
 * row showing the sender's avatar, name, relative send time and text. RecordLoader owns all
 * loading: refresh asks CustomerService2.getSendRecords from id 0 and replaces the list, and
 * loadMore passes the last shown recordId and appends. Its callbacks hold the activity only
 * weakly, check that it is still alive, and hand UI work to a Handler by numbered messages or to
 * runOnUiThread. initData must create the loader and the avatar cache before setupAdapter starts
 * the first refresh; onDestroy drops both.
 */
package com.garsadex.pocket.store.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.customer.pojo.CustomerSendRecord;
import com.garsadex.pocket.customer.service.CustomerService2;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.ui.common.ContactTextView;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseListActivity;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsGroupSendsRecordActivity extends BaseListActivity<CustomerSendRecord> {

    /**
     * Created in initData; every refresh, retry and load-more goes through it.
     */
    private RecordLoader loader;
    /**
     * Keyed by the contact's lable so each PictureInfo is built once and reused across rows;
     * cleared and nulled in onDestroy.
     */
    private Map<String, PictureInfo> pictureCache;

    
    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent, LayoutInflater layoutInflater) {
        View view = null;
        final ViewHolder holder;
        // A recycled row reuses its ViewHolder from the tag; a new row inflates the layout and
        // binds its views once.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.item_sms_send_record, parent, false);
            holder = new ViewHolder(SmsGroupSendsRecordActivity.this);
            holder.avatarView = (ImageView)view.findViewById(R.id.imageView_avatar);
            holder.nameView = (ContactTextView)view.findViewById(R.id.textView_name);
            holder.timeView = (TextView)view.findViewById(R.id.textview_time);
            holder.descView = (TextView)view.findViewById(R.id.textView_send_depict);
            // The holder itself is the avatar's click listener, and its serverId is rewritten on
            // every bind, so a recycled row opens the sender it shows now.
            holder.avatarView.setOnClickListener(holder); 
            view.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
            view = convertView;
        }
        
        CustomerSendRecord item = getItemAt(position);
        SimpleContact contact = item.sender;
        holder.nameView.setContent(contact);
        // A null sender or a deleted contact gets serverId -1 and the default avatar; otherwise
        // the sender's cached or newly built picture is loaded.
        if(contact != null && contact.isDelete != IsDelete.YES){
            holder.serverId = contact.serverId;
            PictureInfo pictureInfo  = pictureCache.get(contact.lable);
            if(pictureInfo == null){
                pictureInfo = PictureInfo.newContactSmall(contact.lable);
                pictureCache.put(contact.lable, pictureInfo);
            }
            
            //显示头像
            imageWorker.loadImage(pictureInfo, contact.name,holder.avatarView , position, view, parent, contact.lable);
            
        }else{
            holder.serverId = -1;
            //显示默认的头像
            imageWorker.showDefaultAvatar(holder.avatarView);
        }
        // Now is taken as local time plus ServerClock's offset, so relative times follow server
        // time; two patterns are passed, the second including the year.
        holder.timeView.setText(DateUtils.formatRelativeTime(item.sendTime, getString(R.string.time_format_MM_dd_HH_mm_Chinese), 
                getString(R.string.time_format_yy_MM_dd_HH_mm_Chinese), null,
                System.currentTimeMillis()+ServerClock.getTimeOffset()));
        holder.descView.setText(item.content);
        return view;
    }
    
    @Override
    protected Object[] getLoadingArgs() {
        return new Object[] {ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker};
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.store_sms_send_record);
    }
    

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //DO NOTHING
    }
    @Override
    protected void onRetry() {
        super.onRetry();
        // Hides the retry view before reloading so it does not stay over the list.
        setRetryViewVisible(false);
        //重新开始加载
        loader.refresh();
    }
    
    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        // Enables pull-to-load-more, shows the loading indicator and starts the first page; loader
        // must already exist from initData.
        this.getPullView().setPullLoadEnabled(true);
        showLoading();
        //刷新
        loader.refresh();

    }
    @Override
    protected void initData() {
        super.initData();
        // Both fields are used by setupAdapter and getItemView, so they are set up here.
        loader = new RecordLoader(this);
        pictureCache = new HashMap<String, PictureInfo>();
    }
    
    @Override
    protected int getBackgroundColor(){
        return getResources().getColor(R.color.white);
    }
    
  
    @Override
    protected void onPullRefresh() {
        loader.refresh();
    }
    @Override
    protected void onPullLoadMore() {
        loader.loadMore();
    }

    /**
     * 处理类型的状态码，以及重新登陆.
     * 
     * @param retCode
     */
    public void handleCustomerAction(int retCode){

        // Shows the error for retCode through ErrorHandler.
        new ErrorHandler().showError(this, retCode);

    }
    
    @Override
    protected String getEmptyText(){
        return getString(R.string.store_sms_record_no_data);
    }
   
    @Override
    protected void onDestroy(){
        super.onDestroy();
        
        // After this the activity is finishing, so RecordLoader's isAlive check makes late
        // callbacks and messages do nothing.
        pictureCache.clear();
        pictureCache = null;
        loader = null;
    }

    private static class RecordLoader{
        
        /**
         * A weak reference, so a pending request does not keep a closed activity in memory.
         */
        WeakReference<SmsGroupSendsRecordActivity> activityRef;
        
        public RecordLoader(SmsGroupSendsRecordActivity aty){
            this.activityRef = new WeakReference<SmsGroupSendsRecordActivity>(aty);
        }
        
        /**
         * Created without a Looper, so it runs on the looper of the thread that builds the loader.
         */
        Handler uiHandler = new Handler(){
            
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                // Messages can be handled after the activity closed, so liveness is checked again
                // before using it.
                if(!isAlive()){
                    return;
                }
                SmsGroupSendsRecordActivity activity = activityRef.get();
                // Codes: 1 ends pull refresh, 2 ends load more, 3 dismisses the loading dialog, 4
                // sets retry view visibility from a Boolean obj, 5 sets empty view visibility from
                // a Boolean obj, 6 shows an Integer error code.
                switch (msg.what) {
                    case 1:
                        activity.onRefreshComplete();
                        break;
                    case 2:
                        activity.onLoadMoreComplete();
                        break;
                    case 3:
                        activity.dismissLoadingDialog();
                        break;
                    case 4:
                        boolean networkError = (Boolean) msg.obj;
                        activity.setRetryViewVisible(networkError);
                        break;
                    case 5:
                        boolean ui_control = (Boolean) msg.obj;
                        activity.setEmptyViewVisible(ui_control);
                        break;
                    case 6://显示错误
                        int errorCode = (Integer)msg.obj;
                        activity.handleCustomerAction(errorCode);
                        break;
                }
            }
        };
        
        ResultCallback refreshCallback = new ResultCallback(){
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                if(!isAlive()){// 页面关闭就没必要处理了
                    return;
                }
                final SmsGroupSendsRecordActivity activity = activityRef.get();
                //停止刷新
                uiHandler.sendEmptyMessage(1);
                
                if(activity.isProgressShowing()){
                    uiHandler.sendEmptyMessage(3);
                }
                
                // On error the current items stay; the retry view appears only if the list is
                // empty, and the error code is always shown.
                if(result.isError){//发生错误了
                    
                    if(activity.getItemCount()<=0){
                        Message msg = uiHandler.obtainMessage(4);
                        msg.obj = new Boolean(true);
                        uiHandler.sendMessage(msg);
                    }
                    Message msg = uiHandler.obtainMessage(6);
                    msg.obj = new Integer(result.errorCode);
                    uiHandler.sendMessage(msg);
                    return;
                }
                
                final List<CustomerSendRecord> items = (List<CustomerSendRecord>) result.list;
                // An empty page keeps the items already shown and shows the empty view only when
                // the list has none.
                if(!CollectionUtils.isNotEmpty(items)){//数据是空的
                    if(activity.getItemCount()<=0){
                        Message msg = uiHandler.obtainMessage(5);
                        msg.obj = new Boolean(true);// 数据为空
                        uiHandler.sendMessage(msg);
                    }
                }else{
                    // A non-empty page hides a visible empty view before the list is replaced.
                    if(activity.isEmptyViewVisible()){
                        Message msg = uiHandler.obtainMessage(5);
                        msg.obj = new Boolean(false);// 数据不为空
                        uiHandler.sendMessage(msg);
                    }
                    
                    // clearItems and setItems run in one Runnable, so the refreshed page replaces
                    // the old one in a single UI step.
                    activity.runOnUiThread(new Runnable(){
                        public void run() {
                            //清空
                            activity.clearItems();
                            //设置数据
                            activity.setItems(items);
                        }
                    });
                }
            }
        };
        
        ResultCallback loadMoreCallback = new ResultCallback(){

            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                if(!isAlive()){
                    return;
                }
                final SmsGroupSendsRecordActivity activity = activityRef.get();
                // Load more always ends its loading state; on error only the code is shown and the
                // list is unchanged.
                uiHandler.sendEmptyMessage(2);
                if(result.isError){
                    Message msg = uiHandler.obtainMessage(6);
                    msg.obj = new Integer(result.errorCode);
                    uiHandler.sendMessage(msg);
                    return;
                }
                final List<CustomerSendRecord> items = (List<CustomerSendRecord>) result.list;
                // An empty page appends nothing and the list stays as it was.
                if(CollectionUtils.isNotEmpty(items)){
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            activity.appendItems(items);
                        }
                    });
                }
            }
        };
       
        /**
         * 重新开始刷新
         */
        public void refresh(){
            // While the loading indicator is up the empty view is hidden so both do not show at
            // once.
            if(activityRef.get().isProgressShowing()){
                activityRef.get().setEmptyViewVisible(false);
            }
            // A refresh always asks from id 0 for 10 records.
            CustomerService2.getSendRecords(0L, 10, refreshCallback);
        }
        
        /**
         * 加上其余的数据
         */
        public void loadMore(){
            SmsGroupSendsRecordActivity activity = activityRef.get();
            // With no items there is no last id to page from, so loading more falls back to a
            // refresh.
            if(activity.getItemCount()<=0){
                this.refresh();
                //不需要再往下做了
                return;
             }
            
            // The last shown record is the cursor: if its recordId is 120, the next request is
            // getSendRecords(120, 10, ...).
            long eId = ((CustomerSendRecord)activity.getItemAt(activity.getItemCount()-1)).recordId;
            CustomerService2.getSendRecords(eId, 10, loadMoreCallback);
        }
        
        
        /**
         * 查看对应的页面上是否还存活的状态
         * @return
         */
        public boolean isAlive(){
            // Alive means the reference is set, the activity is not collected and it is not
            // finishing.
            if(activityRef!= null && activityRef.get()!= null && !activityRef.get().isFinishing()){
                return true;
            }
            return false;
        }
    }
    
    private class ViewHolder implements View.OnClickListener{
        
        public ImageView avatarView;
        public ContactTextView nameView;
        public TextView timeView;
        public TextView  descView;
        
        /**
         * 0 until bound, -1 for a missing or deleted sender; passed to startPersonDetail when the
         * avatar is tapped.
         */
        public long serverId = 0;
        
        public Context context;

        public ViewHolder(Context context){
            this.context = context;
        }
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imageView_avatar:
                    IntentLauncher.startPersonDetail(context, serverId);
                    break;
            }
        }
    }
    
    
}
