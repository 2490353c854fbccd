/*
 * Copies a provider's current source, keyword, image id, URL and page at construction, so later
 * loads leave the record unchanged. toJSON writes these values, with the type's name, under fixed
 * keys.
 */
package random.display.log;

import org.json.JSONException;
import org.json.JSONObject;

import random.display.provider.ImageProvider;

/**
 * One usage of a photo: its type and what the provider reported of the photo at the time.
 */
public class UsageLog {
	private final UsageType type;
	private final String source;
	private final String keyword;
	private final String imageId;
	private final String url;
	private final String web;

	/**
	 * provider must not be null; its values are read once, here.
	 */
	public UsageLog(UsageType type, ImageProvider provider) {
		this.type = type;
		this.source = provider.getCurrentSource();
		this.keyword = provider.getCurrentKeyword();
		this.imageId = provider.getCurrentImageId();
		this.url = provider.getCurrentUrl();
		this.web = provider.getCurrentWeb();
	}

	/**
	 * Giving null to put removes that key, so any absent value is left out of the object.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type.name());
		json.put("source", source);
		json.put("keyword", keyword);
		json.put("imageId", imageId);
		json.put("url", url);
		json.put("web", web);
		return json;
	}
}
