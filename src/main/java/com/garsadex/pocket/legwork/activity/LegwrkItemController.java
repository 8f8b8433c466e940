/*
 * Fills one legwork detail view and keeps some of its display state across rebinds. bindView
 * stores the view and record, then writes the creator, time, content and address, hiding content
 * and address when they are empty. The attitude and reply visibilities and the voice state are
 * held in fields. Setters called before bindView are therefore applied when it runs, and setters
 * called after it update the stored view at once. The listener receives clicks on the whole item
 * view.
 */
package com.garsadex.pocket.legwork.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.legwork.vo.LegWrkVo;
import com.garsadex.pocket.utils.DateUtils;

/**
 * 外勤详情页上外勤本身的显示: 外勤人、签到时间、内容与位置, 以及点赞、回复区域的显隐与语音播放状态.
 */
public class LegwrkItemController {

    /**
     * NONE hides the voice text; LOADING and PLAYING show it with their own strings.
     */
    public enum VoiceState {
        NONE, LOADING, PLAYING
    }

    public interface OnItemActionListener {
        void onItemClick(LegWrkVo detail);

        void onItemLongClick(LegWrkVo detail);

        void onVoiceClick(String voicePath);
    }

    private final Activity activity;
    /** 放外勤视图的容器 */
    private final View itemHost;
    private ImageLoader imageLoader;
    /** 当前用户能否操作(修改、删除)这条外勤 */
    private boolean hasRight;
    private int attitudeVisibility = View.VISIBLE;
    private int replyVisibility = View.VISIBLE;
    private OnItemActionListener listener;
    private VoiceState voiceState = VoiceState.NONE;
    /**
     * The last view passed to bindView; it is null until then, and it is set even when bindView
     * returns early.
     */
    private View itemView;
    private LegWrkVo vo;

    public LegwrkItemController(Activity activity, View itemHost) {
        this.activity = activity;
        this.itemHost = itemHost;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public void bindView(View view, final LegWrkVo legWrk) {
        // Stored before the null check, so later visibility and voice updates still reach this
        // view even when the record is null.
        itemView = view;
        vo = legWrk;
        if (view == null || legWrk == null) {
            return;
        }
        TextView name = (TextView) view.findViewById(R.id.legwrk_name);
        ImageView avatar = (ImageView) view.findViewById(R.id.legwrk_avatar);
        if (legWrk.creator != null) {
            name.setText(legWrk.creator.getName());
            if (imageLoader != null) {
                // Without an image loader, the avatar is left as it was.
                imageLoader.loadImage(PictureInfo.newContactSmall(legWrk.creator.thumbLabel), avatar);
            }
        } else {
            // With no creator only the name is cleared; the avatar keeps whatever image it had.
            name.setText("");
        }
        ((TextView) view.findViewById(R.id.legwrk_time)).setText(DateUtils.formatDateTime(legWrk.createdTime));
        String text = legWrk.content == null ? null : legWrk.content.getText();
        TextView content = (TextView) view.findViewById(R.id.legwrk_content);
        content.setText(text == null ? "" : text);
        // TextUtils.isEmpty treats null and "" alike, so a missing content object, a null text or
        // an empty text all hide the view.
        content.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        TextView addr = (TextView) view.findViewById(R.id.legwrk_addr);
        String mapAddr = legWrk.position == null ? null : legWrk.position.mapaddr;
        addr.setText(mapAddr == null ? "" : mapAddr);
        addr.setVisibility(TextUtils.isEmpty(mapAddr) ? View.GONE : View.VISIBLE);
        // Applies the visibilities chosen earlier through the setters.
        view.findViewById(R.id.linear_attitude_container).setVisibility(attitudeVisibility);
        view.findViewById(R.id.linear_reply_container).setVisibility(replyVisibility);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports the record captured at bind time, even if a later bind has replaced
                    // vo.
                    listener.onItemClick(legWrk);
                }
            }
        });
        // Reapplies the stored voice state to the newly bound view.
        showVoiceState();
    }

    public void setAttitudeVisibility(int visibility) {
        attitudeVisibility = visibility;
        // Without a bound view the value is only kept, and the next bindView applies it.
        if (itemView != null) {
            itemView.findViewById(R.id.linear_attitude_container).setVisibility(visibility);
        }
    }

    public void setReplyVisibility(int visibility) {
        replyVisibility = visibility;
        if (itemView != null) {
            itemView.findViewById(R.id.linear_reply_container).setVisibility(visibility);
        }
    }

    public void setVoiceState(VoiceState state) {
        voiceState = state;
        showVoiceState();
    }

    private void showVoiceState() {
        // Before the first bindView, only the state field changes.
        if (itemView == null) {
            return;
        }
        TextView voice = (TextView) itemView.findViewById(R.id.legwrk_voice);
        switch (voiceState) {
            case LOADING:
                voice.setText(R.string.legwrk_voice_loading);
                break;
            case PLAYING:
                voice.setText(R.string.legwrk_voice_playing);
                break;
            default:
                voice.setText("");
                break;
        }
        // Only NONE hides the text; the default branch also covers NONE by clearing the text.
        voice.setVisibility(voiceState == VoiceState.NONE ? View.GONE : View.VISIBLE);
    }
}
