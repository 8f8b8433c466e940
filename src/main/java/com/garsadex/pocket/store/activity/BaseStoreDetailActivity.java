/*
 * Shared base for store product detail screens. It reads a product, or just a product id, from the
 * launching intent and wraps a subclass-built header in a pull-to-refresh scroll view. It then
 * fetches product details and service info through StoreService and hands the results to
 * subclasses through bindProduct and bindServiceInfo. Network callbacks move to the UI thread and
 * return early once the activity is destroyed. The membership check (isManager) and the profession
 * feature flag decide whether the buy bar, the apply-for-privilege headline and the on/off switch
 * appear. A ProductEvent on the event bus reloads both product and service info, and static
 * helpers open a multi-select contact chooser and judge whether a service or its per-person grants
 * are still valid.
 */
package com.garsadex.pocket.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.StoreAttachment;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.activity.chooser.fragments.ChooserHelper;
import com.garsadex.pocket.roster.activity.chooser.option.HeaderStyle;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.statistics.net.OprtProto;
import com.garsadex.pocket.statistics.net.PublicContactsRsp;
import com.garsadex.pocket.store.adapter.StoreDetailAdapter;
import com.garsadex.pocket.store.listener.OnIconClickListener;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.entity.PersonInfo;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ProductConfig;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.entity.ProfessionStorePara;
import com.garsadex.pocket.store.entity.ServerItemInfo;
import com.garsadex.pocket.store.event.ProductEvent;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.util.ConfigureModuleMapper;
import com.garsadex.pocket.store.util.StoreFeatureChecker;
import com.garsadex.pocket.store.util.StoreMemberChecker;
import com.garsadex.pocket.store.widget.StoreDetailTextView;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.PhoneUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.garsadex.pocket.workflow.widget.TextFieldView;
import com.uilib.pullrefresh.ui.PullToRefreshBase;
import com.uilib.pullrefresh.ui.PullToRefreshScrollView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Subclasses supply the header view, title, extra UI setup and the two bind methods. They are also
 * expected to assign detailView and adapter, which this class never assigns; every use of them is
 * null-checked.
 */
public abstract class BaseStoreDetailActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Comes from the intent. It can be empty when a parcelled product is passed, so quiet reloads
	 * use product.productId instead.
	 */
	protected String productId;
	protected boolean fromIm;
	//咨询热线
	private String storePhone;
	// 服务信息
	public ServerItemInfo serviceInfo;
	// 产品明细
	protected Product product;
	/**
	 * Set from the product's type code or the type extra. If there is no product and no extra,
	 * getStringExtra returns null, so this can end up null rather than empty.
	 */
	public String productType = "";
	/**
	 * Stays UNKNOWN unless a product is present or a non-empty type extra can be parsed.
	 */
	public ProductType productKind = ProductType.UNKNOWN;
	/**
	 * Seeded from the intent extra and overwritten by the StoreMemberChecker result. When the
	 * check fails, the intent value stands.
	 */
	public boolean isManager;
	// 购买完成后跳转回的activity
	protected Class returnWhenBoughtClass;
	// 适配器
	protected StoreDetailAdapter adapter;

	// 标题栏
	private TitleBar titleBar;
	// 内容区域
	protected RecyclerView recyclerView;
	private View contentView;
	private View retryView;
	private PullToRefreshScrollView pullRefreshView;
	// 若不是管理员，显示此内容
	protected TextView headlineView;
	protected TextView subtitleView;
	protected LinearLayout buyApplyLayout;

	// 底部购买栏
	protected StoreDetailTextView detailView;
	/** 已购服务的有效期（只在部分详情页显示） */
	protected TextView periodView;

	/**
	 * Created with the no-argument constructor during activity construction, so it uses the main
	 * looper and its posted runnables run on the UI thread.
	 */
	protected Handler handler = new Handler();
	/**
	 * Returning false keeps the fetched result in serviceInfo but skips bindServiceInfo. The
	 * in-flight flag is cleared either way.
	 */
	public boolean isServiceLoadEnabled() {
		return true;
	}

	/**
	 * Called once from initViews. The returned view is the only child added to the scroll view and
	 * is hidden during a full reload.
	 */
	public abstract View createHeaderView();

	/**
	 * Receives the intent product (possibly null) in onCreate, and null with showToast false after
	 * a failed fetch, so implementations must accept null.
	 */
	public abstract void bindProduct(Product p, boolean showToast);

	/**
	 * Can receive null, for example on the profession path for type 2 products or after the module
	 * switch is turned off.
	 */
	public abstract void bindServiceInfo(ServerItemInfo info);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_detail_activity);
		// Must come first because initViews and updateBuyApplyVisibility read product. If neither
		// product nor id is present, finish() is called but the rest of onCreate still runs.
		readIntentExtras();
		initOptionalViews();
		initViews();
		initTitleBar();
		setupSubclassUi();
		// Binds the intent product at once so a parcelled product shows content before any network
		// result arrives.
		bindProduct(product, true);
		refreshProfessionStatus();
		setupDetailClickListener();
		loadStorePhone();
		loadServicePhone();
		// Paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
		pullRefreshView.onPullDownRefreshComplete();

		// With a parcelled product the screen is already filled, so after the membership check
		// only a delayed quiet refresh runs. Without one, a loading dialog is shown and a full
		// reload by productId follows. Both paths continue the same way on a check error.
		if (product != null) {
			StoreMemberChecker.checkMember(new StoreCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean checkResult) {
					isManager = checkResult;
					reloadProductDetailsDelayed();
					updateBuyApplyVisibility();
				}

				@Override
				public void onError(int errCode, String errMsg) {
					reloadProductDetailsDelayed();
					updateBuyApplyVisibility();
				}
			});
		} else {
			showLoading("");
			StoreMemberChecker.checkMember(new StoreCallback<Boolean>() {
				@Override
				public void onSuccess(Boolean checkResult) {
					isManager = checkResult;
					refreshDetailsOnUi();
				}

				@Override
				public void onError(int errCode, String errMsg) {
					refreshDetailsOnUi();
				}
			});
		}

		// In the profession version the bottom bar is reset and the phone button, right title item
		// 0, is hidden.
		if (StoreFeatureChecker.isProfessionEnabled()) {
			detailView.resetViews();
			View rightItem = titleBar.getRightItem(0);
			if (rightItem != null) {
				rightItem.setVisibility(View.GONE);
			}
		}

		// Screens opened from IM also hide the profession switch.
		if (fromIm) {
			resetDetailViews();
		}
	}

	/**
	 * Full reload by the intent id: content is hidden and a loading dialog shown. The scroll back
	 * to top waits 400 ms for managers and 600 ms otherwise.
	 */
	private void refreshDetailsOnUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadProductInfo(productId, true);
				loadServiceInfo(productId, productType);
				long delay = isManager ? 400L : 600L;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 滚动回顶部
						pullRefreshView.getRefreshableView()
								.fullScroll(View.FOCUS_UP);
					}
				}, delay);
			}
		});
	}

	public Class getReturnWhenBoughtClass() {
		return returnWhenBoughtClass;
	}

	/**
	 * The retry view is shown only after a failed full reload (resetViews true).
	 */
	protected void setRetryVisible(boolean isVisible) {
		retryView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Repeats the same full reload that failed, by the intent productId.
	 */
	protected void retryLoad() {
		retryView.setVisibility(View.GONE);
		loadProductInfo(productId, true);
		loadServiceInfo(productId, productType);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Used for screens opened from IM: clears the bottom bar, hides the switch and hides the phone
	 * button.
	 */
	protected void resetDetailViews() {
		detailView.resetViews();
		detailView.hideProfessionItem();
		View rightItem = titleBar.getRightItem(0);
		if (rightItem != null) {
			rightItem.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The adapter is only assigned by subclasses, so it can be null here.
		if (adapter != null) {
			adapter.release();
		}

		EventBus.getDefault().unregister(this);
	}

	/**
	 * 延时重新拉取商品详情和服务信息
	 */
	private void reloadProductDetailsDelayed() {
		// Only runs when a product object exists, because it reloads by product.productId rather
		// than the id field.
		if (product == null) {
			return;
		}
		// After 300 ms it reloads quietly (no dialog; errors become toasts), then scrolls to the
		// top 500 ms after the requests are issued.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadProduct(product.productId);
				loadServiceInfo(product.productId, product.getTypeCode());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 滚动回顶部
						pullRefreshView.getRefreshableView()
								.fullScroll(View.FOCUS_UP);
					}
				}, 500);
			}
		}, 300);
	}

	/**
	 * The preference key depends on whether private cloud is enabled. An empty value falls back to
	 * the bundled phone string. loadServicePhone runs right after and may overwrite this with the
	 * server's first store phone.
	 */
	private void loadStorePhone() {
		SharePreferenceUtil sp = MoaApplication.getInstance().getPreferences();
		if (SessionState.isPrivateCloudEnabled()) {
			storePhone = sp.getString("store_phone_private");
		} else {
			storePhone = sp.getString("store_phone");
		}
		if (TextUtils.isEmpty(storePhone)) {
			storePhone = getString(R.string.custom_phone);
		}
	}

	/**
	 * Hook that runs before initViews, so base views are not yet assigned when it is called.
	 */
	protected void initOptionalViews() {
	}

	/**
	 * Runs after initViews and initTitleBar, so base views and the title bar already exist.
	 */
	public abstract void setupSubclassUi();

	public void initViews() {
		buyApplyLayout = (LinearLayout) findViewById(R.id.ll_buy_apply);
		headlineView = (TextView) findViewById(R.id.textViewHeadline);
		retryView = findViewById(R.id.tv_touch_to_retry);
		retryView.setOnClickListener(this);
		pullRefreshView = (PullToRefreshScrollView) findViewById(R.id.pull_view);
		pullRefreshView.getRefreshableView().setBackgroundResource(R.color.activity_bg2);
		contentView = createHeaderView();
		pullRefreshView.getRefreshableView().addView(contentView);

		pullRefreshView.getRefreshableView().setFillViewport(true);
		pullRefreshView.setPullRefreshEnabled(true);
		// Pull-down reloads quietly, but only when the product field is non-null. The fetch
		// callback's parameter shadows the field, so this class never stores the fetched product
		// itself.
		pullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				if (product != null) {
					loadProduct(product.productId);
					loadServiceInfo(product.productId, product.getTypeCode());
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});

		// Colors only the appended apply text. For example, with a 10-character prompt and
		// 4-character apply text, start is 11 (after the space) and end is 15. indexOf finds the
		// first match, so if the prompt contained the same text, that earlier copy would be
		// colored.
		String apply = getString(R.string.apply_privile);
		String totalStr = getString(R.string.ask_for_store_privilege) + " " + apply;
		int start = totalStr.indexOf(apply);
		int end = start + apply.length();
		SpannableStringBuilder ssb = new SpannableStringBuilder(totalStr);
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.workflow_link_text_color)),
				start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		headlineView.setText(ssb);

		// With no product yet, this is decided later by the membership callback or a successful
		// fetch.
		if (product != null) {
			updateBuyApplyVisibility();
		}
	}

	/**
	 * Wrapped in runOnUiThread because it is also called from membership callbacks. Profession
	 * version: the headline and apply layout are hidden and the buy button is left untouched.
	 * Otherwise a non-manager viewing a type 2 product gets the apply headline and a disabled buy
	 * button; every other case hides them and enables buying.
	 */
	private void updateBuyApplyVisibility() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (StoreFeatureChecker.isProfessionEnabled()) {
					headlineView.setVisibility(View.GONE);
					buyApplyLayout.setVisibility(View.GONE);
				} else {
					if (!isManager && product != null && 2 == product.type) {
						headlineView.setVisibility(View.VISIBLE);
						buyApplyLayout.setVisibility(View.VISIBLE);
						// The listener is reassigned on each call; it replaces the previous one
						// rather than adding a second.
						headlineView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								IntentLauncher.WorkflowNavigator.openStorePrivilege(BaseStoreDetailActivity.this, "-13", "");
							}
						});
						if (detailView != null) {
							detailView.setBuyButton(false);
						}
					} else {
						headlineView.setVisibility(View.GONE);
						buyApplyLayout.setVisibility(View.GONE);
						if (detailView != null) {
							detailView.setBuyButton(true);
						}
					}
				}
			}
		});
	}

	public abstract int getTitleResId();

	/**
	 * Back and phone buttons both report to onClick through this activity as listener, with the
	 * ids view_title_left and view_title_right.
	 */
	public void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, getTitleResId(), this,
				ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker,
				ImageButton.class, R.drawable.public__toolbar__phone);
	}

	public void readIntentExtras() {
		// Keys must match what launchers put in the intent. Missing extras yield null or false.
		product = getIntent().getParcelableExtra("product_info");
		productId = getIntent().getStringExtra("extra_product_id");
		fromIm = getIntent().getBooleanExtra("extra_form_im", false);
		isManager = getIntent().getBooleanExtra("extra_is_manager", false);
		// Either a parcelled product or a non-empty id is required; with neither, the screen
		// finishes.
		if (product == null && TextUtils.isEmpty(productId)) {
			AppLogger.d("BaseStoreDetailActivity", "productInfo is null");
			finish();
		} else {
			if (product != null) {
				productKind = product.getType();
				productType = product.getTypeCode();
			} else {
				// May return null; TextUtils.isEmpty covers that case, leaving productKind at
				// UNKNOWN.
				productType = getIntent().getStringExtra("extra_product_type");
				if (!TextUtils.isEmpty(productType)) {
					productKind = Product.parseProductType(productType);
				}
			}
			// Null when the extra is absent. It is passed through to order submission as the
			// screen to return to after buying.
			returnWhenBoughtClass = (Class) getIntent().getSerializableExtra("extra_return_when_bought");

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_title_left:
				finish();
				break;
			case R.id.view_title_right:
				callStorePhone();
				break;
			case R.id.tv_touch_to_retry:
				retryLoad();
				break;
			default:
				break;
		}
	}

	private void callStorePhone() {
		// Dials whatever storePhone holds at tap time: the preference value, the bundled default,
		// or the server number if it has arrived.
		PhoneUtils.dial(this, storePhone);
	}

	/**
	 * 设置点击购买或者申请特权的事件点击监听
	 */
	private void setupDetailClickListener() {
		if (detailView != null) {
			detailView.setClickListener(new OnIconClickListener() {
				@Override
				public void onIconClick(View view) {
					// Persons are copied into a fresh list, which is empty when service info or
					// its persons are missing.
					ArrayList<PersonInfo> persons = new ArrayList<>();
					if (serviceInfo != null && CollectionUtils.isNotEmpty(serviceInfo.persons)) {
						persons.addAll(serviceInfo.persons);
					}
					IntentLauncher.StoreNavigator.openSubmitOrder(BaseStoreDetailActivity.this, product, persons, returnWhenBoughtClass);
				}
			});
		}
	}
	/**
	 * Quiet variant: no dialog, and failures become a toast.
	 */
	public void loadProduct(String productId) {
		loadProductInfo(productId, false);
	}

	public void loadProductInfo(String productId, final boolean resetViews) {
		AppLogger.d("BaseStoreDetailActivity", "loadNet productId:" + productId);
		// A full reload hides content and shows a dialog; its failure shows the retry view instead
		// of a toast.
		if (resetViews) {
			contentView.setVisibility(View.GONE);
			showLoading("");
		}
		StoreService.fetchProduct(productId, new StoreCallback<Product>() {

			@Override
			public void onSuccess(final Product product) {
				AppLogger.d("BaseStoreDetailActivity", "loadNet productId success");
				if (resetViews) {
					// Fired only on full reloads. Failures are only logged.
					StoreService.getCoupons(null, new StoreCallback<List<Coupon>>() {
						@Override
						public void onSuccess(List<Coupon> coupons) {
						}

						@Override
						public void onError(int errCode, String errMsg) {
							AppLogger.d("BaseStoreDetailActivity", "getCouponLists failed  error = " + errCode + " message : " + errMsg);
						}
					}, false);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The callback can arrive after the user has left; touching views then is
						// skipped.
						if (isActivityDestroyed()) {
							return;
						}
						if (resetViews) {
							dismissLoadingDialog();
						}
						contentView.setVisibility(View.VISIBLE);
						pullRefreshView.onPullDownRefreshComplete();
						bindProduct(product, true);
						// Switch and buy bar are re-evaluated after binding. Both read the product
						// field, not the fetched object.
						refreshProfessionStatus();
						updateBuyApplyVisibility();
					}
				});
			}

			@Override
			public void onError(final int errCode, final String errMsg) {
				AppLogger.d("BaseStoreDetailActivity", "loadNet productId failed error:" +
						errCode + " message:" + errMsg);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed()) {
							return;
						}
						if (!resetViews) {
							showCenterToast(new ErrorHandler().withError(BaseStoreDetailActivity.this, errCode, errMsg));
						} else {
							dismissLoadingDialog();
							setRetryVisible(true);
						}
						pullRefreshView.onPullDownRefreshComplete();
						// Both failure modes bind null, so subclasses must clear or keep their
						// display for a null product.
						bindProduct(null, false);
						refreshProfessionStatus();
					}
				});
			}
		});
	}

	public void loadServiceInfo(String productId, String productType) {
		// Always passes true as the third argument to fetchServiceInfo.
		fetchServiceInfo(productId, productType, true);
	}

	/**
	 * Guards against overlapping requests: a second call while one is in flight is dropped, not
	 * queued. It is cleared on error, when loading is disabled, or after binding.
	 */
	private boolean serviceLoading;
	public void fetchServiceInfo(String productId, String productType, boolean onlyLocal) {
		if (!serviceLoading) {
			serviceLoading = true;
		} else {
			return;
		}
		StoreCallback<ServerItemInfo> callback = new StoreCallback<ServerItemInfo>() {

			@Override
			public void onSuccess(final ServerItemInfo result) {
				AppLogger.d("BaseStoreDetailActivity", "loadServiceInfo  success");
				serviceInfo = result;
				if (!isServiceLoadEnabled()) {
					serviceLoading = false;
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed()) {
							return;
						}
						bindServiceInfo(result);
						serviceLoading = false;
					}
				});
			}

			@Override
			public void onError(int errCode, String errMsg) {
				serviceLoading = false;
				AppLogger.d("BaseStoreDetailActivity", "loadServiceInfo  failed error:" +
						errCode + " message:" + errMsg);
			}
		};
		// Profession version with a type 2 product: the callback runs synchronously with null,
		// setting serviceInfo to null and binding null. Other profession cases fetch by type code.
		// The non-profession version fetches by product id.
		if (StoreFeatureChecker.isProfessionEnabled()) {
			if (product != null) {
				if (product.type == 2) {
					callback.onSuccess(null);
				} else {
					StoreService.fetchServiceInfoByType(this, productType, callback);
				}
			} else {
				StoreService.fetchServiceInfoByType(this, productType, callback);
			}
		} else {
			StoreService.fetchServiceInfo(productId, callback, onlyLocal);
		}
	}

	/**
	 * Never returns null. It keeps only non-null attachments whose type is "picture" and whose
	 * file is set, in their original order.
	 */
	public List<StoreAttachment> getPictureAttachments(Product p) {
		List<StoreAttachment> result = new ArrayList<StoreAttachment>();
		if (p != null && CollectionUtils.isNotEmpty(p.getAttachments())) {
			for (StoreAttachment attachment : p.getAttachments()) {
				if (attachment != null && "picture".equals(attachment.type) && attachment.file != null) {
					result.add(attachment);
				}
			}
		}
		return result;
	}

	private void loadServicePhone() {
		new OprtProto().getPublicMsg(new ResultCallback() {
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> r) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Skipped once the activity is finishing or destroyed, so a late response
						// changes nothing.
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						if (r.isError) {
							AppLogger.d("BaseStoreDetailActivity", "get service number return error:  " +
									new ErrorHandler().getErrorMessage(BaseStoreDetailActivity.this, r.errorCode)
									+ "  (" + r.errorCode + ")");
						} else {
							@SuppressWarnings("unchecked")
							PublicContactsRsp rsp = (PublicContactsRsp) r.data;
							if (rsp != null) {
								List<String> phoneList = rsp.store_phones;
								if (phoneList != null && phoneList.size() > 0  ) {
									// Only the first store phone is used. On error, or with an
									// empty list, the earlier value is kept.
									storePhone = phoneList.get(0);

								}else{
									AppLogger.d("BaseStoreDetailActivity", "rsp.phones == " + rsp.phones);

								}
							}else{
								AppLogger.d("BaseStoreDetailActivity", "rsp == null");
							}
						}

					}
				});
			}
		});

	}

	/**
	 * 拉取产品配置，显示开启或关闭状态
	 */
	protected void bindOnOffItem(String textContent, final TextFieldView textFieldView, final View textfieldContainer, final View.OnClickListener clientListener) {
		//如果显示开启或者关闭按钮
		StoreService.fetchProductConfigs(textContent, new StoreCallback<List<ProductConfig>>() {
			@Override
			public void onSuccess(final List<ProductConfig> result) {
				// A null result, or a finishing or destroyed activity, leaves the field in its
				// current state.
				if (isActivityDestroyed() || isFinishing() || result == null) {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only the first config counts. A value of 1 shows the open label and any
						// other value shows the close label. On an empty list or an error, the
						// field's visibility is not changed.
						if (result != null && result.size() > 0) {
							ProductConfig config = result.get(0);
							textFieldView.setVisibility(View.VISIBLE);
							textfieldContainer.setVisibility(View.VISIBLE);
							if (config.value == 1) {
								textFieldView.setTextItemValue(R.string.kaiqi);
							} else {
								textFieldView.setTextItemValue(R.string.close);
							}
							textFieldView.setOnClickListener(clientListener);
						}
					}
				});
			}

			@Override
			public void onError(int errCode, String errMsg) {
			}
		});
	}

	/**
	 * With the default thread mode this runs on the posting thread despite its name. It only
	 * starts requests, whose results return to the UI thread.
	 */
	@Subscribe
	public void onEventMainThread(ProductEvent event) {
		AppLogger.d("BaseStoreDetailActivity", "onEventMainThread ProductEvent");
		if (product != null) {
			loadProduct(product.productId);
			loadServiceInfo(product.productId, product.getTypeCode());
		}
	}

	/**
	 * 带分组，带已选员工，多选模式员工选择
	 */
	@SuppressWarnings("rawtypes")
	public static void startContactChooser(Activity activity, String tittle, boolean all, List<Contact> selectList) {
		// Same as startContactChooserWithType with no request code.
		startContactChooserWithType(activity, tittle, all, selectList, null);
	}

	/**
	 * 带分组，带已选员工，多选模式员工选择
	 */
	@SuppressWarnings("rawtypes")
	public static void startContactChooserWithType(Activity activity, String tittle, boolean all, List<Contact> selectList, Integer sort) {
		// A null selection is treated as an empty one.
		if (selectList == null) {
			selectList = new ArrayList<Contact>();
		}
		// Selection and chosen groups live on the application object and are shared between
		// choosers, so they are cleared before new state is set.
		MoaApplication.getInstance().getContactSelection().clear();

		ChooserParamHolder.resetAll();
		if (MoaApplication.getInstance().getChosenGroups() != null) {
			MoaApplication.getInstance().getChosenGroups().clear();
		}
		if (MoaApplication.getInstance().getContactSelection() != null) {
			MoaApplication.getInstance().getContactSelection().clear();
		}

		// When all is true, the all-members group is chosen and selectList is ignored.
		if (all) {
			MoaApplication.getInstance().getChosenGroups().add(ChooserHelper.createAllMemberGroup(
					activity));
		} else if (MoaApplication.getInstance().getContactSelection() != null) {
			MoaApplication.getInstance().getContactSelection().setSelectedContacts(selectList);
		}

		ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
		// Multi-select, groups enabled, no header, excluding the current user.
		builder.withChooseMode(ChooserType.TYPE_CHOOSE_CUSTOMIZE).withExtensionTag(0).withSingleChoice(false)
				.withIncludeSelf(false).withActivity(activity).withShowHeader(false).withGroupEnabled(true)
				.withHeaderStyle(HeaderStyle.TYPE_DEFAULT).withChooseType(ChooseMode.TYPE_NONE).
				withTitleName(tittle);
		// The request code goes into the chooser params only when sort is non-null. The chooser is
		// started with startActivity, not startActivityForResult.
		if (sort != null) {
			builder.withRequestCode(sort);
		}

		Intent intent = new Intent(activity, CommonChooseActivity.class);
		intent.putExtra("choose_param", builder.build());
		intent.putExtra("animType", true);
		activity.startActivity(intent);
	}

	/**
	 * 判断服务是否有效或者过期
	 */
	public boolean isServiceValid(ServerItemInfo serverItem) {
		// currentDate is the start of the current server day: the date is formatted, given a
		// 00:00:00 suffix and parsed back. If parsing fails it stays 0, so any positive endTime
		// counts as valid.
		long currentDate = 0;
		try {
			currentDate = DateUtils.parse(DateUtils.format(ServerClock.getServerTime(),
					DateUtils.DATE_PATTERN) + " 00:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Without a persons list, validity depends on endTime alone. For example, an endTime equal
		// to today's 00:00 is not greater than currentDate, so it is expired, while tomorrow's
		// 00:00 is valid. With persons, at least one person must still be valid. A null serverItem
		// is invalid.
		if (serverItem != null && (serverItem.persons == null || serverItem.persons.size() == 0)) {
			AppLogger.d("BaseStoreDetailActivity", "endTIme:" + serverItem.endTime + " server time:" + currentDate);
			if (serverItem.endTime > currentDate) {
				return true;
			} else {
				return false;
			}
		} else {
			if (serverItem != null && serverItem.persons != null && serverItem != null
					&& serverItem.persons != null && serverItem.persons.size() > 0) {
				if(countValidPersons(serverItem.persons) > 0){
					return true;
				} else {
					// 限制人员到期
					return false;
				}
			}else{
				return false;
			}
		}
	}
	/**
	 * 检查每个人有效期 不过期才有效
	 */
	public int countValidPersons(List<PersonInfo> personAasks) {
		// Null or empty input returns 0. Null entries are skipped. Each time is compared with the
		// exact server time, not the start of the day.
		int count = 0;
		if (!CollectionUtils.isNotEmpty(personAasks)) {
			return count;
		}
		long now = ServerClock.getServerTime();
		for (PersonInfo pinfo : personAasks) {
			if (pinfo != null && pinfo.time > now) {
				count++;
			}
		}
		return count;
	}
	public void refreshProfessionStatus() {
		// Profession version: the switch is hidden when there is no product or the product is type
		// 3. Otherwise it starts from the cached module state and sends changes to the server.
		// Non-profession screens always hide it.
		if (StoreFeatureChecker.isProfessionEnabled()) {   //职业版
			if (detailView != null) {
				detailView.resetViews();
				if (product != null) {
					if (product.type == 3) {
						detailView.hideProfessionItem();
					} else {
						// 获取产品开关状态
						boolean isOpen = StoreService.isModuleEnabled(ConfigureModuleMapper.getModuleByName(product.getTypeCode()));
						detailView.setProfessionOnOffStatus(isOpen);
						detailView.setProfessionOnOffClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The status read after the tap is treated as the requested state
								// and sent as 1 for open, 0 for close. Without a network
								// connection the switch is flipped back and nothing is sent.
								final boolean currentStatus = detailView.getProfessionOnOffStatus();
								final ProfessionStorePara para = new ProfessionStorePara();
								para.productId = product.getTypeCode();
								para.status = currentStatus ? 1 : 0;
								if (!NetChangeReciver.isNetworkAvailable()) {
									showCenterToastRes(R.string.network_is_not_currently_available);
									detailView.setProfessionOnOffStatus(!currentStatus);
								} else {
									showLoading(getString(currentStatus ? R.string.opening_now : R.string.closing));
									StoreService.updateProfessionStatus(para, new ResultCallback2<ProfessionStorePara>() {
										@Override
										public void onSuccess(final ProfessionStorePara data, List<ProfessionStorePara> related) {
											if (isFinishing() || isActivityDestroyed()) {
												return;
											}
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// On success the cache is updated so later
													// isModuleEnabled calls agree. Opening reloads
													// service info, while closing binds null service
													// info.
													detailView.setProfessionOnOffStatus(currentStatus);
													ConfigureItem ci = new ConfigureItem(data.productId, currentStatus);
													StoreService.cache.put(ConfigureModuleMapper.getModuleByName(ci.module), ci, null);
													if (currentStatus) {
														if (product != null) {
															loadServiceInfo(product.productId, product.getTypeCode());
														} else {
															loadServiceInfo(productId, productType);
														}
													} else {
														bindServiceInfo((ServerItemInfo) null);
													}
													dismissLoadingDialog();
												}
											});
										}

										@Override
										public void onFailure(int errorCode) {
											if (isFinishing() || isActivityDestroyed()) {
												return;
											}
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													dismissLoadingDialog();
													showToast(getFormattedLabel(errorCode));
													// On failure the switch is flipped back to its state
													// before the tap, and an error message is shown.
													detailView.setProfessionOnOffStatus(!currentStatus);
												}
											});
										}
									});
								}
							}
						});
						// The switch stays hidden on screens opened from IM, matching
						// resetDetailViews.
						if (!fromIm) {
							detailView.showProfessionItem();
						} else {
							detailView.hideProfessionItem();
						}
					}
				} else {
					detailView.hideProfessionItem();
				}
			}
		} else {
			if (detailView != null) {
				detailView.hideProfessionItem();
			}
		}
	}

}
