/*
 * Serves requests for one preview frame of a file at a given seek point, handled in arrival order
 * on a background worker. handleCommand appends the file and seek to the worker's two parallel
 * vectors, starting the worker on first use; any other action stops and joins it and ends the
 * service. A frame is broadcast only when getFrameAt reports success.
 */
package welretro.VideoRegAddon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import java.util.Vector;

public class RetreivePreviewFrameService extends Service {

	private GetFramesThread		m_cThread = null;
	
	
	private class GetFramesThread extends Thread {
		
		private volatile boolean	m_bStop = false;			
		private Vector<String>		m_strArFileNames = new Vector<String>();
		private Vector<Integer>		m_nArSeek = new Vector<Integer>();
		
		public synchronized void setStop() { m_bStop = true; }
		/**
		 * Both vectors grow together, so index 0 of each belongs to the same request; duplicates
		 * are kept.
		 */
		public synchronized void AddFile(String strFile, int nSeek) {
			m_strArFileNames.add(strFile);
			m_nArSeek.add(nSeek);
		}
		
		@Override
		public void run() {
			NativeVideoHelper	cHelper = new NativeVideoHelper();
			while (m_bStop == false) {
				try {
					while ((m_strArFileNames.size() > 0) && (m_bStop == false)) {
						Process.setThreadPriority(-20);
						String strFileName = m_strArFileNames.get(0);						
						int nSeek = m_nArSeek.get(0);
						try {
							int nRes;
							cHelper.OpenInFileScaled(strFileName, 80, 60);							
							long lDuration = cHelper.getDuration();
							int [] nArData = new int[4800];
							// Seek is multiplied by 1000, so seek 5 starts at 5000; a missing
							// extra gives -9999, scaled the same way.
							long lTime = 1000*nSeek;
							Log.e("VideoRegAddon", String.format("Getting frame seek=%d", lTime));
							// With duration 5800 and seek 5, calls at 5000, 5500 and 6000 all
							// returning 0 stop at 6000 with nRes 0, so nothing is sent.
							while ((nRes = cHelper.getFrameAt(lTime, nArData)) == 0) {
								if (lTime >= lDuration) break;
								lTime += 500;  
								Log.e("VideoRegAddon", String.format("Getting frame seek=%d", lTime));
							}
							
							// Only a positive result broadcasts; a zero or negative one sends
							// nothing.
							if (nRes > 0) {
								Intent cIntent = new Intent();
								cIntent.putExtra("Seek", nSeek);
								cIntent.putExtra("FileName", strFileName);
								cIntent.putExtra("Width", 80);
								cIntent.putExtra("Height", 60);
								cIntent.putExtra("Bitmap", nArData);
								cIntent.setAction("welretro.VideoReg.PreviewFrameReceiver");
								sendBroadcast(cIntent);
							}											
							cHelper.CloseInFile();							
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// AddFile appends at the end, so index 0 is still the request just
						// handled.
						m_strArFileNames.remove(0);
						m_nArSeek.remove(0);
						Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
					}
					sleep(100);
				} catch (Exception ex) {}				
			}
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent != null) handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) handleCommand(intent);
		return Service.START_STICKY;
	}
	
	public void handleCommand(Intent intent) {
		if (intent.getAction().equals("welretro.VideoRegAddon.GetFrameAt")) {
			String	strFileName = intent.getStringExtra("FileName");
			int 	nSeek = intent.getIntExtra("Seek", -9999);
			
			if (m_cThread == null) {
				m_cThread = new GetFramesThread();
				m_cThread.AddFile(strFileName, nSeek);
				m_cThread.start();
			} else {
				m_cThread.AddFile(strFileName, nSeek);
			}					
		} else {
			if (m_cThread != null) {
				GetFramesThread cThread = m_cThread;
				m_cThread = null;
				cThread.setStop();
				try { cThread.join(); } catch (Exception ex) { ex.printStackTrace(); }
				stopSelf();
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) { return null; }
	
}
