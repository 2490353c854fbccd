/*
 * Shows photos from the public photo streams of a list of Flickr users, one user at a time.
 * listPhotos picks the next user id, fetches up to 500 of that user's public photos with the API
 * key chosen at construction, and caches the list. downloadImage takes entries from the cache
 * either in order until the list runs out or at random for six picks. It passes each entry, with
 * the listed user id for the page link, to downloadFlickrImage. Lists older than 30 minutes are
 * fetched again, and strKeywords is ignored.
 */
package random.display.provider.flickr;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import random.display.utils.HttpClientUtils;

/**
 * Choose image randomly from the photo stream setted. Cache json array result as photo list,
 * downlaod image by these result.
 * 
 *
 */
public class FlickrPhotoStreamImageProvider extends AbstractFlickrImageProvider {
	
	private static final int EXPIRED_MINUTES = 30;

	private Random randomSeed = new Random(System.currentTimeMillis());

	private String[] userId;
	
	/**
	 * randomSeed is initialised first by field order; the key stays fixed for the object's life.
	 */
	private String cachedApiKey = apiKeys[randomSeed.nextInt(apiKeys.length)];
	
	/* photo list refreshed in {EXPIRED_MINUTES} minutes */
	private JSONArray cachedArray;

	private Date cachedDateTime = Calendar.getInstance().getTime();
	
	/**
	 * imageIndex is the position last shown in cachedArray and userIndex the position last listed
	 * in userId; both start at -1 so the first step lands on 0.
	 */
	private int imageIndex = -1;
	private int userIndex = -1;
	private boolean randomMode = false;
	private int fetchCount = 0;
	
	public FlickrPhotoStreamImageProvider() {
		
	}
	
	public FlickrPhotoStreamImageProvider(String[] userId) {
		this.userId = userId;
	}

	public boolean isRandomMode() {
		return randomMode;
	}

	public void setRandomMode(boolean randomMode) {
		this.randomMode = randomMode;
	}

	public String[] getUserId() {
		return userId;
	}

	public void setUserId(String[] userId) {
		this.userId = userId;
	}

	@Override
	public void initialize() {
		
	}
	
	private JSONObject getNextImageEntry() throws JSONException, IOException {
		JSONObject jObj = null;		
		
		if(cachedArray == null || cacheExpired()) {
			imageIndex = -1;
			cachedArray = listPhotos();
		}
		
		if(cachedArray != null && cachedArray.length() != 0) {
			imageIndex ++;
			
			// Taking the last entry drops the list, so the next call moves on to the next user; a
			// one-photo list is used once.
			if(imageIndex < cachedArray.length() - 1) {
				jObj = cachedArray.getJSONObject(imageIndex);
			}
			else if(imageIndex == cachedArray.length() - 1) {
				jObj = cachedArray.getJSONObject(imageIndex);
				cachedArray = null;
				imageIndex = -1;
			}
		}
		else {
			// A failed or empty listing reports a network error and yields null; the next call
			// lists again.
			cachedArray = null;
			this.getImageProviderListener().onNetworkError();
		}
		
		return jObj;
	}
	
	private JSONObject getRandomImageEntry() throws JSONException, IOException {
		JSONObject jObj = null;		
		
		// fetchCount is reset on listing and raised after each pick, so it reaches 6 after six
		// picks and the seventh call lists again.
		if(cachedArray == null || cacheExpired() || fetchCount > 5) {
			fetchCount = 0;
			cachedArray = listPhotos();
		}
		
		if(cachedArray != null && cachedArray.length() != 0) {
			fetchCount ++;
			jObj = cachedArray.getJSONObject(randomSeed.nextInt(cachedArray.length()));
			
		}
		else {
			cachedArray = null;
			this.getImageProviderListener().onNetworkError();
		}
		
		return jObj;
	}

	@Override
	public Bitmap downloadImage(String[] strKeywords) {
		Bitmap bitmap = null;
		JSONObject jObj = null;
		try {
			if(isRandomMode()) jObj = getRandomImageEntry(); 
			else jObj = getNextImageEntry();
			
			if(jObj == null) return null;
			
			// choosedUserId was set by the listing that produced jObj, so it names the user whose
			// stream holds this photo.
			bitmap = downloadFlickrImage(cachedApiKey, jObj, choosedUserId);
			if(bitmap == null) dispatchDownloadFailed();
		} 
		catch (Exception e) {
			Log.e("FlickrImageProvider", "list photo with " + getUserId(), e);
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	private boolean cacheExpired() {
		Date dCheck = (Date) cachedDateTime.clone();
		// Adding to a clone leaves cachedDateTime as it was; a list fetched at 9:50 expires after
		// 10:20.
		dCheck.setMinutes(dCheck.getMinutes() + EXPIRED_MINUTES);
		
		return Calendar.getInstance().getTime().after(dCheck);
	}
	
	private String choosedUserId;
	
	private String nextUserId( ) {
		if(isRandomMode()) {
			userIndex = randomSeed.nextInt(getUserId().length);
		}
		else {
			// Round robin over userId: with 2 ids, the index goes 0, 1, 0, 1. An empty array
			// throws in either mode, and downloadImage catches it.
			userIndex = userIndex >= getUserId().length - 1 ? 0 : userIndex + 1;
		}
		
		choosedUserId = getUserId()[userIndex];
		return choosedUserId;
	}

	
	private JSONArray listPhotos() throws IOException, JSONException {
		/* restart the expiry period of the photo list */
		cachedDateTime = Calendar.getInstance().getTime();
		
		// The expiry time has already restarted, even if this request fails; per_page=500 caps the
		// size of one listing.
		String strJSON = HttpClientUtils.doGet(String.format(LISTPHOTOSTREAM_URL, cachedApiKey, URLEncoder.encode(nextUserId())));
		
		strJSON = strJSON.substring("jsonFlickrApi(".length());
		strJSON = strJSON.substring(0, strJSON.length() - 1);
		
		JSONObject jsRoot = new JSONObject(strJSON);
		
		if(!"ok".equals(jsRoot.getString("stat"))) {
			Log.e("FlickrImageProvider", "list photo with " + choosedUserId + " failed, code: " + jsRoot.getString("err"));
			return null;
		}
		else {
			 return jsRoot.getJSONObject("photos").getJSONArray("photo");
		}
		
	}
	
	@Override
	public String getCurrentKeyword() {
		// User id of the most recent listing; null before the first one.
		return choosedUserId;
	}
	
}
