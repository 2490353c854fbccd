/*
 * Shared base for the Flickr providers that turns one photo entry from a listing into a downloaded
 * Bitmap. downloadFlickrImage records the photo id and its Flickr page link, then uses
 * listPhotoSize to ask the getSizes method for every size of that photo. getUrl picks one source
 * URL from those sizes according to fetchType, and that URL is downloaded. The id, page link and
 * picked URL are kept in fields, so the getCurrent methods report the last photo tried. Subclasses
 * build their own listings from the URL templates and supply the API key and owner id.
 */
package random.display.provider.flickr;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import random.display.provider.AbstractImageProvider;
import random.display.utils.HttpClientUtils;

public abstract class AbstractFlickrImageProvider extends AbstractImageProvider {

	/* list photo in some searching, return json array */
	protected static final String SEARCH_URL = "http://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=%s&text=%s&sort=%s&format=json";
	/* list photo in some photoset, return json array */
	protected static final String LISTPHOTOSET_URL = "http://api.flickr.com/services/rest/?method=flickr.photosets.getPhotos&api_key=%s&photoset_id=%s&privacy_filter=1&format=json";
	/* list photo in some stream, return json array */
	protected static final String LISTPHOTOSTREAM_URL = "http://api.flickr.com/services/rest/?method=flickr.people.getPublicPhotos&api_key=%s&user_id=%s&per_page=500&format=json";
	/* list all size of one photo */
	protected static final String GETSIZE_URL = "http://api.flickr.com/services/rest/?method=flickr.photos.getSizes&api_key=%s&photo_id=%s&format=json";

	/**
	 * Pool of API keys; subclasses pick one by a random index for their requests.
	 */
	protected static String[] apiKeys = {"YOUR_FLICKR_API_KEY_1", "YOUR_FLICKR_API_KEY_2", 
		"YOUR_FLICKR_API_KEY_3", "YOUR_FLICKR_API_KEY_4"};
	
	/**
	 * Size labels as they appear in a getSizes answer; getUrl matches them by exact text.
	 */
	protected static final String NONSTANDARD = "Medium 640";
	protected static final String LARGE = "Large";
	protected static final String MEDIUM = "Medium";
	
	protected String currentImageId;
	
	
	/**
	 * Source URL picked for the last photo; it is left unchanged when that photo's size listing
	 * fails.
	 */
	protected String lastUrl;
	
	/**
	 * Flickr page of the last photo tried, built from the owner id and the photo id.
	 */
	protected String lastWeb;
	
	/**
	 * Values for fetchType; the int field defaults to 0, so LARGE_FIRST applies until setFetchType
	 * is called.
	 */
	public static final int NONSTRANDARD_FIRST = 1;
	public static final int LARGE_FIRST = 0;

	private int fetchType;
	
	
	public int getFetchType() {
		return fetchType;
	}
	public void setFetchType(int fetchType) {
		this.fetchType = fetchType;
	}
	
	
	/**
	 * Return Large or Medium, order base on fetchType.
	 */
	protected String getUrl(JSONArray sizes) throws JSONException {
		// Maps each label to its source URL; if a label repeats, the last source seen wins.
		HashMap<String, String> hmSizes = new HashMap<String, String>();
		
		for(int i = 0 ; i< sizes.length(); i ++) {
			JSONObject jsSize = sizes.getJSONObject(i);
			hmSizes.put(jsSize.getString("label"), jsSize.getString("source"));
		}
		
		// Order of preference: NONSTRANDARD_FIRST gives Medium 640, Large, Medium; any other value
		// gives Large, Medium 640, Medium. For example, sizes {Medium, Medium 640} yield the
		// Medium 640 source in both orders, and an array with none of the three labels yields
		// null.
		return NONSTRANDARD_FIRST == getFetchType() ? 
				(hmSizes.containsKey(NONSTANDARD) ? hmSizes.get(NONSTANDARD) :
					(hmSizes.containsKey(LARGE) ? hmSizes.get(LARGE) : 
						(hmSizes.containsKey(MEDIUM) ? hmSizes.get(MEDIUM) : null))) : 
				 (hmSizes.containsKey(LARGE) ? hmSizes.get(LARGE) :
					 (hmSizes.containsKey(NONSTANDARD) ? hmSizes.get(NONSTANDARD) : 
						(hmSizes.containsKey(MEDIUM) ? hmSizes.get(MEDIUM) : null)));
	}
	
	/**
	 * List all sizes of one photo.
	 */
	protected JSONArray listPhotoSize(String photoId, String apiKey) throws IOException, JSONException {
		String url = String.format(GETSIZE_URL, apiKey, photoId);
		
		String result = HttpClientUtils.doGet(url);
		// The body looks like jsonFlickrApi({...}), so cutting the prefix and the final character
		// leaves the bare JSON object.
		result = result.substring("jsonFlickrApi(".length());
		result = result.substring(0, result.length() - 1);
		
		JSONObject jsRoot = new JSONObject(result);
		
		// A stat other than ok is logged with its err field and becomes null rather than an
		// exception.
		if(!"ok".equals(jsRoot.getString("stat"))) {
			Log.e("FlickrImageProvider", "list photo size with id " + photoId + " failed, code: " + jsRoot.getString("err"));
			return null;
		}
		else {
			return jsRoot.getJSONObject("sizes").getJSONArray("size");
		}		
	}
	
	
	protected Bitmap downloadFlickrImage(String apiKey, JSONObject jsResult, String userId) throws IOException, JSONException {
		// The id and page link are set before any request, so they already name this photo if the
		// size lookup or the download fails.
		currentImageId = jsResult.getString("id");
		lastWeb = "http://www.flickr.com/photos/" + userId + "/" + currentImageId;
		
		Log.d("FlickrImageProvider", "href: http://www.flickr.com/photos/" + userId + "/" + currentImageId);
		JSONArray aSize = listPhotoSize(currentImageId, apiKey);
		// A failed size listing gives no photo.
		if(aSize == null) return null;
		String strUrl = getUrl(aSize);
		lastUrl = strUrl;
		
		Log.d("FlickrImageProvider", "download image from: " + strUrl);
		
		return HttpClientUtils.downloadImage("GET", strUrl);
	}
	
	@Override
	public String getCurrentSource() {
		return "flickr";
	}
	@Override
	public String getCurrentUrl() {
		return this.lastUrl;
	}
	@Override
	public String getCurrentWeb() {
		return this.lastWeb;
	}
	
	@Override
	public String getCurrentImageId() {
		return this.currentImageId;
	}
	
}
