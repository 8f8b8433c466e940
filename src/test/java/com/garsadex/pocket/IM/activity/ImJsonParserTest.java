/*
 * Robolectric tests of ImJsonParser's two tag-to-type lookups and of ImPictureOrFile's JSON round
 * trip. Both lookups are exact and give null for an unknown tag. The same tag can map differently
 * in each: scheduleRemind is SCHEDULE through parseContentType but SCHEDULE_NEW through
 * toContentType. A picture written with toString and read back through parse keeps its key, size,
 * width and height, and parse gives null for text that is not JSON.
 */
package com.garsadex.pocket.IM.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garsadex.pocket.IM.pojo.IMContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The attachment tags that tell a received message's content type, and the JSON an attachment
 * carries.
 */
@RunWith(RobolectricTestRunner.class)
public class ImJsonParserTest {

	@Test
	public void tagsWrittenBySendersMapBackToTheirTypes() {
		assertEquals(IMContentType.TXT, ImJsonParser.parseContentType("text"));
		assertEquals(IMContentType.VIDEO, ImJsonParser.parseContentType("media"));
		assertEquals(IMContentType.CT_USER_SIGN, ImJsonParser.parseContentType("signin"));
		assertEquals(IMContentType.SCHEDULE, ImJsonParser.parseContentType("scheduleRemind"));
		assertEquals(IMContentType.DAY_BLESS, ImJsonParser.parseContentType("dayBless"));
		// Only the exact lower-case tag maps; "Text" and null both give null.
		assertNull(ImJsonParser.parseContentType("Text"));
		assertNull(ImJsonParser.parseContentType(null));
	}

	@Test
	public void cardsWithoutTheirOwnParserKeepTheirTypes() {
		assertEquals(IMContentType.REIMBURSE, ImJsonParser.toContentType("reimburse"));
		assertEquals(IMContentType.SCHEDULE_NEW, ImJsonParser.toContentType("scheduleRemind"));
		assertEquals(IMContentType.STATISTICS, ImJsonParser.toContentType("statistics"));
		assertNull(ImJsonParser.toContentType("Text"));
	}

	@Test
	public void pictureJsonSurvivesTheAttachmentValue() {
		ImJsonParser.ImPictureOrFile p = new ImJsonParser.ImPictureOrFile();
		p.setFileKey("abc123");
		p.setSize(2048);
		p.setWidth(640);
		p.setHeight(480);

		// toString writes the attachment value, and parse reads that same form back.
		ImJsonParser.ImPictureOrFile back = ImJsonParser.ImPictureOrFile.parse(p.toString());
		assertEquals("abc123", back.getFileKey());
		assertEquals(2048, back.getSize());
		assertEquals(640, back.getWidth());
		assertEquals(480, back.getHeight());
		// Both malformed text and an empty string give null rather than throwing.
		assertNull(ImJsonParser.ImPictureOrFile.parse("not json"));
		assertNull(ImJsonParser.ImPictureOrFile.parse(""));
	}
}
