/*
 * Runs each kind of provider in the app's raw providers.json against the PhotoServices servers and
 * checks that each downloaded bitmap equals the file the provider names. Further tests cover album
 * rotation, list expiry, empty and failed listings, the factory's null results and the JSON
 * parser. The servers start before every test and stop after it. The test class is itself the
 * listener, so heard collects failure callbacks in order. CountingAlbums swaps the network listing
 * for a fixed three-entry list and counts how often that list is fetched.
 */
package random.display.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import random.display.hdr.R;
import random.display.hdr.TestSupport;
import random.display.provider.flickr.FlickrAlbumImageProvider;
import random.display.provider.flickr.FlickrImageProvider;
import random.display.provider.flickr.FlickrPhotoStreamImageProvider;
import random.display.provider.picasa.PicasaAlbumImageProvider;
import random.display.provider.picasa.PicasaImageProvider;
import random.display.provider.taiwan.PixnetAlbumImageProvider;
import random.display.provider.utils.ImageProviderFactory;
import random.display.provider.utils.JSONImageProviderParser;
import stubs.PhotoServices;

/**
 * Each kind of provider in the shipped providers.json delivers photos from the stand-in, and the
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageProvidersTest implements ImageProviderListener {
	/**
	 * Root folder whose subfolders follow the photo URL paths the servers serve, so the part of a
	 * URL after /photos/ names a file here.
	 */
	private final File photos = new File(System.getProperty("stub.photos"));
	private PhotoServices services;
	/**
	 * Failure callbacks in arrival order; a download with no failures leaves it empty.
	 */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void startServices() throws Exception {
		services = PhotoServices.startFromProperties();
	}

	@After
	public void stopServices() {
		services.stop();
	}

	public void onDownloadFailed() {
		heard.add("download failed");
	}

	public void onNetworkError() {
		heard.add("network error");
	}

	/**
	 * Downloads from the shipped entry of that kind as the viewer does, and checks that the photo
	 * is the stand-in's photo that the provider names.
	 */
	private <T extends ImageProvider> T delivers(Class<T> kind) throws Exception {
		// Parses the shipped list on every call. Nine entries are expected, so any change to
		// providers.json shows up here first.
		List<ImageProvider> shipped = JSONImageProviderParser.parseJSON(TestSupport.app().getResources().openRawResource(R.raw.providers));
		assertEquals(9, shipped.size());
		T provider = null;
		for (ImageProvider p : shipped) {
			// Keeps the last shipped entry that is an instance of kind. If a kind appears more
			// than once, the result depends on the order in providers.json.
			provider = kind.isInstance(p) ? kind.cast(p) : provider;
		}
		provider.setImageProviderListener(this);
		// Providers with keywords are called with no arguments and the others with null keywords,
		// the same two forms the later tests use.
		Bitmap bm = provider.hasKeywords() ? provider.downloadImage() : provider.downloadImage(null);
		assertTrue(heard.toString(), heard.isEmpty());
		// A UrlImageProvider is checked against a fixed photo path; every other provider is
		// checked against the URL it reports having fetched.
		String url = provider instanceof UrlImageProvider ? "/photos/alice/city/night.png" : provider.getCurrentUrl();
		File file = url.startsWith(Environment.getExternalStorageDirectory() + "/hdr-photo/") ? new File(url)
				: new File(photos, url.substring(url.indexOf("/photos/") + "/photos/".length()));
		// sameAs compares size, config and pixel data, so the download must match the file
		// exactly.
		assertTrue(BitmapFactory.decodeFile(file.getPath()).sameAs(bm));
		return provider;
	}

	@Test
	public void sdcardReadsPngsFromExternalStorage() throws Exception {
		TestSupport.savePng("/hdr-photo/", "saved.png", 0xff00ff00, 30, 20);
		assertEquals("saved.png", delivers(SDStorageImageProvider.class).getCurrentImageId());
	}

	@Test
	public void selectedImageListsItsRecord() throws Exception {
		assertEquals("http://randomdisplay.example/photos/bob/flowers/rose.png", delivers(SelectedImageProvider.class).getCurrentUrl());
	}

	@Test
	public void urlDownloadsAGivenUrl() throws Exception {
		delivers(UrlImageProvider.class);
	}

	@Test
	public void flickrSearchesAKeyword() throws Exception {
		FlickrImageProvider p = delivers(FlickrImageProvider.class);
		assertTrue(p.getCurrentUrl(), p.getCurrentUrl().contains(p.getCurrentKeyword()));
	}

	@Test
	public void flickrAlbumListsItsPhotoset() throws Exception {
		FlickrAlbumImageProvider p = delivers(FlickrAlbumImageProvider.class);
		assertEquals("http://www.flickr.com/photos/alice/" + p.getCurrentImageId(), p.getCurrentWeb());
		assertTrue(p.getCurrentUrl().startsWith("http://api.flickr.com/photos/alice/sunset/"));
	}

	@Test
	public void flickrPhotostreamListsItsUser() throws Exception {
		assertTrue(delivers(FlickrPhotoStreamImageProvider.class).getCurrentUrl().startsWith("http://api.flickr.com/photos/bob/"));
	}

	@Test
	public void picasaSearchesAKeyword() throws Exception {
		PicasaImageProvider p = delivers(PicasaImageProvider.class);
		assertTrue(p.getCurrentUrl().startsWith("https://picasaweb.google.com/photos/"));
		assertTrue(p.getCurrentUrl().contains(p.getCurrentKeyword()));
	}

	@Test
	public void picasaAlbumReadsItsAlbumFeed() throws Exception {
		PicasaAlbumImageProvider p = delivers(PicasaAlbumImageProvider.class);
		assertEquals("https://picasaweb.google.com/photos/alice/city/night.png", p.getCurrentUrl());
		assertEquals("https://picasaweb.google.com/photo/" + p.getCurrentImageId(), p.getCurrentWeb());
	}

	@Test
	public void pixnetAlbumReadsItsElements() throws Exception {
		PixnetAlbumImageProvider p = delivers(PixnetAlbumImageProvider.class);
		assertEquals("http://emma.pixnet.cc/album/photo/" + p.getCurrentImageId(), p.getCurrentWeb());
	}

	@Test
	public void albumsRotateInSequenceOrAtRandomAndTheListReloadsAfterItsLastEntryOrSixPicks() throws Exception {
		CountingAlbums albums = new CountingAlbums();
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			// The album id is read before each pick, so it shows the album chosen by the previous
			// listing. The first pick lists entries (album null before, x after) and returns a.
			// The pick after c lists again, moves to y and returns a. Seven picks therefore take
			// three listings.
			seen.add(albums.getChoosedAlbumId() + ":" + albums.getNextImageEntry().getString("id"));
		}
		assertEquals("[null:a, x:b, x:c, x:a, y:b, y:c, y:a]", seen.toString());
		assertEquals(3, albums.lists);

		albums = new CountingAlbums();
		albums.setRandomMode(true);
		for (int i = 0; i < 7; i++) {
			albums.getRandomImageEntry();
			// In random mode one listing serves six picks, and the seventh pick fetches the list
			// again.
			assertEquals(i < 6 ? 1 : 2, albums.lists);
			// Owners go with albums by position: album x pairs with owner 1 and y with owner 2.
			// Replacing each letter with its digit must therefore give the owner id.
			assertEquals(albums.getChoosedAlbumId().replace('x', '1').replace('y', '2'), albums.getChoosedUserId());
		}
	}

	/**
	 * Dates the provider's last listing minutes ago.
	 */
	private static void listedMinutesAgo(Object provider, Class<?> declaring, int minutes) throws Exception {
		// cachedDateTime is private to the declaring class, so that class is passed in explicitly.
		// Setting the field makes the provider treat its list as fetched that many minutes ago.
		Field field = declaring.getDeclaredField("cachedDateTime");
		field.setAccessible(true);
		field.set(provider, new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	@Test
	public void aListExpiresThirtyMinutesAfterItsOwnListing() throws Exception {
		CountingAlbums albums = new CountingAlbums();
		// The backdated time does not force an extra listing. The first pick lists, and the second
		// reuses that list, giving entries a then b from a single fetch.
		listedMinutesAgo(albums, AlbumBasedImageProvider.class, 31);
		assertEquals("a", albums.getNextImageEntry().getString("id"));
		assertEquals("b", albums.getNextImageEntry().getString("id"));
		assertEquals(1, albums.lists);

		ImageProvider picasa = ImageProviderFactory.createPicasaAlbumImageProvider(new String[] { "alice" }, new String[] { "sunset" }, false);
		picasa.setImageProviderListener(this);
		// The Picasa album provider is backdated the same way, and two downloads must give
		// different URLs. So the second download goes on through the list made by the first
		// instead of starting it again.
		listedMinutesAgo(picasa, PicasaAlbumImageProvider.class, 31);
		picasa.downloadImage(null);
		String first = picasa.getCurrentUrl();
		picasa.downloadImage(null);
		assertNotEquals(first, picasa.getCurrentUrl());
	}

	@Test
	public void anEmptyListGivesANetworkErrorAndIsListedAgainNextTime() throws Exception {
		File folder = Files.createTempDirectory("photos").toFile();
		File stream = new File(folder, "carol/garden"), set = new File(folder, "dave/empty");
		stream.mkdirs();
		set.mkdirs();
		// Restarts the servers on an empty temporary tree, where carol's garden stream and the
		// album named empty have no photos yet. The stats file, keystore and password come from
		// the same properties the default servers use.
		services.stop();
		services = new PhotoServices(folder, new File(System.getProperty("stub.stats")));
		services.start(new File(System.getProperty("stub.keystore")), System.getProperty("stub.password").toCharArray());
		// Sequential and random variants of both a photostream and an album, so both listing paths
		// meet an empty list.
		ImageProvider[] providers = { ImageProviderFactory.createFlickrPhotoStreamImageProvider(new String[] { "carol" }, false),
				ImageProviderFactory.createFlickrPhotoStreamImageProvider(new String[] { "carol" }, true),
				ImageProviderFactory.createFlickrAlbumImageProvider(new String[] { "empty" }, false),
				ImageProviderFactory.createFlickrAlbumImageProvider(new String[] { "empty" }, true) };
		for (ImageProvider p : providers) {
			p.setImageProviderListener(this);
			assertNull(p.downloadImage(null));
		}
		// Each empty list gives null and exactly one network error.
		assertEquals("[network error, network error, network error, network error]", heard.toString());
		// After a photo is copied in, the same provider objects succeed. An empty list is
		// therefore listed again rather than kept.
		Files.copy(new File(photos, "bob/flowers/rose.png").toPath(), new File(stream, "rose.png").toPath());
		Files.copy(new File(photos, "bob/flowers/rose.png").toPath(), new File(set, "rose.png").toPath());
		for (ImageProvider p : providers) {
			assertNotNull(p.downloadImage(null));
		}
	}

	@Test
	public void aFailedListingGivesNoPhotoAndANetworkError() throws Exception {
		ImageProvider flickr = ImageProviderFactory.createFlickrAlbumImageProvider(new String[] { "no-such-album" }, false);
		ImageProvider pixnet = ImageProviderFactory.createPixnetAlbumImageProvider(new String[] { "bob" }, new String[] { "sunset" }, false);
		for (ImageProvider p : new ImageProvider[] { flickr, pixnet }) {
			p.setImageProviderListener(this);
			// Both listings fail, and each gives null and one network error, in the order the
			// providers are tried.
			assertNull(p.downloadImage());
		}
		assertEquals("[network error, network error]", heard.toString());
	}

	@Test
	public void theFactoryGivesNullForMissingInput() {
		// Each factory returns null instead of a provider for null or empty input. The Picasa
		// album case passes one owner against two albums.
		String[] none = new String[0];
		assertNull(ImageProviderFactory.createSDStorageProvider(""));
		assertNull(ImageProviderFactory.createSelectedImageProvider(null));
		assertNull(ImageProviderFactory.createUrlImageProvider(none));
		assertNull(ImageProviderFactory.createFlickrImageProvider(null));
		assertNull(ImageProviderFactory.createFlickrAlbumImageProvider(none, true));
		assertNull(ImageProviderFactory.createFlickrPhotoStreamImageProvider(null, false));
		assertNull(ImageProviderFactory.createPicasaImageProvider(none));
		assertNull(ImageProviderFactory.createPicasaAlbumImageProvider(new String[] { "a" }, new String[] { "b", "c" }, false));
		assertNull(ImageProviderFactory.createPixnetAlbumImageProvider(none, none, true));
	}

	@Test
	public void theParserSkipsNullEntriesAndKeepsWhatItReadBeforeBadJson() {
		// Only the url entry comes back. The first sdcard entry, with an empty folder, gives null
		// and is skipped. Nothing is returned for the flickr entry or for the valid sdcard entry
		// after it, while the url entry read before them is kept.
		String json = "{\"providers\":[{\"name\":\"sdcard\",\"folder\":\"\"},{\"name\":\"url\",\"urls\":[\"http://x/y.png\"]},"
				+ "{\"name\":\"flickr\"},{\"name\":\"sdcard\",\"folder\":\"/z/\"}]}";
		List<ImageProvider> parsed = JSONImageProviderParser.parseJSON(new ByteArrayInputStream(json.getBytes()));
		assertEquals(1, parsed.size());
		assertTrue(parsed.get(0) instanceof UrlImageProvider);
		// a misspelled name is skipped like an entry that gives null
		json = "{\"providers\":[{\"name\":\"SDcard\",\"folder\":\"/z/\"},{\"name\":\"url\",\"urls\":[\"http://x/y.png\"]}]}";
		parsed = JSONImageProviderParser.parseJSON(new ByteArrayInputStream(json.getBytes()));
		assertEquals(1, parsed.size());
		assertTrue(parsed.get(0) instanceof UrlImageProvider);
	}

	/**
	 * Albums x and y of owners 1 and 2, each listing entries a, b and c.
	 */
	private static class CountingAlbums extends AlbumBasedImageProvider {
		/**
		 * How many times listEntries has run, that is, how many times the list was fetched.
		 */
		int lists;

		CountingAlbums() {
			setAlbumIds(new String[] { "x", "y" });
			setOwnerIds(new String[] { "1", "2" });
			setImageProviderListener(null);
		}

		@Override
		protected JSONArray listEntries() throws org.json.JSONException {
			lists++;
			// Moves to the next album as a real listing would, so each fetch advances the chosen
			// album and owner by one.
			nextAlbum();
			return new JSONArray("[{\"id\":\"a\"},{\"id\":\"b\"},{\"id\":\"c\"}]");
		}

		public void initialize() {
		}

		public Bitmap downloadImage(String[] keywords) {
			return null;
		}
	}
}
