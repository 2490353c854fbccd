/*
 * Base app widget provider that redraws each widget with a fresh image inside its chosen frame.
 * Subclasses supply the image provider, the refresh interval and the activity name handed to
 * PhotoFrame.updateView. onEnabled starts a repeating alarm that broadcasts UPDATE_ACTION to the
 * concrete subclass. onReceive turns that broadcast into onUpdate for all of that subclass's
 * widget ids, and onDisabled cancels the alarm. For each widget, the frame index is read from the
 * chooser's saved preferences.
 */
package random.display.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import random.display.hdr.R;
import random.display.provider.ImageProvider;

public abstract class AbstractPhotoFrame extends AppWidgetProvider {
	private static final String TAG = "AbstractPhotoFrame";
	
	public static final String UPDATE_ACTION =	"random.display.widgets.PhotoFrame.UPDATE_ACTION";
	
	private void updateWidget(int appWidgetId, Context context,
			AppWidgetManager appWidgetManager) {

		// Returns 0, the first frame, when no chooser choice was saved for this widget.
		int selected = AbstractPhotoFrameChooser.loadPhotoFramePref(context, appWidgetId);
		
		Log.d(TAG, "appWidgetId[" + appWidgetId + "] selected: " + selected);
		
		Bitmap bmImage = PhotoFrame.drawFrame(context, selected, selectImage(context) );
		PhotoFrame.updateView(context, appWidgetManager, appWidgetId, bmImage, getActivityName());
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			updateWidget(appWidgetIds[i], context, appWidgetManager);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		if (UPDATE_ACTION.equals(intent.getAction())) {
			// getClass() names the concrete subclass, so only widgets of that provider are
			// refreshed.
			ComponentName thisWidget = new ComponentName(context, getClass());

	        AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
	        int[] appWidgetIds = appWidgetMgr.getAppWidgetIds(thisWidget);
	        onUpdate(context, appWidgetMgr, appWidgetIds);
		}
		
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "Enter onEnable() ");
		super.onEnabled(context);
		
		try {
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        Intent intent = new Intent(UPDATE_ACTION, null, context, getClass());
	        // onDisabled builds the same intent with request code 0, so its PendingIntent matches
	        // this one and cancel() stops the alarm.
	        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	        // The first broadcast fires immediately and then repeats every getWaitTimeout()
	        // milliseconds. RTC does not wake a sleeping device.
	        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), getWaitTimeout(), sender);
		} catch(Exception e) {
			Log.e("PhotoFrame", "enable alarm failed", e);
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		try {
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        Intent intent = new Intent(UPDATE_ACTION, null, context, getClass());
	        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	        am.cancel(sender);
		} catch(Exception e) {
			Log.e("PhotoFrame", "disable alarm failed", e);
		}
	}
	
	/**
	 * Initializes the provider on every call, and falls back to the bundled no_pic drawable when
	 * no image comes back.
	 */
	private Bitmap selectImage(Context ctx) {
		getImageProvider().initialize();
		
		Bitmap bmImage = getImageProvider().downloadImage();
		
		if(bmImage == null) {
			bmImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.no_pic);
		}
		
		return bmImage;
	}

	/**
	 * Alarm period in milliseconds between widget refreshes.
	 */
	protected abstract int getWaitTimeout();
	protected abstract ImageProvider getImageProvider();
	protected abstract String getActivityName();
}
