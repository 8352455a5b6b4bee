package welretro.VideoRegAddon;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the launcher share: the test video, waiting on the workers, the notification's text.
 */
final class TestSupport {

	static final String VIDEO = "src/test/data/Temp1.mp4"; // 320x240, 4 s: red, green, blue, yellow seconds; sound

	static File copyVideo(File cDir, String strName) throws Exception {
		File cFile = new File(cDir, strName);
		cFile.getParentFile().mkdirs();
		Files.copy(Paths.get(VIDEO), cFile.toPath());
		return cFile;
	}

	/** Runs the main looper while the workers go on, until the condition holds (30 s at most). */
	static boolean waitFor(BooleanSupplier cCondition) throws InterruptedException {
		return waitFor(30000, cCondition);
	}

	static boolean waitFor(long lMaxMillis, BooleanSupplier cCondition) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + lMaxMillis;
		boolean bHolds;
		while (!(bHolds = cCondition.getAsBoolean()) && System.currentTimeMillis() < lEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return bHolds;
	}

	/** The text of the conversion's notification, or null while there is none. */
	static String notificationText() {
		Context cContext = RuntimeEnvironment.getApplication();
		NotificationManager cManager = (NotificationManager) cContext.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification cNote = shadowOf(cManager).getNotification(R.string.app_name);
		if (cNote == null)
			return null;
		return ((TextView) cNote.contentView.apply(cContext, new FrameLayout(cContext))
				.findViewById(R.id.textViewRemaining)).getText().toString();
	}

	/** Runs a command of Debian's ffmpeg and gives its output. */
	static byte[] run(String... strArCommand) throws Exception {
		Process cProcess = new ProcessBuilder(strArCommand).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		ByteArrayOutputStream cOut = new ByteArrayOutputStream();
		try (InputStream cIn = cProcess.getInputStream()) {
			cIn.transferTo(cOut);
		}
		cProcess.waitFor();
		return cOut.toByteArray();
	}
}
