/*
 * Activity that supplies image sources for the HDR photo app. onCreate loads the provider list
 * from the raw providers JSON resource. Each getImageProvider call then returns one of these
 * providers at random, or null when the list is empty.
 */
package random.display.hdr;

import android.os.Bundle;

import java.util.List;
import java.util.Random;

import random.display.base.AbstractRandomDisplayActivity;
import random.display.provider.ImageProvider;
import random.display.provider.utils.JSONImageProviderParser;

public class HDR extends AbstractRandomDisplayActivity {
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	this.imageProviders = JSONImageProviderParser.parseJSON(this.getResources().openRawResource(R.raw.providers));
	}
	
	
	@Override
	protected String getStorageFolderName() {
		// Same folder that HDRPhotoFrame's storage provider reads from.
		return "/hdr-photo/";
	}
	
	@Override
	protected String[] getKeywords() {
		return null;
	}
	@Override
	protected ImageProvider getImageProvider() {
		// Relies on onCreate having set the list; a single provider is returned directly,
		// otherwise nextInt picks an index from 0 to size - 1.
		return this.imageProviders.size() == 0 ? null : 1 == this.imageProviders.size() ? this.imageProviders.get(0) : this.imageProviders.get(randomGenerator.nextInt(this.imageProviders.size()));
	}
	
	@Override
	protected String getAdmobId() {
		return "a14e254fbfdb5ea";
	}
	
	@Override
	protected int getAdmobFilter() {
		return 2;
	}
	
	private List<ImageProvider> imageProviders;
    private Random randomGenerator = new Random(System.currentTimeMillis());
}
