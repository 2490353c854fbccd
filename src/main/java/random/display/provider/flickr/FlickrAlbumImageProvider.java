/*
 * Shows photos from a list of Flickr photosets, one set at a time. listPhotos picks the next set
 * id and fetches its photo list with the API key chosen at construction. It also remembers the set
 * owner, whose id forms each photo's page link. downloadImage takes entries from that cached list,
 * either in order until the list runs out or at random for six picks, and hands each one to
 * downloadFlickrImage. A cached list is also dropped 30 minutes after it was fetched, and the
 * strKeywords argument is not used.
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
 * Choose image randomly from the photo set setted. Cache json array result as phot list,
 * downlaod image by these result.
 *
 */
public class FlickrAlbumImageProvider extends AbstractFlickrImageProvider {
	
	private static final int EXPIRED_MINUTES = 30;

	private Random randomSeed = new Random(System.currentTimeMillis());

	private String[] albumId;
	
	/**
	 * Field initializers run in order, so randomSeed already exists here; the key stays fixed for
	 * the object's life.
	 */
	private String cachedApiKey = apiKeys[randomSeed.nextInt(apiKeys.length)];
	
	/* photo list refreshed in {EXPIRED_MINUTES} minutes */
	private JSONArray cachedArray;

	private String cachedOwner;
	
	private Date cachedDateTime = Calendar.getInstance().getTime();
	
	/**
	 * displayIndex is the position in cachedArray last shown and albumIndex the position in
	 * albumId last listed; both start at -1 so the first step lands on 0.
	 */
	private int displayIndex = -1;
	private int albumIndex = -1;
	private boolean randomMode = false;
	private int fetchCount = 0;
	
	public FlickrAlbumImageProvider() {
	}
	
	public FlickrAlbumImageProvider(String[] albumId) {
		this.albumId = albumId;
	}

	public boolean isRandomMode() {
		return randomMode;
	}

	public void setRandomMode(boolean randomMode) {
		this.randomMode = randomMode;
	}

	public String[] getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String[] albumId) {
		this.albumId = albumId;
	}

	@Override
	public void initialize() {
	}
	
	private JSONObject getNextImageEntry() throws JSONException, IOException {
		JSONObject jObj = null;		
		
		if(cachedArray == null || cacheExpired()) {
			displayIndex = -1;
			cachedArray = listPhotos();
		}
		
		if(cachedArray != null && cachedArray.length() != 0) {
			displayIndex ++;
			
			// With 3 photos, successive calls return entries 0, 1 and 2; taking entry 2 drops the
			// list, so the following call lists the next set.
			if(displayIndex < cachedArray.length() - 1) {
				jObj = cachedArray.getJSONObject(displayIndex);
			}
			else if(displayIndex == cachedArray.length() - 1) {		/* last image in last display cycle */
				jObj = cachedArray.getJSONObject(displayIndex);
				cachedArray = null;
				displayIndex = -1;
				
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
		
		// fetchCount is reset to 0 on listing and raised after each pick, so it reaches 6 after
		// the sixth pick and the seventh call lists again; picks may repeat.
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
			
			// cachedOwner comes from the same listing as jObj, so the page link uses that set's
			// owner.
			bitmap = downloadFlickrImage(cachedApiKey, jObj, cachedOwner);
			if(bitmap == null) dispatchDownloadFailed();
		} 
		catch (Exception e) {
			Log.e("FlickrImageProvider", "list photo with " + getAlbumId(), e);
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	private boolean cacheExpired() {
		// Working on a clone keeps cachedDateTime unchanged; Date carries minute values past 59
		// into the hour, so 10:45 plus 30 gives 11:15.
		Date dCheck = (Date) cachedDateTime.clone();
		dCheck.setMinutes(dCheck.getMinutes() + EXPIRED_MINUTES);
		
		return Calendar.getInstance().getTime().after(dCheck);
	}
	
	private String choosedAlbumId;
	
	private String nextAlbumId( ) {
		if(isRandomMode()) {
			albumIndex = randomSeed.nextInt(getAlbumId().length);
		}
		else {
			// Round robin: with 3 ids, albumIndex goes 0, 1, 2, 0. An empty albumId array throws
			// in either mode, and downloadImage catches it.
			albumIndex = albumIndex >= getAlbumId().length - 1 ? 0 : albumIndex + 1;
		}
		
		choosedAlbumId = getAlbumId()[albumIndex];
		return choosedAlbumId;
	}

	
	private JSONArray listPhotos() throws IOException, JSONException {
		/* restart the expiry period of the photo list */
		cachedDateTime = Calendar.getInstance().getTime();
		
		// The expiry clock has already restarted, even if this request or its parsing fails.
		String strJSON = HttpClientUtils.doGet(String.format(LISTPHOTOSET_URL, cachedApiKey, URLEncoder.encode(nextAlbumId())));
		
		strJSON = strJSON.substring("jsonFlickrApi(".length());
		strJSON = strJSON.substring(0, strJSON.length() - 1);
		
		JSONObject jsRoot = new JSONObject(strJSON);
		
		if(!"ok".equals(jsRoot.getString("stat"))) {
			Log.e("FlickrImageProvider", "list photo with " + choosedAlbumId + " failed, code: " + jsRoot.getString("err"));
			return null;
		}
		else {
			JSONObject photoset = jsRoot.getJSONObject("photoset");
			// The owner is kept for the page links of photos picked from this list.
			cachedOwner = photoset.getString("owner");
			return photoset.getJSONArray("photo");
		}
	}
	
	@Override
	public String getCurrentKeyword() {
		// Id of the set listed most recently; null before the first listing.
		return choosedAlbumId;
	}
	
}
