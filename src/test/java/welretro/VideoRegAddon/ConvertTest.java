/*
 * Drives OverlayService directly under Robolectric, then checks the converted files by running
 * ffprobe and ffmpeg as outside processes. Each test copies the four-second test video into a
 * fresh temporary folder and builds start intents the way the trim screen does. It hands them to
 * one service instance through convert, which blocks until the service stops itself and then
 * drains the intents the service started. Those started intents are the finished notices, so their
 * count tells how many files converted. Outputs are looked up beside the input under the names the
 * tests expect, such as Converted1_c01.mp4.
 */
package welretro.VideoRegAddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welretro.VideoRegAddon.TestSupport.copyVideo;
import static welretro.VideoRegAddon.TestSupport.notificationText;
import static welretro.VideoRegAddon.TestSupport.run;
import static welretro.VideoRegAddon.TestSupport.waitFor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * What OverlayService does: convert, the finished notice, abort.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

	/**
	 * A new empty folder for each test, so the first output of a test is _c01 unless the test
	 * takes that name itself, as the queue test does.
	 */
	@Rule
	public TemporaryFolder m_cFolder = new TemporaryFolder();

	/** The intent that MainWindow's Start button sends */
	private static Intent startIntent(File cIn, long lStartMS, long lStopMS, boolean bUseSRT, boolean bUseSound) {
		// Times are given in milliseconds and sent in microseconds, the units the Start button
		// sends: a span of 1000 to 3000 ms goes out as 1000000 and 3000000.
		return new Intent(RuntimeEnvironment.getApplication(), OverlayService.class).setAction(OverlayService.ACTION_START)
				.putExtra("Input file", cIn.getPath()).putExtra("Color", Color.RED)
				.putExtra("Start time", lStartMS * 1000).putExtra("Stop time", lStopMS * 1000)
				.putExtra("Use subtitles", bUseSRT).putExtra("Use sound", bUseSound);
	}

	/** Hands the intents to a new OverlayService and waits for its worker to stop it; gives the intents it started. */
	private static List<Intent> convert(Intent... cArIntents) throws Exception {
		// All intents reach this one instance before any waiting starts, so an abort sent second
		// arrives while the worker is still converting.
		OverlayService cService = Robolectric.buildService(OverlayService.class).create().get();
		for (Intent cIntent : cArIntents)
			cService.onStartCommand(cIntent, 0, 1);
		// Runs the main looper for up to 30 s until the worker has called stopSelf; if it never
		// does, the wait times out and the checks that follow fail.
		waitFor(() -> shadowOf(cService).isStoppedBySelf());
		List<Intent> cStarted = new ArrayList<>();
		// Empties the application's queue of started services, so intents started during this call
		// are returned and do not carry over into the next call.
		for (Intent cIntent; (cIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			cStarted.add(cIntent);
		return cStarted;
	}

	private static String probe(File cFile) throws Exception {
		// With keys and section names turned off, ffprobe prints each stream as type|width|height
		// and then the format's duration, so a video-only file reads video|320|240 followed by its
		// seconds.
		return new String(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height:format=duration",
				"-of", "compact=p=0:nk=1", cFile.getPath())).trim();
	}

	/** Pixels of the bottom 80 rows, 0.5 s into the output, that differ from the green background */
	private static int bandPixelsOffGreen(File cFile) throws Exception {
		byte[] byArFrame = run("ffmpeg", "-v", "error", "-ss", "0.5", "-i", cFile.getPath(), "-frames:v", "1",
				"-f", "rawvideo", "-pix_fmt", "rgb24", "-");
		// 320 × 240 × 3 = 230400 bytes of packed RGB, which shows the output kept the input's
		// size.
		assertEquals(320 * 240 * 3, byArFrame.length);
		int nCount = 0;
		// Starts at byte 320 × 160 × 3 = 153600, the first byte of row 160, so only the bottom 80
		// rows are scanned; a pixel counts when its red is above 100 or its green below 150.
		for (int n = 320 * 160 * 3; n < byArFrame.length; n += 3)
			if ((byArFrame[n] & 255) > 100 || (byArFrame[n + 1] & 255) < 150)
				nCount++;
		return nCount;
	}

	private static File writeSubtitles(File cVideo) throws Exception {
		StringBuilder cText = new StringBuilder();
		// Four one-second cues covering 0 to 4 s, each two lines long with CRLF line ends; for n =
		// 1 the cue is 2, 00:00:01,000 --> 00:00:02,000, SPEED 10 KM/H, LINE TWO.
		for (int n = 0; n < 4; n++)
			cText.append(n + 1).append("\r\n00:00:0").append(n).append(",000 --> 00:00:0").append(n + 1)
					.append(",000\r\nSPEED ").append(n).append("0 KM/H\r\nLINE TWO\r\n\r\n");
		// Named after the video and placed beside it.
		File cSRT = new File(cVideo.getParent(), "Temp1.srt");
		Files.write(cSRT.toPath(), cText.toString().getBytes(Charset.forName("Windows-1251")));
		return cSRT;
	}

	@Test
	public void convertWritesTheSpanBesideTheInputWithANotification() throws Exception {
		File cVideo = copyVideo(m_cFolder.getRoot(), "Temp1.mp4");
		List<Intent> cStarted = convert(startIntent(cVideo, 1000, 3000, false, false));

		File cOut = new File(m_cFolder.getRoot(), "Converted1_c01.mp4");
		String[] strArProbe = probe(cOut).split("\\s+");
		assertEquals("video|320|240", strArProbe[0]);
		// The 1000 to 3000 ms span should last 2 s, within 0.2 s.
		assertEquals(2.0, Double.parseDouble(strArProbe[1]), 0.2);
		assertTrue(notificationText(), notificationText().matches("Progress \\d+%, time left \\d+:\\d\\d, files left: 1"));
		NotificationManager cManager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification sends ACTION_ABORT back to the service.
		assertEquals(OverlayService.ACTION_ABORT, shadowOf(shadowOf(cManager).getNotification(R.string.app_name)
				.contentIntent).getSavedIntent().getAction());
		// Exactly one intent is started: the ShowToast notice carrying the input and output paths,
		// which the finished-notice test feeds back to a service.
		assertEquals(1, cStarted.size());
		assertEquals("welretro.VideoRegAddon.ShowToast", cStarted.get(0).getAction());
		assertEquals(cVideo.getPath(), cStarted.get(0).getStringExtra("Input file"));
		assertEquals(cOut.getPath(), cStarted.get(0).getStringExtra("Output file"));

		// With no stop time the progress counts to the end; an empty span converts too
		Intent cWhole = startIntent(cVideo, 0, 0, false, false);
		cWhole.removeExtra("Stop time");
		convert(cWhole);
		assertTrue(notificationText(), notificationText().startsWith("Progress 75%"));
		assertEquals(1, convert(startIntent(cVideo, 2000, 2000, false, false)).size());
	}

	@Test
	public void finishedNoticeBroadcastsToastsPlaysAndStops() throws Exception {
		File cVideo = copyVideo(m_cFolder.getRoot(), "Temp1.mp4");
		Intent cNotice = convert(startIntent(cVideo, 0, 1000, false, false)).get(0);
		// The finished sound reports 300 ms, so the stop that follows it falls inside the 400 ms
		// idled below.
		ShadowMediaPlayer.setMediaInfoProvider(cSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
		OverlayService cService = Robolectric.buildService(OverlayService.class).create().get();
		cService.onStartCommand(cNotice, 0, 1);

		String strOut = new File(m_cFolder.getRoot(), "Converted1_c01.mp4").getPath();
		Intent cBroadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("welretro.VideoReg.FileConverted", cBroadcast.getAction());
		assertEquals(strOut, cBroadcast.getStringExtra("FileName"));
		assertEquals("File " + cVideo.getPath() + " converted to " + strOut, ShadowToast.getTextOfLatestToast());
		// Just after the notice the service is still running; it stops only once the main looper's
		// clock has moved past the sound.
		assertFalse(shadowOf(cService).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(shadowOf(cService).isStoppedBySelf());
	}

	@Test
	public void abortStopsAndDeletesThePartialOutput() throws Exception {
		File cVideo = copyVideo(m_cFolder.getRoot(), "Temp1.mp4");
		// The abort lands while the 4 s span with sound is still converting, because both intents
		// are delivered before convert waits.
		List<Intent> cStarted = convert(startIntent(cVideo, 0, 4000, false, true),
				new Intent(RuntimeEnvironment.getApplication(), OverlayService.class).setAction(OverlayService.ACTION_ABORT));
		// An aborted run leaves no output, starts no notice and shows no toast.
		assertFalse(new File(m_cFolder.getRoot(), "Converted1_c01.mp4").exists());
		assertTrue(cStarted.isEmpty());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void subtitlesAndSoundOnlyWhenChosen() throws Exception {
		File cVideo = copyVideo(m_cFolder.getRoot(), "Temp1.mp4");
		writeSubtitles(cVideo);
		// The run with subtitles and sound takes _c01; the run without either takes _c02.
		convert(startIntent(cVideo, 1000, 2000, true, true));
		convert(startIntent(cVideo, 1000, 2000, false, false));

		File cWith = new File(m_cFolder.getRoot(), "Converted1_c01.mp4");
		File cWithout = new File(m_cFolder.getRoot(), "Converted1_c02.mp4");
		assertTrue(probe(cWith).contains("audio"));
		assertFalse(probe(cWithout).contains("audio"));
		// Both spans sample 1.5 s of the input, which falls in the green second; the subtitle text
		// drawn in the band changes more than 200 pixels, while without subtitles the band stays
		// green.
		assertTrue(bandPixelsOffGreen(cWith) > 200);
		assertEquals(0, bandPixelsOffGreen(cWithout));
	}

	@Test
	public void queueSkipsAFileThatFailsAndNamesEachOutput() throws Exception {
		File cRoot = m_cFolder.getRoot();
		File cRescue = copyVideo(cRoot, "Rescue2.mp4");
		File cTemp = copyVideo(cRoot, "Temp1.mp4");
		// An empty file already holding Converted1_c01.mp4 pushes Temp1's output on to _c02.
		new File(cRoot, "Converted1_c01.mp4").createNewFile();
		List<Intent> cStarted = convert(startIntent(cRescue, 0, 4000, false, false),
				startIntent(new File(cRoot, "Temp7.mp4"), 0, 1000, false, false), startIntent(cTemp, 0, 1000, false, false));

		// Temp7.mp4 was never copied, so it yields no notice and does not stall the queue; the two
		// notices come back in queue order.
		assertEquals(2, cStarted.size());
		assertEquals(new File(cRoot, "Converted2_c01.mp4").getPath(), cStarted.get(0).getStringExtra("Output file"));
		assertEquals(new File(cRoot, "Converted1_c02.mp4").getPath(), cStarted.get(1).getStringExtra("Output file"));
		assertTrue(probe(new File(cRoot, "Converted1_c02.mp4")).startsWith("video|320|240"));
	}
}
