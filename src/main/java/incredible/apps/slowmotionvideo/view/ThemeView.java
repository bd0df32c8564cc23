/*
 * Draws a round swatch filled with the colour given to setColor, sized to the smaller half of the
 * view, and adds a white ring and a centre dot while the view is selected. onMeasure keeps the
 * swatch square by using the width as the height unless the height is fixed exactly.
 */
package incredible.apps.slowmotionvideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round colour swatch. setColor fills it; when selected, a white ring and a white dot in the
 * middle mark it.
 */
public class ThemeView extends View {

    /**
     * Its colour comes only from setColor, so until then the fill keeps Paint's default colour.
     */
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One white paint serves both the ring and the dot; onDraw switches its style on each selected
     * draw.
     */
    private final Paint mMark = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ThemeView(Context context) {
        this(context, null);
    }

    public ThemeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFill.setStyle(Paint.Style.FILL);
        mMark.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        mFill.setColor(color);
        // invalidate schedules a new onDraw so the new colour shows.
        invalidate();
    }

    /**
     * Square unless the layout fixes the height: a grid cell measures its height unbounded.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Example: with a width of 120 and an AT_MOST or UNSPECIFIED height spec, the view
        // measures 120 by 120.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : width;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, mFill);
        if (isSelected()) {
            // The ring scales with the size. A radius of 80 gives a stroke of 10 drawn at radius
            // 65, so the ring spans 60 to 70 and stays inside the fill's edge.
            float stroke = radius / 8f;
            mMark.setStyle(Paint.Style.STROKE);
            mMark.setStrokeWidth(stroke);
            canvas.drawCircle(cx, cy, radius - stroke * 1.5f, mMark);
            // The style must go back to FILL before the dot, or the dot would be drawn as another
            // ring.
            mMark.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radius / 4f, mMark);
        }
    }
}
