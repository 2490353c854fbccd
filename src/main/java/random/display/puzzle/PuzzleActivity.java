/*
 * Runs a picture puzzle game. The player first picks a 3x3 or 4x4 grid, then an image is fetched
 * from the provider for the folder named in the launch intent and handed to a puzzle view. The
 * player can switch between that view and the whole image, and the isAnswer flag tracks which of
 * the two is showing. The back key, the menu titles and playNext all read that flag. When the view
 * reports a match, a background thread waits two seconds and then loads the next image into the
 * same view. Setup runs in order: onCreate, then the mode dialog, then init, which loads the image
 * before it builds the view.
 */
package random.display.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import random.display.hdr.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import random.display.provider.SDStorageImageProvider;
import random.display.utils.AdContainerListener;
import random.display.utils.ToastUtils;

public class PuzzleActivity extends Activity {
	private final static String TAG = "PuzzleActivity";
	
	
	private static SDStorageImageProvider m_ImageProvider;
	private FrameLayout mainLayout;
	private  LinearLayout admobContainer;
	private ImageView answer;
	private AbstractPuzzleView puzzleView;
	private Bitmap pic;
	/**
	 * Set by the mode dialog before init runs; it decides whether init builds a Puzzle3x3 or a
	 * Puzzle4x4 view.
	 */
	private boolean mode3x3 = true;
	private Thread thread;
	/**
	 * True while the whole image is shown in place of the puzzle view.
	 */
	private boolean isAnswer = false;
	private String admobId;
	private String storagePath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.puzzle);
		
		// The launch intent must carry extras holding "Folder" and "AdmobId", since getExtras() is
		// dereferenced directly.
		String folderName = this.getIntent().getExtras().getString("Folder");
		admobId = this.getIntent().getExtras().getString("AdmobId");
		
		// The provider folder is the given folder name with "puzzle" appended, e.g. "pics/"
		// becomes "pics/puzzle".
		m_ImageProvider = new SDStorageImageProvider(folderName + "puzzle");
		
		Log.d(TAG, "Folder Name: " + folderName);
		
		mainLayout = (FrameLayout) findViewById(random.display.hdr.R.id.puzzleLayout);
		admobContainer = (LinearLayout) findViewById(random.display.hdr.R.id.admodLayout);
		answer = (ImageView) findViewById(random.display.hdr.R.id.answerView);
		// Game setup waits for a grid choice, because init is only called from the dialog's click
		// handler.
		showPuzzleModeDialog();
	}

	private void showPuzzleModeDialog() {
		final CharSequence[] items = { "3x3", "4x4" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select mode");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The item index matches the position in items: 0 is "3x3" and 1 is "4x4".
				switch (item) {
				case 0:
					mode3x3 = true;
					break;
				case 1:
					mode3x3 = false;
					break;
				default:
					PuzzleActivity.this.finish();
				}
				init();
			}
		});
		// Backing out of the choice leaves the puzzle, as there is no game to show.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				PuzzleActivity.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Frees the pixel memory of the previous image before asking the provider for the next one. If
	 * the provider returns null, it posts a toast and finishes the activity, and pic stays null.
	 */
	public void loadPuzzleSrc() {
		
		if (pic != null) {
			pic.recycle();
		}
		
		pic = m_ImageProvider.downloadImage();
		
		if (pic == null) {
			ToastUtils.showToast(getResources().getString(random.display.hdr.R.string.error_no_puzzle_found), mainLayout, this);			
			finish();
		}
	}

	/**
	 * Shows the current image unscrambled by putting the same bitmap into the answer view and
	 * hiding the puzzle view.
	 */
	private void showAnswer() {
		isAnswer = true;
		answer.setImageBitmap(pic);
		puzzleView.setVisibility(View.GONE);
		answer.setVisibility(View.VISIBLE);
	}

	private void playPuzzle() {
		isAnswer = false;
		puzzleView.setVisibility(View.VISIBLE);
		answer.setVisibility(View.GONE);
	}

	/**
	 * Loads the next image on the calling thread, then updates the view in a Runnable posted to
	 * it, so the update runs on the UI thread even when called from the match thread. If the
	 * answer was showing, it also switches back to the puzzle.
	 */
	private void playNext() {
		loadPuzzleSrc();
		puzzleView.post(new Runnable() {
			public void run() {
				puzzleView.setVisibility(View.GONE);
				puzzleView.setBitmap(pic);
				puzzleView.setVisibility(View.VISIBLE);
				
				if(isAnswer) {
					playPuzzle();
				}
			}
		});
	}

	private void init() {
		loadPuzzleSrc();
		// With no image the activity is finishing, so no game is set up.
		if (pic == null)
			return;
		// Each call replaces any earlier banner in the ad container.
		admobInit();
		if (mode3x3)
			puzzle3x3Initial();
		else
			puzzle4x4Initial();
		// The two-second sleep on a separate thread keeps the solved picture on screen before
		// playNext swaps in a new one, without blocking the UI thread.
		puzzleView.setOnMatchListener(new AbstractPuzzleView.MatchListener() {
			public void onMatch() {
				thread = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						playNext();
					}
				});
				thread.start();
			}
		});
		// Each game starts on the puzzle with the answer view hidden.
		playPuzzle();
	}

	/**
	 * Builds a 3x3 view around the loaded image and centers it in the frame layout at its own
	 * size. puzzle4x4Initial is identical apart from the view class.
	 */
	private void puzzle3x3Initial() {
		puzzleView = new Puzzle3x3(this);
		puzzleView.setBitmap(pic);
		puzzleView.setLayoutParams(new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mainLayout.addView(puzzleView);
		mainLayout.invalidate();
	}

	private void puzzle4x4Initial() {
		puzzleView = new Puzzle4x4(this);
		puzzleView.setBitmap(pic);
		puzzleView.setLayoutParams(new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mainLayout.addView(puzzleView);
		mainLayout.invalidate();
	}

	/**
	 * Removes any earlier banner first, so the container holds only this one. The container is
	 * passed to AdContainerListener so it can act on it when ad events arrive.
	 */
	private void admobInit() {
		AdView adView = new AdView(this, AdSize.BANNER, this.admobId);
		admobContainer.removeAllViews();
		admobContainer.addView(adView);
		adView.setAdListener(new AdContainerListener(admobContainer));
		adView.loadAd(new AdRequest());
	}
	
	/**
	 * While the answer is showing, Back returns to the puzzle instead of leaving the activity.
	 * Every other case gets the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		boolean ret = false;
		
		if(isAnswer && KeyEvent.KEYCODE_BACK == keyCode) {
			playPuzzle();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	/**
	 * Item ids 0 and 1 are the ones onOptionsItemSelected switches on.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getText(random.display.hdr.R.string.show_anwser));
		menu.add(0, 1, 1, getText(random.display.hdr.R.string.play_next_puzzle));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * getItem(0) relies on the show-answer item being added first. Its title flips to match
	 * isAnswer each time the menu opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(isAnswer) {
			menu.getItem(0).setTitle(getText(random.display.hdr.R.string.play_puzzle));
		} else {
			menu.getItem(0).setTitle(getText(random.display.hdr.R.string.show_anwser));
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Item 0 toggles between the puzzle and the answer. Item 1 skips to a new image.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			if (isAnswer)
				playPuzzle();
			else
				showAnswer();
			break;
		case 1:
			playNext();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private synchronized String getStoragePath() {
		
		if(storagePath == null) {
			String state = Environment.getExternalStorageState();
			
			if (!state.equals(Environment.MEDIA_REMOVED)) {
				File vSDCard = Environment.getExternalStorageDirectory();
				
				File vPath = new File(vSDCard.getParent() + "/"+ vSDCard.getName() + "/" + "puzzle");
				if (!vPath.exists()) {
					vPath.mkdirs();
				}
				
				storagePath = vPath.getAbsolutePath();
			}
		}
		
		return storagePath;
	}
	
	private void onSave(final Bitmap pic) {
		if (pic != null) {
			final Bitmap clonedPic = pic.copy(pic.getConfig() == null?Bitmap.Config.RGB_565:pic.getConfig(), false);
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String strPath = getStoragePath();
					if (strPath != null && clonedPic != null) {
						
						String filename = strPath + "/" + UUID.randomUUID().toString() + ".png";

						FileOutputStream out = null;
					 
						try {
							Log.d(TAG, "trying to save image to " + filename);
							out = new FileOutputStream(filename);
					        clonedPic.compress(Bitmap.CompressFormat.PNG, 90, out);
						} catch (FileNotFoundException e) {
							Log.e(TAG, "error to save image to " + filename, e);
							e.printStackTrace();
						} finally {
							if(out != null) {
								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							clonedPic.recycle();
						}
					}
				}
			});
			thread.start();
		}
	}
}
