/*
 * A TextView whose measured height is always 0.67 of its measured width, whatever height its
 * parent allows.
 */
package incredible.apps.slowmotionvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SquareTextView extends TextView {
  @SuppressLint("NewApi")
  public SquareTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }


  public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  public SquareTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }


  public SquareTextView(Context context) {
    super(context);
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The width from the normal measure pass is kept, so a 300 px wide view becomes 201 px tall.
    setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 0.67f));
  }
}
