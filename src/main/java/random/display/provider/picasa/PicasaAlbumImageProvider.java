/*
 * Serves images from a list of configured user and album pairs. Each refill of a cached entry list
 * first moves to another album, then fetches that album's feed. In sequential mode entries are
 * shown in order until the list runs out. In random mode the list is sampled until a pick limit is
 * reached, and in both modes a list is dropped after 30 minutes. setUserId and setAlbumId must be
 * called before the first download. Control runs from downloadImage to an entry picker, then to
 * listEntries, nextAlbum and listPhotos, and finally to the inherited downloadPicasaImage.
 */
package random.display.provider.picasa;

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

public class PicasaAlbumImageProvider extends AbstractPicasaImageProvider
{
	/**
	 * Both modes share this cache, and null means the next call fetches a new list from the next
	 * album. cachedDateTime is the time of the last fetch, and cacheExpired measures from it.
	 */
	private JSONArray cachedArray;
	private Date cachedDateTime;

	private String choosedUserId;
	private String choosedAlbumId;
	/**
	 * These are parallel arrays, and nextAlbum reads the same index from both. Random mode draws
	 * the index from userId's length, and sequential mode wraps at albumId's length, so the two
	 * arrays must be the same length.
	 */
	private String[] userId;
	private String[] albumId;

    /**
     * displayIndex is -1 when nothing from the current list has been shown yet. albumIndex starts
     * at -1 so the first sequential nextAlbum lands on index 0.
     */
    private int displayIndex = -1;
    private int albumIndex = -1;

    /**
     * Counts random picks from the current list. A fetch resets it to 0 and each pick adds 1, so
     * the check "> 5" allows six picks per list: the counter reaches 6 and the seventh call
     * fetches again.
     */
    private int fetchCount = 0;
	private final static int EXPIRED_MINUTES = 30;

    private boolean randomMode = false;
    private Random randomSeed;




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

	public String[] getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String[] albumId) {
		this.albumId = albumId;
	}

    public PicasaAlbumImageProvider()
    {
        // The first call still fetches, because cachedArray starts null whatever this timestamp
        // is.
        cachedDateTime = Calendar.getInstance().getTime();
        randomSeed = new Random(System.currentTimeMillis());
    }




	@Override
	public void initialize() {

    }

    /**
     * Moves to the next album before every fetch, so each refill of the cache may come from a
     * different album. Returns null when the request fails or the feed has no entries.
     */
    private JSONArray listEntries()
            throws JSONException, IOException {
        // The album advances before every fetch, even one caused only by expiry, so a refill never
        // reloads the album just used.
        nextAlbum();

        JSONObject jsRoot = listPhotos();
        JSONArray jsEntry = null;
        if (jsRoot == null || jsRoot.getJSONObject("feed") == null
                || jsRoot.getJSONObject("feed").getJSONArray("entry") == null
                || jsRoot.getJSONObject("feed").getJSONArray("entry").length() == 0) {
            Log.e("PicasaImageProvider", "the album id " + getAlbumId()
                    + " doesn't have any feedback while querying.");
        } else {
            jsEntry = jsRoot.getJSONObject("feed").getJSONArray(
                    "entry");

        }
        return jsEntry;
    }

    @Override
    public Bitmap downloadImage(String[] keywords) {
        Bitmap bitmapDownloaded = null;
        try {
            JSONObject jsObj = null;
            if (isRandomMode())
            {
                jsObj = getRandomImageEntry();
            }else{
                jsObj  = getNextImageEntry();
            }

            // A null entry means the picker found no list and has already notified the listener.
            // No download is attempted, and IO or JSON failures below are logged and also yield
            // null.
            bitmapDownloaded = jsObj == null ? null : downloadPicasaImage(jsObj);
        } catch (IOException e) {
            Log.e("PicasaImageProvider", "the album " + getUserId() + ","
                    + getAlbumId() + " IOException.", e);
        } catch (JSONException e) {
            Log.e("PicasaImageProvider", "the album " + getUserId() + ","
                    + getAlbumId() + " JSONException.", e);
        }

        return bitmapDownloaded;
    }


    private JSONObject  getNextImageEntry() throws JSONException, IOException
    {
        // 是否需要查詢
        if (cachedArray == null || cacheExpired()) {
            // 重置位置
            displayIndex = -1;
            // The time is recorded before the fetch, so even a failed fetch starts a new 30 minute
            // window.
            cachedDateTime = Calendar.getInstance().getTime();
            cachedArray = listEntries();
        }

        JSONObject jObj = null;

        if (cachedArray == null || cachedArray.length() == 0) {
            // An empty or failed fetch leaves cachedArray null, so the next call tries the
            // following album.
            getImageProviderListener().onNetworkError();
        }
        else {
            // Example with 3 entries: successive calls return indexes 0 and 1. The third call
            // returns index 2, the last one, and clears the cache, so the fourth call fetches the
            // next album.
            displayIndex++;
            if(displayIndex < cachedArray.length() - 1 )
            {
                jObj = cachedArray.getJSONObject(displayIndex);
            }
            else if( displayIndex == (cachedArray.length() - 1) )
            {
                // 用完了，下次重新擷取
                jObj = cachedArray.getJSONObject(displayIndex);
                // Clearing the list once it is used up makes sequential mode walk the albums one
                // full list at a time.
                cachedArray = null;
                displayIndex = -1;
            }
        }

        return jObj;
    }

    private JSONObject getRandomImageEntry() throws JSONException, IOException
    {
        // 是否需要查詢
        if (cachedArray == null || cacheExpired() || fetchCount > 5) {

            fetchCount = 0;
            cachedDateTime = Calendar.getInstance().getTime();
            cachedArray = listEntries();
        }

        JSONObject jsonObject = null;

        if (cachedArray == null || cachedArray.length() == 0) {
            getImageProviderListener().onNetworkError();
        }
        else
        {
            fetchCount++;
            // Picks are uniform over the whole list with replacement, so the same entry can repeat
            // within the six picks.
            jsonObject = cachedArray
                    .getJSONObject(randomSeed.nextInt(cachedArray.length()));
        }
        return jsonObject;
    }



    private void nextAlbum()
    {
       if (isRandomMode())
        {
            // Random mode may choose the same album again on the next refill.
            int nIndex = randomSeed.nextInt(getUserId().length);
            choosedUserId = getUserId()[nIndex];
            choosedAlbumId = getAlbumId()[nIndex];
        }
        else{
            // Example with 3 albums: albumIndex goes -1, 0, 1, 2, then back to 0.
            albumIndex  = albumIndex >= getAlbumId().length - 1? 0: albumIndex + 1;
            choosedUserId = getUserId()[albumIndex];
            choosedAlbumId = getAlbumId()[albumIndex];
        }
    }




	private JSONObject listPhotos() throws IOException, JSONException {
        String result = HttpClientUtils.doGet(String.format(
				LIST_PHOTOS_URL, URLEncoder.encode(choosedUserId),
				URLEncoder.encode(choosedAlbumId)));
		// A null response body gives null. Text that does not parse as JSON throws JSONException
		// up to downloadImage.
		return result == null ? null : new JSONObject(result);
	}


	private boolean cacheExpired() {
		// A copy is shifted so the stored fetch time stays unchanged. Example: a fetch at 10:45
		// gives a limit of 11:15, because minutes past 59 roll into the next hour. The cache
		// counts as expired only once the current time is after that limit.
		Date dCheck = (Date) cachedDateTime.clone();
		dCheck.setMinutes(dCheck.getMinutes() + EXPIRED_MINUTES);
		return Calendar.getInstance().getTime().after(dCheck);
	}
}
