package random.display.log;

/**
 * This enum identifies the type of usage being logged
 */
public enum UsageType {
	// save photo to disk action
	Save,
	
	// choose as wall paper action
	Wallpaper,
	
	// create a puzzle game
	Puzzle;
}
