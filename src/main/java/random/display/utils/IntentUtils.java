/*
 * Builds a launcher intent that starts the activity named by a flattened "package/class" component
 * string.
 */
package random.display.utils;

import android.content.ComponentName;
import android.content.Intent;

public class IntentUtils {
	public static Intent createLauncherIntent(String actName) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(ComponentName.unflattenFromString(actName));
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		return intent;
	}
}
