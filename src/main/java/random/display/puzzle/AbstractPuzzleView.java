/*
 * Shows a picture cut into cells and lets the user swap pieces by tapping two cells, reporting
 * when every piece is back in place. Subclasses supply the cell rectangles through getArraySrc and
 * the starting arrangement through getArrayDst. onMeasure shrinks the picture to fit and sizes the
 * view to it, onSizeChanged builds both arrays, and onDraw copies picture regions into cells. A
 * first tap selects a cell and a second swaps it with the first; isMatch then checks the order and
 * notifies the listener.
 */
package random.display.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public abstract class AbstractPuzzleView extends View  implements View.OnTouchListener {
	
	
	/**
	 * Screen cell i shows picture region arrayDst[i]; the puzzle is solved when arrayDst[i] equals
	 * i for every cell.
	 */
	private int[] arrayDst;
	private Rect[] arraySrc;
	/**
	 * selectedIndex is the outlined cell and index is the first tapped cell waiting for a second
	 * tap; -1 means none for both.
	 */
	private int selectedIndex = -1, index = -1;
	private Bitmap pic;	
	
	private MatchListener onMatchListener;
	
	public MatchListener getOnMatchListener() {
		return onMatchListener;
	}

	public void setOnMatchListener(MatchListener onMatchListener) {
		this.onMatchListener = onMatchListener;
	}

	public AbstractPuzzleView(Context context) {
		super(context);
		setOnTouchListener(this);
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		// Both the old and the new cell are invalidated so the old outline is erased and the new
		// one drawn; arraySrc must already exist when either index is not -1.
		if(-1!=this.selectedIndex)
			invalidate(arraySrc[this.selectedIndex]);
		this.selectedIndex = selectedIndex;
		if(-1!=this.selectedIndex)
			invalidate(arraySrc[this.selectedIndex]);
	}

	/**
	 * A new picture on a laid out view is a new puzzle, so its pieces are shuffled again; the
	 * layout keeps the cells when the size stays the same.
	 */
	public void setBitmap(Bitmap pic) {
		this.pic = pic;
		if (arraySrc != null)
			arrayDst = getArrayDst();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Both arrays are rebuilt on every size change, so a resize starts a freshly shuffled
		// puzzle.
		arraySrc = getArraySrc();
		arrayDst = getArrayDst();
		super.onSizeChanged(w, h, oldw, oldh);
	}	 
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		// scalePic replaces pic with a scaled copy on each measure pass, and the view then takes
		// the picture's size; with no picture the default measurement stays.
		scalePic(parentWidth, parentHeight);
		if(pic != null)
			setMeasuredDimension(pic.getWidth(), pic.getHeight());
	}
	
	/**
	 * Only shrinks, never enlarges, and uses the smaller ratio to keep the aspect; a 2000x1000
	 * picture in 1000x1000 gives ratios 0.5 and 1, so it is scaled by 0.5 to 1000x500.
	 */
	private void scalePic(int w, int h) {
		Matrix matrix = new Matrix();
		float wScaleRatio, hScaleRatio;
		if(pic != null) {
			wScaleRatio = (float) w / pic.getWidth();
			hScaleRatio = (float) h / pic.getHeight();
			if(wScaleRatio >= 1)
				wScaleRatio = 1;
			if(hScaleRatio >= 1)
				hScaleRatio = 1;
			if(hScaleRatio > wScaleRatio) {
				matrix.postScale(wScaleRatio, wScaleRatio);
			}else {
				matrix.postScale(hScaleRatio, hScaleRatio);
			}
			pic = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), matrix, true);
		}
	}	
	 
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(pic != null) {
		    Paint paint = new Paint();
		    paint.setColor(Color.RED);
		    paint.setAntiAlias(true);
		    paint.setStrokeWidth(2);
		    paint.setStyle(Paint.Style.STROKE);
			// The same rectangles serve as picture source and screen target because the view is
			// measured to the picture's size.
			for(int i=0; i<arraySrc.length; i++)
				canvas.drawBitmap(pic, arraySrc[arrayDst[i]], arraySrc[i], null);
			if(-1 != selectedIndex)
				canvas.drawRect(arraySrc[selectedIndex], paint);
			canvas.save(Canvas.ALL_SAVE_FLAG);		
		}
	}	
	
	protected abstract Rect[] getArraySrc();
	protected abstract int[] getArrayDst();
	
	public void move(int from, int to) {
		int tmp = arrayDst[from];
		arrayDst[from] = arrayDst[to];
		arrayDst[to] = tmp;
		invalidate();
	}
	
	/**
	 * Returns the first cell containing the point, or -1 if none; Rect.contains includes the left
	 * and top edges but not the right and bottom, so a shared edge belongs to one cell.
	 */
	public int getIndex(int x, int y) {
		for(int i=0; i<arraySrc.length; i++)
			if(arraySrc[i].contains(x, y))
				return i;
		return -1;
	}
	public boolean isMatch() {
		for(int i=0; i<arrayDst.length; i++) {
			if(arrayDst[i] != i)
				return false;
		}
		return true;	
	}
	
	private void dispatchEvent() {
		if(onMatchListener!=null)
			getOnMatchListener().onMatch();
	}
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			if(-1==index) {
				index=getIndex((int)event.getX(), (int)event.getY());
			}else {
				move(index, getIndex((int)event.getX(), (int)event.getY()));
				index=-1;
				if(isMatch()) {
					Toast.makeText(getContext(), "Match!!",Toast.LENGTH_SHORT).show();
					dispatchEvent();
				}				
			}
			// After a first tap this outlines the chosen cell; after a second tap index is -1,
			// which clears the outline.
			setSelectedIndex(index);
		}
		return false;
	}
	
	public static interface MatchListener {
		public void onMatch();
	}
	
}
