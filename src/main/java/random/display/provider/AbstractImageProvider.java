/*
 * Shared base for image providers: it stores the keywords and the failure listener, forwards the
 * no-argument downloadImage to the keyword version with the stored keywords, and returns empty
 * strings for the current-image getters until a subclass overrides them.
 */
package random.display.provider;

import android.graphics.Bitmap;

public abstract class AbstractImageProvider implements ImageProvider {

    /**
     * Null until setKeywords is called; hasKeywords checks only that it is non-null, so an empty
     * array still counts.
     */
    private String[] keywords = null;
    private ImageProviderListener listener;

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public void setImageProviderListener(ImageProviderListener l) {
        this.listener = l;
    }

    public ImageProviderListener getImageProviderListener(){
        return this.listener;
    }

    /**
     * Both dispatch helpers do nothing when no listener is set.
     */
    protected void dispatchDownloadFailed(){
        if(this.getImageProviderListener() != null){
            this.getImageProviderListener().onDownloadFailed();
        }
    }

    protected void dispatchNetworkError(){
        if(this.getImageProviderListener() != null){
            this.getImageProviderListener().onNetworkError();
        }
    }

    public Bitmap downloadImage(){
        return this.downloadImage(this.getKeywords());
    }

    @Override
	public boolean hasKeywords() {
        return this.getKeywords() != null;
    }

    @Override
	public String getCurrentKeyword() {
        return "";
    }

    @Override
	public String getCurrentSource() {
        return "";
    }

    @Override
	public String getCurrentUrl() {
        return "";
    }

    @Override
	public String getCurrentWeb() {
        return "";
    }

    public String getCurrentImageId(){
        return "";
    }
}
