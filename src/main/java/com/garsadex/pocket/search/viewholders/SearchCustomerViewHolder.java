/*
 * Renders a customer search hit. The name has every keyword match coloured, contact names are
 * joined on one line and highlighted the same way, and a marker shows whether the customer has a
 * location. A click opens the customer's info screen when the row's context is an Activity. The
 * two highlight loops differ only in colour and in how they handle failure.
 */
package com.garsadex.pocket.search.viewholders;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.search.vo.SearchCustomerLineVo;
import com.garsadex.pocket.utils.CollectionUtils;

public class SearchCustomerViewHolder extends BaseSearchViewHolder<SearchCustomerLineVo> {

    public ImageView locationIcon;
    public TextView nameText, contactText;

    public SearchCustomerViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void initViews(View view) {
        // The section header is not used in search rows.
        View sectionView = view.findViewById(R.id.sections);
        sectionView.setVisibility(View.GONE);

        nameText = (TextView) view.findViewById(R.id.txt_main_text);
        contactText = (TextView) view.findViewById(R.id.txt_sub_text);
        locationIcon = (ImageView) view.findViewById(R.id.img_location_tag);
    }

    public void bind(SearchCustomerLineVo t, String keyword) {
        super.bind(t, keyword);
        if (t != null && t.customer != null) {
        	CustomerLineVo customerLineVo = t.customer;
        	
            try {
                // A null name is replaced with an empty string on the shared item itself, so later
                // readers also see the empty string.
                if (t.customer.name == null){
                	t.customer.name = "";
                }
            	SpannableString spannable = new SpannableString(t.customer.name);

                // Matching uses the lowercased name. Each pass colours one occurrence and resumes
                // searching just past it, so overlapping matches are skipped. For example,
                // "nanana" with "nana" colours only positions 0 to 4.
                if (t.customer.name.toLowerCase().contains(keyword)) {
                    int index = (t.customer.name.toLowerCase()).indexOf(keyword);
                    do {
                        spannable.setSpan(
                                new ForegroundColorSpan(Color.parseColor("#ff6000")),
                                index,
                                index + keyword.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        index = t.customer.name.toLowerCase().indexOf((keyword.toLowerCase()), index + keyword.length());
                    } while (index != -1);
                }
                nameText.setText(spannable);
            } catch (Exception e) {
                nameText.setText(t.customer.name);
                e.printStackTrace();
            }

            // The contact line is shown only when the contacts list is non-empty.
            contactText.setVisibility(CollectionUtils.isNotEmpty(customerLineVo.contacts)?View.VISIBLE:View.GONE);
            contactText.setSingleLine();
            
            String phones = "";
            String content = "";
            String phone = "";
            if (customerLineVo.contacts != null) {
            // Each contact name, with null shown as "", gets the separator appended. Names A and B
            // build "A、B、".
            for (CustomerLineVo.CustomerLineContactVo contact : customerLineVo.contacts){
            	phone = contact.name == null ? "" : contact.name;
            	phones = phones+phone+"、" ;
            	content = phones;
            }
            }

            // Drops the trailing separator, turning "A、B、" into "A、B". content keeps the same
            // string as the fallback.
            if (phones.length() > 0){
            	phones = phones.substring( 0, phones.length()-1 );
            	content = phones;
            }
            
            contactText.setText( itemView.getContext().getString(R.string.contact_person) + ": ");
            // highlightMatches returns null on failure, and then the unstyled joined text is
            // appended after the label.
            SpannableString spannable = highlightMatches(phones, keyword);
            contactText.append(spannable != null ? spannable : content);

            // 地理位置
            locationIcon.setVisibility(customerLineVo.isLocated == true ? View.VISIBLE:View.INVISIBLE);
        } else {
            // A null item or customer leaves the views as an earlier bind set them. Only the click
            // listener from super.bind is updated.
            AppLogger.log("CustomerViewHolder", "SearchLineVo or customerLineVo is null");
        }
    }

    @Override
    public void onItemClick(SearchCustomerLineVo t, String keyword) {
        if (itemView.getContext() instanceof Activity) {
            IntentLauncher.CustomerNavigator.openCustomerInfo((Activity) itemView.getContext(), t.serverId, false);
        }
    }
    
    /**
     * Colours each non-overlapping keyword match in the lowercased text and returns the spannable.
     * It returns null if any Exception or Error is thrown while building it.
     */
    public SpannableString highlightMatches(String text, String keyword) {
        SpannableString spannable = null;
        try {
            spannable = new SpannableString(text);
            if (text.toLowerCase().contains(keyword)) {
                int index = (text.toLowerCase()).indexOf(keyword);
                do {
                    spannable.setSpan(
                            new ForegroundColorSpan(Color.parseColor("#ff7f00")),//高亮component
                            index,
                            index + keyword.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = text.toLowerCase().indexOf((keyword.toLowerCase()), index + keyword.length());
                } while (index != -1);
            }
        } catch(Exception | Error e) {
            spannable = null;
        }
        return spannable;
    }
}
