/*
 * Walks every nested class of R by reflection and checks each int field against the resources the
 * app loads. It counts the checks, so adding or removing a field changes the expected total.
 */
package random.display.hdr;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The committed R class is the app's: its resources give every field's value that field's name.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void everyNameInRHasItsValue() throws Exception {
		Resources res = TestSupport.app().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getFields()) {
				// Styleable holds int arrays of attribute ids and int indexes into them; only the
				// indexes are checked, and the arrays are skipped.
				if (type == R.styleable.class) {
					if (field.getType() == int.class) {
						// an index into the array named before the first '_'
						String array = field.getName().substring(0, field.getName().indexOf('_'));
						// For a field named X_android_src, the array is X, and the id at the
						// field's index must name the attribute src.
						int attr = ((int[]) R.styleable.class.getField(array).get(null))[field.getInt(null)];
						assertEquals(field.getName(), array + "_android_" + res.getResourceEntryName(attr));
						checked++;
					}
					continue;
				}
				int value = field.getInt(null);
				assertEquals(type.getSimpleName() + "/" + field.getName(), res.getResourceTypeName(value) + "/" + res.getResourceEntryName(value));
				assertEquals("random.display.hdr", res.getResourcePackageName(value));
				checked++;
			}
		}
		// 54 is the total of checked fields across all R classes, so it must change whenever the
		// resources do.
		assertEquals(54, checked);
	}
}
