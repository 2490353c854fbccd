/*
 * Checks that usage logs reach the stats server and how the logger's upload handles an empty or
 * failed queue. The stats server writes one JSON object per line to the file named by the
 * stub.stats property. recorded reads that file back, skipping a given number of leading lines, so
 * a test counts only the logs it posted itself. Each test starts PhotoServices before it needs the
 * server and stops it in finally, so a failed assertion does not leave it running.
 */
package random.display.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static random.display.hdr.TestSupport.chooseMenu;
import static random.display.hdr.TestSupport.openViewer;
import static random.display.hdr.TestSupport.savePng;
import static random.display.hdr.TestSupport.shownPhotos;
import static random.display.hdr.TestSupport.waitFor;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import random.display.hdr.HDR;
import random.display.hdr.R;
import random.display.provider.SDStorageImageProvider;
import stubs.PhotoServices;

@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {
	private final File stats = new File(System.getProperty("stub.stats"));

	/**
	 * The logs that the stats server recorded, less the first skip of them.
	 */
	private List<JSONObject> recorded(int skip) throws Exception {
		List<JSONObject> logs = new ArrayList<JSONObject>();
		// A missing file reads as zero lines, so a test before any post sees an empty list. skip
		// must not exceed the line count, or subList throws.
		List<String> lines = stats.exists() ? Files.readAllLines(stats.toPath()) : new ArrayList<String>();
		for (String line : lines.subList(skip, lines.size())) {
			logs.add(new JSONObject(line));
		}
		return logs;
	}

	@Test
	public void saveWallpaperAndPuzzleLogsReachTheStatsServer() throws Exception {
		PhotoServices services = PhotoServices.startFromProperties();
		try {
			savePng("/hdr-photo/", "saved.png", 0xff336699, 40, 30);
			// Counts the lines already present before any menu action. The wait below then sees
			// only the three logs these choices post; with skip 0, lines from earlier tests would
			// also count.
			final int skip = recorded(0).size();
			HDR viewer = openViewer();
			chooseMenu(viewer, R.string.save_image_menuitem_label);
			chooseMenu(viewer, R.string.set_wallpaper_menuitem_label);
			chooseMenu(viewer, R.string.save_as_puzzle_src);
			waitFor(() -> recorded(skip).size() == 3);
			List<String> types = new ArrayList<String>();
			for (JSONObject log : recorded(skip)) {
				types.add(log.getString("type"));
				// The log's source and url must both appear in the text the viewer shows for its
				// first photo. optString gives an empty string when a log has no url, so such a
				// log is matched against the text ending in "url ".
				String shown = shownPhotos().get(0);
				assertTrue(shown, shown.contains("source " + log.getString("source") + ", url " + log.optString("url")));
			}
			// Posts may arrive in any order, so the types are sorted before they are compared with
			// the three expected names.
			types.sort(null);
			assertEquals("[Puzzle, Save, Wallpaper]", types.toString());
		} finally {
			services.stop();
		}
	}

	/**
	 * The post errors that this test's own calls logged; the app's logger thread logs its own.
	 */
	private static int postErrors() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UsageLogger")) {
			// Only errors whose stack passes through this class come from the reflective doUpload
			// calls in the test. Errors from the logger's own thread have no such frame and are
			// not counted.
			for (StackTraceElement frame : item.throwable.getStackTrace()) {
				if (frame.getClassName().equals(UsageLogTest.class.getName())) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	@Test
	public void anEmptyQueuePostsNothingAndAFailedPostDropsTheQueue() throws Exception {
		UsageLogger logger = new UsageLogger();
		// doUpload is private, so it is fetched by reflection and made accessible. This runs an
		// upload on the test thread and the error count can be checked straight after.
		Method upload = UsageLogger.class.getDeclaredMethod("doUpload");
		upload.setAccessible(true);
		// the stats server is down, so a post would fail
		upload.invoke(logger);
		// With an empty queue no post is tried, so nothing is logged even though the server is
		// down.
		assertEquals(0, postErrors());
		logger.addUsageLog(new UsageLog(UsageType.Save, new SDStorageImageProvider("/dropped/")));
		upload.invoke(logger);
		// The count goes from zero to one: the queued log was posted to a server that is down, and
		// the post failed.
		assertEquals(1, postErrors());

		PhotoServices services = PhotoServices.startFromProperties();
		try {
			// The count is still one once the server is up, because the failed post dropped the
			// queue. This upload has nothing to send, and no "/dropped/" log reaches the file.
			upload.invoke(logger);
			assertEquals(1, postErrors());
			for (JSONObject log : recorded(0)) {
				assertFalse(log.toString(), "/dropped/".equals(log.getString("source")));
			}
		} finally {
			services.stop();
		}
	}
}
