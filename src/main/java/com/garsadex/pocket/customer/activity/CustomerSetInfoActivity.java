/*
 * Lets the user switch customer and contact attributes on or off, and add, rename, retype or
 * delete custom properties in each of the two groups, then submit the result. loadAttrs fetches
 * the server data once and splits the system attributes into a customer group and a contact group.
 * It stores deep-copied snapshots of those attributes and of the custom properties, and hands the
 * live objects to AttrListAdapter. Row clicks, the edit and add dialogs and onActivityResult all
 * change those same objects in the adapter's four lists. selectedType carries the form type chosen
 * in CustomFromTypeActivity back into whichever dialog is open. On finish or exit, isModified
 * compares the adapter's lists with the snapshots index by index, so nothing is sent and no
 * discard prompt appears unless something changed.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerProperty;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerAttrVo;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.addform.AddFormDialogBuilder;
import com.garsadex.pocket.ui.widget.editform.EditFormDialogBuilder;
import com.garsadex.pocket.uin.widget.AttachedFormButton;
import com.garsadex.pocket.uin.widget.TextImageSelectForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.filter.ItemFilter;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户信息设置：主要用于设置客户和联系人的属性
 */
public class CustomerSetInfoActivity extends BaseFragmentActivity implements OnClickListener, OnItemClickListener {

    private static final String TAG = CustomerSetInfoActivity.class.getSimpleName();
    // **************************************************自定义组件******************************************************* //  

    private TitleBar titleBar;
    private ListView listView;
    /**
     * Holds the four lists the screen edits; every toggle, edit, add and delete acts on them, and
     * isModified and save read them back through getAllAttrs and getAllProps.
     */
    private AttrListAdapter attrAdapter;
    /**
     * Rebuilt on each add-button click; onActivityResult updates it with the picked type for
     * request codes 1000 and 1001.
     */
    private AddFormDialogBuilder addPropertyDialog;// 添加属性对话框
    /**
     * Rebuilt by each editProperty call; onActivityResult updates it for request code 1003, and
     * deleteProperty closes it after a delete.
     */
    private EditFormDialogBuilder editPropertyDialog;// 编辑属性对话框

    // **************************************************基本变量******************************************************* //

    // 当前选中的表单类型：适用于多个 dialog 的情况
    private int selectedType;
    // 初始属性列表：获取服务端数据，见 loadAttrs():如果最后提交数据没有发生改变，就不要提交数据或处理 
    private List<CustomerAttr> initialAttrs = new ArrayList<CustomerAttr>();
    // 初始自定义属性列表：用于判断是否有修改
    public List<CustomerProperty> properties = new ArrayList<CustomerProperty>();

    // 固定属性列表
    public List<CustomerAttr> fixedAttrs = new ArrayList<CustomerAttr>();

    // **************************************************自定义监听器******************************************************* //

    /**
     * 编辑属性
     */
    private OnClickListener propertyClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // bindProperty passes the row's CustomerProperty to setTagForName and setTagForImage
            // along with this listener, so the clicked view's tag is expected to be that property.
            CustomerProperty property = (CustomerProperty) v.getTag();
            editProperty(property);
        }

    };

    // **************************************************系统回调接口******************************************************* //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews looks up android.R.id.list, and initViews must
        // run before loadAttrs because the load callback calls attrAdapter.setData.
        setContentView(R.layout.activity_customer_set_info);

        // 初始化
        initViews();
        // 加载数据
        loadAttrs();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // **************************************************事件监听******************************************************* //

    @Override
    public void onClick(View v) {
        // The title bar built in initViews passes this activity as its listener, so its left and
        // right views arrive here, as well as views using the name id.
        switch (v.getId()) {
        case R.id.view_title_left:// 退出
            tryExit();
            break;
        case R.id.view_title_right:// 确定
            // A repeated name within the customer group, or within the contact group, blocks
            // saving; hasDuplicateNames has already shown the toast.
            if (hasDuplicateNames()) {
                return;
            }
            save();
            break;
        case R.id.name:// 编辑字段：适用于已有的属性
            // Views with this id can carry other tags, such as the Integer request code
            // setAddButton puts on add buttons, so only a CustomerProperty tag opens the edit
            // dialog.
            Object tag = v.getTag();
            if (tag instanceof CustomerProperty) {
                editProperty((CustomerProperty) tag);
            }
            break;

        }
    }

    // **************************************************具体方法******************************************************* //

    /**
     * 加载客户与联系人属性
     */
    private void loadAttrs() {
        // The result is applied on the UI thread. This method is only called from onCreate, and it
        // appends to fixedAttrs, properties and initialAttrs rather than replacing them.
        CustomerService.loadCustomerAttrs(new LoadCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                AndroidUtils.runOnUiThread(CustomerSetInfoActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        // With no data the list stays empty, getCount returns 0, and isModified
                        // compares empty snapshots with empty adapter lists, so exit and save just
                        // finish.
                        if (result.data == null) {
                            return;
                        }
                        CustomerAttrVo vo = (CustomerAttrVo) result.data;
                        // 按类型摘出的属性列表
                        List<CustomerAttr> removedList = new ArrayList<CustomerAttr>();
                        //添加固有属性
                        if (CollectionUtils.isNotEmpty(vo.fixedAttrs)) {
                            // Fixed attributes never enter the list or the snapshots; save puts
                            // them first in the submitted attributes exactly as loaded.
                            fixedAttrs.addAll(vo.fixedAttrs);
                        }
                        // 摘出指定类型的属性
                        if (vo.attrs != null) {
                            for (CustomerAttr attr : vo.attrs) {
                                if (attr != null) {
                                    // 被后台禁用并且不属于用户自定义的属性，都默认开启
                                    if (attr.disable == 1 && attr.userDef == 0) {
                                        // Disabled attributes that are not user-defined are forced
                                        // on so they are submitted switched on; bindAttr and
                                        // onItemClick treat any disabled attribute as locked
                                        // whatever its onOff.
                                        attr.onOff = 1;// 默认开启
                                    }
                                    // Types 0, 1, 2, 12, 13 and 14 form the customer group passed
                                    // first to setData; whatever is left in vo.attrs after
                                    // removeAll becomes the contact group.
                                    if (attr.attrType == 0) {
                                        removedList.add(attr);
                                    }
                                    if (attr.attrType == 1) {
                                        removedList.add(attr);
                                    }
                                    if (attr.attrType == 2) {
                                        removedList.add(attr);
                                    }
                                    if (attr.attrType == 12) {
                                        removedList.add(attr);
                                    }
                                    if (attr.attrType == 13) {
                                        removedList.add(attr);
                                    }
                                    if (attr.attrType == 14) {
                                        removedList.add(attr);
                                    }
                                }
                            }
                            vo.attrs.removeAll(removedList);
                        }
                        // 保存客户、联系人自定义属性
                        properties.addAll(vo.customerProperties);
                        // Customer properties go first so the snapshot has the same order as
                        // getAllProps, which isModified compares position by position.
                        properties.addAll(vo.contactProperties);
                        // 深复制属性集合
                        String value = new Gson().toJson(properties);
                        // The Gson round trip gives the snapshot its own CustomerProperty objects.
                        // Without it, edits made through the adapter, which holds the objects from
                        // vo, would change the snapshot too, and isModified would miss them.
                        properties = new Gson().fromJson(value, new TypeToken<List<CustomerProperty>>() {
                        }.getType());
                        // 调整属性顺序
                        arrangeAttrs(vo.attrs);
                        // 保存原始数据
                        initialAttrs.addAll(removedList);
                        // The snapshot is taken after arrangeAttrs and in customer-then-contact
                        // order, matching getAllAttrs, so an untouched list compares equal index
                        // by index.
                        initialAttrs.addAll(vo.attrs);
                        // 深复制属性集合
                        String initialValue = new Gson().toJson(initialAttrs);
                        // Deep-copied for the same reason as properties: onItemClick flips onOff
                        // on the objects the adapter holds.
                        initialAttrs = new Gson().fromJson(initialValue, new TypeToken<List<CustomerAttr>>() {
                        }.getType());
                        // 刷新列表
                        attrAdapter.setData(removedList, vo.attrs, vo.customerProperties, vo.contactProperties);
                    }
                });
            }
        });

    }

    /**
     * 把类型为 17 的属性插到类型为 7 的属性之后（没有时插到第 3 位）
     */
    private void arrangeAttrs(List<CustomerAttr> attrList) {
        // Example: with no type-17 item the list is left as it is. With [A(type 7), B, C(type
        // 17)], anchorIndex becomes 1, and C is removed and reinserted at 1, giving [A, C, B].
        int anchorIndex = CollectionUtils.indexOf(attrList, new ItemFilter<CustomerAttr>() {

            @Override
            public boolean accept(CustomerAttr entity) {
                return entity != null && entity.attrType == 7;
            }
        });
        // Captured before anchorIndex is overwritten, since the fallback value 3 no longer shows
        // whether a type-7 item was found.
        final boolean hasAnchor = anchorIndex >= 0;
        anchorIndex = anchorIndex >= 0 ? (anchorIndex + 1) : 3;
        CustomerAttr industAttr = CollectionUtils.findFirst(attrList, new ItemFilter<CustomerAttr>() {

            @Override
            public boolean accept(CustomerAttr entity) {
                return entity != null && entity.attrType == 17;
            }
        });
        if (industAttr != null) {
            // Removing an item that sits before the insertion point shifts later items left by
            // one, so the index is lowered to keep it right after the anchor. Example: [C(17), B,
            // A(7)] gives anchorIndex 3, lowered to 2; after removal [B, A], insertion gives [B,
            // A, C]. Without an anchor there is no adjustment, and the item ends at index 3 of the
            // final list.
            if (hasAnchor && attrList.indexOf(industAttr) < anchorIndex) {
                anchorIndex--;
            }
            attrList.remove(industAttr);
            attrList.add(anchorIndex, industAttr);
        }
    }

    /**
     * 初始化组件
     */
    private void initViews() {
        // Passing this activity as listener routes the cancel and finish title clicks to onClick.
        titleBar = TitleBar.createTitleWithListener(this, R.string.customer_info_title, this, TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.finish);
        listView = (ListView) findViewById(android.R.id.list);
        attrAdapter = new AttrListAdapter(this);
        listView.setAdapter(attrAdapter);
        // Row clicks toggle switches in onItemClick; name and image clicks on property rows go to
        // propertyClickListener instead.
        listView.setOnItemClickListener(this);
    }

    /**
     * 编辑属性
     */
    private void editProperty(final CustomerProperty property) {
        if (property != null) {
            // The picker starts on the property's current type and uses request code 1003, which
            // onActivityResult routes back to this edit dialog.
            Intent intent = new Intent(this, CustomFromTypeActivity.class);
            intent.putExtra("type_extra", property.formType);
            // Starts at the current type so confirming without opening the picker keeps it; a
            // picker result overwrites it in onActivityResult.
            selectedType = property.formType;
            //编辑字段
            editPropertyDialog = new EditFormDialogBuilder(this).setTitle(getString(property.ownerType == 0 ? R.string.edit_customer_prop : R.string.edit_contact_prop)).setHint(getString(R.string.att_name)).setContent(property.name)
                    .setMaxLength(7).setTypeLabel(getString(R.string.form_type)).setTypeDescription(getResources().getStringArray(R.array.form_type)[property.formType]).setTypeIntent(intent, 1003);
            // Here the left button deletes, after its own confirmation, and the right one
            // confirms; formType must be a valid index into R.array.form_type for the description
            // above.
            editPropertyDialog.getDialog().setLeftButtonText(R.string.delete);
            editPropertyDialog.getDialog().setRightButtonText(R.string.confirm);
            editPropertyDialog.getDialog().setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // deleteProperty is called only from here, so it can rely on
                    // editPropertyDialog being set.
                    deleteProperty(property);
                }
            });
            editPropertyDialog.getDialog().setRightButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 验证数据有效性
                    String attrName = editPropertyDialog.getDialog().getInputText().trim();
                    // The input is trimmed first, so a name made only of spaces is rejected and
                    // the dialog stays open.
                    if (TextUtils.isEmpty(attrName)) {
                        CustomerSetInfoActivity.this.showCenterToastRes(R.string.pl_enter_attr);
                        return;
                    }
                    // These writes change the same object the adapter lists hold, so the row
                    // updates after notifyDataSetChanged and isModified detects it against the
                    // deep-copied snapshot.
                    property.formType = selectedType;
                    property.name = attrName;
                    attrAdapter.notifyDataSetChanged();        // 刷新
                    editPropertyDialog.getDialog().dismiss();
                }
            });

            editPropertyDialog.getDialog().show();
        }
    }

    /**
     * 删除属性
     */
    private void deleteProperty(final CustomerProperty property) {
        final MoaAlertDialog dialog = new MoaAlertDialog(this);
        dialog.setTitle(getString(R.string.del_prop_msg));
        dialog.setMessage("");
        dialog.setNegativeText(getString(R.string.no));
        dialog.setNegativeListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setPositiveListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removal only changes the adapter's list; isModified then sees a shorter property
                // list, and save sends getAllProps without it.
                dialog.dismiss();
                attrAdapter.removeProperty(property);
                // The edit dialog is closed too, since the property it was editing is no longer
                // listed.
                if (editPropertyDialog.getDialog() != null && editPropertyDialog.getDialog().isShowing()) {
                    editPropertyDialog.getDialog().dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * 添加属性：参数类型 1000 客户属性，1001：联系人属性
     */
    private void addProperty(int requestCode, String name, int typeIndex) {
        CustomerProperty property = new CustomerProperty();
        // New properties get id -1 and status 1, so bindProperty shows them selected. Example:
        // code 1000, name N, type 2 appends an ownerType 0 property to customerProps, which
        // lengthens getAllProps, so isModified returns true.
        property.id = -1;
        property.status = 1;
        property.formType = typeIndex;
        property.name = name;
        // 设置联系人与客户状态
        if (requestCode == 1000) {
            property.ownerType = 0;
            attrAdapter.customerProps.add(property);
        } else {
            // Any code other than 1000, here 1001 from the contact add button, makes a contact
            // property.
            property.ownerType = 1;
            attrAdapter.contactProps.add(property);
        }
        // Appending shifts every later row, including the contact section and its add button,
        // which getView and toItemIndex recompute from list sizes.
        attrAdapter.notifyDataSetChanged();// 刷新
    }

    /**
     * 判断是否有相同名称
     */
    private boolean hasDuplicateNames() {
        // Each group is checked on its own, system attributes and custom properties together,
        // contact group first; the same name in both groups is allowed. equals makes it
        // case-sensitive. Example: contact attribute X plus contact property X returns true with
        // the contact toast.
        final List<String> names = new ArrayList<String>();
        // 联系人
        for (CustomerAttr item : attrAdapter.contactAttrs) {
            // 防空
            if (item == null) {
                continue;
            }
            if (names.contains(item.name)) {
                showCenterToastRes(R.string.contact_attr_is_same);
                return true;
            }
            names.add(item.name);
        }
        for (CustomerProperty item : attrAdapter.contactProps) {
            // 防空
            if (item == null) {
                continue;
            }
            if (names.contains(item.name)) {
                showCenterToastRes(R.string.contact_attr_is_same);
                return true;
            }
            names.add(item.name);
        }
        // Cleared so customer names are not compared against contact names.
        names.clear();
        // 客户
        for (CustomerAttr item : attrAdapter.customerAttrs) {
            // 防空
            if (item == null) {
                continue;
            }
            if (names.contains(item.name)) {
                showCenterToastRes(R.string.customer_attr_is_same);
                return true;
            }
            names.add(item.name);
        }
        for (CustomerProperty item : attrAdapter.customerProps) {
            // 防空
            if (item == null) {
                continue;
            }
            if (names.contains(item.name)) {
                showCenterToastRes(R.string.customer_attr_is_same);
                return true;
            }
            names.add(item.name);
        }
        return false;
    }

    /**
     * 判断数据是否被修改过
     */
    private boolean isModified() {
        // 判断数量是否足够
        if (attrAdapter != null) {

            // getAllAttrs lists customer then contact attributes, the same order initialAttrs was
            // built in, which the index-by-index comparison relies on.
            List<CustomerAttr> allAttrs = attrAdapter.getAllAttrs();
            if (allAttrs.size() != initialAttrs.size()) {
                return true;
            }
            // 比较【系统】属性
            for (int i = 0; i < allAttrs.size(); i++) {
                // 禁用的属性不比较开关状态
                if (allAttrs.get(i).disable != initialAttrs.get(i).disable || allAttrs.get(i).disable != 1) {
                    // onOff is compared unless both the current and the initial entry have disable
                    // 1, since such attributes cannot be toggled.
                    if (allAttrs.get(i).onOff != initialAttrs.get(i).onOff) {
                        return true;
                    }
                }
            }
            //对比自定义属性有无修改或排序
            List<CustomerProperty> allProperties = attrAdapter.getAllProps();
            // Adding or deleting a custom property changes the count, which alone counts as
            // modified.
            if (allProperties.size() != properties.size()) {
                return true;
            }
            // Each position is then compared on status, ownerType, formType and name, so
            // reordering also counts; id is not compared, and the name check is skipped when the
            // initial name is null.
            for (int i = 0; i < allProperties.size(); i++) {
                if (allProperties.get(i).status != properties.get(i).status) {
                    return true;
                }
                if (allProperties.get(i).ownerType != properties.get(i).ownerType) {
                    return true;
                }
                if (allProperties.get(i).formType != properties.get(i).formType) {
                    return true;
                }
                if (properties.get(i).name != null) {
                    if (!properties.get(i).name.equals(allProperties.get(i).name)) {
                        return true;
                    }
                }
            }
        }
        // Also reached when attrAdapter is null, so exit and save then treat the screen as
        // unchanged.
        return false;
    }

    /**
     * 保存
     */
    private void save() {
        // 修改了才保存
        showProgressDialogRes(null, R.string.commiting);
        // The progress dialog is shown before the check, so an unchanged screen dismisses it and
        // closes without any service call.
        if (!isModified()) {
            dismissProgressDialog();
            finish();
            return;
        }
        // 提交服务端
        List<CustomerAttr> attrs = new ArrayList<CustomerAttr>();
        attrs.addAll(fixedAttrs);// 先加上固定属性
        attrs.addAll(attrAdapter.getAllAttrs());
        // Custom properties are sent in getAllProps order, customer group first, including new
        // ones with id -1.
        CustomerService.saveCustomerAttrs(attrs, attrAdapter.getAllProps(), new ResultCallback() {

            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                // A result that arrives after the activity is finishing or destroyed is dropped.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                AndroidUtils.runOnUiThread(CustomerSetInfoActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // On error the screen stays open with the edits intact and the message
                        // from ErrorHandler; success closes it.
                        if (result.isError) {
                            showCenterToast(new ErrorHandler().getErrorMessage(CustomerSetInfoActivity.this, result.errorCode));
                        } else {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * 是否放弃修改提示对话框
     */
    private void confirmGiveUp() {
        // Shown only by tryExit when isModified is true; yes finishes and discards the edits, no
        // keeps the screen open.
        String msg = getString(R.string.customer_giveup_modify);
        final MoaAlertDialog dialog = new MoaAlertDialog(this);
        dialog.setTitle(msg);
        dialog.setMessage("");
        dialog.setNegativeText(getString(R.string.no));
        dialog.setNegativeListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setPositiveListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same path as the cancel title button.
        tryExit();
    }

    /**
     * 尝试退出
     */
    private void tryExit() {
        // isModified runs on every exit attempt, so an unchanged screen closes without asking.
        if (isModified()) {
            confirmGiveUp();
        } else {
            finish();
        }
    }

    /**
     * 切换属性的开关状态
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 设置state：联系人与客户添加按钮不做处理
        if (position == attrAdapter.customerAttrs.size() + attrAdapter.customerProps.size() + 1 || position == attrAdapter.customerAttrs.size() + attrAdapter.customerProps.size() || position == attrAdapter.contactProps.size() + attrAdapter.contactAttrs.size() + attrAdapter.customerAttrs.size() + attrAdapter.customerProps.size() + 2) {
            // Skips the three non-data rows. Example with 3 customer attributes, 1 customer
            // property, 2 contact attributes and 1 contact property: position 4 is the customer
            // add button, 5 the hint, 9 the contact add button.
            return;
        } else {//转换为列表索引
            // Maps the row to an index in its section's list. With the layout above, position 7
            // gives 7 - 3 - 1 - 2 = 1, the second contact attribute; in the first section it
            // equals position.
            int index = attrAdapter.toItemIndex(position);
            if (position < attrAdapter.customerAttrs.size()) {
                CustomerAttr customerAttr = attrAdapter.customerAttrs.get(position);
                // 禁用的属性不可切换
                if (customerAttr.disable == 1) {
                    return;
                }
                // Maps onOff 1 to 0 and any other value to 1.
                int onOff = customerAttr.onOff == 1 ? 0 : 1;
                customerAttr.onOff = onOff;// 开启/关闭
            } else if (position < attrAdapter.customerAttrs.size() + attrAdapter.customerProps.size()) {
                CustomerProperty property = attrAdapter.customerProps.get(index);
                // Custom properties have no disabled state here, so any of them can be toggled
                // through status.
                int onOff = property.status == 1 ? 0 : 1;
                property.status = onOff;// 开启/关闭
            } else if (position < attrAdapter.contactAttrs.size() + attrAdapter.customerAttrs.size() + attrAdapter.customerProps.size() + 2) {
                // The bound includes the two extra rows, so every row from the first contact
                // attribute up to the last one lands here.
                CustomerAttr customerAttr = attrAdapter.contactAttrs.get(index);
                // 禁用的属性不可切换
                if (customerAttr.disable == 1) {
                    return;
                }
                int onOff = customerAttr.onOff == 1 ? 0 : 1;
                customerAttr.onOff = onOff;// 开启/关闭
            } else {
                CustomerProperty property = attrAdapter.contactProps.get(index);
                int onOff = property.status == 1 ? 0 : 1;
                property.status = onOff;// 开启/关闭
            }
            // 刷新
            attrAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with data changes anything; a cancelled picker leaves selectedType and
        // the dialogs as they were.
        if (Activity.RESULT_OK == resultCode) {
            if (data != null) {
                // A missing extra gives type 0; the value must be a valid index into
                // R.array.form_type for the description lookups below.
                selectedType = data.getIntExtra("type_extra", 0);
                // 添加客户与联系人
                if (requestCode == 1001 || requestCode == 1000) {
                    // 设置对话框的类型
                    if (addPropertyDialog != null && addPropertyDialog.getDialog() != null && addPropertyDialog.getDialog().isShowing()) {
                        // The dialog's description follows the new type, and the picker intent is
                        // rebuilt with it and the same request code, so reopening the picker
                        // starts from the current choice.
                        addPropertyDialog.setTypeDescription(getResources().getStringArray(R.array.form_type)[selectedType]);
                    }
                    Intent intent = new Intent(this, CustomFromTypeActivity.class);
                    intent.putExtra("type_extra", selectedType);
                    addPropertyDialog.setTypeIntent(intent, requestCode);
                } // 编辑字段
                else if (requestCode == 1003) {
                    // 设置对话框的类型
                    if (editPropertyDialog != null && editPropertyDialog.getDialog() != null && editPropertyDialog.getDialog().isShowing()) {
                        // Code 1003 comes from editProperty; the edit dialog gets the same
                        // updates, and its confirm button later copies selectedType into the
                        // property.
                        editPropertyDialog.setTypeDescription(getResources().getStringArray(R.array.form_type)[selectedType]);
                    }
                    Intent intent = new Intent(this, CustomFromTypeActivity.class);
                    intent.putExtra("type_extra", selectedType);
                    editPropertyDialog.setTypeIntent(intent, requestCode);
                }
            }
        }
    }

    // **************************************************内部类******************************************************* //

    /**
     * 某个item的封装
     */
    class ItemHolder {

        /**
         * The same object as the row view itself; getView reads it back from the row's tag when
         * the row is reused.
         */
        public TextImageSelectForm form;

    }

    /**
     * 列表适配器
     */
    private class AttrListAdapter extends BaseAdapter {

        /**
         * Row order is customer attributes, customer properties, customer add button, hint row,
         * contact attributes, contact properties, contact add button; getView, toItemIndex and
         * onItemClick all derive positions from these four sizes.
         */
        public List<CustomerAttr> customerAttrs = new ArrayList<CustomerAttr>();            // 客户固定属性  
        public List<CustomerAttr> contactAttrs = new ArrayList<CustomerAttr>();            // 联系人固定属性
        public List<CustomerProperty> customerProps = new ArrayList<CustomerProperty>();    // 客户自定义
        public List<CustomerProperty> contactProps = new ArrayList<CustomerProperty>();    // 联系人自定义
        private LayoutInflater inflater;

        public AttrListAdapter(Context activity) {
            inflater = LayoutInflater.from(activity);
        }

        /**
         * A null argument leaves that list as it was; a non-null one replaces the contents with
         * the same element objects, so the adapter edits the objects the caller passed.
         */
        public void setData(List<CustomerAttr> attrs, List<CustomerAttr> cattrs, List<CustomerProperty> properties, List<CustomerProperty> cproperties) {
            if (attrs != null) {
                customerAttrs.clear();
                customerAttrs.addAll(attrs);
            }
            // 联系人固定属性
            if (cattrs != null) {
                contactAttrs.clear();
                contactAttrs.addAll(cattrs);
            }
            // 客户自定义属性
            if (properties != null) {
                customerProps.clear();
                customerProps.addAll(properties);
            }
            // 联系人自定义属性
            if (cproperties != null) {
                contactProps.clear();
                contactProps.addAll(cproperties);
            }
            notifyDataSetChanged();
        }

        /**
         * 获取所有删除后列表
         */
        public List<CustomerAttr> getAllAttrs() {
            // A new list, customer before contact, holding the same element objects, so isModified
            // can compare it position by position with initialAttrs.
            List<CustomerAttr> ret = new ArrayList<CustomerAttr>();
            ret.addAll(customerAttrs);
            ret.addAll(contactAttrs);
            return ret;
        }

        /**
         * 获取所有删除后属性列表
         */
        public List<CustomerProperty> getAllProps() {
            // Customer before contact, the same order the properties snapshot was built in.
            List<CustomerProperty> ret = new ArrayList<CustomerProperty>();
            ret.addAll(customerProps);
            ret.addAll(contactProps);
            return ret;
        }

        // 移除属性
        private void removeProperty(CustomerProperty property) {
            // 客户
            if (customerProps.contains(property)) {
                // Membership and removal use equals; anything not found in customerProps is
                // removed from contactProps.
                customerProps.remove(property);
            }
            // 联系人
            else {
                contactProps.remove(property);
            }
            // 刷新
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: 3 + 2 + 1 + 1 = 7 data rows plus 3 extra rows gives 10, with the contact
            // add button at position 9. With no data nothing is shown, not even the add buttons.
            int count = customerAttrs.size() + contactAttrs.size() + customerProps.size() + contactProps.size();
            // 加上客户添加按钮、提示项与联系人添加按钮
            if (count > 0) {
                count += 3;
            }
            return count;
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
            // 手动提示标签与添加按钮 客户
            if (position == customerAttrs.size() + customerProps.size() + 1) {
                // Extra rows are inflated fresh each time and given a null tag, which marks them
                // as unusable for data rows.
                convertView = inflater.inflate(R.layout.view_hint_item, null);
                convertView.setTag(null);
            } else if (position == customerAttrs.size() + customerProps.size()) {//添加按钮
                convertView = inflater.inflate(R.layout.add_attr_item, null);
                AttachedFormButton button = (AttachedFormButton) convertView.findViewById(R.id.name);
                button.setText(getString(R.string.add_customer_att) + " +");
                convertView.setTag(null);
                // The button carries request code 1000, and type 0 is preselected in its add
                // dialog.
                setAddButton(1000, 0, convertView);
            }
            // 手动提示标签与添加按钮 联系人
            else if (position == contactProps.size() + contactAttrs.size() + customerAttrs.size() + customerProps.size() + 2) {
                // The last row, one past the contact properties, is the contact add button.
                convertView = inflater.inflate(R.layout.add_attr_item, null);
                AttachedFormButton button = (AttachedFormButton) convertView.findViewById(R.id.name);
                button.setText(getString(R.string.add_contact_att) + " +");
                convertView.setTag(null);
                setAddButton(1001, 0, convertView);
            } else {
                ItemHolder holder;
                // No view types are declared, so ListView may pass an extra row here; its null tag
                // makes this branch build a new TextImageSelectForm instead of casting it.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = new TextImageSelectForm(CustomerSetInfoActivity.this);
                    TextImageSelectForm tisForm = (TextImageSelectForm) convertView;
                    tisForm.setSelectClickable(false);
                    tisForm.setSelectRes(R.drawable.selector_customer_info_selected);
                    tisForm.setImage(R.drawable.edit);
                    tisForm.showTopDivider(true);//头部分割线
                    tisForm.setBackgroundResource(R.drawable.list_selector);
                    holder = new ItemHolder();
                    holder.form = tisForm;
                    convertView.setTag(holder);
                } else {
                    holder = (ItemHolder) convertView.getTag();
                    TextImageSelectForm tisForm = (TextImageSelectForm) convertView;
                }
                int index = toItemIndex(position);
                // The first row of each attribute section, position 0 and the first contact
                // attribute, gets an unindented top divider.
                if (position == 0 || position == customerAttrs.size() + customerProps.size() + 2) {
                    holder.form.setTopDividerIndent(false);//头部分割线的缩进
                } else {
                    holder.form.setTopDividerIndent(true);//头部分割线的缩进
                }
                if (position < customerAttrs.size()) {
                    // isValidIndex guards the lookup, and bindAttr and bindProperty also skip null
                    // entries.
                    if (CollectionUtils.isValidIndex(customerAttrs, index)) {
                        CustomerAttr customerAttr = customerAttrs.get(index);
                        bindAttr(customerAttr, index, holder);
                    }
                } else if (position < customerAttrs.size() + customerProps.size()) {
                    if (CollectionUtils.isValidIndex(customerProps, index)) {
                        CustomerProperty property = customerProps.get(index);
                        bindProperty(property, toItemIndex(index), holder);
                    }
                } else if (position < contactAttrs.size() + customerAttrs.size() + customerProps.size() + 2) {
                    if (CollectionUtils.isValidIndex(contactAttrs, index)) {
                        CustomerAttr customerAttr = contactAttrs.get(index);
                        bindAttr(customerAttr, index, holder);
                    }
                } else {
                    if (CollectionUtils.isValidIndex(contactProps, index)) {
                        CustomerProperty property = contactProps.get(index);
                        bindProperty(property, index, holder);
                    }
                }

            }
            return convertView;
        }

        /**
         * 参数位置转换成列表索引：根据索引提取数据
         */
        private int toItemIndex(int position) {
            // Subtracts the rows before the section; contact sections also subtract the add button
            // and hint row. Example with 3, 1, 2, 1: position 8 gives 8 - 3 - 1 - 2 - 2 = 0, the
            // first contact property.
            if (position < customerAttrs.size()) {
                return position;
            }
            // 客户属性
            else if (position < customerAttrs.size() + customerProps.size()) {
                return position - customerAttrs.size();// 减去客户固定属性的数量
            }
            // 联系人属性
            else if (position < customerAttrs.size() + customerProps.size() + contactAttrs.size() + 2) {
                return position - customerAttrs.size() - customerProps.size() - 2;// 减去客户部分与中间两行
            }
            return position - customerAttrs.size() - customerProps.size() - contactAttrs.size() - 2;
        }

        /**
         * 客户、联系人固定值
         */
        private void bindAttr(CustomerAttr attr, int position, ItemHolder holder) {
            if (attr != null) {
                // A disabled attribute is shown selected and locked whatever its onOff, matching
                // onItemClick, which ignores clicks on it.
                holder.form.setSelectEnabled(attr.disable == 1 ? false : true);
                holder.form.setSelected(attr.disable == 1 || attr.onOff == 1);
                holder.form.setName(attr.name);
                holder.form.setImageVisibility(View.GONE);
                // Clears a listener a recycled property row may have left, so name taps on a
                // system attribute are not passed to propertyClickListener.
                holder.form.setNameOnClickListener(null);
            }
        }

        /**
         * 某个属性
         */
        private void bindProperty(CustomerProperty property, int position, ItemHolder holder) {
            if (property != null) {
                holder.form.setImageVisibility(View.VISIBLE);
                holder.form.setSelectEnabled(true);
                holder.form.setSelected(property.status == 1);
                holder.form.setName(property.name);
                // The property set as tag here is what propertyClickListener casts back from the
                // clicked view.
                holder.form.setTagForName(property);
                holder.form.setTagForImage(property);
                holder.form.setNameOnClickListener(propertyClickListener);
                holder.form.setImageOnClickListener(propertyClickListener);
            }
        }

        /**
         * 设置添加字段按钮
         */
        private void setAddButton(final int requestCode, final int typeIndex, View row) {
            if (row == null) {
                return;
            }
            AttachedFormButton button = (AttachedFormButton) row.findViewById(R.id.name);
            // This Integer tag is why onClick checks for a CustomerProperty before casting.
            button.setTag(requestCode);
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (requestCode == 1000) {
                        // Each group holds at most 30 rows, system attributes and custom
                        // properties counted together; at 30 an alert is shown and no dialog
                        // opens.
                        if (attrAdapter.customerProps.size() + attrAdapter.customerAttrs.size() >= 30) {
                            MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(CustomerSetInfoActivity.this,
                                    MoaAlertDialog.ButtonMode.ONE);
                            builder.setMessage(getString(R.string.max_customer_num)).create().show();
                            return;
                        }
                    } else {
                        if (attrAdapter.contactProps.size() + attrAdapter.contactAttrs.size() >= 30) {
                            MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(CustomerSetInfoActivity.this,
                                    MoaAlertDialog.ButtonMode.ONE);
                            builder.setMessage(getString(R.string.max_contact_num)).create().show();
                            return;
                        }
                    }

                    // Reset so a type from an earlier dialog does not carry over; a picker result
                    // with this request code updates it in onActivityResult.
                    selectedType = typeIndex;
                    Intent intent = new Intent(CustomerSetInfoActivity.this, CustomFromTypeActivity.class);
                    intent.putExtra("type_extra", typeIndex);
                    addPropertyDialog = new AddFormDialogBuilder(CustomerSetInfoActivity.this).setTitle(getString(requestCode == 1000 ? R.string.add_customer_att
                            : R.string.add_contact_att)).setHint(getString(R.string.att_name)).setMaxLength(7).setTypeLabel(getString(R.string.form_type))
                            .setTypeIntent(intent, requestCode).setTypeDescription(getResources().getStringArray(R.array.form_type)[typeIndex]);
                    // In this dialog the left button confirms, unlike the edit dialog.
                    addPropertyDialog.getDialog().setLeftButtonText(R.string.confirm);
                    addPropertyDialog.getDialog().setLeftButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 验证数据有效性
                            String name = addPropertyDialog.getDialog().getInputText().trim();
                            if (TextUtils.isEmpty(name)) {
                                CustomerSetInfoActivity.this.showCenterToastRes(R.string.pl_enter_attr);
                                return;
                            }
                            // selectedType is read at confirm time, so it reflects the last type
                            // picked while this dialog was open.
                            addProperty(requestCode, name, selectedType);
                            addPropertyDialog.getDialog().dismiss();
                        }
                    });
                    addPropertyDialog.getDialog().show();
                }
            });
        }

    }
}
