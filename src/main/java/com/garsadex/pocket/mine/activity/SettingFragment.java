/*
 * Renders the personal-center page: a contact header, a profession/store/cloud group, company and
 * web-login rows, settings/favorites/help rows and a recommend row. Views are bound once in
 * onCreateView, and every onResume re-reads the current contact and feature flags to fill them in
 * and decide which rows show. Red dots change on each MineEvent from EventBus, reading
 * MineStateManager. A broadcast receiver lives from onCreate to onDestroy and marks the store item
 * read when the product-change action arrives. Taps route by view id to other screens.
 */
package com.garsadex.pocket.mine.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseImageCacheFragment;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.JsonUtils;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.activity.BarCodeLoginActivity;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.mine.event.MineEvent;
import com.garsadex.pocket.mine.state.MineStateManager;
import com.garsadex.pocket.mine.state.MineStateManager.MineItemType;
import com.garsadex.pocket.notify.activity.MyFavoriteActivity;
import com.garsadex.pocket.roster.activity.recommend.RecommendActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreAccountService;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.util.StoreFeatureChecker;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.ui.common.WebBrowserActivity;
import com.garsadex.pocket.uin.widget.LeftFreeTextImageNormalForm;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.utils.ReceiverUtils;
import com.stats.page.PageStats;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 设置页面
 * 
 */
public class SettingFragment extends BaseImageCacheFragment implements
		View.OnClickListener {
	/** 标签 **/
	public static final String TAG = SettingFragment.class.getSimpleName();
	
	/**
	 * Current contact, re-read in each onResume. It may be null, in which case refreshContactInfo
	 * and refreshCompanyInfo change nothing.
	 */
	private Contact contact;
	//头像区域
	private ImageView avatarImage;
	private TextView usernameText;
	private TextView departmentText;
	private TextView positionText;
	//云平台和套客市场
	private View storeAndCloudLayout;
	private View storeItem;
	private View storeRedPoint;
    private TextView storeDescText;
    private TextView storeRightValue;
	private View storeBottomLink;
	private View cloudItem;
	private LeftFreeTextImageNormalForm professionItem;
    private String professionUrl;
    //企业认证
	private TextView companyItem;
	private TextView loginWebItem;
	//设置收藏帮助和反馈
	private TextImageNormalForm settingItem;
	private TextView helpItem;
	//推荐套餐
	private TextImageNormalForm recommendItem;
	//套客市场变更广播
    private BroadcastReceiver storeReceiver;
    
    /**
     * The receiver and the EventBus subscription are set up before any view exists, which is why
     * onEventMainThread null-checks its views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        registerStoreReceiver();
        EventBus.getDefault().register(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pairs with registerStoreReceiver; the EventBus unregister pairs with the register in
        // onCreate.
        ReceiverUtils.unregisterReceiver(storeReceiver);
        
    	EventBus.getDefault().unregister(this);
    }
    
	/**
	 * Registered on the application context rather than the hosting activity, so it must be
	 * removed explicitly in onDestroy.
	 */
	private void registerStoreReceiver() {
		storeReceiver = new StoreStateReceiver();
		IntentFilter f = new IntentFilter();
		f.addAction(BroadcastActions.PRODUCE_CHANGE);
		MoaApplication.getInstance().registerReceiver(storeReceiver, f);
	}
    
	/**
	 * 套客市场开通的广播接受器
	 * 
	 */
	class StoreStateReceiver extends BroadcastReceiver {

		/**
		 * Only PRODUCE_CHANGE is acted on, and it marks the store item read in MineStateManager. A
		 * null intent or any other action is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (BroadcastActions.PRODUCE_CHANGE.equals(action)) {
					MineStateManager.markItemRead(MineItemType.STORE);
				}
			}
		}
	}
	
	/**
	 * Recomputes all three red dots from MineStateManager whatever the event holds. Each view is
	 * skipped while still null, as it is before onCreateView runs.
	 */
	@Subscribe
	public void onEventMainThread(MineEvent event) {
		if (storeRedPoint != null) {
			final boolean isStoreShow = MineStateManager
					.isItemShown(MineItemType.STORE);
			storeRedPoint.setVisibility(isStoreShow ? View.VISIBLE : View.GONE);
		}

		if (recommendItem != null) {
			final boolean isRecommendShow = MineStateManager
					.isItemShown(MineItemType.RECOMMEND);
			recommendItem.setRedDotVisible(isRecommendShow);
		}

		if (settingItem != null) {
			final boolean isUpdateShow = MineStateManager
					.isItemShown(MineItemType.UPDATE);
			settingItem.setRedDotVisible(isUpdateShow);
		}
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// The tab bar is hidden while the view is built, and onResume shows it again.
		FragmentActivity activity = getActivity();
		if(activity instanceof MoaFragmentTabActivity) {
			((MoaFragmentTabActivity)activity).hideTabBar();
		}
    	// Inflated without a parent, so the layout's root layout params are not applied against
    	// the container.
    	View v = inflater.inflate(R.layout.new_activity_setting, null);
    	
    	// Each bind step only looks up views and attaches listeners; content is filled in later by
    	// the refresh methods in onResume.
    	bindHeaderViews(v);
    	bindStoreViews(v);
    	bindCompanyViews(v);
    	bindSettingViews(v);
    	bindRecommendView(v);
    	
        return v;
    }
    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity host = getActivity();
        if (null != host) {
        	// Page statistics start here and end in onPause, both only while the fragment is
        	// attached to an activity.
        	PageStats.onPageStart(getString(R.string.umengpage_setting));
        	if(host instanceof MoaFragmentTabActivity) {
        		((MoaFragmentTabActivity)host).showTabBar();
        	}
        	
        }
        //事实上在个人中心的接口，不太可能contact == null
        contact = MoaApplication.getInstance().getCurrentContact();
        // A null contact is only logged; the refresh calls below still run and skip their
        // contact-based parts.
        if(contact == null) {
        	AppLogger.log(TAG, "contact is empty");
        }
        // contact must be assigned first, because refreshContactInfo and refreshCompanyInfo read
        // the field rather than fetching it again.
        refreshContactInfo();
        refreshStoreVisibility();
        refreshCompanyInfo();
        refreshSettingItem();
        refreshRecommendItem();
        // Called after the rows have been shown or hidden, so any red-dot updates land on rows
        // whose visibility is already set.
        MineStateManager.refresh();
    }
    @Override
	public void onPause() {
		super.onPause();
		final FragmentActivity host = getActivity();
		if (null != host) {
			PageStats.onPageEnd(getString(R.string.umengpage_setting));
		}
		// Clears the image worker's pause flag each time the page pauses.
		imageWorker.setPauseWork(false);
	}
    
    @Override
    public void onClick(View v) {
    	switch(v.getId()) {
    	case R.id.person_item:
    		//跳转中间个人中心LoginSelfSettingActivity
    		Intent intent = new Intent(getActivity(),LoginSelfSettingActivity.class);
			startActivity(intent);
			break;
    	case R.id.person_user_head:
    		onClickHeadIv();
    		break;
    	case R.id.profession_item:
    		// professionUrl is only set by refreshProfession, so the row does nothing until a
    		// configuration with data and a domain name has been seen.
    		if (getActivity() != null && professionUrl!=null&& !professionUrl.equals("")) {
    			Intent webintent = new Intent(getActivity(), WebBrowserActivity.class);
    			webintent.putExtra("extra_url",
    					professionUrl);    			
    			// The URL goes under extra_url, with a boolean extra keyed "String" set to true.
    			webintent.putExtra("String", true);
    			startActivity(webintent);
    		}
    		break;
    	// Opening the store clears the stored notify flag first.
    	case R.id.store_item: 
    		//点击,清除标志
    		StoreAccountService.setStoreNotifyFlag(false);
    		//跳套客市场
    		IntentLauncher.StoreNavigator.openStoreMainList(getActivity());
    		break;
    	case R.id.cloud_item:
    		//私有云
			startActivity(new Intent(getActivity(),PrivateCloudServiceActivity.class));
			break;
    	case R.id.company_item:
    		//企业认证.详细信息
    		startActivity(new Intent(getActivity(),AdminCompanyActivity.class));
    		break;
    	case R.id.login_web_item:
    		//登陆Web版的二维码扫描功能
			startActivity(new Intent(getActivity(),BarCodeLoginActivity.class));
			break;
    	case R.id.setting_item:
    		//设置
    		startActivity(new Intent(getActivity(),SettingActivity.class));
    		break;
    	case R.id.favorite_item:
    		//我的收藏
    		startActivity(new Intent(getActivity(),MyFavoriteActivity.class));
    		break;
    	case R.id.help_item:
    		//跳转意见反馈和帮助
    		startActivity(new Intent(getActivity(),HelpAndFeetBackSettingActivity.class));
			break;
    	case R.id.recommend_item:
    		//推荐套餐
    		if (getActivity() != null) {
				Intent i = new Intent(getActivity(), RecommendActivity.class);
				startActivity(i);
			}
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * Both the whole header row and the avatar are clickable; the avatar opens the picture viewer
     * rather than the profile screen.
     */
    private void bindHeaderViews(View v) {
    	avatarImage = (ImageView)v.findViewById(R.id.person_user_head);
        usernameText = (TextView)v.findViewById(R.id.person_username);
        departmentText = (TextView)v.findViewById(R.id.person_department);
        positionText = (TextView)v.findViewById(R.id.person_position);
        final View itemView = v.findViewById(R.id.person_item);
        itemView.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
    }
    
    /**
     * Loads the avatar from the contact's thumbnail label, with the name passed along to the image
     * worker, and fills department, position and name.
     */
    private void refreshContactInfo() {
    	if(contact != null) {
	    	PictureInfo info = PictureInfo.newContactSmall(contact.getThumbLabel());
	    	imageWorker.loadImage(info, contact.name, avatarImage);
	    	String dept = contact.getDepartment();
	    	// A non-empty department gets a trailing space, e.g. "Sales" becomes "Sales ", while
	    	// an empty one shows nothing.
	    	departmentText.setText(TextUtils.isEmpty(dept)?"":dept+" ");
	    	String post = contact.getPost();
	    	positionText.setText(TextUtils.isEmpty(post)?"":post);
	    	//判断企业认证
	    	if(contact.pidType == PidType.ADMIN) {
	    		usernameText.setTextColor(getResources().getColor(R.color.admin_special_color));
	    		usernameText.setText(getActivity().getString(R.string.admin_name, contact.getName()));
	    	}else {
	    		usernameText.setText(contact.getName());
	    	}
    	}
    }
    
    /* 图片查看 */
	private void onClickHeadIv() {
		// Opens the full-size viewer for the current contact's avatar; nothing happens when there
		// is no contact.
		if (MoaApplication.getInstance().getCurrentContact() != null) {
			Intent intent = new Intent(getActivity(), ImageShowActivity.class);

			ImJsonParser.ImPictureOrFile imPictureOrFile = JsonUtils.fromJson(
					MoaApplication.getInstance().getCurrentContact().thumbLabel,
					ImJsonParser.ImPictureOrFile.class);
			// The thumbnail label is parsed as JSON. If it does not parse or lacks a fileKey, the
			// viewer is not opened.
			if (imPictureOrFile == null
					|| TextUtils.isEmpty(imPictureOrFile.fileKey)) {
				return;
			}
			// The raw thumbnail label is passed as the single entry of the "hashcode" list, and
			// select_pos 0 selects it.
			ArrayList<String> label = new ArrayList<String>();
			label.add(MoaApplication.getInstance().getCurrentContact().thumbLabel);

			intent.putExtra("save_btn_visible", true);
			intent.putExtra("type", PictureInfo.Type.CONTACT.name());
			intent.putStringArrayListExtra("hashcode", label);
			intent.putExtra("select_pos", 0);

			startActivity(intent);
			AndroidUtils.applyEnterAnimation(getActivity());
		}
	}
    
  //套客云平台和私有云 全部关联.
    private void bindStoreViews(View v) {
    	storeAndCloudLayout =   v.findViewById(R.id.store_and_cloud);
    	storeItem = v.findViewById(R.id.store_item);
       storeRedPoint = v.findViewById(R.id.store_red_point);
       storeDescText = (TextView)v.findViewById(R.id.store_des);
       storeRightValue = (TextView)v.findViewById(R.id.store_right_value); 
       storeBottomLink = v.findViewById(R.id.store_bottom_link);
        cloudItem = v.findViewById(R.id.cloud_item);
        professionItem = (LeftFreeTextImageNormalForm)v.findViewById(R.id.profession_item);
        
        // Each of the three rows routes through onClick by id. Their visibility is decided in
        // refreshStoreVisibility, not here.
        cloudItem.setOnClickListener(this);
        storeItem.setOnClickListener(this);
        professionItem.setOnClickListener(this);
    }
    
    /**
     * Decides the whole group's visibility from three conditions, then each row and divider. For
     * example, store shown, cloud hidden and no profession gives a visible group with only the
     * store row and no store bottom link.
     */
    private void refreshStoreVisibility() {
    	boolean bFlag=StoreFeatureChecker.isProfessionEnabled();
    	// The profession row needs both the profession feature enabled and an admin contact.
    	boolean bProFession=bFlag && MoaApplication.getInstance().getCurrentContact() != null && 
    			MoaApplication.getInstance().getCurrentContact().pidType==PidType.ADMIN;
    	
    	boolean isStoreShow = MineStateManager.isItemEnabled(MineItemType.STORE);
    	boolean isCloudShow = SessionState.isPrivateCloudEnabled();
        //判断各种条目,全无时,整体不显示.
        if(!isStoreShow && !isCloudShow && !bProFession) {
        	// With all three rows off, the whole group is hidden and none of the rows' contents
        	// are refreshed.
        	storeAndCloudLayout.setVisibility(View.GONE);
        }else {
        	storeAndCloudLayout.setVisibility(View.VISIBLE);
        	//1.专业版.2.是管理员.此时显示.
        	if(bProFession){
        		refreshProfession();
            	professionItem.setVisibility(View.VISIBLE);
            	// The profession row's bottom divider shows only if a store or cloud row follows
            	// it.
            	professionItem.showBottomDivider(isStoreShow||isCloudShow);
        	}else{
        		professionItem.setVisibility(View.GONE);
        	}
        	if(isStoreShow) {
        		refreshStoreLayout();
        		storeItem.setVisibility(View.VISIBLE);
        		// The store bottom link separates the store row from the cloud row, so it shows
        		// only when the cloud row is also visible.
        		storeBottomLink.setVisibility(isCloudShow?View.VISIBLE:View.GONE);
        	}else {
        		//关闭
        		storeItem.setVisibility(View.GONE);
        		storeBottomLink.setVisibility(View.GONE);
        	}
        	
        	if(isCloudShow) {
        		cloudItem.setVisibility(View.VISIBLE);
        	}else {
        		cloudItem.setVisibility(View.GONE);
        	}
        }
    }
    
    /**
     * Builds professionUrl from the DC_PROFESSION configuration item and the domain name, and
     * shows the item's time as the row value. A missing item changes nothing.
     */
    private void refreshProfession() {
    	ConfigureItem configItem = StoreService.getConfigureItem(ConfigureModule.DC_PROFESSION);
    	if (configItem != null) {
    		String data = configItem.data;
    		if(data != null && ServerClock.getDomainName() != null) {
    			// Domain name and data are URL-encoded, and rnd is the current epoch milliseconds,
    			// so each build yields a different address.
    			professionUrl="https://m.service.example/service/pro/index.html?"	
    				+"dname="+URLEncoder.encode(ServerClock.getDomainName())
    				+"&data="+URLEncoder.encode(data)
    				+"&rnd="+System.currentTimeMillis();
    		}
    		
    		// A time of zero or less leaves the row value untouched.
    		if(configItem.time > 0 ) {
    			professionItem.setValue(DateUtils.formatTime(configItem.time));
    		}
    	}
    }
    
    /**
     * Resizes the store row depending on the profession feature: 54dp with no description and the
     * "free" label when enabled, 66dp with the description and an empty label otherwise.
     */
    private void refreshStoreLayout() {
		if (StoreFeatureChecker.isProfessionEnabled()) {
			storeDescText.setVisibility(View.GONE);
			ViewGroup.LayoutParams lp = storeItem.getLayoutParams();
			// dpToPx converts the dp height to pixels for the current display density.
			lp.height = DensityUtils.dpToPx(getActivity(), 54);
			storeItem.setLayoutParams(lp);
			storeRightValue.setText(R.string.free);
		} else {
			storeDescText.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = storeItem.getLayoutParams();
			lp.height = DensityUtils.dpToPx(getActivity(), 66);
			storeItem.setLayoutParams(lp);
			storeRightValue.setText("");
		}
    }
    
  //企业认证,手机或pad登陆Web版的二维码扫描功能
    private void bindCompanyViews(View v) {
    	// The company row shows the domain type, and the web-login row opens the barcode login
    	// screen.
    	companyItem = (TextView)v.findViewById(R.id.company_item);
    	loginWebItem = (TextView)v.findViewById(R.id.login_web_item);
    	companyItem.setOnClickListener(this);
    	loginWebItem.setOnClickListener(this);
    }
    
    /**
     * Admins see the domain type inside the admin_company format. Others see the raw domain type,
     * with both rows switched to the grey info text color.
     */
    private void refreshCompanyInfo() {
    	if(contact != null) {    		
    		if(contact.pidType == PidType.ADMIN) {
    			companyItem.setText(getString(R.string.admin_company, DomainService.getDomainType()));	
    		}else {    			
    			companyItem.setText(DomainService.getDomainType());
    			companyItem.setTextColor(getResources().getColor(R.color.text_color_black_info_2));
    			loginWebItem.setTextColor(getResources().getColor(R.color.text_color_black_info_2));
    		}
    	}
    }
    
    //设置收藏帮助和反馈
    private void bindSettingViews(View v) {
    	settingItem = (TextImageNormalForm)v.findViewById(R.id.setting_item);
    	helpItem = (TextView)v.findViewById(R.id.help_item);
    	settingItem.setOnClickListener(this);
    	v.findViewById(R.id.favorite_item).setOnClickListener(this);
    	helpItem.setOnClickListener(this);
    }

   /**
    * The settings row is shown only when the UPDATE item is enabled. The help row's label depends
    * on whether the private cloud is enabled.
    */
   private void refreshSettingItem() {
		boolean isShow = MineStateManager.isItemEnabled(MineItemType.UPDATE);
		settingItem.setVisibility(isShow ? View.VISIBLE : View.GONE);
		if(SessionState.isPrivateCloudEnabled()) {
			helpItem.setText(R.string.help_feek_back2);
		}else {
			helpItem.setText(R.string.help_feek_back);
		}
   }
   
   //推荐套餐 
   private void bindRecommendView(View v) {
	   // The recommend row's red dot is driven by onEventMainThread; only its visibility is set on
	   // resume.
	   recommendItem = (TextImageNormalForm)v.findViewById(R.id.recommend_item);
	   recommendItem.setOnClickListener(this);
   }
   
   /**
    * Shown only when MineStateManager enables the RECOMMEND item, re-checked on every resume.
    */
   private void refreshRecommendItem() {
	   boolean isShow = MineStateManager.isItemEnabled(MineItemType.RECOMMEND);
       recommendItem.setVisibility(isShow?View.VISIBLE:View.GONE);
   }
   
}
