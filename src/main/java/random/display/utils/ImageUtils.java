package random.display.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class ImageUtils {
	/**
	 * Draws the frame, then the photo scaled into the frame less its borders. The result has the
	 * frame's size.
	 */
	public static Bitmap drawImageOnIt(Bitmap frame, Bitmap photo, int left, int top, int right, int bottom,
			Bitmap.Config config) {
		Bitmap result = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), config);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(frame, 0, 0, null);
		canvas.drawBitmap(photo, null,
				new Rect(left, top, frame.getWidth() - right, frame.getHeight() - bottom), null);
		return result;
	}

	/**
	 * Draws the photo at its own size on a white border, a twentieth of its longer side wide.
	 */
	public static Bitmap drawBorderedPicture(Bitmap photo, Bitmap.Config config) {
		int border = Math.max(1, Math.max(photo.getWidth(), photo.getHeight()) / 20);
		Bitmap result = Bitmap.createBitmap(photo.getWidth() + 2 * border, photo.getHeight() + 2 * border, config);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(photo, border, border, null);
		return result;
	}
}
