/*
 * Draws 64 thin vertical bars of random height as a decorative spectrum. updateVisualizer fills
 * the heights with values from 0 to 49 px and requests a redraw. It then posts itself again
 * through hand every 250 ms, and stopRefresh cancels that loop. Until updateVisualizer first runs,
 * mData is null and onDraw draws nothing.
 */
package com.privilin.breath.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class VisualizerView extends View {
	private float[] mPoints;
	private float maxWaveHeight = 50;
	private int mSpectrumNum=64;
	private int[] mData=new int[mSpectrumNum];
	private Rect mRect = new Rect();
	private Paint mForePaint = new Paint();
	Handler hand = new Handler();
	Runnable refresh = new Runnable() {
		
		@Override
		public void run() {
			updateVisualizer();
			
		}
	};
	
	public VisualizerView(Context context) {
		super(context);
		init();
	}
	public void stopRefresh() {
		hand.removeCallbacks(refresh);
	}
	private void init() {
		mData = null;
		mForePaint.setStrokeWidth(6f);
		mForePaint.setAntiAlias(true);
		mForePaint.setColor(Color.rgb(0xFF, 0xA1, 0x8F));
	}
	public void updateVisualizer() {
		mData = new int[mSpectrumNum];
		for (int i = 0; i < mSpectrumNum; i++) 
		{
			int height = (int)(Math.random() * maxWaveHeight);
			mData[i] = height;
		}

		postInvalidate();
		 // A zero-length alpha animation with fill-after holds the view at 40% opacity.
		 AlphaAnimation alpha = new AlphaAnimation(0.4f, 0.4f);
		 alpha.setFillAfter(true);
		 alpha.setDuration(0); 
		this.startAnimation(alpha);
		hand.postDelayed(refresh, 250);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null) 
		{
			return;
		} 
		else 
		{
			// drawLines takes four floats per line (start x, start y, end x, end y); the array is
			// reallocated only when too small.
			if (mPoints == null || mPoints.length < mData.length * 4) 
			{
				mPoints = new float[mData.length * 4];
			}
			mRect.set(0, 0, getWidth(), getHeight());
			// Each bar is centred in a slot one sixty-fourth of the width wide. At 640 px width
			// baseX is 10, so bar 3 sits at x = 35 and rises from the bottom edge by its height.
			int baseX=mRect.width()/mSpectrumNum;
			final int height = mRect.height();
			for (int i = 0; i < mSpectrumNum; i++) 
			{
				if (mData[i] < 0) 
				{
					mData[i] = 127;
				}
				int xi=baseX * i+baseX/2;
				mPoints[i * 4] =xi;
				mPoints[i * 4 + 1] = height;
				mPoints[i * 4 + 2] = xi;
				mPoints[i * 4 + 3] = (height - mData[i]);

			}
			canvas.drawLines(mPoints, mForePaint);

		}
	}

}
