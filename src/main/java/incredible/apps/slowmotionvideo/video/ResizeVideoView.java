package incredible.apps.slowmotionvideo.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * A VideoView that can be refitted to the device's size, at the video's own aspect ratio, after
 * a rotation.
 */
public class ResizeVideoView extends VideoView {

    public ResizeVideoView(Context context) {
        super(context);
    }

    public ResizeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * width and height are the view's current size, which VideoView keeps at the video's ratio;
     * the view is given the largest size of that ratio that fits deviceWidth x deviceHeight. For
     * example, 1080x607 after turning to a 1920x1080 device becomes 1920x1079. Before the first
     * layout (a size of 0) there is no ratio and nothing changes.
     */
    public void adjustSize(int deviceWidth, int deviceHeight, int width, int height) {
        if (width <= 0 || height <= 0) return;
        final float videoRatio = (float) width / (float) height;
        final float deviceRatio = (float) deviceWidth / (float) deviceHeight;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (videoRatio > deviceRatio) {
            lp.width = deviceWidth;
            lp.height = (int) (deviceWidth / videoRatio);
        } else {
            lp.width = (int) (deviceHeight * videoRatio);
            lp.height = deviceHeight;
        }
        setLayoutParams(lp);
    }
}
