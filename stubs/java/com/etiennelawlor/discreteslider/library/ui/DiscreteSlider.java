// Stand-in for DiscreteSlider's DiscreteSlider view, which no registry serves: five evenly spaced
// tick marks on a horizontal line, the selected one drawn larger; a tap or drag selects the nearest.
// The ticks span the width less 32dp on each side and their radius, starting at radius + 32dp from
// the left, where SlowMotionVideoActivity places its labels.
package com.etiennelawlor.discreteslider.library.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;

public class DiscreteSlider extends View {

    public interface OnDiscreteSliderChangeListener {
        void onPositionChanged(int position);
    }

    private final int tickMarkCount = 5;
    private final float tickMarkRadius;
    private final int horizontalPadding;
    private int position;
    private OnDiscreteSliderChangeListener listener;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DiscreteSlider(Context context) {
        this(context, null);
    }

    public DiscreteSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes reach View but none are read for the slider, so the tick count, radius,
     * padding and colours stay fixed; the library takes them from XML attributes such as
     * tickMarkCount and tickMarkRadius.
     */
    public DiscreteSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tickMarkRadius = DisplayUtility.dp2px(context, 8);
        horizontalPadding = DisplayUtility.dp2px(context, 32);
        linePaint.setColor(0xFF989898);
        linePaint.setStrokeWidth(DisplayUtility.dp2px(context, 2));
        tickPaint.setColor(0xFF989898);
        selectedPaint.setColor(0xFF287FC6);
    }

    public int getTickMarkCount() {
        return tickMarkCount;
    }

    public float getTickMarkRadius() {
        return tickMarkRadius;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        if (position < 0 || position >= tickMarkCount || position == this.position)
            return;
        this.position = position;
        invalidate();
        if (listener != null)
            listener.onPositionChanged(position);
    }

    public void setOnDiscreteSliderChangeListener(OnDiscreteSliderChangeListener listener) {
        this.listener = listener;
    }

    private float tickX(int i) {
        float span = getWidth() - 2 * horizontalPadding - 2 * tickMarkRadius;
        return horizontalPadding + tickMarkRadius + i * span / (tickMarkCount - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = DisplayUtility.dp2px(getContext(), 48);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(tickX(0), y, tickX(tickMarkCount - 1), y, linePaint);
        for (int i = 0; i < tickMarkCount; i++)
            canvas.drawCircle(tickX(i), y, tickMarkRadius, tickPaint);
        canvas.drawCircle(tickX(position), y, tickMarkRadius * 1.5f, selectedPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: a tap selects as a drag does
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int nearest = 0;
                for (int i = 1; i < tickMarkCount; i++)
                    if (Math.abs(event.getX() - tickX(i)) < Math.abs(event.getX() - tickX(nearest)))
                        nearest = i;
                setPosition(nearest);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
