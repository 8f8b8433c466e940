/*
 * Shows every app as a row with a checkbox that reflects whether it is added, and lets the user
 * open or close apps from that list. On each resume, loadApps fetches the app list through
 * AppCenterService on a new thread and hands the built display items to AppAdapter on the UI
 * thread. Ticking a box calls openApp; clearing one shows a confirmation dialog whose confirm
 * button calls closeApp. Both send the app id to AppOperator and, on success, write the new state
 * through AppDao. The appClosed flag is shared by closeApp and the dialog's dismiss listener, so
 * the list is redrawn only when no close succeeded.
 */
package com.garsadex.pocket.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.app.dao.AppDao;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.app.b.AppOperator;
import com.garsadex.pocket.app.d.AppDisplayItem;
import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.app.pojo.BuiltInAppInfo;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.ListSeparator;
import com.garsadex.pocket.uin.widget.dialog.MsgDoubleDialog;
import com.garsadex.pocket.utils.BitmapUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppManagerActivity extends BaseImageCacheActivity {

    private ListView listView;

    public static final String TAG = AppManagerActivity.class.getSimpleName();

    private AppAdapter adapter;

    private MsgDoubleDialog dialog;

    /**
     * Reset to false before each dialog and each close attempt, and set to true only by a
     * successful close callback; the dialog's dismiss listener reads it to decide whether to
     * redraw the rows.
     */
    private boolean appClosed = false;

    /**
     * Captures the shared AppDao.instance when the activity is constructed; closeApp and openApp
     * persist state changes through it.
     */
    private AppDao appDao = AppDao.instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_manager);

        initTitleBar();

        listView = (ListView) findViewById(android.R.id.list);
        // The adapter starts empty and is filled by loadApps, which onResume triggers.
        adapter = new AppAdapter(this);
        listView.setAdapter(adapter);

        // Icons fetched through the image worker in bindAppIcon are cached in PNG format.
        getImageWorker().setCompressFormat(Bitmap.CompressFormat.PNG);
    }

    private void initTitleBar() {
        TitleBar.createTitleWithListener(this, R.string.app_manage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        finish();
                        break;
                    default:
                        break;
                }

            }
        }, new Object[] {
                ImageButton.class, R.drawable.new_back_btn
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume keeps the checkboxes in step with app states that changed
        // while this screen was in the background.
        loadApps();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /** 加载应用 */
    private void loadApps() {
        // The request and the showLoading call both run on this new thread; only the adapter
        // update is posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                showLoading("");
                AppCenterService.getAllAppsMarkAdded(new ResultCallback() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> void onResult(CallbackResult<T> result) {
                        // The callback can arrive after the user has left the screen, so it stops
                        // here before touching dialogs or views.
                        if (isFinishing() || isActivityDestroyed()) {
                            return;
                        }

                        if (result.isError) {
                            dismissLoadingDialog();
                            new ErrorHandler().showError(AppManagerActivity.this,
                                    result.errorCode);
                        } else {
                            // 关闭进度条
                            dismissLoadingDialog();
                            // result.data is cast to a list of App below; a null list leaves the
                            // rows already shown as they are.
                            final List<T> items = (List<T>) result.data;
                            if (items != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // setData clears the list as well, so clear only adds an
                                        // extra notify before the new items arrive.
                                        adapter.clear();
                                        adapter.setData(AppDisplayItem.AppDisplayBuilder
                                                .buildDisplayItems((List<App>) items));
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private void closeApp(final App app) {
        // Cleared before the request so that a success from an earlier close cannot stop the
        // dismiss listener from redrawing after this attempt fails.
        appClosed = false;
        showLoading(getString(R.string.closing));
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<Long> appIds = new ArrayList<Long>();
                appIds.add(app.appID);

                AppOperator.closeApps(appIds, new ResultCallback() {

                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (!result.isError) {

                            // Must be set before the dialog is dismissed below, because dismissing
                            // runs the listener that reads this flag.
                            appClosed = true;

                            try {
                                // The in-memory App is changed first, so the next getView keeps
                                // the box unchecked; a SQLException is only printed and leaves
                                // that in-memory change in place.
                                app.isOpened = false;
                                app.isAdd = false;
                                appDao.setAppState(app, false, false);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            // 关闭进度条
                            dismissLoadingDialog();
                        } else {
                            dismissLoadingDialog();
                            new ErrorHandler().showError(AppManagerActivity.this, result.errorCode);
                        }

                        // Dismissing the dialog fires onDismiss. After a failure appClosed is
                        // still false, so the list is redrawn and the checkbox returns to the
                        // state given by app.isAdd.
                        if (!isFinishing() && dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a new dialog on each call and keeps it in the dialog field, which closeApp's callback
     * later dismisses. A null app does nothing, and the checkbox the user just cleared stays
     * cleared until the next redraw.
     */
    private void showRemoveDialog(final App app) {
        if (app != null) {
            String tip = "";
            String btnTitle = "";
            appClosed = false;

            // Apps that AppCenterService marks as moment apps get the "function" wording for both
            // the message and the button.
            if (AppCenterService.isMomentApp(app)) {
                tip = getString(R.string.confirm_remove_function, app.appName);
                btnTitle = getString(R.string.close_function);
            } else {
                tip = getString(R.string.confirm_remove_app, app.appName);
                btnTitle = getString(R.string.close_app);
            }

            SpannableStringBuilder style = new SpannableStringBuilder(tip);

            dialog = new MsgDoubleDialog(this);

            dialog.setLeftButtonText(btnTitle);
            dialog.setMessage(style.toString());

            dialog.setCancelClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancelling dismisses with appClosed still false, so onDismiss redraws the
                    // rows and re-checks the box from app.isAdd.
                    dialog.dismiss();
                }
            });

            dialog.setConfirmClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    closeApp(app);
                }
            });

            // Every path that closes the dialog ends here, whether cancel, a completed close, or
            // the back key.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    if (!appClosed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();

                            }
                        });
                    }
                }
            });
            dialog.show();
        }
    }

    private void openApp(final App app) {
        // Apps that are null or have an id of zero or less send no request; the checkbox keeps the
        // state the user gave it.
        if (app != null && app.appID > 0) {
            final List<Long> appIds = new ArrayList<Long>();

            appIds.add(app.appID);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    showLoading(getString(R.string.opening));
                    AppOperator.openApps(appIds, new ResultCallback() {

                        @Override
                        public <T> void onResult(CallbackResult<T> result) {
                            if (isFinishing() || isActivityDestroyed()) {
                                return;
                            }

                            if (result.isError) {
                                dismissLoadingDialog();
                                new ErrorHandler().showError(AppManagerActivity.this,
                                        result.errorCode);

                                // On failure app.isAdd is unchanged, so redrawing the rows puts
                                // the checkbox back to its earlier state.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                try {
                                    // On success the in-memory App becomes added but not opened,
                                    // matching the flags passed to setAppState; a SQLException is
                                    // only printed.
                                    app.isOpened = false;
                                    app.isAdd = true;
                                    appDao.setAppState(app, true, false);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                // 关闭进度条
                                dismissLoadingDialog();
                            }
                        }
                    });
                }

            }).start();
        }
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById; app
     * records the App last bound to the row.
     */
    public static class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView descView;
        public ListSeparator separatorView;
        public ImageView shortLineView;
        public CheckBox checkBox;
        public App app;
    }

    /**
     * Keeps its own list of display items, filled by setData; getView reads neighbouring items to
     * decide on category headers and divider lines.
     */
    public class AppAdapter extends BaseAdapter {

        private Context context;

        private LayoutInflater inflater;

        private List<AppDisplayItem> items = new ArrayList<AppDisplayItem>();

        public AppAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * Copies the given items into the adapter's own list, so later changes to the caller's
         * list do not show until setData is called again; a null list would make addAll throw.
         */
        public void setData(List<AppDisplayItem> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View itemView = null;
            // A row is inflated only when there is no recycled view; otherwise the holder stored
            // in the recycled view's tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = inflater.inflate(R.layout.item_app_manager, null);
                holder.iconView = (ImageView) itemView.findViewById(R.id.app_icon);
                holder.nameView = (TextView) itemView.findViewById(R.id.app_name);
                holder.descView = (TextView) itemView.findViewById(R.id.app_desc);
                holder.shortLineView = (ImageView) itemView.findViewById(R.id.short_line);
                holder.separatorView = (ListSeparator) itemView
                        .findViewById(R.id.list_separator_class_name);
                holder.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox_choose);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                itemView = convertView;
            }

            final App app = items.get(position).app;
            holder.app = app;
            // Recycled rows may still show another app's state, so the checkbox is set from
            // app.isAdd on every bind.
            if (app.isAdd) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // A new listener is attached on each bind, capturing this row's app. By the time it
            // runs, the click has already toggled the box, so unchecked means the user wants to
            // remove the app and checked means open it.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!((CheckBox) v).isChecked()) {
                        showRemoveDialog(app);
                    } else {
                        openApp(app);
                    }
                }
            });

            bindAppIcon(holder, position, itemView, parent, app);

            holder.nameView.setText(app.appName);
            holder.descView.setText(app.appDesc);
            itemView.setVisibility(View.VISIBLE);
            if (app.appType == App.AppType.BUILTIN) {
                BuiltInAppInfo builtInInfo = app.builtInAppInfo;
            }

            // Shows a category header on the first row and on any row whose className differs from
            // the row before. Example: classNames A, A, B give headers on rows 0 and 2 only. A
            // null className hides the header except on row 0.
            if (position == 0) {
                holder.separatorView.setVisibility(View.VISIBLE);
                String str = app.className;
                if (TextUtils.isEmpty(str)) {
                    holder.separatorView.setText(str);
                } else {
                    holder.separatorView.setText(str);
                }
            } else {
                String category = app.className;
                String categoryBefore = items.get(position - 1).app.className;
                if (category == null || category.equals(categoryBefore)) {
                    holder.separatorView.setVisibility(View.GONE);
                } else {
                    holder.separatorView.setVisibility(View.VISIBLE);
                    String str = app.className;
                    if (TextUtils.isEmpty(str)) {
                        holder.separatorView.setText(str);
                    } else {
                        holder.separatorView.setText(str);
                    }
                }

            }

            // Shows the short divider when the next row is in the same category, or when this
            // className is null, and always on the last row. Example: with A, A, B, row 0 shows
            // it, row 1 hides it before the change to B, and row 2 shows it as the last row.
            if (position < items.size() - 1) {
                String category = app.className;
                String categoryBefore = items.get(position + 1).app.className;
                if (category == null || category.equals(categoryBefore)) {
                    holder.shortLineView.setVisibility(View.VISIBLE);
                } else {
                    holder.shortLineView.setVisibility(View.GONE);
                }
            } else {
                holder.shortLineView.setVisibility(View.VISIBLE);
            }

            return itemView;
        }
    }

    /**
     * First sets a local icon, either chosen by server type for built-in apps or the default, and
     * then replaces it from the app's attachment when one exists.
     */
    private void bindAppIcon(final ViewHolder holder, int position, final View itemView,
            ViewGroup parent, App app) {
        if (app.appType == App.AppType.BUILTIN) {
            setBuiltInAppIcon(holder, app);
        } else {
            holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__default));
        }

        if (app.attachment == null || app.attachment.attachInfo == null) {
            return;
        }

        // An attachInfo of "bin" means attachValue holds image bytes that are decoded at once. Any
        // other attachInfo means attachValue is text that is parsed into a picture reference and
        // loaded asynchronously by the image worker.
        if (new String(app.attachment.attachInfo).equals("bin") && app.attachment.attachValue != null) {
            Bitmap bp = BitmapUtils.bytes2Bimap(app.attachment.attachValue);
            holder.iconView.setImageBitmap(bp);
        } else {
            if (app.attachment.attachValue != null) {
                ImJsonParser.ImPictureOrFile pictureFile = ImJsonParser.ImPictureOrFile
                        .parse(new String(app.attachment.attachValue));
                // If the attachment text cannot be parsed, the local icon set above stays.
                if (pictureFile == null) {
                    return;
                }
                PictureInfo info = PictureInfo.newImageSmall(pictureFile.toString(), false);
                info.isARGB8888 = true;
                getImageWorker().loadImage(info, holder.iconView, position, itemView, parent, info.label);
            }

        }

    }

    /**
     * Each listed servertype value maps to its own drawable. Other values, or a missing
     * builtInAppInfo, leave the icon view unchanged.
     */
    private void setBuiltInAppIcon(final ViewHolder holder, App app) {
        BuiltInAppInfo builtInInfo = app.builtInAppInfo;

        if (builtInInfo != null) {
            switch (builtInInfo.servertype) {
                case 52:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__task));
                    break;
                case 1:
                    holder.iconView
                            .setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__notify));
                    break;
                case 54:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__customer));
                    break;
                case 57:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__workreport));
                    break;
                case 17:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__workattendence));
                    break;
                case 55:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__legwork));
                    break;
                case 28:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__expense));
                    break;
                case 66:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__cloud));
                    break;
                case 64:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__salesopp));
                    break;
                case 67:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__schedule));
                    break;
                case 6:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.v2__apps_ic__workflow));

                    break;
                case 69:
                    holder.iconView.setImageDrawable(decodeDrawable(R.drawable.icon_app_moment));
                    break;
                default:
                    break;
            }
        }
    }

    // 根据图片资源Id得到Bitmap. 返回BitmapDrawable
    public BitmapDrawable decodeDrawable(int resId) {
        // Decodes with RGB_565, which uses two bytes per pixel and has no alpha channel, and asks
        // for purgeable, shareable pixel memory to keep list icons small.
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;

        Bitmap bitmap = BitmapUtils.decodeResource(getResources(), resId, options);
        return new BitmapDrawable(getResources(), bitmap);
    }
}
