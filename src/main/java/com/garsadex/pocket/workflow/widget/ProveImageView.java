/*
 * An ImageView that carries the hash key of the proof image it shows; the key is fixed at
 * construction and read back through the getter.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * 证明图片一栏里的一张图片，记着图片文件的哈希（附件 key）。
 */
public class ProveImageView extends ImageView {

    private final String proveImageHashCode;

    public ProveImageView(Context context, String proveImageHashCode) {
        super(context);
        this.proveImageHashCode = proveImageHashCode;
    }

    public String getProveImageHashCode() {
        return proveImageHashCode;
    }
}
