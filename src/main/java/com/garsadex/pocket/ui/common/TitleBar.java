/*
 * Builds an activity's title bar and then changes it: a RelativeLayout with a centered title
 * TextView, a chain of items on each side, and either a bottom divider or a row of step segments.
 * The create methods find the container view, pad it for the status bar when the host is a
 * TitleHost and the window is not fullscreen, add the layout and center text, and parse the
 * varargs list into left and right TitleItems. Each TitleItem becomes a view chained to the one
 * before it. The views are kept in leftViews and rightViews in creation order, and the hide, show,
 * red-dot, text and replace methods find items by that index and rewire the neighbour's padding
 * and layout rules so the chain stays attached. Any change to side widths or to the progress
 * spinner registers a one-shot layout listener that caps the center text's width. Dimensions and
 * colors are read once into static fields when the class loads, so the application instance must
 * exist before the first use.
 */
package com.garsadex.pocket.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.interaction.ButtonTouchListener;
import com.garsadex.pocket.common.statusbar.StatusBarTint;
import com.garsadex.pocket.uin.common.TitleProgressBar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds and controls the title bar of an activity.
 */
public class TitleBar {

    private static final String      TAG            = TitleBar.class.getSimpleName();

    /**
     * parseItems compares against this with ==, not equals. Autoboxing a literal true gives
     * Boolean.TRUE, the same object as this constant, so a plain true among the extra items
     * switches every item after it to the right side.
     */
    public static final Boolean separatorMarker = true;
    /**
     * One listener shared by all bars. addItems and replaceItem read this field when they create a
     * view, so assigning a new listener only affects items created afterwards.
     */
    public static OnTouchListener    touchListener  = new ButtonTouchListener();

    /**
     * The static fields below are pixel sizes or colors that the static initializer fills once;
     * instances only read them.
     */
    private static int               titleHeight;                                                                     // 顶部栏总高
    private static int               sidePadding;                                                                     // 顶部栏两侧padding
    private static int               titleTextPadding;
    private static int               leftTextSize;                                                                    // 左边textview字体大小
    private static int               rightTextSize;
    private static int               defaultTextSize;                                                                 // 默認的文字大小
    private static ColorStateList    textColorStates;
    private static int               doublePadding; // 两个按钮后一个按钮的左边距
    private static int               doubleTextPadding;
    private static int               buttonPaddingLeft;
    private static int               buttonPaddingRight;
    private static int               buttonDoublePadding; // 两个按钮后一个按钮的左边距
    private static int               buttonDoublePaddingAlt;
    private static int               centerTextSize;                                                                  // 中间文字大小
    private static int               centerTextColor;                                                                 // 中间文字Color
    private static int               stepLineWidth;                                                                   // 步骤条的线的宽度
    private static int               stepLineMarginBottom;                                                            // 步骤条的线到底部的距离
    private static int               stepLineMarginGap; // 步骤之间的间距
    private static int               stepLineColor;                                                                   // 步骤条颜色
    private static int               stepLineCurrentColor;                                                            // Current

    /**
     * Every padding assignment in addItems, hideLeftItem, hideRightItem and showItem reads these
     * copies, not sidePadding or doublePadding directly.
     */
    private static int               sidePaddingAlias; // title item的左右padding别名
    private static int               doublePaddingAlias; // title item两两之间的左右padding别名

    /**
     * Edge length of the square layout params used for progress-bar items.
     */
    private static int               iconEdge;
    private static int               redDotTranslationY; // redDot纵向位移距离
    private static int               redDotOffset; // redDot内移位移距离

    private static int               formLineColor;

    /**
     * Filled on the first layout pass of any bar and then shared by all bars; 0 means it has not
     * been measured yet.
     */
    private static int               screenWidth;

    private static int               lineHeight;

    /**
     * When true, the center text's maximum width is recomputed after layouts and showProgress
     * works. When false, updateCenterConstraints pins the center text between the innermost side
     * items instead.
     */
    private boolean                  titleEnabled; // whether show title

    /**
     * Step fields are set only when the bar was created with lineVisible true. stepViews holds one
     * segment view per step, in order.
     */
    private boolean                  stepsEnabled; // whether show step line
    private int                      stepCount; // step line count
    private List<View>               stepViews;
    private int                      currentStep; // currentStep

    private View                     leftView;
    private View                     centerView;

    private View                     rightView;
    private View                     extraView;
    /**
     * Parent of every item, the center text, the divider, the step row, the spinner and the red
     * dots. It stays null on bars made by bindTitle.
     */
    private RelativeLayout           titleLayout;

    /**
     * Created on the first showProgress call and reused afterwards; it is added to and removed
     * from titleLayout as needed.
     */
    private ProgressBar              progressBar;
    private View                     bottomLine;

    /**
     * Read by the center-width calculation, so that the spinner's width counts only while it is
     * attached.
     */
    private boolean                  progressShowing;

    /**
     * Installed on the center text and on every item addItems creates; replaceItem falls back to
     * it when the old view's listener cannot be read.
     */
    private View.OnClickListener     defaultClickListener;

    /**
     * ARGB value with a full alpha byte. It is applied to the container and the layout at creation
     * and replaced by setTitleBackgroundColor.
     */
    private int                      backgroundColor = 0xfff9f9f9;

    /**
     * Index 0 is the item against the parent edge, and each later item is chained inward from the
     * one before it. For rightViews, index 0 is the rightmost item.
     */
    private List<View>               leftViews        = null;
    private List<View>               rightViews       = null;

    private RelativeLayout           secondaryLayout;

    /**
     * The host activity. Width recomputation and lazy divider creation run only when this is an
     * Activity.
     */
    private Context                  context;

    private ViewGroup                titleContainer;

    /**
     * A dot stays in redDotMap after it is hidden, so showing it again reuses the same ImageView.
     * hideLeftItem and hideRightItem hide a dot but leave it in redDotSet, so showItem brings it
     * back; only hideRedDot removes it from the set.
     */
    private Map<View, ImageView>     redDotMap;                  // 某个按钮对应的reddot
    private Set<ImageView>           redDotSet;                  // 需要显示的reddot的元素集合

    // static setup
    static {
        // Runs once, when the class is first used, and reads resources through the application
        // singleton. getDimensionPixelSize rounds to a whole pixel, whereas
        // getDimensionPixelOffset, used for doublePadding, truncates.
        Resources r = MoaApplication.getInstance().getResources();
        titleHeight = r.getDimensionPixelSize(R.dimen.title_common_height);
        sidePadding = r.getDimensionPixelSize(R.dimen.title_tv_padding_left);
        titleTextPadding = sidePadding;
        leftTextSize = r.getDimensionPixelSize(R.dimen.title_tv_left_text_size);
        rightTextSize = r.getDimensionPixelSize(R.dimen.title_tv_right_text_size);
        defaultTextSize = leftTextSize;
        textColorStates = r.getColorStateList(R.color.selector_title_left_right_text_color);
        doublePadding = r.getDimensionPixelOffset(R.dimen.title_tv_padding_when_double);
        doubleTextPadding = doublePadding;
        buttonPaddingLeft = r.getDimensionPixelSize(R.dimen.title_ib_padding_left);
        buttonPaddingRight = r.getDimensionPixelSize(R.dimen.title_ib_padding_right);
        buttonDoublePadding = r.getDimensionPixelSize(R.dimen.title_ib_padding_when_double);
        buttonDoublePaddingAlt = buttonDoublePadding;

        centerTextSize = r.getDimensionPixelSize(R.dimen.title_tv_center_text_size);
        centerTextColor = r.getColor(R.color.black);

        stepLineWidth = r.getDimensionPixelSize(R.dimen.title_step_line_width);
        stepLineMarginBottom = r.getDimensionPixelSize(R.dimen.title_step_line_margin_bottom);

        stepLineMarginGap = r.getDimensionPixelSize(R.dimen.title_step_line_margin_each_other);
        stepLineColor = r.getColor(R.color.title_step_line);
        stepLineCurrentColor = r.getColor(R.color.title_step_line_current);
        sidePaddingAlias = sidePadding;
        doublePaddingAlias = doublePadding;

        iconEdge = r.getDimensionPixelSize(R.dimen.title_icon_edge);

        redDotTranslationY = r.getDimensionPixelSize(R.dimen.title_red_dot_transition_y);
        // Fixed pixel amount, not read from resources. It is subtracted from an item's right
        // padding when positioning its red dot.
        redDotOffset = 10;

        formLineColor = r.getColor(R.color.form_margin_line);

        lineHeight = r.getDimensionPixelSize(R.dimen.public_height_line);
    }

    /**
     * addItems calls onApply after the item's id, padding and default click listener are set and
     * before the view is added, so the callback can override any of them. replaceItem calls it
     * instead of the default styling.
     */
    public interface TitleItemInitializer {
        // callback to do more useful things for title item
        void onApply(View view);
    }

    /**
     * Implemented by a host activity. createTitleFull uses the config only when hasTitleBar()
     * returns true; bindTitle checks only that getTitleBarConfig() is non-null.
     */
    public interface TitleHost {
        boolean hasTitleBar();

        StatusBarTint getTitleBarConfig();
    }

    /**
     * Private, so instances come only from the static factories. The lists and red-dot collections
     * start empty rather than null.
     */
    private TitleBar(Context context) {
        this.context = context;
        leftViews = new ArrayList<View>();
        rightViews = new ArrayList<View>();
        redDotMap = new HashMap<View, ImageView>();
        redDotSet = new HashSet<ImageView>();
    }

    /**
     * One parsed entry from the varargs list. itemId is a text resource for TextView items and an
     * image resource for ImageButton items; progress and reflection-built items ignore it. It
     * stays null when no Integer followed the class.
     */
    private static class TitleItem {
        public Class                 itemClass; // the class of view
        public Integer               itemId; // the text resource id or image id
        public TitleItemInitializer  itemInitializer;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when no
     * such resource exists, and the method then returns 0.
     */
    public static int getStatusBarHeight(Context ctx) {
        int height = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    // create title layout
    private static RelativeLayout createTitleLayout(TitleBar titleBar, Activity host, boolean lineVisible) {
        // The layout is exactly titleHeight tall and full width. A divider is added only when
        // lineVisible is false, and createTitleFull passes the same flag to setupSteps, which
        // builds steps only when it is true. So a new bar starts with either the divider or the
        // step row, not both.
        RelativeLayout titleLayout = new RelativeLayout(host);
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, titleHeight);
        titleLayout.setBackgroundColor(titleBar.backgroundColor);

        if (!lineVisible) {
            titleBar.bottomLine = new ImageView(host);
            // The divider is pinned to the bottom edge, spans the full width and is lineHeight
            // tall. It is added before any item, so children added later draw over it.
            RelativeLayout.LayoutParams lineLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    lineHeight);
            lineLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            titleBar.bottomLine.setLayoutParams(lineLayoutParam);
            titleBar.bottomLine.setBackgroundColor(formLineColor);
            titleLayout.addView(titleBar.bottomLine);
        }

        titleLayout.setLayoutParams(layoutParam);

        return titleLayout;
    }

    // update center text width
    private static void updateCenterTextWidth(final TitleBar titleBar, final Activity host, final TextView centerText) {
        // Each call registers a fresh listener, and the listener unregisters itself before
        // measuring, so it runs once on the next layout pass. Nothing happens when the title is
        // disabled.
        if (titleBar.isTitleEnabled()) {
            centerText.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    centerText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int leftWidth = 0, rightWidth = 0, progressWidth = 0;
                    // The display width is measured once and cached in the static field for all
                    // bars.
                    if (TitleBar.screenWidth == 0) {
                        DisplayMetrics dm = new DisplayMetrics();
                        host.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        TitleBar.screenWidth = dm.widthPixels;
                    }
                    // Only GONE items are skipped; an INVISIBLE item still takes space in the
                    // layout, so its width is counted.
                    for (View leftView : titleBar.getLeftViews()) {
                        if (leftView.getVisibility() != View.GONE) {
                            leftWidth += leftView.getWidth();
                        }
                    }
                    for (View rightView : titleBar.getRightViews()) {
                        if (rightView.getVisibility() != View.GONE) {
                            rightWidth += rightView.getWidth();
                        }
                    }
                    if (titleBar.progressShowing && (titleBar.progressBar != null)) {
                        progressWidth = titleBar.progressBar.getWidth();
                    }

                    // The text is centered in the parent, so the wider side is reserved on both
                    // sides. Example: screen 1080, left items 120, right items 200, no spinner
                    // gives sidesWidth (200 + 0) * 2 = 400 and a maximum width of 680.
                    int sideWidth = rightWidth > leftWidth ? rightWidth : leftWidth;
                    int sidesWidth = (sideWidth + progressWidth) * 2;

                    centerText.setMaxWidth(screenWidth - sidesWidth);
                    centerText.invalidate();
                }
            });
        }
    }

    /**
     * The center text is a single line that ends with an ellipsis, sized in pixels and centered in
     * the parent.
     */
    private static TextView createCenterText(TitleBar titleBar, Activity host, int centerResId,
            OnClickListener defaultClickListener) {
        TextView centerTv = (TextView) createItemView(host, TextView.class, centerResId);
        centerTv.setId(R.id.view_title_center);
        centerTv.setSingleLine();
        centerTv.setEllipsize(TextUtils.TruncateAt.END);
        centerTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, centerTextSize);
        centerTv.setTextColor(centerTextColor);
        RelativeLayout.LayoutParams layoutParams = newWrapLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerTv.setLayoutParams(layoutParams);
        // setOnClickListener makes a view clickable, so setClickable(false) must come after it;
        // clicks are then ignored until setCenterClickable(true).
        centerTv.setOnClickListener(defaultClickListener);
        centerTv.setClickable(false);

        updateCenterTextWidth(titleBar, host, centerTv);

        return centerTv;
    }

    /**
     * Left items are anchored at the left edge and chained rightwards; right items are the mirror
     * image. Both paths go through addItems.
     */
    private static void addLeftItems(List<TitleItem> leftItems, Activity host, TitleBar titleBar,
            RelativeLayout titleLayout, OnClickListener defaultClickListener) {
        addItems(true, leftItems, host, titleBar, titleLayout, defaultClickListener);
    }

    private static void addRightItems(List<TitleItem> rightItems, Activity host, TitleBar titleBar,
            RelativeLayout titleLayout, OnClickListener defaultClickListener) {
        addItems(false, rightItems, host, titleBar, titleLayout, defaultClickListener);
    }

    /**
     * For each parsed item, creates the view, assigns an id, padding and the RelativeLayout rule
     * that chains it to the previous item, and appends it to the matching list. The outer edge of
     * the outermost item gets sidePaddingAlias, and the gap between two items gets
     * doublePaddingAlias on each side of it.
     */
    private static void addItems(boolean isLeft, List<TitleItem> itemList, Activity host, TitleBar titleBar,
            RelativeLayout titleLayout, OnClickListener defaultClickListener) {
        for (int i = 0; i < itemList.size(); i++) {
            TitleItem item = itemList.get(i);

            // The variable holds items for either side despite its name.
            View rightItem = createItemView(host, item.itemClass, item.itemId);

            // The shared touch listener is attached only on platform levels above GINGERBREAD_MR1.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                rightItem.setOnTouchListener(touchListener);
            }

            // The cast is valid because createItemView always sets RelativeLayout params.
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) rightItem.getLayoutParams();
            int id = 0;
            int paddingLeft = 0;
            int paddingRight = 0;
            // For a lone item both paddings are side padding. With several left items, the first
            // has side padding on its left and double padding on its right; with several right
            // items, the first is mirrored.
            if (i == 0) {
                // add cur view to relative layout
                if (isLeft) {
                    l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    if (i < (itemList.size() - 1)) {
                        paddingLeft = sidePaddingAlias;
                        paddingRight = doublePaddingAlias;
                        id = R.id.view_title_left;
                    } else {
                        paddingLeft = sidePaddingAlias;
                        paddingRight = sidePaddingAlias;
                        id = R.id.view_title_left;
                    }
                } else {
                    l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    if (i < itemList.size() - 1) {
                        paddingLeft = doublePaddingAlias;
                        paddingRight = sidePaddingAlias;
                        id = R.id.view_title_right;
                    } else {
                        paddingLeft = sidePaddingAlias;
                        paddingRight = sidePaddingAlias;
                        id = R.id.view_title_right;
                    }
                }
            } else if (i > 0) {
                int anchorId = 0;
                if (isLeft) {
                    // The anchor is the view appended in the previous iteration. This relies on
                    // the list being empty when the loop starts, which holds for a new TitleBar.
                    anchorId = titleBar.getLeftViews().get(i - 1).getId();
                    paddingLeft = doublePaddingAlias;
                    // A middle item has double padding on both sides; the last item puts side
                    // padding on its inner edge.
                    if (i < itemList.size() - 1) {
                        paddingRight = doublePaddingAlias;
                    } else {
                        paddingRight = sidePaddingAlias;
                    }
                    // Ids count up from the first item's id. Three left items get view_title_left,
                    // view_title_left + 1 and view_title_left + 2, and later items are anchored by
                    // these ids.
                    id = (anchorId + 1);
                    l.addRule(RelativeLayout.RIGHT_OF, anchorId);
                } else {
                    anchorId = titleBar.getRightViews().get(i - 1).getId();
                    paddingRight = doublePaddingAlias;
                    if (i < itemList.size() - 1) {
                        paddingLeft = doublePaddingAlias;
                    } else {
                        paddingLeft = sidePaddingAlias;
                    }
                    id = (anchorId + 1);
                    l.addRule(RelativeLayout.LEFT_OF, anchorId);
                }
            }

            rightItem.setId(id);
            rightItem.setPadding(paddingLeft, 0, paddingRight, 0);
            // add listener for item
            rightItem.setOnClickListener(defaultClickListener);
            // callback for title item configured by caller
            if (item.itemInitializer != null) {
                item.itemInitializer.onApply(rightItem);
            }
            titleLayout.addView(rightItem);
            if (isLeft) {
                titleBar.getLeftViews().add(rightItem);
            } else {
                titleBar.getRightViews().add(rightItem);
            }
        }
    }

    /**
     * Shortcut to createTitleFull with the divider and no steps; the caller chooses whether the
     * title is enabled and which container to use.
     */
    public static TitleBar createTitleWithTwoIds(Activity host, boolean titleIfEnabled, int containerId,
            int centerTextId, OnClickListener defaultClickListener, Object... extraItem) {
        return createTitleFull(host, titleIfEnabled, false, 0, containerId, centerTextId, defaultClickListener,
                extraItem);
    }

    /**
     * Same as the above with the title enabled.
     */
    public static TitleBar createTitleInContainer(Activity host, int containerId, int centerTextId,
            OnClickListener defaultClickListener, Object... extraItem) {
        return createTitleFull(host, true, false, 0, containerId, centerTextId, defaultClickListener, extraItem);
    }

    /**
     * Uses the default title_container view.
     */
    public static TitleBar createTitleWithListener(Activity host, int centerTextId,
            OnClickListener defaultClickListener, Object... extraItem) {
        return createTitleFull(host, true, false, 0, R.id.title_container, centerTextId, defaultClickListener,
                extraItem);
    }

    /**
     * Binds to the container without building a layout, center text or items. The side lists stay
     * empty and centerView stays null, so setCenterText and setCenterTitle throw
     * NullPointerException on such a bar. A container id of 0 or less selects title_container.
     */
    public static TitleBar bindTitle(Activity host, int containerId) {
        TitleBar titleBar = new TitleBar(host);
        titleBar.titleContainer = (ViewGroup) host.findViewById(containerId > 0 ? containerId : R.id.title_container);
        titleBar.titleContainer.setBackgroundColor(titleBar.backgroundColor);
        if (host instanceof TitleHost && StatusBarTint.isSupported()) {
            TitleHost th = (TitleHost) host;
            StatusBarTint config = th.getTitleBarConfig();
            if (config != null) {
                WindowManager.LayoutParams attribute = host.getWindow().getAttributes();
                // Skipped for fullscreen windows. Instead of padding the container as
                // createTitleFull does, this adds a blank view of status-bar height as its first
                // child.
                if ((null != attribute) && ((attribute.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)) {
                    // placeholder view taking the status bar height
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            config.getConfig().getStatusBarHeight());
                    View statusView = new View(host);
                    titleBar.titleContainer.addView(statusView, layoutParams);
                }
            }
        }
        return titleBar;
    }

    public static TitleBar bindDefaultTitle(Activity host) {
        return bindTitle(host, 0);
    }

    /**
     * Passes lineVisible true, which builds stepCount step segments and leaves out the divider.
     */
    public static TitleBar createTitleWithCenter(Activity host, boolean titleIfEnabled, int stepCount,
            int containerId, int centerTextId, OnClickListener defaultClickListener, Object... extraItem) {
        return createTitleFull(host, titleIfEnabled, true, stepCount, containerId, centerTextId, defaultClickListener,
                extraItem);
    }

    /**
     * The order matters. titleLayout must be stored before setupSteps, which adds the step row to
     * it, and both side lists must be filled before updateCenterConstraints reads their last
     * entries. A containerId of 0 or less selects title_container.
     */
    public static TitleBar createTitleFull(Activity host, boolean titleIfEnabled, boolean lineVisble, int stepCount,
            int containerId, int centerTextId, OnClickListener defaultClickListener, Object... extraItem) {

        TitleBar titleBar = new TitleBar(host);
        titleBar.defaultClickListener = defaultClickListener;
        titleBar.setTitleEnabled(titleIfEnabled);

        titleBar.titleContainer = (ViewGroup) host.findViewById(containerId > 0 ? containerId : R.id.title_container);
        titleBar.titleContainer.setBackgroundColor(titleBar.backgroundColor);
        RelativeLayout titleLayout = createTitleLayout(titleBar, host, lineVisble);
        // The status-bar offset is applied as top padding on the container, so the title layout
        // starts below the status bar. It is skipped for fullscreen windows or when the config is
        // null.
        if ((host instanceof TitleHost) && ((TitleHost) host).hasTitleBar() && StatusBarTint.isSupported()) {
            TitleHost th = (TitleHost) host;
            StatusBarTint config = th.getTitleBarConfig();
            if (config != null) {
                WindowManager.LayoutParams attribute = host.getWindow().getAttributes();
                if ((null != attribute) && ((attribute.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)) {
                    titleBar.titleContainer.setPadding(0, config.getConfig().getStatusBarHeight(), 0, 0);
                }
            }
        }
        titleBar.titleContainer.addView(titleLayout);

        titleBar.titleLayout = titleLayout;

        // addCenterText
        TextView centerTv = createCenterText(titleBar, host, centerTextId, defaultClickListener);
        titleLayout.addView(centerTv);
        titleBar.centerView = centerTv;

        // addLeft&Right Items
        List<TitleItem> leftItems = new ArrayList<TitleItem>();
        List<TitleItem> rightItems = new ArrayList<TitleItem>();
        parseItems(extraItem, leftItems, rightItems);
        addLeftItems(leftItems, host, titleBar, titleLayout, defaultClickListener);
        addRightItems(rightItems, host, titleBar, titleLayout, defaultClickListener);
        // Only changes the center text's rules when the title is disabled.
        updateCenterConstraints(titleBar);

        setupSteps(titleBar, host, lineVisble, stepCount);

        return titleBar;
    }

    /**
     * When stepsEnabled is false nothing is set, stepCount stays 0, and the step methods have no
     * segments to change.
     */
    private static void setupSteps(TitleBar titleBar, Activity host, boolean stepsEnabled, int stepCount) {
        if (stepsEnabled) {
            titleBar.setStepsEnabled(stepsEnabled);
            titleBar.setStepCount(stepCount);
            titleBar.stepViews = new ArrayList<View>();
            addStepDots(titleBar, host, stepCount);
        }
    }

    /**
     * The step row is a horizontal LinearLayout pinned to the bottom of the title layout. Every
     * segment has width 0 and weight 1, so segments share the width equally. Example: 3 steps give
     * three equal segments, the second and third with a stepLineMarginGap left margin and only the
     * first in the current color.
     */
    private static void addStepDots(TitleBar titleBar, Activity host, int count) {
        // linear layout at bottom
        LinearLayout dotsCoverLayout = new LinearLayout(host);
        dotsCoverLayout.setOrientation(LinearLayout.HORIZONTAL);

        if (titleBar.stepViews == null) {
            titleBar.stepViews = new ArrayList<View>();
        }

        for (int i = 0; i < count; i++) {
            View dot = new View(host);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, stepLineWidth);
            lp.weight = 1.0f;
            if (i == 0) {
                dot.setBackgroundColor(stepLineCurrentColor);
            } else {
                dot.setBackgroundColor(stepLineColor);
                lp.leftMargin = stepLineMarginGap;
            }
            dot.setLayoutParams(lp);
            dotsCoverLayout.addView(dot);
            titleBar.stepViews.add(dot);
        }
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.bottomMargin = stepLineMarginBottom;
        dotsCoverLayout.setLayoutParams(rlp);
        titleBar.titleLayout.addView(dotsCoverLayout);
    }

    /**
     * With the title disabled, the center text is placed right of the last left item and left of
     * the last right item. Those are the innermost items, because each side chains inward from its
     * edge.
     */
    private static void updateCenterConstraints(TitleBar titleBar) {
        if (!titleBar.isTitleEnabled()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleBar.centerView.getLayoutParams();

            List<View> leftViews = titleBar.leftViews;
            List<View> rightViews = titleBar.rightViews;

            if ((leftViews != null) && (leftViews.size() > 0)) {
                lp.addRule(RelativeLayout.RIGHT_OF, leftViews.get(leftViews.size() - 1).getId());
            }

            if ((rightViews != null) && (rightViews.size() > 0)) {
                lp.addRule(RelativeLayout.LEFT_OF, rightViews.get(rightViews.size() - 1).getId());
            }
        }
    }

    // fill TitleItem object
    // first, check if item is separator marker, which means separate left and
    // right object
    // then, check if any view item exist or not, if true, continue
    // last, check next item is image or text resource, then construct TitleItem
    // object
    private static void parseItems(Object[] extraItems, List<TitleItem> leftItems, List<TitleItem> rightItems) {
        // Example: (TextView.class, R.string.back, true, ImageButton.class, R.drawable.more) gives
        // one left TextView and one right ImageButton. Entries that are neither the separator nor
        // a Class are skipped.
        boolean leftSide = true;
        if (extraItems != null) {
            for (int j = 0; j < extraItems.length; j++) {
                Object o = extraItems[j];
                if (o == separatorMarker) {
                    leftSide = false;
                    continue;
                }
                if (o instanceof Class) {
                    TitleItem item = new TitleItem();
                    item.itemClass = (Class) o;
                    // At most one follower is consumed: an Integer becomes itemId, otherwise a
                    // TitleItemInitializer becomes itemInitializer. An initializer placed after an
                    // Integer is then skipped as a stray entry, so an item carries an id or an
                    // initializer, not both.
                    if ((j < extraItems.length - 1)) {
                        if (extraItems[j + 1] instanceof Integer) {
                            item.itemId = (Integer) extraItems[j + 1];
                            j++;
                        } else if (extraItems[j + 1] instanceof TitleItemInitializer) {
                            item.itemInitializer = (TitleItemInitializer) extraItems[j + 1];
                            j++;
                        }
                    }
                    if (leftSide) {
                        leftItems.add(item);
                    } else {
                        rightItems.add(item);
                    }
                }
            }
        }
    }

    // acquire left/right btn
    private static View createItemView(Activity host, Class vClass, Integer resourceId) {
        // TextView and ImageButton get their fixed styling, and ProgressBar or TitleProgressBar
        // yields a TitleProgressBar in an iconEdge square. Any other class is built by reflection.
        // Every result gets RelativeLayout params, which addItems relies on.
        View v = null;
        if (vClass == TextView.class) {
            v = createTextView(host, resourceId);
            v.setLayoutParams(newWrapLayoutParams());
        } else if (vClass == ImageButton.class) {
            v = createImageButton(host, resourceId);
            v.setLayoutParams(newWrapLayoutParams());
        } else if (vClass == ProgressBar.class || vClass == TitleProgressBar.class) {
            v = createProgressBar(host);
            v.setLayoutParams(newProgressLayoutParams());
        } else {
            v = createViewByReflection(host, vClass);
            v.setLayoutParams(newWrapLayoutParams());
        }

        return v;
    }

    // common title left,right, center btn
    private static TextView createTextView(Activity host, Integer resourceId) {
        // A null or non-positive resourceId leaves the text empty. The color comes from the shared
        // selector, so it can change with state such as pressed.
        TextView tv = new TextView(host);
        if ((resourceId != null) && (resourceId > 0)) {
            tv.setText(resourceId);
        }
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        tv.setTextColor(textColorStates);
        return tv;
    }

    // add some more style for the second right item
    public void styleRightView(int position) {
        // Acts on the right item at index 1 when it is a TextView. Its layout params are replaced
        // with new ones pinned to the parent's right edge, which drops any rule chaining it to
        // another item. Its background and compound drawables are cleared, and its text styling is
        // reset to the defaults.
        View view = this.getRightItem(1);
        if (view != null && view instanceof TextView) {
            TextView btn = (TextView) view;
            RelativeLayout.LayoutParams lp = newWrapLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btn.setLayoutParams(lp);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(0, 0, sidePaddingAlias, 0);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            btn.setTextColor(textColorStates);
            btn.setBackgroundResource(0);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    private static ImageButton createImageButton(Activity host, Integer resourceId) {
        ImageButton ib = new ImageButton(host);
        // Removing the background leaves only the image, without the platform's button frame.
        ib.setBackgroundDrawable(null);
        if ((resourceId != null) && (resourceId > 0)) {
            ib.setImageResource(resourceId);
        }
        return ib;
    }

    private static ProgressBar createProgressBar(Activity host) {
        return new TitleProgressBar(host);
    }

    /**
     * The class needs a public constructor taking a single Context. Any exception is printed and
     * null is returned.
     */
    private static View createViewByReflection(Activity host, Class vClass) {
        View v = null;
        try {
            Constructor constructorX = vClass.getConstructor(Context.class);
            v = (View) constructorX.newInstance(host);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    // 不同的子view 大小不同 wrap_content match_parent
    private static RelativeLayout.LayoutParams newWrapLayoutParams() {
        // Width wraps the content and height fills the bar, so an item's touch area covers the
        // full bar height.
        int w = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int h = RelativeLayout.LayoutParams.MATCH_PARENT;
        return new RelativeLayout.LayoutParams(w, h);
    }

    // 不同的子view 大小不同
    private static RelativeLayout.LayoutParams newProgressLayoutParams() {
        // Progress items are a fixed iconEdge square, centered vertically.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(iconEdge, iconEdge);
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        return param;
    }

    public boolean isTitleEnabled() {
        return titleEnabled;
    }

    private void setTitleEnabled(boolean titleEnabled) {
        this.titleEnabled = titleEnabled;
    }

    private void setStepsEnabled(boolean stepsEnabled) {
        this.stepsEnabled = stepsEnabled;
    }

    private void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public List<View> getLeftViews() {
        return leftViews;
    }

    public List<View> getRightViews() {
        return rightViews;
    }

    public View getRightView() {
        return rightView;
    }

    public View getCenterView() {
        return centerView;
    }

    public void hideExtraView() {
        if (extraView != null) {
            extraView.setVisibility(View.GONE);
        }
    }

    public void showRightView() {
        if (rightView != null) {
            rightView.setVisibility(View.VISIBLE);
        }
    }

    public void hideRightView() {
        if (rightView != null) {
            rightView.setVisibility(View.GONE);
        }
        hideExtraView();
    }

    public void hideSecondaryLayout() {
        if (secondaryLayout != null) {
            secondaryLayout.setVisibility(View.GONE);
        }
    }

    public void invisibleCenterView() {
        if (centerView != null) {
            centerView.setVisibility(View.INVISIBLE);
        }
    }

    // change, hide, show
    private void setViewResource(View v, int resourceId) {
        // A TextView gets text and an ImageButton gets an image; any other view type is left
        // unchanged. A null view throws.
        if (v != null) {
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(resourceId);
            } else if (v instanceof ImageButton) {
                ImageButton ib = (ImageButton) v;
                ib.setImageResource(resourceId);
            }
        } else {
            throw new NullPointerException("TitleInitialize.change:  The view to change resource is null");
        }
    }

    /**
     * Unlike setViewResource, a view that is not a TextView throws IllegalArgumentException
     * instead of being ignored.
     */
    private void setViewText(View v, String str) {
        if (v != null) {
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(str);
            } else {
                throw new IllegalArgumentException("TitleInitializer.change: Non-TextView  cannot call setText");
            }
        } else {
            throw new NullPointerException("TitleInitialize.change:  The view to change text is null");
        }
    }

    /**
     * getLeftView returns null when there is no left item, so this throws NullPointerException in
     * that case.
     */
    public void setLeftText(int resourceId) {
        setViewResource(getLeftView(0), resourceId);
    }

    public void setCenterText(int resourceId) {
        setViewResource(centerView, resourceId);
    }

    public void setCenterTitle(String title) {
        setViewText(centerView, title);
    }

    // hide title item
    @SuppressLint("NewApi")
    public void hideLeftItem(int index) {
        // Hides the left item at index and keeps the chain attached. A negative index does
        // nothing, and an index at or beyond the list size throws from List.get. Hiding an item
        // that is already GONE skips the rewiring but still hides its red dot and recomputes the
        // center width.
        if (index >= 0) {
            View view = leftViews.get(index);
            if (view != null) {
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                    // When the first item is hidden, the second becomes the outer item: it gets
                    // side padding on both sides and is pinned to the left edge.
                    if (index == 0) {
                        if ((index + 1) < leftViews.size()) {
                            View nextView = leftViews.get(index + 1);
                            nextView.setPadding(sidePaddingAlias, 0, sidePaddingAlias, 0);
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
                            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            if (this.redDotMap != null) {
                                ImageView redDot = this.redDotMap.get(nextView);
                                if (redDot != null) {
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        // The dot is realigned to the new right padding. Example:
                                        // right padding 30 shifts the dot left by 30 - 10 = 20
                                        // pixels. Below the platform level that has translation, a
                                        // right margin does the same job.
                                        redDot.setTranslationX(-(nextView.getPaddingRight() - redDotOffset));
                                    } else {
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) redDot
                                                .getLayoutParams();
                                        lp.rightMargin = (nextView.getPaddingRight() - redDotOffset);
                                    }
                                }
                            }
                        }
                    } else {
                        // A middle item is hidden by anchoring the following item to the previous
                        // one. Only the next item is re-anchored.
                        if ((index + 1) < leftViews.size()) {
                            View preView = leftViews.get(index - 1);
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) leftViews.get(index + 1)
                                    .getLayoutParams();
                            p.addRule(RelativeLayout.RIGHT_OF, preView.getId());
                        }
                    }
                }
                // hide reddot if necessary
                if (this.redDotMap != null) {
                    // The dot is hidden but stays in redDotSet, so showItem can show it again.
                    ImageView redDot = this.redDotMap.get(view);
                    if (redDot != null && (redDot.getVisibility() != View.GONE)) {
                        redDot.setVisibility(View.GONE);
                    }
                }
                // center text update
                if (context != null && (context instanceof Activity)) {
                    if (centerView instanceof TextView) {
                        TextView tv = (TextView) centerView;
                        TitleBar.updateCenterTextWidth(this, (Activity) context, tv);
                    }
                }
            }
        }
    }

    /**
     * Mirror of hideLeftItem for the right chain: pins the next item to the right edge, or anchors
     * it left of the previous item.
     */
    @SuppressLint("NewApi")
    public void hideRightItem(int index) {
        if (index >= 0) {
            View view = rightViews.get(index);
            if (view != null) {
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                    if (index == 0) {
                        if ((index + 1) < rightViews.size()) {
                            View nextView = rightViews.get(index + 1);
                            nextView.setPadding(sidePaddingAlias, 0, sidePaddingAlias, 0);
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
                            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            if (this.redDotMap != null) {
                                ImageView redDot = this.redDotMap.get(nextView);
                                if (redDot != null) {
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                        redDot.setTranslationX(-(nextView.getPaddingRight() - redDotOffset));
                                    } else {
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) redDot
                                                .getLayoutParams();
                                        lp.rightMargin = (nextView.getPaddingRight() - redDotOffset);
                                    }
                                }
                            }
                        }
                    } else {
                        if ((index + 1) < rightViews.size()) {
                            View preView = rightViews.get(index - 1);
                            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) rightViews.get(index + 1)
                                    .getLayoutParams();
                            p.addRule(RelativeLayout.LEFT_OF, preView.getId());
                        }
                    }
                }
                // hide reddot if necessary
                if (this.redDotMap != null) {
                    ImageView redDot = this.redDotMap.get(view);
                    if (redDot != null && (redDot.getVisibility() != View.GONE)) {
                        redDot.setVisibility(View.GONE);
                    }
                }

                // center text update
                if (context != null && (context instanceof Activity)) {
                    if (centerView instanceof TextView) {
                        TextView tv = (TextView) centerView;
                        TitleBar.updateCenterTextWidth(this, (Activity) context, tv);
                    }
                }
            }
        }
    }

    /**
     * Hides the items by index in order. Each call rewires only its neighbour, and items already
     * GONE are not rewired again.
     */
    public void hideAllRightItems() {
        if ((rightViews != null) && (rightViews.size() > 0)) {
            int size = rightViews.size();
            for (int i = 0; i < size; i++) {
                this.hideRightItem(i);
            }
        }
    }

    public void hideAllLeftItems() {
        if ((leftViews != null) && (leftViews.size() > 0)) {
            int size = leftViews.size();
            for (int i = 0; i < size; i++) {
                this.hideLeftItem(i);
            }
        }
    }

    // whole titleLayout, not show or hide any differently
    public void hideLayout() {
        // Only the title layout changes visibility; the container keeps its own visibility and any
        // status-bar padding or placeholder.
        if (titleLayout != null) {
            titleLayout.setVisibility(View.GONE);
        }
    }

    public void invisibleLayout() {
        if (titleLayout != null) {
            titleLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void showLayout() {
        if (titleLayout != null) {
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When a divider exists it is re-added if missing. Otherwise one is created as in
     * createTitleLayout, but only when the context is an Activity.
     */
    public void showBottomLine() {
        if (this.bottomLine != null) {
            if (this.titleLayout.indexOfChild(this.bottomLine) < 0) {
                this.titleLayout.addView(this.bottomLine);
            }
        } else {
            if (context instanceof Activity) {
                this.bottomLine = new ImageView(this.context);
                RelativeLayout.LayoutParams lineLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        lineHeight);
                lineLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                this.bottomLine.setLayoutParams(lineLayoutParam);
                this.bottomLine.setBackgroundColor(formLineColor);
                this.titleLayout.addView(this.bottomLine);
            }
        }
    }

    /**
     * The divider is removed from the layout but its reference is kept, so showBottomLine can add
     * the same view back.
     */
    public void hideBottomLine() {
        if (this.bottomLine != null) {
            this.titleLayout.removeView(this.bottomLine);
        }
    }

    /**
     * Adjusts only left items. Integer.MAX_VALUE keeps the current value on that side. Example:
     * setItemPadding(MAX_VALUE, MAX_VALUE, 0, MAX_VALUE, 0) changes just the right padding of the
     * first left item.
     */
    public void setItemPadding(int left, int top, int right, int bottom, int index) {
        if (leftViews != null && (index < leftViews.size())) {
            View view = leftViews.get(index);
            view.setPadding(left == Integer.MAX_VALUE ? view.getPaddingLeft() : left,
                    top == Integer.MAX_VALUE ? view.getPaddingTop() : top,
                    right == Integer.MAX_VALUE ? view.getPaddingRight() : right,
                    bottom == Integer.MAX_VALUE ? view.getPaddingBottom() : bottom);
        }
    }

    /**
     * A small platform spinner, vertically centered and placed left of the center text by its
     * view_title_center id.
     */
    private ProgressBar createProgressIndicator() {
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.LEFT_OF, R.id.view_title_center);
        progress.setLayoutParams(params);
        return progress;
    }

    /**
     * Does nothing when the title is disabled. The spinner is created once and added only if it is
     * not already a child, so repeated calls do not duplicate it.
     */
    public void showProgress() {
        if (isTitleEnabled()) {
            if (progressBar == null) {
                progressBar = createProgressIndicator();
            }
            if (titleLayout.indexOfChild(progressBar) == -1) {
                titleLayout.addView(progressBar);
            }
            progressShowing = true;
            if (context != null && (context instanceof Activity)) {
                if (centerView instanceof TextView) {
                    TextView tv = (TextView) centerView;
                    TitleBar.updateCenterTextWidth(this, (Activity) context, tv);
                }
            }
        }
    }

    /**
     * progressShowing is cleared only when the spinner was attached; a call before any
     * showProgress returns at once.
     */
    public void hideProgress() {
        if (progressBar == null) {
            return;
        }
        int index = titleLayout.indexOfChild(progressBar);
        if (index != -1) {
            titleLayout.removeViewAt(index);
            progressShowing = false;
            if (context != null && (context instanceof Activity)) {
                if (centerView instanceof TextView) {
                    TextView tv = (TextView) centerView;
                    TitleBar.updateCenterTextWidth(this, (Activity) context, tv);
                }
            }
        }
    }

    public boolean isProgressShowing() {
        return progressShowing;
    }

    /**
     * Stores the color and repaints both the layout and the container, so the status-bar area
     * matches the bar.
     */
    public void setTitleBackgroundColor(int color) {
        this.backgroundColor = color;
        if (titleLayout != null) {
            titleLayout.setBackgroundColor(color);
        }
        if (this.titleContainer != null) {
            this.titleContainer.setBackgroundColor(color);
        }
    }

    public void setLeftClickListener(int index, OnClickListener l) {
        setItemClickListener(true, index, l);
    }

    public void setRightClickListener(int index, OnClickListener l) {
        setItemClickListener(false, index, l);
    }

    /**
     * An index at or beyond the list size is ignored.
     */
    private void setItemClickListener(boolean left, int index, OnClickListener listener) {
        List<View> items = null;
        if (left) {
            items = leftViews;
        } else {
            items = rightViews;
        }

        if (items != null && items.size() > index) {
            View view = items.get(index);
            view.setOnClickListener(listener);
        }
    }

    @SuppressLint("NewApi")
    public void showLeftItem(int index) {
        showItem(index, true);
    }

    @SuppressLint("NewApi")
    public void showRightItem(int index) {
        showItem(index, false);
    }

    public void hideLeftItemByIndex(int index) {
        hideLeftItem(index);
    }

    public void hideRightItemByIndex(int index) {
        hideRightItem(index);
    }

    /**
     * Shows the item at index and restores the links that hide methods rewired. Unlike the hide
     * methods, the index is not null-checked against the view, and an out-of-range index throws
     * from List.get.
     */
    @SuppressLint("NewApi")
    private void showItem(int index, boolean isLeft) {
        if (index >= 0) {
            List<View> items = null;
            if (isLeft) {
                items = leftViews;
            } else {
                items = rightViews;
            }
            View view = items.get(index);
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);

                if (index == 0) {
                    if ((index + 1) < items.size()) {
                        View nextView = items.get(index + 1);

                        // Restores the padding addItems gave the second item. Example: with three
                        // left items it gets double padding on both sides; with two, double
                        // padding on the left and side padding on the right.
                        int innerPadding = (index + 2) < items.size() ? doublePaddingAlias : sidePaddingAlias;
                        if (isLeft) {
                            // Restores doublePadding on the side facing the restored item and
                            // the padding it was created with on the other side.
                            nextView.setPadding(doublePaddingAlias, 0, innerPadding, 0);
                        } else {
                            nextView.setPadding(innerPadding, 0, doublePaddingAlias, 0);
                        }

                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
                        // Writes 0 into the parent-edge entry of the rules array from getRules(),
                        // then chains the next item to the restored one again.
                        int oldParams[] = p.getRules();
                        if (isLeft) {
                            oldParams[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
                            p.addRule(RelativeLayout.RIGHT_OF, view.getId());
                        } else {
                            oldParams[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
                            p.addRule(RelativeLayout.LEFT_OF, view.getId());
                        }
                        if (this.redDotMap != null) {
                            ImageView redDot = this.redDotMap.get(nextView);
                            if (redDot != null) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                    redDot.setTranslationX(-(nextView.getPaddingRight() - redDotOffset));
                                } else {
                                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) redDot
                                            .getLayoutParams();
                                    lp.rightMargin = (nextView.getPaddingRight() - redDotOffset);
                                }
                            }
                        }
                    }
                } else {
                    // A middle item is restored by anchoring the following item back to it.
                    if ((index + 1) < items.size()) {
                        View nextView = items.get(index + 1);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
                        if (isLeft) {
                            lp.addRule(RelativeLayout.RIGHT_OF, view.getId());
                        } else {
                            lp.addRule(RelativeLayout.LEFT_OF, view.getId());
                        }
                    }
                }
            }
            // show red dot if necessary
            ImageView redDot = this.redDotMap.get(view);
            // The dot is shown again only if it is still in redDotSet, meaning it was hidden along
            // with its item and not through hideRedDot. HashSet.contains(null) is false, so items
            // without a dot are skipped.
            if (this.redDotSet.contains(redDot)) {
                if ((redDot != null) && (redDot.getVisibility() != View.VISIBLE)) {
                    redDot.setVisibility(View.VISIBLE);
                }
            }
            if (context != null && (context instanceof Activity)) {
                if (centerView instanceof TextView) {
                    TextView tv = (TextView) centerView;
                    TitleBar.updateCenterTextWidth(this, (Activity) context, tv);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public void showRightRedDot(int index) {
        showRedDot(index, false);
    }

    @SuppressLint("NewApi")
    public void showLeftRedDot(int index) {
        showRedDot(index, true);
    }

    /**
     * Shows a red dot on the item's top-right corner, creating the dot the first time and reusing
     * it on later calls. The dot is recorded in redDotSet, so showItem restores it after the item
     * is hidden and shown. A negative index does nothing; an index at or beyond the list size
     * throws.
     */
    @SuppressLint("NewApi")
    private void showRedDot(int index, boolean left) {
        if (index >= 0) {
            View textView = null;
            if (left) {
                textView = leftViews.get(index);
            } else {
                textView = rightViews.get(index);
            }
            if (textView != null) {
                if (this.redDotMap == null) {
                    this.redDotMap = new HashMap<View, ImageView>();
                }
                ImageView redDot = this.redDotMap.get(textView);
                if (redDot == null) {
                    redDot = new ImageView(this.context);
                    this.redDotMap.put(textView, redDot);
                    this.titleLayout.addView(redDot);
                    redDot.setImageResource(R.drawable.shape_title_red_dot);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ALIGN_RIGHT, textView.getId());
                    lp.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
                    redDot.setLayoutParams(lp);
                    // The dot is aligned to the item's right and top edges, then pulled left by
                    // the item's right padding minus redDotOffset and moved down by
                    // redDotTranslationY.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        redDot.setTranslationX(-(textView.getPaddingRight() - redDotOffset));
                        redDot.setTranslationY(redDotTranslationY);
                    } else {
                        // Below the platform level that has translation, margins are used. They
                        // depend on the item's padding, and a width of 0 means the item has not
                        // been laid out yet, so applying them waits for the first layout pass.
                        if (textView.getWidth() == 0) {
                            final View anchorView = textView;
                            final ImageView dotView = redDot;
                            textView.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new OnGlobalLayoutListener() {
                                        public void onGlobalLayout() {
                                            anchorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dotView
                                                    .getLayoutParams();
                                            lp.rightMargin = (anchorView.getPaddingRight() - redDotOffset);
                                            lp.topMargin = redDotTranslationY;
                                        }
                                    });
                        } else {
                            lp.rightMargin = (textView.getPaddingRight() - redDotOffset);
                            lp.topMargin = redDotTranslationY;
                        }
                    }
                }
                redDot.setVisibility(View.VISIBLE);
                this.redDotSet.add(redDot);
            }
        }
    }

    public void hideRightRedDot(int index) {
        hideRedDot(index, false);
    }

    public void hideLeftRedDot(int index) {
        hideRedDot(index, true);
    }

    /**
     * Hides the dot and drops it from redDotSet, so showItem will not bring it back. The dot view
     * stays in the map and layout for reuse.
     */
    private void hideRedDot(int index, boolean left) {
        if (index >= 0) {
            View textView = null;
            if (!left) {
                textView = rightViews.get(index);
            } else {
                textView = leftViews.get(index);
            }
            if (textView != null) {
                if (this.redDotMap != null) {
                    ImageView redDot = this.redDotMap.get(textView);
                    if (redDot != null) {
                        redDot.setVisibility(View.GONE);
                        this.redDotSet.remove(redDot);
                    }
                }
            }
        }
    }

    /**
     * Values of stepCount or more are ignored. Example: with 3 steps, setCurrentStep(1) colors
     * only segment 1 as current, and setCurrentStep(3) does nothing.
     */
    public void setCurrentStep(int currentStep) {
        if (currentStep < stepCount) {
            this.currentStep = currentStep;
            for (int i = 0; i < stepCount; i++) {
                if (i == currentStep) {
                    stepViews.get(i).setBackgroundColor(stepLineCurrentColor);
                } else {
                    stepViews.get(i).setBackgroundColor(stepLineColor);
                }
            }
        }
    }

    /**
     * Stops at the last step. Example: with 3 steps and current step 2, nothing changes.
     */
    public void nextStep() {
        if (currentStep < (stepCount - 1)) {
            currentStep++;
            setCurrentStep(currentStep);
        }
    }

    /**
     * Stops at step 0.
     */
    public void previousStep() {
        if (currentStep > 0) {
            currentStep--;
            setCurrentStep(currentStep);
        }
    }

    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * Default styling for replacement views when no initializer is given; views that are neither a
     * TextView nor an ImageButton are left as they are.
     */
    private void applyItemStyle(View view) {
        if (view instanceof TextView) {
            styleText((TextView) view);
        } else if (view instanceof ImageButton) {
            styleButton((ImageButton) view);
        }
    }

    private void styleText(TextView tv) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        tv.setTextColor(textColorStates);
        tv.setGravity(Gravity.CENTER);
    }

    private void styleButton(ImageButton button) {
        // 0xffffff has a zero alpha byte, so the background is fully transparent.
        button.setBackgroundColor(0xffffff);
    }

    // 一些自定义需求:比如用自定义的textView 或者imageButton 来代替左中右的某一个tv

    public void replaceItem(int oldId, View newView, TitleItemInitializer initializer) {
        // Swaps the view with id oldId for newView in the same place: same layout params, padding,
        // id, touch listener and click listener. A null newView removes the old item. Does nothing
        // if no such view exists in the layout.
        View old = titleLayout.findViewById(oldId);
        if (old == null) {
            return;
        }
        if (newView != null) {
            // The old params keep the RelativeLayout rules, and reusing the old id below keeps
            // neighbours that are anchored to it attached.
            LayoutParams oldLParams = old.getLayoutParams();
            newView.setLayoutParams(oldLParams);
        }
        // The old item's dot is hidden and removed from redDotSet first, then the new view takes
        // the same list index. With a null newView the entry is removed, which shifts the indices
        // of later items.
        if (leftViews.contains(old)) {
            int index = leftViews.indexOf(old);
            // 首先隐藏oldId对应的reddot
            this.hideLeftRedDot(index);
            if (newView != null) {
                leftViews.set(index, newView);
            } else {
                leftViews.remove(old);
            }
        } else if (rightViews.contains(old)) {
            int index = rightViews.indexOf(old);
            this.hideRightRedDot(index);
            if (newView != null) {
                rightViews.set(index, newView);
            } else {
                rightViews.remove(old);
            }
        } else {
            // A view in neither list is treated as the center view, so replacing it changes what
            // the center methods act on.
            centerView = newView;
        }

        if (this.redDotMap != null) {
            {
                // The dot's map entry moves to the new view, so later show and hide calls by index
                // find it. The dot stays aligned to the same id.
                if (this.redDotMap.keySet().contains(old)) {
                    ImageView redDot = this.redDotMap.get(old);
                    this.redDotMap.remove(old);
                    this.redDotMap.put(newView, redDot);
                }
            }
        }
        titleLayout.removeView(old);
        if (newView == null) {
            return;
        }
        newView.setPadding(old.getPaddingLeft(), old.getPaddingTop(), old.getPaddingRight(), old.getPaddingBottom());
        newView.setId(old.getId());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            newView.setOnTouchListener(touchListener);
        }
        // The old listener is read by reflection. If it was never set or cannot be read, the
        // default listener is used.
        OnClickListener l = getClickListener(old);
        newView.setOnClickListener(l == null ? defaultClickListener : l);
        if (initializer != null) {
            initializer.onApply(newView);
        } else {
            applyItemStyle(newView);
        }
        titleLayout.addView(newView);
    }

    // reflect get click listener
    private OnClickListener getClickListener(View view) {
        // Calls View's non-public getListenerInfo method and reads the mOnClickListener field from
        // the returned object. The listed reflection failures are printed and give null.
        Method method = null;
        try {
            method = View.class.getDeclaredMethod("getListenerInfo");
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            Object targetObj = method.invoke(view);
            if (targetObj == null) {
                return null;
            }
            Field f = targetObj.getClass().getDeclaredField("mOnClickListener");
            if (f == null) {
                return null;
            }
            return (OnClickListener) f.get(targetObj);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setCenterTextColor(int color) {
        if ((centerView != null) && (centerView instanceof TextView)) {
            ((TextView) centerView).setTextColor(color);
        }
    }

    public void setRightTextColor(int index, int color) {
        setItemTextColor(false, index, color);
    }

    public void setLeftTextColor(int index, int color) {
        setItemTextColor(true, index, color);
    }

    /**
     * Only TextView items change; an index at or beyond the list size is ignored.
     */
    private void setItemTextColor(boolean left, int index, int color) {
        List<View> items = null;
        if (left) {
            items = leftViews;
        } else {
            items = rightViews;
        }

        if (items != null && items.size() > index) {
            View itemView = items.get(index);
            if (itemView instanceof TextView) {
                TextView textView = (TextView) itemView;
                textView.setTextColor(color);
            }
        }
    }

    public void setCenterClickable(boolean flag) {
        if (centerView != null) {
            centerView.setClickable(flag);
        }
    }

    /**
     * Returns null instead of throwing for a negative or out-of-range index.
     */
    public View getLeftView(int index) {
        if ((leftViews == null) || (index < 0) || (index >= leftViews.size())) {
            return null;
        }
        return leftViews.get(index);
    }

    public View getRightItem(int index) {
        if ((rightViews == null) || (index < 0) || (index >= rightViews.size())) {
            return null;
        }
        return rightViews.get(index);
    }

    public View getCenterTitleView() {
        return centerView;
    }

    public boolean setLeftTextResource(int index, int textRes) {
        return setItemTextResource(index, textRes, true);
    }

    /**
     * Returns true only when the item exists and is a TextView; an index at or beyond the size
     * returns false.
     */
    public boolean setLeftItemText(int index, String text) {
        boolean suc = false;
        if ((leftViews == null) || (leftViews.size() <= 0) || (index >= leftViews.size())) {
        } else {
            View tv = leftViews.get(index);
            if (tv instanceof TextView) {
                ((TextView) tv).setText(text);
                suc = true;
            }
        }
        return suc;
    }

    public boolean setRightItemText(int index, String text) {
        boolean suc = false;
        if ((rightViews == null) || (rightViews.size() <= 0) || (index >= rightViews.size())) {
        } else {
            View tv = rightViews.get(index);
            if (tv instanceof TextView) {
                ((TextView) tv).setText(text);
                suc = true;
            }
        }
        return suc;
    }

    public boolean setRightTextResource(int index, int textRes) {
        return setItemTextResource(index, textRes, false);
    }

    /**
     * Returns false for a negative index, a non-positive resource id or an index at or beyond the
     * list size; otherwise it returns the result of setViewResourceSafe.
     */
    private boolean setItemTextResource(final int index, final int textRes, boolean isLeft) {
        boolean suc = false;
        if (index < 0 || textRes <= 0) {
            return suc;
        }

        View itemView = null;

        if (isLeft) {
            if ((leftViews == null) || (index >= leftViews.size())) {
                return suc;
            }
            itemView = leftViews.get(index);

        } else {
            if ((rightViews == null) || (index >= rightViews.size())) {
                return suc;
            }
            itemView = rightViews.get(index);
        }

        suc = setViewResourceSafe(itemView, textRes);

        return suc;
    }

    /**
     * Returns false when no center view exists, as on bars made by bindTitle.
     */
    public boolean setCenterTextResource(final int textRes) {

        return centerView == null ? false : setViewResourceSafe(centerView, textRes);
    }

    /**
     * Unlike setCenterTitle, this returns false instead of throwing when the center view is
     * missing or not a TextView.
     */
    public boolean setCenterLabel(String label) {
        boolean suc = false;
        View titleLabel = this.getCenterTitleView();
        if ((titleLabel != null) && (titleLabel instanceof TextView)) {
            TextView labelTv = (TextView) titleLabel;
            labelTv.setText(label);
            suc = true;
        }
        return suc;
    }

    /**
     * Shows subTitle as a smaller second line under the center title (the title's first line
     * stays). Returns false when the center view is not a TextView.
     */
    public boolean setSubTitle(String subTitle) {
        View titleLabel = this.getCenterTitleView();
        if (!(titleLabel instanceof TextView)) {
            return false;
        }
        TextView labelTv = (TextView) titleLabel;
        String title = String.valueOf(labelTv.getText());
        // Keeps only the text before the first newline, so calling this again replaces an earlier
        // subtitle instead of stacking it.
        int lineEnd = title.indexOf('\n');
        if (lineEnd >= 0) {
            title = title.substring(0, lineEnd);
        }
        if (TextUtils.isEmpty(subTitle)) {
            labelTv.setText(title);
            return true;
        }
        // Example: title "Orders" and subtitle "3 new" give "Orders\n3 new", and characters 7 to
        // 12 are drawn at 0.7 of the text size.
        SpannableString text = new SpannableString(title + "\n" + subTitle);
        text.setSpan(new RelativeSizeSpan(0.7f), title.length() + 1, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        labelTv.setSingleLine(false);
        labelTv.setMaxLines(2);
        labelTv.setText(text);
        return true;
    }

    /**
     * Exceptions from setting the resource, such as an unknown resource id, are printed and
     * reported as false. Views that are neither a TextView nor an ImageButton also give false.
     */
    private boolean setViewResourceSafe(View itemView, int textRes) {
        boolean suc = false;

        try {
            if (itemView instanceof TextView) {
                ((TextView) itemView).setText(textRes);
                suc = true;
            } else if (itemView instanceof ImageButton) {
                ((ImageButton) itemView).setImageResource(textRes);
                suc = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return suc;
    }

    /**
     * The enable and disable methods ignore a negative or out-of-range index.
     */
    public void enableLeftItem(int index) {
        if ((index >= 0) && (leftViews != null) && (index < leftViews.size())) {
            leftViews.get(index).setEnabled(true);
        }
    }

    public void enableRightItem(int index) {
        if ((index >= 0) && (rightViews != null) && (index < rightViews.size())) {
            rightViews.get(index).setEnabled(true);
        }
    }
    
    public void disableLeftItem(int index) {
        if ((index >= 0) && (leftViews != null) && (index < leftViews.size())) {
            leftViews.get(index).setEnabled(false);
        }
    }
    
    public void disableRightItem(int index) {
        if ((index >= 0) && (rightViews != null) && (index < rightViews.size())) {
            rightViews.get(index).setEnabled(false);
        }
    }
}
