/*
 * Binds a mixed list of Group, Contact and NoGroupMarker items to rows for the roster and its
 * chooser screens. getItemViewType maps each item to one of three layouts. getView inflates or
 * reuses a row through a ViewHolder, draws headers and dividers from the neighbouring items, fills
 * the row, then calls bindCheckState. bindCheckState picks checkbox behaviour from the
 * ChooserParamHolder's choose mode, or from the checkable flag when there is no holder. Checkbox
 * clicks change the checked groups and call notifyDataSetChanged, and some modes return through
 * sendChooseResult.
 */
package com.garsadex.pocket.roster.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.interfaces.GroupSelectListener;
import com.garsadex.pocket.common.util.NameStyleUtil;
import com.garsadex.pocket.protobuf.PB_WaGroupStatus;
import com.garsadex.pocket.roster.activity.chooser.ChooseSession;
import com.garsadex.pocket.roster.activity.chooser.ChooserCheckHelper;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.WorkAttendanceHelper;
import com.garsadex.pocket.roster.activity.chooser.option.ChoiceMode;
import com.garsadex.pocket.roster.net.ContactManager;
import com.garsadex.pocket.roster.pojo.CollectionRecently;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.WorkStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Items are held as Object so groups, the marker and contacts share one list. The header and
 * divider logic expects groups (or the marker) first and contacts after them, the order
 * ContactComparator produces.
 */
@SuppressLint("NewApi")
public class ContactGroupAdapter extends BaseListAdapter<Object> {

    // 由于无部门状态下需要一个分组，该类型包装因"无部门"无分组
    public static class NoGroupMarker {

    }

    /**
     * Cached on each row with setTag. nameText, headImage, inactiveText and favoriteButton are
     * looked up only for contact rows. The other fields are looked up on every layout, so any id a
     * layout lacks leaves its field null, which is why sectionContainer is null-checked.
     */
    public class ViewHolder {
        CheckBox checkBox;
        TextView titleView;
        ImageView headImage;
        TextView nameText;
        // 部门名称或职位
        TextView postText;
        TextView inactiveText;
        Button favoriteButton;
        FrameLayout sectionContainer;
        // 分割线
        ImageView dividerLine;

    }

    /**
     * These values are also view-type indices, so they must stay within 0 to getViewTypeCount()-1.
     * The switch in getView uses the literals 0 and 1 for the first two.
     */
    public final int TYPE_GROUP = 0;//部门
    public final int TYPE_CONTACT = 1;//联系人
    public final int TYPE_NO_STRUCTURE = 2;//无部门
    private List<CollectionRecently> recentList = new ArrayList<CollectionRecently>();
    /**
     * Counts shown in the section headers: for example, groupCount 5 puts "(5)" after the
     * departments title. Change them through the setters so the list redraws.
     */
    private int groupCount;
    private int contactCount;
    private GroupSelectListener selectionListener;
    /**
     * The application-wide contact selection, read only when there is no ChooserParamHolder and
     * checkable is true.
     */
    private ChooseSession selectionHelper;
    /**
     * Matters only when paramHolder is null. With a holder, the choose mode decides the
     * checkboxes.
     */
    private boolean checkable = false;
    /**
     * Null means plain roster browsing. Otherwise its choose mode drives the row indents in
     * getView and all checkbox behaviour.
     */
    private ChooserParamHolder paramHolder;
    private ContactManager rosterRequester;
    private Activity activity;
    private Drawable arrowDrawable;
    private ImageLoader imageLoader;

    public ContactGroupAdapter(Activity activity, List<Object> items, ChooserParamHolder holder,
            int groupCount, int contactCount, boolean checkable) {
        super(activity, items);
        this.groupCount = groupCount;
        this.contactCount = contactCount;
        this.paramHolder = holder;
        this.rosterRequester = new ContactManager(activity);
        this.activity = activity;
        initArrowDrawable(activity);
        selectionHelper = MoaApplication.getInstance().getContactSelection();
        this.checkable = checkable;
    }

    public void initArrowDrawable(Context context) {
        arrowDrawable = context.getResources().getDrawable(R.drawable.contents_arrow);
        // Converts 24dp to pixels for the screen density, for example 24 × 2.0 = 48px at density
        // 2.0, and uses that value for both width and height.
        int v = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (float) 24,
                this.context.getResources().getDisplayMetrics());
        arrowDrawable.setBounds(0, 0, v, v);

    }

    public void setSelectionListener(GroupSelectListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Views are built only when the list has nothing to recycle. A recycled view always comes
        // from the same view type, so the layout choice and margin tweaks are done once, here.
        if (convertView == null) {

            holder = new ViewHolder();
            int type = getItemViewType(position);
            if (type == TYPE_GROUP) {
                convertView = inflater.inflate(R.layout.item_costruct_group, parent, false);
                // In these chooser modes the group text area gets an 8dp left margin. Only
                // LinearLayout params are changed.
                if (paramHolder != null) {
                    switch (paramHolder.getChooseMode()) {
                        case TYPE_CHOOSE_DEPART_SINGLE:
                        case TYPE_CHOOSE_GROUP:
                        case TYPE_CHOOSE_MIX:
                        case TYPE_CHOOSE_WORKATTENDANCE:
                            if (paramHolder != null) {
                                // 设置marginLeft
                                FrameLayout g_group = (FrameLayout) convertView
                                        .findViewById(R.id.linear_text_container);
                                ViewGroup.LayoutParams
                                        gLP = g_group.getLayoutParams();
                                if (gLP instanceof LinearLayout.LayoutParams) {
                                    // 设置左侧margin
                                    int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                            (float) 8,
                                            activity.getResources().getDisplayMetrics());
                                    ((LinearLayout.LayoutParams) gLP).leftMargin = leftMargin;
                                }
                            }
                            break;
                        case TYPE_CHOOSE_CUSTOMIZE:

                            /** 部门可选时需要偏移 */
                            if (paramHolder != null) {
                                // Reduces to groupOnly || !contactOnly: the indent is skipped only
                                // when contactOnly is set and groupOnly is not.
                                if (paramHolder.groupOnly || !paramHolder.groupOnly && (!paramHolder.contactOnly)) {
                                    indentTextContainer(convertView);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (type == TYPE_CONTACT) {
                convertView = inflater.inflate(R.layout.item_costruct_user, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.txt_contact_name);
                holder.headImage = (ImageView) convertView.findViewById(R.id.img_contact_head);
                holder.inactiveText = (TextView) convertView.findViewById(R.id.txt_unactivite);
                // In any chooser mode, contact avatars also get an 8dp left margin.
                if (paramHolder != null) {
                    ViewGroup.LayoutParams
                            itemLayoutParams = holder.headImage.getLayoutParams();
                    if (itemLayoutParams instanceof RelativeLayout.LayoutParams) {
                        // 设置左侧margin
                        int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                (float) 8,
                                activity.getResources().getDisplayMetrics());
                        ((RelativeLayout.LayoutParams) itemLayoutParams).leftMargin = leftMargin;
                    }
                }
                holder.favoriteButton = (Button) convertView.findViewById(R.id.favorite_btn);
            } else if (type == TYPE_NO_STRUCTURE) {
                convertView = inflater.inflate(R.layout.item_no_structure_group, parent, false);
            }
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_choose);
            holder.titleView = (TextView) convertView.findViewById(R.id.txt_sections);
            holder.postText = (TextView) convertView.findViewById(R.id.txt_contact_group);
            holder.sectionContainer = (FrameLayout) convertView
                    .findViewById(R.id.frame_section_container);
            holder.dividerLine = (ImageView) convertView.findViewById(R.id.img_line);
            // Headers start hidden. The position logic below decides on each bind which rows show
            // one.
            holder.titleView.setVisibility(View.GONE);
            if (holder.sectionContainer != null) {
                holder.sectionContainer.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Object item = items.get(position);

        // 分割线显示
        if (position < items.size() - 1) {
            Object nextItem = items.get(position + 1);
            if (nextItem instanceof Contact && (item instanceof Group || item instanceof NoGroupMarker)) {
                holder.dividerLine.setVisibility(View.GONE);
            } else {
                holder.dividerLine.setVisibility(View.VISIBLE);
            }
        } else if (position == items.size() - 1) {
            holder.dividerLine.setVisibility(View.VISIBLE);
        }

        // 如果是第一个位置，则显示分区
        if (position == 0) {
            if (item instanceof Group) {
                holder.sectionContainer.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(R.string.dept_title);
                holder.titleView.append("(" + groupCount + ")");
            } else if (item instanceof Contact) {
                holder.sectionContainer.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(R.string.contact);
                holder.titleView.append("(" + contactCount + ")");
            } else if (item instanceof NoGroupMarker) {
                holder.sectionContainer.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(R.string.dept_title);
                holder.titleView.append("(" + 0 + ")");
                holder.postText.setText(R.string.not_create_group);
                holder.postText.setCompoundDrawables(null, null, null, null);
                return convertView;
            }

        } else {
            // Later rows hide the header first, since a recycled view may still show one. They
            // show the contacts header only where a contact directly follows a group or the
            // marker.
            if (holder.sectionContainer != null) {
                holder.sectionContainer.setVisibility(View.GONE);
            }
            holder.titleView.setVisibility(View.GONE);
            Object lastItem = items.get(position - 1);
            if (lastItem instanceof Group && item instanceof Contact || lastItem instanceof NoGroupMarker && item instanceof Contact) {
                if (holder.sectionContainer != null) {
                    holder.sectionContainer.setVisibility(View.VISIBLE);
                }
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(R.string.contact);
                holder.titleView.append("(" + contactCount + ")");
            }
        }

        // Cases 0 and 1 are TYPE_GROUP and TYPE_CONTACT. The marker type needs no filling here.
        switch (getItemViewType(position)) {
            case 0: {
                Log.i("CostructAdapter", "group :" + items.get(position));
                Group group = (Group) items.get(position);
                // A group marked WA_OTHER_MARK gets the has-created label after its name.
                if (group.groupStatue == PB_WaGroupStatus.WA_OTHER_MARK) {
                    holder.postText.setText(group.getName() + "("+activity.getString(R.string.has_create)+")");
                } else {
                    holder.postText.setText(group.getName());
                }
                // A checked group loses its drill-down arrow. setGroupArrow in bindCheckState may
                // set the arrow again for some modes.
                if(paramHolder!=null&& paramHolder.getCheckedGroups().contains(group)){
                    holder.postText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }else {
                    holder.postText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.contents_arrow, 0);
                }
            }
            break;
            case 1:
                Contact contact = (Contact) items.get(position);
                holder.nameText.setText(contact.getName());
                String post = contact.getPost();
                // A null post becomes empty text, so a reused row does not keep the previous
                // contact's post.
                if (post == null) {
                    post = "";
                }
                holder.postText.setText(post);
                // Needs setImageLoader to have been called. Picture info is looked up by list
                // position.
                imageLoader.loadImage(imageLoader.getPictureProvider().getPictureInfo(position), contact.name,
                        holder.headImage, position, convertView, parent, contact
                        .thumbLabel);
                // Contacts still in WorkStatus.INIT show the inactive label, a half-transparent
                // avatar and lighter text. Every other status sets full colours back, because rows
                // are reused. setAlpha is called only above HONEYCOMB.
                if (contact.getWorkStatus() == WorkStatus.INIT) {
                    holder.inactiveText.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
                        holder.headImage.setAlpha(0.5f);
                    holder.nameText.setTextColor(activity.getResources().getColor(
                            R.color.alpha_text_color_black_info));
                    holder.postText.setTextColor(activity.getResources().getColor(
                            R.color.alpha_text_color_gray_info));
                } else {
                    holder.inactiveText.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
                        holder.headImage.setAlpha(1f);
                    holder.nameText.setTextColor(activity.getResources().getColor(
                            R.color.text_color_black_info));
                    holder.postText.setTextColor(activity.getResources().getColor(
                            R.color.text_color_gray_info));
                }
                if (contact.pidType == PidType.ADMIN) {
                    NameStyleUtil.applyAdminStyle(activity, holder.nameText);
                }
                break;
        }

        // Runs last so that mode-specific group text, colours and arrows replace the defaults set
        // above.
        bindCheckState(holder, item);
        return convertView;
    }

    /** 文字区域左侧偏移 */
    public void indentTextContainer(View convertView) {
        // Sets the same 8dp margin as getView's inline branch, and only when the container's
        // params are LinearLayout params.
        if (paramHolder != null) {
            // 设置marginLeft
            FrameLayout g_group = (FrameLayout) convertView
                    .findViewById(R.id.linear_text_container);
            ViewGroup.LayoutParams
                    gLP = g_group.getLayoutParams();
            if (gLP instanceof LinearLayout.LayoutParams) {
                // 设置左侧margin
                int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        (float) 8, context.getResources().getDisplayMetrics());
                ((LinearLayout.LayoutParams) gLP).leftMargin = leftMargin;
            }
        }
    }

    /** 绑定选中状态 */
    public void bindCheckState(final ViewHolder holder, final Object item) {
        // Without a holder, only contact rows can show a checkbox, and only when checkable is
        // true. Its state comes from the shared ChooseSession.
        if (paramHolder == null) {
            if (!checkable) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                if (item instanceof Contact) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    Contact ct = (Contact) item;
                    holder.checkBox.setChecked(selectionHelper.contains(ct));
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
            }

            return;
        }
        // Each chooser mode starts from a visible, enabled checkbox and then narrows it below.
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.checkBox.setEnabled(true);
        switch (paramHolder.getChooseMode()) {
            case TYPE_CHOOSE_DEPART_SINGLE: {
                if (item instanceof Group) {
                    Group g = (Group) item;
                    setGroupArrow(holder , g);
                }
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(paramHolder.getCheckedGroups().contains(item));
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Single department pick. Clicks on non-group rows do nothing.
                        if (item instanceof Group) {
                            Group g = (Group) item;
                            // Clearing first leaves the clicked group as the only candidate for
                            // toggleGroup. After that the list redraws and the result goes
                            // straight back through sendChooseResult(true).
                            paramHolder.getCheckedGroups().clear();
                            paramHolder.toggleGroup(g);
                            notifyDataSetChanged();
                            sendChooseResult(true);
                        }
                    }
                });
            }
            break;
            case TYPE_CHOOSE_CUSTOMIZE: {
                bindCustomCheck(holder, item);
            }
            break;
            case TYPE_CHOOSE_MIX: {
                if (item instanceof Contact) {
                    Contact c = (Contact) item;
                    // An INIT contact cannot be picked: its box is invisible, unchecked and
                    // disabled. Other contacts are bound by ChooserCheckHelper.
                    if (c.workStatus == WorkStatus.INIT) {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setEnabled(false);
                    } else {
                        ChooserCheckHelper.bindCheckBox(paramHolder, holder.checkBox, item);
                    }
                } else {
                    holder.checkBox.setChecked(paramHolder.getCheckedGroups().contains(item));
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Group g = (Group) item;
                            // The mode is read again at click time. If exactly one group is
                            // checked, is not an ORGAN and is not the clicked group, the list is
                            // cleared first. Example: with [team A] checked, clicking dept B drops
                            // A before B is toggled.
                            if (paramHolder.getChooseMode() == ChooserType.TYPE_CHOOSE_MIX) {
                                if (paramHolder.getCheckedGroups().size() == 1) {
                                    Group gg = (Group) paramHolder.getCheckedGroups().get(0);
                                    if (gg.type != GroupType.ORGAN && !gg.equals(g)) {
                                        paramHolder.getCheckedGroups().clear();
                                    }
                                }
                            }
                            // The listener is called after toggleGroup, then notifyDataSetChanged
                            // rebinds every row so boxes and arrows show the change.
                            paramHolder.toggleGroup(g);
                            if (selectionListener != null) {
                                selectionListener.onGroupSelected(g);
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            }
            break;
            case TYPE_CHOOSE_GROUP: {
                // Group multi-select with no clearing rule. Clicks on non-group rows are ignored.
                if (item instanceof Group) {
                    Group g = (Group) item;
                    setGroupArrow(holder , g);
                }
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(paramHolder.getCheckedGroups().contains(item));
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!(item instanceof Group)) {
                            return;
                        }
                        Group g = (Group) item;
                        paramHolder.toggleGroup(g);
                        if (selectionListener != null) {
                            selectionListener.onGroupSelected(g);
                        }
                        notifyDataSetChanged();
                    }
                });
            }
            break;
            case TYPE_CHOOSE_WORKATTENDANCE: {
                if (item instanceof Group) {
                    Group g = (Group) item;
                    // 设置箭头
                    setGroupArrow(holder , g);
                    // A group already in the checked list shows checked and enabled, whatever its
                    // groupStatue.
                    if (paramHolder.getCheckedGroups().contains(g)) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        // 在队列中固定为选中
                        holder.checkBox.setChecked(true);
                        holder.checkBox.setEnabled(true);
                        holder.postText.setTextColor(Color.parseColor("#333333"));
                    } else {
                        // Otherwise groupStatue decides. WA_OTHER_MARK gets the has-created label,
                        // grey text and no usable box. WA_SELF_MARK shows checked.
                        // WA_SUB_GROUP_MARK hides the box. WA_UN_MARK shows an empty, enabled box.
                        switch (g.groupStatue) {
                            case WA_OTHER_MARK:
                                holder.checkBox.setVisibility(View.INVISIBLE);
                                holder.postText.setText(g.getName() + "("+activity.getString(R.string.has_create)+")");
                                holder.postText.setTextColor(Color.parseColor("#adadad"));
                                holder.checkBox.setEnabled(false);
                                break;
                            case WA_SELF_MARK:
                                holder.checkBox.setVisibility(View.VISIBLE);
                                holder.checkBox.setChecked(true);
                                holder.checkBox.setEnabled(true);
                                holder.postText.setTextColor(Color.parseColor("#333333"));
                                break;
                            case WA_SUB_GROUP_MARK:
                                holder.checkBox.setVisibility(View.INVISIBLE);
                                holder.checkBox.setChecked(false);
                                holder.checkBox.setEnabled(false);
                                holder.postText.setTextColor(Color.parseColor("#333333"));
                                break;
                            case WA_UN_MARK:
                                holder.checkBox.setVisibility(View.VISIBLE);
                                holder.checkBox.setEnabled(true);
                                holder.checkBox.setChecked(false);
                                holder.postText.setTextColor(Color.parseColor("#ff000000"));
                                break;
                        }
                    }
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Group g = (Group) item;
                            // When the application-wide chosen groups contain g, its
                            // work-attendance marks are applied again before toggleGroup.
                            if (MoaApplication.getInstance().getChosenGroups().contains(g)) {
                                applyWorkAttendanceGroup(g);
                            }
                            paramHolder.toggleGroup(g);
                            if (selectionListener != null) {
                                selectionListener.onGroupSelected(g);
                            }
                            // A group that is no longer checked after the toggle goes back to
                            // WA_UN_MARK, so the next bind shows it unchecked instead of by its
                            // old mark.
                            if (!paramHolder.getCheckedGroups().contains(g)) {
                                g.groupStatue = PB_WaGroupStatus.WA_UN_MARK;
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            }
            break;
            case TYPE_CHOOSE_PERSON_NORMAL:
            case TYPE_CHOOSE_PERSON_CHAT: {
                // Person modes: only contacts get a checkbox, with the same INIT rule as MIX mode.
                // Group rows hide it.
                if (item instanceof Contact) {
                    Contact c = (Contact) item;
                    if (c.workStatus == WorkStatus.INIT) {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setEnabled(false);
                    } else {
                        ChooserCheckHelper.bindCheckBox(paramHolder, holder.checkBox, item);
                    }
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

            }
            break;
            default:
                break;
        }

    }

    public void bindCustomCheck(final ViewHolder holder, final Object item) {
        // contactOnly is tested first, so when both flags are set, groups are hidden and contacts
        // are shown.
        boolean showGroup = true;
        boolean showContact = true;
        if (paramHolder.contactOnly) {
            // 只显示联系人
            showGroup = false;
        } else if (paramHolder.groupOnly) {
            // 只显示机构
            showContact = false;
        }
        if (item instanceof Contact) {
            if (showContact) {
                Contact c = (Contact) item;
                holder.checkBox.setEnabled(true);
                holder.checkBox.setVisibility(View.VISIBLE);
                // An INIT contact is disabled, but it still falls through and takes its checked
                // state from the choose session.
                if (c.workStatus == WorkStatus.INIT) {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setEnabled(false);
                } else if (paramHolder.getSelectedContacts().contains(item) ||
                        (paramHolder.isShowHeader() && item.equals(MoaApplication.getInstance().getCurrentContact()))) {
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setEnabled(false);
                    return;
                }
                holder.checkBox.setChecked(paramHolder.getChooseSession().contains(c));

            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else if (item instanceof Group) {
            if (showGroup) {
                final Group g = (Group) item;
                List<Group> recentGroups = paramHolder.getRecentGroups();
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setEnabled(true);
                // Recent groups are locked checked and get no click listener here.
                if (recentGroups.contains(g)) {
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setEnabled(false);
                } else {
                    // The arrow is hidden for a checked group, or in group-only mode for a group
                    // whose subGroupCount is 0 or below.
                    if (paramHolder.groupOnly && g.subGroupCount <= 0 || paramHolder.getCheckedGroups().contains(g)) {
                        holder.postText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        holder.postText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.contents_arrow, 0);
                    }
                    holder.checkBox.setChecked(paramHolder.getCheckedGroups().contains(g));
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Group clicked = (Group) item;
                            // Single choice replaces the application-wide chosen groups with the
                            // clicked group and returns at once. The holder's checked groups are
                            // not changed on this path.
                            if (paramHolder.getChooseSession().getChoiceMode() == ChoiceMode.SINGLE_CHOICE) {
                                // 单选情况
                                List<Group> currGroups = MoaApplication.getInstance().getChosenGroups();
                                currGroups.clear();
                                currGroups.add(clicked);
                                sendChooseResult(true);
                            } else {
                                // With clearNonOrganChoice set, the same clearing rule as MIX mode
                                // runs before toggleGroup.
                                if (paramHolder.clearNonOrganChoice) {
                                    if (paramHolder.getCheckedGroups().size() == 1) {
                                        Group gg = (Group) paramHolder.getCheckedGroups().get(0);
                                        if (gg.type != GroupType.ORGAN && !gg.equals(clicked)) {
                                            paramHolder.getCheckedGroups().clear();
                                        }
                                    }
                                }
                                paramHolder.toggleGroup(clicked);
                                if (selectionListener != null) {
                                    selectionListener.onGroupSelected(clicked);
                                }
                                notifyDataSetChanged();
                            }

                        }
                    });
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

        }
    }

    /** 处理考勤的业务分组 */
    public void applyWorkAttendanceGroup(Group g) {
        // Acts only in work-attendance mode. clearGroupMarks runs before markGroup for g.
        if (paramHolder != null) {
            if (paramHolder.getChooseMode() == ChooserType.TYPE_CHOOSE_WORKATTENDANCE) {
                WorkAttendanceHelper.clearGroupMarks(g, paramHolder);
                WorkAttendanceHelper.markGroup(g, paramHolder);

            }
        }
    }

    public void setGroupArrow(ViewHolder holder , Group g){
        // The arrow shows only for an unchecked group that has sub-groups. A group without
        // sub-groups loses all compound drawables.
        if (g.subGroupCount > 0) { // 有下级部门的部门
            if(paramHolder!=null&& paramHolder.getCheckedGroups().contains(g)){
                holder.postText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }else {
                holder.postText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.contents_arrow, 0);
            }

        } else { // 无下级部门的部门
            holder.postText.setCompoundDrawables(null, null, null, null);
        }
    }

    public void sendChooseResult(boolean hasChoose) {
        // Needs a non-null paramHolder. The target activity comes from its package and class
        // names.
        String activityClassName = paramHolder.getActivityClassName();
        String activityPackageName = paramHolder.getActivityPackageName();
        final Intent intent = new Intent();
        if (hasChoose) {
            // has_choose_type is 1 when a choice was made and -1 otherwise.
            intent.putExtra("has_choose_type", 1);
        } else {
            intent.putExtra("has_choose_type", -1);
        }
        intent.putExtra("extension_tag", paramHolder.getExtensionTag());
        intent.putExtra("request_code", paramHolder.requestCode);
        // With CLEAR_TOP and SINGLE_TOP, if an instance of the target is already in the task, the
        // activities above it are finished and the intent is delivered to that instance instead of
        // starting a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setComponent(new ComponentName(activityPackageName, activityClassName));
        activity.startActivity(intent);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants, since the list keeps one recycle pool per view
        // type.
        return 3;
    }

    /**
     * Redraws so the departments header shows the new count.
     */
    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
        notifyDataSetChanged();
    }

    public void setContactCount(int contactCount) {
        this.contactCount = contactCount;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is neither a Group nor a Contact, such as NoGroupMarker, becomes the
        // no-department row.
        Object unit = items.get(position);
        if (unit instanceof Group) {
            return TYPE_GROUP;
        } else if (unit instanceof Contact) {
            return TYPE_CONTACT;
        } else {
            return TYPE_NO_STRUCTURE;
        }
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

}
