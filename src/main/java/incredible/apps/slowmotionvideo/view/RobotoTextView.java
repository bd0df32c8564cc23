/*
 * A TextView whose every constructor applies one sans-serif Typeface, created on first use and
 * then kept in a static field for all instances.
 */
package incredible.apps.slowmotionvideo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView set in Roboto, Android's "sans-serif" family.
 */
public class RobotoTextView extends TextView {

    /**
     * Stays null until the first getRobotoTypeface call, then holds the same Typeface for every
     * instance.
     */
    private static Typeface sRoboto;

    public RobotoTextView(Context context) {
        super(context);
        setTypeface(getRobotoTypeface());
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getRobotoTypeface());
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(getRobotoTypeface());
    }

    public static Typeface getRobotoTypeface() {
        if (sRoboto == null) {
            sRoboto = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return sRoboto;
    }
}
