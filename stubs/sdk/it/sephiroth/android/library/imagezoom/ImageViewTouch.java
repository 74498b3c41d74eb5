// Stand-in for the ImageViewTouch image-zoom library (as extended for the live video view): an
// ImageView showing its bitmap fitted, reporting single taps to a VideoDelegate.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView
{
	public interface VideoDelegate
	{
		void VideoEvent(String s);

		void VideoSingleTapUp(MotionEvent e);
	}

	protected VideoDelegate mVideoDelegate;

	private GestureDetector mGestureDetector;

	public ImageViewTouch(Context context)
	{
		super(context);
		init(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		setScaleType(ScaleType.FIT_CENTER);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				VideoDelegate delegate = mVideoDelegate;
				if (delegate != null)
					delegate.VideoSingleTapUp(e);
				return true;
			}
		});
	}

	/** Shows the bitmap fitted to the view; reset asks for a new layout pass as well. */
	public void setImageBitmap(Bitmap bitmap, boolean reset)
	{
		setImageBitmap(bitmap);
		if (reset)
			requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The library's pinch and double-tap zoom are absent here; only single taps do anything.
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
