package com.lorvonix.martin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShoutcastInfoTest {

	private static String fields(ShoutcastInfo info) {
		return info.currentListeners + " " + info.online + " " + info.peakListeners + " " + info.maxListeners
				+ " " + info.uniqueListeners + " " + info.bitrate + " [" + info.getStreamTitle() + "]";
	}

	@Test
	public void parseReadsTheSevenFieldsOfTheStatusPage() {
		// A Shoutcast v1 page: the fields sit in the body, the title keeps its commas.
		assertEquals("3 1 9 500 2 128 [Artist - Song, live, 1999]", fields(ShoutcastInfo.parse(
				"<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,9,500,2,128,Artist - Song, live, 1999</body></html>")));
		// Plain text, an offline stream, no title.
		assertEquals("0 0 4 32 0 64 []", fields(ShoutcastInfo.parse(" 0, 0, 4, 32, 0, 64,\n")));
		// Too few fields, or a field that is no number: no status.
		assertNull(ShoutcastInfo.parse("<html><body>404 Not Found</body></html>"));
		assertNull(ShoutcastInfo.parse("<html><body>3,1,9,500,2,n/a,Song</body></html>"));
		assertNull(ShoutcastInfo.parse(""));
	}
}
