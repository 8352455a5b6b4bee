/*
 * Runs as a started service that queues video files and converts them one at a time on a
 * background worker, drawing subtitle lines from a matching .srt file onto the frames through a
 * native helper. The first start intent creates and starts the worker, and later ones append to
 * its queue. The worker posts a progress notification that also serves as the foreground
 * notification and sends an abort intent when tapped. After each finished file it sends the
 * service a toast intent, and the sound that follows stops the service once the queue is empty. A
 * partial wake lock is held from onCreate to onDestroy.
 */
package welretro.VideoRegAddon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Vector;

public class OverlayService extends Service
{
	/**
	 * Intent actions the service answers. ACTION_START and ACTION_ABORT are public so other
	 * components can queue or cancel work, while the private ACTION_SHOWTOAST is sent only by the
	 * worker to this service.
	 */
	public static String ACTION_START 		= "welretro.VideoRegAddon.StartOverlay";
	public static String ACTION_ABORT 		= "welretro.VideoRegAddon.AbortOverlay";
	private static String ACTION_SHOWTOAST 	= "welretro.VideoRegAddon.ShowToast";
    
    
	/**
	 * Parameter lists used to look up startForeground(int, Notification) and
	 * setForeground(boolean) by reflection, so the service calls whichever one the platform
	 * provides.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class<?>[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class<?>[] { int.class, Notification.class };
    
    private Method mSetForeground;
    private Method mStartForeground;
    /**
     * Argument arrays reused on every call, so each foreground update only overwrites their slots.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    
	/**
	 * Worker for the queue. It is null until the first start intent, and the worker sets it back
	 * to null when it ends, so the next start intent creates a fresh one.
	 */
	private CWorkThread	  				m_cWorkThread 	= null;
	private PowerManager 				m_cPowerManager = null;
	/**
	 * Partial wake lock acquired in onCreate and released in onDestroy, so the CPU keeps running
	 * while files convert.
	 */
	private PowerManager.WakeLock 		m_CPULock		= null;
    
    /**
     * Calls the method on this service. Any failure, including a missing method, is swallowed, so
     * foreground requests never throw.
     */
    void invokeMethod(Method method, Object[] args) 
    {
        try 
        {
            method.invoke(OverlayService.this, args);
        } 
        catch (Exception e) 
        {
        }
    }
    
    /**
     * Posts the notification as the foreground one. It prefers startForeground as looked up in
     * onCreate and falls back to setForeground(true), which takes no notification.
     */
    void startForegroundCompat(int id, Notification notification) 
    {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) 
        {
            mStartForegroundArgs[0] = id;
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }    
	
    @Override
    public void onDestroy() 
    {
    	// Releases the wake lock taken in onCreate. A failure is only printed, so destruction
    	// carries on.
    	try
    	{
			m_CPULock.release();
			m_CPULock = null;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }	
	
	@Override
	public void onCreate() 
	{
        Log.e("Overlay service", "onCreate()");
        // Resolves both foreground methods once. The service refuses to start only when neither of
        // them exists.
        try
        {
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
        } 
        catch (Exception e1) 
        {
            Log.e("Record service", "get startForeground = " + e1.getMessage());
            mStartForeground = null;
        }
        try 
        {
            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        } 
        catch (Exception e1) 
        {
            Log.e("Record service", "get setForeground = " + e1.getMessage());
            if (mStartForeground == null)
                throw new IllegalStateException(
                    "OS doesn't have Service.startForeground OR Service.setForeground!");
        }	        
        
    	m_cPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	m_CPULock = m_cPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoRegAddon");
    	m_CPULock.acquire();		        
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// No binding is offered; clients only start the service with intents.
		return(null);
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
		Log.e("OverlayService", "onStart");
		// onStart serves platforms that call it instead of onStartCommand, and both route to
		// handleCommand.
		if (intent != null)
			handleCommand(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.e("OverlayService", "onStartCommand");
		// With START_STICKY the system may restart the service with a null intent, which is
		// ignored here.
		if (intent != null)
			handleCommand(intent);
		return(START_STICKY);
	}    
	
	public void handleCommand(Intent intent) 
	{
		Log.e("OverlayService", "intent action=" + intent.getAction());
		// A start intent carries the file path plus an optional colour, start and stop times in
		// microseconds, and two flags. The defaults give white text over the whole file, with
		// subtitles and sound.
		if (intent.getAction().equals(ACTION_START))
		{
			//Zaymemsya konvertaciey
			String strInFile = intent.getStringExtra("Input file");
			Log.e("OverlayService", "Input file=" + strInFile);
			int nColor = intent.getIntExtra("Color", Color.WHITE);
			long lStartUS = intent.getLongExtra("Start time", 0);
			long lEndUS = intent.getLongExtra("Stop time", Long.MAX_VALUE);
			boolean bUseSRT = intent.getBooleanExtra("Use subtitles", true);
			boolean bUseSound = intent.getBooleanExtra("Use sound", true);
			if (strInFile != null)
			{
				// The first request creates and starts the worker. While it runs, further files
				// are appended to its queue, and AddInFile drops paths that are already queued.
				if (m_cWorkThread == null)
				{
					m_cWorkThread = new CWorkThread();
					m_cWorkThread.AddInFile(strInFile, nColor, lStartUS, lEndUS, bUseSRT, bUseSound);
					m_cWorkThread.start();
				}
				else
					m_cWorkThread.AddInFile(strInFile, nColor, lStartUS, lEndUS, bUseSRT, bUseSound);
			}
		}
		else if (intent.getAction().equals(ACTION_SHOWTOAST))
		{
			//Pokazhemsya Toastom o zavershenii konvertazzii
			String strInFile = intent.getStringExtra("Input file");
			String strOutFile = intent.getStringExtra("Output file");
			// The FileConverted text is split on %% into pieces placed around the input and output
			// paths, so it needs at least one %% marker.
			String arFields[] = getResources().getText(R.string.FileConverted).toString().split("%%");
			Intent cIntent = new Intent();
			cIntent.putExtra("FileName", strOutFile);
			cIntent.setAction("welretro.VideoReg.FileConverted");
			// Broadcasts the output path so other components can pick up the new file, then shows
			// the toast and plays the end sound.
			sendBroadcast(cIntent);
			Toast.makeText(this, String.format("%s%s%s%s", 
					arFields[0], strInFile, arFields[1], strOutFile),
					Toast.LENGTH_LONG).show();
			PlaySound(this, R.raw.end);
		}
		else if (m_cWorkThread != null)
			m_cWorkThread.setStop();
	}
	
	//---------------------------------------------------------------------------------------------------
	//Proigryvanie zvuka po zavershenii konvertacii
	//---------------------------------------------------------------------------------------------------
	public void PlaySound(Context cContext, int nSound)
	{
		// Creates a player for the raw sound. Its completion listener frees the player and stops
		// the service only when no worker exists or the worker's queue is empty, so the service
		// stays up while files remain.
		MediaPlayer cPlayer = MediaPlayer.create(cContext, nSound);
		cPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer player) 
			{
				player.release();
				//Esli vseh dokonvertirovalo to mozno vyhodit
				if (m_cWorkThread == null)
					stopSelf();
				else if ((m_cWorkThread != null) && (m_cWorkThread.getCount() == 0))
					stopSelf();
			}	            	
	    });
		cPlayer.start();
	}    		
	
	//---------------------------------------------------------------------------------------------------
	//Klasse otvechayushhiy za rabotu pri konvertacii
	//---------------------------------------------------------------------------------------------------
	private class CWorkThread extends Thread
	{
	    /**
	     * Each file's settings sit at the same position in parallel vectors. The start and stop
	     * times are the exception: they take two consecutive slots per file.
	     */
	    private Vector<String> 	m_strArInFiles 		= new Vector<String>();
	    private Vector<Long>	m_lArFilesStartStop = new Vector<Long>();
	    private Vector<Integer>	m_nArFilesColor 	= new Vector<Integer>();
	    private Vector<Boolean>	m_bArFilesSRT 		= new Vector<Boolean>();
	    private Vector<Boolean>	m_bArFilesSound		= new Vector<Boolean>();
	    private NativeVideoHelper	m_cHelper 		= null;
	    private Paint 				m_cPaint 		= new Paint();
	    /**
	     * Volatile because the run loop reads it without the lock; a stop request is seen at the
	     * next frame.
	     */
	    private volatile boolean	m_bNeedStop		= false;
		
		public CWorkThread()
		{
	        m_cPaint.setTextAlign(Paint.Align.CENTER);
	        m_cPaint.setTypeface(Typeface.SANS_SERIF);
	        m_cPaint.setColor(Color.WHITE);			
		}

		/**
		 * The count includes the file being converted, since it leaves the queue only after it is
		 * done.
		 */
		public synchronized int getCount()
		{
			return(m_strArInFiles.size());
		}
		
		public synchronized void setStop()
		{
			m_bNeedStop = true;
		}
		
		public synchronized void AddInFile(String strInFile, int nColor, long lStartUS, long lEndUS, boolean bUseSRT, boolean bUseSound)
		{
			// A path that is already queued is ignored, along with its settings.
			// The path goes in last, so the worker, which reads without this lock, sees a file only
			// once its settings are queued.
			if (m_strArInFiles.indexOf(strInFile) == -1)
			{
				m_nArFilesColor.add(nColor);
				m_lArFilesStartStop.add(lStartUS);
				m_lArFilesStartStop.add(lEndUS);
				m_bArFilesSRT.add(bUseSRT);
				m_bArFilesSound.add(bUseSound);
				m_strArInFiles.add(strInFile);
			};
		}
		
		@Override
		public void run()
		{
			// Texts for the progress line are loaded once for the whole queue.
			Resources cRes = getResources();
			String strRemainFiles = cRes.getString(R.string.Remaining);
			String strRemainTime = cRes.getString(R.string.RemainingTime);
			String strProgress = cRes.getString(R.string.Progress);
			// The loop reads the queue head without the lock. AddInFile appends the path last, so
			// a path the worker can see always has its settings.
			while (m_strArInFiles.size() > 0)
			{
				m_cHelper = new NativeVideoHelper();
				String strInFile = m_strArInFiles.get(0);
				int nColor = m_nArFilesColor.get(0);
				long lStartUS =  m_lArFilesStartStop.get(0);
				long lEndUS = m_lArFilesStartStop.get(1);
				boolean bUseSRT = m_bArFilesSRT.get(0);
				boolean bUseSound = m_bArFilesSound.get(0);
				Log.e("OverlayService thread", "File: " + strInFile);
				//Poluchaem imya fajla titrov
				String strSRTFile = strInFile;
				String strOutFile = strInFile;
				int nIndex = strInFile.lastIndexOf('.');
				if (nIndex != -1)
				{
					strSRTFile = strInFile.substring(0, nIndex) + ".srt";
				}
				// The last "temp" in the path, or failing that the last "rescue", found without
				// regard to case, becomes "Converted" in the output name. For example,
				// /v/Temp_1.mp4 gives /v/Converted_1.mp4.
				nIndex = strInFile.toLowerCase().lastIndexOf("temp");
				if (nIndex != -1)
					strOutFile = strInFile.substring(0, nIndex) + "Converted" + strInFile.substring(nIndex + 4);
				else
				{
					nIndex = strInFile.toLowerCase().lastIndexOf("rescue");
					if (nIndex != -1)
						strOutFile = strInFile.substring(0, nIndex) + "Converted" + strInFile.substring(nIndex + 6);
				}			
				// The extension is replaced by _cNN.mp4, using the first NN from 01 whose file
				// does not exist yet. So /v/Converted_1.mp4 becomes /v/Converted_1_c01.mp4, or
				// _c02 if that file exists. A name without a dot is left unchanged.
				nIndex = strOutFile.lastIndexOf('.');
				if (nIndex != -1)
				{
					String strLeftName = strOutFile.substring(0, nIndex);
					int nIndexConverted = 1;
					while (true)
					{
						strOutFile = String.format("%s_c%02d.mp4", strLeftName, nIndexConverted);
						File cFile = new File(strOutFile);
						if (!cFile.exists())
							break;
						nIndexConverted++;
					}
				};
				//Chitaem titry
				Vector<String> strArSubTitres = ReadSubTitres(strSRTFile);
				Log.e("OverlayService thread", "Subtitles read");
				//Podgotavlivaem videofajl
				long lTimeStart = System.currentTimeMillis();
				// A non-zero result drops this file below, with no toast sent.
				int nRes = m_cHelper.PrepareConvert(strInFile, strOutFile, bUseSound);
				Log.e("OverlayService thread", "Prepare convert");
				if (nRes == 0)
				{
					//---------------------------------------------------------------------
					m_cHelper.setStartStopTime(lStartUS, lEndUS);
					//Stavim cvet titrov
					int nRed = Color.red(nColor); 
					int nGreen = Color.green(nColor); 
					int nBlue = Color.blue(nColor);
					int nY = 16 + ((66*nRed + 129*nGreen + 25*nBlue + 128) >>8);
					int nU = 128 + ((-38*nRed + 128 -74*nGreen + 112*nBlue) >>8);
					int nV = 128 + ((112*nRed + 128 -94*nGreen - 18*nBlue) >>8);
					Log.e("Color", String.format("R=%d, G=%d, B=%d", nRed, nGreen, nBlue));
					Log.e("Color", String.format("Y=%d, V=%d, U=%d", nY, nV, nU));
					m_cHelper.setColor(nY, nU, nV);
					//---------------------------------------------------------------------
					CalcSubtitres(strArSubTitres);
					Log.e("OverlayService thread", "CalcSubtitres(strArSubTitres);");
					//---------------------------------------------------------------------
					int nLastSecond = -1;
					m_cHelper.SeekConvertFrame(lStartUS/1000);
					Log.e("OverlayService thread", "m_cHelper.SeekConvertFrame(lStartUS/1000);");
					//Uznaem obshhuyu prodolzhitel'nost' etogo konvertacii
					// A stop time past the end, such as the default Long.MAX_VALUE, counts to the end.
					int nAllConvertDuration = (int)((Math.min(lEndUS, m_cHelper.getDuration()*1000) - lStartUS)/1000);
					// A start of 10000000 µs and a 70000 ms file give a span of 60000 ms and a
					// start mark of 10000 ms, from which progress is measured.
					int nMSecondStart = (int)(lStartUS/1000);
					while (true)
					{
						// Each pass converts one frame. The subtitle strip and the notification
						// are refreshed only when the whole second of the position changes.
						int nMSecond = m_cHelper.getCurrentMilliSecond(); 
						Log.e("OverlayService thread", "m_cHelper.getCurrentMilliSecond()");
						int nSecond = nMSecond/1000;
						if (nLastSecond != nSecond)
						{
							if (bUseSRT)
								OverlaySRT(strArSubTitres);
							Log.e("OverlayService thread", "OverlaySRT(strArSubTitres);");
							nLastSecond = nSecond;
							//----------------------------------------------------------------
							RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
		                    //proizvodim rasschety v kakoy procent my uzhe sovershenno otkonvertirovali vse fajly
							int nMax = Math.max(1, nAllConvertDuration * m_strArInFiles.size());
		                    // Progress covers every queued file, scaling this file's span by the
		                    // queue size. For a 60000 ms span with 2 files queued and 30000 ms
		                    // done, 30000*100/120000 gives 25%. The position is measured from the
		                    // seek start, not from zero. An empty span (start == stop) counts as 1 ms.
		                    int nProgress = (nMSecond - nMSecondStart) * 100 / nMax;  
		                    contentView.setProgressBar(R.id.progressBarConvert, 100, nProgress, false);
		                    //----------------------------------------------------------------
							//Skol'ko sekund ostalos'
							int nTimeToConvert = (int)((100 - nProgress)*(System.currentTimeMillis() - lTimeStart)/((nProgress + 1)*1000));
					    	String strTimeLeft;
							int nHours = nTimeToConvert/3600;
							nTimeToConvert -= nHours * 3600;
							int nMinutes = nTimeToConvert/60;
							nTimeToConvert -= nMinutes * 60;
							int nSeconds = nTimeToConvert;
							if (nHours > 0)
								strTimeLeft = String.format("%d:%02d:%02d", nHours, nMinutes, nSeconds);
							else
                    			strTimeLeft = String.format("%d:%02d", nMinutes, nSeconds);
							String strText = String.format("%s %d%%, %s %s, %s%d",
                    				strProgress, nProgress, strRemainTime, strTimeLeft, strRemainFiles, m_strArInFiles.size());
		                    contentView.setTextViewText(R.id.textViewRemaining, strText);
		                    Notification cNote = new Notification(R.drawable.small_note_icon, 
		                    		getResources().getText(R.string.Converting), System.currentTimeMillis());
		                    cNote.contentView = contentView;
		                    cNote.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		                    //----------------------------------------------------------------
		                    Intent cIntent = new Intent();
		                    cIntent.setClass(OverlayService.this, OverlayService.class);
		                    cIntent.setAction(ACTION_ABORT);
		                    cNote.contentIntent = PendingIntent.getService(OverlayService.this, 0, cIntent, 0);
		                    //----------------------------------------------------------------
		    				NotificationManager cNotificationManager = 
		    					(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    				cNotificationManager.notify(R.string.app_name, cNote);
		    				// The same id keeps a single notification entry that is updated in
		    				// place and also marks the service as foreground.
		    				startForegroundCompat(R.string.app_name, cNote);
		    				//----------------------------------------------------------------
						}
						Log.e("OverlayService thread", "Converting frame");
						// The frame loop ends when ConvertFrame returns non-zero or a stop was
						// requested.
						if ((m_cHelper.ConvertFrame() != 0) || m_bNeedStop)
							//Kogda est' ili otmena ili zakonchenie
							break;
						Log.e("OverlayService thread", "Converting frame success");
					}
					//Zakonchili kovertaciyu togo faila
					m_cHelper.CloseConvert();
					Log.e("OverlayService thread", "Closed convert");
					if (!m_bNeedStop)
					{
						try
						{
							// A finished file is announced through startService, so the toast and
							// sound run from handleCommand on the main thread rather than on this
							// worker.
							Intent cIntent = new Intent();
		                    cIntent.setClass(OverlayService.this.getApplicationContext(), OverlayService.class);
		                    cIntent.setAction(ACTION_SHOWTOAST);
		                    cIntent.putExtra("Input file", strInFile);
		                    cIntent.putExtra("Output file", strOutFile);
		                    startService(cIntent);
							Vibrator cVibro = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					        cVibro.vibrate(1000);			//Vibriruem			
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
						//----------------------------------------------------------------				
					}						
				}
				else
				{
					Log.e("OverlayService thread", "Prepared convert error!");
					// Drops the failed file's settings, including both time slots, and moves on to
					// the next file.
					m_strArInFiles.remove(0);
					m_nArFilesColor.remove(0);
					m_lArFilesStartStop.remove(0);
					m_lArFilesStartStop.remove(0);
					m_bArFilesSRT.remove(0);
					m_bArFilesSound.remove(0);
					continue;
				}
				//Pereshli k sleduyushhemu fajlu
				//--------------------------------------
				m_strArInFiles.remove(0);
				m_nArFilesColor.remove(0);
				m_lArFilesStartStop.remove(0);
				m_lArFilesStartStop.remove(0);
				m_bArFilesSRT.remove(0);
				m_bArFilesSound.remove(0);
				//--------------------------------------
				//Pri otmene udalyaem nedokonvertirovannyj fajl
				if (m_bNeedStop)
				{
					try
					{
						File cFile = new File(strOutFile);
						cFile.delete();
					}
					catch(Exception ex)
					{
					}
					break;
				}
			}
			if (m_bNeedStop)
				m_strArInFiles.clear();
			OverlayService.this.stopSelf();
			// Clearing the field lets a later start intent create a new worker.
			OverlayService.this.m_cWorkThread = null;
		}
		
	    /**
	     * Reads the file as Windows-1251 text split on CRLF and takes records of exactly five
	     * lines: number, time, two text lines and a blank. Only the two text lines are kept, so
	     * record k sits at indexes 2k and 2k+1, and the time line is not used. Running past the
	     * end of the array ends the loop, and a missing or unreadable file yields an empty list.
	     */
	    private Vector<String> ReadSubTitres(String strFileName)
	    {
	    	Vector<String> strArSubTitres = new Vector<String>();
	    	try
	    	{
	    		//Chitaem fajl v massiv bajtov
	    		RandomAccessFile cFile = new RandomAccessFile(strFileName, "r");
	    		byte byArData[] = new byte[(int)cFile.length()];
	    		cFile.read(byArData);
	    		//i ukazuem charsetu chto eto napisano vse v 1251
	    		String strText = Charset.forName("Windows-1251").decode(ByteBuffer.wrap(byArData)).toString();
	    		//Razbivaem na stroki
	    		String strArFields[] = strText.split("\r\n");
	    		int nIndex = 0;
	    		while (true)
	    		{
	    			try
	    			{
	    				String strNumber = strArFields[nIndex++]; 
		    			if (strNumber == null)
		    				break;
		    			String strTime = strArFields[nIndex++];
		    			if (strTime == null)
		    				break;
		    			String strLine1 = strArFields[nIndex++];
		    			if (strLine1 == null)
		    				break;
		    			String strLine2 = strArFields[nIndex++];
		    			if (strLine2 == null)
		    				break;
		    			String strBlank = strArFields[nIndex++];
		    			if (strBlank == null)
		    				break;
		    			strArSubTitres.add(strLine1);
		    			strArSubTitres.add(strLine2);
	    			}
	    			catch(Exception ex)
	    			{
	    				break;
	    			}
	    		}
	    		cFile.close();
	    	}
	    	catch(Exception ex)
	    	{
	    	}
	    	return(strArSubTitres);
	    }
	    
	    /**
	     * Starting at size 40, shrinks the font until the longest line is at most 40 px tall and
	     * fits the frame width. A line that is too tall shrinks it by half the excess height, at
	     * least 1; one that is too wide shrinks it by 5. An empty list keeps size 40.
	     */
	    private void CalcSubtitres(Vector<String> strArSRT)
	    {
	    	int nSize = strArSRT.size();
	    	String strMaxSRT = "";
	    	//Ishhem titr samiy dlinny
	    	for (int n = 0; n < nSize; n++)
	    	{
	    		if (strArSRT.get(n).length() > strMaxSRT.length())
	    			strMaxSRT = strArSRT.get(n);
	    	};
	    	//Podbiraem razmer shrifta po samomu dlinnomu titru
	    	float fTextSize = 40;
	    	Rect rcBounds = new Rect();
	    	while (fTextSize > 0)
	    	{
	    		m_cPaint.setTextSize(fTextSize);
	    		m_cPaint.getTextBounds(strMaxSRT, 0,  strMaxSRT.length(), rcBounds);
	    		if (rcBounds.height() > 40)
	    			fTextSize-= Math.max(1, (rcBounds.height() - 40)/2);
	    		else if (rcBounds.width() > m_cHelper.getWidth())
	    			fTextSize-= 5;
	    		else
	    			break;
	    	}
	    }

	    /**
	     * Picks subtitle rows by the video position, not by their time lines. At 3000 ms the index
	     * is 6, so rows 6 and 7, the two lines of the fourth record, are drawn. Past the last
	     * record no new strip is sent.
	     */
	    private void OverlaySRT(Vector<String> strArSRT)
	    {
	    	//Indeks stroki titrov po tekushhemu vremeni
	    	int nSecond = m_cHelper.getCurrentMilliSecond()*2/1000;
	    	//Proveryaem, chto obe stroki est'
	    	if ((nSecond + 1) < strArSRT.size())
	    	{
	    		//Bitmap vysotoj v dve stroki
	            Bitmap cBmp = Bitmap.createBitmap(m_cHelper.getWidth(), 40*2, Bitmap.Config.ARGB_8888);
	        	Canvas cCanvas = new Canvas(cBmp);
	        	cCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
	        	Rect rcBounds = new Rect();
	        	//Nizhnyaya stroka
	        	String strRow = strArSRT.get(nSecond + 1);
	    		m_cPaint.getTextBounds(strRow, 0,  strRow.length(), rcBounds);
	        	// Both baselines are placed from the lower row's height h: the lower row at 60 +
	        	// h/2 and the upper row at 50 - h/2. For h = 30 they fall at 75 and 35.
	        	cCanvas.drawText(strRow, m_cHelper.getWidth()/2, 60 + rcBounds.height()/2, m_cPaint);
	        	//Verhnyaya stroka
	        	strRow = strArSRT.get(nSecond);
	        	cCanvas.drawText(strRow, m_cHelper.getWidth()/2, 50 - rcBounds.height()/2, m_cPaint);
				//---------------------------------------------------------------------------
				//Peredaem pikseli titrov v nativnyj kod
				//---------------------------------------------------------------------------
				int nArPixels[] = new int[m_cHelper.getWidth() * 40*2];
	        	cBmp.getPixels(nArPixels, 0, m_cHelper.getWidth(), 0, 0, m_cHelper.getWidth(), 40*2);
	        	cBmp.recycle();
	    		m_cHelper.setOverlayData(nArPixels);	    		
	    	}	    		
	    }
	}
}
