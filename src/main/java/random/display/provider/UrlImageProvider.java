/*
 * Downloads an image from a URL picked at random from a configured list, ignoring keywords.
 */
package random.display.provider;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

import random.display.utils.HttpClientUtils;

public class UrlImageProvider extends AbstractImageProvider {
    private static final String TAG = "UrlImageProvider";
    private String[] urls;
    private Random m_Random = new Random(System.currentTimeMillis());

    public UrlImageProvider() {
    }

    public UrlImageProvider(String[] urls) {
        this.setUrls(urls);
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    @Override
    public void initialize() {
    }

    @Override
    public Bitmap downloadImage(String[] keywords) {
        Bitmap bitmap = null;
        // No URLs, or an IOException during download, returns null; the failure is only logged and
        // the listener is not told.
        if (this.getUrls() != null && this.getUrls().length != 0) {
            // Each call draws uniformly, so the same URL may come twice in a row.
            String strUrl = this.getUrls()[m_Random.nextInt(this.getUrls().length)];
            try {
                bitmap = HttpClientUtils.downloadImage("GET", strUrl);
            } catch (IOException e) {
                Log.e(TAG, "error while downloading image", e);
            }
        }

        return bitmap;
    }
}
