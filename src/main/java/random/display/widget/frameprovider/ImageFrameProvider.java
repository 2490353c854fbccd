/*
 * Frames a photo with a bitmap from resources. drawFrame decodes the frame and computes four
 * border widths from the frame's own size. ImageUtils then draws the photo inside those borders
 * into an ARGB_4444 bitmap, and the frame is recycled. Subclasses override the drawable and the
 * border ratios.
 */
package random.display.widget.frameprovider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import random.display.hdr.R;

import random.display.utils.ImageUtils;

public class ImageFrameProvider implements FrameProvider
{
	protected Bitmap getFrameImage(Context context)
	{
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.frame);
	}

	protected int getBorderTop(Bitmap frame)
	{
		// Borders scale with the decoded frame from a 297×366 layout, where each border is 49 px.
		// Integer division truncates the result.
		return 49 * frame.getHeight() / 366;
	}

	protected int getBorderLeft(Bitmap frame)
	{
		return 49 * frame.getWidth() / 297;
	}

	protected int getBorderRight(Bitmap frame)
	{
		return 49 * frame.getWidth() / 297;
	}

	protected int getBorderBottom(Bitmap frame)
	{
		return 49 * frame.getHeight() / 366;
	}

	@Override
	public int getProviderId()
	{
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public Bitmap drawFrame(Context context, Bitmap bmPhoto)
	{
		Bitmap bmFrame = this.getFrameImage(context);
		Log.d("ImageFrame", "bmFrame: " + bmFrame);

		Bitmap bmImage = ImageUtils.drawImageOnIt(bmFrame, bmPhoto, this.getBorderLeft(bmFrame), this.getBorderTop(bmFrame),
				this.getBorderRight(bmFrame), this.getBorderBottom(bmFrame), Bitmap.Config.ARGB_4444);

		bmFrame.recycle();
		return bmImage;
	}
}
