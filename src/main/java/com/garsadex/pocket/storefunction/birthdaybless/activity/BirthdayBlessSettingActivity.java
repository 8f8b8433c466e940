/*
 * Shows the user's bless texts as a checkable list where one can be chosen, edited, deleted or
 * added, and saves the result. BlessSettingController holds the list and pushes every state change
 * back through the Callback methods. The activity creates the controller in initArgs. It starts a
 * load in onDataReady unless the state was restored, in which case the controller's cached JSON is
 * handed back instead. Add and edit open BlessEditActivity through BlessEditLauncher, whose result
 * returns in onActivityResult as OPTION 1 (add) or 2 (edit) and is forwarded to the controller.
 * Finish calls save, and back or cancel first ask the controller whether anything changed.
 */
package com.garsadex.pocket.storefunction.birthdaybless.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.storefunction.birthdaybless.BlessEditLauncher;
import com.garsadex.pocket.storefunction.birthdaybless.BlessSettingController;
import com.garsadex.pocket.storefunction.birthdaybless.vo.BirthdayBlessVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for choosing and editing bless templates. blessController owns the data and reports back through
 * the Callback methods, while this activity only renders.
 */
public class BirthdayBlessSettingActivity extends BaseListActivity<BirthdayBlessVo> implements
    BlessSettingController.Callback {
  BlessSettingController blessController;
  MoaAlertDialog alertDialog;
  MoaSelectDialog selectDialog;
  View bottomView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initArgs() {
    super.initArgs();
    // The null check keeps one controller for the activity's life; onRestoreInstanceState and
    // onDataReady both rely on it being set here.
    if (blessController == null) {
      blessController = new BlessSettingController(this);
    }
  }

  @Override
  protected void findViews() {
    super.findViews();
    setupViews();
    // The divider drawable is removed, and only the resource height is kept as spacing between
    // rows.
    listView.setDivider(null);
    listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.bless_divider_height));

  }

  @Override
  protected void initLoadingDialog() {
    super.initLoadingDialog();
    // Finish stays hidden until onLoaded shows it, so saving cannot be triggered before any data
    // exists.
    loadingDialog.hideRightItem(0);
  }

  /**
   * One holder is created per inflated row and stored as that row's tag. Its position is rewritten
   * on every bind, so tapping the edit icon opens the menu for the item the row currently shows,
   * not the one it was first built for.
   */
  public static class ViewHolder implements View.OnClickListener {
    public TextView contentView;
    public CheckBox checkBox;
    public int position;
    public View editView;
    public BirthdayBlessSettingActivity activity;

    public ViewHolder(View view, BirthdayBlessSettingActivity activitiy) {
      contentView = (TextView) view.findViewById(R.id.contentTx);
      checkBox = (CheckBox) view.findViewById(R.id.checkbox);

      editView = view.findViewById(R.id.editView);

      activity = activitiy;
      editView.setOnClickListener(this);
      view.setTag(this);
    }

    public void setPosition(int pos) {
      position = pos;
    }

    @Override
    public void onClick(View v) {
      activity.showItemMenu(position);
    }
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    
    switch (v.getId()) {
      case R.id.add_content:
        // Id -1 with empty content puts BlessEditActivity in add mode, which then returns OPTION
        // 1.
        BlessEditLauncher.launch(
            BirthdayBlessSettingActivity.this,
            -1,
            "");
        break;
        
      default:
        break;
    }
  }

  @Override
  protected void onDataReady() {
    // On a restored instance the list already came from the cached JSON in onRestoreInstanceState,
    // so loading again would replace it.
    if (!isRestored()) {
      blessController.load(MoaApplication.getInstance());
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The cache is stored only when non-empty, under the same "DATA_CACHE" key that
    // onRestoreInstanceState reads.
    if (outState != null && !TextUtils.isEmpty(blessController.getCacheJson())) {
      outState.putString("DATA_CACHE", blessController.getCacheJson());
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      // This is null when nothing was stored under the key, and is handed to the controller as is.
      String jsonStr = savedInstanceState.getString("DATA_CACHE");
      blessController.restoreCache(jsonStr);
    }
  }

  @Override
  protected Object[] getLoadingArgs() {
    // The left label (cancel) maps to onBackClicked and the right label (finish) to
    // onRightClicked.
    return new Object[] {// 返回按钮
        TextView.class, R.string.title_cancel, TitleBar.separatorMarker,
        // 操作按钮
        TextView.class, R.string.title_finish};
  }

  @Override
  protected String getTitleText() {
    return getString(R.string.bless_setting_title);
  }

  @Override
  protected void onRightClicked() {
    super.onRightClicked();
    // The outcome arrives later through onSaved or onSaveFailed.
    blessController.save();
  }

  @Override
  protected void onBackClicked() {
    // Leaving is decided by the controller, which answers through onExitRequested(changed).
    blessController.requestExit();
  }

  @Override
  public void onBackPressed() {
    blessController.requestExit();
  }

  @Override
  protected boolean isPullRefreshEnabled() {
    return false;
  }

  @Override
  protected boolean usesFloatingHeader() {
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      // A missing OPTION defaults to 1, so the result is treated as an add. For an edit, "id"
      // carries the list position that showItemMenu gave the launcher.
      int option = data.getIntExtra("OPTION", 1);
      String content = data.getStringExtra("content");
      int catPos = data.getIntExtra("id", -1);
      if (option == 1) {// 添加祝福语
        blessController.addBless(content);
      } else if (option == 2) {// 编辑祝福语
        blessController.editBless(catPos, content);
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    super.onItemClick(parent, view, pos, id);
    // Header views, such as the tip from setupViews if the base list adds it as one, shift tap
    // positions. Example: with one header, a tap at pos 3 selects item 2.
    int of = ((ListView) parent).getHeaderViewsCount();
    int position = pos - of;
    blessController.selectItem(position);
  }

  @Override
  protected View getItemView(int position, View convertView, ViewGroup parent,
      LayoutInflater inflater) {
    if (convertView == null) {
      // The ViewHolder constructor tags the view with itself, which is why the new holder is not
      // kept here and getTag below finds it.
      convertView = inflateView(R.layout.item_bless_layout, null, false);
      new ViewHolder(convertView, this);

    }


    ViewHolder holder = (ViewHolder) convertView.getTag();
    holder.setPosition(position);
    BirthdayBlessVo vo = getItemAt(position);

    // The checkbox mirrors isvalid, and the edit icon is shown only while isedit is set.
    if (vo.getState().isvalid) {
      holder.checkBox.setChecked(true);
    } else {
      holder.checkBox.setChecked(false);
    }

    if (vo.getState().isedit) {
      holder.editView.setVisibility(View.VISIBLE);
    } else {
      holder.editView.setVisibility(View.GONE);
    }

    // 将内容中的每个 '#' 标红
    String content = vo.getContent();
    // This collects the index of every '#'. Example: "Happy #name#" gives 6 and 11, and each of
    // those single characters is colored red below.
    char[] array = content.toCharArray();
    List<Integer> pos = new ArrayList<Integer>();
    for (int i = 0; i < array.length; i++) {
      if (array[i] == '#') {
        pos.add(i);
      }
    }

    SpannableString ss = new SpannableString(content);
    for (int p : pos) {
      // A fresh span is made per position because setting the same span object again only moves it
      // to the new range.
      ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.red));
      ss.setSpan(span, p, p + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    holder.contentView.setText(ss);


    return convertView;
  }

  /**
   * Yes deletes the item at pos through the controller, which reports back via onItemsRemoved. The
   * alertDialog field is shared with the exit dialog, and each listener clears it after
   * dismissing.
   */
  public void showDeleteConfirm(final int pos) {
    alertDialog =
        new MoaAlertDialog.Builder(BirthdayBlessSettingActivity.this)
            .setNegativeText(getString(R.string.no))
            .setPositiveText(getString(R.string.yes))
            .setMessage(getString(R.string.bless_delete_warning))
            .setNegativeListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                alertDialog.dismiss();
                alertDialog = null;
              }
            }).setPositiveListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                blessController.deleteBless(pos);
                alertDialog.dismiss();
                alertDialog = null;
              }
            }).create();
    alertDialog.show();
  }


  public void setupViews() {
    TextView tip = (TextView) inflateView(R.layout.top_static_tip, null, false);
    tip.setText(R.string.bless_setting_tip);
    addTopView(tip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT));

    bottomView = inflateView(R.layout.bottom_form_layout, null, false);
    TextView add = (TextView) bottomView.findViewById(R.id.add_content);
    add.setText(R.string.add_tip);
    add.setOnClickListener(this);
    // The add bar stays hidden until onLoaded; onEmpty and onLoadFailed hide it again.
    setBottomVisible(false);
    addBottomView(bottomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT));
  }

  private void showItemMenu(final int position) {
    // The menu order fixes the indices handled below: 0 edit, 1 delete, 2 cancel.
    final String[] MENU_ITEM =
        {getString(R.string.bless_edit), getString(R.string.bless_delete),
            getString(R.string.cancel)};
    selectDialog =
        new MoaSelectDialog(BirthdayBlessSettingActivity.this, "", MENU_ITEM,
            new MoaSelectDialog.OnItemSelectListener() {

              @Override
              public void onItemSelected(int which, String data) {
                BirthdayBlessVo vo = getItemAt(position);
                switch (which) {
                  case 0:
                    // The row position is passed as id, so the editor runs in edit mode and
                    // returns OPTION 2 with this same position.
                    BlessEditLauncher.launch(
                        BirthdayBlessSettingActivity.this,
                        position,
                        vo.getContent());
                    break;
                  case 1:
                    showDeleteConfirm(position);
                    break;
                  default:
                    break;// 取消
                }

                // The dialog is dismissed for every choice, including cancel.
                selectDialog.dismiss();
                selectDialog = null;
              }
            });
    selectDialog.setCancelable(true);
    selectDialog.show();
  }

  @Override
  public void onLoading(int type) {
    // A type of zero or below hides the content containers, while positive types are passed to
    // showLoading.
    if (type <= 0) {
      hideContainers();
    } else {
      showLoading(type);
    }
  }

  @Override
  public void onLoaded(List<BirthdayBlessVo> data) {
    showContainers();
    // Data is present, so Finish becomes available.
    loadingDialog.showRightItem(0);
    setRetryViewVisible(false);
    replaceItems(data, true);
    setBottomVisible(true);
  }

  @Override
  public void onEmpty() {
    showContainers();
    // With no items there is nothing to save, so Finish is hidden.
    loadingDialog.hideRightItem(0);
    setEmptyViewVisible(true);
    setBottomVisible(false);
  }

  @Override
  public void onLoadFailed(int error_code) {
    showContainers();
    new ErrorHandler().showError(BirthdayBlessSettingActivity.this, error_code);
    setRetryViewVisible(true);
    setBottomVisible(false);
  }

  @Override
  public void onExitRequested(boolean changed) {
    // Unchanged data closes at once; otherwise the user must confirm discarding the changes.
    if (!changed) {
      finish();
    } else {
      alertDialog =
          new MoaAlertDialog.Builder(BirthdayBlessSettingActivity.this)
              .setNegativeText(getString(R.string.no))
              .setPositiveText(getString(R.string.yes))
              .setMessage(getString(R.string.cancle_set_promot))
              .setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  alertDialog.dismiss();
                  alertDialog = null;
                }
              })
              .setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  finish();
                  alertDialog.dismiss();
                  alertDialog = null;
                }
              }).create();
      alertDialog.show();
    }
  }

  @Override
  public void onItemsChanged(List<BirthdayBlessVo> list) {
    replaceItems(list, true);
  }

  @Override
  public void onItemsRemoved(List<Integer> rs) {
    // Only the first index in rs is removed from the adapter. Finish is then shown or hidden
    // depending on whether any items remain.
    removeItemAt(rs.get(0));
    notifyDataChanged();
    if (getItems() != null && getItems().size() > 0) {
      loadingDialog.showRightItem(0);
    } else {
      loadingDialog.hideRightItem(0);
    }
  }

  @Override
  public void onSaved() {
    // A successful save closes the screen.
    showContainers();
    finish();
  }

  @Override
  public void onSaveFailed(int errorCode) {
    showContainers();
    new ErrorHandler().showError(this, errorCode);
  }

  @Override
  public boolean isAlive() {
    return this != null && !this.isFinishing();
  }

  @Override
  public void onNoneSelected() {
    // The controller calls this to ask the user, by toast, to pick a bless.
    showToastRes(R.string.promto_to_select_bless);
  }

}
