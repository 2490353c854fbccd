/*
 * Checks how GoogleNewsProvider reads an Atom feed. read points a new provider at a URL and
 * returns its listNews result. The tests compare that result with the bundled news/feed.xml
 * resource or with a temporary file.
 */
package random.display.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	private static List<NewsData> read(String url) throws IOException {
		NewsProvider news = new GoogleNewsProvider();
		news.setUrl(url);
		return news.listNews();
	}

	/**
	 * The resource's URL string on the test classpath, which read opens like any other feed URL.
	 */
	private final String feed = NewsTest.class.getResource("/news/feed.xml").toString();

	@Test
	public void listNewsReadsTheAtomFeedAtItsUrl() throws Exception {
		NewsData first = read(feed).get(0);
		assertEquals("tag:news.example,2026:1", first.getId());
		assertEquals("HDR photos of the week", first.getTitle());
		assertEquals("http://news.example/hdr-week", first.getUrl());
		assertEquals("2026-12-01 08:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(first.getUpdatedTime()));
	}

	@Test
	public void entriesLackingIdTitleOrLinkAreSkippedAndAnUnreadableDateIsLeftOut() throws Exception {
		List<NewsData> items = read(feed);
		// Two entries from the feed are kept. The second keeps its title, but its updated time is
		// null because its date could not be parsed.
		assertEquals(2, items.size());
		assertEquals("A date nobody can read", items.get(1).getTitle());
		assertNull(items.get(1).getUpdatedTime());
	}

	@Test
	public void noUrlGivesNullAnotherRootNothingAndABadUrlThrows() throws Exception {
		assertNull(read(null));
		assertNull(read(""));
		File rss = File.createTempFile("news", ".xml");
		FileWriter out = new FileWriter(rss);
		// An rss root holding an entry with an id, a title and a link gives an empty list, not
		// null, so the entry is not read under that root.
		out.write("<rss><entry><id>1</id><title>t</title><link href=\"h\"/></entry></rss>");
		out.close();
		assertTrue(read(rss.toURI().toString()).isEmpty());
		try {
			// A string with no scheme is not a valid URL, so listNews throws IOException. Reaching
			// the next line means nothing was thrown.
			read("no scheme");
			throw new AssertionError("no IOException");
		} catch (IOException expected) {
		}
	}
}
