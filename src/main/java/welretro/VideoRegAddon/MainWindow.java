/*
 * Lets the user choose a start and a stop time in a video with a two-headed seek bar, shows a
 * half-size preview frame for each head, and passes the chosen range to OverlayService. onCreate
 * opens the input file through NativeVideoHelper, sizes the seek bar to the duration and both
 * bitmaps to half the video size, then starts a worker thread. User moves on the seek bar write
 * new times into that worker, which fetches frames and posts the bitmaps to the UI thread.
 * onDestroy stops and joins the worker before closing the file.
 */
package welretro.VideoRegAddon;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import welretro.VideoRegAddon.TwoHeadSeekBar.OnZoomViewValueChanged;

public class MainWindow extends Activity implements OnClickListener,
		OnZoomViewValueChanged {

	private String m_strInFileName = ""; // Name of input file
	private int m_nColor = Color.WHITE; // RGB color value

	private CheckBox m_cCheckSRT;
	private CheckBox m_cCheckSound;

	private TextView m_cTextViewStart;
	private TextView m_cTextViewStop;
	private TextView m_cTextViewDuration;
	private TwoHeadSeekBar m_cSeekStartStop;

	private ImageView m_cImageStart;
	private ImageView m_cImageStop;
	private Bitmap m_cBmpStart = null;
	private Bitmap m_cBmpStop = null;
	
	private Button m_btnStart; // Button to start the overlay service

	private NativeVideoHelper m_cHelper = null;

	/**
	 * Created with the activity but only started at the end of onCreate, after the bitmaps exist
	 * and its first times are set.
	 */
	private UpdateFrames m_cThreadUpdate = new UpdateFrames(); // Thread updating
															 // the preview
															 // images

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainwindow);

		m_cHelper = new NativeVideoHelper();

		m_cSeekStartStop = (TwoHeadSeekBar) findViewById(R.id.seekBarStartStop);
		m_cSeekStartStop.SetProgressListener(this);

		m_btnStart = (Button) findViewById(R.id.buttonStart);

		m_cImageStart = (ImageView) findViewById(R.id.imageViewStartFrame);
		m_cImageStop = (ImageView) findViewById(R.id.imageViewStopFrame);

		m_cTextViewStart = (TextView) findViewById(R.id.textView1);
		m_cTextViewStop = (TextView) findViewById(R.id.textView2);
		m_cTextViewDuration = (TextView) findViewById(R.id.textViewDuration);
		
		m_cCheckSRT = (CheckBox) findViewById(R.id.checkBoxUseSRT);
		m_cCheckSound = (CheckBox) findViewById(R.id.checkBoxUseSound);
		
		try {
			Intent cIntent = getIntent();
			m_strInFileName = cIntent.getStringExtra("Input file");
			m_nColor = cIntent.getIntExtra("Color", Color.WHITE);
			// Any failure from here on is caught below, so the bitmaps stay null if opening or
			// sizing fails.
			m_cHelper.OpenInFile(m_strInFileName);
			int nDuration = (int) m_cHelper.getDuration();
			Log.e("Duration", String.valueOf(nDuration));
			// The seek bar range is the value returned by getDuration; the time formatting below
			// treats positions as milliseconds.
			m_cSeekStartStop.SetMax(nDuration);
			// Halved sizes, so a 1280x720 video gives two 640x360 previews; the worker computes
			// the same halves for its pixel arrays.
			int nWidth = m_cHelper.getWidth() / 2;
			int nHeight = m_cHelper.getHeight() / 2;
			m_cBmpStart = Bitmap.createBitmap(nWidth, nHeight, Config.ARGB_8888);
			m_cBmpStop = Bitmap.createBitmap(nWidth, nHeight, Config.ARGB_8888);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		m_btnStart.setOnClickListener(this);

		// Start thread for updating the preview images
		m_cThreadUpdate.setStartStopFrameTime(
		(int) m_cSeekStartStop.getPosLeft(), (int) m_cSeekStartStop.getPosRight());
		UpdateTextView();
		m_cThreadUpdate.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The worker reads frames from the native file, so stop it and wait for it before closing
		// the file. This runs on every destroy, a rotation too, as each new screen opens its own.
		m_cThreadUpdate.setStop();
		try {
			m_cThreadUpdate.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_cHelper.CloseInFile();
	}

	/**
	 * Fills the start, stop and duration labels as minutes:seconds.milliseconds. For example,
	 * 75250 gives 1 minute, (75250 - 60000) / 1000 = 15 seconds and 75250 - 60000 - 15000 = 250
	 * ms, shown as "1:15.250".
	 */
	private void UpdateTextView() {
		Resources cRes = getResources();
		int nTime = (int) m_cSeekStartStop.getPosLeft();
		int nMinutes = nTime / (1000 * 60);
		int nSeconds = (nTime - (nMinutes * 1000 * 60)) / 1000;
		int nMilliSeconds = nTime - (nMinutes * 1000 * 60) - (nSeconds * 1000);

		String strText = String.format("%s %d:%02d.%03d", cRes.getString(R.string.StartFrame), 
										nMinutes, nSeconds, nMilliSeconds);
		m_cTextViewStart.setText(strText);

		nTime = (int) m_cSeekStartStop.getPosRight();
		nMinutes = nTime / (1000 * 60);
		nSeconds = (nTime - (nMinutes * 1000 * 60)) / 1000;
		nMilliSeconds = nTime - (nMinutes * 1000 * 60) - (nSeconds * 1000);
		strText = String.format("%s %d:%02d.%03d", cRes.getString(R.string.StopFrame), 
										nMinutes, nSeconds, nMilliSeconds);
		m_cTextViewStop.setText(strText);		

		nTime = (int) (m_cSeekStartStop.getPosRight() - m_cSeekStartStop.getPosLeft());
		nMinutes = nTime / (1000 * 60);
		nSeconds = (nTime - (nMinutes * 1000 * 60)) / 1000;
		nMilliSeconds = nTime - (nMinutes * 1000 * 60) - (nSeconds * 1000);
		m_cTextViewDuration.setText(String.format("%s %d:%02d.%03d", cRes.getString(R.string.Duration),
									nMinutes, nSeconds, nMilliSeconds));			
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonStart:
			try {
				// Start the overlay service
				Intent cIntent = new Intent(this, OverlayService.class);
				cIntent.setAction("welretro.VideoRegAddon.StartOverlay");
				cIntent.putExtra("Input file", m_strInFileName);
				cIntent.putExtra("Color", m_nColor);
				// Both positions are sent multiplied by 1000.
				cIntent.putExtra("Start time", m_cSeekStartStop.getPosLeft() *  1000L);
				cIntent.putExtra("Stop time", m_cSeekStartStop.getPosRight() * 1000L);				
				cIntent.putExtra("Use subtitles", m_cCheckSRT.isChecked());
				cIntent.putExtra("Use sound", m_cCheckSound.isChecked());
				startService(cIntent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The activity finishes even if starting the service threw; onDestroy then stops the
			// worker and closes the file.
			finish();
			break;		
			
		}
	}

	@Override
	public void onValueChanged(boolean bFromUser) {
		// Only moves made by the user pass new times to the worker and refresh the labels.
		if (bFromUser) {
			// User moved the seek bar heads
			m_cThreadUpdate.setStartFrameTime((int) m_cSeekStartStop.getPosLeft());
			m_cThreadUpdate.setStopFrameTime((int) m_cSeekStartStop.getPosRight());
			UpdateTextView();
		}
	}

	/**
	 * Thread for getting new preview images and updating the GUI
	 * 
	 */
	private class UpdateFrames extends Thread {

		/**
		 * volatile so the worker's unlocked reads see values written by the synchronized setters
		 * on the UI thread; -1 means no time set yet.
		 */
		private volatile int m_nStartFrameTime = -1;
		private volatile int m_nStopFrameTime = -1;
		private volatile boolean m_bStop = false;

		public synchronized void setStartStopFrameTime(int nTimeStart, int nTimeStop) {
			m_nStartFrameTime = nTimeStart;
			m_nStopFrameTime = nTimeStop;		
		}
		
		public synchronized void setStartFrameTime(int nTimeStart) {
			m_nStartFrameTime = nTimeStart;
		}

		public synchronized void setStopFrameTime(int nTime) {
			m_nStopFrameTime = nTime;
		}

		public synchronized void setStop() {
			m_bStop = true;
		}

		// Runnable for updating the preview images in the GUI thread
		private Runnable m_cFrameUpdatesRunnable = new Runnable() {

			@Override
			public void run() {
				Log.e("Thread", "Bmp update");
				// Runs on the UI thread; handing the same bitmap objects in again makes the views
				// show the pixels the worker just wrote.
				m_cImageStop.setImageBitmap(m_cBmpStop);
				m_cImageStart.setImageBitmap(m_cBmpStart);				
			}
		};

		@Override
		public void run() {
			int nLastStartFrameTime = -1;
			int nLastStopFrameTime = -1;
			// Must match the bitmap sizes from onCreate, because setPixels uses nWidth as the row
			// stride over nWidth * nHeight ints.
			int nWidth = m_cHelper.getWidth() / 2;
			int nHeight = m_cHelper.getHeight() / 2;
			
			int nDuration = (int)m_cHelper.getDuration();
			
			int[] nArBMPDataStart = new int[nWidth * nHeight];
			int[] nArBMPDataStop = new int[nWidth * nHeight];
			
			// Raises this thread to niceness -20 while the loop runs; it is reset to the default
			// when the loop ends.
			Process.setThreadPriority(-20);
			
			// Repeat until thread is stopped
			while (!m_bStop) {
				boolean bUpdate = false;
				try {
					// Check if we need to update the current frame. The search steps a copy, so a
					// head moved meanwhile is searched on the next pass.
					int nStopFrameTime = m_nStopFrameTime;
					if (nLastStopFrameTime != nStopFrameTime) {
						// Stores the requested time, so the same request is not searched again on
						// the next pass.
						nLastStopFrameTime = nStopFrameTime;
						// Get the frame at the set time.
						while(nStopFrameTime > 0){  
							Log.e("GetFrameStop", String.valueOf(nStopFrameTime));
							// Step back 500 ms until a frame is found
							if(m_cHelper.getFrameAt(nStopFrameTime, nArBMPDataStop) > 0){
								m_cBmpStop.setPixels(nArBMPDataStop, 0, nWidth, 0, 0, nWidth, nHeight);
								bUpdate = true;
								break;
							}						
							nStopFrameTime -= 500;
						}
					}					

					int nStartFrameTime = m_nStartFrameTime;
					if (nLastStartFrameTime != nStartFrameTime) {
						nLastStartFrameTime = nStartFrameTime;
						// Get the frame at the set time.
						Log.e("GetFrameStart", String.valueOf(nStartFrameTime));
						// Searches forward in 500 ms steps while below the duration, the mirror of
						// the stop search.
						while(nStartFrameTime < nDuration){
							if(m_cHelper.getFrameAt(nStartFrameTime, nArBMPDataStart) >0){
								m_cBmpStart.setPixels(nArBMPDataStart, 0, nWidth, 0, 0, nWidth, nHeight);
								bUpdate = true;
								break;
							}							
							nStartFrameTime += 500;
						}
					}

					// The UI is posted only when at least one bitmap received new pixels.
					if (bUpdate) {
						runOnUiThread(m_cFrameUpdatesRunnable);
					}
					// Polls every 50 ms. Exceptions, including an interrupt during this sleep, are
					// dropped and the loop goes on until setStop.
					sleep(50);
				} catch (Exception e) {
				}
			}
			Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
		}
	}
}
