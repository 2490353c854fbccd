/*
 * Reads a UTF-8 JSON document from a stream and turns each object in its top-level "providers"
 * array into an image provider. parseJSON reads the whole stream through readJSON, then calls
 * createImageProvider for each object. That method picks the provider kind by matching the "name"
 * field against ImageProviderName, reads the fields that kind needs, and leaves construction and
 * emptiness checks to ImageProviderFactory. Entries that produce null are skipped, and a read or
 * parse error ends parsing early.
 */
package random.display.provider.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import random.display.provider.ImageProvider;

public class JSONImageProviderParser {
	
	/**
	 * The result is never null; on an IOException or JSONException it holds whatever providers
	 * were added before the error.
	 */
	public static List<ImageProvider> parseJSON(InputStream is) {
		List<ImageProvider> lstRet = new ArrayList<ImageProvider>();
		try {
			String strJSON = readJSON(is);
			JSONObject jsonObject = new JSONObject(strJSON);
			JSONArray jsArray = jsonObject.getJSONArray("providers");
			// A missing or mistyped field in one entry throws JSONException out of this loop, so
			// later entries are not parsed either; if the second of three entries lacks its
			// required fields, only the first provider is returned.
			for(int i=0; i<jsArray.length(); i++) {
				ImageProvider ip = createImageProvider(jsArray.getJSONObject(i));
				if(ip != null) {
					lstRet.add(ip);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lstRet;
	}
	
	/**
	 * An empty JSON array gives an empty Java array, which the factory methods then turn into a
	 * null provider.
	 */
	private static String[] convertStringArray(JSONArray array) throws JSONException {
		String[] aRet = new String[array.length()];
		for(int i=0; i<array.length(); i++) {
			aRet[i] = array.getString(i);
		}
		return aRet;		
	}
	
	private static ImageProvider createImageProvider(JSONObject js) throws JSONException {
		ImageProvider provider = null;
		String[] aUrls, aKeywords, aAlbums, aUsers, aPixnetAlbums, aPixnetUsers;
		String[] aPIPKeywords, aPIPAlbums, aPIPUsers;
		// A missing "name" field throws JSONException here, which aborts the whole loop in
		// parseJSON.
		String strName = js.getString("name");
		// The "name" value must match a constant exactly, case included. Any other value gives
		// no provider, so parseJSON skips the entry.
		ImageProviderName name;
		try {
			name = ImageProviderName.valueOf(strName);
		} catch (IllegalArgumentException e) {
			return null;
		}
		switch(name) {
			case sdcard:
				provider = ImageProviderFactory.createSDStorageProvider(js.getString("folder"));
				break;
			case selected_image:
				provider = ImageProviderFactory.createSelectedImageProvider(js.getString("source"));
				break;
			case url:
				aUrls = convertStringArray(js.getJSONArray("urls"));
				provider = ImageProviderFactory.createUrlImageProvider(aUrls);
				break;
			case flickr:
				aKeywords = convertStringArray(js.getJSONArray("keywords"));
				provider = ImageProviderFactory.createFlickrImageProvider(aKeywords);
				break;
			case flickr_album:
				aAlbums = convertStringArray(js.getJSONArray("albums"));
				// The album and photostream kinds also require a "random" field; without it
				// getBoolean throws and parsing stops.
				provider = ImageProviderFactory.createFlickrAlbumImageProvider(aAlbums, js.getBoolean("random"));
				break;
			case flickr_photostream:
				aUsers = convertStringArray(js.getJSONArray("users"));
				provider = ImageProviderFactory.createFlickrPhotoStreamImageProvider(aUsers, js.getBoolean("random"));
				break;
			case picasa:
				aPIPKeywords = convertStringArray(js.getJSONArray("keywords"));
				provider = ImageProviderFactory.createPicasaImageProvider(aPIPKeywords);
				break;
			case picasa_album:
				aPIPAlbums = convertStringArray(js.getJSONArray("albums"));
				// Album entries read their users from "owners"; the factory takes users first and
				// albums second.
				aPIPUsers = convertStringArray(js.getJSONArray("owners"));
				provider = ImageProviderFactory.createPicasaAlbumImageProvider(aPIPUsers, aPIPAlbums, js.getBoolean("random"));
				break;
			case pixnet_album:
				aPixnetAlbums = convertStringArray(js.getJSONArray("albums"));
				aPixnetUsers = convertStringArray(js.getJSONArray("owners"));
				provider = ImageProviderFactory.createPixnetAlbumImageProvider(aPixnetUsers, aPixnetAlbums, js.getBoolean("random"));
				break;
			default:
				break;
		}
		return provider;
	}
	
	private static String readJSON(InputStream is) throws IOException {
		// The stream is read in chunks of at most 1024 characters until read returns -1 at end of
		// stream.
		final char[] buffer = new char[1024];
		final StringWriter writer = new StringWriter();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n;

			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			// Closing the reader also closes the stream passed in, so the caller cannot reuse it.
			reader.close();
		}
		return writer.toString();		
	}
	
	/**
	 * Constant names are spelled exactly as the "name" values expected in the JSON, lowercase with
	 * underscores.
	 */
	public enum ImageProviderName {
		sdcard,
		selected_image,
		url,
		flickr,
		flickr_album,
		flickr_photostream,
		picasa,
		picasa_album,
		pixnet_album,
	}
}
