package random.display.hdr;

import static random.display.hdr.TestSupport.render;
import static random.display.hdr.TestSupport.shownPhotos;
import static random.display.hdr.TestSupport.waitFor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.PhotoServices;

/**
 * Starts the app as a phone's launcher would, under Robolectric, with the photo services
 * stand-in running: HDR opens, shows its first photo, and a screenshot of the screen is written
 * to target/screenshots/start.png. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		PhotoServices services = PhotoServices.startFromProperties();
		try {
			// the phone's storage, holding one photo saved from the viewer before: the stand-in's first
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			File saved = new File(Environment.getExternalStorageDirectory() + "/hdr-photo/saved.png");
			saved.getParentFile().mkdirs();
			Path photo = Files.walk(Paths.get(System.getProperty("stub.photos")))
					.filter(p -> p.toString().toLowerCase().endsWith(".png")).sorted().findFirst().get();
			Files.copy(photo, saved.toPath(), StandardCopyOption.REPLACE_EXISTING);

			Activity viewer = TestSupport.launch();
			// as a user does, asks for the next photo after each failed load, which shows a toast
			for (int failed = 0; shownPhotos().isEmpty(); failed++) {
				final int toasts = failed;
				waitFor(() -> !shownPhotos().isEmpty() || ShadowToast.shownToastCount() > toasts);
				if (shownPhotos().isEmpty()) {
					viewer.findViewById(R.id.nextButton).performClick();
				}
			}
			File png = new File("target/screenshots/start.png");
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			render(viewer.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + png.getAbsolutePath());
			System.out.println(shownPhotos().get(0));
		} finally {
			services.stop();
		}
	}
}
