package com.garsadex.pocket.notify.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A notice's body as the content screen shows it: links become link spans over their text, bold
 * text is bold, and a place tag is drawn as a picture where it stood.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyRichTextViewTest {

	@Test
	public void linksStylesAndPlacesAreRendered() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		NotifyRichTextView view = new NotifyRichTextView(host);
		host.setContentView(view);
		String place = RichTextParser.locationTag(30.27, 120.15, "文三路");
		view.setRichText("请看<a href=\"http://x.example/n\">公告</a>和<b>重点</b>, 地点" + place);
		Spanned text = (Spanned) view.getText();
		assertTrue(text.toString().startsWith("请看公告和重点, 地点"));

		ImChatURLSpan[] links = text.getSpans(0, text.length(), ImChatURLSpan.class);
		assertEquals(1, links.length);
		assertEquals(2, text.getSpanStart(links[0]));
		assertEquals(4, text.getSpanEnd(links[0]));
		assertEquals("http://x.example/n", links[0].getURL());

		StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals("重点", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());

		ImageSpan[] pictures = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, pictures.length);
		assertEquals("请看公告和重点, 地点".length(), text.getSpanStart(pictures[0]));
	}
}
