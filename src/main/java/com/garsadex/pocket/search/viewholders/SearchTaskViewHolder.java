/*
 * Shows one task in search results: content highlighted on up to two lines, with both sub lines
 * and the tag icon hidden. bindWithWorker picks the head image: a finished task gets a fixed
 * drawable. Any other status first tries AvatarLoader's special avatar and falls back to loading
 * the head contact's small picture. A tap opens the task details, passing SearchMainActivity for
 * both class arguments.
 */
package com.garsadex.pocket.search.viewholders;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.AvatarLoader;
import com.garsadex.pocket.search.activity.SearchMainActivity;
import com.garsadex.pocket.search.vo.SearchTaskLineVo;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.DensityUtils;
import com.garsadex.pocket.notify.richtext.RichTextParser;

public class SearchTaskViewHolder extends BaseSearchViewHolder<SearchTaskLineVo> {

    public ImageView headView;
    public TextView missionContentView;
    public TextView subText1View;
    public TextView subText2View;
    public ImageView tagView;

    public SearchTaskViewHolder(View convertView) {
        super(convertView);
    }

    @Override
    protected void initViews(View convertView) {
        headView = (ImageView) convertView.findViewById(R.id.img_head);
        missionContentView = (TextView) convertView.findViewById(R.id.txt_mission_content);
        subText1View = (TextView) convertView.findViewById(R.id.txt_sub_1);
        subText2View = (TextView) convertView.findViewById(R.id.txt_sub_2);
        tagView = (ImageView) convertView.findViewById(R.id.img_tag);
    }

    @Override
    public void bind(SearchTaskLineVo postDataObj, String keyword) {
        super.bind(postDataObj, keyword);
        // A null content becomes an empty string on the data object before parsing.
        if (postDataObj.content == null) {
            postDataObj.content = "";
        }

        this.missionContentView.setMaxLines(2);
        this.missionContentView.setEllipsize(TextUtils.TruncateAt.END);

        // Rich-text markup is stripped, so the keyword is matched against plain text.
        String text = RichTextParser.toPlainText(postDataObj.content);
        int width = getHighlightWidth(missionContentView);

        highlightWithLines(this.missionContentView, width, text, keyword, 2);

        // Both sub lines and the tag are hidden on every bind, so a reused row shows none of them.
        this.subText1View.setVisibility(View.GONE);
        this.subText2View.setVisibility(View.GONE);
        this.tagView.setVisibility(View.GONE);
    }

    @Override
    public int getHighlightWidth(TextView textView) {
        Resources resources = textView.getResources();
        // This row uses a wider inset than the sales and schedule rows: screen width minus 89 dp.
        // For example, on a 1080 px screen where dpToPx converts 89 dp to 267 px, the width is
        // 813.
        return (int) (resources.getDisplayMetrics().widthPixels - DensityUtils.dpToPx(resources, 89));
    }

    @Override
    public void highlightWithLines(TextView textView, int highlightWidth,
                                   String text, String filter, int maxLine) {
        // Passes 6 as the last argument where the schedule and sales rows pass 10.
        ClipboardUtils.setHighlightText(textView, highlightWidth, text, filter, maxLine, 6);
    }

    @Override
    public void bindWithWorker(SearchTaskLineVo postDataObj, String keyword, ImageLoader imgWorker) {
        super.bindWithWorker(postDataObj, keyword, imgWorker);
        // For finished tasks no picture is loaded and headContact is not read.
        if (postDataObj.status != Task.TaskStatue.TS_FINISHED) {
            // The fallback load reads headContact's fields, so headContact must be non-null
            // whenever applySpecialAvatar returns false.
            if (!AvatarLoader.applySpecialAvatar(this.headView, null, imgWorker, postDataObj.headContact, postDataObj.headAvatarParam)) {
                imgWorker.loadImage(PictureInfo.newContactSmall(postDataObj.headContact.thumbLabel), postDataObj.headContact.getName(), headView);
            }
        } else {
            headView.setImageResource(R.drawable.ico_mission_complete_head);
        }
    }

    @Override
    public void onItemClick(SearchTaskLineVo posterDataObj, String keyword) {
        // Taps from a non-Activity context are ignored.
        if (itemView.getContext() instanceof Activity) {
            IntentLauncher.MissionNavigator.openMissionDetailsDefault(
                    (Activity) itemView.getContext(),
                    posterDataObj.id, SearchMainActivity.class, SearchMainActivity.class
            );
        }
    }
}
