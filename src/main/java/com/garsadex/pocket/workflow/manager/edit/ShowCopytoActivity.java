/*
 * Shows the copy-to contacts passed in the launching intent as an alphabetical list with letter
 * section headers and a side bar, and returns the edited list as the result. The title bar menu
 * either opens the shared contact chooser to add people or switches to a delete mode. In delete
 * mode each row gets a delete button that swipes the row open to reveal a delete action. Added
 * contacts come back through onNewIntent from the application-wide contact selection. Every change
 * to the list goes through the adapter's notifyDataSetChanged, which sorts before redrawing.
 * Leaving by the title's left button or system back returns the current list with RESULT_OK.
 */
package com.garsadex.pocket.workflow.manager.edit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsadex.moalib.SideBar;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.adapters.ListBaseAdapter;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.swipelib2.SwipeItem;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.ActionPopupMenu;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.InputHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 工作小组成员
 * Description: 抄送人
 */
public class ShowCopytoActivity extends BaseImageCacheActivity implements AdapterView.OnItemClickListener {
    public static final String logTag = ShowCopytoActivity.class.getSimpleName();
    protected TitleBar titleBar;
    protected LayoutInflater inflater;
    protected ListView listView;
    protected MemberAdapter adapter;
    protected ActionPopupMenu moreMenu;
    protected SideBar sideBar;
    /**
     * The row whose swipe is open in delete mode; opening another row's delete button closes this
     * one first, and deleting or leaving delete mode closes it.
     */
    protected SwipeItem selectedSwipeItem;
    /**
     * readExtras replaces this list with the one from the intent. That same list is passed
     * to the adapter and sent back as the result.
     */
    protected List<Contact> members = new ArrayList<Contact>();

    /**
     * Decides whether rows show delete buttons and whether tapping a row opens the person detail.
     */
    protected MemberMode mode = MemberMode.AddMember;

    public enum MemberMode {
        /**
         * 添加成员模式
         */
        AddMember,
        /**
         * 删除成员模式
         */
        DeleteMember
    }


    /**
     * Maps a list position to a small contact picture built from the contact's thumbLabel; getView
     * calls it with the row position and it looks that position up in members.
     */
    public ImageLoader.PictureProvider pictureProvider = new ImageLoader.PictureProvider() {

        @Override
        public PictureInfo getPictureInfo(int location) {
            Contact contact = members.get(location);
            return PictureInfo.newContactSmall(contact.thumbLabel);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the list is built, so the first getView calls already find it through
        // imageWorker.getPictureProvider().
        imageWorker.setPictureProvider(pictureProvider);
        setContentView(R.layout.activity_show_copy_to_member);
        readExtras();
        initTitleBar();
        initList();
    }

    protected void readExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            members = intent.getParcelableArrayListExtra(
                    "extra_copyto_member");
        }
    }

    protected void initTitleBar() {
        // The title gets a back button on the left and two right items: the menu icon (item 0) and
        // a finish text (item 1); setMode shows only one of the two right items at a time.
        titleBar = TitleBar.createTitleWithListener(this,
                R.string.cc,
                titleClickListener,
                ImageButton.class, R.drawable.new_back_btn,
                TitleBar.separatorMarker,
                ImageButton.class, R.drawable.menu_shrink,
                TextView.class, R.string.team_finish);

        final String[] menuNames = {
                getString(R.string.admin_add_member),
                getString(R.string.remove_member)
        };

        moreMenu = new ActionPopupMenu(this, menuNames);

        // Dismissing the menu by any means resets the right icon from the expanded drawable, set
        // when it opens, back to the shrink one.
        moreMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                titleBar.setRightTextResource(0, R.drawable.menu_shrink);
            }
        });

        titleBar.setRightTextResource(0, R.drawable.menu_shrink);
        titleBar.hideRightItem(1);

        moreMenu.setOnMenuItemClickListener(new ActionPopupMenu.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, String itemText) {
                // Positions follow menuNames: 0 is add member and 1 is remove member. Delete mode
                // is entered with the same visibility changes setMode makes, and the redraw then
                // gives every row a delete button.
                switch (position) {
                    // add member
                    case 0:
                        openMemberChooser();
                        break;

                    // delete member
                    case 1:
                        titleBar.showRightItem(1);
                        titleBar.hideLeftItem(0);
                        titleBar.hideRightItem(0);

                        mode = MemberMode.DeleteMember;
                        adapter.notifyDataSetChanged();
                        break;

                    default:
                        break;

                }
                titleBar.setRightTextResource(0, R.drawable.menu_shrink);
                moreMenu.dismiss();
            }
        });
    }


    protected void initList() {
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        listView = (ListView) findViewById(android.R.id.list);
        sideBar = (SideBar) findViewById(R.id.sideBar);
        sideBar.setHead(false);
        adapter = new MemberAdapter(members);
        // The list must be sorted before the first draw because the section headers in getView
        // compare each row only with the row above it; the sort runs on the same list the adapter
        // was given.
        Collections.sort(members, new MemberComparator());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        sideBar.setListView(listView);
        setMode(mode);
    }


    /**
     * AddMember shows back and the menu and hides finish. DeleteMember shows only finish, so the
     * user must leave delete mode before going back by the title button.
     */
    protected void setMode(MemberMode mode) {
        this.mode = mode;
        if (mode == MemberMode.AddMember) {
            titleBar.showLeftItem(0);
            titleBar.showRightItem(0);
            titleBar.hideRightItem(1);
        } else if (mode == MemberMode.DeleteMember) {
            titleBar.hideLeftItem(0);
            titleBar.hideRightItem(0);
            titleBar.showRightItem(1);
        }
    }

    /**
     * Runs once per inflated row; getView stores the holder as the row's tag and reuses it when
     * the list recycles the view.
     */
    public void bindViewHolder(MemberViewHolder holder, View convertView) {
        holder.topLine = (ImageView) convertView.findViewById(R.id.team_top_line);
        holder.deleteButton = (ImageView) convertView.findViewById(R.id.member_delete);
        holder.photo = (ImageView) convertView.findViewById(R.id.member_photo);
        holder.nameView = (TextView) convertView.findViewById(R.id.member_name);
        holder.departmentView = (TextView) convertView.findViewById(R.id.member_department);
        holder.sectionView = (TextView) convertView.findViewById(R.id.member_section);
        holder.postView = (TextView) convertView.findViewById(R.id.member_post);
        holder.deleteHeader = convertView.findViewById(R.id.team_member_item_right_delete_header);
        holder.deleteText = (TextView) convertView.findViewById(R.id.team_member_item_right_delete);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 删除模式下不打开联系人详情
        if (mode != MemberMode.DeleteMember) {
            // getView sets the holder's contact on every bind, so it matches the tapped row even
            // for a recycled view; its serverId is what opens the person detail.
            MemberViewHolder holder = (MemberViewHolder) view.getTag();
            if (holder != null && holder.contact != null) {
                Contact contact = holder.contact;
                IntentLauncher.startPersonDetail(this, contact != null ? contact.serverId : 0L);
            }
        }
    }

    private class MemberViewHolder {
        ImageView topLine;
        ImageView deleteButton;
        ImageView photo;
        TextView nameView;
        TextView departmentView;
        TextView postView;
        TextView sectionView;
        View deleteHeader;
        TextView deleteText;
        Contact contact;
    }

    protected class MemberAdapter extends ListBaseAdapter<Contact> {

        /**
         * Position of the row whose swipe should be open in delete mode, or -1 for none; getView
         * opens only this row and resets the rest, so the open state survives view recycling.
         */
        private int selectedPosition = -1;

        public MemberAdapter(List<Contact> data) {
            super(data);
        }

        @Override
        public void notifyDataSetChanged() {
            // Every list change is sorted here before the redraw, so contacts appended at the end
            // by onNewIntent land in order.
            Collections.sort(items, new MemberComparator());
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * An empty acronym, or one starting with a special character, shows "#"; otherwise the
         * first character is shown upper-cased, e.g. "zhangsan" gives "Z".
         */
        public void setAcronymHeader(TextView view, String acronym) {
            view.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(acronym)) {
                view.setText("#");
            } else {
                if (InputHelper.isSpecialChar(acronym.charAt(0))) {
                    view.setText("#");
                } else {
                    view.setText(acronym.substring(0, 1).toUpperCase(Locale.US));
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MemberViewHolder holder;
            final View rowView;
            if (convertView == null) {
                holder = new MemberViewHolder();
                // The root of this layout is cast to SwipeItem below, so the layout's root view
                // must be that class.
                rowView = inflater.inflate(R.layout.item_team_member_list_swipeview, null);
                bindViewHolder(holder, rowView);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (MemberViewHolder) rowView.getTag();
            }
            // The tag carries the bound position, which the click handler copies into
            // selectedPosition.
            holder.deleteButton.setTag(position);
            Contact contact = items.get(position);
            imageWorker.loadImage(imageWorker.getPictureProvider().getPictureInfo(position), contact.name, holder.photo);
            holder.contact = contact;
            SwipeItem swipeLayout = (SwipeItem) rowView;
            if (mode == MemberMode.DeleteMember) {
                if (selectedPosition == position) {
                    swipeLayout.open();
                } else {
                    swipeLayout.reset();
                }
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedPosition = (Integer) v.getTag();
                        SwipeItem swipeLayout = (SwipeItem) rowView;

                        swipeLayout.open();

                        // make last one close anyway
                        if (selectedSwipeItem != null && selectedSwipeItem != swipeLayout) {
                            selectedSwipeItem.close();
                        }
                        selectedSwipeItem = swipeLayout;
                    }
                });
                // Removes the row at the position captured when this row was bound, clears
                // selectedPosition so no row reopens, then re-sorts and redraws.
                holder.deleteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedSwipeItem != null) {
                            selectedSwipeItem.close();
                        }
                        selectedPosition = -1;
                        items.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                // Outside delete mode, any swipe left open on a recycled row is reset closed.
                holder.deleteButton.setVisibility(View.GONE);
                swipeLayout.reset();
            }

            holder.nameView.setText(contact.getName());
            String department = contact.getDepartment();

            String viewDep = department;
            // Only a leading slash is stripped: indexOf finds it at 0, so "/Sales/East" becomes
            // "Sales/East", while "Sales/East" is shown unchanged.
            if (viewDep != null && viewDep.startsWith("/")) {
                viewDep = viewDep.substring(viewDep.indexOf("/") + 1);
            }
            holder.departmentView.setText(viewDep);
            holder.postView.setText(contact.getPost());

            // The first upper-cased character of the acronym is what neighbouring rows compare; an
            // empty acronym gives null.
            String acronym = contact.getNameAcronym().toUpperCase(Locale.US);
            Character currentAcronymChar = null;
            if (!TextUtils.isEmpty(acronym)) {
                currentAcronymChar = acronym.toUpperCase(Locale.US).charAt(0);
            }

            // The first row always gets a header and no top line. Every later row gets either a
            // header with the delete header, or a top divider line instead.
            if (position == 0) {
                holder.topLine.setVisibility(View.GONE);
                setAcronymHeader(holder.sectionView, acronym);
                holder.deleteHeader.setVisibility(View.VISIBLE);

            } else {

                String lastAcronym = items.get(position - 1).getNameAcronym();
                Character lastAcronymChar = null;
                if (!TextUtils.isEmpty(lastAcronym)) {
                    lastAcronymChar = lastAcronym.toUpperCase(Locale.US).charAt(0);
                }

                // 都为null 不显示 分界线
                if (lastAcronymChar == null && currentAcronymChar == null) {
                    holder.topLine.setVisibility(View.VISIBLE);
                    holder.sectionView.setVisibility(View.GONE);
                    holder.deleteHeader.setVisibility(View.GONE);
                }
                // 上一个姓名键盘符号为空 本姓名不为空
                else if (lastAcronymChar == null && currentAcronymChar != null) {
                    if (InputHelper.isSpecialChar(currentAcronymChar)) {
                        holder.topLine.setVisibility(View.VISIBLE);
                        holder.sectionView.setVisibility(View.GONE);
                        holder.deleteHeader.setVisibility(View.GONE);
                    } else {
                        holder.topLine.setVisibility(View.GONE);
                        setAcronymHeader(holder.sectionView, acronym);
                        holder.deleteHeader.setVisibility(View.VISIBLE);
                    }
                }
                // 上一个姓名键盘符号不为空 本姓名名为空
                else if (lastAcronymChar != null && currentAcronymChar == null) {
                    // A normal letter followed by an empty acronym starts a new section, which
                    // setAcronymHeader labels "#".
                    if (InputHelper.isSpecialChar(lastAcronymChar)) {
                        holder.topLine.setVisibility(View.VISIBLE);
                        holder.sectionView.setVisibility(View.GONE);
                        holder.deleteHeader.setVisibility(View.GONE);
                    } else {
                        holder.topLine.setVisibility(View.GONE);
                        setAcronymHeader(holder.sectionView, acronym);
                        holder.deleteHeader.setVisibility(View.VISIBLE);

                    }
                } else {
                    // 当两个姓名都是其他特殊字符
                    if (InputHelper.isSpecialChar(currentAcronymChar) && InputHelper.isSpecialChar(lastAcronymChar)) {
                        holder.topLine.setVisibility(View.VISIBLE);
                        holder.sectionView.setVisibility(View.GONE);
                        holder.deleteHeader.setVisibility(View.GONE);
                    } else if (!InputHelper.isSpecialChar(currentAcronymChar) && InputHelper.isSpecialChar(lastAcronymChar)) {
                        holder.topLine.setVisibility(View.GONE);
                        setAcronymHeader(holder.sectionView, acronym);
                        holder.deleteHeader.setVisibility(View.VISIBLE);
                    }
                    // 分界线
                    else if (!lastAcronymChar.equals(currentAcronymChar)) {
                        holder.topLine.setVisibility(View.GONE);
                        setAcronymHeader(holder.sectionView, acronym);
                        holder.deleteHeader.setVisibility(View.VISIBLE);
                    } else {
                        holder.topLine.setVisibility(View.VISIBLE);
                        holder.sectionView.setVisibility(View.GONE);
                        holder.deleteHeader.setVisibility(View.GONE);
                    }
                }
            }

            return rowView;
        }
    }


    protected View.OnClickListener titleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.view_title_left:
                    // Returns the list through the title's left button; onBackPressed builds the
                    // same result.
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("extra_copyto_member",
                            (ArrayList) members);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case R.id.view_title_right:
                    //第一个菜单选项
                    //标题栏 右侧item 收缩/扩展 标识
                    titleBar.setRightTextResource(0, R.drawable.menu_expand);
                    // The drop-down starts at the button's left edge plus this offset, so its
                    // right edge ends 14 px left of the button's right edge; e.g. a 200 px menu
                    // under a 48 px button gets an offset of -166.
                    int xOffset = -moreMenu.getWidth() + v.getWidth() - 14;
                    moreMenu.showAsDropDown(v, xOffset, 0);
                    break;
                case R.id.view_title_right2:
                    //第二个菜单选项
                    titleBar.hideRightItem(1);
                    titleBar.showLeftItem(0);
                    titleBar.showRightItem(0);

                    if (selectedSwipeItem != null) {
                        selectedSwipeItem.close();
                    }
                    adapter.selectedPosition = -1;

                    mode = MemberMode.AddMember;
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;

            }
        }
    };

    protected class MemberComparator implements Comparator<Contact> {

        @Override
        public int compare(Contact o1, Contact o2) {
            return compareContacts(o1, o2);
        }

        /**
         * Null contacts sort after all others. Non-null ones compare by sortKey with
         * String.compareTo, which orders by character code, so upper-case keys come before
         * lower-case ones, e.g. "Zhao" before "li".
         */
        public int compareContacts(Contact lh, Contact rh) {
            // 首先都为NULL
            if (lh == null && rh == null) {
                return 0;
            }
            if (lh == null && rh != null) {
                return 1;
            }
            if (lh != null && rh == null) {
                return -1;
            }
            // 都不为NULL
            return sortKey(lh).compareTo(sortKey(rh));
        }

        /**
         * Uses spell when it has text, else nameAcronym, else the empty string, which sorts before
         * every other key.
         */
        private String sortKey(Contact c) {
            if (!TextUtils.isEmpty(c.spell)) {
                return c.spell;
            }
            return TextUtils.isEmpty(c.nameAcronym) ? "" : c.nameAcronym;
        }
    }

    public void openMemberChooser() {
        // Clears the shared selection first so contacts picked on an earlier visit do not come
        // back in onNewIntent. The chooser is single choice, leaves out the current user and
        // receives the current members. It is opened without requesting a result; onNewIntent
        // reads the choice from the shared selection instead.
        MoaApplication.getInstance().getContactSelection().clear();
        ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
        builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL)
                .withExtensionTag(0)
                .withSingleChoice(true)
                .withActivity(this)
                .withIncludeSelf(false)
                .withChooseType(ChooseMode.TYPE_DISABLE)
                .withContactList(members);
        ChooserParamHolder holder = builder.build();
        Intent intent = new Intent(this, CommonChooseActivity.class);
        intent.putExtra("choose_param",
                holder);
        startActivity(intent);
        AndroidUtils.applyEnterAnimation(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getIntExtra("has_choose_type", -1) == 1) {
            List<Contact> tmpList = MoaApplication.getInstance().getContactSelection().getSelectedContacts();

            if (tmpList != null) {
                // Calling removeAll before addAll keeps each chosen contact once: any member equal
                // to a chosen one is replaced by the chosen instance, and the sort in
                // notifyDataSetChanged then puts it in place.
                members.removeAll(tmpList);
                members.addAll(tmpList);
                adapter.notifyDataSetChanged();
            }

            // Both shared selections are cleared after reading, even when nothing was chosen, so
            // the next chooser starts empty.
            MoaApplication.getInstance().getContactSelection().clear();
            MoaApplication.getInstance().getChosenGroups().clear();
        } else {
            AppLogger.log(logTag, "add team member failure");
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("extra_copyto_member",
                (ArrayList) members);
        // The result must be set before super.onBackPressed, which finishes the activity and
        // delivers whatever result is set at that point.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

}
