package random.display.hdr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests do as the phone and its user would.
 */
public class TestSupport {

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main looper until done, for up to 25 s.
	 */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 25000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Mounts external storage and writes a PNG of one colour into folder there.
	 */
	public static File savePng(String folder, String name, int color, int width, int height) throws Exception {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		return savePng(folder, name, bm);
	}

	/**
	 * Mounts external storage and writes bm as a PNG into folder there.
	 */
	public static File savePng(String folder, String name, Bitmap bm) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory() + folder);
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Starts the activity that the manifest names as the launcher's, as the launcher does.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch() throws Exception {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * The viewer's reports of the photos it has shown.
	 */
	public static List<String> shownPhotos() {
		List<String> shown = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RandomDisplay")) {
			if (item.msg.startsWith("showing a photo")) {
				shown.add(item.msg);
			}
		}
		return shown;
	}

	/**
	 * Launches the viewer and waits for its first photo.
	 */
	public static HDR openViewer() throws Exception {
		HDR viewer = launch();
		waitFor(() -> shownPhotos().size() == 1);
		return viewer;
	}

	public static Bitmap render(View view) {
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bm));
		return bm;
	}

	/**
	 * The bounds of what the view draws that is not transparent.
	 */
	public static Rect drawnBounds(View view) {
		Bitmap bm = render(view);
		int w = bm.getWidth(), h = bm.getHeight();
		int[] pixels = new int[w * h];
		bm.getPixels(pixels, 0, w, 0, 0, w, h);
		Rect r = new Rect(w, h, 0, 0);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if ((pixels[y * w + x] >>> 24) != 0) {
					r.union(x, y, x + 1, y + 1);
				}
			}
		}
		return r;
	}

	/**
	 * A finger down at (x, y), moved by (dx, dy) and lifted; with no move, a tap.
	 */
	public static void drag(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/**
	 * Opens the options menu and picks the item with that label.
	 */
	public static void chooseMenu(Activity activity, int label) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (activity.getText(label).equals(item.getTitle())) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getText(label));
	}
}
