/*
 * Downloads images listed for one named database by a fixed JSON endpoint, in list order.
 * downloadImage advances fetchCount through the cached array, fetches the list again when the end
 * is reached, then loads the record's url and keeps its id and url for the current-image getters.
 * Failures reach the listener as a download failure or a network error.
 */
package random.display.provider;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import random.display.utils.HttpClientUtils;

public class SelectedImageProvider extends AbstractImageProvider {

    /**
     * The %s receives the URL-encoded database name.
     */
    private static final String SELECTED_URL = "http://randomdisplay.example/list.php?record=%s";

    private int fetchCount = 0;
    private JSONArray cache;
    private String database;
    private String currentImageId;
    private String lastUrl;

    public SelectedImageProvider(String db) {
        super();
        this.setDatabase(db);
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void initialize() {
    }

    @Override
    public Bitmap downloadImage(String[] keywords) {
        Bitmap bm = null;
        try {
            // Worked through with three records: the first call sees a null cache, lists and
            // resets to 0; later calls use 1 and 2, then fetchCount 3 equals the length and the
            // list is fetched again.
            fetchCount++;
            if (cache == null || fetchCount >= cache.length()) {
                cache = listPhotos();
                fetchCount = 0;
            }

            JSONObject jsSelected = cache.getJSONObject(fetchCount);
            currentImageId = jsSelected.getString("id");
            lastUrl = jsSelected.getString("url");
            Log.d("FlickrImageProvider", "download image from: " + lastUrl);
            bm = HttpClientUtils.downloadImage("GET", lastUrl);
            // A null bitmap is a failed download; any exception, including an empty or failed
            // listing or a missing field, is logged and reported as a network error.
            if (bm == null && this.getImageProviderListener() != null) {
                this.getImageProviderListener().onDownloadFailed();
            }

        } catch (Exception ex) {
            Log.e("FlickrImageProvider", "list photo ", ex);
            ex.printStackTrace();
            dispatchNetworkError();
        }
        return bm;
    }

    private JSONArray listPhotos() throws IOException, JSONException {
        String strJSON = HttpClientUtils.doGet(
                String.format(SELECTED_URL, URLEncoder.encode(getDatabase())));
        return new JSONArray(strJSON);
    }

    @Override
    public String getCurrentKeyword() {
        return "selectedImage";
    }

    @Override
    public String getCurrentSource() {
        return "selected_image";
    }

    /**
     * lastUrl is set before the download, so this names the last attempted image even when it
     * failed.
     */
    @Override
    public String getCurrentUrl() {
        return lastUrl;
    }

    @Override
    public String getCurrentImageId() {
        return currentImageId;
    }
}
