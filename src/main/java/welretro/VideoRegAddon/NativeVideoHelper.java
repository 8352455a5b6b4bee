/*
 * Java side of the native library "VideoRegAddon": each instance loads the library and calls Init,
 * and finalize calls Release. The calls fall into reading a file (open, duration, frames, size,
 * position) and converting one (prepare, set range, overlay and color, seek, convert frames,
 * close).
 */
package welretro.VideoRegAddon;

public class NativeVideoHelper {
	
	/**
	 * No Java code here sets this field; finalize only zeroes it after Release.
	 */
	private long m_nNativeContext = 0;

	public NativeVideoHelper(){
		System.loadLibrary("VideoRegAddon");
		Init();
	}
	
	@Override
	protected void finalize() {
		Release();
		m_nNativeContext = 0;
	}
	
	private native void Init();
	private native void Release();
	
	public native int OpenInFile(String strFileName);
	public native int OpenInFileScaled(String strFileName, int nNewWidth, int nNewHeight);	
	public native void CloseInFile();
		
	public native long getDuration();	
	public native int getFrameAt(long lTimeMSec, int[] nArBmpData);	
	public native int getFrameCount();
	public native int getCurrentFrame();
	public native int getCurrentMilliSecond();	
	public native int getWidth();
	public native int getHeight();	
	
	public native int PrepareConvert(String strInFileName, String strOutFileName, boolean bUseSubtitles);
	public native void setStartStopTime(long lStartTime, long lStopTime);
	public native void setOverlayData(int[] nArOverlayData);	
	public native void setColor(int nRed, int nGreen, int nBlue);
	public native void SeekConvertFrame(long lStartTime);
	public native int ConvertFrame();
	public native void CloseConvert();
}
