/*
 * Turns a photo into a home-screen widget image. drawFrame picks a frame style by index from a
 * shared provider list that is built on first use. updateView runs on a background thread: it
 * saves the bitmap as a PNG in the app's private files, points the widget's image view at that
 * file, and makes a tap launch the named activity.
 */
package random.display.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import random.display.hdr.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import random.display.utils.IntentUtils;
import random.display.widget.frameprovider.CartoonWoodFrameProvider;
import random.display.widget.frameprovider.FrameProvider;
import random.display.widget.frameprovider.ImageFrameProvider;
import random.display.widget.frameprovider.WhiteBorderFrameProvider;

public class PhotoFrame
{
	/**
	 * Cache names are prefixed with the widget id, so each widget has its own pair, e.g. widget 7
	 * uses 7_widget_photoframe1.png and 7_widget_photoframe2.png.
	 */
	private static final String PHOTO_CACHE_FILENAME1 = "widget_photoframe1.png";
	private static final String PHOTO_CACHE_FILENAME2 = "widget_photoframe2.png";

	/**
	 * The position in this list is the frameType value that drawFrame accepts.
	 */
	private static List<FrameProvider> m_FrameProviders = null;

	public static File saveAsCache(Context context, Bitmap bm, int appWidgetId) throws IOException
	{
		File fiFirst = context.getFileStreamPath(appWidgetId + "_" + PHOTO_CACHE_FILENAME1);
		File fiSecond = context.getFileStreamPath(appWidgetId + "_" + PHOTO_CACHE_FILENAME2);

		// Alternate between two cache files, overwriting the older one
		String strFilename;
		File fiRet;
		if (!fiFirst.exists())
		{
			strFilename = appWidgetId + "_" + PHOTO_CACHE_FILENAME1;
			fiRet = fiFirst;
		}
		else if (!fiSecond.exists())
		{
			strFilename = appWidgetId + "_" + PHOTO_CACHE_FILENAME2;
			fiRet = fiSecond;
		}
		else if (fiFirst.lastModified() < fiSecond.lastModified())
		{
			strFilename = appWidgetId + "_" + PHOTO_CACHE_FILENAME1;
			fiRet = fiFirst;
		}
		else
		{
			strFilename = appWidgetId + "_" + PHOTO_CACHE_FILENAME2;
			fiRet = fiSecond;
		}

		BufferedOutputStream out = new BufferedOutputStream(context.openFileOutput(strFilename, Context.MODE_PRIVATE));
		try
		{
			// PNG is lossless, so the quality value 30 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 30, out);
		}
		finally
		{
			// Closing in finally releases the file stream even when compress throws.
			out.close();
		}
		return fiRet;
	}

	/**
	 * Returns at once and does the work on a new thread. The image is recycled in the finally
	 * block whether the update succeeds or fails, so the caller must not draw or reuse it
	 * afterwards.
	 */
	public static void updateView(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final Bitmap image,
			final String activityName)
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.photoframewidget);

					views.setImageViewUri(random.display.hdr.R.id.photo, Uri.fromFile(saveAsCache(context, image, appWidgetId)));

					// Create an intent to launch the activity
					Intent intent = IntentUtils.createLauncherIntent(activityName);
					PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
					views.setOnClickPendingIntent(random.display.hdr.R.id.photo, pending);

					// Tell the widget manager
					appWidgetManager.updateAppWidget(appWidgetId, views);
				}
				catch (IOException e)
				{
					Log.e("PhotoFrame", "create cache file", e);
				}
				catch (Exception ex)
				{
					Log.e("PhotoFrame", "update app widget", ex);
				}
				finally
				{
					image.recycle();
				}
			}
		});
		thread.start();
	}

	/**
	 * Builds the list under a class lock so concurrent first calls create it only once. Its order
	 * (image, white border, wood) matches each provider's getProviderId of 0, 1 and 2.
	 */
	public static List<FrameProvider> getFrameProviders()
	{
		synchronized (AbstractPhotoFrame.class)
		{
			if (m_FrameProviders == null)
			{
				m_FrameProviders = new ArrayList<FrameProvider>();
				m_FrameProviders.add(new ImageFrameProvider());
				m_FrameProviders.add(new WhiteBorderFrameProvider());
				m_FrameProviders.add(new CartoonWoodFrameProvider());

			}
		}
		return m_FrameProviders;
	}

	/**
	 * frameType is used as a list index, not matched against getProviderId. A value of 3 or more
	 * returns image itself unframed.
	 */
	public static Bitmap drawFrame(Context context, int frameType, Bitmap image)
	{
		Bitmap bitmap;
		List<FrameProvider> frameProviders = getFrameProviders();

		if (frameType < frameProviders.size())
		{
			Log.d("PhotoFrame", "contains key: " + frameType);
			FrameProvider frameProvider = frameProviders.get(frameType);

			bitmap = frameProvider.drawFrame(context, image);
		}
		else
		{
			Log.d("PhotoFrame", "does not contain key: " + frameType);
			bitmap = image;
		}

		return bitmap;
	}
}
