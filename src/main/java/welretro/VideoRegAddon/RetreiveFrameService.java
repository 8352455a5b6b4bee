/*
 * Builds small thumbnails for queued video files on a background worker and broadcasts each
 * result. handleCommand feeds file names into a GetFramesThread that it starts on first use; any
 * other action stops and joins that thread, then ends the service. The worker opens each file
 * scaled to 80×60, samples until a frame is found, and broadcasts duration, size, pixels and a
 * count of matching names in a sibling converted folder. m_strMask is set on the worker just
 * before listFiles, which reads it back through accept.
 */
package welretro.VideoRegAddon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

public class RetreiveFrameService extends Service {

	private GetFramesThread		m_cThread = null;
	
	
	private class GetFramesThread extends Thread implements FilenameFilter {
		
		private volatile boolean	m_bStop = false;			
		private Vector<String>		m_strArFileNames = new Vector<String>();
		private String				m_strMask = "";
		
		public synchronized void setStop() { m_bStop = true; }
		public synchronized void AddFiles(String[] strArFiles) {
			for (int n = strArFiles.length-1; n >= 0 ; n--) {
				// Walks the array backwards while inserting at index 0, so new names keep their
				// order ahead of pending ones: queue [c] plus [a, b] becomes [a, b, c]. Names
				// already queued are skipped.
				if (m_strArFileNames.indexOf(strArFiles[n]) == -1) m_strArFileNames.add(0, strArFiles[n]);
			}
		}
		
		@Override
		public void run() {
			NativeVideoHelper	cHelper = new NativeVideoHelper();
			while (m_bStop == false) {
				try {
					while ((m_strArFileNames.size() > 0) && (m_bStop == false)) {
						// -20 is the most favored nice value; it is held only while one file is
						// processed, then reset.
						Process.setThreadPriority(-20);
						String strFileName = m_strArFileNames.get(0);
						try {
							cHelper.OpenInFileScaled(strFileName, 80, 60);							
							int nDuration = (int)cHelper.getDuration();
							int [] nArData = new int[4800];
							// Steps by 500 from 750 while getFrameAt returns 0; with a duration of
							// 1800 it calls at 750, 1250, 1750 and 2250, then breaks. The intent
							// is broadcast whether or not a frame was found.
							for (long lTime = 750; cHelper.getFrameAt(lTime, nArData) == 0; lTime += 500) {
								if (lTime >= nDuration) break;
							}
							cHelper.CloseInFile();
							Intent		cIntent = new Intent();
							cIntent.putExtra("Duration", nDuration);
							cIntent.putExtra("FileName", strFileName);
							cIntent.putExtra("Width", 80);
							cIntent.putExtra("Height", 60);
							cIntent.putExtra("Bitmap", nArData);
							File cFile = new File(strFileName);
							cIntent.putExtra("FileSize", cFile.length());
							
							int nIndex;
							
							//Count files in the "converted" folder whose names contain this file's base name
							m_strMask = strFileName.toLowerCase();
							
							// Strips folder and extension: "/sdcard/Video/Trip.MP4" gives "trip".
							nIndex = m_strMask.lastIndexOf("/");
							if (nIndex != -1) m_strMask = m_strMask.substring(nIndex+1);
							nIndex = m_strMask.lastIndexOf('.');
							if (nIndex != -1) m_strMask = m_strMask.substring(0, nIndex);
							
							if (m_strMask.length() > 0) {
								String strFolder = cFile.getParent();
								// When the file already sits inside a "converted" folder, in any
								// case, no ConvertCount is put.
								if (strFolder.toLowerCase().lastIndexOf("/converted") == -1) {
									Log.e("Folder", strFolder);
									
									nIndex = strFolder.lastIndexOf("/");
									// Swaps the last folder for a sibling: "/sdcard/Video" becomes
									// "/sdcard/converted".
									if (nIndex >= 0) strFolder = strFolder.substring(0, nIndex) + "/converted";
									File[] cConverted = new File(strFolder).listFiles(this);
									cIntent.putExtra("ConvertCount", cConverted != null ? cConverted.length : 0);
								}
							} else {
								cIntent.putExtra("ConvertCount", -1);
							}
							
							
							cIntent.setAction("welretro.VideoReg.FrameReceiver");
							sendBroadcast(cIntent);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Removes by value, not index, because AddFiles may have inserted names in
						// front of this one meanwhile.
						m_strArFileNames.remove(strFileName);
						Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
					}
					// The queue is polled every 100 ms; exceptions at this level are dropped and
					// the loop continues until stopped.
					sleep(100);
				} catch (Exception ex) {}				
			}
		}

		
		@Override
		public boolean accept(File dir, String filename) {
			int nIndex = filename.toLowerCase().lastIndexOf(m_strMask);
	        return (nIndex >= 0);
	    }
		
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) handleCommand(intent);
		// A sticky restart may deliver a null intent, which the null checks skip.
		return Service.START_STICKY;
	}
	
	public void handleCommand(Intent intent) {
		if (intent.getAction().equals("welretro.VideoRegAddon.GetFrames")) {
			String[]	strArFiles = intent.getStringArrayExtra("FileNames");
			
			if (m_cThread == null) {
				m_cThread = new GetFramesThread();
				m_cThread.AddFiles(strArFiles);
				m_cThread.start();
			} else {
				m_cThread.AddFiles(strArFiles);
			}					
		} else {
			if (m_cThread != null) {
				GetFramesThread cThread = m_cThread;
				m_cThread = null;
				cThread.setStop();
				// m_bStop is read only between files, so join waits for the current file to
				// finish.
				try { cThread.join(); } catch (Exception ex) { ex.printStackTrace(); }
				stopSelf();
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) { return null; }
	
}
