/*
 * Frames a photo without a frame drawable by delegating to ImageUtils.drawBorderedPicture with
 * ARGB_4444. Its id 1 matches its position in PhotoFrame's provider list.
 */
package random.display.widget.frameprovider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import random.display.utils.ImageUtils;

public class WhiteBorderFrameProvider implements FrameProvider
{

	@Override
	public int getProviderId()
	{
		return 1;
	}

	@SuppressLint("NewApi")
	@Override
	public Bitmap drawFrame(Context context, Bitmap bmPhoto)
	{
		return ImageUtils.drawBorderedPicture(bmPhoto, Bitmap.Config.ARGB_4444);
	}

}
