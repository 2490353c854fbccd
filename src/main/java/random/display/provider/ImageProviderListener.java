/*
 * Callbacks by which providers report a failed download or network error.
 */
package random.display.provider;

public interface ImageProviderListener {
    void onDownloadFailed();

    void onNetworkError();
}
