/*
 * Each test launches HDR through the launcher intent and waits on the main looper for the log line
 * of the first shown photo. It then drives buttons, taps and menu items and checks dialogs,
 * toasts, files, intents and rendered pixels. setUp starts the photo services and puts a saved
 * photo into the storage folder before each test. tearDown stops the services unless a test has
 * already stopped them and nulled the field.
 */
package random.display.hdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static random.display.hdr.TestSupport.chooseMenu;
import static random.display.hdr.TestSupport.drag;
import static random.display.hdr.TestSupport.drawnBounds;
import static random.display.hdr.TestSupport.openViewer;
import static random.display.hdr.TestSupport.render;
import static random.display.hdr.TestSupport.shownPhotos;
import static random.display.hdr.TestSupport.waitFor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import random.display.base.ZoomImageView;
import random.display.puzzle.PuzzleActivity;
import stubs.PhotoServices;

/**
 * The viewer's jobs, through HDR as the launcher starts it, fed by the shipped providers: the
 * photo services stand-in runs and a saved photo lies in external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * Nulled by a test that stops the services itself, so tearDown does not stop them twice.
	 */
	private PhotoServices services;
	private File folder;

	@Before
	public void setUp() throws Exception {
		services = PhotoServices.startFromProperties();
		// a saved photo that varies across, so that a pan shows whichever provider is picked
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The viewer's storage folder, "/hdr-photo/", under external storage.
		folder = new File(Environment.getExternalStorageDirectory(), "hdr-photo");
		folder.mkdirs();
		Files.copy(new File(System.getProperty("stub.photos"), "alice/sunset/beach.png").toPath(),
				new File(folder, "saved.png").toPath());
	}

	@After
	public void tearDown() {
		if (services != null) {
			services.stop();
		}
	}

	@Test
	public void launchShowsAPhotoFittedToTheFrame() throws Exception {
		HDR viewer = openViewer();
		// The latest dialog is the loading one, since no other dialog opens before the first
		// photo.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(viewer.getText(R.string.pic_loading_msg), shadowOf(loading).getMessage());
		// Dismissed once the photo was shown.
		assertFalse(loading.isShowing());
		View frame = viewer.findViewById(R.id.frameLayout1);
		Rect shown = drawnBounds(viewer.findViewById(R.id.web_image));
		// Fitted means one side matches the frame within a pixel of rounding and the other fits
		// inside. A 1000x500 photo in a 480x800 frame draws at 480x240.
		assertTrue(shown.toString(), Math.abs(shown.width() - frame.getWidth()) <= 1 && shown.height() <= frame.getHeight()
				|| Math.abs(shown.height() - frame.getHeight()) <= 1 && shown.width() <= frame.getWidth());
	}

	@Test
	public void nextLoadsAnotherPhoto() throws Exception {
		HDR viewer = openViewer();
		viewer.findViewById(R.id.nextButton).performClick();
		// The dialog shows at once, while the download runs on its worker thread.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> shownPhotos().size() == 2);
		// Dismissed again once the second photo is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void zoomStepsFromTheFittedSizeAndDragPansOnlyACoveringPhoto() throws Exception {
		HDR viewer = openViewer();
		final ZoomImageView image = viewer.findViewById(R.id.web_image);
		final Bitmap fitted = render(image);
		drag(image, 160, 200, -40, -40);
		// A photo at the fitted scale does not cover the frame, so a drag leaves the pixels as
		// they were.
		assertTrue("a fitted photo does not pan", fitted.sameAs(render(image)));
		viewer.findViewById(R.id.zoomOutButton).performClick();
		// zoom clamps the scale at the fitted one, so zooming out of a fitted photo redraws the
		// same picture.
		assertTrue("never below fitted", fitted.sameAs(render(image)));

		Rect fittedBounds = drawnBounds(image);
		viewer.findViewById(R.id.zoomInButton).performClick();
		Rect zoomed = drawnBounds(image);
		// One step in multiplies each side by 1.25, so the drawn area grows by about 1.5625 times.
		assertTrue(zoomed.width() * zoomed.height() > fittedBounds.width() * fittedBounds.height());
		viewer.findViewById(R.id.zoomInButton).performClick();
		Bitmap covering = render(image);
		drag(image, 160, 200, -40, -40);
		// After two steps in, the test expects the photo to cover the frame, so the same drag now
		// moves it.
		assertFalse("a covering photo pans", covering.sameAs(render(image)));
		viewer.findViewById(R.id.zoomOutButton).performClick();
		viewer.findViewById(R.id.zoomOutButton).performClick();
		// Two steps out undo two steps in. The scale returns to the fitted one or is clamped
		// there, and rounding gives the fitted size again.
		assertTrue(fitted.sameAs(render(image)));

		// a double click zooms in
		drag(image, 160, 200, 0, 0);
		// Two taps in a row make a double click. Its zoom is posted through the viewer's handler,
		// so waitFor idles the looper until the picture changes.
		drag(image, 160, 200, 0, 0);
		waitFor(() -> !fitted.sameAs(render(image)));

		// a click is told on the UI thread and ends a pan with a redraw
		viewer.findViewById(R.id.zoomInButton).performClick();
		// The viewer's own listener, kept so the wrapper can record the thread and then pass each
		// call on.
		final ZoomImageView.ImagePanelListener app = image.getOnImagePaneListener();
		final List<Boolean> onUiThread = new ArrayList<Boolean>();
		image.setOnImagePaneListener(new ZoomImageView.ImagePanelListener() {
			public void onClick(ZoomImageView panel) {
				onUiThread.add(Looper.myLooper() == Looper.getMainLooper());
				app.onClick(panel);
			}

			public void onDoubleClick(ZoomImageView panel) {
				app.onDoubleClick(panel);
			}
		});
		Bitmap before = render(image);
		drag(image, 160, 200, -40, -40);
		// past the drag's click window, so the tap is a click of its own
		shadowOf(Looper.getMainLooper()).idle();
		// The main looper is idled before and after the sleep, so messages still pending from the
		// drag run before the tap.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared so that wasInvalidated afterwards shows a redraw caused by the tap alone.
		shadowOf(image).clearWasInvalidated();
		drag(image, 160, 200, 0, 0);
		waitFor(() -> !onUiThread.isEmpty());
		// Exactly one click arrived, and it arrived on the main thread.
		assertEquals("[true]", onUiThread.toString());
		assertTrue(shadowOf(image).wasInvalidated());
		// The drawing after the drag and the tap matches the zoomed drawing from before the drag.
		assertTrue(before.sameAs(render(image)));
	}

	@Test
	public void saveWritesThePhotoIntoTheStorageFolder() throws Exception {
		final HDR viewer = openViewer();
		// Names present before saving, so the new file is the one name missing from this list.
		List<String> before = Arrays.asList(folder.list());
		chooseMenu(viewer, R.string.save_image_menuitem_label);
		assertEquals(viewer.getText(R.string.photo_processing_label),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The save writes on a worker thread, so the test waits for one more file and a closed
		// dialog.
		waitFor(() -> folder.list().length == before.size() + 1 && !ShadowDialog.getLatestDialog().isShowing());
		File saved = null;
		for (File file : folder.listFiles()) {
			if (!before.contains(file.getName())) {
				saved = file;
			}
		}
		// The file must decode as an image, not merely exist.
		assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
		assertEquals(viewer.getString(R.string.save_image_msg) + " " + viewer.getString(R.string.save_image_path_msg) + " "
				+ saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		// With storage unmounted, the toast shows at once and no thread starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		chooseMenu(viewer, R.string.save_image_menuitem_label);
		assertEquals(viewer.getString(R.string.sdcard_mount_error_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wallpaperIsSetToTheShownPhoto() throws Exception {
		final HDR viewer = openViewer();
		chooseMenu(viewer, R.string.set_wallpaper_menuitem_label);
		// This first toast shows before the worker starts.
		assertEquals(viewer.getString(R.string.set_wallpaper_msg1), ShadowToast.getTextOfLatestToast());
		// The success toast comes from the worker thread, so the test waits for it.
		waitFor(() -> viewer.getString(R.string.set_wallpaper_msg2).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void shareSendsThePhotosPage() throws Exception {
		HDR viewer = openViewer();
		chooseMenu(viewer, R.string.shared_menu_label);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		// share wraps the send intent in a chooser.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String shown = shownPhotos().get(0);
		// Cuts the page and the URL out of the viewer's log line, which ends with the page and has
		// the URL just before it.
		String web = shown.substring(shown.indexOf(", page ") + ", page ".length());
		String url = shown.substring(shown.indexOf(", url ") + ", url ".length(), shown.indexOf(", page "));
		// Same fallback as share: the page, unless it is empty, and then the URL.
		assertEquals(web.length() > 0 ? web : url, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void saveAsPuzzleWritesIntoThePuzzleFolder() throws Exception {
		HDR viewer = openViewer();
		// The storage folder plus "puzzle", joined as savePhoto joins them.
		final File puzzles = new File(folder, "puzzle");
		chooseMenu(viewer, R.string.save_as_puzzle_src);
		// exists is checked first because list returns null for a missing folder.
		waitFor(() -> puzzles.exists() && puzzles.list().length == 1 && !ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(BitmapFactory.decodeFile(puzzles.listFiles()[0].getPath()));
	}

	@Test
	public void playPuzzleStartsThePuzzleWithTheFolderAndAdId() throws Exception {
		HDR viewer = openViewer();
		chooseMenu(viewer, R.string.play_puzzle);
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(PuzzleActivity.class.getName(), intent.getComponent().getClassName());
		// The storage folder itself, not its puzzle subfolder.
		assertEquals("/hdr-photo/", intent.getStringExtra("Folder"));
		assertEquals("a14e254fbfdb5ea", intent.getStringExtra("AdmobId"));
	}

	@Test
	public void offlineShowsTheErrorDialogAndAFailedLoadTheSearchFailedToast() throws Exception {
		// Stopped here and nulled, so tearDown skips it.
		services.stop();
		services = null;
		// Storage is removed as well, leaving the load no photo to show, as the next assertions
		// expect.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		final HDR viewer = TestSupport.launch();
		// The load runs and ends with the failure toast.
		waitFor(() -> viewer.getString(R.string.search_failed_error_msg).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shownPhotos().isEmpty());
		chooseMenu(viewer, R.string.set_wallpaper_menuitem_label);
		// With no photo shown, the wallpaper error shows at once.
		assertEquals(viewer.getString(R.string.set_wallpaper_error_msg1), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Next opens the offline dialog instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		viewer.findViewById(R.id.nextButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getText(R.string.error_dialog_title), shadowOf(dialog).getTitle());
		assertEquals(viewer.getText(R.string.error_dialog_content), shadowOf(dialog).getMessage());
		assertEquals(viewer.getText(R.string.error_dialog_btn_label), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void adBannerFindsNoAdAndItsContainerHides() throws Exception {
		HDR viewer = openViewer();
		ViewGroup container = viewer.findViewById(R.id.linearLayout);
		// The banner gets no ad here, and the container listener hides the container on that
		// failure.
		assertEquals(View.GONE, container.getVisibility());
		// The container's first child is the banner added at creation, built with the viewer's ad
		// unit id.
		assertEquals("a14e254fbfdb5ea", ((AdView) container.getChildAt(0)).getAdUnitId());
	}
}
