/*
 * Shows a long toast from a Runnable posted to the given view, so callers on background threads
 * reach the view's UI thread.
 */
package random.display.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastUtils {
	public static void showToast(final String txt, final View view, final Context ctx) {
		view.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, txt, Toast.LENGTH_LONG).show();
			}
		});
	}
}
