/*
 * Records the identity and links of one photo feed entry, then downloads its image. The getters
 * return whatever the most recent entry recorded, so they stay null until downloadPicasaImage has
 * run once. Each call overwrites the id and image address, while the page link changes only when
 * the entry has a matching link.
 */
package random.display.provider.picasa;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import random.display.provider.AbstractImageProvider;
import random.display.utils.HttpClientUtils;

public abstract class AbstractPicasaImageProvider extends AbstractImageProvider
{

	/**
	 * The first template takes the user id and then the album id, and the second takes one search
	 * keyword. Both ask for public JSON results that carry only each entry's id, content and link
	 * fields.
	 */
	protected static final String LIST_PHOTOS_URL = "https://picasaweb.google.com/data/feed/api/user/%s/albumid/%s?imgmax=640&fields=entry(id,content,link)&access=public&alt=json";
	protected static final String SEARCH_URL = "https://picasaweb.google.com/data/feed/api/all?max-results=100&kind=photo&imgmax=640&fields=entry(id,content,link)&access=public&alt=json&q=%s";

	private String lastUrl;
	private String lastWeb;
    private String currentImageId;

    protected Bitmap downloadPicasaImage(JSONObject entry)
            throws JSONException, IOException
    {
        // The entry id is an object whose text sits under "$t", and getJSONObject throws
        // JSONException if it is missing.
        currentImageId = entry.getJSONObject("id").getString("$t");

        // 取得網頁的連結
        JSONArray links = entry.getJSONArray("link");
        for(int i=0; i<links.length(); i++)
        {
            // Only the canonical page link is kept. If several links match, the last one wins, and
            // if none match, lastWeb keeps its earlier value.
            if(links.getJSONObject(i).getString("rel").equals("http://schemas.google.com/photos/2007#canonical"))
            {
                lastWeb = links.getJSONObject(i).getString("href");
                Log.d("PicasaImageProvider", "herf: " + links.getJSONObject(i).getString("href"));
            }
        }

        // The content "src" is the direct image address that gets downloaded, and getCurrentUrl
        // reports it.
        lastUrl = entry.getJSONObject("content").getString(
                "src");

        Log.d("PicasaImageProvider", "try to download image from " + lastUrl);

        // 取得降載的圖片
        return HttpClientUtils.downloadImage("GET", lastUrl);
    }



	@Override
	public String getCurrentSource() {
		return "picasa";
	}

	@Override
	public String getCurrentUrl() {
		return lastUrl;
	}

	@Override
	public String getCurrentWeb() {
		return lastWeb;
	}

    @Override
    public String getCurrentImageId() {
        return currentImageId;
    }
}
