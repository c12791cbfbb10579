/*
 * Draws a slider whose progress, clamped to 0..100, maps linearly onto the track between the
 * thumb's two extreme centres. The thumb radius is half the padded height, and the view asks for
 * 36 dp of height. Touches move the progress and notify the listener, while setProgress only
 * redraws.
 */
package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/** A horizontal slider (0..100): a bar, its progress part and a round thumb. */
public class SliderView extends View
{
	/** Told of progress changes made by touch. */
	public interface OnChangeListener
	{
		void onProgressChanged(SliderView slider, int progress);
	}

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int progress;
	private OnChangeListener listener;

	public SliderView(Context context)
	{
		super(context);
	}

	public int getProgress()
	{
		return progress;
	}

	/** Moves the slider without telling the listener. */
	public void setProgress(int progress)
	{
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public void setOnSeekBarChangeListener(OnChangeListener listener)
	{
		this.listener = listener;
	}

	public void setBarColor(int color)
	{
		barPaint.setColor(color);
		invalidate();
	}

	public void setProgressColor(int color)
	{
		progressPaint.setColor(color);
		invalidate();
	}

	private float radius()
	{
		return Math.max(1, (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int height = (int)(36 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(height, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float r = radius(), left = getPaddingLeft() + r, right = getWidth() - getPaddingRight() - r;
		// The bar reaches a third of the radius either side of the centre line, so it is 2r/3
		// thick; x is the thumb's centre.
		float y = getPaddingTop() + r, x = left + (right - left) * progress / 100, h = r / 3;
		canvas.drawRect(left, y - h, right, y + h, barPaint);
		canvas.drawRect(left, y - h, x, y + h, progressPaint);
		canvas.drawCircle(x, y, r, progressPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
		{
			// Keeps a scrolling parent from taking over the drag.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			float r = radius(), left = getPaddingLeft() + r, width = getWidth() - getPaddingRight() - r - left;
			// Example: width 200 px, no padding, height 36 px gives r 18 and a track from 18
			// spanning 164; a touch at x 100 gives round(82 × 100 / 164) = 50. Touches past either
			// end are clamped by setProgress.
			setProgress(width > 0 ? Math.round((event.getX() - left) * 100 / width) : 0);
			if (listener != null)
				listener.onProgressChanged(this, progress);
		}
		// Returning true for every event keeps the MOVE events coming after DOWN.
		return true;
	}
}
