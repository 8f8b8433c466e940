/*
 * Backs the chooser list, where Group rows and Contact rows share one list. getView inflates one
 * of two row layouts by item type and reuses rows through a tag holder. It then sets the divider
 * line and the section header, and binds a checkbox whose behaviour depends on the choose mode of
 * the ChooserParamHolder. Checkbox clicks change the holder's checked groups, then either
 * broadcast BROADCAST_CHOOSE_COUNT_CHANGED with the group and redraw, or start the requesting
 * activity through sendChooseResult. setParamHolder, setImageLoader and setCounts are meant to be
 * called before rows are drawn, since getView and bindItem read their values.
 */
package com.garsadex.pocket.roster.activity.chooser.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.util.NameStyleUtil;
import com.garsadex.pocket.protobuf.PB_WaGroupStatus;
import com.garsadex.pocket.roster.activity.RosterEntries;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.activity.chooser.ChooserCheckHelper;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.option.ChoiceMode;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.WorkStatus;

import java.util.List;

/**
 * 选择列表的适配器
 */
public class ChooserListAdapter extends BaseAdapter {

    /**
     * When true, sectionTitle shows the headers without the trailing "(n)" count.
     */
    private boolean hideCount = false;

    /**
     * Shown as "(n)" after the header of Group rows unless hideCount is set; it comes only from
     * setCounts and is not derived from items.
     */
    private int departmentCount;

    /**
     * Shown as "(n)" after the contact header, both in sectionDispatch and in sectionTitle.
     */
    private int contactCount;

    /**
     * When non-empty, sectionTitle uses this text for every row's header instead of the department
     * or contact label and count.
     */
    private String sectionTitle;

    // 数据源
    private List<Object> items;

    /**
     * Used for inflating, resource and string lookups, sending broadcasts and starting the result
     * activity.
     */
    private Context context;

    private LayoutInflater inflater;
    // 参数的持有者
    private ChooserParamHolder paramHolder;
    // 图片下载这
    private ImageLoader imageLoader;

    public void setHideCount(boolean hideCount) {
        this.hideCount = hideCount;
    }

    /**
     * Views cached on a row through setTag so recycled rows skip findViewById; headImage and
     * nameText are only looked up for contact rows and stay null on group rows.
     */
    private class ChooserViewHolder {
        ImageView headImage;
        TextView nameText;
        TextView subtitle;
        TextView sectionText;
        CheckBox checkBox;
        FrameLayout sectionLayout;
        ImageView line;
    }

    /**
     * Keeps a reference to the caller's list, so changes the caller makes to it show after
     * notifyDataSetChanged.
     */
    public ChooserListAdapter(Context context, List<Object> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setParamHolder(ChooserParamHolder paramHolder) {
        this.paramHolder = paramHolder;
    }

    public void setCounts(int departmentCount, int contactCount) {
        this.departmentCount = departmentCount;
        this.contactCount = contactCount;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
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

    /**
     * Contacts get type 1 and every other item gets type 0, so Group rows and other entries such
     * as RosterEntries.NoGroupMarker share the group layout.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        int type = 0;
        if (item instanceof Contact) {
            type = 1;
        } else if (item instanceof Group) {
            type = 0;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns, so ListView keeps a separate recycle
        // pool for each layout and a recycled view always has the layout for its position's type.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChooserViewHolder holder;
        if (convertView == null) {
            holder = new ChooserViewHolder();

            switch (getItemViewType(position)) {
                case 0:
                    // Group rows get an 8dp left margin on their text container in the modes
                    // listed below; in TYPE_CHOOSE_CUSTOMIZE only when groups can be chosen.
                    convertView = inflater.inflate(R.layout.item_costruct_group_choose, parent, false);
                    switch (paramHolder.getChooseMode()) {
                        case TYPE_CHOOSE_CUSTOMIZE:
                            if (paramHolder != null) {
                                // Equivalent to onlyGroupChoosable or not onlyContactChoosable, so
                                // the margin is skipped only when onlyContactChoosable is set
                                // without onlyGroupChoosable.
                                if (paramHolder.onlyGroupChoosable || (!paramHolder.onlyGroupChoosable && !paramHolder.onlyContactChoosable)) {
                                    applyLeftMargin(convertView);
                                }
                            }
                            break;
                        case TYPE_CHOOSE_DEPART_SINGLE:
                        case TYPE_CHOOSE_GROUP:
                        case TYPE_CHOOSE_MIX:
                        case TYPE_CHOOSE_WORKATTENDANCE:
                            applyLeftMargin(convertView);
                            break;
                    }
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.item_costruct_user_choose, parent, false);
                    holder.nameText = (TextView) convertView.findViewById(R.id.txt_contact_name);
                    holder.headImage = (ImageView) convertView.findViewById(R.id.img_contact_head);
                    // Contact rows shift the avatar by 8dp when it sits in a RelativeLayout;
                    // applyDimension converts dp to pixels for the screen, e.g. 8dp becomes 16px
                    // at density 2.0.
                    ViewGroup.LayoutParams headImageparams = holder.headImage.getLayoutParams();
                    if (headImageparams instanceof RelativeLayout.LayoutParams) {
                        ((RelativeLayout.LayoutParams) headImageparams).leftMargin = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
                    }
                    break;
                default:
                    Log.i("CostructChooseAdapter", "can not distinguish the item view type! ");
            }
            // The shared views are looked up by the same ids in both layouts, and the holder is
            // stored as the tag so later binds of this view reuse it.
            if (convertView != null) {
                holder.sectionLayout = (FrameLayout) convertView.findViewById(R.id.layout_sections);
                holder.sectionText = (TextView) convertView.findViewById(R.id.txt_sections);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_choose);
                holder.subtitle = (TextView) convertView.findViewById(R.id.txt_contact_group);
                holder.line = (ImageView) convertView.findViewById(R.id.img_line);
                convertView.setTag(holder);
            }
        } else {
            holder = (ChooserViewHolder) convertView.getTag();
        }

        final Object item = items.get(position);
        // 设置分割线
        if (paramHolder != null) {
            // A divider is hidden only on a Group or NoGroupMarker row directly followed by a
            // Contact, because the next row opens the contact section with its own header; the
            // last row always shows it. In TYPE_CHOOSE_GROUP the divider keeps whatever state the
            // layout or an earlier bind gave it.
            if (paramHolder.getChooseMode() != ChooserType.TYPE_CHOOSE_GROUP) {
                if (position < items.size() - 1) {
                    Object nextItem = items.get(position + 1);
                    if (nextItem instanceof Contact && (item instanceof Group || item instanceof RosterEntries.NoGroupMarker)) {
                        holder.line.setVisibility(View.GONE);
                    } else {
                        holder.line.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.line.setVisibility(View.VISIBLE);
                }
            }
        }
        switch (getItemViewType(position)) {
            case 0:
                // A type-0 item that is not a Group, such as a NoGroupMarker, returns here with
                // only its divider set, skipping the section header and checkbox binding.
                if (item instanceof Group) {
                    Group group = (Group) item;
                    holder.subtitle.setText(group.name);
                } else {
                    return convertView;
                }
                break;
            case 1:
                Contact contact = (Contact) item;
                String departName = contact.getDepartment();
                // Slashes are removed from the department and the post is appended with no
                // separator, e.g. department "Sales/East" and post "Manager" give
                // "SalesEastManager"; an empty department becomes "".
                departName = TextUtils.isEmpty(departName) ? "" : departName.replace("/", "");
                holder.subtitle.setText(departName + (TextUtils.isEmpty(contact.post) ? "" : contact.post));
                holder.nameText.setText(contact.name);
                // The picture provider is indexed by the same position as items, so its list has
                // to line up with this adapter's list.
                imageLoader.loadImage(imageLoader.getPictureProvider().getPictureInfo(position), contact.name,
                        holder.headImage, position, convertView, parent, contact.thumbLabel);
                // Contacts in INIT work status are dimmed with a half-alpha avatar and alpha text
                // colours; the else branch restores full alpha and colours because the row may be
                // recycled from a dimmed contact.
                if(contact.getWorkStatus() == WorkStatus.INIT){
									// View.setAlpha was added in API 11 (HONEYCOMB), so the alpha
									// change is guarded by the SDK level.
									if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
									holder.headImage.setAlpha(0.5f);  
									}
                	holder.nameText.setTextColor(context.getResources().getColor(R.color.alpha_text_color_black_info)) ;
                    holder.subtitle.setTextColor(context.getResources().getColor(R.color.alpha_text_color_gray_info)) ;
                }else{
                	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
										holder.headImage.setAlpha(1f);
                	}
                	holder.nameText.setTextColor(context.getResources().getColor(R.color.text_color_black_info)) ;
                	holder.subtitle.setTextColor(context.getResources().getColor(R.color.text_color_gray_info)) ;
                }
                // 设置管理员昵称样式
                if (contact.pidType == PidType.ADMIN) {
                    NameStyleUtil.applyAdminStyle(this.context, holder.nameText);
                }
                break;
            default:
                break;
        }
        // 设置分割条
        sectionDispatch(position, item, holder);
        // 设置标题栏
        sectionTitle(position, holder);
        // 将数据项绑定具体的控件上
        bindItem(holder, item);
        return convertView;
    }

    /***
     * 对齐方式校正
     *
     * @param convertView 存放各类控件的容器
     */
    public void applyLeftMargin(View convertView) {
        // Returns without change when no param holder is set; otherwise the 8dp left margin is
        // applied only when the container's layout params are LinearLayout params.
        if (paramHolder == null) {
            return;
        }
        // Cast to FrameLayout, so the group layout has to declare linear_text_container as a
        // FrameLayout.
        FrameLayout linearText = (FrameLayout) convertView.findViewById(R.id.linear_text_container);
        ViewGroup.LayoutParams headImageparams = linearText.getLayoutParams();
        if (headImageparams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) headImageparams).leftMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        }
    }

    /***
     * 对列表项中的控件进行建绑
     *
     * @param holder 存放各类控件的容器
     * @param item   用于显示的数据项
     */
    public void bindItem(ChooserViewHolder holder, final Object item) {
        // Dispatches on the choose mode; a mode not listed here leaves the checkbox as the layout
        // or an earlier bind left it. Click listeners are created anew on each bind and capture
        // this row's current item, so a recycled row acts on the item it now shows.
        switch (paramHolder.getChooseMode()) {
            case TYPE_CHOOSE_GROUP:
                if (item instanceof Group) {
                    bindGroupArrowIfHasChildren(holder, (Group) item);
                }
                // 子组复选框显示
                holder.checkBox.setVisibility(View.VISIBLE);
                // Checked when the param holder's checked groups contain the item, matched through
                // the list's contains and so through equals.
                holder.checkBox.setChecked(paramHolder.getCheckedGroups().contains(item));
                holder.checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Group group = (Group) item;
                        // toggleGroup changes the shared selection; notifyDataSetChanged then
                        // redraws every visible row's box and arrow, and the broadcast carries the
                        // group so the chooser screen can update its count.
                        paramHolder.toggleGroup(group);
                        notifyDataSetChanged();
                        // 发送更新数量的广播
                        Intent intent = new Intent(CommonChooseActivity.BROADCAST_CHOOSE_COUNT_CHANGED);
                        intent.putExtra("choose_entity", group);
                        context.sendBroadcast(intent);
                    }
                });
                break;
            case TYPE_CHOOSE_DEPART_SINGLE:
                if (item instanceof Group) {
                    bindGroupArrowIfHasChildren(holder, (Group) item);
                }
                // 子组复选框显示
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(paramHolder.getCheckedGroups().contains(item));
                holder.checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Group group = (Group) item;
                        // Clearing before toggleGroup leaves no other group checked, and the
                        // result is returned at once through sendChooseResult instead of
                        // broadcasting a count change.
                        paramHolder.getCheckedGroups().clear();
                        paramHolder.toggleGroup(group);
                        notifyDataSetChanged();
                        sendChooseResult(true);
                    }
                }); // end onClickListener
                break;
            case TYPE_CHOOSE_MIX:
                // 给子组绑定时，需要增加箭头符号
                holder.checkBox.setVisibility(View.VISIBLE);
                if (item instanceof Contact) {
                    Contact contact = (Contact) item;
                    // Re-enabled first because a recycled row may still carry the hidden, disabled
                    // state of an INIT contact.
                    holder.checkBox.setEnabled(true);
                    if (contact.workStatus == WorkStatus.INIT) {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setEnabled(false);
                    } else {
                        ChooserCheckHelper.bindCheckBox(paramHolder, holder.checkBox, contact);
                    }
                } else if (item instanceof Group) {
                    bindGroupArrow(holder, (Group) item);
                    // The arrow is removed for checked groups by bindGroupArrow, and the box
                    // reflects membership in the checked groups.
                    holder.checkBox.setChecked(paramHolder.getCheckedGroups().contains(item));
                    // 当选中子组，会将群组左测箭头标识消失
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Group group = (Group) item;
                            // 左侧群组与部门，右侧已选只能是1个部门，或无限制个群组的操作
                            if (paramHolder.getChooseMode() == ChooserType.TYPE_CHOOSE_MIX) {
                                // With exactly one checked group that is not an ORGAN, the list is
                                // cleared before toggleGroup; e.g. with only chat group A checked,
                                // clicking B clears A first, while with only ORGAN X checked, X
                                // stays and toggleGroup(B) runs beside it.
                                if (paramHolder.getCheckedGroups().size() == 1) {
                                    Group groupChoosed = (Group) paramHolder.getCheckedGroups().get(0);
                                    if (groupChoosed.type != GroupType.ORGAN) {
                                        paramHolder.getCheckedGroups().clear();
                                    }
                                }
                            }
                            paramHolder.toggleGroup(group);
                            // 发送更新数量的广播
                            Intent intent = new Intent(CommonChooseActivity.BROADCAST_CHOOSE_COUNT_CHANGED);
                            intent.putExtra("choose_entity", group);
                            context.sendBroadcast(intent);
                            notifyDataSetChanged();
                        }
                    });

                }
                break;
            case TYPE_CHOOSE_WORKATTENDANCE:
                // Every item is cast to Group, so this mode expects a list made only of groups.
                Group group = (Group) item;
                bindGroupArrowIfHasChildren(holder, group);
                // A group already in the checked list shows a checked, enabled box whatever its
                // groupStatue; otherwise groupStatue picks the state below.
                if (paramHolder.getCheckedGroups().contains(group)) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setEnabled(true);
                    holder.subtitle.setTextColor(Color.parseColor("#333333"));
                } else {
                    // WA_OTHER_MARK hides and disables the box and greys the name with a label,
                    // WA_SELF_MARK shows it checked, WA_SUB_GROUP_MARK hides it unchecked, and
                    // WA_UN_MARK shows it unchecked.
                    switch (group.groupStatue) {
                        case WA_OTHER_MARK:
                            holder.checkBox.setVisibility(View.INVISIBLE);
                            // append is used because getView set the subtitle to the group name
                            // earlier in this same bind, so the label follows the name.
                            holder.subtitle.append("(" + context.getString(R.string.has_create) + ")");
                            holder.subtitle.setTextColor(Color.parseColor("#adadad"));
                            holder.checkBox.setEnabled(false);
                            // Removes the arrow that bindGroupArrowIfHasChildren may have set at
                            // the start of this case.
                            holder.subtitle.setCompoundDrawables(null, null, null, null);
                            break;
                        case WA_SELF_MARK:
                            holder.checkBox.setVisibility(View.VISIBLE);
                            holder.checkBox.setChecked(true);
                            holder.checkBox.setEnabled(true);
                            holder.subtitle.setTextColor(Color.parseColor("#333333"));
                            break;
                        case WA_SUB_GROUP_MARK:
                            holder.checkBox.setVisibility(View.INVISIBLE);
                            holder.checkBox.setChecked(false);
                            holder.checkBox.setEnabled(false);
                            holder.subtitle.setTextColor(Color.parseColor("#333333"));
                            break;
                        case WA_UN_MARK:
                            holder.checkBox.setVisibility(View.VISIBLE);
                            holder.checkBox.setEnabled(true);
                            holder.checkBox.setChecked(false);
                            holder.subtitle.setTextColor(Color.parseColor("#ff000000"));
                            break;
                        default:
                            break;
                    }
                }
                // 当数据发生变化时需要执行的逻辑
                holder.checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Group group = (Group) item;
                        // After toggleGroup, a group no longer checked is reset to WA_UN_MARK;
                        // without that, a group that started as WA_SELF_MARK would bind as checked
                        // again on the next redraw.
                        paramHolder.toggleGroup(group);
                        // 取消选择后恢复为未标记状态
                        if (!paramHolder.getCheckedGroups().contains(group)) {
                            group.groupStatue = PB_WaGroupStatus.WA_UN_MARK;
                        }
                        // 发送更新数量的广播
                        Intent intent = new Intent(CommonChooseActivity.BROADCAST_CHOOSE_COUNT_CHANGED);
                        intent.putExtra("choose_entity", group);
                        context.sendBroadcast(intent);
                        notifyDataSetChanged();
                    }
                });
                break;
            case TYPE_CHOOSE_CUSTOMIZE:
                // The customize mode reads its choosability flags in updateCheckBox.
                updateCheckBox(holder, item);
                break;
            case TYPE_CHOOSE_PERSON_NORMAL:
            case TYPE_CHOOSE_PERSON_CHAT:
                // Person modes let only contacts be chosen: group rows drop their checkbox with
                // GONE, and non-INIT contacts are bound through ChooserCheckHelper.
                if (item instanceof Contact) {
                    Contact contact = (Contact) item;
                    // 将复选框可见并设置为启用;
                    holder.checkBox.setEnabled(true);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // 员工状态为“待激活”的，直接将复选框隐藏，并且禁止选择。
                    if (contact.workStatus == WorkStatus.INIT) {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setEnabled(false);
                    } else {
                        ChooserCheckHelper.bindCheckBox(paramHolder, holder.checkBox, item);
                    }
                } else if (item instanceof Group) {
                    holder.checkBox.setVisibility(View.GONE);
                }
                break;
        }
    }

    /***
     * 左侧列表中，有已经在右侧被选择的群组，不让它有右侧的箭头，标识。
     *
     * @param holder 列表项中的缓存
     * @param group  群组的实体
     */
    public void bindGroupArrow(ChooserViewHolder holder, Group group) {
        // Checked groups lose the right-hand arrow on the subtitle; a resource id of 0 means no
        // drawable at that side.
        if (paramHolder != null && paramHolder.getCheckedGroups().contains(group)) {
            holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            holder.subtitle
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.contents_arrow, 0);
        }
    }

    /***
     * 一些项目中的群组存在着嵌套，需要分有子群组与没有子群组的，有他们来判断使用图标
     *
     * @param holder 列表项中的缓存
     * @param group  群组的实体
     */
    public void bindGroupArrowIfHasChildren(ChooserViewHolder holder, Group group) {
        // Only groups with sub-groups can show the arrow, and a checked one never does; with
        // subGroupCount of 0 all compound drawables are cleared.
        if (group.subGroupCount > 0) {
            if (paramHolder != null && paramHolder.getCheckedGroups().contains(group)) {
                holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                holder.subtitle
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.contents_arrow, 0);
            }
        } else {
            holder.subtitle.setCompoundDrawables(null, null, null, null);
        }
    }

    /***
     * 更行选择控件的状态
     *
     * @param holder 列表项中的缓存
     * @param item   实体的具体检查判断
     */
    public void updateCheckBox(ChooserViewHolder holder, final Object item) {
        boolean isGroupChoosable;
        boolean isContactChoosable;
        // onlyContactChoosable is tested first, so it wins when both flags are set; with neither
        // flag both kinds of item are choosable.
        if (paramHolder.onlyContactChoosable) { // 可选联系人，不可选择群组
            isGroupChoosable = false;
            isContactChoosable = true;
        } else if (paramHolder.onlyGroupChoosable) { // 可选群组，不可选联系人
            isGroupChoosable = true;
            isContactChoosable = false;
        } else {
            isGroupChoosable = true;
            isContactChoosable = true;
        }

        if (item instanceof Contact) {
            if (isContactChoosable) {
                // 将复选框可见并设置为启用;
                Contact contact = (Contact) item;
                holder.checkBox.setEnabled(true);
                holder.checkBox.setVisibility(View.VISIBLE);
                // 员工状态为“待激活”的，直接将复选框隐藏，并且禁止选择。
                if (contact.workStatus == WorkStatus.INIT) {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setEnabled(false);
                } else if (paramHolder.getSelectedContacts().contains(item)
                        || (paramHolder.isShowHeader() && item
                                        .equals(MoaApplication.getInstance().getCurrentContact()))) {
                    // Contacts already in the selected contacts, or the current user when a header
                    // is shown, are shown checked and locked; the return skips binding the box to
                    // the choose session below.
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setEnabled(false);
                    return;
                }
                // 绑定选择的状态到复选框上;
                holder.checkBox.setChecked(paramHolder.getChooseSession().contains((Contact) item));
            }
        } else if (item instanceof Group) {
            if (isGroupChoosable) {
                Group group = (Group) item;
                List<Group> recentGroups = paramHolder.getRecentGroups();
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setEnabled(true);
                if (recentGroups.contains(group)) { // 该群组是最近选为联系人的一个群组，就设置不可选
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setEnabled(false);
                } else {
                    // 给子组绑定时，需要增加箭头符号
                    if (paramHolder.onlyGroupChoosable && group.subGroupCount <= 0
                            || paramHolder.getCheckedGroups().contains(group)) {
                        // && binds before ||, so there is no arrow when only groups are choosable
                        // and the group has no sub-groups, or when it is checked; e.g.
                        // onlyGroupChoosable with subGroupCount 0 shows none, while an unchecked
                        // group with subGroupCount 3 shows the arrow.
                        holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        holder.subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.contents_arrow, 0);
                    }
                    holder.checkBox.setChecked(paramHolder.getCheckedGroups().contains(group));
                    // 监听到点击事件时发送广播告知上一步的Activity
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Group group = (Group) item;
                            // 设置只能选1个组织是的特殊处理
                            if (paramHolder.getChooseSession().getChoiceMode() == ChoiceMode.SINGLE_CHOICE) {
                                // In SINGLE_CHOICE the click skips the param holder: the
                                // application-wide chosen groups list is replaced by this one
                                // group and the result is returned at once.
                                List<Group> organs = MoaApplication.getInstance().getChosenGroups();
                                organs.clear();
                                organs.add(group);
                                sendChooseResult(true);
                                return;
                            }
                            // 群组左侧选右侧仅能选一个群组，右侧已经包含一个群组时清空
                            if (paramHolder.singleGroupChoosable) {
                                // Same replacement rule as the mixed mode: a single checked
                                // non-ORGAN group is cleared before the clicked group is toggled,
                                // while an ORGAN is kept.
                                if (paramHolder.getCheckedGroups().size() == 1) {
                                    Group groupChoosed = (Group) paramHolder
                                            .getCheckedGroups().get(0);
                                    if (groupChoosed.type != GroupType.ORGAN) {
                                        paramHolder.getCheckedGroups().clear();
                                    }
                                }
                            }
                            paramHolder.toggleGroup(group);

                            // 发送更新数量的广播
                            Intent intent = new Intent(
                                    CommonChooseActivity.BROADCAST_CHOOSE_COUNT_CHANGED);
                            intent.putExtra("choose_entity", group);
                            context.sendBroadcast(intent);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /***
     * 将选择结果交给发起选择的Activity
     *
     * @param hasChoice 是否已经有选择了
     */
    public void sendChooseResult(boolean hasChoice) {
        // has_choose_type is 1 when a choice was made and -1 otherwise. extension_tag carries the
        // extension tag and request_code the request code.
        Intent intent = new Intent();
        if (hasChoice) {
            intent.putExtra("has_choose_type", 1);
        } else {
            intent.putExtra("has_choose_type", -1);
        }
        intent.putExtra("extension_tag", paramHolder.getExtensionTag());
        intent.putExtra("request_code", paramHolder.requestCode);
        // SINGLE_TOP with CLEAR_TOP brings the requesting activity, named by package and class
        // from the param holder, back to the top by finishing activities above it; an existing top
        // instance receives this intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(new ComponentName(paramHolder
                .getActivityPackageName(), paramHolder
                .getActivityClassName()));
        context.startActivity(intent);
    }


    /**
     * The first row always shows its section bar; a later row shows one only where a Contact
     * follows a Group or NoGroupMarker, marking the start of the contact section with the contact
     * label and "(contactCount)".
     */
    void sectionDispatch(int position, Object item, ChooserViewHolder holder) {
        if (position == 0) {
            holder.sectionLayout.setVisibility(View.VISIBLE);
            return;

        }
        holder.sectionLayout.setVisibility(View.GONE);
        // 在群组与联系人之间添加分割条;
        Object preItem = items.get(position - 1);
        if (preItem instanceof Group && item instanceof Contact ||
                preItem instanceof RosterEntries.NoGroupMarker && item instanceof Contact) {
            if (holder.sectionLayout != null) {
                holder.sectionLayout.setVisibility(View.VISIBLE);
            }
            holder.sectionText.setVisibility(View.VISIBLE);
            holder.sectionText.setText(R.string.contact);
            holder.sectionText.append("(" + contactCount + ")");
        } else {
            if (holder.sectionLayout != null) {
                holder.sectionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * getView calls this after sectionDispatch, so this text replaces whatever sectionDispatch
     * wrote and only its visibility remains. Group rows get the department label and contact rows
     * the contact label, each with its count unless hideCount, e.g. contactCount 12 gives the
     * label followed by "(12)".
     */
    void sectionTitle(int position, ChooserViewHolder holder) {
        if (TextUtils.isEmpty(sectionTitle)) {
            switch (getItemViewType(position)) {
                case 0:
                    holder.sectionText.setText(context.getString(R.string.department_login)
                            + (hideCount ? "" : ("(" + departmentCount + ")")));
                    break;
                case 1:
                    holder.sectionText.setText(context.getString(R.string.contact)
                            + (hideCount ? "" : ("(" + contactCount + ")")));
                    break;
            }
        } else {
            holder.sectionText.setText(sectionTitle);
        }
    }

}
