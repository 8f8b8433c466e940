/*
 * Renders a chat search hit, either one matching message or a conversation grouping several
 * matches. A row with recordCount above 1 shows a count in place of content and hides the time. A
 * click on it opens a nested result list of copied children, while a single hit opens the chat at
 * the matched range. bindWithWorker sets the contact avatar and name, and for group rows
 * bindWithWorkers then replaces both with the group's.
 */
package com.garsadex.pocket.search.viewholders;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.AvatarLoader;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.search.SearchResultsLauncher;
import com.garsadex.pocket.search.vo.SearchImLineVo;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.DensityUtils;

import java.util.ArrayList;

public class SearchImViewHolder extends BaseSearchViewHolder<SearchImLineVo> {

    public ImageView avatar;
    public TextView nameText, contentText, lastTimeText, numText;

    public SearchImViewHolder(View iv) {
        super(iv);
    }

    @Override
    protected void initViews(View view) {
        // The section icon and draft tag belong to the shared chat-row layout and are hidden in
        // search.
        View sectionView = view.findViewById(R.id.txt_icon);
        sectionView.setVisibility(View.GONE);

        View draftView = view.findViewById(R.id.txt_draft_tag);
        draftView.setVisibility(View.GONE);

        this.avatar = (ImageView) view.findViewById(R.id.img_head);
        this.lastTimeText = (TextView) view.findViewById(R.id.txt_chat_last_time);
        this.nameText = (TextView) view.findViewById(R.id.txt_chat_name);
        this.numText = (TextView) view.findViewById(R.id.txt_chat_num);

        this.contentText = (TextView) view.findViewById(R.id.txt_chat_last_content);
    }

    public void bind(SearchImLineVo t, String keyword) {
        super.bind(t, keyword);
        if (t != null) {
            // 字符串高亮显示
            if (t.recordCount > 1) {
                // For example, a recordCount of 3 fills the record-count string with "3".
                contentText.setText(contentText.getResources().getString(R.string.number_of_record, "" + t.recordCount));
            } else {
                // Plain text is set first. highlight then receives the same plain text: one visible
                // line, limit 6.
                String content = RichTextParser.toPlainText(t.lastContent);
                contentText.setText(content);
                int width = getHighlightWidth(contentText);
                highlight(contentText, width, content, keyword);
            }

            // Hidden first so a recycled row does not keep an old count. The branch below then
            // sets it either way.
            this.numText.setVisibility(View.GONE);
            // 只有群聊才显示个数 (3)
            if (t.group != null && t.group.type == GroupType.IM_GROUP) {
                this.numText.setVisibility(View.VISIBLE);
                this.numText.setText("(" + t.group.memberCount + ")");
            } else {
                this.numText.setVisibility(View.GONE);
            }
            //当大于一条时，时间隐藏
            if (t.recordCount > 1) {
                lastTimeText.setVisibility(View.GONE);
            } else {
                lastTimeText.setVisibility(View.VISIBLE);
                lastTimeText.setText(DateUtils.formatTime(t.lastTime, true));
            }
        }
    }

    public void bindWithWorker(SearchImLineVo t, String keyword, ImageLoader worker) {
        super.bindWithWorker(t, keyword, worker);

        // If no special avatar applies, the contact's picture is loaded and the contact name is
        // set. Otherwise the default avatar is shown, and the name is left to applySpecialAvatar,
        // which receives nameText.
        if (!AvatarLoader.applySpecialAvatar(avatar, nameText, worker, t.contact, t.avatarState)) {
            PictureInfo pi = PictureInfo.newContactSmall(t.contact.thumbLabel);
            worker.loadImage(pi, t.contact.getName(), avatar);
            nameText.setText(t.contact.getName());
        } else {
            // 显示成默认头像
            worker.showDefaultAvatar(avatar);
        }
    }

    public void bindWithWorkers(SearchImLineVo t, String keyword, ImageLoader worker, ImageLoader workers) {
        // The super call runs this class's bindWithWorker first. The group branch below then
        // overwrites the contact avatar and name that it set.
        super.bindWithWorkers(t, keyword, worker, workers);

        if (t.group != null) {
            // Job-related groups get a fixed workflow icon. Other groups load their small
            // thumbnail through the second loader.
            if (t.group.type != null && t.group.type == GroupType.JOB_RELATED) {
                avatar.setImageResource(R.drawable.v2__apps_ic__workflow);
            } else {
                PictureInfo pi = PictureInfo.newGroupSmall(t.group.thumbLabel);
                workers.loadImage(pi, avatar);
            }
            nameText.setText(t.group.getName());
        }
    }

    @Override
    public void onItemClick(SearchImLineVo t, String keyword) {
        // A recordCount of 0 or 1 counts as a single hit.
        if (t.recordCount <= 1) {
            if (t.group != null) {
                if (t.group.type != GroupType.JOB_RELATED) {
                    ChatLauncher chatLauncher = new ChatLauncher();
                    chatLauncher.startGroupChatWithRange(itemView.getContext(), t.group, t.rangeStart, t.rangeEnd);
                } else {
                    ChatLauncher chatLauncher = new ChatLauncher();
                    // Job-related groups open with extra options; other groups as a plain group
                    // chat. Both get both range ends.
                    chatLauncher.startGroupChatWithOptionsAndRange(itemView.getContext(), t.group, null, true, true, null, null, t.rangeStart, t.rangeEnd);
                }
            } else if (t.contact != null) {
                ChatLauncher chatLauncher = new ChatLauncher();
                // Direct contact chats pass an empty int array as the last argument.
                chatLauncher.startContactChatWithRange(itemView.getContext(), t.contact, t.rangeStart, t.rangeEnd, new int[0]);
            }
        } else {
            // The nested list receives copies of the children, each with its own child list
            // cleared, so it shows one level.
            ArrayList<SearchImLineVo> copyChildList = new ArrayList<SearchImLineVo>();
            // A null child list is replaced on the item itself, so an empty result list is opened.
            if (t.children == null) {
                t.children = new ArrayList<SearchImLineVo>();
            }

            SearchImLineVo newChild = null;
            for (SearchImLineVo imLineVo : t.children) {
                try {
                    newChild = (SearchImLineVo) imLineVo.copy();
                    if (newChild.children != null) {
                        newChild.children.clear();
                    }
                    copyChildList.add(newChild);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }

            SearchResultsLauncher.openSearchResults(itemView.getContext(), copyChildList, keyword);
        }
    }

    @Override
    public int getHighlightWidth(TextView view) {
        // The text width is the screen width minus 94 dp. For example, 1080 px at density 3 gives
        // 1080 - 282 = 798.
        Resources res = view.getResources();
        return (int) (res.getDisplayMetrics().widthPixels - DensityUtils.dpToPx(res, 94));
    }

    @Override
    public void highlight(TextView view, int width, String text, String keyword) {
        // This class does not extend SearchTextViewHolder, so it replaces the base no-op with the
        // same one-line call.
        ClipboardUtils.setHighlightText(view, width, text, keyword, 1, 6);
    }
}
