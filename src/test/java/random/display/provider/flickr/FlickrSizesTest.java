/*
 * Checks which photo URL FlickrImageProvider takes from a Flickr size list under each fetch type.
 * pick sets the fetch type on a new provider and returns the source of the size it chooses.
 */
package random.display.provider.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlickrSizesTest {
	private static String pick(int fetchType, String sizes) throws Exception {
		FlickrImageProvider provider = new FlickrImageProvider();
		provider.setFetchType(fetchType);
		return provider.getUrl(new JSONArray(sizes));
	}

	@Test
	public void theFetchTypeOrdersTheSizes() throws Exception {
		String all = "[{\"label\":\"Medium\",\"source\":\"m\"},{\"label\":\"Medium 640\",\"source\":\"n\"},{\"label\":\"Large\",\"source\":\"l\"}]";
		// LARGE_FIRST takes the Large source. The other type prefers Medium 640 and falls back to
		// plain Medium. A list holding only Square gives null.
		assertEquals("l", pick(AbstractFlickrImageProvider.LARGE_FIRST, all));
		assertEquals("n", pick(AbstractFlickrImageProvider.NONSTRANDARD_FIRST, all));
		assertEquals("m", pick(AbstractFlickrImageProvider.NONSTRANDARD_FIRST, "[{\"label\":\"Medium\",\"source\":\"m\"}]"));
		assertNull(pick(AbstractFlickrImageProvider.LARGE_FIRST, "[{\"label\":\"Square\",\"source\":\"s\"}]"));
	}
}
