/*
 * Contract for a news source: set a URL, then list its items.
 */
package random.display.news;

import java.io.IOException;
import java.util.List;

public interface NewsProvider {

    public void initialize();

    public List<NewsData> listNews() throws IOException;

    public void setUrl(String url);

    public String getUrl();

    public String getCurrentSource();
}
