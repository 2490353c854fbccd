/*
 * Configuration screen shown when a widget is placed. A gallery shows the provider's current image
 * drawn inside each available frame. Tapping an item saves that frame index under the widget's id
 * and updates the widget at once with the tapped preview. It then returns RESULT_OK with the same
 * widget id. The static pref helpers share the preference file and key scheme with
 * AbstractPhotoFrame, which reads the index back on each refresh.
 */
package random.display.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import random.display.hdr.R;

import random.display.provider.ImageProvider;

public abstract class AbstractPhotoFrameChooser extends Activity {
    private static final String PREFS_NAME = "random.display.widget.PhotoFrameChooser";
    /**
     * The preference key is this prefix plus the widget id, e.g. widget 12 uses "prefix_12".
     */
    private static final String PREF_PREFIX_KEY = "prefix_";
    
	private DisplayMetrics dm = new DisplayMetrics();
    
	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent has no extras.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoframechooser);
		setTitle(getText(random.display.hdr.R.string.photo_frame_chooser_title));
		// The screen size filled in here makes each gallery item full-screen in getView.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		final Gallery g = (Gallery) findViewById(random.display.hdr.R.id.gallery1);
		g.setAdapter(new ImageAdapter(this));
		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Save the selected frame index in our prefs and
				// return that they clicked OK.
				Context context = AbstractPhotoFrameChooser.this;
				savePhotoFramePref(context, mAppWidgetId, position);

				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// Asks the adapter for a fresh view, so a new framed bitmap is drawn for the
				// widget instead of reusing the tapped one.
				ImageView iv = (ImageView) g.getAdapter().getView(position, null, null);
				PhotoFrame.updateView(context, appWidgetManager, mAppWidgetId, ((BitmapDrawable)iv.getDrawable()).getBitmap(), getActivityName());

				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				
				finish();
			}
		});
		
		g.post(new Runnable() {
			public void run() {
				Toast.makeText(AbstractPhotoFrameChooser.this, getText(random.display.hdr.R.string.selected_photo_frame_instruction),
						Toast.LENGTH_LONG).show();
			}
		});
		
	}

	// Write the selected frame index to the SharedPreferences object for this widget
	static void savePhotoFramePref(Context context, int appWidgetId, int index) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(PREF_PREFIX_KEY + appWidgetId, index);
		// commit() writes synchronously, so the index is stored before the widget is updated and
		// the activity finishes.
		prefs.commit();
	}

	// Read the selected frame index from the SharedPreferences object for this widget.
	// If there is no preference saved, the first frame is used
	static int loadPhotoFramePref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		 
		return prefs.getInt(PREF_PREFIX_KEY + appWidgetId, 0);
	}

	abstract protected ImageProvider getImageProvider();
	
	abstract protected String getActivityName();

	public class ImageAdapter extends BaseAdapter {
		/**
		 * Background resource taken from the Gallery theme attribute, or 0 when the theme does not
		 * set it.
		 */
		int mGalleryItemBackground;
		private Context mContext;
		/**
		 * Fetched once on the first getView call and reused for every frame preview after that.
		 */
		private Bitmap mSelectedImage = null;

		public ImageAdapter(Context c) {
			mContext = c;
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = a.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
			a.recycle();
		}

		/**
		 * One gallery item per frame provider, so an item's position doubles as its frame index.
		 */
		public int getCount() {
			return PhotoFrame.getFrameProviders().size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);

			if (mSelectedImage == null) {
				getImageProvider().initialize();
				
				mSelectedImage = getImageProvider().downloadImage();
			}
			
			// Each item draws on its own immutable copy, and RGB_565 stands in when the source
			// bitmap reports no config.
			Bitmap bm = mSelectedImage.copy(mSelectedImage.getConfig() == null? 
					Bitmap.Config.RGB_565: mSelectedImage.getConfig(), false);
			
			i.setImageBitmap(PhotoFrame.drawFrame(mContext, position, bm));
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			i.setLayoutParams(new Gallery.LayoutParams(dm.widthPixels, dm.heightPixels));
			i.setBackgroundResource(mGalleryItemBackground);
			
			return i;
		}
	}
}
