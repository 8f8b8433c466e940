/*
 * Shows the icon of a purchase type through a shared ImageLoader, or shows nothing when there is
 * no type, icon or loader.
 */
package com.garsadex.pocket.expenses.wedgit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.expenses.vo.PurchaseTypeVo;

/**
 * 消费类型的图标：按类型的图标文件标识加载，没有图标时清空
 */
public class IconImageView extends ImageView {

    public IconImageView(Context context) {
        super(context);
    }

    public IconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(PurchaseTypeVo type, ImageLoader loader) {
        // Any load started earlier for this view is cancelled before the image is cleared, so the
        // view is left empty.
        if (type == null || TextUtils.isEmpty(type.icon) || loader == null) {
            ImageLoader.cancelWork(this);
            setImageDrawable(null);
            return;
        }
        loader.loadImage(PictureInfo.newImageSmall(type.icon, true), this);
    }
}
