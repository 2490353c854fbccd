/*
 * Wood-style variant of the image frame that reuses ImageFrameProvider.drawFrame with its own
 * drawable. Its borders are scaled from a 350×448 layout, e.g. a frame decoded 700 px wide gets 60
 * px side borders.
 */
package random.display.widget.frameprovider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import random.display.hdr.R;

public class CartoonWoodFrameProvider extends ImageFrameProvider
{
	@Override
	protected int getBorderBottom(Bitmap frame)
	{
		return 24 * frame.getHeight() / 448;
	}

	@Override
	protected int getBorderRight(Bitmap frame)
	{
		return 30 * frame.getWidth() / 350;
	}

	@Override
	protected int getBorderLeft(Bitmap frame)
	{
		return 30 * frame.getWidth() / 350;
	}

	@Override
	protected int getBorderTop(Bitmap frame)
	{
		return 24 * frame.getHeight() / 448;
	}

	@Override
	protected Bitmap getFrameImage(Context context)
	{
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.woodframe);
	}

	@Override
	public int getProviderId()
	{
		return 2;
	}

}
