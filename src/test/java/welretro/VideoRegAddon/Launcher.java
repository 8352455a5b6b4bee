/*
 * Runs the add-on's classes in turn on a single video given by -Dinput, printing what a host app
 * would receive. It asks for the thumbnail and a preview frame, opens the trim screen and prints
 * its times, and ticks both options before pressing Start. It then keeps delivering started
 * intents to one OverlayService until the service has stopped itself. Along the way it prints each
 * broadcast, the toast and every change in the notification.
 */
package welretro.VideoRegAddon;

import static org.robolectric.Shadows.shadowOf;
import static welretro.VideoRegAddon.TestSupport.notificationText;
import static welretro.VideoRegAddon.TestSupport.waitFor;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Objects;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the recorder app's part on one video, through the add-on's own classes.
 * mvn test -Dtest=Launcher -Dinput=/path/Temp1.mp4 (left out of the plain test run)
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private final Application m_cApp = RuntimeEnvironment.getApplication();

	/**
	 * Waits up to 10 s; peek records each matching intent as the stream passes, so the result is
	 * the latest intent with that action, or null if none arrived.
	 */
	private Intent awaitBroadcast(String strAction) throws InterruptedException {
		Intent[] cArFound = new Intent[1];
		waitFor(10000, () -> shadowOf(m_cApp).getBroadcastIntents().stream()
				.filter(cIntent -> strAction.equals(cIntent.getAction())).peek(cIntent -> cArFound[0] = cIntent).count() > 0);
		return cArFound[0];
	}

	private static void print(String strWhat, Intent cIntent) {
		StringBuilder cText = new StringBuilder(strWhat);
		// A null intent gets an empty bundle, so no keys are appended and the line prints as
		// "none".
		Bundle cExtras = cIntent == null ? new Bundle() : cIntent.getExtras();
		// Keys are sorted for a stable order, and Bitmap is skipped because it is a large int
		// array.
		for (String strKey : new TreeSet<>(cExtras.keySet()))
			if (!strKey.equals("Bitmap"))
				cText.append(' ').append(strKey).append('=').append(cExtras.get(strKey));
		System.out.println(cIntent == null ? strWhat + " none" : cText);
	}

	@Test
	public void run() throws Exception {
		// Stops with that hint when -Dinput is not given.
		String strInput = new File(Objects.requireNonNull(System.getProperty("input"), "give -Dinput=/path/video.mp4")).getAbsolutePath();
		// The device's part: the finished sound lasts 300 ms
		ShadowMediaPlayer.setMediaInfoProvider(cSource -> new ShadowMediaPlayer.MediaInfo(300, 0));

		Robolectric.buildService(RetreiveFrameService.class).create().get().onStartCommand(
				new Intent("welretro.VideoRegAddon.GetFrames").putExtra("FileNames", new String[] {strInput}), 0, 1);
		print("FrameReceiver:", awaitBroadcast("welretro.VideoReg.FrameReceiver"));
		Robolectric.buildService(RetreivePreviewFrameService.class).create().get().onStartCommand(
				new Intent("welretro.VideoRegAddon.GetFrameAt").putExtra("FileName", strInput).putExtra("Seek", 1), 0, 1);
		print("PreviewFrameReceiver:", awaitBroadcast("welretro.VideoReg.PreviewFrameReceiver"));

		MainWindow cWindow = Robolectric.buildActivity(MainWindow.class, new Intent(m_cApp, MainWindow.class)
				.putExtra("Input file", strInput).putExtra("Color", Color.WHITE)).setup().get();
		// Waits up to 5 s for the stop preview before printing the screen's times.
		waitFor(5000, () -> ((ImageView) cWindow.findViewById(R.id.imageViewStopFrame)).getDrawable() != null);
		for (int nId : new int[] {R.id.textView1, R.id.textView2, R.id.textViewDuration})
			System.out.println("MainWindow: " + ((TextView) cWindow.findViewById(nId)).getText());
		((CheckBox) cWindow.findViewById(R.id.checkBoxUseSRT)).setChecked(true);
		((CheckBox) cWindow.findViewById(R.id.checkBoxUseSound)).setChecked(true);
		// Start queues the start intent, and the loop below delivers it.
		cWindow.findViewById(R.id.buttonStart).performClick();

		// Android hands each intent that is started to the service
		OverlayService cService = Robolectric.buildService(OverlayService.class).create().get();
		String strLastNote = null;
		// Loops while a started intent is waiting or the service has not yet stopped itself, so
		// the finished notice the service starts at the end is still picked up and delivered to
		// the same instance.
		for (Intent cIntent; (cIntent = shadowOf(m_cApp).getNextStartedService()) != null || !shadowOf(cService).isStoppedBySelf(); ) {
			if (cIntent != null) {
				cService.onStartCommand(cIntent, 0, 1);
				// A toast appears once the finished notice has been handled, and it is printed
				// together with the matching FileConverted broadcast.
				if (ShadowToast.getTextOfLatestToast() != null) {
					System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
					print("FileConverted:", awaitBroadcast("welretro.VideoReg.FileConverted"));
				}
			}
			String strNote = notificationText();
			// Prints the notification only when its text changes.
			if (strNote != null && !strNote.equals(strLastNote))
				System.out.println("Notification: " + (strLastNote = strNote));
			// Pauses for about 20 ms while the main looper runs.
			waitFor(20, () -> false);
		}
		// Moves the looper's clock past the 300 ms finished sound.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		System.out.println("OverlayService stopped");
	}
}
