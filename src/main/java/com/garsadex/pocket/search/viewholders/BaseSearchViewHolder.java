/*
 * Supplies the common shape for search result rows. The constructor calls initViews before any
 * bind. The bind chain runs from bindWithWorkers through bindWithWorker down to bind, so a
 * subclass overrides the level that needs image loaders and calls super to keep the click wiring.
 * The highlight hooks do nothing here and the width is zero until a subclass overrides them.
 */
package com.garsadex.pocket.search.viewholders;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.log.AppLogger;

public abstract class BaseSearchViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseSearchViewHolder(View itemView) {
        super(itemView);
        // initViews runs inside the super constructor, before subclass field initializers. A field
        // assigned in initViews must not also have an initializer, or the initializer would
        // overwrite it.
        initViews(itemView);
    }

    protected abstract void initViews(View view);

    public void bind(final T t, final String keyword) {
        // The listener captures this bind's item and keyword, and it replaces any listener left
        // from an earlier bind when the holder is recycled.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exception thrown by a subclass click handler is logged and not rethrown.
                try {
                    onItemClick(t, keyword);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.log("BaseSearchViewHolder", "itemClick 点击崩溃:" + Log.getStackTraceString(e));
                }
            }
        });
    }

    public void bindWithWorker(T t, String keyword, ImageLoader worker) {
        bind(t, keyword);
    }

    public void bindWithWorkers(T t, String keyword, ImageLoader worker, ImageLoader workers) {
        bindWithWorker(t, keyword, worker);
    }

    public void onItemClick(T t, String keyword) {
    }

    public int getHighlightWidth(TextView view) {
        return 0;
    }

    public void highlight(TextView view, int width, String text, String keyword) {
    }

    public void highlightWithLines(TextView view, int width, String text, String keyword, int maxLine) {
    }

    public void highlightWithSuffix(TextView view, int width, String text, String keyword, int visibleLine, String suffix) {
    }
}
