/*
 * One editable stage row: a delete icon, a percent label and a name field, inflated from
 * item_set_stage into the row itself. Clicks on the icon and the label are passed on to one IClick
 * listener. The owner tells the two views apart by view id, and tells rows apart by the index that
 * setIndex stores as each view's tag.
 */
package com.garsadex.pocket.acl.activity;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

public class SetSalesItem extends LinearLayout implements OnClickListener {
    private IClick clickListener;
    
    private LinearLayout itemLayout;
    private ImageView deleteIV;
    private TextView itemTV;
    private EditText editTxt;
    /**
     * The row's position in its owner's list. setIndex keeps the tags on the delete icon and the
     * percent label equal to it.
     */
    private int index;
    
    public SetSalesItem(Context context) {
        super(context);
        inflateView();
        bindViews();
    }
    
    private void inflateView() {
        try {
            // With attachToRoot true, inflate returns this row itself, so itemLayout refers to
            // this same LinearLayout.
            itemLayout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.item_set_stage, this, true);
        } catch(Exception e) {}
    }
    
    private void bindViews() {
        deleteIV = (ImageView) itemLayout.findViewById(R.id.img_delete_item);
        itemTV = (TextView) itemLayout.findViewById(R.id.txt_item_name);
        // index is still 0 at this point, so the owner must call setIndex before the tags are
        // accurate.
        itemTV.setTag(index);
        editTxt = (EditText) itemLayout.findViewById(R.id.editTxt_input_phone);
        
        deleteIV.setOnClickListener(SetSalesItem.this);
        itemTV.setOnClickListener(SetSalesItem.this);
    }
    
    public void setIndex(int index) {
        this.index = index;
        
        deleteIV.setTag(index);
        itemTV.setTag(index);
    }
    
    /**
     * Caps the name at size characters through a length filter, which replaces any filters set
     * before, and applies the hint.
     */
    public void setEditLimit(int size, String hint) {
        editTxt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(size) });
        editTxt.setHint(hint);
        editTxt.setInputType(InputType.TYPE_CLASS_TEXT);
    }
    
    public void setItemText(String text) {
        itemTV.setText(text);
    }
    
    public void setEditText(String text) {
        editTxt.setText(text);
        // Puts the cursor after the last character so typing continues at the end of the loaded
        // name.
        editTxt.setSelection(text.length());
    }
    
    public String getItemText() {
        return itemTV.getText().toString();
    }
    
    public String getEditText() {
        return editTxt.getText().toString();
    }

    public EditText getEditView(){
        return   editTxt;
    }
    
    /**
     * Passes the clicked child view on rather than the row, so the listener can read its id and
     * tag.
     */
    @Override
    public void onClick(View v) {
        if(clickListener != null) {
            clickListener.onClick(v);
        }
    }
    
    public void setIClick(IClick clickListener) {
        this.clickListener = clickListener;
    }
    
    public interface IClick {
        public void onClick(View v);
    }

}
