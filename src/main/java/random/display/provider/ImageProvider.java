/*
 * Contract for image sources: a failure listener, keyword and current-image getters,
 * initialization, and two downloadImage forms returning a Bitmap.
 */
package random.display.provider;

import android.graphics.Bitmap;

public interface ImageProvider {
    public void setImageProviderListener(ImageProviderListener l);

    public ImageProviderListener getImageProviderListener();

    boolean hasKeywords();

    String getCurrentKeyword();

    String getCurrentSource();

    String getCurrentUrl();

    String getCurrentWeb();

    void initialize();

    Bitmap downloadImage(String[] keywords);

    Bitmap downloadImage();

    String getCurrentImageId();
}
