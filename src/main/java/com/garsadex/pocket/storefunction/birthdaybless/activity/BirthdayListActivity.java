/*
 * Shows a three-column grid of birthday entries that arrive as JSON in the "PERSION" extra, under
 * a title from "TITLE". setupEmptyState and onRetry both start LoadContactsTask with that extra.
 * Off the main thread, the task parses the JSON with Gson and syncs the contacts by server id
 * through ContactService. It then copies each stored contact's thumb label onto the matching
 * entry. Back on the main thread it either shows the retry view or installs a BlessAdapter in
 * expanded mode as both the grid's adapter and its click listener.
 */
package com.garsadex.pocket.storefunction.birthdaybless.activity;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.storefunction.birthdaybless.adapter.BlessAdapter;
import com.garsadex.pocket.storefunction.birthdaybless.vo.BirthdayEntry;
import com.garsadex.pocket.storefunction.birthdaybless.vo.BirthdayList;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseActivity;
import com.garsadex.pocket.utils.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 功能描述：更多生日<br>
 */
public class BirthdayListActivity extends BaseActivity {

  GridView gridView;

  @Override
  protected Intent parseIntent(Intent intent) {
    return super.parseIntent(intent);
  }

  @Override
  protected String getLogTag() {
    return "BirthdayListActivity";
  }

  @Override
  protected int getLayoutId() {
    return R.layout.gridview_activity;
  }

  @Override
  protected Object[] getLoadingArgs() {
    return new Object[] {// 返回按钮
        ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker};
  }

  @Override
  protected int getBackgroundColor() {
    return getResources().getColor(R.color.white);
  }

  @Override
  protected void onRetry() {
    super.onRetry();
    String persion = getIntent().getExtras().getString("PERSION");
    new LoadContactsTask(this).start(new String[] {persion});
  }

  @Override
  protected void initListeners() {
    super.initListeners();
    gridView = (GridView) findViewById(R.id.grid_view);
    gridView.setNumColumns(3);
    // 设置标题
    String title = getIntent().getExtras().getString("TITLE");
    loadingDialog.setCenterLabel(title);
  }

  @Override
  protected void setupEmptyState() {
    super.setupEmptyState();
    String persion = getIntent().getExtras().getString("PERSION");
    new LoadContactsTask(this).start(new String[] {persion});

  }

  public class LoadContactsTask extends
      BackgroundTask<String, Integer, ResultCallback.CallbackResult<BirthdayEntry>> {

    /**
     * A weak reference keeps the running task from holding a closed activity in memory.
     */
    WeakReference<BirthdayListActivity> activityRef;

    public LoadContactsTask(BirthdayListActivity ctx) {
      activityRef = new WeakReference<BirthdayListActivity>(ctx);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      activityRef.get().hideContainers();
    }

    @Override
    protected ResultCallback.CallbackResult<BirthdayEntry> doInBackground(String... args) {

      // 1, parse json str
      String json = args[0];
      ResultCallback.CallbackResult<BirthdayEntry> result =
          new ResultCallback.CallbackResult<BirthdayEntry>();
      BirthdayList container = null;
      try {
        // Parse failures set isError but fall through to an empty BirthdayList, so the code below
        // still runs.
        container = new Gson().fromJson(json, BirthdayList.class);
      } catch (JsonParseException e) {
        AppLogger.error("exception", e);
        e.printStackTrace();
        result.isError = true;
      } catch (Exception e) {
        AppLogger.error("exception", e);
        e.printStackTrace();
        result.isError = true;
      }
      BirthdayList tmp =
          container == null ? new BirthdayList() : container;
      result.list = tmp.entries;

      // 2, sync contacts list
      List<BirthdayEntry> list = tmp.entries;
      if (list != null) {
        // A set is used, so duplicate server ids among entries are synced and looked up only once.
        Set<Long> ids = new HashSet<Long>(list.size());
        for (BirthdayEntry entry : list) {
          ids.add(entry.getPerson().getServerId());
        }
        // A negative return marks the result as an error, yet labels are still looked up from the
        // stored contacts.
        int ret = ContactService.syncContacts(ids);
        if (ret < 0) {
          // sync fail
          result.isError = true;
        }
        // assign contact label
        List<Contact> contactList = ContactService.getContacts(ids);
        if (contactList != null) {
          // For each contact, only the first entry with the same server id gets its label because
          // of the break. A second entry sharing that id keeps its old label.
          for (Contact c : contactList) {
            for (BirthdayEntry e : list) {
              if (c.serverId == e.getPerson().getServerId()) {
                e.setThumbLabel(c.getThumbLabel());
                break;
              }
            }
          }
        }
      } else {
        // A null entry list counts as an error and is replaced by an empty list, so onPostExecute
        // always has a list.
        result.isError = true;
        result.list =
            new ArrayList<BirthdayEntry>(0);
      }

      return result;
    }

    @Override
    protected void onPostExecute(ResultCallback.CallbackResult<BirthdayEntry> result) {
      super.onPostExecute(result);
      // UI updates are skipped once the activity is collected or finishing.
      if (activityRef == null || (activityRef.get() == null || activityRef.get().isFinishing())) {
        return;
      }
      showContainers();
      boolean hasError = result.isError;
      List<BirthdayEntry> items =
          result.list;
      if (hasError) {
        activityRef.get().setRetryViewVisible(true);
      } else {
        setRetryViewVisible(false);
        // Flag 1 selects ExpandedRenderer.
        BlessAdapter adapter = new BlessAdapter(items, activityRef.get(), 1);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);
      }

    }
  }
}
