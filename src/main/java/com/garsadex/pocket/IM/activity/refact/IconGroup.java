/*
 * Holds up to four icon views so a caller can set their visibility or click listener in one call;
 * any icon left null is skipped.
 */
package com.garsadex.pocket.IM.activity.refact;

import android.view.View;
import android.widget.ImageView;

public class IconGroup {
    public ImageView firstIcon;
    public ImageView secondIcon;
    public ImageView thirdIcon;
    public ImageView fourthIcon;

    public void setIconsVisibility(int visibility) {
        if (firstIcon != null) firstIcon.setVisibility(visibility);
        if (secondIcon != null) secondIcon.setVisibility(visibility);
        if (thirdIcon != null) thirdIcon.setVisibility(visibility);
        if (fourthIcon != null) fourthIcon.setVisibility(visibility);
    }

    /**
     * Passing null removes the click listener from each icon that is set.
     */
    public void setIconsOnClickListener(View.OnClickListener listener) {
        if (firstIcon != null) firstIcon.setOnClickListener(listener);
        if (secondIcon != null) secondIcon.setOnClickListener(listener);
        if (thirdIcon != null) thirdIcon.setOnClickListener(listener);
        if (fourthIcon != null) fourthIcon.setOnClickListener(listener);
    }
}
