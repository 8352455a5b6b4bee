/*
 * Checks the code that reads video frames: the trim screen MainWindow with its two-head seek bar
 * and Start button, and the thumbnail and preview services. Each test copies the four-second test
 * video, whose seconds are red, green, blue and yellow, and tells frames apart by the colour at
 * their centre. Frame work runs on worker threads, so the tests poll with waitFor, which keeps the
 * main looper running while they wait. The services are driven by calling onStartCommand directly,
 * and their answers are read back from the application's recorded broadcasts.
 */
package welretro.VideoRegAddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welretro.VideoRegAddon.TestSupport.copyVideo;
import static welretro.VideoRegAddon.TestSupport.waitFor;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What reads frames: the trim screen and its Start button, thumbnails, the preview at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {

	@Rule
	public TemporaryFolder m_cFolder = new TemporaryFolder();

	/**
	 * True for an opaque pixel that is within 40 of the target on every channel, which leaves room
	 * for the colour shifts that decoding and scaling cause.
	 */
	private static boolean isColor(int nPixel, int nColor) {
		return Color.alpha(nPixel) == 255 && Math.abs(Color.red(nPixel) - Color.red(nColor)) < 40
				&& Math.abs(Color.green(nPixel) - Color.green(nColor)) < 40
				&& Math.abs(Color.blue(nPixel) - Color.blue(nColor)) < 40;
	}

	/**
	 * The cast holds only once the screen has set a BitmapDrawable.
	 */
	private static int centre(ImageView cView) {
		Bitmap cBmp = ((BitmapDrawable) cView.getDrawable()).getBitmap();
		return cBmp.getPixel(cBmp.getWidth() / 2, cBmp.getHeight() / 2);
	}

	private static String text(MainWindow cWindow, int nId) {
		return ((TextView) cWindow.findViewById(nId)).getText().toString();
	}

	private static ActivityController<MainWindow> startMainWindow(String strFile) {
		Intent cIntent = new Intent(RuntimeEnvironment.getApplication(), MainWindow.class);
		cIntent.putExtra("Input file", strFile);
		cIntent.putExtra("Color", Color.RED);
		return Robolectric.buildActivity(MainWindow.class, cIntent).setup();
	}

	/**
	 * Finishing before destroy makes this a real close, unlike the rotation test, which destroys
	 * the screen without finishing it.
	 */
	private static void close(ActivityController<MainWindow> cController) {
		cController.get().finish();
		cController.pause().stop().destroy();
	}

	private static void drag(TwoHeadSeekBar cBar, long lTo) {
		// The bar spans the 4000 ms video, so a time maps to x = width × (time + 0.5) / 4000; the
		// half step puts the finger inside that millisecond, and the bar reads back exactly lTo,
		// for example 1050.
		cBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cBar.getWidth() * (lTo + 0.5f) / 4000, 5, 0));
	}

	private static long workers() {
		// Counts frame workers by their class name, so it also sees threads the screen keeps
		// private.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(cThread -> cThread.isAlive() && cThread.getClass().getName().endsWith("MainWindow$UpdateFrames")).count();
	}

	private static List<Intent> broadcasts(String strAction) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(cIntent -> strAction.equals(cIntent.getAction())).collect(Collectors.toList());
	}

	/**
	 * Sets the action on the intent and delivers it straight to onStartCommand with start id 1.
	 */
	private static void send(Service cService, String strAction, Intent cIntent) {
		cService.onStartCommand(cIntent.setAction(strAction), 0, 1);
	}

	@Test
	public void trimScreenShowsTimesAndPreviewsAndDragMovesTheNearerHead() throws Exception {
		ActivityController<MainWindow> cController = startMainWindow(copyVideo(m_cFolder.getRoot(), "Temp1.mp4").getPath());
		MainWindow cWindow = cController.get();
		ImageView cStart = (ImageView) cWindow.findViewById(R.id.imageViewStartFrame);
		ImageView cStop = (ImageView) cWindow.findViewById(R.id.imageViewStopFrame);
		// Both previews are decoded off the main thread, so the test waits until each ImageView
		// has a drawable.
		waitFor(() -> cStart.getDrawable() != null && cStop.getDrawable() != null);
		assertEquals("Start: 0:00.000", text(cWindow, R.id.textView1));
		assertEquals("Stop: 0:04.000", text(cWindow, R.id.textView2));
		assertEquals("Duration: 0:04.000", text(cWindow, R.id.textViewDuration));
		Bitmap cBmp = ((BitmapDrawable) cStart.getDrawable()).getBitmap();
		// The preview is half the size of the 320 × 240 video.
		assertEquals(160, cBmp.getWidth());
		assertEquals(120, cBmp.getHeight());
		assertTrue(isColor(centre(cStart), Color.RED));
		// The stop at the very end steps back to 3.5 s
		waitFor(() -> isColor(centre(cStop), Color.YELLOW));

		TwoHeadSeekBar cBar = (TwoHeadSeekBar) cWindow.findViewById(R.id.seekBarStartStop);
		// With the heads at 0 and 4000, 1050 is nearer the left head, so the left head moves; the
		// duration becomes 4000 − 1050 = 2950 ms, and 1.05 s falls in the green second.
		drag(cBar, 1050);
		assertEquals(1050, cBar.getPosLeft());
		assertEquals(4000, cBar.getPosRight());
		assertEquals("Start: 0:01.050", text(cWindow, R.id.textView1));
		assertEquals("Duration: 0:02.950", text(cWindow, R.id.textViewDuration));
		waitFor(() -> isColor(centre(cStart), Color.GREEN));
		// 2600 is 1400 from the right head but 1550 from the left head at 1050, so the right head
		// moves; 2.6 s falls in the blue second.
		drag(cBar, 2600);
		assertEquals(1050, cBar.getPosLeft());
		assertEquals(2600, cBar.getPosRight());
		assertEquals("Stop: 0:02.600", text(cWindow, R.id.textView2));
		waitFor(() -> isColor(centre(cStop), Color.BLUE));
		// A finger past the edges stops the heads at 0 and the end
		drag(cBar, -500);
		drag(cBar, 4500);
		assertEquals(0, cBar.getPosLeft());
		assertEquals(4000, cBar.getPosRight());

		// A rotation destroys the screen without finishing it: its worker ends with it
		long lWorkers = workers();
		cController.recreate();
		// The count is the same after recreate, so the new screen's worker took the old one's
		// place instead of adding to it.
		assertEquals(lWorkers, workers());
		close(cController);
	}

	@Test
	public void trimScreenOfAMissingFileShowsZeroAndNoPreview() throws Exception {
		ActivityController<MainWindow> cController = startMainWindow(new File(m_cFolder.getRoot(), "Temp9.mp4").getPath());
		MainWindow cWindow = cController.get();
		// A condition that never holds, so this just runs the main looper for 300 ms and gives the
		// worker time to act on the missing file.
		waitFor(300, () -> false);
		assertEquals("Start: 0:00.000", text(cWindow, R.id.textView1));
		assertEquals("Stop: 0:00.000", text(cWindow, R.id.textView2));
		assertNull(((ImageView) cWindow.findViewById(R.id.imageViewStartFrame)).getDrawable());
		assertNull(((ImageView) cWindow.findViewById(R.id.imageViewStopFrame)).getDrawable());
		close(cController);
	}

	@Test
	public void startButtonHandsTheSpanAndChoicesToOverlayService() throws Exception {
		String strVideo = copyVideo(m_cFolder.getRoot(), "Temp1.mp4").getPath();
		ActivityController<MainWindow> cController = startMainWindow(strVideo);
		MainWindow cWindow = cController.get();
		// Only the start head moves, to 1000 ms; the stop head stays at the 4000 ms end.
		drag((TwoHeadSeekBar) cWindow.findViewById(R.id.seekBarStartStop), 1000);
		((CheckBox) cWindow.findViewById(R.id.checkBoxUseSRT)).setChecked(true);
		cWindow.findViewById(R.id.buttonStart).performClick();

		Intent cIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(OverlayService.class.getName(), cIntent.getComponent().getClassName());
		assertEquals("welretro.VideoRegAddon.StartOverlay", cIntent.getAction());
		assertEquals(strVideo, cIntent.getStringExtra("Input file"));
		assertEquals(Color.RED, cIntent.getIntExtra("Color", 0));
		// The bar's milliseconds are sent as microseconds: 1000 ms becomes 1000000.
		assertEquals(1000000L, cIntent.getLongExtra("Start time", -1));
		assertEquals(4000000L, cIntent.getLongExtra("Stop time", -1));
		assertTrue(cIntent.getBooleanExtra("Use subtitles", false));
		// The default of true makes this prove that the unticked sound box is sent as false,
		// rather than left out.
		assertFalse(cIntent.getBooleanExtra("Use sound", true));
		// Start hands the work to the service and closes the screen.
		assertTrue(cWindow.isFinishing());
		cController.pause().stop().destroy();
	}

	@Test
	public void thumbnailsForEachFileWithConvertCountByItsBranches() throws Exception {
		File cRoot = m_cFolder.getRoot();
		// Videos sit under Rec/Video, and outputs sit under the sibling folder Rec/converted.
		File cVideo = copyVideo(cRoot, "Rec/Video/Temp1.mp4");
		File cConverted = copyVideo(cRoot, "Rec/converted/Temp1_c01.mp4");
		// An empty file whose name does not contain Temp1 must not be counted.
		new File(cRoot, "Rec/converted/other.mp4").createNewFile();
		// A file named only .mp4 has no base name.
		File cNoName = copyVideo(cRoot, "Rec/Video/.mp4");
		RetreiveFrameService cService = Robolectric.buildService(RetreiveFrameService.class).create().get();
		send(cService, "welretro.VideoRegAddon.GetFrames", new Intent().putExtra("FileNames",
				new String[] {cVideo.getPath(), cConverted.getPath(), cNoName.getPath()}));
		// One broadcast for each file; the loop below expects them in the order the names were
		// sent.
		waitFor(() -> broadcasts("welretro.VideoReg.FrameReceiver").size() == 3);

		List<Intent> cList = broadcasts("welretro.VideoReg.FrameReceiver");
		File[] cArFiles = {cVideo, cConverted, cNoName};
		for (int n = 0; n < 3; n++) {
			Intent cIntent = cList.get(n);
			assertEquals(cArFiles[n].getPath(), cIntent.getStringExtra("FileName"));
			assertEquals(4000, cIntent.getIntExtra("Duration", 0));
			// An 80 × 60 thumbnail holds 4800 ints, and index 30 × 80 + 40 = 2440 is its centre
			// pixel, at row 30, column 40.
			assertEquals(80, cIntent.getIntExtra("Width", 0));
			assertEquals(60, cIntent.getIntExtra("Height", 0));
			assertEquals(cArFiles[n].length(), cIntent.getLongExtra("FileSize", 0));
			int[] nArData = cIntent.getIntArrayExtra("Bitmap");
			assertEquals(4800, nArData.length);
			assertTrue(isColor(nArData[30 * 80 + 40], Color.RED));
		}
		// One sibling "converted" file holds the base name, in any case; none for a file inside "converted"; -1 for no base name
		assertEquals(1, cList.get(0).getIntExtra("ConvertCount", -9));
		assertFalse(cList.get(1).hasExtra("ConvertCount"));
		assertEquals(-1, cList.get(2).getIntExtra("ConvertCount", -9));

		// Any other action makes the service stop itself.
		send(cService, "welretro.VideoRegAddon.Other", new Intent());
		assertTrue(shadowOf(cService).isStoppedBySelf());
	}

	@Test
	public void previewAtTimeBroadcastsThatFrame() throws Exception {
		String strVideo = copyVideo(m_cFolder.getRoot(), "Temp1.mp4").getPath();
		RetreivePreviewFrameService cService = Robolectric.buildService(RetreivePreviewFrameService.class).create().get();
		// A seek of 2 asks for the frame at 2 s, which falls in the blue second.
		send(cService, "welretro.VideoRegAddon.GetFrameAt", new Intent().putExtra("FileName", strVideo).putExtra("Seek", 2));
		waitFor(() -> broadcasts("welretro.VideoReg.PreviewFrameReceiver").size() == 1);

		Intent cIntent = broadcasts("welretro.VideoReg.PreviewFrameReceiver").get(0);
		assertEquals(2, cIntent.getIntExtra("Seek", 0));
		assertEquals(strVideo, cIntent.getStringExtra("FileName"));
		assertEquals(80, cIntent.getIntExtra("Width", 0));
		assertEquals(60, cIntent.getIntExtra("Height", 0));
		assertTrue(isColor(cIntent.getIntArrayExtra("Bitmap")[30 * 80 + 40], Color.BLUE));
		send(cService, "welretro.VideoRegAddon.Other", new Intent());
		assertTrue(shadowOf(cService).isStoppedBySelf());
	}

	@Test
	public void noPreviewPastTheEndOrForAMissingFile() throws Exception {
		String strVideo = copyVideo(m_cFolder.getRoot(), "Temp1.mp4").getPath();
		RetreivePreviewFrameService cService = Robolectric.buildService(RetreivePreviewFrameService.class).create().get();
		// A seek of 4 is the very end of the 4 s video, and .none names no file; neither request
		// is answered.
		send(cService, "welretro.VideoRegAddon.GetFrameAt", new Intent().putExtra("FileName", strVideo).putExtra("Seek", 4));
		send(cService, "welretro.VideoRegAddon.GetFrameAt", new Intent().putExtra("FileName", strVideo + ".none").putExtra("Seek", 1));
		send(cService, "welretro.VideoRegAddon.GetFrameAt", new Intent().putExtra("FileName", strVideo).putExtra("Seek", 1));
		// The last request answers, and only it
		waitFor(() -> broadcasts("welretro.VideoReg.PreviewFrameReceiver").size() > 0);
		List<Intent> cList = broadcasts("welretro.VideoReg.PreviewFrameReceiver");
		assertEquals(1, cList.size());
		assertEquals(1, cList.get(0).getIntExtra("Seek", 0));
		send(cService, "welretro.VideoRegAddon.Other", new Intent());
	}
}
