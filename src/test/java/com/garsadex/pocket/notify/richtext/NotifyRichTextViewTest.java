/*
 * Checks that NotifyRichTextView turns notice markup into spans on its own text. Each test builds
 * markup with the RichTextParser tag helpers, passes it to setRichText, and reads the result back
 * as a Spanned from getText. The first test checks where the link, bold and place-picture spans
 * sit. The other two tests first put a picture into the ImageLoader memory cache through
 * pictureInMemory, so its load can finish once the main looper idles. They then check that the
 * picture lands where its tag stood, and that setting new text before that happens leaves no
 * picture span on the new text.
 */
package com.garsadex.pocket.notify.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/**
 * A notice's body as the content screen shows it: links become link spans over their text, bold
 * text is bold, and a place tag is drawn as a picture where it stood.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyRichTextViewTest {

	@Test
	public void linksStylesAndPlacesAreRendered() {
		// setup() runs the activity through create, start and resume, so the view gets a live
		// Context and is attached to a window when it is set as content.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		NotifyRichTextView view = new NotifyRichTextView(host);
		host.setContentView(view);
		// Only the place tag's position is checked below, as one picture span, so the exact markup
		// locationTag emits does not matter here.
		String place = RichTextParser.locationTag(30.27, 120.15, "文三路");
		view.setRichText("请看<a href=\"http://x.example/n\">公告</a>和<b>重点</b>, 地点" + place);
		Spanned text = (Spanned) view.getText();
		// Uses startsWith rather than equals because the text that replaces the place tag after
		// the visible prefix is not pinned by this test.
		assertTrue(text.toString().startsWith("请看公告和重点, 地点"));

		ImChatURLSpan[] links = text.getSpans(0, text.length(), ImChatURLSpan.class);
		assertEquals(1, links.length);
		// Worked range: the tags are stripped, "请看" takes indices 0 and 1, so the link text "公告"
		// covers 2 up to 4.
		assertEquals(2, text.getSpanStart(links[0]));
		assertEquals(4, text.getSpanEnd(links[0]));
		assertEquals("http://x.example/n", links[0].getURL());

		StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals("重点", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());

		ImageSpan[] pictures = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, pictures.length);
		// The prefix "请看公告和重点, 地点" is 11 chars: 7 ideographs, a comma and a space, then 2 more. So
		// the picture must start at index 11, where the place tag stood.
		assertEquals("请看公告和重点, 地点".length(), text.getSpanStart(pictures[0]));
	}

	/** A picture stored under fileKey and already read into memory, so that a load of it answers at once. */
	private static void pictureInMemory(String fileKey) {
		// A 40x30 bitmap is encoded as PNG so that the cache receives encoded bytes rather than a
		// Bitmap.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		// After cacheBytes stores the bytes under type IMAGE and fileKey, the assertion checks
		// that the loader's memory cache already holds a decoded bitmap under createKey of the
		// same pair.
		ImageLoader loader = new ImageLoaderBuilder(RuntimeEnvironment.getApplication(), true).build();
		loader.cacheBytes(PictureInfo.Type.IMAGE, fileKey, out.toByteArray());
		assertNotNull(loader.getCache().getBitmap(ImageLoader.createKey(PictureInfo.Type.IMAGE, fileKey)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureIsShownInTheViewOfAPlainActivity() {
		// The picture is cached before the view exists, so its load can be answered from memory
		// once the main looper runs.
		pictureInMemory("k-plain");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		NotifyRichTextView view = new NotifyRichTextView(host);
		host.setContentView(view);
		// Gives the view a width before the picture markup arrives, so the picture has room to be
		// laid out.
		view.setWidth(400);
		// imageTag takes key, width, height and size, in the order parseImages reports them as
		// fileKey, width, height and size. "图" is one char, so the picture span should start at 1.
		view.setRichText("图" + RichTextParser.imageTag("k-plain", 40, 30, 100));
		// Runs the queued main-looper work; the cached picture's load delivers there.
		JobTestSupport.idleMain();
		Spanned text = (Spanned) view.getText();
		ImageSpan[] pictures = text.getSpans(0, text.length(), ImageSpan.class);
		assertTrue(pictures.length > 0);
		assertEquals(1, text.getSpanStart(pictures[0]));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureThatComesAfterTheTextWasSetAgainIsNotDrawnOnTheNewText() {
		pictureInMemory("k-old");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		NotifyRichTextView view = new NotifyRichTextView(host);
		host.setContentView(view);
		view.setWidth(400);
		// The old text refers to a cached picture, so its load is queued on the main looper but
		// has not run yet.
		view.setRichText("旧" + RichTextParser.imageTag("k-old", 40, 30, 100));
		// set again before the picture of the old text has been drawn
		StringBuilder notice = new StringBuilder();
		// Builds a notice of 20 repeats of a 6-char phrase, 120 chars with no markup, to replace
		// the old text.
		for (int i = 0; i < 20; i++) {
			notice.append("新的通知文字");
		}
		// The second setRichText comes before the looper idles, so the old picture's pending load
		// runs only after the text has been replaced.
		view.setRichText(notice);
		JobTestSupport.idleMain();
		Spanned text = (Spanned) view.getText();
		// The new text must come back unchanged, and the late load of the old picture must have
		// added no ImageSpan to it.
		assertEquals(notice.toString(), text.toString());
		assertEquals(0, text.getSpans(0, text.length(), ImageSpan.class).length);
	}
}
