package incredible.apps.slowmotionvideo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import incredible.apps.slowmotionvideo.util.ThemeUtils;

/**
 * The save progress dialog: a spinner (style 0) or a bar with a text beside it (style 1), and a
 * message. A tap outside the showing dialog does not cancel it; it calls the
 * IOnBackgroundListener instead. All setters run on the main thread.
 */
public class ProgressDialog extends Dialog {

    public interface IOnBackgroundListener {
        void onBackground();
    }

    private final ProgressBar mSpinner;
    private final ProgressBar mBar;
    private final TextView mMessage;
    private final TextView mProgressText;
    private final View mBarRow;
    private IOnBackgroundListener mListener;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
        // An outside tap goes to onTouchEvent below instead of cancelling the dialog.
        setCanceledOnTouchOutside(false);
        mSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        mBar = (ProgressBar) findViewById(R.id.progress_bar);
        mMessage = (TextView) findViewById(R.id.progress_message);
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mBarRow = findViewById(R.id.progress_bar_row);
        setProgressStyle(0);
    }

    /**
     * 0 shows the spinner, 1 the bar with its text.
     */
    public void setProgressStyle(int style) {
        mSpinner.setVisibility(style == 0 ? View.VISIBLE : View.GONE);
        mBarRow.setVisibility(style == 1 ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void setMax(int max) {
        mBar.setMax(max);
    }

    public int getMax() {
        return mBar.getMax();
    }

    /**
     * Moves the bar and shows text (such as "~1.2 MB/5 MB") beside it.
     */
    public void setProgress(int progress, String text) {
        mBar.setProgress(progress);
        mProgressText.setText(text);
    }

    /**
     * Moves the bar alone.
     */
    public void setProgress(int progress) {
        mBar.setProgress(progress);
    }

    public void setOnBackgroundClickListener(IOnBackgroundListener listener) {
        mListener = listener;
    }

    /**
     * Touches that reach the dialog itself and lie outside its window (ACTION_OUTSIDE, or a
     * down/up beyond the decor's bounds) call the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isShowing() && mListener != null && isOutside(event)) {
            mListener.onBackground();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOutside(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) return true;
        if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
        final View decor = getWindow().getDecorView();
        final int slop = ViewConfiguration.get(getContext()).getScaledWindowTouchSlop();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        return x < -slop || y < -slop || x > decor.getWidth() + slop || y > decor.getHeight() + slop;
    }
}
