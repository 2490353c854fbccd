/*
 * Drives the photo-frame widget through Robolectric's AppWidgetManager and AlarmManager. The
 * provider class is taken from the manifest receiver for widget updates, broadcasts are delivered
 * by idling the main looper, and a widget's picture is read from the ImageView in its views. Each
 * test first saves a red photo so a widget has something to show. The tests follow the
 * alarm-driven refresh, the chooser that stores a frame for each widget, how drawFrame composes a
 * photo into each frame, and how saveAsCache alternates between two files.
 */
package random.display.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static random.display.hdr.TestSupport.app;
import static random.display.hdr.TestSupport.savePng;
import static random.display.hdr.TestSupport.waitFor;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import random.display.hdr.HDR;
import random.display.hdr.R;

/**
 * The photo-frame widget and its chooser as the home screen runs them: Robolectric's
 * AppWidgetManager and AlarmManager, and the classes the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoFrameTest {
	private static final int RED = 0xffff0000, FRAME = 0xffc9a227, WOOD = 0xff8b5a2b;
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app());
	private final AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	private File saved;

	@Before
	public void savePhoto() throws Exception {
		saved = savePng("/hdr-photo/", "saved.png", RED, 200, 150);
	}

	/**
	 * The widget provider the manifest declares, and the meta-data it names.
	 */
	private Class<? extends AppWidgetProvider> widgetProvider() throws Exception {
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName());
		// The first receiver in this package for the update action is taken as the widget
		// provider, so the test follows the manifest rather than naming a class.
		String name = app().getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo.name;
		return Class.forName(name).asSubclass(AppWidgetProvider.class);
	}

	private void broadcast(String action) throws Exception {
		app().sendBroadcast(new Intent(action).setClass(app(), widgetProvider()));
		// Idling the main looper delivers the broadcast before the caller checks alarms or views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap shown(int widgetId) {
		// A widget that has not drawn a photo yet has no drawable, so null means it shows nothing.
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.photo)).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	/**
	 * The top left pixel the widget shows, or 0 while it shows nothing.
	 */
	private int corner(int widgetId) {
		Bitmap bm = shown(widgetId);
		return bm == null ? 0 : bm.getPixel(0, 0);
	}

	private static int center(Bitmap bm) {
		return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
	}

	@Test
	public void enabledWidgetsShowTheNextPhotoInTheirFrameOnEachAlarmAndOpenTheViewer() throws Exception {
		broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
		// Enabling schedules a repeating alarm every 20 seconds whose intent carries the frame's
		// update action.
		assertEquals(20000, alarm.getIntervalMs());
		assertEquals(AbstractPhotoFrame.UPDATE_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());

		final int[] ids = shadowOf(widgets).createWidgets(widgetProvider(), R.layout.photoframewidget, 2);
		// Only the second widget is given frame 2; the first has no saved choice.
		AbstractPhotoFrameChooser.savePhotoFramePref(app(), ids[1], 2);
		waitFor(() -> shown(ids[0]) != null && shown(ids[1]) != null);
		assertEquals(RED, center(shown(ids[0])));

		// With the saved photo deleted, the refresh triggered by the alarm must replace the red
		// photo. Both widgets end with their frame colour in the corner and something other than
		// red inside.
		assertTrue(saved.delete());
		shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
		waitFor(() -> corner(ids[0]) == FRAME && center(shown(ids[0])) != RED && corner(ids[1]) == WOOD && center(shown(ids[1])) != RED);
		// no photo: no_pic in frame 0 (no choice made) and in the wood frame (2)
		assertEquals(0xff9e9e9e, center(shown(ids[0])));
		// The refresh cached a framed photo in the app's files folder under a name that begins
		// with the widget id.
		assertTrue(new File(app().getFilesDir(), ids[0] + "_widget_photoframe2.png").exists());

		((ImageView) shadowOf(widgets).getViewFor(ids[0]).findViewById(R.id.photo)).performClick();
		// Tapping the widget's photo starts the viewer activity.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HDR.class.getName(), opened.getComponent().getClassName());

		broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		// Disabling the last widget cancels the alarm.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void theChooserSavesTheTappedFrameUpdatesTheWidgetAndReturnsItsId() throws Exception {
		final int id = shadowOf(widgets).createWidget(widgetProvider(), R.layout.photoframewidget);
		waitFor(() -> shown(id) != null);
		// the widget info's configure activity
		XmlResourceParser info = app().getResources().getXml(R.xml.photoframewidget);
		// Advances to the root element of the widget info, whose configure attribute names the
		// chooser activity.
		while (info.next() != XmlResourceParser.START_TAG) {
		}
		String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
		Bundle extras = new Bundle();
		extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app(), configure).putExtras(extras);
		Activity chooser = Robolectric.buildActivity(Class.forName(configure).asSubclass(Activity.class), intent).setup().get();
		assertEquals(chooser.getString(R.string.selected_photo_frame_instruction), ShadowToast.getTextOfLatestToast());

		Gallery gallery = chooser.findViewById(R.id.gallery1);
		assertEquals(3, gallery.getAdapter().getCount());
		// Tapping the third frame saves frame 2 for this widget, returns RESULT_OK with the widget
		// id and finishes the chooser. The widget then redraws the same red photo inside the wood
		// frame.
		gallery.performItemClick(gallery.getAdapter().getView(2, null, gallery), 2, 2);
		assertEquals(2, AbstractPhotoFrameChooser.loadPhotoFramePref(app(), id));
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(id, shadowOf(chooser).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(chooser.isFinishing());
		waitFor(() -> corner(id) == WOOD);
		assertEquals(RED, center(shown(id)));
	}

	@Test
	public void framesComposeThePhotoInsideTheirBorders() {
		Bitmap photo = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		photo.eraseColor(RED);
		// frame art 297x366, borders 49 on each side
		Bitmap framed = PhotoFrame.drawFrame(app(), 0, photo);
		assertEquals("297x366", framed.getWidth() + "x" + framed.getHeight());
		assertEquals(FRAME, framed.getPixel(48, 48));
		// The photo is stretched to fill the inner area. 297 minus two 49-pixel borders leaves 199
		// columns, and 366 minus 98 leaves 268 rows, so red spans x 49 to 247 and y 49 to 316.
		assertEquals(RED, framed.getPixel(49, 49));
		assertEquals(RED, framed.getPixel(247, 316));
		assertEquals(FRAME, framed.getPixel(248, 317));
		// white border
		Bitmap bordered = PhotoFrame.drawFrame(app(), 1, photo);
		assertEquals(0xffffffff, bordered.getPixel(0, 0));
		assertEquals(RED, center(bordered));
		// wood art 350x448, borders 30 left and right, 24 top and bottom
		Bitmap wood = PhotoFrame.drawFrame(app(), 2, photo);
		// The wood frame leaves 350 minus 60, or 290 columns, and 448 minus 48, or 400 rows. Red
		// therefore spans x 30 to 319 and y 24 to 423.
		assertEquals(WOOD, wood.getPixel(29, 23));
		assertEquals(RED, wood.getPixel(30, 24));
		assertEquals(RED, wood.getPixel(319, 423));
		assertEquals(WOOD, wood.getPixel(320, 424));
		// an unknown frame gives the photo as it is
		assertSame(photo, PhotoFrame.drawFrame(app(), 3, photo));
	}

	@Test
	public void theCacheAlternatesBetweenTwoFilesOverwritingTheOlder() throws Exception {
		Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The first two calls give two different files. After that, each call overwrites whichever
		// file was modified earlier: first at 1000 is older than second at 2000, and once first is
		// set to 3000 the older file is second.
		File first = PhotoFrame.saveAsCache(app(), bm, 7);
		File second = PhotoFrame.saveAsCache(app(), bm, 7);
		assertNotEquals(first, second);
		first.setLastModified(1000);
		second.setLastModified(2000);
		assertEquals(first, PhotoFrame.saveAsCache(app(), bm, 7));
		first.setLastModified(3000);
		assertEquals(second, PhotoFrame.saveAsCache(app(), bm, 7));
		// the framed photo stays the app's own, which newer platforms also require
		app().getApplicationInfo().targetSdkVersion = 24;
		assertEquals(first, PhotoFrame.saveAsCache(app(), bm, 7));
	}
}
