/*
 * Displays an advert image with a close button as a RelativeLayout that places itself either as a
 * header of a FreeListView or as the first child of a ViewGroup. showInList and showInGroup create
 * a banner, set the advert, and attach it only after the image loader delivers a non-null bitmap,
 * so a banner whose image never loads is never shown. A click on the image reports the advert and,
 * for URLs with a mod=appstore path segment, opens the store by id list or by tag. A click on
 * close marks the advert closed locally and removes the banner. Attaching and detaching also slide
 * the registered animated views by the banner's measured height.
 */
package com.garsadex.pocket.uin.widget.banner;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.advert.pojo.Advert;
import com.garsadex.pocket.advert.service.AdvertService;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.ImageLoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.statistics.net.OprtProto;
import com.garsadex.pocket.uin.common.FreeListView;
import com.garsadex.pocket.uin.widget.AutoFitImageView;
import com.garsadex.pocket.utils.CollectionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimapleBanner extends RelativeLayout implements View.OnClickListener {

    protected Context context;

    protected View bannerView;

    AutoFitImageView backgroundImage;

    ImageView closeButton;

    /**
     * listView and parentGroup are set only by attachToList and attachTo; whichever is non-null is
     * where close and a failed image load remove the banner from.
     */
    FreeListView listView;

    ViewGroup parentGroup;

    private Advert advert;

    private ImageLoader imageLoader;

    /**
     * Views moved down by the banner's height when it shows and up when it hides; an empty list
     * means no animation.
     */
    List<View> animatedViews = new ArrayList<View>();

    /**
     * False after an attach and true after a detach; relayoutViews reads it to choose the slide
     * direction.
     */
    boolean hidden = false;

    /**
     * Right margin of the close button in pixels: 0 unless the layout attribute sets it.
     */
    private int closeMargin;

    public SimapleBanner(Context context) {
        super(context);
        init(context, null);
    }

    public SimapleBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(11)
    public SimapleBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The callback fires only after a non-null bitmap loads, and it must not be null when that
     * happens.
     */
    public void setAdvert(Advert advert, ResultCallback callback) {
        this.advert = advert;
        loadImage(callback);
    }

    /**
     * Order matters: defaults come before readAttributes so the attribute can override them, and
     * the layout is inflated and its views found before applyCloseMargin touches closeButton.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        imageLoader = new ImageLoaderBuilder(context).build();
        imageLoader.setCompressFormat(Bitmap.CompressFormat.PNG);
        imageLoader.setImageFadeIn(false);
        imageLoader.setLoadingImage((Bitmap) null);
        initDefaults();
        readAttributes(attrs);
        // With this banner as root, inflate adds the layout's views to it and returns the root, so
        // bannerView is the banner itself.
        bannerView = LayoutInflater.from(context).inflate(R.layout.view_banner_simple, this);
        findViews();
        applyCloseMargin();
    }

    protected void initDefaults() {
        Resources r = getResources();
        closeMargin = 0;
    }

    protected void readAttributes(AttributeSet attrs) {
        if (null == attrs) {
            return;
        }
        // Index 0 is the first attribute of SimapleBanner, read as a pixel size.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimapleBanner);
        if (null != a) {
            closeMargin = a.getDimensionPixelSize(0, closeMargin);
            a.recycle();
        }
    }

    protected void findViews() {
        backgroundImage = (AutoFitImageView) bannerView.findViewById(R.id.iv_background);
        backgroundImage.setFixMode(0);
        closeButton = (ImageView) bannerView.findViewById(R.id.close);
        // Both views share this listener; onClick tells them apart by id.
        backgroundImage.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    protected void loadImage(final ResultCallback callback) {
        // Nothing loads, and the callback never runs, unless there is an image view, an advert, a
        // non-empty attachment list and a non-null attachValue; only the first attachment is used.
        if (null != backgroundImage && null != advert && CollectionUtils.isNotEmpty(advert.attachments)) {
            Attachment attachment = advert.attachments.get(0);
            if (null != attachment.attachValue) {
                PictureInfo pictureInfo = PictureInfo.newImageLarge(
                        ImJsonParser.ImPictureOrFile.parse(new String(attachment.attachValue)).toString(), true);
                pictureInfo.isARGB8888 = true;//设置图片质量
                imageLoader.loadImage(pictureInfo, null, new ImageLoadCallback() {

                    @Override
                    public void setImage(boolean isCorrectLocal) {
                        // A false flag removes the banner from whatever it is attached to; before
                        // showInList or showInGroup attach it, both fields are still null and
                        // nothing happens.
                        if (!isCorrectLocal) {
                            if (listView != null) {
                                detachFromList(listView);
                            }
                            if (parentGroup != null) {
                                detachFrom(parentGroup);
                            }
                        }
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap decodeByteArray) {
                        backgroundImage.setBitmap(decodeByteArray);
                        // The bitmap is set even when null, but only a non-null one triggers the
                        // attach callback.
                        if (null != decodeByteArray) {
                            callback.onResult(null);
                        }
                    }
                });
            }
        }
    }

    public void setAnimatedViews(List<View> animatedViews) {
        // A null or empty list is ignored and keeps the previous views; otherwise the elements are
        // copied into this banner's own list.
        if (CollectionUtils.isNotEmpty(animatedViews)) {
            this.animatedViews.clear();
            this.animatedViews.addAll(animatedViews);
        }
    }

    protected void applyCloseMargin() {
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) closeButton.getLayoutParams();
        // Falls back to 20 by 20 pixels when the button has no layout params yet.
        if (null == layoutParams) {
            layoutParams = new LayoutParams(20, 20);
        }
        layoutParams.rightMargin = closeMargin;
        closeButton.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_background:
            if (null != advert) {
                // The click is reported with the display name of advert.appID only while the
                // network is up; the navigation below runs either way.
                if (NetChangeReciver.isNetworkAvailable()) {
                    OprtProto oprt = new OprtProto();
                    oprt.reportWebpage(AdvertBanner.AdvertTypes.getAdvertTypeName(context, advert.appID));
                }
                String url = advert.url;
                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    String authority = uri.getAuthority();
                    String segment = url.replace(scheme + "://" + authority, "");
                    if (!TextUtils.isEmpty(segment)) {
                        // appstore?id=123|456|789
                        for (String str : segment.split("/")) {
                            if (!TextUtils.isEmpty(str) && str.startsWith("mod=")) {
                                // replace drops every mod= in the segment, not just the leading
                                // one.
                                str = str.replace("mod=", "");
                                if (str.startsWith("appstore")) {
                                    // Drops up to the nine characters of "appstore?", whatever
                                    // follows "appstore".
                                    str = str.substring(Math.min("appstore?".length(), str.length()));
                                    if (str.startsWith("id=")) {
                                        str = str.substring("id=".length());
                                        try {
                                            // Continuing the example, id=12%7C34 becomes 12%7C34
                                            // and decodes to 12|34; on an encoding failure the
                                            // undecoded text is kept.
                                            str = URLDecoder.decode(str, "utf-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        // The pipe is escaped because split takes a regular
                                        // expression; 12|34 gives the ids 12 and 34.
                                        String[] arrIds = str.split("\\|");
                                        ArrayList<String> lstIds = new ArrayList<String>();
                                        if (arrIds != null) {
                                            Collections.addAll(lstIds, arrIds);
                                        }
                                        // this.context must be an Activity here, or the cast
                                        // throws ClassCastException.
                                        IntentLauncher.StoreNavigator.openRecommendService((Activity) this.context, lstIds);
                                    } else if (str.startsWith("tag=")) {
                                        str = str.substring("tag=".length());
                                        short tag = -1000;
                                        try {
                                            // A tag that does not parse as a short, such as abc or
                                            // 40000, keeps -1000, and the store list still opens
                                            // with it.
                                            tag = Short.parseShort(str);
                                        } catch (Exception e) {
                                            AppLogger.error("SimapleBanner", Log.getStackTraceString(e));
                                        }
                                        IntentLauncher.StoreNavigator.openStoreMainListWithTag((Activity) this.context, tag);
                                    }
                                }
                                // Only the first segment starting with mod= is examined, whether
                                // or not it led to navigation.
                                break;
                            }
                        }
                    }
                }
            }
            break;
        case R.id.close:
            if (null != advert) {
                // The local close runs without waiting: the banner is removed right away, success
                // does nothing, and a failure is only logged.
                AdvertService.closeAdvertLocal(advert.id, new ResultCallback2<Integer>() {

                    @Override
                    public void onSuccess(Integer t, List<Integer> list) {
                        return;
                    }

                    @Override
                    public void onFailure(int errCode) {
                        AppLogger.error("SimapleBanner", "closeAdvertLocal onFail() errorCode =" + errCode);
                    }
                });
            }
            if (null != listView) {
                detachFromList(listView);
            }
            if (null != parentGroup) {
                detachFrom(parentGroup);
            }
            break;
        default:
            break;
        }
    }

    public void attachToList(FreeListView list, BaseAdapter adapter, int headerOffset) {
        if (null != list) {
            listView = list;
            listView.addToHeaderAt(this, headerOffset);
            hidden = false;
            relayoutViews();
        }
    }

    public void detachFromList(FreeListView list) {
        if (null != list) {
            list.removeFromHeader(this);
            hidden = true;
            relayoutViews();
        }
    }

    /**
     * The banner is built now but joins the list only once its image loads; animatedViews may be
     * null, which leaves no views to slide.
     */
    public static void showInList(Context context, final FreeListView listView, final BaseAdapter adapter, Advert advert,
            List<View> animatedViews, final int headerOffset) {
        final SimapleBanner banner = new SimapleBanner(context);
        banner.setAdvert(advert, new ResultCallback() {

            @Override
            public <T> void onResult(ResultCallback.CallbackResult<T> retData) {
                banner.attachToList(listView, adapter, headerOffset);
            }
        });
        banner.setAnimatedViews(animatedViews);
    }

    public static void showInGroup(Context context, final ViewGroup group, Advert advert, List<View> animatedViews) {
        final SimapleBanner banner = new SimapleBanner(context);
        banner.setAdvert(advert, new ResultCallback() {

            @Override
            public <T> void onResult(ResultCallback.CallbackResult<T> retData) {
                banner.attachTo(group);
            }
        });
        banner.setAnimatedViews(animatedViews);
    }

    public void attachTo(ViewGroup group) {
        if (null != group) {
            this.parentGroup = group;
            this.parentGroup.addView(this, 0);
            hidden = false;
            relayoutViews();
        }
    }

    public void detachFrom(ViewGroup group) {
        if (null != group) {
            group.removeView(this);
            hidden = true;
            relayoutViews();
        }
    }

    private void relayoutViews() {
        if (CollectionUtils.isNotEmpty(animatedViews)) {
            // Uses the last measured height; for example, 120 px moves each view to 120 on show
            // and to -120 on hide.
            float height = this.getMeasuredHeight();
            if (!hidden) {
                for (View v : this.animatedViews) {
                    slideIn(v, height);
                }
            } else {
                for (View v : this.animatedViews) {
                    slideOut(v, height);
                }
            }
        }
    }

    private void slideIn(View view, float offset) {
        // Each animation starts from translation 0, not from the view's current position, and
        // lasts 10 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0f, offset);
        animator.setDuration(10);
        animator.start();
    }

    private void slideOut(View view, float offset) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0f, -offset);
        animator.setDuration(10);
        animator.start();
    }
}
