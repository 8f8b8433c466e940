/*
 * Renders work-notification rich text in a TextView. setRichText parses the message, then three
 * passes rewrite the displayed text in turn: bold, colour and link spans first, then image
 * placeholders with tap-to-view spans, then location bitmaps with tap-to-open spans. Each pass
 * reads the text the previous pass set, so the order in applySpans matters. Image bitmaps load
 * asynchronously, and loader callbacks post messages to a Handler that swaps each placeholder for
 * the loaded or failed bitmap at the range recorded in imageRanges. Every image pass creates a
 * fresh range map, and messages carrying an older map are dropped, so late results cannot land on
 * newer text.
 */
package com.garsadex.pocket.notify.richtext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoadCallback;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.text.TextConverter;
import com.garsadex.pocket.common.text.TextLinkParser;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.widget.ComRichTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * 工作通知里边显示富文本的的view
 *
 */
public class NotifyRichTextView extends ComRichTextView {

    private static final String TAG = NotifyRichEditText.class.getSimpleName();
    /**
     * Shared by all passes: parse builds the initial text, and the other parse methods later
     * re-scan the displayed text for style, image and location markers.
     */
    private RichTextParser richTextParser = new RichTextParser();

    /**
     * Created in the view's constructor with the no-argument Handler constructor, so it is bound
     * to the looper of the thread that built the view, and loader results are applied there.
     */
    private ResultHandler handler = new ResultHandler();

    /**
     * Maps an image's index in the parsed image list to its text range and declared size. It is
     * replaced wholesale on every image pass, and ResultHandler uses it as the token that
     * identifies the current text.
     */
    private HashMap<Integer, ImageRange> imageRanges = new HashMap<>();
    private ImageLoader imageLoader;
    /**
     * Width in pixels used to size placeholder, loaded and location bitmaps; only setWidth assigns
     * it here.
     */
    private int viewWidth;

    public NotifyRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotifyRichTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Each view builds its own ImageLoader from its context, used by loadImageSpans.
     */
    private void init() {
        imageLoader = new ImageLoaderBuilder(getContext(), false).build();
        Gson gson = new Gson();
    }


    // 解析富文本
    public void setRichText(CharSequence msg) {
        // The SPANNABLE buffer type lets later passes read getText() back as spanned text.
        // applySpans must run after this line because every pass starts from the text set here.
        setText(richTextParser.parse(msg),TextView.BufferType.SPANNABLE);
        applySpans();
    }

    /**
     * applyTextSpans replaces the text with the tag-stripped version, so the image and location
     * offsets found by the later passes refer to that stripped text, not to the raw message.
     */
    private void applySpans() {
        applyTextSpans();
        loadImageSpans();
        applyImageSpans();
    }

    private void applyTextSpans() {
        // Re-parses the text just set: it is normalised and converted, then parseRichText strips
        // the style and link markup and returns the plain text plus stacks of tag ranges into it.
        String parseStr = RichTextParser.normalize(getText().toString());
        parseStr = TextConverter.convert(parseStr);
        RichTextParseResult result = richTextParser.parseRichText(parseStr);

        Stack<StyleTag> styles = result.getStyles();
        Stack<UrlTag> urls = result.getUrls();
        SpannableStringBuilder style = new SpannableStringBuilder(result.getText());
        // URL spans are applied first, one popped tag at a time. A tag whose range is rejected is
        // logged and skipped, so the remaining links still apply.
        while (!urls.isEmpty()) {
            try {
                UrlTag span = urls.pop();
                style.setSpan(new ImChatURLSpan(span.getUrl(), getSpanColor()), span.getStart(), span.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                AppLogger.error(TAG, e);
            }
        }
        // Only BOLD and COLOR tags produce spans; any other type passes through the switch with
        // nothing applied.
        while (!styles.isEmpty()) {
            try {
                StyleTag span = styles.pop();
                switch (span.getType()) {
                    case BOLD:
                        try {
                            style.setSpan(new StyleSpan(Typeface.BOLD), span.getStart(), span.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            AppLogger.error(TAG, e);
                        }
                        break;
                    case COLOR:
                        try {
                            String colorsStr = span.getColor();
                            // Color.parseColor accepts forms such as #FF0000 or #80FF0000 and
                            // throws IllegalArgumentException otherwise. The catch logs it, so
                            // that span is skipped and its text stays uncoloured.
                            int color = Color.parseColor(colorsStr);
                            style.setSpan(new ForegroundColorSpan(color), span.getStart(), span.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            AppLogger.error(TAG, e);
                        }
                        break;
                }
            } catch (Exception e) {
            }
        }

        // LinkMovementMethod makes the URL spans react to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(style);
        // TextLinkParser runs on the styled text as the final step of this pass.
        setText(TextLinkParser.parse(getText(), getContext(), false));
    }

    private void applyImageSpans() {
        // Location markers are found by scanning the plain string of the current text, so their
        // offsets match the text left by the earlier passes.
        java.util.List<LocationTag> imgList = richTextParser.parseLocations(getText().toString());
        SpannableStringBuilder style = new SpannableStringBuilder(getText());
        for (LocationTag obj : imgList) {
            // Each location becomes a bitmap sized from viewWidth, drawn over its marker range by
            // an ImageSpan, with a ClickableSpan on the same range.
            Bitmap bitmap = richTextParser.createLocationBitmap(viewWidth, obj.getLatitude(), obj.getLongitude(),obj.getAddress(), false);
            ImageSpan span = new ImageSpan(getContext(), bitmap);
            // Latitude, longitude and address are joined with commas into one string, which is
            // handed to the share-location screen on tap.
            final String num = obj.getLatitude() + "," + obj.getLongitude() + "," + obj.getAddress();
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The cast requires the view's context to be an Activity; with any other
                    // context it throws ClassCastException on tap.
                    IntentLauncher.CommonNavigator.openShareLocationResult((Activity) getContext(), "", num);
                }
            };
            try {
                style.setSpan(clickable, obj.getStart(), obj.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                AppLogger.error(TAG, e);
            }
            try {
                style.setSpan(span, obj.getStart(), obj.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                AppLogger.error(TAG, e);
            }

        }
        // The view text is replaced only once, after all location spans have been added.
        setText(style);
        //这个一定要有，不然clickablespan没法用
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setWidth(int pixels) {
        // Only records the width, reduced by 5 pixels, for bitmap sizing; for example,
        // setWidth(720) makes viewWidth 715.
        viewWidth = pixels - 5;
    }

    private void loadImageSpans() {
        // Image markers are found in the current text, so their offsets are positions in the text
        // left by applyTextSpans.
        java.util.List<RichTextImage> imgList = richTextParser.parseImages(getText().toString());
        SpannableStringBuilder style = new SpannableStringBuilder(getText());
        // The full list of image descriptions is built before any span, so every click span can
        // share it and open the viewer at its own index.
        ArrayList<String> imageList = new ArrayList<>();
        for (RichTextImage obj : imgList) {
            ImJsonParser.ImPictureOrFile picture = new ImJsonParser.ImPictureOrFile();
            picture.setHeight((int) obj.height);
            picture.setWidth((int) obj.width);
            picture.setFileKey(obj.fileKey);
            picture.setSize(obj.size);
            imageList.add(picture.toString());
        }
        // A single description object is reused for every image; its fields are overwritten on
        // each iteration before it is turned into a load request.
        ImJsonParser.ImPictureOrFile imageInfo = null;
        // 每次设置文字都用新的位置表，上一次文字的图片回调带着旧表，到达时丢弃
        imageRanges = new HashMap<>();
        // The callbacks capture this map, so each message carries the map of the text it was made
        // for.
        final HashMap<Integer, ImageRange> ranges = imageRanges;
        for (int i = 0; i < imgList.size(); i++) {
            try {
                RichTextImage obj = imgList.get(i);
                // The placeholder is sized from the image's declared dimensions and viewWidth, and
                // it shows until the load finishes.
                Bitmap bitmap = richTextParser.createPlaceholderBitmap((int) obj.width, (int) obj.height, viewWidth);
                ImageSpan span = new ImageSpan(getContext(), bitmap);
                try {
                    style.setSpan(span, obj.getStart(), obj.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                }
                RichTextViewImageClickSpan clickSpan = new RichTextViewImageClickSpan(imageList, i);
                try {
                    style.setSpan(clickSpan, obj.getStart(), obj.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                }

                // The text is set after each image, so placeholders appear progressively. An image
                // whose spans were rejected still has its range recorded and its load started.
                setText(style);
                // Width and height are truncated from float to int; for example, 120.7 becomes
                // 120.
                imageRanges.put(i, new ImageRange(obj.getStart(), obj.getEnd(), (int) obj.width, (int) obj.height));
                if (imageInfo == null) {
                    imageInfo = new ImJsonParser.ImPictureOrFile();
                }
                imageInfo.fileKey = obj.fileKey;
                imageInfo.height = (int) obj.height;
                imageInfo.width = (int) obj.width;
                imageInfo.size = obj.size;
                // Builds the large-image request from the string form of the description.
                PictureInfo params = PictureInfo.newImageLarge(imageInfo.toString());
                AppLogger.log("", i + "");
                final int index = i;
                // Results are not applied inside the callback. They are posted to handler with the
                // image index in the Bundle and applied on the handler's thread.
                imageLoader.loadImage(params, new ImageLoadCallback() {
                    @Override
                    public void setImage(boolean result) {
                        // Only a false result posts a failure; a true result leaves the work to
                        // onBitmapLoaded.
                        if (!result) {
                            Message message = Message.obtain();
                            message.what = ResultHandler.loadFailure;
                            message.obj = ranges;
                            Bundle bundle = new Bundle();
                            bundle.putInt("key_index", index);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        // A null bitmap posts nothing, so the placeholder stays in place.
                        if (bitmap != null) {
                            // Scaling to viewWidth happens in the callback, before the bitmap is
                            // put into the Bundle.
                            Bitmap pic = richTextParser.scaleBitmap(bitmap, viewWidth);
                            Message message = Message.obtain();
                            message.what = ResultHandler.loadOk;
                            message.obj = ranges;
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("key_path", pic);
                            bundle.putInt("key_index", index);
                            message.setData(bundle);
                            handler.sendMessage(message);
                        }
                    }
                });

            } catch(OutOfMemoryError e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Applies loader results on the handler's thread. Both branches copy the current text, add an
     * ImageSpan over the recorded range and set the text again.
     */
    private class ResultHandler extends Handler {
        /**
         * 加载图片 成功
         */
        public static final int loadOk = 0x101;

        /**
         * 加载图片 失败
         */
        public static final int loadFailure = 0x102;

        public final Object lock = new Object();

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Identity check against the current map: a message from an earlier setRichText call
            // carries a map that has since been replaced, so it is ignored.
            if (msg.obj != imageRanges) {
                return;
            }
            if (msg.what == loadOk) {
                synchronized (lock){
                    // key_path holds the scaled Bitmap itself, not a file path.
                    Bitmap bitmap = msg.getData().getParcelable("key_path");
                    int index = msg.getData().getInt("key_index");
                    ImageSpan span = new ImageSpan(getContext(), bitmap);
                    SpannableStringBuilder style = new SpannableStringBuilder(getText());
                    try {
                        style.setSpan(span, imageRanges.get(index).start, imageRanges.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        AppLogger.error(TAG, e);
                    }
                    setText(style);
                }
            } else if (msg.what == loadFailure) {
                synchronized (lock){
                    int index = msg.getData().getInt("key_index");
                    SpannableStringBuilder style = new SpannableStringBuilder(getText());
                    // The failure bitmap is sized from the width and height recorded for this
                    // index.
                    ImageSpan span = new ImageSpan(getContext(), richTextParser.createFailedBitmap(imageRanges.get(index).width, imageRanges.get(index).height, viewWidth));
                    try {
                        style.setSpan(span, imageRanges.get(index).start, imageRanges.get(index).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        AppLogger.error(TAG, e);
                    }
                    setText(style);
                }
            }
        }
    }

    /**
     * Text offsets and declared pixel size of one image, stored in imageRanges under the image's
     * list index.
     */
    class ImageRange {
        private int start;
        private int end;
        private int width;
        private int height;

        public ImageRange(int start, int end, int width, int height) {
            this.start = start;
            this.end = end;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * On tap, opens the image viewer over the whole image list, starting at this image's index.
     */
    class RichTextViewImageClickSpan extends ClickableSpan {
        private ArrayList<String> imageList;
        private int index;

        public RichTextViewImageClickSpan(ArrayList<String> list, int index) {
            imageList = list;
            this.index = index;
        }

        @Override
        public void onClick(View widget) {
            IntentLauncher.CommonNavigator.openImageShowPos(getContext(), imageList, true, index);
        }
    }

}
