/*
 * Downloads a random photo from a Flickr text search on a keyword picked at random from the
 * caller's list. The search result is cached and reused for further random picks. After that, a
 * new keyword, API key index and sort order are chosen and the search runs again. Each photo's own
 * owner field forms its page link.
 */
package random.display.provider.flickr;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import random.display.utils.HttpClientUtils;

/**
 * Search photos by a random keyword, the photo list is refreshed after a few downloads.
 * 
 */
public class FlickrImageProvider extends AbstractFlickrImageProvider {
	
	private JSONArray cache;
	
	private String currentKeyword;
	
	/**
	 * Index into apiKeys, used only while no explicit key is set.
	 */
	private int cacheKeyIndex = 0;
	private int fetchCount = 0;
	
	private Random random = new Random(System.currentTimeMillis());
	
	private String apiKey = null;
	
	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	protected String getCachedApiKey() {
		// An explicitly set key takes precedence over the pool.
		return this.getApiKey() == null ? apiKeys[cacheKeyIndex] : this.getApiKey();
	}
	
	@Override
	public void initialize() {

	}

	@Override
	public Bitmap downloadImage(String[] strKeywords) {
		String strKeyword = "";
		try {
			// fetchCount is 0 after a search and rises by one per cached pick, so one search
			// serves six downloads: the searching call and five more. The seventh call searches
			// again.
			if(cache == null || fetchCount >= 5) {
				this.cacheKeyIndex = random.nextInt(apiKeys.length);
				strKeyword = strKeywords[random.nextInt(strKeywords.length)];
				currentKeyword = strKeyword;
				
				Log.d("FlickrImageProvider", "choosed keyword: " + strKeyword);
					
				cache = this.listPhotos(strKeyword);
				fetchCount = 0;
			}
			else {
				fetchCount ++;
				// Used only in the failure log message.
				strKeyword = "cache";
			}
			
			// A failed search leaves cache null, so this throws; the catch returns null and the
			// next call searches again.
			JSONObject jsSelected = cache.getJSONObject(random.nextInt(cache.length()));
			String userId = jsSelected.getString("owner");
			Bitmap bm = downloadFlickrImage(this.getCachedApiKey(), jsSelected, userId);
			if(bm == null && this.getImageProviderListener() != null) {
				this.getImageProviderListener().onDownloadFailed();
			}

			return bm;
		} catch (Exception e) {
			Log.e("FlickrImageProvider", "list photo with " + strKeyword, e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Search by given keyword, the result json array({"photo": []}). 
	 */
	private JSONArray listPhotos(String keyword) throws IOException, JSONException {
		
		String strJSON = HttpClientUtils.doGet(String.format(SEARCH_URL, this.getCachedApiKey(), URLEncoder.encode(keyword), getSortBy()));
		
		strJSON = strJSON.substring("jsonFlickrApi(".length());
		strJSON = strJSON.substring(0, strJSON.length() - 1);
		
		JSONObject jsRoot = new JSONObject(strJSON);
		
		if(!"ok".equals(jsRoot.getString("stat"))) {
			Log.e("FlickrImageProvider", "list photo with " + keyword + " failed, code: " + jsRoot.getString("err"));
			return null;
		}
		else {
			return jsRoot.getJSONObject("photos").getJSONArray("photo");
		}
		
	}
	
	private String getSortBy() {
		float randomNum = random.nextFloat();
		// About 60% relevance, 15% interestingness-asc and 25% date-posted-desc; for example, 0.7
		// falls in the second band.
		return randomNum < 0.6 ? "relevance" : randomNum < 0.75 ? "interestingness-asc" : "date-posted-desc"; 
	}
	
	
	@Override
	public String getCurrentKeyword() {
		return this.currentKeyword;
	}
	

	
}
