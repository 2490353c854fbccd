/*
 * A square grid puzzle that splits the view into size by size equal cells and starts from a random
 * arrangement of the pieces. onSizeChanged computes the cell width and height before calling the
 * superclass, whose onSizeChanged calls getArraySrc, which reads them.
 */
package random.display.puzzle;

import android.content.Context;
import android.graphics.Rect;

import java.util.Random;

public class Puzzle4x4 extends AbstractPuzzleView {
	
    private final int ROWS, COLUMNS;
	private float cellHeight, cellWidth;
	
	public Puzzle4x4(Context context) {
		this(context, 4);
	}

	/**
	 * A square puzzle of size rows and size columns; Puzzle3x3 passes 3.
	 */
	protected Puzzle4x4(Context context, int size) {
		super(context);
		ROWS = COLUMNS = size;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Must run before super.onSizeChanged, or the cells would be built from stale sizes; a 400
		// pixel wide view with size 4 gives cells 100 wide.
		cellWidth = w / (float) ROWS;
		cellHeight = h / (float) COLUMNS;
		super.onSizeChanged(w, h, oldw, oldh);
	}	
	
	@Override
    protected Rect[] getArraySrc() {
    	Rect[] rv = new Rect[ROWS * COLUMNS];
    	int count = 0;
    	// Cells are numbered row by row: index = row * size + column.
    	for (int  hi= 0; hi < COLUMNS; hi++) {
    		for (int  wi= 0; wi < ROWS; wi++) {
				// Each edge is rounded from the same product, so neighbouring cells share an edge
				// with no gap; a width of 10 in 3 columns gives 0-3, 3-7 and 7-10.
				rv[count] = new Rect(Math.round(cellWidth * wi), Math.round(cellHeight * hi), 
						Math.round(cellWidth * (wi + 1)), Math.round(cellHeight * (hi + 1)));
				count ++;
    		}
		}
	    return rv;
    }
	
	@Override
	protected int[] getArrayDst() {
		int[] number = new int[ROWS * COLUMNS] ;
	    short[] set = new short[ROWS * COLUMNS] ;
	    for (short i=0; i<ROWS * COLUMNS; i++)
	        set[i] = i ;

	    Random rand = new Random();

	    // random permutation of the piece indices
	    short i,j,x;
	    for (i=0; i<ROWS * COLUMNS; i++){
	        // j is drawn from i to the last index and swapped into place, so every arrangement is
	        // equally likely, including the already solved one.
	        j = (short) (rand.nextInt(ROWS * COLUMNS-i) + i);
	        number[i] = set[j];
	        x = set[i]; set[i] = set[j];set[j] = x;
	    }
	    return number;		
	}
}
