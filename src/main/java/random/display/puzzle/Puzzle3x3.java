package random.display.puzzle;

import android.content.Context;

/**
 * The puzzle of Puzzle4x4 with 3 rows and 3 columns.
 */
public class Puzzle3x3 extends Puzzle4x4 {

	public Puzzle3x3(Context context) {
		super(context, 3);
	}
}
