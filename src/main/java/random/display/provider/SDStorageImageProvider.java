/*
 * Serves PNG files from a folder on external storage, one per call in the order listFiles returns
 * them, wrapping back to the first file after the last. Keywords are ignored; the chosen file's
 * name backs getCurrentImageId and getCurrentUrl. The folder path is storagePath appended to the
 * storage root, and reset restarts at the first file.
 */
package random.display.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;

public class SDStorageImageProvider extends AbstractImageProvider {

    /**
     * Appended directly after the storage root's name, so it needs a leading slash, as in
     * /pictures/.
     */
    private String storagePath;
    /**
     * Index of the next file to show in the folder listing.
     */
    private int m_Index = 0;
    private String currentFileName;

    public SDStorageImageProvider() {
    }

    public SDStorageImageProvider(String path) {
        this.setStoragePath(path);
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public void reset() {
        m_Index = 0;
    }

    /**
     * Null until the first image is chosen.
     */
    public String getCurrentImageId() {
        return currentFileName;
    }

    @Override
    public String getCurrentSource() {
        return getStoragePath();
    }

    @Override
    public String getCurrentUrl() {
        // The file's path under external storage; storagePath needs a trailing "/" for a usable path.
        return Environment.getExternalStorageDirectory() + getStoragePath() + currentFileName;
    }

    @Override
    public void initialize() {
    }

    @Override
    public Bitmap downloadImage(String[] keywords) {
        return selectImage();
    }

    private File getDirectory() {
        File vSDCard = null;
        String strExternalState = Environment.getExternalStorageState();
        // A read-only mount still allows reading; any other state gives null and no image.
        if (Environment.MEDIA_MOUNTED.equals(strExternalState)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(strExternalState)) {
            vSDCard = Environment.getExternalStorageDirectory();
        }
        return vSDCard;
    }

    private Bitmap selectImage() {
        Bitmap bitmap = null;
        File fiSDCard = getDirectory();
        if (fiSDCard != null) {
            File fiFolder = new File(
                    fiSDCard.getParent() + "/" + fiSDCard.getName() + this.getStoragePath());
            if (fiFolder.exists() && fiFolder.isDirectory()) {
                // Accepts regular files whose lower-cased name ends with .png, so .PNG also
                // matches; listFiles gives no guaranteed order.
                File[] aList = fiFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file.isFile()) {
                            if (file.getName()
                                    .toLowerCase()
                                    .endsWith(".png")) {
                                return true;
                            }
                        }
                        return false;
                    }
                });

                // m_Index is post-incremented so the next call moves to the following file. A folder
                // that can't be listed gives a null list and no image.
                if (aList != null && this.m_Index < aList.length) {
                    currentFileName = aList[this.m_Index].getName();
                    bitmap = BitmapFactory.decodeFile(aList[this.m_Index++].getAbsolutePath());
                } else {
                    // Reached when the index has run past the list, for example at 3 with three
                    // files, or when the folder shrank; showing file 0 then sets the index to 1.
                    // An empty folder leaves the bitmap null and currentFileName unchanged.
                    if (aList != null && aList.length > 0) {
                        this.m_Index = 0;
                        currentFileName = aList[this.m_Index].getName();
                        bitmap = BitmapFactory.decodeFile(aList[this.m_Index++].getAbsolutePath());
                    }
                }
            }
        }
        return bitmap;
    }
}
