/*
 * Plays the puzzle through its activity and views. Photos are saved where the viewer's save as
 * puzzle puts them, with each grid cell painted its own colour, so the piece a cell shows can be
 * read back from its centre pixel. play launches the viewer, starts the puzzle from its menu and
 * picks the 3x3 or 4x4 mode in the dialog. solve then taps pieces into place. The tests cover
 * matching, swapping, cell geometry, the answer view and finishing when there is no photo or no
 * mode.
 */
package random.display.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static random.display.hdr.TestSupport.app;
import static random.display.hdr.TestSupport.chooseMenu;
import static random.display.hdr.TestSupport.render;
import static random.display.hdr.TestSupport.waitFor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import random.display.hdr.HDR;
import random.display.hdr.R;
import random.display.hdr.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
	private static final String NINE = "[0, 1, 2, 3, 4, 5, 6, 7, 8]";

	private static String sorted(int[] cells) {
		int[] copy = cells.clone();
		Arrays.sort(copy);
		return Arrays.toString(copy);
	}

	/**
	 * A colour for each cell of a size x size grid, distinct for up to 16 cells.
	 */
	private static int cellColor(int cell, int size) {
		// Red rises with the cell's share of the grid, green falls by 15 per cell and blue
		// alternates between 0 and 200. For example, cell 4 of a 3x3 grid gives rgb(113, 195, 0).
		// Green is still 30 at cell 15, so 16 cells stay distinct.
		return Color.rgb(cell * 255 / (size * size), 255 - cell * 15, cell % 2 * 200);
	}

	/**
	 * Saves a puzzle photo as the viewer's "save as puzzle" does: its cells in their own colours.
	 */
	private static void savePuzzlePhoto(String name, int size, int pixels) throws Exception {
		Bitmap bm = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < pixels; y++) {
			for (int x = 0; x < pixels; x++) {
				// Integer division maps each pixel to its cell. With size 3 and 300 pixels, x 150
				// and y 250 give row 2 and column 1, which is cell 7.
				bm.setPixel(x, y, cellColor(y * size / pixels * size + x * size / pixels, size));
			}
		}
		TestSupport.savePng("/hdr-photo/puzzle", name, bm);
	}

	/**
	 * Starts the puzzle from the viewer's menu and picks a mode in its dialog.
	 */
	private static PuzzleActivity play(int mode) throws Exception {
		HDR viewer = TestSupport.launch();
		chooseMenu(viewer, R.string.play_puzzle);
		// Builds the puzzle activity from the intent that the viewer's menu started.
		PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class, shadowOf(viewer).getNextStartedActivity())
				.setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
		// Runs the work posted to the main looper, so the chosen mode's puzzle view exists before
		// play returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return puzzle;
	}

	private static AbstractPuzzleView puzzleView(PuzzleActivity puzzle) {
		ViewGroup layout = puzzle.findViewById(R.id.puzzleLayout);
		// The puzzle view is added as the layout's last child. Any other last child means no
		// puzzle was shown.
		View last = layout.getChildAt(layout.getChildCount() - 1);
		return last instanceof AbstractPuzzleView ? (AbstractPuzzleView) last : null;
	}

	/**
	 * For each cell, the cell of the photo it shows, read off the screen.
	 */
	private static int[] shownCells(AbstractPuzzleView view, int size) {
		Bitmap screen = render(view);
		int[] shown = new int[size * size];
		Rect[] cells = view.getArraySrc();
		for (int i = 0; i < shown.length; i++) {
			// Matches the pixel at the cell's centre against every cell colour. The value stays -1
			// when none matches, and the last match wins.
			int color = screen.getPixel(cells[i].centerX(), cells[i].centerY());
			shown[i] = -1;
			for (int j = 0; j < shown.length; j++) {
				shown[i] = cellColor(j, size) == color ? j : shown[i];
			}
		}
		return shown;
	}

	private static void tap(View view, Rect cell) {
		TestSupport.drag(view, cell.centerX(), cell.centerY(), 0, 0);
	}

	/**
	 * Swaps pieces by taps, as a player would, until every piece is in place.
	 */
	static void solve(AbstractPuzzleView view, int size) {
		Rect[] cells = view.getArraySrc();
		for (int i = 0; i < cells.length; i++) {
			int[] shown = shownCells(view, size);
			// Looks among the later cells for the piece that belongs at cell i and swaps it in
			// with two taps. Cells before i are already placed, so one pass solves the grid. The
			// screen is read again for each i because the swaps change it.
			for (int k = i + 1; k < cells.length && shown[i] != i; k++) {
				if (shown[k] == i) {
					tap(view, cells[i]);
					tap(view, cells[k]);
				}
			}
		}
	}

	@Test
	public void aSolvedPuzzleSaysMatchAndTheNextPhotoFollows() throws Exception {
		savePuzzlePhoto("a.png", 3, 300);
		savePuzzlePhoto("b.png", 3, 300);
		PuzzleActivity puzzle = play(0);
		final AbstractPuzzleView view = puzzleView(puzzle);
		assertEquals(Puzzle3x3.class, view.getClass());
		assertEquals(View.GONE, puzzle.findViewById(R.id.admodLayout).getVisibility());
		assertEquals(NINE, sorted(shownCells(view, 3)));

		solve(view, 3);
		assertTrue(view.isMatch());
		assertEquals("Match!!", ShadowToast.getTextOfLatestToast());
		// the next photo comes as a new puzzle
		waitFor(() -> !view.isMatch());
		// After a match the view loads the next saved photo, so isMatch turns false again and the
		// new shuffle still holds all nine pieces.
		assertEquals(NINE, sorted(shownCells(view, 3)));
	}

	@Test
	public void cellsTileTheViewAndTheShuffleIsAPermutation() {
		for (AbstractPuzzleView view : new AbstractPuzzleView[] { new Puzzle3x3(app()), new Puzzle4x4(app()) }) {
			// 301 by 203 divides evenly by neither 3 nor 4. The check that the cell areas sum to
			// the whole view shows that the leftover pixels still belong to some cell.
			view.layout(0, 0, 301, 203);
			int cells = view.getArraySrc().length;
			assertEquals(view instanceof Puzzle3x3 ? 9 : 16, cells);
			int area = 0;
			for (Rect cell : view.getArraySrc()) {
				area += cell.width() * cell.height();
				// The top-left and bottom-right pixels of each cell both map back to that cell
				// through getIndex, so no edge pixel falls into a neighbour.
				assertEquals(cell, view.getArraySrc()[view.getIndex(cell.left, cell.top)]);
				assertEquals(cell, view.getArraySrc()[view.getIndex(cell.right - 1, cell.bottom - 1)]);
			}
			assertEquals(301 * 203, area);
			assertEquals(cells == 9 ? NINE : "[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15]", sorted(view.getArrayDst()));
		}
	}

	@Test
	public void aSwapExchangesTwoPiecesAndOnlyTheSolvedOrderMatches() throws Exception {
		savePuzzlePhoto("a.png", 4, 320);
		AbstractPuzzleView view = puzzleView(play(1));
		assertEquals(Puzzle4x4.class, view.getClass());
		solve(view, 4);
		assertTrue(view.isMatch());
		// move swaps the pieces at two cells. After swapping 0 and 5, each cell shows the other's
		// piece, and swapping back restores the match.
		view.move(0, 5);
		assertFalse(view.isMatch());
		int[] shown = shownCells(view, 4);
		assertEquals(5, shown[0]);
		assertEquals(0, shown[5]);
		view.move(5, 0);
		assertTrue(view.isMatch());
	}

	@Test
	public void theAnswerShowsFromTheMenuAndBackReturnsToThePuzzle() throws Exception {
		savePuzzlePhoto("a.png", 3, 300);
		PuzzleActivity puzzle = play(0);
		View answer = puzzle.findViewById(R.id.answerView);
		chooseMenu(puzzle, R.string.show_anwser);
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertEquals(View.GONE, puzzleView(puzzle).getVisibility());
		// The menu is rebuilt while the answer shows, and its first item then offers to return to
		// the puzzle.
		RoboMenu menu = new RoboMenu(puzzle);
		puzzle.onCreateOptionsMenu(menu);
		puzzle.onPrepareOptionsMenu(menu);
		assertEquals(puzzle.getText(R.string.play_puzzle), menu.getItem(0).getTitle());
		chooseMenu(puzzle, R.string.play_puzzle);
		assertEquals(View.GONE, answer.getVisibility());

		chooseMenu(puzzle, R.string.show_anwser);
		// Back is consumed while the answer shows. It brings the puzzle view back and does not
		// finish the activity.
		assertTrue(puzzle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, puzzleView(puzzle).getVisibility());
		assertFalse(puzzle.isFinishing());
	}

	@Test
	public void withNoPuzzlePhotoOrNoModeChosenItFinishesWithoutAPuzzle() throws Exception {
		final PuzzleActivity puzzle = play(0);
		// With no saved puzzle photo, the activity shows an error toast and finishes without
		// adding a puzzle view.
		waitFor(() -> puzzle.getString(R.string.error_no_puzzle_found).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(puzzle.isFinishing());
		assertNull(puzzleView(puzzle));

		savePuzzlePhoto("a.png", 3, 300);
		HDR viewer = TestSupport.launch();
		chooseMenu(viewer, R.string.play_puzzle);
		PuzzleActivity backedOut = Robolectric.buildActivity(PuzzleActivity.class, shadowOf(viewer).getNextStartedActivity())
				.setup().get();
		// Dismissing the mode dialog with back also finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(backedOut.isFinishing());
	}
}
