/*
 * Base for providers that pick photo entries from JSON album listings. Subclasses supply
 * listEntries; the resulting array is cached and refreshed after 30 minutes, getNextImageEntry
 * walks it in order, and getRandomImageEntry picks random entries and re-lists after six picks.
 * nextAlbum chooses an owner and album pair at one index of two parallel arrays, in rotation or at
 * random, and exposes it through the chosen-id getters. Both entry getters report an empty or
 * missing listing to the listener and return null.
 */
package random.display.provider;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import random.display.utils.HttpClientUtils;

public abstract class AlbumBasedImageProvider extends AbstractImageProvider {

    private static final int EXPIRED_MINUTES = 30;
    /**
     * Starts at construction time, so the first expiry is counted from then.
     */
    private Date cachedDateTime = Calendar.getInstance()
            .getTime();
    private JSONArray cachedArray;
    /**
     * Both indexes start at -1, meaning before the first item; the first increment makes them 0.
     */
    private int displayIndex = -1;
    private int albumIndex = -1;
    /**
     * Paired by index with ownerIds; nextAlbum reads both at one index, so each needs at least as
     * many entries as the array that bounds that index.
     */
    private String[] albumIds;
    private String[] ownerIds;
    private int fetchCount = 0;
    private Random randomSeed;
    private String choosedAlbumId;
    private String choosedUserId;
    private boolean randomMode;

    public AlbumBasedImageProvider() {
        super();
        this.randomMode = false;
        this.randomSeed = new Random(System.currentTimeMillis());
    }

    public String[] getAlbumIds() {
        return albumIds;
    }

    public void setAlbumIds(String[] albumIds) {
        this.albumIds = albumIds;
    }

    public String[] getOwnerIds() {
        return ownerIds;
    }

    public void setOwnerIds(String[] ownerIds) {
        this.ownerIds = ownerIds;
    }

    public boolean isRandomMode() {
        return randomMode;
    }

    public void setRandomMode(boolean randomMode) {
        this.randomMode = randomMode;
    }

    /**
     * True once 30 minutes have passed since cachedDateTime, which is set when the provider is
     * constructed and at each listing.
     */
    protected boolean cacheExpired() {
        // Cloned so adding minutes does not move cachedDateTime; Date.setMinutes rolls over into
        // the hour, so 45 past plus 30 becomes 15 past the next hour.
        Date dCheck = (Date) cachedDateTime.clone();
        dCheck.setMinutes(dCheck.getMinutes() + EXPIRED_MINUTES);
        Date dCompare = Calendar.getInstance()
                .getTime();
        return dCompare.after(dCheck);
    }

    protected JSONObject listPhotos(String url) throws IOException,
            JSONException {
        String strRet = HttpClientUtils.doGet(url);
        return strRet == null ? null : new JSONObject(strRet);
    }

    protected abstract JSONArray listEntries() throws JSONException,
            IOException;

    protected JSONObject getNextImageEntry() throws JSONException, IOException {
        if (cachedArray == null || cacheExpired()) {
            displayIndex = -1;
            cachedDateTime = Calendar.getInstance().getTime();
            cachedArray = listEntries();
        }
        JSONObject jObj = null;
        if (cachedArray == null || cachedArray.length() == 0) {
            // The listener is called directly, so one must be set before this runs.
            this.getImageProviderListener().onNetworkError();
        } else {
            displayIndex++;
            // With three entries, calls return indexes 0 and 1 normally, then index 2 is returned
            // and the cache cleared, so the next call lists afresh.
            if (displayIndex < cachedArray.length() - 1) {
                jObj = cachedArray.getJSONObject(displayIndex);
            } else if (displayIndex == cachedArray.length() - 1) {
                jObj = cachedArray.getJSONObject(displayIndex);
                cachedArray = null;
                displayIndex = -1;
            }
        }
        return jObj;
    }

    protected void nextAlbum() {
        if (isRandomMode()) {
            int nIndex = randomSeed.nextInt(getOwnerIds().length);
            choosedUserId = getOwnerIds()[nIndex];
            choosedAlbumId = getAlbumIds()[nIndex];
        } else {
            if (albumIndex >= getAlbumIds().length - 1) {
                albumIndex = 0;
            } else {
                albumIndex++;
            }
            choosedUserId = getOwnerIds()[albumIndex];
            choosedAlbumId = getAlbumIds()[albumIndex];
        }
    }

    protected String getChoosedUserId() {
        return choosedUserId;
    }

    protected String getChoosedAlbumId() {
        return choosedAlbumId;
    }

    protected JSONObject getRandomImageEntry() throws JSONException, IOException {

        // fetchCount reaches 6 after six picks, so the seventh call re-lists; picks may repeat.
        if (cachedArray == null || cacheExpired() || fetchCount > 5) {
            fetchCount = 0;
            cachedDateTime = Calendar.getInstance().getTime();
            cachedArray = listEntries();
        }
        JSONObject jsonObject = null;
        if (cachedArray == null || cachedArray.length() == 0) {
            this.getImageProviderListener().onNetworkError();
        } else {
            fetchCount++;
            jsonObject = cachedArray.getJSONObject(randomSeed.nextInt(cachedArray.length()));
        }
        return jsonObject;
    }
}
