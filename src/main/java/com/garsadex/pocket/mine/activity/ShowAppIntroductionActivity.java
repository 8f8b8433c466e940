/*
 * Shows a full-screen, swipeable introduction for one app. A background thread reads a JSON asset
 * and picks the entry chosen by the "appIndex" intent extra. It then appends a final thanks page,
 * and the UI thread builds the pager, the row of dots and the three text lists. Each page is
 * either a name page (a name and no image key) or an image page. An image page's bitmap comes from
 * the image cache, or else is requested from the image loader, and is then scaled to the screen
 * width. The adapter and the activity share viewCache and currentPosition. showPage indexes
 * dotViews, names, titles and descriptions by page, and setupPager fills all of them from the
 * content list before it shows page 0.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.ImageLoadCallback;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.vo.AppShowContentClass;
import com.garsadex.pocket.mine.vo.AppShowJsonClass;
import com.garsadex.pocket.utils.AndroidUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//显示应用介绍页面
public class ShowAppIntroductionActivity extends BaseImageCacheActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private static final String TAG = ShowAppIntroductionActivity.class.getSimpleName();
	private ViewGroup dotContainer;//底部的点视图的容器
	private List<String> names;//引导页的name
	private List<String> titles;//title;
	private List<String> descriptions;//描述
	/**
	 * Set by instantiateItem to the position it is building; loadLargeImage reads it to choose the
	 * image key, so it follows the page being instantiated rather than the page on screen.
	 */
	private int currentPosition;
	/**
	 * Screen size in pixels, read once in initViews and used by scaleToScreen to fit bitmaps to
	 * the display.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Keyed by page position: destroyItem removes an entry, so a page that scrolls back into range
	 * is inflated again and its image reloaded.
	 */
	private SparseArray<View> viewCache;//viewPager的子页面的缓存，提高加载速度
	/**
	 * Written by the loader thread in loadIntroData and read on the UI thread after setupPager is
	 * posted with runOnUiThread.
	 */
	private AppShowJsonClass introData;
	/**
	 * One dot per content item, in page order, so index i is the dot for page i.
	 */
	private List<ImageView> dotViews;
	/**
	 * 控件
	 */
	private TextView tryLoadView;
	private View contentView;
	private View groupContainer;
	private ViewPager viewPager;
	private TextView titleView;
	private TextView descriptionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置为无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/*创建全屏窗口*/
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The no-title feature and the fullscreen flag come before setContentView, because Android
		// requires window features to be requested before content is added.
		setContentView(R.layout.activity_show_app_introduction);
		initViews();
		// initViews must run first, because loadData starts with showRetryState, which touches the
		// views found there.
		loadData();
	}

	//隐藏内容，并显示加载进度
	private void showRetryState(String msg) {
		tryLoadView.setVisibility(View.VISIBLE);
		groupContainer.setVisibility(View.GONE);
		contentView.setVisibility(View.GONE);
		viewPager.setVisibility(View.GONE);
		tryLoadView.setText("");
		// The progress dialog is only opened when none is showing, so repeated calls do not stack
		// dialogs.
		if (!isProgressShowing()) {
			showLoading(msg);
		}
	}

	//显示正常的状态
	private void showContent() {
		tryLoadView.setVisibility(View.GONE);
		groupContainer.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);

		if (isProgressShowing()) {
			//关闭加载进度
			dismissLoadingDialog();
		}
	}

	private void initViews() {
		contentView = findViewById(R.id.content_contain);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		dotContainer = (ViewGroup) findViewById(R.id.viewGroup);
		tryLoadView = (TextView) findViewById(R.id.try_load);
		tryLoadView.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.introduction_title);
		descriptionView = (TextView) findViewById(R.id.introduction_description);
		groupContainer = findViewById(R.id.view_group_container);
		titles = new ArrayList<String>();
		descriptions = new ArrayList<String>();
		names = new ArrayList<String>();
		viewCache = new SparseArray<View>();
		dotViews = new ArrayList<ImageView>();
		// initViews uses imageWorker here, so initImageCache must already have created it.
		imageWorker.setExitTasksEarly(false);
		// Screen width and height are captured once here; rotation or a resize after this point is
		// not reflected in scaling.
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	protected void initImageCache() {
		imageWorker = new ImageLoaderBuilder(this, false).build();
	}

	private void collectIntroTexts() {
		// Copies name, title and describe into three parallel lists in content order, so index i
		// in each list describes page i; null or empty values are kept and handled later by
		// showPage.
		if (introData == null || introData.content == null || introData.content.size() == 0) {
			return;
		}

		for (int i = 0; i < introData.content.size(); i++) {
			String name = introData.content.get(i).name;
			String title = introData.content.get(i).title;
			String description = introData.content.get(i).describe;
			names.add(name);
			titles.add(title);
			descriptions.add(description);
		}

	}

	private void createDots() {
		if (introData == null || introData.content == null || introData.content.size() == 0) {
			return;
		}
		// The first dot starts selected to match showPage(0); the 8 px margins on each side space
		// the dots out inside the container.
		dotViews.clear();
		for (int i = 0; i < introData.content.size(); i++) {
			ImageView simpleView = new ImageView(this);
			simpleView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			if (i == 0) {
				simpleView.setBackgroundResource(R.drawable.shape_app_instroduction_bottom_select_mark);
			} else {
				simpleView.setBackgroundResource(R.drawable.shape_app_instruduction_bottom_not_select_mark);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params.leftMargin = 8;
			params.rightMargin = 8;
			dotContainer.addView(simpleView, params);
			dotViews.add(simpleView);
		}
	}

	private void setupPager() {
		// Order matters: showPage(0) indexes dotViews and names, so createDots and
		// collectIntroTexts must run before it.
		if (introData != null) {
			MyAdapter adapter = new MyAdapter(this);
			adapter.setData(introData.content);
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(this);

			//创建底部的点
			createDots();

			//收集所有的文字
			collectIntroTexts();

			showPage(0);//显示第一个页面
		} else {
			showToastRes(R.string.data_error);
		}
	}

	public class MyAdapter extends PagerAdapter {
		/**
		 * A private copy of the content list; setData ignores null and keeps the previous pages.
		 */
		private List<AppShowContentClass> pageData;
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			pageData = new ArrayList<AppShowContentClass>();
			inflater = LayoutInflater.from(context);
		}

		public void setData(List<AppShowContentClass> data) {
			if (data != null) {
				pageData.clear();
				pageData.addAll(data);
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return pageData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			viewCache.delete(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The position is recorded before the page is built so that loadLargeImage, called
			// below, requests the image for this page.
			currentPosition = position;
			View root = null;
			// A cached view is re-added to the container instead of being inflated again.
			if (viewCache.get(position) != null) {
				root = viewCache.get(position);
				container.addView(root);
			} else {
				String name = pageData.get(position).name;
				String url = pageData.get(position).androidimg;
				// A page with a name and no image key uses the name layout; every other page uses
				// the image layout. For example, the appended thanks item has name "thanks" and
				// androidimg null, so it gets the name layout.
				if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(url)) {
					//只有名称的页面
					root = inflater.inflate(R.layout.show_app_introduction_name_page, null);
					final View root_content = root.findViewById(R.id.root_content);
					final View content_thanks = root.findViewById(R.id.content_thanks);

					// The last index is always the thanks item that loadIntroData appends. It
					// shows the thanks view, which closes the screen when clicked.
					if (currentPosition == introData.content.size() - 1) {
						//最后一个
						content_thanks.setVisibility(View.VISIBLE);
						root_content.setVisibility(View.GONE);
						//最后一页的时候
						content_thanks.setOnClickListener(ShowAppIntroductionActivity.this);
					} else {
						//其它页面
						content_thanks.setVisibility(View.GONE);
						root_content.setVisibility(View.VISIBLE);

						//显示名称
						TextView textView = (TextView) root.findViewById(R.id.show_name);
						textView.setText(name);
						// Tapping a regular name page advances the pager through onClick.
						root_content.setOnClickListener(ShowAppIntroductionActivity.this);
					}

				} else {
					//图片页面
					root = inflater.inflate(R.layout.intro_image_item, null);
					ImageView imageView = (ImageView) root.findViewById(R.id.image);
					ProgressBar load = (ProgressBar) root.findViewById(R.id.load);

					// The image is tagged with its page position, stays hidden and shows a spinner
					// until a bitmap arrives.
					imageView.setTag(Integer.valueOf(position));
					imageView.setVisibility(View.GONE);
					load.setVisibility(View.VISIBLE);
					// A cache hit shows the bitmap at once; on a miss the full-size image is
					// requested through the loader.
					if (!loadCachedImage(imageView, load, url)) {
						//进行加载大图
						loadLargeImage(imageView, load);
					}
				}
				viewCache.append(position, root);
				container.addView(root);
			}
			return root;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// showPage is skipped until the adapter has built at least one page view.
		if (viewCache.size() != 0) {
			showPage(position);

		}
	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {
	}

	private void showPage(int position) {
		// Highlights the dot at position and resets only its two neighbours. For example, a move
		// from page 2 to page 3 clears dots 2 and 4 and selects dot 3.
		int prePosition = position - 1;
		int nextPosition = position + 1;

		//更新底部的点
		dotViews.get(position).setBackgroundResource(R.drawable.shape_app_instroduction_bottom_select_mark);
		if (prePosition >= 0) {
			dotViews.get(prePosition).setBackgroundResource(R.drawable.shape_app_instruduction_bottom_not_select_mark);
		}

		if (nextPosition < dotViews.size()) {
			dotViews.get(nextPosition).setBackgroundResource(R.drawable.shape_app_instruduction_bottom_not_select_mark);
		}

		// Pages without a name show the title and description panel; an empty title or description
		// is shown as a single space.
		if (TextUtils.isEmpty(names.get(position))) {
			//显示描述
			if (!TextUtils.isEmpty(titles.get(position))) {
				titleView.setText(titles.get(position));
			} else {
				titleView.setText(" ");
			}

			if (!TextUtils.isEmpty(descriptions.get(position))) {
				descriptionView.setText(descriptions.get(position));
			} else {
				descriptionView.setText(" ");
			}


			groupContainer.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.VISIBLE);

		} else {
			// Named pages hide the text panel, because the page view itself already carries the
			// name.
			View root = null;
			root = LayoutInflater.from(this).inflate(R.layout.show_app_introduction_name_page, null);
			TextView showName = (TextView) root.findViewById(R.id.show_name);
			showName.setText(names.get(position));
			groupContainer.setVisibility(View.GONE);
			contentView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root_content:
			// A tap on a name page asks the pager to scroll smoothly to the following index.
			int nextPosition = viewPager.getCurrentItem() + 1;
			//进入下一页
			if (nextPosition > viewPager.getAdapter().getCount()) {
				//对已经是最后一页不做处理
			} else {
				viewPager.setCurrentItem(nextPosition, true);
			}
			break;
		case R.id.content_thanks:
			//致谢返回
			finish();
			// The exit animation is applied right after finish so that the screen leaves with it.
			AndroidUtils.applyExitAnimation(this);
			break;
		case R.id.try_load:
			showRetryState("");
			break;
		default:
			break;
		}

	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// Shows the progress state, reads the asset off the main thread, and posts the view
		// updates back with runOnUiThread, since views may only be changed on the main thread.
		showRetryState("");

		new Thread(new Runnable() {

			@Override
			public void run() {
				//读取数据
				loadIntroData();
				//回到主线程，进行显示数据
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The content views are made visible before the pager and dots are built.
						showContent();
						setupPager();
					}
				});
			}
		}).start();
	}

	//从assets读取介绍数据，并在末尾添加致谢页
	public void loadIntroData() {
		//获取数据文件
		InputStreamReader isr = null;
		BufferedReader br = null;
		AppShowJsonClass temInstance;
		try {
			// Reads the whole asset into one string; readLine drops the newlines, which does not
			// affect the JSON.
			isr = new InputStreamReader(getResources().getAssets().open("appShow/appShowData.json"));
			br = new BufferedReader(isr);
			StringBuilder sBuilder = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sBuilder.append(line);
			}

			String value = sBuilder.toString();
			// The top level is an array of arrays, flattened in order into one list of object
			// strings. For example, [[a,b],[c]] gives a, b, c, so appIndex 2 selects c.
			JSONArray totalArray = new JSONArray(value);
			//数据转化成json
			List<String> quesJsonStrs = new ArrayList<String>();
			for (int i = 0, iSize = totalArray.length(); i < iSize; i++) {
				JSONArray currentQuest = totalArray.getJSONArray(i);
				for (int j = 0, jSize = currentQuest.length(); j < jSize; j++) {
					JSONObject currentQuestContainRes =  currentQuest.getJSONObject(j);
					quesJsonStrs.add(currentQuestContainRes.toString());
				}
			}

			// A missing extra gives -1; a missing or out-of-range index leaves an empty instance.
			int appIndex = getIntent().getIntExtra("appIndex", -1);
			if (appIndex != -1 && appIndex < quesJsonStrs.size()) {
				//解析在另一个方法中
				temInstance = parseIntro(quesJsonStrs.get(appIndex));
			} else {
				//没有指定或数据不正确
				temInstance = new AppShowJsonClass();
			}


		} catch (Exception e) {
			e.printStackTrace();
			// Any failure (IO, JSON or Gson) also yields an empty instance, so the thanks page is
			// still appended below.
			temInstance = new AppShowJsonClass();
		} finally {
			try {
				if (isr != null) {
					isr.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//添加特殊Item，显示是致谢的特殊形式
		AppShowContentClass c = new AppShowContentClass();
		// The thanks item has a name and no image key, so the adapter gives it the name layout,
		// and because it is the last index it shows the thanks view.
		c.name = "thanks";
		c.androidimg = null;
		c.describe = null;
		c.iosimg = null;
		c.title = null;

		if (temInstance != null) {
			temInstance.content.add(c);
		}
		// Published to the shared field; setupPager reads it later on the UI thread.
		introData = temInstance;


	}

	/**
	 * 解析出来获取到的Json字符串
	 * @param value
	 * @return
	 */
	public AppShowJsonClass parseIntro(String value) {
		Gson gson = new Gson();
		// A null parse result becomes an empty instance, so callers never receive null.
		AppShowJsonClass intro = gson.fromJson(value, AppShowJsonClass.class);
		if (intro == null) {
			return new AppShowJsonClass();
		} else {
			return intro;
		}
	}

	/**
	 * 加载大图
	 */
	private void loadLargeImage(final ImageView imageView, final ProgressBar progressBar) {
		ImJsonParser.ImPictureOrFile imFileBody = new ImJsonParser.ImPictureOrFile();
		// The image key comes from the content at currentPosition, which instantiateItem set just
		// before the call; an out-of-range position falls back to an empty key.
		if(introData != null && introData.content != null && introData.content.size() > currentPosition && currentPosition >= 0){
			imFileBody.setFileKey(introData.content.get(currentPosition).androidimg);
		}else{
			imFileBody.setFileKey("");
		}
		// The key is wrapped in an IM picture body and serialized to JSON to form the large-image
		// request.
		PictureInfo requestLargeImage = PictureInfo.newImageLarge(gson.toJson(imFileBody));
		imageWorker.loadImage(requestLargeImage, new ImageLoadCallback() {
			@Override
			public void setImage(final boolean isLog) {
				// Callback work is posted to the UI thread before it touches views; any Exception
				// or Error there is logged instead of crashing.
				AndroidUtils.runOnUiThread(ShowAppIntroductionActivity.this, new Runnable() {

					@Override
					public void run() {
						try {
							progressBar.setVisibility(View.GONE);
						} catch (Exception e) {
							AppLogger.log(TAG, e.toString());
						} catch (Error e) {
							AppLogger.log(TAG, e.toString());
						}
					}
				});
			}

			@Override
			public void onBitmapLoaded(final Bitmap bitmap) {
				//加载成功，显示大图
				AndroidUtils.runOnUiThread(ShowAppIntroductionActivity.this, new Runnable() {
					@Override
					public void run() {
						try {
							if (bitmap != null) {
								imageView.setVisibility(View.VISIBLE);
								imageView.setBackgroundDrawable(new BitmapDrawable(scaleToScreen(bitmap)));
							}
							progressBar.setVisibility(View.GONE);
						} catch (Exception e) {
							AppLogger.log(TAG, e.toString());
						} catch (Error e) {
							AppLogger.log(TAG, e.toString());
						}
					}
				});

				// A null bitmap leaves the image hidden and, besides hiding the spinner, shows an
				// error toast.
				if (bitmap == null) {
					AndroidUtils.runOnUiThread(ShowAppIntroductionActivity.this, new Runnable() {

						@Override
						public void run() {
							showToastRes(R.string.image_load_error);
						}
					});
				}
			}
		});
	}

	/**
	 * 加载缓存图片，没有缓存的话不进行加载
	 * @param imageView
	 * @param progressBar
	 * @param url
	 * @return
	 */
	private boolean loadCachedImage(ImageView imageView, ProgressBar progressBar, String url) {
		// Returns false for missing arguments or an empty key, so the caller falls back to
		// loadLargeImage.
		if (imageView == null || TextUtils.isEmpty(url) || progressBar == null) {
			return false;
		}
		try {
			// Looks up the cache under the key built from the IMAGE type and the page's image key.
			Bitmap bitmap = imageWorker.getCache().getBitmap(ImageLoader.createKey(PictureInfo.Type.IMAGE, url));
			if (bitmap != null) {
				imageView.setBackgroundDrawable(new BitmapDrawable(scaleToScreen(bitmap)));
				imageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				return true;
			}
		} catch (Exception e) {
			AppLogger.log(TAG, Log.getStackTraceString(e));
		} catch (Error e) {
			AppLogger.log(TAG, Log.getStackTraceString(e));
		}
		return false;
	}

	//按屏幕宽度缩放图片，超出屏幕高度的部分裁掉
	private Bitmap scaleToScreen(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap result = bitmap;
		try {
			float scale = 1.0F;
			// The scale only grows narrow bitmaps. For example, on a 1080x1920 screen a 540x900
			// bitmap gets scale 2.0 and becomes 1080x1800 with no crop; a 2000-wide bitmap keeps
			// scale 1.0, so it is squeezed to 1080 wide and keeps its height.
			if (screenWidth > bitmap.getWidth()) {
				scale = ((float) screenWidth) * 1.0F / bitmap.getWidth();
			}
			result = scaleBitmap(bitmap, screenWidth, (int) (scale * bitmap.getHeight()));
			if (result.getHeight() > screenHeight) {
				// Anything taller than the screen is cut to a screenWidth by screenHeight region
				// starting at the top-left corner.
				result = Bitmap.createBitmap(result, 0, 0, screenWidth, screenHeight, null, true);
			}
		} catch (Exception e) {
			// On failure, the original or partly scaled bitmap is returned as it is.
			AppLogger.log(TAG, "setScale" + e.toString());
		}
		return result;
	}

	//将图片缩放到指定的宽高
	public Bitmap scaleBitmap(Bitmap src, int width, int height) {
		int originWidth = src.getWidth();
		int originHeight = src.getHeight();

		Matrix matrix = new Matrix();
		// The x and y factors are independent, so the aspect ratio only holds if the caller's
		// sizes keep it. For example, 540x900 to 1080x1800 uses 2.0 and 2.0.
		matrix.postScale((float) width / originWidth, (float) height / originHeight);
		src = Bitmap.createBitmap(src, 0, 0, originWidth, originHeight, matrix, true);
		return src;
	}
}
