/*
 * Converts notification rich-text markup between stored, display and plain forms, and builds the
 * bitmaps shown for images and locations. imageTag and locationTag write tags that attrs reads
 * back, so both sides depend on double-quoted attribute values. parseRichText removes style and
 * link tags and reports offsets in the stripped text. parseImages and parseLocations report
 * offsets in the text they are given, because those tags stay in place. fitSize sets the display
 * size for every image bitmap helper.
 */
package com.garsadex.pocket.notify.richtext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工作通知富文本的解析。格式:
 * <ul>
 * <li>&lt;b&gt;粗体&lt;/b&gt;, &lt;font color="#RRGGBB"&gt;彩色&lt;/font&gt;</li>
 * <li>&lt;a href="http://.."&gt;链接文字&lt;/a&gt;</li>
 * <li>&lt;img fileKey=".." width=".." height=".." size=".." name=".."/&gt; 图片</li>
 * <li>&lt;location latitude=".." longitude=".." address=".."/&gt; 位置</li>
 * <li>&lt;br/&gt; 换行</li>
 * </ul>
 * 图片和位置标签留在文字中, 由显示它们的 ImageSpan 盖住。
 */
public class RichTextParser {

    /**
     * Text shown in place of image and location tags by toPlainText. LOCATION_TEXT also labels the
     * location card.
     */
    public static final String IMAGE_TEXT = "[图片]";
    public static final String LOCATION_TEXT = "[位置]";

    private static final Pattern BR = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 captures the attributes. The lazy match stops before an optional self-closing slash.
     */
    private static final Pattern IMG = Pattern.compile("<img\\s([^>]*?)/?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern LOCATION = Pattern.compile("<location\\s([^>]*?)/?>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the slash of a closing tag, group 2 the tag name and group 3 any attributes.
     * Matching ignores case.
     */
    private static final Pattern STYLE_TAG = Pattern.compile("<(/?)(b|font|a)(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    /** 聊天文字里的表情"[e]名字[/e]" */
    private static final Pattern EMOJI = Pattern.compile("\\[e\\](\\w+)\\[/e\\]");
    /**
     * Only double-quoted values are recognised, and names are letters and underscores only.
     */
    private static final Pattern ATTR = Pattern.compile("([A-Za-z_]+)\\s*=\\s*\"([^\"]*)\"");

    /** 富文本中的一张图片(重新上传时用) */
    public static class Part {
        public String key;
        public long size;
        public String name;
    }

    /** 存储格式 → 显示格式: &lt;br/&gt; 换成换行 */
    public static String parse(CharSequence text) {
        if (text == null) {
            return "";
        }
        // Every br tag, with or without a slash or spaces and in any case, becomes a newline.
        return BR.matcher(text).replaceAll("\n");
    }

    /** 统一换行符 */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        // CR LF pairs are replaced before lone CRs, so a CR LF pair becomes one newline, not two.
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** 纯文字: 去掉所有标签, 图片显示为 [图片], 位置显示为 [位置]地址, 表情显示为 [名字] */
    public static String toPlainText(String text) {
        // Line breaks are resolved first. Image and location tags are then replaced in one pass
        // each. Style and link tags are removed next, keeping their inner text. Last, emoji
        // markers turn into their name in brackets.
        String s = normalize(parse(text));
        StringBuffer sb = new StringBuffer();
        Matcher m = IMG.matcher(s);
        while (m.find()) {
            // quoteReplacement keeps any dollar sign or backslash in the text literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(IMAGE_TEXT));
        }
        m.appendTail(sb);
        s = sb.toString();
        sb = new StringBuffer();
        m = LOCATION.matcher(s);
        while (m.find()) {
            String address = attrs(m.group(1)).get("address");
            // A tag without an address gives just LOCATION_TEXT.
            m.appendReplacement(sb, Matcher.quoteReplacement(LOCATION_TEXT + (address == null ? "" : address)));
        }
        m.appendTail(sb);
        // Example: "<b>Hi</b> [e]smile[/e]" gives "Hi [smile]".
        return EMOJI.matcher(STYLE_TAG.matcher(sb.toString()).replaceAll("")).replaceAll("[$1]");
    }

    /** 去掉样式和链接标签, 记下它们盖住的文字范围(嵌套按栈配对, 未闭合的忽略) */
    public RichTextParseResult parseRichText(String text) {
        String s = text == null ? "" : text;
        StringBuilder out = new StringBuilder();
        // Each open entry holds the tag name, the offset in out where its content starts, and its
        // attributes.
        List<Object[]> open = new ArrayList<Object[]>();
        List<RichTextElement> found = new ArrayList<RichTextElement>();
        Matcher m = STYLE_TAG.matcher(s);
        int last = 0;
        while (m.find()) {
            // Text before each tag is copied, so all offsets count positions in the stripped text.
            out.append(s, last, m.start());
            last = m.end();
            String name = m.group(2).toLowerCase();
            // For an opening tag, remember where its content begins and move on.
            if (m.group(1).length() == 0) {
                open.add(new Object[]{name, out.length(), attrs(m.group(3))});
                continue;
            }
            // A closing tag pairs with the most recent open tag of the same name. A closer with no
            // match is dropped, and tags still open at the end produce nothing. Example:
            // "a<b>x<a>y</b>z" gives text "axyz" and a BOLD range from 1 to 3, while the link
            // stays open and yields nothing.
            for (int i = open.size() - 1; i >= 0; i--) {
                Object[] o = open.get(i);
                if (!name.equals(o[0])) {
                    continue;
                }
                open.remove(i);
                int start = (Integer) o[1];
                @SuppressWarnings("unchecked")
                Map<String, String> a = (Map<String, String>) o[2];
                String inner = out.substring(start);
                if ("b".equals(name)) {
                    found.add(new StyleTag(start, out.length(), inner, StyleTag.Type.BOLD, null));
                } else if ("font".equals(name)) {
                    // A font tag without a color attribute yields no element.
                    if (a.get("color") != null) {
                        found.add(new StyleTag(start, out.length(), inner, StyleTag.Type.COLOR, a.get("color")));
                    }
                } else {
                    String url = a.get("href");
                    // A link with a missing or empty href uses its inner text as the URL.
                    found.add(new UrlTag(start, out.length(), inner, TextUtils.isEmpty(url) ? inner : url));
                }
                break;
            }
        }
        // Appends the text after the last tag.
        out.append(s.substring(last));
        RichTextParseResult result = new RichTextParseResult(out.toString());
        // found is in closing order, and it is pushed onto the stacks in that order.
        for (RichTextElement e : found) {
            if (e instanceof UrlTag) {
                result.getUrls().push((UrlTag) e);
            } else {
                result.getStyles().push((StyleTag) e);
            }
        }
        return result;
    }

    /**
     * Image tags with their offsets in the unchanged input. Tags without fileKey are skipped, and
     * a missing or non-numeric width, height or size reads as 0.
     */
    public List<RichTextImage> parseImages(String text) {
        List<RichTextImage> list = new ArrayList<RichTextImage>();
        if (text == null) {
            return list;
        }
        Matcher m = IMG.matcher(text);
        while (m.find()) {
            Map<String, String> a = attrs(m.group(1));
            if (TextUtils.isEmpty(a.get("fileKey"))) {
                continue;
            }
            RichTextImage image = new RichTextImage(m.start(), m.end(), m.group(), a.get("fileKey"),
                    toFloat(a.get("width")), toFloat(a.get("height")));
            image.size = (long) toFloat(a.get("size"));
            list.add(image);
        }
        return list;
    }

    public List<LocationTag> parseLocations(String text) {
        List<LocationTag> list = new ArrayList<LocationTag>();
        if (text == null) {
            return list;
        }
        Matcher m = LOCATION.matcher(text);
        while (m.find()) {
            Map<String, String> a = attrs(m.group(1));
            try {
                double lat = Double.parseDouble(a.get("latitude"));
                double lng = Double.parseDouble(a.get("longitude"));
                list.add(new LocationTag(m.start(), m.end(), m.group(), lat, lng, a.get("address")));
            } catch (RuntimeException e) {
                // 没有坐标的位置标签不显示
            }
        }
        return list;
    }

    /** 富文本中的图片, 按出现顺序 */
    public List<Part> extractImages(String text) {
        List<Part> parts = new ArrayList<Part>();
        Matcher m = IMG.matcher(text == null ? "" : text);
        while (m.find()) {
            Map<String, String> a = attrs(m.group(1));
            if (TextUtils.isEmpty(a.get("fileKey"))) {
                continue;
            }
            Part part = new Part();
            part.key = a.get("fileKey");
            part.size = (long) toFloat(a.get("size"));
            // A missing name attribute falls back to the file key, while a present but empty name
            // is kept.
            part.name = a.containsKey("name") ? a.get("name") : part.key;
            parts.add(part);
        }
        return parts;
    }

    /** 图片标签 */
    public static String imageTag(String fileKey, int width, int height, long size) {
        // The result is read back through IMG and ATTR. No name attribute is written, so
        // extractImages uses the key as the name.
        return "<img fileKey=\"" + fileKey + "\" width=\"" + width + "\" height=\"" + height + "\" size=\"" + size + "\"/>";
    }

    /** 位置标签(地址里的双引号去掉) */
    public static String locationTag(double latitude, double longitude, String address) {
        // Quotes are removed because ATTR ends a value at the first double quote.
        return "<location latitude=\"" + latitude + "\" longitude=\"" + longitude + "\" address=\""
                + (address == null ? "" : address.replace("\"", "")) + "\"/>";
    }

    /** 显示尺寸: 宽过 viewWidth 时按比例缩到 viewWidth; 尺寸至少为 1 */
    public static int[] fitSize(int width, int height, int viewWidth) {
        // Example: 800x600 in viewWidth 400. Since 800 > 400, h becomes 600*400/800 = 300, giving
        // 400x300. A missing width takes viewWidth (or 1 when that is unknown). A missing height
        // copies the width.
        int w = width > 0 ? width : (viewWidth > 0 ? viewWidth : 1);
        int h = height > 0 ? height : w;
        if (viewWidth > 0 && w > viewWidth) {
            // Long arithmetic keeps h * viewWidth from overflowing int. Math.max keeps very flat
            // images at least 1 pixel high.
            h = Math.max(1, (int) ((long) h * viewWidth / w));
            w = viewWidth;
        }
        return new int[]{w, h};
    }

    /**
     * Light grey box at the image's display size. createFailedBitmap makes the same box in a
     * darker grey.
     */
    public Bitmap createPlaceholderBitmap(int width, int height, int viewWidth) {
        return solid(fitSize(width, height, viewWidth), Color.rgb(0xE6, 0xE6, 0xE6));
    }

    public Bitmap createFailedBitmap(int width, int height, int viewWidth) {
        return solid(fitSize(width, height, viewWidth), Color.rgb(0xB0, 0xB0, 0xB0));
    }

    public Bitmap scaleBitmap(Bitmap bitmap, int viewWidth) {
        int[] size = fitSize(bitmap.getWidth(), bitmap.getHeight(), viewWidth);
        // An unchanged width means the bitmap already fits, so the same object is returned rather
        // than a scaled copy.
        if (size[0] == bitmap.getWidth()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
    }

    /** 位置卡片: 浅蓝底, 写上地址(没有地址时写经纬度) */
    public Bitmap createLocationBitmap(int viewWidth, double latitude, double longitude, String address, boolean small) {
        // Width defaults to 300 when the view width is unknown, and small halves it. Height is a
        // quarter of the width but at least 40: 300 gives 300x75, and small gives 150x40 because
        // 37 is raised to 40.
        int w = viewWidth > 0 ? viewWidth : 300;
        if (small) {
            w = w / 2;
        }
        int h = Math.max(40, w / 4);
        Bitmap bitmap = solid(new int[]{w, h}, Color.rgb(0xDD, 0xEE, 0xFF));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x33, 0x33, 0x33));
        // Text is a third of the card height, with its baseline at 60% of the height and 8 pixels
        // from the left.
        paint.setTextSize(h / 3f);
        // An empty address or the text "null" counts as no address, and the coordinates are
        // written instead.
        String label = TextUtils.isEmpty(address) || "null".equals(address) ? latitude + "," + longitude : address;
        canvas.drawText(LOCATION_TEXT + label, 8, h * 0.6f, paint);
        return bitmap;
    }

    /**
     * Returns an ARGB_8888 bitmap filled with one color.
     */
    private static Bitmap solid(int[] size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * A later duplicate attribute overwrites an earlier one. Null input gives an empty map.
     */
    private static Map<String, String> attrs(String s) {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null) {
            return map;
        }
        Matcher m = ATTR.matcher(s);
        while (m.find()) {
            map.put(m.group(1), m.group(2));
        }
        return map;
    }

    /**
     * Null or non-numeric text reads as 0 instead of throwing.
     */
    private static float toFloat(String s) {
        try {
            return s == null ? 0 : Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
