/*
 * Draws a horizontal range bar with two heads whose positions lie in 0..max. onMeasure takes the
 * spec sizes and rebuilds vertical gradients; onDraw paints the full track, a highlight between
 * the heads and one thumb per head. Touches move the nearer head and notify the listener with
 * true, while SetMax resets both heads to the full range. Redraws go through post, so the setters
 * can be called off the UI thread.
 */
package welretro.VideoRegAddon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TwoHeadSeekBar extends View {
    
    /**
     * Both defaults are half-transparent; UpdateGradient fades their ends to a quarter of that
     * alpha.
     */
    private static final int REMAIN  = Color.argb(128, 49, 49, 49);
    private static final int PROCEED = Color.argb(128, 22, 237, 72);

    private long  m_lMax = 0;
    private long  m_lPos1 = 0;
    private long  m_lPos2 = 0;
    
    private int mProceedColor = PROCEED;
    private int mRemainColor  = REMAIN;
    
	private Paint         m_cPaint = new Paint();
	/**
	 * Replaced in UpdateGradient once a height is known; until then its colors are all zero.
	 */
	private LinearGradient m_cGradientProceed = new LinearGradient(0f, 0f, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
	private LinearGradient m_cGradientRemain = new LinearGradient(0f, 0f, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
    private int            mHeight;
    private int            mWidth;

	/**
	 * One drawable serves both heads; its bounds are reset before each draw.
	 */
	private Drawable m_cThumbDrawable;
    
    public TwoHeadSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize(context);
    }

    public TwoHeadSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context);
    }

    public TwoHeadSeekBar(Context context) {
        super(context);
        Initialize(context);
    }

    private void Initialize(Context context) {
    	m_cThumbDrawable = context.getResources().getDrawable(R.drawable.seek_thumb);
    }
    
    
    private void InvalidateAsync() {
        post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
        });
    }
    
    public interface OnZoomViewValueChanged {
    	public void onValueChanged(boolean bFromUser);
    }
    
    private OnZoomViewValueChanged m_iValueChanged = null;
    
    public synchronized void SetProgressListener(OnZoomViewValueChanged cListener) { m_iValueChanged = cListener; }
    /**
     * The left head goes to 0 and the right head to lMax, so a new max shows the whole range
     * selected.
     */
    public synchronized void SetMax(long lMax) {
    	m_lMax = lMax;
    	m_lPos1 = 0;
    	m_lPos2 = m_lMax;
    	InvalidateAsync();
    }
    
    public long getPosLeft() { return m_lPos1; }
    public long getPosRight() { return m_lPos2; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path cClipPath = new Path();
        // The track is 75% of the view height, offset by a quarter of that: with height 40 it
        // spans 7.5 to 37.5, and a radius of 15 rounds its ends fully.
        float fHeight = 0.75f * mHeight;
        
        // Positions scale to pixels: with max 1000 and width 200, position 250 lands at 50.
        float proceedLeft  = Math.max(m_lPos1 / (float)m_lMax * mWidth, 0);
        float proceedRight = Math.min(m_lPos2 / (float)m_lMax * mWidth, mWidth);
        
        RectF rcAll = new RectF(0, 0.25f*fHeight, mWidth, 0.25f*fHeight+fHeight);
        float fRadius = 0.5f* rcAll.height();

        m_cPaint.setShader(m_cGradientRemain);
        // Eight values give the x and y radius of each corner.
        cClipPath.addRoundRect(rcAll, new float[] {fRadius,fRadius,fRadius, fRadius,fRadius,fRadius,fRadius,fRadius}, Path.Direction.CW);
        canvas.drawPath(cClipPath, m_cPaint);
        
        m_cPaint.setShader(m_cGradientProceed);
        // rewind clears the path so it can be reused for the highlight rectangle.
        cClipPath.rewind();
        RectF rcAll2 = new RectF(proceedLeft, 0.25f*fHeight, proceedRight, 0.25f*fHeight+fHeight);
        cClipPath.addRoundRect(rcAll2, new float[] {fRadius,fRadius,fRadius, fRadius,fRadius,fRadius,fRadius,fRadius}, Path.Direction.CW);
        canvas.drawPath(cClipPath, m_cPaint);
        
        // The thumb is a square as wide as the view is high, centered on the head and kept inside
        // the view: width 200, height 40 and head at 10 give 0 to 40.
        int nLeft = (int)(proceedLeft-mHeight/2);
        if (nLeft < 0) nLeft = 0;
        int nRight = nLeft+mHeight;
        if (nRight > mWidth) {
        	nRight = mWidth;
        	nLeft = nRight - mHeight;
        }
        int nTop = 0;
        int nBottom = mHeight;
        m_cThumbDrawable.setBounds(nLeft, nTop, nRight, nBottom);
        m_cThumbDrawable.draw(canvas);

        
        nLeft = (int)(proceedRight-mHeight/2);
        if (nLeft < 0) nLeft = 0;
        nRight = nLeft+mHeight;
        if (nRight > mWidth) {
        	nRight = mWidth;
        	nLeft = nRight - mHeight;
        }
        m_cThumbDrawable.setBounds(nLeft, nTop, nRight, nBottom);
        m_cThumbDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       // Spec sizes are used as given, whatever the measure mode.
       mHeight = MeasureSpec.getSize(heightMeasureSpec);
       mWidth = MeasureSpec.getSize(widthMeasureSpec);
       setMeasuredDimension(mWidth, mHeight);
       UpdateGradient();
    }
    
    private void UpdateGradient() {
        // Alpha 128 yields 32 at both ends, so each gradient is most opaque at mid-height.
        int clrMinProceed = Color.argb( Color.alpha(mProceedColor)/4, Color.red(mProceedColor), Color.green(mProceedColor), Color.blue(mProceedColor));
        int clrMinRemain  = Color.argb( Color.alpha(mRemainColor)/4,  Color.red(mRemainColor), Color.green(mRemainColor), Color.blue(mRemainColor));
        m_cGradientProceed = new LinearGradient(0, 0, 0, mHeight, new int[] {clrMinProceed, mProceedColor, clrMinProceed}, null, Shader.TileMode.REPEAT);
        m_cGradientRemain = new LinearGradient(0, 0, 0, mHeight, new int[] {clrMinRemain, mRemainColor, clrMinRemain}, null, Shader.TileMode.REPEAT);
    }

    //Moves whichever head is nearer to the touched position
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
    	// Maps the touch x into 0..max, past the edges too. With max 1000 and width 200, x 50 gives
    	// 250. On a tie, the right head moves, unless the touch is left of both.
    	long lValue = Math.max(0, Math.min(m_lMax, (long)(m_lMax * event.getX() / getWidth())));
    	// With heads at 200 and 600, a touch mapping to 350 is 150 from the left and 250 from the
    	// right, so the left head moves.
    	if (Math.abs(lValue - m_lPos1) < Math.abs(lValue - m_lPos2) || lValue < m_lPos1) {
    		m_lPos1 = lValue;
    	} else {
    		m_lPos2 = lValue;
    	}
    	InvalidateAsync();
        // Called on the touching thread before returning; SetMax does not call it.
        if (m_iValueChanged != null) m_iValueChanged.onValueChanged(true);
    	return true;
	}
    
}
