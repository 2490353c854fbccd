/*
 * Read-only view of one news item: id, title, link and update time.
 */
package random.display.news;

import java.util.Date;

public interface NewsData {
    public String getId();

    public String getTitle();

    public String getUrl();

    public Date getUpdatedTime();
}
