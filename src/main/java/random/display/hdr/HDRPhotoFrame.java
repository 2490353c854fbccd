/*
 * Photo frame widget that takes its pictures from one SD storage provider on the /hdr-photo/
 * folder and names the HDR activity in package/class form.
 */
package random.display.hdr;

import random.display.provider.ImageProvider;
import random.display.provider.SDStorageImageProvider;
import random.display.widget.AbstractPhotoFrame;

public class HDRPhotoFrame extends AbstractPhotoFrame {
	@Override
	protected String getActivityName() {
		return "random.display.hdr/random.display.hdr.HDR";
	}
	
	@Override
	protected int getWaitTimeout() {
		return 20000;
	}
	
	@Override
	protected ImageProvider getImageProvider() {
		return m_ImageProvider;
	}
	
	/**
	 * Static so that HDRPhotoFrameChooser uses this same instance.
	 */
	static SDStorageImageProvider m_ImageProvider = new SDStorageImageProvider("/hdr-photo/");
}
