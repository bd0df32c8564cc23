/*
 * Lets Picasso load a full-screen frame thumbnail for any URI whose scheme is "lvideo", reading
 * the video file found at the URI's path.
 */
package incredible.apps.slowmotionvideo.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class LargeVideoRequestHandler
extends RequestHandler
{
	public static String SCHEME_VIDEO = "lvideo";
	
	@Override
	public boolean canHandleRequest(Request data) 
	{
		String scheme = data.uri.getScheme();
		return (SCHEME_VIDEO.equals(scheme));
	}

	@Override
	public Result load(Request data, int networkPolicy) throws IOException 
	{
		// ThumbnailUtils returns null when no frame can be decoded, and that null is passed to
		// Picasso as the result bitmap.
		Bitmap bm = ThumbnailUtils.createVideoThumbnail(
				data.uri.getPath(), 
				MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		return new Result(bm, Picasso.LoadedFrom.DISK);
	}

}
