/*
 * Exercises RichTextParser without a view. parseImages and extractImages find image tags;
 * parseRichText strips link and style markup and returns the ranges they covered as stacks;
 * parseLocations reads place tags; toPlainText flattens everything into a one-line summary;
 * fitSize scales a picture to a width. Tags are built with the static imageTag and locationTag
 * helpers, so the tests check what the parser reads back rather than the exact markup.
 */
package com.garsadex.pocket.notify.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The notice rich text: images, links, styles and locations, as NotifyRichTextView reads them. */
@RunWith(RobolectricTestRunner.class)
public class RichTextParserTest {

	/**
	 * JUnit makes a new test object for each test method, so each test gets its own parser.
	 */
	private final RichTextParser parser = new RichTextParser();

	@Test
	public void imagesAreFoundWhereTheyStandAndOnesWithoutAKeyAreSkipped() {
		String img = RichTextParser.imageTag("k1", 640, 480, 2048);
		// The second img tag has a width but no key, so it must be skipped and only one image
		// found.
		String text = "看图" + img + "<img width=\"10\"/>完";
		List<RichTextImage> images = parser.parseImages(text);
		assertEquals(1, images.size());
		RichTextImage image = images.get(0);
		assertEquals("k1", image.fileKey);
		assertEquals(640f, image.width, 0f);
		assertEquals(480f, image.height, 0f);
		assertEquals(2048L, image.size);
		// Image ranges are in the raw text with its tags: "看图" is 2 chars, so the tag starts at 2
		// and ends at 2 plus the tag's own length.
		assertEquals(2, image.getStart());
		assertEquals(2 + img.length(), image.getEnd());

		// extractImages reports the same keyed image as a Part with its key and size, and skips
		// the keyless tag too.
		List<RichTextParser.Part> parts = parser.extractImages(text);
		assertEquals(1, parts.size());
		assertEquals("k1", parts.get(0).key);
		assertEquals(2048L, parts.get(0).size);
	}

	@Test
	public void linksAndStylesAreStrippedWithTheRangesTheyCovered() {
		RichTextParseResult r = parser.parseRichText(
				"看<a href=\"http://x.example/a\">公告</a>和<b>重点<font color=\"#FF0000\">红字</font></b>");
		// The ranges below are indices into this stripped text, not into the markup.
		assertEquals("看公告和重点红字", r.getText());
		UrlTag url = r.getUrls().pop();
		assertEquals("http://x.example/a", url.getUrl());
		// The link covers "公告", which sits after the 1-char "看", so its range is 1 to 3.
		assertEquals(1, url.getStart());
		assertEquals(3, url.getEnd());
		assertTrue(r.getUrls().isEmpty());
		// 内层的 font 先闭合, 所以先入栈; 出栈时外层的 b 在前
		StyleTag bold = r.getStyles().pop();
		assertEquals(StyleTag.Type.BOLD, bold.getType());
		// Bold covers "重点红字", which starts after "看公告和" at 4 and ends at 8; the nested colour
		// starts 2 chars later, at 6.
		assertEquals(4, bold.getStart());
		assertEquals(8, bold.getEnd());
		StyleTag color = r.getStyles().pop();
		assertEquals(StyleTag.Type.COLOR, color.getType());
		assertEquals("#FF0000", color.getColor());
		assertEquals(6, color.getStart());
	}

	@Test
	public void anUnclosedTagAddsNoSpanAndALinkWithoutHrefUsesItsText() {
		// An opening b that is never closed yields no style range. An a tag without href uses its
		// own text as the URL.
		RichTextParseResult r = parser.parseRichText("<b>未闭合 <a>http://y.example</a>");
		assertEquals("未闭合 http://y.example", r.getText());
		assertTrue(r.getStyles().isEmpty());
		assertEquals("http://y.example", r.getUrls().pop().getUrl());
	}

	@Test
	public void locationsNeedBothCoordinates() {
		// The address contains quote characters; the parser returns it with the quotes removed.
		String loc = RichTextParser.locationTag(30.5, 104.06, "天府大道\"1号\"");
		// The second location tag has an address but no coordinates, so it is dropped and only one
		// location is found.
		List<LocationTag> found = parser.parseLocations("在" + loc + "<location address=\"无坐标\"/>");
		assertEquals(1, found.size());
		assertEquals(30.5, found.get(0).getLatitude(), 0);
		assertEquals(104.06, found.get(0).getLongitude(), 0);
		assertEquals("天府大道1号", found.get(0).getAddress());
		// The location starts at 1, right after the 1-char "在".
		assertEquals(1, found.get(0).getStart());
	}

	@Test
	public void plainTextNamesPicturesAndPlacesAndDropsMarkup() {
		String text = "<b>通知</b><br/>" + RichTextParser.imageTag("k", 1, 1, 1)
				+ RichTextParser.locationTag(1, 2, "会议室");
		// br becomes a newline, an image becomes "[图片]", and a place becomes "[位置]" followed by
		// its address; bold markup leaves only its text. A null input gives an empty string.
		assertEquals("通知\n[图片][位置]会议室", RichTextParser.toPlainText(text));
		assertEquals("", RichTextParser.toPlainText(null));
	}

	@Test
	public void picturesWiderThanTheViewAreScaledDownKeepingTheirShape() {
		// Worked case: 800x600 into a width of 400 scales by 0.5 to 400x300. A 200x100 picture
		// already fits, so it is returned unchanged.
		int[] size = RichTextParser.fitSize(800, 600, 400);
		assertEquals(400, size[0]);
		assertEquals(300, size[1]);
		size = RichTextParser.fitSize(200, 100, 400);
		assertEquals(200, size[0]);
		assertEquals(100, size[1]);
		// Even a zero size gives a placeholder at least 1 pixel wide, so a Bitmap can still be
		// created.
		Bitmap placeholder = parser.createPlaceholderBitmap(0, 0, 0);
		assertEquals(1, placeholder.getWidth());
	}

	@Test
	public void noTextGivesNothing() {
		// Null input gives empty results rather than an exception, for each of the three parse
		// methods.
		assertTrue(parser.parseImages(null).isEmpty());
		assertTrue(parser.parseLocations(null).isEmpty());
		assertEquals("", parser.parseRichText(null).getText());
	}
}
