/*
 * A frame style: an id plus a method that frames a photo.
 */
package random.display.widget.frameprovider;

import android.content.Context;
import android.graphics.Bitmap;

public interface FrameProvider
{
	public int getProviderId();
	
	public Bitmap drawFrame(Context context, Bitmap bmPhoto);
}
