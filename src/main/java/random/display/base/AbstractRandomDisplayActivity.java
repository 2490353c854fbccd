/*
 * Runs a photo viewer. A posted load asks the subclass for a provider, downloads a bitmap on a
 * worker thread behind a progress dialog and posts it back to the UI thread. There it is fitted to
 * the frame and kept as the source of every zoom step. Only the UI thread writes photo, scale and
 * currentProvider. Save and wallpaper pass the bitmap, and a UsageLog taken when the item is
 * chosen, to worker threads of their own. A failure that a provider reports through this listener
 * keeps showPhoto from showing the failure toast a second time.
 */
package random.display.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import random.display.hdr.R;
import random.display.log.UsageLog;
import random.display.log.UsageLogger;
import random.display.log.UsageType;
import random.display.provider.ImageProvider;
import random.display.provider.ImageProviderListener;
import random.display.puzzle.PuzzleActivity;
import random.display.utils.AdContainerListener;
import random.display.utils.NetworkUtils;
import random.display.utils.ToastUtils;

/**
 * Shows one photo at a time from the subclass's providers, fitted to the screen, with next,
 * zoom, save, wallpaper, share and puzzle actions and a banner ad. Photos load off the UI thread;
 * the activity is the listener of every provider it loads from.
 */
public abstract class AbstractRandomDisplayActivity extends Activity implements ImageProviderListener {
	/**
	 * Tag of every log line here; the tests pick out shown photos by this tag and the "showing a
	 * photo" prefix, so both must stay as they are.
	 */
	private static final String TAG = "RandomDisplay";
	/**
	 * Each zoom-in multiplies the scale by 1.25 and each zoom-out divides it by 1.25, so one step
	 * out undoes one step in.
	 */
	private static final float ZOOM_STEP = 1.25f;
	/**
	 * Item ids added in onCreateOptionsMenu and switched on in onOptionsItemSelected.
	 */
	private static final int MENU_SAVE = 0, MENU_WALLPAPER = 1, MENU_SHARE = 2, MENU_SAVE_PUZZLE = 3,
			MENU_PLAY_PUZZLE = 4;

	/**
	 * Created with the activity on the UI thread, so every Runnable posted to it runs on that
	 * thread, whichever thread posts it.
	 */
	private final Handler handler = new Handler();
	private FrameLayout frameLayout;
	private ZoomImageView webImage;
	private LinearLayout admobContainer;
	private AdView adView;
	private ProgressDialog progressDialog;
	private ImageProvider currentProvider;
	/**
	 * The photo as loaded; every zoom step is scaled from it.
	 */
	private Bitmap photo;
	/**
	 * fittedScale makes the whole photo fit the frame; scale is the current one, and zoom never
	 * lets it drop below fittedScale.
	 */
	private float fittedScale, scale;
	/**
	 * Photos shown so far, counted so the banner is refreshed every getAdmobFilter() photos.
	 */
	private int photoCount = 0;
	/**
	 * Set by provider callbacks on the loading thread and read on the UI thread in showPhoto,
	 * hence volatile.
	 */
	private volatile boolean errorShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		frameLayout = (FrameLayout) findViewById(R.id.frameLayout1);
		webImage = (ZoomImageView) findViewById(R.id.web_image);
		admobContainer = (LinearLayout) findViewById(R.id.linearLayout);

		findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadPhoto();
			}
		});
		findViewById(R.id.zoomInButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoom(ZOOM_STEP);
			}
		});
		findViewById(R.id.zoomOutButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoom(1 / ZOOM_STEP);
			}
		});
		// The view reports clicks on the UI thread.
		webImage.setOnImagePaneListener(new ZoomImageView.ImagePanelListener() {
			public void onClick(ZoomImageView panel) {
				// a single click only ends a drag
			}

			// The zoom runs as a later message on the handler rather than inside the view's
			// callback.
			public void onDoubleClick(ZoomImageView panel) {
				handler.post(new Runnable() {
					public void run() {
						zoom(ZOOM_STEP);
					}
				});
			}
		});
		admobInit();
		// The subclass fills its providers after this method returns, so the first photo is
		// loaded from the message queue.
		handler.post(new Runnable() {
			public void run() {
				loadPhoto();
			}
		});
	}

	private void admobInit() {
		adView = new AdView(this, AdSize.BANNER, getAdmobId());
		admobContainer.addView(adView);
		// The listener shows or hides the banner's container as an ad arrives or fails.
		adView.setAdListener(new AdContainerListener(admobContainer));
		adView.loadAd(new AdRequest());
	}

	/**
	 * Offline, shows the error dialog. Otherwise downloads a photo from the provider the subclass
	 * picks, on a worker thread behind a progress dialog.
	 */
	private void loadPhoto() {
		// Offline, only the dialog appears: no progress dialog, no thread and no failure toast.
		if (!NetworkUtils.isOnline(this)) {
			new AlertDialog.Builder(this).setTitle(R.string.error_dialog_title)
					.setMessage(R.string.error_dialog_content)
					.setPositiveButton(R.string.error_dialog_btn_label, null).show();
			return;
		}
		final ImageProvider provider = getImageProvider();
		// With no provider, the failure toast shows at once on the UI thread, without a progress
		// dialog.
		if (provider == null) {
			onDownloadFailed();
			return;
		}
		// Cleared for each load, so a failure reported during an earlier load does not suppress
		// this load's toast.
		errorShown = false;
		// Kept in the field so showPhoto, on the UI thread, can dismiss it.
		progressDialog = ProgressDialog.show(this, null, getText(R.string.pic_loading_msg), true);
		new Thread(new Runnable() {
			public void run() {
				// Registering the listener first lets the provider call onDownloadFailed or
				// onNetworkError while it downloads, which sets errorShown.
				provider.setImageProviderListener(AbstractRandomDisplayActivity.this);
				provider.initialize();
				// A provider with keywords of its own downloads with them; any other provider gets
				// the subclass's keywords.
				final Bitmap bm = provider.hasKeywords() ? provider.downloadImage()
						: provider.downloadImage(getKeywords());
				// The bitmap, null on failure, goes back to the UI thread because views may only
				// be touched there.
				handler.post(new Runnable() {
					public void run() {
						showPhoto(provider, bm);
					}
				});
			}
		}).start();
	}

	private void showPhoto(ImageProvider provider, Bitmap bm) {
		// Dismissed before the null check, so the dialog closes on failure too.
		progressDialog.dismiss();
		if (bm == null) {
			// A provider that already reported its failure has shown the toast, so a null bitmap
			// does not show it again.
			if (!errorShown) {
				onDownloadFailed();
			}
			return;
		}
		// ViewerTest parses this line, taking the page as everything after ", page " and the URL
		// as the text between ", url " and the page, so keep this field order.
		Log.i(TAG, "showing a photo from " + provider.getClass().getSimpleName() + ", source "
				+ provider.getCurrentSource() + ", url " + provider.getCurrentUrl() + ", page " + provider.getCurrentWeb());
		currentProvider = provider;
		photo = bm;
		// This is the largest scale at which both sides fit. For a 480x800 frame and a 1000x500
		// photo, min(0.48, 1.6) = 0.48, which gives 480x240.
		fittedScale = Math.min((float) frameLayout.getWidth() / bm.getWidth(),
				(float) frameLayout.getHeight() / bm.getHeight());
		scale = fittedScale;
		showScaled();
		photoCount++;
		// photoCount counts from one, so with a filter of 3 a new ad is requested on the 3rd, 6th
		// and 9th photo. The filter must not be zero, or the remainder throws ArithmeticException.
		if (photoCount % getAdmobFilter() == 0) {
			adView.loadAd(new AdRequest());
		}
	}

	/**
	 * Multiplies the scale by factor, never going below the fitted scale.
	 */
	private void zoom(float factor) {
		if (photo != null) {
			// Clamped at the fitted scale. At 0.48 a zoom-out gives 0.384, which is raised back to
			// 0.48; a zoom-in gives 0.6.
			scale = Math.max(fittedScale, scale * factor);
			showScaled();
		}
	}

	private void showScaled() {
		// Each step scales from the loaded photo, not the last scaled one, so repeated steps lose
		// no detail. Each side is kept at one pixel or more because createScaledBitmap rejects
		// zero, which a frame not yet laid out (scale 0) would give.
		webImage.setBitmap(Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(photo.getWidth() * scale)),
				Math.max(1, Math.round(photo.getHeight() * scale)), true));
		webImage.invalidate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE, 0, getText(R.string.save_image_menuitem_label));
		menu.add(0, MENU_WALLPAPER, 1, getText(R.string.set_wallpaper_menuitem_label));
		menu.add(0, MENU_SHARE, 2, getText(R.string.shared_menu_label));
		menu.add(0, MENU_SAVE_PUZZLE, 3, getText(R.string.save_as_puzzle_src));
		menu.add(0, MENU_PLAY_PUZZLE, 4, getText(R.string.play_puzzle));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			savePhoto("", UsageType.Save);
			break;
		case MENU_WALLPAPER:
			setWallpaper();
			break;
		case MENU_SHARE:
			share();
			break;
		case MENU_SAVE_PUZZLE:
			// The puzzle reads this folder: the storage folder name with "puzzle" appended.
			savePhoto("puzzle", UsageType.Puzzle);
			break;
		case MENU_PLAY_PUZZLE:
			Intent intent = new Intent(this, PuzzleActivity.class);
			// The puzzle gets the storage folder itself, not the puzzle subfolder, together with
			// the ad unit id, under the keys "Folder" and "AdmobId".
			intent.putExtra("Folder", getStorageFolderName());
			intent.putExtra("AdmobId", getAdmobId());
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Writes the shown photo as a PNG with a random name into external storage plus the storage
	 * folder name plus subFolder, on a worker thread.
	 */
	private void savePhoto(String subFolder, UsageType type) {
		// Nothing has loaded yet, so there is no toast and no file.
		if (photo == null) {
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getText(R.string.sdcard_mount_error_msg), Toast.LENGTH_LONG).show();
			return;
		}
		// The parts are joined as strings, so the folder name needs its own leading and trailing
		// separators. With "/hdr-photo/", the puzzle copy goes to .../hdr-photo/puzzle/<uuid>.png.
		final File file = new File(Environment.getExternalStorageDirectory() + getStorageFolderName() + subFolder,
				UUID.randomUUID().toString() + ".png");
		// The worker keeps the bitmap and the log taken now, so loading another photo meanwhile
		// does not change what is saved.
		final Bitmap pic = photo;
		final UsageLog usageLog = new UsageLog(type, currentProvider);
		final ProgressDialog dialog = ProgressDialog.show(this, null, getText(R.string.photo_processing_label), true);
		new Thread(new Runnable() {
			public void run() {
				boolean saved = false;
				// The result of mkdirs is not checked. If the folder cannot be made, the stream's
				// IOException is logged and saved stays false.
				file.getParentFile().mkdirs();
				try {
					FileOutputStream out = new FileOutputStream(file);
					try {
						// compress returns false when it cannot write, which also counts as a
						// failed save; the stream is closed either way.
						saved = pic.compress(Bitmap.CompressFormat.PNG, 90, out);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "error to save image to " + file, e);
				}
				if (saved) {
					// The use is logged only after a successful write.
					UsageLogger.getInstance().addUsageLog(usageLog);
				}
				final String msg = saved ? getString(R.string.save_image_msg) + " "
						+ getString(R.string.save_image_path_msg) + " " + file.getAbsolutePath()
						: getString(R.string.sdcard_mount_error_msg);
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						Toast.makeText(AbstractRandomDisplayActivity.this, msg, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	private void setWallpaper() {
		if (photo == null) {
			Toast.makeText(this, getText(R.string.set_wallpaper_error_msg1), Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getText(R.string.set_wallpaper_msg1), Toast.LENGTH_SHORT).show();
		// Taken now on the UI thread for the worker thread.
		final Bitmap pic = photo;
		final UsageLog usageLog = new UsageLog(UsageType.Wallpaper, currentProvider);
		new Thread(new Runnable() {
			public void run() {
				int msg = R.string.set_wallpaper_msg2;
				try {
					WallpaperManager.getInstance(AbstractRandomDisplayActivity.this).setBitmap(pic);
					// The use is logged only if setBitmap returned without an IOException.
					UsageLogger.getInstance().addUsageLog(usageLog);
				} catch (IOException e) {
					Log.e(TAG, "set wallpaper failed", e);
					msg = R.string.set_wallpaper_error_msg2;
				}
				ToastUtils.showToast(getString(msg), webImage, AbstractRandomDisplayActivity.this);
			}
		}).start();
	}

	/**
	 * Shares the shown photo's web page, or its image URL when the provider knows no page.
	 */
	private void share() {
		// currentProvider is set together with photo, so nothing happens before the first photo.
		if (currentProvider == null) {
			return;
		}
		String web = currentProvider.getCurrentWeb();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// A null or empty page falls back to the image URL.
		intent.putExtra(Intent.EXTRA_TEXT, web == null || "".equals(web) ? currentProvider.getCurrentUrl() : web);
		startActivity(Intent.createChooser(intent, getText(R.string.shared_menu_label)));
	}

	/**
	 * Called on the loading thread.
	 */
	public void onDownloadFailed() {
		// Reached from the loading thread through the provider, and from loadPhoto on the UI
		// thread when no provider is picked.
		errorShown = true;
		ToastUtils.showToast(getString(R.string.search_failed_error_msg), webImage, this);
	}

	/**
	 * A network error is treated like any failed download.
	 */
	public void onNetworkError() {
		onDownloadFailed();
	}

	/**
	 * May return null, which shows the failure toast.
	 */
	protected abstract ImageProvider getImageProvider();

	/**
	 * Used only for providers without keywords of their own.
	 */
	protected abstract String[] getKeywords();

	/**
	 * Appended straight to the external storage path and passed to the puzzle.
	 */
	protected abstract String getStorageFolderName();

	/**
	 * Used for the banner here and handed to the puzzle.
	 */
	protected abstract String getAdmobId();

	/**
	 * A new ad is asked for after every this many photos.
	 */
	protected abstract int getAdmobFilter();
}
