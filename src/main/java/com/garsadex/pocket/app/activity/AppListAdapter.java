/*
 * Shows a list of apps in a RecyclerView, either as one-column rows (listMode) or as a grid split
 * into titled sections. The apps flow in through setApps, refresh or updateNeedHandleCount. Each
 * of these calls rebuildItems, which rewrites some category fields, sorts and groups the apps via
 * AppCenterService, and flattens them into AppListItem rows. The adapter places a fixed header
 * view at position 0 and a footer view at the last position, so every items index is its position
 * minus one. getItemViewType picks a ViewType from that layout, createItemViewHolder inflates a
 * matching view, and bindItem fills in icon, name, description, badge and section titles.
 */
package com.garsadex.pocket.app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.app.d.AppDisplayItem;
import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.app.pojo.BuiltInAppInfo;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.uin.widget.ListSeparator;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Built once per adapter. It loads only attachment icons that arrive as a picture descriptor,
     * not raw "bin" bytes.
     */
    private final ImageLoader imageFetcher;

    /**
     * rebuildItems sets this field to whatever sortAndGroupAppCategories returns, so after a
     * rebuild getApps returns that list.
     */
    private List<AppDisplayItem> apps = new ArrayList<AppDisplayItem>();
    private OnAppClickListener listener;

    /**
     * Flattened rows for positions 1..items.size(). In grid mode these include section separators
     * and padding cells as well as apps.
     */
    private List<AppListItem> items = new ArrayList<AppListItem>();
    private final RecyclerView recyclerView;

    private View headerView;
    private View footerView;

    private boolean listMode;
    /**
     * Set only by the grid constructor. It must be non-zero in grid mode because rebuildItems uses
     * it as a modulus.
     */
    private int columnCount;
    /**
     * Counts the separators added so far during a grid rebuild. rebuildItems uses it to count only
     * the cells of the grid.
     */
    private int sectionCount;

    /**
     * Chooses between the DESCRIPTION and NO_DESCRIPTION view types, and decides which child views
     * a list-mode holder looks up.
     */
    private boolean showDescription;

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * listMode 构造函数
     *
     * @param context
     * @param recyclerView
     * @param headerView
     * @param footerView
     */
    public AppListAdapter(Context context, RecyclerView recyclerView, View headerView, View footerView) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageFetcher = new ImageLoaderBuilder(context, true).build();
        imageFetcher.setCompressFormat(Bitmap.CompressFormat.PNG);

        this.headerView = headerView;
        this.footerView = footerView;

        this.listMode = true;

        showDescription = true;
    }


    /**
     * !listMode 构造函数
     *
     * @param context
     * @param recyclerView
     * @param headerView
     * @param footerView
     * @param columnCount
     */
    public AppListAdapter(Context context, RecyclerView recyclerView, View headerView, View footerView, int columnCount) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageFetcher = new ImageLoaderBuilder(context, true).build();
        imageFetcher.setCompressFormat(Bitmap.CompressFormat.PNG);

        this.headerView = headerView;
        this.footerView = footerView;

        this.listMode = false;
        this.columnCount = columnCount;

        showDescription = true;
    }

    public boolean isFirstPosition(int position) {
        return position == 0;
    }

    /**
     * The size check makes the footer position, whose index equals items.size(), return false.
     * Position 0 maps to index -1 and would throw, so callers check isFirstPosition first.
     */
    public boolean isPaddingPosition(int position) {
        return (toItemIndex(position) < items.size() && items.get(toItemIndex(position)).padding);
    }

    public boolean isLastPosition(int position) {
        return position == getItemCount() - 1;
    }

    public boolean isSectionHeader(int position) {
        return (toItemIndex(position) < items.size() && items.get(toItemIndex(position)).showHeader);
    }

    /**
     * Counts the positions below the given one whose view type is SEPARATOR. Only positions less
     * than items.size() are checked.
     */
    public int countSeparatorsBefore(int position) {
        int count = 0;
        for (int i = 0; i < position; i++) {
            if (i < items.size() && getItemViewType(i) == ViewType.SEPARATOR.toInt()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Position 0 is the header, so position 1 maps to items[0] and the footer position maps to
     * items.size().
     */
    public int toItemIndex(int position) {
        return position - 1;
    }

    /**
     * These int codes pass through RecyclerView as view types. fromInt returns null for an unknown
     * code, and createItemViewHolder then treats that code like NO_DESCRIPTION.
     */
    private enum ViewType {
        HEADER(1), DESCRIPTION(2), PADDING(3), FOOTER(4), SEPARATOR(5), NO_DESCRIPTION(6);

        private int intValue;

        ViewType(int val) {
            this.intValue = val;
        }

        public int toInt() {
            return intValue;
        }

        public static ViewType fromInt(int val) {
            for (ViewType type : values()) {
                if (val == type.toInt()) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The checks run in order: header, footer, padding, separator, then description. For example,
     * with items [sep, app, app, pad] there are 6 positions: 0 HEADER, 1 SEPARATOR, 2 and 3
     * DESCRIPTION, 4 PADDING, 5 FOOTER.
     */
    @Override
    public int getItemViewType(int position) {
        return (isFirstPosition(position) ? ViewType.HEADER : (isLastPosition(position) ? ViewType.FOOTER :
                (isPaddingPosition(position) ? ViewType.PADDING : (isSectionHeader(position) ? ViewType.SEPARATOR
                        : (isDescriptionShown() ? ViewType.DESCRIPTION
                        : ViewType.NO_DESCRIPTION))))).toInt();
    }

    @Override
    public int getItemCount() {
        int count = items == null ? 0 : items.size();
        // The header and footer always count, so an empty list still gives 2 positions.
        count = count + 2;     // 加上底部和头部
        return count;
    }

    /**
     * Creates a view holder for an item view, given a view type.
     *
     * @param parent   这里传RecyclerView
     * @param viewType the view type to create
     */
    public AppViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
        AppViewHolder holder;
        ViewType type = ViewType.fromInt(viewType);
        if (type == ViewType.HEADER) {
            holder = new AppViewHolder(headerView, false);
        } else if (type == ViewType.PADDING) {
            // 对齐用
            holder = new AppViewHolder(inflater.inflate(R.layout.new_item_app_grid_empty_fragment, parent, false), false);
        } else if (type == ViewType.FOOTER) {
            holder = new AppViewHolder(footerView,false);
        } else if (type == ViewType.SEPARATOR) {
            holder = new AppViewHolder(new ListSeparator(context));
        } else {
            View itemView;
            if (type == ViewType.DESCRIPTION) {
                itemView = listMode ? inflater.inflate(R.layout.new_item_app_list_fragment, null) :
                        inflater.inflate(R.layout.new_item_app_grid_fragment, parent, false);
            } else {
                itemView = inflater.inflate(R.layout.new_item_app_list_fragment_hide_detail, null);
            }
            holder = new AppViewHolder(itemView, true);
            holder.parent = parent;
        }
        return holder;
    }

    /**
     * Header, footer and padding rows are left as created, and separators receive only their
     * title. The click handler reads holder.app when clicked, so it always reports the app bound
     * most recently. When no listener is set, no click handler is attached.
     */
    public void bindItem(final AppViewHolder holder, int position) {
        if (!isFirstPosition(position) &&
                !isLastPosition(position) && !isPaddingPosition(position)) {
            if (isSectionHeader(position)) {
                bindHeaderText(holder, position);
            } else {
                bindCommon(holder, position, holder.itemView, holder.parent);
                if (listMode) {
                    bindClassName(holder, position);
                    bindShortLine(holder, position);
                }

                if (listener != null) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onAppClick(holder.app);
                        }
                    });
                }
            }
        }
    }

    public List<AppDisplayItem> getApps() {
        return apps;
    }

    /**
     * Copies the given entries into apps, then rebuilds the rows and redraws the whole list.
     */
    public void setApps(List<AppDisplayItem> apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        rebuildItems();
        notifyDataSetChanged();
    }

    public void refresh() {
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * List mode makes one row per app, and the category title is drawn inside the row by
     * bindClassName. Grid mode adds a separator before each app flagged firstInGroup, and pads the
     * last row of each group. For example, with columnCount 4 and 6 apps in group A: at a6 there
     * are 7 items and sectionCount 1, so currentSize is 5 and 6 % 4 = 2, which adds 4 - 2 = 2
     * padding cells. Group B's first app then sees currentSize 11 - 2 - 1 = 8.
     */
    private void rebuildItems() {
        items.clear();
        if (listMode) {
            // Runs before sortAndGroupAppCategories, so the sort works on the rewritten className and sortNo.
            applyServerNames(apps);

            apps = AppCenterService.sortAndGroupAppCategories(apps);
            for (AppDisplayItem app : apps) {
                AppListItem item = new AppListItem();
                item.app = app;
                items.add(item);
            }
        } else {
            // Grid mode moves one particular entry next to the servertype 54 entry when possible;
            // otherwise it falls back to applyServerNames.
            applyTaskEntries(apps);

            apps = AppCenterService.sortAndGroupAppCategories(apps);
            sectionCount = 0;
            for (int i = 0, size = apps.size(); i < size; i++) {
                AppDisplayItem app = apps.get(i);

                if (app.firstInGroup) {
                    AppListItem headerItem = new AppListItem();
                    headerItem.showHeader = true;
                    headerItem.headerText = app.className;
                    items.add(headerItem);
                    sectionCount++;
                }
                AppListItem item = new AppListItem();
                item.app = app;
                items.add(item);

                // This counts the grid cells, apps plus padding, that come before this app. It
                // leaves out the separators and the app just added.
                int currentSize = items.size() - sectionCount - 1;
                // Because && binds tighter than ||, this fires when the app is the last of its
                // group or the last overall, and its row is not yet full.
                if ((currentSize + 1) % columnCount != 0 &&
                        (i != size - 1 && apps.get(i + 1).firstInGroup || i == size - 1)) {
                    // 填充
                    int count = columnCount - (currentSize + 1) % columnCount;
                    for (int j = 0; j < count; j++) {
                        AppListItem paddingItem = new AppListItem();
                        paddingItem.padding = true;
                        items.add(paddingItem);
                    }
                }
            }
        }
    }

    /**
     * For each BUILTIN app with servertype 55, copies the App's own className and no onto the
     * display item, so the sort groups it by them. Other entries are left unchanged, and nothing
     * happens when isNotEmpty is false.
     */
    private void applyServerNames(List<AppDisplayItem> list) {
        if (CollectionUtils.isNotEmpty(list)) {
            for (AppDisplayItem item : list) {
                if (item.app != null && item.app.appType == App.AppType.BUILTIN && item.app.builtInAppInfo != null &&
                        item.app.builtInAppInfo.servertype == 55) {
                    item.className = item.app.className;
                    item.sortNo = item.app.no;
                }
            }
        }
    }

    /**
     * Remembers the className and sortNo of the BUILTIN servertype 54 entry, and finds the
     * servertype 55 entry whose no is 225. If several match, the last one wins. If both are found,
     * the target joins that class right after it; for example, sortNo 10 gives 11. A servertype 54
     * sortNo of -1 is read as not found, and then applyServerNames runs instead.
     */
    private void applyTaskEntries(List<AppDisplayItem> list) {
        if (CollectionUtils.isNotEmpty(list)) {
            AppDisplayItem targetItem = null;
            long customSortNo = -1;
            String customClassName = "";
            for (AppDisplayItem item : list) {
                // Entries without an app, appType or builtInAppInfo cannot match either
                // servertype, so they are skipped.
                if (item.app == null || item.app.appType == null || item.app.builtInAppInfo == null) {
                    continue;
                }
                if (item.app.appType == App.AppType.BUILTIN && item.app.builtInAppInfo != null &&
                        item.app.builtInAppInfo.servertype == 54) {
                    customSortNo = item.sortNo;
                    customClassName = item.className;
                    continue;
                }
                if (item.app.appType == App.AppType.BUILTIN && item.app.builtInAppInfo != null &&
                        item.app.builtInAppInfo.servertype == 55 &&
                        item.app.no == 225L) {
                    targetItem = item;
                }
            }
            if (customSortNo != -1 && targetItem != null) {
                targetItem.sortNo = customSortNo + 1;
                targetItem.className = customClassName;
            } else {
                applyServerNames(list);
            }
        }
    }

    /**
     * Builds a map of appID to count from the given list; if an ID appears twice, the later entry
     * wins. Every current app then takes its count from the map, or 0 if it is absent. An empty
     * input changes nothing and skips the rebuild, so old badges stay. Each entry must have a
     * non-null app.
     */
    public void updateNeedHandleCount(List<AppDisplayItem> apps) {
        if (CollectionUtils.isNotEmpty(apps)) {
            Map<Long, Integer> map = new HashMap<Long, Integer>();    // <appId, needHandleCount>
            for (AppDisplayItem app : apps) {
                map.put(app.app.appID, app.app.needHandleCount);
            }

            if (this.apps != null) {
                for (AppDisplayItem app : this.apps) {
                    if (map.containsKey(app.app.appID)) {
                        app.app.needHandleCount = map.get(app.app.appID);
                    } else {
                        app.app.needHandleCount = 0;
                    }
                }
            }
            rebuildItems();
            notifyDataSetChanged();
        }
    }

    /**
     * One row, with one role: an app row has app set, a separator has showHeader and headerText,
     * and a padding cell has padding set.
     */
    private class AppListItem {
        private AppDisplayItem app;
        private String headerText;
        private boolean showHeader;
        private boolean padding;
    }

    /**
     * A non-static inner class, because the constructor reads the adapter's listMode and
     * description setting. The itemView field hides the one in RecyclerView.ViewHolder and stays
     * null for separator holders.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public App app;
        public ImageView iconView;
        public TextView nameView;
        public TextView descView;
        public ImageView shortLineView;
        public ListSeparator classNameSeparator;
        public TextView needHandleView;
        public ListSeparator separatorView;
        public ViewGroup parent;

        /**
         * The holder for separator rows. bindHeaderText writes only to separatorView.
         */
        public AppViewHolder(ListSeparator list) {
            super(list);
            list.showBottomDivider(true);
            separatorView=list;
        }
        /**
         * setTag lets code that holds the view get back its holder. Grid rows never look up
         * descView, shortLineView or classNameSeparator. This holds up because bindItem touches
         * the last two only in list mode, and bindCommon touches descView only when the
         * description is shown.
         */
        public AppViewHolder(View itemView, boolean isNeedListener) {
            super(itemView);
            this.itemView = itemView;
            itemView.setTag(this);

            if (isNeedListener) {
                if (listMode) {
                    if (isDescriptionShown()) {
                        iconView = (ImageView) itemView.findViewById(R.id.app_icon);
                        nameView = (TextView) itemView.findViewById(R.id.app_name);
                        descView = (TextView) itemView.findViewById(R.id.app_desc);
                        shortLineView = (ImageView) itemView.findViewById(R.id.short_line);
                        classNameSeparator = (ListSeparator) itemView.findViewById(R.id.list_separator_class_name);
                        needHandleView = (TextView) itemView.findViewById(R.id.app_need_handle);
                    } else {
                        iconView = (ImageView) itemView.findViewById(R.id.app_icon);
                        nameView = (TextView) itemView.findViewById(R.id.app_name);
                        shortLineView = (ImageView) itemView.findViewById(R.id.short_line);
                        classNameSeparator = (ListSeparator) itemView.findViewById(R.id.list_separator_class_name);
                        needHandleView = (TextView) itemView.findViewById(R.id.app_need_handle);
                    }
                } else {
                    iconView = (ImageView) itemView.findViewById(R.id.app_icon);
                    nameView = (TextView) itemView.findViewById(R.id.app_name);
                    needHandleView = (TextView) itemView.findViewById(R.id.app_need_handle);
                }
            }
        }
    }

    /**
     * The badge is hidden when the count is zero or negative, and otherwise shows
     * formatBadgeCount's text.
     */
    private void bindCommon(AppViewHolder holder, int position, View itemView, ViewGroup parent) {
        AppListItem item = items.get(toItemIndex(position));
        AppDisplayItem app = item.app;
        holder.app = app.app;


        bindAppItem(holder, position, itemView, parent, app);
        holder.nameView.setText(app.app.appName);
        if (listMode && isDescriptionShown()) {
            holder.descView.setText(app.app.appDesc);
        }
        if (app.app.needHandleCount <= 0) {
            holder.needHandleView.setVisibility(View.GONE);
        } else {
            holder.needHandleView.setVisibility(View.VISIBLE);
            holder.needHandleView.setText(formatBadgeCount(app.app.needHandleCount));
        }
    }

    /**
     * Caps the badge text: 100 gives "99+", 99 gives "99", 7 gives "7".
     */
    public String formatBadgeCount(int count) {
        return count > 99 ? "99+" : "" + count;
    }

    /**
     * First sets a default icon, either by servertype for BUILTIN apps or the generic drawable. An
     * attachment may then replace it. When attachInfo reads "bin", attachValue holds raw bitmap
     * bytes that are decoded at once. Otherwise attachValue is parsed as a picture descriptor and
     * loaded through imageFetcher. If the parse returns null, the default icon stays.
     */
    private void bindAppItem(AppViewHolder holder, int position, View itemView, ViewGroup parent, AppDisplayItem appItem) {
        App app = appItem.app;
        if (app.appType == App.AppType.BUILTIN) {
            setBuiltInIcon(holder, appItem);
        } else {
            setIconResource(holder.iconView, R.drawable.v2__apps_ic__default);
        }
        // The default icon is set before this check so that a recycled view without an attachment
        // does not keep the last app's image.
        if (app.attachment != null && app.attachment.attachInfo != null) {
            if (new String(app.attachment.attachInfo).equals("bin")) {
                // 附件值放在了bytes字段
                if (app.attachment.attachValue != null) {
                    Bitmap icon = decodeAppIcon(app);
                    holder.iconView.setImageBitmap(icon);
                }
            } else {
                if (app.attachment.attachValue != null) {
                    ImJsonParser.ImPictureOrFile imPictureOrFile = ImJsonParser.ImPictureOrFile.parse(new String(app.attachment.attachValue));
                    if (imPictureOrFile != null) {
                        PictureInfo pictureInfo = PictureInfo.newImageSmall(imPictureOrFile.toString(),false);
                        pictureInfo.isARGB8888=true;
                        // position, itemView and parent go to the loader along with the target
                        // view.
                        imageFetcher.loadImage(pictureInfo, holder.iconView, position, itemView, parent, pictureInfo.label);
                    }
                }
            }
        }


    }
//    解码附件中的图标
    private Bitmap decodeAppIcon(App app) {
        return BitmapUtils.bytes2Bimap(app.attachment.attachValue);
    }
//    内置应用图标
    private void setBuiltInIcon(AppViewHolder holder, AppDisplayItem appItem) {
        BuiltInAppInfo info = appItem.app.builtInAppInfo;
        if (info != null) {
            ImageView iconView = holder.iconView;
            switch (info.servertype) {
                case 1:
                    setIconResource(iconView, R.drawable.v2__apps_ic__notify);
                    break;
                case 17:
                    setIconResource(iconView, R.drawable.v2__apps_ic__workattendence);
                    break;
                case 28:
                    setIconResource(iconView, R.drawable.v2__apps_ic__expense);
                    break;
                case 64:
                    setIconResource(iconView, R.drawable.v2__apps_ic__salesopp);
                    break;
                case 67:
                    setIconResource(iconView, R.drawable.v2__apps_ic__schedule);
                    break;
                case 57:
                    setIconResource(iconView, R.drawable.v2__apps_ic__workreport);
                    break;
                case 66:
                    setIconResource(iconView, R.drawable.v2__apps_ic__cloud);
                    break;
                case 55:
                    setIconResource(iconView, R.drawable.v2__apps_ic__legwork);
                    break;
                case 54:
                    setIconResource(iconView, R.drawable.v2__apps_ic__customer);
                    break;
                case 52:
                    setIconResource(iconView, R.drawable.v2__apps_ic__task);
                    break;
                case 6:
                    setIconResource(iconView, R.drawable.v2__apps_ic__workflow);
                    break;
            }
        }
    }

    /**
     * Decodes the resource again on every call through loadResourceDrawable. Nothing is cached
     * here.
     */
    private void setIconResource(ImageView icon, int resId) {
        icon.setImageDrawable(loadResourceDrawable(resId));
    }

    /**
     * List mode only: shows the category title above the first app of each group and hides it on
     * other rows.
     */
    private void bindClassName(AppViewHolder holder, int position) {
        AppListItem item = items.get(toItemIndex(position));
        AppDisplayItem app = item.app;
        if (app.firstInGroup) {
            holder.classNameSeparator.setVisibility(View.VISIBLE);
            holder.classNameSeparator.setText(app.className);
        } else {
            holder.classNameSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Only separator holders have separatorView, so this runs only for positions where
     * isSectionHeader is true.
     */
    private void bindHeaderText(AppViewHolder holder, int position) {
        AppListItem item = items.get(toItemIndex(position));
        holder.separatorView.setText(item.headerText);
    }

    private void bindShortLine(AppViewHolder holder, int position) {
        // Hides the divider under a row when the next row starts a new group. INVISIBLE keeps the
        // row's height unchanged. For the last row there is no next item, so it stays visible; for
        // example, with 5 items, position 5 maps to index 4, which is not below 4.
        if (toItemIndex(position) < items.size() - 1 && items.get(toItemIndex(position) + 1).app.firstInGroup) {
            holder.shortLineView.setVisibility(View.INVISIBLE);
        } else {
            holder.shortLineView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * RGB_565 stores 2 bytes per pixel and has no alpha channel. This halves the memory of the
     * default 4-byte format.
     */
    public BitmapDrawable loadResourceDrawable(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap bitmap = BitmapUtils.decodeResource(context.getResources(), resId, options);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public void setOnAppClickListener(OnAppClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the App bound to the clicked row.
     */
    interface OnAppClickListener {
        void onAppClick(App app);
    }

    public boolean isDescriptionShown() {
        return showDescription;
    }
}
