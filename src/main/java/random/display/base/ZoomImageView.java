/*
 * Shows one bitmap centred in the view, lets the user drag it, and counts taps to report single or
 * double clicks to a listener. setBitmap and onSizeChanged both compute the centred base
 * rectangle. onTouch feeds drag positions to picMov, which adds to the offset, and onDraw draws
 * the bitmap at base plus offset. The first click of a burst starts a timer thread. After about
 * half a second it posts back to the UI thread, which reports the click unless a drag happened and
 * then clears the counter.
 */
package random.display.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends View implements View.OnClickListener, View.OnTouchListener {

	// ====================================
	// OnImagePaneListener
	// ====================================
	public interface ImagePanelListener {
		void onClick(ZoomImageView panel);

		void onDoubleClick(ZoomImageView panel);
	}

	/**
	 * Receives results from dispatchEvent and may be null; then clicks are still counted, but
	 * nothing is reported and the drag offset is kept.
	 */
	private ImagePanelListener onImagePaneListener;

	public ImagePanelListener getOnImagePaneListener() {
		return this.onImagePaneListener;
	}

	public void setOnImagePaneListener(ImagePanelListener v) {
		onImagePaneListener = v;
	}

	private Bitmap bitmap;
	private Drawable image;
	private float lastX;
	private float lastY;
	/**
	 * Drag offset in pixels added to the base rectangle when drawing; reset by setBitmap and after
	 * each reported click.
	 */
	private float offsetX;
	private float offsetY;
	private int width;
	private int height;
	private boolean isMove = false;
	/**
	 * Becomes true once any step of the current gesture passes the threshold, is cleared on
	 * ACTION_DOWN, and suppresses the click report.
	 */
	private boolean moving= false;
	private int clickCount = 0;
	private Thread clickTimer;

	/**
	 * Bitmap rectangle at its own size, centred in the view; for a 480-wide view and a 600-wide
	 * bitmap, left is 240 - 300 = -60 and right is 540.
	 */
	private int baseLeft = 0;
	private int baseRight = 0;
	private int baseTop = 0;
	private int baseBottom = 0;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	/**
	 * The constructor that inflating the view from a layout uses.
	 */
	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(true);

		setOnTouchListener(this);
		setOnClickListener(this);
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth,
			int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		width = newWidth;
		height = newHeight;
		if (bitmap != null) {
			baseLeft = newWidth / 2 - bitmap.getWidth() / 2;
			baseTop = newHeight / 2 - bitmap.getHeight() / 2;
			baseRight = newWidth / 2 + bitmap.getWidth() / 2;
			baseBottom = newHeight / 2 + bitmap.getHeight() / 2;
		}
	}

	public void setBitmap(Bitmap pic) {

		bitmap = pic;
		if (pic == null) {
			image = null;
		} else {
			image = new BitmapDrawable(pic);
			// If called before layout, width and height are still 0, so the rectangle is centred
			// on the origin until onSizeChanged recomputes it.
			baseLeft = width / 2 - bitmap.getWidth() / 2;
			baseTop = height / 2 - bitmap.getHeight() / 2;
			baseRight = width / 2 + bitmap.getWidth() / 2;
			baseBottom = height / 2 + bitmap.getHeight() / 2;

			// ====================================
			// reset operation state here
			// ====================================
			lastX = 0;
			lastY = 0;
			offsetX = 0;
			offsetY = 0;
			clickCount = 0;
			isMove = false;
			moving = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (image != null) {
			image.setBounds(baseLeft + Math.round(offsetX), baseTop
					+ Math.round(offsetY), baseRight + Math.round(offsetX),
					baseBottom + Math.round(offsetY));

			image.draw(canvas);
		}
	}

	// ====================================
	// drag handling
	// ====================================
	private void picMov(float newX, float newY) {

		// The lock is on the class object, so it is shared by every instance and by onClick.
		synchronized (ZoomImageView.class) {
			// Moves of 5 pixels or less change nothing and leave lastX/lastY alone, so small moves
			// add up until one passes the threshold.
			isMove = (Math.abs(newX - lastX) > 5) || (Math.abs(newY - lastY) > 5);
			moving |= isMove;

			// ====================================
			// Offset the coordinates
			// ====================================
			if (isMove) {

				float newOffsetX = offsetX + (newX - lastX);
				float newOffsetY = offsetY + (newY - lastY);

				// Each axis is accepted separately, only if the moved rectangle still spans the
				// view: with left -60 and right 540 in a 480-wide view, a 50 px drag right gives
				// -10 and 590 and is taken, while a 70 px drag gives 10 and is refused.
				int newLeft = baseLeft + Math.round(newOffsetX);
				int newTop = baseTop + Math.round(newOffsetY);
				int newRight = baseRight + Math.round(newOffsetX);
				int newBottom = baseBottom + Math.round(newOffsetY);

				// ====================================
				// Move in the direction of the drag only while
				// the image still covers the view
				// ====================================
				if (newLeft <= 0 && newRight >= this.getWidth())
					offsetX = newOffsetX;

				if (newTop <= 0 && newBottom >= this.getHeight())
					offsetY = newOffsetY;

				// The anchor advances even when an axis was refused, so a refused step is not
				// applied later.
				lastX = newX;
				lastY = newY;

				// Request a redraw
				invalidate();
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moving = false;
			lastX = e.getX();
			lastY = e.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			// ====================================
			// event processing performed here
			// ====================================
			picMov(e.getX(), e.getY());
			break;
		}
		// Returning false lets the view's own touch handling run, so onClick still fires after a
		// tap or a drag.
		return false;
	}

	@Override
	public void onClick(View v) {
		synchronized (ZoomImageView.class) {
			clickCount++;
			// Only the first click of a burst starts a timer; later clicks inside the window just
			// raise the count.
			if (clickTimer == null) {
				createTimer();
			}
		}
	}

	/**
	 * Posted to the UI thread by the timer, so listeners may touch views.
	 */
	private void dispatchEvent() {
		if (getOnImagePaneListener() != null) {
			// Two or more clicks inside the window count as a double click.
			if (clickCount > 1) {
				Log.i("PanelClick", "multiple click");
				getOnImagePaneListener().onDoubleClick(this);
			} else {
				Log.i("PanelClick", "single click");
				getOnImagePaneListener().onClick(this);
			}
			// ====================================
			// reset move offset
			// ====================================
			offsetX = 0;
			offsetY = 0;
			invalidate();
		}
	}

	// Waits 500 ms collecting clicks, then reports a single or double click
	private void createTimer() {

		clickTimer = new Thread(new Runnable() {

			@Override
			public void run() {
				long pass = System.currentTimeMillis();
				while (true) {
					// Sleeps in 100 ms steps, so the report comes roughly 500 to 600 ms after the
					// first click.
					if (System.currentTimeMillis() - pass < 500) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else{
						// On the UI thread, where clicks are counted, so no click comes in between.
						post(new Runnable() {
							@Override
							public void run() {
								// Clearing clickTimer lets the next click open a new window; the
								// count is cleared even when a drag suppressed the report.
								clickTimer = null;
								if(!moving) dispatchEvent();
								clickCount=0;
							}
						});
						break;
					}

				}
			}

		});

		clickTimer.start();
	}
}
