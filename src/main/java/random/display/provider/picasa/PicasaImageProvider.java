/*
 * Serves random photos from keyword searches. Each new query picks one keyword at random from the
 * caller's array and caches the returned entries. Later calls draw random entries from that cache
 * until a use limit is reached, and then a fresh keyword is drawn and queried. getCurrentKeyword
 * reports the keyword behind the cached results.
 */
package random.display.provider.picasa;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import random.display.utils.HttpClientUtils;

public class PicasaImageProvider extends AbstractPicasaImageProvider
{

	private  Random randomSeed =  new Random(System.currentTimeMillis());
	private JSONArray cache = null;
	private String choosedKeyword = null;

    /**
     * A new query sets this to 0 and each reuse adds 1 while it is below 5. One query therefore
     * serves six downloads: the query itself plus five reuses.
     */
    private int fetchCount = 0;


	@Override
	public void initialize() {

    }


	private JSONObject doQuery(String keyword) throws IOException,
			JSONException {
		String result = HttpClientUtils.doGet(String.format(
				SEARCH_URL, URLEncoder.encode(keyword)));

		return result == null ? null : new JSONObject(result);
	}


	@Override
	public Bitmap downloadImage(String[] keywords) {
		Bitmap bitmapDownloaded = null;

		// A null or empty keyword array returns null without touching the cache or the counter.
		if (keywords == null || keywords.length == 0) {
			return bitmapDownloaded;
		}
		try {
			JSONObject jsEntry;

            // 還有 cache 且取用次數還沒抵達上限時沿用 cache
            if(cache !=null && fetchCount < 5){

                // The keywords passed in are ignored while the cache is reused, so a changed
                // keyword list takes effect only at the next query.
                fetchCount++;
            }
            else{
			    // 隨機取用一個關鍵字
			    choosedKeyword = keywords[randomSeed.nextInt(keywords.length)];

                Log.d("PicasaImageProvider", "choosed keyword: " + choosedKeyword);

			    JSONObject jsRoot = doQuery(choosedKeyword);
			    if (jsRoot == null || jsRoot.getJSONObject("feed") == null
					    || jsRoot.getJSONObject("feed").getJSONArray("entry") == null
					    || jsRoot.getJSONObject("feed").getJSONArray("entry").length() == 0) {
				    Log.e("PicasaImageProvider", "the keyword "
						    + choosedKeyword + " doesn't have any feedback while querying.");
				    // An empty result returns early and leaves the previous cache and counter as
				    // they were. Because the counter is still at its limit, the next call queries
				    // again.
				    return null;
			    }
                cache = jsRoot.getJSONObject("feed").getJSONArray("entry");
                fetchCount = 0;
            }
            // Entries are drawn uniformly with replacement, so the same photo can come up again
            // before the next query.
            jsEntry = cache
                    .getJSONObject(randomSeed.nextInt(cache.length()));
            bitmapDownloaded = downloadPicasaImage(jsEntry);

        } catch (IOException e) {
            Log.e("PicasaImageProvider", "the keyword "
                    + choosedKeyword + " IOException.", e);
        } catch (JSONException e) {
            Log.e("PicasaImageProvider", "the keyword "
                    + choosedKeyword + " JSONException.", e);
        }
        return bitmapDownloaded;
	}

	@Override
	public String getCurrentKeyword() {
		// This is the keyword of the last query, including one whose result was empty.
		return choosedKeyword;
	}




}
