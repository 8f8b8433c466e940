/*
 * Grid adapter for purchase types. setData replaces its own copy of the types. Each bind builds a
 * padded single-line TextView, colors it by comparing against the type chosen when the adapter was
 * created, and forwards clicks to the listener when one is set.
 */
package com.garsadex.pocket.expenses.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.expenses.vo.PurchaseTypeVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 消费类型的网格：当前选中的类型以橙色显示，点击一项回调 OnTypeSelectListener
 */
public class PurchaseTypeAdapter extends RecyclerView.Adapter<PurchaseTypeAdapter.TypeHolder> {

    public interface OnTypeSelectListener {
        void onTypeSelected(View view, int pos, PurchaseTypeVo vo);
    }

    static class TypeHolder extends RecyclerView.ViewHolder {
        final TextView name;

        TypeHolder(TextView v) {
            super(v);
            name = v;
        }
    }

    private final Context context;
    /**
     * Fixed at construction. Choosing another type does not move the highlight unless a new
     * adapter is made.
     */
    private final PurchaseTypeVo selected;
    private final List<PurchaseTypeVo> types = new ArrayList<PurchaseTypeVo>();
    private OnTypeSelectListener listener;

    public PurchaseTypeAdapter(Context context, PurchaseTypeVo selected) {
        this.context = context;
        this.selected = selected;
    }

    public void setOnTypeSelectListener(OnTypeSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The list is copied into the adapter's own storage, and null clears it, so later changes by
     * the caller have no effect until setData is called again.
     */
    public void setData(List<PurchaseTypeVo> list) {
        types.clear();
        if (list != null) {
            types.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public TypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView tv = new TextView(context);
        // 12dp converted to pixels, for example 36px at density 3.0.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new TypeHolder(tv);
    }

    @Override
    public void onBindViewHolder(final TypeHolder holder, int position) {
        final PurchaseTypeVo vo = types.get(position);
        holder.name.setText(vo.name);
        // The match is checked with PurchaseTypeVo.equals against the initial selection. A null
        // selection leaves every item black.
        holder.name.setTextColor(context.getResources().getColor(
                vo.equals(selected) ? R.color.expenses_ff7f00 : R.color.black));
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time, so it stays correct after items move.
                    // During a pending layout change it can be RecyclerView.NO_POSITION.
                    listener.onTypeSelected(v, holder.getAdapterPosition(), vo);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return types.size();
    }
}
