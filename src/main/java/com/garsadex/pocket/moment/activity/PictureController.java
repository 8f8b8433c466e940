/*
 * Lays out a moment's pictures in a container that holds nine grid image views and one
 * single-picture view, and opens the image viewer when one is tapped. The constructor collects the
 * views once. bindPictures then hides them all, picks a layout by picture count, loads thumbnails
 * (or, for one original picture, a large image through a second loader) and attaches a click
 * listener to each shown view. All listeners from one bind share one URL list, so the viewer
 * receives every picture plus the tapped index.
 */
package com.garsadex.pocket.moment.activity;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class PictureController {
    private RelativeLayout container;
    private ImageView[] imageViews;
    private ImageLoader imageLoader;

    public PictureController(RelativeLayout container, ImageLoader imageLoader) {
        this.container = container;
        this.imageLoader = imageLoader;
        initImageViews();
    }

    public void initImageViews() {
        // Slots 0 to 8 hold the views with ids img_1 to img_9, so index i maps to img_(i+1). Slot
        // 9 holds img_single.
        this.imageViews = new ImageView[10];
        for (int i = 0; i < imageViews.length; i++) {
            if (i < 9) {
                String id = "img_" + (i + 1);
                // getIdentifier resolves the id by name at runtime in the app's package and
                // returns 0 when no such id exists.
                int resourceId = container.getContext().getResources()
                        .getIdentifier(id, "id", container.getContext().getPackageName());
                ImageView imageView = (ImageView) container.findViewById(resourceId);
                imageViews[i] = imageView;
            } else {
                imageViews[i] = (ImageView) container.findViewById(R.id.img_single);
            }
        }
    }


    public void bindPictures(List<ImJsonParser.ImPictureOrFile> files, boolean isOriginal, final ImageLoader largeImageLoader) {
        if (CollectionUtils.isNotEmpty(files)) {
            container.setVisibility(View.VISIBLE);
            // Every slot is hidden first, so views shown by an earlier bind with more pictures do
            // not keep stale images.
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i].setVisibility(View.GONE);
            }

            // Collects the URLs in picture order. Every listener created in this call shares this
            // list.
            ArrayList<String> allImagePictures = new ArrayList<String>();
            // A single picture uses the dedicated view, sized to the picture rather than to a grid
            // cell.
            if (files.size() == 1) {
                imageViews[9].setVisibility(View.VISIBLE);
                ImJsonParser.ImPictureOrFile file = files.get(0);
                if (!isOriginal) {
                    BitmapUtils.Rules rule = new BitmapUtils.Rules(300, 300, 128);
                    // The thumbnail size comes from BitmapUtils, which applies the rule to the
                    // picture's own width and height.
                    BitmapUtils.PictureSize size = BitmapUtils.getThumbSize(file.width, file.height, rule);
                    imageViews[9].getLayoutParams().width = size.width;
                    imageViews[9].getLayoutParams().height = size.height;
                    imageLoader.loadImage(PictureInfo.newImageSmall(file.toString(), false), imageViews[9]);
                } else {
                    try {
                        // Original pictures are shown 233 dp wide, with the height scaled to keep
                        // the aspect ratio. At density 2 that is 466 px, so a 1000x1500 picture
                        // gets 466x699, because 1500*466/1000 is 699 after integer division.
                        int w = DensityUtils.dpToPx(container.getResources(), 233);
                        int h = file.height * w / file.width;
                        imageViews[9].getLayoutParams().width = w;
                        imageViews[9].getLayoutParams().height = h;
                        largeImageLoader.loadImage(PictureInfo.newImageLarge(file.toString(), true), imageViews[9]);
                    } catch (Exception e) {
                        // Any failure here, such as a zero width in the division, is logged, and
                        // the view stays visible without an image from this call.
                        AppLogger.error("PictureController", "同事圈 公告原图加载崩溃." + Log.getStackTraceString(e));
                        e.printStackTrace();
                    }
                }
                allImagePictures.add(file.toString());
                OnClickImageListener onClickImageListener = new OnClickImageListener(0, allImagePictures);
                imageViews[9].setOnClickListener(onClickImageListener);
            } else if (files.size() == 4) {
                // Four pictures use slots 0, 1, 3 and 4, skipping slot 2. Listener positions still
                // follow picture order 0 to 3, which matches the URL list.
                imageViews[0].setVisibility(View.VISIBLE);
                allImagePictures.add(files.get(0).toString());
                imageLoader.loadImage(PictureInfo.newImageSmall(files.get(0).toString(), false), imageViews[0]);
                imageViews[1].setVisibility(View.VISIBLE);
                allImagePictures.add(files.get(1).toString());
                imageLoader.loadImage(PictureInfo.newImageSmall(files.get(1).toString(), false), imageViews[1]);
                imageViews[3].setVisibility(View.VISIBLE);
                allImagePictures.add(files.get(2).toString());
                imageLoader.loadImage(PictureInfo.newImageSmall(files.get(2).toString(), false), imageViews[3]);
                imageViews[4].setVisibility(View.VISIBLE);
                allImagePictures.add(files.get(3).toString());
                imageLoader.loadImage(PictureInfo.newImageSmall(files.get(3).toString(), false), imageViews[4]);


                OnClickImageListener onClickImageListener0 = new OnClickImageListener(0, allImagePictures);
                OnClickImageListener onClickImageListener1 = new OnClickImageListener(1, allImagePictures);
                OnClickImageListener onClickImageListener2 = new OnClickImageListener(2, allImagePictures);
                OnClickImageListener onClickImageListener3 = new OnClickImageListener(3, allImagePictures);

                imageViews[0].setOnClickListener(onClickImageListener0);
                imageViews[1].setOnClickListener(onClickImageListener1);
                imageViews[3].setOnClickListener(onClickImageListener2);
                imageViews[4].setOnClickListener(onClickImageListener3);
            } else {
                // Other counts fill slots in order from 0. This path expects at most nine
                // pictures, since slot 9 is the single view.
                for (int i = 0; i < files.size(); i++) {
                    imageViews[i].setVisibility(View.VISIBLE);
                    imageLoader.loadImage(PictureInfo.newImageSmall(files.get(i).toString(), false), imageViews[i]);
                    allImagePictures.add(files.get(i).toString());
                    // Each listener keeps a reference to the shared list, which keeps growing in
                    // this loop. Once the loop ends, every listener sees all the URLs.
                    OnClickImageListener onClickImageListener = new OnClickImageListener(i, allImagePictures);
                    imageViews[i].setOnClickListener(onClickImageListener);
                }

            }
        } else {
            // An empty list hides the whole container.
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the tapped picture's index within the shared URL list.
     */
    public class OnClickImageListener implements View.OnClickListener {
        private int position;
        private ArrayList<String> urls;

        OnClickImageListener(int position, ArrayList<String> urls) {
            this.position = position;
            this.urls = urls;
        }

        @Override
        public void onClick(View v) {
            // Opens the image viewer with all the URLs, the flag true and the tapped index.
            IntentLauncher.CommonNavigator.openImageShowPos(v.getContext(), urls, true, position);
        }
    }
}
