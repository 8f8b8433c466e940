/*
 * Lets the user manage a list of web app entries: on data ready it fetches the list in background
 * action 0 and hands it to a WebAppStoreAdapter, whose add, edit and open callbacks come back to
 * this activity. Add and edit open a separate editor with request codes 1029 and 1028, and
 * onActivityResult applies the returned item to the adapter and sets the changed flag. Server ids
 * of deleted entries collect in deletedIds. The right title button submits the whole list together
 * with those ids in one AppCenterService call, and the back button asks before dropping unsaved
 * edits.
 */
package com.garsadex.pocket.store.activity.setting;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.store.adapter.WebAppStoreAdapter;
import com.garsadex.pocket.store.vo.WebAppStoreItemVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseActivity;
import com.garsadex.pocket.uin.common.FloatingListView;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class WebAppStoreManageSettingActivity extends BaseActivity implements WebAppStoreAdapter.ItemActionListener {

    private FloatingListView listView;
    private WebAppStoreAdapter adapter;
    /**
     * Holds server ids of entries removed on this screen, only those with a positive serverId, and
     * is sent along with the remaining list on submit.
     */
    private List<Long> deletedIds = new ArrayList<Long>();
    /**
     * Set by addItem, updateItem and removeItem and never cleared, so one edit followed by its
     * undo still counts as a change.
     */
    private boolean changed = false;

    @Override
    protected String getLogTag() {
        return "WebAppStoreManageSettingActivity";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_app_store_manage_setting;
    }

    @Override
    protected Object[] getLoadingArgs() {
        return new Object[]{TextView.class, R.string.cancel,
                TitleBar.separatorMarker,
                TextView.class, R.string.finish};
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.web_app_manage_setting_title);
    }

    @Override
    protected void onBackClicked() {
        // A confirmation appears only when there are unsaved edits; only the yes button gets a
        // listener, and it closes the screen without submitting.
        if (changed) {
            MoaAlertDialog dialog = new MoaAlertDialog(this, MoaAlertDialog.ButtonMode.TWO);
            dialog.setPositiveText(getString(R.string.yes));
            dialog.setNegativeText(getString(R.string.no));
            dialog.setMessage(getString(R.string.web_app_manage_changed_tip));
            dialog.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onRightClicked() {
        // With no edits there is nothing to send, so the screen closes without a server call.
        if (!changed) {
            finish();
        } else {
            showProgressDialogRes(null, R.string.submitting);
            // Sends the adapter's current list and the collected deleted ids together; the
            // progress dialog stays up until one of the callbacks dismisses it.
            AppCenterService.setWebAppStoreSetting(adapter.getItems(), deletedIds, new ResultCallback2<Void>() {
                @Override
                public void onSuccess(Void data, List<Void> others) {

                    // UI work goes through runOnUiThread so it runs on the main thread whatever
                    // thread invokes the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have been destroyed while the request was pending,
                            // so dialogs and finish are skipped in that case.
                            if (CollectionUtils.isAlive(WebAppStoreManageSettingActivity.this)) {
                                dismissProgressDialog();
                                finish();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(final int errorCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CollectionUtils.isAlive(WebAppStoreManageSettingActivity.this)) {
                                // On failure the screen stays open with all edits and deletedIds
                                // intact, so pressing finish again resubmits them.
                                dismissProgressDialog();
                                ErrorHandler errHandler = new ErrorHandler();
                                errHandler.showError(WebAppStoreManageSettingActivity.this, errorCode);
                            }
                        }
                    });
                }
            });
        }

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        listView = (FloatingListView) findViewById(R.id.listview_main);
        // The adapter exists before onDataReady starts the load, so onTaskResult can fill it.
        adapter = new WebAppStoreAdapter(this, getImageWorker());
        listView.setAdapter(adapter);
        adapter.setItemActionListener(this);
        AndroidUtils.applyEnterAnimation(this);
    }

    @Override
    public void finish() {
        // Every close path, including the dialogs and submit callbacks, goes through this override
        // and gets the exit animation.
        AndroidUtils.applyExitAnimation(this);
        super.finish();
    }


    @Override
    protected void onDataReady() {
        super.onDataReady();
        executeTask(0, 0);
    }

    @Override
    protected Object runBackgroundTask(int actionId, int flag, Object... params) {
        // Only action 0 fetches from the service; any other id yields an empty list.
        return actionId == 0 ? AppCenterService.getWebAppStoreLine() : new ArrayList<WebAppStoreItemVo>();
    }

    @Override
    protected void onTaskResult(int actionId, int flag, Object result) {
        if (actionId == 0) {
            // Unchecked cast; it relies on action 0 returning the list from getWebAppStoreLine.
            List<WebAppStoreItemVo> data = (List<WebAppStoreItemVo>) result;
            adapter.setItems(data);
        }
    }


    @Override
    public void onAdd() {
        List<WebAppStoreItemVo> list = adapter.getItems();
        // The list is capped at 30 entries: with 30 or more, a one-button notice appears instead
        // of the editor, while a null list still allows adding.
        if (list != null && list.size() >= 30) {
            MoaAlertDialog dialog = new MoaAlertDialog(this, MoaAlertDialog.ButtonMode.ONE);
            dialog.setMessage(getString(R.string.web_app_manage_max_count_tip));
            dialog.show();
        } else {
            // 1029: request code for adding a new web app
            IntentLauncher.StoreNavigator.openNewWebApp(this, 1029);
        }
    }

    @Override
    public void onEdit(WebAppStoreItemVo item) {
        // 1028: request code for editing a web app
        IntentLauncher.StoreNavigator.openEditWebApp(this, item, 1028);
    }

    @Override
    public void onOpen(WebAppStoreItemVo item) {
        IntentLauncher.CommonNavigator.openWebBrowser(this, item.url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled editor, leave the list and the changed
        // flag untouched.
        if (requestCode == 1028) {
            if (resultCode == RESULT_OK) {
                // These extra keys match the ones the editor puts in its result intent.
                WebAppStoreItemVo item = data.getParcelableExtra("extra_return_data");
                boolean deleted = data.getBooleanExtra("extra_is_deleted", false);
                if (deleted) {
                    // An entry never saved to the server has serverId 0, so it is only removed
                    // locally; for example serverId 57 is added to deletedIds, while 0 is not.
                    if (item.serverId > 0) {
                        deletedIds.add(item.serverId);
                    }
                    removeItem(item);
                } else {
                    updateItem(item);
                }
            }
        } else if (requestCode == 1029) {
            if (resultCode == RESULT_OK) {
                WebAppStoreItemVo item = data.getParcelableExtra("extra_return_data");
                addItem(item);
            }
        }
    }

    private void addItem(WebAppStoreItemVo item) {
        adapter.addItem(item);
        changed = true;
    }

    private void updateItem(WebAppStoreItemVo item) {
        adapter.updateItem(item);
        changed = true;
    }

    private void removeItem(WebAppStoreItemVo item) {
        adapter.removeItem(item);
        changed = true;
    }
}
