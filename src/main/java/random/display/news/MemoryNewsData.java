/*
 * A mutable NewsData with plain getters and setters and no checks; any field never set reads as
 * null.
 */
package random.display.news;

import java.util.Date;

/**
 * A news item held in memory, filled by GoogleNewsProvider.
 */
public class MemoryNewsData implements NewsData {
    private String id;
    private String title;
    private String url;
    private Date updatedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Keeps the caller's Date object itself, so changing that Date later changes this item's time.
     */
    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }
}
