/*
 * Lists customers that resemble a search, using three text lines per row: the name, the contacts,
 * and the followers. The part of the name, or the phone number, that matched the keyword is
 * colored with a highlight color read from resources. Contact names are masked for a viewer who is
 * neither principal nor related to the customer. In choose mode, rows the viewer is principal or
 * related to show a button; tapping it passes that row's item to the OnChooseListener. Because
 * getView reads the choose-mode flag and the listener while binding, both should be set before
 * rows are drawn.
 */
package com.garsadex.pocket.customer.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.customer.net.SimilarCustomerResponse;
import com.garsadex.pocket.customer.net.SimilarCustomerResponse.SimilarCustomerLineEntity;
import com.garsadex.pocket.customer.vo.CustomerLineVo;

import java.util.List;

/**
 * 相似客户adapter
 */
public class SimilarCustomerAdapter extends BaseAdapter {
    private List<SimilarCustomerLineEntity> entities;
    private LayoutInflater inflater;
    private int highlightColor;
    private Context context;

    private OnChooseListener listener;
    private boolean chooseMode;

    private class SimilarViewHolder {
        public TextView lineOne;
        public TextView lineTwo;
        public TextView lineThree;
        public View topDivider;
        public View bottomDivider;
        public View middleDivider;
        public TextView chooseButton;
    }

    public SimilarCustomerAdapter(Context context, List<SimilarCustomerLineEntity> entities) {
        this.entities = entities;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.highlightColor = context.getResources().getColor(R.color.public_dotting_color);
    }

    /**
     * 设置是否选择模式
     *
     * @param chooseMode
     */
    public void setChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
    }

    /**
     * 选择监听器
     *
     * @param listener
     */
    public void setOnChooseListener(OnChooseListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimilarViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_similar_3_lines, parent, false);
            holder = new SimilarViewHolder();

            // 保存视图
            holder.lineOne = (TextView) convertView.findViewById(R.id.tv_line_one);
            holder.lineTwo = (TextView) convertView.findViewById(R.id.tv_line_two);
            holder.lineThree = (TextView) convertView.findViewById(R.id.tv_line_three);
            holder.topDivider = convertView.findViewById(R.id.v_top_divider);
            holder.bottomDivider = convertView.findViewById(R.id.v_bottom_divider);
            holder.middleDivider = convertView.findViewById(R.id.v_middle_divider);
            holder.chooseButton = (TextView) convertView.findViewById(R.id.tv_choose_it);

            // 监听
            if (chooseMode && listener != null) {
                holder.chooseButton.setOnClickListener(chooseClickListener);
            }

            convertView.setTag(holder);
        } else {
            holder = (SimilarViewHolder) convertView.getTag();
        }

        SimilarCustomerLineEntity entity = (SimilarCustomerLineEntity) getItem(position);

        if (entity == null) {
            return null;
        }

        CustomerLineVo customerLine = entity.customerLine;

        String lineOneWhole = "";

        if (chooseMode && listener != null) {
            // The tag is set on every bind, so a recycled button reports the item it shows now,
            // not the one it was created for.
            holder.chooseButton.setTag(entity);// 加tag，点击时传递item
            holder.chooseButton.setOnClickListener(chooseClickListener);
        }

        // Outside choose mode the divider and button keep the visibility the layout gives them.
        if (chooseMode) {
            if (customerLine.isRelated || customerLine.isPrincipal) {
                holder.middleDivider.setVisibility(View.VISIBLE);
                holder.chooseButton.setVisibility(View.VISIBLE);
            } else {
                holder.middleDivider.setVisibility(View.GONE);
                holder.chooseButton.setVisibility(View.GONE);
            }
        }

        if (entity.customerLine != null && entity.customerLine.name != null) {
            lineOneWhole = entity.customerLine.name;
        }

        // The match ignores case. Name "Acme Gas" with keyword "gas" gives index 5, and the
        // highlight length is min(3, 8 − 5) = 3, which colors "Gas". If the keyword is not found,
        // the start falls back to 0.
        String matchText = lineOneWhole.toUpperCase();
        int matchedStartIndex = 0;
        if (entity.keyword != null) {
            matchedStartIndex = matchText.indexOf(entity.keyword.toUpperCase());
        }

        if (matchedStartIndex < 0) {
            matchedStartIndex = 0;
        }

        // 客户名称总是要显示,并且没有脱敏; 名称匹配时高亮显示匹配部分
        if (entity.matchType == SimilarCustomerResponse.MatchType.NAME) {
            holder.lineOne.setText(appendHightLight(null, lineOneWhole, matchedStartIndex,
                    Math.min(entity.keyword != null ? entity.keyword.length() : 0, lineOneWhole.length() - matchedStartIndex),
                    entity.matchType == SimilarCustomerResponse.MatchType.NAME));
        } else {
            holder.lineOne.setText(lineOneWhole);
        }

        // 第二行: 联系人和电话
        List<CustomerLineVo.CustomerLineContactVo> contacts = entity.customerLine.contacts;
        holder.lineTwo.setText("");
        boolean hasContact = false;
        // A viewer who is neither principal nor related sees masked contact names.
        boolean isUnOpenMobile = !customerLine.isPrincipal && !customerLine.isRelated;// 非负责人、关联人看到的联系人姓名需要脱敏
        SpannableStringBuilder contactPanel = null;
        if (contacts != null) {
            contactPanel = new SpannableStringBuilder(context.getString(R.string.contact) + ": ");
            for (CustomerLineVo.CustomerLineContactVo contactVo : contacts) {
                String name = contactVo.name;
                if (!TextUtils.isEmpty(name)) {
                    if (isUnOpenMobile) {
                        // The first character is kept and every later one becomes "*", so "Alice"
                        // shows as "A****".
                        name = name.substring(0, 1) + name.substring(1).replaceAll(".", "*");
                    }
                    boolean foundMobile = false;
                    boolean foundPhone = false;
                    // The separator goes only between contacts that have names; contacts with an
                    // empty name are skipped entirely.
                    if (hasContact) {
                        contactPanel.append(context.getString(R.string.comma));
                    }
                    hasContact = true;
                    contactPanel.append(name);
                    if (contactVo.mobiles != null && contactVo.mobiles.size() > 0) {
                        for (String mobile : contactVo.mobiles) {
                            if (mobile != null) {
                                mobile = mobile.trim();
                                // Only numbers equal to the keyword after trimming are shown, in
                                // parentheses after the name. Contact "Bob" with mobile " 138 "
                                // and keyword "138" gives "Bob(138 )", with "138" highlighted.
                                if (entity.matchType == SimilarCustomerResponse.MatchType.MOBILE && mobile.equals(entity.keyword)) {
                                    if (!foundMobile) {
                                        contactPanel.append("(");
                                    }
                                    contactPanel = appendHightLight(contactPanel, mobile + " ", 0, mobile.length(), true);
                                    foundMobile = true;
                                }
                            }
                        }
                    }
                    if (contactVo.phones != null && contactVo.phones.size() > 0) {
                        for (String phone : contactVo.phones) {
                            if (phone != null) {
                                phone = phone.trim();
                                if (entity.matchType == SimilarCustomerResponse.MatchType.PHONE && phone.equals(entity.keyword)) {
                                    // A matched phone opens the parenthesis only if no mobile
                                    // matched; otherwise a comma separates it from the earlier
                                    // number.
                                    if (!foundMobile && !foundPhone) {
                                        contactPanel.append("(");
                                    } else {
                                        contactPanel.append(context.getString(R.string.comma));
                                    }
                                    contactPanel = appendHightLight(contactPanel, phone + " ", 0, phone.length(), true);
                                    foundPhone = true;
                                }
                            }
                        }
                    }
                    if (foundPhone || foundMobile) {
                        contactPanel.append(")");
                    }
                }
            }
        }
        // The contact line is hidden when no contact has a name, which includes a null contact
        // list.
        if (!hasContact) {
            holder.lineTwo.setVisibility(View.GONE);
        } else {
            holder.lineTwo.setText(contactPanel);
            holder.lineTwo.setVisibility(View.VISIBLE);
        }

        // Follower names are joined by joinNames, so an empty or null list leaves just the label.
        holder.lineThree.setText(context.getString(R.string.follow_man) + ": " + joinNames(entity.customerLine.followNames));

        return convertView;
    }

    /**
     * Appends content to panel, or to a new builder when panel is null. When highlight is true it
     * colors characters from index from up to from + size, which must lie within content or
     * setSpan throws. It returns the same builder, so callers keep appending to it.
     */
    private SpannableStringBuilder appendHightLight(SpannableStringBuilder panel, String content, int from, int size, boolean highlight) {
        SpannableStringBuilder result = panel;
        if (result == null) {
            result = new SpannableStringBuilder();
        }
        if (content != null) {
            SpannableStringBuilder tempBuilder = new SpannableStringBuilder(content);
            if (highlight) {
                tempBuilder.setSpan(new ForegroundColorSpan(highlightColor), from, from + size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            result.append(tempBuilder);
        }
        return result;
    }

    /**
     * Joins names with ", ", so ["A","B"] gives "A, B"; null or empty input gives "".
     */
    private String joinNames(List<String> names) {
        if (names == null || names.size() <= 0) {
            return "";
        }
        if (names.size() == 1) {
            return names.get(0);
        } else {
            StringBuilder sb = new StringBuilder();
            int current = 0;
            for (String name : names) {
                if (current > 0) {
                    sb.append(", ");
                }
                sb.append(name);
                current++;
            }
            return sb.toString();
        }
    }

    /**
     * 点击选择监听器
     *
     */
    public interface OnChooseListener {
        /**
         * Receives the item whose choose button was tapped.
         */
        public void onChoose(SimilarCustomerLineEntity entity);
    }

    private View.OnClickListener chooseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The item comes from the tag set in getView. Any other tag is ignored, and nothing
            // happens when no listener is set.
            Object entityTag = v.getTag();
            if (entityTag instanceof SimilarCustomerLineEntity) {
                SimilarCustomerLineEntity entity = (SimilarCustomerLineEntity) entityTag;
                if (listener != null) {
                    listener.onChoose(entity);
                }
            }
        }
    };
}
