/*
 * Builds image providers from configuration values and returns null instead of a provider whenever
 * the required input is null or empty, so a caller can drop an entry by testing the result. Each
 * method checks its arguments, constructs the concrete provider and hands it the keywords, album
 * ids, user ids or random flag through setters. JSONImageProviderParser calls one of these methods
 * for each configured entry and keeps only the non-null results.
 */
package random.display.provider.utils;

import random.display.provider.ImageProvider;
import random.display.provider.SDStorageImageProvider;
import random.display.provider.SelectedImageProvider;
import random.display.provider.UrlImageProvider;
import random.display.provider.flickr.FlickrAlbumImageProvider;
import random.display.provider.flickr.FlickrImageProvider;
import random.display.provider.flickr.FlickrPhotoStreamImageProvider;
import random.display.provider.picasa.PicasaAlbumImageProvider;
import random.display.provider.picasa.PicasaImageProvider;
import random.display.provider.taiwan.PixnetAlbumImageProvider;

public class ImageProviderFactory {
	
	public static ImageProvider createSDStorageProvider(String folder) {
		// A null folder and an empty folder string both give null, so no provider is built for an
		// unset folder.
		return (folder == null || "".equals(folder))?null:new SDStorageImageProvider(folder);
	}

	public static ImageProvider createSelectedImageProvider(String db) {
		return (db == null || "".equals(db))? null : new SelectedImageProvider(db);
	}
	
	public static ImageProvider createUrlImageProvider(String[] urls) {
		return (urls == null || urls.length == 0)? null : new UrlImageProvider(urls);
	}
	
	/**
	 * The keywords are given through a setter after construction, not through the constructor.
	 */
	public static ImageProvider createFlickrImageProvider(String[] keywords) {
		FlickrImageProvider fip = null;
		if(keywords != null && keywords.length != 0) {
			fip = new FlickrImageProvider();
			fip.setKeywords(keywords);
		}
		return fip;
	}
	
	public static ImageProvider createFlickrAlbumImageProvider(String[] albumIds, boolean random) {
		FlickrAlbumImageProvider fip = null;
		if(albumIds != null && albumIds.length != 0) {
			fip = new FlickrAlbumImageProvider(albumIds);
			fip.setRandomMode(random);
		}
		return fip;
	}
	
	public static ImageProvider createFlickrPhotoStreamImageProvider(String[] userIds, boolean random) {
		FlickrPhotoStreamImageProvider fip = null;
		if(userIds != null && userIds.length != 0) {
			fip = new FlickrPhotoStreamImageProvider(userIds);
			fip.setRandomMode(random);
		}
		return fip;
	}
	
	public static ImageProvider createPicasaImageProvider(String[] keywords) {
		PicasaImageProvider pip = null;
		if(keywords != null && keywords.length != 0) {
			pip = new PicasaImageProvider();
			pip.setKeywords(keywords);
		}
		return pip;
	}
	
	public static ImageProvider createPicasaAlbumImageProvider(String[] users, String[] albums, boolean random) {
		PicasaAlbumImageProvider pip = null;
		// The two arrays are not null-checked here, so both must be non-null; they must also have
		// the same nonzero length, for example two users with three albums gives null.
		if(users.length != 0 && albums.length != 0 && users.length == albums.length) {
			pip = new PicasaAlbumImageProvider();
			pip.setAlbumId(albums);
			pip.setUserId(users);
			pip.setRandomMode(random);
		}
		return pip;
	}	
	
	public static ImageProvider createPixnetAlbumImageProvider(String[] users, String[] albums, boolean random) {
		PixnetAlbumImageProvider pip = null;
		// Same rule as the Picasa album method: equal, nonzero lengths, with no null check on
		// either array.
		if(users.length != 0 && albums.length != 0 && users.length == albums.length) {
			pip = new PixnetAlbumImageProvider();
			pip.setAlbumIds(albums);
			pip.setOwnerIds(users);
			pip.setRandomMode(random);
		}
		return pip;
	}	
}
