/*
 * Serves images from configured albums on a photo service with a JSON API. Album selection and the
 * choice of next or random entry come from the inherited AlbumBasedImageProvider, and this class
 * supplies listEntries and the per-image download. Each download takes two requests. The album
 * listing gives an element id, and an info request for that id gives the original image address
 * and its web page. The address is then fetched, and the getters report the values from the last
 * successful info lookup.
 */
package random.display.provider.taiwan;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import random.display.provider.AlbumBasedImageProvider;
import random.display.utils.HttpClientUtils;

public class PixnetAlbumImageProvider extends AlbumBasedImageProvider
{


	/**
	 * The listing template takes the set id first and the user second, and asks for up to 200
	 * picture elements per page. The info template takes the element id and then the user.
	 */
	protected static final String LIST_PHOTOS_URL = "http://emma.pixnet.cc/album/elements?set_id=%s&user=%s&format=json&type=pic&per_page=200";
    protected static final String LIST_PHOTO_INFO = "http://emma.pixnet.cc/album/elements/%s?user=%s&format=json";

	private String lastUrl;
	private String lastWeb;
    private String currentImageId;

    /**
     * Advances to the next album, then fetches. The API reports success as the string "0" in
     * "error". Any other value, a failed request or an empty element list, yields null.
     */
    @Override
    protected JSONArray listEntries()
            throws JSONException, IOException {
        nextAlbum();

        JSONObject jsRoot = listPhotos();
        JSONArray jsEntry = null;
        // getString throws JSONException if "error" is absent, and that exception reaches
        // downloadImage as a logged failure.
        if (jsRoot == null || !"0".equals(jsRoot.getString("error"))
                    || jsRoot.getJSONArray("elements") == null
                    || jsRoot.getJSONArray("elements").length() == 0) {
            Log.e("PixnetImageProvider", "the album id " + getChoosedAlbumId()
                + " doesn't have any feedback while querying.");
        } else {
            jsEntry = jsRoot.getJSONArray(
                "elements");

        }
        return jsEntry;
    }

    private JSONObject listPhotos() throws IOException, JSONException {
        // The arguments follow the template order: the album id fills set_id and the user id fills
        // user.
        return listPhotos(String.format(
                LIST_PHOTOS_URL, URLEncoder.encode(getChoosedAlbumId()),
                URLEncoder.encode(getChoosedUserId())));
    }




	@Override
	public void initialize() {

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

            // A null entry skips the download, and any exception below is logged so that the
            // method returns null instead of throwing.
            bitmapDownloaded = jsObj == null ? null : downloadPixnetImage(jsObj);
		} catch (IOException e) {
			Log.e("PixnetImageProvider", "the album " + getChoosedUserId() + ","
                    + getChoosedAlbumId() + " IOException.", e);
		} catch (JSONException e) {
			Log.e("PixnetImageProvider", "the album " + getChoosedUserId() + ","
                    + getChoosedAlbumId()  + " JSONException.", e);
		}

		return bitmapDownloaded;
	}

    protected Bitmap downloadPixnetImage(JSONObject entry)
            throws JSONException, IOException
    {

        // The id is recorded before the info lookup, so it is set even when that lookup fails.
        currentImageId = entry.getString("id");

        // 取得降載的網址
        JSONObject jsInfo = getPhotoInfo(currentImageId, getChoosedUserId());

        if(jsInfo == null)
        {
            // Returning here leaves lastUrl and lastWeb unchanged from the previous image.
            return null;
        }

       // "original" is the full-size image that gets downloaded, and "url" is the photo's web page
       // that getCurrentWeb reports.
       lastUrl =  jsInfo.getString("original");
       lastWeb =  jsInfo.getString("url");

       Log.d("PixnetImageProvider", "try to download image from "
            + lastUrl);

       // 取得降載的圖片
       return HttpClientUtils.downloadImage("GET", lastUrl);
    }


    private JSONObject getPhotoInfo(String id, String user)
            throws JSONException, IOException
    {
        JSONObject jsInfo = null;

        // 取得降載的網址
        String data = HttpClientUtils.doGet(String.format(
                LIST_PHOTO_INFO, id, user));
        // A null or empty body returns null without attempting to parse it.
        if (data == null || "".equals(data))
        {
            return jsInfo;
        }
        jsInfo = new JSONObject(data);
        // Success is again the string "0". On any other value the API's "message" is logged and
        // null is returned. On success only the nested "element" object is handed back, which
        // holds the "original" and "url" fields.
        if (!"0".equals(jsInfo.getString("error")))
        {
            Log
                    .e("PixnetImageProvider", "the album id " + getChoosedAlbumId()
                            + " doesn't have correct info." + jsInfo.getString("message"));
            jsInfo = null;
        }
        else
        {
            jsInfo = jsInfo.getJSONObject("element");
        }
        return jsInfo;
    }



	@Override
	public String getCurrentSource() {
		return "pixnet";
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
