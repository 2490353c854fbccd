/*
 * Loads an Atom-style news feed from the configured URL and turns its entries into NewsData items.
 * listNews checks the URL, parseDoc downloads and parses the XML into a DOM tree, parseXmlDoc
 * walks the children of a feed root, and parseEntry reads id, title, link and updated from each
 * entry into a MemoryNewsData. Entries missing an id, title or link are dropped. setUrl must be
 * called first, since a null or empty URL makes listNews return null.
 */
package random.display.news;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GoogleNewsProvider implements NewsProvider {

    private String url;

    @Override
    public void initialize() {
    }

    @Override
    public List<NewsData> listNews() throws IOException {
        // A missing URL gives null rather than an empty list, so callers must handle both.
        if (getUrl() == null || "".equals(getUrl())) {
            return null;
        }
        List<NewsData> lstRet = null;
        // A malformed URL throws MalformedURLException, an IOException, which propagates to the
        // caller along with network errors from parseDoc.
        URL urlGoogleNews = new URL(getUrl());
        Log.i("GoogleNewsProvider", "load news from " + urlGoogleNews.toString());
        // Parser setup and XML syntax errors are only logged and leave lstRet null, so a bad feed
        // also returns null.
        try {
            Document xmlDoc = parseDoc(urlGoogleNews);
            lstRet = parseXmlDoc(xmlDoc);
        } catch (ParserConfigurationException e) {
            Log.e("GoogleNewsProvider", "load rss from " + urlGoogleNews.toString() + " error", e);
        } catch (SAXException e){
            Log.e("GoogleNewsProvider", "load rss from " + urlGoogleNews.toString() + " error", e);
        }
        return lstRet;
    }

    private List<NewsData> parseXmlDoc(Document xmlDoc){
        List<NewsData> lstRet = new ArrayList<NewsData>();

        Element elmRoot = xmlDoc.getDocumentElement();
        // Any other root element yields an empty list, not null; only direct children of the root
        // are examined, matched by their full node name.
        if("feed".equals(elmRoot.getNodeName())){
            for(int i = 0; i<elmRoot.getChildNodes().getLength(); i++){
                Node ndChild = elmRoot.getChildNodes().item(i);
                if (Node.ELEMENT_NODE == ndChild.getNodeType() && "entry".equals(ndChild.getNodeName())) {
                    NewsData ndResult = parseEntry((Element) ndChild);
                    if (ndResult != null) {
                        lstRet.add(ndResult);
                    }
                }
            }
        }

        return lstRet;
    }

    private NewsData parseEntry(Element elmement){
        if(!"entry".equals(elmement.getNodeName())){
            return null;
        }
        MemoryNewsData mnd = new MemoryNewsData();
        for(int i = 0; i<elmement.getChildNodes().getLength(); i++){
            Node ndChild = elmement.getChildNodes().item(i);
            if (Node.ELEMENT_NODE == ndChild.getNodeType()) {
                // Id and title take the value of the element's first child node, its leading text.
                if("id".equals(ndChild.getNodeName())){
                    mnd.setId(ndChild.getFirstChild().getNodeValue());
                }else if("title".equals(ndChild.getNodeName())){
                    mnd.setTitle(ndChild.getFirstChild().getNodeValue());
                }else if("link".equals(ndChild.getNodeName())){
                    // Each link element overwrites the URL, so with several links the last one's
                    // href is kept.
                    mnd.setUrl(ndChild.getAttributes().getNamedItem("href").getNodeValue());
                }else if("updated".equals(ndChild.getNodeName())){
                    // Replacing T turns a yyyy-MM-ddTHH:mm:ss stamp into the pattern below;
                    // DateFormat.parse reads from the start and ignores any trailing zone suffix,
                    // so the time is taken in the device's default time zone.
                    String strDate = ndChild.getFirstChild().getNodeValue().replace("T", " ");
                    DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        mnd.setUpdatedTime(dfm.parse(strDate));
                    } catch (ParseException e) {
                        // An unparseable date leaves the updated time unset; the entry is still
                        // kept.
                        Log.e("GoogleNewsProvider", "parse entry date " + strDate + " error", e);
                    }
                }
            }
        }
        if (mnd.getId() != null && mnd.getTitle() != null && mnd.getUrl() != null) {
            return mnd;
        }else{
            return null;
        }
    }

    private Document parseDoc(URL url) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse DTDs so remote feeds cannot pull in external entities, where the parser supports it
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Log.w("GoogleNewsProvider", "doctype restriction not supported", e);
        }
        // Entity references stay as reference nodes in the tree instead of being replaced by their
        // text.
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // The feed is parsed directly from the network stream, so connection errors surface here
        // as IOException; the stream is closed however the parse ends.
        InputStream in = url.openStream();
        try {
            return db.parse(new InputSource(in));
        } finally {
            in.close();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getCurrentSource() {
        return "GoogleNewsProvider";
    }
}
