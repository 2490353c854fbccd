/*
 * Chooser for the photo frame that opens the HDR activity and shares HDRPhotoFrame's static
 * storage provider.
 */
package random.display.hdr;

import random.display.provider.ImageProvider;
import random.display.widget.AbstractPhotoFrameChooser;

public class HDRPhotoFrameChooser extends AbstractPhotoFrameChooser {
	@Override
	protected String getActivityName() {
		return "random.display.hdr/random.display.hdr.HDR";
	}

	@Override
	protected ImageProvider getImageProvider() {
		return HDRPhotoFrame.m_ImageProvider;
	}

}
